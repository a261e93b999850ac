/*
 * Shows the general preference screen and turns cloud sync on or off by linking or unlinking a
 * Dropbox account. A click on the "sync" preference either starts the link flow, whose result
 * comes back to onActivityResult under REQUEST_LINK_TO_DBX, or unlinks at once. A successful link
 * asks the hosting SettingsActivity to copy the notes already in the cloud into the local
 * database. onResume registers this fragment as a shared-preference listener and onPause
 * unregisters it, so summaries and the theme follow changes only while the screen is visible; the
 * sync summary is also recomputed from the account manager on every resume.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.garrevex.simplyNotes.prefs.PrefFontSize;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	private static final String LOG_TAG = "JN";
	/**
	 * Passed to startLink and matched in onActivityResult; results with any other request code go
	 * to the superclass.
	 */
	private static final int REQUEST_LINK_TO_DBX = 0;
	private final String DBX_APP_KEY = "YOUR_DBX_APP_KEY";
	private final String DBX_APP_SECRET = "YOUR_DBX_APP_SECRET";
	private Preference prefSync;
	private DbxAccountManager dbxAccountManager;

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == REQUEST_LINK_TO_DBX) 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				DbxAccount dbxAccount = dbxAccountManager.getLinkedAccount();
				try 
				{
					// forAccount throws Unauthorized when the link is no longer valid; the summary
					// and toast are then skipped. The cast means this fragment must be hosted by
					// SettingsActivity, or a ClassCastException is thrown.
					DbxDatastoreManager dbxDatastoreManager = DbxDatastoreManager.forAccount(dbxAccount);
					// Copies the notes already in the cloud into the local database.
					((SettingsActivity) getActivity()).initialDbSyncing(dbxDatastoreManager);
					prefSync.setSummary(getActivity().getString(R.string.on));
					Toast.makeText(getActivity(), getActivity().getString(R.string.toast_sync_is_on), Toast.LENGTH_SHORT).show();
				} 
				catch (DbxException.Unauthorized e)
				{
					e.printStackTrace();
				}
			} 
			else
			{
				Log.d(LOG_TAG, "Linking to dropbox failed");
				// A failed or cancelled link flow still counts as "on" if an account was linked
				// earlier.
				if(dbxAccountManager.hasLinkedAccount())
				{
					try
					{
						// The returned manager is discarded; the call only checks that the
						// existing link is still authorized, and an Unauthorized leaves the
						// summary unchanged.
						DbxDatastoreManager.forAccount(dbxAccountManager.getLinkedAccount());
						prefSync.setSummary(getActivity().getString(R.string.on));
					}
					catch (DbxException.Unauthorized unauthorized)
					{
						unauthorized.printStackTrace();
						Log.d(LOG_TAG, "Dbx account was unlinked remotely");
					}
				}
				else
				{
					prefSync.setSummary(getActivity().getString(R.string.off));
					Toast.makeText(getActivity(), getActivity().getString(R.string.toast_linking_to_dbx_failed), Toast.LENGTH_SHORT).show();
				}

			}
		} 
		else 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        
        // Must run before any click or resume, because both read dbxAccountManager and prefSync.
        dbxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), DBX_APP_KEY, DBX_APP_SECRET);
        prefSync = findPreference("sync");
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	return super.onCreateView(inflater, container, savedInstanceState);
    }    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    @Override
    public void onResume() 
    {
        super.onResume();
		// The theme is reapplied on each resume, so a color chosen while the screen was paused
		// shows up.
		Utils.setPrefsColorTheme(getActivity(), ((ActionBarActivity) getActivity()).getSupportActionBar(), null);
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initPrefsSummary();

        if(!dbxAccountManager.hasLinkedAccount())
        {
        	prefSync.setSummary(getActivity().getString(R.string.off));	
        }
        else
        {
        	prefSync.setSummary(getActivity().getString(R.string.on));	
        }
    }
    
    private void initPrefsSummary() 
    {
		ListPreference fontSizePref = (ListPreference) findPreference(getString(R.string.pref_font_size_key));
		fontSizePref.setSummary(fontSizePref.getEntry());
		// findPreference("sync") returns the same preference as the field, and each resume
		// attaches a new listener that replaces the previous one.
		Preference prefSync = findPreference("sync");

		prefSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Each click toggles the link. startLink gets this fragment, so the result comes
				// back to this fragment's onActivityResult.
				if (!dbxAccountManager.hasLinkedAccount())                // If no linked account
				{
					dbxAccountManager.startLink(SettingsFragment.this, REQUEST_LINK_TO_DBX);
				}
				else                                            // If linked already
				{
					dbxAccountManager.unlink();
					prefSync.setSummary(getActivity().getString(R.string.off));
					Toast.makeText(getActivity(), getActivity().getString(R.string.toast_sync_is_off), Toast.LENGTH_SHORT).show();
				}

				// Returning true marks the click as handled.
				return true;

			}
		});	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// pref is null for keys with no preference on this screen; instanceof then fails, so
		// nothing below dereferences it.
		Preference pref = findPreference(key);

		if (key.equals(getString(R.string.pref_color_one_key)))
		{
			Utils.setPrefsColorTheme(getActivity(), ((ActionBarActivity)getActivity()).getSupportActionBar(), null);
		}

		if (pref instanceof PrefFontSize)
		{
			PrefFontSize listPref = (PrefFontSize) pref;
			listPref.setSummary(listPref.getEntry());
			// The static flag is set only for font-size preferences.
			MainFragment.adapterReloadRequired=true;
		}

	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the listener is active only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
