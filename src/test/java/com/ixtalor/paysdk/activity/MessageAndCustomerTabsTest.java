/*
 * Exercises the user centre opened by the page's UserCenter call: MenuActivity hosts its tabs in a
 * local activity manager, and the message tab's MessageActivity in turn hosts NoticeActivity,
 * ActiveActivity, FeedBackActivity and their detail activities. Most tests register and enter the
 * game first, then reach nested activities by their manager ids and read list rows by building
 * adapter views. Server content is shaped before loading by sending feedback through the API or by
 * editing the server store's seed in place with grow and seed, and paging is driven with the base
 * class's pull and pullThatFails. menu is set by openUserCentre and must be set before the helpers
 * that read it.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.wellavan.jjzsgzj.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The user centre's messages tab (notices, activities, my feedback) and customer tab (contact, feedback, FAQ). */
public class MessageAndCustomerTabsTest extends AppTestBase {
    /**
     * PWD is 7 characters, within the 6 to 15 letters or digits the login screen accepts.
     */
    private static final String USER = "tester11", PWD = "secret1";

    /**
     * Set by openUserCentre; the tab activities, and through them the detail activities, are
     * looked up from its local activity manager.
     */
    private MenuActivity menu;

    //---------------------------------------- messages tab: the jobs

    @Test
    public void noticesShowWhichAreReadAndOpeningOneShowsItAndMarksItRead() {
        registerAndEnterGame(USER, PWD);
        MessageActivity messages = openMessages();
        // Each tab activity lives in MessageActivity's activityManager under its class's simple
        // name.
        NoticeActivity notices = (NoticeActivity) messages.activityManager.getActivity("NoticeActivity");
        ListView list = view(notices, "xt_notice_list");
        // The seed holds three notices, with row 1 starting unread.
        waitFor(() -> list.getCount() == 3, "the notices");
        assertEquals("未读", row(list, 1, "xt_notice_tv_status"));

        // Tapping starts the detail activity in the same manager, where it is then fetched by
        // name.
        tap(list, 1);
        NoticeDetActivity detail = (NoticeDetActivity) messages.activityManager.getActivity("NoticeDetActivity");
        waitFor(() -> "新服开启公告".equals(text(detail, "xt_notice_det_tv_title")), "the notice shown");
        assertEquals("2024-06-05 09:00:00", text(detail, "xt_notice_det_tv_time"));
        // The notice body is a WebView that loads the server's page for notice 2.
        assertEquals(server.baseUrl() + "/page/notice/2", loadedUrl(detail, "xt_notice_det_tv_content"));

        click(detail.getWindow().getDecorView(), "xt_notice_det_ll_back");
        // Back hides the detail frame and the list refreshes: row 1 now reads as read while row 0
        // stays unread, so the mark is kept per notice.
        assertEquals(View.GONE, view(messages, "xt_fl_message_detail").getVisibility());
        waitFor(() -> "已读".equals(row(list, 1, "xt_notice_tv_status")), "the notice listed as read");
        assertEquals("未读", row(list, 0, "xt_notice_tv_status"));
    }

    @Test
    public void activitiesShowWhichAreReadAndOpeningOneShowsItAndMarksItRead() {
        registerAndEnterGame(USER, PWD);
        MessageActivity messages = openMessages();
        // The activities tab must be selected first so ActiveActivity exists in the manager.
        click(messages.getWindow().getDecorView(), "xt_rb_active");
        ActiveActivity actives = (ActiveActivity) messages.activityManager.getActivity("ActiveActivity");
        ListView list = view(actives, "xt_active_list");
        // The seed holds two activities, both unread at the start.
        waitFor(() -> list.getCount() == 2, "the activities");
        assertEquals("未读", row(list, 0, "xt_active_tv_status"));

        tap(list, 0);
        ActiveDetActivity detail = (ActiveDetActivity) messages.activityManager.getActivity("ActiveDetActivity");
        waitFor(() -> "首充双倍".equals(text(detail, "xt_active_det_tv_title")), "the activity shown");
        assertEquals(server.baseUrl() + "/page/activity/1", loadedUrl(detail, "xt_active_det_tv_content"));

        click(detail.getWindow().getDecorView(), "xt_active_det_ll_back");
        assertEquals(View.GONE, view(messages, "xt_fl_message_detail").getVisibility());
        waitFor(() -> "已读".equals(row(list, 0, "xt_active_tv_status")), "the activity listed as read");
        assertEquals("未读", row(list, 1, "xt_active_tv_status"));
    }

