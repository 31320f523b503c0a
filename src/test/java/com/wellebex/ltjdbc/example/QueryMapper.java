/*
 * Runs caller-supplied SQL, which ${sql} substitutes verbatim, and returns each row as a column
 * map.
 */
package com.wellebex.ltjdbc.example;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

/**
 * 执行传入的SELECT语句
 */
public interface QueryMapper {

    @Select("${sql}")
    List<Map<String, Object>> select(String sql);
}
