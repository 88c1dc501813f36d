/*
 * Shows a dialog-style screen that takes a link from its launching intent and decides, from the
 * link's extension and MIME type, whether it is a downloadable file or a page to browse. It then
 * fills in the file name, target folder, type icon and which action buttons are visible. Each
 * button hands the rewritten link on, either as an activity result when the extra "fromApp" is
 * "true" or as a new intent to MainActivity. controlUrl sets the flags calledFromApp and
 * startNewDownload and the header strings, and the action methods read them later. onCreate must
 * bind every view and load appData before controlUrl runs, because controlUrl writes to those
 * views and reads preferences.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.filemanager.FolderPickDialog;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.PublishingNetworks;
import com.lanvilia.dmfa.main.structs.ResultCodes;

import java.io.File;
import java.util.Locale;

public class DownloadFileDialog extends Activity {

	EditText edtxFileName;
	EditText edtxUrl;
	LinearLayout lytAutoOpen;
	LinearLayout lytPartCount;
	LinearLayout lytFolderPick;
	LinearLayout lytMore;
	LinearLayout lytOptions;
	LinearLayout lytFileName;
	TextView txtPart;
	TextView txtFolder;
	/**
	 * Parallel connection count, parsed from a preference string that defaults to "4"; it is shown
	 * in txtPart and changed through the part-count menu.
	 */
	Integer partCount = 4;
	Button btnWatch;
	Button btnDownload;
	Button btnBrowse;
	Button btnSearch;
	ImageView imgFileType;
	CheckBox cbAutoOpen;
	/**
	 * True only when the intent extra "fromApp" equals "true"; every action method uses it to
	 * choose between returning a result and starting MainActivity.
	 */
	private boolean calledFromApp = false;
	/**
	 * Set when the extra "startNewDownload" is "true"; in that case any data Uri is ignored and an
	 * empty form is prepared.
	 */
	private boolean startNewDownload = false;
	/**
	 * These four header strings start empty, but controlUrl overwrites them with getStringExtra,
	 * which yields null for absent extras, so they may be null afterwards.
	 */
	private String auth = "";
	private String cookie = "";
	private String userAgent = "";
	private String referer = "";

	/**
	 * Shared application data from AD.getInstance; it supplies the preferences (appPrefs), the
	 * download list dItems, cookies and the user agent.
	 */
	AD appData;

	/**
	 * setChecked fires the checkbox listener set in onCreate, which already writes the preference,
	 * so the explicit write below stores the same value a second time.
	 */
	final void autoOpenPrefsChanged() {
		cbAutoOpen.setChecked(!cbAutoOpen.isChecked());
		writeAutoOpenPrefsFromCheckbox();
	}

	final void browseUrl() {
		// An in-app caller gets the link back under "url" and as data, with "type" set to
		// "browse"; otherwise MainActivity is started directly with the same extras.
		if (calledFromApp) {
			Intent returnData = new Intent();
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("url", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("type", "browse");
			setResult(Activity.RESULT_OK, returnData);
			finish();
		} else {
			Intent returnData = new Intent(getBaseContext(), MainActivity.class);
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("url", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("type", "browse");
			startActivity(returnData);
			// RESULT_OK without data is set before finish, so a caller that used
			// startActivityForResult still sees success.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Reads the launch intent and prepares the dialog. The link comes either from the intent data
	 * or, for shared text, from EXTRA_TEXT. Header extras are copied only when a data Uri exists
	 * or a new download is requested; in the EXTRA_TEXT path they keep their empty defaults.
	 */
	private void controlUrl() {
		Intent baseIntent = this.getIntent();

		if (baseIntent != null) {
			String _url = null;
			Uri myUri = null;
			// The link arrived as intent data; the "fromApp" and "startNewDownload" extras decide
			// how it is used.
			if (baseIntent.getData() != null) {
				myUri = baseIntent.getData();
				String fromApp = baseIntent.getStringExtra("fromApp");

				if (fromApp != null) {
					if (fromApp.equals("true")) {
						calledFromApp = true;
					} else {
						calledFromApp = false;
					}
				} else {
					calledFromApp = false;
				}
				// A "startNewDownload" value of "true" discards the data Uri, so the dialog opens
				// as an empty form.
				String sNewDownload = baseIntent
						.getStringExtra("startNewDownload");
				if (sNewDownload != null) {
					if (sNewDownload.equals("true")) {
						startNewDownload = true;
						_url = null;
					} else {
						startNewDownload = false;
						_url = myUri.toString();
					}
				} else {
					startNewDownload = false;
					_url = myUri.toString();
				}

				referer = baseIntent.getStringExtra("referrer");
				auth = baseIntent.getStringExtra("auth");
				cookie = baseIntent.getStringExtra("cookie");
				userAgent = baseIntent.getStringExtra("userAgent");
			} else {
				// Without a data Uri, the intent is either an empty new-download request or a
				// share whose text is the link.
				String sNewDownload = baseIntent
						.getStringExtra("startNewDownload");
				if (sNewDownload != null) {
					if (sNewDownload.equals("true")) {
						startNewDownload = true;
						_url = null;
						String fromApp = baseIntent
								.getStringExtra("fromApp");

						if (fromApp != null) {
							if (fromApp.equals("true")) {
								calledFromApp = true;
							} else {
								calledFromApp = false;
							}
						} else {
							calledFromApp = false;
						}

						referer = baseIntent.getStringExtra("referrer");
						auth = baseIntent.getStringExtra("auth");
						cookie = baseIntent.getStringExtra("cookie");
						userAgent = baseIntent.getStringExtra("userAgent");

					} else {
						startNewDownload = false;
						// Shared text is treated as the link; calledFromApp is forced false, so
						// actions go through MainActivity.
						_url = baseIntent
								.getStringExtra(Intent.EXTRA_TEXT);
						calledFromApp = false;
					}
				} else {
					startNewDownload = false;
					_url = baseIntent.getStringExtra(Intent.EXTRA_TEXT);
					calledFromApp = false;
				}

			}

			if (_url != null) {

				// The link is normalised once here; every later test and the URL field use this
				// http form.
				String myurl = _url.replaceFirst("vd://", "http://")
						.replaceFirst("fddm://", "http://")
						.replaceFirst("dmfa://", "http://")
						.replaceFirst("cb://", "http://");

				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String mimeType = null;
				// fileExt returns the extension with its dot or null; substring(1) drops the dot,
				// e.g. ".mp4" becomes "mp4" before the MIME lookup.
				String fileExt = fileExt(myurl);
				if (fileExt != null) {
					mimeType = mime
							.getMimeTypeFromExtension(fileExt(myurl)
									.substring(1));
				}

				// getCategory yields the part of the MIME type before the slash, e.g. "video" for
				// ".mp4", or "other" when nothing is known.
				String type = getCategory(myurl);

				// Default layout: the download and "more" buttons are shown and the options are
				// collapsed; the later checks may override it.
				btnDownload.setVisibility(View.VISIBLE);
				lytMore.setVisibility(View.VISIBLE);
				lytOptions.setVisibility(View.GONE);
				btnSearch.setVisibility(View.GONE);
				btnBrowse.setVisibility(View.GONE);
				btnWatch.setVisibility(View.GONE);
				if (myurl.startsWith("rtsp://")
						|| myurl.startsWith("blob:")) {
					btnDownload.setVisibility(View.GONE);
				}

				// Under the google publishing network, any link containing "youtube" hides
				// download and "more". In-app callers get search and watch, and other callers get
				// only browse.
				if (myurl.toLowerCase(Locale.getDefault()).contains(
						"youtube")) {
					if (appData.appPrefs
							.getString(
									"pref_app_publishing_network",
									ADDef.DEFLT_APP_PUBLISHING_NETWORK)
							.equals(PublishingNetworks.google)) {
						if (calledFromApp) {
							btnDownload.setVisibility(View.GONE);
							btnSearch.setVisibility(View.VISIBLE);
							lytMore.setVisibility(View.GONE);
							lytOptions.setVisibility(View.GONE);
							btnBrowse.setVisibility(View.GONE);
							btnWatch.setVisibility(View.VISIBLE);
						} else {

							btnDownload.setVisibility(View.GONE);
							btnSearch.setVisibility(View.GONE);
							lytMore.setVisibility(View.GONE);
							lytOptions.setVisibility(View.GONE);
							btnBrowse.setVisibility(View.VISIBLE);
							btnWatch.setVisibility(View.GONE);
						}
					}
				}

				if ((fileExt != null
						&& mime.hasMimeType(mimeType)
						&& (!type.equalsIgnoreCase("text")
								&& !mimeType.equals("application/xhtml+xml")
								&& !mimeType.equals("application/xml") && !mimeType
									.equals("application/xhtml"))) ||
						(type != null && type.equalsIgnoreCase("video"))) {

					// The item is used only locally, to work out the displayed name, type and
					// icon.
					DownloadItem item = new DownloadItem(null);
					item.url = myurl;
					item.fileName = MainActivity.getFileNameFromUrl(myurl);
					String _folderPath = null;
					// On SDK 8 or later the instance default folder from appData applies;
					// otherwise the ADDef constant is the default. The preference key is the same
					// in both cases.
					if (Build.VERSION.SDK_INT >= 8) {
						_folderPath = appData.appPrefs.getString(
								"pref_download_root_download_folder",
								appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
					} else {
						_folderPath = appData.appPrefs.getString(
								"pref_download_root_download_folder",
								ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
					}
					txtFolder.setText(_folderPath);
					if (type.equalsIgnoreCase("audio")) {
						item.fileType = FileTypes.music;
					} else if (type.equalsIgnoreCase("video")
							|| (type != null && type
									.equalsIgnoreCase("video"))) {
						item.fileType = FileTypes.video;
					} else if (type.equalsIgnoreCase("image")) {
						item.fileType = FileTypes.image;
					} else if (fileExt(myurl) != null
							&& fileExt(myurl).equalsIgnoreCase(".apk")) {
						item.fileType = FileTypes.apk;
					} else if (fileExt(myurl) != null
							&& fileExt(myurl).equalsIgnoreCase(".zip")) {
						item.fileType = FileTypes.zip;
					} else {
						item.fileType = FileTypes.other;
					}

					item.setStatus(DownloadStatus.initialized);
					item.userAgent = userAgent;
					item.cookie = cookie;
					item.auth = auth;
					item.referer = referer;

					// baseName keeps only the last segment of the "fileName" extra, e.g.
					// "a/b/c.mp4" becomes "c.mp4". "." or ".." become empty, so the name from the
					// link is used instead, and getFileName then makes it unique on disk and in
					// the list.
					String extraFileName = baseName(baseIntent
							.getStringExtra("fileName"));
					if ((extraFileName != null)
							&& !(extraFileName.equals(""))) {
						edtxFileName.setText(getFileName(extraFileName));
					} else {
						edtxFileName
								.setText(getFileName(item.fileName));
					}

					if (item.fileType == FileTypes.video) {
						imgFileType.setImageResource(R.drawable.video_file_prime);
						boolean isYoutube = myurl.toLowerCase(
								Locale.getDefault()).contains("youtube");
						if (!((myurl.startsWith("rtsp://") || myurl
								.startsWith("blob:")) & isYoutube))
							btnWatch.setVisibility(View.VISIBLE);
					} else if (item.fileType == FileTypes.apk) {
						imgFileType.setImageResource(R.drawable.apk_file_prime);
					} else if (item.fileType == FileTypes.music) {
						imgFileType.setImageResource(R.drawable.music_file_prime);
					} else if (item.fileType == FileTypes.image) {
						imgFileType.setImageResource(R.drawable.image_file_prime);
					} else if (item.fileType == FileTypes.zip) {
						imgFileType.setImageResource(R.drawable.file_zip_prime);
					} else if (item.fileType == FileTypes.other) {
						imgFileType.setImageResource(R.drawable.browser_prime);
					}

					edtxUrl.setText(item.url);

				} else { // Link is not a downloadable file type:
							// set up the buttons for browsing

					btnDownload.setVisibility(View.VISIBLE);
					lytMore.setVisibility(View.VISIBLE);
					lytOptions.setVisibility(View.GONE);
					btnSearch.setVisibility(View.GONE);
					btnBrowse.setVisibility(View.VISIBLE);
					// The same youtube and publishing-network override as above; here it replaces
					// the browse-oriented defaults just set.
					if (myurl.toLowerCase(Locale.getDefault()).contains(
							"youtube")) {
						if (appData.appPrefs
								.getString(
										"pref_app_publishing_network",
										ADDef.DEFLT_APP_PUBLISHING_NETWORK)
								.equals(PublishingNetworks.google)) {
							if (calledFromApp) {
								btnDownload.setVisibility(View.GONE);
								btnSearch.setVisibility(View.VISIBLE);
								lytMore.setVisibility(View.GONE);
								lytOptions.setVisibility(View.GONE);
								btnBrowse.setVisibility(View.GONE);
								btnWatch.setVisibility(View.VISIBLE);
							} else {

								btnDownload.setVisibility(View.GONE);
								btnSearch.setVisibility(View.GONE);
								lytMore.setVisibility(View.GONE);
								lytOptions.setVisibility(View.GONE);
								btnBrowse.setVisibility(View.VISIBLE);
								btnWatch.setVisibility(View.GONE);
							}
						}
					}
					DownloadItem item = new DownloadItem(null);
					item.url = myurl;
					item.fileName = MainActivity.getFileNameFromUrl(myurl);
					String _folderPath = null;
					if (Build.VERSION.SDK_INT >= 8) {
						_folderPath = appData.appPrefs.getString(
								"pref_download_root_download_folder",
								appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
					} else {
						_folderPath = appData.appPrefs.getString(
								"pref_download_root_download_folder",
								ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
					}
					txtFolder.setText(_folderPath);
					item.setStatus(DownloadStatus.initialized);
					item.userAgent = userAgent;
					item.cookie = cookie;
					item.auth = auth;
					item.referer = referer;

					item.fileType = FileTypes.other;
					String extraFileName = baseName(baseIntent
							.getStringExtra("fileName"));
					if ((extraFileName != null)
							&& !(extraFileName.equals(""))) {
						edtxFileName.setText(getFileName(extraFileName));
					} else {
						edtxFileName
								.setText(getFileName(item.fileName));
					}
					imgFileType.setImageResource(R.drawable.browser_prime);

					edtxUrl.setText(item.url);

				}
			} else if (startNewDownload) { // New download without a URL:
											// prepare the dialog
				lytFileName.setVisibility(View.GONE);
				// With no link, the file-name row is hidden and the options are opened so the user
				// can type a URL.
				btnDownload.setVisibility(View.VISIBLE);
				lytMore.setVisibility(View.GONE);
				lytOptions.setVisibility(View.VISIBLE);
				btnSearch.setVisibility(View.GONE);
				btnBrowse.setVisibility(View.GONE);
				btnWatch.setVisibility(View.GONE);
				String _folderPath = null;
				if (Build.VERSION.SDK_INT >= 8) {
					_folderPath = appData.appPrefs.getString(
							"pref_download_root_download_folder",
							appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
				} else {
					_folderPath = appData.appPrefs.getString(
							"pref_download_root_download_folder",
							ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
				}
				txtFolder.setText(_folderPath);

				// This placeholder marks the name as unset; the in-app branch of downloadFile
				// replaces it with a unique name derived from the entered URL.
				edtxFileName.setText("startNewDownload");
				edtxFileName.setVisibility(View.GONE);
				imgFileType.setImageResource(R.drawable.browser_prime);
				edtxUrl.setText("");

			}

		}

	}

	final void downloadFile() {
		if (calledFromApp) {
			Intent returnData = new Intent();
			boolean allok = false;
			String _url = null;

			if (edtxUrl.getText() != null) {
				if (edtxUrl.getText().toString() != null) {
					if (edtxUrl.getText().toString() != "") {
						if (edtxUrl.getText().length() > 8) {
							_url = this.edtxUrl
									.getText()
									.toString()
									.replaceFirst("vd://", "http://")
									.replaceFirst("fddm://", "http://")
									.replaceFirst("dmfa://", "http://")
									.replaceFirst("cb://", "http://");
							allok = true;
							returnData.putExtra("url", _url);
						}
					}
				}
			}

			if (allok) {

				// The new-download placeholder is swapped for a free name built from the last
				// segment of the URL.
				if (edtxFileName.getText().toString().equals("startNewDownload")) {
					edtxFileName.setText(getFileName(MainActivity
							.getFileNameFromUrl(_url)));
				}

				// Null, empty and "." all count as absent. The cookie comes from appData for this
				// URL, the user agent from appData, auth becomes ".", and the referer becomes the
				// URL itself. These assignments persist in the fields.
				if (cookie == null || cookie.equals("") || cookie.equals(".")) {
					cookie = appData.getCookie(_url);
				}

				if (userAgent == null || userAgent.equals("") || userAgent.equals(".")) {
					userAgent = appData.getUserAgent();
				}

				if (auth == null || auth.equals("") || auth.equals(".")) {
					auth = ".";
				}
				if (referer == null || referer.equals("") || referer.equals(".")) {
					referer = _url;
				}
				returnData.putExtra("fileName", edtxFileName.getText()
						.toString());
				returnData.putExtra("auth", auth);
				returnData.putExtra("referer", referer);
				returnData.putExtra("cookie", cookie);
				returnData.putExtra("userAgent", userAgent);
				returnData.putExtra("type", "download");
				setResult(Activity.RESULT_OK, returnData);
				finish();
			} else {
				Animation wiggle = AnimationUtils.loadAnimation(this,
						R.anim.wiggle);
				edtxUrl.startAnimation(wiggle);
			}
		} else {
			// MainActivity receives the URL, name and headers as they stand, including any null
			// headers left by controlUrl.
			Intent returnData = new Intent(getBaseContext(), MainActivity.class);
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("url", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("fileName", edtxFileName.getText().toString());
			returnData.putExtra("auth", auth);
			returnData.putExtra("referer", referer);
			returnData.putExtra("cookie", cookie);
			returnData.putExtra("userAgent", userAgent);
			returnData.putExtra("type", "download");
			startActivity(returnData);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private String fileExt(String path) {
		String extension = "none";

		if (path != null) {
			// The query string is cut off only when "?" is not the first character.
			if (path.indexOf("?") > 0) {
				path = path.substring(0, path.indexOf("?"));
			}
			// no extension when the last part of the path has no dot (a dot in the host name is none)
			if (path.lastIndexOf(".") == -1 || path.lastIndexOf(".") < path.lastIndexOf("/")
					|| path.lastIndexOf("/") == path.indexOf("://") + 2) {
				return null;
			} else {
				extension = path.substring(path.lastIndexOf("."));
				// Text from the first "%" on is dropped, so ".mp4%20x" becomes ".mp4".
				if (extension.indexOf("%") > -1) {
					extension = extension.substring(0, extension.indexOf("%"));
				}
				if (extension.indexOf("/") > -1) {
					extension = extension.substring(0, extension.indexOf("/"));
				}

				extension = extension.toLowerCase(Locale.getDefault());
				return extension;
			}
		} else
			return "none";
	}

	private String fileName(String path) {
		if (path.indexOf("?") > -1) {
			path = path.substring(0, path.indexOf("?"));
		}

		String filename = path.substring(path.lastIndexOf("/") + 1);
		filename = filename.toLowerCase(Locale.getDefault());
		return filename;
	}

	/**
	 * Strips any leading path with '/' separators; null stays null, and "." or ".." become an
	 * empty string so callers fall back to another name.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Maps a link to its top-level MIME category, e.g. ".png" gives "image/png" and so "image".
	 * The result is "other" when the link has no extension or the extension is unknown.
	 */
	private String getCategory(String url) {
		String MIME_TYPE = "other";

		if (url != null & url != "") {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String mimeType = null;
			String fileExt = null;
			fileExt = fileExt(url);
			if (fileExt != null) {
				mimeType = mime.getMimeTypeFromExtension(fileExt.substring(1));
			}

			if (mimeType != null) {
				MIME_TYPE = mimeType.substring(0, mimeType.indexOf("/"));
			}
		}

		return MIME_TYPE;
	}

	/**
	 * Splits at the last dot, e.g. "clip.mp4" into "clip" and ".mp4". If that name exists in the
	 * root download folder or is listed in dItems with the same parentFolder, it tries
	 * "clip1.mp4", "clip2.mp4" and so on until both checks pass. A name without a dot gains a
	 * plain suffix, as in "readme1". Only the root folder preference is checked, not the type
	 * subfolders set by refreshInterfaceElements.
	 */
	private String getFileName(String filename) {
		String filepath = filename;
		String fileExt = "";
		if (filename.contains(".")) {
			filepath = filename.substring(0, filename.lastIndexOf('.'));
			fileExt = filename.substring(filename.lastIndexOf('.'));
		}

		String folderPath = null;
		if (appData != null && Build.VERSION.SDK_INT >= 8) {
			folderPath = appData.appPrefs.getString(
					"pref_download_root_download_folder",
					appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
		} else {
			folderPath = appData.appPrefs.getString(
					"pref_download_root_download_folder",
					ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
		}
		// Append a counter until the name is free on disk and in the download list
		boolean listed = false;
		// First pass: the unsuffixed name is taken when any list entry has both the same file name
		// and the same folder.
		for (int i = 0; appData.dItems != null && i < appData.dItems.size(); i++) {
			if (filename.equals(appData.dItems.get(i).fileName)
					&& folderPath.equals(appData.dItems.get(i).parentFolder)) {
				listed = true;
			}
		}
		if (listed || new File(folderPath + "/" + filename).exists()) {
			boolean nameTaken = true;
			Integer c = 0;
			// On each try, the disk result sets nameTaken; if the file does not exist, a matching
			// list entry can still mark the name as taken.
			while (nameTaken) {
				c++;
				filename = filepath + c + fileExt;
				File f = new File(folderPath + "/" + filename);

				nameTaken = (f.exists());
				if (!f.exists()) {
					if (appData != null) {
						if (appData.dItems != null) {
							for (int i = 0; i < appData.dItems.size(); i++) {
								if (filename
										.equals(appData.dItems.get(i).fileName)) {
									if (folderPath
											.equals(appData.dItems.get(i).parentFolder)) {
										nameTaken = true;
									}

								}
							}
						}
					}
				}
			}

			return filename;
		} else {
			return filename;
		}
	}

	/**
	 * Runs after the folder picker returns. It reloads the part count and the auto-open state, and
	 * for downloadable links shows the root folder plus a type subfolder, e.g. a ".mp3" link
	 * becomes root + "/Music/". For other links the folder label is left unchanged.
	 */
	private void refreshInterfaceElements() {
		// parseInt needs the stored preference to be a decimal integer string; any other value
		// throws NumberFormatException.
		this.partCount = Integer.parseInt(appData.appPrefs.getString(
				"pref_download_parallel_download_part_count",
				"4"));

		txtPart.setText("" + partCount);
		String folderPath = appData.appPrefs.getString(
				"pref_download_root_download_folder",
				"pref_download_root_download_folder");
		String myurl = edtxUrl.getText().toString()
				.replaceFirst("vd://", "http://")
				.replaceFirst("fddm://", "http://")
				.replaceFirst("dmfa://", "http://")
				.replaceFirst("cb://", "http://");
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String mimeType = null;
		String fileExt = fileExt(myurl);
		if (fileExt != null) {
			mimeType = mime.getMimeTypeFromExtension(fileExt(myurl).substring(1));
		}

		String type = "none";
		if (mimeType != null) {

			type = mimeType.substring(0, mimeType.indexOf("/"));
		}
		// The same downloadable test as in controlUrl, except that the video category alone does
		// not qualify here.
		if ((fileExt != null
				&& mime.hasMimeType(mimeType)
				&& (!type.equalsIgnoreCase("text")
						&& !mimeType.equals("application/xhtml+xml")
						&& !mimeType.equals("application/xml") && !mimeType
						.equals("application/xhtml")))

		) {
			if (Build.VERSION.SDK_INT >= 8) {
				folderPath = appData.appPrefs.getString(
						"pref_download_root_download_folder",
						appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
			} else {
				folderPath = appData.appPrefs.getString(
						"pref_download_root_download_folder",
						ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
			}
			if (type.equalsIgnoreCase("audio")) {
				folderPath = folderPath + "/Music/";

			} else if (type.equalsIgnoreCase("video")
					|| (fileExt(myurl) != null && fileExt(myurl)
							.equalsIgnoreCase(".ts"))) {
				folderPath = folderPath + "/Video/";

			} else if (type.equalsIgnoreCase("image")) {
				folderPath = folderPath + "/Image/";

			} else if (fileExt(myurl) != null
					&& fileExt(myurl).equalsIgnoreCase(".apk")) {
				folderPath = folderPath + "/Apk/";

			}

			else if (fileExt(myurl) != null
					&& fileExt(myurl).equalsIgnoreCase(".zip")) {
				// Zip files share the Other subfolder with every unmatched type.
				folderPath = folderPath + "/Other/";

			} else {
				folderPath = folderPath + "/Other/";
			}
			txtFolder.setText(folderPath);
		}
		cbAutoOpen
				.setChecked(appData.appPrefs
						.getBoolean(
								"pref_download_dialog_auto_open",
								ADDef.DEFLT_DOWNLOAD_DIALOG_AUTO_OPEN));

	}

	/**
	 * Sends the link with "type" "youtube_search"; only the MainActivity path also sets data and
	 * puts the link under "referrer".
	 */
	final void searchYoutubeVideo() {
		if (calledFromApp) {
			Intent returnData = new Intent();
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("url", _url);
			returnData.putExtra("fileName", edtxFileName.getText().toString());
			returnData.putExtra("type", "youtube_search");
			setResult(Activity.RESULT_OK, returnData);
			finish();
		} else {
			Intent returnData = new Intent(getBaseContext(), MainActivity.class);
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("url", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("fileName", edtxFileName.getText().toString());
			returnData.putExtra("referrer", _url);
			returnData.putExtra("type", "youtube_search");
			startActivity(returnData);
			setResult(Activity.RESULT_OK);
			finish();
		}

	}

	/**
	 * The result code constant also serves as the request code; onActivityResult matches on it.
	 */
	final void startFolderPickIntent() {
		Intent startFolderPickIntent = new Intent(this, FolderPickDialog.class);
		this.startActivityForResult(startFolderPickIntent, ResultCodes.FOLDERPICK_RESULTCODE);
	}

	/**
	 * The link travels under "videoPath" rather than "url", with "type" "watch_video".
	 */
	final void watchVideo() {
		if (calledFromApp) {
			Intent returnData = new Intent();
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("videoPath", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("type", "watch_video");
			setResult(Activity.RESULT_OK, returnData);
			finish();
		} else {
			Intent returnData = new Intent(getBaseContext(), MainActivity.class);
			String _url = this.edtxUrl.getText().toString()
					.replaceFirst("vd://", "http://")
					.replaceFirst("fddm://", "http://")
					.replaceFirst("dmfa://", "http://")
					.replaceFirst("cb://", "http://");
			returnData.putExtra("videoPath", _url);
			returnData.setData(Uri.parse(_url));
			returnData.putExtra("type", "watch_video");
			startActivity(returnData);
			setResult(Activity.RESULT_OK);
			finish();
		}

	}

	/**
	 * Stores the checkbox state under "pref_download_dialog_auto_open" and saves it through
	 * AD.applyPrefs.
	 */
	final void writeAutoOpenPrefsFromCheckbox() {
		Editor prefsEditor = appData.appPrefs.edit();
		prefsEditor.putBoolean("pref_download_dialog_auto_open",
				this.cbAutoOpen.isChecked());
		AD.applyPrefs(prefsEditor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The labels are refreshed from the preferences whenever this request returns, whatever
		// its resultCode.
		if (requestCode == ResultCodes.FOLDERPICK_RESULTCODE) {
			refreshInterfaceElements();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// appData has to exist before setTheme, because the dialog theme comes from it, and
		// setTheme has to run before super.onCreate and setContentView for the theme to apply.
		if (appData == null) {
			appData = AD.getInstance(this.getBaseContext());
		}
		setTheme(appData.getSelectedApplicationTheme_Dialog());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_dialog_layout);

		partCount = Integer
				.parseInt(appData.appPrefs.getString(
						"pref_download_parallel_download_part_count",
						"4"));
		this.txtPart = (TextView) this
				.findViewById(R.id.downloadDialogPartCountText);

		this.txtPart.setText("" + partCount);

		String _folderPath = null;
		if (Build.VERSION.SDK_INT >= 8) {
			_folderPath = appData.appPrefs.getString(
					"pref_download_root_download_folder",
					appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
		} else {
			_folderPath = appData.appPrefs.getString(
					"pref_download_root_download_folder",
					ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
		}

		this.txtFolder = (TextView) this
				.findViewById(R.id.downloadDialogFolderPathText);
		this.txtFolder.setText(_folderPath);

		imgFileType = (ImageView) this
				.findViewById(R.id.downloadDialogFileNameTypeImage);
		cbAutoOpen = (CheckBox) this
				.findViewById(R.id.downloadDialogAutoOpenCheckbox);
		cbAutoOpen
				.setChecked(appData.appPrefs
						.getBoolean(
								"pref_download_dialog_auto_open",
								ADDef.DEFLT_DOWNLOAD_DIALOG_AUTO_OPEN));
		cbAutoOpen
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						writeAutoOpenPrefsFromCheckbox();

					}

				});
		btnWatch = (Button) this
				.findViewById(R.id.downloadDialogWatchButton);
		btnWatch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				watchVideo();
			}
		});
		btnDownload = (Button) this
				.findViewById(R.id.downloadDialogDownloadButton);
		btnDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadFile();
			}
		});
		btnBrowse = (Button) this
				.findViewById(R.id.downloadDialogBrowseButton);
		btnBrowse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				browseUrl();
			}
		});

		btnSearch = (Button) this
				.findViewById(R.id.downloadDialogSearchButton);
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchYoutubeVideo();
			}
		});

		((LinearLayout) findViewById(R.id.downloadDialogRootLayout))
				.setOnClickListener(new OnClickListener() {
					// A tap on the outer root layout closes the dialog.
					public void onClick(View v) {
						finish();
					}
				});
		((LinearLayout) findViewById(R.id.downloadDialogMainWindow))
				.setOnClickListener(new OnClickListener() {
					// The empty listener makes the inner window consume taps, so touches inside it
					// do not reach the root listener and close the dialog.
					public void onClick(View v) {
					}
				});
		lytOptions = (LinearLayout) this
				.findViewById(R.id.downloadDialogMoreOptions);
		lytOptions.setVisibility(View.GONE);
		lytMore = (LinearLayout) this
				.findViewById(R.id.downloadDialogMoreButton);
		lytMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Opening the options also shows the download and watch buttons, even where
				// controlUrl hid them.
				if (lytOptions.getVisibility() != View.VISIBLE) {
					lytOptions.setVisibility(View.VISIBLE);
					btnDownload.setVisibility(View.VISIBLE);
					btnWatch.setVisibility(View.VISIBLE);
				} else {
					lytOptions.setVisibility(View.GONE);
				}
			}
		});
		edtxFileName = (EditText) this
				.findViewById(R.id.downloadDialogFileNameText);
		edtxUrl = (EditText) this
				.findViewById(R.id.downloadDialogRemotePathText);

		lytAutoOpen = (LinearLayout) this
				.findViewById(R.id.downloadDialogAutoOpenButton);
		lytAutoOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				autoOpenPrefsChanged();

			}
		});

		lytFolderPick = (LinearLayout) this
				.findViewById(R.id.downloadDialogFolderPick);
		lytFolderPick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startFolderPickIntent();

			}
		});
		lytFileName = (LinearLayout) this
				.findViewById(R.id.downloadDialogFileNameLayout);
		lytPartCount = (LinearLayout) this
				.findViewById(R.id.downloadDialogPartCountButton);
		// The menu entries come from a string-array resource; the chosen entry is parsed as the
		// new part count, shown, and saved as a string preference. Any exception is only printed,
		// and the count stays unchanged.
		lytPartCount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					final CharSequence[] charSequenceItems = DownloadFileDialog.this
							.getResources().getStringArray(
									R.array.part_count_list_items);

					AlertDialog.Builder menuChoiceBuilder = new AlertDialog.Builder(
							DownloadFileDialog.this);
					menuChoiceBuilder.setTitle("Connection Count");
					menuChoiceBuilder.setItems(charSequenceItems,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									// Each menu entry must be a plain integer, or parseInt throws
									// and the outer catch does not apply inside this callback.
									DownloadFileDialog.this.partCount = Integer
											.parseInt(charSequenceItems[item]
													+ "");

									DownloadFileDialog.this.txtPart
											.setText("" + partCount);
									AD.applyPrefs(appData.appPrefs.edit()
											.putString("pref_download_parallel_download_part_count", partCount.toString()));
								}
							});

					AlertDialog menuChoiceMenu = menuChoiceBuilder.create();

					menuChoiceMenu.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// controlUrl runs only after every view is bound, because it sets their text and
		// visibility.
		controlUrl();

		// Selects the name without its extension, e.g. "clip.mp4" selects "clip". When there is no
		// dot, or the dot is the first character, the whole text is selected.
		int lastDotIndex = edtxFileName.getText().toString().lastIndexOf(".");
		if (lastDotIndex > 0) {
			edtxFileName.setSelection(0, lastDotIndex);
		} else {
			edtxFileName.selectAll();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallow the menu key on older LG devices
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (Build.VERSION.SDK_INT <= 16)
				&& (Build.MANUFACTURER.compareTo("LGE") == 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The key-up half of the menu-key handling opens the options menu directly on the same devices
	 * whose key-down is swallowed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (Build.VERSION.SDK_INT <= 16)
				&& (Build.MANUFACTURER.compareTo("LGE") == 0)) {
			this.openOptionsMenu(); // open options menu
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
