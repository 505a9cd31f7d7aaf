/*
 * Shows one feedback item and the reply to it. onCreate reads the host MessageActivity, the
 * FeedBackActivity list page and the chosen FeedBackBean from intent extras, wires the back row,
 * then requests that item's detail by its id. onSuccess handles the reply under its tag and fills
 * four text views with the message, the reply and their two times. Tapping back asks the host to
 * hide this page and refresh its unread counts, then reloads the first page of the list.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.FeedBackBean;
import com.ixtalor.paysdk.model.FeedBackDetBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Implements HttpCallback so it serves as the callback for its own detail request.
 */
public class FeedBackDetActivity extends XTBaseActivity implements HttpCallback {

    private LinearLayout backLayout;

    private TextView messageText, timeText, replyText, replyTimeText;

    /**
     * Read from the messageContext extra; when it is null the back row does nothing.
     */
    private MessageActivity messageActivity;

    /**
     * List page read from the messageContext2 extra, reloaded when the back row is tapped.
     */
    private FeedBackActivity feedbackActivity;

    private FeedBackBean feedbackBean;

    private void initViews() {
        backLayout = (LinearLayout) findViewById(getViewId("xt_feedback_det_ll_back"));
        messageText = (TextView) findViewById(getViewId("xt_feedback_det_tv_message"));
        replyText = (TextView) findViewById(getViewId("xt_feedback_det_tv_replymessage"));
        timeText = (TextView) findViewById(getViewId("xt_feedback_det_tv_createtime"));
        replyTimeText = (TextView) findViewById(getViewId("xt_feedback_det_tv_replycreatetime"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step of going back depends on the host. The list reload runs only when
                // both the host and the list page are present.
                if (messageActivity != null) {
                    messageActivity.hideDetail();
                    messageActivity.refreshUnreadCounts();
                    if (feedbackActivity != null) {
                        feedbackActivity.loadFirstPage();
                    }
                }
            }
        });
    }

    private void initData() {
    }

    /**
     * Sends nothing without a bean or a token. The bean's id goes as opinion_id, so an id of 42 is
     * sent as the string 42.
     */
    private void loadDetail() {
        if (feedbackBean != null) {
            SessionModel account = SessionModel.getInstance();
            if (account == null || StringUtils.isEmptyOrNull(account.getToken())) {
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", account.getToken());
            params.put("opinion_id", feedbackBean.getId() + "");
            HttpHelper.post(ApiUrls.FEEDBACK_DETAIL, this, params, "getFeedBackDet");
        }
    }



    @Override
    public void onSuccess(String result, String tag) {
        Logger.error("FeedBackDetActivity","反馈回复详情数据：" + result);
        if (tag.equals("getFeedBackDet")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String mag = jsonObject.optString("mag");
                // Only a code of 1 changes the text views; any other code leaves them as the
                // layout set them.
                if (code == 1) {
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    JSONObject opinionObj = jsonData.optJSONObject("opinion");
                    // The opt getters give an empty string for a missing key, so a missing reply
                    // shows as blank text.
                    FeedBackDetBean bean = new FeedBackDetBean();
                    bean.setMessage(opinionObj.optString("message"));
                    bean.setReplyMessage(opinionObj.optString("replymessage"));
                    bean.setCreateTime(opinionObj.optString("createtime"));
                    bean.setReplyCreateTime(opinionObj.optString("replycreatetime"));
                    messageText.setText(bean.getMessage());
                    replyText.setText(bean.getReplyMessage());
                    timeText.setText(bean.getCreateTime());
                    replyTimeText.setText(bean.getReplyCreateTime());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {

    }

    @Override
    public void onError(String ex, String tag) {

    }

    /**
     * initViews runs before loadDetail so the text views exist when the reply fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_feedback_det"));
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("messageContext");
        feedbackActivity = (FeedBackActivity) getIntent().getSerializableExtra("messageContext2");
        feedbackBean = (FeedBackBean) getIntent().getSerializableExtra("feedbackBean");
        initViews();
        initData();
        loadDetail();
    }
}
