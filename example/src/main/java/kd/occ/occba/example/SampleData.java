package kd.occ.occba.example;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import kd.bos.db.DB;

/**
 * The sample data of the example, in the stand-in database: the base data (one org, customer,
 * channel, currency, account types, this year's and last year's monthly periods) and a few
 * bills of this month.
 */
public final class SampleData {

	/**
	 * These ids are fixed, and the tests and the example filters refer to them directly.
	 */
	public static final long USER = 1L, ORG = 100L, CUSTOMER = 300L, CHANNEL = 200L, CNY = 1L, PERIOD_TYPE = 1L;
	public static final long TYPE_A = 10L, TYPE_B = 11L, TYPE_C = 12L, REBATE_ACCOUNT = 500L;

	private SampleData() {
	}

	public static void seedBaseData() {
		LocalDate today = LocalDate.now();
		sql("INSERT INTO bos_org VALUES (?, 'O100', '华东销售公司', '10,15', ?)", ORG, ORG);
		sql("INSERT INTO bd_customer VALUES (?, 'C300', '客户甲', ?)", CUSTOMER, ORG);
		sql("INSERT INTO ocdbd_channel VALUES (?, 'CH200', '渠道甲', ?)", CHANNEL, CUSTOMER);
		sql("INSERT INTO bd_currency VALUES (?, 'CNY', '人民币')", CNY);
		// Types A and B share the pool code 'P1', which the rebate account below also carries.
		// Type C has 'P2'.
		sql("INSERT INTO ocdbd_accounttype VALUES (?, 'A01', '返利账户', 'A', 'P1'), (?, 'B01', '货补账户', 'B', 'P1'), (?, 'C01', '资金账户', 'C', 'P2')",
				TYPE_A, TYPE_B, TYPE_C);
		sql("INSERT INTO ocdbd_moneytype VALUES (1, 'M01', '收款', '0')");
		sql("INSERT INTO ocdbd_periodtype VALUES (?, 'MONTH', '月度')", PERIOD_TYPE);
		// Twelve monthly periods for each of last year and this year. The month value is
		// year*100+month, the same as periodOf, so month 3 of year Y gives Y*100+3.
		for (int year = today.getYear() - 1; year <= today.getYear(); year++) {
			for (int month = 1; month <= 12; month++) {
				LocalDate start = LocalDate.of(year, month, 1);
				sql("INSERT INTO ocdbd_assess_period VALUES (?, ?, '1', ?, ?, ?, ?)", (long) year, year, year * 100L + month, month,
						date(start), date(start.plusMonths(1).minusDays(1)));
			}
		}
		// The org's default authorisation of the channel, in status 'A'. The default channel
		// authorisation lookups match on exactly these fields.
		sql("INSERT INTO ocdbd_channelauthorize VALUES (1, ?, ?, TRUE, 'A')", ORG, CHANNEL);
		// An enabled ('1') channel user record, so that the channel counts for the user even when
		// disabled records are left out.
		sql("INSERT INTO ocdbd_channeluser VALUES (1, ?, ?, '1')", CHANNEL, USER);
	}

	public static void seedBills() {
		LocalDate today = LocalDate.now();
		// Opening balances are stored against last month's period, which is where the reports take
		// a month's opening from.
		long previousPeriod = periodOf(today.minusMonths(1));

		// Noon, so that the bills fall inside any range of whole days that holds today.
		Date day = Date.from(today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
		// business account: an opening balance of 80, two sales orders using rebate, a rebate statement
		sql("INSERT INTO occba_channelbalance VALUES (1, ?, ?, ?, ?, ?, ?, 80)", ORG, CHANNEL, CUSTOMER, TYPE_A, CNY, previousPeriod);
		sql("INSERT INTO ocbsoc_saleorder VALUES (1, 'SO-001', 'C', ?, ?, ?, ?, ?, -1, 11, ?, 100), (2, 'SO-002', 'C', ?, ?, ?, ?, ?, -1, 21, ?, 5)",
				day, ORG, CHANNEL, CUSTOMER, CNY, TYPE_B, day, ORG, CHANNEL, CUSTOMER, CNY, TYPE_A);
		sql("INSERT INTO occpic_rebatestatement VALUES (1, 'RS-001', ?, ?, ?, ?, ?, ?, 30)", day, ORG, CHANNEL, CUSTOMER, TYPE_A, CNY);
		// channel account: an opening balance of 20, a sales out bill of 100, a money income of 30
		sql("INSERT INTO occba_channelbalance VALUES (2, ?, ?, ?, ?, ?, ?, 20)", ORG, CHANNEL, CUSTOMER, TYPE_C, CNY, previousPeriod);
		sql("INSERT INTO im_saloutbill VALUES (1, 'OUT-001', ?, ?, ?, ?, 11, 1, 0, 0, FALSE, 1, 100, 100)", day, ORG, CUSTOMER, CNY);
		sql("INSERT INTO occba_moneyincome VALUES (1, 'MI-001', ?, ?, ?, ?, ?, 1, 1, 11, ?, 30)", day, CHANNEL, CUSTOMER, CNY, TYPE_C, ORG);
		// rebate account: 50 left before this month, then an income of 20 and the use of 5 by SO-002
		sql("INSERT INTO ocdbd_rebateaccount VALUES (?, ?, ?, 0, ?, 'P1', ?, ?, 65, 65, 0)", REBATE_ACCOUNT, ORG, CHANNEL, CUSTOMER, TYPE_A, CNY);
		sql("INSERT INTO occba_moneyincome VALUES (2, 'MI-002', ?, ?, ?, ?, ?, 1, 1, 21, ?, 20)", day, CHANNEL, CUSTOMER, CNY, TYPE_A, ORG);
		// The first flow is dated three days before this month starts, so its 50 counts as what
		// was left before this month.
		sql("INSERT INTO occba_flowrecord VALUES (1, ?, ?, 0, ?, ?, ?, 'occba_moneyincome', 'MI-000', 'A', 50, 50, ?),"
				+ " (2, ?, ?, 0, ?, ?, ?, 'occba_moneyincome', 'MI-002', 'A', 20, 70, ?), (3, ?, ?, 0, ?, ?, ?, 'ocbsoc_saleorder', 'SO-002', 'C', 5, 65, ?)",
				ORG, CHANNEL, CUSTOMER, CNY, TYPE_A, date(today.withDayOfMonth(1).minusDays(3)),
				ORG, CHANNEL, CUSTOMER, CNY, TYPE_A, day, ORG, CHANNEL, CUSTOMER, CNY, TYPE_A, day);
	}

	public static long periodOf(LocalDate day) {
		// Year*100+month, the value the seeded periods carry for their month.
		return day.getYear() * 100L + day.getMonthValue();
	}

	public static Date date(LocalDate day) {
		// Midnight of the day, in the system time zone.
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static void sql(String sql, Object... params) {
		DB.execute(sql, Arrays.asList(params));
	}
}
