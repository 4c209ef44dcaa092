package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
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

/** Checklist tab: browse by month, search and followed filter, follow from the action mode. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTabTest {

    public static void idle() {
        System.out.println("T " + System.currentTimeMillis() + " " + new Throwable().getStackTrace()[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    public static void touch(View v, float x0, float x1, float y, long pressMillis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMillis / 5));
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMillis / 5));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
        idle();
    }

    public static void longPress(ListView list, int position) {
        if (position - list.getFirstVisiblePosition() >= list.getChildCount() - 1)
            list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        touch(list, x, x, row.getTop() + row.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 200);
    }

    public static void swipe(View v, boolean towardsNext) {
        float w = v.getWidth();
        touch(v, towardsNext ? w * 0.8f : w * 0.2f, towardsNext ? w * 0.2f : w * 0.8f, v.getHeight() / 2f, 100);
    }

    /** Taps an item of the action mode's menu, as the contextual bar does. */
    public static void actionModeItem(Activity a, int itemId) {
        ActionMode mode = ReflectionHelpers.getField(a.getActionBar(), "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    public static List<FollowedPublication> followed() {
        PublicationDatabase db = PublicationDatabase.openReadable(RuntimeEnvironment.getApplication());
        List<FollowedPublication> list = db.getFollowedList();
        db.close();
        return list;
    }

    public static String month(int offset) {
        PublicationDate month = PublicationDate.currentMonth();
        month.add(Calendar.MONTH, offset);
        return month.toString();
    }

    private static void assertMonth(Activity a, int offset) {
        assertEquals(month(offset), ((TextView) a.findViewById(R.id.currentMonth)).getText().toString());
        assertEquals(offset + 1, ((ViewFlipper) a.findViewById(R.id.checklistViewFlipper)).getDisplayedChild());
    }

    private static int drawableRes(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void startShowsTwoTabsAndTheFloatingButton() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MangaMemoApplication);
        assertEquals(2, a.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_show_followed).getVisibility());
    }

    @Test
    public void browseMonthsWithArrowsSwipesAndGoNext() throws Exception {
        int lastDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> json = new ArrayList<>();
        json.add(TestData.publicationJson(1, 1, "Old", "P", -1, 10));
        json.add(TestData.publicationJson(2, 2, "New", "P", 1, 10));
        for (int i = 0; i < 13; i++)
            json.add(TestData.publicationJson(10 + i, 10 + i, "Now " + (char) ('a' + i), "P", 0, i < 3 ? 1 : lastDay));
        TestData.savePublications(RuntimeEnvironment.getApplication(), json.toArray(new String[0]));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertMonth(a, 0);
        assertEquals(13, list(a, R.id.checklistCurrentMonth).getCount());
        a.findViewById(R.id.previousMonth).performClick();
        idle();
        assertMonth(a, -1);
        assertEquals("Old", ((Publication) list(a, R.id.checklistPreviousMonth).getItemAtPosition(0)).getTitle());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.previousMonth).getVisibility());

        swipe(list(a, R.id.checklistPreviousMonth), true);
        assertMonth(a, 0);
        swipe(list(a, R.id.checklistCurrentMonth), true);
        assertMonth(a, 1);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nextMonth).getVisibility());
        swipe(list(a, R.id.checklistNextMonth), true);
        assertMonth(a, 1);
        swipe(list(a, R.id.checklistNextMonth), false);
        assertMonth(a, 0);
        a.findViewById(R.id.previousMonth).performClick();
        idle();

        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.root_main_go_next_publications, 0);
        idle();
        assertMonth(a, 0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today > 1 ? 3 : 0, list(a, R.id.checklistCurrentMonth).getFirstVisiblePosition());
    }

    @Test
    public void searchFiltersTheThreeMonthsAndLocksTabsUntilClosed() throws Exception {
        TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 1, "Alpha One", "P", -1, 10),
                TestData.publicationJson(2, 2, "Alpha Two", "P", 0, 1),
                TestData.publicationJson(3, 3, "Beta", "P", 0, 1),
                TestData.publicationJson(4, 4, "Gamma", "P", 1, 10),
                TestData.publicationJson(5, 5, "Alpha Three", "P", 1, 10));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        View fab = a.findViewById(R.id.fab_show_followed);
        MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.root_main_menu_search);

        search.expandActionView();
        idle();
        assertEquals(1, a.getActionBar().getTabCount());
        assertEquals(View.GONE, fab.getVisibility());
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alpha"));
        await(() -> list(a, R.id.checklistCurrentMonth).getCount() == 1 && list(a, R.id.checklistNextMonth).getCount() == 1);
        assertEquals(1, list(a, R.id.checklistPreviousMonth).getCount());
        assertEquals("Alpha Three", ((Publication) list(a, R.id.checklistNextMonth).getItemAtPosition(0)).getTitle());

        search.collapseActionView();
        await(() -> list(a, R.id.checklistCurrentMonth).getCount() == 2 && list(a, R.id.checklistNextMonth).getCount() == 2);
        assertEquals(2, a.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void floatingButtonTogglesOnlyFollowed() throws Exception {
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 1, "Kept", "P", 1, 10),
                TestData.publicationJson(2, 2, "Other", "P", 1, 10));
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(0), FollowStatus.WAITING);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View fab = a.findViewById(R.id.fab_show_followed);

        fab.performClick();
        await(() -> list(a, R.id.checklistNextMonth).getCount() == 1);
        assertEquals(a.getString(R.string.show_only_followed_enable), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_menu_hide_followed, (int) ReflectionHelpers.getField(fab, "mIcon"));
        assertEquals(2, a.getActionBar().getTabCount());

        fab.performClick();
        await(() -> list(a, R.id.checklistNextMonth).getCount() == 2);
        assertEquals(R.drawable.ic_menu_show_followed, (int) ReflectionHelpers.getField(fab, "mIcon"));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void followAsSeriesThenSingleReleaseRefusesPastDates() throws Exception {
        List<Publication> p = TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 10, "Past", "P", -1, 5),
                TestData.publicationJson(2, 20, "Series A1", "P", 1, 5),
                TestData.publicationJson(3, 20, "Series A2", "P", 1, 6),
                TestData.publicationJson(4, 30, "Series B1", "P", 1, 7),
                TestData.publicationJson(5, 40, "Single", "P", 1, 8));
        TestData.follow(RuntimeEnvironment.getApplication(), p.get(2), FollowStatus.SINGLE_RELEASE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        a.findViewById(R.id.nextMonth).performClick();
        idle();
        ListView next = list(a, R.id.checklistNextMonth);

        longPress(next, 0);
        assertEquals(1, a.getActionBar().getTabCount());
        assertEquals(View.GONE, a.findViewById(R.id.fab_show_followed).getVisibility());
        assertEquals(R.drawable.row_publication_selected, drawableRes(next.getChildAt(0).getBackground()));
        longPress(next, 2);
        actionModeItem(a, R.id.checklist_menu_add_series);
        assertEquals(2, a.getActionBar().getTabCount());
        List<FollowedPublication> f = followed();
        assertEquals(2, f.size());
        for (FollowedPublication fp : f)
            assertEquals(FollowStatus.SERIES, fp.getStatus());
        assertEquals(20, f.get(0).getSerieId());
        assertEquals(30, f.get(1).getSerieId());
        next.setSelection(0);
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.row_publication_followed, drawableRes(next.getChildAt(i).getBackground()));
            assertEquals(R.drawable.ic_menu_series, drawableRes(((android.widget.ImageView) next.getChildAt(i).findViewById(R.id.publicationFollowed)).getDrawable()));
        }

        longPress(next, 3);
        a.findViewById(R.id.previousMonth).performClick();
        idle();
        a.findViewById(R.id.previousMonth).performClick();
        idle();
        longPress(list(a, R.id.checklistPreviousMonth), 0);
        actionModeItem(a, R.id.checklist_menu_add_single_releases);
        assertEquals(a.getString(R.string.invalid_before_today_selection_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        f = followed();
        assertEquals(3, f.size());
        assertEquals("Single", f.get(2).getTitle());
        assertEquals(FollowStatus.SINGLE_RELEASE, f.get(2).getStatus());
    }
}
