/*
 * Displays a loan amortization table in a WebView and can mail it with a loan summary. onCreate
 * reads the period range from the Intent, sets the calculator core's amortization start and mode,
 * shows a progress dialog and starts an AmortLoader thread. buildAmortization pulls one row at a
 * time from the core into an HTML table and posts progress and the finished body through the
 * handler. showAmortization stores the HTML pieces, restores the core state and loads the page.
 * Mail rebuilds the summary from the core and attaches header, summary, body and footer as one
 * HTML file.
 */
package com.renmevel.ashley.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.renmevel.ashley.GLOBAL;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.calccore.CalcSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;

public class AmortView extends Activity {
	/**
	 * Filled in onCreate and loaded with the joined HTML parts once the table is built.
	 */
	WebView webView;
    /**
     * Kept after display so Mail can write the same table into the attachment with the summary in
     * between.
     */
    String headerHtml, bodyHtml, footerHtml;
    ProgressDialog progressDialog;
    /**
     * Created on the UI thread, so runnables posted from the loader thread update the dialog and
     * WebView on that thread.
     */
    Handler handler = new Handler();
    /**
     * True lists each payment period as a row; false groups rows by year.
     */
    boolean periodic;
    /**
     * Taken from the Intent and both default to 0.
     */
    int startPeriod, endPeriod;
    
    /**
     * Each CalcCore getter fills the shared buffer and readPreferenceDouble then reads it, so
     * every read must directly follow its own getter. Canadian mode selects different loan and
     * payment templates for the same arguments.
     */
    public static String buildSummary() {
    	Context context = GLOBAL.getInstance().getApplicationContext();
    	ByteBuffer tmp = CalcCore.allocateBuffer();
    	NumberFormat format = NumberFormat.getCurrencyInstance();
    	CalcCore.getLoanAmount(tmp);
    	double loanAmount = CalcCore.readPreferenceDouble(tmp);
    	String amount = format.format(loanAmount);
    	CalcCore.getNewLoanPIPayment(tmp);
    	String pi = format.format(CalcCore.readPreferenceDouble(tmp));
    	CalcCore.getLoanPITIPayment(tmp);
    	String piti = format.format(CalcCore.readPreferenceDouble(tmp));
    	CalcCore.getLoanTotalPayment(tmp);
    	String tp = format.format(CalcCore.readPreferenceDouble(tmp));
    	NumberFormat number = NumberFormat.getInstance();
    	CalcCore.getLoanTerm(tmp);
		// The term is stored in payments, so it is divided to get years, e.g. 360 payments at 12
		// per year gives 30.
		String t = number.format(CalcCore.readPreferenceDouble(tmp)/CalcCore.payPerYear());
    	CalcCore.getLoanInterest(tmp);
    	String r = number.format(CalcCore.readPreferenceDouble(tmp));
    	format = NumberFormat.getCurrencyInstance();
    	CalcCore.getLoanIOPayment(tmp);
    	String io = format.format(CalcCore.readPreferenceDouble(tmp));
    	String summary = String.format(context.getString(CalcCore.isCanadianMode() ? R.string.summary_loan_canadian : R.string.summary_loan), amount, t, r, pi, piti);
    	summary += String.format(context.getString(CalcCore.isCanadianMode() ? R.string.summary_payment_canadian : R.string.summary_payment), tp, io);
    	CalcCore.getPurchasePrice(tmp);
    	double purchasePrice = CalcCore.readPreferenceDouble(tmp);
    	CalcCore.getLoanCostTax(tmp);
    	double cost = CalcCore.readPreferenceDouble(tmp);
    	// values below 100 are percentages
    	if (cost < 100) cost = cost * (purchasePrice/100);
    	String costTax = format.format(cost);
    	CalcCore.getLoanCostInsurance(tmp);
    	cost = CalcCore.readPreferenceDouble(tmp);
    	if (cost < 100) cost = cost * (purchasePrice/100);
    	String costInsurance = format.format(cost);
    	CalcCore.getLoanCostMtgInsurance(tmp);
    	cost = CalcCore.readPreferenceDouble(tmp);
    	// Mortgage insurance percentages apply to the loan amount rather than the purchase price.
    	if (cost < 100) cost = cost * (loanAmount/100);
    	String costMtgInsurance = format.format(cost);
    	
    	summary += String.format(context.getString(R.string.summary_costs), costTax, costInsurance, costMtgInsurance);
    	
    	String pp = format.format(purchasePrice);
    	CalcCore.getDownPayment(tmp);
    	String dp = format.format(CalcCore.readPreferenceDouble(tmp));
    	CalcCore.getIncome(tmp);
    	String in = format.format(CalcCore.readPreferenceDouble(tmp));
    	CalcCore.getDebts(tmp);
    	String da = format.format(CalcCore.readPreferenceDouble(tmp));
    	CalcCore.getExpenses(tmp);
    	String ex = format.format(CalcCore.readPreferenceDouble(tmp));
    	summary += String.format(context.getString(R.string.summary_purchase), pp, dp, in, da, ex);
    	summary += context.getString(R.string.summary_footer);
    	
    	return summary;
    }

