/*
 * Runs the payment step for an order that arrives in the launching Intent under "orderBean",
 * letting the user combine voucher kinds with balance or third-party methods. onCreate shows the
 * order and posts a sub-order request, and its reply fills the list of pay methods. Voucher taps
 * go through XTChooseVoucherActivity and come back in onActivityResult, which recomputes
 * remainingAmount, while balance taps toggle entries in place. voucherPayMap and balancePayMap are
 * merged into selectedPayMap after each change. The pay button either submits at once or first
 * fetches user info and asks for the security password, and the outcome is reported through
 * PayModel's callback as "1" or "0".
 */
package com.ixtalor.paysdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtalor.paysdk.adapter.PayTypeListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.listener.TextCallback;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.dialog.InputPasswordDialog;
import com.ixtalor.paysdk.model.PayTypeBean;
import com.ixtalor.paysdk.model.OrderDetailBean;
import com.ixtalor.paysdk.model.VoucherBean;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.KeyValue;
import com.ixtalor.paysdk.model.pay.PayModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.LoadingDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class XTChoosePayActivityRecharge extends XTBaseActivity implements Serializable {
    /**
     * Request code for the voucher chooser, whose result is read only when its resultCode is 1.
     */
    private static int voucherRequestCode = 101;
    /**
     * Request code for XTPayActivity, whose result is read only when its resultCode is 666.
     */
    private static int payResultRequestCode = 201;
    private static String logTag = "XTChoosePayActivityRecharge";
    private Context context;
    /**
     * Stays empty until handleSubOrderResponse replaces it with the server's ordernumber. It is
     * then passed to the adapter and the voucher chooser and sent in the pay request.
     */
    private String orderNumber = "";
    /**
     * Set to the order's pay amount in bindViews and recomputed after each voucher change. The pay
     * button label shows it, and balance methods get it as their amount. A value of 0 means the
     * vouchers cover the whole price.
     */
    private double remainingAmount;
    private OrderDetailBean orderBean;
    private TextView orderIdTextView, commodityIdTextView, priceTextView, gameNameTextView, payTextView,backTextView;
    private ListView payListView;
    private PayTypeListAdapter payAdapter;
    private List<PayTypeBean> payItems;
    /**
     * Keys are PayTypeBean objects taken from payItems, and values are their chosen vouchers. It
     * is always rebuilt by clearing it and copying in the two maps below, so it is never edited on
     * its own.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> selectedPayMap = new ConcurrentHashMap<>();
    /**
     * Holds type 0 methods picked by tapping. Each value is a new empty list.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> balancePayMap = new ConcurrentHashMap<>();
    /**
     * Holds voucher kinds that have at least one chosen voucher. An empty selection from the
     * chooser removes the key.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> voucherPayMap = new ConcurrentHashMap<>();
    private LoadingDialog loadingDialog;
    /**
     * token and uid are cached from the last session read and later reused by requestUserInfo.
     */
    private String token = "";
    private String uid = "";
    /**
     * Time of the last accepted pay-button click, used to ignore repeats within 1000 ms.
     */
    private long lastClickTime = 0L;
    private ConfirmDialog confirmDialog;
    private InputPasswordDialog passwordDialog;
    /**
     * One callback serves all three posts and dispatches on the tag string. The tags must match
     * those passed to HttpHelper.post: "paySubOrder", "GetUserInfo" and "PayOrder".
     */
    HttpCallback requestCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            Logger.info(logTag, tag + ":请求成功:" + result);
            if (tag.equals("paySubOrder")) {
                handleSubOrderResponse(result);
            }
            if (tag.equals("GetUserInfo")) {
                handleUserInfoResponse(result);
            }
            if (tag.equals("PayOrder")) {
                // The loading dialog is shown only in submitPayOrder, so only the PayOrder reply
                // dismisses it.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                handlePayResponse(result);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info(logTag, tag + "---onCancelled:");
        }

        @Override
        public void onError(String error, String requestTag) {
            // Errors only toast and log. No selection state changes, so the user can press pay
            // again.
            if (requestTag.equals("paySubOrder")) {
                ToastUtil.show(context, "网络异常");
                Logger.info(logTag, "onFailure:  补单失败:" + error);
            }
            if (requestTag.equals("GetUserInfo")) {
                ToastUtil.show(context, "网络异常");
                Logger.info(logTag, "onFailure:  获取个人信息失败:" + error);
            }
            if (requestTag.equals("PayOrder")) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "网络异常");
                Logger.info(logTag, "onFailure:  支付失败:" + error);
            }
        }

    };

    /**
     * On code 1, reads data.order.ordernumber into orderNumber and turns each data.payList entry
     * into a PayTypeBean, then builds a new adapter. Any other code toasts the server's msg. For
     * example, an entry with total 3 starts with the tip "3张可使用劵".
     */
    private void handleSubOrderResponse(String result) {
        Logger.info(logTag, "补单返回数据 :" + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject jsonData = jsonObject.optJSONObject("data");
                JSONObject jsonOrder = jsonData.optJSONObject("order");
                // From here on the server's order number replaces the one from the Intent.
                orderNumber = jsonOrder.optString("ordernumber");
                JSONArray jsonPayList = jsonData.optJSONArray("payList");
                if (jsonPayList != null && jsonPayList.length() > 0) {
                    // payItems is replaced outright. List positions index into it in onItemClick
                    // and onActivityResult.
                    payItems = new ArrayList<>();
                    for (int i = 0; i < jsonPayList.length(); i++) {
                        JSONObject jsonPayItem = jsonPayList.optJSONObject(i);
                        PayTypeBean payBean = new PayTypeBean();
                        payBean.setPayCode(jsonPayItem.optString("pay_code"));
                        payBean.setPayCodeName(jsonPayItem.optString("pay_code_name"));
                        payBean.setPayType(jsonPayItem.optString("pay_type"));
                        payBean.setMustPwd(jsonPayItem.optString("must_pwd"));
                        payBean.setHasChoose(jsonPayItem.optString("has_choose"));
                        payBean.setMaxChooseNum(jsonPayItem.optString("max_choose_num"));
                        payBean.setIcon(jsonPayItem.optString("icon"));
                        payBean.setTotal(jsonPayItem.optInt("total"));
                        payBean.setTip(payBean.getTotal() + "张可使用劵");
                        payItems.add(payBean);
                    }
                    // The adapter also receives orderNumber, so it must be read before this line.
                    payAdapter = new PayTypeListAdapter(this, payItems, orderNumber);
                    payListView.setAdapter(payAdapter);
                } else {
                    ToastUtil.show(this, "没有可支付方式");
                }
            } else {
                ToastUtil.show(this, jsonObject.optString("msg"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(logTag, "补单数据解析异常");
        }
    }


    /**
     * The order matters here. bindViews reads orderBean from the Intent, and requestSubOrder uses
     * it, so the request has to come after bindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_choose_pay_recharge"));
        context = this;
        loadingDialog = new LoadingDialog(this);
        bindViews();
        bindListeners();
        requestSubOrder();
    }

    /**
     * Handles two results: a changed voucher selection for one voucher kind, and the outcome of
     * the payment page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == voucherRequestCode && resultCode == 1) {
            // position is the same payItems index that onItemClick put into the Intent, so it
            // points at the tapped voucher kind.
            int position = data.getIntExtra("position", -1);
            ArrayList<VoucherBean> voucherList = (ArrayList<VoucherBean>) data.getSerializableExtra("voucher_info");
            PayTypeBean payBean = payItems.get(position);
            // A non-empty list replaces that kind's selection and its tip becomes "选中N张劵". An
            // empty or null list removes the kind and restores the tip showing the available
            // count.
            if (voucherList != null && voucherList.size() > 0) {
                payBean.setTip("选中" + voucherList.size() + "张劵");
                voucherPayMap.put(payBean, voucherList);
            } else {
                payBean.setTip(payBean.getTotal() + "张可使用劵");
                voucherPayMap.remove(payBean);
            }
            //计算总共的抵用券余额
            double total = calculateVoucherTotal(voucherPayMap);
            // getPayAmount holds the order price, the same value shown in priceTextView. For
            // example, a price of 30 with vouchers of 10 and 5 leaves a gap of 15 to pay by other
            // means.
            double gap = Double.parseDouble(orderBean.getPayAmount()) - total;
            gap = AppUtils.formatDouble(gap);
            // If the vouchers fall short, type 0 items are re-enabled with the new gap. Otherwise,
            // for example with a price of 30 and vouchers of 20 and 15, the gap is -5.
            // remainingAmount becomes 0, and every type ≤ 0 item is disabled and dropped from
            // balancePayMap.
            if (gap > 0) {
                remainingAmount = gap;
                for (int i = 0; i < payItems.size(); i++) {
                    PayTypeBean payItem = payItems.get(i);
                    // has_choose decides behaviour throughout: above 0 is a voucher kind, 0 is
                    // balance or third-party, below 0 is anything else. Only items of type 0 are
                    // re-enabled and given the new remaining amount here.
                    int type = Integer.parseInt(payItem.getHasChoose());
                    if (type == 0) {
                        // A balance method already in balancePayMap is this same object, so it
                        // picks up the new amount for submission.
                        payItem.setEnabled(true);
                        payItem.setAmount(remainingAmount + "");
                    }
                }
            } else {
                remainingAmount = 0;
                for (int i = 0; i < payItems.size(); i++) {
                    PayTypeBean payItem = payItems.get(i);
                    int type = Integer.parseInt(payItem.getHasChoose());
                    if (type <= 0) {
                        payItem.setEnabled(false);
                        balancePayMap.remove(payItem);
                    }
                }
            }
            //清空已选中map，抵用券有变化，则数据重新加入
            selectedPayMap.clear();
            // Vouchers are copied first and balance methods second, so the merged map reflects
            // both after this voucher change.
            selectedPayMap.putAll(voucherPayMap);
            selectedPayMap.putAll(balancePayMap);
            payTextView.setText("￥" + remainingAmount + "去支付");
            // Items were changed in place, so the adapter is handed the same list again to redraw
            // the tips and enabled states.
            payAdapter.setItems(payItems);
        }
        // Only a pay_result of "1" closes this screen. Any other value leaves the selection in
        // place for another try.
        if (requestCode == payResultRequestCode && resultCode == 666) {
            String result = data.getStringExtra("pay_result");
            if (result.equals("1")) {
                finish();
            }
        }
    }

    /**
     * 计算选中的代用券总和
     */
    private double calculateVoucherTotal(ConcurrentHashMap<PayTypeBean, List<VoucherBean>> selectedPayMap) {
        double total = 0;
        Iterator<PayTypeBean> iterator = selectedPayMap.keySet().iterator();
        while (iterator.hasNext()) {
            PayTypeBean payBean = iterator.next();
            int type = Integer.parseInt(payBean.getHasChoose());
            //抵用券
            if (type > 0) {
                List<VoucherBean> voucherList = selectedPayMap.get(payBean);
                if (voucherList != null && voucherList.size() > 0) {
                    for (int i = 0; i < voucherList.size(); i++) {
                        VoucherBean voucher = voucherList.get(i);
                        total = total + voucher.getMoney();
                    }
                }
            }
        }
        return total;
    }

    /**
     * Cancel only dismisses the dialog. Submit opens MenuActivity in a new task and finishes this
     * screen. It is used to send the user off to bind a phone number or set a security password.
     */
    private void showTipDialog(String title) {
        confirmDialog = new ConfirmDialog.Builder()
                .setContent(title)
                .setTitle("提示")
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                })
                .setSubmitListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        finish();
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                }).show(context, getFragmentManager());
    }

    /**
     * Re-reads the session first, then builds a form with ordernumber, token, order_type "spend"
     * and payList. payList is a JSON array with one {pay_code, pay_amount, pay_extend_id} object
     * per selected method. An empty map only logs and returns, with no toast.
     */
    private void submitPayOrder(Map<PayTypeBean, List<VoucherBean>> selectedPayMap) {
        SessionModel loginModel = SessionModel.getInstance();
        token = loginModel.getToken();
        uid = LoginSubUserModel.getInstance().getSubUserUid();
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(this, "用户未登录");
            return;
        }
        if (selectedPayMap == null || selectedPayMap.size() <= 0) {
            Logger.info(logTag, "请选择支付方式");
            return;
        }
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("ordernumber", orderNumber);
        hashMap.put("token", loginModel.getToken());
        hashMap.put("order_type", "spend");
        List<Map<String, String>> payList = new ArrayList<>();
        for (PayTypeBean key : selectedPayMap.keySet()) {
            int type = Integer.parseInt(key.getHasChoose());
            // Only a key whose has_choose is exactly 1 adds pay_password. Since all such keys
            // share one form field, the last one iterated sets it.
            if (type == 1) {
                hashMap.put("pay_password", key.getPayPassword());
            }
            List<VoucherBean> voucherList = selectedPayMap.get(key);
            String voucherString = "";
            // Voucher ids are joined with commas, so ids 7 and 9 give "7,9". A balance method has
            // an empty list and sends "".
            if (voucherList != null && voucherList.size() > 0) {
                for (int i = 0; i < voucherList.size(); i++) {
                    if (i == 0) {
                        voucherString = voucherString + voucherList.get(i).getId();
                    } else {
                        voucherString = voucherString + "," + voucherList.get(i).getId();
                    }
                }
            }
            Map<String, String> payEntry = new HashMap<>();
            payEntry.put("pay_code", key.getPayCode());
            payEntry.put("pay_amount", key.getAmount() + "");
            payEntry.put("pay_extend_id", voucherString);
            payList.add(payEntry);
        }
        // The list is sent as one JSON string field inside the form, not as nested form fields.
        hashMap.put("payList", new Gson().toJson(payList));
        HttpHelper.post(ApiUrls.PAY_ORDER, requestCallback, hashMap, "PayOrder");
        if (loadingDialog != null) {
            // The loading dialog is shown after posting, and the PayOrder branches in
            // requestCallback dismiss it.
            loadingDialog.show();
        }
    }

    /**
     * Besides finding views, reads orderBean from the Intent and seeds remainingAmount from its
     * pay amount. Anything that uses orderBean must run after this method.
     */
    private void bindViews() {
        backTextView = (TextView) findViewById(getViewId("xt_order_tv_back"));
        orderIdTextView = (TextView) findViewById(getViewId("xt_order_tv_order_id"));
        commodityIdTextView = (TextView) findViewById(getViewId("xt_order_tv_commodity_id"));
        priceTextView = (TextView) findViewById(getViewId("xt_order_tv_price"));
        gameNameTextView = (TextView) findViewById(getViewId("xt_order_tv_game_name"));
        payListView = (ListView) findViewById(getViewId("xt_order_list_view"));
        payTextView = (TextView) findViewById(getViewId("xt_order_tv_pay"));
        orderBean = (OrderDetailBean) getIntent().getSerializableExtra("orderBean");
        remainingAmount = Double.parseDouble(orderBean.getPayAmount());
        orderIdTextView.setText("订单号：" + orderBean.getOrderNumber());
        // Only the first item's name is shown, and a null item list shows an empty string.
        commodityIdTextView.setText(orderBean.getItems() == null ? "" : orderBean.getItems().get(0).getName());
        priceTextView.setText("￥" + orderBean.getPayAmount());
        gameNameTextView.setText(orderBean.getGameName());
        payTextView.setText("￥" + remainingAmount + "去支付");
    }

    /**
     * 校验同名类型只能选择一种
     */
    private boolean checkNoDuplicateType(Map<PayTypeBean, List<VoucherBean>> selectedPayMap) {
        List<String> typeList = new ArrayList<>();
        for (PayTypeBean key : selectedPayMap.keySet()) {
            String type = key.getPayType();
            if (!typeList.contains(type)) {
                typeList.add(type);
            } else {
                ToastUtil.show(context, "同一类型支付方式只能选一种");
                return false;
            }
        }
        return true;
    }

    /**
     * 已选中map中是否有类型大于0的支付方式（需要输入安全密码）
     */
    private boolean hasVoucherPayType(Map<PayTypeBean, List<VoucherBean>> selectedPayMap) {
        for (PayTypeBean key : selectedPayMap.keySet()) {
            int type = Integer.parseInt(key.getHasChoose());
            if (type > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 已选中map中是否有类型为0的支付方式（第三方支付）
     */
    private boolean hasBalancePayType(Map<PayTypeBean, List<VoucherBean>> selectedPayMap) {
        // The pay button uses this to require a balance or third-party method whenever
        // remainingAmount is still above 0.
        for (PayTypeBean key : selectedPayMap.keySet()) {
            int type = Integer.parseInt(key.getHasChoose());
            if (type == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wires the pay button, taps on list items and the back button.
     */
    private void bindListeners() {
        payTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click less than 1000 ms after the last accepted one is ignored. For example,
                // clicks at 0, 800 and 1200 ms pass at 0 and 1200. The timestamp is updated even
                // if later checks reject the click.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis();
                } else {
                    return;
                }
                if (selectedPayMap != null && selectedPayMap.size() > 0) {
                    boolean isPass = checkNoDuplicateType(selectedPayMap);
                    // The duplicate check above has already run and may have toasted. This
                    // uncovered-amount check still returns before isPass is used.
                    if (remainingAmount > 0 && !hasBalancePayType(selectedPayMap)) {
                        ToastUtil.show(context, "抵用券金额不足,请选择第三方支付");
                        return;
                    }
                    if (isPass) {
                        //校验是否包含类型大于0的支付方式，包含需要输入安全密码，不包含不需要密码直接提交
                        if (hasVoucherPayType(selectedPayMap)) {
                            requestUserInfo();
                        } else {
                            submitPayOrder(selectedPayMap);
                        }
                    }
                } else {
                    ToastUtil.show(context, "请选择至少一种支付方式");
                }
            }
        });
        payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The ViewHolder comes from the row's tag, which the adapter sets, and gives
                // direct access to the row's checkbox.
                PayTypeListAdapter.ViewHolder holder = (PayTypeListAdapter.ViewHolder) view.getTag();
                PayTypeBean payBean = payItems.get(position);
                int type = Integer.parseInt(payBean.getHasChoose());
                // Type 1 opens the voucher chooser with the current selection so it can be
                // preselected, along with max_choose_num parsed as an int. Types other than 0 and
                // 1 ignore taps.
                if (type == 1) {
                    List<VoucherBean> selectedVoucherList = voucherPayMap.get(payBean);
                    Intent intent = new Intent(XTChoosePayActivityRecharge.this, XTChooseVoucherActivity.class)
                            .putExtra("position", position)
                            .putExtra("orderNumber", orderNumber)
                            .putExtra("payTypeBean", payBean)
                            .putExtra("max_choose_num", Integer.parseInt(payBean.getMaxChooseNum()))
                            .putExtra("voucherBeans", (Serializable) selectedVoucherList)
                            .putExtra("sub_type", payBean.getPayCode());
                    startActivityForResult(intent, voucherRequestCode);
                } else if (type == 0) {
                    // When nothing is left to pay, a tap unchecks and disables the checkbox and
                    // leaves balancePayMap unchanged.
                    if (remainingAmount > 0) {
                        // With no balance method chosen yet, the tap simply toggles this item, and
                        // checking it sets its amount to remainingAmount.
                        if (balancePayMap.size() == 0) {
                            if (holder.voucherCheckbox.isChecked()) {
                                holder.voucherCheckbox.setChecked(false);
                                balancePayMap.remove(payBean);
                            } else {
                                holder.voucherCheckbox.setChecked(true);
                                payBean.setAmount(remainingAmount + "");
                                balancePayMap.put(payBean, new ArrayList<>());
                            }
                        } else {
                            // The loop only looks for a chosen method of the same pay_type; the
                            // tapped item is then toggled once.
                            boolean sameType = false;
                            Iterator<PayTypeBean> iterator = balancePayMap.keySet().iterator();
                            while (iterator.hasNext()) {
                                PayTypeBean chosen = iterator.next();
                                sameType = sameType || payBean.getPayType().equals(chosen.getPayType());
                            }
                            // If this item is unchecked and a chosen method shares its pay_type,
                            // the tap is refused. An unchecked item of a new type is added, and a
                            // checked item is unchecked and removed.
                            if (!holder.voucherCheckbox.isChecked() && sameType) {
                                ToastUtil.show(XTChoosePayActivityRecharge.this, "请先取消同类型的支付方式");
                            } else if (!holder.voucherCheckbox.isChecked()) {
                                holder.voucherCheckbox.setChecked(true);
                                payBean.setAmount(remainingAmount + "");
                                balancePayMap.put(payBean, new ArrayList<>());
                            } else {
                                //重置
                                holder.voucherCheckbox.setChecked(false);
                                balancePayMap.remove(payBean);
                            }
                        }

                    } else {
                        holder.voucherCheckbox.setChecked(false);
                        holder.voucherCheckbox.setEnabled(false);
                    }
                    // selectedPayMap is rebuilt after every type 0 tap, including the disabled
                    // case, so it always matches both maps.
                    selectedPayMap.clear();
                    selectedPayMap.putAll(balancePayMap);
                    selectedPayMap.putAll(voucherPayMap);
                }
            }
        });

        // Leaving by the back button reports "0" to the pay callback after finishing.
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                notifyPayCancelled();
            }
        });
    }

    /**
     * Reads the session, caches token and uid for later use, and posts the order number taken from
     * the Intent. Without a token or uid it toasts and sends nothing.
     */
    private void requestSubOrder() {
        SessionModel loginModel = SessionModel.getInstance();
        token = loginModel.getToken();
        uid = LoginSubUserModel.getInstance().getSubUserUid();
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(this, "用户未登录");
            return;
        }
        Map hashMap = new HashMap();
        hashMap.put("token", token);
        hashMap.put("order_type", "spend");
        // The order number is sent as ordernumber. The number used afterwards comes
        // from the server reply in handleSubOrderResponse.
        hashMap.put("ordernumber", orderBean.getOrderNumber());
        HttpHelper.post(ApiUrls.PAY_SUB_ORDER, requestCallback, hashMap, "paySubOrder");
    }

    /**
     * Input shorter than 6 characters toasts and leaves the dialog open for another try.
     */
    private void showPasswordDialog() {
        passwordDialog = new InputPasswordDialog.Builder()
                .setCallback(new TextCallback() {
                    @Override
                    public void onTextChanged(String s) {
                        // The dialog calls back with the entered text on submit, and a value of 6 or more
                        // characters is taken as the full password. It is stored on every selected
                        // method with type above 0 before submitting.
                        if (!StringUtils.isEmptyOrNull(s) && s.length() >= 6) {
                            Iterator<PayTypeBean> it = selectedPayMap.keySet().iterator();
                            while (it.hasNext()) {
                                PayTypeBean payBean = it.next();
                                int type = Integer.parseInt(payBean.getHasChoose());
                                if (type > 0) {
                                    payBean.setPayPassword(s);
                                }
                            }
                            // The order is submitted before the dialog is dismissed, and the
                            // selected map now carries the password on its voucher keys.
                            submitPayOrder(selectedPayMap);
                            if (passwordDialog != null) {
                                passwordDialog.dismiss();
                            }
                        } else {
                            ToastUtil.show(context, "安全密码格式错误");
                        }
                    }
                }).show(context, getFragmentManager());
    }

    /**
     * Posts only the token. The reply decides whether the password dialog can be shown.
     */
    private void requestUserInfo() {
        // token and uid here are the values last read by requestSubOrder or submitPayOrder,
        // not a fresh read of the session.
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            Logger.error(logTag, "用户未登录");
            ToastUtil.show(context, "用户未登录");
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("token", token);
        HttpHelper.post(ApiUrls.USER_INFO, requestCallback, hashMap, "GetUserInfo");
    }

    /**
     * On code 1, a missing mobile prompts the user to bind a phone. A mobile with has_password of
     * 1 opens the password dialog, and any other value prompts the user to set a password. Code
     * 1001 is passed to ExitDialog, and other failure codes are only logged.
     */
    private void handleUserInfoResponse(String result) {
        Logger.info(logTag, "用户信息数据:" + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject jsonData = jsonObject.optJSONObject("data");
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject jsonUser = jsonData.optJSONObject("userInfo");
                String mobile = jsonUser.optString("mobile");
                int has_password = jsonUser.optInt("has_password");
                if (StringUtils.isEmptyOrNull(mobile)) {
                    showTipDialog("还未绑定手机号，现在去绑定？");
                } else {
                    if (has_password == 1) {
                        showPasswordDialog();
                    } else {
                        showTipDialog("还未设置安全密码，现在去设置？");
                    }
                }
            } else {
                String message = jsonObject.optString("msg");
                if (code == 1001) {
                    ExitDialog.getInstance().handleResponseCode(this, code, message);
                }
                Logger.error(logTag, "个人信息获取失败" + message);
            }
        } catch (JSONException e) {
            Logger.error(logTag, "个人信息获取异常");
            e.printStackTrace();
        }
    }

    /**
     * Reports "1" through the callback registered on PayModel.
     */
    private void notifyPaySuccess() {
        PayModel.getInstance().getPayCallback().callback("1");
    }

    /**
     * On code 1, each data entry {name, result} whose result is not "true" becomes a KeyValue. If
     * any remain, XTPayActivity opens with them. If none remain, for example when every result is
     * "true", success is reported and the screen closes. An empty data array or any other code
     * reports "0" and toasts msg, while a parse error only logs.
     */
    private void handlePayResponse(String result) {
        Logger.info(logTag, "订单支付请求返回数据:" + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            JSONArray jsonData = jsonObject.optJSONArray("data");
            if (code == 1) {
                if (jsonData != null && jsonData.length() > 0) {
                    ArrayList<KeyValue> keyValueList = new ArrayList<>();
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonResult = jsonData.optJSONObject(i);
                        if (jsonResult != null) {
                            String key = jsonResult.optString("name");
                            String value = jsonResult.optString("result");
                            //结果为true的支付方式无需跳转页面
                            if (!value.equals("true")) {
                                KeyValue keyValue = new KeyValue();
                                keyValue.setKey(key);
                                keyValue.setValue(value);
                                keyValueList.add(keyValue);
                            }
                        }
                    }
                    // A non-empty list means at least one method still needs its own page, and
                    // that page's result returns through payResultRequestCode.
                    if (!keyValueList.isEmpty() && keyValueList.size() > 0) {
                        Intent intent = new Intent(this, XTPayActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("payUrlList", keyValueList);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, payResultRequestCode);
                    } else {
                        notifyPaySuccess();
                        finish();
                    }
                } else {
                    notifyPayCancelled();
                    ToastUtil.show(context, jsonObject.optString("msg"));
                }
            } else {
                notifyPayCancelled();
                ToastUtil.show(context, jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(logTag, "支付结果解析异常");
        }
    }

    /**
     * 通知支付未完成
     */
    private void notifyPayCancelled() {
        PayModel.getInstance().getPayCallback().callback("0");
    }

}
