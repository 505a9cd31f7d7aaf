/*
 * Drives each FJWLSDK bridge call the way the page does, through the base class's fromPage: the
 * call runs on a looper thread named JavaBridge, then the main looper runs. The info getters are
 * checked by their return values. Other calls are checked by the last JavaScript the web view
 * evaluated, read as a JSON result with an event name and a code. Flows that open SDK screens are
 * followed by building the activity the app asked Android to start. Account state is set up or
 * checked through the test server's API and records. Lifecycle, web view client and chrome client
 * callbacks are called directly on the main activity and its web view.
 */
package com.wellavan.jjzsgzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtalor.paysdk.activity.AuthenticationActivity;
import com.ixtalor.paysdk.activity.MenuActivity;
import com.ixtalor.paysdk.activity.TransparencyActivity;
import com.ixtalor.paysdk.activity.XTChoosePayActivityOrder;
import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.server.XTHFloatService;
import com.wellavan.sdk.tools.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The page's FJWLSDK calls, each made as the page makes it, and what reaches the page back. */
public class BridgeTest extends AppTestBase {

    @Test
    public void infoGettersAnswerFromThePackageTheDeviceAndTheSettings() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance leaves the type name unset, and GetNetworkType is expected
        // to answer with that name, so it is set by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device's connectivity service names it
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", fromPage(() -> bridge().GetNetworkType()));
        // With no active network the bridge answers "NONE" instead of a type name.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", fromPage(() -> bridge().GetNetworkType()));

