/*
 * ActivityGroup whose only work is to inflate the "xt_floating_menu" layout, looked up by name
 * through ResourceUtil.
 */
package com.ixtalor.paysdk.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.ixtalor.paysdk.util.ResourceUtil;

public class MyActivityGroup extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(this, "xt_floating_menu"));
	}

}
