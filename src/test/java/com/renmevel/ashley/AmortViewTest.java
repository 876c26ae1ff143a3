/*
 * Robolectric tests that load a 200000, 360-payment, 6% loan into saved state, open AmortView in
 * yearly or periodic mode, and check the rendered table, the summary and the mail and done
 * buttons. The expected figures follow from CalcSession's 0.005 monthly rate and 1199.10 payment,
 * and each variant test changes one or two registers.
 */
package com.renmevel.ashley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.renmevel.ashley.activities.AmortView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AmortViewTest {
	// the example loan with the given keys and values changed
	static void load(Object... changes) {
		// Map.of is immutable, so it is copied before changes are applied; changes come as key,
		// value pairs, and an odd count overruns the array.
		HashMap<Object, Object> loan = new HashMap<Object, Object>(Map.of("loanAmount", 200000, "loanTerm", 360, "loanInterest", 6,
				"purchasePrice", 250000, "loanCostTax", 1.2, "loanCostInsurance", 1200, "loanCostMtgInsurance", 0.5));
		for (int i = 0; i < changes.length; i += 2)
			loan.put(changes[i], changes[i + 1]);
		Start.load(loan);
	}

	static String text(AmortView view) {
		// Each run of tags becomes one space, so cells read as space-separated text.
		return Start.page(view).replaceAll("(<[^>]*>)+", " ");
	}

	static int rows(AmortView view) {
		// Counts rows as the pieces that follow each "<tr>".
		return Start.page(view).split("<tr>").length - 1;
	}

	@Test
	public void yearlyTable() throws Exception {
		load();
		AmortView view = Start.open(false, 1, 360);
		assertEquals(30, rows(view));
		String text = text(view);
		// 1199.10 times 360 is 431676.38, and less 200000 that is the interest; interest only is
		// 1000 for 360 payments, 360000, and less that interest it leaves 128323.62.
		assertTrue(text, text.contains("Total payments: $431,676.38 Total interest: $231,676.38 Savings against interest only: $128,323.62"));
		assertTrue(text, text.contains(" 1 $11,933.19 $2,456.02 $197,543.98 2 "));
		assertTrue(text, text.endsWith(" 30 $456.94 $13,932.27 $0.00 "));
	}

	@Test
	public void periodicTable() throws Exception {
		load();
		String text = text(Start.open(true, 1, 3));
		// Month 1: 0.005 of 200000 is 1000 interest, leaving 199.10 of principal.
		assertTrue(text, text.contains(" 1 $1,000.00 $199.10 $199,800.90 2 $999.00 $200.10 $199,600.80 3 $998.00 $201.10 $199,399.71 "));
	}

	@Test
	public void mail() throws Exception {
		load();
		AmortView view = Start.open(false, 1, 360);
		Intent mail = Start.mail(view);
		assertEquals("Mortgage amortization", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Amount: $200,000.00") && text.contains("Principal and interest: $1,199.10"));
		assertEquals("content://com.renmevel.ashley.files/amortization.html", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String attachment = Start.attachment(mail);
		assertTrue(attachment.startsWith("<html><body><h3>Loan</h3>") && attachment.endsWith("$0.00</td></tr></table></body></html>"));
	}

	@Test
	public void done() throws Exception {
		load();
		AmortView view = Start.open(false, 1, 360);
		Start.done(view);
		assertTrue(view.isFinishing());
	}

	@Test
	public void summaryReadsCostsBelow100AsPercentages() {
		load();
		String summary = AmortView.buildSummary();
		assertTrue(summary, summary.contains("PITI: $1,549.10") && summary.contains("Total payment: $1,632.43")
				&& summary.contains("Interest only: $1,000.00"));
		assertTrue(summary, summary.contains("Property tax: $3,000.00<br>Insurance: $1,200.00<br>Mortgage insurance: $1,000.00"));
	}

	@Test
	public void canadianModeCompoundsHalfYearly() {
		load("canadianMode", 1, "loanTerm", 300);
		String summary = AmortView.buildSummary();
		// Canadian mode takes the monthly rate as 1.03 to the power 1/6, minus 1, over 300
		// payments.
		assertTrue(summary, summary.contains("half-yearly") && summary.contains("Principal and interest: $1,279.61"));
	}

	@Test
	public void monthOffsetAddsAYearlyRow() throws Exception {
		load("monthOffset", 3);
		AmortView view = Start.open(false, 1, 360);
		// With offset 3 the first year holds 9 payments, leaving 351: 29 full years and 3 more
		// payments, so 31 rows.
		assertEquals(31, rows(view));
		String text = text(view);
		assertTrue(text, text.contains(" 1 $8,963.74 $1,828.17 $198,171.83 2 ") && text.endsWith(" $0.00 "));
	}

	@Test
	public void variant3423HasNoSavings() throws Exception {
		load();
		// Sets the package-private field directly on the shared application, which caps CalcCore's
		// cycle at figure 5.
		GLOBAL.getInstance().variant = 3423;
		String text = text(Start.open(false, 1, 360));
		assertTrue(text, text.contains("Savings against interest only: $0.00"));
		assertTrue(text, text.contains(" 1 $11,933.19 $2,456.02 $197,543.98 2 ") && text.endsWith(" $0.00 "));
	}

	@Test
	public void mailHiddenWithoutAmountOrTerm() throws Exception {
		for (String key : new String[] { "loanAmount", "loanTerm" }) {
			// A zero amount alone, or a zero term alone, must hide the mail button.
			load(key, 0);
			assertEquals(View.INVISIBLE, Start.open(false, 1, 360).findViewById(R.id.mail).getVisibility());
		}
	}
}