        assertEquals("大主宰", fromPage(() -> bridge().GetAppName()));
        assertEquals("1.0", fromPage(() -> bridge().GetAppVersionName()));
        assertEquals(1, (int) fromPage(() -> bridge().GetAppVersionCode()));
        assertEquals("com.wellavan.jjzsgzj", fromPage(() -> bridge().GetAppPackageName()));
        String ip = fromPage(() -> bridge().GetIP());
        // An empty answer is accepted. Any other answer must be a dotted four-number address
        // outside the 127 loopback range.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        String deviceId = fromPage(() -> bridge().GetDeviceId());
        assertFalse(deviceId.isEmpty());
        // A second call must give the same id, so the id stays stable within the process.
        assertEquals(deviceId, fromPage(() -> bridge().GetDeviceId()));
        assertEquals("3011", fromPage(() -> bridge().GetChannelId()));
        assertEquals("ixtalor3011", fromPage(() -> bridge().GetCmbiChannelId()));
        assertEquals("9", fromPage(() -> bridge().GetAppId()));
        assertEquals("1.0.0", fromPage(() -> bridge().GetChannelVersion()));
        assertEquals("1.0.0", fromPage(() -> bridge().GetSDKVersionName()));
        assertEquals(100, (int) fromPage(() -> bridge().GetSDKVersionCode()));
        assertEquals("YOUR_APP_KEY", fromPage(() -> bridge().GetAppKey()));
        assertEquals("YOUR_APP_SECRETlocal-access-key", fromPage(() -> bridge().GetAppSecret()));
        // IsInit is reached by name on the bridge object's runtime class, not through the
        // JsInterface type. startApp has already called LoadOver, so the SDK must report itself
        // initialised.
        assertTrue(fromPage(() -> (Boolean) invokeOnBridge("IsInit")));
    }

    @Test
    public void initSdkRunsOnceAndItsResultWaitsForLoadOver() {
        // The same launch as startApp but without its LoadOver call, so the test can see what the
        // page gets before and after LoadOver.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A null last script means nothing has been evaluated on the page yet.
        assertNull("nothing before LoadOver", page().getLastEvaluatedJavascript());

        // The game_id key reaches SdkDomain at once. The init result itself only appears once
        // LoadOver runs, as event "init" with code 1.
        fromPage(() -> bridge().InitSDK("{\"game_id\":\"7\"}"));
        assertEquals("the json's keys reach setParams", "7", SdkDomain.getInstance().getGameId());
        fromPage(() -> bridge().LoadOver());
        JSONObject init = pageResult();
        assertEquals("init", init.optString("event"));
        assertEquals(1, init.optInt("code"));

        // The marker script is evaluated directly. If the second InitSDK sent anything to the
        // page, the last evaluated script would no longer be "mark()".
        main.mX5WebView.evaluateJavascript("mark()", null);
        fromPage(() -> bridge().InitSDK());
        assertEquals("no second init", "mark()", page().getLastEvaluatedJavascript());
    }

    @Test
    public void loginReportsTheSubAccountToThePage() {
        JSONObject login = registerAndEnterGame("bridgelogin", "pass1234");
        assertEquals(1, login.optInt("code"));
        // The server record holds a list of sub-accounts, and the uid the page receives must be
        // that of the first, the one made during registration.
        List<?> subs = (List<?>) server.account("bridgelogin").get("subs");
        assertEquals(((Map<?, ?>) subs.get(0)).get("uid"), login.optJSONObject("data").optString("uid"));
        assertFalse(login.optJSONObject("data").optString("token").isEmpty());
    }

    @Test
    public void aFailedLoginReachesThePageAsZero() {
        startApp();
        fromPage(() -> bridge().Login());
        startedActivity(TransparencyActivity.class);
        type(latestDialog(), "xt_edit_account", "someone1");
        type(latestDialog(), "xt_edit_password", "pass1234");
        // Stopping the server before the login click makes the request fail. The page must then
        // get a "login" result with code 0.
        server.stop();
        click(latestDialog(), "xt_tv_login");
        assertEquals(0, waitForPageResult("login").optInt("code"));
    }

    @Test
    public void switchUserLogsOutThenOpensLogin() {
        registerAndEnterGame("bridgeswitch", "pass1234");
        // Clears the starts queued during registration, so startedActivity below reads the login
        // screen opened by SwitchUser and not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        fromPage(() -> bridge().SwitchUser());
        // The switch result with code -5 reaches the page, and the login screen is started
        // afterwards.
        assertEquals(-5, waitForPageResult("switch").optInt("code"));
        startedActivity(TransparencyActivity.class);
    }

    @Test
    public void payOpensTheOrderAndItsCancelReachesThePage() {
        registerAndEnterGame("bridgepay1", "pass1234");
        fromPage(() -> bridge().Pay("{\"cpNumber\":\"cp-1\",\"productName\":\"60元宝\",\"productDesc\":\"元宝\",\"productPrice\":6}"));
        XTChoosePayActivityOrder order = startedActivity(XTChoosePayActivityOrder.class);
        assertEquals("60元宝", ((TextView) view(order, "xt_order_tv_commodity_id")).getText().toString());
        // Backing out of the order screen cancels the payment. optString compares the code as
        // text, so a numeric 0 or a string "0" both pass.
        click(order.getWindow().getDecorView(), "xt_order_tv_back");
        JSONObject pay = waitForPageResult("pay");
        assertEquals("0", pay.optString("code"));
    }

    @Test
    public void exitCancelStaysAndTellsThePage() {
        startApp();
        fromPage(() -> bridge().Exit());
        // Cancelling the exit dialog gives the page code -3 and leaves the main activity running.
        click(latestDialog(), "xt_tv_confirm_cancel");
        assertEquals(-3, waitForPageResult("exit").optInt("code"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backKeyAndConfirmEndTheGame() {
        startApp();
        // The back key opens the same exit confirmation, and confirming it finishes the activity.
        // ShadowProcess records the kill instead of ending the test process.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(latestDialog(), "xt_tv_confirm_submit");
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void userCentreCustomerServiceAndPhoneBinding() {
        registerAndEnterGame("bridgecentre", "pass1234");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        fromPage(() -> bridge().ServiceCenter());
        // Polls until a showing dialog's title view carries the server's contact number, since the
        // contacts arrive by request after ServiceCenter.
        waitFor(() -> Dialogs.showingWith("xt_customer_item_title") != null && ((TextView) view(
                Dialogs.showingWith("xt_customer_item_title"), "xt_customer_item_title")).getText().toString().contains("800000001"), "contacts");

        assertFalse(fromPage(() -> bridge().IsBindPhone()));
        String mobile = "13900001111";
        // The phone is bound directly on the server, as another client would bind it. send_code
        // makes the server hold a code, lastSmsCode reads it back, and bind_phone_url uses the
        // app's session token. The app is not told, so IsBindPhone turns true only after the
        // centre opened by BindPhone refreshes the account.
        serverApi("send_code", "mobile", mobile, "type", "bindMobile");
        assertEquals(1, serverApi("bind_phone_url", "token", SessionModel.getInstance().getToken(),
                "mobile", mobile, "sms_code", server.lastSmsCode(mobile)).optInt("code"));
        fromPage(() -> bridge().BindPhone("{}"));
        MenuActivity centre = startedActivity(MenuActivity.class);
        // Each poll is a separate bridge call on its own JavaBridge thread, with the main looper
        // run between polls.
        waitFor(() -> fromPage(() -> bridge().IsBindPhone()), "the centre's refresh brings the mobile");
        centre.finish();
        fromPage(() -> bridge().UserCenter());
        startedActivity(MenuActivity.class);
    }

    @Test
    public void authNameVerifiesAndIsAuthNameAnswers() {
        registerAndEnterGame("bridgeauth", "pass1234");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertFalse(fromPage(() -> bridge().IsAuthName()));
        fromPage(() -> bridge().AuthName("{}"));
        AuthenticationActivity auth = startedActivity(AuthenticationActivity.class);
        type(auth.getWindow().getDecorView(), "xt_et_real_name", "张三");
        // The server stores the ID number as typed, which the last assertion checks.
        type(auth.getWindow().getDecorView(), "xt_et_id_card", "110101199001011234");
        click(auth.getWindow().getDecorView(), "xt_tv_next");
        // Verification goes through a request, so the test polls the bridge until it reports the
        // account verified.
        waitFor(() -> fromPage(() -> bridge().IsAuthName()), "IsAuthName");
        assertEquals("110101199001011234", server.account("bridgeauth").get("idcard"));
    }

    @Test
    public void shareOpensTheChooserAndGamePointIsLogged() {
        startApp();
        // Debug logging is turned on before the calls whose log line is checked below.
        Logger.IsDebug = true;
        fromPage(() -> bridge().Share("{\"text\":\"来玩大主宰\"}"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser; the inner send intent, carrying the text, sits in
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("来玩大主宰", send.getStringExtra(Intent.EXTRA_TEXT));

        fromPage(() -> bridge().GamePoint("{\"point\":\"level_up\"}"));
        assertTrue(ShadowLog.getLogsForTag("FJWL ERROR").stream()
                .anyMatch(l -> l.msg.equals("GamePoint: {\"point\":\"level_up\"}")));
    }

    @Test
    public void captureScreenSavesAJpegAndAFailureAnswersFalse() throws Exception {
        startApp();
        // External storage is pointed at a directory under the cache, so the screenshot lands
        // where the test can list it.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        assertTrue(captureScreen());
        // Exactly one file must match the app name plus "账号_" and end in .jpg, and it must not be
        // empty.
        File[] shots = dir.listFiles((d, name) -> name.startsWith("大主宰账号_") && name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        assertEquals("游戏账号已生成截图，请在相册中查看！", toast());

        // A storage directory that does not exist makes the save fail, and captureScreen then
        // answers false.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(dir.getPath(), "missing"));
        assertFalse(captureScreen());
    }

    @Test
    public void payLinksOpenTheirAppsOtherLinksLoadAndAlertsConfirm() {
        startApp();
        android.webkit.WebView web = (android.webkit.WebView) main.mX5WebView.getView();
        String weixin = "weixin://wap/pay?prepayid=1";
        // The weixin and alipays schemes are reported as handled and open an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request(weixin)));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(weixin, view.getDataString());
        String alipay = "alipays://platformapi/startapp?appId=1";
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request(alipay)));
        assertEquals(alipay, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // without the pay apps installed nothing opens and the game stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request(weixin)));
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request(alipay)));
        assertFalse(main.isFinishing());
        // Any other link is loaded into the same web view, and the override still answers true.
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request("http://game.example/next.html")));
        assertEquals("http://game.example/next.html", page().getLastLoadedUrl());

        AtomicBoolean confirmed = new AtomicBoolean();
        // The JsResult's receiver records whether the alert was confirmed; clicking the positive
        // button must confirm it.
        JsResult result = new JsResult(r -> confirmed.set(r.getResult()));
        assertTrue(page().getWebChromeClient().onJsAlert(web, "http://game.example/", "满级了", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("满级了", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed.get());
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        registerAndEnterGame("bridgelife", "pass1234");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        // Drains the stops from the first pause, so the later getNextStoppedService reads only the
        // stop caused by the second pause.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) { }
        ShadowSettings.setCanDrawOverlays(true);
        // Clears earlier starts so the next started service read is the one onStart made once
        // overlays are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        instrumentation.callActivityOnStart(main);
        assertEquals(XTHFloatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        instrumentation.callActivityOnPause(main);
        assertEquals(XTHFloatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        instrumentation.callActivityOnRestart(main);
        assertEquals(XTHFloatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Destroying the main activity must clear the session token to an empty string.
        instrumentation.callActivityOnDestroy(main);
        assertEquals("", SessionModel.getInstance().getToken());
    }

    //---------------------------------------- support

    private Object invokeOnBridge(String name) throws Exception {
        // getMethod finds a public method by name on the object's runtime class, including ones
        // JsInterface does not declare. setAccessible lets the call go through even when that
        // class is not public.
        Object js = page().getJavascriptInterface("FJWLSDK");
        Method m = js.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(js);
    }

    /** captureScreen is not in JsInterface; the page calls it by name on the bridge's thread, a looper thread. */
    private boolean captureScreen() throws Exception {
        // The call runs on a HandlerThread named JavaBridge, as the page's calls do. The
        // FutureTask posted to its looper is awaited for up to ten seconds, and a failure inside
        // is rethrown from get.
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        FutureTask<Object> call = new FutureTask<>(() -> invokeOnBridge("captureScreen"));
        new Handler(bridgeThread.getLooper()).post(call);
        Object result = call.get(10, TimeUnit.SECONDS);
        bridgeThread.quit();
        // Runs the main looper so work posted by captureScreen, such as the toast checked above,
        // happens before the assertions.
        idle();
        return (Boolean) result;
    }

    private static WebResourceRequest request(String url) {
        // Describes a user-tapped main-frame GET with no headers, enough for
        // shouldOverrideUrlLoading to be called with a URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
