/*
 * Helpers shared by the tests. load writes a loan into the "core" preferences and rebuilds
 * CalcCore from it, open starts AmortView and waits for its page, and mail, done and attachment
 * drive its buttons. The class's own test runs one loan from a properties file named by system
 * properties and prints what the page and the clicks produce.
 */
package com.renmevel.ashley;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renmevel.ashley.activities.AmortView;
import com.renmevel.ashley.calccore.CalcSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.util.Map;
import java.util.Properties;

// The host's part: the loan into the app's saved state, AmortView started, its buttons clicked.
@RunWith(RobolectricTestRunner.class)
public class Start {
	static void load(Map<?, ?> loan) {
		// Clears old keys first so registers absent from the loan read as 0; each value is stored
		// as a string for setRegisters to parse.
		SharedPreferences.Editor core = GLOBAL.getInstance().getSharedPreferences("core", 0).edit().clear();
		for (Map.Entry<?, ?> entry : loan.entrySet())
			core.putString(entry.getKey().toString(), entry.getValue().toString());
		// commit writes synchronously, so restoreCoreState reads these values, and refresh then
		// rederives rate and payment from them.
		core.commit();
		GLOBAL.getInstance().restoreCoreState();
		CalcSession.refresh();
	}

	// starts AmortView and waits for its page
	static AmortView open(boolean periodic, int starting, int ending) throws InterruptedException {
		Intent intent = new Intent(GLOBAL.getInstance(), AmortView.class).putExtra("com.renmevel.ashley.periodic", periodic)
				.putExtra("com.renmevel.ashley.starting", starting).putExtra("com.renmevel.ashley.ending", ending);
		AmortView view = Robolectric.buildActivity(AmortView.class, intent).setup().get();
		// Polls every 10 ms, running queued main-thread work, until the web view has loaded data.
		while (page(view) == null) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	static String page(AmortView view) {
		// Null until the web view has had data loaded.
		var data = shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadData();
		return data == null ? null : data.data;
	}

	// clicks mail and returns the mail that the chooser holds
	static Intent mail(AmortView view) {
		view.findViewById(R.id.mail).performClick();
		// The started activity is the chooser; the mail itself is its EXTRA_INTENT extra.
		return shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// clicks done, the button beside mail
	static void done(AmortView view) {
		((ViewGroup) view.findViewById(R.id.mail).getParent()).getChildAt(1).performClick();
	}

	static String attachment(Intent mail) throws Exception {
		// Reads through the content resolver, so the bytes come from the provider that serves the
		// mail's stream URI.
		return new String(GLOBAL.getInstance().getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
	}

	@Test
	public void start() throws Exception {
		Properties loan = new Properties();
		try (FileReader in = new FileReader(System.getProperty("loan"))) {
			loan.load(in);
		}
		load(loan);
		// Missing system properties give yearly mode and 0 for starting and ending.
		AmortView view = open(Boolean.getBoolean("periodic"), Integer.getInteger("starting", 0), Integer.getInteger("ending", 0));
		System.out.println(page(view));
		System.out.println("mail button visible: " + (view.findViewById(R.id.mail).getVisibility() == View.VISIBLE));
		// click lists mail and done in order, comma-separated; other names are skipped.
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.equals("mail")) {
				Intent mail = mail(view);
				System.out.println("subject: " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
				System.out.println("text: " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
				System.out.println("attachment " + mail.getParcelableExtra(Intent.EXTRA_STREAM) + ":\n" + attachment(mail));
			} else if (click.equals("done")) {
				done(view);
				System.out.println("finishing: " + view.isFinishing());
			}
		}
	}
}
