/*
 * Builds StatisticsActivity over publications saved through TestData and checks what its views
 * show. These are the followed counts by status, a combined bar and line chart of followed
 * releases per month, publisher pies for the previous, current and next month, and a table of
 * counts, totals and averages per month. Publications are placed by month offset from today, so
 * expected month names are computed with month() in the same language as the settings. settings()
 * writes the language and date format preferences and reloads Settings before the activity is
 * built. flip() presses the pie ViewFlipper arrows and runs the flip animation by hand, because
 * the arrows stay unclickable until it ends.
 */
package moe.obnezo.mangamemo.ui;

import static moe.obnezo.mangamemo.TestData.follow;
import static moe.obnezo.mangamemo.TestData.publicationJson;
import static moe.obnezo.mangamemo.TestData.savePublications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import unnamed.Publication;
import unnamed.PublicationStatus.FollowStatus;

/** The statistics screen: counts by status, followed by month and publisher, new releases. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Before
    @After
    public void reset() {
        // The RateManager singleton is cleared around each test, because MainActivity is started
        // in one of them.
        RatePromptTest.resetRateManager();
    }

    /**
     * Builds an extra JSON field that is passed to publicationJson as a price.
     */
    private static String price(String p) {
        return "\"price\":" + p;
    }

    private static void settings(String language, boolean japaneseDates) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("prefAppLanguage", language).putBoolean("prefUseJapaneseDateFormat", japaneseDates).commit();
        // Reloads the application's Settings so that it holds the new values before the activity
        // is built.
        MangaMemoApplication.getInstance().getSettings().load(prefs);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Children 0, 2, 4 and 6 of table row i: month, count, total, average. */
    private static String row(Activity a, int i) {
        // Joins the four read cells with '|', giving for example "March|3|16.50 €|5.50 €"; a row
        // of empty cells gives "|||".
        TableRow row = (TableRow) ((TableLayout) a.findViewById(R.id.statisticsCumulativePublicationsTable)).getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int c = 0; c <= 6; c += 2)
            s.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
        return s.toString();
    }

    /** Capitalised name of the month offset months from today, in the language given. */
    private static String month(int offset, Locale locale) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        String m = new SimpleDateFormat("MMMM", locale).format(c.getTime());
        // Only the first letter is upper-cased, because SimpleDateFormat gives Italian month names
        // in lower case, for example "marzo".
        return m.substring(0, 1).toUpperCase() + m.substring(1);
    }

    private static Map<String, Float> slices(Activity a, int pieId) {
        Map<String, Float> slices = new LinkedHashMap<>();
        // Only the first data set is read; if a label repeats, its later value replaces the
        // earlier one.
        for (PieEntry e : ((PieChart) a.findViewById(pieId)).getData().getDataSets().get(0).getEntries())
            slices.put(e.getLabel(), e.getY());
        return slices;
    }

    /**
     * Takes alternating label and value arguments and turns each number into a float, so
     * map("Alpha", 1) equals a slice whose value is 1.0f; map equality ignores order.
     */
    private static Map<String, Float> map(Object... labelsAndValues) {
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < labelsAndValues.length; i += 2)
            m.put((String) labelsAndValues[i], ((Number) labelsAndValues[i + 1]).floatValue());
        return m;
    }

    private static List<Float> ys(List<? extends Entry> entries) {
        List<Float> ys = new ArrayList<>();
        for (Entry e : entries)
            ys.add(e.getY());
        return ys;
    }

    /**
     * Clicks previous, next, next; after each click the arrows stay locked until the flip's
     * animation ends (run here as the frames would run it). Records child and arrows shown.
     */
    private static void flip(Activity a, int flipperId, int prevId, int nextId) {
        ViewFlipper flipper = a.findViewById(flipperId);
        View prev = a.findViewById(prevId), next = a.findViewById(nextId);
        StringBuilder states = new StringBuilder();
        // The first pass, with a null button, records the starting state without clicking
        // anything.
        for (View button : new View[] {null, prev, next, next}) {
            if (button != null) {
                assertTrue(button.isShown());
                button.performClick();
                // Straight after the click, both arrows must be locked while the flip animates.
                assertFalse(prev.isClickable() || next.isClickable());
                Animation in = flipper.getInAnimation();
                // Running the in-animation's first and last frames ends it, which unlocks the
                // arrows; the idle then runs anything that the end of the animation posted.
                in.getTransformation(0, new Transformation());
                in.getTransformation(in.getDuration(), new Transformation());
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(prev.isClickable() && next.isClickable());
            states.append(flipper.getDisplayedChild()).append(prev.getVisibility() == View.VISIBLE ? '<' : ' ')
                    .append(next.getVisibility() == View.VISIBLE ? '>' : ' ').append('|');
        }
        // Trace: the flipper starts on child 1 with both arrows. Previous shows child 0 with only
        // the next arrow, next goes back to 1, and next again shows child 2 with only the previous
        // arrow.
        assertEquals("1<>|0 >|1<>|2< |", states.toString());
    }

    @Test
    public void statisticsFromMenuShowFollowedAndNewReleasesOfThreeMonths() throws Exception {
        // Two on the month's last day, which a month window shifted by the time zone would miss.
        int lastDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // Month offsets -1, 0 and 1 put releases in the previous, current and next month. The
        // prices feed the line chart and the table totals.
        List<Publication> p = savePublications(RuntimeEnvironment.getApplication(),
                publicationJson(1, 100, "Series A", "Alpha", -1, 10, price("5.0")),
                publicationJson(2, 100, "Series A", "Alpha", 0, 10, price("5.0")),
                publicationJson(3, 100, "Series A", "Alpha", 1, 10, price("6.0")),
                publicationJson(4, 200, "Book B", "Beta", 0, lastDay, price("7.5")),
                publicationJson(5, 300, "Book C", "Gamma", 1, 0, price("6.0")),
                publicationJson(6, 400, "Book D", "Delta", 0, lastDay, price("4.0")));
        // Following the first issue as a series covers all three Series A issues, Book B is
        // followed as a single release, Book C is waiting, and Book D is not followed.
        follow(RuntimeEnvironment.getApplication(), p.get(0), FollowStatus.SERIES);
        follow(RuntimeEnvironment.getApplication(), p.get(3), FollowStatus.SINGLE_RELEASE);
        follow(RuntimeEnvironment.getApplication(), p.get(4), FollowStatus.WAITING);

        MainActivity main = PurchaseTest.start();
        shadowOf(main).clickMenuItem(R.id.main_menu_action_statistics);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), started.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(StatisticsActivity.class, started).setup().get();

        assertEquals("Waiting: 1", text(a, R.id.statisticsDetailsFollowedPublicationsWaiting));
        assertEquals("Single releases: 1", text(a, R.id.statisticsDetailsFollowedPublicationsSingleReleases));
        assertEquals("Series: 1", text(a, R.id.statisticsDetailsFollowedPublicationsSeries));
        assertEquals("Total: 3", text(a, R.id.statisticsDetailsFollowedTotal));

        // Followed by month: the series' three issues, the single release and the waiting one.
        CombinedData followed = ((CombinedChart) a.findViewById(R.id.combinedChartFollowedPublicationsDistributionByMonth)).getData();
        // Bars count the followed releases: previous month has issue 1 only, current has issue 2
        // and Book B, next has issue 3 and Book C. The line sums their prices: 5.0, then 5.0 + 7.5
        // = 12.5, then 6.0 + 6.0 = 12.
        assertEquals(Arrays.asList(1f, 2f, 2f), ys(followed.getBarData().getDataSets().get(0).getEntries()));
        assertEquals(Arrays.asList(5f, 12.5f, 12f), ys(followed.getLineData().getDataSets().get(0).getEntries()));
        // Line values are shown with two decimals and a euro sign.
        assertEquals("12.50 €", followed.getLineData().getDataSets().get(0).formatValue(12.5f, null));
        CombinedChart chart = a.findViewById(R.id.combinedChartFollowedPublicationsDistributionByMonth);
        // X index 2 is the next month, and the left axis labels are whole numbers.
        assertEquals(month(1, Locale.ENGLISH), chart.getXAxis().getFormattedLabel(2));
        assertEquals("2", chart.getAxisLeft().getFormattedLabel(2f));

        assertEquals(map("Alpha", 1), slices(a, R.id.pieChartFollowedPublicationsDistributionByPublisherPreviousMonth));
        // Only the labels are compared for the current month's followed pie.
        assertEquals(map("Alpha", 1, "Beta", 1).keySet(), slices(a, R.id.pieChartFollowedPublicationsDistributionByPublisherCurrentMonth).keySet());
        // The all-publications pie for the current month counts Alpha, Beta and Delta, whether
        // followed or not.
        assertEquals(3, slices(a, R.id.pieChartPublicationsDistributionByPublisherCurrentMonth).size());
        assertTrue(((PieChart) a.findViewById(R.id.pieChartPublicationsDistributionByPublisherNextMonth)).getCenterText()
                .startsWith(month(1, Locale.ENGLISH)));

        // The table covers every publication, followed or not. Previous month: 1 release at 5.00.
        // Current month: 5.0 + 7.5 + 4.0 = 16.50 over 3 releases gives 5.50. Next month: 6.0 + 6.0
        // = 12.00 over 2 gives 6.00.
        assertEquals(month(-1, Locale.ENGLISH) + "|1|5.00 €|5.00 €", row(a, 1));
        assertEquals(month(0, Locale.ENGLISH) + "|3|16.50 €|5.50 €", row(a, 2));
        assertEquals(month(1, Locale.ENGLISH) + "|2|12.00 €|6.00 €", row(a, 3));

        flip(a, R.id.viewFlipperFollowedPublicationsDistributionByPublisher,
                R.id.imageButtonFollowedPublicationsDistributionByPublisherPreviousMonth,
                R.id.imageButtonFollowedPublicationsDistributionByPublisherNextMonth);
        flip(a, R.id.viewFlipperPublicationsDistributionByPublisher,
                R.id.imageButtonPublicationsDistributionByPublisherPreviousMonth,
                R.id.imageButtonPublicationsDistributionByPublisherNextMonth);
    }

    @Test
    public void publishersUnderFourPercentJoinTheOtherSlice() throws Exception {
        // 75 publications all in the current month: 69 Alpha, 3 Beta, 2 Gamma and 1 Delta, where
        // 4% of 75 is exactly 3.
        String[] json = new String[75];
        for (int i = 0; i < json.length; i++)
            json[i] = publicationJson(i + 1, i + 1, "T" + i, i < 69 ? "Alpha" : i < 72 ? "Beta" : i < 74 ? "Gamma" : "Delta", 0, 1);
        savePublications(RuntimeEnvironment.getApplication(), json);
        Activity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // Beta is exactly 4% and keeps its slice; Gamma (2) and Delta (1) are joined, largest first.
        assertEquals(map("Alpha", 69, "Beta", 3, String.format(a.getString(R.string.statistics_publications_other), "Gamma, Delta"), 3),
                slices(a, R.id.pieChartPublicationsDistributionByPublisherCurrentMonth));
    }

    @Test
    public void averageCountsUnpricedReleasesAndMonthsFollowTheLanguage() throws Exception {
        // Italian language without the Japanese date format, so month names come from
        // SimpleDateFormat in Italian.
        settings("it", false);
        savePublications(RuntimeEnvironment.getApplication(),
                publicationJson(1, 1, "A", "Alpha", 0, 1, price("4.0")),
                publicationJson(2, 2, "B", "Alpha", 0, 2, price("6.0")),
                publicationJson(3, 3, "C", "Alpha", 0, 3),
                publicationJson(4, 4, "D", "Alpha", 1, 0));
        Activity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // Current month: 4.0 + 6.0 = 10.00 over 3 releases, the unpriced one included, gives 3.33.
        // The next month's only release has no price, giving 0.00 for both total and average.
        assertEquals(month(0, Locale.ITALIAN) + "|3|10.00 €|3.33 €", row(a, 1));
        assertEquals(month(1, Locale.ITALIAN) + "|1|0.00 €|0.00 €", row(a, 2));
    }

    @Test
    public void nothingFollowedHidesFollowedSectionsAndEmptyMonthsShowNoData() throws Exception {
        // With the Japanese date format on, the month cell is written as year 年 month 月.
        settings("en", true);
        savePublications(RuntimeEnvironment.getApplication(), publicationJson(1, 1, "A", "Alpha", 0, 1, price("4.0")));
        Activity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        assertEquals("Total: 0", text(a, R.id.statisticsDetailsFollowedTotal));
        // Nothing is followed, so both followed sections are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.publicationsFollowedByMonth).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.followedPublicationsDistributionByPublisher).getVisibility());
        PieChart previous = a.findViewById(R.id.pieChartPublicationsDistributionByPublisherPreviousMonth);
        // The previous month has no publications, so its pie holds no data and shows the no-data
        // text.
        assertNull(previous.getData());
        assertEquals(a.getString(R.string.no_data_to_display), previous.getNoDataText());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月|1|4.00 €|4.00 €", row(a, 1));
        // The next month has no publications, and every cell of its row is empty.
        assertEquals("|||", row(a, 2));
    }
}
