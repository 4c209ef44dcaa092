package moe.obnezo.mangamemo.ui;

import static moe.obnezo.mangamemo.ui.ChecklistTabTest.actionModeItem;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.followed;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.idle;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.list;
import static moe.obnezo.mangamemo.ui.ChecklistTabTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.FollowedPublication;
import unnamed.Publication;
import unnamed.PublicationStatus.FollowStatus;

/** Followed tab: groups by status in the spinner; remove and move between groups. */
@RunWith(RobolectricTestRunner.class)
public class FollowedTabTest {

    private static FollowStatus status(String title) {
        for (FollowedPublication f : followed())
            if (f.getTitle().equals(title))
                return f.getStatus();
        return null;
    }

    @Test
    public void spinnerGroupsAndMultiSelectActions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<Publication> p = TestData.savePublications(ctx,
                TestData.publicationJson(1, 10, "A past", "P", -1, 5),
                TestData.publicationJson(2, 20, "B next", "P", 1, 5),
                TestData.publicationJson(3, 30, "C next", "P", 1, 6));
        for (Publication pub : p)
            TestData.follow(ctx, pub, FollowStatus.WAITING);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ActionBar bar = a.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        idle();
        Spinner spinner = (Spinner) a.findViewById(R.id.followedPublicationType);
        ListView followedList = list(a, R.id.followedPublicationsListView);
        assertEquals(3, followedList.getCount());
        spinner.setSelection(2);
        idle();
        assertEquals(0, followedList.getCount());
        spinner.setSelection(0);
        idle();

        longPress(followedList, 0);
        assertEquals(1, bar.getTabCount());
        longPress(followedList, 1);
        actionModeItem(a, R.id.followed_publication_menu_move_to_single_releases);
        assertEquals(a.getString(R.string.invalid_before_today_selection_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, bar.getTabCount());
        assertEquals(FollowStatus.WAITING, status("A past"));
        assertEquals(FollowStatus.SINGLE_RELEASE, status("B next"));
        assertEquals(2, followedList.getCount());
        assertEquals(FollowStatus.SINGLE_RELEASE, ((Publication) list(a, R.id.checklistNextMonth).getItemAtPosition(0)).getFormat());

        longPress(followedList, 1);
        actionModeItem(a, R.id.followed_publication_menu_move_to_series);
        assertEquals(FollowStatus.SERIES, status("C next"));

        spinner.setSelection(2);
        idle();
        assertEquals(1, followedList.getCount());
        longPress(followedList, 0);
        actionModeItem(a, R.id.followed_publication_menu_remove);
        assertEquals(null, status("C next"));
        assertEquals(2, followed().size());
        assertEquals(null, ((Publication) list(a, R.id.checklistNextMonth).getItemAtPosition(1)).getFormat());
    }
}
