/*
 * Builds a MyBatis session factory from the classpath config, runs schema.sql through one
 * short-lived session, then runs each command-line argument as a complete SELECT and prints its
 * rows. openFactory has to finish before any query, because the tables exist only once its script
 * has run.
 */
package com.wellebex.ltjdbc.example;

import java.io.IOException;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 示例应用: 按mybatis-config.xml注册插件, 执行命令行给出的每条SELECT并打印结果
 */
public class ExampleApp {

    /**
     * 创建SqlSessionFactory并执行schema.sql
     */
    public static SqlSessionFactory openFactory() throws IOException {
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream("mybatis-config.xml"));
        try (SqlSession session = factory.openSession()) {
            ScriptRunner runner = new ScriptRunner(session.getConnection());
            // A null log writer stops the runner from echoing each script statement to standard
            // output.
            runner.setLogWriter(null);
            runner.runScript(Resources.getResourceAsReader("schema.sql"));
        }
        return factory;
    }

    public static void main(String[] args) throws IOException {
        try (SqlSession session = openFactory().openSession()) {
            QueryMapper mapper = session.getMapper(QueryMapper.class);
            for (String sql : args) {
                System.out.println(sql);
                for (Map<String, Object> row : mapper.select(sql)) {
                    // Each row is a map from column name to value, printed two spaces in under its
                    // statement.
                    System.out.println("  " + row);
                }
            }
        }
    }
}
