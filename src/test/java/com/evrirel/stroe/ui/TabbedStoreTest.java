/*
 * Exercises MainActivity under Robolectric: its navigation grid of tabs, the fragment each tab
 * places in fragment_container, the exit dialog on back, and the Index, Search, Manage and
 * Classify pages fed with rows from StoreRows. Each test starts the activity through start(),
 * which keeps the controller so close() can destroy it afterwards. close() also empties
 * DownloadInfoStore and clears PageManage.selectedSysApp, static state that would otherwise carry
 * into the next test. Helpers click tabs and rows, and read the detail intent's parcelable extra
 * to learn which app a click opened.
 */
package com.evrirel.stroe.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreFixture;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.model.SysApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.store.AppContext;
import app.store.DownloadInfoStore;
import app.store.TabFactory;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.evrirel.stroe.ui.StoreRows.idle;
import static com.evrirel.stroe.ui.StoreRows.install;
import static com.evrirel.stroe.ui.StoreRows.names;
import static com.evrirel.stroe.ui.StoreRows.save;
import static com.evrirel.stroe.ui.StoreRows.str;
import static com.evrirel.stroe.ui.StoreRows.text;
import static com.evrirel.stroe.ui.StoreRows.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: MainActivity's tabs and exit dialog, and its pages Index, Search, Manage, Classify. */
@RunWith(RobolectricTestRunner.class)
public class TabbedStoreTest {