    @Test
    public void myFeedbackShowsEachStateAndAnAnsweredOneOpensItsReply() throws Exception {
        registerAndEnterGame(USER, PWD);
        // Two feedbacks are sent through the API, and the second gets a reply; the test requires
        // replyFeedback to report that it found it.
        opinion("登录不上");
        opinion("充值没到账");
        assertTrue(server.replyFeedback(2, "已为您补发"));
        ListView list = feedbackList(openMessages());
        waitFor(() -> list.getCount() == 2, "my feedback");
        // Newest first: row 0 is the answered second feedback and row 1 the unanswered first.
        assertEquals("充值没到账", row(list, 0, "xt_feedback_tv_message"));
        assertEquals("已回复", row(list, 0, "xt_feedback_tv_status"));
        assertEquals("未回复", row(list, 1, "xt_feedback_tv_status"));

        // Tapping an unanswered row only shows a toast and opens no detail.
        tap(list, 1);
        assertEquals("该问题暂无回复！", toast());

        tap(list, 0);
        // MessageActivity is fetched again from the menu because feedbackList did not hand back
        // the one openMessages returned.
        MessageActivity messages = (MessageActivity) menu.getLocalActivityManager().getActivity("MessageActivity");
        FeedBackDetActivity detail = (FeedBackDetActivity) messages.activityManager.getActivity("FeedBackDetActivity");
        waitFor(() -> "已为您补发".equals(text(detail, "xt_feedback_det_tv_replymessage")), "the reply shown");
        assertEquals("充值没到账", text(detail, "xt_feedback_det_tv_message"));
    }

    //---------------------------------------- messages tab: the rules

    @Test
    public void theUnreadCountsComeFromTheListsAndDropAfterOpeningOne() throws Exception {
        registerAndEnterGame(USER, PWD);
        opinion("登录不上");
        MessageActivity messages = openMessages();
        // Each tab label carries its unread count in parentheses: three notices, two activities
        // and the one feedback just sent.
        waitFor(() -> "公告(3)".equals(text(messages, "xt_rb_notice")) && "活动(2)".equals(text(messages, "xt_rb_active"))
                && "我的反馈(1)".equals(text(messages, "xt_rb_feedback")), "the unread counts");

        ListView list = view(messages.activityManager.getActivity("NoticeActivity"), "xt_notice_list");
        waitFor(() -> list.getCount() == 3, "the notices");
        tap(list, 0);
        NoticeDetActivity detail = (NoticeDetActivity) messages.activityManager.getActivity("NoticeDetActivity");
        waitFor(() -> text(detail, "xt_notice_det_tv_title").length() > 0, "the notice shown");
        click(detail.getWindow().getDecorView(), "xt_notice_det_ll_back");
        // Opening one notice lowers only the notice count, from 3 to 2; the activity count stays
        // at 2.
        waitFor(() -> "公告(2)".equals(text(messages, "xt_rb_notice")), "one unread notice fewer");
        assertEquals("活动(2)", text(messages, "xt_rb_active"));
    }

    @Test
    public void anEmptyListShowsNoRowsAndSaysSo() {
        registerAndEnterGame(USER, PWD);
        MessageActivity messages = openMessages();
        ListView list = feedbackList(messages);
        // With no feedback the list stays empty, a toast says so and the tab label shows no count.
        waitFor(() -> "什么也没问~".equals(toast()), "the empty list reported");
        assertEquals(0, list.getCount());
        assertEquals("我的反馈", text(messages, "xt_rb_feedback"));
    }

    @Test
    public void aRowTappedAfterLoadingTheNextPageOpensThatRow() throws Exception {
        registerAndEnterGame(USER, PWD);
        // Eleven feedbacks make a first page of ten and a second page of one.
        for (int i = 1; i <= 11; i++) {
            opinion("反馈" + i);
        }
        // Feedback 1 is the oldest, so once page two loads it is row 10, the last row.
        assertTrue(server.replyFeedback(1, "第一条的回复"));
        ListView list = feedbackList(openMessages());
        waitFor(() -> list.getCount() == 10, "the first page, newest first");
        FeedBackActivity feedback = (FeedBackActivity) list.getContext();
        // onLoadmore is called on the listener directly to fetch page two, as pulling up the list
        // would.
        feedback.refreshListener.onLoadmore();
        waitFor(() -> list.getCount() == 11, "the second page");

        tap(list, 10);
        MessageActivity messages = (MessageActivity) menu.getLocalActivityManager().getActivity("MessageActivity");
        FeedBackDetActivity detail = (FeedBackDetActivity) messages.activityManager.getActivity("FeedBackDetActivity");
        waitFor(() -> "第一条的回复".equals(text(detail, "xt_feedback_det_tv_replymessage")), "the oldest one's reply");
        assertEquals("反馈1", text(detail, "xt_feedback_det_tv_message"));
    }

