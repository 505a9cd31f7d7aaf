/*
 * Shows a page of recommended games, with an image banner on top and a pull-to-refresh list below,
 * both filled from one server response. Every request goes through HttpHelper.post with the same
 * callback. A tag string (gameList, gameListRefresh or gameListLoadMore) tells that callback which
 * of the three flows it is answering. Parsed games are kept in gameList: the first five entries
 * feed the banner and the rest feed the list adapter, so both click handlers index back into
 * gameList with that split in mind. pageIndex carries the page number between refresh and
 * load-more calls.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.RecommendAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.listener.StatusCallback;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.ArticleBean;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.view.ImageBannerFragemntLayout;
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
 * 推荐游戏Activity
 */
public class RecommendActivity extends XTBaseActivity {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = RecommendActivity.class.getSimpleName();

    private FrameLayout groupLayout;
    /**
     * Banner of up to five images, built from the background field of the first five gameList
     * entries; its width and height are reset after layout in initViews.
     */
    private ImageBannerFragemntLayout bannerLayout;
    /**
     * Wraps the list with pull-down refresh and pull-up load-more. Every callback outcome calls
     * its onFinishFreshAndLoad so the animation stops.
     */
    private SpringView springView;
    private ListView listView;

    /**
     * Holds only the gameList entries from index 5 onward, so adapter row n is gameList entry n +
     * 5.
     */
    private RecommendAdapter adapter;
    /**
     * Read from the launching intent. When it is null, taps on list rows do nothing.
     */
    private GameActivity customerContext;

    /**
     * Page number sent with each request. The first load and refresh reset it to 1, and each
     * load-more raises it by one before sending.
     */
    private int pageIndex = 1;

    /**
     * Every game received so far, in server order. First load and refresh replace it; load-more
     * appends to it.
     */
    private List<ArticleBean> gameList = new ArrayList<>();

