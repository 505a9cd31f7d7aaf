/*
 * Shows a paged list of the signed-in sub-user's spend orders, fetched from the server with
 * pull-to-refresh and load-more. onCreateView binds the views, attaches the listeners and requests
 * the first page. The SpringView listener sends a refresh to loadOrders and a load-more to
 * loadMoreOrders. Both post to the same endpoint, each with its own tag, and orderCallback uses
 * that tag to decide whether to replace the rows or append to them. spendOrders and pageNum are
 * the shared state: a row tap uses spendOrders to find the order number and swaps in an
 * OrderInfoFragment for it. A hint banner stays hidden once closed, until the stored close value
 * no longer matches the current one.
 */
package com.ixtalor.paysdk.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixtalor.paysdk.activity.MyOrderListdActivity;
import com.ixtalor.paysdk.adapter.OrderListAdapter;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.OrderBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.PrefsStore;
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

public class OrderListFragment extends BaseFragment {

  private Context context;

  private LinearLayout backLayout;
  private SpringView refreshView;
  private ListView orderListView;
  private OrderListAdapter adapter;
  private FragmentManager fragmentManager;
  private ImageView closeHintImage;
  private RelativeLayout hintLayout;
  /**
   * Holds the value saved under "order_cop_hint" when the hint banner is closed; initViews reads
   * it back to decide whether the banner shows.
   */
  private PrefsStore preferences;

  /**
   * Kept in the same order as the adapter's rows, so a clicked position maps straight to an order.
   * Cleared only when a non-empty first page arrives.
   */
  private List<OrderBean> spendOrders = new ArrayList<>();
  /**
   * Last page actually shown. A refresh resets it to 1, and it grows by one per non-empty
   * load-more page; after pages 1 and 2 are shown it is 2, so the next load-more asks for 3.
   */
  private int pageNum = 1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(getLayoutRes("xt_fragment_order_list"), container, false);
    context = getActivity();
    preferences = new PrefsStore(context);

    // initViews must run first: the listeners attach to the views it fills, and loadOrders may
    // call refreshView straight away when no one is logged in.
    initViews(rootView);
    initListeners();
    loadOrders();