    /**
     * Runs off the UI thread, so every UI change is posted through the view's handler. Builds the
     * column headers, then one row per period or year from the core, and ends with totals for
     * payments, interest and savings placed above the table.
     */
    static void buildAmortization(AmortView view) {
    	StringBuilder html = new StringBuilder();
    	ByteBuffer tmp = CalcCore.allocateBuffer();
    	NumberFormat format = NumberFormat.getCurrencyInstance();
    	html.append("<table style=\"width: 305px; background-color: white;\" frame=\"box\" rules=\"cols\" cellpadding=\"2\" cellspacing=\"0\">");
    	html.append("<td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: left; height: 20px;\"><span style=\"color: white;\">");
    	html.append(String.format("%1$s</span><br></td><td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: left; height: 20px;\"><span style=\"color: white;\">%2$s</span></td><td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: left; height: 20px;\"><span style=\"color: white;\">%3$s</span></td><td style=\"vertical-align: bottom; background-color: rgb(26, 26, 26); color: rgb(153, 153, 255); font-style: italic; font-weight: bold; text-align: left; height: 20px;\"><span style=\"color: white;\">%4$s</span></td>",
    			view.periodic ? view.getBaseContext().getString(R.string.amort_header_period)
    			: view.getBaseContext().getString(R.string.amort_header_year),
    			view.getBaseContext().getString(R.string.amort_header_interest),
    			view.getBaseContext().getString(R.string.amort_header_principal),
    			view.getBaseContext().getString(R.string.amort_header_balance)));
    	CalcCore.getAmortRangeBegin(tmp);
    	CalcCore.getAmortRangeEnd(tmp);
    	// The progress starts at the core's current range end and is read again after each row.
    	int progress = (int) CalcCore.readPreferenceDouble(tmp);
    	int monthOffset = CalcCore.getMonthOffset();
    	int payPerYear = CalcCore.payPerYear();
    	// Periodic rows span the range one payment each; yearly rows divide by payments per year,
    	// e.g. periods 1 to 360 at 12 per year give 359 / 12 + 1 = 30 rows.
    	int rows = (view.endPeriod - view.startPeriod) / (view.periodic ? 1 : payPerYear) + 1;
    	CalcCore.getLoanTerm(tmp);
    	float loanTerm = (float) CalcCore.readPreferenceDouble(tmp);
    	// The progress maximum is the loan term in payments, the same unit as the range end used
    	// for progress.
    	view.handler.post(new ProgressMaxSetter(view, (int) loanTerm));
    	// a yearly table over the whole term needs one more row when the loan starts mid-year
    	if (!view.periodic && view.endPeriod - view.startPeriod + 1 >= loanTerm && monthOffset > 0) {
    		rows++;
    	}
    	double savings = 0.0;
    	double interest = 0.0;
    	for (int row = 0; row < rows; row++) {
    		view.handler.post(new ProgressSetter(view, progress));
    		html.append(row % 2 != 0
    				? "<tr><td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: left; height: 50px; width: 154px;\">"
    				: "<tr><td style=\"vertical-align: bottom; background-color: white; text-align: left; height: 50px; width: 154px;\">");
    		html.append(String.format("%d",
    				view.periodic ? view.startPeriod + row : (view.startPeriod + monthOffset - 1 + row * payPerYear) / payPerYear + 1));
    		html.append(row % 2 != 0
    				? "<td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: left; height: 50px; width: 154px;\">"
    				: "<td style=\"vertical-align: bottom; background-color: white; text-align: left; height: 50px; width: 154px;\">");
    		// Each runAmort(true) and readStack pair yields the next value, appended in header
    		// order: interest, principal, balance; moving a pair moves a value into another
    		// column.
    		CalcCore.runAmort(true);
    		CalcCore.readStack(tmp);
    		// The interest cell is also summed into the total interest shown above the table.
    		interest += CalcCore.readPreferenceDouble(tmp);
    		html.append(format.format(CalcCore.readPreferenceDouble(tmp)));
    		html.append(row % 2 != 0
    				? "</td><td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: right; height: 50px; width: 153px;\">"
    				: "</td><td style=\"vertical-align: bottom; background-color: white; text-align: right; height: 50px; width: 153px;\">");
    		CalcCore.runAmort(true);
    		CalcCore.readStack(tmp);
    		html.append(format.format(CalcCore.readPreferenceDouble(tmp)));
    		html.append(row % 2 != 0
    				? "</td><td style=\"vertical-align: bottom; background-color: rgb(211, 211, 211); text-align: right; height: 50px; width: 153px;\">"
    				: "</td><td style=\"vertical-align: bottom; background-color: white; text-align: right; height: 50px; width: 153px;\">");
    		CalcCore.runAmort(false);
    		CalcCore.runAmort(true);
    		CalcCore.readStack(tmp);
    		html.append(format.format(CalcCore.readPreferenceDouble(tmp)));
    		html.append("</td></tr>");
    		CalcCore.runAmort(false);
    		// Savings are summed only for variants other than this one; otherwise the total
    		// savings line shows zero.
    		if (GLOBAL.getInstance().getVariant() != 3423) {
    			CalcCore.runAmort(true);
    			CalcCore.readStack(tmp);
    			savings += CalcCore.readPreferenceDouble(tmp);
    		}
    		CalcCore.runAmort(true);
    		CalcCore.getAmortRangeEnd(tmp);
    		// Used for the next row's progress update.
    		progress = (int) CalcCore.readPreferenceDouble(tmp);
    	}
    	html.append("</table>");
    	// With no end period the whole term is used, e.g. periods 1 to 24 with a payment of −1000
    	// give a total of 24000 after Math.abs.
    	float periods = view.endPeriod > 0 ? view.endPeriod - view.startPeriod + 1 : loanTerm;
    	CalcCore.getLoanPIPayment(tmp);
    	double payment = CalcCore.readPreferenceDouble(tmp);
    	String body = String.format(view.getBaseContext().getString(R.string.amort_total_payments),
    			format.format(Math.abs(payment) * periods));
    	body += String.format(view.getBaseContext().getString(R.string.amort_total_interest, format.format(interest)));
    	body += String.format(view.getBaseContext().getString(R.string.amort_total_savings), format.format(savings));
    	body += html.toString();
    	// The summary is not included here; only Mail inserts it between header and body.
    	view.handler.post(new AmortResultPoster(view, body));
    }

