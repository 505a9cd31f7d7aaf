/*
 * Shows the details of one spend order fetched from the server, and lets the user cancel it or pay
 * for it again. When the view is created, the order number is read from the fragment arguments,
 * the views are looked up, the click listeners are attached and a detail request is posted. The
 * detail request and the cancel request both report to the one orderCallback, which tells them
 * apart by the path tag passed to HttpHelper.post. The detail reply fills orderBean and the views,
 * and the pay button reads orderBean, so that button does nothing until a reply with code 1 has
 * been parsed. The back button, a successful cancel and a payment result of "1" each replace this
 * fragment with a new OrderListFragment in the same frame layout.
 */
package com.ixtalor.paysdk.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtalor.open.PayCallback;
import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.activity.XTChoosePayActivityRecharge;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.model.OrderDetailBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Fragment for one order's detail page; layout, view and drawable ids are looked up by name
 * through the inherited helpers getLayoutRes, getViewId and getDrawableRes.
 */
public class OrderInfoFragment extends BaseFragment {

    private TextView amountView;
    private TextView statesView;
    private TextView numberView;
    private TextView timeView;
    private TextView makeUpView;
    private TextView cancelView;
    private TextView dialogCancelView;
    private TextView dialogConfirmView;
    private TextView nameView;
    private LinearLayout backLayout;
    private LinearLayout payTypeLayout;
    private LinearLayout operatingLayout;
    /**
     * Set by the one-argument constructor and set again in onCreateView from the arguments, so an
     * instance recreated through the no-argument constructor still gets it.
     */
    private String orderNumber;
    /**
     * Taken in initViews; the back button, a successful cancel reply and a successful payment all
     * use it to replace this fragment.
     */
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Null until a detail reply with code 1 is parsed; the pay button checks it and passes it to
     * the payment activity as an extra.
     */
    private OrderDetailBean orderBean;
    /**
     * Holds the latest cancel-confirmation dialog; each showCancelDialog call replaces it, and
     * both dialog button listeners act on this field.
     */
    private AlertDialog dialog;

    /**
     * Public no-argument constructor used when Android recreates the fragment; orderNumber is then
     * read back from the arguments the other constructor set.
     */
    public OrderInfoFragment() {
    }

    /**
     * Puts the order number into the arguments under "ordernumber", the same key that onCreateView
     * reads back.
     */
    public OrderInfoFragment(String orderNumber) {
        this.orderNumber = orderNumber;
        Bundle arguments = new Bundle();
        arguments.putString("ordernumber", orderNumber);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_order_info"), container, false);
        // The host activity is kept as context before any request is sent, because the toasts and
        // the callbacks below use it.
        context = getActivity();
        if (getArguments() != null) {
            orderNumber = getArguments().getString("ordernumber");
        }
        // Order matters: initViews must run first, because setListeners and loadOrderDetail use
        // the views and the fragmentManager it sets.
        initViews(view);
        setListeners();
        loadOrderDetail();
        return view;
    }