    /**
     * Created with this activity as parent and single mode on; embeddedPages hands it to the base
     * class.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(getLayoutId("xt_activity_recommend"));
        // Restores the embedded activity manager from the same saved state bundle the activity
        // received.
        localActivityManager.dispatchCreate(savedInstanceState);

        // The extra is a serialized GameActivity. A missing extra leaves customerContext null and
        // turns off navigation from list rows.
        customerContext = (GameActivity) getIntent().getSerializableExtra("customerContext");

        // Views must exist before listeners attach to them and before the response to loadData
        // fills the banner and adapter.
        initViews();
        initListeners();
        loadData();
    }

    private void initViews() {

        groupLayout = (FrameLayout)findViewById(getViewId("frameLayout_recommend_group"));
        bannerLayout = (ImageBannerFragemntLayout)findViewById(getViewId("xt_image_banner_fl"));
        // Posted so it runs on a later pass of the message queue, by which time the banner has
        // normally been laid out and getWidth is no longer 0.
        bannerLayout.post(new Runnable() {  //动态修改banner的高度
            @Override
            public void run() {
                int width = bannerLayout.getWidth();
                int height = bannerLayout.getHeight();
                Logger.error(TAG, "width:" + width + "    height:" + height);
                ViewGroup.LayoutParams params = bannerLayout.getLayoutParams();
                // The measured width is kept, and the height below becomes width times 0.5625; for
                // example, a width of 1080 gives 607.5, cast down to 607.
                params.width = width;
                // 高度 = 宽度 * 9 / 16
                params.height = (int) ((double) width * 0.5625d);
                // Reapplying the params triggers a new layout with the 16:9 height.
                bannerLayout.setLayoutParams(params);
                Logger.error(TAG, "width2222:" + params.width + "    height2222:" + params.height);
            }
        });

        springView = (SpringView) findViewById(getViewId("xt_recommend_spring_view"));
        listView = (ListView) findViewById(getViewId("xt_recommend_list_view"));
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(freshListener);
        springView.setHeader(new SimpleHeader(this));
        springView.setFooter(new SimpleFooter(this));

        // Starts empty and is filled only by requestCallback through setItems.
        adapter = new RecommendAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows start at gameList index 5 because the first five games sit in the
                // banner; for example, row 0 opens gameList entry 5.
                ArticleBean gameBean = gameList.get(position + 5);
                // Without the launching GameActivity the tap is ignored.
                if (customerContext != null) {

                    // The game's link is parsed from "url". An empty link
                    // only logs.
                    String url = gameBean.getUrl();
                    if(!StringUtils.isEmptyOrNull(url)){
                        // Uses ACTION_VIEW with the game URL, so the system chooses which
                        // installed app opens it.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        startActivity(intent);
                    }else{
                        Logger.error(TAG,"该游戏暂无详情跳转链接");
                    }

                }
            }
        });

        bannerLayout.setImageClick(new StatusCallback() {
            @Override
            public void onStatusChanged(int selectedId) {
                // selectedId indexes gameList directly, because banner image i was built from
                // gameList entry i.
                ArticleBean gameBean = gameList.get(selectedId);
                String url = gameBean.getUrl();
                // An empty or null url makes the tap do nothing, with no log, unlike list rows.
                if(!StringUtils.isEmptyOrNull(url)){
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
    }

    private void loadData() {
        // The first load is the page 1 request tagged gameList.
        requestGameList();
    }

    /**
     * Pull-down reloads page 1 and pull-up asks for the next page. Both are answered through
     * requestCallback.
     */
    SpringView.OnFreshListener freshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            refreshGameList();
        }

        @Override
        public void onLoadmore() {
            loadMoreGameList();
        }
    };


    /**
     * Rebuilds the banner from the background URLs of the first five games, or of all games when
     * there are five or fewer; for example, 3 games give 3 images and 8 games give 5.
     */
    private void updateBanner(List<ArticleBean> gameList) {

        // Works on a copy, so the loops read a snapshot of the list the caller passed in.
        List<ArticleBean> tampGameList = new ArrayList<>();
        tampGameList.clear();
        tampGameList.addAll(gameList);

        // banner图
        bannerLayout.removeBanner();
        // With an empty list the banner stays cleared, since removeBanner has already run.
        if (tampGameList.size() > 0) {    //banner图动态数据
            List<String> urlString = new ArrayList<>();
            if (tampGameList.size() > 5) {
                for (int i = 0; i < 5; i++) {
                    urlString.add(tampGameList.get(i).getBackground());
                }
            } else {
                for (int i = 0; i < tampGameList.size(); i++) {
                    urlString.add(tampGameList.get(i).getBackground());
                }
            }
            bannerLayout.addBitmaps(urlString);     //添加Bitmap到Banner
        }
    }

    /**
     * Shared by all three requests. The data argument is the tag given to HttpHelper.post, and it
     * selects which branch parses the body.
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String data) {
            // Stops any refresh or load-more animation before parsing, whatever the outcome.
            springView.onFinishFreshAndLoad();
            // Response shape read here: code 1 means success, data.list holds the games, and msg
            // carries the server's text otherwise.
            if (data.equals("gameList")) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("code") == 1) {
                        JSONObject resultObject = object.optJSONObject("data");
                        int total = resultObject.optInt("total");
                        JSONArray array = resultObject.optJSONArray("list");
                        // A missing or empty list leaves gameList, the banner and the adapter as
                        // they were, and only shows a toast.
                        if (array != null && array.length() > 0) {
                            // This local list shadows the field, which is reached through
                            // RecommendActivity.this.
                            List<ArticleBean> gameList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject gameObject = array.optJSONObject(i);
                                // optInt and optString return 0 or an empty string for missing
                                // keys, so a partial entry still yields a bean.
                                ArticleBean bean = new ArticleBean();
                                bean.setId(gameObject.optInt("id"));
                                bean.setName(gameObject.optString("name"));
                                bean.setFeatures(gameObject.optString("features"));
                                bean.setIcon(gameObject.optString("icon"));
                                bean.setIntroduction(gameObject.optString("introduction"));
                                bean.setFileSize(gameObject.optString("filesize"));
                                bean.setBackground(gameObject.optString("background"));
                                bean.setUrl(gameObject.optString("url"));
                                gameList.add(bean);
                            }

                            // The first load replaces the stored list rather than appending to it.
                            RecommendActivity.this.gameList.clear();
                            RecommendActivity.this.gameList.addAll(gameList);

                            // The banner takes entries 0 to 4.
                            updateBanner(RecommendActivity.this.gameList);

                            // Builds fresh bean copies of the entries from index 5 on. With five
                            // or fewer games the adapter gets an empty list; for example, 12 games
                            // give 7 rows, rows 0 to 6 mapping to gameList 5 to 11.
                            List<ArticleBean> bannerList = new ArrayList<>();
                            if (RecommendActivity.this.gameList.size() > 5) {
                                for (int i = 5; i < RecommendActivity.this.gameList.size(); i++) {

                                    ArticleBean bean = new ArticleBean();
                                    bean.setId(RecommendActivity.this.gameList.get(i).getId());
                                    bean.setName(RecommendActivity.this.gameList.get(i).getName());
                                    bean.setFeatures(RecommendActivity.this.gameList.get(i).getFeatures());
                                    bean.setIcon(RecommendActivity.this.gameList.get(i).getIcon());
                                    bean.setIntroduction(RecommendActivity.this.gameList.get(i).getIntroduction());
                                    bean.setFileSize(RecommendActivity.this.gameList.get(i).getFileSize());
                                    bean.setBackground(RecommendActivity.this.gameList.get(i).getBackground());
                                    bean.setUrl(RecommendActivity.this.gameList.get(i).getUrl());
                                    bannerList.add(bean);
                                }
                            }

                            adapter.setItems(bannerList);

                        } else {
                            ToastUtil.show(RecommendActivity.this, "暂无推荐游戏");
                        }
                    } else {
                        // A code other than 1 shows the server's msg text as a toast.
                        ToastUtil.show(RecommendActivity.this, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is only logged, and the previous list stays on screen.
                    Logger.errorLong(TAG, "推荐游戏数据解析异常:" + e.getMessage());
                }
            }

            // Refresh answers a pull-down with the same parsing and full replacement as the first
            // load.
            if (data.equals("gameListRefresh")) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("code") == 1) {
                        JSONObject resultObject = object.optJSONObject("data");
                        int total = resultObject.optInt("total");
                        JSONArray array = resultObject.optJSONArray("list");
                        if (array != null && array.length() > 0) {
                            List<ArticleBean> gameList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject gameObject = array.optJSONObject(i);
                                ArticleBean bean = new ArticleBean();
                                bean.setId(gameObject.optInt("id"));
                                bean.setName(gameObject.optString("name"));
                                bean.setFeatures(gameObject.optString("features"));
                                bean.setIcon(gameObject.optString("icon"));
                                bean.setIntroduction(gameObject.optString("introduction"));
                                bean.setFileSize(gameObject.optString("filesize"));
                                bean.setBackground(gameObject.optString("background"));
                                bean.setUrl(gameObject.optString("url"));
                                gameList.add(bean);
                            }

                            RecommendActivity.this.gameList.clear();
                            RecommendActivity.this.gameList.addAll(gameList);

                            updateBanner(RecommendActivity.this.gameList);

                            List<ArticleBean> bannerList = new ArrayList<>();

                            if (RecommendActivity.this.gameList.size() > 5) {
                                for (int i = 5; i < RecommendActivity.this.gameList.size(); i++) {

                                    ArticleBean bean = new ArticleBean();
                                    bean.setId(RecommendActivity.this.gameList.get(i).getId());
                                    bean.setName(RecommendActivity.this.gameList.get(i).getName());
                                    bean.setFeatures(RecommendActivity.this.gameList.get(i).getFeatures());
                                    bean.setIcon(RecommendActivity.this.gameList.get(i).getIcon());
                                    bean.setIntroduction(RecommendActivity.this.gameList.get(i).getIntroduction());
                                    bean.setFileSize(RecommendActivity.this.gameList.get(i).getFileSize());
                                    bean.setBackground(RecommendActivity.this.gameList.get(i).getBackground());
                                    bean.setUrl(RecommendActivity.this.gameList.get(i).getUrl());
                                    bannerList.add(bean);
                                }
                            }

                            adapter.setItems(bannerList);

                        } else {
                            ToastUtil.show(RecommendActivity.this, "暂无推荐游戏");
                        }
                    } else {
                        ToastUtil.show(RecommendActivity.this, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "推荐游戏数据解析异常:" + e.getMessage());
                }
            }

            // Load-more appends the new page, then rebuilds the banner and adapter from the whole
            // gameList.
            if (data.equals("gameListLoadMore")) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("code") == 1) {
                        JSONObject resultObject = object.optJSONObject("data");
                        int total = resultObject.optInt("total");
                        JSONArray array = resultObject.optJSONArray("list");
                        if (array != null && array.length() > 0) {
                            List<ArticleBean> gameList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject gameObject = array.optJSONObject(i);
                                ArticleBean bean = new ArticleBean();
                                bean.setId(gameObject.optInt("id"));
                                bean.setName(gameObject.optString("name"));
                                bean.setFeatures(gameObject.optString("features"));
                                bean.setIcon(gameObject.optString("icon"));
                                bean.setIntroduction(gameObject.optString("introduction"));
                                bean.setFileSize(gameObject.optString("filesize"));
                                bean.setBackground(gameObject.optString("background"));
                                bean.setUrl(gameObject.optString("url"));
                                gameList.add(bean);
                            }

                            // Appends to the stored list; for example, 10 stored plus 10 new gives
                            // 20, so the banner keeps entries 0 to 4 and the adapter gets 15 rows.
                            RecommendActivity.this.gameList.addAll(gameList);

                            updateBanner(RecommendActivity.this.gameList);

                            List<ArticleBean> bannerList = new ArrayList<>();

                            if (RecommendActivity.this.gameList.size() > 5) {
                                for (int i = 5; i < RecommendActivity.this.gameList.size(); i++) {

                                    ArticleBean bean = new ArticleBean();
                                    bean.setId(RecommendActivity.this.gameList.get(i).getId());
                                    bean.setName(RecommendActivity.this.gameList.get(i).getName());
                                    bean.setFeatures(RecommendActivity.this.gameList.get(i).getFeatures());
                                    bean.setIcon(RecommendActivity.this.gameList.get(i).getIcon());
                                    bean.setIntroduction(RecommendActivity.this.gameList.get(i).getIntroduction());
                                    bean.setFileSize(RecommendActivity.this.gameList.get(i).getFileSize());
                                    bean.setBackground(RecommendActivity.this.gameList.get(i).getBackground());
                                    bean.setUrl(RecommendActivity.this.gameList.get(i).getUrl());
                                    bannerList.add(bean);
                                }
                            }

                            // setItems receives the full tail of gameList, not only the new page.
                            adapter.setItems(bannerList);

                        } else {
                            // An empty page is taken to mean the end of the list.
                            ToastUtil.show(RecommendActivity.this, "已经到底了~");
                        }
                    } else {
                        ToastUtil.show(RecommendActivity.this, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong(TAG, "推荐游戏数据解析异常:" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(String error, String data) {
            // Network errors, like cancellations below, stop the animation and are only logged
            // with the request tag; no toast is shown.
            springView.onFinishFreshAndLoad();
            Logger.infoLong(TAG, data + "：" + error);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String data) {
            springView.onFinishFreshAndLoad();
            Logger.infoLong(TAG, data + "请求取消");
        }
    };

    /**
     * 推荐游戏列表数据
     */
    private void requestGameList() {
        // All three requests post game_type 1 and the page number to ApiUrls.GAME_LIST; only the
        // tag differs.
        pageIndex = 1;
        Map<String, String> params = new HashMap<>();
        params.put("game_type", "1");
        params.put("page", pageIndex + "");
        HttpHelper.post(ApiUrls.GAME_LIST, requestCallback, params, "gameList");
    }

    /**
     * 刷新游戏列表
     */
    private void refreshGameList() {
        pageIndex = 1;
        Map<String, String> params = new HashMap<>();
        params.put("game_type", "1");
        params.put("page", pageIndex + "");
        // Same request as requestGameList, tagged so the callback treats it as a refresh.
        HttpHelper.post(ApiUrls.GAME_LIST, requestCallback, params, "gameListRefresh");
    }

    /**
     * 加载更多游戏列表
     */
    private void loadMoreGameList() {
        // Raised before the params are built, so after page 1 the first load-more asks for page 2.
        pageIndex++;
        Map<String, String> params = new HashMap<>();
        params.put("game_type", "1");
        params.put("page", pageIndex + "");
        HttpHelper.post(ApiUrls.GAME_LIST, requestCallback, params, "gameListLoadMore");
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        // Returns the same manager whose dispatchCreate ran in onCreate.
        return localActivityManager;
    }
}
