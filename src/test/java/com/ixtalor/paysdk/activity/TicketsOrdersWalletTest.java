/*
 * Tests the user centre's account tab: vouchers and coupons, my orders and their detail,
 * continuing to pay an unpaid order, and the wallet. Each test logs in a game, calls
 * openUserCentre, which sets the account field, then uses openRow to get the page hosted in the
 * tab's container. Lists are read through row and column and moved by synthetic touch gestures on
 * their SpringView parent: scrollToEnd, drag, tap and loadMore, with settle advancing the main
 * looper's clock. Orders, order lookups and account setup go straight to the server through
 * serverApiOk.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtalor.paysdk.fragment.OrderInfoFragment;
import com.ixtalor.paysdk.fragment.OrderListFragment;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.view.spring.SpringView;
import com.wellavan.jjzsgzj.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account tab's vouchers and coupons, my orders with their detail, paying an unpaid order again,
 * and the wallet, each opened from the user centre of a logged-in game against the stand-in (whose
 * seed grants each new account vouchers of 6 and 10 and coupons of 2 and 5; its page holds 10 rows).
 */
public class TicketsOrdersWalletTest extends AppTestBase {
    /**
     * Every test uses the same account. Only the continuing-to-pay test binds PHONE and sets
     * PAY_PWD.
     */
    private static final String USER = "buyer001", PWD = "pass1234", PHONE = "13800000009", PAY_PWD = "654321";
    /**
     * Set by openUserCentre. openRow needs it.
     */
    private AccountActivity account;

    //---------------------------------------- the jobs

    @Test
    public void ticketsShowTheAccountsVouchersAndOnTheirOtherTabItsCoupons() {
        registerAndEnterGame(USER, PWD);
        openUserCentre();
        TicketListActivity tickets = openRow("xt_ll_ticket_over", "TicketListActivity");
        ListView vouchers = list(tickets, "xt_voucher_list");
        // column reads each adapter position, building rows that are off screen through the
        // adapter.
        assertEquals(Arrays.asList("6元代金券", "10元代金券"), column(vouchers, "xt_voucher_tv_name"));
        assertEquals(Arrays.asList("6.0", "10.0"), column(vouchers, "xt_voucher_tv_surplusbalance"));
        assertEquals(Arrays.asList("满6元可用", "满30元可用"), column(vouchers, "xt_voucher_tv_balance"));
        // the 10 expires in 5 days: it alone carries the expiring mark
        assertEquals(View.INVISIBLE, view(row(vouchers, 0), "xt_voucher_tv_expiration").getVisibility());
        assertEquals(View.VISIBLE, view(row(vouchers, 1), "xt_voucher_tv_expiration").getVisibility());

        // The coupon tab shows a separate list, whose surplus field id is spelt with a capital C.
        click(tickets.getWindow().getDecorView(), "xt_ticket_tab_coupon");
        ListView coupons = list(tickets, "xt_coupon_list");
        assertEquals(Arrays.asList("2元优惠券", "5元优惠券"), column(coupons, "xt_coupon_tv_name"));
        assertEquals(Arrays.asList("2.0", "5.0"), column(coupons, "xt_Coupon_tv_surplusbalance"));

        // The back button in the tab's page hides the container again.
        click(tickets.getWindow().getDecorView(), "ll_back");
        assertEquals(View.INVISIBLE, account.containerLayout.getVisibility());
    }

