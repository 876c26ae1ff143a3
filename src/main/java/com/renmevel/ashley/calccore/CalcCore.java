/*
 * Holds the loan state in static fields: registers loaded from saved values, a stack of doubles,
 * and the per-period rate and payment that CalcSession must rederive after the registers change.
 * Getters answer through a 16-byte buffer with the value at offset 8. Amortization tracks a place
 * and a figure within it; each runAmort call advances the figure and, when asked, pushes that
 * figure for the place's payment range.
 */
package com.renmevel.ashley.calccore;

import com.renmevel.ashley.GLOBAL;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class CalcCore {
	static final HashMap<String, Double> registers = new HashMap<String, Double>();
	static final ArrayDeque<Double> stack = new ArrayDeque<Double>();
	static double rate, payment;
	static boolean periodic;
	// place: the payment or year the amortization stands at, 0 for none; figure: its place in the cycle
	static int place, figure;

	/**
	 * Missing keys read as 0, so an unsaved register never throws.
	 */
	static double get(String key) {
		Double value = registers.get(key);
		return value == null ? 0 : value;
	}

	/**
	 * Replaces every register, parsing each value from its string form; a non-number throws
	 * NumberFormatException.
	 */
	public static void setRegisters(Map<String, ?> saved) {
		registers.clear();
		for (Map.Entry<String, ?> entry : saved.entrySet())
			registers.put(entry.getKey(), Double.valueOf(entry.getValue().toString()));
	}

	public static ByteBuffer allocateBuffer() {
		return ByteBuffer.allocate(16);
	}

	public static void setPreferenceValue(ByteBuffer buffer, int type, int flags, double value) {
		buffer.putInt(0, type).putInt(4, flags).putDouble(8, value);
	}

	public static double readPreferenceDouble(ByteBuffer buffer) {
		return buffer.getDouble(8);
	}

	static void write(ByteBuffer buffer, double value) {
		setPreferenceValue(buffer, 0, 0, value);
	}

	public static void getLoanAmount(ByteBuffer buffer) { write(buffer, get("loanAmount")); }
	public static void getLoanTerm(ByteBuffer buffer) { write(buffer, get("loanTerm")); }
	public static void getLoanInterest(ByteBuffer buffer) { write(buffer, get("loanInterest")); }
	public static void getPurchasePrice(ByteBuffer buffer) { write(buffer, get("purchasePrice")); }
	public static void getDownPayment(ByteBuffer buffer) { write(buffer, get("downPayment")); }
	public static void getIncome(ByteBuffer buffer) { write(buffer, get("income")); }
	public static void getDebts(ByteBuffer buffer) { write(buffer, get("debts")); }
	public static void getExpenses(ByteBuffer buffer) { write(buffer, get("expenses")); }
	public static void getLoanCostTax(ByteBuffer buffer) { write(buffer, get("loanCostTax")); }
	public static void getLoanCostInsurance(ByteBuffer buffer) { write(buffer, get("loanCostInsurance")); }
	public static void getLoanCostMtgInsurance(ByteBuffer buffer) { write(buffer, get("loanCostMtgInsurance")); }

	// a yearly cost, below 100 a percentage of base, over the payments of a year
	static double perPayment(String key, double base) {
		double cost = get(key);
		// Example: tax 1.2 on a 250000 price is 3000 a year, 250 per monthly payment; insurance of
		// 1200 counts as dollars, 100 per payment.
		return (cost < 100 ? cost * base / 100 : cost) / payPerYear();
	}

	static double pitiPayment() {
		// With a 1199.10 payment, that example gives 1199.10 + 250 + 100 = 1549.10.
		return payment + perPayment("loanCostTax", get("purchasePrice")) + perPayment("loanCostInsurance", get("purchasePrice"));
	}

	public static void getNewLoanPIPayment(ByteBuffer buffer) { write(buffer, payment); }
	public static void getLoanPIPayment(ByteBuffer buffer) { write(buffer, payment); }
	public static void getLoanPITIPayment(ByteBuffer buffer) { write(buffer, pitiPayment()); }
	public static void getLoanTotalPayment(ByteBuffer buffer) { write(buffer, pitiPayment() + perPayment("loanCostMtgInsurance", get("loanAmount"))); }
	public static void getLoanIOPayment(ByteBuffer buffer) { write(buffer, get("loanAmount") * rate); }

	public static int payPerYear() {
		int payPerYear = (int) get("payPerYear");
		// An unset or zero count falls back to 12 payments a year.
		return payPerYear == 0 ? 12 : payPerYear;
	}

	public static int getMonthOffset() {
		return (int) get("monthOffset");
	}

	public static boolean isCanadianMode() {
		return get("canadianMode") != 0;
	}

	public static void setPeriodic(boolean value) {
		periodic = value;
	}

	public static void pushStack(ByteBuffer buffer) {
		stack.push(readPreferenceDouble(buffer));
	}

	public static void readStack(ByteBuffer buffer) {
		write(buffer, stack.peek());
	}

	public static void KeyPress(int key) {
		// Key 46 empties the stack and returns the amortization to no place; any other key does
		// nothing.
		if (key == 46) {
			stack.clear();
			place = 0;
		}
	}

	public static void resetRepeat() {
		figure = 0;
	}

	public static void runRealAmort() {
		// Takes the place from the top of the stack, truncated to int.
		place = stack.pop().intValue();
	}

	static int first() {
		if (place == 0) return 1;
		// Place 0 covers the whole term; yearly ranges shift by the month offset, so with 12 a
		// year and offset 3, year 1 runs payments 1 to 9 and year 2 runs 10 to 21.
		return periodic ? place : Math.max(1, (place - 1) * payPerYear() - getMonthOffset() + 1);
	}

	static int last() {
		int term = (int) get("loanTerm");
		if (place == 0) return term;
		return periodic ? place : Math.min(term, place * payPerYear() - getMonthOffset());
	}

	public static void getAmortRangeBegin(ByteBuffer buffer) { write(buffer, first()); }
	public static void getAmortRangeEnd(ByteBuffer buffer) { write(buffer, last()); }

	static double balance(int payments) {
		double amount = get("loanAmount"), growth = Math.pow(1 + rate, payments);
		// Remaining balance after that many payments, in closed form; a zero rate uses straight
		// subtraction so nothing divides by zero.
		return rate == 0 ? amount - payment * payments : amount * growth - payment * (growth - 1) / rate;
	}

	public static void runAmort(boolean push) {
		if (place == 0) {
			place = 1;
			figure = 0;
		}
		// The first call from no place yields figure 1; after figure 6, or 5 for variant 3423, the
		// place advances and figure 0 comes next.
		if (++figure > (GLOBAL.getInstance().getVariant() == 3423 ? 5 : 6)) {
			place++;
			figure = 0;
		}
		if (!push) return;
		int first = first(), last = last(), count = last - first + 1;
		double balance = balance(last), principal = balance(first - 1) - balance;
		double interest = payment * count - principal;
		// By figure: 0 last payment, 1 interest, 2 principal, 3 their sum, 4 balance, 5 interest
		// paid through last, 6 interest-only interest over the range less actual interest.
		double[] cycle = { last, interest, principal, interest + principal, balance,
				payment * last - get("loanAmount") + balance, get("loanAmount") * rate * count - interest };
		stack.push(cycle[figure]);
	}
}
