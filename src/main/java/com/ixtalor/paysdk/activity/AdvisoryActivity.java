/*
 * Shows a pull-to-refresh, paged list of information items. A pull down, or onCreate, posts page 1
 * and replaces the adapter's rows. A pull up posts the next page and appends. Requests carry only
 * the page number and report to the callback field, which tells refresh and load-more apart by
 * action tag. Items are read from data.giftList. Tapping a row passes that item to a GameActivity
 * taken from the intent.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.AdvisoryListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.AdvisoryBean;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.view.spring.SimpleFooter;
import com.ixtalor.paysdk.view.spring.SimpleHeader;
import com.ixtalor.paysdk.view.spring.SpringView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class AdvisoryActivity extends XTBaseActivity {
    private SpringView springView;
    private ListView listView;
    private AdvisoryListAdapter adapter;
    /**
     * Log tag used by the callback's messages.
     */
    private static String TAG = "AdvisoryActivity";
    private GameActivity gameActivity;
    private List<AdvisoryBean> informationList;
    private FrameLayout frameLayout;
    /**
     * Last page asked for. loadInformation sets it to 1, loadMoreInformation raises it before
     * sending, and onError lowers it again for a failed load-more.
     */
    private int page = 1;
    /**
     * Created with this activity as its parent. onCreate passes the saved state to it, and
     * embeddedPages returns it.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(AdvisoryActivity.this, true);
    private void initViews(){
        frameLayout = (FrameLayout) findViewById(getViewId("frameLayout_advisory_group"));
        springView = (SpringView) findViewById(getViewId("xt_advisory_spring_view"));
        listView = (ListView) findViewById(getViewId("xt_advisory_list_view"));
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(refreshListener);
        springView.setHeader(new SimpleHeader(AdvisoryActivity.this));
        springView.setFooter(new SimpleFooter(AdvisoryActivity.this));
        adapter = new AdvisoryListAdapter(AdvisoryActivity.this);
        listView.setAdapter(adapter);
    }

    /**
     * Must run after initViews, since it needs listView and the adapter to be in place.
     */
    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter, which holds every loaded page, so positions
                // stay valid after load-more.
                AdvisoryBean advisoryBean = adapter.getAdvisory(position);
                // With no GameActivity in the intent, taps do nothing.
                if (gameActivity != null){

                    gameActivity.showAdvisoryInfo(advisoryBean);
                }
            }
        });
    }

    private void initData(){
        loadInformation();
    }

    /**
     * Resets to page 1 on every pull-down and on startup, so a refresh always starts the list
     * over.
     */
    private void loadInformation(){
        page = 1;
        Map<String,String> params = new HashMap<>();
        params.put("page",""+page);
        // Replies go to the callback field, not to the activity.
        HttpHelper.post(ApiUrls.INFORMATION_LIST,callback,params,"getInformationList");
    }

    private void loadMoreInformation(){
        // The page is raised before sending. A failed request lowers it in onError.
        page++;
        //去加载更多
        Map<String,String> params = new HashMap<>();
        params.put("page",""+page);
        HttpHelper.post(ApiUrls.INFORMATION_LIST,callback,params,"getInformationListLoadMore");
    }

    /**
     * The HttpCallback for both request tags. Every reply first stops the header and footer
     * animations.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String actionTag) {
            springView.onFinishFreshAndLoad();
            if (actionTag.equals("getInformationList")){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1){
                        JSONObject data = jsonObject.optJSONObject("data");
                        int total = data.optInt("total");
                        // total is read but not used. The rows come only from giftList.
                        JSONArray giftList = data.optJSONArray("giftList");
                        // Items are read from data.giftList. An empty reply leaves no rows.
                        if (giftList != null  && giftList.length() > 0){
                            informationList = new ArrayList<>();
                            for (int i = 0 ; i < giftList.length() ; i++){
                                JSONObject item = giftList.optJSONObject(i);
                                AdvisoryBean infoBean = new AdvisoryBean();
                                infoBean.setIdentification(item.optString("identification"));
                                infoBean.setGameId(item.optInt("game_id"));
                                infoBean.setTitle(item.optString("title"));
                                infoBean.setId(item.optInt("id"));
                                infoBean.setCover(item.optString("cover"));
                                infoBean.setGameName(item.optString("game_name"));
                                infoBean.setIntroduce(item.optString("introduce"));
                                infoBean.setLabel(item.optString("label"));
                                informationList.add(infoBean);
                            }
                            adapter.setItems(informationList);
                        }else {
                            // Replaces the rows with a new empty list, so an empty first page
                            // clears the old items before the toast.
                            adapter.setItems(new ArrayList<AdvisoryBean>());
                            ToastUtil.show(AdvisoryActivity.this,"暂无资讯");
                        }
                    }else {
                        // On refresh, a code other than 1 shows the server's msg text. On
                        // load-more, such a code is dropped without a message.
                        ToastUtil.show(AdvisoryActivity.this,jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG,"游戏咨询数据解析异常:"+e.getMessage());
                }
            }
            if (actionTag.equals("getInformationListLoadMore")){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1){
                        JSONObject data = jsonObject.optJSONObject("data");
                        int total = data.optInt("total");
                        JSONArray giftList = data.optJSONArray("giftList");
                        if (giftList != null && giftList.length() > 0){
                            // informationList holds only this page. The adapter keeps all rows.
                            informationList = new ArrayList<>();
                            for (int i = 0 ; i < giftList.length() ; i++){
                                JSONObject item = giftList.optJSONObject(i);
                                AdvisoryBean infoBean = new AdvisoryBean();
                                infoBean.setIdentification(item.optString("identification"));
                                infoBean.setGameId(item.optInt("game_id"));
                                infoBean.setTitle(item.optString("title"));
                                infoBean.setId(item.optInt("id"));
                                infoBean.setCover(item.optString("cover"));
                                infoBean.setGameName(item.optString("game_name"));
                                infoBean.setIntroduce(item.optString("introduce"));
                                infoBean.setLabel(item.optString("label"));
                                informationList.add(infoBean);
                            }
                            // Appends this page after the rows already shown.
                            adapter.addItems(informationList);
                        }else {
                            // An empty page keeps the raised counter, so the next pull asks for
                            // the page after it.
                            ToastUtil.show(AdvisoryActivity.this,"没有更多了");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG,"咨询数据解析异常:"+e.getMessage());
                }
            }
        }

        @Override
        public void onError(String e, String actionTag) {
            springView.onFinishFreshAndLoad();
            // Only a failed load-more steps the page back. For example, with page at 2 a pull up
            // sets it to 3, an error returns it to 2, and the next pull retries page 3.
            if (actionTag.equals("getInformationListLoadMore")) {
                page--;
            }
            ToastUtil.show(AdvisoryActivity.this, "网络异常");
            Logger.infoLong(TAG,actionTag +"："+ e);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String actionTag) {
            // A cancelled request stops the animation but does not lower the page counter.
            springView.onFinishFreshAndLoad();
            Logger.infoLong(TAG,actionTag + "请求取消");
        }
    };

    SpringView.OnFreshListener refreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            loadInformation();
        }
        @Override
        public void onLoadmore() {
            loadMoreInformation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_advisory"));
        localActivityManager.dispatchCreate(savedInstanceState);
        // The GameActivity arrives as a Serializable extra under "customerContext" and is cast. It
        // is null if the extra is absent.
        gameActivity = (GameActivity) getIntent().getSerializableExtra("customerContext");
        //初始化布局
        initViews();
        //设置条目点击事件
        setupItemClick();
        //初始化数据
        initData();
    }

    /**
     * Returns the manager set up in onCreate.
     */
    @Override
    protected LocalActivityManager embeddedPages() {
        return localActivityManager;
    }
}
