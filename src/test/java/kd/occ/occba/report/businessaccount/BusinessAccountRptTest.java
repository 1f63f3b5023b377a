/*
 * Drives the business account report and its purchase variant through the report host. It covers
 * the defaults on open, picker filters, the summary key rule, search results with openings, bill
 * rows and subtotals, hyperlinks, the archive operation, opening balance lookup and search
 * validation. Each test starts from the base data of ReportTestBase and inserts its own bills
 * through the helpers at the end. Results are compared through lines(), which writes each row as
 * open, sum or its bill number, followed by its receivable amount.
 */
package kd.occ.occba.report.businessaccount;

import static kd.occ.occba.example.SampleData.CHANNEL;
import static kd.occ.occba.example.SampleData.CNY;
import static kd.occ.occba.example.SampleData.CUSTOMER;
import static kd.occ.occba.example.SampleData.ORG;
import static kd.occ.occba.example.SampleData.PERIOD_TYPE;
import static kd.occ.occba.example.SampleData.TYPE_A;
import static kd.occ.occba.example.SampleData.TYPE_B;
import static kd.occ.occba.example.SampleData.TYPE_C;
import static kd.occ.occba.example.SampleData.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.occba.example.SampleData;
import kd.occ.occba.report.ReportTestBase;

class BusinessAccountRptTest extends ReportTestBase {

	private static final String FORM = "occba_busiaccount_rpt", PURCHASE = "occba_purbusiaccount_rpt";
	/**
	 * YEAR is a long, so expressions such as YEAR * 100 + 1 compare equal to the Long period ids.
	 */
	private static final long YEAR = TODAY.getYear();

	@Test
	void b1OpenPicksTodaysPeriodAndTheUsersSalesOrg() {
		ReportView view = ReportView.open(FORM, null);
		// The period id is the year times 100 plus the month. Start and end are the first and last
		// day of this month at midnight.
		assertEquals(period(TODAY), ((DynamicObject) view.getModel().getValue("period")).getLong("id"));
		assertEquals(SampleData.date(TODAY.withDayOfMonth(1)).getTime(), ((Date) view.getModel().getValue("startdate")).getTime());
		assertEquals(SampleData.date(TODAY.withDayOfMonth(TODAY.lengthOfMonth())).getTime(), ((Date) view.getModel().getValue("enddate")).getTime());
		assertEquals(List.of(ORG), ids(view, "settleorgid_h"));
		assertEquals("settleorgid,balancechannelid,balancecustomerid,accountypeid", view.getModel().getValue("sumkeycols"));
		// The common filter grid offers srcbillentity but not srcbillid.
		List<Object> filterColumns = ((FilterGrid) view.getControl("commonfs")).getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList());
		assertFalse(filterColumns.contains("srcbillid"));
		assertTrue(filterColumns.contains("srcbillentity"));

