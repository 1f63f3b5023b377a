/*
 * Enriches the rebate account report rows in three steps: each row's opening amount comes from the
 * newest flow record per account key, the matching rebate account supplies balance, available
 * balance and occupied amount, and then closing amounts are computed. The balance differences are
 * added only when the query's end date is not before today. Both lookups turn the parameter list
 * into filters OR-ed together in batches of 300, collect matching ids, and query again by id.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 返利账户报表数据处理
 *
 *	1：取参数对应流水表最近一条记录（按创建时间）的期末金额作为期初金额
 *
 *	2：按组合键去重，组合键为：组织|渠道|客户|返利账户类型|币别
 *
 *	3：关联返利账户，带出余额、可用余额、占用，并计算期末金额及差异金额
 */
public class RebateAccountRptDataTransform implements IDataTransform {
	
	// 返利账户查询字段
	private static final String COLS_REBATE_ACCOUNT = String.join(",", 
			"id", 
			"org", 
			"channel",
			"receivechannel",
			"customer",
			"type",
			"accounttype",
			"availablebalance",
			"setcurrency",
			"occupyamount",
			"balance"// 余额
			);
	
	// 查找流水最近一条记录的查询字段
	private static final String QUERY_COLS = String.join(",", 
			"id", 
			"org", 
			"channel", 
			"customer", 
			"stmcurrency", 
			"accout"
			);
	
	// 流水表期末金额
	private static final String QUERY_FLOW_COLS = String.join(",", 
			"id", 
			"org", 
			"channel", 
			"customer", 
			"stmcurrency", 
			"accout", 
			"afteramount"
			);
	
	// 参数信息
	List<RebateAccountParamVo> paramList;
	
	/**
	 * Only the parameter list is kept; the context is not used.
	 */
	public RebateAccountRptDataTransform(ReportDataCtx ctx, List<RebateAccountParamVo> paramList) {
		this.paramList = paramList;
	}
	
	@Override
	public DataSet doTransform(DataSet srcData) {
		
		// 设置流水最近一条期末金额
		List<Long> recordIdList = getRecentRecordIdList(paramList);
		// The id list holds one newest record per key, so each source row meets at most one flow
		// record in the join below.
		QFilter filter = new QFilter("id", QCP.in, recordIdList);
		DataSet recordDataSet = QueryServiceHelper.queryDataSet(RebateAccountRptDataTransform.class.getName(), 
				"occba_flowrecord", QUERY_FLOW_COLS,
				filter.toArray(), null).distinct();

		String[] names = srcData.getRowMeta().getFieldNames();
		// The begin amount is removed from the kept source fields so the joined afteramount can
		// take that name without a clash.
		String[] copyNames = copyRowMetaFieldNames(names, RebateAccountRptConstant.F_begin_amount);
		
		// Source currency and account type map to the flow record's stmcurrency and accout.
		srcData = srcData.leftJoin(recordDataSet)
				.on("org", "org")
				.on("channel", "channel")
				.on("customer", "customer")
				.on("currency", "stmcurrency")
				.on("accounttype", "accout")
				.select(copyNames, new String[]{"afteramount " + RebateAccountRptConstant.F_begin_amount})
				.finish();
		
		
		// 关联返利账户，带出余额、可用余额和占用
		copyNames = copyRowMetaFieldNames(names, RebateAccountRptConstant.F_rebate_account);
		// The field names from before the first join are reused; they already held beginamount, so
		// the new begin amount stays selected while the old rebate account field is replaced.
		DataSet rebateAccountDataSet = queryRebateAccountDataSet(paramList);
		// Unlike the flow record join, this one also matches the pool type against the account's
		// type.
		srcData = srcData.leftJoin(rebateAccountDataSet)
				.on("org", "org")
				.on("channel", "channel")
				.on("customer", "customer")
				.on("currency", "setcurrency")
				.on("pooltype", "type")
				.on("accounttype", "accounttype")
				.select(copyNames, new String[]{
						"id " + RebateAccountRptConstant.F_rebate_account
						, "balance " + RebateAccountRptConstant.F_balance
						, "availablebalance " + RebateAccountRptConstant.F_available_balance
						, "occupyamount " + RebateAccountRptConstant.F_occupy_amount
				})
				.finish();
		
		// 期末金额 = 期初金额 + 收益金额 + 订单使用金额 + 退货金额 + 调整金额
		srcData = srcData.updateField(RebateAccountRptConstant.F_last_amount, String.join("+", 
				RebateAccountRptConstant.F_begin_amount,
				RebateAccountRptConstant.F_income_amount,
				RebateAccountRptConstant.F_order_apply_amount,
				RebateAccountRptConstant.F_return_bill_amount,
				RebateAccountRptConstant.F_adjust_amount
				));
		

		// 未调期末金额   = 期初金额 + 收益金额 + 订单使用金额 + 退货金额 
		srcData = srcData.updateField(RebateAccountRptConstant.F_notincludeadjustamount, String.join("+", 
				RebateAccountRptConstant.F_begin_amount,
				RebateAccountRptConstant.F_income_amount,
				RebateAccountRptConstant.F_order_apply_amount,
				RebateAccountRptConstant.F_return_bill_amount
				));
		
		
		// The differences use only the first parameter's end date for all rows; e.g. an end date
		// of yesterday skips them, an end date of today or later computes closing minus balance.
		if(CollectionUtil.isNotNull(paramList)) {
			RebateAccountParamVo param = paramList.get(0);
			if(param.getEndDate() != null && !param.getEndDate().before(DateUtil.getDayFirst(TimeServiceHelper.now()))) {
				// 差异金额=期末金额-账户余额
				srcData = srcData.updateField(RebateAccountRptConstant.F_different_amount , String.join("-", 
						RebateAccountRptConstant.F_last_amount,
						RebateAccountRptConstant.F_balance
						));
				
				// 未调差异金额 = 未调期末金额-账户余额
				srcData = srcData.updateField(RebateAccountRptConstant.F_notinadjdiffamount , String.join("-", 
						RebateAccountRptConstant.F_notincludeadjustamount,
						RebateAccountRptConstant.F_balance
						));
			}
		}	
		
		return srcData;
	}
	
