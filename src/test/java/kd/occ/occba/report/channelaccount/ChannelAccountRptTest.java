/*
 * Drives the channel account report and a second report form, PURCHASE, through ReportView. Each
 * test seeds tables with SQL inserts, then checks defaults, picker filters, rows, amounts and the
 * check operations. The static helpers insert sales outbound entries, money income bills and
 * opening balances dated DAY. open then sets the channel, currency and period type that search
 * needs, and row, index and subtotalIndex find the bill and subtotal rows used for selection. The
 * check operations are verified by reading occba_checkconfirm and occba_checkconfirmlog back
 * through confirmed.
 */
package kd.occ.occba.report.channelaccount;

import static kd.occ.occba.example.SampleData.date;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.occba.report.ReportTestBase;

class ChannelAccountRptTest extends ReportTestBase {

	/**
	 * PURCHASE is a second report form whose channel and settle org defaults follow the signed-in
	 * context, as openSetsTodaysPeriodAndSettleOrg shows.
	 */
	private static final String FORM = "occba_channelaccount_rpt", PURCHASE = "occba_purchlaccount_rpt";
	/**
	 * Bill-type names the report writes into srcbilltype; confirmations store and match them, so a
	 * confirmation must carry the same text to mark a bill.
	 */
	private static final String SALOUT = "销售出库单", INCOME = "收款单";
	/**
	 * Every seeded bill and adjustment is dated on this day, inside the current month that open
	 * picks as the default period.
	 */
	private static final Date DAY = noon(TODAY);

	/**
	 * Adds one entry row of a sales outbound bill; two calls with the same id and number but
	 * different entryId give one bill with two entries, which the report sums unless
	 * showbilldetail is on. The amount fills two columns, and no channel is stored, so the report
	 * derives it from the customer.
	 */
	private static void saleOut(long id, String no, long customer, long entryId, long material, String amount) {
		sql("INSERT INTO im_saloutbill VALUES (?, ?, ?, 100, ?, 1, ?, ?, ?, 0, FALSE, 1, ?, ?)", id, no, DAY, customer, entryId,
				entryId % 10, material, amount, amount);
	}

	/**
	 * Adds a money income bill; with moneyType 1 it lowers the balance as a payment, while type 2
	 * (flag '1') shows paymentamount as negative and so raises the balance.
	 */
	private static void income(long id, String no, long channel, long customer, long moneyType, String amount) {
		sql("INSERT INTO occba_moneyincome VALUES (?, ?, ?, ?, ?, 1, 12, ?, 1, ?, 100, ?)", id, no, DAY, channel, customer, moneyType, id, amount);
	}

	/**
	 * Adds an opening balance; only last month's period with account type 12 is used, as
	 * balanceIsPayableLessPaymentLessAdjust shows by ignoring type 10 and the period two months
	 * back.
	 */
	private static void opening(long id, long channel, long customer, long accountType, long periodId, String amount) {
		sql("INSERT INTO occba_channelbalance VALUES (?, 100, ?, ?, ?, 1, ?, ?)", id, channel, customer, accountType, periodId, amount);
	}

	/**
	 * Sales out of 100 and income of 30 for channel 200 and customer 300, giving a subtotal of 100
	 * - 30 = 70 with a zero opening row.
	 */
	private static void outAndIncome() {
		saleOut(1, "OUT-1", 300, 11, 1, "100");
		income(1, "MI-1", 200, 300, 1, "30");
	}

	/**
	 * With no argument only channel 200 is selected; currency must be set, because a search with
	 * currency null is refused without any tip.
	 */
	private static ReportView open(Object... channels) {
		ReportView view = ReportView.open(FORM, null);
		view.setValue("balancechannelid_h", channels.length == 0 ? new Object[] { 200L } : channels);
		view.setValue("currencyid_h", 1L);
		view.setValue("periodtype", 1L);
		return view;
	}

	private static ReportView search(Object... channels) {
		ReportView view = open(channels);
		assertTrue(view.search());
		return view;
	}

	/**
	 * Takes the first row with that srcbillno and fails with an index error when none has it; with
	 * bill details one number can span several rows.
	 */
	private static DynamicObject row(ReportView view, String billNo) {
		return rows(view, "srcbillno", billNo).get(0);
	}

