/*
 * Runs the SDK's jobs through the app that AppTestBase builds. Each test starts the app or
 * registers and enters the game, drives it the way the page or Android would (bridge calls through
 * fromPage, lifecycle calls through Instrumentation, button clicks by view id name), and then
 * checks the page results, the local server's records, the dialogs and the session. Some tests
 * stop the server partway through to force failures, and the crash test clears the singletons of
 * SDKUtil, SDKMgs and XTApiFactory to stage a second launch.
 */
package com.ixtalor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtalor.paysdk.activity.MenuActivity;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.CrashHandler;
import com.wellavan.jjzsgzj.AppTestBase;
import com.wellavan.jjzsgzj.Dialogs;
import com.wellavan.sdk.SDKMgs;
import com.wellavan.sdk.SDKUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The SDK's jobs around the game, reached as the running app reaches them. */
public class SdkJobsTest extends AppTestBase {
    /**
     * Used to call main's pause, resume and stop callbacks directly, the way Android would.
     */
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

    @Test
    public void theGameNoticeShowsAfterEnteringTheGameAndEitherButtonDismissesIt() {
        registerAndEnterGame("jobsnotice", "pass1234");
        View notice = waitForNotice();
        assertEquals("欢迎来到大主宰", ((TextView) view(notice, "xt_tv_title")).getText().toString());
        assertEquals(server.baseUrl() + "/page/game_notice/1", shadowOf((WebView) view(notice, "xt_tv_content")).getLastLoadedUrl());
        click(notice, "xt_tv_confirm_submit");
        assertNull(main.getFragmentManager().findFragmentByTag("NoticeDialog"));

        // Opens the notice a second time through the factory, so the other button can be checked
        // on a fresh dialog.
        XTApiFactory.getInstance().initNotice(main);
        click(waitForNotice(), "xt_tv_confirm_cancel");
        assertNull(main.getFragmentManager().findFragmentByTag("NoticeDialog"));
    }

