/*
 * Checks Eval's comparisons, boolean operators, truth rules and unknown-operator error against a
 * fixed Values lambda. Expressions are written as JSON text with single quotes, which org.json
 * accepts.
 */
package com.customermobile.lib.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class EvalTest {

	/**
	 * sdk reads 35, model reads a string, and every other name reads null.
	 */
	private final Eval e = new Eval(name -> name.equals("sdk") ? 35 : name.equals("model") ? "robolectric" : null);

	private Object eval(String expr) throws Exception {
		return e.eval(new JSONArray(expr));
	}

	@Test
	public void comparesNumbersAsNumbersAndElseAsStrings() throws Exception {
		assertEquals(true, eval("['>', ['var', 'sdk'], 9]"));
		// Both operands are strings, so the comparison is lexical and '35' sorts before '9'.
		assertEquals(false, eval("['>', '35', '9']"));
		assertEquals(true, eval("['==', ['var', 'model'], 'robolectric']"));
		assertEquals(true, eval("['!=', ['var', 'model'], '']"));
		// 35 against 35.5 is compared as doubles.
		assertEquals(true, eval("['<', ['var', 'sdk'], 35.5]"));
		assertEquals(true, eval("['<=', 35, ['var', 'sdk']]"));
		assertEquals(false, eval("['>=', 34, ['var', 'sdk']]"));
	}

	@Test
	public void combinesWithAndOrNot() throws Exception {
		// sdk is 35, so the comparison is false and so is the and.
		assertEquals(false, eval("['and', true, ['==', ['var', 'sdk'], 34]]"));
		// false and 0 are false, but the model string is non-null and makes the or true.
		assertEquals(true, eval("['or', false, 0, ['var', 'model']]"));
		// An unknown name reads null, which is false, so not gives true.
		assertEquals(true, eval("['not', ['var', 'nothing']]"));
	}

	@Test
	public void boolValueTakesBooleansNumbersAndNull() {
		assertTrue(e.boolValue(Boolean.TRUE));
		assertFalse(e.boolValue(0));
		assertTrue(e.boolValue(0.5));
		assertFalse(e.boolValue(null));
	}

	@Test(expected = JSONException.class)
	public void anUnknownOperatorIsAnError() throws Exception {
		eval("['~', 1, 2]");
	}
}
