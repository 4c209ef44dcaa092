/*
 * Shows followed publications split into three groups by follow status, with a spinner choosing
 * which group the list displays. publicationsByType holds the grouped lists and is filled either
 * from the database or from the saved bundle; every adapter is built from the list for the
 * spinner's current label. Checking rows starts an action mode that removes publications or moves
 * them to another group in the database, then reloads this fragment and the checklist tab. While
 * that mode is active, the host's tab navigation and the spinner are disabled.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import moe.obnezo.mangamemo.R;

public class FollowedPublicationsFragment extends Fragment {
	
	private ListView publicationsListView = null;
	/**
	 * Grouped lists keyed by follow status. After showPublications it has an entry for each of the
	 * three statuses, and it is saved whole into the instance state bundle.
	 */
	private HashMap<PublicationStatus.FollowStatus, ArrayList<FollowedPublication>> publicationsByType = null;
	/**
	 * The host activity, cast in onAttach. The action mode uses it to lock and unlock tab
	 * navigation.
	 */
	private NavigationLockListener navigationListener = null;
	
	public FollowedPublicationsFragment(){
		super();
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must implement NavigationLockListener; otherwise attaching fails at once with a
		// ClassCastException naming the activity.
		try{
			navigationListener = (NavigationLockListener)activity;
		}catch(ClassCastException ex){
			throw new ClassCastException(activity.toString() + " deve implementare NavigationLockListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.tab_followed, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		publicationsListView = (ListView)getView().findViewById(R.id.followedPublicationsListView);
		publicationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		publicationsListView.setMultiChoiceModeListener(new MultiChoiceListener());
		
		Spinner publicationTypeSpinner = (Spinner)getView().findViewById(R.id.followedPublicationType);
		publicationTypeSpinner.setAdapter(new FollowedTypeSpinnerAdapter(getActivity(), R.layout.spinner_followed_publication_row, getResources().getStringArray(R.array.spinner_followed_publications_entries), publicationTypeSpinner));
		publicationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Starts at -1, so the first selection event always differs from it; after a restore it
			// starts at the restored position, so that event keeps the restored adapter and checks.
			private int previousPosition = savedInstanceState != null ? savedInstanceState.getInt("selectedFollowedPublicationList") : -1;
			@Override
			public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
				// The list is rebuilt only when the position really changes and the spinner is
				// enabled. The spinner is disabled during the action mode, so the checked rows
				// keep their adapter. previousPosition is updated in both branches so the next
				// real change is detected.
				if(previousPosition != position && parent.isEnabled()){
					publicationsListView.setAdapter(new PublicationAdapter(getActivity(), R.layout.row_followed_publication, publicationsByType.get(getSelectedType())));
					previousPosition = position;
				}
				else{
					previousPosition = position;
				}
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		// On restore, the grouped lists come from the bundle instead of the database. The spinner
		// position, the adapter and the checked rows are then restored in that order, because the
		// adapter depends on the selected label and the checks depend on the adapter's count.
		if(savedInstanceState != null){

			publicationsByType = (HashMap<PublicationStatus.FollowStatus, ArrayList<FollowedPublication>>)savedInstanceState.getSerializable("mFollowedPublications");
			publicationTypeSpinner.setSelection(savedInstanceState.getInt("selectedFollowedPublicationList"));
			publicationsListView.setAdapter(new PublicationAdapter(getActivity(), R.layout.row_followed_publication, publicationsByType.get(getSelectedType())));
			
			SparseBooleanArray checkedItemPositions = savedInstanceState.getParcelable("checkedItemPositions");
			// Each position of the new adapter is either checked or removed from the list's
			// checked array, so only positions saved as true stay checked; a position absent from
			// the saved array reads as false. The adapter is then notified so row backgrounds
			// redraw.
			int count = publicationsListView.getAdapter().getCount();
			for(int i = 0; i < count; i++){
				if(checkedItemPositions.get(i)){
					publicationsListView.getCheckedItemPositions().put(i, true);
				}
				else{
					publicationsListView.getCheckedItemPositions().delete(i);
				}
			}
			((PublicationAdapter)publicationsListView.getAdapter()).notifyDataSetChanged();
		}
		else{
			
			// On first creation, the followed list is read from the database, which is closed
			// before the rows are grouped.
			PublicationDatabase repository = PublicationDatabase.openReadable(getActivity());
			List<FollowedPublication> list = repository.getFollowedList();
			repository.close();
			showPublications(list);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("mFollowedPublications", publicationsByType);
		
		Spinner publicationTypeSpinner = (Spinner)getView().findViewById(R.id.followedPublicationType);
		outState.putInt("selectedFollowedPublicationList", publicationTypeSpinner.getSelectedItemPosition());
		
		// The checked positions are wrapped in CheckedPositionArray because a plain
		// SparseBooleanArray is not Parcelable and cannot be put into the bundle that way.
		outState.putParcelable("checkedItemPositions", new CheckedPositionArray(publicationsListView.getCheckedItemPositions()));
	}
	
	public void reloadFollowedPublications(){
		PublicationDatabase repository = PublicationDatabase.openReadable(getActivity());
		List<FollowedPublication> list = repository.getFollowedList();
		repository.close();
		showPublications(list);
	}
	
	private void showPublications(List<FollowedPublication> list){
		
		// A fresh map with an empty list per status, so each group exists and the adapter gets a
		// list even when no publication has that status.
		publicationsByType = new HashMap<PublicationStatus.FollowStatus, ArrayList<FollowedPublication>>();
		publicationsByType.put(PublicationStatus.FollowStatus.WAITING, new ArrayList<FollowedPublication>());
		publicationsByType.put(PublicationStatus.FollowStatus.SINGLE_RELEASE, new ArrayList<FollowedPublication>());
		publicationsByType.put(PublicationStatus.FollowStatus.SERIES, new ArrayList<FollowedPublication>());
		
		for (FollowedPublication pub : list) {
			publicationsByType.get(pub.getStatus()).add(pub);
		}
		
		publicationsListView.setAdapter(new PublicationAdapter(getActivity(), R.layout.row_followed_publication, publicationsByType.get(getSelectedType())));
	}
	
	private PublicationStatus.FollowStatus getSelectedType(){
		Spinner spinner = (Spinner)getView().findViewById(R.id.followedPublicationType);
		// The status comes from the spinner's label text, compared ignoring case with the menu
		// strings. A label equal to the waiting string gives WAITING, one equal to the
		// single-release string gives SINGLE_RELEASE, and any other label gives SERIES.
		String selectedType = spinner.getSelectedItem().toString();
		
		return(selectedType.equalsIgnoreCase(getString(R.string.checklist_menu_add_waiting)) ? PublicationStatus.FollowStatus.WAITING :
				 selectedType.equalsIgnoreCase(getString(R.string.checklist_menu_add_single_releases)) ? PublicationStatus.FollowStatus.SINGLE_RELEASE : 
					 PublicationStatus.FollowStatus.SERIES);
	}
	
	public interface NavigationLockListener {
		public void setTabNavigationDisabled(boolean disabled);
	}
	
	/**
	 * Drives the contextual action mode for checked rows: it builds the menu for the group shown,
	 * applies the chosen action to the database and keeps the count in the title current.
	 */
	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		private MultiChoiceListener() {
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			boolean handled = false;
			switch(item.getItemId()){
			
				case R.id.followed_publication_menu_remove: {
					ArrayList<FollowedPublication> selectedPublications = new ArrayList<FollowedPublication>();
					collectCheckedItems(selectedPublications, false);
					
					PublicationDatabase repository = PublicationDatabase.openWritable(getActivity());
					repository.deleteFollowedPublications(selectedPublications);
					repository.close();
					handled = true;
					break;
				}
				case R.id.followed_publication_menu_move_to_series: {
					List<FollowedPublication> selectedPublications = new ArrayList<FollowedPublication>();
					collectCheckedItems(selectedPublications, false);
					
					for (FollowedPublication followedPublication : selectedPublications) {
						followedPublication.setStatus(PublicationStatus.FollowStatus.SERIES);
					}
					
					PublicationDatabase repository = PublicationDatabase.openWritable(getActivity());
					repository.saveFollowedPublications(selectedPublications);
					repository.close();
					handled = true;
					break;
				}
				case R.id.followed_publication_menu_move_to_single_releases: {
					List<FollowedPublication> selectedPublications = new ArrayList<FollowedPublication>();
					// Rows dated before today are left out; if any were, a dialog tells the user,
					// and the remaining rows are still moved. For example, three checked rows with
					// one dated yesterday show the dialog and save two rows.
					if(collectCheckedItems(selectedPublications, true)){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder
							.setTitle(getString(android.R.string.dialog_alert_title))
							.setMessage(getString(R.string.invalid_before_today_selection_dialog_message))
							.setIcon(R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.ok, null);
						builder.create().show();
					}
					
					// Nothing is written when every checked row was left out, yet the action still
					// counts as handled and the mode closes.
					if(selectedPublications.size() != 0){
						for (FollowedPublication followedPublication : selectedPublications) {
							followedPublication.setStatus(PublicationStatus.FollowStatus.SINGLE_RELEASE);
						}
						
						PublicationDatabase repository = PublicationDatabase.openWritable(getActivity());
						repository.saveFollowedPublications(selectedPublications);
						repository.close();
					}
					
					handled = true;
					break;
				}
			}
			
			// mode.finish() ends the action mode, which re-enables tab navigation and the spinner
			// through onDestroyActionMode.
			if(handled){
				mode.finish();
				
				// Ricaricare le note in entrambe le tab
				reloadFollowedPublications();
				// The checklist tab is found by its fragment tag. It is null when that fragment is
				// not added, and then only this list is reloaded.
				ChecklistFragment fragment = (ChecklistFragment)getFragmentManager().findFragmentByTag("checklistTab");
				if(fragment != null){
					fragment.reloadPublications();
				}
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			PublicationStatus.FollowStatus status = getSelectedType();
			MenuInflater menuInflater = getActivity().getMenuInflater();
			switch (status) {
				case WAITING:
					menuInflater.inflate(R.menu.followed_publication_waiting_menu, menu);
					break;
				case SINGLE_RELEASE:
					menuInflater.inflate(R.menu.followed_publication_single_release_menu, menu);
					break;
				case SERIES:
					menuInflater.inflate(R.menu.followed_publication_series_menu, menu);
					break;
			}
			// The checked count is passed both as the plural quantity and as the format argument;
			// for example, 2 selects the plural form and fills in 2.
			mode.setTitle(getResources().getQuantityString(R.plurals.action_mode_followed_selected, publicationsListView.getCheckedItemCount(), publicationsListView.getCheckedItemCount()));
			mode.setSubtitle(getString(R.string.action_mode_followed_selected_subtitle));
			
			// Tab switching and the spinner stay disabled while the mode lives, so the shown list
			// cannot change under the checked positions.
			navigationListener.setTabNavigationDisabled(true);
			((Spinner)getView().findViewById(R.id.followedPublicationType)).setEnabled(false);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			// Undoes the locks set in onCreateActionMode, whether the mode ended through an action
			// or was dismissed.
			navigationListener.setTabNavigationDisabled(false);
			((Spinner)getView().findViewById(R.id.followedPublicationType)).setEnabled(true);
			mode.setSubtitle(null);
		}

		@Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			
			// The title is refreshed on every toggle, and the rows redraw so their background
			// shows the new checked state.
			mode.setTitle(getResources().getQuantityString(R.plurals.action_mode_followed_selected, publicationsListView.getCheckedItemCount(), publicationsListView.getCheckedItemCount()));
			((PublicationAdapter)publicationsListView.getAdapter()).notifyDataSetChanged();
		}		
	}
	
	// Popola le selezioni da nota se la nota è "valida" rispetto al parametro.
	// Se viene trovata qualche nota non valida, bisogna segnalare la situazione tornando true.
	// NB: non viene effettuata nessuna verifica su cancellazione/modifica.
	private boolean collectCheckedItems(List<FollowedPublication> target, boolean requireReleaseFutureDate){
		
		// The checked array can hold positions whose value is false, so each value is tested
		// before its key is used as an adapter position.
		SparseBooleanArray checkedItems = publicationsListView.getCheckedItemPositions();
		PublicationAdapter adapter = ((PublicationAdapter)publicationsListView.getAdapter());
		
		boolean foundInvalid = false;
		int count = checkedItems.size();
		for(int i = 0; i < count; i++){
			if(checkedItems.valueAt(i)){
				FollowedPublication item = adapter.getItem(checkedItems.keyAt(i));
				// Compared by date, so a release dated today still counts.
				if(requireReleaseFutureDate && item.getPublicationDate().isBeforeDate(Calendar.getInstance())){
					foundInvalid = true;
					continue;
				}
				target.add(item);
			}
		}
		return foundInvalid;
	}
	
	/**
	 * Lists one group's publications. Row backgrounds follow the list view's checked positions,
	 * which is why check changes call notifyDataSetChanged.
	 */
	class PublicationAdapter extends ArrayAdapter<FollowedPublication> {
		
		private PublicationAdapter(Context context, int textViewResourceId, List<FollowedPublication> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View rowView, ViewGroup parent){
			
			RowViewHolder holder;
			if(rowView == null){
				
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_followed_publication, parent, false);
				
				holder = new RowViewHolder();
				holder.title = (TextView)rowView.findViewById(R.id.followedPublicationTitle);
				holder.sequenceValue = (TextView)rowView.findViewById(R.id.followedPublicationSequenceValue);
				holder.edition = (TextView)rowView.findViewById(R.id.followedPublicationEdition);
				holder.publisher = (TextView)rowView.findViewById(R.id.followedPublicationPublisher);
				holder.date = (TextView)rowView.findViewById(R.id.followedPublicationDate);
				
				rowView.setTag(holder);
			}
			else{
				holder = (RowViewHolder)rowView.getTag();
			}
			
			// The background is set on every bind, because a recycled row may come from a position
			// with a different checked state.
			if(publicationsListView.getCheckedItemPositions().get(position)){
				rowView.setBackgroundResource(R.drawable.row_publication_selected);
			}
			else{
				rowView.setBackgroundResource(R.drawable.row_publication_base);
			}
			
			FollowedPublication item = this.getItem(position);
			holder.title.setText(item.getTitle());
			holder.sequenceValue.setText(item.getSequenceValue());
			
			// The edition is hidden when empty; when it is shown, it appears in parentheses.
			holder.edition.setVisibility(AppUtils.isNotEmpty(item.getEdition()) ? View.VISIBLE : View.GONE);
			holder.edition.setText("(" + item.getEdition() + ")");
			holder.publisher.setText(item.getPublisher());
			
			// Series entries show no date. The date view is made visible again for other entries
			// because rows are recycled.
			if(item.getStatus() != PublicationStatus.FollowStatus.SERIES){
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(item.getPublicationDate().toString());
			}
			else{
				holder.date.setVisibility(View.GONE);
			}
			
			return rowView;
		}
		
		class RowViewHolder {
			
			private TextView title;
			private TextView sequenceValue;
			private TextView edition;
			private TextView publisher;
			private TextView date;
		
			private RowViewHolder() {
			}
		}
	}
	
	/**
	 * Spinner adapter that draws the closed view and the dropdown rows the same way, adding an
	 * icon that matches each label.
	 */
	class FollowedTypeSpinnerAdapter extends ArrayAdapter<String> {

		Spinner spinner = null;
		
		private FollowedTypeSpinnerAdapter(Context context, int resource, String[] data, Spinner spinner) {
			super(context, resource, data);
			
			this.spinner = spinner;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			return bindSpinnerItem(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			return bindSpinnerItem(position, convertView, parent);
		}
		
		private View bindSpinnerItem(int position, View convertView, ViewGroup parent){
			
			SpinnerViewHolder holder;
			if(convertView == null){
				
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.spinner_followed_publication_row, parent, false);
				
				holder = new SpinnerViewHolder();
				holder.label = (TextView)convertView.findViewById(R.id.spinnerFollowedPublicationTextAndIcon);
				
				convertView.setTag(holder);
			}
			else{
				holder = (SpinnerViewHolder)convertView.getTag();
			}
			
			// The label is read back through the spinner, whose getItemAtPosition returns this
			// adapter's item at that position.
			String item = spinner.getItemAtPosition(position).toString();
			holder.label.setText(item);
			
			// The icon is chosen by the same label comparison as getSelectedType, so a label that
			// matches neither string gets the series icon.
			if(item.equalsIgnoreCase(getString(R.string.checklist_menu_add_waiting))){
				holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_waiting, 0, 0, 0);
			}
			else if(item.equalsIgnoreCase(getString(R.string.checklist_menu_add_single_releases))){
				holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_single_release, 0, 0, 0);
			}
			else{ // series
				holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_series, 0, 0, 0);
			}
			
			return convertView;
		}
	
		class SpinnerViewHolder {
			
			private TextView label;
		
			private SpinnerViewHolder() {
			}
		}
	}
}
