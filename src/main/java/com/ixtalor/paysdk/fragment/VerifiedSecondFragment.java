/*
 * Shows the name and ID number that VerifiedActivity holds, with the ID number passed through
 * AppUtils.maskString before it is displayed. The values are read once, when the view is created.
 */
package com.ixtalor.paysdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.VerifiedActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.StringUtils;

/**
 * 实名认证第二页
 */
public class VerifiedSecondFragment extends BaseFragment {

    private TextView realNameView;
    private TextView idCardView;
    private String idCard="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_verified_two"), container, false);
        realNameView = (TextView) view.findViewById(getViewId("xt_tv_verified_real_name"));
        idCardView = (TextView) view.findViewById(getViewId("xt_tv_verified_id_card"));
        VerifiedActivity activity = (VerifiedActivity) getActivity();
        // VerifiedFirstFragment stores these values on the activity when its request succeeds.
        String realName = activity.getRealName();
        String card = activity.getIdCard();
        // Only a non-empty number goes through maskString, with 5 and 2 as its counts. Otherwise
        // idCard keeps its initial "" and the view shows nothing.
        if (!StringUtils.isEmptyOrNull(card)){
            idCard = AppUtils.maskString(card, 5, 2);
        }
        realNameView.setText(realName);
        idCardView.setText(idCard);
        return view;
    }
}
