/*
 * These tests drive the rebate detail report "occba_rebaterecord_rpt" from start to finish. Each
 * test inserts bill rows (sales orders, change orders, money incomes, return orders, balance
 * adjusts) and occba_flowrecord rows. It then opens the report with a parameter map under
 * "rebateDetailRptParam" and usually searches. The assertions check the rows, the columns and the
 * forms the report's buttons and links show. Most rows are dated at noon today, so they fall
 * between BEGIN and END unless a test moves them earlier on purpose. Entry ids are derived from
 * the header id (id * 10, plus the entry index for sales orders).
 */
package kd.occ.occba.report.rebatedetail;

import static kd.occ.occba.example.SampleData.CHANNEL;
import static kd.occ.occba.example.SampleData.CNY;
import static kd.occ.occba.example.SampleData.CUSTOMER;
import static kd.occ.occba.example.SampleData.ORG;
import static kd.occ.occba.example.SampleData.REBATE_ACCOUNT;
import static kd.occ.occba.example.SampleData.TYPE_A;
import static kd.occ.occba.example.SampleData.TYPE_B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.occba.example.SampleData;
import kd.occ.occba.report.ReportTestBase;

class RebateDetailRptTest extends ReportTestBase {

	/**
	 * BEGIN is the first day of the current month and END is today. A bill or flow dated
	 * TODAY.withDayOfMonth(1).minusDays(1) is the last day of the previous month, which puts it
	 * just outside the searched range.
	 */
	private static final Date BEGIN = SampleData.date(TODAY.withDayOfMonth(1)), END = SampleData.date(TODAY);
	/**
	 * The reason text the report is expected to put in the "reson" column, compared character for
	 * character.
	 */
	private static final String REASON = "1、订单变更；2、订单异常关闭；3、其他异常原因。";
	/**
	 * This is an instance field, so under JUnit's default per-method lifecycle it starts again at
	 * 100 in each test. Starting at 100 keeps the generated flow ids clear of the literal id 1
	 * inserted by hand in queryRecordOpensTheFlowRecordsOfTheSelectedBill.
	 */
	private long flowId = 100;

	/**
	 * Inserts the account row first, then builds the parameter map the report reads on opening.
	 * beginAmount and difference must parse as BigDecimal (for example "-12.5"). They become the
	 * begin amount and difference filters, which openFillsTheFiltersFromTheParam checks field by
	 * field.
	 */
	private static ReportView open(String beginAmount, String difference) {
		sql("INSERT INTO ocdbd_rebateaccount VALUES (?, ?, ?, 0, ?, 'P1', ?, ?, 65, 65, 0)", REBATE_ACCOUNT, ORG, CHANNEL, CUSTOMER, TYPE_A, CNY);
		Map<String, Object> param = new HashMap<>();
		param.put("org", ORG);
		param.put("channel", CHANNEL);
		param.put("currency", CNY);
		param.put("customer", CUSTOMER);
		param.put("pooltype", "P1");
		param.put("accounttype", TYPE_A);
		param.put("beginDate", BEGIN);
		param.put("endDate", END);
		param.put("balance", new BigDecimal("65"));
		param.put("rebateaccount", REBATE_ACCOUNT);
		param.put("beginamount", new BigDecimal(beginAmount));
		param.put("differentamount", new BigDecimal(difference));
		Map<String, Object> custom = new HashMap<>();
		custom.put("rebateDetailRptParam", param);
		return ReportView.open("occba_rebaterecord_rpt", custom);
	}

	/**
	 * Opens with begin amount 50 and difference 0, and fails the test at once if the search does
	 * not succeed.
	 */
	private static ReportView search() {
		ReportView view = open("50", "0");
		assertTrue(view.search());
		return view;
	}

