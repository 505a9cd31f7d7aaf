/*
 * A message center with notice, activity and feedback tabs. Each tab is an embedded list page that
 * this activity's own local activity manager starts into the list frame. A second frame, kept
 * above the list, holds at most one detail page at a time. The public show…Detail methods pass a
 * bean, plus the list page it came from, to a new detail page in that frame, and hideDetail
 * empties and hides the frame again. On creation the activity checks the notice tab and sends
 * three unread-count requests, and their replies relabel the tabs.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.FeedBackBean;
import com.ixtalor.paysdk.model.PcenterActiveBean;
import com.ixtalor.paysdk.model.PcenterNoticeBean;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 消息页：公告、活动、我的反馈三个列表，详情盖在列表之上。
 * Serializable 只为作为 extra（msgContext / messageContext）交给内嵌的页面。
 */
public class MessageActivity extends XTBaseActivity implements Serializable {
    private static final String TAG = "MessageActivity";
    private FrameLayout listContainer;
    private FrameLayout detailContainer;
    private RadioGroup tabGroup;
    private RadioButton noticeTab, activeTab, feedbackTab;
    /**
     * True puts the manager in single mode, which keeps at most one embedded page resumed.
     * Starting a detail page therefore pauses the list page below it.
     */
    final LocalActivityManager activityManager = new LocalActivityManager(this, true);

    private void initViews() {
        listContainer = (FrameLayout) findViewById(getViewId("xt_fl_message"));
        detailContainer = (FrameLayout) findViewById(getViewId("xt_fl_message_detail"));
        tabGroup = (RadioGroup) findViewById(getViewId("xt_rg_message"));
        noticeTab = (RadioButton) findViewById(getViewId("xt_rb_notice"));
        activeTab = (RadioButton) findViewById(getViewId("xt_rb_active"));
        feedbackTab = (RadioButton) findViewById(getViewId("xt_rb_feedback"));
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == getViewId("xt_rb_notice")) {
                    showList(NoticeActivity.class);
                } else if (checkedId == getViewId("xt_rb_active")) {
                    showList(ActiveActivity.class);
                } else if (checkedId == getViewId("xt_rb_feedback")) {
                    showList(FeedBackActivity.class);
                }
            }
        });
    }

    private void showList(Class<?> page) {
        // Switching tabs first closes any open detail page, so it does not cover the new list.
        hideDetail();
        listContainer.removeAllViews();
        Intent intent = new Intent(this, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Hands this activity to the list page as a Serializable extra under the msgContext key.
        intent.putExtra("msgContext", this);
        listContainer.addView(activityManager.startActivity(page.getSimpleName(), intent).getDecorView());
    }

    /**
     * Gives the new detail page this activity, the list page that asked for it, and the bean under
     * beanKey. Making the frame clickable lets it take touches that would otherwise fall through
     * to the list beneath.
     */
    private void showDetail(Class<?> page, Serializable listPage, String beanKey, Serializable bean) {
        detailContainer.removeAllViews();
        Intent intent = new Intent(this, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("messageContext", this);
        intent.putExtra("messageContext2", listPage);
        intent.putExtra(beanKey, bean);
        // Each detail type is registered under its own class-name key, so the three detail kinds
        // never share a record.
        detailContainer.addView(activityManager.startActivity(page.getSimpleName(), intent).getDecorView());
        detailContainer.setVisibility(View.VISIBLE);
        detailContainer.setClickable(true);
    }

    public void showNoticeDetail(PcenterNoticeBean notice, NoticeActivity noticeActivity) {
        // The notice bean travels under noticeBean. The activity and feedback details below use
        // activeBean and feedbackBean.
        showDetail(NoticeDetActivity.class, noticeActivity, "noticeBean", notice);
    }

    public void showActiveDetail(PcenterActiveBean active, ActiveActivity activeActivity) {
        showDetail(ActiveDetActivity.class, activeActivity, "activeBean", active);
    }

    public void showFeedBackDetail(FeedBackBean feedback, FeedBackActivity feedBackActivity) {
        showDetail(FeedBackDetActivity.class, feedBackActivity, "feedbackBean", feedback);
    }

    /**
     * GONE frees the frame's space, and turning off clickable lets touches reach the list again.
     */
    public void hideDetail() {
        detailContainer.removeAllViews();
        detailContainer.setVisibility(View.GONE);
        detailContainer.setClickable(false);
    }

    /**
     * 未读数 = 列表回复中的 total - readTotal，显示在各页签上
     */
    public void refreshUnreadCounts() {
        // Nothing is requested unless a session token and a sub-user uid are both present, so the
        // tab labels stay as they are until login.
        SessionModel session = SessionModel.getInstance();
        String subUser = LoginSubUserModel.getInstance().getSubUserUid();
        if (StringUtils.isEmptyOrNull(session.getToken()) || StringUtils.isEmptyOrNull(subUser)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", session.getToken());
        // Only page 1 is requested, because the counts come from the reply's totals, not from its
        // items.
        params.put("page", "1");
        params.put("user_play", subUser);
        // Each request gets its own copy of the map, so the three never share one map. The tag
        // tells the shared callback which tab a reply belongs to.
        HttpHelper.post(ApiUrls.NOTICE_LIST, countCallback, new HashMap<>(params), "countNotice");
        HttpHelper.post(ApiUrls.SYS_ACTIVITY_LIST, countCallback, new HashMap<>(params), "countActive");
        HttpHelper.post(ApiUrls.FEEDBACK_LIST, countCallback, new HashMap<>(params), "countFeedback");
    }

    HttpCallback countCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            try {
                JSONObject json = new JSONObject(result);
                // A reply whose code is not 1 leaves the label unchanged.
                if (json.optInt("code") != 1) {
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // For example, a total of 12 and a readTotal of 9 give 3 unread. A missing key
                // counts as 0.
                int unread = data.optInt("total") - data.optInt("readTotal");
                // The tag, not the URL, decides which tab is relabelled, and a tag that matches
                // none of the three changes nothing.
                if (tag.equals("countNotice")) {
                    noticeTab.setText(label("公告", unread));
                } else if (tag.equals("countActive")) {
                    activeTab.setText(label("活动", unread));
                } else if (tag.equals("countFeedback")) {
                    feedbackTab.setText(label("我的反馈", unread));
                }
            } catch (JSONException e) {
                // Only the tag is logged. The raw reply and the exception detail are dropped.
                Logger.error(TAG, tag + " 数据解析异常");
            }
        }

        // A cancelled count request leaves the tab labels as they were.
        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
        }

        @Override
        public void onError(String result, String tag) {
            Logger.info(TAG, tag + "--->onError:  " + result);
        }
    };

    /**
     * The count is shown only when it is positive. For example, 3 gives 公告(3), while 0, or a
     * negative value such as readTotal 5 against total 4, gives the bare name.
     */
    private static String label(String name, int unread) {
        return unread > 0 ? name + "(" + unread + ")" : name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_message"));
        // The manager has to receive the create call before the notice tab check below starts the
        // first embedded page.
        activityManager.dispatchCreate(savedInstanceState);
        initViews();
        // RadioGroup.check() reports the change twice, which would start the notice list twice
        noticeTab.setChecked(true);
        // This runs once per creation and is not repeated on resume. Because it is public, it can
        // be triggered again from outside.
        refreshUnreadCounts();
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        return activityManager;
    }
}