    return rootView;
  }


  private void initListeners() {
    closeHintImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Records the formatted current time; initViews compares the stored value with a fresh one
        // and shows the banner again as soon as they differ.
        preferences.save("order_cop_hint", AppUtils.formatDate(System.currentTimeMillis()));
        hintLayout.setVisibility(View.GONE);
      }
    });
    orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (spendOrders != null) {
          // Row position indexes spendOrders, which mirrors the adapter's rows: it is refilled on
          // refresh and appended on load-more.
          String id = spendOrders.get(i).getOrderNumber();
          Logger.info("OrderListFragment", id);
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          // Puts the detail view for the tapped order number into the host activity's frame,
          // replacing whatever that frame held.
          fragmentTransaction.replace(getViewId("xt_activity_my_order_frame_layout"), new OrderInfoFragment(id));
          fragmentTransaction.commit();
        } else {
          Logger.error("OrderListFragment", "error:spendOrderList is null!");
        }
      }
    });
    // The cast requires the host activity to be MyOrderListdActivity; the back action is delegated
    // to it.
    backLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((MyOrderListdActivity) getActivity()).returnToAccount();
      }
    });
  }

  private void initViews(View view) {
    backLayout = (LinearLayout) view.findViewById(getViewId("ll_back"));
    refreshView = (SpringView) view.findViewById(getViewId("xt_recharge_spinner"));
    orderListView = (ListView) view.findViewById(getViewId("xt_recharge_list_view"));
    closeHintImage = (ImageView) view.findViewById(getViewId("xt_iv_close_cop_hint"));
    hintLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_cop_hint"));

    // FOLLOW type plus the simple header and footer gives both pull-down refresh and pull-up
    // load-more, both routed to refreshListener.
    refreshView.setType(SpringView.Type.FOLLOW);
    refreshView.setListener(refreshListener);
    refreshView.setHeader(new SimpleHeader(context));
    refreshView.setFooter(new SimpleFooter(context));

    adapter = new OrderListAdapter(context);
    orderListView.setAdapter(adapter);

    // Kept for the row click handler, which opens order details through it.
    fragmentManager = getFragmentManager();

    String currentDate = preferences.getString("order_cop_hint", "");
    // The banner shows when nothing was ever stored (closed never) or the stored value differs
    // from the current one, and it stays hidden only when they match.
    if (StringUtils.isEmptyOrNull(currentDate) || !currentDate.equals(AppUtils.formatDate(System.currentTimeMillis()))) {
      hintLayout.setVisibility(View.VISIBLE);
    } else {
      hintLayout.setVisibility(View.GONE);
    }
  }

  /**
   * 下拉加载
   */
  private void loadOrders() {
    // A refresh always starts again from page 1; the rows already shown stay until a non-empty
    // page replaces them.
    pageNum = 1;
    SessionModel model = SessionModel.getInstance();
    LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
    // Both a session token and a sub-user uid are required. Without them the spinner stops, a
    // toast is shown and no request is sent.
    if (model == null || StringUtils.isEmptyOrNull(model.getToken())
            || subUserModel == null || TextUtils.isEmpty(subUserModel.getSubUserUid())) {
      refreshView.onFinishFreshAndLoad();
      ToastUtil.show(context, "请先登录");
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("token", model.getToken());
    params.put("page", "" + pageNum);
    params.put("user_play", subUserModel.getSubUserUid());
    // The "getSpendOrder" tag sends the reply to the replacing branch of orderCallback.
    HttpHelper.post(ApiUrls.SPEND_ORDER, orderCallback, params, "getSpendOrder");
  }

  /**
   * 加载更多
   */
  private void loadMoreOrders() {
    // Asks for the next page; pageNum moves to it only once its orders are shown.
    SessionModel model = SessionModel.getInstance();
    LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
    if (model == null || StringUtils.isEmptyOrNull(model.getToken())
            || subUserModel == null || TextUtils.isEmpty(subUserModel.getSubUserUid())) {
      refreshView.onFinishFreshAndLoad();
      ToastUtil.show(context, "请先登录");
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("token", model.getToken());
    // Requests the page after the last one shown, e.g. pageNum 2 sends "3", without changing
    // pageNum yet.
    params.put("page", "" + (pageNum + 1));
    params.put("user_play", subUserModel.getSubUserUid());
    // The "getSpendOrderLoadMore" tag sends the reply to the appending branch of orderCallback.
    HttpHelper.post(ApiUrls.SPEND_ORDER, orderCallback, params, "getSpendOrderLoadMore");
  }

  private SpringView.OnFreshListener refreshListener = new SpringView.OnFreshListener() {
    @Override
    public void onLoadmore() {
      loadMoreOrders();
    }

    @Override
    public void onRefresh() {
      loadOrders();
    }
  };

  /**
   * One callback serves both requests; the tag passed to HttpHelper.post picks the branch.
   */
  HttpCallback orderCallback = new HttpCallback() {
    @Override
    public void onSuccess(String result, String tag) {
      // Stopped before parsing so the spinner ends whatever the reply holds, including bad JSON.
      refreshView.onFinishFreshAndLoad();
      Logger.info("OrderListFragment", "订单列表数据：" + result);
      if (tag.equals("getSpendOrder")) {
        try {
          JSONObject object = new JSONObject(result);
          int code = object.optInt("code");
          String msg = object.optString("msg");
          // A code of 1 marks success; any other code has its msg shown as a toast.
          if (code == 1) {
            JSONObject data = object.optJSONObject("data");
            int total = data.optInt("total");
            JSONArray orderList = data.optJSONArray("orderList");
            // A missing or empty list leaves the current rows and spendOrders untouched and only
            // shows a toast.
            if (orderList != null && orderList.length() > 0) {
              List<OrderBean> orders = new ArrayList<>();
              // Cleared only after the server has returned orders, so spendOrders and the adapter
              // switch to the new page together.
              spendOrders.clear();
              for (int i = 0; i < orderList.length(); i++) {
                JSONObject orderObject = orderList.optJSONObject(i);
                OrderBean order = new OrderBean();
                order.setOrderNumber(orderObject.optString("ordernumber"));
                order.setGameName(orderObject.optString("game_name"));
                order.setOrderAmount(orderObject.optString("orderamount"));
                order.setStatus(orderObject.optInt("status"));
                order.setCreateTime(orderObject.optString("createtime"));
                order.setPayAmount(orderObject.optString("payamount"));
                order.setNickname(orderObject.optString("nickname"));
                // order_goods is optional; an order without it, or with an empty array, gets no
                // items set here.
                JSONArray order_goods = orderObject.optJSONArray("order_goods");
                if (order_goods != null && order_goods.length() > 0) {
                  List<OrderBean.GoodsBean> items = new ArrayList<>();
                  for (int j = 0; j < order_goods.length(); j++) {
                    OrderBean.GoodsBean goodsItem = new OrderBean.GoodsBean();
                    goodsItem.setName(order_goods.optJSONObject(j).optString("name"));
                    goodsItem.setDetails(order_goods.optJSONObject(j).optString("details"));
                    items.add(goodsItem);
                  }
                  order.setItems(items);
                }
                orders.add(order);
                spendOrders.add(order);
              }
              // Replaces the displayed rows with this page, matching the cleared and refilled
              // spendOrders.
              adapter.setItems(orders);
            } else {
              ToastUtil.show(context, "暂无订单记录");
            }
          } else {
            ToastUtil.show(context, msg);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Logger.error("OrderListFragment", tag + ":订单数据解析异常");
        }
      }
      // A separate check, not an else; each tag equals only one of the two strings, so at most one
      // branch runs.
      if (tag.equals("getSpendOrderLoadMore")) {
        try {
          JSONObject object = new JSONObject(result);
          int code = object.optInt("code");
          String msg = object.optString("msg");
          if (code == 1) {
            JSONObject data = object.optJSONObject("data");
            int total = data.optInt("total");
            JSONArray orderList = data.optJSONArray("orderList");
            if (orderList != null && orderList.length() > 0) {
              List<OrderBean> orders = new ArrayList<>();
              // Parses each order the same way as the first-page branch, but never clears
              // spendOrders, only appends.
              for (int i = 0; i < orderList.length(); i++) {
                JSONObject orderObject = orderList.optJSONObject(i);
                OrderBean order = new OrderBean();
                order.setOrderNumber(orderObject.optString("ordernumber"));
                order.setGameName(orderObject.optString("game_name"));
                order.setOrderAmount(orderObject.optString("orderamount"));
                order.setStatus(orderObject.optInt("status"));
                order.setCreateTime(orderObject.optString("createtime"));
                order.setPayAmount(orderObject.optString("payamount"));
                order.setNickname(orderObject.optString("nickname"));
                JSONArray order_goods = orderObject.optJSONArray("order_goods");
                if (order_goods != null && order_goods.length() > 0) {
                  List<OrderBean.GoodsBean> items = new ArrayList<>();
                  for (int j = 0; j < order_goods.length(); j++) {
                    OrderBean.GoodsBean goodsItem = new OrderBean.GoodsBean();
                    goodsItem.setName(order_goods.optJSONObject(j).optString("name"));
                    goodsItem.setDetails(order_goods.optJSONObject(j).optString("details"));
                    items.add(goodsItem);
                  }
                  order.setItems(items);
                }
                orders.add(order);
                spendOrders.add(order);
              }
              // Rows are appended and then pageNum advances, so a failed, empty or unparsable page
              // leaves pageNum where it was; after page 3 arrives pageNum goes from 2 to 3.
              adapter.addItems(orders);
              pageNum++;
            } else {
              // An empty page is taken as the end of the list; pageNum stays, so another pull asks
              // for the same page.
              ToastUtil.show(context, "已经到底部了");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Logger.error("OrderListFragment", tag + ":更多订单数据解析异常");
        }
      }
    }

    @Override
    public void onError(String error, String tag) {
      // Only stops the indicator. The list and pageNum are left as they were, so the next pull asks
      // for the same page again.
      refreshView.onFinishFreshAndLoad();
      Logger.info("OrderListFragment", tag + "--->onFailure" + error);
    }

    @Override
    public void onCancelled(Callback.CancelledException e, String tag) {
      // A cancelled request also stops the spinner, so the indicator is not left running.
      refreshView.onFinishFreshAndLoad();
      Logger.info("OrderListFragment", "onCancelled:");
    }
  };
}
