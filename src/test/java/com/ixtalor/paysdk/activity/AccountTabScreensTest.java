/*
 * Drives the user centre's account tab end to end against the test server: each test registers and
 * enters a game, opens the centre, taps a row, steps through the fragments the opened page swaps
 * into its container, and checks both the screen and the account the server stored. The account
 * field is shared state, set by openUserCentre and read by openRow and enterPassword, so
 * openUserCentre (directly or through openAccountTab) must run before either. SMS codes are read
 * from the server after each send, never typed as constants. Some tests first set the account up
 * through direct server API calls, so the bound-phone or change-password flows start on later
 * steps.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.paysdk.fragment.BindPhoneFirstFragment;
import com.ixtalor.paysdk.fragment.BindPhoneFourFragment;
import com.ixtalor.paysdk.fragment.BindPhoneThreeFragment;
import com.ixtalor.paysdk.fragment.BindPhoneTwoFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdFirstFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdFourthFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdThirdFragment;
import com.ixtalor.paysdk.fragment.VerifiedFirstFragment;
import com.ixtalor.paysdk.fragment.VerifiedSecondFragment;
import com.ixtalor.paysdk.model.SubAccountBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.StringUtils;
import com.wellavan.jjzsgzj.AppTestBase;

import org.junit.Test;


/** The account tab's screens, each opened from the user centre of a logged-in game. */
public class AccountTabScreensTest extends AppTestBase {
    /**
     * PWD is the password given at registration, and a refused change must leave it stored; PHONE
     * is bound first and NEW_PHONE is the target of the rebind.
     */
    private static final String USER = "tester01", PWD = "secret1", PHONE = "13800000001", NEW_PHONE = "13900000002";

    /**
     * The account tab's page inside the menu's local activity manager; null until openUserCentre
     * runs.
     */
    private AccountActivity account;

    //---------------------------------------- the jobs

    @Test
    public void changingThePasswordEndsTheSessionAndTheNextLoginTakesTheNewOne() {
        openAccountTab();
        View form = openRow("xt_rl_update_password", "ChangePwdActivity").getWindow().getDecorView();
        type(form, "xt_old_pwd", PWD);
        type(form, "xt_new_pwd", "newpass1");
        type(form, "xt_re_new_pwd", "newpass1");
        click(form, "xt_commit_change");
        // A code of -5 on the switch result marks the session as ended, and the token is then
        // expected to be empty.
        assertEquals(-5, waitForPageResult("switch").optInt("code"));
        assertTrue(StringUtils.isEmptyOrNull(SessionModel.getInstance().getToken()));

        // Logging in again goes through the bridge, which starts TransparencyActivity and shows
        // the login dialog.
        fromPage(() -> bridge().Login());
        startedActivity(TransparencyActivity.class);
        View login = latestDialog();
        type(login, "xt_edit_account", USER);
        type(login, "xt_edit_password", "newpass1");
        click(login, "xt_tv_login");
        // A successful login leads to a dialog with the sub-account group; submitting it completes
        // the login with code 1.
        waitFor(() -> latestDialog().findViewById(ResourceUtil.getId(login.getContext(), "xt_account_rg")) != null, "sub-accounts");
        click(latestDialog(), "xt_tv_submit");
        assertEquals(1, waitForPageResult("login").optInt("code"));
    }

    @Test
    public void bindingAPhoneShowsTheBoundNumber() {
        openAccountTab();
        BindPhoneActivity bind = openRow("xt_rl_binding_phone", "BindPhoneActivity");
        View first = step(bind, "frameLayout_bind_phone", BindPhoneFirstFragment.class);
        type(first, "xt_et_account", PHONE);
        String code = sendCode(first, PHONE);
        TextView send = view(first, "xt_tv_send");
        // Right after a send, the button shows a 60 second countdown and stays disabled.
        assertEquals("60s", send.getText().toString());
        assertFalse(send.isEnabled());
        type(first, "xt_et_code", code);
        click(first, "xt_tv_next");

        View two = step(bind, "frameLayout_bind_phone", BindPhoneTwoFragment.class);
        assertEquals("已绑定手机号:" + PHONE, this.<TextView>view(two, "xt_tv_bind_mobile").getText().toString());
        assertEquals(PHONE, server.account(USER).get("mobile"));
        // The flag disappears only once the profile is reloaded with the phone bound, so this is
        // polled rather than checked once.
        waitFor(() -> view(account, "tv_bind_flag").getVisibility() == View.GONE, "profile shows the phone bound");
    }

