/*
 * Drives the SDK's pay flow end to end, starting from the game page's Pay bridge call. First
 * payFromPage opens the order screen and waits for its pay-type list. Then openVouchers and
 * submitVouchers make a round trip through the voucher picker, handing its result back to the
 * order screen. Finally payWithAlipay goes on to the web pay page, and pageConfirmsPayResult plays
 * the result page's script through the page's JavaScript bridge. The order field is set only by
 * payFromPage, so every later step in a test depends on it having run. Outcomes are checked
 * through page results, toasts and started activities.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.wellavan.jjzsgzj.AppTestBase;
import com.wellavan.sdk.tools.Logger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's pay jobs from the page's Pay call: the pay-type screen, the voucher picker and the pay
 * page, against the platform server's stand-in (which never reports an order paid by itself).
 * The stand-in lists four pay types: 代金券 (balancepay, vouchers of 6 and 10 usable, up to 2),
 * 优惠券 (couponpay), 支付宝 and 微信支付.
 */
@Config(qualifiers = "w360dp-h800dp")
public class PayTest extends AppTestBase {
    /**
     * Positions of the server's four pay types in the order screen's list, in the order the server
     * lists them. A fifth type seeded by a test appears after them at position 4.
     */
    private static final int BALANCEPAY = 0, COUPONPAY = 1, ALIPAY = 2, WXPAY = 3;
    /**
     * Set by payFromPage. The steps openVouchers, submitVouchers, orderNumber and dialog all read
     * it, so each of them needs payFromPage to have run first in the same test.
     */
    private XTChoosePayActivityOrder order;

    //---------------------------------------- jobs

