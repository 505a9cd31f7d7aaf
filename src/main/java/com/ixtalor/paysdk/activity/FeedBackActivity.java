/*
 * Shows the signed-in user's submitted feedback as a paged list with pull-to-refresh and
 * load-more, and passes a tapped item that has a reply to the host MessageActivity for its detail
 * view. Refresh calls loadFirstPage, which resets pageNum to 1, and load-more raises pageNum
 * before asking for that page. Both requests post to the same endpoint with this activity as the
 * callback, and onSuccess tells them apart by tag: a first-page reply replaces the adapter
 * contents and a load-more reply appends to them. The first page is requested in onCreate and
 * again in every onResume.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.FeedbackListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.FeedBackBean;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.view.spring.SimpleFooter;
import com.ixtalor.paysdk.view.spring.SimpleHeader;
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
 * Implements HttpCallback so it can be its own request callback, and Serializable so it can travel
 * as an intent extra; FeedBackDetActivity reads it from messageContext2.
 */
public class FeedBackActivity extends XTBaseActivity implements HttpCallback,Serializable {

    private ListView listView;

    /**
     * Pull-down runs loadFirstPage and pull-up runs loadMore.
     */
    SpringView.OnFreshListener refreshListener=new SpringView.OnFreshListener() {//刷新和加载更多
        @Override
        public void onLoadmore() {
            loadMore();
        }
        @Override
        public void onRefresh() {
            loadFirstPage();
        }
    };

    /**
     * Holds only the rows from the latest reply of either kind; rebuilt on every successful reply.
     */
    private List<FeedBackBean> feedbacks;

    private SpringView springView;

    FeedBackBean selectedFeedback;

    private FeedbackListAdapter adapter;

    /**
     * Page last requested. For example, with page 2 shown, load-more asks for 3; if that request
     * fails, onError sets it back to 2, so the next load-more asks for 3 again.
     */
    private int pageNum = 1;

    /**
     * Host page read from the msgContext extra; when it is null, taps on replied items do nothing.
     */
    private MessageActivity messageActivity;

