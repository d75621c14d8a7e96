/*
 * Checks mobile numbers against one pattern; null never matches.
 */
package com.bravitor.account.util;

public class RegularUtils {

	/**
	 * 11 digits starting with 13 to 19.
	 */
	public static boolean isMobile(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

}
