/*
 * Shows upcoming publications in three lists (the month before, the current month and the month
 * after) and switches between them with arrow buttons or horizontal swipes. Long-pressing rows
 * that are not yet followed selects them, and an action mode then saves them as followed.
 * onActivityCreated either restores the month, the per-slot lists, the selections and the filter
 * from saved state, or loads from PublicationDatabase. bindPublications then splits the
 * publications into slots and builds one PublicationAdapter per ListView. publicationsByMonth
 * keeps the unfiltered lists while each adapter filters its own copy, so selection keys are
 * unfiltered indexes and filtered positions are mapped back with indexOf.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.services.UpdateService;
import moe.obnezo.mangamemo.ui.MainActivity;
import moe.obnezo.mangamemo.ui.PublicationDetailsActivity;

import unnamed.PublicationStatus.FollowStatus;
import unnamed.PublicationStatus.MonthSlot;

public class ChecklistFragment extends Fragment {

    /**
     * Filter string built from the enum constant names, as text of the form "[A, B, C]". When
     * dataFilter equals it, ignoring case, the adapters show only followed rows instead of
     * matching titles.
     */
    private static final String FOLLOWED_FILTER_TAG = Arrays.toString(FollowStatus.values());

    /**
     * The month the user is viewing. It stays null until onActivityCreated sets it, and buttons,
     * swipes and scrolling move it with add(Calendar.MONTH, ...).
     */
    private PublicationDate selectedMonth = null;
    /**
     * One ListView per slot, filled once in onActivityCreated; every other method looks the lists
     * up here.
     */
    private HashMap<MonthSlot, ListView> listViews = null;
    /**
     * Unfiltered publications per slot. It stays null until data is bound or restored, and several
     * public methods return early or skip work while it is null.
     */
    private HashMap<MonthSlot, ArrayList<Publication>> publicationsByMonth = null;
    /**
     * Checked rows per slot, keyed by index into the matching publicationsByMonth list. Only true
     * entries are stored, so size() counts the selections.
     */
    private HashMap<MonthSlot, SparseBooleanArray> selectedPositions = null;
    private ViewFlipper monthFlipper = null;
    /**
     * Started when the first row is selected and finished when the count drops back to zero.
     */
    private ActionMode actionMode = null;
    private TabNavigationListener tabListener = null;
    /**
     * Null means no filter. Otherwise it holds either FOLLOWED_FILTER_TAG or title text that
     * PublicationFilter matches ignoring case.
     */
    private String dataFilter = null;

    // Container Activity must implement this interface
    public interface TabNavigationListener {
        public void setTabNavigationDisabled(boolean disabled);
    }

    /**
     * Fails at once if the host activity can't receive tab-navigation toggles, which the action
     * mode needs. The cast failure is rethrown with the activity's text added.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            tabListener = (TabNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " deve implementare TabNavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_checklist, container, false);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Swipes are enabled on the root view, so onDown returns true and the detector keeps
            // receiving the rest of the gesture until it can detect a fling.
            private GestureDetector detector = new GestureDetector(getActivity(), new SwipeGestureListener(false));

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        return rootView;
    }

    /**
     * Sets up the three lists, then either restores state or loads from the database, then
     * installs the touch, click and long-click listeners, and finally syncs the month header
     * through refreshMonthView. The arrow and fab buttons belong to the activity layout, so they
     * are looked up through getActivity() rather than getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ListViews
        listViews = new HashMap<MonthSlot, ListView>();
        listViews.put(MonthSlot.PREVIOUS, (ListView) getView().findViewById(R.id.checklistPreviousMonth));
        listViews.put(MonthSlot.CURRENT, (ListView) getView().findViewById(R.id.checklistCurrentMonth));
        listViews.put(MonthSlot.NEXT, (ListView) getView().findViewById(R.id.checklistNextMonth));
        // Each list shows its own placeholder while its adapter is empty or not yet set.
        listViews.get(MonthSlot.PREVIOUS).setEmptyView(getView().findViewById(R.id.noDataToShowPreviousMonth));
        listViews.get(MonthSlot.CURRENT).setEmptyView(getView().findViewById(R.id.noDataToShowCurrentMonth));
        listViews.get(MonthSlot.NEXT).setEmptyView(getView().findViewById(R.id.noDataToShowNextMonth));

        monthFlipper = (ViewFlipper) getView().findViewById(R.id.checklistViewFlipper);

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            selectedMonth = savedInstanceState.getParcelable("mMonthSelected");

            ArrayList<Publication> pubPrevious = savedInstanceState.getParcelableArrayList("mPublications.Month.PREVIOUS");
            ArrayList<Publication> pubCurrent = savedInstanceState.getParcelableArrayList("mPublications.Month.CURRENT");
            ArrayList<Publication> pubNext = savedInstanceState.getParcelableArrayList("mPublications.Month.NEXT");
            // The map is rebuilt only if at least one list was saved. Otherwise
            // publicationsByMonth stays null and no adapters are set below.
            if (pubPrevious != null || pubCurrent != null || pubNext != null) {
                publicationsByMonth = new HashMap<MonthSlot, ArrayList<Publication>>();
                publicationsByMonth.put(MonthSlot.PREVIOUS, pubPrevious);
                publicationsByMonth.put(MonthSlot.CURRENT, pubCurrent);
                publicationsByMonth.put(MonthSlot.NEXT, pubNext);
            }

            // The flipper is set straight to the selected slot, without animation, so the later
            // refreshMonthView call finds the right child already shown and does not flip.
            switch (getSelectedSlot()) {
                case PREVIOUS:
                    monthFlipper.setDisplayedChild(MonthSlot.PREVIOUS.getIndex());
                    break;
                case CURRENT:
                    monthFlipper.setDisplayedChild(MonthSlot.CURRENT.getIndex());
                    break;
                case NEXT:
                    monthFlipper.setDisplayedChild(MonthSlot.NEXT.getIndex());
                    break;
            }

            // Missing selection entries become empty arrays, so getSelectedCount and the adapters
            // can always read all three slots.
            selectedPositions = new HashMap<MonthSlot, SparseBooleanArray>();
            SparseBooleanArray previous = savedInstanceState.getParcelable("mSelectedPublications.Month.PREVIOUS");
            selectedPositions.put(MonthSlot.PREVIOUS, previous == null ? new SparseBooleanArray() : previous);
            SparseBooleanArray current = savedInstanceState.getParcelable("mSelectedPublications.Month.CURRENT");
            selectedPositions.put(MonthSlot.CURRENT, current == null ? new SparseBooleanArray() : current);
            SparseBooleanArray next = savedInstanceState.getParcelable("mSelectedPublications.Month.NEXT");
            selectedPositions.put(MonthSlot.NEXT, next == null ? new SparseBooleanArray() : next);

            // A selection that survived recreation needs its action mode restarted, with a title
            // showing the total count across all slots.
            if (getSelectedCount() != 0) {
                actionMode = getActivity().startActionMode(new ActionModeCallback());
                actionMode.setTitle(getResources().getQuantityString(R.plurals.action_mode_checklist_selected, getSelectedCount(), getSelectedCount()));
            }

            // The fab reflects a restored filter: the followed filter gets the hide icon, and any
            // other filter text hides the button.
            if (savedInstanceState.getString("mDataFilter") != null) {
                dataFilter = savedInstanceState.getString("mDataFilter");

                FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_show_followed);
                if (FOLLOWED_FILTER_TAG.equalsIgnoreCase(dataFilter)) {
                    // Load icon to show if filter is followed
                    fab.setIcon(R.drawable.ic_menu_hide_followed);
                } else {
                    // Hide fab button
                    fab.setVisibility(View.GONE);
                }
            }

            // Adapters get clones, so their filtering clear and add calls never change
            // publicationsByMonth. Each constructor reapplies the dataFilter restored above.
            if (publicationsByMonth != null) {
                listViews.get(MonthSlot.PREVIOUS).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.PREVIOUS).clone(), selectedPositions.get(MonthSlot.PREVIOUS)));
                listViews.get(MonthSlot.CURRENT).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.CURRENT).clone(), selectedPositions.get(MonthSlot.CURRENT)));
                listViews.get(MonthSlot.NEXT).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.NEXT).clone(), selectedPositions.get(MonthSlot.NEXT)));
            }
        } else {
            // A fresh start always opens on the current month.
            monthFlipper.setDisplayedChild(MonthSlot.CURRENT.getIndex());
            selectedMonth = PublicationDate.currentMonth();

            // Load publication from database
            PublicationDatabase db = PublicationDatabase.openReadable(getActivity());
            List<Publication> upcomingPubs = db.getUpcomingPublications();
            db.close();
            // If data are present show views otherwise start update service
            if (upcomingPubs.size() != 0) {
                bindPublications(upcomingPubs);
            } else {
                Intent serviceIntent = new Intent(getActivity(), UpdateService.class);
                serviceIntent.putExtra("CALL_SERVICE_FROM_GUI", true);
                getActivity().startService(serviceIntent);
            }
        }

        // ListViews item listener
        View.OnTouchListener listViewSwipeListener = new View.OnTouchListener() {
            // Swipe detection on the lists, scrolling stays with the list
            private GestureDetector detector = new GestureDetector(getActivity(), new SwipeGestureListener(true));

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This detector has swipes disabled, so onDown returns false and the list keeps
                // scrolling; only a fling that changes month returns true.
                if (detector.onTouchEvent(event)) {
                    // Once a swipe is detected, send a cancel event to the list
                    // so that it doesn't use the gesture in any way.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // ACTION_CANCEL makes the list drop its pending press or scroll, so a swipe
                    // doesn't also click or long-click a row.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancelEvent);
                    return true;
                }
                return false;
            }
        };
        listViews.get(MonthSlot.PREVIOUS).setOnTouchListener(listViewSwipeListener);
        listViews.get(MonthSlot.CURRENT).setOnTouchListener(listViewSwipeListener);
        listViews.get(MonthSlot.NEXT).setOnTouchListener(listViewSwipeListener);

        AdapterView.OnItemClickListener listviewClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), PublicationDetailsActivity.class);
                // getItem reads from the adapter, so a position in a filtered list still maps to
                // the row shown. Only the publication id is passed on.
                i.putExtra("PUBLICATION_REFERENCE", ((Publication) parent.getAdapter().getItem(position)).getId());
                startActivity(i);
            }
        };
        listViews.get(MonthSlot.PREVIOUS).setOnItemClickListener(listviewClickListener);
        listViews.get(MonthSlot.CURRENT).setOnItemClickListener(listviewClickListener);
        listViews.get(MonthSlot.NEXT).setOnItemClickListener(listviewClickListener);

        AdapterView.OnItemLongClickListener listviewLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // This array is the same object stored in selectedPositions for the slot, so
                // changes made here are seen by getSelectedCount and by the action mode.
                SparseBooleanArray checkedPositions = ((PublicationAdapter) parent.getAdapter()).getSelectedPositions();

                // Check if is a followed publications
                if (((PublicationAdapter) parent.getAdapter()).getItem(position).getFormat() != null) {
                    return true;
                }

                if (!MangaMemoApplication.getInstance().getSettings().isPlusApp()) {
                    // Display message dialog
                    if (Math.random() < 0.15) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(android.R.string.dialog_alert_title))
                                .setMessage(getString(R.string.purchase_full_version_dialog_message))
                                .setIcon(R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    }
                }

                // Get real index if a filter is enabled
                if (dataFilter != null) {
                    // Filtered adapter positions differ from unfiltered ones, so indexOf in the
                    // selected slot's full list gives the key that selectedPositions uses. For
                    // example, if a title filter shows only the third of five rows, adapter
                    // position 0 becomes key 2.
                    Publication itemSelected = (Publication) parent.getAdapter().getItem(position);
                    position = publicationsByMonth.get(getSelectedSlot()).indexOf(itemSelected);
                }

                // Deselecting deletes the key rather than storing false, which keeps size() equal
                // to the count. Reaching zero ends the action mode, and its destroy callback
                // clears everything.
                if (checkedPositions.get(position)) {
                    checkedPositions.delete(position);
                    if (getSelectedCount() == 0) {
                        actionMode.finish();
                    }
                } else {
                    checkedPositions.put(position, true);
                    // Only the first selection starts an action mode; later selections reuse it.
                    if (getSelectedCount() == 1) {
                        actionMode = getActivity().startActionMode(new ActionModeCallback());
                    }
                }

                ((PublicationAdapter) parent.getAdapter()).notifyDataSetChanged();
                // The title uses the plural resource with the total from all three slots; for
                // example, 2 selected in the current slot plus 1 in the next gives 3.
                actionMode.setTitle(getResources().getQuantityString(R.plurals.action_mode_checklist_selected, getSelectedCount(), getSelectedCount()));
                return true;
            }
        };
        listViews.get(MonthSlot.PREVIOUS).setOnItemLongClickListener(listviewLongClickListener);
        listViews.get(MonthSlot.CURRENT).setOnItemLongClickListener(listviewLongClickListener);
        listViews.get(MonthSlot.NEXT).setOnItemLongClickListener(listviewLongClickListener);

        // Sets the label, the arrows and the displayed child for the month chosen above.
        refreshMonthView();

        // buttons listener
        ((ImageButton) getActivity().findViewById(R.id.previousMonth)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no bound check here, because refreshMonthView hides this arrow once the
                // previous slot is shown.
                selectedMonth.add(Calendar.MONTH, -1);
                refreshMonthView();
            }
        });
        ((ImageButton) getActivity().findViewById(R.id.nextMonth)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth.add(Calendar.MONTH, 1);
                refreshMonthView();
            }
        });

        ((FloatingActionButton) getActivity().findViewById(R.id.fab_show_followed)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fab toggles between the followed filter and no filter, and the toast appears
                // only when the filter is turned on.
                boolean isSetEnabled = FOLLOWED_FILTER_TAG.equalsIgnoreCase(dataFilter);
                if (!isSetEnabled) {
                    Toast.makeText(getActivity(), getString(R.string.show_only_followed_enable), Toast.LENGTH_SHORT).show();
                }
                applyFollowedFilter(!isSetEnabled, false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lists are saved unfiltered and the filter string separately, so onActivityCreated
        // can rebuild the adapters and reapply the filter.
        outState.putParcelable("mMonthSelected", selectedMonth);
        if (publicationsByMonth != null) {
            outState.putParcelableArrayList("mPublications.Month.PREVIOUS", publicationsByMonth.get(MonthSlot.PREVIOUS));
            outState.putParcelableArrayList("mPublications.Month.CURRENT", publicationsByMonth.get(MonthSlot.CURRENT));
            outState.putParcelableArrayList("mPublications.Month.NEXT", publicationsByMonth.get(MonthSlot.NEXT));
        }
        if (selectedPositions != null) {
            // Each slot's selection is wrapped in CheckedPositionArray before it goes into the
            // bundle.
            outState.putParcelable("mSelectedPublications.Month.PREVIOUS", new CheckedPositionArray(selectedPositions.get(MonthSlot.PREVIOUS)));
            outState.putParcelable("mSelectedPublications.Month.CURRENT", new CheckedPositionArray(selectedPositions.get(MonthSlot.CURRENT)));
            outState.putParcelable("mSelectedPublications.Month.NEXT", new CheckedPositionArray(selectedPositions.get(MonthSlot.NEXT)));
        }
        outState.putString("mDataFilter", dataFilter);
    }

    /**
     * Updates the month label and arrows, then flips to the slot that matches selectedMonth. The
     * arrow pointing past the edge slot is hidden. showPrevious moves one child and a forward flip
     * shows the selected slot's child, so the flipper children are ordered previous, current, next.
     */
    private void refreshMonthView() {
        // The flip flags and animations start at "no change" values and are then set by the branch
        // that matches the selected slot.
        boolean viewFlipperChange = false;
        boolean flipBackward = false;
        int inAnimation = 0, outAnimation = 0, visibilityPrevious = View.VISIBLE, visibilityNext = View.VISIBLE;

        ((TextView) getActivity().findViewById(R.id.currentMonth)).setText(selectedMonth.toString());

        ImageButton prevButton = (ImageButton) getActivity().findViewById(R.id.previousMonth);
        ImageButton nextButton = (ImageButton) getActivity().findViewById(R.id.nextMonth);
        PublicationDate currentMonth = PublicationDate.currentMonth();

        // Disable views to avoid flip issues during the animation
        prevButton.setClickable(false);
        nextButton.setClickable(false);

        // A month before the current one maps to the previous slot: its back arrow is hidden
        // (INVISIBLE keeps the layout) and the flip is always backward.
        if (selectedMonth.isBefore(currentMonth)) {
            visibilityPrevious = View.INVISIBLE;
            if (!(monthFlipper.getDisplayedChild() == MonthSlot.PREVIOUS.getIndex())) {
                viewFlipperChange = true;
            }
            inAnimation = R.anim.checklist_in_from_left;
            outAnimation = R.anim.checklist_out_to_right;
            flipBackward = true;
        } else if (selectedMonth.isAfter(currentMonth)) {
            // A month after the current one maps to the next slot: the forward arrow is hidden and
            // the flip goes forward.
            visibilityNext = View.INVISIBLE;
            if (!(monthFlipper.getDisplayedChild() == MonthSlot.NEXT.getIndex())) {
                viewFlipperChange = true;
            }
            inAnimation = R.anim.checklist_in_from_right;
            outAnimation = R.anim.checklist_out_to_left;
        } else {
            if (!(monthFlipper.getDisplayedChild() == MonthSlot.CURRENT.getIndex())) {
                viewFlipperChange = true;
            }
            // Returning to the current month: from the next slot showPrevious moves one child
            // back, and from the previous slot the flip goes forward with the right-to-left
            // animations.
            if (!(monthFlipper.getDisplayedChild() == MonthSlot.PREVIOUS.getIndex())) {
                inAnimation = R.anim.checklist_in_from_left;
                outAnimation = R.anim.checklist_out_to_right;
                flipBackward = true;
            } else {
                inAnimation = R.anim.checklist_in_from_right;
                outAnimation = R.anim.checklist_out_to_left;
            }
        }

        prevButton.setVisibility(visibilityPrevious);
        nextButton.setVisibility(visibilityNext);

        if (!viewFlipperChange) {
            // No flip needed, enable views right away
            prevButton.setClickable(true);
            nextButton.setClickable(true);
        } else {
            if (MangaMemoApplication.getInstance().getSettings().isAnimations()) {
                monthFlipper.setInAnimation(getActivity(), inAnimation);
                monthFlipper.setOutAnimation(getActivity(), outAnimation);
                // The end of the in animation re-enables both arrows; without this listener they
                // would stay unclickable after an animated flip.
                monthFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Enabled views after animation completed
                        prevButton.setClickable(true);
                        nextButton.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                // Animations are not enabled: enable views and remove animations
                monthFlipper.setInAnimation(null);
                monthFlipper.setOutAnimation(null);
                prevButton.setClickable(true);
                nextButton.setClickable(true);
            }
            // showPrevious moves exactly one child back. Every backward month change in this class
            // steps by one month, so it lands on the adjacent slot. Forward changes jump directly
            // to the selected slot's index.
            if (flipBackward) {
                monthFlipper.showPrevious();
            } else {
                monthFlipper.setDisplayedChild(getSelectedSlot().getIndex());
            }
        }
    }

    /**
     * Compares selectedMonth with today's month: earlier gives PREVIOUS, later gives NEXT and
     * equal gives CURRENT, however many months apart they are.
     */
    private MonthSlot getSelectedSlot() {
        PublicationDate currentMonth = PublicationDate.currentMonth();
        return selectedMonth.isBefore(currentMonth) ? MonthSlot.PREVIOUS : selectedMonth.isAfter(currentMonth) ? MonthSlot.NEXT : MonthSlot.CURRENT;
    }

    /**
     * Needs selectedPositions to be set. Because unchecking deletes keys, summing the sizes counts
     * the checked rows.
     */
    private int getSelectedCount() {
        int count = 0;
        count += selectedPositions.get(MonthSlot.PREVIOUS).size();
        count += selectedPositions.get(MonthSlot.CURRENT).size();
        count += selectedPositions.get(MonthSlot.NEXT).size();
        return count;
    }

    /**
     * Rebinding also resets every selection to empty.
     */
    public void reloadPublications() {
        // Load publication from database
        PublicationDatabase db = PublicationDatabase.openReadable(getActivity());
        List<Publication> upcomingPubs = db.getUpcomingPublications();
        db.close();
        bindPublications(upcomingPubs);
    }

    /**
     * Filter.filter filters off the UI thread and publishes the result later. Before data is
     * bound, only the field is stored, and new adapters apply it in their constructor.
     */
    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
        if (publicationsByMonth != null) {
            ((PublicationAdapter) listViews.get(MonthSlot.PREVIOUS).getAdapter()).getFilter().filter(this.dataFilter);
            ((PublicationAdapter) listViews.get(MonthSlot.CURRENT).getAdapter()).getFilter().filter(this.dataFilter);
            ((PublicationAdapter) listViews.get(MonthSlot.NEXT).getAdapter()).getFilter().filter(this.dataFilter);
        }
    }

    /**
     * active sets the followed filter, while turning it off clears only the followed filter and
     * leaves a title filter alone. For example, with dataFilter "abc" and active false,
     * enabledDataFilter stays "abc" and nothing is refiltered. noButton hides the fab and disables
     * tab navigation.
     */
    public void applyFollowedFilter(boolean active, boolean noButton) {
        String enabledDataFilter = dataFilter;
        if (active) {
            enabledDataFilter = FOLLOWED_FILTER_TAG;
        } else {
            if (FOLLOWED_FILTER_TAG.equalsIgnoreCase(dataFilter)) {
                enabledDataFilter = null;
            }
        }
        if (publicationsByMonth != null) {
            // Apply filter if different from the previous
            if ((enabledDataFilter != null) ? !enabledDataFilter.equals(dataFilter) : dataFilter != null) {
                dataFilter = enabledDataFilter;
                ((PublicationAdapter) listViews.get(MonthSlot.PREVIOUS).getAdapter()).getFilter().filter(dataFilter);
                ((PublicationAdapter) listViews.get(MonthSlot.CURRENT).getAdapter()).getFilter().filter(dataFilter);
                ((PublicationAdapter) listViews.get(MonthSlot.NEXT).getAdapter()).getFilter().filter(dataFilter);
            }

            // The fab and tab navigation are updated only once data is bound, because this code
            // sits inside the null check.
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_show_followed);
            fab.setIcon(active ? R.drawable.ic_menu_hide_followed : R.drawable.ic_menu_show_followed);

            //Hide button if required
            fab.setVisibility(noButton ? View.GONE : View.VISIBLE);

            // Disable/Enable tab's navigation view
            ((MainActivity) getActivity()).setTabNavigationDisabled(noButton);
        }
    }

    /**
     * Scrolls the current list to the first publication not before today and shows the current
     * slot. If every current-month item is in the past, it shows the top of the next month
     * instead. Returns early when nothing is bound or the current month is empty.
     */
    public void scrollToCurrentMonthItem() {
        if (publicationsByMonth == null || publicationsByMonth.get(MonthSlot.CURRENT).size() == 0) {
            return;
        }

        // Counts the past items and uses that count as the position to select. For example, 5
        // items with 3 before today select position 3, which is the first upcoming row when the
        // list is in date order.
        Calendar today = Calendar.getInstance();
        int itemsSkipped = 0;
        for (Publication pub : publicationsByMonth.get(MonthSlot.CURRENT)) {
            itemsSkipped += (pub.getPublicationDate().isBeforeDate(today)) ? 1 : 0;
        }

        if (itemsSkipped < publicationsByMonth.get(MonthSlot.CURRENT).size()) {
            listViews.get(MonthSlot.CURRENT).setSelection(itemsSkipped);
            // From either neighbour, selectedMonth steps one month toward the current month before
            // the refresh.
            if (getSelectedSlot() == MonthSlot.PREVIOUS) {
                selectedMonth.add(Calendar.MONTH, 1);
                refreshMonthView();
            } else if (getSelectedSlot() == MonthSlot.NEXT) {
                selectedMonth.add(Calendar.MONTH, -1);
                refreshMonthView();
            }
        } else {
            // All publications of the current month are before today: move to the next month
            if (listViews.get(MonthSlot.NEXT) != null) {
                listViews.get(MonthSlot.NEXT).setSelection(0);
            }
            // From the previous slot, adding 2 months jumps to the next slot, and refreshMonthView
            // then flips forward directly to it with setDisplayedChild.
            if (getSelectedSlot() == MonthSlot.PREVIOUS) {
                selectedMonth.add(Calendar.MONTH, 2);
                refreshMonthView();
            } else if (getSelectedSlot() == MonthSlot.CURRENT) {
                selectedMonth.add(Calendar.MONTH, 1);
                refreshMonthView();
            }
        }
    }

    /**
     * Splits the publications into three slots by calendar month relative to today, replaces all
     * selections with empty arrays, and installs new adapters on cloned lists. Each new adapter
     * applies the current dataFilter.
     */
    private void bindPublications(List<Publication> publications) {
        publicationsByMonth = new HashMap<MonthSlot, ArrayList<Publication>>();
        publicationsByMonth.put(MonthSlot.PREVIOUS, new ArrayList<Publication>());
        publicationsByMonth.put(MonthSlot.CURRENT, new ArrayList<Publication>());
        publicationsByMonth.put(MonthSlot.NEXT, new ArrayList<Publication>());
        selectedPositions = new HashMap<MonthSlot, SparseBooleanArray>();
        selectedPositions.put(MonthSlot.PREVIOUS, new SparseBooleanArray());
        selectedPositions.put(MonthSlot.CURRENT, new SparseBooleanArray());
        selectedPositions.put(MonthSlot.NEXT, new SparseBooleanArray());

        // Both dates are rebuilt from year-month text, so each parses to the first day of its
        // month and the comparison ignores day and time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        Date currentMonth = null;
        try {
            Calendar today = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so adding 1 is needed for the "MM" pattern; for
            // example, month index 2 is written as 3.
            currentMonth = dateFormat.parse(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1));
        } catch (ParseException e) {
            // Never here
        }

        Date monthFound = null;
        for (Publication pub : publications) {
            Calendar pubDate = pub.getPublicationDate();

            try {
                monthFound = dateFormat.parse(pubDate.get(Calendar.YEAR) + "-" + (pubDate.get(Calendar.MONTH) + 1));
            } catch (ParseException e) {
                // Never here
            }
            // Months are compared by their first days: equal months go to CURRENT, any earlier
            // month, however far back, goes to PREVIOUS, and any later month goes to NEXT.
            if (monthFound.before(currentMonth)) {
                publicationsByMonth.get(MonthSlot.PREVIOUS).add(pub);
            } else if (monthFound.after(currentMonth)) {
                publicationsByMonth.get(MonthSlot.NEXT).add(pub);
            } else {
                publicationsByMonth.get(MonthSlot.CURRENT).add(pub);
            }
        }

        // Set the new adapters, keeping the scroll position of each list when possible
        int previousIndex = listViews.get(MonthSlot.PREVIOUS).getFirstVisiblePosition();
        // The first visible position is read before the adapter is replaced and restored only if
        // the new list is long enough; for example, position 7 is dropped when the slot now holds
        // 5 items.
        listViews.get(MonthSlot.PREVIOUS).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.PREVIOUS).clone(), selectedPositions.get(MonthSlot.PREVIOUS)));
        if (previousIndex < publicationsByMonth.get(MonthSlot.PREVIOUS).size()) {
            listViews.get(MonthSlot.PREVIOUS).setSelection(previousIndex);
        }
        int currentIndex = listViews.get(MonthSlot.CURRENT).getFirstVisiblePosition();
        listViews.get(MonthSlot.CURRENT).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.CURRENT).clone(), selectedPositions.get(MonthSlot.CURRENT)));
        if (currentIndex < publicationsByMonth.get(MonthSlot.CURRENT).size()) {
            listViews.get(MonthSlot.CURRENT).setSelection(currentIndex);
        }
        int nextIndex = listViews.get(MonthSlot.NEXT).getFirstVisiblePosition();
        listViews.get(MonthSlot.NEXT).setAdapter(new PublicationAdapter(getActivity(), R.layout.row_publication, (List<Publication>) publicationsByMonth.get(MonthSlot.NEXT).clone(), selectedPositions.get(MonthSlot.NEXT)));
        if (nextIndex < publicationsByMonth.get(MonthSlot.NEXT).size()) {
            listViews.get(MonthSlot.NEXT).setSelection(nextIndex);
        }

        // Activate filter
        listViews.get(MonthSlot.PREVIOUS).setTextFilterEnabled(true);
        listViews.get(MonthSlot.CURRENT).setTextFilterEnabled(true);
        listViews.get(MonthSlot.NEXT).setTextFilterEnabled(true);

    }

    /**
     * Redraws the rows from current data without rebuilding them. It needs adapters on all three
     * lists, so it must not run before publications are bound.
     */
    public void refreshAdapters() {
        ((PublicationAdapter) listViews.get(MonthSlot.PREVIOUS).getAdapter()).notifyDataSetChanged();
        ((PublicationAdapter) listViews.get(MonthSlot.CURRENT).getAdapter()).notifyDataSetChanged();
        ((PublicationAdapter) listViews.get(MonthSlot.NEXT).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Turns horizontal flings into month steps. swipeDisabled only changes onDown, which decides
     * whether the detector claims the whole gesture.
     */
    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean swipeDisabled = false;

        private SwipeGestureListener(boolean swipeDisabled) {
            this.swipeDisabled = swipeDisabled;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false for the lists lets them handle the down event and scroll, while the
            // root view returns true so it receives the whole gesture.
            return !this.swipeDisabled;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = true;
            // Flings that move more than 250 pixels vertically count as scrolls and are ignored.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                // A leftward fling over 120 px wide and faster than 200 px/s advances one month
                // unless the next slot is already shown. For example, a move from x 500 to x 300
                // is 200 px, which is enough.
                if (getSelectedSlot() != MonthSlot.NEXT) {
                    selectedMonth.add(Calendar.MONTH, 1);
                    refreshMonthView();
                }
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                // A rightward fling goes back one month unless the previous slot is already shown.
                if (getSelectedSlot() != MonthSlot.PREVIOUS) {
                    selectedMonth.add(Calendar.MONTH, -1);
                    refreshMonthView();
                }
            } else {
                // Any other fling falls through to the default handler's result.
                result = super.onFling(e1, e2, velocityX, velocityY);
            }

            return result;
        }
    }

    /**
     * Drives the selection action mode: it blocks tab navigation while active, maps the chosen
     * menu item to a FollowStatus, saves the selected rows as followed, and clears all selections
     * when it ends.
     */
    class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.checklist_menu, menu);
            // Tab navigation stays disabled until onDestroyActionMode turns it back on.
            tabListener.setTabNavigationDisabled(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Nothing to do for the root menu item
            if (item.getItemId() == R.id.checklist_root_menu) {
                return true;
            }

            boolean dateErrors = false;
            FollowStatus format;
            // Any item id other than the two named ones follows as SERIES.
            switch (item.getItemId()) {
                case R.id.checklist_menu_add_waiting:
                    format = FollowStatus.WAITING;
                    break;

                case R.id.checklist_menu_add_single_releases:
                    format = FollowStatus.SINGLE_RELEASE;
                    break;

                default:
                    format = FollowStatus.SERIES;
                    break;
            }

            // Pick followed item
            List<FollowedPublication> toBeFollowed = new ArrayList<FollowedPublication>();
            // Selection keys are indexes into the unfiltered slot lists, so they index
            // publicationsByMonth directly whatever filter is shown.
            SparseBooleanArray currentSelection = selectedPositions.get(MonthSlot.PREVIOUS);
            for (int size = currentSelection.size(), i = 0; i < size && !dateErrors; i++) {
                // Discard record of SINGLE_RELEASE to be added in the past
                if (format == FollowStatus.SINGLE_RELEASE) {
                    // A single release can't be followed in a past month. The first previous-month
                    // entry marks an error, and the loop condition then stops, so all of them are
                    // skipped.
                    dateErrors = true;
                    continue;
                }
                Publication pubSelected = publicationsByMonth.get(MonthSlot.PREVIOUS).get(currentSelection.keyAt(i));

                FollowedPublication followedPub = new FollowedPublication(pubSelected);
                followedPub.setStatus(format);
                toBeFollowed.add(followedPub);
            }
            currentSelection = selectedPositions.get(MonthSlot.CURRENT);
            for (int size = currentSelection.size(), i = 0; i < size; i++) {
                Publication pubSelected = publicationsByMonth.get(MonthSlot.CURRENT).get(currentSelection.keyAt(i));

                FollowedPublication followedPub = new FollowedPublication(pubSelected);
                followedPub.setStatus(format);
                // In the current month only single releases dated before today are rejected; other
                // formats and later dates are kept.
                if (format == FollowStatus.SINGLE_RELEASE && pubSelected.getPublicationDate().isBeforeDate(Calendar.getInstance())) {
                    dateErrors = true;
                    continue;
                }
                toBeFollowed.add(followedPub);
            }
            currentSelection = selectedPositions.get(MonthSlot.NEXT);
            // Next-month rows are always accepted, for any format.
            for (int size = currentSelection.size(), i = 0; i < size; i++) {
                Publication pubSelected = publicationsByMonth.get(MonthSlot.NEXT).get(currentSelection.keyAt(i));

                FollowedPublication followedPub = new FollowedPublication(pubSelected);
                followedPub.setStatus(format);
                toBeFollowed.add(followedPub);
            }

            // Display alert dialog for errors
            if (format == FollowStatus.SINGLE_RELEASE && dateErrors) {
                // One dialog covers all rejected rows, and the valid rows are still saved below.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(android.R.string.dialog_alert_title))
                        .setMessage(getString(R.string.invalid_before_today_selection_dialog_message))
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }

            // Nothing is written when every selected row was rejected.
            if (toBeFollowed.size() != 0) {
                // Save record to database
                PublicationDatabase db = PublicationDatabase.openWritable(getActivity());
                db.saveFollowedPublications(toBeFollowed);
                List<Publication> upcomingPubs = db.getUpcomingPublications();
                db.close();
                // Rebinding reloads the lists with the new follow state and replaces
                // selectedPositions with empty arrays.
                bindPublications(upcomingPubs);

                // Refresh followed
                FollowedPublicationsFragment tab = (FollowedPublicationsFragment) getFragmentManager().findFragmentByTag("followedTab");
                // The followed tab is refreshed only if the fragment manager finds it by tag.
                if (tab != null) {
                    tab.reloadFollowedPublications();
                }
            }
            // Finishing triggers onDestroyActionMode, which clears the selections and re-enables
            // the tabs.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The arrays are cleared in place, so the adapters sharing them see the change on the
            // redraw below.
            selectedPositions.get(MonthSlot.PREVIOUS).clear();
            selectedPositions.get(MonthSlot.CURRENT).clear();
            selectedPositions.get(MonthSlot.NEXT).clear();
            ((PublicationAdapter) listViews.get(MonthSlot.PREVIOUS).getAdapter()).notifyDataSetChanged();
            ((PublicationAdapter) listViews.get(MonthSlot.CURRENT).getAdapter()).notifyDataSetChanged();
            ((PublicationAdapter) listViews.get(MonthSlot.NEXT).getAdapter()).notifyDataSetChanged();
            tabListener.setTabNavigationDisabled(false);
        }
    }

    /**
     * Adapter for one slot. The list passed to super is the one shown and is rewritten by
     * filtering, while publications keeps the full copy that the filter reads from.
     */
    class PublicationAdapter extends ArrayAdapter<Publication> implements Filterable {

        /**
         * The same array object as the slot's entry in the fragment's selectedPositions; getView
         * reads it and the long-click listener writes it.
         */
        private SparseBooleanArray selectedPositions = null;
        private List<Publication> publications = new ArrayList<Publication>();
        private PublicationFilter cachedFilter;

        private PublicationAdapter(Context context, int rowResource, List<Publication> publications, SparseBooleanArray selectedPositions) {
            super(context, rowResource, publications);
            // A separate copy is needed because publishResults clears the super list, so the
            // unfiltered rows must be kept here.
            this.publications.addAll(publications);
            this.selectedPositions = selectedPositions;

            // applying current filter
            if (dataFilter != null) {
                // Filters synchronously in the constructor, so a new adapter shows filtered rows
                // at once instead of after a background pass.
                PublicationFilter thisFilter = (PublicationFilter) getFilter();
                thisFilter.publishResults(dataFilter, thisFilter.performFiltering(dataFilter));
            }
        }

        @Override
        public Filter getFilter() {
            // One filter is kept per adapter and created on first use.
            if (cachedFilter == null) {
                cachedFilter = new PublicationFilter();
            }
            return cachedFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PublicationViewHolder viewHolder;
            // Inflates the row and looks up its children once, caches them in a tag holder, and
            // reuses them when the row view is recycled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_publication, parent, false);
                viewHolder = new PublicationViewHolder();
                viewHolder.thumbnailProgress = (ProgressBar) convertView.findViewById(R.id.publicationThumbnailProgressBar);
                viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.publicationThumbnail);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.publicationTitle);
                viewHolder.sequenceView = (TextView) convertView.findViewById(R.id.publicationSequenceValue);
                viewHolder.editionView = (TextView) convertView.findViewById(R.id.publicationEdition);
                viewHolder.publisherView = (TextView) convertView.findViewById(R.id.publicationPublisher);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.publicationDate);
                viewHolder.followedIcon = (ImageView) convertView.findViewById(R.id.publicationFollowed);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PublicationViewHolder) convertView.getTag();
            }
            Publication publication = getItem(position);

            // Get real index if a filter is enabled
            if (dataFilter != null) {
                // Selection keys are unfiltered indexes, so the shown row is mapped back to its
                // index in the selected slot's full list before the selection is read.
                position = publicationsByMonth.get(getSelectedSlot()).indexOf(publication);
            }

            // Followed rows always use the followed background and never look selected.
            if (publication.getFormat() != null) {
                convertView.setBackgroundResource(R.drawable.row_publication_followed);
            } else if (selectedPositions.get(position)) {
                convertView.setBackgroundResource(R.drawable.row_publication_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.row_publication_base);
            }

            if (MangaMemoApplication.getInstance().getSettings().isImagesDownload() && publication.isImage()) {
                // The thumbnail file is named after the publication id, and while it doesn't exist
                // the progress bar is shown in its place.
                File thumbnail = new File(CoverStorage.getThumbnailDirectory() + "/" + publication.getId() + ".jpg");
                if (!thumbnail.exists()) {
                    viewHolder.thumbnailProgress.setVisibility(View.VISIBLE);
                    viewHolder.thumbnail.setVisibility(View.GONE);
                } else {
                    viewHolder.thumbnailProgress.setVisibility(View.GONE);
                    viewHolder.thumbnail.setImageURI(Uri.fromFile(thumbnail));
                    viewHolder.thumbnail.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.thumbnailProgress.setVisibility(View.GONE);
                viewHolder.thumbnail.setVisibility(View.GONE);
            }
            viewHolder.titleView.setText(publication.getTitle());
            viewHolder.sequenceView.setText(publication.getSequenceValue());
            // The edition text is set even when empty, but the view is hidden in that case.
            viewHolder.editionView.setVisibility(AppUtils.isNotEmpty(publication.getEdition()) ? View.VISIBLE : View.GONE);
            viewHolder.editionView.setText("(" + publication.getEdition() + ")");
            viewHolder.publisherView.setText(publication.getPublisher());
            viewHolder.dateView.setText(publication.getPublicationDate().toString());
            if (publication.getFormat() == null) {
                viewHolder.followedIcon.setVisibility(View.GONE);
            } else {
                // Picks an icon for each follow status and shows it for every non-null format.
                switch (publication.getFormat()) {
                    case SINGLE_RELEASE:
                        viewHolder.followedIcon.setImageResource(R.drawable.ic_menu_single_release);
                        break;

                    case SERIES:
                        viewHolder.followedIcon.setImageResource(R.drawable.ic_menu_series);
                        break;

                    case WAITING:
                        viewHolder.followedIcon.setImageResource(R.drawable.ic_menu_waiting);
                        break;
                }
                viewHolder.followedIcon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private SparseBooleanArray getSelectedPositions() {
            return selectedPositions;
        }

        /**
         * Caches one row's child views so getView can skip findViewById on recycled rows.
         */
        class PublicationViewHolder {
            private ProgressBar thumbnailProgress;
            private ImageView thumbnail;
            private TextView titleView;
            private TextView sequenceView;
            private TextView editionView;
            private TextView publisherView;
            private TextView dateView;
            private ImageView followedIcon;
        }

        class PublicationFilter extends Filter {

            /**
             * Builds a new list from the full copy: null keeps every row, the followed tag keeps
             * rows that have a format, and any other text keeps titles that contain it, ignoring
             * case.
             */
            @Override
            protected FilterResults performFiltering(CharSequence filterText) {
                FilterResults results = new FilterResults();
                List<Publication> filteredPublications = new ArrayList<Publication>();
                if (filterText != null) {
                    if (filterText.toString().equalsIgnoreCase(FOLLOWED_FILTER_TAG)) {
                        for (Publication pub : PublicationAdapter.this.publications) {
                            if (pub.getFormat() != null) {
                                filteredPublications.add(pub);
                            }
                        }
                    } else {
                        for (Publication pub : PublicationAdapter.this.publications) {
                            if (pub.getTitle().toLowerCase().contains(filterText.toString().toLowerCase())) {
                                filteredPublications.add(pub);
                            }
                        }
                    }
                } else {
                    filteredPublications.addAll(PublicationAdapter.this.publications);
                }
                results.values = filteredPublications;
                results.count = filteredPublications.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence filterText, FilterResults filterResult) {
                // Replaces the shown rows in place, then redraws once.
                PublicationAdapter.this.clear();
                for (Publication publication : (ArrayList<Publication>) filterResult.values) {
                    PublicationAdapter.this.add(publication);
                }
                PublicationAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
