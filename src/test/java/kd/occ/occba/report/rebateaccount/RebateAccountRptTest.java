/*
 * Drives the rebate account report, opened with a list of rebate account ids, and checks its
 * per-account amounts against seeded accounts, flow records and source bills. account, flow,
 * saleOrder and income insert rows under the SampleData org, channel, customer and currency. open
 * then passes the ids as accountIdList, and searchRow or indexOf pick one account's row. Opening
 * amounts come from flow records before the begin date, bill amounts from bills in range scaled by
 * their multiplier, and record amounts from flow records in range; the tests compare these sums.
 * Toolbar and hyperlink cases check which forms open and with which parameters.
 */
package kd.occ.occba.report.rebateaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.example.SampleData;
import kd.occ.occba.report.ReportTestBase;

class RebateAccountRptTest extends ReportTestBase {

	/**
	 * Keys shared by every seeded row so that bills and flows match the accounts.
	 */
	private static final long ORG = SampleData.ORG, CHANNEL = SampleData.CHANNEL, CUSTOMER = SampleData.CUSTOMER, CNY = SampleData.CNY;
	private static final long A = SampleData.TYPE_A, B = SampleData.TYPE_B;
	/**
	 * Three days before the month starts, i.e. before the default begin date, so flows on this day
	 * only feed beginamount.
	 */
	private static final LocalDate BEFORE = TODAY.withDayOfMonth(1).minusDays(3);
	private static final String PICK_ONE_ROW = "请选择一行数据。";

