/*
 * Hosts the app's two tabbed sections, a checklist and the followed publications, whose fragments
 * FragmentTabListener adds on first selection under the tags "checklistTab" and "followedTab".
 * Other methods look those tags up to push filters and reloads into the fragments. The options
 * menu is captured in onCreateOptionsMenu and shared by many callbacks that toggle search,
 * go-next, update and purchase items. Billing setup runs in onStart, and its inventory result,
 * like a finished purchase, goes to applyLicenseState, which stores the license flag and retitles
 * the screen. Update-service events arrive through a local receiver registered from onResume to
 * onPause, and barcode scans start an ExtendedSearchTask whose listener drives the shared progress
 * dialog.
 */
package moe.obnezo.mangamemo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.services.NotificationPublicationsService;
import moe.obnezo.mangamemo.services.UpdateService;

import unnamed.LocalBroadcaster;
import unnamed.PathUtils;
import unnamed.RateManager;
import unnamed.ExtendedSearchTask;
import unnamed.TaskListener;
import unnamed.Publication;
import unnamed.AboutDialogFragment;
import unnamed.ChecklistFragment;
import unnamed.FollowedPublicationsFragment;
import unnamed.AppUtils;
import unnamed.CloudSync;
import unnamed.CoverStorage;
import unnamed.NetworkUtils;

/**
 * Contenitore principale dell'applicazione, mostra le varie sezioni GUI attraverso 2 tab (Checklist e Pubblicazioni
 * seguite), accetta le ricerche, gestisce la licenza e avvia le procedure di aggiornamento/importazione/esportazione.
 */
