package com.bravitor.account.util;

import java.math.BigDecimal;

public class AmountUtils {

	/**
	 * Fen to yuan with two decimals: 600 becomes "6.00".
	 */
	public static String changeF2Y(Long amount) {
		return BigDecimal.valueOf(amount).movePointLeft(2).setScale(2).toPlainString();
	}

}