    @Test
    public void noNoticeWhenTheServerHasNone() {
        server.clearGameNotice();
        registerAndEnterGame("jobsnonotice", "pass1234");
        // HttpHelper keeps pending requests in a static map. Once the getGameNotice key is gone,
        // the answer has been handled, so the null check below does not race a late dialog.
        Map<?, ?> pending = ReflectionHelpers.getStaticField(HttpHelper.class, "cancelableMap");
        waitFor(() -> !pending.containsKey("getGameNotice"), "the notice answer");
        // Runs anything the answer posted before checking for the dialog.
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("NoticeDialog"));
    }

    @Test
    public void theAntiAddictionPeriodReachesTheGameOnResume() {
        registerAndEnterGame("jobsindulge", "pass1234");
        // The pause followed by a resume triggers the anti-addiction callback, and its time string
        // reaches the page as the code.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertEquals("1", waitForPageResult("antiAddiction").optString("code"));
    }

    @Test
    public void stoppingTheGameReportsThePlayTime() {
        String uid = registerAndEnterGame("jobsoffline", "pass1234").optJSONObject("data").optString("uid");
        instrumentation.callActivityOnPause(main);
        // Stopping after the pause should send a play-time report, which the server files under
        // the account name. The uid in the first report must match the one login returned.
        instrumentation.callActivityOnStop(main);
        waitFor(() -> !server.offlineReports("jobsoffline").isEmpty(), "offline report");
        assertEquals(uid, server.offlineReports("jobsoffline").get(0).get("uid"));
    }

    @Test
    public void theRoleReportIsStoredByTheServer() {
        String uid = registerAndEnterGame("jobsrole", "pass1234").optJSONObject("data").optString("uid");
        // Sends the call as the page would. The keys match the names SubmitInfo reads, and the
        // server stores the report under the logged-in uid.
        fromPage(() -> bridge().SubmitInfo("{\"serverid\":\"s1\",\"servername\":\"天罡\",\"roleid\":\"r9\",\"rolename\":\"萧炎\","
                + "\"rolelevel\":\"30\",\"roleviplevel\":\"2\",\"rolegold\":\"100\",\"rolediamond\":\"5\",\"roleprofession\":\"法师\","
                + "\"reincarnationlevel\":\"1\",\"combat\":\"9999\",\"extend\":\"x\"}"));
        waitFor(() -> !server.roleReports(uid).isEmpty(), "role report");
        Map<String, String> role = server.roleReports(uid).get(0);
        assertEquals("天罡", role.get("servername"));
        assertEquals("萧炎", role.get("rolename"));
        assertEquals("9999", role.get("combat"));
    }

    @Test
    public void logoutEndsTheSessionAtTheServerAndReportsMinus5() {
        registerAndEnterGame("jobslogout", "pass1234");
        // The token is captured before logout, because logout empties it in SessionModel.
        String token = SessionModel.getInstance().getToken();
        fromPage(() -> bridge().Logout());
        assertEquals(-5, waitForPageResult("logout").optInt("code"));
        // Asks the server about the old token, to show that the session ended there as well as in
        // the app.
        assertEquals(1001, serverApi("user_info", "token", token).optInt("code"));
        assertEquals("", SessionModel.getInstance().getToken());
    }

    @Test
    public void aFailedLogoutReportsMinus6AndKeepsTheSession() {
        registerAndEnterGame("jobslogoutfail", "pass1234");
        // With the server stopped, the logout request fails, so the page gets -6 and the local
        // token survives.
        server.stop();
        fromPage(() -> bridge().Logout());
        assertEquals(-6, waitForPageResult("logout").optInt("code"));
        assertFalse(SessionModel.getInstance().getToken().isEmpty());
    }

    @Test
    public void logoutWithoutASessionOnlyToasts() {
        startApp();
        fromPage(() -> bridge().Logout());
        assertEquals("用户未登录", toast());
        // The latest page result is still init, which shows that no logout event was sent.
        assertEquals("init", pageResult().optString("event"));
    }

    @Test
    public void anExpiredSessionInTheUserCentreLogsOutAndTellsTheGame() {
        registerAndEnterGame("jobsexpired", "pass1234");
        // Ends the session on the server without the app knowing, so the user centre finds it
        // expired and shows the log-in-again prompt. Confirming that prompt leads to the switch
        // event with -5 and an empty token.
        serverApi("logout", "token", SessionModel.getInstance().getToken());
        fromPage(() -> bridge().UserCenter());
        startedActivity(MenuActivity.class);
        waitFor(() -> Dialogs.showingWith("xt_alert_dialog_tv_confirm_submit") != null, "the log-in-again prompt");
        click(Dialogs.showingWith("xt_alert_dialog_tv_confirm_submit"), "xt_alert_dialog_tv_confirm_submit");
        assertEquals(-5, waitForPageResult("switch").optInt("code"));
        assertEquals("", SessionModel.getInstance().getToken());
    }

    @Test
    public void exitDialogWithoutAListenerClosesOnEitherButton() {
        startApp();
        // With a null listener, each button must close the dialog without finishing the activity.
        XTApiFactory.getInstance().exitDialog(main, null);
        idle();
        click(latestDialog(), "xt_tv_confirm_cancel");
        XTApiFactory.getInstance().exitDialog(main, null);
        idle();
        click(latestDialog(), "xt_tv_confirm_submit");
        assertNull(main.getFragmentManager().findFragmentByTag("ConfirmDialog"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void initFromTheApplicationWithoutStoragePermissionInstallsTheCrashHandler() {
        startApp();
        // storage not granted, as on a fresh install (Robolectric grants whatever the app asks for)
        PackageInfo info = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
        // Removes the external-storage permissions from the requested list, so init runs as on a
        // fresh install where storage was never granted.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !p.endsWith("_EXTERNAL_STORAGE")).toArray(String[]::new);
        List<Integer> codes = new ArrayList<>();
        // Called with the application instead of the activity. The callback must fire once with
        // code 1, and CrashHandler must become the default handler.
        XTApiFactory.getInstance().init(main.getApplication(), result -> codes.add(result.mInitErrCode));
        assertEquals(List.of(1), codes);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void theCrashLogIsWrittenAndReachesTheOssAtTheNextStart() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before startApp, so CrashHandler has a previous handler to pass the crash to.
        // The assertion below checks that the crash was handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        startApp();
        RuntimeException crash = new RuntimeException("boom in the game");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get(0));
        // The log is on external storage when it is mounted and in the cache directory otherwise.
        File log = new File(CrashHandler.isExternalStorageMounted() ? Environment.getExternalStorageDirectory() : main.getCacheDir(),
                "Crash/xtsdkcrash/crash_log.txt");
        byte[] written = Files.readAllBytes(log.toPath());
        assertTrue(new String(written, "UTF-8").contains("boom in the game"));

        for (Class<?> c : new Class<?>[]{SDKUtil.class, SDKMgs.class, XTApiFactory.class}) {
            // Clearing the singletons makes the second startApp behave like a fresh launch. That
            // launch should upload the log under a crash_log/ key with the same bytes and then
            // delete the local file.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        startApp();
        waitFor(() -> server.ossKeys().stream().anyMatch(k -> k.startsWith("crash_log/")), "the crash log upload");
        String key = server.ossKeys().stream().filter(k -> k.startsWith("crash_log/")).findFirst().get();
        assertArrayEquals(written, server.ossObject(key));
        waitFor(() -> !log.exists(), "the uploaded log removed");
    }

    @Test
    public void deviceInfoAnswersFromTheDevice() {
        startApp();
        // ShadowBuild overrides the Build fields, so each XTApiFactory getter can be checked
        // against a known value.
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("A1");
        ShadowBuild.setManufacturer("AcmeCorp");
        ShadowBuild.setDevice("a1dev");
        ShadowBuild.setProduct("a1prod");
        ShadowBuild.setBoard("a1board");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setFingerprint("Acme/a1prod/a1dev:15/release-keys");
        assertEquals("Acme", XTApiFactory.getBrand());
        assertEquals("A1", XTApiFactory.getModel());
        assertEquals("AcmeCorp", XTApiFactory.getFacturer());
        assertEquals("a1dev", XTApiFactory.getDevice());
        assertEquals("a1prod", XTApiFactory.getProduct());
        assertEquals("a1board", XTApiFactory.getBoard());
        assertEquals("15", XTApiFactory.getRelease());
        assertEquals(35, XTApiFactory.getSDK());
        assertEquals("", XTApiFactory.getIMEI(main));
        assertEquals("1.0", XTApiFactory.getVersionName(main));
        assertEquals(1, XTApiFactory.getVersionCode(main));
        // The id must be non-empty and the same on a second call.
        String id = XTApiFactory.getIDFA(main);
        assertFalse(id.isEmpty());
        assertEquals(id, XTApiFactory.getIDFA(main));
        // The pattern accepts either an empty string or six colon-separated pairs of upper-case
        // hex digits.
        assertTrue(XTApiFactory.getMAC(main).matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // The resolution is width and height joined by "x", taken from the display metrics, for
        // example "480x800".
        assertEquals(dm.widthPixels + "x" + dm.heightPixels, XTApiFactory.getResolution(main));
        assertFalse(XTApiFactory.isEmulator());
        assertFalse(XTApiFactory.isEmulator2(main));
        // A generic fingerprint must switch both emulator checks to true.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/user");
        assertTrue(XTApiFactory.isEmulator());
        assertTrue(XTApiFactory.isEmulator2(main));
    }

    //---------------------------------------- support

    /** The notice dialog's view, once the notice answer has shown it. */
    private View waitForNotice() {
        // Waits until the fragment exists and checks that its dialog was created, then returns the
        // dialog's decor view so view() can find children by id name.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("NoticeDialog") != null, "the notice");
        DialogFragment notice = (DialogFragment) main.getFragmentManager().findFragmentByTag("NoticeDialog");
        assertNotNull(notice.getDialog());
        return notice.getDialog().getWindow().getDecorView();
    }
}
