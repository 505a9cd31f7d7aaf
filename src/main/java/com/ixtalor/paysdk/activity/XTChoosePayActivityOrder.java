/*
 * Shows the product from the shared order info, asks the server to create a pre-pay spend order,
 * then lets the user combine voucher-based methods with direct or third party methods before
 * paying. Order creation starts in onCreate, and its reply fills the method list and sets
 * orderNumber, which both the voucher screen and the pay request need. Voucher picks return
 * through onActivityResult and direct picks are toggled in the list click handler; both paths
 * recompute totalPrice and rebuild selectedPayments from voucherPayments and noVoucherPayments.
 * Pressing pay either submits at once or, when vouchers are picked, first fetches user info and
 * asks for the security password. All three requests share requestCallback, which routes each
 * reply by its tag, and the outcome goes to the shared pay callback as "1" or "0".
 */
package com.ixtalor.paysdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtalor.open.OrderInfo;
import com.ixtalor.paysdk.adapter.PayTypeListAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.dialog.InputPasswordDialog;
import com.ixtalor.paysdk.listener.TextCallback;
import com.ixtalor.paysdk.model.PayTypeBean;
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

/*
 * 选择支付方式并为预支付订单付款
 * */
public class XTChoosePayActivityOrder extends XTBaseActivity implements Serializable {

    /**
     * Request codes that onActivityResult matches, together with result code 1 from the voucher
     * screen and 666 from the pay screen.
     */
    private static int VOUCHER_REQUEST_CODE = 100;//使用抵用券
    private static int PAY_REQUEST_CODE = 200;//三方支付


