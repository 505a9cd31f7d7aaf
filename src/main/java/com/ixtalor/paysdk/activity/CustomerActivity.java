/*
 * Builds the customer-service screen: a list of question categories fetched from the server, and
 * two rows that open an online-service dialog and a feedback dialog. onCreate sets the layout,
 * passes the saved state to the embedded-page manager, then runs initViews, bindListeners and
 * loadQuestionTypes in that order, because the listeners and the reply handler use the views and
 * adapter that initViews creates. Feedback submission and the category request both post through
 * HttpHelper to the one shared callback field, which tells the two replies apart by their tag
 * string. Tapping a category runs QuestionInfoListActivity inside this activity's own frame layout
 * and makes that frame visible.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.QuestionTypeAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.listener.FeedbackCallback;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.dialog.CustomerDialog;
import com.ixtalor.paysdk.dialog.FeedbackDialog;
import com.ixtalor.paysdk.model.NamedItemBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.view.spring.SpringView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 客服中心页面
 */
public class CustomerActivity extends XTBaseActivity implements Serializable {


    /**
     * Log tag used by the shared callback's log lines.
     */
    private static String TAG = "CustomerActivity";

    /**
     * Dialog from the most recent tap on the online-service row; replaced on every tap.
     */
    private CustomerDialog customerDialog;

    /**
     * Dialog from the most recent tap on the feedback row; its cancel button dismisses it, and so
     * does the callback once the server accepts a submission with code 1.
     */
    private FeedbackDialog feedbackDialog;


    //在线客服和消息反馈
    private LinearLayout customerLayout, feedbackLayout;


    //常见问题分类
    private ListView listView;

    private SpringView springView;

    /**
     * Attached empty in initViews and filled only when a category reply arrives.
     */
    private QuestionTypeAdapter questionAdapter;

    /**
     * Categories from the latest successful reply; null until then, which the item click handler
     * checks before indexing into it by position.
     */
    private List<NamedItemBean> questionTypes;

    /**
     * Hosts the decor view of the embedded category page; emptied and refilled on each category
     * tap, and shown or hidden through showGroup and hideGroup.
     */
    private FrameLayout groupLayout;

    /**
     * Runs embedded activities inside this one; with single mode set to true only one of them is
     * resumed at a time. dispatchCreate must reach it in onCreate before any startActivity call.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);


    /**
     * Finds each view by resource name through getViewId.
     */
    private void initViews() {
        groupLayout = (FrameLayout) findViewById(getViewId("xt_frameLayout_customer_group"));
        springView = (SpringView) findViewById(getViewId("xt_question_spring_view"));
        listView = (ListView) findViewById(getViewId("xt_question_list_view"));
        customerLayout = (LinearLayout) findViewById(getViewId("xt_ll_customer"));
        feedbackLayout = (LinearLayout) findViewById(getViewId("xt_ll_feedback"));
        questionAdapter = new QuestionTypeAdapter(this);
        listView.setAdapter(questionAdapter);
    }

