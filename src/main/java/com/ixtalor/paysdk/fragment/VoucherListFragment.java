/*
 * Lists the logged-in session's vouchers in a SpringView, fetching them page by page from the
 * voucher list endpoint with sub_type "balancepay". A pull down calls refresh, which asks for page
 * 1, and a pull up calls loadMore, which asks for the page after the current one. The fragment is
 * its own HttpCallback and tells the two replies apart by tag. A refresh reply puts a new adapter
 * over the fresh list, while a load-more reply appends to the existing adapter and only then
 * advances page. Every outcome calls springView.onFinishFreshAndLoad: the no-token branches,
 * success, cancel and error.
 */
package com.ixtalor.paysdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.VoucherItemListAdapter;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.VoucherItem;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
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
 * 代金券列表
 */
public class VoucherListFragment extends BaseFragment implements HttpCallback {

    private static String logTag = "VoucherListFragment";

    /**
     * Holds the items parsed from the latest non-empty reply; each such reply replaces it with a
     * new list.
     */
    private List<VoucherItem> vouchers;
    /**
     * A non-empty refresh reply creates the adapter. The load-more reply appends through addItems,
     * so it depends on a refresh having set the adapter first.
     */
    private VoucherItemListAdapter adapter;
    /**
     * The page number is 1-based: the last page shown. refresh() resets it to 1, and loadMore()
     * asks for the next one and moves to it once that page is shown.
     */
    private int page = 1;
    private SpringView springView;
    private ListView listView;

    /**
     * Bridges SpringView's pull-down and pull-up gestures to refresh and loadMore; initViews
     * installs it.
     */
    SpringView.OnFreshListener refreshListener=new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onLoadmore() {
            loadMore();
        }
    };

    /**
     * page goes back to 1 before the token check, so even a refresh that sends nothing restarts
     * paging from the first page.
     */
    private void refresh(){
        page=1;
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("token", sessionModel.getToken());
            params.put("sub_type", "balancepay");
            // The page is sent as a decimal string, so the first request carries "1".
            params.put("page", page + "");
            HttpHelper.post(ApiUrls.VOUCHER_LIST_URL, this, params, "initVoucherList");
        } else {
            // Without a request no callback will come, so the SpringView is finished here instead.
            springView.onFinishFreshAndLoad();
            ToastUtil.show(getActivity(), "请先登录");
        }
    }

    private void initViews(View view) {
        springView = (SpringView) view.findViewById(getViewId("xt_voucher_spring"));
        listView = (ListView) view.findViewById(getViewId("xt_voucher_list"));

        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(refreshListener);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
    }

    private void loadMore() {
        // A load with no token, an error or an empty page leaves the page as it was, so the next
        // pull asks for the same page again.
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("token", sessionModel.getToken());
            params.put("sub_type", "balancepay");
            // Example: with page 2 shown, this asks for "3". page becomes 3 only when that reply
            // brings items.
            params.put("page", (page + 1) + "");
            HttpHelper.post(ApiUrls.VOUCHER_LIST_URL, this, params, "moreVoucherList");
        } else {
            springView.onFinishFreshAndLoad();
            ToastUtil.show(getActivity(), "请先登录");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_voucher_list"), container, false);
        // initViews must run before refresh, because refresh's no-token branch and every callback
        // use springView.
        initViews(view);
        refresh();
        return view;
    }


    @Override
    public void onSuccess(String result, String tag) {
        // Finish the pull before the activity check, so the SpringView is finished even when the
        // reply is dropped.
        springView.onFinishFreshAndLoad();
        // The user may have left the page before the reply came; nothing is left to update.
        if (getActivity() == null) {
            return;
        }

        if (tag.equals("initVoucherList")) {
            try {
                JSONObject obj = new JSONObject(result);
                int code = obj.optInt("code");
                // Code 1 is success. Any other code shows the server's "msg" as a toast and leaves
                // the list as it was.
                if (code == 1) {
                    JSONObject data = obj.optJSONObject("data");
                    // The items come from data.list. total is only logged.
                    JSONArray array = data.optJSONArray("list");
                    String total = data.optString("total");
                    Logger.error(logTag, "代金券总数total:" + total);
                    // A non-empty list builds a new adapter that replaces whatever was shown. An
                    // empty or missing list shows the no-vouchers toast and keeps the current
                    // list.
                    if (array!=null && array.length()>0){
                        vouchers=new ArrayList<>();
                        for (int i=0;i<array.length();i++){
                            VoucherItem voucherItem = new VoucherItem();
                            JSONObject jsonObject = array.optJSONObject(i);

                            voucherItem.setExpire(jsonObject.optString("expire"));
                            // org.json's opt getters fill missing fields with defaults: "" for
                            // strings, 0 for id, and NaN for money.
                            voucherItem.setMoney(jsonObject.optDouble("money"));
                            voucherItem.setName(jsonObject.optString("name"));
                            voucherItem.setDesc(jsonObject.optString("desc"));
                            voucherItem.setContent(jsonObject.optString("content"));
                            voucherItem.setId(jsonObject.optInt("id"));
                            vouchers.add(voucherItem);
                        }
                        adapter=new VoucherItemListAdapter(getActivity(),vouchers);
                        listView.setAdapter(adapter);
                    }else {
                        ToastUtil.show(getActivity(), "暂无可用代金券");
                    }
                } else {
                    ToastUtil.show(getActivity(), obj.optString("msg"));
                }
            } catch (JSONException e) {
                // A parse error is only logged; the list on screen stays unchanged.
                e.printStackTrace();
                Logger.error(logTag, tag + ":数据解析异常");
            }
        }else if (tag.equals("moreVoucherList")){
            try {
                JSONObject obj = new JSONObject(result);
                int code = obj.optInt("code");
                if (code == 1) {
                    JSONObject data = obj.optJSONObject("data");
                    JSONArray array = data.optJSONArray("list");
                    String total = data.optString("total");
                    Logger.error(logTag, "代金券总数total:" + total);
                    if (array!=null && array.length()>0){
                        // Load-more builds a list of this page's items and appends it to the
                        // adapter, below the pages already shown.
                        vouchers=new ArrayList<>();
                        for (int i=0;i<array.length();i++){
                            VoucherItem voucherItem = new VoucherItem();
                            JSONObject jsonObject = array.optJSONObject(i);

                            voucherItem.setExpire(jsonObject.optString("expire"));
                            voucherItem.setMoney(jsonObject.optDouble("money"));
                            voucherItem.setName(jsonObject.optString("name"));
                            voucherItem.setDesc(jsonObject.optString("desc"));
                            voucherItem.setContent(jsonObject.optString("content"));
                            voucherItem.setId(jsonObject.optInt("id"));
                            vouchers.add(voucherItem);
                        }
                        // page advances only after the items are appended. For example, with page
                        // 1 shown, a page-2 reply with three items adds them below and sets page
                        // to 2.
                        adapter.addItems(vouchers);
                        page++;
                    }else {
                        // An empty page leaves page unchanged, so the next pull up asks for the
                        // same number again.
                        ToastUtil.show(getActivity(), "没有更多了！");
                    }
                } else {
                    ToastUtil.show(getActivity(), obj.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error(logTag, tag + ":数据解析异常");
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String msg) {
        // Cancel and error finish the pull too, so every request ends with onFinishFreshAndLoad
        // whatever its outcome.
        springView.onFinishFreshAndLoad();
        Logger.error(logTag, ":取消网络请求");
    }

    @Override
    public void onError(String ex, String tag) {
        springView.onFinishFreshAndLoad();
        Logger.error(logTag, tag + "--->:" + ex);
    }
}
