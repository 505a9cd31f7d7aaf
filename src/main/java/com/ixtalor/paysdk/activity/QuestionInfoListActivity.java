/*
 * Shows a paged list of questions for one question type, fetched from the server with the session
 * token; pulling down reloads page 1 and pulling up appends the next page. One shared HttpCallback
 * serves both requests and tells them apart by the tag passed to HttpHelper.post. Both paths parse
 * the same JSON shape into QuestionInfoBean items, then either replace or append the adapter's
 * items. pageNum is the shared paging state: reset to 1 on refresh, incremented on load-more, and
 * stepped back when a load-more ends in onError. Tapping an item adds a QuestionInfoFragment into
 * an overlay frame and reveals it; hideDetailFrame hides and empties that frame.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.paysdk.adapter.QuestionListAdapter;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.QuestionInfoBean;
import com.ixtalor.paysdk.model.NamedItemBean;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.QuestionInfoFragment;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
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
 * Expects the intent extras "typeBean", which must be present because its name and id are read,
 * and "customerContext", which may be absent.
 */
public class QuestionInfoListActivity extends XTBaseActivity {

    /**
     * Overlay container for the detail fragment; it is made clickable while shown so that taps
     * land on it rather than on the list beneath.
     */
    private FrameLayout detailFrame;

    private TextView titleView;

    private SpringView springView;
    private ListView listView;

    /**
     * Read from the intent and used only by openCustomerService, which tolerates null.
     */
    private CustomerActivity customerContext;

    private FragmentManager fragmentManager;

    private NamedItemBean typeBean;
    private List<QuestionInfoBean> questionList;
    private QuestionListAdapter adapter;