    @Test
    public void orderScreenShowsTheOrderAndTheServersPayTypesWithTheirVoucherCounts() {
        registerAndEnterGame("payer001", "pass1234");
        payFromPage(12);

        // The product name and price come from the Pay JSON. The price 12 is shown with one
        // decimal, so it reads "12.0" after the currency sign.
        assertEquals("60元宝", text(order, "xt_order_tv_commodity_id"));
        assertEquals("\uffe512.0", text(order, "xt_order_tv_price"));
        assertEquals("大主宰", text(order, "xt_order_tv_game_name"));
        // The order number is made by the server when the screen opens: the fixed prefix followed
        // by digits.
        assertTrue(text(order, "xt_order_tv_order_id").matches("订单号：SP\\d+"));
        String[] names = {"代金券", "优惠券", "支付宝", "微信支付"};
        // Only the two voucher rows show a count, and it is the number of usable vouchers. The two
        // third-party rows show an empty count.
        String[] counts = {"2张可使用劵", "2张可使用劵", "", ""};
        ListView list = view(order, "xt_order_list_view");
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(row(list, i), "xt_order_tv_pay_type"));
            assertEquals(counts[i], text(row(list, i), "xt_order_tv_voucher_count"));
            // Voucher rows keep their checkbox invisible, so it still takes up its space, because
            // tapping those rows opens the picker instead. Direct methods show the checkbox.
            assertEquals(i < 2 ? View.INVISIBLE : View.VISIBLE, view(row(list, i), "xt_order_iv_voucher_checkbox").getVisibility());
        }
    }

    @Test
    public void vouchersUpToTheServersLimitLowerThePriceAndThirdPartyPayComesBackWhenTheyNoLongerCoverIt() {
        registerAndEnterGame("payer002", "pass1234");
        payFromPage(12);
        ListView list = view(order, "xt_order_list_view");
        // A tap on a third-party row toggles its checkbox and opens nothing.
        tapRow(list, ALIPAY);
        assertTrue(checkbox(list, ALIPAY).isChecked());

        // The balancepay row at position 0 opens the picker, which lists the account's 6 and 10
        // vouchers.
        XTChooseVoucherActivity picker = openVouchers(BALANCEPAY);
        ListView vouchers = view(picker, "xt_voucher_list_view");
        assertEquals(2, vouchers.getAdapter().getCount());
        assertEquals("6元代金券", text(row(vouchers, 0), "xt_voucher_tv_name"));
        assertEquals("10元代金券", text(row(vouchers, 1), "xt_voucher_tv_name"));
        // Both vouchers are picked, which is the server's limit of two.
        tapRow(vouchers, 0);
        tapRow(vouchers, 1);
        submitVouchers(picker);

        // 16 in vouchers cover the 12 owed: the third-party choice is dropped and can't be made.
        assertEquals("\uffe50.0去支付", text(order, "xt_order_tv_pay"));
        // Once vouchers are picked, the row's count switches from the usable number to the
        // selected number.
        assertEquals("选中2张劵", text(row(list, BALANCEPAY), "xt_order_tv_voucher_count"));
        assertFalse(checkbox(list, ALIPAY).isChecked());
        // While vouchers cover the whole price, a tap on a third-party row leaves it unchecked.
        tapRow(list, ALIPAY);
        assertFalse(checkbox(list, ALIPAY).isChecked());
        // The security password needs a bound phone first.
        click(order.getWindow().getDecorView(), "xt_order_tv_pay");
        // With nothing left to pay, the pay button goes to the security-password step. An account
        // without a bound phone gets a ConfirmDialog that offers to bind one.
        assertEquals("还未绑定手机号，现在去绑定？", text(dialog("ConfirmDialog"), "xt_tv_content"));

        // Tapping the 10 voucher again deselects it and leaves only the 6 picked, so 12 − 6 = 6 is
        // still owed.
        picker = openVouchers(BALANCEPAY);
        tapRow(view(picker, "xt_voucher_list_view"), 1);
        submitVouchers(picker);

        // 6 left to pay: a third-party method must be chosen again, and stays chosen as the list
        // is shown again after a coupon takes off 2 more.
        assertEquals("\uffe56.0去支付", text(order, "xt_order_tv_pay"));
        // The previous pay click was less than a second ago. Without this wait the next click
        // would be ignored and no toast would appear.
        sleepPastClickGuard();
        click(order.getWindow().getDecorView(), "xt_order_tv_pay");
        // Vouchers that don't cover the price, with no third-party method chosen, are refused with
        // this toast.
        assertEquals("抵用券金额不足,请选择第三方支付", toast());
        tapRow(list, ALIPAY);
        assertTrue(checkbox(list, ALIPAY).isChecked());
        // The couponpay row opens the picker on the 2 coupon. Picking it brings the total to 12 −
        // 6 − 2 = 4.
        picker = openVouchers(COUPONPAY);
        assertEquals("2元优惠券", text(row(view(picker, "xt_voucher_list_view"), 0), "xt_voucher_tv_name"));
        tapRow(view(picker, "xt_voucher_list_view"), 0);
        submitVouchers(picker);
        assertEquals("\uffe54.0去支付", text(order, "xt_order_tv_pay"));
        assertTrue(checkbox(list, ALIPAY).isChecked());
    }

    @Test
    public void aThirdPartyPayCreatesTheOrderOpensThePayPageAndReportsPaidOnceTheServerHasIt() {
        registerAndEnterGame("payer003", "pass1234");
        XTPayActivity pay = payWithAlipay(12);
        ShadowWebView web = shadowOf((WebView) view(pay, "xt_pay_web_view"));
        // The pay page shows the amount with two decimals (12.00), while the order screen shows
        // one.
        assertTrue(web.getLastLoadData().data.contains("应付金额：￥12.00"));

        // The order is marked paid on the server by the number read from the screen. The call is
        // expected to find that order.
        assertTrue(server.markOrderPaid(orderNumber()));
        pageConfirmsPayResult(pay);
        // Code "1" reaches the page for a paid order. Elsewhere in this file "0" means not paid.
        assertEquals("1", waitForPageResult("pay").optString("code"));
        // Hands the pay page's result to the order screen, which finishes once the order is paid.
        returnResult(order, pay);
        assertTrue(order.isFinishing());
    }

    @Test
    public void patchOrderSendsALaterPayResultToTheNewCallback() {
        registerAndEnterGame("payer004", "pass1234");
        XTPayActivity pay = payWithAlipay(12);
        List<String> results = new ArrayList<>();
        // Replaces the game's pay callback with results::add, so the next pay result is collected
        // here instead of going to the page.
        XTApiFactory.getInstance().patchOrder(results::add);

        pageConfirmsPayResult(pay);
        // Runs the posted callback before results is read.
        idle();
        // The server never marked this order paid, so "0" arrives in the new callback. The page's
        // last result is still the login event, which shows that nothing went to the page.
        assertEquals(List.of("0"), results);
        assertEquals("login", pageResult().optString("event"));
    }

    @Test
    @Config(qualifiers = "de-w360dp-h800dp")
    public void aVoucherLowersThePriceWhereTheDecimalSeparatorIsAComma() {
        registerAndEnterGame("payer007", "pass1234");
        payFromPage(12);
        XTChooseVoucherActivity picker = openVouchers(BALANCEPAY);
        tapRow(view(picker, "xt_voucher_list_view"), 0);
        submitVouchers(picker);
        assertEquals("\uffe56.0去支付", text(order, "xt_order_tv_pay"));
    }

    //---------------------------------------- rules

    @Test
    public void startingAPaymentLogsNoToken() {
        // Without debug logging, the SDK would write nothing and the check below would pass with
        // no logs to scan.
        Logger.IsDebug = true; // a debuggable build: the SDK writes its log
        registerAndEnterGame("payer008", "pass1234");
        // Clears the log so that only entries written while starting the payment are scanned.
        ShadowLog.clear();
        payFromPage(12);
        // Both the session token and the sub-account token must be absent from every log message.
        // The assertion message names the tag and text of any entry that leaks one.
        String token = SessionModel.getInstance().getToken(), subToken = LoginSubUserModel.getInstance().getSubUserToken();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(token) || item.msg.contains(subToken));
        }
    }

    @Test
    public void payWithoutALoginOpensNothing() {
        // The app is started with no one logged in.
        startApp();
        fromPage(() -> bridge().Pay("{\"cpNumber\":\"cp1\",\"productName\":\"60元宝\",\"productDesc\":\"d\",\"productPrice\":6}"));
        assertEquals("用户未登录", toast());
        // Pay is refused with a toast and no activity at all is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aVoucherNeedsTheSecurityPasswordAndAWrongOneIsRefused() throws IOException {
        registerAndEnterGame("payer005", "pass1234");
        // This test sets the password to 654321 directly on the server.
        setSecurityPassword("payer005", "13800000005", "654321");
        payFromPage(12);
        ListView list = view(order, "xt_order_list_view");
        XTChooseVoucherActivity picker = openVouchers(BALANCEPAY);
        tapRow(view(picker, "xt_voucher_list_view"), 0);
        submitVouchers(picker);
        // After the 6 voucher, 6 is still owed, so 支付宝 is chosen to cover it.
        tapRow(list, ALIPAY);

        click(order.getWindow().getDecorView(), "xt_order_tv_pay");
        // A wrong password is typed for the voucher.
        type(dialog("InputPasswordDialog"), "xt_et_password", "111111");
        click(dialog("InputPasswordDialog"), "xt_tv_submit");
        // A wrong password sends pay code "0" to the page at once, shows a toast, and opens no pay
        // page.
        assertEquals("0", waitForPageResult("pay").optString("code"));
        assertEquals("安全密码错误", toast());
        assertNull(shadowOf(order).getNextStartedActivityForResult());

        // Waits out the pay button's one-second guard so that the second click is taken.
        sleepPastClickGuard();
        click(order.getWindow().getDecorView(), "xt_order_tv_pay");
        type(dialog("InputPasswordDialog"), "xt_et_password", "654321");
        click(dialog("InputPasswordDialog"), "xt_tv_submit");
        XTPayActivity pay = startedForResult(order, XTPayActivity.class);
        // With the right password, the pay page opens for the 6 left after the voucher.
        assertTrue(shadowOf((WebView) view(pay, "xt_pay_web_view")).getLastLoadData().data.contains("应付金额：￥6.00"));
    }

    @Test
    public void thePayResultStaysNotPaidWhileTheServerHasTheOrderUnpaid() {
        registerAndEnterGame("payer006", "pass1234");
        XTPayActivity pay = payWithAlipay(12);

        // The server still has the order unpaid, so the result page's script reports not paid.
        pageConfirmsPayResult(pay);
        assertEquals("0", waitForPageResult("pay").optString("code"));
        returnResult(order, pay);
        // On a not-paid result the order screen stays open.
        assertFalse(order.isFinishing());
    }

    @Test
    public void directMethodsOfTwoPayTypesAreEachCheckedOrClearedByOneTap() {
        // The stand-in has no call for this: its seed (read afresh at each reset) gets a direct method of another pay type.
        JsonObject seed = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "seed");
        // The seeded coinpay method has pay_type coin. That type differs from the one 支付宝 and 微信支付
        // evidently share, since the test shows 微信支付 is refused while 支付宝 is checked.
        seed.getAsJsonArray("pay_types").add(JsonParser.parseString("{\"pay_code\":\"coinpay\",\"pay_code_name\":\"平台币\","
                + "\"pay_type\":\"coin\",\"must_pwd\":\"0\",\"has_choose\":\"0\",\"max_choose_num\":\"0\",\"icon\":\"/img/pay_wxpay.png\"}"));
        registerAndEnterGame("payer007", "pass1234");
        payFromPage(12);
        ListView list = view(order, "xt_order_list_view");
        // The seeded type comes after the server's four, so it sits at position 4.
        int coinpay = 4;
        tapRow(list, ALIPAY);
        tapRow(list, coinpay);
        assertTrue(checkbox(list, ALIPAY).isChecked());
        assertTrue(checkbox(list, coinpay).isChecked());
        // One tap clears a checked direct method, and the next tap checks it again. The other
        // type's method stays checked throughout.
        tapRow(list, ALIPAY);
        assertFalse(checkbox(list, ALIPAY).isChecked());
        tapRow(list, ALIPAY);
        assertTrue(checkbox(list, ALIPAY).isChecked());
        assertTrue(checkbox(list, coinpay).isChecked());
        // 微信支付 has the same pay type as the checked 支付宝, so it is refused with a toast and stays
        // unchecked.
        tapRow(list, WXPAY);
        assertEquals("请先取消同类型的支付方式", toast());
        assertFalse(checkbox(list, WXPAY).isChecked());
    }

    @Test
    public void onlyTheBackKeyReportsThePayCancelled() {
        registerAndEnterGame("payer008", "pass1234");
        payFromPage(12);
        // Any key other than back is ignored: the page's last result is still the login event.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals("login", pageResult().optString("event"));
        // A full back press (down, then up) reports pay code "0" and closes the order screen.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("0", waitForPageResult("pay").optString("code"));
        assertTrue(order.isFinishing());
    }

    //---------------------------------------- steps

    private void payFromPage(double price) {
        // The price is concatenated as a double, so 12 goes into the JSON as 12.0.
        fromPage(() -> bridge().Pay("{\"cpNumber\":\"cp1\",\"productName\":\"60元宝\",\"productDesc\":\"60个元宝\",\"productPrice\":" + price + "}"));
        order = startedPayScreen(XTChoosePayActivityOrder.class);
        // The adapter is set only once the server's pay types arrive, and every later step reads
        // that list.
        waitFor(() -> ((ListView) view(order, "xt_order_list_view")).getAdapter() != null, "pay types");
    }

    private XTPayActivity payWithAlipay(double price) {
        payFromPage(price);
        // With no voucher picked, the pay click goes straight to the pay page without any password
        // step.
        tapRow(view(order, "xt_order_list_view"), ALIPAY);
        click(order.getWindow().getDecorView(), "xt_order_tv_pay");
        return startedForResult(order, XTPayActivity.class);
    }

    private XTChooseVoucherActivity openVouchers(int position) {
        // Tapping a voucher row starts the picker for a result. The picker's list fills only after
        // the server answers.
        tapRow(view(order, "xt_order_list_view"), position);
        XTChooseVoucherActivity picker = startedForResult(order, XTChooseVoucherActivity.class);
        waitFor(() -> ((ListView) view(picker, "xt_voucher_list_view")).getAdapter() != null, "vouchers");
        return picker;
    }

    private void submitVouchers(XTChooseVoucherActivity picker) {
        click(picker.getWindow().getDecorView(), "xt_voucher_tv_submit");
        // Without returning the picker's result, the order screen would never see the selection
        // and its total would not change.
        returnResult(order, picker);
    }

    /**
     * The pay page as the stand-in serves it links to its pay-result page; the user follows the link
     * and taps "返回游戏", whose script calls android.payRes(...) and android.payResConfirm().
     */
    private void pageConfirmsPayResult(XTPayActivity pay) {
        WebView webView = view(pay, "xt_pay_web_view");
        ShadowWebView web = shadowOf(webView);
        // The first href in the pay page's HTML is taken as the link to the result page.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(web.getLastLoadData().data);
        assertTrue(link.find());
        // The WebView client handles the link by loading it itself, which is what the next
        // assertion checks.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        assertEquals(link.group(1), web.getLastLoadedUrl());
        // Fetches the result page over HTTP and takes the argument that its script passes to
        // payRes.
        Matcher script = Pattern.compile("android\\.payRes\\('([^']*)'\\)").matcher(get(link.group(1)));
        assertTrue(script.find());
        // The bridge object is registered under the name android, which is the name the page's
        // script calls.
        XTPayActivity.PayJsBridge android = (XTPayActivity.PayJsBridge) web.getJavascriptInterface("android");
        fromPage(() -> {
            android.payRes(script.group(1));
            android.payResConfirm();
        });
    }

    /**
     * The order number is read from the screen, which prefixes it with 订单号：. The prefix is
     * stripped here.
     */
    private String orderNumber() {
        return text(order, "xt_order_tv_order_id").substring("订单号：".length());
    }

    /** The test's own setup on the stand-in: a phone bound and the security password set by SMS code. */
    private void setSecurityPassword(String username, String mobile, String password) throws IOException {
        // The steps run in order: send a bindMobile code, bind the phone with that code, send a
        // modPayPassword code, then set the password with the newest code. The last assertion
        // checks that the server stored the password.
        String token = SessionModel.getInstance().getToken();
        serverApiOk("send_code", "mobile", mobile, "type", "bindMobile");
        serverApiOk("bind_phone_url", "token", token, "mobile", mobile, "sms_code", server.lastSmsCode(mobile));
        serverApiOk("send_code_url", "mobile", mobile, "type", "modPayPassword", "username", username);
        serverApiOk("set_pay_password_url", "token", token, "mobile", mobile, "sms_code", server.lastSmsCode(mobile), "pay_password", password);
        assertEquals(password, server.account(username).get("pay_password"));
    }

    //---------------------------------------- views and HTTP

    /** The order screen's dialog fragment shown under this tag. */
    private View dialog(String tag) {
        // Dialog fragments are shown asynchronously, so the lookup waits until the tag is
        // registered.
        waitFor(() -> order.getFragmentManager().findFragmentByTag(tag) != null, tag);
        return ((DialogFragment) order.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    /** The row shown at a position, as the list has laid it out on the screen. */
    private static View row(ListView list, int position) {
        // Lays out the list first. getChildAt is indexed from the first visible row, so it gives
        // null for a row that is off screen.
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static CheckBox checkbox(ListView list, int position) {
        return view(row(list, position), "xt_order_iv_voucher_checkbox");
    }

    private static void tapRow(ListView list, int position) {
        // The row's position is passed as both its position and its id.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** The pay button ignores a click within a second of the last one it took. */
    private static void sleepPastClickGuard() {
        try {
            // Waits 1100 ms, just past the one-second guard.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }


    private static String get(String url) {
        try {
            return read(new URL(url).openStream());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream. The bytes are decoded as UTF-8 so that the Chinese
        // text in the page matches.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
