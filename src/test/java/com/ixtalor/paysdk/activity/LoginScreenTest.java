/*
 * Drives the SDK's login screen end to end: each test starts the app, has the page call Login,
 * works the TransparencyActivity's dialogs by view id name, then checks toasts, saved login
 * records, the server's accounts and the result sent back to the page. When a test needs an
 * account before the screen opens, it creates it directly with serverApiOk. The support helpers
 * keep the dialog that openLogin opened in loginDialog, type the fields in the order the screen
 * needs, and wrap the game's login observer to count the results it gets. Replies from the server
 * land after the click returns, so results that depend on them are polled with waitFor.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTUserObsv;
import com.ixtalor.open.XTUserResult;
import com.ixtalor.paysdk.dialog.AuthenticationConfirmDialog;
import com.ixtalor.paysdk.dialog.NoticeDialog;
import com.ixtalor.paysdk.dialog.PlatformLoginDialog;
import com.ixtalor.paysdk.model.UserInfoListBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.server.XTHFloatService;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.PrefsStore;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.wellavan.jjzsgzj.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The login screen's jobs, from the page's Login through TransparencyActivity's dialogs. */
public class LoginScreenTest extends AppTestBase {
    /**
     * USER and PWD are 8 and 7 letters or digits, inside the 6 to 15 range the screen accepts,
     * unlike the bad values the first test tries.
     */
    private static final String USER = "player01";
    private static final String PWD = "pass123";
    /**
     * Accounts made by phone are found on the server under "xt" followed by this number, as the
     * phone tests show.
     */
    private static final String PHONE = "13800001234";

