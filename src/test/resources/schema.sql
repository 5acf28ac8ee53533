create table t(name varchar(9));
