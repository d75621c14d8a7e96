package com.bravitor.account.listener;

/**
 * Implemented by the game: the result of a payment (code 9000 paid, 6001 not paid, 7000 failed).
 */
public interface OnYdPayListener {

	void onPayResult(int code, String msg);

}