    final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);

    public FrameLayout groupLayout;

    private void initViews() {
        groupLayout = (FrameLayout) findViewById(getViewId("frameLayout_feedback_group"));
        springView = (SpringView) findViewById(getViewId("xt_feedback_spring"));
        listView = (ListView) findViewById(getViewId("xt_feedback_list"));
        // SimpleHeader and SimpleFooter give the pull-down and pull-up indicators that the
        // listener's callbacks answer.
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(refreshListener);
        springView.setHeader(new SimpleHeader(this));
        springView.setFooter(new SimpleFooter(this));
        adapter = new FeedbackListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.error("FeedBackActivity","点击了第"+position+"个");
                if (feedbacks != null) {
                    // Reads the row from the adapter, which holds every loaded page, while
                    // feedbacks holds only the latest one.
                    selectedFeedback = (FeedBackBean) adapter.getItem(position);
                    // Status 0 means no reply yet, so a toast is shown instead of the detail.
                    if(selectedFeedback.getStatus() == 0){
                        ToastUtil.show(FeedBackActivity.this,"该问题暂无回复！");
                    }else{
                        if (messageActivity != null) {
                            messageActivity.showFeedBackDetail(selectedFeedback,FeedBackActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends only the token and the raised page number; a failed request rolls the number back in
     * onError.
     */
    private void loadMore() {
        pageNum = pageNum + 1;
        SessionModel account = SessionModel.getInstance();
        if (account == null || StringUtils.isEmptyOrNull(account.getToken())) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", account.getToken());
        params.put("page", pageNum + "");
        HttpHelper.post(ApiUrls.FEEDBACK_LIST, this, params, "getFeedBackLoadMore");

    }

    /**
     * Public because FeedBackDetActivity calls it when its back row is tapped. Besides the token,
     * the first page needs the sub-user uid; if either is missing a toast is shown and nothing is
     * sent.
     */
    public void loadFirstPage() {
        pageNum = 1;
        SessionModel account = SessionModel.getInstance();
        LoginSubUserModel subModel = LoginSubUserModel.getInstance();
        if (account == null || StringUtils.isEmptyOrNull(account.getToken())) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        // The first page also needs the sub-user uid, which goes as user_play.
        if (subModel == null || TextUtils.isEmpty(subModel.getSubUserUid())) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", account.getToken());
        params.put("page", pageNum + "");
        params.put("user_play", subModel.getSubUserUid());
        HttpHelper.post(ApiUrls.FEEDBACK_LIST, this, params, "getFeedBack");
    }

    /**
     * Ends the refresh or load animation first, for both tags.
     */
    @Override
    public void onSuccess(String result, String tag) {
        springView.onFinishFreshAndLoad();
        Logger.info("FeedBackActivity","FeedBack列表数据：" + result);
        if (tag.equals("getFeedBack")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (code == 1) {
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    int total = jsonData.optInt("total");
                    int readNum = jsonData.optInt("readTotal");

                    // A fresh list, so the adapter gets only this page's rows.
                    feedbacks = new ArrayList<FeedBackBean>();
                    JSONArray opinionList = jsonData.optJSONArray("opinionList");
                    if (opinionList != null && opinionList.length() > 0) {
                        for (int i = 0; i < opinionList.length(); i++) {
                            JSONObject obj = opinionList.optJSONObject(i);
                            FeedBackBean feedbackBean = new FeedBackBean();
                            // The opt getters give 0 or an empty string for missing keys.
                            feedbackBean.setId(obj.optInt("id"));
                            feedbackBean.setMessage(obj.optString("message"));
                            feedbackBean.setStatus(obj.optInt("status"));
                            feedbackBean.setCreateTime(obj.optString("createtime"));
                            feedbackBean.setIsRead(obj.optInt("is_read"));
                            feedbacks.add(feedbackBean);
                        }
                        // setItems replaces the adapter contents, with no rows on an empty page.
                        adapter.setItems(feedbacks);
                    }else{
                        // An empty first page still clears the adapter, so rows from an earlier
                        // load disappear.
                        adapter.setItems(feedbacks);
                        ToastUtil.show(FeedBackActivity.this,"什么也没问~");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (tag.equals("getFeedBackLoadMore")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (code == 1) {
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    int total = jsonData.optInt("total");
                    int readNum = jsonData.optInt("readTotal");
                    feedbacks = new ArrayList<FeedBackBean>();
                    JSONArray opinionList = jsonData.optJSONArray("opinionList");
                    if (opinionList != null && opinionList.length() > 0) {
                        for (int i = 0; i < opinionList.length(); i++) {
                            JSONObject obj = opinionList.optJSONObject(i);
                            FeedBackBean feedbackBean = new FeedBackBean();
                            feedbackBean.setId(obj.optInt("id"));
                            feedbackBean.setMessage(obj.optString("message"));
                            feedbackBean.setStatus(obj.optInt("status"));
                            feedbackBean.setCreateTime(obj.optString("createtime"));
                            feedbackBean.setIsRead(obj.optInt("is_read"));
                            feedbacks.add(feedbackBean);
                        }
                        // Appends after the rows already shown, keeping earlier pages.
                        adapter.addItems(feedbacks);
                    }else {
                        // An empty page leaves the adapter as it is.
                        ToastUtil.show(FeedBackActivity.this,"没有更多了~");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {

    }

    /**
     * Stops the spring animation and, for a failed load-more, undoes the page increment so the
     * same page is asked for again.
     */
    @Override
    public void onError(String ex, String tag) {
        springView.onFinishFreshAndLoad();
        if (tag.equals("getFeedBackLoadMore")) {
            pageNum = pageNum - 1;
        }
        ToastUtil.show(FeedBackActivity.this, "网络异常");
    }

    /**
     * initViews runs before loadFirstPage because onSuccess and onError use springView and
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_feedback"));
        localActivityManager.dispatchCreate(savedInstanceState);
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("msgContext");
        initViews();
        loadFirstPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error("FeedBackActivity","onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.error("FeedBackActivity","onPause");
    }

    /**
     * Because onResume also follows onCreate, the first page is requested twice when the screen
     * opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFirstPage();
        Logger.error("FeedBackActivity","onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.error("FeedBackActivity","onStop");
    }

    /**
     * Hands the embedded-page manager to the XTBaseActivity hook.
     */
    @Override
    protected LocalActivityManager embeddedPages() {
        return localActivityManager;
    }
}