	private static int index(ReportView view, String billNo) {
		return view.getRows().indexOf(row(view, billNo));
	}

	/**
	 * Position of the first subtotal row (linetype "1"); selecting it checks that the check
	 * operations skip subtotals.
	 */
	private static int subtotalIndex(ReportView view) {
		return view.getRows().indexOf(rows(view, "linetype", "1").get(0));
	}

	private static Object value(ReportView view, String key) {
		return view.getModel().getValue(key);
	}

	/**
	 * Multi-select base data values come back as a collection of link rows, so each id is read
	 * from fbasedataid.
	 */
	private static List<Long> ids(ReportView view, String key) {
		return ((DynamicObjectCollection) value(view, key)).stream().map(e -> e.getLong("fbasedataid")).collect(Collectors.toList());
	}

	/**
	 * Runs the picker's list filters as a query on the entity and returns the matching ids sorted,
	 * i.e. what the F7 list would offer, in a fixed order.
	 */
	private static List<Long> picked(String entity, ListShowParameter f7) {
		return QueryServiceHelper.query(entity, "id", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream()
				.map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
	}

	/**
	 * Reads every row of the entity and turns each into its string form, which the assertions
	 * compare as "{field=value, ...}" text in the order the fields are given.
	 */
	private static List<String> confirmed(String entity, String fields) {
		return QueryServiceHelper.query(entity, fields, null).stream().map(String::valueOf).collect(Collectors.toList());
	}

	/**
	 * Fails with NoSuchElementException when no column has that field key.
	 */
	private static ReportColumn column(ReportView view, String key) {
		return view.getColumns().stream().map(c -> (ReportColumn) c).filter(c -> key.equals(c.getFieldKey())).findFirst().get();
	}

	@Test
	void openSetsTodaysPeriodAndSettleOrg() {
		ReportView view = ReportView.open(FORM, null);
		// The default period is the one holding today, and start and end dates span that whole
		// month.
		assertEquals(period(TODAY), ((DynamicObject) value(view, "period")).getLong("id"));
		assertEquals(date(TODAY.withDayOfMonth(1)), value(view, "startdate"));
		assertEquals(date(TODAY.withDayOfMonth(TODAY.lengthOfMonth())), value(view, "enddate"));
		assertEquals(List.of(100L), ids(view, "settleorgid_h"));
		// Only filter columns starting with srcbill are compared, in grid order.
		assertEquals(List.of("srcbilltype", "srcbillno", "srcbillentity"), ((FilterGrid) view.getControl("commonfs")).getFilterColumns().stream()
				.map(c -> (String) c.get("fieldName")).filter(f -> f.startsWith("srcbill")).collect(Collectors.toList()));

		// With the org's functions set to '15' no settle org is preselected; the value is put back
		// before the next case.
		sql("UPDATE bos_org SET orgfunctions = '15'");
		assertEquals(List.of(), ids(ReportView.open(FORM, null), "settleorgid_h"));
		sql("UPDATE bos_org SET orgfunctions = '10'");
		// Back on '10', a sign-in whose last argument lists 101 instead of 100 also leaves the
		// settle org empty.
		RequestContext.signIn(1L, 100L, 200L, List.of(101L));
		assertEquals(List.of(), ids(ReportView.open(FORM, null), "settleorgid_h"));

		// Org 110 authorises channel 201 and its row holds 120 in the last column, so the purchase
		// report signed in with 201 defaults to channel 201 and settle org 120 rather than 110.
		sql("INSERT INTO bos_org VALUES (110, 'O110', '销售部', '10', 120), (120, 'O120', '公司乙', '10', 120)");
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '渠道乙', 300)");
		sql("INSERT INTO ocdbd_channelauthorize VALUES (2, 110, 201, TRUE, 'A')");
		RequestContext.signIn(1L, 100L, 201L, List.of(100L));
		ReportView purchase = ReportView.open(PURCHASE, null);
		assertEquals(List.of(201L), ids(purchase, "balancechannelid_h"));
		assertEquals(List.of(120L), ids(purchase, "settleorgid_h"));
	}

