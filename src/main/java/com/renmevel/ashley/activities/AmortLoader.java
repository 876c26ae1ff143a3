/*
 * Runnable that builds the amortization for the view it was given.
 */
package com.renmevel.ashley.activities;

class AmortLoader implements Runnable {
	final AmortView view;

	AmortLoader(AmortView view) {
		this.view = view;
	}

	public void run() {
		AmortView.buildAmortization(view);
	}
}