    /**
     * Tag passed to every Logger call in this screen.
     */
    private static String TAG = "XTChoosePayActivityOrder";
    private TextView backView, orderIdView, commodityIdView, priceView, gameNameView, payButton;
    private ListView payListView;
    private Context context;
    private OrderInfo orderInfo;
    private List<PayTypeBean> payTypes;
    private PayTypeListAdapter payTypeAdapter;//支付方式
    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private InputPasswordDialog payPasswordDialog;
    /**
     * Stays empty until handleCreateOrderResult stores the number from the server's reply.
     */
    private String orderNumber = "";//预支付订单号
    /**
     * Starts at the product price and is lowered by the picked vouchers in onActivityResult, with
     * a floor of 0; for example, a price of 10 with 3.5 in vouchers leaves 6.5.
     */
    private double totalPrice;//总支付价格
    /**
     * These maps are keyed by the PayTypeBean instances taken from payTypes, so lookups only match
     * those same objects.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> selectedPayments = new ConcurrentHashMap<>();//选中的支付方式
    /**
     * Entries here always map to an empty list, because direct and third party methods carry no
     * vouchers.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> noVoucherPayments = new ConcurrentHashMap<>();//无抵用券的支付方式
    /**
     * Maps each voucher-based method to the vouchers returned from the voucher screen; a method is
     * removed when the user picks none.
     */
    private ConcurrentHashMap<PayTypeBean, List<VoucherBean>> voucherPayments = new ConcurrentHashMap<>();//有抵用券的支付方式
    /**
     * Filled from the session in startCreatingOrder and again in requestPay; requestUserInfo uses
     * whatever values are cached here.
     */
    private String token = "", uid = "";
    /**
     * Time of the last accepted tap on the pay button, used for the 1000 ms debounce.
     */
    private long lastClickTime = 0l;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by resource name instead of generated R constants.
        setContentView(getLayoutRes("xt_activity_choose_pay_order"));
        this.context = this;
        loadingDialog = new LoadingDialog(this);
        bindViews();
        bindListeners();
        // Order matters: bindViews loads orderInfo, which requestCreateSpendOrder reads, and the
        // listeners are attached before any reply can fill the list.
        startCreatingOrder();
    }

    private void bindViews() {
        backView = (TextView) findViewById(getViewId("xt_order_tv_back"));//返回
        orderIdView = (TextView) findViewById(getViewId("xt_order_tv_order_id"));//订单号
        commodityIdView = (TextView) findViewById(getViewId("xt_order_tv_commodity_id"));//充值商品
        priceView = (TextView) findViewById(getViewId("xt_order_tv_price"));//钱
        gameNameView = (TextView) findViewById(getViewId("xt_order_tv_game_name"));//游戏名称
        payListView = (ListView) findViewById(getViewId("xt_order_list_view"));//支付方式
        payButton = (TextView) findViewById(getViewId("xt_order_tv_pay"));//去支付
        // The next line uses orderInfo without a null check, so an order has to be stored in
        // PayModel before this screen starts.
        orderInfo = PayModel.getInstance().getOrderInfo();
        totalPrice = orderInfo.getProductPrice();
        commodityIdView.setText(orderInfo.getProductName());
        // The price is shown after the fullwidth currency sign, using Java's default double text,
        // for example 6.0 rather than 6.
        priceView.setText("\uffe5" + orderInfo.getProductPrice());
        gameNameView.setText(orderInfo.getGameName());
        payButton.setText("\uffe5" + totalPrice + "去支付");
    }

    private void bindListeners() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only accepted taps update the timestamp; a second tap 600 ms after an accepted
                // one is ignored.
                if ((System.currentTimeMillis() - lastClickTime) > 1000) {//防止快速点击多次
                    lastClickTime = System.currentTimeMillis();
                    if (selectedPayments == null || selectedPayments.size() <= 0) {
                        ToastUtil.show(context, "请选择至少一种支付方式");
                        return;
                    }
                    // The duplicate check runs before the balance check but is only acted on
                    // afterwards; on a duplicate it shows its own toast and nothing is sent.
                    boolean nodup = checkNoDuplicateTypes(selectedPayments);//同一类型只能选一种
                    // Example: price 10 with vouchers worth 4 leaves totalPrice 6, so a selection
                    // holding only voucher methods is refused with a toast.
                    if (totalPrice > 0 && !hasBalancePayType(selectedPayments)) {//还有待付金额但没有选择非抵用券的支付方式
                        ToastUtil.show(context, "抵用券金额不足,请选择第三方支付");
                        return;
                    }
                    if (nodup) {
                        // The voucher path continues through requestUserInfo, handleUserInfoResult
                        // and showPasswordDialog, which finally calls requestPay.
                        if (hasVoucherPayType(selectedPayments)) {//选了抵用券,需要安全密码
                            requestUserInfo();
                        } else {//无需安全密码
                            requestPay(selectedPayments);
                        }
                    }
                }
            }
        });
        payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder is read from the row's tag, which is assumed to have been set by
                // PayTypeListAdapter.
                PayTypeListAdapter.ViewHolder holder = (PayTypeListAdapter.ViewHolder) view.getTag();
                PayTypeBean payTypeBean = payTypes.get(position);
                // has_choose comes from the server as text. 1 opens the voucher screen
                // and 0 toggles a direct or third party method. Integer.parseInt throws
                // NumberFormatException if the text is empty or not a number.
                int type = Integer.parseInt(payTypeBean.getHasChoose());//是否创建抵用券 0 没有 1有
                if (type == 1) {//跳转到抵用券界面
                    List<VoucherBean> beans = voucherPayments.get(payTypeBean);
                    startActivityForResult(new Intent(XTChoosePayActivityOrder.this, XTChooseVoucherActivity.class)
                            .putExtra("position", position)//选中位置
                            .putExtra("orderNumber", orderNumber)//预支付订单号
                            .putExtra("payTypeBean", payTypeBean)//该支付方式
                            .putExtra("max_choose_num", Integer.parseInt(payTypeBean.getMaxChooseNum()))//最多使用抵用券的张数
                            .putExtra("voucherBeans", (Serializable) beans)//选中的抵用券列表
                            .putExtra("sub_type", payTypeBean.getPayCode())//支付方式代码
                        , VOUCHER_REQUEST_CODE);
                } else if (type == 0) {//走直冲或者第三方
                    // Direct methods can only be selected while something remains to pay; at 0 the
                    // tapped row is unchecked and disabled instead.
                    if (totalPrice > 0) {
                        // With no direct method selected yet, the tap simply toggles the row.
                        if (noVoucherPayments.size() == 0) {//可以选择其余的方式
                            if (holder.voucherCheckbox.isChecked()) {//以选中该项
                                holder.voucherCheckbox.setChecked(false);
                                noVoucherPayments.remove(payTypeBean);
                            } else {//以反选该项
                                holder.voucherCheckbox.setChecked(true);
                                // A direct method is charged the whole remaining amount, stored as
                                // text in its amount, for example 6.5 gives "6.5".
                                payTypeBean.setAmount(totalPrice + "");
                                noVoucherPayments.put(payTypeBean, new ArrayList<VoucherBean>());
                            }
                        } else {
                            // The loop only looks for a selected method of the same pay_type (the
                            // grouping key); the clicked item is then toggled once.
                            boolean sameType = false;
                            for (PayTypeBean chosen : noVoucherPayments.keySet()) {
                                sameType = sameType || payTypeBean.getPayType().equals(chosen.getPayType());//同类型
                            }
                            // Unchecking is always allowed; a new row is checked only when no
                            // selected direct method shares its pay_type.
                            if (holder.voucherCheckbox.isChecked()) {//已选中则取消
                                holder.voucherCheckbox.setChecked(false);
                                noVoucherPayments.remove(payTypeBean);
                            } else if (sameType) {//未选中则提示不能反选
                                ToastUtil.show(XTChoosePayActivityOrder.this, "请先取消同类型的支付方式");
                            } else {//以反选该项
                                holder.voucherCheckbox.setChecked(true);
                                payTypeBean.setAmount(totalPrice + "");
                                noVoucherPayments.put(payTypeBean, new ArrayList<VoucherBean>());
                            }
                        }
                    } else {
                        holder.voucherCheckbox.setChecked(false);
                        holder.voucherCheckbox.setEnabled(false);
                    }
                    // Rebuilt after every toggle so it always holds exactly the union of both
                    // maps.
                    selectedPayments.clear();
                    selectedPayments.putAll(noVoucherPayments);
                    selectedPayments.putAll(voucherPayments);
                }
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                // The cancel callback is fired after finish has been requested, so the host is
                // told the payment was abandoned.
                finish();
                notifyCallbackCancel();
            }
        });
    }

    private void startCreatingOrder() {//开始预支付订单
        token = SessionModel.getInstance().getToken();
        uid = LoginSubUserModel.getInstance().getSubUserUid();
        // On failure the screen stays open with an empty method list, because no creation request
        // is sent.
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(this, "用户未登录");
            return;
        }
        // The reply arrives in requestCallback under the tag CreateSpendOrder.
        requestCreateSpendOrder(uid, token);
    }

    private void requestCreateSpendOrder(String uid, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("cpnumber", orderInfo.getCpNumber());//cp订单号
        // The amount is sent as text made by concatenation, so a price of 6.0 is sent as "6.0".
        params.put("orderamount", "" + orderInfo.getProductPrice());//订单总价
        params.put("goods_name", orderInfo.getProductName());//商品名称
        params.put("goods_desc", orderInfo.getProductDesc());//商品描述
        params.put("uid", uid);//用户的uid
        params.put("token", token);//用户登录的token
        HttpHelper.post(ApiUrls.CREATE_SPEND_ORDER, requestCallback, params, "CreateSpendOrder");
    }

    private void requestPay(Map<PayTypeBean, List<VoucherBean>> payments) {
        SessionModel model = SessionModel.getInstance();
        // The session is read again here, so the token and uid sent are the current ones, not
        // those from order creation.
        token = model.getToken();
        uid = LoginSubUserModel.getInstance().getSubUserUid();
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(this, "用户未登录");
            return;
        }
        if (payments == null || payments.size() <= 0) {
            Logger.info(TAG, "请选择支付方式");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("ordernumber", orderNumber);//预支付订单号
        map.put("token", model.getToken());//用户token
        map.put("order_type", "spend");//站内订单 spend
        List<Map<String, String>> maps = new ArrayList<>();
        for (PayTypeBean pack : payments.keySet()) {
            // pay_password is a single top-level field; showPasswordDialog stores the same text on
            // every voucher entry, so any of them supplies it.
            if (Integer.parseInt(pack.getHasChoose()) == 1) {
                map.put("pay_password", pack.getPayPassword());//安全密码
            }
            List<VoucherBean> beans = payments.get(pack);
            // Voucher ids are joined with commas, for example ids 12 and 15 give "12,15"; a method
            // without vouchers sends an empty string.
            String extend_ids = "";
            if (beans != null && beans.size() > 0) {
                for (int i = 0; i < beans.size(); i++) {
                    if (i == 0) {
                        extend_ids += beans.get(i).getId();
                    } else {
                        extend_ids += "," + beans.get(i).getId();
                    }
                }
            }
            Map<String, String> payType = new HashMap<>();
            payType.put("pay_code", pack.getPayCode());//支付类型
            // Direct entries carry the totalPrice stored when they were selected or when
            // onActivityResult recalculated it.
            payType.put("pay_amount", pack.getAmount() + "");//支付金额
            payType.put("pay_extend_id", extend_ids);//抵用券id

            maps.add(payType);
        }
        // The whole list is sent as one JSON string field, for example
        // [{"pay_code":"x","pay_amount":"6.5","pay_extend_id":""}].
        map.put("payList", new Gson().toJson(maps));
        HttpHelper.post(ApiUrls.PAY_ORDER, requestCallback, map, "PayOrder");
        // The loading dialog is shown after the post and dismissed in requestCallback when the
        // PayOrder reply or error comes back.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void showConfirmDialog(String content) {
        // Used when the account has no bound mobile or no security password; submitting opens
        // MenuActivity and closes this screen.
        confirmDialog = new ConfirmDialog.Builder()
                .setContent(content)
                .setTitle("提示")
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                })
                .setSubmitListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    private void showPasswordDialog() {//支付密码
        payPasswordDialog = new InputPasswordDialog.Builder()
                .setCallback(new TextCallback() {
                    @Override
                    public void onTextChanged(String text) {
                        // Text shorter than 6 characters is rejected and the dialog stays open for
                        // another try.
                        if (StringUtils.isEmptyOrNull(text) || text.length() < 6) {
                            ToastUtil.show(context, "安全密码格式错误");
                            return;
                        }
                        for (PayTypeBean pack : selectedPayments.keySet()) {
                            // The password is stored on every voucher-based entry so requestPay
                            // can read it from there.
                            if (Integer.parseInt(pack.getHasChoose()) > 0) {
                                pack.setPayPassword(text);
                            }
                        }
                        // The dialog is dismissed only after the pay request has been posted.
                        requestPay(selectedPayments);//请求订单支付
                        if (payPasswordDialog != null) {
                            payPasswordDialog.dismiss();
                        }
                    }
                }).show(context, getFragmentManager());
    }

    private void requestUserInfo() {
        // Relies on the token and uid cached by startCreatingOrder or by an earlier requestPay.
        if (token == null || uid == null || StringUtils.isEmptyOrNull(uid) || StringUtils.isEmptyOrNull(token)) {
            Logger.error(TAG, "用户未登录");
            ToastUtil.show(context, "用户未登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        HttpHelper.post(ApiUrls.USER_INFO, requestCallback, params, "GetUserInfo");
    }

    /**
     * Sums the money of every voucher under entries whose has_choose is above 0; for example,
     * vouchers of 3 and 1.5 give 4.5.
     */
    private double totalVoucherAmount(ConcurrentHashMap<PayTypeBean, List<VoucherBean>> payments) {
        double total = 0;
        Iterator<PayTypeBean> iterator = payments.keySet().iterator();
        while (iterator.hasNext()) {
            PayTypeBean pack = iterator.next();
            int type = Integer.parseInt(pack.getHasChoose());//是否创建抵用券 0 没有 1有
            if (type > 0) {
                List<VoucherBean> beans = payments.get(pack);
                if (beans != null && beans.size() > 0) {
                    for (int i = 0; i < beans.size(); i++) {
                        total += beans.get(i).getMoney();
                    }
                }
            }
        }
        return total;
    }

    /**
     * Code 1 means success; any other code, together with the server message, goes to ExitDialog.
     */
    private void handleCreateOrderResult(String json) {
        Logger.info(TAG, "创建预支付订单返回数据:" + json);
        try {
            JSONObject object = new JSONObject(json);
            int code = object.optInt("code");
            if (code == 1) {//创建成功
                JSONObject data = object.optJSONObject("data");
                orderNumber = data.optString("ordernumber");//预支付订单号
                orderIdView.setText("订单号：" + orderNumber);
                JSONArray payList = data.optJSONArray("payList");
                if (payList != null && payList.length() > 0) {
                    // A fresh list replaces payTypes, and the selection maps use these same
                    // objects as keys.
                    payTypes = new ArrayList<>();
                    for (int i = 0; i < payList.length(); i++) {
                        JSONObject item = payList.optJSONObject(i);
                        PayTypeBean pack = new PayTypeBean();
                        pack.setPayCode(item.optString("pay_code"));//支付方式
                        pack.setPayCodeName(item.optString("pay_code_name"));//支付名称
                        pack.setPayType(item.optString("pay_type"));//支付类型
                        pack.setMustPwd(item.optString("must_pwd"));//是否输入安全密码
                        pack.setHasChoose(item.optString("has_choose"));//是否创建抵用券 0 没有 1有
                        pack.setMaxChooseNum(item.optString("max_choose_num"));//最多使用抵用券的张数
                        pack.setIcon(item.optString("icon"));//图标
                        pack.setTotal(item.optInt("total"));//该支付方式抵用券总数
                        // Initial tip shows how many vouchers the method offers; onActivityResult
                        // changes it once vouchers are picked.
                        pack.setTip(pack.getTotal() + "张可使用劵");//提示文本
                        payTypes.add(pack);
                    }
                    // The adapter also gets the order number, so it is built only after the number
                    // is known.
                    payTypeAdapter = new PayTypeListAdapter(this, payTypes, orderNumber);
                    payListView.setAdapter(payTypeAdapter);
                } else {
                    ToastUtil.show(this, "没有可用支付方式");
                }
            } else {//错误处理
                String msg = object.optString("msg");
                ExitDialog.getInstance().handleResponseCode(this, code, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "创建预支付订单返回数据解析异常");
        }
    }

    private void handleUserInfoResult(String json) {
        Logger.info(TAG, "用户信息数据:" + json);
        try {
            JSONObject object = new JSONObject(json);
            JSONObject data = object.optJSONObject("data");
            int code = object.optInt("code");
            // Checks are done in order: a missing mobile prompts binding, a set password
            // (has_password 1) opens the password dialog, and otherwise the user is prompted to
            // set one.
            if (code == 1) {
                JSONObject info = data.optJSONObject("userInfo");
                String mobile = info.optString("mobile");//手机号
                int hasPassword = info.optInt("has_password");//是否设置了安全密码
                String message = "";
                if (StringUtils.isEmptyOrNull(mobile)) {
                    message = "还未绑定手机号，现在去绑定？";
                } else if (hasPassword == 1) {
                    showPasswordDialog();
                    return;
                } else {
                    message = "还未设置安全密码，现在去设置？";
                }
                showConfirmDialog(message);
            } else {
                String msg = object.optString("msg");
                // Only code 1001 is handed to ExitDialog; other failures are only logged, and the
                // user sees no message.
                if (code == 1001) {
                    ExitDialog.getInstance().handleResponseCode(this, code, msg);
                }
                Logger.error(TAG, "个人信息获取失败" + msg);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "个人信息获取异常");
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first entry whose has_choose is above 0, meaning a voucher-based method
     * is selected.
     */
    private boolean hasVoucherPayType(Map<PayTypeBean, List<VoucherBean>> payments) {
        Iterator<PayTypeBean> iterator = payments.keySet().iterator();
        while (iterator.hasNext()) {
            PayTypeBean pack = iterator.next();
            int type = Integer.parseInt(pack.getHasChoose());//是否创建抵用券 0 没有 1有
            if (type > 0) {//选了抵用券支付
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first entry whose has_choose is exactly 0, meaning a direct or third
     * party method is selected.
     */
    private boolean hasBalancePayType(Map<PayTypeBean, List<VoucherBean>> payments) {
        Iterator<PayTypeBean> iterator = payments.keySet().iterator();
        while (iterator.hasNext()) {
            PayTypeBean pack = iterator.next();
            int type = Integer.parseInt(pack.getHasChoose());//是否创建抵用券 0 没有 1有
            if (type == 0) {//有三方支付
                return true;
            }
        }
        return false;
    }

    /**
     * Fails at the first pay_type seen twice; two selected entries both of type "x" show a toast
     * and return false.
     */
    private boolean checkNoDuplicateTypes(Map<PayTypeBean, List<VoucherBean>> payments) {

        List<String> typeList = new ArrayList<>();
        Iterator<PayTypeBean> iterator = payments.keySet().iterator();
        while (iterator.hasNext()) {
            PayTypeBean pack = iterator.next();
            String type = pack.getPayType();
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
     * Items whose result is "true" are complete; every other item keeps its name and result text
     * so XTPayActivity can finish that part.
     */
    private void handlePayResult(String json) {
        Logger.info(TAG, "订单支付请求返回数据:" + json);
        try {
            JSONObject object = new JSONObject(json);
            int code = object.optInt("code");
            JSONArray data = object.optJSONArray("data");
            if (code == 1) {//支付请求成功
                if (data != null && data.length() > 0) {
                    List<KeyValue> payUrlList = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {//各支付方式的结果
                        JSONObject item = data.optJSONObject(i);
                        if (item == null) continue;
                        String name = item.optString("name");
                        String result = item.optString("result");
                        if (!result.equals("true")) {
                            KeyValue keyValue = new KeyValue();
                            keyValue.setKey(name);//支付方式
                            keyValue.setValue(result);//未完成时返回的支付内容
                            payUrlList.add(keyValue);
                        }
                    }
                    // When every method completed on the server, success is reported and the
                    // screen closes without opening the pay screen.
                    if (payUrlList.isEmpty() || payUrlList.size() <= 0) {
                        notifyCallbackSuccess();
                        finish();
                        return;
                    }
                    Intent intent = new Intent(this, XTPayActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("payUrlList", (Serializable) payUrlList);
                    intent.putExtras(bundle);
                    // XTPayActivity's answer comes back to onActivityResult under PAY_REQUEST_CODE
                    // with result code 666.
                    startActivityForResult(intent, PAY_REQUEST_CODE);
                } else {
                    // A success code with an empty data array is reported as a cancel, and the
                    // server message is shown.
                    notifyCallbackCancel();
                    ToastUtil.show(context, object.optString("msg"));
                }
            } else {//错误处理
                notifyCallbackCancel();
                ToastUtil.show(context, object.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "支付结果解析异常");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The voucher screen echoes back the position it was given, which is used to find the same
        // PayTypeBean in payTypes.
        if (requestCode == VOUCHER_REQUEST_CODE && resultCode == 1) {//使用的劵
            int position = data.getIntExtra("position", -1);
            ArrayList<VoucherBean> beans = (ArrayList<VoucherBean>) data.getSerializableExtra("voucher_info");
            PayTypeBean payTypeBean = payTypes.get(position);
            if (beans != null && beans.size() > 0) {
                payTypeBean.setTip("选中" + beans.size() + "张劵");
                voucherPayments.put(payTypeBean, beans);
            } else {
                payTypeBean.setTip(payTypeBean.getTotal() + "张可使用劵");
                voucherPayments.remove(payTypeBean);
            }
            //抵用券使用张数改变,重新计算待付金额
            double totalVoucherPrice = totalVoucherAmount(voucherPayments);
            // Example: price 10 minus vouchers worth 4.5 gives a margin of 5.5 after rounding by
            // formatDouble.
            double margin = AppUtils.formatDouble(orderInfo.getProductPrice() - totalVoucherPrice);
            // While money remains, every direct entry is enabled again and given the new amount so
            // its pay_amount stays current.
            if (margin > 0) {
                totalPrice = margin;
                for (int i = 0; i < payTypes.size(); i++) {
                    PayTypeBean pack = payTypes.get(i);
                    int type = Integer.parseInt(pack.getHasChoose());//是否创建抵用券 0 没有 1有
                    if (type == 0) {
                        pack.setEnabled(true);
                        pack.setAmount(totalPrice + "");
                    }
                }
            } else {
                // When the vouchers cover the whole price, nothing is owed. Entries with
                // has_choose of 0 or less are disabled and unselected.
                totalPrice = 0d;
                for (int i = 0; i < payTypes.size(); i++) {
                    PayTypeBean pack = payTypes.get(i);
                    int type = Integer.parseInt(pack.getHasChoose());//是否创建抵用券 0 没有 1有
                    if (type <= 0) {
                        pack.setEnabled(false);
                        noVoucherPayments.remove(pack);
                    }
                }
            }
            // Rebuilt here too so the voucher change shows up in the next pay request.
            selectedPayments.clear();
            selectedPayments.putAll(voucherPayments);
            selectedPayments.putAll(noVoucherPayments);
            // Button text is refreshed from totalPrice, for example "6.5去支付" after the currency
            // sign.
            payButton.setText("\uffe5" + totalPrice + "去支付");
            // Pushes the changed tips, enabled flags and amounts back into the list.
            payTypeAdapter.setItems(payTypes);
        } else if (requestCode == PAY_REQUEST_CODE && resultCode == 666) {
            // Only "1" closes the screen; any other result leaves the user here to choose again.
            String pay_result = data.getStringExtra("pay_result");//支付结果
            if (pay_result.equals("1")) {//支付成功
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The cancel callback fires before the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyCallbackCancel();
        }
        return super.onKeyDown(keyCode, event);
    }


    private void notifyCallbackSuccess() {
        // "1" reports success and "0" cancel; both need a callback set in PayModel, since it is
        // used without a null check.
        PayModel.getInstance().getPayCallback().callback("1");
    }

    private void notifyCallbackCancel() {
        PayModel.getInstance().getPayCallback().callback("0");
    }

    /**
     * Responses are routed by the tag string given to post. The tags here must match the ones
     * used in the requests.
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            Logger.info(TAG, tag + ":" + "请求成功:" + result);
            // Each tag is tested separately, so a reply is handled only by the branch whose tag
            // matches the one passed to post.
            if (tag.equals("CreateSpendOrder")) {
                handleCreateOrderResult(result);
            }
            if (tag.equals("GetUserInfo")) {
                handleUserInfoResult(result);
            }
            if (tag.equals("PayOrder")) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                handlePayResult(result);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            // Cancellation is only logged; no branch reacts to it.
            Logger.info(TAG, tag + "---onCancelled:");
        }

        @Override
        public void onError(String error, String tag) {
            // Errors for each tag show a generic network toast; only PayOrder also closes the
            // loading dialog opened in requestPay.
            if (tag.equals("CreateSpendOrder")) {
                ToastUtil.show(context, "网络异常");
                Logger.info(TAG, "onFailure: " + " 创建预支付订单失败:" + error);
            }
            if (tag.equals("GetUserInfo")) {
                ToastUtil.show(context, "网络异常");
                Logger.info(TAG, "onFailure: " + " 获取个人信息失败:" + error);
            }
            if (tag.equals("PayOrder")) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "网络异常");
                Logger.info(TAG, "onFailure: " + " 支付失败:" + error);
            }
        }
    };


}
