/*
 * Keeps the running Application in a static field for global access, reads the variant from an
 * integer resource, and on creation loads the saved "core" registers into CalcCore before
 * CalcSession derives rate and payment from them.
 */
package com.renmevel.ashley;

import android.app.Application;

import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.calccore.CalcSession;

public class GLOBAL extends Application {
	static GLOBAL instance;
	int variant;

	public static GLOBAL getInstance() {
		return instance;
	}

	public int getVariant() {
		return variant;
	}

	public void restoreCoreState() {
		CalcCore.setRegisters(getSharedPreferences("core", MODE_PRIVATE).getAll());
		CalcCore.KeyPress(46);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		variant = getResources().getInteger(R.integer.variant);
		restoreCoreState();
		CalcSession.refresh();
	}
}