	/**
	 * Rows come back sorted by key fields and createtime descending, so the first row seen for a
	 * key is its newest record; e.g. records of day 1 and day 3 for one key keep only day 3.
	 */
	private List<Long> getRecentRecordIdList(List<RebateAccountParamVo> paramList){
		
		QFilter paramFilter = buildRecordFilter(paramList);
		
		DataSet recordSet = QueryServiceHelper.queryDataSet(RebateAccountRptDataTransform.class.getName(), 
				"occba_flowrecord", QUERY_COLS,
				paramFilter.toArray(), String.join(",", "org", 
						"channel", "customer", "stmcurrency", "accout", "createtime")+ " desc");
		
		List<Long> recordIdList = new ArrayList<Long>(10);
		// Keys already taken, checked before adding each id.
		List<String> groupKey = new ArrayList<String>(10);
		if(!recordSet.isEmpty()) {
			Row row;
			for (Iterator iterator = recordSet.iterator(); iterator.hasNext();) {
				row = (Row) iterator.next();
				// 获取组合键
				String key = getGroupKey(row);
				
				// 随时间降序，组合键差异时，满足最新一条
				if(groupKey.contains(key)) {
					continue;
				}else {
					recordIdList.add(row.getLong("id"));
					groupKey.add(key);
				}

			}
		}
		// The dataset is closed here whether or not it had rows.
		recordSet.close();
		
		return recordIdList;
	}
	
	
	/**
	 * The field must appear exactly once in names: if it is absent the copy loop runs past the
	 * shorter array and throws, and if it repeats the last slot stays null.
	 */
	private String[] copyRowMetaFieldNames(String[] names, String fieldName) {
		String[] copyNames = new String[names.length -1];
		int index = 0;
		for (int i = 0; i < names.length; i++) {
			if(!fieldName.equalsIgnoreCase(names[i])) {
				copyNames[index] = names[i];
				index++;
			}
		}
		
		return copyNames;
	}
	
	/**
	 * Starts from the never-true condition 1 != 1 so that OR-ing adds only the per-parameter
	 * conditions; every 300 parameters the filter is run, its ids are saved and it is reset, e.g.
	 * 650 parameters query after 300 and 600 and then once more for the last 50.
	 */
	private QFilter buildRecordFilter(List<RebateAccountParamVo> paramList) {
				
		QFilter paramFilter = new QFilter("1", QCP.not_equals, 1);
		QFilter filter;
		RebateAccountParamVo reportQueryParam;
		
		int index = 0;
		Set<Long> billIds = new HashSet<>(0);
		for (int i = 0; i < paramList.size(); i++) {
			reportQueryParam = paramList.get(i);
			// 币别、客户、组织、渠道、返利账户类型
			filter = new QFilter("stmcurrency", QCP.equals, reportQueryParam.getCurrencyId());
			filter.and("customer", QCP.equals, reportQueryParam.getCustomerId());
			filter.and("org", QCP.equals, reportQueryParam.getOrgId());
			filter.and("channel", QCP.equals, reportQueryParam.getChannelId());
			filter.and("accout", QCP.equals, reportQueryParam.getAccountTypeId());
			// 日期范围
			if(reportQueryParam.getBeginDate() != null) {
				// Only records created at or before the start of the begin day count, so the
				// newest of them gives the opening amount; with no begin date all records match.
				filter.and("createtime", QCP.less_equals, DateUtil.getDayFirst(reportQueryParam.getBeginDate()));
			}
			paramFilter.or(filter);
			
			// sql中in查询的数量限制
			index++;
			if(index == 300) {
				// 获取单据id
				getBillIds("occba_flowrecord", "", billIds, paramFilter);
				index = 0;
				paramFilter = new QFilter("1", QCP.not_equals, 1);
			}
		}
		
		// Runs the remaining batch; when the count is a multiple of 300 this filter is the bare
		// never-true condition and adds nothing.
		getBillIds("occba_flowrecord", "", billIds, paramFilter);
		// No matching ids yields a filter that matches nothing, so the next query returns no rows.
		if(billIds.size() > 0) {
			paramFilter = new QFilter("id", QCP.in, billIds);
		}else {
			paramFilter = new QFilter("1", QCP.not_equals, 1);
		}
		
		return paramFilter;
	}
	
	

