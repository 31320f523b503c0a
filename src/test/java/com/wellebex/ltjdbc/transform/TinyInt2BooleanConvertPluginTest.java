/*
 * Checks the tiny-int-to-boolean plugin end to end through the example factory, and checks its
 * yaml2Map loader directly. Expected values depend on the rows that schema.sql loads and on the
 * YAML config listing is_deleted and is_vip for t_user. Columns that are not listed, such as level
 * and id, keep numeric values. Each query opens and closes its own session.
 */
package com.wellebex.ltjdbc.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.druid.sql.parser.ParserException;
import com.wellebex.ltjdbc.example.ExampleApp;
import com.wellebex.ltjdbc.example.QueryMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TinyInt2BooleanConvertPluginTest {

    /**
     * Built once for all tests, so schema.sql runs only a single time.
     */
    private static SqlSessionFactory factory;

    @BeforeAll
    static void openFactory() throws IOException {
        factory = ExampleApp.openFactory();
    }

    private static List<Map<String, Object>> select(String sql) {
        try (SqlSession session = factory.openSession()) {
            return session.getMapper(QueryMapper.class).select(sql);
        }
    }

    /**
     * Keys must match the case in which the driver returns column names, which is upper case in
     * these results.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String name) {
        return rows.stream().map(row -> row.get(name)).collect(Collectors.toList());
    }

    @Test
    void selectStarConvertsConfiguredColumnsOnly() {
        List<Map<String, Object>> rows = select("select * from t_user order by id");
        assertEquals(Arrays.asList(false, true, true), column(rows, "IS_DELETED"));
        // The null in the second row stays null rather than becoming false.
        assertEquals(Arrays.asList(true, null, false), column(rows, "IS_VIP"));
        // LEVEL is not configured, so it stays a number; casting to Number avoids depending on the
        // driver's integer type.
        assertEquals(2, ((Number) rows.get(0).get("LEVEL")).intValue());
    }

    @Test
    void explicitColumnsConvertConfiguredOnesAmongSelected() {
        Map<String, Object> row = select("select id, level, is_vip from t_user order by id").get(0);
        assertEquals(true, row.get("IS_VIP"));
        assertEquals(1, ((Number) row.get("ID")).intValue());
        assertEquals(2, ((Number) row.get("LEVEL")).intValue());
        // Upper-case table and column names still match the lower-case YAML entries.
        assertEquals(true, select("SELECT IS_VIP FROM T_USER ORDER BY ID").get(0).get("IS_VIP"));
    }

    @Test
    void mySqlOnlyStatementConvertsThroughFallback() {
        // The offset, count form of LIMIT is MySQL syntax, and the test expects the conversion to
        // still happen.
        assertEquals(Arrays.asList(false, true), column(select("select is_deleted from t_user order by id limit 0, 2"), "IS_DELETED"));
    }

    @Test
    void sqlNeitherParserReadsFailsWithTheParserErrorAsCause() {
        PersistenceException thrown = assertThrows(PersistenceException.class, () -> select("table t_user"));
        // The parser error sits two causes deep, beneath the MyBatis wrapper and one intermediate
        // exception.
        assertInstanceOf(ParserException.class, thrown.getCause().getCause());
    }

    @Test
    void allNullRowStaysNullAndOthersConvert() {
        // The second row selects only a null is_vip, so MyBatis returns null for the whole row
        // instead of a map.
        assertEquals(Arrays.asList(Collections.singletonMap("IS_VIP", true), null, Collections.singletonMap("IS_VIP", false)),
                select("select is_vip from t_user order by id"));
    }

    @Test
    void yaml2MapReadsTablesToColumns() {
        assertEquals(Collections.singletonMap("t_user", new HashSet<>(Arrays.asList("is_deleted", "is_vip"))),
                TinyInt2BooleanConvertPlugin.yaml2Map("ltjdbcTinyInt2Boolean.yaml"));
    }

    @Test
    void yaml2MapRejectsMissingAndMalformedFiles() {
        // Both messages name the configured file ltjdbcTinyInt2Boolean.yaml even when another
        // resource is requested.
        assertEquals("ltjdbcTinyInt2Boolean.yaml not find in classpath resources",
                assertThrows(IllegalArgumentException.class, () -> TinyInt2BooleanConvertPlugin.yaml2Map("missing.yaml")).getMessage());
        assertEquals("ltjdbcTinyInt2Boolean.yaml format error",
                assertThrows(IllegalArgumentException.class, () -> TinyInt2BooleanConvertPlugin.yaml2Map("malformed.yaml")).getMessage());
    }
}