    /**
     * Last requested page, 1-based. Example: a refresh sets it to 1 and two load-mores take it to
     * 3; if the second load-more fails through onError it drops back to 2.
     */
    private int pageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_question_info"));
        customerContext = (CustomerActivity) getIntent().getSerializableExtra("customerContext");
        typeBean = (NamedItemBean) getIntent().getSerializableExtra("typeBean");
        // Views must exist before listeners are attached to them and before the first request,
        // whose callback calls springView.onFinishFreshAndLoad.
        initViews();
        initListeners();
        loadFirstPage();
    }

    private void initViews(){
        detailFrame = (FrameLayout) findViewById(getViewId("xt_activity_question_info_frame_layout"));

        titleView = (TextView) findViewById(getViewId("xt_tv_title"));

        springView = (SpringView) findViewById(getViewId("xt_question_info_spring_view"));
        listView = (ListView) findViewById(getViewId("xt_question_info_list_view"));

        springView.setType(SpringView.Type.FOLLOW);
        // freshListener is a field initializer, so it has already been set when onCreate runs.
        springView.setListener(freshListener);
        SimpleHeader simpleHeader = new SimpleHeader(this);
        springView.setHeader(simpleHeader);
        SimpleFooter simpleFooter = new SimpleFooter(this);
        springView.setFooter(simpleFooter);


        // The adapter starts empty and is filled only by requestCallback.
        adapter = new QuestionListAdapter(this);
        listView.setAdapter(adapter);

        titleView.setText(typeBean.getName());
    }

    private void initListeners(){
        // Tapping the title calls openCustomerService.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomerService();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes straight into the adapter's current items.
                QuestionInfoBean bean = adapter.itemAt(position);

                // Show the question detail on top of the list
                fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                QuestionInfoFragment questionInfoFragment = new QuestionInfoFragment(bean);
                // Each tap adds a new fragment to the same container rather than replacing one;
                // hideDetailFrame clears the container's views.
                transaction.add(getViewId("xt_activity_question_info_frame_layout"), questionInfoFragment);
                transaction.commit();

                // The frame is revealed right after the commit, so the fragment becomes visible as
                // soon as its view is attached.
                showDetailFrame();
            }
        });
    }

    private void loadFirstPage(){
        requestQuestions();
    }



    private void requestQuestions(){
        // A refresh always restarts at page 1, so the next load-more asks for page 2.
        pageNum = 1;
        String token = SessionModel.getInstance().getToken();
        // Without a token no request is sent and only a toast asking the user to log in is shown.
        if(StringUtils.isEmptyOrNull(token)){
            ToastUtil.show(this, "请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", pageNum+"");
        params.put("type_id", typeBean.getId()+"");
        // The tag "getQuestion" routes the response to the replace branch of requestCallback.
        HttpHelper.post(ApiUrls.QUESTION_LIST, requestCallback, params, "getQuestion");
    }

    private void requestMoreQuestions(){
        // The page is advanced before the request is sent; onError undoes this for a failed
        // load-more.
        pageNum ++;
        String token = SessionModel.getInstance().getToken();
        if(StringUtils.isEmptyOrNull(token)){
            ToastUtil.show(this, "请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", pageNum+"");
        params.put("type_id", typeBean.getId()+"");
        // The tag "getQuestionLoadMore" routes the response to the append branch.
        HttpHelper.post(ApiUrls.QUESTION_LIST, requestCallback, params, "getQuestionLoadMore");
    }

    /**
     * A single callback handles both tags, so any change to the tag strings must be matched here.
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String type) {
            // Stops the header or footer animation first, whatever the response contains.
            springView.onFinishFreshAndLoad();
            Logger.infoLong("QuestionInfoListActivity", "网络返回数据：" + result);
            // The request tag tells a first page from a following one
            if(type.equals("getQuestion")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt yields 0 when "code" is missing, so only an explicit code of 1
                    // changes the list; any other code leaves it as it is, with no message.
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        JSONArray array = dataObj.optJSONArray("questionList");
                        // An empty or missing page leaves no items and shows a toast.
                        if (array != null && array.length() > 0) {
                            questionList = new ArrayList<>();
                            for(int i = 0; i < array.length(); i ++){
                                // Fields are read with opt getters, so a missing field becomes a
                                // default value instead of throwing.
                                JSONObject obj = array.optJSONObject(i);
                                int id = obj.optInt("id");
                                String title = obj.optString("title");
                                String createtime = obj.optString("createtime");
                                String content = obj.optString("content");
                                String description = obj.optString("description");
                                QuestionInfoBean bean = new QuestionInfoBean();
                                bean.setId(id);
                                bean.setTitle(title);
                                bean.setCreateTime(createtime);
                                bean.setContent(content);
                                bean.setDescription(description);
                                questionList.add(bean);
                            }
                            // setItems replaces whatever was listed before, which is what makes
                            // pull-down a full reload.
                            adapter.setItems(questionList);
                        }else{
                            // Clearing the items keeps results from an earlier type or page from
                            // staying on screen.
                            adapter.setItems(new ArrayList<QuestionInfoBean>());
                            ToastUtil.show(QuestionInfoListActivity.this, "暂无问题~");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is only logged; the items already shown stay unchanged.
                    Logger.errorLong("QuestionInfoListActivity", "数据解析异常:" + e.getMessage());
                }
            }

            if(type.equals("getQuestionLoadMore")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        // Uses the same response shape as the first-page branch.
                        JSONArray array = dataObj.optJSONArray("questionList");
                        if (array != null && array.length() > 0) {
                            questionList = new ArrayList<>();
                            for(int i = 0; i < array.length(); i ++){
                                JSONObject obj = array.optJSONObject(i);
                                int id = obj.optInt("id");
                                String title = obj.optString("title");
                                String createtime = obj.optString("createtime");
                                String content = obj.optString("content");
                                String description = obj.optString("description");
                                QuestionInfoBean bean = new QuestionInfoBean();
                                bean.setId(id);
                                bean.setTitle(title);
                                bean.setCreateTime(createtime);
                                bean.setContent(content);
                                bean.setDescription(description);
                                questionList.add(bean);
                            }
                            // addItems appends this page after the items already shown.
                            adapter.addItems(questionList);
                        }else{
                            // An empty page keeps the current items and only tells the user there
                            // is nothing more.
                            ToastUtil.show(QuestionInfoListActivity.this, "没有更多啦~");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.errorLong("QuestionInfoListActivity", "数据解析异常:" + e.getMessage());
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String type) {
            // A cancelled request only stops the refresh animation and logs the tag.
            springView.onFinishFreshAndLoad();
            Logger.infoLong("QuestionInfoListActivity", type + "请求取消");
        }

        @Override
        public void onError(String errorInfo, String type) {
            springView.onFinishFreshAndLoad();
            // Only load-more rolls back, because a refresh sets pageNum to 1 anyway.
            if (type.equals("getQuestionLoadMore")) {
                pageNum--;
            }
            ToastUtil.show(QuestionInfoListActivity.this, "网络异常");
            Logger.infoLong("QuestionInfoListActivity", type + "：" + errorInfo);
        }
    };

    /**
     * Pull-down maps to a first-page reload and pull-up to the next page.
     */
    SpringView.OnFreshListener freshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            requestQuestions();
        }

        @Override
        public void onLoadmore() {
            requestMoreQuestions();
        }
    };

    public void showDetailFrame() {
        // The null check keeps this a no-op if called before initViews has found the frame.
        if(detailFrame != null) {
            detailFrame.setVisibility(View.VISIBLE);
            detailFrame.setClickable(true);
        }
    }

    public void hideDetailFrame() {
        if(detailFrame != null) {
            // INVISIBLE keeps the frame's layout space, and removeAllViews drops the detail views
            // so the next tap starts empty.
            detailFrame.setVisibility(View.INVISIBLE);
            detailFrame.setClickable(false);
            detailFrame.removeAllViews();
        }
    }

    public void openCustomerService() {
        // Delegates to customerContext.hideGroup when a context was passed in the intent;
        // otherwise the call does nothing.
        if(customerContext != null) {
            customerContext.hideGroup();
        }
    }
}