    /**
     * Runs on the UI thread via the posted result.
     */
    static void showAmortization(AmortView view, String header, String body, String footer) {
    	view.headerHtml = header;
    	view.bodyHtml = body;
    	view.footerHtml = footer;
    	CalcCore.KeyPress(46);
    	((GLOBAL) view.getApplicationContext()).restoreCoreState();
    	CalcSession.refresh();
    	view.progressDialog.dismiss();
    	view.webView.loadData(view.headerHtml + view.bodyHtml + view.footerHtml, "text/html", "utf-8");
    }

    public void Done(View target) {
    	finish();
    }
    
    /**
     * buildSummary reads live core values, so the core state is restored only after the summary is
     * built.
     */
    public void Mail(View target) {
    	final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getBaseContext().getString(R.string.mail_subject));
    	
    	String summary = buildSummary();
    	((GLOBAL)getApplicationContext()).restoreCoreState();
    	CalcSession.refresh();
    	emailIntent.setType("text/html");
    	
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(summary));
    	
    	// build amortization attachment
    	try {
    		// The attachment is written to app-private storage and exposed through a content URI,
    		// with a read grant flag so the mail app can open it.
    		FileOutputStream os = openFileOutput("amortization.html", Context.MODE_PRIVATE);
    		os.write(headerHtml.getBytes());
    		os.write(summary.getBytes());
    		os.write(bodyHtml.getBytes());
    		os.write(footerHtml.getBytes());
    		os.close();
    		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.renmevel.ashley.files/amortization.html"));
    		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	} catch (IOException e) {
    		// On a write failure the mail is still offered, without the attachment.
    		e.printStackTrace();
    	}
    	startActivity(Intent.createChooser(emailIntent, "Send mail..."));	
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amort_view);
    	
    	webView = findViewById(R.id.webView);
    	
    	// Missing extras give yearly mode and periods 0 to 0.
    	periodic = getIntent().getBooleanExtra("com.renmevel.ashley.periodic", false);
    	startPeriod = getIntent().getIntExtra("com.renmevel.ashley.starting", 0);
    	endPeriod = getIntent().getIntExtra("com.renmevel.ashley.ending", 0);

    	ByteBuffer dataBuffer = CalcCore.allocateBuffer();
    	CalcCore.getLoanAmount(dataBuffer);
    	int amount = (int)CalcCore.readPreferenceDouble(dataBuffer);
    	CalcCore.getLoanTerm(dataBuffer);
    	int term = (int)CalcCore.readPreferenceDouble(dataBuffer);
    	
        progressDialog = new ProgressDialog(AmortView.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getBaseContext().getString(R.string.amort_progress_message));
        progressDialog.setCancelable(false);

    	ImageButton mailButton = findViewById(R.id.mail);
    	// With a zero amount or term there is nothing to mail, so the button is hidden.
    	mailButton.setVisibility(amount == 0 || term == 0 ? View.INVISIBLE : View.VISIBLE);

    	dataBuffer = CalcCore.allocateBuffer();
    	
    	CalcCore.getAmortRangeEnd(dataBuffer);
    	int end = (int)CalcCore.readPreferenceDouble(dataBuffer);
    	int payPerYear = CalcCore.payPerYear();
    	// Yearly mode turns the start period into a year number by the same formula as the row
    	// labels; a start of 0 is sent as 1.
    	double start = periodic ? startPeriod : ((startPeriod+CalcCore.getMonthOffset()-1)/CalcCore.payPerYear()+1) ;
    	CalcCore.setPreferenceValue(dataBuffer, 0, 0, start == 0 ? 1 : start);
    	CalcCore.setPeriodic(periodic);
    	// The core's amortization is started only when the range end reaches a full year or the
    	// table is periodic.
    	if (end >= payPerYear || periodic) {
    		CalcCore.resetRepeat();
    		CalcCore.pushStack(dataBuffer);
    		CalcCore.runRealAmort();
    	}
    	
    	progressDialog.show();
    	// The table is built on a separate thread while the non-cancelable dialog blocks input.
    	new Thread(new AmortLoader(this)).start();
    	
	}
}
