-- The data model the reports read and write: one table per entity, one row per entry line for an
-- entity with entries (entry properties are quoted "entry.property" columns). A reference column
-- declares its foreign key; an empty reference holds 0.

-- base data
CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, orgfunctions VARCHAR,
	company BIGINT REFERENCES bos_org (id));
CREATE TABLE bd_customer (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, createorg BIGINT REFERENCES bos_org (id));
CREATE TABLE ocdbd_channel (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, customer BIGINT REFERENCES bd_customer (id));
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR);
CREATE TABLE ocdbd_accounttype (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, accounttype VARCHAR, pooltype VARCHAR);
CREATE TABLE bd_material (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, masterid BIGINT REFERENCES bd_material (id));
CREATE TABLE bd_measureunits (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR);
CREATE TABLE ocdbd_moneytype (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR, updatetype VARCHAR);
CREATE TABLE ocdbd_periodtype (id BIGINT PRIMARY KEY, number VARCHAR, name VARCHAR);

-- the entities, by number, as base data (a report's bill entity column refers to it)
CREATE TABLE bos_entityobject (id VARCHAR PRIMARY KEY, number VARCHAR, name VARCHAR);
INSERT INTO bos_entityobject VALUES
	('im_saloutbill', 'im_saloutbill', '销售出库单'),
	('occba_moneyincome', 'occba_moneyincome', '收款单'),
	('cas_recbill', 'cas_recbill', '收款单(财务)'),
	('occba_channelbalance', 'occba_channelbalance', '渠道余额'),
	('occba_balanceadjust', 'occba_balanceadjust', '余额调整单'),
	('ocbsoc_saleorder', 'ocbsoc_saleorder', '销售订单'),
	('ocbsoc_returnorder', 'ocbsoc_returnorder', '退货单'),
	('ocbsoc_xsaleorder', 'ocbsoc_xsaleorder', '订单变更单'),
	('occpic_rebatestatement', 'occpic_rebatestatement', '返利结算单'),
	('occpic_rebateuse', 'occpic_rebateuse', '返利使用单'),
	('ocmem_mc_reimburse', 'ocmem_mc_reimburse', '费用报销单'),
	('occba_flowrecord', 'occba_flowrecord', '返利流水记录');

-- assessment periods and their entries; an entry is also the entity ocdbd_assess_entity
CREATE TABLE ocdbd_assess_period (id BIGINT, periodyear INT, enable VARCHAR,
	"entity.id" BIGINT, "entity.seq" INT, "entity.starttime" TIMESTAMP, "entity.endtime" TIMESTAMP);
CREATE VIEW ocdbd_assess_entity AS SELECT "entity.id" AS id, id AS periodid, "entity.seq" AS entryseq,
	"entity.starttime" AS starttime, "entity.endtime" AS endtime FROM ocdbd_assess_period;

-- channel authorisations (sale org -> order channel) and the channels a user is authorised for
CREATE TABLE ocdbd_channelauthorize (id BIGINT PRIMARY KEY, saleorg BIGINT REFERENCES bos_org (id),
	orderchannel BIGINT REFERENCES ocdbd_channel (id), isdefault BOOLEAN, status VARCHAR);
CREATE TABLE ocdbd_channeluser (id BIGINT PRIMARY KEY, channel BIGINT REFERENCES ocdbd_channel (id), userid BIGINT, enable VARCHAR);

-- rebate accounts, their flow records and the report's date column of each source entity
CREATE TABLE ocdbd_rebateaccount (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org (id),
	channel BIGINT REFERENCES ocdbd_channel (id), receivechannel BIGINT REFERENCES ocdbd_channel (id),
	customer BIGINT REFERENCES bd_customer (id), type VARCHAR, accounttype BIGINT REFERENCES ocdbd_accounttype (id),
	setcurrency BIGINT REFERENCES bd_currency (id), balance DECIMAL(23,10), availablebalance DECIMAL(23,10), occupyamount DECIMAL(23,10));
CREATE TABLE occba_flowrecord (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org (id),
	channel BIGINT REFERENCES ocdbd_channel (id), receivechannel BIGINT REFERENCES ocdbd_channel (id),
	customer BIGINT REFERENCES bd_customer (id), stmcurrency BIGINT REFERENCES bd_currency (id),
	accout BIGINT REFERENCES ocdbd_accounttype (id), billentity VARCHAR, sourcebillno VARCHAR, transaction VARCHAR,
	changeamount DECIMAL(23,10), afteramount DECIMAL(23,10), createtime TIMESTAMP);
CREATE TABLE occba_rebateactrpt_colcfg (id BIGINT, "entryentity.id" BIGINT,
	"entryentity.srcentity" VARCHAR REFERENCES bos_entityobject (id), "entryentity.datatimecol" VARCHAR);
INSERT INTO occba_rebateactrpt_colcfg VALUES
	(1555787018360081408, 1, 'ocbsoc_saleorder', 'orderdate'),
	(1555787018360081408, 2, 'ocbsoc_returnorder', 'bizdate'),
	(1555787018360081408, 3, 'occba_balanceadjust', 'bizdate'),
	(1555787018360081408, 4, 'occba_moneyincome', 'bizdate'),
	(1555787018360081408, 5, 'occba_flowrecord', 'createtime');

-- source bills
CREATE TABLE ocbsoc_saleorder (id BIGINT, billno VARCHAR, billstatus VARCHAR, orderdate TIMESTAMP,
	settleorgid BIGINT REFERENCES bos_org (id), balancechannelid BIGINT REFERENCES ocdbd_channel (id),
	customerid BIGINT REFERENCES bd_customer (id), settlecurrencyid BIGINT REFERENCES bd_currency (id), changeamtmultiple DECIMAL(23,10),
	"recentryentity.id" BIGINT, "recentryentity.accounttypeid" BIGINT REFERENCES ocdbd_accounttype (id), "recentryentity.useamount" DECIMAL(23,10));
CREATE TABLE ocbsoc_xsaleorder (id BIGINT, billno VARCHAR, changebillno VARCHAR, billstatus VARCHAR,
	saleorgid BIGINT REFERENCES bos_org (id), balancechannelid BIGINT REFERENCES ocdbd_channel (id),
	customerid BIGINT REFERENCES bd_customer (id), settlecurrencyid BIGINT REFERENCES bd_currency (id),
	"recentryentity.id" BIGINT, "recentryentity.accounttypeid" BIGINT REFERENCES ocdbd_accounttype (id));
CREATE TABLE ocbsoc_returnorder (id BIGINT, billno VARCHAR, bizdate TIMESTAMP,
	settleorgid BIGINT REFERENCES bos_org (id), balancechannelid BIGINT REFERENCES ocdbd_channel (id),
	customerid BIGINT REFERENCES bd_customer (id), settlecurrencyid BIGINT REFERENCES bd_currency (id),
	"recentryentity.id" BIGINT, "recentryentity.accounttypeid" BIGINT REFERENCES ocdbd_accounttype (id), "recentryentity.returnamount" DECIMAL(23,10));
CREATE TABLE occba_balanceadjust (id BIGINT, billno VARCHAR, bizdate TIMESTAMP, org BIGINT REFERENCES bos_org (id),
	"entryentity.id" BIGINT, "entryentity.channel" BIGINT REFERENCES ocdbd_channel (id),
	"entryentity.customer" BIGINT REFERENCES bd_customer (id), "entryentity.accounttype" BIGINT REFERENCES ocdbd_accounttype (id),
	"entryentity.currency" BIGINT REFERENCES bd_currency (id), "entryentity.adjustamount" DECIMAL(23,10));
CREATE TABLE occba_moneyincome (id BIGINT, billno VARCHAR, bizdate TIMESTAMP,
	paychannelid BIGINT REFERENCES ocdbd_channel (id), paycustomerid BIGINT REFERENCES bd_customer (id),
	currencyid BIGINT REFERENCES bd_currency (id), moneyaccountid BIGINT REFERENCES ocdbd_accounttype (id),
	moneytypeid BIGINT REFERENCES ocdbd_moneytype (id), changeamtmultiple DECIMAL(23,10),
	"entryentity.id" BIGINT, "entryentity.settleorgid" BIGINT REFERENCES bos_org (id), "entryentity.amount" DECIMAL(23,10));
CREATE TABLE im_saloutbill (id BIGINT, billno VARCHAR, bizdate TIMESTAMP, settleorg BIGINT REFERENCES bos_org (id),
	customer BIGINT REFERENCES bd_customer (id), currency BIGINT REFERENCES bd_currency (id),
	"billentry.id" BIGINT, "billentry.seq" INT, "billentry.material" BIGINT REFERENCES bd_material (id),
	"billentry.unit" BIGINT REFERENCES bd_measureunits (id), "billentry.ispresent" BOOLEAN, "billentry.qty" DECIMAL(23,10),
	"billentry.price" DECIMAL(23,10), "billentry.amount" DECIMAL(23,10));
CREATE TABLE cas_recbill (id BIGINT, billno VARCHAR, bizdate TIMESTAMP, org BIGINT REFERENCES bos_org (id),
	payer BIGINT REFERENCES bd_customer (id), currency BIGINT REFERENCES bd_currency (id),
	"entry.id" BIGINT, "entry.amount" DECIMAL(23,10));
CREATE TABLE occba_channelbalance (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org (id),
	channelid BIGINT REFERENCES ocdbd_channel (id), customer BIGINT REFERENCES bd_customer (id),
	accountid BIGINT REFERENCES ocdbd_accounttype (id), currency BIGINT REFERENCES bd_currency (id),
	periodid BIGINT, afteramount DECIMAL(23,10));
CREATE TABLE occpic_rebatestatement (id BIGINT PRIMARY KEY, billno VARCHAR, bizdate TIMESTAMP, org BIGINT REFERENCES bos_org (id),
	channel BIGINT REFERENCES ocdbd_channel (id), customer BIGINT REFERENCES bd_customer (id),
	accounttype BIGINT REFERENCES ocdbd_accounttype (id), currency BIGINT REFERENCES bd_currency (id), amount DECIMAL(23,10));
CREATE TABLE occpic_rebateuse (id BIGINT PRIMARY KEY, billno VARCHAR, bizdate TIMESTAMP, org BIGINT REFERENCES bos_org (id),
	channel BIGINT REFERENCES ocdbd_channel (id), customer BIGINT REFERENCES bd_customer (id),
	accounttype BIGINT REFERENCES ocdbd_accounttype (id), currency BIGINT REFERENCES bd_currency (id), amount DECIMAL(23,10));
CREATE TABLE ocmem_mc_reimburse (id BIGINT PRIMARY KEY, billno VARCHAR, bizdate TIMESTAMP, org BIGINT REFERENCES bos_org (id),
	channel BIGINT REFERENCES ocdbd_channel (id), customer BIGINT REFERENCES bd_customer (id),
	accounttype BIGINT REFERENCES ocdbd_accounttype (id), currency BIGINT REFERENCES bd_currency (id), amount DECIMAL(23,10));

-- bill confirmations of the channel account report and their log
CREATE TABLE occba_checkconfirm (id BIGINT PRIMARY KEY, srcbillno VARCHAR, srcbillid BIGINT, srcbilltype VARCHAR,
	checkamount DECIMAL(23,10), checktime TIMESTAMP, checker BIGINT);
CREATE TABLE occba_checkconfirmlog (id BIGINT PRIMARY KEY, srcbillno VARCHAR, srcbillid BIGINT, srcbilltype VARCHAR,
	checkstatus VARCHAR, checktime TIMESTAMP, checker BIGINT);
