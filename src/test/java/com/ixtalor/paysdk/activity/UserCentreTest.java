/*
 * Robolectric tests for the SDK's float window service and its user centre (MenuActivity) after a
 * game login, checked against the stub server, SessionModel and toasts. Each test registers and
 * enters the game, then takes the activity or service the app asked Android to start from the
 * shadow application's queue. It builds that with a Robolectric controller and drives it with
 * clicks, typed text, touch events and lifecycle calls. getNextStartedActivity and
 * getNextStartedService remove the oldest queued intent, so the helpers and tests must take
 * intents in the order the app started them. peek calls look at the queue without taking from it.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.server.XTHFloatService;
import com.wellavan.jjzsgzj.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The float window, the user centre (MenuActivity) and its account tab, from a logged-in game. */
public class UserCentreTest extends AppTestBase {
    /**
     * One password serves every account these tests register; each test uses its own username, so
     * no two tests share an account.
     */
    private static final String PASSWORD = "abc123456";
    /**
     * The Robolectric application; shadowOf(app) records the activities, services and popups the
     * SDK starts or shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The windows drawn over other apps (the game's own screens and dialogs are not). */
    private static List<View> overlays(Context context) {
        // ShadowWindowManagerImpl keeps every view added through the window manager, so the views
        // behind the context's window service can be listed.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View v : windows.getViews()) {
            // The cast is needed because getLayoutParams returns ViewGroup.LayoutParams; only
            // views whose window type is TYPE_APPLICATION_OVERLAY are kept, which leaves out
            // activity and dialog windows.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(v);
            }
        }
        return overlays;
    }

    /** Builds the user centre the app asked Android to start, keeping its controller to close it. */
    private static ActivityController<MenuActivity> startedCentre() {
        // This takes the intent off the queue, so a second call sees only a later start; the
        // assertions fail if nothing was started or if the next start is not MenuActivity, for
        // example the overlay settings page.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // tabs it builds exist before the controller is returned.
        ActivityController<MenuActivity> centre = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        idle();
        return centre;
    }

    /** The page opens the user centre; returns its account tab once the user info has come. */
    private AccountActivity openAccountTab(String username) {
        // fromPage calls the bridge's UserCenter as the game page would, and startedCentre then
        // takes the resulting intent.
        fromPage(() -> bridge().UserCenter());
        MenuActivity centre = startedCentre().get();
        // The tab is a child activity held by the centre's LocalActivityManager under the id
        // "AccountActivity".
        AccountActivity account = (AccountActivity) centre.getLocalActivityManager().getActivity("AccountActivity");
        assertNotNull("no account tab", account);
        TextView name = view(account, "xt_tv_username");
        // The label is filled only after the user info arrives, so waitFor polls until it reads
        // the prefix plus the name, e.g. "3011账号：profileuser" for profileuser.
        waitFor(() -> ("3011账号：" + username).equals(name.getText().toString()), "user info");
        return account;
    }

    /**
     * Storage access not granted yet. Robolectric's package manager counts every permission the
     * manifest requests as granted to the app, so the storage ones are taken off its package here.
     */
    private void storageNotGranted() {
        // getInternalMutablePackageInfo returns the package's live PackageInfo, so the edited
        // arrays are what later permission checks read.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> kept = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        // Both lists grow together, so each kept permission keeps its own flag at the same index;
        // a null flags array gives 0 for each. For example, [INTERNET, READ_EXTERNAL_STORAGE,
        // CAMERA] becomes [INTERNET, CAMERA].
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (!info.requestedPermissions[i].endsWith("_EXTERNAL_STORAGE")) {
                kept.add(info.requestedPermissions[i]);
                flags.add(info.requestedPermissionsFlags == null ? 0 : info.requestedPermissionsFlags[i]);
            }
        }
        info.requestedPermissions = kept.toArray(new String[0]);
        // The flags go back as an int[], so the array is non-null even when it started null.
        info.requestedPermissionsFlags = flags.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The view must be a TextView; any other view type fails here with a ClassCastException.
     */
    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    @Test
    public void theFloatButtonShowsOverTheGameDragsAndOpensTheCentreAndTheGameHidesItWhileTheCentreIsOpen() {
        // With overlays allowed, entering the game starts the float service; the next test shows
        // the settings path taken otherwise.
        ShadowSettings.setCanDrawOverlays(true);
        registerAndEnterGame("floatuser1", PASSWORD);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("float service not started", started);
        assertEquals(XTHFloatService.class.getName(), started.getComponent().getClassName());

        // Only create() runs, so the overlay counted below is the one the service adds in
        // onCreate.
        ServiceController<XTHFloatService> service = Robolectric.buildService(XTHFloatService.class, started).create();
        List<View> views = overlays(service.get());
        assertEquals(1, views.size());
        View button = views.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The drag goes from (10,10) to (110,210), a move of 100 across and 200 down, so the
        // window's x and y must each grow by exactly that: x+100 and y+200.
        int x = params.x, y = params.y;
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 110, 210, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 110, 210, 0));
        params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(x + 100, params.x);
        assertEquals(y + 200, params.y);
        // peek leaves the queue as it is; a null here means the drag was not taken as a tap.
        assertNull("a drag is not a tap", shadowOf(app).peekNextStartedActivity());

        // a tap opens the centre over the game, which is paused and stopped: the window goes
        button.performClick();
        ActivityController<MenuActivity> centre = startedCentre();
        assertNotNull(centre.get().getLocalActivityManager().getActivity("AccountActivity"));
        // The SDK's isShowMenuActivity flag is true while the centre is open.
        assertTrue(XTApiFactory.getInstance().isShowMenuActivity());
        Instrumentation game = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping the game through Instrumentation makes the app stop the float
        // service, which the shadow records as the next stopped service.
        game.callActivityOnPause(main);
        game.callActivityOnStop(main);
        assertEquals(XTHFloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller runs the service's onDestroy, after which no overlay view is
        // left.
        service.destroy();
        assertTrue(overlays(service.get()).isEmpty());

        // closing the centre brings the game back, and the window with it
        click(centre.get().getWindow().getDecorView(), "xt_menu_close");
        assertTrue(centre.get().isFinishing());
        // While the centre still exists, restarting and starting the game starts no float service.
        game.callActivityOnRestart(main);
        game.callActivityOnStart(main);
        assertNull(shadowOf(app).getNextStartedService());
        game.callActivityOnResume(main);
        // The centre is destroyed only after the game resumes; once both have happened the flag is
        // false and the float service has been started again.
        centre.pause().stop().destroy();
        assertFalse(XTApiFactory.getInstance().isShowMenuActivity());
        assertEquals(XTHFloatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheOverlayPermissionEnteringLeadsToItsSettingsAndStartsNoWindow() {
        // No overlay permission was granted here, so entering the game asks for the overlay
        // settings page for this package instead.
        registerAndEnterGame("floatuser2", PASSWORD);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull("no settings page asked for", settings);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("请开启悬浮窗权限", toast());
        // The queue has no float service start at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theCentreOpensOnTheAccountTabAndSwitchesTabsAndMarksItselfOpen() {
        registerAndEnterGame("centreuser", PASSWORD);
        List<Activity> accountTabs = new ArrayList<>();
        // Registered before the page call so that every AccountActivity created while the centre
        // opens is counted, proving the tab is built only once.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof AccountActivity) {
                    accountTabs.add(activity);
                }
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        // BindPhone from the page also opens the centre, and the centre opens on the account tab.
        fromPage(() -> bridge().BindPhone("{}"));
        ActivityController<MenuActivity> controller = startedCentre();
        MenuActivity centre = controller.get();
        assertTrue(XTApiFactory.getInstance().isShowMenuActivity());
        assertEquals("account tab made once", 1, accountTabs.size());
        RadioGroup tabs = view(centre, "xt_rg_menu");
        FrameLayout content = view(centre, "xt_fl_menu_content");
        // The account radio button starts checked, and the content frame holds only that tab's
        // decor view.
        assertEquals(view(centre, "xt_rb_menu_account").getId(), tabs.getCheckedRadioButtonId());
        assertEquals(1, content.getChildCount());
        assertEquals(centre.getLocalActivityManager().getActivity("AccountActivity").getWindow().getDecorView(), content.getChildAt(0));

        // The list ends on the account tab again, so switching back to an existing tab is checked
        // too.
        String[][] others = {{"xt_rb_menu_game", "GameActivity"}, {"xt_rb_menu_message", "MessageActivity"},
                {"xt_rb_menu_customer", "CustomerActivity"}, {"xt_rb_menu_account", "AccountActivity"}};
        for (String[] tab : others) {
            click(centre.getWindow().getDecorView(), tab[0]);
            Activity page = centre.getLocalActivityManager().getActivity(tab[1]);
            assertNotNull("no page " + tab[1], page);
            // After each switch the frame still has one child, the chosen page's decor view, so
            // pages replace each other rather than pile up.
            assertEquals(1, content.getChildCount());
            assertEquals(tab[1], page.getWindow().getDecorView(), content.getChildAt(0));
        }

        click(centre.getWindow().getDecorView(), "xt_menu_close");
        assertTrue(centre.isFinishing());
        // Running the rest of the lifecycle after the close click is what clears the open flag.
        controller.pause().stop().destroy();
        assertFalse(XTApiFactory.getInstance().isShowMenuActivity());
    }

    @Test
    public void theAccountTabShowsTheProfileFromTheServerAndOpensItsRowsInItsContainer() {
        registerAndEnterGame("profileuser", PASSWORD);
        AccountActivity account = openAccountTab("profileuser");
        assertEquals("profileuser", text(account, "xt_tv_nick_name"));
        // The sub-account label shows the nickname held in LoginSubUserModel, and that value is
        // not empty.
        assertEquals(LoginSubUserModel.getInstance().getSubUserNick(), text(account, "xt_tv_sub_account"));
        assertFalse(text(account, "xt_tv_sub_account").isEmpty());
        // The session's avatar is the portrait the server holds for this account.
        assertEquals(server.account("profileuser").get("portrait"), SessionModel.getInstance().getAvatar());
        // no phone bound and no security password yet: both hints show, and the password row asks for a phone
        assertEquals(View.VISIBLE, view(account, "tv_bind_flag").getVisibility());
        assertEquals(View.VISIBLE, view(account, "tv_set_level2_password_flag").getVisibility());
        // With no phone bound, the security-password row gives a toast instead of opening a page.
        click(account.getWindow().getDecorView(), "xt_rl_set_level2_password");
        assertEquals("请绑定手机号", toast());

        // Each pair names a row of the tab and the id of the child page it opens in the tab's own
        // LocalActivityManager.
        String[][] rows = {{"xt_ll_ticket_over", "TicketListActivity"}, {"xt_ll_order_over", "MyOrderListdActivity"},
                {"xt_rl_update_password", "ChangePwdActivity"}, {"xt_rl_binding_phone", "BindPhoneActivity"},
                {"xt_rl_trumpet_manage", "TrumpetManageActivity"}, {"xt_rl_verified", "VerifiedActivity"}};
        for (String[] row : rows) {
            click(account.getWindow().getDecorView(), row[0]);
            Activity page = account.localActivityManager.getActivity(row[1]);
            assertNotNull("no page " + row[1], page);
            // A row shows its page in containerLayout; backToAccount hides the container again
            // (INVISIBLE), so each row is tried from the plain account view.
            assertEquals(View.VISIBLE, account.containerLayout.getVisibility());
            assertEquals(page.getWindow().getDecorView(), account.containerLayout.getChildAt(0));
            account.backToAccount();
            assertEquals(View.INVISIBLE, account.containerLayout.getVisibility());
        }
    }

    @Test
    public void theNicknameIsChangedOnTheServerAndShown() {
        registerAndEnterGame("nickuser1", PASSWORD);
        AccountActivity account = openAccountTab("nickuser1");
        click(account.getWindow().getDecorView(), "xt_tv_nick_name");
        View dialog = latestDialog();
        // The spaces around the name are typed on purpose: the server, the session and the label
        // all get the trimmed "小明同学".
        type(dialog, "xt_et_nickname", " 小明同学 ");
        click(dialog, "xt_tv_submit");
        waitFor(() -> "小明同学".equals(text(account, "xt_tv_nick_name")), "new nickname shown");
        assertEquals("昵称修改成功", toast());
        assertEquals("小明同学", server.account("nickuser1").get("nickname"));
        assertEquals("小明同学", SessionModel.getInstance().getNickname());
    }

    @Test
    public void aBlankNicknameIsRefusedAndTheServersRefusalIsShown() {
        registerAndEnterGame("nickuser2", PASSWORD);
        AccountActivity account = openAccountTab("nickuser2");
        click(account.getWindow().getDecorView(), "xt_tv_nick_name");
        View dialog = latestDialog();
        // A name of only spaces is refused with a toast, and the dialog stays open for another
        // try.
        type(dialog, "xt_et_nickname", "   ");
        click(dialog, "xt_tv_submit");
        assertEquals("请输入昵称", toast());
        assertTrue(dialog.isShown());

        // This name has seventeen characters; the test expects the server to refuse it, the
        // refusal to be shown as a toast, and the name on the server and in the label to stay as
        // it was.
        type(dialog, "xt_et_nickname", "一二三四五六七八九十一二三四五六七");
        click(dialog, "xt_tv_submit");
        waitFor(() -> toast().startsWith("昵称修改失败:"), "refusal shown");
        assertEquals("nickuser2", server.account("nickuser2").get("nickname"));
        assertEquals("nickuser2", text(account, "xt_tv_nick_name"));
    }

    @Test
    public void anAvatarFromTheAlbumIsUploadedToOssAndRecordedAsThePortrait() throws IOException {
        registerAndEnterGame("avataruser", PASSWORD);
        AccountActivity account = openAccountTab("avataruser");
        MenuActivity centre = (MenuActivity) account.getParent();
        ShadowActivity centreShadow = shadowOf(centre);
        // Storage access is taken away before the tap, so choosing the album has to ask for it.
        storageNotGranted();

        click(account.getWindow().getDecorView(), "xt_iv_head_icon");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView(), "xiangce");
        assertFalse(popup.isShowing());

        // the album needs storage access, asked for through the centre, which hands the answer on
        ShadowActivity.PermissionsRequest asked = centreShadow.getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        assertEquals(1, asked.requestCode);
        // A zeroed array means PERMISSION_GRANTED for each permission; the centre is called
        // directly because Robolectric does not answer permission requests itself.
        int[] granted = new int[asked.requestedPermissions.length];
        centre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        ShadowActivity.IntentForResult album = centreShadow.getNextStartedActivityForResult();
        assertNotNull("album not opened", album);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // A 400x300 red PNG in the cache directory is returned from the album as a file Uri.
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        centreShadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The uploaded object key must start with image/ and today's date as yyyyMMdd, then a
        // slash, and end in .jpg.
        String prefix = "image/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/";
        // The wait ends once an object is stored and the portrait no longer ends with the default
        // avatar path.
        waitFor(() -> !server.ossKeys().isEmpty()
                && !server.account("avataruser").get("portrait").toString().endsWith("/img/avatar_default.png"), "portrait recorded");
        String key = server.ossKeys().get(0);
        assertTrue(key, key.startsWith(prefix) && key.endsWith(".jpg"));
        byte[] uploaded = server.ossObject(key);
        // The stored bytes must decode as an image.
        assertNotNull(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length));
        // The recorded portrait is the server base URL, then "/xt-sdk-stub/", then the object key.
        String portrait = server.baseUrl() + "/xt-sdk-stub/" + key;
        assertEquals(portrait, server.account("avataruser").get("portrait"));
        assertTrue(((ImageView) view(account, "xt_iv_head_icon")).getDrawable() instanceof BitmapDrawable);

        // the user info read again carries the new portrait
        centre.finish();
        openAccountTab("avataruser");
        assertEquals(portrait, SessionModel.getInstance().getAvatar());
    }

    @Test
    public void aPhotoFromTheCameraIsTakenThroughTheFileProviderAndUploaded() throws IOException {
        registerAndEnterGame("camerauser", PASSWORD);
        AccountActivity account = openAccountTab("camerauser");
        MenuActivity centre = (MenuActivity) account.getParent();
        // Storage access is taken away before the tap, so the camera path has to ask.
        storageNotGranted();
        click(account.getWindow().getDecorView(), "xt_iv_head_icon");
        click(shadowOf(app).getLatestPopupWindow().getContentView(), "paizhao");
        ShadowActivity.PermissionsRequest asked = shadowOf(centre).getLastRequestedPermission();
        // The camera path asks with request code 2, and CAMERA is among the permissions it asks
        // for.
        assertEquals(2, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        centre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        ShadowActivity.IntentForResult camera = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content Uri from the app's FileProvider.
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        // the camera writes the file behind the Uri (file_paths: "external" is the storage root;
        // Robolectric's stream for the Uri can't be closed without java.io opened to it)
        assertTrue(output.getPath(), output.getPath().startsWith("/external/"));
        // The part of the path after "/external/" is placed under the external storage directory,
        // e.g. "/external/a/b.jpg" becomes <external storage>/a/b.jpg.
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null because the photo is already in the file behind EXTRA_OUTPUT.
        shadowOf(centre).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> !server.account("camerauser").get("portrait").toString().endsWith("/img/avatar_default.png"), "portrait recorded");
        // The portrait becomes the base URL, then "/xt-sdk-stub/", then the first stored object
        // key.
        assertEquals(server.baseUrl() + "/xt-sdk-stub/" + server.ossKeys().get(0), server.account("camerauser").get("portrait"));
    }

    @Test
    public void switchingAccountLogsOutAndTellsThePageToLogInAgain() {
        // Overlays are allowed so the float service is running and its stop can be seen after
        // logout.
        ShadowSettings.setCanDrawOverlays(true);
        registerAndEnterGame("switchuser", PASSWORD);
        AccountActivity account = openAccountTab("switchuser");
        click(account.getWindow().getDecorView(), "xt_iv_change_sub_account");
        // The switch goes through a confirm dialog before anything happens.
        click(latestDialog(), "xt_tv_confirm_submit");
        JSONObject result = waitForPageResult("switch");
        // The page result is code -5, the session token is emptied and the float service is
        // stopped.
        assertEquals(-5, result.optInt("code"));
        assertEquals("", SessionModel.getInstance().getToken());
        assertEquals(XTHFloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the tab finishes itself; on a device that closes the centre too (Robolectric's finish stops at the tab)
        assertTrue(account.isFinishing());
    }
}
