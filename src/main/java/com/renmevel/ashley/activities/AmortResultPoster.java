/*
 * Runnable that hands a body to AmortView.showAmortization, wrapped between opening and closing
 * html and body tags.
 */
package com.renmevel.ashley.activities;

class AmortResultPoster implements Runnable {
	final AmortView view;
	final String body;

	AmortResultPoster(AmortView view, String body) {
		this.view = view;
		this.body = body;
	}

	public void run() {
		AmortView.showAmortization(view, "<html><body>", body, "</body></html>");
	}
}
