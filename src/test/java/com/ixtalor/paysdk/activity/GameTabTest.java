/*
 * Drives the user centre's game tab: each test registers, enters the game, opens the centre and
 * picks the game tab, whose pages (gifts, events, news, recommended games) live in GameActivity's
 * own activity manager and are fetched by id. Lists are waited on until the adapter holds the
 * expected count, then the main looper is idled so rows exist for getChildAt. Detail pages open in
 * a full-screen overlay inside GameActivity and are checked by the last URL their WebView loaded;
 * links that leave the app are checked by the next ACTION_VIEW intent started. Some tests edit the
 * server's seed data by reflection to get empty lists.
 */
package com.ixtalor.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtalor.paysdk.model.GiftBean;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.wellavan.jjzsgzj.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The user centre's game tab (gifts, events, news, recommended games), opened from a logged-in game. */
public class GameTabTest extends AppTestBase {
    private static final String USER = "gamer01", PWD = "secret1";

    /**
     * Set by openGameTab; page, assertOverlayLoads and the tab clicks all read it.
     */
    private GameActivity game;

    //---------------------------------------- the jobs

    @Test
    public void aGiftIsReceivedItsCodeCopiedAndThePackShowsReceivedWithOneLess() {
        openGameTab();
        GiftActivity gifts = page("GiftActivity");
        ListView list = shownList(gifts, "xt_gift_list_view", 10);
        View row = list.getChildAt(0);
        assertEquals("新手礼包", text(row, "xt_gift_name"));
        // The first gift has three left before this receive and two after it.
        assertEquals("剩余3", text(row, "xt_gift_last"));

        click(row, "xt_gift_receive");
        View dialog = codeDialog();
        assertEquals("XSLB0001", text(dialog, "xt_gift_code"));
        click(dialog, "xt_gift_receive");
        assertEquals("成功复制礼包码", toast());
        assertEquals("XSLB0001", clipboard());
        assertFalse(dialog.isShown());

        // The row is fetched again after the reload and relayout rather than reusing the view read
        // before.
        waitFor(() -> ((GiftBean) list.getAdapter().getItem(0)).getGiftStatus() == 1, "the list reloaded");
        frames();
        row = list.getChildAt(0);
        assertEquals("剩余2", text(row, "xt_gift_last"));
        // A received gift hides its receive button (INVISIBLE, keeping its space) and shows copy
        // instead.
        assertEquals(View.INVISIBLE, view(row, "xt_gift_receive").getVisibility());
        assertEquals(View.VISIBLE, view(row, "xt_gift_copy").getVisibility());

        list.performItemClick(row, 0, 0);
        Activity info = page("GiftInfoActivity");
        assertEquals("新手礼包", text(info, "xt_gift_name"));
        assertEquals(View.VISIBLE, view(info, "xt_gift_copy").getVisibility());
        // Clearing the clipboard proves the next copy comes from the info page.
        copyClear();
        click(info.getWindow().getDecorView(), "xt_gift_copy");
        assertEquals("XSLB0001", clipboard());
    }

