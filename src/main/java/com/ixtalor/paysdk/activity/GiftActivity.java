/*
 * Shows a paged list of game gifts inside GameActivity: pull-to-refresh reloads page 1, and
 * load-more fetches the next page. Both paths post the page number and session token to the
 * gift-list endpoint under different request tags. The shared requestCallback uses the tag to
 * either replace the adapter's items or append to them. pageIndex links the two paths: it resets
 * to 1 on refresh, is raised before a load-more and is lowered again if that request errors.
 * Tapping a row passes its GiftBean to the hosting GameActivity, which opens the detail overlay.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.GiftListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.GiftBean;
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
 * 游戏礼包页面
 */
public class GiftActivity extends XTBaseActivity implements Serializable {

    private static String TAG = "GiftActivity";
    private FrameLayout groupFrame;
    private SpringView refreshView;
    private ListView giftListView;
    private GiftListAdapter giftAdapter;
    private GameActivity gameActivity;
    private List<GiftBean> giftList;
    /**
     * This is the last page number requested, starting at 1. Only loadGiftList, loadMoreGifts and
     * onError change it.
     */
    private int pageIndex = 1;
    /**
     * Exposed through embeddedPages; this page does not start anything with it.
     */
    final LocalActivityManager activityManager = new LocalActivityManager(this, true);

    private void initViews() {
        groupFrame = (FrameLayout)findViewById(getViewId("frameLayout_gift_group"));
        refreshView = (SpringView)findViewById(getViewId("xt_gift_spring_view"));
        giftListView = (ListView)findViewById(getViewId("xt_gift_list_view"));
        // 下拉刷新
        refreshView.setType(SpringView.Type.FOLLOW);
        refreshView.setListener(freshListener);
        refreshView.setHeader(new SimpleHeader(this));
        refreshView.setFooter(new SimpleFooter(this));

        // 游戏礼包列表
        giftAdapter = new GiftListAdapter(this, this.getParent());
        giftListView.setAdapter(giftAdapter);
    }