	/**
	 * Writes one row per entry in uses, all sharing the header values, with entry id id * 10 + i.
	 * For example, saleOrder(1, ..., "-2", "10", "15") writes entries 10 and 11, so the order's
	 * use is 25 and, scaled by -2, gives the -50 that multiplierScalesSalesOrderUseAndMoneyIncome
	 * expects.
	 */
	private static void saleOrder(long id, String no, String status, Date day, String multiple, String... uses) {
		for (int i = 0; i < uses.length; i++) {
			sql("INSERT INTO ocbsoc_saleorder VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, no, status, day, ORG, CHANNEL, CUSTOMER, CNY,
					new BigDecimal(multiple), id * 10 + i, TYPE_A, new BigDecimal(uses[i]));
		}
	}

	/**
	 * Unlike the other helpers, this one takes the account type, so a money income can belong to
	 * TYPE_B and fall outside the report's TYPE_A account.
	 */
	private static void moneyIncome(long id, String no, long accountType, String multiple, String amount) {
		sql("INSERT INTO occba_moneyincome VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?)", id, no, noon(TODAY), CHANNEL, CUSTOMER, CNY, accountType,
				new BigDecimal(multiple), id * 10, ORG, new BigDecimal(amount));
	}

	/**
	 * Return orders, adjusts and change orders are always TYPE_A. A change order carries the
	 * number of its original order plus its own number and has no date.
	 */
	private static void returnOrder(long id, String no, String amount) {
		sql("INSERT INTO ocbsoc_returnorder VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, no, noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY, id * 10, TYPE_A,
				new BigDecimal(amount));
	}

	private static void adjust(long id, String no, String amount) {
		sql("INSERT INTO occba_balanceadjust VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, no, noon(TODAY), ORG, id * 10, CHANNEL, CUSTOMER, TYPE_A, CNY,
				new BigDecimal(amount));
	}

