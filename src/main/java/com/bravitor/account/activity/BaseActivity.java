/*
 * Template for the SDK's fragment activities: onCreate runs the three hooks in a fixed order,
 * views first, then data, then event wiring.
 */
package com.bravitor.account.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		initEvent();
	}

	public abstract void initView();

	public abstract void initData();

	public abstract void initEvent();
}