    private void bindItemClick() {
        giftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position, looked up in the adapter's current items. Nothing opens
                // if the page was started without a "customerContext" extra, because gameActivity
                // then stays null.
                GiftBean gift = giftAdapter.getGift(i);
                if (gameActivity != null) {
                    gameActivity.showGiftInfo(gift);
                }
            }
        });
    }

    //-----------------------------------------------------------

    SpringView.OnFreshListener freshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            loadGiftList();
        }

        @Override
        public void onLoadmore() {
            loadMoreGifts();
        }
    };

    // 加载第一页游戏礼包数据
    private void loadGiftList() {
        // The index is reset before the request, so a refresh after several load-mores starts
        // over. Example: after pages 1 to 3, pageIndex is 3; a refresh sets it to 1, and the next
        // load-more asks for page 2.
        pageIndex = 1;
        SessionModel session = SessionModel.getInstance();
        // No request is sent unless a session exists and its token is neither empty nor null.
        if (session != null && (!StringUtils.isEmptyOrNull(session.getToken()))) {
            Map<String, String> params = new HashMap<>();
            params.put("page", pageIndex + "");
            params.put("token", session.getToken());
            HttpHelper.post(ApiUrls.GIFT_LIST, requestCallback, params, "getGiftList");
        }
    }

    // 加载更多游戏礼包数据
    private void loadMoreGifts() {
        // The index is raised before the request so the next page number is sent. Example: at 1
        // this posts page 2. If the request errors, onError sets it back. If the page comes back
        // empty, it keeps the new value.
        pageIndex++;
        SessionModel session = SessionModel.getInstance();
        if (session != null && (!StringUtils.isEmptyOrNull(session.getToken()))) {
            Map<String, String> params = new HashMap<>();
            params.put("page", pageIndex + "");
            params.put("token", session.getToken());
            HttpHelper.post(ApiUrls.GIFT_LIST, requestCallback, params, "getGiftListLoadMore");
        }
    }

    // 进入页面时请求第一页数据
    public void requestFirstPage() {
        // Called once from onCreate, and behaves exactly like a pull-to-refresh.
        loadGiftList();
    }

    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response, String requestTag) {
            // The indicator is stopped before the tag is checked, so the header or footer stops
            // spinning whatever the response contains.
            refreshView.onFinishFreshAndLoad();
            // 请求游戏礼包列表
            if (requestTag.equals("getGiftList")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    // A code of 1 means success. On a refresh, any other code shows the server's
                    // "msg" text as a toast.
                    if (code == 1) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        JSONArray giftArray = jsonData.optJSONArray("list");
                        if (giftArray != null && giftArray.length() > 0) {
                            // 游戏礼包列表
                            giftList = new ArrayList<>();
                            // Fields are read with opt methods, so a missing key yields an empty
                            // string or 0 instead of throwing. The instructions key is spelled
                            // "Instructions" with a capital I.
                            for (int i = 0; i < giftArray.length(); i ++) {
                                JSONObject jsonObj = giftArray.optJSONObject(i);
                                GiftBean gift = new GiftBean();
                                gift.setName(jsonObj.optString("name"));
                                gift.setGameId(jsonObj.optInt("game_id"));
                                gift.setGameName(jsonObj.optString("game_name"));
                                gift.setIcon(jsonObj.optString("icon"));
                                gift.setCount(jsonObj.optInt("num"));
                                gift.setId(jsonObj.optInt("id"));
                                gift.setGiftStatus(jsonObj.optInt("gift_status"));
                                gift.setInstructions(jsonObj.optString("Instructions"));
                                gift.setContent(jsonObj.optString("content"));
                                gift.setStartTime(jsonObj.optString("starttime"));
                                gift.setEndTime(jsonObj.optString("endtime"));
                                gift.setKey(jsonObj.optString("key"));
                                giftList.add(gift);
                            }
                            // Replaces the list that is shown. An empty or missing "list" leaves
                            // no items and shows a toast.
                            giftAdapter.setItems(giftList);
                        } else {
                            giftAdapter.setItems(new ArrayList<GiftBean>());
                            ToastUtil.show(GiftActivity.this, "暂无游戏礼包");
                        }
                    } else {
                        String msg = jsonObject.optString("msg");
                        ToastUtil.show(GiftActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "游戏礼包数据解析异常:" + e.getMessage());
                }
            }
            // 请求更多礼包
            if (requestTag.equals("getGiftListLoadMore")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        JSONArray giftArray = jsonData.optJSONArray("list");
                        if (giftArray != null && giftArray.length() > 0) {
                            // 游戏礼包列表
                            giftList = new ArrayList<>();
                            for (int i = 0; i < giftArray.length(); i ++) {
                                JSONObject jsonObj = giftArray.optJSONObject(i);
                                GiftBean gift = new GiftBean();
                                gift.setName(jsonObj.optString("name"));
                                gift.setGameId(jsonObj.optInt("game_id"));
                                gift.setGameName(jsonObj.optString("game_name"));
                                gift.setIcon(jsonObj.optString("icon"));
                                gift.setCount(jsonObj.optInt("num"));
                                gift.setId(jsonObj.optInt("id"));
                                gift.setGiftStatus(jsonObj.optInt("gift_status"));
                                gift.setInstructions(jsonObj.optString("Instructions"));
                                gift.setContent(jsonObj.optString("content"));
                                gift.setStartTime(jsonObj.optString("starttime"));
                                gift.setEndTime(jsonObj.optString("endtime"));
                                gift.setKey(jsonObj.optString("key"));
                                giftList.add(gift);
                            }
                            giftAdapter.addItems(giftList);
                        } else {
                            // An empty page only shows a toast. pageIndex keeps the number that
                            // was just requested.
                            ToastUtil.show(GiftActivity.this, "没有更多礼包数据");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "数据解析异常:" + e.getMessage());
                }
            }
        }
        @Override
        public void onError(String ex, String requestTag) {
            refreshView.onFinishFreshAndLoad();
            if (requestTag.equals("getGiftListLoadMore")) {
                // Only a failed load-more rolls the index back, so the next load-more retries the
                // same page. Example: 2 becomes 3 on request, then 2 again on error. A failed
                // refresh leaves it at 1.
                pageIndex--;
            }
            ToastUtil.show(GiftActivity.this, "网络异常");
            Logger.infoLong(TAG, requestTag + "：" + ex);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String requestTag) {
            // Unlike onError, a cancellation stops the indicator but neither changes pageIndex nor
            // shows a toast.
            refreshView.onFinishFreshAndLoad();
            Logger.infoLong(TAG, requestTag + "请求取消");
        }
    };

    //---------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置界面UI
        setContentView(getLayoutId("xt_activity_gift"));
        // 初始化ActivityManager
        activityManager.dispatchCreate(savedInstanceState);
        // 绑定客户端游戏页面
        gameActivity = (GameActivity)getIntent().getSerializableExtra("customerContext");
        // 初始化View
        initViews();
        bindItemClick();
        // This must come last. The callback uses refreshView and giftAdapter from initViews, and
        // item clicks need gameActivity read from the intent.
        requestFirstPage();
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        return activityManager;
    }
}
