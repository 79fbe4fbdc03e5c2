/*
 * Checks whether a script name has a row in sql_script_exe_log by counting matches through the
 * injected JdbcTemplate.
 */
package com.melnelor.dasc.sqlPatcher;

import com.melnelor.dasc.sqlPatcher.api.SqlScriptExeLogDmn;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * sql脚本执行记录, kept in table sql_script_exe_log (schema.sql)
 */
@Component
class SqlScriptExeLogDmnImpl implements SqlScriptExeLogDmn {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Override
    public boolean existsByName(String name) {
        Integer count = jdbcTemplate.queryForObject(
                "select count(*) from sql_script_exe_log where name = ?", Integer.class, name);
        // A count(*) query returns exactly one row, so the result is a number; zero means no row
        // carries that name.
        return count > 0;
    }
}