	@Test
	void pickFiltersAndSummaryKeys() {
		sql("INSERT INTO bos_org VALUES (101, 'O101', '公司丙', '10', 101), (110, 'O110', '销售部', '10', 120), (120, 'O120', '公司乙', '10', 120)");
		// Channel 201 has customer 0 and 202 has a channel user flagged '0'; neither reaches the
		// channel picker of FORM, which keeps only 200.
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '无客户渠道', 0), (202, 'CH202', '停用渠道', 300)");
		sql("INSERT INTO ocdbd_channeluser VALUES (2, 201, 1, '1'), (3, 202, 1, '0')");
		sql("INSERT INTO ocdbd_channelauthorize VALUES (2, 110, 201, TRUE, 'A')");
		// With last year's periods disabled, the period picker offers exactly twelve, one of them
		// today's.
		sql("UPDATE ocdbd_assess_period SET enable = '0' WHERE periodyear = ?", TODAY.getYear() - 1);
		ReportView view = ReportView.open(FORM, null);
		ListShowParameter orgs = view.f7("settleorgid_h");
		assertEquals(List.of(100L), picked("bos_org", orgs));
		assertEquals(true, orgs.getCustomParam("isIncludeAllSub"));
		assertEquals(List.of(200L), picked("ocdbd_channel", view.f7("balancechannelid_h")));
		List<Long> periods = picked("ocdbd_assess_entity", view.f7("period"));
		assertEquals(12, periods.size());
		assertTrue(periods.contains(period(TODAY)));

		// Choosing a period rewrites the start and end dates to that month's first and last day.
		view.setValue("period", period(TODAY.minusMonths(1)));
		LocalDate previous = TODAY.minusMonths(1);
		assertEquals(date(previous.withDayOfMonth(1)), value(view, "startdate"));
		assertEquals(date(previous.withDayOfMonth(previous.lengthOfMonth())), value(view, "enddate"));

		// Summary keys need the settle org or the customer; a channel-only choice is refused with
		// a tip and showkeycols is pushed back to its previous three keys.
		assertFalse(view.postBack("showkeycols", "balancechannelid"));
		assertEquals(List.of("“汇总依据”中的结算“组织、结算客户”必选其一。"), view.getTips());
		assertEquals(List.of("showkeycols"), view.getUpdatedViews());
		assertEquals("settleorgid,balancechannelid,balancecustomerid", value(view, "showkeycols"));
		assertTrue(view.postBack("showkeycols", "balancecustomerid"));