    private void bindListeners() {
        customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerDialog = new CustomerDialog.Builder().show(CustomerActivity.this, getFragmentManager());
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback dialog gets two handlers: cancel closes it, and a submission is
                // checked and then posted.
                feedbackDialog = new FeedbackDialog.Builder()
                        .setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (feedbackDialog != null) {
                                    feedbackDialog.dismiss();
                                }
                            }
                        })
                        .setFeedbackListener(new FeedbackCallback() {
                            @Override
                            public void onFeedback(String feedback) {
                                // Empty or null text shows a toast and sends nothing, leaving the
                                // dialog open for another try.
                                if (StringUtils.isEmptyOrNull(feedback)) {
                                    ToastUtil.show(CustomerActivity.this, "请输想反馈的问题");
                                    return;
                                }

                                // Without a session token, a toast asks the user to log in and no
                                // request is made.
                                String token = SessionModel.getInstance().getToken();
                                if (StringUtils.isEmptyOrNull(token)) {
                                    ToastUtil.show(CustomerActivity.this, "请先登录");
                                    return;
                                }

                                Map<String, String> params = new HashMap<>();
                                params.put("token", token);
                                params.put("message", feedback);

                                // The reply comes back to callback under the tag subOpinion.
                                HttpHelper.post(ApiUrls.SUB_OPINION, callback, params, "subOpinion");
                            }
                        })
                        .show(CustomerActivity.this, getFragmentManager());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps before the first category reply do nothing; afterwards position indexes the
                // same list that was handed to the adapter.
                if (questionTypes != null) {
                    NamedItemBean bean = questionTypes.get(position);
                    // Clears the previous category page's view so only one embedded page is shown
                    // at a time.
                    groupLayout.removeAllViews();
                    Intent intent = new Intent(CustomerActivity.this, QuestionInfoListActivity.class);
                    // Reusing the id QuestionInfoListActivity with FLAG_ACTIVITY_CLEAR_TOP makes
                    // LocalActivityManager finish any page already running under that id and start
                    // a new one, so each tap shows the newly chosen category.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // CustomerActivity implements Serializable so it can travel as this extra.
                    intent.putExtra("customerContext", CustomerActivity.this);
                    intent.putExtra("typeBean", bean);
                    groupLayout.addView(localActivityManager.startActivity("QuestionInfoListActivity", intent).getDecorView());
                    showGroup();
                }
            }
        });
    }

    /**
     * Requires a session token; without one it shows a toast and sends nothing.
     */
    private void loadQuestionTypes() {
        String token = SessionModel.getInstance().getToken();
        if (StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        HttpHelper.post(ApiUrls.QUESTION_TYPE, callback, params, "getQuestionType");
    }

    /**
     * Shared by both requests; each handler branch checks the tag given to HttpHelper.post.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            Logger.infoLong(TAG, "网络返回数据：" + result);
            if (tag.equals("subOpinion")) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("code");
                    String msg = object.optString("msg");
                    // A code of 1 closes the feedback dialog and confirms; any other code shows
                    // the server's msg text.
                    if (code == 1) {
                        if (feedbackDialog != null) {
                            feedbackDialog.dismiss();
                        }
                        ToastUtil.show(CustomerActivity.this, "反馈成功");
                    } else {
                        ToastUtil.show(CustomerActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "数据解析异常:" + e.getMessage());
                }
            }
            if (tag.equals("getQuestionType")) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("code");
                    if (code == 1) {
                        JSONObject dataObject = object.optJSONObject("data");
                        JSONArray typeList = dataObject.optJSONArray("typeList");
                        // A missing or empty typeList leaves the previous categories and adapter
                        // rows unchanged. A list of three objects yields three beans in the same
                        // order.
                        if (typeList != null && typeList.length() > 0) {
                            questionTypes = new ArrayList<>();
                            for (int i = 0; i < typeList.length(); i++) {
                                JSONObject indexObj = typeList.optJSONObject(i);
                                // The opt getters return 0 or an empty string for a missing key.
                                int typeId = indexObj.optInt("id");
                                String typeName = indexObj.optString("typename");
                                String typeIcon = indexObj.optString("icon");
                                NamedItemBean bean = new NamedItemBean();
                                bean.setId(typeId);
                                bean.setName(typeName);
                                bean.setIcon(typeIcon);
                                questionTypes.add(bean);
                            }
                            // The adapter and questionTypes then share one list, which keeps click
                            // positions aligned with rows.
                            questionAdapter.setItems(questionTypes);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "数据解析异常:" + e.getMessage());
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            // Logs the tag and shows a fixed toast, whichever request was cancelled.
            Logger.infoLong(TAG, tag + "请求取消");
            ToastUtil.show(CustomerActivity.this, "反馈已取消");
        }

        @Override
        public void onError(String ex, String tag) {
            // Logs the tag with the error text and shows a fixed toast for either request.
            Logger.infoLong(TAG, tag + "：" + ex);
            ToastUtil.show(CustomerActivity.this, "反馈失败，请重试");
        }

    };

    /**
     * Making the frame clickable lets it consume taps itself.
     */
    public void showGroup() {
        if (groupLayout != null) {
            groupLayout.setVisibility(View.VISIBLE);
            groupLayout.setClickable(true);
        }
    }

    /**
     * INVISIBLE keeps the frame's layout space, unlike GONE, and turning clickable off stops it
     * from consuming taps.
     */
    public void hideGroup() {
        if (groupLayout != null) {
            groupLayout.setVisibility(View.INVISIBLE);
            groupLayout.setClickable(false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_customer"));
        localActivityManager.dispatchCreate(savedInstanceState);
        initViews();
        bindListeners();
        loadQuestionTypes();
    }

    /**
     * Hands the embedded-page manager to the XTBaseActivity hook.
     */
    @Override
    protected LocalActivityManager embeddedPages() {
        return localActivityManager;
    }
}