    @Test
    public void aPullThatFailsSaysSoAndTheNextLoadsThatPageAndARefreshFindingNoneLeavesNoRows() {
        registerAndEnterGame(USER, PWD);
        for (int i = 1; i <= 11; i++) {
            opinion("反馈" + i);
        }
        // Copies notice 0 and activity 0 until each kind has 11 items, like the eleven feedbacks,
        // so every tab has a page of ten and a second page of one.
        grow("notices", 0, 11);
        grow("sys_activities", 0, 11);
        MessageActivity messages = openMessages();
        String[][] tabs = {{"xt_rb_notice", "NoticeActivity", "xt_notice_list", "notices"},
                {"xt_rb_active", "ActiveActivity", "xt_active_list", "sys_activities"},
                {"xt_rb_feedback", "FeedBackActivity", "xt_feedback_list", "feedbacks"}};
        for (String[] tab : tabs) {
            click(messages.getWindow().getDecorView(), tab[0]);
            ListView list = view(messages.activityManager.getActivity(tab[1]), tab[2]);
            // pullThatFails tries to load page two while the request fails; the next successful
            // pull must load that same page and reach 11 rows, not skip it.
            waitFor(() -> list.getCount() == 10, "the first page of " + tab[1]);
            pullThatFails(list, true);
            pull(list, true);
            waitFor(() -> list.getCount() == 11, "the page that failed, in " + tab[1]);

            // Feedbacks are held in the store's feedbacks list rather than the seed, so they are
            // cleared there; the other kinds are emptied by replacing their seed array.
            if (tab[3].equals("feedbacks")) {
                ReflectionHelpers.<List<?>>getField(store(), "feedbacks").clear();
            } else {
                seed().add(tab[3], new JsonArray());
            }
            // A refresh that finds nothing must clear the rows already shown.
            pull(list, false);
            waitFor(() -> list.getCount() == 0, "no rows left in " + tab[1]);
        }
    }

    //---------------------------------------- customer tab: the jobs

