/*
 * A paged list of game activities. Pulling down calls loadMovable for page 1, and pulling up calls
 * it for the page after the last one requested. The shared callback then either replaces the
 * adapter's items or appends to them, choosing by the request tag. The owning game page arrives as
 * an extra, and a tapped item is handed to it.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.MovableListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.MovableBean;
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

/**
 * 游戏活动列表（游戏页的“活动”）。下拉重新加载第一页，上拉追加下一页；点击条目由 gameActivity 打开活动页。
 */
public class MovableActivity extends XTBaseActivity {
    private static final String TAG = "MovableActivity";
    private SpringView springView;
    private MovableListAdapter adapter;
    private GameActivity gameActivity;
    /**
     * This is the last page requested, not the last one loaded. loadMovable sets it when a request
     * is sent, before any reply arrives.
     */
    private int page = 1;

    private void initViews() {
        springView = (SpringView) findViewById(getViewId("xt_movable_spring_view"));
        ListView listView = (ListView) findViewById(getViewId("xt_movable_list_view"));
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1, which also resets the page counter.
                loadMovable(1);
            }

            @Override
            public void onLoadmore() {
                // For example, after page 2 was requested, a pull-up asks for page 3.
                loadMovable(page + 1);
            }
        });
        springView.setHeader(new SimpleHeader(this));
        springView.setFooter(new SimpleFooter(this));
        adapter = new MovableListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // gameActivity is null when the extra is absent, and taps then do nothing.
                if (gameActivity != null) {
                    gameActivity.showMovableInfo(adapter.getMovable(position));
                }
            }
        });
    }

    private void loadMovable(int page) {
        this.page = page;
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + page);
        // The tag decides between replace and append in the callback, so a page 1 reply always
        // replaces the whole list.
        HttpHelper.post(ApiUrls.ACTIVITY_LIST, callback, params, page == 1 ? "getActivityList" : "getActivityListLoadMore");
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String actionTag) {
            // The spinner is stopped before parsing, so it ends even when the reply carries an
            // error code or fails to parse.
            springView.onFinishFreshAndLoad();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A code other than 1 shows the server's msg and leaves the list as it is.
                if (jsonObject.optInt("code") != 1) {
                    ToastUtil.show(MovableActivity.this, jsonObject.optString("msg"));
                    return;
                }
                JSONArray list = jsonObject.optJSONObject("data").optJSONArray("giftList");
                // An empty first page shows 暂无活动, and an empty later page shows 没有更多了. In both
                // cases the current items stay on screen.
                if (list == null || list.length() == 0) {
                    ToastUtil.show(MovableActivity.this, actionTag.equals("getActivityList") ? "暂无活动" : "没有更多了");
                    return;
                }
                List<MovableBean> movables = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    MovableBean bean = new MovableBean();
                    bean.setIdentification(item.optString("identification"));
                    // A missing numeric field reads as 0, and a missing string field as empty
                    // text.
                    bean.setGameId(item.optInt("game_id"));
                    bean.setTitle(item.optString("title"));
                    bean.setId(item.optInt("id"));
                    bean.setCover(item.optString("cover"));
                    bean.setGameName(item.optString("game_name"));
                    bean.setIntroduce(item.optString("introduce"));
                    bean.setLabel(item.optString("label"));
                    movables.add(bean);
                }
                // A first-page reply replaces the items, and a load-more reply appends them after
                // the current ones.
                if (actionTag.equals("getActivityList")) {
                    adapter.setItems(movables);
                } else {
                    adapter.addItems(movables);
                }
            } catch (JSONException e) {
                Logger.errorLong(TAG, "活动数据解析异常:" + e.getMessage());
            }
        }

        @Override
        public void onError(String e, String actionTag) {
            // An error only logs, and the list keeps its current items.
            springView.onFinishFreshAndLoad();
            Logger.infoLong(TAG, actionTag + "：" + e);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String actionTag) {
            springView.onFinishFreshAndLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_movable"));
        // The owning game page is read from the customerContext extra and cast to GameActivity.
        gameActivity = (GameActivity) getIntent().getSerializableExtra("customerContext");
        initViews();
        // The first page is loaded as soon as the views exist.
        loadMovable(1);
    }
}