    @Test
    public void anEventIsListedAndATapOpensItsPage() {
        openGameTab();
        click(game.getWindow().getDecorView(), "xt_rb_movable");
        ListView list = shownList(page("MovableActivity"), "xt_movable_list_view", 2);
        assertEquals("跨服争霸赛", text(list.getChildAt(1), "xt_tv_title"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertOverlayLoads("MovableInfoActivity", "xt_movable_web_view", "/page/event/2");
        click(page("MovableInfoActivity").getWindow().getDecorView(), "xt_tv_back");
        // The back button hides the overlay, leaving it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(game, "xt_fl_activity_game_full").getVisibility());
    }

    @Test
    public void anArticleIsListedAndATapOpensIt() {
        openGameTab();
        click(game.getWindow().getDecorView(), "xt_rb_advisory");
        ListView list = shownList(page("AdvisoryActivity"), "xt_advisory_list_view", 10);
        assertEquals("版本更新说明", text(list.getChildAt(2), "xt_tv_title"));

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertOverlayLoads("AdvisoryInfoActivity", "xt_advisory_web_view", "/page/information/3");
    }

    @Test
    public void recommendedGamesFillTheBannerAndTheListAndATapOpensTheGamesLink() {
        openGameTab();
        click(game.getWindow().getDecorView(), "xt_rb_recommend");
        Activity recommend = page("RecommendActivity");
        ListView list = shownList(recommend, "xt_recommend_list_view", 2);
        assertEquals("完美世界", text(list.getChildAt(0), "xt_tv_game_name"));
        ViewGroup banner = view(recommend, "xt_image_banner_fl");
        assertEquals(5, banner.getChildCount());

        // Each tap starts a view intent for a different game: row 0 opens game 6, row 1's info
        // button game 7, and the third banner image game 3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertViewed("/page/game/6");
        click(list.getChildAt(1), "xt_tv_to_info");
        assertViewed("/page/game/7");
        banner.getChildAt(2).performClick();
        assertViewed("/page/game/3");
    }

    //---------------------------------------- the rules

    @Test
    public void aGiftAlreadyReceivedGetsTheServersAnswerAndNoSecondCode() {
        openGameTab();
        ListView list = shownList(page("GiftActivity"), "xt_gift_list_view", 10);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Activity info = page("GiftInfoActivity");
        assertEquals("限量礼包", text(info, "xt_gift_name"));
        click(info.getWindow().getDecorView(), "xt_gift_receive");
        assertEquals("XLLB0001", text(codeDialog(), "xt_gift_code"));
        // The code dialog is dismissed by hand so the second tap below starts from the info page
        // alone.
        ShadowDialog.getLatestDialog().dismiss();

        click(info.getWindow().getDecorView(), "xt_gift_receive");
        // The second receive is refused by the server, and the account still holds only gift 3's
        // single code.
        waitFor(() -> "您已领取过该礼包".equals(toast()), "the server's answer");
        assertEquals(Map.of(3, "XLLB0001"), server.account(USER).get("gift_codes"));
    }

    @Test
    public void aGameWithoutEventsShowsAnEmptyListAndSaysSo() {
        // The stand-in has no call for this: its store's seed (read afresh at each reset) loses the events.
        JsonObject seed = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "seed");
        // Done before openGameTab, so the events request made by the tab already sees the empty
        // list.
        seed.add("events", new JsonArray());
        openGameTab();
        click(game.getWindow().getDecorView(), "xt_rb_movable");
        waitFor(() -> "暂无活动".equals(toast()), "no events");
        assertEquals(0, this.<ListView>view(page("MovableActivity"), "xt_movable_list_view").getCount());
    }

    @Test
    public void afterLoadMoreATappedGiftOpensThatGift() {
        openGameTab();
        ListView list = shownList(page("GiftActivity"), "xt_gift_list_view", 10);
        loadMore(list, 11);
        // After load-more the last child is the eleventh item, position 10, so the tap must open
        // that item and not one from the first page.
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), 10, 10);
        assertEquals("活动礼包11", text(page("GiftInfoActivity"), "xt_gift_name"));
    }

    @Test
    public void afterLoadMoreATappedArticleOpensThatArticle() {
        openGameTab();
        click(game.getWindow().getDecorView(), "xt_rb_advisory");
        ListView list = shownList(page("AdvisoryActivity"), "xt_advisory_list_view", 10);
        loadMore(list, 11);
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), 10, 10);
        assertOverlayLoads("AdvisoryInfoActivity", "xt_advisory_web_view", "/page/information/11");
    }

    @Test
    public void theTabsPagesAreResumedPausedAndEndedWithTheCentre() {
        openGameTab();
        Activity gifts = page("GiftActivity");
        assertTrue(resumed(gifts));
        ListView list = shownList(gifts, "xt_gift_list_view", 10);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity info = page("GiftInfoActivity");
        assertTrue(resumed(info));

        // The menu is the game tab's parent; pausing it pauses the nested pages, and destroying it
        // must also destroy them.
        Activity menu = game.getParent();
        click(menu.getWindow().getDecorView(), "xt_menu_close");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(menu);
        assertFalse(resumed(info));
        instrumentation.callActivityOnStop(menu);
        instrumentation.callActivityOnDestroy(menu);
        assertTrue(gifts.isDestroyed());
        assertTrue(info.isDestroyed());
    }

    @Test
    public void aPullThatFailsSaysSoAndTheNextLoadsThatPageAndARefreshFindingNoneLeavesNoRows() {
        openGameTab();
        pullsOn(shownList(page("GiftActivity"), "xt_gift_list_view", 10), "gifts");
        click(game.getWindow().getDecorView(), "xt_rb_advisory");
        pullsOn(shownList(page("AdvisoryActivity"), "xt_advisory_list_view", 10), "information");
    }

    //---------------------------------------- support

    private static boolean resumed(Activity page) {
        // isResumed is called by reflection, as it is not reachable from here.
        return ReflectionHelpers.callInstanceMethod(page, "isResumed");
    }

    /**
     * A load-more that the stand-in fails (it answers 500 while it has no store) is reported and
     * the next one brings that page; a refresh once the stand-in's list is emptied leaves no rows.
     */
    private void pullsOn(ListView list, String kind) {
        pullThatFails(list, true);
        loadMore(list, 11);

        // The kind names the seed list to empty, so the refresh that follows finds no items.
        ReflectionHelpers.<JsonObject>getField(ReflectionHelpers.getField(server, "store"), "seed").add(kind, new JsonArray());
        pull(list, false);
        waitFor(() -> list.getAdapter().getCount() == 0, "no rows left");
    }

    private void openGameTab() {
        registerAndEnterGame(USER, PWD);
        fromPage(() -> bridge().UserCenter());
        MenuActivity menu = startedActivity(MenuActivity.class);
        click(menu.getWindow().getDecorView(), "xt_rb_menu_game");
        game = (GameActivity) menu.getLocalActivityManager().getActivity("GameActivity");
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T page(String id) {
        // Unchecked cast: the caller's declared type must match the page's class.
        return (T) game.activityManager.getActivity(id);
    }

    /** The page's list once it holds this many rows and they are laid out. */
    private static ListView shownList(Activity page, String id, int count) {
        ListView list = view(page, id);
        waitFor(() -> list.getAdapter().getCount() == count, count + " rows in " + id);
        // Waiting on the count alone is not enough; the looper is idled so the rows are laid out
        // as child views.
        frames();
        return list;
    }

    /** Scrolls the list to its end and drags it up by hand, as far as the footer asks; waits for the next page. */
    private static void loadMore(ListView list, int count) {
        pull(list, true);
        waitFor(() -> list.getAdapter().getCount() == count, count + " rows after load-more");
        // Selecting the last row scrolls it into view, so the last child is the newly loaded item.
        list.setSelection(count - 1);
        frames();
    }

    private void assertOverlayLoads(String page, String webView, String path) {
        assertEquals(View.VISIBLE, view(game, "xt_fl_activity_game_full").getVisibility());
        WebView web = view(page(page), webView);
        // The expected URL is the server's base URL plus the path.
        waitFor(() -> (server.baseUrl() + path).equals(shadowOf(web).getLastLoadedUrl()), page + " loads " + path);
    }

    private void assertViewed(String path) {
        // getNextStartedActivity removes the intent it returns, so successive calls check the
        // intents in the order they were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + path, intent.getDataString());
    }

    private static View codeDialog() {
        // Requires the latest dialog to be showing and to contain the code field, so no other
        // dialog is mistaken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && latestDialog().findViewById(ResourceUtil.getId(RuntimeEnvironment.getApplication(), "xt_gift_code")) != null, "the code dialog");
        return latestDialog();
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static String text(Activity page, String id) {
        return text(page.getWindow().getDecorView(), id);
    }

    private static ClipboardManager clipboardManager() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String clipboard() {
        // String.valueOf turns a null clipboard text into the string "null" rather than throwing.
        return String.valueOf(clipboardManager().getText());
    }

    private static void copyClear() {
        clipboardManager().setText("");
    }

    private static void frames() {
        // Advances the main looper by 100 ms of virtual time so posted layout passes and short
        // delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
