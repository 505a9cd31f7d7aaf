/*
 * Shows a pull-to-refresh list of vouchers fetched page by page for one order, lets the user tick
 * vouchers, and returns the picks to the calling screen. onCreate reads the order number, sub
 * type, choice limit, row position, pay type and earlier picks from the Intent, then loadFirstPage
 * and loadNextPage post requests whose tag tells onSuccess whether to replace or append the list.
 * onSuccess rebuilds the adapter after each page and pre-marks vouchers whose id matches an
 * earlier pick. The click listeners keep selectedVouchers, each bean's selected flag and the row's
 * check icon in step, and submit and "no voucher" both finish with result code 1 carrying the
 * picks, the pay type and the position.
 */
package com.ixtalor.paysdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.adapter.VoucherListAdapter;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.PayTypeBean;
import com.ixtalor.paysdk.model.VoucherBean;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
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
 * 选择优惠劵界面
 */
public class XTChooseVoucherActivity extends XTBaseActivity implements HttpCallback {
    private static String logTag = "XTChooseVoucherActivity";

    private ListView voucherListView;
    private SpringView springView;
    private RelativeLayout backLayout;
    private TextView submitView, noVoucherView;

    /**
     * Stays null until the first non-empty page arrives; the item click handler indexes into it by
     * row position, so it must match the adapter's data.
     */
    private List<VoucherBean> voucherList;
    /**
     * Collects picks from both taps and id matching in onSuccess, and is what gets sent back as
     * "voucher_info".
     */
    private List<VoucherBean> selectedVouchers = new ArrayList<>();
    private VoucherListAdapter voucherAdapter;
    private Context context;

    private String orderNumber, subType;
    /**
     * One-based page number, reset to 1 by a refresh and advanced by each load-more request.
     */
    private int page = 1;
    /**
     * Upper limit on picks, checked only when submitting; it defaults to 1 when the caller passes
     * no "max_choose_num".
     */
    private int maxChooseNum = 1;
    /**
     * Caller's row position, echoed back unchanged in the result; -1 when the extra is missing.
     */
    private int position;
    private PayTypeBean payTypeBean;
    /**
     * Earlier picks from the caller, used only to match new list items by id.
     */
    private ArrayList<VoucherBean> chosenVouchers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_voucher_choose"));
        context = this;

        initViews();
        bindListeners();

