package com.wellavan.jjzsgzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.activity.TransparencyActivity;
import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.model.account.AntiAddictionModel;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.OffLineModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.ChannelAndGameInfo;
import com.ixtalor.paysdk.model.pay.PayModel;
import com.ixtalor.paysdk.util.AccountManager;
import com.ixtalor.paysdk.util.CountdownTimer;
import com.ixtalor.paysdk.util.CrashLogUploader;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.view.spring.SpringView;
import com.wellavan.plugs.JsInterface;
import com.wellavan.sdk.SDKMgs;
import com.wellavan.sdk.SDKUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.HttpTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import platformstub.PlatformServer;

/**
 * Runs the app as the start does: the platform server's stand-in up, the app started from its
 * launcher under Robolectric, and the page's calls made on the FJWLSDK bridge from another thread.
 * Each test begins as a fresh process would: the SDK's singletons are cleared and the stand-in's
 * store is back at its seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlatformServer server;
    protected MainActivity main;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void freshProcess() {
        server = PlatformServer.startFromSettings();
        server.reset();
        for (Class<?> c : new Class<?>[]{SDKUtil.class, SDKMgs.class, XTApiFactory.class, PayModel.class,
                ChannelAndGameInfo.class, OffLineModel.class, SessionModel.class, LoginSubUserModel.class,
                AntiAddictionModel.class, SdkDomain.class, CrashLogUploader.class, AccountManager.class, ExitDialog.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // GameApplication.onCreate has already run for this test; its call is made again on the fresh SDKUtil
        SDKUtil.GetIns().InitApplication(RuntimeEnvironment.getApplication());
        TransparencyActivity.instance = null;
        CountdownTimer.idle = true;
        CountdownTimer.startTime = 0;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        fixHost();
    }

    /** Replies still on their way are handled in this test, not at the start of the next one. */
    @After
    public void answerRequests() {
        waitForRequests();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Two things Robolectric's host lacks for pages embedded with a LocalActivityManager: its
     * package manager can't answer the SDK-sandbox check that SDK 35 makes when an activity starts
     * inside another (the check is behind a flag, turned off here), and its shadow answers
     * getParent() with null instead of the host the activity was attached to.
     */
    private static void fixHost() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    shadowOf(activity).setParent(parent);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    //---------------------------------------- the app and its page

    /** Starts the app from its launcher, past the splash, and the page reports it has loaded. */
    protected MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fromPage(() -> bridge().LoadOver());
        return main;
    }

    protected ShadowWebView page() {
        return shadowOf((android.webkit.WebView) main.mX5WebView.getView());
    }

    protected JsInterface bridge() {
        return (JsInterface) page().getJavascriptInterface("FJWLSDK");
    }

    /** A call as the page makes it: on the bridge's own thread (which has a looper); then the main looper runs. */
    protected <T> T fromPage(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                Looper.prepare();
                result.set(call.call());
            } catch (Throwable t) {
                error.set(t);
            }
        }, "JavaBridge");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        idle();
        return result.get();
    }

    protected void fromPage(Runnable call) {
        fromPage(() -> {
            call.run();
            return null;
        });
    }

    /** The last result given to the page function, or null. */
    protected JSONObject pageResult() {
        String js = page().getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        try {
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (Exception e) {
            throw new AssertionError(js, e);
        }
    }

    /** Waits (running the main looper) until the page has a result for this event. */
    protected JSONObject waitForPageResult(String event) {
        waitFor(() -> pageResult() != null && event.equals(pageResult().optString("event")), "page result " + event);
        return pageResult();
    }

    //---------------------------------------- running the looper

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the stand-in answers on other threads. */
    protected static void waitFor(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    //---------------------------------------- screens

    /** Builds the activity that the app asked Android to start last, as Android would start it. */
    protected static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** A pay screen the app started; Robolectric lists the host's earlier starts for a result with its own, so those are dropped. */
    protected static <T extends Activity> T startedPayScreen(Class<T> type) {
        T screen = startedActivity(type);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // the host's list of starts also holds the ones made before this screen
        }
        return screen;
    }

    private static Intent lastRequest;

    /** Builds the activity this screen started for a result, as Android would. */
    protected static <T extends Activity> T startedForResult(Activity screen, Class<T> type) {
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        waitFor(() -> {
            started.compareAndSet(null, shadowOf(screen).getNextStartedActivityForResult());
            return started.get() != null;
        }, type.getSimpleName());
        lastRequest = started.get().intent;
        assertEquals(type.getName(), lastRequest.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, lastRequest).setup().get();
        idle();
        return activity;
    }

    /** The child's result delivered back to the screen that asked for it. */
    protected static void returnResult(Activity screen, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(screen).receiveResult(lastRequest, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static <V extends View> V view(View root, String idName) {
        V v = root.findViewById(ResourceUtil.getId(root.getContext(), idName));
        assertNotNull("no view " + idName, v);
        return v;
    }

    protected static <V extends View> V view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    protected static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    protected static void type(View root, String idName, String text) {
        EditText edit = view(root, idName);
        edit.setText(text);
    }

    protected static void click(View root, String idName) {
        view(root, idName).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the app's requests are answered and their replies handled, as a user waits for a list to load. */
    protected static void waitForRequests() {
        ThreadPoolExecutor http = ReflectionHelpers.<PriorityExecutor>getStaticField(HttpTask.class, "HTTP_EXECUTOR").getThreadPoolExecutor();
        waitFor(() -> http.getActiveCount() == 0 && http.getQueue().isEmpty(), "the requests answered");
        idle();
    }

    /**
     * Once the list has loaded (a page may load its first page twice, on create and on resume),
     * scrolls it to its end (or top) and drags it up (or down) by hand, past the footer (or header).
     */
    protected static void pull(ListView list, boolean up) {
        waitForRequests();
        list.setSelection(up ? list.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(list.canScrollList(up ? 1 : -1));
        SpringView spring = (SpringView) list.getParent();
        float x = spring.getWidth() / 2f, y = up ? spring.getHeight() - 10 : 10, step = up ? -30 : 30;
        long down = SystemClock.uptimeMillis();
        spring.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            spring.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        spring.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        idle();
    }

    /** A pull that the stand-in fails (it answers 500 while it has no store): the list says so. */
    protected void pullThatFails(ListView list, boolean up) {
        waitForRequests();
        Object store = ReflectionHelpers.getField(server, "store");
        ReflectionHelpers.setField(server, "store", null);
        ShadowToast.reset();
        pull(list, up);
        waitFor(() -> "网络异常".equals(toast()), "the failure reported");
        ReflectionHelpers.setField(server, "store", store);
    }

    //---------------------------------------- the test's own calls on the stand-in

    /**
     * A form POST to the stand-in's /api/NAME made by the test itself (as another client of the
     * platform would), for data that exists before the app uses it; its JSON answer.
     */
    protected JSONObject serverApi(String name, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + name).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError("/api/" + name, e);
        }
    }

    /** The same, where the call must succeed (code 1). */
    protected JSONObject serverApiOk(String name, String... keyValues) {
        JSONObject reply = serverApi(name, keyValues);
        assertEquals(reply.toString(), 1, reply.optInt("code"));
        return reply;
    }

    //---------------------------------------- a logged-in game

    /**
     * Starts the app, and the page logs in: a new account by one-key register, its first
     * sub-account made for it, and "enter game". Returns the page's login result.
     */
    protected JSONObject registerAndEnterGame(String username, String password) {
        startApp();
        fromPage(() -> bridge().Login());
        TransparencyActivity login = startedActivity(TransparencyActivity.class);
        click(latestDialog(), "xt_tv_akey_register");
        View register = latestDialog();
        type(register, "xt_et_account", username);
        type(register, "xt_et_password", password);
        click(register, "xt_tv_register");
        waitFor(() -> latestDialog().findViewById(ResourceUtil.getId(login, "xt_account_rg")) != null
                && ((android.widget.RadioGroup) view(latestDialog(), "xt_account_rg")).getChildCount() > 0, "sub-account list");
        click(latestDialog(), "xt_tv_submit");
        return waitForPageResult("login");
    }
}
