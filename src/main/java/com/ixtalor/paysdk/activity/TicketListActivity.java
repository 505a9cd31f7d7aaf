/*
 * Shows two tabs whose content, a voucher list or a coupon list, is held as a fragment in the
 * container xt_ticket_ll. onCreate binds the views, then initViews does the following: it reads
 * the account activity passed as the serializable extra "accountContext", sets the title, checks
 * the first tab and adds a fresh voucher fragment through showFragment(0). Switching tabs replaces
 * the container content with one fragment per tab, created on first use and reused afterwards. The
 * back area hands control to the account activity's hideContainer instead of finishing this
 * activity.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.CouponListFragment;
import com.ixtalor.paysdk.fragment.VoucherListFragment;

public class TicketListActivity extends XTBaseActivity {

	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;
	private RadioGroup tabGroup;
	/**
	 * Both tab fragments are created lazily by the tab listener and kept, so repeated switches
	 * reuse one instance per tab. The first page added by showFragment is a separate instance.
	 */
	private VoucherListFragment voucherFragment=null;
	private CouponListFragment couponFragment=null;

	private Context context;

	private RadioButton voucherTab;
	private RadioButton couponTab;
    private LinearLayout backLayout;
	private TextView   titleView;
	public  AccountActivity  account;

	private void initViews() {
		// The back click below calls into this object, so callers must put it in the intent under
		// this key.
		account= (AccountActivity) getIntent().getSerializableExtra("accountContext");
        titleView.setText("我的卡券");
        backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				account.hideContainer();
			}
		});

		// The tab is checked before the change listener exists, so no replace runs here and the
		// first page comes from showFragment(0). That call needs fragmentManager, which is
		// assigned on the next line.
		voucherTab.setChecked(true);
		fragmentManager = getFragmentManager();
		showFragment(0);

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == getViewId("xt_ticket_tab_voucher")) {
					if (voucherFragment == null) {
						voucherFragment = new VoucherListFragment();
					}
					fragmentTransaction = fragmentManager.beginTransaction();
					// Both branches compare the checked id against ids looked up by name on each
					// change. An id matching neither leaves the container as it was.
					fragmentTransaction.replace(getViewId("xt_ticket_ll"), voucherFragment);
					fragmentTransaction.commit();
                }
                if (checkedId==getViewId("xt_ticket_tab_coupon")) {
					if (couponFragment == null) {
						couponFragment = new CouponListFragment();
					}
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(getViewId("xt_ticket_ll"), couponFragment);
					fragmentTransaction.commit();
                }
            }
        });
	}
	/**
	 * 加载对应pagefragment
	 * @param pageFlag 0-代金券 1-优惠券
	 */
	public  void showFragment(int pageFlag) {
		//隐藏输入法面板
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
		// This uses add, not replace, so each call stacks another new fragment over whatever the
		// container already holds. A pageFlag other than 0 or 1 commits an empty transaction.
		FragmentTransaction ft =fragmentManager.beginTransaction();
		switch (pageFlag) {
			case 0:
				ft.add(getViewId("xt_ticket_ll"),new VoucherListFragment());
				break;
			case 1:
				ft.add(getViewId("xt_ticket_ll"),new CouponListFragment());
				break;
		}
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId("xt_activity_ticket_list"));
		context = this;

		voucherTab = (RadioButton) findViewById(getViewId("xt_ticket_tab_voucher"));
		couponTab = (RadioButton) findViewById(getViewId("xt_ticket_tab_coupon"));
		tabGroup = (RadioGroup) findViewById(getViewId("xt_ticket_tab_group"));
        backLayout= (LinearLayout) findViewById(getViewId("ll_back"));
        titleView= (TextView) findViewById(getViewId("xt_tv_title"));

		// initViews must run after the lookups above because it dereferences titleView,
		// backLayout, voucherTab and tabGroup.
		initViews();
	}
}
