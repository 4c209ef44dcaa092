package unnamed;

import static moe.obnezo.mangamemo.ui.ChecklistTabTest.actionModeItem;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.await;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.followed;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.idle;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.list;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.ui.MainActivity;
import unnamed.PublicationStatus.FollowStatus;

/** The rules that following rests on: past dates, the series/single triggers, filtered selections. */
@RunWith(RobolectricTestRunner.class)
public class FollowRulesTest {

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
        Context ctx = RuntimeEnvironment.getApplication();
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
        TestData.savePublications(RuntimeEnvironment.getApplication(),
                TestData.publicationJson(1, 1, "Alpha", "P", 1, 9),
                TestData.publicationJson(2, 2, "Beta", "P", 1, 9),
                TestData.publicationJson(3, 3, "Gamma", "P", 1, 9));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        a.findViewById(R.id.nextMonth).performClick();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gam"));
        ListView next = list(a, R.id.checklistNextMonth);
        await(() -> next.getCount() == 1);

        longPress(next, 0);
        assertEquals(R.drawable.row_publication_selected, shadowOf(next.getChildAt(0).getBackground()).getCreatedFromResId());
        actionModeItem(a, R.id.checklist_menu_add_waiting);
        List<FollowedPublication> f = followed();
        assertEquals(1, f.size());
        assertEquals("Gamma", f.get(0).getTitle());
    }
}
