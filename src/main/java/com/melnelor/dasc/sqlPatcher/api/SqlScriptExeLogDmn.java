/*
 * Contract for asking whether a SQL script name already has an execution record.
 */
package com.melnelor.dasc.sqlPatcher.api;

/**
 * sql脚本执行记录
 */
public interface SqlScriptExeLogDmn {

    boolean existsByName(String name);
}