		// The purchase report's channel picker also offers 201, authorised through org 110; with
		// both channels chosen the settle org picker offers 100 and 120, and choosing 201 alone
		// sets the settle org to 120.
		ReportView purchase = ReportView.open(PURCHASE, null);
		assertEquals(List.of(200L, 201L), picked("ocdbd_channel", purchase.f7("balancechannelid_h")));
		purchase.setValue("balancechannelid_h", new Object[] { 200L, 201L });
		assertEquals(List.of(100L, 120L), picked("bos_org", purchase.f7("settleorgid_h")));
		purchase.setValue("balancechannelid_h", new Object[] { 201L });
		assertEquals(List.of(120L), ids(purchase, "settleorgid_h"));
	}

	@Test
	void searchListsBillsOpeningRowAndSubtotal() {
		outAndIncome();
		ReportView view = open();
		// A missing currency makes search return false without a tip, while a start date after the
		// end date gives a tip.
		view.setValue("currencyid_h", null);
		assertFalse(view.search());
		assertTrue(view.getTips().isEmpty());
		view.setValue("currencyid_h", 1L);
		view.setValue("startdate", date(TODAY.withDayOfMonth(1).plusMonths(1)));
		assertFalse(view.search());
		assertEquals(List.of("结束日期不能小于开始日期。"), view.getTips());

		view.setValue("startdate", date(TODAY.withDayOfMonth(1)));
		assertTrue(view.search());
		// Four rows: OUT-1, MI-1, one opening row tagged occba_channelbalance in remark, and the
		// subtotal 100 - 30 = 70.
		assertEquals(4, view.getRows().size());
		assertEquals(dec("100"), amount(row(view, "OUT-1"), "balanceamount"));
		assertEquals(dec("-30"), amount(row(view, "MI-1"), "balanceamount"));
		assertEquals(1, rows(view, "remark", "occba_channelbalance").size());
		assertEquals(dec("70"), amount(rows(view, "linetype", "1").get(0), "balanceamount"));
	}

	@Test
	void balanceIsPayableLessPaymentLessAdjust() {
		sql("INSERT INTO ocdbd_moneytype VALUES (2, 'M02', '退款', '1')");
		opening(1, 200, 300, 12, period(TODAY.minusMonths(1)), "20");
		opening(2, 200, 300, 10, period(TODAY.minusMonths(1)), "50");
		opening(3, 200, 300, 12, period(TODAY.minusMonths(2)), "70");
		saleOut(1, "OUT-1", 300, 11, 1, "100");
		income(1, "MI-1", 200, 300, 2, "30");
		// ADJ-1 has account type 12 and is listed as -10; ADJ-2 has type 10 and is left out.
		sql("INSERT INTO occba_balanceadjust VALUES (1, 'ADJ-1', ?, 100, 1, 200, 300, 12, 1, 10), (2, 'ADJ-2', ?, 100, 2, 200, 300, 10, 1, 5)",
				DAY, DAY);
		ReportView view = search();
		List<DynamicObject> openings = rows(view, "remark", "occba_channelbalance");
		assertEquals(1, openings.size());
		assertEquals(dec("20"), amount(openings.get(0), "balanceamount"));
		assertEquals(dec("-30"), amount(row(view, "MI-1"), "paymentamount"));
		assertEquals(dec("30"), amount(row(view, "MI-1"), "balanceamount"));
		assertEquals(dec("-10"), amount(row(view, "ADJ-1"), "balanceamount"));
		assertTrue(rows(view, "srcbillno", "ADJ-2").isEmpty());
		// Subtotal 20 + 100 + 30 - 10 = 140: opening, payable, the type-2 income whose payment -30
		// turns into balance +30, and the adjustment.
		assertEquals(dec("140"), amount(rows(view, "linetype", "1").get(0), "balanceamount"));
	}

	@Test
	void groupWithoutOpeningBalanceGetsAZeroOpeningRow() {
		// Customer 301 and channel 201 have no opening balance, so the report adds an opening row
		// with srcbillid 0 and amount 0 for that group.
		sql("INSERT INTO bd_customer VALUES (301, 'C301', '客户乙', 100)");
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '渠道乙', 301)");
		opening(1, 200, 300, 12, period(TODAY.minusMonths(1)), "20");
		income(1, "MI-1", 201, 301, 1, "30");
		ReportView view = search(200L, 201L);
		List<DynamicObject> openings = rows(view, "remark", "occba_channelbalance");
		assertEquals(2, openings.size());
		DynamicObject zero = openings.stream().filter(r -> r.getLong("balancecustomerid") == 301L).findFirst().get();
		assertEquals(201L, zero.getLong("balancechannelid"));
		assertEquals(0L, zero.getLong("srcbillid"));
		assertEquals(dec("0"), amount(zero, "balanceamount"));
		// Group 201 subtotals 0 - 30 = -30 and is listed before group 200 with its 20.
		assertEquals(List.of(dec("-30"), dec("20")), rows(view, "linetype", "1").stream().map(r -> amount(r, "balanceamount")).collect(Collectors.toList()));
	}

	@Test
	void billsWithoutChannelTakeTheChannelOfTheirCustomer() {
		// Neither the sales out bill nor receipt REC-1 carries a channel; both go under channel
		// 200, whose customer is 300, and the subtotal is 100 - 40 = 60.
		saleOut(1, "OUT-1", 300, 11, 1, "100");
		sql("INSERT INTO cas_recbill VALUES (1, 'REC-1', ?, 100, 300, 1, 1, 40)", DAY);
		ReportView view = search();
		assertEquals(200L, row(view, "OUT-1").getLong("balancechannelid"));
		assertEquals(200L, row(view, "REC-1").getLong("balancechannelid"));
		assertEquals(1, rows(view, "remark", "occba_channelbalance").size());
		List<DynamicObject> subtotals = rows(view, "linetype", "1");
		assertEquals(1, subtotals.size());
		assertEquals(dec("60"), amount(subtotals.get(0), "balanceamount"));
	}

	@Test
	void salesOutBillsAndReceiptsAreLeftOutForChannelsWithoutCustomer() {
		// Channel 201 has customer 0, so the customer-300 sales out and receipt are not shown for
		// it; MI-1 names channel 201 and appears, channel 200's MI-2 does not.
		sql("INSERT INTO ocdbd_channel VALUES (201, 'CH201', '无客户渠道', 0)");
		saleOut(1, "OUT-1", 300, 11, 1, "100");
		sql("INSERT INTO cas_recbill VALUES (1, 'REC-1', ?, 100, 300, 1, 1, 40)", DAY);
		income(1, "MI-1", 201, 0, 1, "30");
		income(2, "MI-2", 200, 300, 1, "20");
		ReportView view = search(201L);
		assertEquals(List.of("MI-1"), view.getRows().stream().map(r -> r.getString("srcbillno")).filter(n -> n != null).collect(Collectors.toList()));

		// MI-3 belongs to another channel without customer yet names customer 300, and still
		// appears; the numbers are sorted so the check does not depend on group order.
		sql("INSERT INTO ocdbd_channel VALUES (203, 'CH203', '无客户渠道乙', 0)");
		income(3, "MI-3", 203, 300, 1, "10");
		view = search(201L, 203L);
		assertEquals(List.of("MI-1", "MI-3"), view.getRows().stream().map(r -> r.getString("srcbillno")).filter(n -> n != null).sorted().collect(Collectors.toList()));
	}

	@Test
	void billDetailColumnsAndEntryRowsOnlyWithShowBillDetail() {
		// Two entries of OUT-1 (60 and 40, materials 1 and 2) show as one row of 100 with material
		// and quantity columns hidden; showbilldetail splits them into entry rows and shows those
		// columns.
		sql("INSERT INTO bd_material VALUES (1, 'M1', '物料甲', 1), (2, 'M2', '物料乙', 2)");
		saleOut(1, "OUT-1", 300, 11, 1, "60");
		saleOut(1, "OUT-1", 300, 12, 2, "40");
		ReportView view = search();
		assertEquals(dec("100"), amount(row(view, "OUT-1"), "payableamount"));
		assertTrue(column(view, "materialid").isHide() && column(view, "qty").isHide());

		view.setValue("showbilldetail", true);
		view.search();
		List<DynamicObject> entries = rows(view, "srcbillno", "OUT-1");
		assertEquals(List.of(dec("60"), dec("40")), entries.stream().map(r -> amount(r, "payableamount")).collect(Collectors.toList()));
		assertEquals(List.of(1L, 2L), entries.stream().map(r -> r.getLong("materialid")).collect(Collectors.toList()));
		assertFalse(column(view, "materialid").isHide() || column(view, "qty").isHide());
	}

	@Test
	void onlyShowRowCountLeavesTheSubtotalRows() {
		outAndIncome();
		ReportView view = open();
		// Only the subtotal row remains, still with balance 70.
		view.setValue("onlyshowrowcount", true);
		view.search();
		assertEquals(1, view.getRows().size());
		assertEquals("1", view.getRows().get(0).getString("linetype"));
		assertEquals(dec("70"), amount(view.getRows().get(0), "balanceamount"));
	}

	@Test
	void checkStatusMarksBillsConfirmedUnderTheirOwnTypeInRed() {
		outAndIncome();
		// The confirmation carries SALOUT as its type, so only OUT-1 gets checkstatus "1"; MI-1
		// gets "0" and the subtotal an empty string.
		sql("INSERT INTO occba_checkconfirm VALUES (1, 'OUT-1', 1, ?, 0, ?, 1)", SALOUT, DAY);
		ReportView view = search();
		assertEquals("1", row(view, "OUT-1").getString("checkstatus"));
		assertEquals("0", row(view, "MI-1").getString("checkstatus"));
		assertEquals("", rows(view, "linetype", "1").get(0).getString("checkstatus"));
		// The first cell style rule paints checkstatus '0', the unconfirmed bills, in red.
		CellStyleRule rule = view.getCellStyleRules().get(0);
		assertEquals(List.of("checkstatus", "checkstatus='0'", "#fb2323"), List.of(rule.getFieldKey(), rule.getCondition(), rule.getForeColor()));
	}

	@Test
	void confirmSavesSelectedBillsWithLogAndSelectsThemAgain() {
		outAndIncome();
		ReportView view = search();
		// The subtotal row is selected as well, yet only OUT-1 is saved, logged with state A and
		// checker 1.
		int[] selection = { index(view, "OUT-1"), subtotalIndex(view) };
		view.selectRows(selection);
		view.invokeOperation("checkconfirm");
		assertEquals(List.of("{srcbillno=OUT-1, srcbillid=1, srcbilltype=" + SALOUT + "}"), confirmed("occba_checkconfirm", "srcbillno,srcbillid,srcbilltype"));
		assertEquals(List.of("{srcbillno=OUT-1, checkstatus=A, checker=1}"), confirmed("occba_checkconfirmlog", "srcbillno,checkstatus,checker"));
		assertEquals(List.of("数据确认成功"), view.getSuccesses());
		// The same row indexes stay selected after the operation refreshes the statuses.
		assertArrayEquals(selection, ((ReportList) view.getControl("reportlistap")).getEntryState().getSelectedRows());
		assertEquals("1", row(view, "OUT-1").getString("checkstatus"));
		assertEquals("0", row(view, "MI-1").getString("checkstatus"));
	}

	@Test
	void cancelDeletesConfirmationsOfSelectedBillsWithLog() {
		outAndIncome();
		// Both bills start confirmed; cancelling OUT-1 deletes only its confirmation and logs
		// state B.
		sql("INSERT INTO occba_checkconfirm VALUES (1, 'OUT-1', 1, ?, 0, ?, 1), (2, 'MI-1', 1, ?, 30, ?, 1)", SALOUT, DAY, INCOME, DAY);
		ReportView view = search();
		view.selectRows(index(view, "OUT-1"));
		view.invokeOperation("checkcancel");
		assertEquals(List.of("{srcbillno=MI-1}"), confirmed("occba_checkconfirm", "srcbillno"));
		assertEquals(List.of("{srcbillno=OUT-1, checkstatus=B}"), confirmed("occba_checkconfirmlog", "srcbillno,checkstatus"));
		assertEquals(List.of("取消确认成功"), view.getSuccesses());
		assertEquals("0", row(view, "OUT-1").getString("checkstatus"));
		assertEquals("1", row(view, "MI-1").getString("checkstatus"));
	}

	@Test
	void cancelKeepsConfirmationsOfUnselectedNumberAndTypePairs() {
		outAndIncome();
		// A sales out bill reuses the number MI-1, giving two confirmations with that number but
		// different types; cancelling the income row removes only the (MI-1, INCOME) pair and
		// keeps (MI-1, SALOUT).
		saleOut(2, "MI-1", 300, 21, 1, "50");
		sql("INSERT INTO occba_checkconfirm VALUES (1, 'OUT-1', 1, ?, 0, ?, 1), (2, 'MI-1', 1, ?, 30, ?, 1), (3, 'MI-1', 2, ?, 0, ?, 1)",
				SALOUT, DAY, INCOME, DAY, SALOUT, DAY);
		ReportView view = search();
		view.selectRows(index(view, "OUT-1"), view.getRows().indexOf(rows(view, "srcbilltype", INCOME).get(0)));
		view.invokeOperation("checkcancel");
		assertEquals(List.of("{srcbillno=MI-1, srcbilltype=" + SALOUT + "}"), confirmed("occba_checkconfirm", "srcbillno,srcbilltype"));
	}

	@Test
	void feedbackOpensWithTheSelectedBillRows() {
		saleOut(1, "OUT-1", 300, 11, 1, "100");
		income(7, "MI-7", 200, 300, 1, "30");
		ReportView view = search();
		// The subtotal selected with MI-7 is dropped, so feedbackparams holds a single map with
		// number, id 7, type and payment amount.
		view.selectRows(index(view, "MI-7"), subtotalIndex(view));
		view.invokeOperation("checkfeedback");
		FormShowParameter shown = lastShown(view);
		assertEquals("occba_checkaccountback_dp", shown.getFormId());
		assertEquals(ShowType.NewTabPage, shown.getOpenStyle().getShowType());
		assertTrue(shown.isHasRight());
		List<?> params = (List<?>) shown.getCustomParam("feedbackparams");
		assertEquals(1, params.size());
		Map<?, ?> bill = (Map<?, ?>) params.get(0);
		assertEquals(List.of("MI-7", 7L, INCOME), List.of(bill.get("srcbillno"), bill.get("srcbillid"), bill.get("srcbilltype")));
		assertEquals(dec("30"), ((BigDecimal) bill.get("paymentamount")).stripTrailingZeros());
	}

	@Test
	void confirmCancelAndFeedbackRefusals() {
		outAndIncome();
		ReportView view = search();
		// Without a selection each operation gives the select-one-row tip.
		for (String operation : List.of("checkconfirm", "checkcancel", "checkfeedback")) {
			view.invokeOperation(operation);
		}
		// With only the subtotal selected each gives its own no-need tip.
		view.selectRows(subtotalIndex(view));
		for (String operation : List.of("checkconfirm", "checkcancel", "checkfeedback")) {
			view.invokeOperation(operation);
		}
		// Cancelling unconfirmed OUT-1 is refused; the confirmation inserted after the search then
		// makes confirm refuse it as already confirmed, although the row was loaded before that
		// confirmation existed.
		view.selectRows(index(view, "OUT-1"));
		view.invokeOperation("checkcancel");
		sql("INSERT INTO occba_checkconfirm VALUES (1, 'OUT-1', 1, ?, 0, ?, 1)", SALOUT, DAY);
		view.selectRows(index(view, "OUT-1"));
		view.invokeOperation("checkconfirm");
		String select = "请选择一行数据。";
		assertEquals(List.of(select, select, select, "选中行数据无需数据确认", "选中行数据无需取消确认", "选中行数据无需数据反馈。", "选中行数据均未确认", "选中行数据已确认"),
				view.getTips());
		// None of the refusals writes anything: the one inserted confirmation remains, there are
		// no log rows, no forms shown and no success messages.
		assertEquals(1, confirmed("occba_checkconfirm", "id").size());
		assertTrue(confirmed("occba_checkconfirmlog", "id").isEmpty());
		assertTrue(view.getShownForms().isEmpty() && view.getSuccesses().isEmpty());
	}

	@Test
	void importCheckDataOpensTheCheckAccountListAsModal() {
		ReportView view = ReportView.open(FORM, null);
		view.invokeOperation("savecheckaccount");
		assertEquals("occba_checkaccountlist", lastShown(view).getFormId());
		assertEquals(ShowType.Modal, lastShown(view).getOpenStyle().getShowType());
	}

	@Test
	void clickOnBillNumberOpensTheSourceBillReadOnly() {
		income(7, "MI-7", 200, 300, 1, "30");
		ReportView view = search();
		// The bill number link opens income bill 7 read-only in a main new tab.
		view.clickHyperLink("srcbillno", index(view, "MI-7"));
		BillShowParameter shown = (BillShowParameter) lastShown(view);
		assertEquals("occba_moneyincome", shown.getFormId());
		assertEquals(7L, shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
		assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
		assertTrue(column(view, "srcbillno").isHyperlink());

		// The purchase report, searched after setting only currency and period type, lists MI-7
		// too, but its bill number column is not a link.
		ReportView purchase = ReportView.open(PURCHASE, null);
		purchase.setValue("currencyid_h", 1L);
		purchase.setValue("periodtype", 1L);
		assertTrue(purchase.search());
		assertEquals(1, rows(purchase, "srcbillno", "MI-7").size());
		assertFalse(column(purchase, "srcbillno").isHyperlink());
	}
}