    @Test
    public void contactShowsTheServersQqAndWechatCopiesWechatAndServiceCenterOpensTheSame() {
        CustomerActivity customer = openCustomer();
        click(customer.getWindow().getDecorView(), "xt_ll_customer");
        View dialog = contactDialog();
        // The first item shows the server's contact number 800000001 and the second its chat id
        // xtkefu.
        assertEquals("客服QQ：800000001", text(dialog, "xt_customer_item_title"));

        // Clicking the second item copies the chat id to the clipboard.
        click(dialog, "xt_ll_customer_item_two");
        assertEquals("成功复制微信号", toast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("xtkefu", clipboard.getText().toString());

        // With a package of this name installed, the first item asks for confirmation and then
        // starts an activity whose data URI carries the same number.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        click(dialog, "xt_ll_customer_item");
        click(latestDialog(), "xt_tv_confirm_submit");
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800000001&version=1", chat.getDataString());

        // Finishing the menu and clearing shown dialogs lets latestDialog find the new contact
        // dialog from ServiceCenter, which must show the same contacts.
        menu.finish();
        ShadowDialog.reset();
        fromPage(() -> bridge().ServiceCenter());
        assertEquals("客服QQ：800000001", text(contactDialog(), "xt_customer_item_title"));
    }

    @Test
    public void sentFeedbackIsListedUnderMyFeedback() {
        CustomerActivity customer = openCustomer();
        click(customer.getWindow().getDecorView(), "xt_ll_feedback");
        View dialog = latestDialog();
        // The spaces around the message are trimmed; the list later shows it without them.
        type(dialog, "xt_et_feedback", "  充值没到账  ");
        click(dialog, "xt_tv_feedback_submit");
        waitFor(() -> "反馈成功".equals(toast()), "feedback sent");
        // A successful send closes the dialog.
        assertFalse(dialog.isShown());

        // The menu opened by openCustomer is still set, so only the message tab needs selecting.
        ListView list = feedbackList(openMessagesTab());
        waitFor(() -> list.getCount() == 1, "my feedback");
        assertEquals("充值没到账", row(list, 0, "xt_feedback_tv_message"));
        assertEquals("未回复", row(list, 0, "xt_feedback_tv_status"));
    }

    @Test
    public void theFaqShowsTheCategoriesTheQuestionsOfOneAndTheAnswerPage() {
        CustomerActivity customer = openCustomer();
        ListView types = view(customer, "xt_question_list_view");
        waitFor(() -> types.getCount() > 0, "the categories");
        // Row 1 is the second category; its questions open in the customer group frame.
        assertEquals("充值问题", row(types, 1, "xt_question_item_name"));

        QuestionInfoListActivity questions = openCategory(customer, types, 1);
        assertEquals("充值问题", text(questions, "xt_tv_title"));
        ListView list = view(questions, "xt_question_info_list_view");
        // The category holds two questions; row 1's title and summary are checked.
        waitFor(() -> list.getCount() == 2, "the questions");
        assertEquals("代金券如何使用？", row(list, 1, "xt_question_list_item_title"));
        assertEquals("支付时选择代金券", row(list, 1, "xt_question_list_item_content"));

        tap(list, 1);
        View frame = view(questions, "xt_activity_question_info_frame_layout");
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The answer views may not exist yet, so the wait checks for the title view before reading
        // it; text() on a missing view would throw.
        waitFor(() -> frame.findViewById(ResourceUtil.getId(questions, "xt_question_info_title")) != null
                && "代金券如何使用？".equals(text(frame, "xt_question_info_title")), "the answer");
        assertEquals("2024-05-02 11:10:00", text(frame, "xt_question_info_time"));
        assertEquals(server.baseUrl() + "/page/question/4", shadowOf((WebView) view(frame, "xt_question_info_tv_content")).getLastLoadedUrl());

        // The frame's back makes the answer invisible, and the title bar then hides the category
        // frame.
        click(frame, "xt_tv_back");
        assertEquals(View.INVISIBLE, frame.getVisibility());
        click(questions.getWindow().getDecorView(), "xt_tv_title");
        assertEquals(View.INVISIBLE, view(customer, "xt_frameLayout_customer_group").getVisibility());
    }

    //---------------------------------------- customer tab: the rules

    @Test
    public void emptyFeedbackIsRefusedAndTheDialogStays() {
        CustomerActivity customer = openCustomer();
        click(customer.getWindow().getDecorView(), "xt_ll_feedback");
        View dialog = latestDialog();
        // Spaces alone count as empty: the refusal toast shows and the dialog stays open.
        type(dialog, "xt_et_feedback", "   ");
        click(dialog, "xt_tv_feedback_submit");
        assertEquals("请输想反馈的问题", toast());
        assertTrue(dialog.isShown());
    }

    @Test
    public void aFaqPullThatFailsSaysSoAndTheNextLoadsThatPageAndARefreshFindingNoneLeavesNoRows() {
        // Copies question 3 until there are 14 questions, enough for category 1's list to fill a
        // page of ten and need a second.
        grow("questions", 3, 14);
        CustomerActivity customer = openCustomer();
        ListView types = view(customer, "xt_question_list_view");
        waitFor(() -> types.getCount() == 4, "the categories");
        ListView list = view(openCategory(customer, types, 1), "xt_question_info_list_view");
        waitFor(() -> list.getCount() == 10, "the first page");
        pullThatFails(list, true);
        pull(list, true);
        waitFor(() -> list.getCount() == 11, "the page that failed");

        // Emptying the seed's questions makes the refresh return none.
        seed().add("questions", new JsonArray());
        pull(list, false);
        waitFor(() -> list.getCount() == 0, "no rows left");
    }

    @Test
    public void aCategoryWithNoQuestionsShowsNoneAndSaysSo() {
        CustomerActivity customer = openCustomer();
        ListView types = view(customer, "xt_question_list_view");
        waitFor(() -> types.getCount() == 4, "the categories");
        // Row 3 is the last of the four categories and has no questions.
        assertEquals("其他问题", row(types, 3, "xt_question_item_name"));

        QuestionInfoListActivity questions = openCategory(customer, types, 3);
        waitFor(() -> "暂无问题~".equals(toast()), "no questions reported");
        assertEquals(0, this.<ListView>view(questions, "xt_question_info_list_view").getCount());
    }

    //---------------------------------------- helpers

    private void openUserCentre() {
        // Assigns menu, which the later helpers all read.
        fromPage(() -> bridge().UserCenter());
        menu = startedActivity(MenuActivity.class);
    }

    private MessageActivity openMessages() {
        openUserCentre();
        return openMessagesTab();
    }

    private MessageActivity openMessagesTab() {
        // Selecting the message tab creates MessageActivity in the menu's local manager, where it
        // is then fetched.
        click(menu.getWindow().getDecorView(), "xt_rb_menu_message");
        return (MessageActivity) menu.getLocalActivityManager().getActivity("MessageActivity");
    }

    private CustomerActivity openCustomer() {
        registerAndEnterGame(USER, PWD);
        openUserCentre();
        click(menu.getWindow().getDecorView(), "xt_rb_menu_customer");
        // Lets the login's late replies (the game notice's dialog among them) land before a test opens its own dialog.
        waitForRequests();
        return (CustomerActivity) menu.getLocalActivityManager().getActivity("CustomerActivity");
    }

    private static ListView feedbackList(MessageActivity messages) {
        // Selecting the feedback tab is what creates FeedBackActivity before it is looked up.
        click(messages.getWindow().getDecorView(), "xt_rb_feedback");
        return view(messages.activityManager.getActivity("FeedBackActivity"), "xt_feedback_list");
    }

    private static QuestionInfoListActivity openCategory(CustomerActivity customer, ListView types, int position) {
        // Tapping a category must show the group frame, with QuestionInfoListActivity in the
        // customer's own manager.
        tap(types, position);
        assertEquals(View.VISIBLE, view(customer, "xt_frameLayout_customer_group").getVisibility());
        return (QuestionInfoListActivity) customer.localActivityManager.getActivity("QuestionInfoListActivity");
    }

    /** The contact dialog once the server's contacts have filled it. */
    private static View contactDialog() {
        View dialog = latestDialog();
        waitFor(() -> "客服微信：xtkefu".equals(text(dialog, "xt_customer_item_title_two")), "the contacts");
        return dialog;
    }

    private static void tap(ListView list, int position) {
        // performItemClick needs a row view, built fresh from the adapter; idle then runs the
        // click's posted work so callers see its result at once.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String row(ListView list, int position, String idName) {
        // Rows are built through the adapter rather than read from the list's children, so this
        // works whether or not the list has laid the row out.
        return text(list.getAdapter().getView(position, null, list), idName);
    }

    private static String text(Activity activity, String idName) {
        return text(activity.getWindow().getDecorView(), idName);
    }

    private static String text(View root, String idName) {
        return AppTestBase.<TextView>view(root, idName).getText().toString();
    }

    private static String loadedUrl(Activity activity, String idName) {
        // Robolectric's WebView shadow records the last URL loaded, which is how the detail bodies
        // are checked.
        return shadowOf((WebView) view(activity, idName)).getLastLoadedUrl();
    }

    /** The stand-in has no call for these: its store's seed (read afresh at each reset) is changed in place. */
    private Object store() {
        return ReflectionHelpers.getField(server, "store");
    }

    /**
     * Returns the live seed object, so edits made through it change what later list requests
     * return.
     */
    private JsonObject seed() {
        return ReflectionHelpers.getField(store(), "seed");
    }

    /** Copies of the kind's item at this index, with new ids, until the kind has this many. */
    private void grow(String kind, int index, int size) {
        // For example, with three notices, index 0 and size 11, eight copies of item 0 are added
        // with ids 4 to 11, each id being the array's size before the add plus one.
        JsonArray items = seed().getAsJsonArray(kind);
        while (items.size() < size) {
            // deepCopy keeps each copy separate from the original and from the other copies.
            JsonObject item = items.get(index).getAsJsonObject().deepCopy();
            item.addProperty("id", items.size() + 1);
            items.add(item);
        }
    }

    /** Feedback sent straight to the stand-in, as the feedback dialog sends it. */
    private void opinion(String message) {
        // Needs a logged-in session for its token, so callers register and enter the game first.
        serverApiOk("sub_opinion", "token", SessionModel.getInstance().getToken(), "message", message);
    }
}
