/*
 * Runnable that sets its view's progress dialog maximum to a captured value.
 */
package com.renmevel.ashley.activities;

class ProgressMaxSetter implements Runnable {
	final AmortView view;
	final int max;

	ProgressMaxSetter(AmortView view, int max) {
		this.view = view;
		this.max = max;
	}

	public void run() {
		view.progressDialog.setMax(max);
	}
}