    @Test
    public void myOrdersShowEachOrdersStateAndATapAfterLoadMoreOpensTheOrderTapped() throws Exception {
        registerAndEnterGame(USER, PWD);
        // One order is made by the game's own Pay call. Its number is kept and its screen closed,
        // and then ten more orders follow.
        fromPage(() -> bridge().Pay("{\"cpNumber\":\"cp1\",\"productName\":\"60元宝\",\"productDesc\":\"60个元宝\",\"productPrice\":6}"));
        XTChoosePayActivityOrder pay = startedActivity(XTChoosePayActivityOrder.class);
        waitFor(() -> text(pay.getWindow().getDecorView(), "xt_order_tv_order_id").startsWith("订单号：SP"), "the order created");
        String madeByTheGame = text(pay.getWindow().getDecorView(), "xt_order_tv_order_id").substring("订单号：".length());
        pay.finish();
        for (int i = 1; i <= 10; i++) {
            // Order i costs 1 + i, so 礼包10 shows as -11.00 at the top, newest first.
            createOrder("礼包" + i, 1 + i);
        }
        assertTrue(server.markOrderPaid(madeByTheGame));
        openUserCentre();

        MyOrderListdActivity orders = openRow("xt_ll_order_over", "MyOrderListdActivity");
        ListView list = orderList(orders);
        // Eleven orders exist, but the first page holds ten.
        assertEquals(10, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("购买游戏内礼包10商品", text(newest, "xt_tv_spend_order_comm_name"));
        assertEquals("待支付", text(newest, "xt_tv_spend_order_status"));
        assertEquals("-11.00", text(newest, "xt_tv_spend_order_amount"));

        // Loading more appends the eleventh row, the game's paid order, at the end, and the newest
        // order stays at row 0.
        loadMore(list, 11);
        assertEquals("购买游戏内礼包10商品", text(row(list, 0), "xt_tv_spend_order_comm_name"));
        View oldest = row(list, 10);
        assertEquals("订单号：" + madeByTheGame, text(oldest, "xt_tv_spend_order_id"));
        assertEquals("交易成功", text(oldest, "xt_tv_spend_order_status"));

        scrollToEnd(list);
        // The tap goes through the spring container at the row's on-screen point, so the row must
        // be scrolled into view first.
        tap(list, 10);
        View detail = detail(orders);
        assertEquals(madeByTheGame, text(detail, "xt_tv_order_number"));
        assertEquals("购买游戏内60元宝商品", text(detail, "xt_tv_order_name"));
        assertEquals("交易成功", text(detail, "xt_tv_order_info_states"));
        // A paid order hides the cancel and continue-to-pay block.
        assertEquals(View.GONE, view(detail, "xt_ll_order_info_operating").getVisibility());
        // Each payment is one child of the pay-type block. The first child here is the 6.00 booked
        // by markOrderPaid.
        View payment = ((ViewGroup) view(detail, "xt_ll_pay_type")).getChildAt(0);
        assertEquals("测试入账：", text(payment, "xt_order_info_pay_type"));
        assertEquals("￥6.00", text(payment, "xt_order_info_pay_amount"));
    }

    @Test
    public void continuingToPayAnUnpaidOrderReportsNotPaidToTheCallbackTheDetailSetAndLeavesItUnpaid() throws Exception {
        registerAndEnterGame(USER, PWD);
        // Real-name verification is done first. Without it, the continue button is refused, as
        // another test in this file shows.
        serverApiOk("verified", "token", token(), "realname", "张三", "idcard", "110101199001011234");
        // Binds PHONE and sets PAY_PWD with the newest SMS codes, because a voucher payment asks
        // for the security password.
        serverApiOk("send_code", "mobile", PHONE, "type", "bindMobile");
        serverApiOk("bind_phone_url", "token", token(), "mobile", PHONE, "sms_code", server.lastSmsCode(PHONE));
        serverApiOk("send_code_url", "mobile", PHONE, "type", "modPayPassword", "username", USER);
        serverApiOk("set_pay_password_url", "token", token(), "mobile", PHONE, "sms_code", server.lastSmsCode(PHONE), "pay_password", PAY_PWD);
        String number = createOrder("60元宝", 12);
        openUserCentre();
        MyOrderListdActivity orders = openRow("xt_ll_order_over", "MyOrderListdActivity");
        tap(orderList(orders), 0);
        View detail = detail(orders);
        assertEquals("￥12.00 继续支付", text(detail, "xt_tv_order_info_make_up"));
        click(detail, "xt_tv_order_info_make_up");

        // Continue to pay opens the recharge variant of the pay-type screen for the same order
        // number.
        XTChoosePayActivityRecharge recharge = startedPayScreen(XTChoosePayActivityRecharge.class);
        ListView types = list(recharge, "xt_order_list_view");
        assertEquals("订单号：" + number, text(recharge.getWindow().getDecorView(), "xt_order_tv_order_id"));
        // Row 0 is the voucher type. Picking its first voucher, the 6, leaves 12 − 6 = 6 to pay.
        types.performItemClick(row(types, 0), 0, 0);
        XTChooseVoucherActivity picker = startedForResult(recharge, XTChooseVoucherActivity.class);
        ListView vouchers = list(picker, "xt_voucher_list_view");
        vouchers.performItemClick(row(vouchers, 0), 0, 0);
        click(picker.getWindow().getDecorView(), "xt_voucher_tv_submit");
        returnResult(recharge, picker);
        assertEquals("￥6.0去支付", text(recharge.getWindow().getDecorView(), "xt_order_tv_pay"));
        types.performItemClick(row(types, 2), 2, 2); // 支付宝 for the 6 left
        click(recharge.getWindow().getDecorView(), "xt_order_tv_pay");
        waitFor(() -> recharge.getFragmentManager().findFragmentByTag("InputPasswordDialog") != null, "the password dialog");
        View password = ((DialogFragment) recharge.getFragmentManager().findFragmentByTag("InputPasswordDialog")).getDialog().getWindow().getDecorView();
        type(password, "xt_et_password", PAY_PWD);
        click(password, "xt_tv_submit");

        XTPayActivity payPage = startedForResult(recharge, XTPayActivity.class);
        WebView web = view(payPage, "xt_pay_web_view");
        String page = shadowOf(web).getLastLoadData().data;
        assertTrue(page.contains("应付金额：￥6.00"));
        // the page's own button "返回游戏" reports what its script says
        Matcher script = Pattern.compile("android\\.payRes\\('([^']*)'\\)").matcher(page);
        assertTrue(script.find());
        XTPayActivity.PayJsBridge android = (XTPayActivity.PayJsBridge) shadowOf(web).getJavascriptInterface("android");
        onBridgeThread(() -> {
            android.payRes(script.group(1));
            android.payResConfirm();
        });
        assertEquals("支付失败", toast()); // the detail's own callback, which patchOrder put in the game's place
        assertEquals("login", pageResult().optString("event"));
        // After the pay page's result is returned, the screen stays open and the server still
        // reports status 0, unpaid.
        returnResult(recharge, payPage);
        assertFalse(recharge.isFinishing());
        assertEquals(0, orderOnServer(number).getInt("status"));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // all five pay types shown
    public void continuingToPayDirectMethodsOfTwoPayTypesAreEachCheckedOrClearedByOneTap() throws Exception {
        // The stand-in has no call for this: its seed (read afresh at each reset) gets a direct method of another pay type.
        JsonObject seed = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "seed");
        // The added method is of type coin, so with 支付宝 it makes direct methods of two pay types.
        seed.getAsJsonArray("pay_types").add(JsonParser.parseString("{\"pay_code\":\"coinpay\",\"pay_code_name\":\"平台币\","
                + "\"pay_type\":\"coin\",\"must_pwd\":\"0\",\"has_choose\":\"0\",\"max_choose_num\":\"0\",\"icon\":\"/img/pay_wxpay.png\"}"));
        registerAndEnterGame(USER, PWD);
        serverApiOk("verified", "token", token(), "realname", "张三", "idcard", "110101199001011234");
        createOrder("60元宝", 12);
        openUserCentre();
        MyOrderListdActivity orders = openRow("xt_ll_order_over", "MyOrderListdActivity");
        tap(orderList(orders), 0);
        click(detail(orders), "xt_tv_order_info_make_up");
        XTChoosePayActivityRecharge recharge = startedPayScreen(XTChoosePayActivityRecharge.class);
        ListView types = list(recharge, "xt_order_list_view");
        // Positions follow the server's list, with the added type last.
        int alipay = 2, wxpay = 3, coinpay = 4;
        types.performItemClick(row(types, alipay), alipay, alipay);
        types.performItemClick(row(types, coinpay), coinpay, coinpay);
        assertTrue(checked(types, alipay) && checked(types, coinpay));
        types.performItemClick(row(types, alipay), alipay, alipay);
        assertFalse(checked(types, alipay));
        types.performItemClick(row(types, alipay), alipay, alipay);
        assertTrue(checked(types, alipay) && checked(types, coinpay));
        // 微信支付 shares its pay type with the checked 支付宝 and is refused.
        types.performItemClick(row(types, wxpay), wxpay, wxpay);
        assertEquals("请先取消同类型的支付方式", toast());
        assertFalse(checked(types, wxpay));
    }

    @Test
    public void walletRowOpensTheWalletPageInTheAccountTab() {
        registerAndEnterGame(USER, PWD);
        openUserCentre();
        WalletActivity wallet = openRow("xt_ll_wallet_over", "WalletActivity");
        List<String> shown = texts(wallet.getWindow().getDecorView(), new ArrayList<>());
        // The wallet page only needs to show its title and placeholder text somewhere in its view
        // tree.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("我的钱包", "敬请期待")));
        // The wallet's window is attached as the container's first child, which is how the tab
        // hosts its pages.
        assertEquals(wallet.getWindow().getDecorView(), account.containerLayout.getChildAt(0));
    }

    //---------------------------------------- rules and branches

    @Test
    public void pullingPastTheFooterAppendsTheNextPageOfVouchersAndOfCouponsAndAShortPullLoadsNothing() {
        registerAndEnterGame(USER, PWD);
        for (int i = 0; i < 5; i++) {
            assertTrue(server.grantVouchers(USER)); // 12 usable of each kind
        }
        openUserCentre();
        TicketListActivity tickets = openRow("xt_ll_ticket_over", "TicketListActivity");
        ListView vouchers = list(tickets, "xt_voucher_list");
        // The first answer fills one page of 10 of the 12 vouchers.
        assertEquals(10, vouchers.getAdapter().getCount());
        scrollToEnd(vouchers);
        SpringView spring = (SpringView) vouchers.getParent();
        // A 70 px pull past the footer is too short to load, so the count stays at 10.
        drag(spring, spring.getHeight() - 20, spring.getHeight() - 90);
        settle();
        assertEquals(10, vouchers.getAdapter().getCount());
        loadMore(vouchers, 12);
        List<String> names = column(vouchers, "xt_voucher_tv_name");
        // The names alternate 6 and 10, so rows 10 and 11 repeat rows 0 and 1.
        assertEquals(Arrays.asList("6元代金券", "10元代金券", "6元代金券", "10元代金券"), names.subList(0, 4));
        assertEquals(names.subList(0, 2), names.subList(10, 12));

        // pulled down at the top, the list starts again from page 1
        while (vouchers.canScrollList(-1)) {
            drag(spring, 20, spring.getHeight() - 20);
        }
        // A 300 px pull down at the top reloads page 1, which cuts the list back to 10 rows.
        drag(spring, 20, 320);
        waitFor(() -> vouchers.getAdapter().getCount() == 10, "page 1 again");

        click(tickets.getWindow().getDecorView(), "xt_ticket_tab_coupon");
        ListView coupons = list(tickets, "xt_coupon_list");
        // The coupon list pages the same way: 10 rows, then 12.
        assertEquals(10, coupons.getAdapter().getCount());
        loadMore(coupons, 12);
        assertEquals(Arrays.asList("2元优惠券", "5元优惠券"), column(coupons, "xt_coupon_tv_name").subList(0, 2));
    }

    @Test
    public void aLoadMorePulledWhileLoggedOutIsAskedForAgainAfterTheNextLoginInOrdersVouchersAndCoupons() throws Exception {
        registerAndEnterGame(USER, PWD);
        // Eleven orders and 12 of each ticket kind give each list a second page to load.
        for (int i = 1; i <= 11; i++) {
            createOrder("礼包" + i, 1 + i);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(server.grantVouchers(USER)); // 12 usable of each kind
        }
        openUserCentre();
        ListView orders = orderList(openRow("xt_ll_order_over", "MyOrderListdActivity"));
        // While logged out, a pull for more only shows a login toast. After the next login the
        // same pull loads the rest.
        pullWhileLoggedOut(orders);
        logInAgain();
        loadMore(orders, 11);

        TicketListActivity tickets = openRow("xt_ll_ticket_over", "TicketListActivity");
        ListView vouchers = list(tickets, "xt_voucher_list");
        pullWhileLoggedOut(vouchers);
        logInAgain();
        loadMore(vouchers, 12);

        click(tickets.getWindow().getDecorView(), "xt_ticket_tab_coupon");
        ListView coupons = list(tickets, "xt_coupon_list");
        pullWhileLoggedOut(coupons);
        logInAgain();
        loadMore(coupons, 12);
    }

    @Test
    public void cancellingAnUnpaidOrderShowsItClosedInTheListAndWithoutARealNameItCanNotBePaid() throws Exception {
        registerAndEnterGame(USER, PWD);
        String number = createOrder("60元宝", 6);
        openUserCentre();
        MyOrderListdActivity orders = openRow("xt_ll_order_over", "MyOrderListdActivity");
        tap(orderList(orders), 0);
        View detail = detail(orders);
        assertEquals("待支付", text(detail, "xt_tv_order_info_states"));
        // Drains the activities started before this point, so the assertNull below sees only what
        // the continue click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the starts made before this screen
        }
        click(detail, "xt_tv_order_info_make_up");
        // Without real-name verification, continuing to pay is refused with a toast and nothing is
        // started.
        assertEquals("未进行实名认证，禁止充值！", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        click(detail, "xt_tv_order_info_cancel");
        // Cancelling asks for confirmation in a dialog first.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "xt_alert_dialog_tv_confirm_submit");
        waitFor(() -> "订单取消成功".equals(toast()), "the cancel");
        ListView list = orderList(orders);
        assertEquals("交易关闭", text(row(list, 0), "xt_tv_spend_order_status"));
        // A cancelled order is closed in the list and has status 4 on the server, where unpaid is
        // 0.
        assertEquals(4, orderOnServer(number).getInt("status"));
    }

    @Test
    public void anAccountWithoutOrdersSeesAnEmptyListAndTheNoOrdersHint() {
        registerAndEnterGame(USER, PWD);
        openUserCentre();
        // Clears earlier toasts so the wait below can't be met by an older one.
        ShadowToast.reset();
        MyOrderListdActivity orders = openRow("xt_ll_order_over", "MyOrderListdActivity");
        waitFor(() -> "暂无订单记录".equals(toast()), "the hint");
        // The list is read directly here, because list() waits for at least one row and would
        // never return for an empty list.
        assertEquals(0, ((ListView) view(orders, "xt_recharge_list_view")).getAdapter().getCount());
    }

    //---------------------------------------- the user centre

    private void openUserCentre() {
        fromPage(() -> bridge().UserCenter());
        MenuActivity menu = startedActivity(MenuActivity.class);
        // MenuActivity hosts the account tab as a local activity. The wait for the username marks
        // the profile as loaded.
        account = (AccountActivity) menu.getLocalActivityManager().getActivity("AccountActivity");
        waitFor(() -> text(account.getWindow().getDecorView(), "xt_tv_username").length() > 0, "the profile");
    }

    /** Taps a row of the account tab; the page it opens in the tab's container. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openRow(String row, String page) {
        click(account.getWindow().getDecorView(), row);
        assertEquals(View.VISIBLE, account.containerLayout.getVisibility());
        // The opened page is looked up by its local activity id. The cast is unchecked, so the
        // caller's type must match the page.
        return (T) account.localActivityManager.getActivity(page);
    }

    /** The page's list once its first answer has filled it. */
    private static ListView list(Activity page, String id) {
        int listId = ResourceUtil.getId(page, id);
        // A list counts as loaded only once it exists, has an adapter and holds at least one row.
        waitFor(() -> page.findViewById(listId) != null && ((ListView) page.findViewById(listId)).getAdapter() != null
                && ((ListView) page.findViewById(listId)).getAdapter().getCount() > 0, id);
        return page.findViewById(listId);
    }

    private static ListView orderList(MyOrderListdActivity orders) {
        waitFor(() -> fragment(orders) instanceof OrderListFragment, "the order list");
        return list(orders, "xt_recharge_list_view");
    }

    private static View detail(MyOrderListdActivity orders) {
        // The detail counts as ready only when its fragment has a view showing an order number.
        waitFor(() -> fragment(orders) instanceof OrderInfoFragment && fragment(orders).getView() != null
                && !text(fragment(orders).getView(), "xt_tv_order_number").isEmpty(), "the order detail");
        return fragment(orders).getView();
    }

    private static Fragment fragment(MyOrderListdActivity orders) {
        // Both the order list and its detail are shown in the same frame, so the fragment there
        // tells which one is up.
        return orders.getFragmentManager().findFragmentById(ResourceUtil.getId(orders, "xt_activity_my_order_frame_layout"));
    }

    /** A call from the pay page's script: on the WebView's own bridge thread, which has a looper. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        List<Throwable> errors = new ArrayList<>();
        // The JavaScript bridge calls run on their own thread with a looper, as they would from
        // the page. Errors thrown there are collected, because they would not fail the test from
        // that thread.
        Thread thread = new Thread(() -> {
            Looper.prepare();
            try {
                call.run();
            } catch (Throwable t) {
                errors.add(t);
            }
        }, "JavaBridge");
        thread.start();
        // Joins the thread, asserts that no errors were collected, then idles the main looper to
        // run whatever the calls posted to it.
        thread.join();
        assertEquals(new ArrayList<>(), errors);
        idle();
    }

    /** The page logs the game out; the list, scrolled to its end, is pulled past its footer. */
    private void pullWhileLoggedOut(ListView list) {
        // Waits until the page has the logout result before pulling.
        fromPage(() -> bridge().Logout());
        waitForPageResult("logout");
        scrollToEnd(list);
        SpringView spring = (SpringView) list.getParent();
        drag(spring, spring.getHeight() - 20, spring.getHeight() - 320);
        assertEquals("请先登录", toast());
    }

    /** The page calls Login, and the saved account logs in with its sub-account. */
    private void logInAgain() {
        fromPage(() -> bridge().Login());
        startedActivity(TransparencyActivity.class);
        View login = latestDialog();
        click(login, "xt_tv_login");
        // Tapping login shows the sub-account choice in the latest dialog, and submitting it logs
        // in.
        waitFor(() -> latestDialog().findViewById(ResourceUtil.getId(login.getContext(), "xt_account_rg")) != null, "sub-accounts");
        click(latestDialog(), "xt_tv_submit");
        waitForPageResult("login");
    }

    //---------------------------------------- lists, touched as a finger would

    /** Scrolls the list to its end, then pulls past the footer; waits for the rows to reach count. */
    private static void loadMore(ListView list, int count) {
        scrollToEnd(list);
        SpringView spring = (SpringView) list.getParent();
        // A 300 px pull past the footer loads the next page. A short 70 px pull does not.
        drag(spring, spring.getHeight() - 20, spring.getHeight() - 320);
        waitFor(() -> list.getAdapter().getCount() == count, count + " rows");
        settle();
    }

    private static void scrollToEnd(ListView list) {
        // Each drag moves the list up by nearly its own height. The attempts are capped at 20, and
        // the assertion fails if the end is still not reached.
        for (int i = 0; i < 20 && list.canScrollList(1); i++) {
            drag((View) list.getParent(), list.getHeight() - 20, 20);
        }
        assertFalse(list.canScrollList(1));
    }

    /** A finger put down, moved in steps, held still (no fling) and lifted. */
    private static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, fromY);
        // Twenty moves, 16 ms apart, reach toY at 320 ms. The last move holds still until 600 ms,
        // so there is no velocity left for a fling when the finger lifts.
        for (int i = 1; i <= 20; i++) {
            touch(view, down, down + 16 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 20);
        }
        touch(view, down, down + 600, MotionEvent.ACTION_MOVE, x, toY);
        touch(view, down, down + 610, MotionEvent.ACTION_UP, x, toY);
        settle();
    }

    /** A tap on the row at this position, through the list's spring container. */
    private static void tap(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touch coordinates are in the parent's space, so the list's top is added to the row's
        // top. This needs the row to be on screen, since getChildAt is used.
        float x = row.getWidth() / 2f, y = list.getTop() + row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch((View) list.getParent(), down, down, MotionEvent.ACTION_DOWN, x, y);
        touch((View) list.getParent(), down, down + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Events from obtain are recycled after dispatch.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the spring's animation and the list's delayed clicks run. */
    private static void settle() {
        // Advances the main looper's clock by 500 ms, which is past the 50 ms tap and the drags'
        // animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The row the list shows at a position, or (off screen) the one its adapter makes for it. */
    private static View row(ListView list, int position) {
        idle();
        int shown = position - list.getFirstVisiblePosition();
        // A row that is off screen is built by the adapter with no view to reuse, and it is not
        // attached to the list.
        return shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown) : list.getAdapter().getView(position, null, list);
    }

    private static boolean checked(ListView list, int position) {
        return ((CheckBox) view(row(list, position), "xt_order_iv_voucher_checkbox")).isChecked();
    }

    private static List<String> column(ListView list, String id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(text(row(list, i), id));
        }
        return values;
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static List<String> texts(View view, List<String> into) {
        // Collects the text of every TextView in the tree, depth first.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    //---------------------------------------- data made straight on the stand-in

    private static String token() {
        return SessionModel.getInstance().getToken();
    }

    /** An order of the logged-in sub-account, made as CREATE_SPEND_ORDER makes it; its number. */
    private String createOrder(String goods, double price) throws Exception {
        // The price is sent as a double string (12 becomes "12.0"). The number the server gives
        // back under data.ordernumber is returned.
        return serverApiOk("create_spend_order", "token", token(), "uid", LoginSubUserModel.getInstance().getSubUserUid(),
                "cpnumber", "cp-" + goods, "orderamount", "" + price, "goods_name", goods, "goods_desc", goods + "一份")
                .getJSONObject("data").getString("ordernumber");
    }

    private JSONObject orderOnServer(String number) throws Exception {
        // The order's fields come from the server's order detail: status 0 is unpaid and 4 is
        // cancelled in these tests.
        return serverApiOk("spend_order_detail", "token", token(), "ordernumber", number).getJSONObject("data").getJSONObject("orderInfo");
    }

}
