/*
 * Activity that lets the user browse folders and pick one as the download root. It starts at the
 * folder saved under pref_download_root_download_folder and lists that folder's subdirectories as
 * FilesLayout rows. Tapping a row descends into that folder and rebuilds the list. Ticking a row's
 * check box saves that folder to the same preference, returns RESULT_OK and closes. currentFolder
 * is the state every handler shares, and each rebuild refreshes the menu, which offers the saved
 * folder and, when one exists, the parent.
 */
package com.lanvilia.dmfa.filemanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.common.MyFileNameFilter;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.File;
import java.util.ArrayList;

public class FolderPickDialog extends ActionBarActivity
{
	/*
	 * Folder path of this dialog
	 */
	private String mainFolder = "";
	
	private ActionBar myActBar = null;
	
	
	/**
	 * Loaded in onCreate before the theme is applied; it supplies the Froyo default folder and the
	 * thumbnail path handed to each row.
	 */
	private AD appData;
	
	/**
	 * Folder whose contents are shown; every click and menu handler reads it, so it must be set
	 * before any row or menu is built.
	 */
	File currentFolder;
	
	private void initFolderPickActivity()
	{
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String mainDownloadFolderPath = "";
		// From Froyo on, the default comes from the AD instance; below it, the ADDef constant is
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			mainDownloadFolderPath = appPrefs.getString("pref_download_root_download_folder", 
					appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
		}
		else
		{
			mainDownloadFolderPath = appPrefs.getString("pref_download_root_download_folder", 
					ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
		}
		
		// The path is not checked here; if it is not a readable folder, listFiles returns null and
		// the empty-list text is shown.
		currentFolder = new File(mainDownloadFolderPath);
		
		adaptFilesLayouts();
		supportInvalidateOptionsMenu();
	}
	
	public void adaptFilesLayouts()
	{
		//header text
		((TextView)findViewById(R.id.folderPathText)).setText(currentFolder.getAbsolutePath());
		//file layouts
		LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.filesItemListLayout);
		// Old rows are removed first, so each call shows only the current folder.
		itemsLayout.removeAllViews();
		// Row tags hold indexes into this filtered listing, and the click handlers list the folder
		// again and use the tag as an index into that new listing.
		File filesInCurrFolder[] = currentFolder.listFiles(new MyFileNameFilter());
		ArrayList<File> newList = new ArrayList<File>();
		
		TextView listEmptyText = (TextView)findViewById(R.id.filesListEmptyText);
		if(filesInCurrFolder != null && filesInCurrFolder.length > 0)
		{
			listEmptyText.setVisibility(View.GONE);
			
			String[] allChildren = new String[filesInCurrFolder.length];
				
			for(int i=0; i<filesInCurrFolder.length; i++)
			{
				allChildren[i] = "...";
				newList.add(filesInCurrFolder[i]);
			}
			
			for(int i=0; i<newList.size(); i++)
			{
				// Only directories get a row, so the tag i can differ from the row's place on
				// screen: with a file at index 0 and a folder at index 1, the first row carries
				// tag 1.
				if(newList.get(i).isDirectory())
				{
					String labelTxt = newList.get(i).getName();
					
					FilesLayout newItemLayout = new FilesLayout(this);
					newItemLayout.checkBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The tag is this folder's index in the listing, not the row's
							// position.
							onFileItemCheckChanged((Integer)v.getTag(), ((CheckBox)v).isChecked());
						}
						
					});
					newItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
					
					newItemLayout.rootView.setTag(i);
					newItemLayout.checkBox.setTag(i);
					newItemLayout.rootView.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							// Reads the isDirectory flag that SetParameters set on the FilesLayout
							// holding the clicked view.
							if(((FilesLayout)(v.getParent())).isDirectory)
							{
								// Lists the folder again and checks the bound first, so a tag
								// beyond a shrunken listing is ignored instead of throwing.
								if(currentFolder.listFiles(new MyFileNameFilter()).length > (Integer)v.getTag())//if the selected position is here
								{
									// Descends one level and rebuilds the rows for the new folder.
									currentFolder = currentFolder.listFiles(new MyFileNameFilter())[(Integer)v.getTag()];
									adaptFilesLayouts();
								}
							}
						}
					});
					
					String filePath = "";
					float lengthFile = 0f;
					boolean isDir = false;
					// Entry count from list(); it stays 0 when the folder can't be read.
					int inHowManyElements = 0;
					
					if(newList.get(i) != null)
					{
						lengthFile = newList.get(i).length();
						isDir = newList.get(i).isDirectory();
						filePath = newList.get(i).getAbsolutePath();
						
						String[] listFilesStrInside = newList.get(i).list();
						if(listFilesStrInside != null)
							inHowManyElements = listFilesStrInside.length;
					}
					
					// FileTypes.folder gives the folder icon, and because the item is a directory
					// the row shows the entry count instead of a size.
					newItemLayout.SetParameters(labelTxt, lengthFile, FileTypes.folder, isDir, 
							filePath, inHowManyElements,
							appData.folderPathImageThumbs);
					itemsLayout.addView(newItemLayout);
				}
			}
		}
		else
		{
			listEmptyText.setVisibility(View.VISIBLE);
		}
		
		// Refreshes the menu so the parent-folder item matches the new current folder.
		supportInvalidateOptionsMenu();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// AD must be loaded before setTheme, and setTheme has to run before super.onCreate for the
		// theme to apply.
		if(appData == null)
			appData = AD.getInstance(getBaseContext());
		
		setTheme(appData.getSelectedApplicationTheme());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_pick_dialog_layout);
		
		// Runs after setContentView because adaptFilesLayouts looks up the header, list and
		// empty-text views.
		initFolderPickActivity();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_id);
		setSupportActionBar(toolbar);

		myActBar = getSupportActionBar();
		myActBar.setTitle(R.string.set_download_folder);
		myActBar.setSubtitle(null);
        myActBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		// Ids FIRST+400 and FIRST+401 are the values matched in onOptionsItemSelected.
		MenuItem homeFolder = menu.add(Menu.FIRST + 399, Menu.FIRST + 400, Menu.FIRST + 400, R.string.files_home_button);
		homeFolder.setIcon(R.drawable.home_second);
		MenuItemCompat.setShowAsAction(homeFolder, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// The parent item is added only when the current folder has a parent, so it disappears at
		// the root.
		if(currentFolder.getParentFile() != null)
		{
			MenuItem menuItemParentFolder = menu.add(Menu.FIRST + 399, Menu.FIRST + 401, Menu.FIRST + 401, R.string.files_parent_folder_button);
			menuItemParentFolder.setIcon(R.drawable.parent_folder_second);
			MenuItemCompat.setShowAsAction(menuItemParentFolder, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Saves the checked folder as the download folder and closes the dialog.
	 * @param pos position of the folder in the current folder's file list.
	 * @param isChecked will be <b>true</b> if the folder check box is checked.
	 * */
	public void onFileItemCheckChanged(Integer pos, Boolean isChecked)
	{
		// Unchecking does nothing; the first folder that is checked ends the dialog.
		if(isChecked)
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// pos indexes a fresh listing of the current folder, the same kind of listing the tag
			// came from.
			String folderPath = currentFolder.listFiles(new MyFileNameFilter())[pos].getAbsolutePath();
			AD.applyPrefs(sharedPrefs.edit().putString("pref_download_root_download_folder", 
					""+folderPath));
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On LGE devices up to Jelly Bean, the menu key press is consumed here and onKeyUp opens
		// the menu instead; any other key or device gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			String deviceName = android.os.Build.MANUFACTURER;
			if(deviceName.compareTo("LGE") == 0)
			{
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
					return true;
				else
					return super.onKeyDown(keyCode, event);
			}
			else
				return super.onKeyDown(keyCode, event);
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			String deviceName = android.os.Build.MANUFACTURER;
			if(deviceName.compareTo("LGE") == 0)
			{
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
				{
					openOptionsMenu();
					return true;
				}
				else
					result = super.onKeyUp(keyCode, event);
			}
			else
				result = super.onKeyUp(keyCode, event);
		}
		else
			result = super.onKeyUp(keyCode, event);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem msgItem)
	{
		// Home returns to the saved download folder, using the same defaults as
		// initFolderPickActivity.
		if (msgItem.getItemId() == Menu.FIRST + 400)//home
		{
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(appData.appContext);
			String mainDownloadFolderPath = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				mainDownloadFolderPath = defaultPreferences.getString("pref_download_root_download_folder", 
						appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
			}
			else
			{
				mainDownloadFolderPath = defaultPreferences.getString("pref_download_root_download_folder", 
						ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
			}
			
			currentFolder = new File(mainDownloadFolderPath);
			
			adaptFilesLayouts();
		}
		else if(msgItem.getItemId() == Menu.FIRST + 401)//parent
		{
			if(currentFolder != null)
				if(currentFolder.getParentFile() != null)
				{
					currentFolder = currentFolder.getParentFile();
					adaptFilesLayouts();
				}
		}
		// The action bar up arrow acts like the back key and closes the dialog without saving a
		// folder.
		if(msgItem.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(msgItem);
	}
}