public class MainActivity extends Activity implements ChecklistFragment.TabNavigationListener,
	FollowedPublicationsFragment.NavigationLockListener {

	/**
	 * Created anew in each onResume and unregistered in onPause, so events are only handled while
	 * the activity is in the foreground.
	 */
	private BroadcastReceiver updateReceiver = null;
	/**
	 * Shared progress dialog: the search listener, a NETWORK_AVAILABLE update event or state
	 * restoration shows it; search results, update events or onSaveInstanceState dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Non-null only while tab navigation is disabled; it holds every tab in its original order so
	 * each can be reinserted at its old index, and onSaveInstanceState reads it as the "navigation
	 * disabled" flag.
	 */
	private List<ActionBar.Tab> tabs = null;
	/**
	 * Null until onCreateOptionsMenu runs, which is why several callbacks check it before touching
	 * menu items.
	 */
	private Menu menu = null;
	private IabHelper billingHelper = null;
	/**
	 * Query carried over from saved state, reapplied when the menu is built and cleared when the
	 * search view collapses.
	 */
	private String searchQuery = null;
	/**
	 * Remembered visibility of the go-next item, so onPrepareOptionsMenu can reapply it on
	 * returning to the first tab and it survives recreation.
	 */
	private boolean goNextVisible = true;

	// true: lascia solo la tab corrente; false: ripristina tutte le tab
	@Override
	public void setTabNavigationDisabled(boolean disabled) {

		final ActionBar actionBar = getActionBar();

		if (disabled) {
			// The null check makes repeated disable calls no-ops, so an already trimmed action bar
			// never overwrites the saved full list.
			if (tabs == null) {
				// Memorizza le tab correnti
				tabs = new ArrayList<ActionBar.Tab>();
				final int tabCount = actionBar.getTabCount();
				for (int i = 0; i < tabCount; ++i) {
					tabs.add(actionBar.getTabAt(i));
				}

				// Disabilita le altre tab e lascia attiva la corrente
				for (int i = actionBar.getTabCount() - 1; i >= 0; --i) {
					// Walking from the last index down keeps each removal from shifting indexes
					// still to visit; with two tabs and index 1 selected, only index 0 is removed.
					if (!actionBar.getSelectedTab().equals(actionBar.getTabAt(i)))
						actionBar.removeTabAt(i);
				}

				// The checklist fragment exists only once its tab has been selected, hence the
				// null check; disabling passes true as the second flag and re-enabling passes
				// false.
				final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
				if (checklistTab != null)
					checklistTab.applyFollowedFilter(false, true);
			}
		} else if (tabs != null) {
			// Saved tabs are reinserted in ascending order, so each target index is valid when
			// reached: with [checklist, followed] and only followed left at 0, i=0 inserts
			// checklist at 0 (pushing followed to 1) and i=1 skips the selected tab.
			final int size = tabs.size();
			for (int i = 0; i < size; ++i) {
				final ActionBar.Tab selected = actionBar.getSelectedTab();
				final ActionBar.Tab restored = tabs.get(i);
				if (!selected.equals(restored))
					actionBar.addTab(restored, i, false);
			}
			// Clearing the list marks navigation as enabled again and lets a later disable capture
			// fresh tabs.
			tabs = null;

			final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
			if (checklistTab != null)
				checklistTab.applyFollowedFilter(false, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Il corpo della Activity è un contenitore di schede dotato di
		// 2 sezioni: lista delle pubblicazioni e pubblicazioni seguite
		final ActionBar actionBar = getActionBar();
		// Tab navigation mode has to be set before tabs are added below.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		AppUtils.initActivity();

		// Caricamento interfaccia
		setContentView(R.layout.activity_main);

		// Gestione licenza
		if (MangaMemoApplication.getInstance().getSettings().isPlusApp())
			applyLicenseState(true);

		// Tab della checklist
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.checklist))
			.setTabListener(new FragmentTabListener<ChecklistFragment>(MainActivity.this, "checklistTab", ChecklistFragment.class)));

		// Tab delle pubblicazioni seguite
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.followed_publications))
			.setTabListener(new FragmentTabListener<FollowedPublicationsFragment>(MainActivity.this, "followedTab", FollowedPublicationsFragment.class)));

		// Ripristina stato precedente Activity se presente
		if (savedInstanceState != null) {
			// The saved index refers to the full two-tab order (see onSaveInstanceState), which
			// matches the tabs just added; the disable call that follows then removes all but this
			// one.
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("selectedTab"));

			// Disabilita la navigazione tra tab
			if (savedInstanceState.getBoolean("isDisableTabNavigation"))
				setTabNavigationDisabled(true);

			// Ripristina stato finestrella offline warning
			findViewById(R.id.offlineWarning).setVisibility(savedInstanceState.getBoolean("shownOfflineWarning") ? View.VISIBLE : View.GONE);

			// Ripristina stato finestrella mostra progressione operazioni
			if (savedInstanceState.getBoolean("shownProgressDialog")) {
				// onSaveInstanceState dismissed the old dialog, so a new one is shown here and the
				// shared field lets the update receiver dismiss it later.
				progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.retrieving_data), true, false);
			}

			// Ripristina stato e query della search view se presente
			searchQuery = savedInstanceState.getString("searchPublicationQuery");

			// Ripristina lo stato di visibile della voce di menu GoNextPublications
			goNextVisible = savedInstanceState.getBoolean("goNextPublicationsVisibility");
		}

		// Configura e mostra, se previsto, la richiesta di valutazione dell'app
		RateManager.getInstance(this).setDaysUntilPrompt(7).setLaunchesUntilPrompt(3).setRemindIntervalDays(2).onLaunch();
		RateManager.showIfNeeded(this);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Inizializzazione di Google In-App Billing
		String publicKeyBilling = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		billingHelper = new IabHelper(this, publicKeyBilling);
		// Setup and the inventory query are asynchronous; both callbacks return early if onDestroy
		// has already cleared billingHelper.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				if (billingHelper == null)
					return;

				// Any of these three checks ends the flow before the inventory is queried.
				if (result.d() || !billingHelper.c() || billingHelper.d())
					return;

				billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

						if (billingHelper == null)
							return;

						if (result.d())
							return;

						// Verifica avvenuto acquisto e ripristina lo stato
						boolean isPurchased = inventory.a("moe.obnezo.mangamemo.license") != null;
						// The inventory result sets the license in both directions: a missing
						// license purchase also clears the stored plus flag.
						applyLicenseState(isPurchased);
					}
				});
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Only ACTION_SEARCH intents are handled; the menu must already exist, since the query is
		// written into the search view before becoming the checklist filter.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);

			// Imposta la query sulla search view
			final SearchView searchView = (SearchView) menu.findItem(R.id.root_main_menu_search).getActionView();
			// Passing false sets the text without submitting it, so no further search intent is
			// fired.
			searchView.setQuery(query, false);

			// Applica la query come filtro sulla checklist
			final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
			if (checklistTab != null)
				checklistTab.setDataFilter(query);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Imposta la progress bar dell'aggiornamento scaricamento thumbnails
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
		// A bar still visible is reset and the update item re-enabled, because download events
		// that would hide it may have been missed while the receiver was unregistered.
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			menu.findItem(R.id.main_menu_action_update).setEnabled(true);
		}

		// Registra il BroadcastReceiver di comunicazione col servizio di aggiornamento
		updateReceiver = new UpdateEventReceiver();
		// The action string must match the one the update service broadcasts; unregistration
		// happens in onPause.
		LocalBroadcaster.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("EVENTS_FROM_UPDATE_SERVICE_TO_GUI"));
	}

	@Override
	public void onPause() {
		LocalBroadcaster.getInstance(this).unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// With navigation disabled the bar holds a single tab whose navigation index would be 0,
		// so the selected tab's position in the full saved list is stored instead, matching the
		// order onCreate re-adds tabs.
		if (tabs != null) {
			final int size = tabs.size();
			for (int i = 0; i < size; ++i) {
				if (getActionBar().getSelectedTab().equals(tabs.get(i))) {
					outState.putInt("selectedTab", i);
					break;
				}
			}
			outState.putBoolean("isDisableTabNavigation", true);
		} else {
			outState.putInt("selectedTab", getActionBar().getSelectedNavigationIndex());
			outState.putBoolean("isDisableTabNavigation", false);
		}
		// isShown also accounts for hidden ancestors, so the warning counts as shown only if it is
		// actually on screen.
		outState.putBoolean("shownOfflineWarning", findViewById(R.id.offlineWarning).isShown());
		// The dialog's showing state is saved first, then the dialog is dismissed so no window
		// outlives the activity; onCreate shows a new one from this flag.
		outState.putBoolean("shownProgressDialog", progressDialog != null ? progressDialog.isShowing() : false);

		// Forza la chiusura della progress dialog
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Salvataggio stato search view
		if (menu != null) {
			// The query is saved only while the search view is expanded; a non-null searchQuery
			// makes onCreateOptionsMenu re-expand it.
			if (menu.findItem(R.id.root_main_menu_search).isActionViewExpanded()) {
				outState.putString("searchPublicationQuery",
					((SearchView) menu.findItem(R.id.root_main_menu_search).getActionView()).getQuery().toString());
			}
			// Salvataggio stato della voce di menu GoNextPublications (quello della scheda checklist)
			outState.putBoolean("goNextPublicationsVisibility", goNextVisible);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Ripulisce l'oggetto contenitore lo stato dell'acquisto (InApp) e il relativo service connection
		if (billingHelper != null) {
			// Releasing and nulling the helper makes any pending billing callback see null and
			// return.
			billingHelper.a();
			billingHelper = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept in a field because broadcasts, billing callbacks and tab changes update items long
		// after this method returns.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Gestione licenza di acquisto con Google In-App Billing, se l'utente non ha "versione plus"
		// viene mostrata la voce per l'acquisto dell'app completa
		if (!MangaMemoApplication.getInstance().getSettings().isPlusApp())
			menu.findItem(R.id.root_main_menu).getSubMenu().findItem(R.id.main_menu_action_purchase).setVisible(true);

		// Get the SearchView and set the searchable configuration
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Searchable info comes from this activity's own component, so submitted queries are sent
		// as ACTION_SEARCH intents addressed to this component.
		final SearchView searchView = (SearchView) menu.findItem(R.id.root_main_menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// Ripristina lo stato se presente
		if (searchQuery != null) {
			// Apre la search view e ripristina la query
			menu.findItem(R.id.root_main_menu_search).expandActionView();
			// Order matters: the view is expanded first, then the query set without submitting,
			// then focus cleared so the keyboard stays closed.
			searchView.setQuery(searchQuery, false);
			// Evita l'apertura della tastiera
			searchView.clearFocus();
		}

		// Gestione apertura/chiusura della search view
		menu.findItem(R.id.root_main_menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing drops both the text filter and the followed filter, forgets the saved
				// query and shows go-next again; returning true lets the collapse proceed.
				final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
				if (checklistTab != null) {
					checklistTab.setDataFilter(null);
					checklistTab.applyFollowedFilter(false, false);
				}
				searchQuery = null;
				setGoNextPublicationsVisible(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding applies the followed filter with the flag true and hides go-next while
				// searching.
				final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
				if (checklistTab != null)
					checklistTab.applyFollowedFilter(false, true);
				setGoNextPublicationsVisible(false);
				return true;
			}
		});

		// Fornisce un listener per la pressione sul button di close all'interno della search view
		final View closeButton = searchView.findViewById(
			searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
		// The close button is found by its platform id name; tapping it only clears the text and
		// filter and leaves the view expanded, unlike a collapse.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ripristina l'elenco completo delle pubblicazioni sia grafica che array sottostante resettando il filtro
				searchView.setQuery("", false);
				final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
				if (checklistTab != null)
					checklistTab.setDataFilter(null);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Cambia il visibile della icona "search view" in relazione al tab corrente
		final int index = getActionBar().getSelectedNavigationIndex();
		// Search and go-next are shown only at navigation index 0; at any other index the search
		// view is collapsed, which runs the collapse listener and clears the checklist filters.
		if (index == 0) {
			menu.findItem(R.id.root_main_menu_search).setVisible(true);
			// Reapplies the remembered flag to the item now that the menu is being prepared again.
			setGoNextPublicationsVisible(goNextVisible);
		} else {
			final MenuItem menuItem = menu.findItem(R.id.root_main_menu_search);
			menuItem.setVisible(false);
			if (menuItem.isActionViewExpanded())
				menuItem.collapseActionView();
			menu.findItem(R.id.root_main_go_next_publications).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.root_main_go_next_publications: {
				final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
				if (checklistTab != null)
					checklistTab.scrollToCurrentMonthItem();
				break;
			}
			case R.id.main_menu_action_purchase: {
				// The purchase flow starts only when this check passes; otherwise the
				// service-unavailable toast is shown.
				if (billingHelper.c()) {
					billingHelper.b();
					// 1040676 is the request code onActivityResult hands to handleActivityResult,
					// so the purchase result reaches the listener below.
					billingHelper.launchPurchaseFlow(this, "moe.obnezo.mangamemo.license", 1040676,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								// Success, or a failure with code 7, enables the license; a
								// failure with code -1005 shows no error toast, but every failure
								// is logged.
								if (!result.d() || result.a() == 7) {
									applyLicenseState(true);
									Toast.makeText(MainActivity.this, getString(R.string.license_enabled_message),
										Toast.LENGTH_LONG).show();
								} else {
									if (result.a() != -1005) {
										Toast.makeText(MainActivity.this, getString(R.string.billing_ko),
											Toast.LENGTH_LONG).show();
									}
									Log.w("MangaMemo", "ERRORE in fase d'acquisto: " + result);
								}
							}
						});
				} else
					Toast.makeText(MainActivity.this, getString(R.string.billing_service_unavailable),
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.main_menu_action_update: {
				// The extra set here marks the call as coming from the GUI; progress then returns
				// through UpdateEventReceiver.
				final Intent intentService = new Intent(this, UpdateService.class);
				intentService.putExtra("CALL_SERVICE_FROM_GUI", true);
				startService(intentService);
				break;
			}
			case R.id.main_menu_action_settings: {
				final Intent intentSettings = new Intent(this, SettingsActivity.class);
				startActivity(intentSettings);
				break;
			}
			case R.id.main_menu_action_read_barcode: {
				try {
					// The scanner is reached by intent action; the catch covers devices with no
					// app handling it, and the result returns with request code 76030.
					startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 76030);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, getString(R.string.barcode_scanner_not_found), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.main_menu_action_export_followed: {
				CoverStorage.exportFollowed(this);
				break;
			}
			case R.id.main_menu_action_dropbox_export_followed: {
				// The followed list is first written to the cache directory, then the returned
				// file is uploaded under the name "exported.json"; unlike the next two exports,
				// this one has no plus-version check.
				final String filename = CoverStorage.exportFollowedTo(this, getCacheDir().getPath());
				final CloudSync cloudSync = new CloudSync();
				cloudSync.exportToDropbox(filename, "exported.json", true);
				break;
			}
			case R.id.main_menu_action_google_drive_export_followed: {
				// Google Drive and OneDrive export and import run only when the stored plus flag
				// is set; otherwise a toast explains the feature needs the full version.
				if (!MangaMemoApplication.getInstance().getSettings().isPlusApp()) {
					Toast.makeText(this, getString(R.string.full_version_app_functionality), Toast.LENGTH_LONG).show();
				} else {
					final String filename = CoverStorage.exportFollowedTo(this, getCacheDir().getPath());
					final CloudSync cloudSync = new CloudSync();
					cloudSync.exportToGoogleDrive(filename, "exported.json", true);
				}
				break;
			}
			case R.id.main_menu_action_one_drive_export_followed: {
				if (!MangaMemoApplication.getInstance().getSettings().isPlusApp()) {
					Toast.makeText(this, getString(R.string.full_version_app_functionality), Toast.LENGTH_LONG).show();
				} else {
					final String filename = CoverStorage.exportFollowedTo(this, getCacheDir().getPath());
					final CloudSync cloudSync = new CloudSync();
					cloudSync.exportToOneDrive(filename, "exported.json", true);
				}
				break;
			}
			case R.id.main_menu_action_import_followed: {
				CoverStorage.importFollowed(this);
				break;
			}
			case R.id.main_menu_action_dropbox_import_followed: {
				CloudSync cloudSync = new CloudSync();
				cloudSync.importFromDropbox(this);
				break;
			}
			case R.id.main_menu_action_google_drive_import_followed: {
				if (!MangaMemoApplication.getInstance().getSettings().isPlusApp()) {
					Toast.makeText(this, getString(R.string.full_version_app_functionality), Toast.LENGTH_LONG).show();
				} else {
					CloudSync cloudSync = new CloudSync();
					cloudSync.importFromGoogleDrive(this);
				}
				break;
			}
			case R.id.main_menu_action_one_drive_import_followed: {
				if (!MangaMemoApplication.getInstance().getSettings().isPlusApp()) {
					Toast.makeText(this, getString(R.string.full_version_app_functionality), Toast.LENGTH_LONG).show();
				} else {
					CloudSync cloudSync = new CloudSync();
					cloudSync.importFromOneDrive(this);
				}
				break;
			}
			case R.id.main_menu_action_statistics: {
				final Intent i = new Intent(this, StatisticsActivity.class);
				startActivity(i);
				break;
			}
			case R.id.main_menu_action_info: {
				final AboutDialogFragment dialogFragment = new AboutDialogFragment();
				dialogFragment.show(getFragmentManager(), "about");
				break;
			}
			case R.id.main_menu_action_test_notification: {
				final Intent intent = new Intent(this, NotificationPublicationsService.class);
				startService(intent);
				break;
			}
			case R.id.main_menu_action_test_services: {
				// Diagnostic toast showing whether each service has its schedule set.
				Toast.makeText(this,
					"UpdateService => " + UpdateService.isUpdateScheduled(this) + "\n" +
						"NotificationPublicationsService => " + NotificationPublicationsService.isDailyAlarmScheduled(this),
					Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.main_menu_action_rate:
				RateManager.getInstance(this).showDialog(this);
				break;
			default:
				// Unknown ids return false without reaching super; handled ids break out and fall
				// through to super below.
				return false;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setGoNextPublicationsVisible(boolean goNextVisible) {
		// Needs a created menu; the flag is stored first so onPrepareOptionsMenu and saved state
		// can reapply it.
		this.goNextVisible = goNextVisible;
		menu.findItem(R.id.root_main_go_next_publications).setVisible(goNextVisible);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
			case 76030: {
				if (resultCode == RESULT_OK) {
					final String scanContent = intent.getStringExtra("SCAN_RESULT");
					final String scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
					final String scanExtensions = intent.getStringExtra("SCAN_RESULT_UPC_EAN_EXTENSION");

					// ISBN codes are searched directly; ISSN codes with a UPC/EAN extension are
					// searched with both values; ISSN codes without one trigger a dialog; anything
					// else is rejected with a toast.
					if (AppUtils.isIsbn(scanContent)) {
						// Avvia la ricerca estesa per ISBN
						final ExtendedSearchTask extendedSearchAsyncTask = new ExtendedSearchTask(
							new ExtendedSearchListener(),
							ExtendedSearchTask.SearchType.ISBN, scanContent);
						extendedSearchAsyncTask.execute();
					} else if (AppUtils.isIssn(scanContent)) {
						if (AppUtils.isNotEmpty(scanExtensions)) {
							// Ricerca per ISSN con estensione UPC/EAN
							final ExtendedSearchTask extendedSearchAsyncTask = new ExtendedSearchTask(
								new ExtendedSearchListener(),
								ExtendedSearchTask.SearchType.ISSN,
								scanContent, scanExtensions);
							extendedSearchAsyncTask.execute();
						} else {
							final AlertDialog.Builder upcOrIsbnDialogBuilder = new AlertDialog.Builder(this);
							upcOrIsbnDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_upc_ean_extensions_barcode, null));
							upcOrIsbnDialogBuilder.setPositiveButton(R.string.upc_ean_extension_dialog_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface v, int id) {
										// Rescanning reuses request code 76030, so the new result
										// comes back through this same case.
										startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 76030);
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface v, int id) {
										// Declining the rescan searches by the ISSN alone.
										final ExtendedSearchTask extendedSearchAsyncTask =
											new ExtendedSearchTask(new ExtendedSearchListener(),
												ExtendedSearchTask.SearchType.ISSN, scanContent);
										extendedSearchAsyncTask.execute();
									}
								});
							upcOrIsbnDialogBuilder.show();
						}
					} else {
						Toast.makeText(this, getString(R.string.extended_search_invalid_barcode_read), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case 280657: {
				if (resultCode == RESULT_OK) {
					// The returned URI is turned into a file path before importing from it.
					final File importFile = PathUtils.fileFromUri(intent.getData());
					CoverStorage.importFollowedFrom(this, importFile.getAbsolutePath());
				}
				break;
			}

			case 280656: {
				if (resultCode == RESULT_OK) {
					final File file = PathUtils.fileFromUri(intent.getData());
					final String filename = CoverStorage.exportFollowedTo(this, file.getAbsolutePath());
					// exportFollowedTo returns null on failure, which selects the error toast.
					if (filename != null)
						Toast.makeText(this, getString(R.string.followed_publication_exported_ok, filename), Toast.LENGTH_LONG).show();
					else
						Toast.makeText(this, getString(R.string.followed_publication_exported_ko), Toast.LENGTH_LONG).show();
				}
				break;
			}

			case 1040676: {
				// Gestisce il ritorno dalla Google In-App Billing
				if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, intent))
					super.onActivityResult(requestCode, resultCode, intent);
				break;
			}

			default: {
				// Unknown request codes are logged; the assert fails only when assertions are
				// enabled.
				Log.w("MangaMemo", "onActivityResult() su MainActivity con valore di requestCode " +
					"\"" + requestCode + "\" sconosciuto");
				assert false : "onActivityResult() su MainActivity con valore di requestCode " +
					"\"" + requestCode + "\" sconosciuto";
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 165232:
				// grantResults can be empty when the request is interrupted, so its length is
				// checked before the export is retried.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CoverStorage.exportFollowed(this);
				} else {
					Toast.makeText(this, getString(R.string.external_memory_permission_deny), Toast.LENGTH_LONG).show();
				}
				break;

			case 165233:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CoverStorage.importFollowed(this);
				} else {
					Toast.makeText(this, getString(R.string.external_memory_permission_deny), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void applyLicenseState(boolean purchased) {
		// menu is null when this runs from onCreate; the purchase item is then set later in
		// onCreateOptionsMenu from the stored flag.
		if (menu != null) {
			menu.findItem(R.id.root_main_menu).getSubMenu().findItem(R.id.main_menu_action_purchase).setVisible(!purchased);
		}

		// Memorizza lo stato della licenza
		MangaMemoApplication.getInstance().getSettings().setPlusApp(this, purchased);

		// The title reflects the license, so the change is visible even where the menu is not.
		setTitle(purchased ? R.string.plus_app_name : R.string.app_name);
	}

	class ExtendedSearchListener implements TaskListener {

		private ExtendedSearchListener() {
		}

		@Override
		public void onStarted() {
			// Stored in the shared field so onSaveInstanceState can dismiss it and onCreate can
			// show it again.
			progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.please_wait),
				getString(R.string.retrieving_data), true, false);
		}

		/**
		 * Any progress report means the network was reached, so the offline banner is hidden.
		 */
		@Override
		public void onProgress(int value) {
			// Nasconde l'avviso offline
			findViewById(R.id.offlineWarning).setVisibility(View.GONE);
		}

		@Override
		public void onFinished(ResultCode code, Object result) {
			switch (code) {
				case TASK_COMPLETE:
					progressDialog.dismiss();
					// The result is cast to a publication list; zero matches show an info dialog
					// and only a single match opens the details screen directly, by id.
					List<Publication> publications = (List<Publication>) result;
					if (publications.size() == 0) {
						// Ricerca senza risultati
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(getString(android.R.string.dialog_alert_title))
							.setMessage(getString(R.string.extended_search_no_results_found_dialog_message))
							.setIcon(R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, null);
						builder.create().show();
					} else {
						if (publications.size() == 1) {
							// Apertura diretta della pubblicazione
							Intent intentDetails = new Intent(MainActivity.this, PublicationDetailsActivity.class);
							intentDetails.putExtra("PUBLICATION_REFERENCE", publications.get(0).getId());
							startActivity(intentDetails);
						}
					}
					break;
				case TASK_ERROR:
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(android.R.string.dialog_alert_title))
						.setMessage(getString(R.string.extended_search_error_dialog_message))
						.setIcon(R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					break;
				case NETWORK_NOT_AVAILABLE:
					// With no network, only the offline banner is shown, in place of a dialog.
					findViewById(R.id.offlineWarning).setVisibility(View.VISIBLE);
					progressDialog.dismiss();
					break;
				default:
					Log.w("MangaMemo", "onPostExecute() su ExtendedSearchAsyncTask con valore di event " +
						"\"" + code + "\" inatteso");
					assert false : "onPostExecute() su ExtendedSearchAsyncTask con valore di event " +
						"\"" + code + "\" inatteso";
			}
		}
	}

	class UpdateEventReceiver extends BroadcastReceiver {

		private UpdateEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			UpdateService.UpdateServiceMessage messageCode =
				(UpdateService.UpdateServiceMessage) intent.getSerializableExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE");
			// The message code is an enum passed as a serializable extra and picks which UI state
			// to update.
			switch (messageCode) {
				case DOWNLOAD_THUMBNAILS_COMPLETE: {
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
					if (checklistTab != null)
						checklistTab.refreshAdapters();
					// Re-enables updating once thumbnails are done, ending the disabled span
					// started by the first running event.
					if (menu != null) menu.findItem(R.id.main_menu_action_update).setEnabled(true);
					break;
				}
				case DOWNLOAD_THUMBNAILS_RUNNING: {
					// Progress arrives as a fraction, where the NaN default means the extra was
					// missing and the event is ignored; 0.42 becomes progress 42.
					double value = intent.getDoubleExtra("EVENT_DOWNLOAD_THUMBNAILS_RUNNING", Double.NaN);
					if (!Double.isNaN(value)) {
						ProgressBar progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
						// The first running event shows the bar and disables the update item;
						// later events only advance the bar.
						if (progressBar.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
							if (menu != null) menu.findItem(R.id.main_menu_action_update).setEnabled(false);
						}
						progressBar.setProgress((int) (value * 100));
					}
					break;
				}
				case JSON_READ_COMPLETE: {
					if (progressDialog != null) {
						progressDialog.dismiss();
					} else {
						Log.w("MangaMemo", "BroadcastReceiverFromUpdateService, mProgressDialog a null in elaborazione case JSON_READ_COMPLETE");
					}
					// After the JSON read both tabs reload; the update item is re-enabled here
					// only when no thumbnail download will follow (downloads off, or Wi-Fi only
					// without Wi-Fi), otherwise DOWNLOAD_THUMBNAILS_COMPLETE re-enables it.
					final ChecklistFragment checklistTab = (ChecklistFragment) getFragmentManager().findFragmentByTag("checklistTab");
					if (checklistTab != null)
						checklistTab.reloadPublications();
					final FollowedPublicationsFragment followedTab = (FollowedPublicationsFragment) getFragmentManager().findFragmentByTag("followedTab");
					if (followedTab != null)
						followedTab.reloadFollowedPublications();
					// Abilita il menu update se non è previsto il download delle thumbnails
					if ((!MangaMemoApplication.getInstance().getSettings().isImagesDownload() ||
						(MangaMemoApplication.getInstance().getSettings().isImagesDownloadWifiOnly() && !NetworkUtils.isWifiConnected())) &&
						menu != null)
						menu.findItem(R.id.main_menu_action_update).setEnabled(true);
					break;
				}
				case ERROR: {
					if (progressDialog != null) {
						progressDialog.dismiss();
					} else {
						Log.w("MangaMemo", "BroadcastReceiverFromUpdateService, mProgressDialog a null in elaborazione case ERROR");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(android.R.string.dialog_alert_title))
						.setMessage(getString(R.string.update_service_error_dialog_message))
						.setIcon(R.drawable.ic_dialog_alert)
						.setNeutralButton(getString(R.string.update_service_error_neutral_message), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The neutral button opens the system date settings.
								startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
							}
						})
						.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					if (menu != null)
						menu.findItem(R.id.main_menu_action_update).setEnabled(true);
					break;
				}
				case NETWORK_AVAILABLE: {
					// False shows the offline banner; true shows the progress dialog that
					// JSON_READ_COMPLETE or ERROR later dismisses, and disables the update item
					// meanwhile.
					boolean isNetworkAvailable = intent.getBooleanExtra("EVENT_NETWORK_AVAILABLE", false);
					findViewById(R.id.offlineWarning).setVisibility(isNetworkAvailable ? View.GONE : View.VISIBLE);
					if (isNetworkAvailable) {
						progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.please_wait),
							getString(R.string.retrieving_data), true, false);
						if (menu != null) menu.findItem(R.id.main_menu_action_update).setEnabled(false);
					}
					break;
				}
				default:
					Log.w("MangaMemo", "Codice intent \"" + messageCode + "\" inatteso su BroadcastReceiverFromUpdateService");
					assert false : "Codice intent \"" + messageCode + "\" inatteso su BroadcastReceiverFromUpdateService";
			}
		}
	}

	class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {

		private final Activity activity;
		private final String tag;
		private final Class<T> fragmentClass;
		private Fragment fragment;

		private FragmentTabListener(Activity activity, String tag, Class<T> fragmentClass) {
			this.activity = activity;
			this.tag = tag;
			this.fragmentClass = fragmentClass;

			// After recreation the fragment manager may already hold this tag's fragment; hiding
			// it leaves only the tab selected later visible.
			this.fragment = this.activity.getFragmentManager().findFragmentByTag(this.tag);
			// If the fragment already exists and is attached, hide it
			if (this.fragment != null && !this.fragment.isDetached()) {
				final FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();
				ft.hide(this.fragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The first selection instantiates and adds the fragment under its tag, which is what
			// lets findFragmentByTag reach it; later selections only show it.
			if (this.fragment == null) {
				// Fragment wasn't already instantiated, then add it.
				this.fragment = Fragment.instantiate(this.activity, this.fragmentClass.getName(), null);
				ft.add(R.id.fragmentContainer, this.fragment, this.tag);
			} else {
				ft.show(this.fragment);
			}
			// Invalidating the menu reruns onPrepareOptionsMenu, which picks items for the newly
			// selected tab.
			MainActivity.this.invalidateOptionsMenu();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The fragment is hidden rather than removed, so its state stays in place for the next
			// selection.
			if (this.fragment != null)
				ft.hide(this.fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
