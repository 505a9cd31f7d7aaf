/*
 * Shows a paged list of coupons in a ListView wrapped by a SpringView that supports
 * pull-to-refresh and pull-to-load-more. Creating the view and pulling down request page 1 under
 * tag initCouponList, and pulling up requests the page after the current one under tag
 * moreCouponList. onSuccess parses each reply into CouponItem objects, building a new adapter for
 * a first page or appending to the current adapter for a later page, and page is advanced only
 * after an appended page. Every reply path, whether success, error or cancel, first stops the
 * SpringView's refresh or load animation.
 */
package com.ixtalor.paysdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtalor.paysdk.adapter.CouponListAdapter;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.CouponItem;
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

public class CouponListFragment extends BaseFragment implements HttpCallback {
    private static String TAG = "CouponListFragment";
    private SpringView refreshView;
    private ListView listView;

    /**
     * 1-based number of the last page shown. Refresh resets it to 1, and each load-more asks for
     * the next page and raises it by one once that page is shown. For example, two load-mores
     * after a refresh ask for pages 2 and 3.
     */
    private int page = 1;
    private List<CouponItem> coupons;
    private CouponListAdapter couponAdapter;

    /**
     * Bridges the SpringView pull gestures to the two loaders.
     */
    SpringView.OnFreshListener refreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            loadFirstPage();
        }

        @Override
        public void onLoadmore() {
            loadNextPage();
        }
    };

    /**
     * 加载第一页的优惠券列表
     */
    private void loadFirstPage() {
        // Reset before the request goes out, so page reads 1 even if this reply fails or is empty.
        page = 1;
        SessionModel session = SessionModel.getInstance();
        // Without a token the animation is stopped here, since no callback will arrive to stop it.
        if (session == null || StringUtils.isEmptyOrNull(session.getToken())) {
            refreshView.onFinishFreshAndLoad();
            ToastUtil.show(getActivity(), "请先登录");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", session.getToken());
            params.put("sub_type", "couponpay");
            // Sent as a decimal string, e.g. "1".
            params.put("page", page + "");
            HttpHelper.post(ApiUrls.COUPON_LIST, this, params, "initCouponList");
        }
    }

    private void initViews(View view) {
        refreshView = (SpringView) view.findViewById(getViewId("xt_coupon_spring"));
        listView = (ListView) view.findViewById(getViewId("xt_coupon_list"));

        refreshView.setType(SpringView.Type.FOLLOW);
        refreshView.setListener(refreshListener);
        refreshView.setHeader(new SimpleHeader(getActivity()));
        refreshView.setFooter(new SimpleFooter(getActivity()));
    }

    /**
     * 加载下一页的优惠券列表
     */
    private void loadNextPage() {
        SessionModel session = SessionModel.getInstance();
        if (session == null || StringUtils.isEmptyOrNull(session.getToken())) {
            refreshView.onFinishFreshAndLoad();
            ToastUtil.show(getActivity(), "请先登录");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", session.getToken());
            params.put("sub_type", "couponpay");
            // Only the request uses page + 1; page itself changes in onSuccess, so a failed
            // load-more can be retried for the same page. With page 3 shown, this asks for 4.
            params.put("page", (page + 1) + "");
            HttpHelper.post(ApiUrls.COUPON_LIST, this, params, "moreCouponList");
        }
    }

    @Override
    public void onSuccess(String response, String tag) {
        // Stopped before the activity check so the animation ends even when the reply arrives
        // after the user leaves.
        refreshView.onFinishFreshAndLoad();
        // The user may have left the page before the reply came; nothing is left to update.
        if (getActivity() == null) {
            return;
        }
        if (tag.equals("initCouponList")){

        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.optInt("code") == 1){
                JSONObject dataObj = object.optJSONObject("data");
                JSONArray array = dataObj.optJSONArray("list");
                // total is read only for the log line below.
                String total = dataObj.optString("total");
                Logger.error(TAG,"优惠券总数total:" + total);
                // A non-empty first page gets a new adapter; a later page is appended to it. An
                // empty or missing list keeps the current rows and shows a hint.
                if(array != null && array.length() > 0){
                    // Holds only this reply's items; the adapter owns the rows already shown.
                    coupons = new ArrayList<CouponItem>();
                    for (int i = 0; i<array.length(); i++){
                        CouponItem coupon = new CouponItem();
                        JSONObject item = array.optJSONObject(i);
                        coupon.setExpire(item.optString("expire"));
                        // org.json's optDouble yields NaN when money is missing or not numeric.
                        coupon.setMoney(item.optDouble("money"));
                        coupon.setName(item.optString("name"));
                        coupon.setDesc(item.optString("desc"));
                        coupon.setContent(item.optString("content"));
                        coupon.setId(item.optInt("id"));
                        coupons.add(coupon);
                    }
                    if (tag.equals("moreCouponList")) {
                        // Appends to the adapter built from the most recent non-empty first page.
                        couponAdapter.addItems(coupons);
                        page += 1;
                    } else {
                        couponAdapter = new CouponListAdapter(getActivity(), coupons);
                        listView.setAdapter(couponAdapter);
                    }
                }else{
                    // An empty load-more also lands here, leaving page unchanged and the current
                    // rows in place.
                    ToastUtil.show(getActivity(), "暂无可用优惠券");
                }
            }else{
                ToastUtil.show(getActivity(), object.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, tag + ":数据解析异常");
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {
        // Cancelled requests must also stop the animation, or the SpringView stays in its loading
        // state.
        refreshView.onFinishFreshAndLoad();
        Logger.error(TAG, ":取消网络请求");
    }

    @Override
    public void onError(String result, String tag) {
        // Errors are only logged and the list is left as it was.
        refreshView.onFinishFreshAndLoad();
        Logger.error(TAG, tag + "--->:" + result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_coupon_list"), container, false);
        // Must run before loadFirstPage, whose no-token path calls
        // refreshView.onFinishFreshAndLoad.
        initViews(view);
        loadFirstPage();
        return view;
    }
}
