/*
 * Shows the general settings screen and gathers the clear requests the user confirms, for the
 * calling activity to act on. onCreate applies the saved theme, loads the preference XML and shows
 * the current download root folder as a summary. It also wires the click handlers: the folder
 * entry opens the folder picker, and each of the three clear entries asks for confirmation in a
 * dialog whose Yes button queues a command in the shared OptionsCommander. Nothing is cleared
 * here; finish hands the queued command names back as a result extra. When the picker returns,
 * onActivityResult re-reads the stored folder path and refreshes the summary.
 */
package com.lanvilia.dmfa.main.options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.filemanager.FolderPickDialog;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.ResultCodes;

public class GeneralPrefs extends PreferenceActivity {
	
	/**
	 * Shared app data, looked up in onCreate; it supplies the theme and the default folder used
	 * from SDK level 8 on.
	 */
	private AD appData;
	/**
	 * Queue of confirmed clear requests, created in onCreate and read in finish, so finish relies
	 * on onCreate having run.
	 */
	OptionsCommander commands;
	
	/**
	 * Started for a result so that onActivityResult runs when the picker closes and can refresh
	 * the folder summary.
	 */
	final void startFolderPickIntent(){
	    startActivityForResult (new Intent (this, FolderPickDialog.class), ResultCodes.FOLDERPICK_RESULTCODE);
	}
	
	public void finish(){
		// Every exit, including the back key, returns RESULT_OK with the "commands" extra; the
		// array is null when the user confirmed nothing, so the caller must handle a null list.
		Intent intent = new Intent();
		intent.putExtra("commands", commands.getFullList());		
		
		setResult(Activity.RESULT_OK, intent);
		
		super.finish();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String tempPath = "";
		// SDK level 8 is Android 2.2; from there the fallback comes from appData, below it from
		// the ADDef constant, and onCreate uses the same split so both show the same default.
		if (android.os.Build.VERSION.SDK_INT >= 8){
			tempPath = prefs.getString("pref_download_root_download_folder", appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
		}else{
			tempPath = prefs.getString("pref_download_root_download_folder", ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
		}
		
		// The request and result codes are not checked: whatever closed, the summary is rebuilt
		// from the stored preference, so a path saved under this key while the picker was open
		// appears, and a cancelled pick leaves the old one.
		Preference pref = findPreference ("pref_download_root_download_folder");			
		pref.setSummary(tempPath);

		super.onActivityResult(requestCode, resultCode, data);    		
	
	}
	
	
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState){
		
		if (appData == null){
			appData = AD.getInstance(getBaseContext());
		}
		// setTheme has to come before super.onCreate and the preference inflation, otherwise the
		// screen is built with the default theme.
		setTheme(appData.getSelectedApplicationTheme_Preferences());
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general_prefs);
		// A new, empty queue on every creation; finish returns whatever it holds at that point.
		commands = new OptionsCommander();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		String tempPath = "";
		if (android.os.Build.VERSION.SDK_INT >= 8){
			tempPath = prefs.getString("pref_download_root_download_folder", appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
		}else{
			tempPath = prefs.getString("pref_download_root_download_folder", ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
		}
		
		Preference pref = findPreference ("pref_download_root_download_folder");
		pref.setSummary(tempPath);
		if (pref != null){
			// Returning true marks the click as handled, so the preference takes no further
			// default action.
			pref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener(){
				public boolean onPreferenceClick (Preference pref){
					startFolderPickIntent();
                    return true;
				}
			});
		}
		
		
		Preference clearHistoryPref = findPreference ("clearBrowserHistory");
		clearHistoryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				// The dialog is skipped while the activity is finishing, since a window shown for
				// an activity on its way out can fail to attach.
				if (!isFinishing()){
					
					AlertDialog mAlert = new AlertDialog.Builder(GeneralPrefs.this).create();
	                
	        		mAlert.setTitle(getResources().getString(R.string.settings_clearbrowserhistory_alerttitle));
	        		mAlert.setMessage(getResources().getString(R.string.settings_clearbrowserhistory_alerttext));
	        		mAlert.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.yes_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	// Only queues the request; OptionsCommander ignores a repeat,
	                            	// so confirming twice still yields one DeleteBrowserHistory
	                            	// entry.
	                            	commands.addDeleteBrowserHistoryCommand();
	                            	
	                            }
	                        });

	        		mAlert.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.no_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	//// do nothing

	                            }
	                        });
	
		            // show returns at once; the Yes listener runs later, only if the user taps it.
		            mAlert.show();
				}
				
				
				
				
				return true;
			}
		});
		
		// Same confirm-then-queue pattern as the history entry, applied to the download list.
		Preference clearDownloadList = findPreference ("clearDownloadList");
		clearDownloadList.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				if (!isFinishing()){
					
					AlertDialog mAlert = new AlertDialog.Builder(GeneralPrefs.this).create();
	                
	        		mAlert.setTitle(getResources().getString(R.string.settings_cleardownloadhistory_alerttitle));
	        		mAlert.setMessage(getResources().getString(R.string.settings_cleardownloadhistory_alerttext));
	        		mAlert.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.yes_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	// Queued behind any command confirmed earlier, so the result
	                            	// keeps confirmation order.
	                            	commands.addDeleteDownloadListCommand();
	                            	
	                            }
	                        });

	        		mAlert.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.no_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	//// do nothing

	                            }
	                        });
	
		            mAlert.show();
				}
				
				return true;
			}
		});
		
		// Same pattern for the play list, the last of the three clear entries.
		Preference clearPlayList = findPreference ("clearPlayList");
		clearPlayList.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				if (!isFinishing()){
					
					AlertDialog mAlert = new AlertDialog.Builder(GeneralPrefs.this).create();
	                
	        		mAlert.setTitle(getResources().getString(R.string.settings_clearplaylist_alerttitle));
	        		mAlert.setMessage(getResources().getString(R.string.settings_clearplaylist_alerttext));
	        		mAlert.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.yes_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	// Example: confirming history and then play list makes finish
	                            	// return {"DeleteBrowserHistory", "DeletePlayList"}.
	                            	commands.addDeletePlayListCommand();
	                            	
	                            }
	                        });

	        		mAlert.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.no_text),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	
	                            	//// do nothing

	                            }
	                        });
	
		            mAlert.show();
				}
				
				return true;
			}
		});
		
	

				
	}
	
}