	private static void changeOrder(long id, String orderNo, String changeNo, String status) {
		sql("INSERT INTO ocbsoc_xsaleorder VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, orderNo, changeNo, status, ORG, CHANNEL, CUSTOMER, CNY, id * 10, TYPE_A);
	}

	/**
	 * Each call takes the next flowId. entity names the bill form and no names the bill number,
	 * which is how flow records are tied to bills.
	 */
	private void flow(String entity, String no, String transaction, String amount, String after, Date time) {
		sql("INSERT INTO occba_flowrecord VALUES (?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)", flowId++, ORG, CHANNEL, CUSTOMER, CNY, TYPE_A, entity, no,
				transaction, new BigDecimal(amount), new BigDecimal(after), time);
	}

	/**
	 * Uses an after-amount of 0 and a time of noon today, which is inside the searched range.
	 */
	private void flow(String entity, String no, String transaction, String amount) {
		flow(entity, no, transaction, amount, "0", noon(TODAY));
	}

	/**
	 * Requires exactly one report row with this bill number, and names the bill in the failure
	 * message.
	 */
	private static DynamicObject row(ReportView view, String billno) {
		List<DynamicObject> rows = rows(view, "billno", billno);
		assertEquals(1, rows.size(), billno);
		return rows.get(0);
	}

	/**
	 * Filter values in the model are base-data objects, so they are compared by their "id".
	 */
	private static long id(Object baseData) {
		return ((DynamicObject) baseData).getLong("id");
	}

	@Test
	void openFillsTheFiltersFromTheParam() {
		ReportView view = open("50", "-7");
		assertEquals(REBATE_ACCOUNT, id(view.getModel().getValue("rebateaccount")));
		assertEquals(ORG, id(view.getModel().getValue("org")));
		assertEquals(CHANNEL, id(view.getModel().getValue("channel")));
		assertEquals(CUSTOMER, id(view.getModel().getValue("customer")));
		assertEquals(TYPE_A, id(view.getModel().getValue("accounttype")));
		assertEquals(CNY, id(view.getModel().getValue("search_currency")));
		assertEquals("P1", view.getModel().getValue("pooltype"));
		// BigDecimal.equals compares scale, so a stored 65.0000 would not equal 65 until its
		// trailing zeros are stripped.
		assertEquals(dec("65"), ((BigDecimal) view.getModel().getValue("balance")).stripTrailingZeros());
		assertEquals(BEGIN, view.getModel().getValue("begindate"));
		assertEquals(END, view.getModel().getValue("enddate"));
		assertEquals(dec("50"), ((BigDecimal) view.getModel().getValue("search_beginamount")).stripTrailingZeros());
		assertEquals(dec("-7"), ((BigDecimal) view.getModel().getValue("search_differentamount")).stripTrailingZeros());
	}

	@Test
	void searchListsTheAccountsBillsInRangeWithTheExtraColumns() {
		saleOrder(1, "SO001", "C", noon(TODAY), "-1", "50");
		saleOrder(2, "SO002", "C", noon(TODAY.withDayOfMonth(1).minusDays(1)), "-1", "30");
		moneyIncome(3, "MI001", TYPE_A, "1", "20");
		moneyIncome(4, "MI002", TYPE_B, "1", "40");
		flow("ocbsoc_saleorder", "SO001", "C", "50");
		flow("ocbsoc_saleorder", "SO002", "C", "30", "0", noon(TODAY.withDayOfMonth(1).minusDays(1)));
		flow("occba_moneyincome", "MI001", "A", "20");
		ReportView view = search();
		List<String> billnos = view.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
		// The first row is the opening row, which has no bill number.
		assertNull(billnos.get(0));
		assertEquals(List.of("MI001", "SO001"), billnos.subList(1, billnos.size()).stream().sorted().collect(Collectors.toList()));
		List<String> keys = view.getColumns().stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
		assertEquals("beginamountcol", keys.get(0));
		assertEquals("reson", keys.get(keys.size() - 1));
	}

	@Test
	void differenceAndResultPerBillKindWithSalesAndReturnsNegatedInTheUpdate() {
		saleOrder(1, "SO001", "C", noon(TODAY), "-1", "50");
		saleOrder(2, "SO002", "C", noon(TODAY), "-1", "0");
		returnOrder(3, "RT001", "-30");
		moneyIncome(4, "MI001", TYPE_A, "1", "20");
		adjust(5, "AD001", "10");
		flow("ocbsoc_saleorder", "SO001", "C", "50");
		flow("ocbsoc_saleorder", "SO002", "C", "5");
		flow("ocbsoc_returnorder", "RT001", "E", "30");
		flow("occba_moneyincome", "MI001", "A", "20");
		flow("occba_balanceadjust", "AD001", "F", "4");
		ReportView view = search();
		// Each entry is bill, updateamount, differentamount, result. The update is the flow
		// amount, negated for sales and return orders (SO001: flow 50 gives -50). The difference
		// is the scaled bill amount minus the update: SO002 gives 0 × -1 − (−5) = 5, and AD001
		// gives 10 − 4 = 6. Only AD001 expects result B; SO002, which also has a difference, still
		// expects A.
		String[][] expected = { { "SO001", "-50", "0", "A" }, { "SO002", "-5", "5", "A" }, { "RT001", "-30", "0", "A" }, { "MI001", "20", "0", "A" },
				{ "AD001", "4", "6", "B" } };
		for (String[] bill : expected) {
			DynamicObject row = row(view, bill[0]);
			assertEquals(dec(bill[1]), amount(row, "updateamount"), bill[0]);
			assertEquals(dec(bill[2]), amount(row, "differentamount"), bill[0]);
			assertEquals(bill[3], row.getString("result"), bill[0]);
		}
	}

	@Test
	void changeOrderFlowRecordsCountOnTheirOriginalOrder() {
		saleOrder(1, "SO001", "C", noon(TODAY), "-1", "50");
		changeOrder(2, "SO001", "SO001-1", "C");
		changeOrder(3, "SO001", "SO001-2", "B");
		flow("ocbsoc_saleorder", "SO001", "C", "30");
		flow("ocbsoc_xsaleorder", "SO001-1", "C", "20");
		flow("ocbsoc_xsaleorder", "SO001-2", "C", "7");
		DynamicObject row = row(search(), "SO001");
		assertEquals(dec("-50"), amount(row, "updateamount"));
		assertEquals(dec("0"), amount(row, "differentamount"));
		assertEquals("A", row.getString("result"));
	}

	@Test
	void openingRowComesFirstWithTheParamsBeginAmountAndLabel() {
		moneyIncome(1, "MI001", TYPE_A, "1", "20");
		flow("occba_moneyincome", "MI000", "A", "50", "50", noon(TODAY.minusMonths(2)));
		flow("occba_moneyincome", "MI001", "A", "20", "999", noon(TODAY));
		ReportView view = open("70", "0");
		view.search();
		assertEquals(2, view.getRows().size());
		DynamicObject opening = view.getRows().get(0);
		assertNull(opening.get("billentity"));
		assertEquals(dec("70"), amount(opening, "beginamount"));
		assertEquals("期初金额", opening.getString("beginamountcol"));
		assertNull(view.getRows().get(1).get("beginamountcol"));
	}

	@Test
	void reasonOnlyOnSalesOrdersInStatusCOrDWithADifference() {
		saleOrder(1, "SO-C", "C", noon(TODAY), "-1", "50");
		saleOrder(2, "SO-D", "D", noon(TODAY), "-1", "50");
		saleOrder(3, "SO-ZERO", "C", noon(TODAY), "-1", "50");
		saleOrder(4, "SO-B", "B", noon(TODAY), "-1", "50");
		flow("ocbsoc_saleorder", "SO-C", "C", "40");
		flow("ocbsoc_saleorder", "SO-D", "C", "45");
		flow("ocbsoc_saleorder", "SO-ZERO", "C", "50");
		flow("ocbsoc_saleorder", "SO-B", "C", "40");
		ReportView view = search();
		assertEquals(REASON, row(view, "SO-C").getString("reson"));
		assertEquals(REASON, row(view, "SO-D").getString("reson"));
		assertNull(row(view, "SO-ZERO").getString("reson"));
		assertNull(row(view, "SO-B").getString("reson"));
	}

	@Test
	void multiplierScalesSalesOrderUseAndMoneyIncome() {
		saleOrder(1, "SO001", "C", noon(TODAY), "-2", "10", "15");
		saleOrder(3, "SO002", "C", noon(TODAY), "-1", "5");
		moneyIncome(2, "MI001", TYPE_A, "3", "20");
		returnOrder(4, "RT001", "-30");
		flow("ocbsoc_saleorder", "SO001", "C", "50");
		flow("ocbsoc_saleorder", "SO002", "C", "5");
		flow("occba_moneyincome", "MI001", "A", "60");
		ReportView view = search();
		assertEquals(dec("-50"), amount(row(view, "SO001"), "useamount"));
		assertEquals(dec("60"), amount(row(view, "MI001"), "incomeamount"));
		String[][] multiples = { { "SO001", "-2" }, { "SO002", "-1" }, { "MI001", "3" }, { "RT001", "1" } };
		for (String[] bill : multiples) {
			assertEquals(dec(bill[1]), amount(row(view, bill[0]), "changeamtmultiple"), bill[0]);
		}
	}

	@Test
	void createAdjustBillOpensBalanceAdjustWithTheDifference() {
		ReportView view = open("50", "-12.5");
		view.clickItem("createadjustbill");
		FormShowParameter shown = lastShown(view);
		assertEquals("occba_balanceadjust", shown.getFormId());
		assertEquals(dec("-12.5"), ((BigDecimal) shown.getCustomParam("adjustAmount")).stripTrailingZeros());
		assertEquals(List.of(REBATE_ACCOUNT), shown.getCustomParam("rebateAccountIdList"));
		assertEquals(ORG, shown.getCustomParam("orgId"));
	}

	@Test
	void queryRecordOpensTheFlowRecordsOfTheSelectedBill() {
		moneyIncome(1, "MI001", TYPE_A, "1", "20");
		flow("occba_moneyincome", "MI001", "A", "20");
		flow("occba_moneyincome", "MI001", "A", "3", "0", noon(TODAY.withDayOfMonth(1).minusDays(1)));
		sql("INSERT INTO occba_flowrecord VALUES (1, ?, ?, 0, ?, ?, ?, 'occba_moneyincome', 'MI001', 'A', 8, 8, ?)", ORG, CHANNEL, CUSTOMER, CNY, TYPE_B,
				noon(TODAY));
		ReportView view = search();
		view.clickItem("queryrecord");
		view.selectRows(0, 1);
		view.clickItem("queryrecord");
		assertEquals(2, view.getTips().size());
		assertTrue(view.getShownForms().isEmpty());
		view.selectRows(1);
		view.clickItem("queryrecord");
		assertEquals(List.of("20"), shownFlowRecords(view));
	}

	@Test
	void flowRecordListMatchesSalesOrdersByNumberPrefixAndOtherBillsExactly() {
		saleOrder(1, "SO001", "C", noon(TODAY), "-1", "50");
		returnOrder(2, "SO001", "9");
		flow("ocbsoc_saleorder", "SO001", "C", "30");
		flow("ocbsoc_xsaleorder", "SO001-1", "C", "20");
		flow("ocbsoc_saleorder", "SO002", "C", "6");
		flow("ocbsoc_returnorder", "SO001", "D", "9");
		flow("ocbsoc_returnorder", "SO001-1", "D", "4");
		ReportView view = search();
		view.selectRows(indexOf(view, "ocbsoc_saleorder"));
		view.clickItem("queryrecord");
		assertEquals(List.of("20", "30"), shownFlowRecords(view));
		view.selectRows(indexOf(view, "ocbsoc_returnorder"));
		view.clickItem("queryrecord");
		assertEquals(List.of("9"), shownFlowRecords(view));
	}

	@Test
	void clickingABillNumberOpensThatBillReadOnly() {
		moneyIncome(41, "MI001", TYPE_A, "1", "20");
		flow("occba_moneyincome", "MI001", "A", "20");
		ReportView view = search();
		view.clickHyperLink("billno", 1);
		BillShowParameter shown = (BillShowParameter) lastShown(view);
		assertEquals("occba_moneyincome", shown.getFormId());
		assertEquals(41L, shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
	}

	/**
	 * Returns the index of the first row whose billentity number equals entity. The opening row,
	 * which has no billentity, is skipped. If no row matches, an AssertionError naming the entity
	 * is thrown.
	 */
	private static int indexOf(ReportView view, String entity) {
		for (int i = 0; i < view.getRows().size(); i++) {
			DynamicObject billEntity = view.getRows().get(i).getDynamicObject("billentity");
			if (billEntity != null && entity.equals(billEntity.getString("number"))) {
				return i;
			}
		}
		throw new AssertionError(entity);
	}

	/**
	 * Runs the shown list's own filters against occba_flowrecord. Each change amount is normalised
	 * to a plain string (20.0000 becomes "20", not "2E+1"), and the strings are sorted as text, so
	 * "20" comes before "30".
	 */
	private static List<String> shownFlowRecords(ReportView view) {
		ListShowParameter shown = (ListShowParameter) lastShown(view);
		assertEquals("occba_flowrecord", shown.getBillFormId());
		QFilter[] filters = shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
		return QueryServiceHelper.query("occba_flowrecord", "changeamount", filters).stream()
				.map(r -> r.getBigDecimal("changeamount").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList());
	}
}