    @Test
    public void loginScreenRefusesBadInputAndShowsTheServersMessageForAWrongPassword() throws Exception {
        // The account must already exist for the wrong-password case to get the server's password
        // message.
        serverApiOk("register", "username", USER, "password", PWD);
        View login = openLogin();
        // Each row is username, password and expected toast, ordered so each row breaks one rule
        // while passing the earlier ones: empty username, empty password, a 2-character username
        // under the 6 minimum, then a password containing '$'.
        String[][] cases = {
                {"", "", "用户名不能为空"},
                {USER, "", "密码不能为空"},
                {"ab", PWD, "用户名请输入6-15位数字或英文字母"},
                {USER, "pa$$word", "密码请输入6-15位数字或英文字母"}};
        for (String[] c : cases) {
            // These inputs are refused before any request, so the toast is read straight after the
            // click without waiting.
            logIn(login, c[0], c[1]);
            assertEquals(c[2], toast());
        }
        // A well-formed but wrong password does reach the server, so its message arrives later and
        // is polled.
        logIn(login, USER, "wrong123");
        waitFor(() -> "密码错误".equals(toast()), "the server's message");
        // A failed login must leave no saved login records at all: null, not an empty list.
        assertNull(AppUtils.getLoginRecords(new PrefsStore(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void loginSavesTheAccountAndTheDropDownFillsTheFieldsAndDeletesIt() throws Exception {
        serverApiOk("register", "username", USER, "password", PWD);
        logIn(openLogin(), USER, PWD);
        // Reaching the sub-account list shows the login worked and its record was saved before
        // Login is called again.
        waitForSubAccounts();

        // A second Login starts a fresh TransparencyActivity whose dialog is filled from the saved
        // record.
        fromPage(() -> bridge().Login());
        TransparencyActivity again = startedActivity(TransparencyActivity.class);
        View login = latestDialog();
        EditText account = view(login, "xt_edit_account");
        EditText password = view(login, "xt_edit_password");
        assertEquals(USER, account.getText().toString());
        assertEquals(PWD, password.getText().toString());

        // Emptying the account field first means the refill below can only come from the drop-down
        // item.
        account.setText("");
        ListView list = dropDown(login);
        assertEquals(USER, ((UserInfoListBean) list.getItemAtPosition(0)).getUsername());
        // performItemClick needs a row view, built here from the adapter with no view to recycle.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(USER, account.getText().toString());
        assertEquals(PWD, password.getText().toString());

        list = dropDown(login);
        // The row's iv_close view deletes the record from the adapter and from the stored
        // preferences alike.
        click(list.getAdapter().getView(0, null, list), "iv_close");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppUtils.getLoginRecords(again.preferenceHelper).isEmpty());
    }

    @Test
    public void oneKeyRegisterMakesTheAccountAndItsFirstSubAccountAndLogsIn() throws Exception {
        // The server account must then hold the password and exactly one sub-account, and the
        // page's result must carry that sub-account's uid with code 1.
        JSONObject result = registerAndEnterGame(USER, PWD);
        Map<String, Object> account = server.account(USER);
        assertEquals(PWD, account.get("password"));
        List<?> subs = (List<?>) account.get("subs");
        assertEquals(1, subs.size());
        assertEquals(1, result.getInt("code"));
        assertEquals(((Map<?, ?>) subs.get(0)).get("uid"), result.getJSONObject("data").getString("uid"));
    }

    @Test
    public void enterGameWithAnAddedSubAccountReportsItOnceStartsTheFloatWindowAndShowsTheNotice() throws Exception {
        // Overlay permission is granted so entering the game can start the float window service.
        ShadowSettings.setCanDrawOverlays(true);
        serverApiOk("register", "username", USER, "password", PWD);
        View login = openLogin();
        // The observer is wrapped before logging in, so every result from here on is counted.
        List<XTUserResult> reports = countReports();
        logIn(login, USER, PWD);
        // The add-account button opens a dialog over the sub-account list; the nickname typed
        // there is later matched against the server's second sub-account.
        click(waitForSubAccounts(), "xt_iv_add_account");
        View add = latestDialog();
        type(add, "xt_et_nickname", "second");
        click(add, "xt_tv_submit");
        // The sub-account list is read again until the new account shows as a second radio button.
        waitFor(() -> subAccounts() != null && subAccounts().getChildCount() == 2, "two sub-accounts");
        View subDialog = latestDialog();
        // RadioGroup.check takes a button's view id, not its index; the test expects id 1 to pick
        // the second sub-account.
        subAccounts().check(1);
        click(subDialog, "xt_tv_submit");

        // The page's login event describes the chosen sub-account: its uid and nickname, a
        // 32-character token, and empty idCard and realName because no real-name check has been
        // done.
        JSONObject data = waitForPageResult("login").getJSONObject("data");
        Map<?, ?> second = (Map<?, ?>) ((List<?>) server.account(USER).get("subs")).get(1);
        assertEquals("second", second.get("nickname"));
        assertEquals(second.get("uid"), data.getString("uid"));
        assertEquals("second", data.getString("nickname"));
        assertEquals(32, data.getString("token").length());
        assertEquals("", data.getString("idCard"));
        assertEquals("", data.getString("realName"));
        // Entering the game finishes the login screen and starts XTHFloatService.
        assertTrue(TransparencyActivity.instance.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(XTHFloatService.class.getName(), service.getComponent().getClassName());
        waitFor(() -> fragment(NoticeDialog.class) != null, "the game notice");
        // Two more seconds of main-looper time give any delayed second report the chance to
        // arrive, so the count of one means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, reports.size());
    }

    @Test
    public void phoneRegisterSendsTheCodeCountsDownSetsThePasswordAndLogsIn() {
        View phone = sendCode("xt_tv_phone_register");
        TextView send = view(phone, "xt_tv_send");
        // Right after sending, the send button is disabled and shows a countdown of digits
        // followed by "s".
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches("\\d+s"));
        // The code the server last issued for PHONE is the one typed in.
        type(phone, "xt_et_code", server.lastSmsCode(PHONE));
        click(phone, "xt_tv_next");
        View password = latestDialog();
        type(password, "xt_et_new_password", PWD);
        type(password, "xt_et_again_new_password", PWD);
        click(password, "xt_tv_submit");
        waitForSubAccounts();
        // Registering by phone creates an account named "xt" plus the number, with the number
        // stored as its mobile.
        assertEquals(PHONE, server.account("xt" + PHONE).get("mobile"));
    }

    @Test
    public void phoneRegisterWithAWrongCodeIsRefused() {
        View phone = sendCode("xt_tv_phone_register");
        // Picks a six-digit code sure to differ from the real one: if the issued code is 000000,
        // 111111 is typed instead.
        String wrong = server.lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        type(phone, "xt_et_code", wrong);
        click(phone, "xt_tv_next");
        // Next does not check the code; the refusal comes only when the password is submitted, and
        // no account may be created.
        View password = latestDialog();
        type(password, "xt_et_new_password", PWD);
        type(password, "xt_et_again_new_password", PWD);
        click(password, "xt_tv_submit");
        waitFor(() -> "验证码错误或已过期".equals(toast()), "the server's refusal");
        assertNull(server.account("xt" + PHONE));
    }

    @Test
    public void forgottenPasswordSetsANewOneThatTheNextLoginTakesInsteadOfTheOld() throws Exception {
        // send_code must come first so lastSmsCode has a code for the direct register call that
        // follows.
        serverApiOk("send_code", "mobile", PHONE, "type", "register");
        serverApiOk("register", "mobile", PHONE, "sms_code", server.lastSmsCode(PHONE), "password", PWD);
        View verify = sendCode("xt_tv_forget_password");
        type(verify, "xt_et_code", server.lastSmsCode(PHONE));
        click(verify, "xt_tv_next");
        View reset = latestDialog();
        type(reset, "xt_et_new_password", "newpass1");
        type(reset, "xt_et_again_new_password", "newpass1");
        click(reset, "xt_tv_submit");
        waitFor(() -> "重置密码成功".equals(toast()), "the reset");

        // The reset flow ends back at the login dialog that openLogin stored, so that view serves
        // both attempts.
        View login = loginDialog;
        logIn(login, "xt" + PHONE, PWD);
        // The old password must now be refused before the new one is accepted.
        waitFor(() -> "密码错误".equals(toast()), "the old password refused");
        logIn(login, "xt" + PHONE, "newpass1");
        waitForSubAccounts();
    }

    @Test
    public void realNamePromptShowsRefusesAnInvalidIdAndGoesAfterAValidOne() {
        ShadowSettings.setCanDrawOverlays(true);
        // A new account has no id card, so entering the game leads to the real-name prompt on the
        // main activity.
        registerAndEnterGame(USER, PWD);
        waitFor(() -> fragment(AuthenticationConfirmDialog.class) != null, "the real-name prompt");
        DialogFragment prompt = fragment(AuthenticationConfirmDialog.class);
        click(prompt.getDialog().getWindow().getDecorView(), "xt_tv_confirm_submit");
        AuthenticationActivity auth = startedActivity(AuthenticationActivity.class);
        View screen = auth.getWindow().getDecorView();
        type(screen, "xt_et_real_name", "张三");
        // A five-digit id is refused with a toast before any request is made.
        type(screen, "xt_et_id_card", "12345");
        click(screen, "xt_tv_next");
        assertEquals("请输入正确的证件号码", toast());

        // An 18-character id passes the local check, and the server stores it as the account's
        // idcard.
        type(screen, "xt_et_id_card", "110101199001011234");
        click(screen, "xt_tv_next");
        waitFor(() -> "认证成功".equals(toast()), "the check accepted");
        assertEquals("110101199001011234", server.account(USER).get("idcard"));
        auth.finish();
        // Pausing and resuming main makes it look at the account again; once the id is on file,
        // the prompt must not come back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        assertNull(fragment(AuthenticationConfirmDialog.class));
    }

    @Test
    public void leavingFromTheRegisterDialogClosesTheScreenWithoutALoginResult() {
        View login = openLogin();
        // The login dialog's close control is invisible, so the way out tested here is back from
        // the register dialog.
        assertEquals(View.INVISIBLE, view(login, "xt_rl_close").getVisibility());
        click(login, "xt_tv_akey_register");
        click(latestDialog(), "xt_tv_back");
        assertTrue(TransparencyActivity.instance.isFinishing());
        JSONObject result = pageResult();
        // Either no page result or one for another event passes; a login event would report a
        // login that never happened.
        assertTrue(result == null || !"login".equals(result.optString("event")));
    }

    @Test
    public void aSubAccountLoginThatFailsShowsTheListAgainAndReportsTheFailure() throws Exception {
        serverApiOk("register", "username", USER, "password", PWD);
        View login = openLogin();
        List<XTUserResult> reports = countReports();
        logIn(login, USER, PWD);
        View subDialog = waitForSubAccounts();
        RadioGroup group = view(subDialog, "xt_account_rg");
        // Logging out with the session's token ends it on the server, so submitting the chosen
        // sub-account is refused as expired.
        serverApiOk("logout", "token", SessionModel.getInstance().getToken());
        click(subDialog, "xt_tv_submit");
        waitFor(() -> "登录已失效，请重新登录".equals(toast()), "the server's refusal");
        // After the refusal the list shows again with its single sub-account.
        assertTrue(group.isShown() && group.getChildCount() == 1);

        // With the server stopped the next submit fails on the network; that failure must reach
        // the game observer as the second result counted, with error code -1.
        server.stop();
        Thread.sleep(1100); // the submit button takes one click a second
        click(subDialog, "xt_tv_submit");
        waitFor(() -> reports.size() == 2, "the failure reported");
        assertEquals(-1, reports.get(1).getmErrCode());
        assertTrue(group.isShown() && group.getChildCount() == 1);
    }

    @Test
    public void showingAndHidingThePasswordKeepsItATextField() {
        View login = openLogin();
        click(login, "xt_tv_akey_register");
        // The login dialog and the one-key register dialog are checked in turn, each with its own
        // password field id.
        View[] dialogs = {login, latestDialog()};
        String[] fields = {"xt_edit_password", "xt_et_password"};
        for (int i = 0; i < 2; i++) {
            EditText password = view(dialogs[i], fields[i]);
            click(dialogs[i], "xt_rl_look_pwd");
            // One click makes the text visible; the second brings back the password variation, and
            // the class stays TYPE_CLASS_TEXT both times.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
            click(dialogs[i], "xt_rl_look_pwd");
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        }
    }

    @Test
    public void theScreenRestoredWithItsDialogsShowingClosesThemAndItsFreshLoginWorks() throws Exception {
        serverApiOk("register", "username", USER, "password", PWD);
        click(openLogin(), "xt_tv_akey_register");
        // Running twice checks that a second restore, made after a login from a restored dialog,
        // behaves the same.
        for (int i = 0; i < 2; i++) {
            // The register dialog (or, in the second round, the add-account dialog) is open at
            // recreate time; after restoring only the PlatformLoginDialog fragment may remain.
            TransparencyActivity.instance.recreate();
            idle();
            List<Fragment> shown = TransparencyActivity.instance.getFragmentManager().getFragments();
            assertEquals(1, shown.size());
            assertTrue(shown.get(0) instanceof PlatformLoginDialog);
            // A login from the restored dialog must still reach the sub-account list, and opening
            // add-account leaves a dialog up for the next round's recreate.
            logIn(latestDialog(), USER, PWD);
            click(waitForSubAccounts(), "xt_iv_add_account");
        }
    }

    //---------------------------------------- support

    private View loginDialog;

    /** Starts the app, the page calls Login, and the login screen shows its login dialog. */
    private View openLogin() {
        startApp();
        fromPage(() -> bridge().Login());
        startedActivity(TransparencyActivity.class);
        // Kept for tests that come back to the login dialog after other dialogs were stacked over
        // it.
        loginDialog = latestDialog();
        return loginDialog;
    }

    /** Types the account, then the password (typing an account refills the password), and logs in. */
    private static void logIn(View login, String username, String password) throws InterruptedException {
        Thread.sleep(1100); // the login button takes one click a second, by the wall clock
        // Clearing toasts first makes a later toast() read this attempt's message, not an older
        // one.
        ShadowToast.reset();
        type(login, "xt_edit_account", username);
        type(login, "xt_edit_password", password);
        click(login, "xt_tv_login");
    }

    /** Opens the dialog behind this link of the login dialog, enters the phone and sends the code. */
    private View sendCode(String link) {
        click(openLogin(), link);
        View dialog = latestDialog();
        type(dialog, "xt_et_account", PHONE);
        click(dialog, "xt_tv_send");
        // The sent toast means the server has issued a code, which callers then read with
        // lastSmsCode.
        waitFor(() -> "发送验证成功".equals(toast()), "the code sent");
        return dialog;
    }

    /** The radio group of the sub-account dialog when that is the latest dialog, or null. */
    private static RadioGroup subAccounts() {
        return latestDialog().findViewById(ResourceUtil.getId(RuntimeEnvironment.getApplication(), "xt_account_rg"));
    }

    /**
     * Polls until the sub-account dialog is the latest and holds at least one radio button, then
     * returns that dialog's view.
     */
    private static View waitForSubAccounts() {
        waitFor(() -> subAccounts() != null && subAccounts().getChildCount() > 0, "sub-account list");
        return latestDialog();
    }

    /**
     * Clicks the drop-down arrow, asserts the latest popup is showing and returns the account list
     * inside it.
     */
    private ListView dropDown(View login) {
        click(login, "xt_rl_down");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return view(popup.getContentView(), "list");
    }

    /**
     * Returns the first fragment of that type in main's fragment manager, or null when none is
     * attached; tests poll it for dialogs shown over the game.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Every login result the game's observer gets, passed on to it. */
    private static List<XTUserResult> countReports() {
        // The game's observer is read before mUserObsv is replaced, so each result is both
        // recorded here and still passed on to the game.
        List<XTUserResult> reports = new ArrayList<>();
        XTUserObsv game = XTApiFactory.getInstance().getLoginCallback();
        ReflectionHelpers.setField(XTApiFactory.getInstance(), "mUserObsv", (XTUserObsv) r -> {
            reports.add(r);
            game.onFinish(r);
        });
        return reports;
    }

}
