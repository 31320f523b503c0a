create table t_user (id int primary key, name varchar(32), is_deleted smallint, is_vip smallint, level smallint);
insert into t_user values (1, 'alice', 0, 1, 2), (2, 'bob', 1, null, 0), (3, 'carol', 2, 0, null);
