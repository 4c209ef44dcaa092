/*
 * Checks the "about" dialog and the menu item that reports which service alarms are set. Both
 * tests start MainActivity through the shared helpers of PurchaseTest, and the rate-prompt state
 * is reset around every test so a prompt cannot interfere.
 */
package moe.obnezo.mangamemo.ui;

import static moe.obnezo.mangamemo.ui.PurchaseTest.click;
import static moe.obnezo.mangamemo.ui.PurchaseTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.services.NotificationPublicationsService;
import moe.obnezo.mangamemo.services.UpdateService;

/** Menu "about" and "test services". */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Runs both before and after each test, so rate-prompt state left by another test class cannot
     * leak in either.
     */
    @Before
    @After
    public void reset() {
        RatePromptTest.resetRateManager();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsNameVersionYearSiteAndEmail() {
        MainActivity activity = start();
        click(activity, R.id.main_menu_action_info);

        // The dialog is found through its fragment tag, so the checks read the views of the shown
        // fragment.
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("about");
        View root = about.getView();
        assertEquals(activity.getString(R.string.app_name), text(root, R.id.aboutDialogApplicationName));
        assertEquals(activity.getString(R.string.about_dialog_version) + " 1.0", text(root, R.id.aboutDialogApplicationVersion));
        // The expected year is taken from the clock, so the check does not go stale when the year
        // changes.
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR), text(root, R.id.aboutDialogCopyright));
        assertEquals("http://www.developer.example", text(root, R.id.aboutDialogSite));
        assertEquals("info@developer.example", text(root, R.id.aboutDialogEmail));
        assertTrue(about.getDialog().isShowing());
    }

    @Test
    public void testServicesToastsBothAlarms() {
        MainActivity activity = start();
        click(activity, R.id.main_menu_action_test_services);

        // A fresh start has the daily notification alarm set but no update scheduled.
        assertEquals("UpdateService => false\nNotificationPublicationsService => true", ShadowToast.getTextOfLatestToast());
        // Scheduling the update and cancelling the notification alarm flips both answers, which
        // shows the toast reads the live alarm state each time.
        UpdateService.scheduleUpdates(activity, System.currentTimeMillis() + 60000);
        NotificationPublicationsService.cancelDailyAlarm(activity);
        click(activity, R.id.main_menu_action_test_services);
        assertEquals("UpdateService => true\nNotificationPublicationsService => false", ShadowToast.getTextOfLatestToast());
    }
}