	/**
	 * 获取单据Id
	 * @param entityName
	 * @param entryEntityName
	 * @param billIds
	 * @param filter
	 */
	private void getBillIds(String entityName, String entryEntityName, Set<Long> billIds, QFilter filter) {
		// Both callers pass an empty entry name, so only header ids are read.
		Set<Long> ids = new HashSet<>(0);
		String selectFields = "id";
		if(StringUtils.isNotEmpty(entryEntityName)) {
			selectFields = String.join(",", selectFields, String.format("%s.id as entryId ", entryEntityName));
		}
		
		DataSet ds = QueryServiceHelper.queryDataSet(entityName, entityName, selectFields, filter.toArray(), "");
		if (ds != null) {
			while (ds.hasNext()) {
				Row row = ds.next();
				//分录实体
				if(StringUtils.isNotEmpty(entryEntityName)) {
					ids.add(row.getLong("entryId"));
				}else {
					ids.add(row.getLong("id"));
				}
			}
			ds.close();
			
			// Ids are merged into the caller's set, so repeats across batches collapse.
			billIds.addAll(ids);
		}
	}
	
	/**
	 * Key of the five fields that define one account's flow; it must match the fields used for
	 * sorting so grouping picks the newest row per key.
	 */
	private String getGroupKey(Row row) {
		return String.format("%d_%d_%d_%d_%d",
				row.getLong("org"),
				row.getLong("channel"),
				row.getLong("customer"),
				row.getLong("accout"),
				row.getLong("stmcurrency")
				);
	}
	
	/**
	 * Same batched id collection as the flow record filter, applied to rebate accounts, then
	 * returns the account fields needed for the join.
	 */
	private DataSet queryRebateAccountDataSet(List<RebateAccountParamVo> paramList) {
		QFilter paramFilter = new QFilter("1", QCP.not_equals, 1);
		QFilter filter;
		RebateAccountParamVo reportQueryParam;
		
		int index = 0;
		Set<Long> billIds = new HashSet<>(0);
		for (int i = 0; i < paramList.size(); i++) {
			reportQueryParam = paramList.get(i);
			//组织
			filter = new QFilter("org", QCP.equals, reportQueryParam.getOrgId());
			//返利池类型
			filter.and("type", QCP.equals, reportQueryParam.getPoolType());
			//渠道
			filter.and("channel", QCP.equals, reportQueryParam.getChannelId());
			//客户
			filter.and("customer", QCP.equals, reportQueryParam.getCustomerId());
			//结算币别
			filter.and("setcurrency", QCP.equals, reportQueryParam.getCurrencyId());
			//返利账户类型
			filter.and("accounttype", QCP.equals, reportQueryParam.getAccountTypeId());
			// Only accounts whose receivechannel is 0 match.
			filter.and("receivechannel", QCP.equals, 0L);
			paramFilter.or(filter);
			
			// sql中in查询的数量限制
			index++;
			if(index == 300) {
				// 获取单据id
				getBillIds("ocdbd_rebateaccount", "", billIds, paramFilter);
				index = 0;
				paramFilter = new QFilter("1", QCP.not_equals, 1);
			}
		}
		
		getBillIds("ocdbd_rebateaccount", "", billIds, paramFilter);
		if(billIds.size() > 0) {
			paramFilter = new QFilter("id", QCP.in, billIds);
		}else {
			paramFilter = new QFilter("1", QCP.not_equals, 1);
		}
		
		return QueryServiceHelper.queryDataSet(RebateAccountRptDataTransform.class.getName(), 
				"ocdbd_rebateaccount", COLS_REBATE_ACCOUNT,
				paramFilter.toArray(), null);
	}
	
}
