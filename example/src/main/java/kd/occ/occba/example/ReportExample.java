/*
 * Runs the report forms end to end in one process. It seeds base data and this month's bills,
 * signs user 1 in to org 100 with channel 200, and then opens each report, fills its header
 * filters, searches and prints the chosen columns. The business report's bill number link and the
 * rebate report's lastamount link each ask the host to show a form. The rebate link's custom
 * parameter rebateDetailRptParam becomes the opening parameter of the rebate detail report.
 * Seeding and sign-in come first because opening a report reads the signed-in org and channel to
 * fill its defaults.
 */
package kd.occ.occba.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.report.FormSettings;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The start: seeds a small sample data set in the stand-in database, signs a user in and runs each
 * report form through the stand-in host: fills its filters, searches, prints the rows, then does
 * one click and prints what the form asked the host to show.
 */
public class ReportExample {

	public static void main(String[] args) {
		SampleData.seedBaseData();
		SampleData.seedBills();
		RequestContext.signIn(SampleData.USER, SampleData.ORG, SampleData.CHANNEL, List.of(SampleData.ORG));

		// Channel, currency and period type are filled here. Settle org and period are left to the
		// defaults the form sets when it opens.
		ReportView business = ReportView.open("occba_busiaccount_rpt", null);
		business.setValue("balancechannelid_h", new Object[] { SampleData.CHANNEL });
		business.setValue("currencyid_h", SampleData.CNY);
		business.setValue("periodtype", SampleData.PERIOD_TYPE);
		search(business, "settleorgid", "balancechannelid", "srcbillno", "remark", "useamount", "recordedamount", "receivableamount", "linetype");
		business.clickHyperLink("srcbillno", 1);
		printShown(business);

		ReportView purchase = ReportView.open("occba_purbusiaccount_rpt", null);
		purchase.setValue("currencyid_h", SampleData.CNY);
		purchase.setValue("periodtype", SampleData.PERIOD_TYPE);
		// The purchase variant gets no channel filter, because it fills the channel from the login
		// channel on open.
		search(purchase, "settleorgid", "balancechannelid", "srcbillno", "receivableamount", "linetype");

		ReportView channel = ReportView.open("occba_channelaccount_rpt", null);
		channel.setValue("balancechannelid_h", new Object[] { SampleData.CHANNEL });
		channel.setValue("currencyid_h", SampleData.CNY);
		channel.setValue("periodtype", SampleData.PERIOD_TYPE);
		search(channel, "balancechannelid", "srcbillno", "remark", "payableamount", "paymentamount", "balanceamount", "checkstatus", "linetype");
		channel.selectRows(1);
		// Confirms the selected row, then prints every occba_checkconfirm record (null filter)
		// together with the operation's success messages.
		channel.invokeOperation("checkconfirm");
		System.out.println("confirmed: " + QueryServiceHelper.query("occba_checkconfirm", "srcbillno,srcbilltype,checkamount", null)
				+ " " + channel.getSuccesses());
		print(channel, "balancechannelid", "srcbillno", "checkstatus", "linetype");

		Map<String, Object> accounts = new HashMap<>();
		accounts.put("accountIdList", List.of(SampleData.REBATE_ACCOUNT));
		// accountIdList limits the rebate balance report to the one seeded rebate account.
		ReportView rebate = ReportView.open("occba_rebateaccount_rpt", accounts);
		search(rebate, "rebateaccount", "accounttype", "beginamount", "incomeamount", "orderapplyamount", "lastamount", "balance", "differentamount");
		rebate.clickHyperLink("lastamount", 0);
		// The shown parameter is kept so that its rebateDetailRptParam can be handed to the detail
		// report unchanged.
		FormShowParameter detailParameter = printShown(rebate);

		Map<String, Object> detailParams = new HashMap<>();
		detailParams.put("rebateDetailRptParam", detailParameter.getCustomParam("rebateDetailRptParam"));
		ReportView detail = ReportView.open("occba_rebaterecord_rpt", detailParams);
		search(detail, "beginamountcol", "billentity", "billno", "beginamount", "incomeamount", "useamount", "updateamount", "differentamount", "result");
		detail.clickHyperLink("billno", 1);
		printShown(detail);
	}

	/**
	 * Prints the form id as a heading, searches, prints the rows, and prints any tips the search
	 * left.
	 */
	private static void search(ReportView view, String... columns) {
		System.out.println("== " + view.getFormShowParameter().getFormId());
		view.search();
		print(view, columns);
		if (!view.getTips().isEmpty()) {
			System.out.println("tips: " + view.getTips());
		}
	}

	private static void print(ReportView view, String... columns) {
		// Column settings tell base data columns apart from plain ones. An unknown column gives
		// null and is printed as a plain value.
		FormSettings settings = FormSettings.load(view.getFormShowParameter().getFormId());
		System.out.println(String.join(" | ", columns));
		for (DynamicObject row : view.getRows()) {
			StringJoiner line = new StringJoiner(" | ");
			for (String column : columns) {
				FormSettings.Column setting = settings.column(column);
				if (setting != null && "basedata".equals(setting.type)) {
					DynamicObject baseData = row.getDynamicObject(column);
					// Base data prints its number, or its id when it has no number. A missing
					// reference prints as empty.
					line.add(baseData == null ? "" : String.valueOf(baseData.get(baseData.get("number") == null ? "id" : "number")));
				} else {
					Object value = row.get(column);
					// Amounts lose trailing zeros, so 80.00 prints as 80 and not in exponent form.
					// Null prints as empty.
					line.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value == null ? "" : value.toString());
				}
			}
			System.out.println(line);
		}
	}

	private static FormShowParameter printShown(ReportView view) {
		// Takes the most recent form the view asked to show. At least one form must have been
		// shown, or the index -1 throws.
		FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
		System.out.println("shown: " + shown.getFormId() + " " + shown.getOpenStyle().getShowType());
		return shown;
	}
}
