-- Schema of the "scm" route: the columns the product's SQL reads, and fid, the bill of each row
CREATE TABLE t_sm_salorder (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    fbillstatus VARCHAR(1),
    fbizdate TIMESTAMP,
    fcreatetime TIMESTAMP,
    fauditdate TIMESTAMP,
    fclosestatus VARCHAR(1),
    fclosedate TIMESTAMP
);
CREATE TABLE t_sm_salorderentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fdeliverydate TIMESTAMP,
    fdeliverbaseqtyup DECIMAL(23, 10)
);
CREATE TABLE t_sm_salorderentry_r (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fsrcbillid BIGINT,
    fassociatedbaseqty DECIMAL(23, 10)
);
CREATE TABLE t_im_saloutbill (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    fbillstatus VARCHAR(1),
    fbiztime TIMESTAMP
);
CREATE TABLE t_im_saloutbillentry_r (
    fid BIGINT,
    fmainbillentity VARCHAR(50),
    fmainbillentryid BIGINT
)
