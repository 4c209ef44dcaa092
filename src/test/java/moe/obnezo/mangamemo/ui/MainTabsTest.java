/*
 * Robolectric tests that drive MainActivity through its two action-bar tabs: the three-month
 * checklist (previous, current, next), search and the followed-only button, multi-select follow
 * actions, and the followed tab with its status spinner. Each test first writes publications, and
 * sometimes follow rows, through TestData, then starts the activity so it loads them, then acts
 * through touch events, menu items and intents. Every helper that acts on the UI idles the main
 * looper afterwards so posted work runs; await polls for results that appear later. Follow state
 * is checked by reading the database directly through followed().
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.FollowedPublication;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.PublicationDate;
import unnamed.PublicationStatus.FollowStatus;

/** The two tabs: browse by month, search and followed filter, follow, the followed tab; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Advances the main looper clock by one second, running every task posted to be due within
     * that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls up to 300 times, sleeping 10 ms of real time and idling the looper each round, so
     * about 3 s of waiting before the final assertion fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /**
     * setup() takes the activity through create, start and resume, and the extra idle lets the
     * tasks it posts while loading run before the test inspects views.
     */
    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Sends one ACTION_DOWN at x0 and then five events, each after millis/5 of looper time: four
     * ACTION_MOVE and a final ACTION_UP, with x moving evenly. For x0=80 and x1=20 the x values
     * are 68, 56, 44, 32, 20; with x0 equal to x1 the finger stays still for the whole duration.
     */
    private static void touch(View v, float x0, float x1, float y, long millis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5));
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                    i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 5, y, 0));
        }
        idle();
    }

    /**
     * The target row, or the last child (which may be only partly on screen), is scrolled into
     * view first so getChildAt returns a fully laid-out row. The still touch is held 200 ms past
     * the platform long-press timeout so the list fires a long click rather than a tap.
     */
    private static void longPress(ListView list, int position) {
        if (position - list.getFirstVisiblePosition() >= list.getChildCount() - 1)
            list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        touch(list, x, x, row.getTop() + row.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 200);
    }

    /**
     * towardsNext drags from 80% to 20% of the width, right to left, in 100 ms. The opposite
     * direction drags left to right.
     */
    private static void swipe(Activity a, int listId, boolean towardsNext) {
        View v = a.findViewById(listId);
        float w = v.getWidth();
        touch(v, towardsNext ? w * 0.8f : w * 0.2f, towardsNext ? w * 0.2f : w * 0.8f, v.getHeight() / 2f, 100);
    }

    /**
     * The action mode is read from the ActionBar's private field because the test has no other
     * handle on it. The assertion fails if the item id is not in the current action-mode menu.
     */
    private static void actionModeItem(Activity a, int itemId) {
        ActionMode mode = ReflectionHelpers.getField(a.getActionBar(), "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /**
     * Opens the database read-only and closes it before returning, so each call sees what is
     * committed at that moment.
     */
    private static List<FollowedPublication> followed() {
        PublicationDatabase db = PublicationDatabase.openReadable(RuntimeEnvironment.getApplication());
        List<FollowedPublication> list = db.getFollowedList();
        db.close();
        return list;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void goNext(Activity a) {
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.root_main_go_next_publications, 0);
        idle();
    }

    /**
     * offset is relative to the current month. The flipper holds the previous, current and next
     * month as children 0, 1 and 2, so offset -1 expects child 0 and offset 1 expects child 2.
     */
    private static void assertMonth(Activity a, int offset) {
        PublicationDate month = PublicationDate.currentMonth();
        month.add(Calendar.MONTH, offset);
        assertEquals(month.toString(), ((TextView) a.findViewById(R.id.currentMonth)).getText().toString());
        assertEquals(offset + 1, ((ViewFlipper) a.findViewById(R.id.checklistViewFlipper)).getDisplayedChild());
    }

    private static int res(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static String title(Activity a, int listId, int position) {
        return ((Publication) list(a, listId).getItemAtPosition(position)).getTitle();
    }

    private static void save(String... json) throws Exception {
        TestData.savePublications(RuntimeEnvironment.getApplication(), json);
    }

    /**
     * Uses id as both the publication id and its series id, so every publication built here is in
     * its own series.
     */
    private static String pub(long id, String title, int monthOffset, int day) {
        return TestData.publicationJson(id, id, title, "P", monthOffset, day);
    }

    /**
     * One publication in the previous month, one in the next, and thirteen in the current month:
     * the first three on day 1 and the other ten on the last day, so the list holds more rows than
     * fit on screen.
     */
    @Test
    public void browseMonthsWithArrowsSwipesAndGoNext() throws Exception {
        int lastDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> json = new ArrayList<>();
        json.add(pub(1, "Old", -1, 10));
        json.add(pub(2, "New", 1, 10));
        for (int i = 0; i < 13; i++)
            json.add(pub(10 + i, "Now " + (char) ('a' + i), 0, i < 3 ? 1 : lastDay));
        save(json.toArray(new String[0]));
        MainActivity a = start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MangaMemoApplication);
        assertEquals(2, a.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_show_followed).getVisibility());

        assertMonth(a, 0);
        assertEquals(13, list(a, R.id.checklistCurrentMonth).getCount());
        click(a, R.id.previousMonth);
        assertMonth(a, -1);
        // Only three months exist, so the arrow is hidden on the first month, and on the last one
        // further below.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.previousMonth).getVisibility());
        swipe(a, R.id.checklistPreviousMonth, true);
        assertMonth(a, 0);
        swipe(a, R.id.checklistCurrentMonth, true);
        assertMonth(a, 1);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nextMonth).getVisibility());
        // A swipe towards next on the last month leaves the month unchanged; the reverse swipe
        // then steps back.
        swipe(a, R.id.checklistNextMonth, true);
        assertMonth(a, 1);
        swipe(a, R.id.checklistNextMonth, false);
        assertMonth(a, 0);

        // Go-next from the previous month lands on the current month and scrolls to the first
        // release not before today. After day 1 the three day-1 rows are past, so row 3 is first;
        // on day 1 nothing is past, so row 0 is. Last-day rows are never past because today itself
        // does not count as past.
        click(a, R.id.previousMonth);
        goNext(a);
        assertMonth(a, 0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today > 1 ? 3 : 0, list(a, R.id.checklistCurrentMonth).getFirstVisiblePosition());
    }

    @Test
    public void goNextFromPreviousMonthSkipsAPastCurrentMonth() throws Exception {
        // The only current-month release is on day 1, so after day 1 it is past and go-next moves
        // on to the next month.
        save(pub(1, "Old", -1, 10), pub(2, "Now", 0, 1), pub(3, "New", 1, 10));
        MainActivity a = start();
        click(a, R.id.previousMonth);
        goNext(a);
        assertMonth(a, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1 ? 1 : 0);
    }

    @Test
    public void goNextShowsAgainAfterRotatingOnTheFollowedTab() throws Exception {
        save(pub(1, "Now", 0, 1));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().getActionBar().setSelectedNavigationItem(1);
        idle();
        c.recreate();
        c.get().getActionBar().setSelectedNavigationItem(0);
        idle();
        assertTrue(shadowOf(c.get()).getOptionsMenu().findItem(R.id.root_main_go_next_publications).isVisible());
    }

    @Test
    public void searchAndFloatingButtonFilterTheLists() throws Exception {
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                pub(1, "Alpha One", -1, 10), pub(2, "Alpha Two", 0, 1), pub(3, "Beta", 0, 1),
                pub(4, "Gamma", 1, 10), pub(5, "Alpha Three", 1, 10));
        // p.get(3) is Gamma in the next month, the only followed entry, which the followed-only
        // filter later keeps.
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(3), FollowStatus.WAITING);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        View fab = a.findViewById(R.id.fab_show_followed);
        MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.root_main_menu_search);

        // While search is expanded the followed tab and the floating button are hidden.
        search.expandActionView();
        idle();
        assertEquals(1, a.getActionBar().getTabCount());
        assertEquals(View.GONE, fab.getVisibility());
        // The lowercase query matches titles in any case: one Alpha row is left in each month.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alpha"));
        await(() -> list(a, R.id.checklistCurrentMonth).getCount() == 1 && list(a, R.id.checklistNextMonth).getCount() == 1);
        assertEquals(1, list(a, R.id.checklistPreviousMonth).getCount());
        assertEquals("Alpha Three", title(a, R.id.checklistNextMonth, 0));
        // Collapsing search restores the full lists: the current month shows Alpha Two and Beta,
        // the next month Gamma and Alpha Three.
        search.collapseActionView();
        await(() -> list(a, R.id.checklistCurrentMonth).getCount() == 2 && list(a, R.id.checklistNextMonth).getCount() == 2);
        assertEquals(2, a.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, fab.getVisibility());

        // The button toggles the followed-only filter and swaps its icon each time; the icon is
        // read from the private mIcon field.
        fab.performClick();
        await(() -> list(a, R.id.checklistNextMonth).getCount() == 1);
        assertEquals("Gamma", title(a, R.id.checklistNextMonth, 0));
        assertEquals(a.getString(R.string.show_only_followed_enable), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_menu_hide_followed, (int) ReflectionHelpers.getField(fab, "mIcon"));
        fab.performClick();
        await(() -> list(a, R.id.checklistNextMonth).getCount() == 2);
        assertEquals(R.drawable.ic_menu_show_followed, (int) ReflectionHelpers.getField(fab, "mIcon"));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void followAsSeriesThenSingleReleaseRefusesPastDates() throws Exception {
        // publicationJson takes the publication id and then the series id: A1 and A2 share series
        // 20, B1 is series 30, Single is series 40, and Past is in the previous month.
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 10, "Past", "P", -1, 5),
                TestData.publicationJson(2, 20, "Series A1", "P", 1, 5),
                TestData.publicationJson(3, 20, "Series A2", "P", 1, 6),
                TestData.publicationJson(4, 30, "Series B1", "P", 1, 7),
                TestData.publicationJson(5, 40, "Single", "P", 1, 8));
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(2), FollowStatus.SINGLE_RELEASE);
        MainActivity a = start();
        click(a, R.id.nextMonth);
        ListView next = list(a, R.id.checklistNextMonth);

        // The first long press starts multi-select: the followed tab and the button are hidden and
        // the row takes the selected background.
        longPress(next, 0);
        assertEquals(1, a.getActionBar().getTabCount());
        assertEquals(View.GONE, a.findViewById(R.id.fab_show_followed).getVisibility());
        assertEquals(R.drawable.row_publication_selected, res(next.getChildAt(0).getBackground()));
        // Rows 0 and 2 are A1 and B1. Adding them as series gives one SERIES row each for series
        // 20 and 30, and the single-release row already held for A2 is replaced, so only two rows
        // remain.
        longPress(next, 2);
        actionModeItem(a, R.id.checklist_menu_add_series);
        assertEquals(2, a.getActionBar().getTabCount());
        List<FollowedPublication> f = followed();
        assertEquals(2, f.size());
        assertEquals(FollowStatus.SERIES, f.get(0).getStatus());
        assertEquals(20, f.get(0).getSerieId());
        assertEquals(FollowStatus.SERIES, f.get(1).getStatus());
        assertEquals(30, f.get(1).getSerieId());
        // All three rows of the two followed series, including the unselected A2, show the
        // followed background and series icon.
        next.setSelection(0);
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.row_publication_followed, res(next.getChildAt(i).getBackground()));
            assertEquals(R.drawable.ic_menu_series, res(((ImageView) next.getChildAt(i).findViewById(R.id.publicationFollowed)).getDrawable()));
        }

        // Selects Single, then also Past in the previous month while the selection is kept across
        // months. Adding both as single releases shows the before-today dialog, yet Single is
        // still added.
        longPress(next, 3);
        click(a, R.id.previousMonth);
        click(a, R.id.previousMonth);
        longPress(list(a, R.id.checklistPreviousMonth), 0);
        actionModeItem(a, R.id.checklist_menu_add_single_releases);
        assertEquals(a.getString(R.string.invalid_before_today_selection_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        f = followed();
        assertEquals(3, f.size());
        assertEquals("Single", f.get(2).getTitle());
        assertEquals(FollowStatus.SINGLE_RELEASE, f.get(2).getStatus());
    }

    /**
     * Returns null when no followed row has the title.
     */
    private static FollowStatus status(String title) {
        for (FollowedPublication f : followed())
            if (f.getTitle().equals(title))
                return f.getStatus();
        return null;
    }

    @Test
    public void followedTabGroupsByStatusAndMovesOrRemovesSelections() throws Exception {
        // All four releases are followed as WAITING; D today is dated on the current day of the
        // month.
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                pub(1, "A past", -1, 5), pub(2, "B next", 1, 5), pub(3, "C next", 1, 6),
                pub(4, "D today", 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        for (Publication pub : p)
            TestData.follow(RuntimeEnvironment.getApplication(), pub, FollowStatus.WAITING);
        MainActivity a = start();
        ActionBar bar = a.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        idle();
        Spinner spinner = (Spinner) a.findViewById(R.id.followedPublicationType);
        ListView followedList = list(a, R.id.followedPublicationsListView);
        assertEquals(4, followedList.getCount());

        // Rows 0, 1 and 3 of the followed list are A past, B next and D today. Moving them to
        // single releases refuses only A past, the one dated before today.
        longPress(followedList, 0);
        assertEquals(1, bar.getTabCount());
        longPress(followedList, 1);
        longPress(followedList, 3);
        actionModeItem(a, R.id.followed_publication_menu_move_to_single_releases);
        assertEquals(a.getString(R.string.invalid_before_today_selection_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, bar.getTabCount());
        assertEquals(FollowStatus.WAITING, status("A past"));
        assertEquals(FollowStatus.SINGLE_RELEASE, status("B next"));
        // a release dated today is not past
        assertEquals(FollowStatus.SINGLE_RELEASE, status("D today"));
        // Only A past and C next remain in the list, because the spinner's starting selection
        // lists the waiting group; the checklist row for B next now reports SINGLE_RELEASE.
        assertEquals(2, followedList.getCount());
        assertEquals(FollowStatus.SINGLE_RELEASE, ((Publication) list(a, R.id.checklistNextMonth).getItemAtPosition(0)).getFormat());

        // Row 1 of the waiting list is C next. Spinner position 2 then lists its SERIES row alone,
        // and removing it leaves three followed rows and a null format on its checklist row.
        longPress(followedList, 1);
        actionModeItem(a, R.id.followed_publication_menu_move_to_series);
        assertEquals(FollowStatus.SERIES, status("C next"));
        spinner.setSelection(2);
        idle();
        assertEquals(1, followedList.getCount());
        longPress(followedList, 0);
        actionModeItem(a, R.id.followed_publication_menu_remove);
        assertEquals(3, followed().size());
        assertNull(status("C next"));
        assertNull(((Publication) list(a, R.id.checklistNextMonth).getItemAtPosition(1)).getFormat());
    }

    @Test
    public void singleReleaseDateIsPastOnlyBeforeToday() {
        Calendar c = Calendar.getInstance();
        PublicationDate today = new PublicationDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, -1);
        PublicationDate yesterday = new PublicationDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        PublicationDate lastMonth = PublicationDate.currentMonth();
        lastMonth.add(Calendar.MONTH, -1);

        assertTrue(yesterday.isBeforeDate(Calendar.getInstance()));
        assertFalse(today.isBeforeDate(Calendar.getInstance()));
        assertFalse(PublicationDate.currentMonth().isBeforeDate(Calendar.getInstance()));
        assertTrue(lastMonth.isBeforeDate(Calendar.getInstance()));
    }

    @Test
    public void seriesRowReplacesItsSinglesAndBlocksNewOnes() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        List<Publication> p = TestData.savePublications(ctx,
                TestData.publicationJson(1, 7, "S one", "P", 1, 1),
                TestData.publicationJson(2, 7, "S two", "P", 1, 2),
                TestData.publicationJson(3, 7, "S three", "P", 1, 3),
                TestData.publicationJson(4, 8, "Other", "P", 1, 4));
        TestData.follow(ctx, p.get(0), FollowStatus.SINGLE_RELEASE);
        TestData.follow(ctx, p.get(1), FollowStatus.WAITING);
        TestData.follow(ctx, p.get(3), FollowStatus.SINGLE_RELEASE);
        assertEquals(3, followed().size());

        TestData.follow(ctx, p.get(2), FollowStatus.SERIES);
        TestData.follow(ctx, p.get(0), FollowStatus.SINGLE_RELEASE);
        List<FollowedPublication> f = followed();
        assertEquals(2, f.size());
        assertEquals(8, f.get(0).getSerieId());
        assertEquals(FollowStatus.SERIES, f.get(1).getStatus());
        assertEquals(7, f.get(1).getSerieId());
    }

    @Test
    public void selectionUnderTitleFilterKeepsTheUnfilteredIndex() throws Exception {
        save(pub(1, "Alpha", 1, 9), pub(2, "Beta", 1, 9), pub(3, "Gamma", 1, 9));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        click(a, R.id.nextMonth);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gam"));
        ListView next = list(a, R.id.checklistNextMonth);
        await(() -> next.getCount() == 1);

        longPress(next, 0);
        assertEquals(R.drawable.row_publication_selected, res(next.getChildAt(0).getBackground()));
        actionModeItem(a, R.id.checklist_menu_add_waiting);
        assertEquals(1, followed().size());
        assertEquals("Gamma", followed().get(0).getTitle());
    }
}
