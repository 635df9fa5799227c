create table t_ai_amounttype (fid bigint primary key, fbizapp varchar(50));
create table t_ai_amounttypeentry (fentryid bigint primary key, fid bigint);
