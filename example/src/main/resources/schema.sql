create table account(name varchar(64));