    @Test
    public void changingThePhoneVerifiesTheOldOneThenTheNewOne() throws Exception {
        // The phone and pay password are set on the server before the centre is opened, so the
        // bind row opens on the bound-number step and a rebind is allowed.
        registerAndEnterGame(USER, PWD);
        bindOnServer(PHONE);
        payPasswordOnServer("123456");
        openUserCentre();
        BindPhoneActivity bind = openRow("xt_rl_binding_phone", "BindPhoneActivity");
        click(step(bind, "frameLayout_bind_phone", BindPhoneTwoFragment.class), "xt_tv_update_bind_phone");

        View three = step(bind, "frameLayout_bind_phone", BindPhoneThreeFragment.class);
        type(three, "xt_et_phone", PHONE);
        type(three, "xt_et_code", "000000"); // a code used up before: refused, and a new one can be asked for
        click(three, "xt_tv_submit");
        waitFor(() -> "验证码错误或已过期".equals(toast()), "the old code refused");
        // sendCode waits for a code different from the last one recorded, so the typed code is the
        // fresh one.
        type(three, "xt_et_code", sendCode(three, PHONE));
        click(three, "xt_tv_submit");

        View four = step(bind, "frameLayout_bind_phone", BindPhoneFourFragment.class);
        type(four, "xt_et_phone", NEW_PHONE);
        type(four, "xt_et_code", sendCode(four, NEW_PHONE));
        click(four, "xt_tv_submit");
        waitFor(() -> "换绑成功".equals(toast()), "phone changed");
        assertEquals(NEW_PHONE, server.account(USER).get("mobile"));
    }

    @Test
    public void theSecurityPasswordIsSetThenChangedAndEachTimeTheFormCloses() throws Exception {
        // Only the phone is set on the server, so the row opens the first-time flow (first
        // fragment then the password fragment); once a password exists, the same row opens the
        // third and fourth fragments.
        registerAndEnterGame(USER, PWD);
        bindOnServer(PHONE);
        openUserCentre();

        SetLevel2PwdActivity set = openRow("xt_rl_set_level2_password", "SetLevel2PwdActivity");
        verifyPhone(step(set, "frameLayout_set_level2_pwd", SetLevel2PwdFirstFragment.class));
        enterPassword(step(set, "frameLayout_set_level2_pwd", SetLevel2PwdFragment.class), "123456");
        assertEquals("123456", server.account(USER).get("pay_password"));
        waitFor(() -> view(account, "tv_set_level2_password_flag").getVisibility() == View.GONE, "profile shows it set");

        SetLevel2PwdActivity change = openRow("xt_rl_set_level2_password", "SetLevel2PwdActivity");
        verifyPhone(step(change, "frameLayout_set_level2_pwd", SetLevel2PwdThirdFragment.class));
        enterPassword(step(change, "frameLayout_set_level2_pwd", SetLevel2PwdFourthFragment.class), "654321");
        assertEquals("654321", server.account(USER).get("pay_password"));
    }

    @Test
    public void realNameIsSentAndShownAsStoredAndAnInvalidIdIsRefused() {
        openAccountTab();
        VerifiedActivity verified = openRow("xt_rl_verified", "VerifiedActivity");
        View first = step(verified, "frameLayout_verified", VerifiedFirstFragment.class);
        type(first, "xt_et_real_name", "张三");
        // Seventeen digits are refused on the device with a toast, read straight after the click
        // without waiting; the eighteen-digit number below is accepted.
        type(first, "xt_et_id_card", "11010119900307451");
        click(first, "xt_tv_next");
        assertEquals("请输入正确的证件号码", toast());

        type(first, "xt_et_id_card", "110101199003074514");
        click(first, "xt_tv_next");
        step(verified, "frameLayout_verified", VerifiedSecondFragment.class);
        assertEquals("110101199003074514", server.account(USER).get("idcard"));

        View stored = step(openRow("xt_rl_verified", "VerifiedActivity"), "frameLayout_verified", VerifiedSecondFragment.class);
        assertEquals("张三", this.<TextView>view(stored, "xt_tv_verified_real_name").getText().toString());
        // The stored number is masked: of its 18 characters the first five and last two are kept
        // and the 11 between become asterisks.
        assertEquals("11010***********14", this.<TextView>view(stored, "xt_tv_verified_id_card").getText().toString());
    }

