/*
 * Sets CalcCore's per-period rate and level payment from the registers, compounding half-yearly in
 * Canadian mode; 6% monthly on 200000 over 360 gives 0.005 and 1199.10.
 */
package com.renmevel.ashley.calccore;

public class CalcSession {
	public static void refresh() {
		double payPerYear = CalcCore.payPerYear(), annual = CalcCore.get("loanInterest") / 100;
		double amount = CalcCore.get("loanAmount"), term = CalcCore.get("loanTerm");
		double rate = CalcCore.isCanadianMode() ? Math.pow(1 + annual / 2, 2 / payPerYear) - 1 : annual / payPerYear;
		CalcCore.rate = rate;
		CalcCore.payment = term == 0 ? 0 : rate == 0 ? amount / term : amount * rate / (1 - Math.pow(1 + rate, -term));
	}
}
