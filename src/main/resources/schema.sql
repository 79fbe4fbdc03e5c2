create table if not exists sql_script_exe_log (name varchar(255) primary key);
