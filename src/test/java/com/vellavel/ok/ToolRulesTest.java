/*
 * Plain JUnit tests, without the Android runner, of the helpers behind registration, request
 * signing and message times. They cover the mobile and password checks and the sign over sorted
 * non-empty parameters. They also cover the round trip of a send time through its text form and
 * the star sign of a birthday.
 */
package com.vellavel.ok;

import com.vellavel.ok.tool.RegularVerifier;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.TimeUtil;
import com.vellavel.ok.tool.Tool;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules registration, request signing and message times rest on. */
public class ToolRulesTest {

	@Test
	public void mobileAndPasswordRules() {
		assertTrue(RegularVerifier.checkMobilePhone("13912345678"));
		assertFalse(RegularVerifier.checkMobilePhone("1391234567"));
		assertFalse(RegularVerifier.checkMobilePhone("1391234567a"));
		assertTrue(RegularVerifier.checkPassword("abc123"));
		assertFalse(RegularVerifier.checkPassword("abc_123"));
	}

	@Test
	public void signSortsTheParametersAndLeavesOutEmptyOnes() {
		// HashMap order is arbitrary, so the expected sign holds only if getSign sorts the keys;
		// the empty c must be left out.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("b", 2);
		map.put("c", "");
		map.put("a", 1);
		// MD5 of "a=1&b=2&key=k"
		assertEquals("F8F06AFA2E241A36469B9DAC959B3474", Signature.getSign(map, "k"));
	}

	@Test
	public void sendTimeIsReadBackToTheSecond() throws Exception {
		long now = System.currentTimeMillis();
		long read = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TimeUtil.getTimesIM(now)).getTime();
		// Comparing whole seconds drops the milliseconds that the text form cannot carry.
		assertEquals(now / 1000, read / 1000);
	}

	@Test
	public void aBirthdayNotInYearMonthDayFormHasNoSign() {
		assertEquals("白羊座", Tool.getConstellation("1990-03-21"));
		// A date in another form gives an empty string rather than an exception.
		assertEquals("", Tool.getConstellation("21.03.1990"));
	}
}
