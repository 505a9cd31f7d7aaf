/*
 * Takes a real name and an ID number, checks them locally with AppUtils, and posts them with the
 * session token to the verification endpoint. Text watchers keep trimmed copies of both inputs in
 * fields, and the click handler validates and sends those copies. On a success reply, the callback
 * stores the values on the hosting VerifiedActivity and then calls showFragment(1).
 * VerifiedSecondFragment later reads the values back through that activity's getters. Code 1001
 * goes to ExitDialog, and any other code shows the server message.
 */
package com.ixtalor.paysdk.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.VerifiedActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AccountManager;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 实名认证第一页
 */
public class VerifiedFirstFragment extends BaseFragment {

    private EditText realNameInput;
    private EditText idCardInput;
    private TextView nextButton;

    /**
     * These are trimmed copies of the two inputs, so leading or trailing spaces never reach the
     * checks or the request.
     */
    private String realName;
    private String idCard;



    /**
     * The callback is shared by the requests posted here and tells them apart by tag. Only
     * "verified" is handled; cancel and error just log.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("VerifiedFirstFragment", tag + ":请求成功:" + result);
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }
            if (tag.equals("verified")) {
                try {
                    // A body that is not JSON lands in the catch below, and the user sees no
                    // toast.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("code");
                    if (code == 1) {

                        // Store the trimmed values on the activity before showFragment(1) so the
                        // next page can read them. Clear the inputs only afterwards, because
                        // clearing fires the watchers and resets realName and idCard to "".
                        VerifiedActivity activity = (VerifiedActivity) getActivity();
                        activity.setRealName(realName);
                        activity.setIdCard(idCard);
                        activity.showFragment(1);
                        ToastUtil.show(getActivity(), "认证成功");
                        activity.account.onRequestFinished();
                        realNameInput.setText("");
                        idCardInput.setText("");
                        AccountManager.getInstance().getListener().onAction();

                    } else {
                        String msg = jsonObject.optString("msg");
                        if (code == 1001) {
                            // Code 1001 is handed to ExitDialog with the server message, in place
                            // of the failure toast.
                            ExitDialog.getInstance().handleResponseCode(getActivity(), code, msg);
                        } else {
                            // For any other code, show the server message, tell the host the
                            // request is over, and clear both inputs. The watchers then empty the
                            // fields as well.
                            VerifiedActivity activity = (VerifiedActivity) getActivity();
                            ToastUtil.show(getActivity(), "认证失败:" + msg);
                            activity.account.onRequestFinished();
                            realNameInput.setText("");
                            idCardInput.setText("");

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("VerifiedFirstFragment", "onCancelled:");
        }

        @Override
        public void onError(String ex, String tag) {
            Logger.info("VerifiedFirstFragment", tag + "--->onFailure:  " + ex);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(getLayoutRes("xt_fragment_verified_first"),container,false);
        realNameInput = (EditText) view.findViewById(getViewId("xt_et_real_name"));
        idCardInput = (EditText) view.findViewById(getViewId("xt_et_id_card"));
        nextButton = (TextView) view.findViewById(getViewId("xt_tv_next"));
        // Seed the fields from the freshly inflated inputs so a click before any typing checks the
        // current text.
        realName = realNameInput.getText().toString().trim();
        idCard = idCardInput.getText().toString().trim();

        realNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                realName = realNameInput.getText().toString().trim();
            }
        });

        idCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                idCard = idCardInput.getText().toString().trim();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks stop at the first failure, each with its own toast: name present,
                // name accepted by isValidChineseName, ID present, ID accepted by isValidIdCard.
                // Because the fields are trimmed, an input of only spaces counts as empty here.
                if ("".equals(realName)){
                    ToastUtil.show(getActivity(), "请输入真实姓名");
                    return;
                }
                if (!AppUtils.isValidChineseName(realName)){
                    ToastUtil.show(getActivity(), "请输入正确真实姓名");
                    return;
                }
                if ("".equals(idCard)){
                    ToastUtil.show(getActivity(), "请输入证件号码");
                    return;
                }
                if (!AppUtils.isValidIdCard(idCard)){
                    ToastUtil.show(getActivity(), "请输入正确的证件号码");
                    return;
                }
                SessionModel sessionModel = SessionModel.getInstance();
                // Without a session token, nothing is sent and no message is shown.
                if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("realname",realName);
                    params.put("idcard",idCard);
                    params.put("token",sessionModel.getToken());
                    // The tag "verified" is the only one the callback acts on.
                    HttpHelper.post(ApiUrls.VERIFIED_URL, callback, params, "verified");
                }
            }
        });
        return view;
    }
}