    /**
     * Intent extra under which the detail screen receives its AppInfo; openedDetail reads it back.
     */
    private static final String DETAIL_EXTRA = "com.moon.appstore.intent.param01";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Tests that fail before start() leave the controller null, hence the check.
        if (controller != null) {
            controller.destroy();
        }
        DownloadInfoStore.getInstance().getAll().clear();
        // A row click on the Manage page sets this static, so it is reset to keep tests
        // independent.
        PageManage.selectedSysApp = null;
    }

    private MainActivity start() {
        // An explicit intent plus setup() brings the activity to resumed with its first page
        // already attached.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return controller.get();
    }

    private static Fragment page(MainActivity activity) {
        // The current page is whichever fragment sits in fragment_container, so tab switches are
        // checked by its type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void clickTab(MainActivity activity, int position) {
        ((GridView) activity.findViewById(R.id.navigation_grid)).performItemClick(null, position, position);
        // Idling lets work the click posted, such as swapping the fragment, finish before the
        // caller inspects the page.
        idle();
    }

    /**
     * Renders the tab row fresh and checks its title, its text colour (btn_click_color when
     * selected, text_color otherwise) and its icon.
     */
    private void assertTab(GridView nav, int position, int title, int icon, boolean selected) {
        View item = nav.getAdapter().getView(position, null, nav);
        TextView name = item.findViewById(R.id.app_item_name);
        assertEquals(app.getString(title), name.getText().toString());
        assertEquals(app.getResources().getColor(selected ? R.color.btn_click_color : R.color.text_color),
                name.getCurrentTextColor());
        // getDrawable returns a new instance on each call, so the icons are matched by their
        // shared constant state, which is equal only for the same resource.
        assertSame(app.getDrawable(icon).getConstantState(),
                ((ImageView) item.findViewById(R.id.app_item_imageview)).getDrawable().getConstantState());
    }

    /** The app a click on a grid or list row opened, by the detail screen's extra. */
    private static AppInfo openedDetail(MainActivity activity, AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
        // getNextStartedActivity takes the oldest intent not yet read, so each call here sees the
        // intent this click started, provided earlier ones were consumed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra(DETAIL_EXTRA);
    }

    private static AlertDialog pressBack(MainActivity activity) {
        activity.onBackPressed();
        // Returns the most recently shown dialog, so each back press is checked on its own dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void mainActivityShowsTabsSwapsPagesAndExits() {
        MainActivity activity = start();
        GridView nav = activity.findViewById(R.id.navigation_grid);
        // With the special-store flag at its default of true, the bar holds three tabs and Index
        // is selected and shown first.
        assertEquals(3, nav.getAdapter().getCount());
        assertTab(nav, 0, R.string.index, R.drawable.icon_home, true);
        assertTab(nav, 1, R.string.search, R.drawable.icon_seach, false);
        assertTab(nav, 2, R.string.manage, R.drawable.icon_manage, false);
        assertTrue(page(activity) instanceof PageIndex);

        // Moving to Search both swaps the fragment and moves the highlight to tab 1.
        clickTab(activity, 1);
        assertTrue(page(activity) instanceof PageSearch);
        assertTab(nav, 1, R.string.search, R.drawable.icon_seach, true);

        AlertDialog dialog = pressBack(activity);
        assertEquals(str(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
        assertEquals(str(R.string.yes), button(dialog, AlertDialog.BUTTON_POSITIVE));
        // Yes on the plain exit dialog finishes the activity, and the application still reports
        // ready afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(MyApplication.getInstance().isReady());
    }

    @Test
    public void classifyTabOnlyForOrdinaryStoreAndExitDialogChoices() {
        // The test relies on isSpecialStore being true by default; it is flipped only around
        // createTabs and restored in finally, so a failing call cannot leave the static changed
        // for the activity started below or for other tests.
        assertTrue(AppContext.isSpecialStore);
        AppContext.isSpecialStore = false;
        List<TabFactory.TabItem> tabs;
        try {
            tabs = TabFactory.createTabs();
        } finally {
            AppContext.isSpecialStore = true;
        }
        // For an ordinary store there are four tabs with Classify inserted at position 1, which
        // the three-tab special store lacks.
        assertEquals(4, tabs.size());
        assertEquals(R.string.classify, tabs.get(1).getTitleResId());
        assertTrue(tabs.get(1).getFragment() instanceof PageClassify);

        MainActivity activity = start();
        AlertDialog dialog = pressBack(activity);
        assertEquals(str(R.string.no), button(dialog, AlertDialog.BUTTON_NEGATIVE));
        // No closes the dialog and leaves the activity running, so the same activity can be backed
        // out of again below.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        // With downloads stored: keep them, or cancel them (that choice ends the process).
        DownloadInfoStore.getInstance().add(new DownloadInfo(7, "http://127.0.0.1/files/a.apk"));
        dialog = pressBack(activity);
        // One stored download is enough to switch to the download message, which adds a neutral
        // button alongside the positive one.
        assertEquals(str(R.string.confirm_exit_down), shadowOf(dialog).getMessage().toString());
        assertEquals(str(R.string.exit_close_download), button(dialog, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(str(R.string.exit_download), button(dialog, AlertDialog.BUTTON_POSITIVE));
        // The positive button here is exit_download, and it finishes the activity just like the
        // plain exit.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageIndexSplitsHotAndLatestAndOpensDetailOrAccount() {
        // The account row's name comes from the mibo_app string, and the page treats that name
        // specially: it shows mibo_icon and opens GiveAwayAccountActivity instead of the detail
        // screen.
        String account = str(R.string.mibo_app);
        // Five rows with sequences 6 down to 2; the page puts IPTV and Auth in hot and Snake Run
        // and the account in latest, while Launcher shows in neither grid.
        save("IPTV", "com.digi.iptv", "Video", 6, 0);
        save("Auth", "com.google.android.authservices", "Tools", 5, 0);
        save("Launcher", "com.digi.launcher2", "System", 4, 0);
        save("Snake Run", "org.example.snakerun", "Game", 3, 0);
        save(account, "org.example.account", "Other", 2, 0);
        MainActivity activity = start();
        GridView hot = activity.findViewById(R.id.index_grid_hot);
        GridView latest = activity.findViewById(R.id.index_grid_latest);
        assertEquals(Arrays.asList("IPTV", "Auth"), names(hot));
        assertEquals(Arrays.asList("Snake Run", account), names(latest));
        // Position 1 of latest is the account row, whose icon must be the bundled mibo_icon.
        ImageView icon = latest.getAdapter().getView(1, null, latest).findViewById(R.id.app_item_imageview);
        assertSame(app.getDrawable(R.drawable.mibo_icon).getConstantState(), icon.getDrawable().getConstantState());

        // Both grids open detail with their own row, for example hot position 1 gives Auth's
        // package.
        assertEquals("org.example.snakerun", openedDetail(activity, latest, 0).getPkgname());
        assertEquals("com.google.android.authservices", openedDetail(activity, hot, 1).getPkgname());
        // The account row opens GiveAwayAccountActivity rather than AppDetailActivity.
        latest.performItemClick(null, 1, 1);
        assertEquals(GiveAwayAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageSearchKeysPrefixSearchAndResults() {
        // Two names start with F and one with S, so the prefix "F" must match exactly two rows.
        save("Family Chat", "org.example.familychat", "Chat", 3, 0);
        save("Free Account", "org.example.account", "Other", 2, 0);
        save("Snake Run", "org.example.snakerun", "Game", 1, 0);
        MainActivity activity = start();
        clickTab(activity, 1);
        TextView typed = activity.findViewById(R.id.seach_edittext);
        GridView keys = activity.findViewById(R.id.search_grid);
        ListView results = activity.findViewById(R.id.search_result_list);
        View search = activity.findViewById(R.id.search_button);
        View backspace = activity.findViewById(R.id.seach_btn_back);
        // The key grid holds 36 keys; the test relies on key 5 typing F, 25 typing Z, 17 typing R
        // and 35 typing 0.
        assertEquals(36, keys.getAdapter().getCount());

        // Clicking a grid item types its key without pressing search; the list appears only after
        // search is pressed.
        keys.performItemClick(null, 5, 5);
        search.performClick();
        assertEquals(VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        // Row 1 is Free Account, placed after Family Chat.
        View row = results.getAdapter().getView(1, null, results);
        assertEquals("2", ((TextView) row.findViewById(R.id.search_result_id)).getText().toString());
        assertEquals("Free Account", ((TextView) row.findViewById(R.id.search_result_name)).getText().toString());
        assertEquals("org.example.account", openedDetail(activity, results, 1).getPkgname());

        // A touch on a key's own button types too; "FZ" finds nothing.
        keys.getAdapter().getView(25, null, keys).findViewById(R.id.search_key_button).performClick();
        assertEquals("FZ", typed.getText().toString());
        search.performClick();
        // A query with no match shows the search_result_no view and hides the list.
        assertEquals(VISIBLE, visibility(activity, R.id.search_result_no));
        assertEquals(GONE, results.getVisibility());
        // "FR" finds "Free Account" whatever the case of its name.
        backspace.performClick();
        keys.performItemClick(null, 17, 17);
        search.performClick();
        // "FR" matches only Free Account, even though its name is written "Fr".
        assertEquals(1, results.getAdapter().getCount());

        backspace.performClick();
        // Sixteen presses give only fourteen zeros after the F, so typing stops once the field
        // holds 15 characters.
        for (int i = 0; i < 16; i++) {
            keys.performItemClick(null, 35, 35);
        }
        assertEquals("F00000000000000", typed.getText().toString());
        activity.findViewById(R.id.seach_btn_clear).performClick();
        // Backspace on the field already emptied by clear must leave it empty without failing.
        backspace.performClick();
        assertEquals("", typed.getText().toString());
        search.performClick();
        // Searching with an empty query shows the input_search_string toast instead of running a
        // search.
        assertEquals(str(R.string.input_search_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageManageListsInstalledAndUpdatableAppsAndRefreshesOnStatus() {
        // One user app and one system app are installed; Family Chat is saved but not installed,
        // so neither extra package may show as installed.
        install("org.example.snakerun", "Snake Run", false, false);
        install("org.example.vendor", "Vendor Service", true, false);
        // Snake Run is saved with the new-version flag 1, which puts it in the updatable grid and
        // makes the count 1.
        save("Snake Run", "org.example.snakerun", "Game", 2, 1);
        save("Family Chat", "org.example.familychat", "Chat", 1, 0);
        MainActivity activity = start();
        clickTab(activity, 2);
        GridView installed = activity.findViewById(R.id.manage_grid);
        GridView updatable = activity.findViewById(R.id.manage_can_update);
        TextView count = activity.findViewById(R.id.manage_update_textview);
        // The installed adapter appears only once the page has finished loading, so the test polls
        // for it before reading anything.
        StoreFixture.waitUntil(() -> installed.getAdapter() != null);

        assertEquals(GONE, visibility(activity, R.id.page_manage_progress));
        // Only Snake Run is listed: the system package is left out and Family Chat has no package
        // on the device.
        assertEquals(Collections.singletonList("Snake Run"), names(installed));
        SysApp snake = (SysApp) installed.getAdapter().getItem(0);
        ImageView icon = installed.getAdapter().getView(0, null, installed).findViewById(R.id.app_item_imageview);
        // The row shows the very Drawable held by the SysApp item, so the same instance is
        // expected.
        assertSame(snake.getIcon(), icon.getDrawable());
        assertEquals("1", count.getText().toString());
        assertEquals(Collections.singletonList("Snake Run"), names(updatable));

        Button updatableTab = activity.findViewById(R.id.manage_updatable);
        // The updatable button shows its grid, hides the installed one and takes the selected
        // colour.
        updatableTab.performClick();
        assertEquals(VISIBLE, updatable.getVisibility());
        assertEquals(GONE, installed.getVisibility());
        assertEquals(app.getResources().getColor(R.color.btn_click_color), updatableTab.getCurrentTextColor());
        assertEquals("org.example.snakerun", openedDetail(activity, updatable, 0).getPkgname());

        // A click on an installed app stores it in PageManage.selectedSysApp and opens
        // AppInfoDetailActivity rather than the store detail.
        installed.performItemClick(null, 0, 0);
        assertEquals("org.example.snakerun", PageManage.selectedSysApp.getPkgName());
        assertEquals(AppInfoDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        install("org.example.familychat", "Family Chat", false, false);
        save("Family Chat", "org.example.familychat", "Chat", 1, 1);
        // Posting AppStatus on the default EventBus is what makes the page reload; the names are
        // read right after the post with no idle or wait.
        EventBus.getDefault().post(new AppStatus("org.example.familychat", 1));
        List<String> now = names(installed);
        // Sorting is needed because the order after the refresh is not checked.
        Collections.sort(now);
        assertEquals(Arrays.asList("Family Chat", "Snake Run"), now);
        // Family Chat, now installed with the flag 1, raises the updatable count to 2.
        assertEquals("2", count.getText().toString());
        assertEquals(2, updatable.getAdapter().getCount());
    }

    private static void showClassify(MainActivity activity) {
        // commitNow replaces the page synchronously, so the new PageClassify is in place when this
        // returns.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new PageClassify()).commitNow();
    }

    /** Opens a category entry; returns its title and the names its grid shows, then presses back. */
    private static List<String> openCategory(MainActivity activity, int navId) {
        // Opening a category hides navigation_container and hands focus to the grid; the category
        // title is put in front of the names so a single list comparison checks both.
        activity.findViewById(navId).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.classify_grid);
        assertEquals(GONE, visibility(activity, R.id.navigation_container));
        assertTrue(grid.isFocused());
        List<String> shown = names(grid);
        shown.add(0, text(activity, R.id.clssify_title));
        // Back restores the navigation and returns focus to the entry that was opened.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(VISIBLE, visibility(activity, R.id.navigation_container));
        assertTrue(activity.findViewById(navId).isFocused());
        return shown;
    }

    @Test
    public void pageClassifyGroupsByNameRulesAndReturnsOnBack() {
        MainActivity activity = start();
        showClassify(activity);
        // With no rows saved, clicking a category leaves the navigation showing and the detail
        // view gone.
        activity.findViewById(R.id.classify_nav_movie).performClick();
        assertEquals(VISIBLE, visibility(activity, R.id.navigation_container));
        assertEquals(GONE, visibility(activity, R.id.clssify_detail));

        save("Media Player", "org.example.media", "Audio", 7, 0);
        save("Racer", "org.example.racer", "Video Game", 6, 0);
        save("Snake Run", "org.example.snakerun", "Game", 5, 0);
        save("Family Chat", "org.example.familychat", "Chat", 4, 0);
        save("Backup", "com.digi.backup", "System", 3, 0);
        save("Cleaner", "org.example.cleaner", "Tools", 2, 0);
        save("Play Store", "com.android.vending", "Market", 1, 0);
        // A fresh PageClassify is shown after saving so the page reads the new rows.
        showClassify(activity);
        // The groups follow the rows as saved: Audio and Video Game land under Video, Game under
        // Games, Chat under Chat, the com.digi System row and Tools under System, and Market under
        // Others.
        assertEquals(Arrays.asList("Video", "Media Player", "Racer"), openCategory(activity, R.id.classify_nav_movie));
        assertEquals(Arrays.asList("Games", "Snake Run"), openCategory(activity, R.id.classify_nav_game));
        assertEquals(Arrays.asList("Chat", "Family Chat"), openCategory(activity, R.id.classify_nav_learn));
        assertEquals(Arrays.asList("System", "Backup", "Cleaner"), openCategory(activity, R.id.classify_nav_system));
        assertEquals(Arrays.asList("Others", "Play Store"), openCategory(activity, R.id.classify_nav_other));
        // After openCategory presses back, the grid still holds the last category's rows, so
        // position 0 opens Play Store's detail.
        assertEquals("com.android.vending", openedDetail(activity, activity.findViewById(R.id.classify_grid), 0).getPkgname());
    }
}
