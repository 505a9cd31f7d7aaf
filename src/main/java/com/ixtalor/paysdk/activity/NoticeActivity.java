/*
 * Lists notices, with pull-to-refresh and load-more through a SpringView. loadNotices resets page
 * to 1 and asks for the first page; loadMore increments page and asks for the next one. Both post
 * to the same notice-list endpoint with this activity as the HttpCallback. onSuccess tells the two
 * replies apart by tag: the first page replaces the adapter's items and later pages are appended.
 * onError undoes the page step for a failed load-more. Tapping an item hands the notice to the
 * MessageActivity from the intent extras, which shows the detail.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.NoticeListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.PcenterNoticeBean;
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
 * 公告列表页面
 */
public class NoticeActivity extends XTBaseActivity implements HttpCallback,Serializable {

    /**
     * Taken from the "msgContext" extra; when it is null, item taps do nothing.
     */
    private MessageActivity messageActivity; // 父级

    // 列表视图
    private ListView noticeList;
    private SpringView springView;
    private NoticeListAdapter noticeAdapter;

    // 公告组
    public FrameLayout noticeGroup;

    /**
     * 1-based page number sent with each request. loadNotices sets it to 1, loadMore adds 1 before
     * sending, and onError subtracts 1 after a failed load-more.
     */
    private int page = 1;

    // 公告列表
    private List<PcenterNoticeBean> notices;

    /**
     * The last tapped notice, set just before it is passed to messageActivity.
     */
    PcenterNoticeBean selectedNotice;   // 选中的公告


    /**
     * Created with this activity as parent and single mode on. onCreate feeds it the saved state,
     * and embeddedPages returns it.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);

    /**
     * Pulling down reloads from page 1; pulling up asks for the next page.
     */
    SpringView.OnFreshListener freshListener = new SpringView.OnFreshListener(){

            @Override public void onRefresh() {

                    loadNotices();  // 加载公告列表
            }

        @Override public void onLoadmore() {
            loadMore(); // 加载更多
        }
    };


