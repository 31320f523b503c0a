/*
 * MyBatis interceptor around Executor.query that runs the query first and then rewrites numeric
 * values in selected columns of map-shaped results into Boolean values. For each intercepted call
 * it parses the bound SQL with Druid, trying PostgreSQL syntax and then MySQL. It keeps only the
 * columns each table selects that also appear in a table-to-column list. That list is loaded once
 * from a classpath YAML file into a static, case-insensitive map before any interception runs. The
 * surviving column names are merged across tables and matched against each row's keys without
 * regard to case.
 */
package com.wellebex.ltjdbc.transform;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.dialect.postgresql.parser.PGSQLStatementParser;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.stat.TableStat;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * 将查询结果集中需要转为boolean的值转为true或者false
 */
@Intercepts(
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
)
public class TinyInt2BooleanConvertPlugin implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(TinyInt2BooleanConvertPlugin.class);

    // Both indexes follow the argument order declared in the @Signature: the MappedStatement comes
    // first and the parameter object second.
    private static final Integer MAPPED_STATEMENT_INDEX = 0;
    private static final Integer PARAMETER_INDEX = 1;

    private static final String ZERO = "0";
    private static final String ONE = "1";

    /**
     * 存放现在需要tinyint0转为false,1转为true字段的表的字段列表
     */
    private static final Map<String, Set<String>> TINY_INT_TABLE_TO_COLUMN = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // 加载配置文件
        TINY_INT_TABLE_TO_COLUMN.putAll(yaml2Map("ltjdbcTinyInt2Boolean.yaml"));
        // Reached only when loading succeeds, because a missing or malformed YAML throws out of
        // the static initializer and the class then fails to initialise.
        log.info("TinyIntConvertPlugin load success");
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The query runs before any conversion, and the returned rows are then changed in place.
        Object result = invocation.proceed();
        try {
            // Only the first element is checked for being a Map, and the column set is computed
            // once per call rather than once per row.
            if (result instanceof List && !((List<?>) result).isEmpty() && ((List<?>) result).get(0) instanceof Map) {
                Set<String> setColumn = getNeedConvertSet(invocation);
                List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
                for (Map<String, Object> row : resultList) {
                    if (Objects.nonNull(row)) {
                        convertIntegerToBool(row, setColumn, true);
                    }
                }
            } else if (result instanceof Map) {
                Set<String> setColumn = getNeedConvertSet(invocation);
                Map<String, Object> map = (Map<String, Object>) result;
                convertIntegerToBool(map, setColumn, true);
            }
            return result;
        } catch (Throwable e) {
            // Any failure, including SQL that neither dialect can parse, discards the query result
            // and surfaces as a RuntimeException wrapping the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 获取需要进行转换的字段集合
     */
    private Set<String> getNeedConvertSet(Invocation invocation) {
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement) args[MAPPED_STATEMENT_INDEX];
        // Binding with the actual parameter object yields the final SQL text for dynamic
        // statements.
        BoundSql boundSql = ms.getBoundSql(args[PARAMETER_INDEX]);

        String sql = boundSql.getSql();
        SQLStatementParser sqlStatementParser = null;
        Collection<TableStat.Column> columns = null;
        // 先按PostgreSQL语法解析，失败后按MySQL语法解析
        try {
            // Any Throwable from the PostgreSQL attempt falls through to the MySQL parser, and a
            // MySQL failure propagates to intercept.
            sqlStatementParser = new PGSQLStatementParser(sql);
            SQLStatement sqlStatement = sqlStatementParser.parseStatement();
            PGSchemaStatVisitor pgSchemaStatVisitor = new PGSchemaStatVisitor();
            sqlStatement.accept(pgSchemaStatVisitor);
            columns = pgSchemaStatVisitor.getColumns();
        } catch (Throwable e) {
            sqlStatementParser = new MySqlStatementParser(sql);
            SQLStatement sqlStatement = sqlStatementParser.parseStatement();
            MySqlSchemaStatVisitor mySqlSchemaStatVisitor = new MySqlSchemaStatVisitor();
            sqlStatement.accept(mySqlSchemaStatVisitor);
            columns = mySqlSchemaStatVisitor.getColumns();
        }

        // 获取select返回的表与列的map映射
        Map<String, Set<String>> tableToColumnMap = columns
                .stream()
                .filter(TableStat.Column::isSelect)
                .collect(Collectors.groupingBy(TableStat.Column::getTable, Collectors.mapping(TableStat.Column::getName, Collectors.toSet())));

        // 求出select返回字段需要转换的表字段集合
        tableToColumnMap.forEach((k, v) -> {
            // The lookup ignores case because of the TreeMap comparator, and a table with no
            // configured entry gets an empty set, so none of its columns survive.
            Set<String> tinyColumnSet = Optional.ofNullable(TINY_INT_TABLE_TO_COLUMN.get(k)).orElse(new HashSet<>());
            if (!v.contains("*")) {
                // For example, selected {id, Flag} with configured [flag] keeps {Flag}.
                v.removeIf(column -> tinyColumnSet.stream().noneMatch(column::equalsIgnoreCase));
            } else {
                v.clear();
                // A wildcard select is replaced by every configured column of that table.
                v.addAll(tinyColumnSet);
            }
        });

        // 需要进行value转换的字段集合
        return tableToColumnMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());
    }

    @Override
    public Object plugin(Object target) {
        return Interceptor.super.plugin(target);
    }

    @Override
    public void setProperties(Properties properties) {
        Interceptor.super.setProperties(properties);
    }

    /**
     * 进行value转换,将值为0的值转为false,其他数字值转为true
     *
     * @param setColumn      需要进行value转换的字段
     * @param isIgnoreCase   是否忽略大小写
     */
    private void convertIntegerToBool(Map<String, Object> map, Set<String> setColumn, boolean isIgnoreCase) {
        if (isIgnoreCase) {
            // Both the set and each key are upper-cased so that alias casing in the SQL and key
            // casing in the result map don't have to agree.
            setColumn = setColumn.stream().map(String::toUpperCase).collect(Collectors.toSet());
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String containsKey = isIgnoreCase ? key.toUpperCase() : key;
            if (setColumn.contains(containsKey)) {
                Object value = entry.getValue();
                if (Objects.nonNull(value)) {
                    String val = String.valueOf(value);
                    // Only values whose string form is all digits are touched: Integer 5 gives "5"
                    // and becomes TRUE, "00" also becomes TRUE because it is not equal to "0", and
                    // -1, 1.5 or existing Boolean values stay unchanged.
                    if (val.matches("^\\d+$")) {
                        map.put(key, ZERO.equals(val) ? Boolean.FALSE : Boolean.TRUE);
                    }
                }
            }
        }
    }

    public static Map<String, Set<String>> yaml2Map(String yamlSource) {
        // The resource is resolved through the class loader, and try-with-resources closes the
        // stream on every path.
        try (InputStream stream = TinyInt2BooleanConvertPlugin.class.getClassLoader().getResourceAsStream(yamlSource)) {
            if (Objects.isNull(stream)) {
                throw new IllegalArgumentException("ltjdbcTinyInt2Boolean.yaml not find in classpath resources");
            }

            // The YAML must be a mapping of table name to a list of column names; other shapes or
            // an empty document fail at the cast or the stream and are reported below as a format
            // error.
            Map<String, List<String>> yamlConf = new Yaml().load(stream);
            return yamlConf.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> new HashSet<>(entry.getValue())));
        } catch (IllegalArgumentException e) {
            // Rethrown as-is so the missing-resource message is not replaced by the generic format
            // error.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("ltjdbcTinyInt2Boolean.yaml format error");
        }
    }
}
