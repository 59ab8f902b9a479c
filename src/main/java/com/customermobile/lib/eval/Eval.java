/*
 * Evaluates prefix-form filter arrays against a Values source. eval reads the operator and
 * evaluates every nested array operand first, by recursion. It then handles var, not, and and or,
 * and treats anything else as a two-operand comparison through compare. boolValue turns any result
 * into true or false and is public for callers too; MiscHelper supplies the device values in the
 * app.
 */
package com.customermobile.lib.eval;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * evaluates a filter given as a JSON array in prefix form, [op, operand, ...].
 * an operand that is an array is evaluated first; ["var", name] reads a value.
 */
public class Eval {

	/** where ["var", name] reads its values */
	public interface Values {
		public Object getValue(String name);
	}

	private Values mValues;

	public Eval(Values values) {
		mValues = values;
	}

	public Object eval(JSONArray expr) throws JSONException {

		String op = expr.getString(0);
		Object[] args = new Object[expr.length() - 1];

		for (int i = 0; i < args.length; i++) {
			Object arg = expr.get(i + 1);
			// All operands are evaluated before the operator is looked at, so and/or stop early
			// only over values already computed; a nested var or comparison runs even when an
			// earlier operand decides the result.
			args[i] = arg instanceof JSONArray ? eval((JSONArray)arg) : arg;
		}

		switch (op) {
			case "var":
				return mValues.getValue((String)args[0]);
			case "not":
				return !boolValue(args[0]);
			case "and":
				for (Object arg : args) {
					if (!boolValue(arg)) {
						return false;
					}
				}
				return true;
			case "or":
				for (Object arg : args) {
					if (boolValue(arg)) {
						return true;
					}
				}
				return false;
		}

		// Reached for comparison operators and unknown ones alike; an unknown operator still
		// compares its first two operands before the JSONException below.
		int c = compare(args[0], args[1]);

		switch (op) {
			case "==": return c == 0;
			case "!=": return c != 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
		}
		throw new JSONException("unknown operator: " + op);
	}

	// numbers compared as numbers, else as strings
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Doubles let integer and decimal operands mix: 35 against 35.5 gives a negative
			// result, so '<' is true.
			return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
		}
		// Lexical fallback: '35' against '9' compares '3' with '9' and gives a negative result, so
		// '>' is false even though 35 > 9 as numbers.
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/**
	 * Booleans count as they are and numbers count when non-zero; 0.5 is true because the test is
	 * done on the double. Null is false and any other object is true.
	 */
	public boolean boolValue(Object result) {
		if (result instanceof Boolean) {
			return (Boolean)result;
		}
		if (result instanceof Number) {
			return ((Number)result).doubleValue() != 0;
		}
		return result != null;
	}
}