		// Org 101 carries only '10' and org 102 only '15', unlike org 100's '10,15'.
		sql("INSERT INTO bos_org VALUES (101, 'O101', '华南销售公司', '10', 101), (102, 'O102', '采购公司', '15', 102)");
		// Signed in to 101 with rights on 100 and 101, the default settle org is the signed-in org
		// 101.
		RequestContext.signIn(USER, 101L, CHANNEL, List.of(ORG, 101L));
		assertEquals(List.of(101L), ids(ReportView.open(FORM, null), "settleorgid_h"));
		// Signed in to 100 without rights on it, no settle org is filled.
		RequestContext.signIn(USER, ORG, CHANNEL, List.of(101L));
		assertTrue(ids(ReportView.open(FORM, null), "settleorgid_h").isEmpty());
		// Org 102 is permitted and signed in to, yet with only '15' it is not filled.
		RequestContext.signIn(USER, 102L, CHANNEL, List.of(ORG, 102L));
		assertTrue(ids(ReportView.open(FORM, null), "settleorgid_h").isEmpty());
	}

	@Test
	void b2PickersListWhatTheUserMayChoose() {
		sql("INSERT INTO bos_org VALUES (101, 'O101', '华南销售公司', '10', 101), (102, 'O102', '华北销售公司', '10', 102)");
		sql("INSERT INTO bd_customer VALUES (301, 'C301', '客户乙', 101), (302, 'C302', '客户丙', 102)");
		// Channel 201 has customer 0, and 202 belongs to customer 301 but has no authorisation
		// row.
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '无客户渠道', 0), (202, 'CH202', '未授权渠道', 301)");
		sql("INSERT INTO ocdbd_channeluser VALUES (2, 201, ?, '1')", USER);
		RequestContext.signIn(USER, ORG, CHANNEL, List.of(ORG, 101L));
		ReportView view = ReportView.open(FORM, null);

		ListShowParameter orgs = view.f7("settleorgid_h");
		assertEquals(List.of(ORG, 101L), listed(orgs));
		assertEquals(Boolean.TRUE, orgs.getCustomParam("isIncludeAllSub"));
		// Only channel 200 is listed, although the user also holds an enabled channel user record
		// for 201.
		assertEquals(List.of(CHANNEL), listed(view.f7("balancechannelid_h")));

		view.setValue("balancecustomerid_h", new Object[] { CUSTOMER });
		view.setValue("settleorgid_h", new Object[] { ORG, 101L });
		// Changing the settle orgs clears the customers already chosen.
		assertTrue(ids(view, "balancecustomerid_h").isEmpty());
		// The customer picker lists the customers of the chosen orgs: 300 of org 100 and 301 of
		// org 101, not 302 of org 102.
		assertEquals(List.of(CUSTOMER, 301L), listed(view.f7("balancecustomerid_h")));
		view.setValue("settleorgid_h", null);
		// With no settle org, the customer picker is not offered at all.
		assertNull(view.f7("balancecustomerid_h"));

		// Period rows are keyed by the year. Disabling last year's row leaves this year's 12
		// months, listed in id order.
		sql("UPDATE ocdbd_assess_period SET enable = '0' WHERE id = ?", YEAR - 1);
		List<Long> periods = listed(view.f7("period"));
		assertEquals(12, periods.size());
		assertEquals(YEAR * 100 + 1, periods.get(0));
		assertEquals(YEAR * 100 + 12, periods.get(11));

		// Picking March of last year resets the dates to 1 March and 31 March of that year.
		view.setValue("period", (YEAR - 1) * 100 + 3);
		assertEquals(SampleData.date(LocalDate.of((int) YEAR - 1, 3, 1)).getTime(), ((Date) view.getModel().getValue("startdate")).getTime());
		assertEquals(SampleData.date(LocalDate.of((int) YEAR - 1, 3, 31)).getTime(), ((Date) view.getModel().getValue("enddate")).getTime());
	}

	@Test
	void b3SummaryKeysMustHoldSettleOrgOrCustomer() {
		ReportView view = ReportView.open(FORM, null);
		// A key set with neither settleorgid nor balancecustomerid is refused. The view shows a
		// tip, refreshes the field and puts back the default keys.
		assertFalse(view.postBack("showkeycols", "balancechannelid,accountypeid"));
		assertEquals(List.of("“汇总依据”中的“结算组织、结算客户”必选其一。"), view.getTips());
		assertEquals(List.of("showkeycols"), view.getUpdatedViews());
		assertEquals("settleorgid,balancechannelid,balancecustomerid,accountypeid", view.getModel().getValue("showkeycols"));

		// Either key alone is accepted, and accepted changes add no tip.
		assertTrue(view.postBack("showkeycols", "settleorgid"));
		assertTrue(view.postBack("showkeycols", "balancecustomerid,accountypeid"));
		assertEquals("balancecustomerid,accountypeid", view.getModel().getValue("showkeycols"));
		assertEquals(1, view.getTips().size());
	}

	@Test
	void b4SearchGivesOpeningBillsAndSubtotal() {
		LocalDate end = TODAY.withDayOfMonth(TODAY.lengthOfMonth());
		balance(1, period(TODAY.minusMonths(1)), "80");
		saleOrder(1, "SO-001", TODAY, TYPE_A, CNY, "100");
		saleOrder(2, "SO-002", end, TYPE_A, CNY, "5");
		// Left out: SO-003 after the end day, SO-004 before the start day, SO-005 of account type
		// C and SO-006 in currency 2. SO-002 on the last day stays in.
		saleOrder(3, "SO-003", end.plusDays(1), TYPE_A, CNY, "7");
		saleOrder(4, "SO-004", TODAY.withDayOfMonth(1).minusDays(1), TYPE_A, CNY, "7");
		saleOrder(5, "SO-005", TODAY, TYPE_C, CNY, "7");
		saleOrder(6, "SO-006", TODAY, TYPE_A, 2L, "7");
		bill("occpic_rebatestatement", 1, "RS-001", TYPE_A, "30");

		ReportView view = filled(FORM);
		assertTrue(view.search());
		// The subtotal is 80 - 30 + 100 + 5 = 155. The rebate statement counts against the
		// receivable.
		assertEquals(List.of("open 80", "RS-001 -30", "SO-001 100", "SO-002 5", "sum 155"), lines(view));
		DynamicObject sum = view.getRows().get(4);
		assertEquals(ORG, sum.getDynamicObject("settleorgid").getLong("id"));
		assertEquals(CUSTOMER, sum.getLong("balancecustomerid"));
		// Use is 100 + 5 = 105 and recorded is 30, so the receivable is 80 + 105 - 30 = 155.
		assertEquals(dec("105"), amount(sum, "useamount"));
		assertEquals(dec("30"), amount(sum, "recordedamount"));

		// Only srcbillid and srcbillentity are hidden. They hold what the bill number link needs
		// to open the bill.
		assertEquals(Set.of("srcbillid", "srcbillentity"), view.getColumns().stream().map(c -> (ReportColumn) c).filter(ReportColumn::isHide)
				.map(ReportColumn::getFieldKey).collect(Collectors.toSet()));
		assertTrue(column(view, "srcbillno").isHyperlink());
		assertEquals(Set.of("settleorgid", "balancechannelid", "balancecustomerid", "remark", "srcbilltype", "srcbillno", "accountypeid"),
				view.getSortAndFilters().stream().filter(SortAndFilterEvent::isFilter).map(SortAndFilterEvent::getColumnName).collect(Collectors.toSet()));

		// With onlyshowrowcount set, only the subtotal rows remain.
		view.setValue("onlyshowrowcount", true);
		assertTrue(view.search());
		assertEquals(List.of("sum 155"), lines(view));
	}

	@Test
	void b5BillNumberOpensTheSourceBillReadOnly() {
		bill("occpic_rebatestatement", 4, "RS-004", TYPE_A, "30");
		saleOrder(7, "SO-007", TODAY, TYPE_A, CNY, "100");
		ReportView view = filled(FORM);
		view.search();
		// The row is found by bill number rather than by a fixed index, since the order of rows
		// comes from the report.
		view.clickHyperLink("srcbillno", view.getRows().indexOf(rows(view, "srcbillno", "SO-007").get(0)));

		BillShowParameter shown = (BillShowParameter) lastShown(view);
		assertEquals("ocbsoc_saleorder", shown.getFormId());
		// The link opens sale order 7 read-only in a new main tab.
		assertEquals(7L, shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
		assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
	}

	@Test
	void b6ArchiveOpensTheCheckListAsModal() {
		ReportView view = ReportView.open(FORM, null);
		// The archive operation shows exactly one form, the modal check list.
		view.invokeOperation("savecheckaccount");
		FormShowParameter shown = lastShown(view);
		assertEquals(1, view.getShownForms().size());
		assertEquals("occba_checkbusaccountlist", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
	}

	@Test
	void receivableIsUseLessAdjustRecordedReturnAndAGroupWithoutBalanceGetsAZeroOpening() {
		saleOrder(1, "SO-1", TODAY, TYPE_B, CNY, "100");
		sql("INSERT INTO occba_balanceadjust VALUES (1, 'ADJ-1', ?, ?, 1, ?, ?, ?, ?, 10)", noon(TODAY), ORG, CHANNEL, CUSTOMER, TYPE_B, CNY);
		sql("INSERT INTO ocbsoc_returnorder VALUES (1, 'RT-1', ?, ?, ?, ?, ?, 1, ?, 5)", noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY, TYPE_B);
		bill("ocmem_mc_reimburse", 1, "RB-1", TYPE_B, "3");
		bill("occpic_rebateuse", 1, "RU-1", TYPE_B, "4");
		ReportView view = filled(FORM);
		view.search();
		// Type B has no balance row, so its opening is 0. The subtotal is 0 - 10 - 3 + 4 - 5 + 100
		// = 86. Rebate use adds, while adjustment, reimbursement and return subtract.
		assertEquals(List.of("open 0", "ADJ-1 -10", "RB-1 -3", "RU-1 4", "RT-1 -5", "SO-1 100", "sum 86"), lines(view));
		DynamicObject opening = view.getRows().get(0);
		assertEquals(TYPE_B, opening.getLong("accountypeid"));
		assertEquals(dec("0"), amount(opening, "useamount"));
	}

	@Test
	void headerFilterOnABillTypeKeepsThatKindsRowsWithTheOpeningsAndSubtotals() {
		balance(1, period(TODAY.minusMonths(1)), "250");
		sql("INSERT INTO occba_channelbalance VALUES (2, ?, ?, ?, ?, ?, ?, 40)", ORG, CHANNEL, CUSTOMER, TYPE_B, CNY, period(TODAY.minusMonths(1)));
		sql("INSERT INTO ocbsoc_returnorder VALUES (1, 'RT-1', ?, ?, ?, ?, ?, 1, ?, 60)", noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY, TYPE_A);
		saleOrder(1, "SO-1", TODAY, TYPE_A, CNY, "100");
		saleOrder(2, "SO-2", TODAY, TYPE_B, CNY, "7");
		bill("occpic_rebatestatement", 1, "RS-1", TYPE_A, "30");
		ReportView view = filled(FORM);
		// Filtering the bill type column keeps only return orders, but each group's opening and
		// subtotal stay.
		view.filterColumn(new QFilter("srcbilltype", "=", "退货单"));
		assertTrue(view.search());
		// Subtotals cover the rows kept: type A gives 250 - 60 = 190, leaving out SO-1 and RS-1.
		// Type B keeps only its opening of 40.
		assertEquals(List.of("open 250", "RT-1 -60", "sum 190", "open 40", "sum 40"), lines(view));
	}

	@Test
	void openingTakesThePreviousEntryOrLastYearsHighestEntry() {
		balance(1, YEAR * 100 + 1, "70");
		balance(2, (YEAR - 1) * 100 + 2, "11");
		balance(3, (YEAR - 1) * 100 + 12, "40");
		balance(4, YEAR * 100 + 12, "13");
		balance(5, (YEAR - 1) * 100 + 1, "7");
		ReportView view = filled(FORM);
		// For February the opening is January's 70. December of this year lies after the period
		// and is ignored.
		view.setValue("period", YEAR * 100 + 2);
		view.search();
		assertEquals(List.of("open 70", "sum 70"), lines(view));
		// For January it is last year's highest period, December's 40, rather than February's 11
		// or January's 7.
		view.setValue("period", YEAR * 100 + 1);
		view.search();
		assertEquals(List.of("open 40", "sum 40"), lines(view));
	}

	@Test
	void searchRefusesMissingFieldsSilentlyAndBadFiltersWithATip() {
		for (String field : List.of("settleorgid_h", "currencyid_h", "periodtype", "period", "startdate", "enddate")) {
			ReportView view = filled(FORM);
			view.setValue(field, null);
			// Each required header field left empty stops the search with no tip.
			assertFalse(view.search(), field);
			assertTrue(view.getTips().isEmpty(), field);
		}
		ReportView view = filled(FORM);
		view.setValue("balancechannelid_h", null);
		assertFalse(view.search());
		// Channel and customer both empty stops the search with a tip.
		assertEquals(List.of("结算渠道和结算客户不能同时为空。"), view.getTips());

		view.setValue("balancecustomerid_h", new Object[] { CUSTOMER });
		view.setValue("enddate", SampleData.date(TODAY.withDayOfMonth(1).minusDays(1)));
		assertFalse(view.search());
		// The end date before the start date adds a second tip. Tips build up across searches.
		assertEquals("结束日期不能小于开始日期。", view.getTips().get(1));
		view.setValue("enddate", SampleData.date(TODAY.withDayOfMonth(1)));
		assertTrue(view.search());
		// An end date equal to the start date is allowed. A successful search leaves the earlier
		// tips in place.
		assertEquals(2, view.getTips().size());
	}

	@Test
	void purchaseVariantFollowsTheLoginChannel() {
		sql("INSERT INTO bos_org VALUES (110, 'O110', '销售一部', '10', 120), (120, 'O120', '集团公司', '10,15', 120)");
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '渠道乙', 0)");
		// Channel 201 is authorised by default to org 110 and, not by default, to org 100.
		sql("INSERT INTO ocdbd_channelauthorize VALUES (2, 110, 201, TRUE, 'A'), (3, ?, 201, FALSE, 'A')", ORG);
		sql("INSERT INTO ocdbd_channeluser VALUES (2, 201, ?, '1')", USER);
		RequestContext.signIn(USER, ORG, 201L, List.of(ORG));
		ReportView view = ReportView.open(PURCHASE, null);
		// The channel defaults to login channel 201. The settle org comes out as 120 rather than
		// org 110, which holds the default authorisation.
		assertEquals(List.of(201L), ids(view, "balancechannelid_h"));
		assertEquals(List.of(120L), ids(view, "settleorgid_h"));
		assertEquals(List.of(ORG, 120L), listed(view.f7("settleorgid_h")));
		assertEquals(List.of(CHANNEL, 201L), listed(view.f7("balancechannelid_h")));

		view.setValue("balancechannelid_h", new Object[] { CHANNEL });
		// Choosing channel 200 resets the settle org to 100.
		assertEquals(List.of(ORG), ids(view, "settleorgid_h"));
		saleOrder(1, "SO-001", TODAY, TYPE_A, CNY, "100");
		view.setValue("currencyid_h", CNY);
		view.setValue("periodtype", PERIOD_TYPE);
		assertTrue(view.search());
		assertEquals(List.of("open 0", "SO-001 100", "sum 100"), lines(view));
		// In the purchase variant the bill number is not a link.
		assertFalse(column(view, "srcbillno").isHyperlink());
	}

	/**
	 * Gives the smallest header that searches. Settle org, period and dates come from the defaults
	 * set on open.
	 */
	private static ReportView filled(String formId) {
		ReportView view = ReportView.open(formId, null);
		view.setValue("balancechannelid_h", new Object[] { CHANNEL });
		view.setValue("currencyid_h", CNY);
		view.setValue("periodtype", PERIOD_TYPE);
		return view;
	}

	private static void saleOrder(long id, String billNo, LocalDate day, long accountType, long currency, String use) {
		// Dated at noon, so the order falls inside any whole-day range that holds its day.
		sql("INSERT INTO ocbsoc_saleorder VALUES (?, ?, 'C', ?, ?, ?, ?, ?, -1, ?, ?, ?)", id, billNo, noon(day), ORG, CHANNEL, CUSTOMER, currency,
				id * 10, accountType, new BigDecimal(use));
	}

	/** A bill of one of the tables shaped (id, billno, bizdate, org, channel, customer, accounttype, currency, amount), dated today. */
	private static void bill(String table, long id, String billNo, long accountType, String amount) {
		sql("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, billNo, noon(TODAY), ORG, CHANNEL, CUSTOMER, accountType, CNY,
				new BigDecimal(amount));
	}

	private static void balance(long id, long periodId, String amount) {
		// Every balance row is for type A in CNY. periodId selects the month the row closes.
		sql("INSERT INTO occba_channelbalance VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, ORG, CHANNEL, CUSTOMER, TYPE_A, CNY, periodId, new BigDecimal(amount));
	}

	/** Each row as "open", "sum" or its bill number, then its receivable amount. */
	private static List<String> lines(ReportView view) {
		// linetype "1" marks a subtotal and remark "0" marks an opening. Amounts lose trailing
		// zeros, so 80.00 shows as 80.
		return view.getRows().stream().map(r -> ("1".equals(r.getString("linetype")) ? "sum" : "0".equals(r.getString("remark")) ? "open"
				: r.getString("srcbillno")) + " " + amount(r, "receivableamount").toPlainString()).collect(Collectors.toList());
	}

	private static List<Long> ids(ReportView view, String key) {
		// Reads a multi-select header field as the ids found under fbasedataid in each entry.
		return ((DynamicObjectCollection) view.getModel().getValue(key)).stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id"))
				.collect(Collectors.toList());
	}

	private static List<Long> listed(ListShowParameter picker) {
		// Runs the picker's own list filters against its form and returns the matching ids sorted,
		// so the order of the query does not matter.
		return QueryServiceHelper.query(picker.getBillFormId(), "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream()
				.map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
	}

	private static ReportColumn column(ReportView view, String key) {
		// get() throws when the report has no such column.
		return view.getColumns().stream().map(c -> (ReportColumn) c).filter(c -> key.equals(c.getFieldKey())).findFirst().get();
	}
}
