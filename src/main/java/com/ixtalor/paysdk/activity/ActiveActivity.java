/*
 * Shows a pull-to-refresh, paged list of activities fetched from the server. A pull down calls
 * refreshActives, which asks for page 1 and replaces the adapter's rows. A pull up calls
 * loadMoreActives, which asks for the next page and appends to the rows. Both send through
 * HttpHelper.post with this activity as the callback, and onSuccess and onError tell the two
 * replies apart by their action tag string. Tapping a row passes the chosen bean to a
 * MessageActivity taken from the intent, which shows the detail. refreshActives runs in onCreate
 * and again in every onResume, so a first start sends two refresh requests.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.ActiveListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.PcenterActiveBean;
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
 * Acts as its own HttpCallback. Requests must be sent with this activity as the callback so that
 * onSuccess and onError see the "getSysActivity" and "getSysActivityLoadMore" tags.
 */
public class ActiveActivity extends XTBaseActivity implements HttpCallback, Serializable{
    public FrameLayout activeGroup;
    private ListView listView;
    private SpringView springView;
    private ActiveListAdapter adapter;
    /**
     * Last page asked for. refreshActives sets it back to 1, loadMoreActives raises it before
     * sending, and onError lowers it again for a failed load-more.
     */
    private int page = 1;
    /**
     * Holds only the items from the latest successful reply, because each reply builds a new list.
     * The adapter keeps the full set of rows.
     */
    private List<PcenterActiveBean> activeList;
    PcenterActiveBean selectedActive;
    private MessageActivity messageActivity;
    /**
     * Created with this activity as its parent. onCreate passes the saved state to it, and
     * embeddedPages hands it to the base class.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(ActiveActivity.this, true);
    //初始化
    private void initViews() {

        activeGroup = (FrameLayout) findViewById(getViewId("frameLayout_active_group"));
        springView = (SpringView) findViewById(getViewId("xt_active_spring"));
        listView = (ListView) findViewById(getViewId("xt_active_list"));
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(refreshListener);
        springView.setHeader(new SimpleHeader(ActiveActivity.this));
        springView.setFooter(new SimpleFooter(ActiveActivity.this));
        adapter = new ActiveListAdapter(ActiveActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.error("ActiveActivity","点击了第"+position+"个");
                //清空所有视图
                activeGroup.removeAllViews();
                //判断获取到的活动列表是否存在
                if (activeList != null){
                    // The bean is read from the adapter, not from activeList. After a load-more
                    // the adapter holds every page, so a position past the last page's size still
                    // finds its row.
                    selectedActive = (PcenterActiveBean) adapter.getItem(position);
                    if (messageActivity != null) {//展示详情布局
                        // Nothing is shown when the intent carried no MessageActivity.
                        messageActivity.showActiveDetail(selectedActive,ActiveActivity.this);
                    }

                }

            }
        });
    }

    //加载更多
    private void loadMoreActives() {
        // The page is raised before the login check. If no token is found, no request goes out and
        // the counter stays raised.
        page ++;
        SessionModel login = SessionModel.getInstance();
        if (login != null && !StringUtils.isEmptyOrNull(login.getToken())) {
            //去请求数据
            Map<String, String> params = new HashMap<>();
            //活动参数
            params.put("token", login.getToken());
            // Unlike refresh, load-more sends no user_play parameter.
            params.put("page", "" + page);
            //去请求数据
            HttpHelper.post(ApiUrls.SYS_ACTIVITY_LIST, this, params,"getSysActivityLoadMore");
        } else {
            ToastUtil.show(ActiveActivity.this, "请先登录");
        }
    }

    /**
     * Routes the header's pull to refreshActives and the footer's pull to loadMoreActives.
     */
    SpringView.OnFreshListener refreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            refreshActives();
        }
        @Override
        public void onLoadmore() {
            loadMoreActives();
        }
    };

    //刷新活动
    public void refreshActives(){
        // Refresh always restarts at page 1. Unlike load-more, it also needs a sub-user uid,
        // sent as user_play.
        page = 1;
        SessionModel login = SessionModel.getInstance();
        LoginSubUserModel subUser = LoginSubUserModel.getInstance();
        // Needs both a token and a non-empty sub-user uid. If either is missing, only the toast is
        // shown and the current rows stay as they are.
        if (login != null && !StringUtils.isEmptyOrNull(login.getToken()) && subUser != null && !TextUtils.isEmpty(subUser.getSubUserUid())) {
            //去请求数据
            Map<String, String> params = new HashMap<>();
            //活动参数
            params.put("token", login.getToken());
            params.put("page", "" + page);
            params.put("user_play",subUser.getSubUserUid());
            //去请求数据
            HttpHelper.post(ApiUrls.SYS_ACTIVITY_LIST, ActiveActivity.this, params,"getSysActivity");
        } else {
            ToastUtil.show(ActiveActivity.this, "请先登录");
        }
    }


    @Override
    public void onSuccess(String result, String actionTag) {
        // The header and footer animations are stopped first. This way the spinner ends even when
        // the reply fails to parse or carries a code other than 1.
        springView.onFinishFreshAndLoad();
        Logger.info("ActiveActivity","活动列表数据："+ result);
        //刷新列表
        if (actionTag.equals("getSysActivity")){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // Only code 1 is handled. Any other code is dropped without a message, and msg,
                // total and readTotal are read but not used.
                if (code == 1 ){
                    JSONObject data = jsonObject.optJSONObject("data");
                    int total = data.optInt("total");
                    int readTotal = data.optInt("readTotal");
                    //保存数据
                    activeList = new ArrayList<>();
                    JSONArray list = data.optJSONArray("list");
                    // A missing or empty list empties the adapter as well, and shows a toast.
                    if (list != null && list.length() > 0){
                        for (int i = 0; i < list.length(); i++){
                            JSONObject activeObject = list.optJSONObject(i);

                            PcenterActiveBean active = new PcenterActiveBean();
                            active.setId(activeObject.optInt("id"));
                            active.setTitle(activeObject.optString("title"));
                            active.setDescription(activeObject.optString("description"));
                            active.setType(activeObject.optInt("type"));
                            active.setIsRead(activeObject.optInt("is_read"));
                            active.setCreateTime(activeObject.optString("createtime"));
                            activeList.add(active);
                        }
                        //更新适配器数据
                        adapter.setItems(activeList);
                    }else {
                        adapter.setItems(activeList);
                        ToastUtil.show(ActiveActivity.this,"暂无活动~");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Load-more branch. It parses the same fields as refresh but appends instead of replacing.
        if (actionTag.equals("getSysActivityLoadMore")){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (code == 1 ){
                    JSONObject data = jsonObject.optJSONObject("data");
                    int total = data.optInt("total");
                    int readTotal = data.optInt("readTotal");
                    //保存数据
                    activeList = new ArrayList<>();
                    JSONArray list = data.optJSONArray("list");
                    // An empty page shows the end-of-list toast. The raised page counter is kept,
                    // so the next pull asks for the page after it.
                    if (list != null && list.length() > 0){
                        for (int i = 0; i < list.length(); i++){
                            JSONObject activeObject = list.optJSONObject(i);

                            PcenterActiveBean active = new PcenterActiveBean();
                            active.setId(activeObject.optInt("id"));
                            active.setTitle(activeObject.optString("title"));
                            active.setDescription(activeObject.optString("description"));
                            active.setType(activeObject.optInt("type"));
                            active.setIsRead(activeObject.optInt("is_read"));
                            active.setCreateTime(activeObject.optString("createtime"));
                            activeList.add(active);
                        }
                        //更新适配器数据
                        adapter.addItems(activeList);
                    }else {
                        ToastUtil.show(ActiveActivity.this,"已经到底了~");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onError(String e, String actionTag) {
        springView.onFinishFreshAndLoad();
        // Only a failed load-more steps the page back. For example, with page at 3 a pull up sets
        // it to 4, an error returns it to 3, and the next pull asks for 4 again.
        if (actionTag.equals("getSysActivityLoadMore")) {
            page--;
        }
        ToastUtil.show(ActiveActivity.this, "网络异常");
    }

    /**
     * A cancelled request does nothing here.
     */
    @Override
    public void onCancelled(Callback.CancelledException cex, String actionTag) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_active"));
        localActivityManager.dispatchCreate(savedInstanceState);
        // The MessageActivity arrives as a Serializable extra under "msgContext" and is cast. It
        // stays null if the extra is absent, and then taps show nothing.
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("msgContext");
        // Views and the adapter must exist before the first refresh, because onSuccess calls
        // springView and adapter.
        initViews();
        refreshActives();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error("ActiveActivity","onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.error("ActiveActivity","onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for page 1 again each time the screen comes to the front, which drops any pages
        // loaded earlier.
        refreshActives();
        Logger.error("ActiveActivity","onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.error("ActiveActivity","onStop");
    }

    /**
     * Returns the manager set up in onCreate.
     */
    @Override
    protected LocalActivityManager embeddedPages() {
        return localActivityManager;
    }
}