    @Test
    public void subAccountsAreListedOneIsAddedAndTheAccountSwitched() {
        openAccountTab();
        TrumpetManageActivity subs = openRow("xt_rl_trumpet_manage", "TrumpetManageActivity");
        ListView list = view(subs, "pcenter_sublist");
        // Two adapter entries: the one sub-account made at registration plus the footer.
        waitFor(() -> list.getAdapter().getCount() == 2, "the list with the first sub-account and the footer");

        click(subs.getWindow().getDecorView(), "xt_tv_add_sub_account");
        View add = latestDialog();
        type(add, "xt_et_nickname", "second");
        click(add, "xt_tv_submit");
        waitFor(() -> list.getAdapter().getCount() == 3, "the new sub-account listed");
        // The row is rendered through the adapter to read its text, and the bean at the same
        // position is checked too.
        assertEquals("second", this.<TextView>view(list.getAdapter().getView(1, null, list), "xt_tv_sub_account_name").getText().toString());
        assertEquals("second", ((SubAccountBean) list.getItemAtPosition(1)).getNickname());
        assertFalse(add.isShown());

        // Switching to another sub-account needs a confirmation and, like a password change, ends
        // the session with -5.
        click(subs.getWindow().getDecorView(), "xt_tv_cutover_sub_account");
        click(latestDialog(), "xt_alert_dialog_tv_confirm_submit");
        assertEquals(-5, waitForPageResult("switch").optInt("code"));
    }

    //---------------------------------------- the rules

    @Test
    public void thePasswordIsNotChangedWhenTheNewOnesDifferOrTheOldOneIsWrong() {
        openAccountTab();
        View form = openRow("xt_rl_update_password", "ChangePwdActivity").getWindow().getDecorView();
        type(form, "xt_old_pwd", PWD);
        type(form, "xt_new_pwd", "newpass1");
        type(form, "xt_re_new_pwd", "newpass2");
        click(form, "xt_commit_change");
        // A mismatch is refused on the device, so the toast is read at once without waiting for
        // the server.
        assertEquals("两次输入的新密码不一致", toast());

        // Only the old and repeated fields are retyped; the new field still holds newpass1, so
        // both new entries now agree.
        type(form, "xt_old_pwd", "wrongpw1");
        type(form, "xt_re_new_pwd", "newpass1");
        click(form, "xt_commit_change");
        waitFor(() -> "修改密码失败:原密码错误".equals(toast()), "wrong old password refused");
        assertEquals(PWD, server.account(USER).get("password"));
        // The last page result is still the login event, showing no switch was sent.
        assertEquals("login", pageResult().optString("event"));
    }

    @Test
    public void aWrongSmsCodeBindsNoPhone() {
        openAccountTab();
        BindPhoneActivity bind = openRow("xt_rl_binding_phone", "BindPhoneActivity");
        View first = step(bind, "frameLayout_bind_phone", BindPhoneFirstFragment.class);
        type(first, "xt_et_account", PHONE);
        // Types whichever of two codes differs from the real one, so the code is always wrong.
        type(first, "xt_et_code", sendCode(first, PHONE).equals("000000") ? "111111" : "000000");
        click(first, "xt_tv_next");
        waitFor(() -> "绑定失败:验证码错误或已过期".equals(toast()), "wrong code refused");
        // An unbound account's mobile is stored as an empty string.
        assertEquals("", server.account(USER).get("mobile"));
    }

