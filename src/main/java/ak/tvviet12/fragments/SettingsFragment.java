/*
 * Shows the app's preference screen and wires its entries by position. Entry 0 of the screen gets
 * the version summary. In group 1, positions 0–2 and 7–9 get click listeners and positions 3–6
 * change listeners, which the summary helpers treat as the live player, video player, language and
 * server lists. Clicks and changes are then dispatched by each entry's title resource. Chosen
 * values are saved in AKShareStore and read back into the lists on every onResume. Changing the
 * server or language saves the value and restarts the activity.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.dialogs.FavouriteChannelsDialogFragment;
import ak.tvviet12.utils.AKShareStore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment  implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
	/**
	 * Shared object handed out by getInstance.
	 */
	private static SettingsFragment mInstance; 
	public static SettingsFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SettingsFragment();
		}
		return mInstance;
	}
	/**
	 * Retained across recreation; options-menu participation lets onCreateOptionsMenu clear the
	 * menu.
	 */
	public SettingsFragment() {
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) {
			// Sets title and icon in the action bar
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(R.string.settings);
				actionBar.setIcon(R.drawable.ic_action_settings);
			}
			// Sets the current version of the application
			initPreferences();
		}
	}

	/**
	 * Puts "version" text plus the version name into entry 0's summary when the package lookup
	 * succeeds. It then pushes stored values into the four lists, with defaults "1", "1", "hr" and
	 * "1" when nothing is stored. Any exception skips the remaining steps and is printed.
	 */
	private void initPreferences() {
		try {
			
			String appVersionString = null;
			Activity activity = getActivity();
			PackageManager pm = activity.getPackageManager();
			PackageInfo packageInfo;
			try {
				packageInfo = pm.getPackageInfo(activity.getPackageName(),0);
				appVersionString = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException exception) {
				exception.printStackTrace();
			}
			if (appVersionString != null) {
				String summary = getString(R.string.version) + appVersionString;
				PreferenceScreen preferenceScreen = getPreferenceScreen();
				Preference preference = preferenceScreen.getPreference(0);
				preference.setSummary(summary);
			}
			AKShareStore instance= AKShareStore.getInstance(getActivity());
			setStreamPlayerSummary(instance.getString("livePlayer", "1"));
			setVideoPlayerSummary(instance.getString("videoPlayer", "1"));
			setLanguageSummary(instance.getString("language", "hr"));
		   setServerSummary(instance.getString("server", "1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here so the screen exists before onActivityCreated and onResume index into it.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			PreferenceGroup group = (PreferenceGroup) preferenceScreen.getPreference(1);
			// The loop visits 0 to 7, but its switch covers only 0–6. Position 7 gets its click
			// listener below, together with 8 and 9.
			for (int iter = 0; iter <=7; iter++) {
				Preference preference = group.getPreference(iter);
				switch (iter) {
				case 0:
				case 1:
				case 2:
					preference.setOnPreferenceClickListener(this);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					preference.setOnPreferenceChangeListener(this);
					break;
				}
			}
			group.getPreference(7).setOnPreferenceClickListener(this);
			group.getPreference(8).setOnPreferenceClickListener(this);
			// Requires the host to be an AKActivity; when not logged in, entry 8's summary becomes
			// the login note.
			if(!((AKActivity)getActivity()).isLogged()) {
				group.getPreference(8).setSummary(R.string.login_note);
			}
			group.getPreference(9).setOnPreferenceClickListener(this);
			group = (PreferenceGroup) preferenceScreen.getPreference(2);
		   // Only position 0 of group 2 is visited, so case 1 never runs.
		   for (int iter = 0; iter <=0; iter++) {
		   	Preference preference = group.getPreference(iter);
		   	switch (iter) {
		   	case 0:
		   	case 1:	
					preference.setOnPreferenceClickListener(this);
				   break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every menu item while settings are shown.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Activity activity = getActivity();
		FragmentManager manager=getActivity().getFragmentManager();
		switch (preference.getTitleRes()) {
		case R.string.clear_cache: {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			// Reuses the entry's title with a question mark as the confirmation text.
			String title = preference.getTitle() + "?";
			alert.setIcon(R.drawable.ic_action_alert);
			alert.setTitle(	getString(R.string.clear));
			alert.setMessage(title);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the memory and disc image caches are cleared, and only when OK
							// is pressed.
							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.clearMemoryCache();
							imageLoader.clearDiscCache();
						}
					});
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		}
			break;
		case R.string.deactivate_account: {
			final AKActivity activityAK = (AKActivity) getActivity();
			// When not logged in, the click does nothing.
			if (activityAK.isLogged()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setIcon(R.drawable.ic_action_alert);
				alert.setTitle(getString(R.string.deactivate_account));
				alert.setMessage(R.string.deactivate_account_confirm);
				 alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityAK.DeactivateAccount();
							}
						});
					alert.setNegativeButton(R.string.cancel, null);
					alert.show();
				}
		}
			break;
		case R.string.favourite_channels_manager:{
			FavouriteChannelsDialogFragment fragmentPopup = new FavouriteChannelsDialogFragment();
			fragmentPopup.show(getActivity().getFragmentManager(),"Favourite Channels Manager");
		}
	  break;
		case R.string.licenses:{
			FragmentTransaction transaction =manager.beginTransaction();
			// Added to the back stack, so Back returns to this screen.
			transaction.replace(R.id.content_frame, new LicensesFragment()).addToBackStack("licenses").commit();
		   
		}
		break;
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Always returns true, so the list keeps the newly chosen value.
		switch (preference.getTitleRes()) {
		
		case R.string.server:{
			if (newValue instanceof String){
				 AKActivity activitat = (AKActivity) getActivity();
				 String text = (String)newValue;
				 Log.d("settings","new value:"+text);
				 // Saved before the restart so the restarted activity reads the new server.
				 AKShareStore.getInstance(getActivity()).saveString("server", text);//Save at first
                 activitat.restart(1000);
			}
			}break;
		case R.string.language: {
			if (newValue instanceof String){
				 AKActivity activitat = (AKActivity) getActivity();
				 Context context=activitat.getBaseContext();
				 String text = (String)newValue;
				 Log.d("settings","new value:"+text);
				 // Picking the language already in use saves nothing and skips the restart.
				 if(Locale.getDefault().getLanguage().equals(text))
					 break;
				 Locale locale = new Locale(text);
				 // Sets the process default locale and updates the base context's resources, then
				 // saves the choice and restarts.
				 Locale.setDefault(locale);
				 Configuration config = new Configuration();
				 config.locale = locale;
				 Resources resources=context.getResources();
				 resources.updateConfiguration(config, resources.getDisplayMetrics());          
				 AKShareStore.getInstance(getActivity()).saveString("language", text);//Save at first
                 activitat.restart(1000);		 
			}
			}break;
		case R.string.tv_online: {
			AKShareStore instance = AKShareStore.getInstance(getActivity());
			// Stored as given and mirrored into the list summary at position 3.
			String newState = (String) newValue;
			instance.saveString("livePlayer", newState);
			setStreamPlayerSummary(newState);
		}
			break;
		case R.string.videos: {
			AKShareStore instance = AKShareStore.getInstance(getActivity());
			String newState = (String) newValue;
			instance.saveString("videoPlayer", newState);
			setVideoPlayerSummary(newState);
		}
			break;
		
		}
		return true;
	}
	/**
	 * A state of "1" shows the first player_summary text and any other value the second; for
	 * example, "2" gives summary[1]. The list value is also set so the shown choice matches the
	 * store.
	 */
	private void setStreamPlayerSummary(String state) {
		String[] summary = getResources().getStringArray(
				R.array.player_summary);
		PreferenceGroup group = (PreferenceGroup) getPreferenceScreen()
				.getPreference(1);
		ListPreference pref1 = (ListPreference) group.getPreference(3);
		if (state.equals("1")) {
			pref1.setSummary(summary[0]);
		} else{
			pref1.setSummary(summary[1]);
		 }
		pref1.setValue(state);
	}

	private void setVideoPlayerSummary(String state) {
		String[] summary = getResources().getStringArray(
				R.array.player_summary);
		PreferenceGroup group = (PreferenceGroup) getPreferenceScreen()
				.getPreference(1);
		// Same mapping as the live player, applied to position 4.
		ListPreference pref1 = (ListPreference) group.getPreference(4);
		if (state.equals("1")) {
			pref1.setSummary(summary[0]);
		} else{
			pref1.setSummary(summary[1]);
		 }
		pref1.setValue(state);
	}
	
	/**
	 * The language and server lists, at positions 5 and 6, only get their value set; their
	 * summaries are left unchanged.
	 */
	private void setLanguageSummary(String state) {
		PreferenceGroup group = (PreferenceGroup) getPreferenceScreen()
				.getPreference(1);
		ListPreference pref1 = (ListPreference) group.getPreference(5);
		pref1.setValue(state);
	}
	private void setServerSummary(String state) {
		PreferenceGroup group = (PreferenceGroup) getPreferenceScreen()
				.getPreference(1);
		ListPreference pref1 = (ListPreference) group.getPreference(6);
		pref1.setValue(state);
	}


}