	@Test
	void openFillsThisMonthUpToToday() {
		// The begin date defaults to the first of this month and the end date to today.
		ReportView view = open(500L);

		assertEquals(SampleData.date(TODAY.withDayOfMonth(1)), view.getModel().getValue("begindate"));
		// The end date is compared as a local day in the system zone, so its time of day does not
		// matter.
		assertEquals(TODAY, ((Date) view.getModel().getValue("enddate")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	@Test
	void searchGivesOneRowPerListedAccountAndNeedsBothDates() {
		account(500, A, 70);
		account(501, B, 7);
		// Account 502 is not passed to open, so it gets no row.
		sql("INSERT INTO ocdbd_rebateaccount VALUES (502, ?, ?, 0, ?, 'P2', ?, ?, 1, 1, 0)", ORG, CHANNEL, CUSTOMER, SampleData.TYPE_C, CNY);
		flow(1, A, "occba_moneyincome", "MI-0", "A", 50, 50, BEFORE);
		flow(2, B, "occba_moneyincome", "MI-9", "A", 7, 7, BEFORE);
		income(1, "MI-1", 1, 20);
		flow(3, A, "occba_moneyincome", "MI-1", "A", 20, 70, TODAY);
		saleOrder(1, "SO-1", -1, 5);
		flow(4, A, "ocbsoc_saleorder", "SO-1", "C", 5, 65, TODAY);
		sql("INSERT INTO ocbsoc_returnorder VALUES (1, 'RO-1', ?, ?, ?, ?, ?, 11, ?, 3)", noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY, A);
		sql("INSERT INTO occba_balanceadjust VALUES (1, 'BA-1', ?, ?, 11, ?, ?, ?, ?, 4)", noon(TODAY), ORG, CHANNEL, CUSTOMER, A, CNY);
		// For 500, lastamount = 50 + 20 - 5 + 3 + 4 = 72, or 68 without the adjustment; against
		// balance 70 the differences are 72 - 70 = 2 and 68 - 70 = -2. Recorded income 20 and use
		// -5 equal the bill amounts, so those differences are 0.
		ReportView view = open(500L, 501L);

		assertTrue(view.search());
		assertEquals(2, view.getRows().size());
		assertAmounts(view.getRows().get(indexOf(view, 500)), "beginamount=50 incomeamount=20 orderapplyamount=-5 returnbillamount=3 adjustamount=4"
				+ " lastamount=72 notincludeadjustamount=68 balance=70 differentamount=2 notinadjdiffamount=-2"
				+ " recordincomeamount=20 recorduseamount=-5 diffincomeamount=0 diffuseamount=0");
		assertAmounts(view.getRows().get(indexOf(view, 501)), "beginamount=7 incomeamount=0 lastamount=7 balance=7 differentamount=0");

		// With only the end date missing its tip comes; with both missing the begin date tip
		// comes, so the begin date is checked first.
		view.setValue("enddate", null);
		assertFalse(view.search());
		view.setValue("begindate", null);
		assertFalse(view.search());
		assertEquals(List.of("请先选择结束日期。", "请先选择开始日期。"), view.getTips());
	}

	@Test
	void queryRecordListsTheSelectedAccountsFlowRecordsInRange() {
		account(500, A, 0);
		account(501, B, 0);
		flow(1, A, "occba_moneyincome", "MI-1", "A", 1, 1, TODAY);
		flow(2, A, "occba_moneyincome", "MI-0", "A", 1, 1, BEFORE);
		flow(3, A, "occba_moneyincome", "MI-2", "A", 1, 1, TODAY.plusDays(1));
		flow(4, B, "occba_moneyincome", "MI-3", "A", 1, 1, TODAY);
		// Record 5 matches account 500 except in its fourth value, which holds CHANNEL instead of
		// flow's 0, and is left out of the list.
		sql("INSERT INTO occba_flowrecord VALUES (5, ?, ?, ?, ?, ?, ?, 'occba_moneyincome', 'MI-4', 'A', 1, 1, ?)", ORG, CHANNEL, CHANNEL, CUSTOMER, CNY, A,
				noon(TODAY));
		ReportView view = open(500L, 501L);
		view.search();

		// No selection and two selected rows both give the tip and open nothing.
		view.clickItem("queryrecord");
		view.selectRows(0, 1);
		view.clickItem("queryrecord");
		assertEquals(List.of(PICK_ONE_ROW, PICK_ONE_ROW), view.getTips());
		assertTrue(view.getShownForms().isEmpty());

		view.selectRows(indexOf(view, 500));
		view.clickItem("queryrecord");
		ListShowParameter shown = (ListShowParameter) lastShown(view);
		assertEquals("occba_flowrecord", shown.getBillFormId());
		QFilter[] filters = shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
		// Only MI-1 passes: MI-0 lies before the begin date, MI-2 after today's end date, and MI-3
		// is on account type B.
		assertEquals(List.of(1L), QueryServiceHelper.query("occba_flowrecord", "id", filters).stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
	}

	@Test
	void lastAmountLinkAndToolbarOpenTheAccountDetail() {
		account(500, A, 60);
		flow(1, A, "occba_moneyincome", "MI-0", "A", 50, 50, BEFORE);
		income(1, "MI-1", 1, 20);
		saleOrder(1, "SO-1", -1, 5);
		ReportView view = open(500L);
		view.search();
		assertAmounts(view.getRows().get(0), "beginamount=50 lastamount=65");

		// The toolbar without a selection gives the tip, while the beginamount link does nothing
		// at all.
		view.clickItem("querybillaccountrecord");
		view.clickHyperLink("beginamount", 0);
		assertEquals(List.of(PICK_ONE_ROW), view.getTips());
		assertTrue(view.getShownForms().isEmpty());

		// The lastamount link carries 50 + 20 - 5 = 65 under "balance" and 65 - 60 = 5 as
		// differentamount; amounts lose trailing zeros before comparing.
		view.clickHyperLink("lastamount", 0);
		ReportShowParameter shown = (ReportShowParameter) lastShown(view);
		assertEquals("occba_rebaterecord_rpt", shown.getFormId());
		Object param = shown.getCustomParam("rebateDetailRptParam");
		Map<String, Object> expected = new HashMap<>(Map.of("rebateaccount", 500L, "org", ORG, "channel", CHANNEL, "customer", CUSTOMER, "currency", CNY,
				"accounttype", A, "pooltype", "P1", "beginDate", SampleData.date(TODAY.withDayOfMonth(1)), "endDate", view.getModel().getValue("enddate")));
		expected.putAll(Map.of("balance", dec("65"), "beginamount", dec("50"), "differentamount", dec("5")));
		Map<String, Object> actual = new HashMap<>(asMap(param));
		actual.replaceAll((key, value) -> value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
		assertEquals(expected, actual);

		// With a row selected the toolbar opens the same form with an equal parameter.
		view.selectRows(0);
		view.clickItem("querybillaccountrecord");
		assertEquals(2, view.getShownForms().size());
		assertEquals("occba_rebaterecord_rpt", lastShown(view).getFormId());
		assertEquals(param, lastShown(view).getCustomParam("rebateDetailRptParam"));
	}

	@Test
	void openingIsTheNewestFlowRecordBeforeTheBeginDay() {
		account(500, A, 0);
		// Of the two flows before the begin day the newer after-balance 50 beats 30, and today's
		// flow changes neither amount.
		flow(1, A, "occba_moneyincome", "MI-1", "A", 20, 50, BEFORE);
		flow(2, A, "occba_moneyincome", "MI-0", "A", 30, 30, BEFORE.minusDays(7));
		flow(3, A, "occba_moneyincome", "MI-2", "A", 949, 999, TODAY);

		assertAmounts(searchRow(500), "beginamount=50 lastamount=50");
	}

	@Test
	void auditedChangeOrderRecordsCountOnTheOriginalOrder() {
		account(500, A, 0);
		saleOrder(1, "SO-1", -1, 5);
		// Change order XSO-1 has status 'C' and XSO-2 'B'; only XSO-1's flow joins the original
		// order, so recorded use is -(5 + 2) = -7 and the difference -5 - (-7) = 2.
		sql("INSERT INTO ocbsoc_xsaleorder VALUES (1, 'SO-1', 'XSO-1', 'C', ?, ?, ?, ?, 11, ?), (2, 'SO-1', 'XSO-2', 'B', ?, ?, ?, ?, 21, ?)",
				ORG, CHANNEL, CUSTOMER, CNY, A, ORG, CHANNEL, CUSTOMER, CNY, A);
		flow(1, A, "ocbsoc_saleorder", "SO-1", "C", 5, 0, TODAY);
		flow(2, A, "ocbsoc_xsaleorder", "XSO-1", "C", 2, 0, TODAY);
		flow(3, A, "ocbsoc_xsaleorder", "XSO-2", "C", 100, 0, TODAY);

		assertAmounts(searchRow(500), "orderapplyamount=-5 recorduseamount=-7 diffuseamount=2");
	}

	@Test
	void multiplierScalesUseAndIncome() {
		account(500, A, 0);
		// Multiplier -1 turns the income of 20 into -20, and multiplier 1 makes the order's use +5
		// instead of -5.
		income(1, "MI-1", -1, 20);
		saleOrder(1, "SO-1", 1, 5);

		assertAmounts(searchRow(500), "incomeamount=-20 orderapplyamount=5");
	}

	@Test
	void decreasingTransactionsAreNegatedAndUnlistedOnesLeftOut() {
		account(500, A, 0);
		income(1, "MI-1", 1, 80);
		// After 10 the amounts are powers of two, so each sign can be read off the total: 10 - 1 -
		// 2 - 4 - 8 - 16 + 32 + 64 = 75, so A, D and F add, C, H, I, J and E subtract and B's 1000
		// is left out; the difference is 80 - 75 = 5.
		String[] transactions = { "A", "C", "H", "I", "J", "E", "D", "F", "B" };
		int[] amounts = { 10, 1, 2, 4, 8, 16, 32, 64, 1000 };
		for (int i = 0; i < transactions.length; i++) {
			flow(i + 1, A, "occba_moneyincome", "MI-1", transactions[i], amounts[i], 0, TODAY);
		}

		assertAmounts(searchRow(500), "recordincomeamount=75 diffincomeamount=5");
	}

	@Test
	void differencesOnlyWhenTheEndDateIsTodayOrLater() {
		// The begin date is a month earlier, so the opening 50 comes from the flow three days
		// before it and no bill falls in range.
		LocalDate begin = TODAY.withDayOfMonth(1).minusMonths(1);
		account(500, A, 60);
		flow(1, A, "occba_moneyincome", "MI-0", "A", 50, 50, begin.minusDays(3));
		ReportView view = open(500L);
		view.setValue("begindate", SampleData.date(begin));

		// With the end date tomorrow the differences are 50 - 60 = -10; with yesterday they stay
		// empty.
		view.setValue("enddate", SampleData.date(TODAY.plusDays(1)));
		view.search();
		assertAmounts(view.getRows().get(0), "lastamount=50 differentamount=-10 notinadjdiffamount=-10");

		view.setValue("enddate", SampleData.date(TODAY.minusDays(1)));
		view.search();
		assertAmounts(view.getRows().get(0), "lastamount=50 differentamount=null notinadjdiffamount=null");
	}

	@Test
	void rowsCountedUpToTheBudgetAreRefused() {
		// 3000 accounts of one key look up the sales orders in 10 batches of 300, each batch counting all 50000 entry rows again
		sql("INSERT INTO ocdbd_rebateaccount SELECT \"X\", ?, ?, 0, ?, 'P1', ?, ?, 0, 0, 0 FROM SYSTEM_RANGE(1, 3000)", ORG, CHANNEL, CUSTOMER, A, CNY);
		sql("INSERT INTO ocbsoc_saleorder SELECT \"X\", 'SO', 'C', ?, ?, ?, ?, ?, -1, \"X\", ?, 1 FROM SYSTEM_RANGE(1, 50000)",
				noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY, A);
		// All 3000 ids are listed so the search runs every batch and stops with the size error.
		ReportView view = open(LongStream.rangeClosed(1, 3000).boxed().toArray(Long[]::new));

		assertEquals("参与运算数据过大，请修改查询条件", assertThrows(KDBizException.class, view::search).getMessage());
	}

	/**
	 * The balance fills two columns of the account.
	 */
	private static void account(long id, long type, int balance) {
		sql("INSERT INTO ocdbd_rebateaccount VALUES (?, ?, ?, 0, ?, 'P1', ?, ?, ?, ?, 0)", id, ORG, CHANNEL, CUSTOMER, type, CNY, balance, balance);
	}

	/**
	 * Inserts a flow with its change and after-balance at noon of the day; the fourth value is 0
	 * here.
	 */
	private static void flow(long id, long type, String entity, String billNo, String transaction, int change, int after, LocalDate day) {
		sql("INSERT INTO occba_flowrecord VALUES (?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, ORG, CHANNEL, CUSTOMER, CNY, type, entity, billNo,
				transaction, change, after, noon(day));
	}

	/**
	 * A sales order today on account type A; multiple scales the use into orderapplyamount, so -1
	 * turns 5 into -5.
	 */
	private static void saleOrder(long id, String billNo, int multiple, int use) {
		sql("INSERT INTO ocbsoc_saleorder VALUES (?, ?, 'C', ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, billNo, noon(TODAY), ORG, CHANNEL, CUSTOMER, CNY,
				multiple, id * 10, A, use);
	}

	/**
	 * Money income today on account type A; multiple scales amount into incomeamount.
	 */
	private static void income(long id, String billNo, int multiple, int amount) {
		sql("INSERT INTO occba_moneyincome VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?)", id, billNo, noon(TODAY), CHANNEL, CUSTOMER, CNY, A,
				multiple, id * 10, ORG, amount);
	}

	private static ReportView open(Long... accounts) {
		Map<String, Object> params = new HashMap<>();
		params.put("accountIdList", List.of(accounts));
		return ReportView.open("occba_rebateaccount_rpt", params);
	}

	/**
	 * Fails unless the search succeeds with exactly one row.
	 */
	private static DynamicObject searchRow(long account) {
		ReportView view = open(account);
		assertTrue(view.search());
		assertEquals(1, view.getRows().size());
		return view.getRows().get(0);
	}

	/**
	 * Matches on the primary key of the rebateaccount field, so row order does not matter.
	 */
	private static int indexOf(ReportView view, long account) {
		for (int i = 0; i < view.getRows().size(); i++) {
			if (DynamicObjectUtils.getPkValue(view.getRows().get(i), "rebateaccount") == account) {
				return i;
			}
		}
		throw new AssertionError("no row for account " + account);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		return (Map<String, Object>) value;
	}

	/** expected as "column=amount ...", "null" for an empty amount */
	private static void assertAmounts(DynamicObject row, String expected) {
		for (String pair : expected.split(" ")) {
			String[] keyValue = pair.split("=");
			// Each key is passed as the failure message, naming the column that differs.
			assertEquals("null".equals(keyValue[1]) ? null : dec(keyValue[1]), amount(row, keyValue[0]), keyValue[0]);
		}
	}
}
