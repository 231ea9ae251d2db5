-- Stand-in for the platform's seed data the designer's forms need: two business clouds (the platform's own
-- "BOS" cloud and a sample cloud), an app in each (with its DB route), users (1 is the default current user),
-- an industry, the platform version parameter and the current user's right to edit data models.

INSERT INTO bos_devportal_bizcloud (FID, FNUMBER, FNAME, FSEQ) VALUES
    ('1DMCLOUD0001', 'dmsample', '数据模型示例云', 1),
    ('1BOSCLOUD001', 'BOS', '基础服务云', 2);

INSERT INTO bos_devportal_bizapp (FID, FNUMBER, FNAME, FBIZCLOUD, FMASTERID, FDBROUTE, FISV, FVERSION, FSEQ) VALUES
    ('1DMAPP000001', 'dmdemo', '示例应用', '1DMCLOUD0001', ' ', 'dmdemo', 'kingdee', '1.0', 1),
    ('1BOSAPP00001', 'bosbase', '平台基础应用', '1BOSCLOUD001', ' ', 'sys.meta', 'kingdee', '5.0', 2);

INSERT INTO bos_user (FID, FNUMBER, FNAME, FORGID) VALUES
    (1, 'administrator', '管理员', 100000),
    (2, 'zhangsan', '张三', 100000);

INSERT INTO bd_industry (FID, FNUMBER, FNAME) VALUES
    (1001, 'manufacture', '制造业');

INSERT INTO t_svc_customparam (FID, FNUMBER, FVALUE) VALUES
    ('1CUSTPARAM01', 'kd_developversion', '5.0');

INSERT INTO bos_permission (FID, FUSERID, FORGID, FAPPID, FENTITYNUM, FPERMITEMID) VALUES
    (1, 1, 0, ' ', 'bos_dm_modellist', '4715a0df000000ac');