    private void initViews() {
        noticeGroup = (FrameLayout) findViewById(getIdByName("frameLayout_notice_group")); // 公告组
        springView = (SpringView) findViewById(getIdByName("xt_notice_spring"));
        noticeList = (ListView) findViewById(getIdByName("xt_notice_list"));  // 公告列表

        // 设置样式为 跟随
        springView.setType(SpringView.Type.FOLLOW);
        // 设置刷新和加载更多事件
        springView.setListener(freshListener);
        // 设置刷新时头部样式
        springView.setHeader(new SimpleHeader(this));
        // 设置刷新时尾部样式
        springView.setFooter(new SimpleFooter(this));

        // 列表
        noticeAdapter = new NoticeListAdapter(NoticeActivity.this);
        // The adapter starts empty; onSuccess fills it.
        noticeList.setAdapter(noticeAdapter);

        // 列表点击事件
        noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Logger.error("NoticeActivity", "点击了第" + position +"个");

                // notices转对象---------------
                if (notices != null) {
                    // Reads from the adapter, whose items include pages appended by load-more. The
                    // notices field only blocks taps until the first successful reply has arrived.
                    selectedNotice = (PcenterNoticeBean) noticeAdapter.getItem(position);

                     // 通知父级显示公告详情界面
                    if (messageActivity != null) {
                        messageActivity.showNoticeDetail(selectedNotice, NoticeActivity.this);
                    }


                }
            }
        });




    }



    /**
     * 加载更多公告
     */
    private void loadMore() {
        // Moves to the next page; onError steps back if this request fails.
        page++;

        // 判断是否已经登录
        SessionModel sessionModel = SessionModel.getInstance();
        // Load-more needs only a token. Unlike loadNotices, it does not require or send the
        // sub-user uid.
        if (sessionModel == null || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            ToastUtil.show(NoticeActivity.this, "请先登录");
            return;
        }




        Map map = new HashMap();
        map.put("token", sessionModel.getToken());
        // Sent as a decimal string; for example, page 3 becomes "3".
        map.put("page", page + "");
        HttpHelper.post(ApiUrls.NOTICE_LIST, this, map, "getNoticeListLoadMore");
    }



    /**
     * 加载公告列表
     */
    public void loadNotices() {

        // Restarting at page 1 means the reply replaces the adapter's items instead of adding to
        // them.
        page = 1;

        // 判断是否已经登录
        SessionModel sessionModel = SessionModel.getInstance();
        LoginSubUserModel loginSubUserModel = LoginSubUserModel.getInstance();
        // Both a session token and a sub-user uid are required. Otherwise a toast is shown
        // and no request is sent.
        if (sessionModel == null || StringUtils.isEmptyOrNull(sessionModel.getToken()) || loginSubUserModel == null
                || TextUtils.isEmpty(loginSubUserModel.getSubUserUid())) {
            ToastUtil.show(NoticeActivity.this, "请先登录");
            return;
        }





        Map map = new HashMap();
        map.put("token", sessionModel.getToken());
        map.put("page", page + "");
        // Only the first-page request sends the sub-user uid.
        map.put("user_play", loginSubUserModel.getSubUserUid()); // 小号 uid

        // The "getNoticeList" tag sends the reply to the branch that replaces the list.
        HttpHelper.post(ApiUrls.NOTICE_LIST, this, map, "getNoticeList");

    }






    // HttpCallback -----------------------------------------------

    @Override
    public void onSuccess(String result, String tag) {

        // 关闭下啦加载动画
        springView.onFinishFreshAndLoad();

        Logger.info("NoticeActivity", "公告列表数据：" + result);

        // The two tag checks are independent ifs, but a reply carries only one tag, so at most one
        // branch runs.
        if (tag.equals("getNoticeList")) {   // 拿到公告列表数据

            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply without code 1 changes nothing; the animation above has already stopped.
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (code == 1) {

                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    int total = dataObject.optInt("total");
                    int readTotal = dataObject.optInt("readTotal");

                    // A new list for each reply, so the field holds only this reply's items.
                    notices = new ArrayList<>();

                    JSONArray articleList = dataObject.optJSONArray("articleList");
                    // When the first page is empty, the adapter is emptied too and a toast appears.
                    if (articleList != null && articleList.length() > 0) {
                        // Each article becomes a bean. optInt fills missing numbers with 0, so a
                        // missing "is_read" reads as 0.
                        for (int i = 0; i < articleList.length(); i++) {
                            JSONObject articleObject = articleList.optJSONObject(i);

                            PcenterNoticeBean pcenterNoticeBean = new PcenterNoticeBean();

                             pcenterNoticeBean.setId(articleObject.optInt("id"));
                             pcenterNoticeBean.setTitle(articleObject.optString("title"));
                             pcenterNoticeBean.setDescription(articleObject.optString("description"));

                             pcenterNoticeBean.setType(articleObject.optInt("type"));
                             pcenterNoticeBean.setIsRead(articleObject.optInt("is_read"));
                             pcenterNoticeBean.setCreateTime(articleObject.optString("createtime"));

                            notices.add(pcenterNoticeBean);
                        }

                        // Replaces whatever the adapter showed with this first page.
                        noticeAdapter.setItems(notices);

                    } else {
                        noticeAdapter.setItems(notices);
                        ToastUtil.show(NoticeActivity.this, "暂无公告~");
                    }


                }
            } catch (JSONException  e) {
                e.printStackTrace();
            }

        }

        if (tag.equals("getNoticeListLoadMore")) { // 拿到加载更多公告列表数据
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");

                if (code == 1) {

                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    int total = dataObject.optInt("total");
                    int readTotal = dataObject.optInt("readTotal");

                    // On load-more, notices holds only the new page, while the adapter keeps the
                    // earlier ones. For example, a first page of 10 and a second of 10 leave 20
                    // rows in the adapter and 10 in notices.
                    notices = new ArrayList<>();

                    JSONArray articleList = dataObject.optJSONArray("articleList");
                    // An empty page leaves the adapter unchanged and shows an end-of-list toast.
                    if (articleList != null && articleList.length() > 0) {
                        for (int i = 0; i < articleList.length(); i++) {
                            JSONObject articleObject = articleList.optJSONObject(i);

                            PcenterNoticeBean pcenterNoticeBean = new PcenterNoticeBean();

                            pcenterNoticeBean.setId(articleObject.optInt("id"));
                            pcenterNoticeBean.setTitle(articleObject.optString("title"));
                            pcenterNoticeBean.setDescription(articleObject.optString("description"));

                            pcenterNoticeBean.setType(articleObject.optInt("type"));
                            pcenterNoticeBean.setIsRead(articleObject.optInt("is_read"));
                            pcenterNoticeBean.setCreateTime(articleObject.optString("createtime"));

                            notices.add(pcenterNoticeBean);
                        }

                        // addItems appends after the rows already shown.
                        noticeAdapter.addItems(notices);

                    } else {
                        ToastUtil.show(NoticeActivity.this, "已经到底了~");
                    }


                }
            } catch (JSONException  e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancellations get no handling here.
     */
    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {

    }

    /**
     * Every error stops the animation. Only a failed load-more rolls page back, so if page 3
     * fails, page returns to 2 and the next pull-up asks for 3 again.
     */
    @Override
    public void onError(String result, String tag) {
        springView.onFinishFreshAndLoad();
        if (tag.equals("getNoticeListLoadMore")) {
            page--;
        }
        ToastUtil.show(NoticeActivity.this, "网络异常");
    }




    // 生命周期 ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_notice"));

        // 创建包含子界面的容器activityGroup，动态添加子界面
        localActivityManager.dispatchCreate(savedInstanceState);

        // 父级
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("msgContext");

        // Must run before loadNotices, because the reply handlers use springView and
        // noticeAdapter.
        initViews();    // 初始化页面

        // onResume also calls loadNotices, so on first start two first-page requests are sent, one
        // from here and one from onResume.
        loadNotices(); // 加载公告列表

    }



    @Override protected void onDestroy() {
        super.onDestroy();
        Logger.error("NoticeActivity", "onDestroy");
    }

    @Override protected void onPause() {
        super.onPause();
        Logger.error("NoticeActivity", "onPause");
    }

    @Override protected void onResume() {
        super.onResume();
        // Each return to the foreground reloads page 1, which drops any pages added by load-more.
        loadNotices();
        Logger.error("NoticeActivity", "onResume");
    }

    @Override protected void onStop() {
        super.onStop();
        Logger.error("NoticeActivity", "onStop");
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        // Returns the manager created with this activity.
        return localActivityManager;
    }
}