    @Test
    public void changingThePhoneWithoutASecurityPasswordIsRefused() throws Exception {
        registerAndEnterGame(USER, PWD);
        bindOnServer(PHONE);
        openUserCentre();
        BindPhoneActivity bind = openRow("xt_rl_binding_phone", "BindPhoneActivity");
        click(step(bind, "frameLayout_bind_phone", BindPhoneTwoFragment.class), "xt_tv_update_bind_phone");
        waitFor(() -> "请先设置安全密码".equals(toast()), "asked for a security password");
        // Without a pay password the page stays on the bound-number step.
        assertTrue(fragment(bind, "frameLayout_bind_phone") instanceof BindPhoneTwoFragment);
    }

    //---------------------------------------- helpers

    private void openAccountTab() {
        registerAndEnterGame(USER, PWD);
        openUserCentre();
    }

    private void openUserCentre() {
        fromPage(() -> bridge().UserCenter());
        MenuActivity menu = startedActivity(MenuActivity.class);
        account = (AccountActivity) menu.getLocalActivityManager().getActivity("AccountActivity");
        // A filled username means the profile has loaded; later flag checks depend on that load.
        waitFor(() -> this.<TextView>view(account, "xt_tv_username").getText().length() > 0, "profile");
    }

    /** Taps a row of the account tab; the page it opens in the tab's container. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openRow(String row, String page) {
        click(account.getWindow().getDecorView(), row);
        // Opened pages appear inside the account tab's container, which must then be visible.
        assertEquals(View.VISIBLE, account.containerLayout.getVisibility());
        // Unchecked cast: the caller's declared type must match the page's class or the assignment
        // fails at the call site.
        return (T) account.localActivityManager.getActivity(page);
    }

    private static Fragment fragment(Activity page, String container) {
        return page.getFragmentManager().findFragmentById(ResourceUtil.getId(page, container));
    }

    /** Waits until the page's container shows this step; its view. */
    private static View step(Activity page, String container, Class<? extends Fragment> type) {
        // Both the fragment's type and its view are checked, because a fragment can be attached
        // before its view exists; the fragment is looked up again on each poll since the container
        // changes steps.
        waitFor(() -> type.isInstance(fragment(page, container)) && fragment(page, container).getView() != null, type.getSimpleName());
        return fragment(page, container).getView();
    }

    /** Taps the step's send-code button; the code as the user reads it from the new SMS. */
    private String sendCode(View step, String mobile) {
        // Keeps the previous code so one sent earlier, for example by bindOnServer, is not taken
        // for the new one.
        String before = server.lastSmsCode(mobile);
        click(step, "xt_tv_send");
        waitFor(() -> server.lastSmsCode(mobile) != null && !server.lastSmsCode(mobile).equals(before), "SMS to " + mobile);
        return server.lastSmsCode(mobile);
    }

    private void verifyPhone(View step) {
        type(step, "xt_et_account", PHONE);
        type(step, "xt_et_code", sendCode(step, PHONE));
        click(step, "xt_tv_next");
    }

    private void enterPassword(View step, String password) {
        type(step, "xt_et_level2_pwd", password);
        type(step, "xt_et_level2_repwd", password);
        click(step, "xt_tv_set_level2_pwd_confirm");
        // The container being hidden again marks the form as closed and the profile back in front.
        waitFor(() -> account.containerLayout.getVisibility() != View.VISIBLE, "the form closed");
    }

    //---------------------------------------- set-up straight on the stand-in

    private void bindOnServer(String mobile) throws Exception {
        // Sends a bind code and binds with the code the server recorded; it needs the session
        // token, so it runs after registerAndEnterGame.
        serverApiOk("send_code_url", "mobile", mobile, "type", "bindMobile");
        serverApiOk("bind_phone_url", "token", SessionModel.getInstance().getToken(), "mobile", mobile, "sms_code", server.lastSmsCode(mobile));
    }

    private void payPasswordOnServer(String password) throws Exception {
        // The code goes to PHONE with the username, so PHONE must already be bound to this
        // account.
        serverApiOk("send_code_url", "mobile", PHONE, "type", "modPayPassword", "username", USER);
        serverApiOk("set_pay_password_url", "token", SessionModel.getInstance().getToken(), "mobile", PHONE,
                "sms_code", server.lastSmsCode(PHONE), "pay_password", password);
    }

}
