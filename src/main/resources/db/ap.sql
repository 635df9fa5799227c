create table t_ap_stdconfig (fid bigint primary key, fvalue varchar(255), fkey varchar(100), fdesc varchar(255));
create table t_ap_accrualaging (fid bigint primary key, fgroupbasis varchar(1));
create table t_ap_accrualagingentry (fentryid bigint primary key, fid bigint, fseq int, fisdaymore varchar(1), fstartday int, fendday int, fendyear int, fsectionlang varchar(100));
create table t_ap_finapbill (fid bigint primary key, fistaxdeduction varchar(1), fbizdate timestamp, fsourcebilltype varchar(50) default ' ');
create table t_ap_finapbilldetailentry (fentryid bigint primary key, fid bigint, fverifyquantity decimal(23,10) default 0, fsourcebillid varchar(20), fsourcebillentryid varchar(20));
create table t_ap_finapbilldetailentry_e (fentryid bigint primary key, fid bigint, fsrcbillid bigint default 0, fsrcbillentryid bigint default 0);
create table t_ap_verifyrecord (fid bigint primary key, fverifydate timestamp, fbilltype varchar(50), fbillid bigint, fbillentryid bigint, fverifyintercostamt decimal(23,10) default 0, fverifylocalamt decimal(23,10) default 0, flocalverifytaxamt decimal(23,10) default 0);
create table t_ap_verifyrecordentry (fentryid bigint primary key, fid bigint, fbilltype varchar(50), fbillid bigint, fbillentryid bigint, fverifyintercostamt decimal(23,10) default 0, fverifyamount decimal(23,10) default 0, flocalverifytaxamt decimal(23,10) default 0);