    /**
     * Wires the cancel, pay-again and back controls; the two dialog buttons get their listeners
     * only when showCancelDialog builds the dialog.
     */
    private void setListeners() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });
        makeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While orderBean is still null, before the detail reply has arrived or after a
                // reply that failed, a tap does nothing.
                if (orderBean != null) {
                    SessionModel sessionModel = SessionModel.getInstance();
                    String idCard = sessionModel.getIdcard();
                    // A null or empty stored ID card number stops the payment with a toast; only a
                    // stored number goes on to the age check.
                    if (StringUtils.isEmptyOrNull(idCard)) {
                        ToastUtil.show(context, "未进行实名认证，禁止充值！");
                    }else {
                        // The age comes from the map that AppUtils.parseIdCard builds from the
                        // stored ID card number; payment is blocked below 8.
                        int age = Integer.parseInt(AppUtils.parseIdCard(idCard).get("age"));
                        // For example, an age of "7" parses to 7 and is refused with a toast,
                        // while "8" or more goes on to payment.
                        if (age < 8){
                            ToastUtil.show(context, "未满8周岁，禁止充值！");
                        }else {
                            // payCallback is handed to patchOrder before the payment activity
                            // starts, and orderBean travels to that activity as the "orderBean"
                            // extra.
                            XTApiFactory.getInstance().patchOrder(payCallback);
                            startActivity(new Intent(context, XTChoosePayActivityRecharge.class).putExtra("orderBean",orderBean));
                        }
                    }
                }
            }
        });
        // Back shows a fresh order list in the same container instead of popping a back stack;
        // none of the transactions here add to the back stack.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(getViewId("xt_activity_my_order_frame_layout"), new OrderListFragment());
                transaction.commit();
            }
        });
    }

    /**
     * Looks up each view by resource name and stores the fragment manager for the later
     * transactions.
     */
    private void initViews(View view) {
        backLayout = (LinearLayout) view.findViewById(getViewId("ll_back"));
        operatingLayout = (LinearLayout) view.findViewById(getViewId("xt_ll_order_info_operating"));
        cancelView = (TextView) view.findViewById(getViewId("xt_tv_order_info_cancel"));
        makeUpView = (TextView) view.findViewById(getViewId("xt_tv_order_info_make_up"));
        statesView = (TextView) view.findViewById(getViewId("xt_tv_order_info_states"));
        nameView = (TextView) view.findViewById(getViewId("xt_tv_order_name"));
        amountView = (TextView) view.findViewById(getViewId("xt_tv_order_amount"));
        numberView = (TextView) view.findViewById(getViewId("xt_tv_order_number"));
        timeView = (TextView) view.findViewById(getViewId("xt_tv_order_time"));
        payTypeLayout = (LinearLayout) view.findViewById(getViewId("xt_ll_pay_type"));
        fragmentManager = getFragmentManager();
    }

    /**
     * Posts the detail request tagged "getSpendOrderDetail". With no session or no token, it only
     * shows a login toast and sends nothing, so the page stays unfilled.
     */
    private void loadOrderDetail() {
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel == null || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            ToastUtil.show(context, "请先登录");
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("token", sessionModel.getToken());
            data.put("ordernumber", orderNumber);
            HttpHelper.post(ApiUrls.SPEND_ORDER_DETAIL, this.orderCallback, data, "getSpendOrderDetail");
        }
    }

    /**
     * Uses the same session check as loadOrderDetail; the request is tagged "operateOrder" and
     * sends order_type "spend", and its reply goes through the same orderCallback.
     */
    private void cancelOrder() {
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel == null || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            ToastUtil.show(context, "请先登录");
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("token", sessionModel.getToken());
            data.put("ordernumber", orderNumber);
            data.put("order_type", "spend");
            HttpHelper.post(ApiUrls.OPERATE_ORDER, this.orderCallback, data, "operateOrder");
        }
    }

    /**
     * Handles the replies to both requests; path is the tag given to HttpHelper.post, and each
     * branch below matches one tag.
     */
    HttpCallback orderCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String path) {
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }
            if (path.equals("getSpendOrderDetail")) {
                Logger.info("OrderInforFragment", "订单详情数据：" + result);
                try {
                    JSONObject orderJson = new JSONObject(result);
                    // optInt gives 0 when code is absent, so a reply without a code is treated as
                    // having no order details.
                    int code = orderJson.optInt("code");
                    String msg = orderJson.optString("msg");
                    if (code == 1) {
                        // The order fields are read with optString and optInt, so an absent field
                        // becomes an empty string or 0 in orderBean.
                        JSONObject orderObject = orderJson.optJSONObject("data").optJSONObject("orderInfo");
                        orderBean = new OrderDetailBean();
                        orderBean.setOrderNumber(orderObject.optString("ordernumber"));
                        orderBean.setGameName(orderObject.optString("game_name"));
                        orderBean.setOrderAmount(orderObject.optString("orderamount"));
                        orderBean.setStatus(orderObject.optInt("status"));
                        orderBean.setCreateTime(orderObject.optString("createtime"));
                        orderBean.setPayAmount(orderObject.optString("payamount"));
                        orderBean.setNickname(orderObject.optString("nickname"));
                        // Each goods entry keeps its name and details; if the array is
                        // missing or empty, items is left unset.
                        JSONArray itemArray = orderObject.optJSONArray("order_goods");
                        if (itemArray != null && itemArray.length() > 0) {
                            List<OrderDetailBean.GoodsBean> items = new ArrayList<>();
                            for (int i = 0; i < itemArray.length(); i++) {
                                OrderDetailBean.GoodsBean itemBean = new OrderDetailBean.GoodsBean();
                                itemBean.setName(itemArray.optJSONObject(i).optString("name"));
                                itemBean.setDetails(itemArray.optJSONObject(i).optString("details"));
                                items.add(itemBean);
                            }
                            orderBean.setItems(items);
                        }
                        // Pay logs are parsed like the goods, and all of them are kept whatever
                        // their status; the status filter is applied only when rows are drawn
                        // below.
                        JSONArray payLogArray = orderObject.optJSONArray("order_pay_logs");
                        if (payLogArray != null && payLogArray.length() > 0) {
                            List<OrderDetailBean.PayLogBean> payLogs = new ArrayList<>();
                            for (int i = 0; i < payLogArray.length(); i++) {
                                OrderDetailBean.PayLogBean payLog = new OrderDetailBean.PayLogBean();
                                payLog.setPayCodeName(payLogArray.optJSONObject(i).optString("paycodename"));
                                payLog.setAmount(payLogArray.optJSONObject(i).optString("amount"));
                                payLog.setPayNumber(payLogArray.optJSONObject(i).optString("paynumber"));
                                payLog.setStatus(payLogArray.optJSONObject(i).optInt("status"));
                                payLog.setCreateTime(payLogArray.optJSONObject(i).optString("createtime"));
                                payLogs.add(payLog);
                            }
                            orderBean.setPayLogs(payLogs);
                        }

                        // Statuses 0 and 2 show the cancel and pay buttons and colour the amount
                        // with the theme colour; 1 and 4 hide the buttons and grey the amount. Any
                        // other value, such as 3, matches no case and leaves the status view, the
                        // buttons and the colour as they were.
                        int status = orderBean.getStatus();
                        switch (status) {
                            case 0:
                                Drawable waitImg = getResources().getDrawable(getDrawableRes("xt_order_wait"));
                                // setCompoundDrawables draws with the bounds already set on the
                                // drawable, so each case first sets them to the drawable's minimum
                                // size.
                                waitImg.setBounds(0, 0, waitImg.getMinimumWidth(), waitImg.getMinimumHeight());
                                statesView.setCompoundDrawables(waitImg, null, null, null);
                                statesView.setText("待支付");
                                // The continue-payment button shows payamount, not
                                // orderamount.
                                makeUpView.setText("￥" + orderBean.getPayAmount() + " 继续支付");
                                operatingLayout.setVisibility(View.VISIBLE);
                                amountView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                                break;
                            case 1:
                                Drawable succesImg = getResources().getDrawable(getDrawableRes("xt_order_success"));
                                succesImg.setBounds(0, 0, succesImg.getMinimumWidth(), succesImg.getMinimumHeight());
                                statesView.setCompoundDrawables(succesImg, null, null, null);
                                statesView.setText("交易成功");
                                makeUpView.setText("￥" + orderBean.getPayAmount() + " 继续支付");
                                operatingLayout.setVisibility(View.GONE);
                                amountView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui")));
                                break;
                            case 2:
                                Drawable failImg = getResources().getDrawable(getDrawableRes("xt_order_fail"));
                                failImg.setBounds(0, 0, failImg.getMinimumWidth(), failImg.getMinimumHeight());
                                statesView.setCompoundDrawables(failImg, null, null, null);
                                statesView.setText("交易失败");
                                makeUpView.setText("￥" + orderBean.getPayAmount() + " 继续支付");
                                operatingLayout.setVisibility(View.VISIBLE);
                                amountView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                                break;
                            case 4:
                                Drawable cancelImg = getResources().getDrawable(getDrawableRes("xt_order_cancel"));
                                cancelImg.setBounds(0, 0, cancelImg.getMinimumWidth(), cancelImg.getMinimumHeight());
                                statesView.setCompoundDrawables(cancelImg, null, null, null);
                                statesView.setText("交易关闭");
                                makeUpView.setText("￥" + orderBean.getPayAmount() + " 继续支付");
                                operatingLayout.setVisibility(View.GONE);
                                amountView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui")));
                                break;
                        }
                        List<OrderDetailBean.GoodsBean> items = orderBean.getItems();
                        // The title uses only the first goods entry, if the order has any.
                        nameView.setText("购买游戏内" + (items == null ? "" : items.get(0).getName()) + "商品");
                        // The order amount is shown with a leading minus, so an orderamount of
                        // "6.00" shows as "-6.00".
                        amountView.setText("-" + orderBean.getOrderAmount());
                        numberView.setText(orderBean.getOrderNumber());
                        timeView.setText(orderBean.getCreateTime());
                        // One row is inflated and appended to payTypeLayout for each pay log with
                        // status 1. For example, logs with statuses 1, 0 and 1 give two rows, in
                        // server order.
                        if (orderBean.getPayLogs() != null && orderBean.getPayLogs().size() > 0) {
                            for (int i = 0; i < orderBean.getPayLogs().size(); i++) {
                                OrderDetailBean.PayLogBean payLog = orderBean.getPayLogs().get(i);
                                if (payLog.getStatus() == 1) {
                                    View view = LayoutInflater.from(context).inflate(getLayoutRes("xt_order_info_pay_type"), null);
                                    TextView typeView = (TextView) view.findViewById(getViewId("xt_order_info_pay_type"));
                                    // This local amountView hides the field of the same name, so
                                    // this line sets the row's amount and leaves the order total
                                    // alone.
                                    TextView amountView = (TextView) view.findViewById(getViewId("xt_order_info_pay_amount"));
                                    typeView.setText(payLog.getPayCodeName() + "：");
                                    amountView.setText("￥" + payLog.getAmount());
                                    payTypeLayout.addView(view);
                                }
                            }
                        }

                    } else {
                        ToastUtil.show(context, "暂无订单详情");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("OrderInforFragment", path + ":订单详情数据解析异常");
                }
            }
            // Checked separately from the detail branch; a path matching neither tag is ignored.
            if (path.equals("operateOrder")) {
                Logger.info("OrderInforFragment", "取消订单：" + result);
                try {
                    JSONObject orderJson = new JSONObject(result);
                    int code = orderJson.optInt("code");
                    String msg = orderJson.optString("msg");
                    JSONObject orderObject = orderJson.optJSONObject("data");
                    // Success is read from data.status, not from the top-level code; on any other
                    // status, or without data, the server's msg is shown.
                    int status = orderObject == null ? 0 : orderObject.optInt("status");
                    // For example, data {"status":1} shows a success toast and returns to the
                    // list, while {"status":0}, or a reply without data, shows the server's msg
                    // and stays on this page.
                    if (status == 1) {
                        ToastUtil.show(context, "订单取消成功");
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(getViewId("xt_activity_my_order_frame_layout"), new OrderListFragment());
                        transaction.commit();
                    } else {
                        ToastUtil.show(context, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("OrderInforFragment", path + ":取消订单数据解析异常");
                }
            }
        }

        // Network failures for either request are only logged; no toast is shown and the views
        // stay as they were.
        @Override
        public void onError(String ex, String path) {
            Logger.info("OrderInforFragment", path + "--->onFailure" + ex);
        }

        // A cancelled request is logged without its path or exception, and the page is left
        // unchanged.
        @Override
        public void onCancelled(Callback.CancelledException cex, String path) {
            Logger.info("OrderInforFragment", "onCancelled:");
        }
    };
    //取消订单确认弹窗点击事件
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the dialog without sending anything, so the order stays as it is.
            if(dialog != null) {
                dialog.dismiss();
            }
        }
    };
    /**
     * Closes the dialog and then posts the cancel request; with no dialog stored, the click does
     * nothing.
     */
    private View.OnClickListener confirmCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(dialog != null) {
                dialog.dismiss();
                cancelOrder();
            }
        }
    };
    /**
     * Builds and shows the confirmation dialog, then sizes its window from the display size. The
     * size is set after show(), once the window exists, and the buttons are looked up in the
     * inflated view and given the listeners above.
     */
    private void showCancelDialog() {
        View view = View.inflate(context, getLayoutRes("xt_dialog_order_cancel_confirm"), null);
        dialog = new AlertDialog.Builder(getActivity().getParent()).setView(view).create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager windowManager = window.getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        defaultDisplay.getSize(outPoint);
        // In landscape, or on a square screen, both sides scale from the height y: on 1920x1080
        // the width is (int)(0.7*1080*1.1) = 831 and the height is 0.6*1080 = 648. In portrait
        // they scale from the width x instead: on 1080x1920 that gives 756 by 648.
        if (outPoint.x >= outPoint.y) {
            window.getAttributes().width = (int) (0.7f*outPoint.y*1.1);
            window.getAttributes().height = (int) (0.6f*outPoint.y);
        }else {
            window.getAttributes().width = (int) (0.7f*outPoint.x);
            window.getAttributes().height = (int) (0.6f*outPoint.x);
        }
        window.setGravity(Gravity.CENTER);

        dialogConfirmView = (TextView) view.findViewById(getViewId("xt_alert_dialog_tv_confirm_submit"));
        dialogCancelView = (TextView) view.findViewById(getViewId("xt_alert_dialog_tv_confirm_cancel"));

        dialogConfirmView.setOnClickListener(confirmCancelListener);
        dialogCancelView.setOnClickListener(dismissListener);
    }

    /**
     * Receives the payment result through patchOrder: "1" returns to the order list and shows a
     * success toast; any other non-empty value only shows a failure toast.
     */
    private PayCallback payCallback = new PayCallback() {
        @Override
        public void callback(String cand) {
            if (!StringUtils.isEmptyOrNull(cand)) {
                if (cand.equals("1")) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(getViewId("xt_activity_my_order_frame_layout"), new OrderListFragment());
                    transaction.commit();
                    Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
                }
            } else {
                // A null or empty result is only logged as a warning, and the page is left as it
                // is.
                Log.w("OrderInforFragment", cand);
            }
        }
    };
}
