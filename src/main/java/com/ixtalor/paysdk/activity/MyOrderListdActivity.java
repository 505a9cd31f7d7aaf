/*
 * Shows the user's order list. onCreate inflates the layout, reads an AccountActivity from the
 * intent extras and places a new OrderListFragment in the frame layout. returnToAccount lets
 * callers go back through that AccountActivity.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.OrderListFragment;

/**
 * 我的订单列表
 */
public class MyOrderListdActivity extends XTBaseActivity {

	private AccountActivity accountContext;

	private FragmentManager fragmentManager;

	private void setupViews() {

	}

	private void setupListeners() {

	}

	private void initFragment() {
		fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 加载FrameLayout
		transaction.replace(
				getIdByName("xt_activity_my_order_frame_layout"),
				new OrderListFragment());
		// commit schedules the replacement; the fragment is attached after onCreate returns, not
		// at once.
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId("xt_activity_my_order_list"));

		accountContext = (AccountActivity) getIntent().getSerializableExtra(
				"accountContext");

		initFragment();
		setupListeners();
		setupViews();
	}
	public void returnToAccount()
	{
		// Without the "accountContext" extra this call does nothing.
		if(accountContext != null)
		{
			accountContext.backToAccount();
		}
	}
}
