package kd.occ.occba.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportView;
import kd.occ.occba.example.SampleData;

/**
 * Each test starts from an empty database with the example's base data (org 100, customer 300,
 * channel 200, currency 1, account types 10/11/12 coded A/B/C, monthly periods of last year and
 * this year) and user 1 signed in to org 100 with B2B channel 200.
 */
public abstract class ReportTestBase {

	/**
	 * Captured once when the class loads, and every expected date and period is worked out from
	 * it.
	 */
	protected static final LocalDate TODAY = LocalDate.now();

	@BeforeEach
	void startFromBaseData() {
		// The database is emptied first, so each test sees only the base data plus the bills it
		// inserts itself. The example's bills are not seeded.
		DB.reset();
		SampleData.seedBaseData();
		// Org 100 is both the current org and the only allowed one. Tests that need other orgs
		// sign in again.
		RequestContext.signIn(SampleData.USER, SampleData.ORG, SampleData.CHANNEL, List.of(SampleData.ORG));
	}

	protected static void sql(String sql, Object... params) {
		SampleData.sql(sql, params);
	}

	/** Noon of the day, so that it lies inside any range of whole days that holds the day. */
	protected static Date noon(LocalDate day) {
		return Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Year*100+month, the value a month's period carries.
	 */
	protected static long period(LocalDate day) {
		return SampleData.periodOf(day);
	}

	/**
	 * A missing amount stays null, so it is not mistaken for zero. Trailing zeros are stripped
	 * because BigDecimal.equals compares scale, so 100.00 would not equal dec("100") otherwise.
	 */
	protected static BigDecimal amount(DynamicObject row, String key) {
		BigDecimal value = row.getBigDecimal(key);
		return value == null ? null : value.stripTrailingZeros();
	}

	protected static BigDecimal dec(String value) {
		// Stripped the same way as amount, so the two compare equal for equal values.
		return new BigDecimal(value).stripTrailingZeros();
	}

	/** The rows of the report whose column holds the value. */
	protected static List<DynamicObject> rows(ReportView view, String key, Object value) {
		// Compared as text, so a Long 7 matches 7 or "7", and a null cell matches only "null".
		return view.getRows().stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(key)))).collect(Collectors.toList());
	}

	protected static FormShowParameter lastShown(ReportView view) {
		// At least one form must have been shown, or get(-1) throws.
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}
}