        loadFirstPage();
    }

    /**
     * 视图初始化
     */
    private void initViews() {
        voucherListView = (ListView) findViewById(getViewId("xt_voucher_list_view"));

        springView = (SpringView) findViewById(getViewId("xt_voucher_spinner"));
        backLayout = (RelativeLayout) findViewById(getViewId("xt_voucher_rl_back"));
        submitView = (TextView) findViewById(getViewId("xt_voucher_tv_submit"));
        noVoucherView = (TextView) findViewById(getViewId("xt_tv_no_voucher"));

        // Pulling down calls loadFirstPage and pulling up calls loadNextPage through
        // refreshListener.
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(refreshListener);
        springView.setHeader(new SimpleHeader(this));
        springView.setFooter(new SimpleFooter(this));

        Intent intent = getIntent();
        if (intent != null) {
            orderNumber = intent.getStringExtra("orderNumber");
            subType = intent.getStringExtra("sub_type");
            maxChooseNum = intent.getIntExtra("max_choose_num", 1);
            position = intent.getIntExtra("position", -1);
            payTypeBean = (PayTypeBean) intent.getSerializableExtra("payTypeBean");
            // The earlier picks are read before loadFirstPage runs in onCreate, so the first
            // response can already pre-mark them.
            chosenVouchers = (ArrayList<VoucherBean>) intent.getSerializableExtra("voucherBeans");
        }
    }

    /**
     * 各种点击监听
     */
    private void bindListeners() {
        voucherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes voucherList directly, which holds because the adapter
                // is built over this same list.
                VoucherBean voucherBean = voucherList.get(position);
                VoucherListAdapter.ViewHolder holder = (VoucherListAdapter.ViewHolder) view.getTag();
                // The row icon's current state decides the direction: tapping a ticked row removes
                // its bean from the picks, tapping an unticked one adds it, with no limit check at
                // this point.
                if (holder.checkIcon.isSelected()) {
                    selectedVouchers.remove(voucherBean);
                    voucherBean.setSelected(false);
                    holder.checkIcon.setSelected(false);
                } else {
                    selectedVouchers.add(voucherBean);
                    voucherBean.setSelected(true);
                    holder.checkIcon.setSelected(true);
                }
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example with maxChooseNum 1 and two ticked vouchers, the toast shows and the
                // screen stays open.
                if (selectedVouchers.size() > maxChooseNum) {
                    ToastUtil.show(context, "最多可选" + maxChooseNum + "张劵");
                } else {
                    Intent intent = new Intent();
                    // Cast to Serializable so the ArrayList travels as one extra.
                    intent.putExtra("voucher_info", (Serializable) selectedVouchers);
                    intent.putExtra("payTypeBean", payTypeBean);
                    intent.putExtra("position", position);
                    setResult(1, intent);
                    finish();
                }
            }
        });
        noVoucherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the picks sends the caller an empty list, meaning no voucher is used
                // for this pay type.
                selectedVouchers.clear();
                Intent intent = new Intent();
                intent.putExtra("voucher_info", (Serializable) selectedVouchers);
                intent.putExtra("payTypeBean", payTypeBean);
                intent.putExtra("position", position);
                setResult(1, intent);
                finish();
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default canceled result
                // and no voucher data.
                finish();
            }
        });
    }

    /**
     * 加载第一页数据
     */
    private void loadFirstPage() {
        // Resetting the page makes a refresh ask the server for page 1 again.
        page = 1;
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("ordernumber", orderNumber);
            params.put("token", sessionModel.getToken());
            params.put("sub_type", subType);
            params.put("page", page + "");
            // The tag "GetPaySubList" makes onSuccess start a fresh list instead of appending.
            HttpHelper.post(ApiUrls.GET_PAY_SUB_LIST, this, params, "GetPaySubList");
        } else {
            ToastUtil.show(this, "请先登录");
        }
    }

    /**
     * 加载下一页数据
     */
    private void loadNextPage() {
        // The page advances before the request, and the tag "GetPaySubListLoadMore" makes
        // onSuccess append to the current list.
        page++;
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("ordernumber", orderNumber);
            params.put("token", sessionModel.getToken());
            params.put("sub_type", subType);
            params.put("page", page + "");
            HttpHelper.post(ApiUrls.GET_PAY_SUB_LIST, this, params, "GetPaySubListLoadMore");
        } else {
            ToastUtil.show(this, "请先登录");
        }
    }

    @Override
    public void onSuccess(String result, String tag) {
        // The spinner is stopped first so refresh or load-more ends whatever the response holds.
        springView.onFinishFreshAndLoad();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A code of 1 marks success; any other code shows the server's "msg" text.
            if (jsonObject.optInt("code") == 1) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray jsonArray = data.optJSONArray("list");
                // An empty or absent list, such as a load-more past the last page, leaves the
                // shown list untouched and only shows a toast.
                if (jsonArray != null && jsonArray.length() > 0) {
                    // A new list is made on the first load or on refresh; only a load-more
                    // response with an existing list appends.
                    if (voucherList == null || !tag.equals("GetPaySubListLoadMore")) {
                        voucherList = new ArrayList<>();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        VoucherBean voucherBean = new VoucherBean();
                        JSONObject voucherObject = jsonArray.optJSONObject(i);
                        voucherBean.setExpire(voucherObject.optString("expire"));
                        voucherBean.setMoney(voucherObject.optDouble("money"));
                        voucherBean.setName(voucherObject.optString("name"));
                        voucherBean.setDesc(voucherObject.optString("desc"));
                        voucherBean.setContent(voucherObject.optString("content"));
                        int id = voucherObject.optInt("id");
                        voucherBean.setId(id);
                        // 标记之前已选中的优惠劵
                        if (chosenVouchers != null && chosenVouchers.size() > 0) {
                            for (int j = 0; j < chosenVouchers.size(); j++) {
                                if (chosenVouchers.get(j).getId() == id) {
                                    voucherBean.setSelected(true);
                                    selectedVouchers.add(voucherBean);
                                    break;
                                } else {
                                    voucherBean.setSelected(false);
                                }
                            }
                        }
                        voucherList.add(voucherBean);
                    }
                    // The adapter is rebuilt over the whole list after every page, so appended
                    // items show together with earlier ones.
                    voucherAdapter = new VoucherListAdapter(this, voucherList);
                    voucherListView.setAdapter(voucherAdapter);
                } else {
                    ToastUtil.show(this, "暂无可用优惠劵");
                }
            } else {
                ToastUtil.show(this, jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The tag in the log tells whether the first-page or load-more response failed to
            // parse.
            Logger.error(logTag, tag + ":数据解析异常");
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {
        springView.onFinishFreshAndLoad();
        Logger.error(logTag, ":取消网络请求");
    }

    @Override
    public void onError(String error, String tag) {
        springView.onFinishFreshAndLoad();
        Logger.error(logTag, tag + "--->:" + error);
    }

    /**
     * Being a field initializer, this listener exists before onCreate passes it to the SpringView.
     */
    SpringView.OnFreshListener refreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onLoadmore() {
            loadNextPage();
        }

        @Override
        public void onRefresh() {
            loadFirstPage();
        }
    };

}
