/*
 * Runnable that sets its view's progress dialog to a progress value captured at construction.
 */
package com.renmevel.ashley.activities;

class ProgressSetter implements Runnable {
	final AmortView view;
	final int progress;

	ProgressSetter(AmortView view, int progress) {
		this.view = view;
		this.progress = progress;
	}

	public void run() {
		view.progressDialog.setProgress(progress);
	}
}
