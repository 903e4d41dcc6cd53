/*
 * Base activity that holds back dictionary setup, billing restore, remote config fetch and asset
 * copying until the external storage permission is granted. Work asked for before the permission
 * exists is recorded in pendingDictInit and pendingConfigLoad, and onRequestPermissionsResult
 * replays it once the grant arrives. onResume handles a grant made elsewhere, such as on the app
 * settings screen opened from the settings dialog. A denial leads to a rationale dialog, a
 * settings dialog or closing the activity, depending on how many requests were made and how
 * quickly the denial came. Bundled dictionary files are copied from assets into the
 * DictionaryManager cache directory: either just HEADER, REC_0 and REC_1, or every file.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenlerel.config.AppSettings;
import com.fenlerel.config.FetchListener;
import com.fenlerel.billing.BillingFacade;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.PopupManager;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.DictionaryLoadRequest;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StoragePermissionActivity extends BillingBaseActivity implements MSDictApp.Action {

	protected boolean initialized;

	private boolean pendingDictInit;
	private boolean storageGranted;
	private boolean permissionGranted;
	private boolean openedAppSettings;
	private AlertDialog permissionDialog;

	/**
	 * Counts permission requests made by this instance; at 2 or more, a further slow denial closes
	 * the activity instead of explaining again.
	 */
	private int permissionRequestCount;
	/**
	 * Time in milliseconds of the last request, or 0 after a grant; isDeniedRecently measures a
	 * denial against it.
	 */
	private long lastRequestTime;
	/**
	 * Result of the last isDeniedRecently call, read later by checkStoragePermission.
	 */
	private boolean recentlyDenied;
	private Snackbar permissionSnackbar;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permission state at creation; onResume compares against it to spot a grant that arrived
		// later without passing through onRequestPermissionsResult.
		storageGranted = PopupManager.hasStoragePermission(this);

		if (savedInstanceState == null) {
			initialized = false;
			pendingDictInit = false;
			openedAppSettings = false;
			permissionGranted = false;
			permissionRequestCount = 0;
			// On a fresh start, the bundled core files are copied only when the cache is marked
			// clean and some dictionary lacks its HEADER, REC_0 or REC_1 file.
			if (DictionaryManager.isCacheMarkedClean(this)) {
				copyMissingDictionaryFiles();
			}
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();

		MSDictApp.startTttHideService(this);

		// On Android 10 and later, a pending tap-to-translate refresh is applied only once overlay
		// permission is available; until then the flag stays set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
			TapToTranslatePrefs.needsRefresh(this) &&
			Settings.canDrawOverlays(this)) {
			TapToTranslatePrefs.setNeedRefresh(this, false);
			TTTSettingsFragment.applyTranslateEnabled(this, true);
		}

		// True only for a grant made after onCreate and outside the request callback, which would
		// already have replayed the pending work. Setting storageGranted afterwards keeps this
		// from running again on later resumes.
		boolean checkPermission = PopupManager.hasStoragePermission(this) &&
			!storageGranted && !permissionGranted;

		if(checkPermission) {
			setupDictionaries();
			perform();
			storageGranted = true;
		}

		if (configLoaded)
			FeaturedWordsWidget.startWotdServiceIfNeeded(this);

		// The user went to the app settings screen from the settings dialog and came back still
		// without the permission, so the dialog is shown again.
		if (openedAppSettings && !PopupManager.hasStoragePermission(this)) {
			openedAppSettings = false;
			showSettingsDialog();
		}
	}

	public void onPause() {
		MSDictApp.startTttIfAllowed(this);
		super.onPause();
	}

	/**
	 * These flags are static, so every instance of this activity shares them and they outlive it.
	 * They are also written to and read back from the instance state bundle.
	 */
	private static boolean pendingConfigLoad = false;
	private static boolean configLoaded = false;

	@Override
	protected void onLicenseRevoked() {
		// Resets the dictionary manager and wipes its cache, then refills the cache from bundled
		// assets when the clean marker is set.
		DictionaryManager.getInstance(this).reset();
		DictionaryManager.clearCache(this);

		if (DictionaryManager.isCacheMarkedClean(this)) {
			copyDictionaryAssets();
			copyAllAssets();
		}
	}

	@Override
	protected boolean needsBillingCheck() {
		return MSDictApp.isSubscribed(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each key is read only if present, so a missing key leaves the static value as it was.
		if (savedInstanceState.containsKey("_callConfigurationLoadedAfterPermissions"))
			pendingConfigLoad = savedInstanceState.getBoolean("_callConfigurationLoadedAfterPermissions");
		if (savedInstanceState.containsKey("_callDictionaryInitializerAfterPermissions"))
			pendingDictInit = savedInstanceState.getBoolean("_callDictionaryInitializerAfterPermissions");
		if (savedInstanceState.containsKey("configurationLoaded"))
			configLoaded = savedInstanceState.getBoolean("configurationLoaded");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("_callConfigurationLoadedAfterPermissions", pendingConfigLoad);
		outState.putBoolean("_callDictionaryInitializerAfterPermissions", pendingDictInit);
		outState.putBoolean("configurationLoaded", configLoaded);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 1 is the one used by requestStoragePermission; any other code goes to the
		// superclass.
		if (requestCode == 1) {
			dismissSnackbar();
			// An empty result array is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
				// With the request time cleared, isDeniedRecently returns false until a new
				// request is made.
				lastRequestTime = 0;
				// Replays work deferred while the permission was missing: perform first, then
				// dictionary init without reloading configuration.
				if (pendingConfigLoad)
					perform();
				if (pendingDictInit)
					initDictionary(false);
			} else {
				// A quick denial shows the settings dialog; otherwise fewer than two requests show
				// the rationale, which asks again. Example: a first slow denial with count 1 shows
				// the rationale, its OK raises the count to 2, and a second slow denial finishes
				// the activity.
				if(isDeniedRecently()) {
					showSettingsDialog();
				} else {
					if (permissionRequestCount < 2) {
						showRationaleDialog();
					} else {
						finish();
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void copyMissingDictionaryFiles() {
		// Stops at the first dictionary missing a file. One miss triggers copying the three core
		// files of every bundled dictionary, not just the one that is missing.
		DictionaryInfo[] all = DictionaryManager.getInstance(this).getDictionaries();

		boolean allInstalled = true;
		for (DictionaryInfo di : all) {
			if (!isDictionaryInstalled(di.getPathKey())) {
				allInstalled = false;
				break;
			}
		}
		if (!allInstalled) {
			copyDictionaryAssets();
		}
	}

	private void loadConfiguration() {
		// Fetches config on the first load, and again whenever clear-data is enabled even if it
		// was already loaded.
		if (!configLoaded || MSDictApp.isClearDataEnabled(this)) {
			startDeferredInit();
		}
	}

	/**
	 * Not cancelable, so the user must either open the app's system details page or close the app.
	 * The positive button sets openedAppSettings for onResume to check on return.
	 */
	private AlertDialog createSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.permission_external_storage_rationale_dialog));
		builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Uri uri = Uri.fromParts("package", getPackageName(), null);
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				openedAppSettings = true;
			}
		});
		builder.setNegativeButton(R.string.button_close_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * Without the permission only the pending flag is set, so the grant callback repeats this
	 * call; configuration loading below runs either way.
	 */
	protected void initDictionary(boolean loadConfiguration) {
		if (PopupManager.hasStoragePermission(this)) {
			pendingDictInit = false;
			BillingManager.init(this);

			// A premium state already recorded is applied directly; billing setup runs only for
			// users who are neither premium nor subscribed.
			if (!restorePurchases()) {
				if (!MSDictApp.isSubscribed(this)) {
					super.initBilling();
				}
			}
		} else {
			pendingDictInit = true;
		}
		if (loadConfiguration) {
			loadConfiguration();
		}
	}

	/**
	 * Load request for the last opened dictionary; dictionary init continues in onComplete only
	 * when no error was reported first.
	 */
	private class LoadCallback extends DictionaryLoadRequest {
		private boolean canRetry = true;
		private boolean failed = false;

		LoadCallback(String msDictName) {
			super(msDictName);
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);
			// A RecordNotFoundException marks the failure as not retryable; any other error leaves
			// retry allowed.
			canRetry = !(error instanceof RecordNotFoundException);
			failed = true;
		}

		@Override
		public void onComplete() {
			if (!failed) {
				initDictionary(true);
			}
		}

		@Override
		protected Context getContext() {
			return StoragePermissionActivity.this;
		}
	}

	/**
	 * Copies every file of each dictionary folder under the bundled assets cache folder into a
	 * folder of the same name in the manager's cache directory, creating that folder when missing.
	 * If the top folder cannot be listed, nothing is copied.
	 */
	private void copyAllAssets() {

		String source = getString(R.string.assets_cache_folder);

		String[] assetList = null;
		try {
			assetList = getAssets().list(source);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (assetList != null) {

			String destinationPath = DictionaryManager.getInstance(this).getCacheDir();
			for (String dictionary : assetList) {
				String destination = destinationPath + "/" + dictionary + "/";

				File dir = new File(destination);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				String[] subAssetList = null;
				String subSource = source + "/" + dictionary;
				try {
					subAssetList = getAssets().list(subSource);
				} catch (IOException e) {
					e.printStackTrace();
				}

				for (String file : subAssetList) {
					copyAssetFile(subSource, file, destination);
				}
			}
		}
	}
	
	/**
	 * Same walk as copyAllAssets, but copies only HEADER, REC_0 and REC_1, the three files
	 * isDictionaryInstalled checks for.
	 */
	private void copyDictionaryAssets() {
		String source = getString(R.string.assets_cache_folder);

		String[] assetList = null;
		try {
			assetList = getAssets().list(source);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (assetList != null) {

			String destinationPath = DictionaryManager.getInstance(this).getCacheDir();
			for (String dictionary : assetList) {
				String destination = destinationPath + "/" + dictionary + "/";

				File dir = new File(destination);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				String[] subAssetList = null;
				String subSource = source + "/" + dictionary;
				try {
					subAssetList = getAssets().list(subSource);
				} catch (IOException e) {
					e.printStackTrace();
				}

				for (String file : subAssetList) {
					if ("HEADER".equals(file) || "REC_0".equals(file) || "REC_1".equals(file)) {
						copyAssetFile(subSource, file, destination);
					}
				}
			}
		}
	}

	/**
	 * Joins the directory and file name with exactly one slash whichever way destinationDir ends,
	 * and streams the asset in 65535-byte chunks. An IOException is printed and not rethrown, so
	 * callers are not told that a copy failed.
	 */
	private void copyAssetFile(String source, String name, String destinationDir) {
		try {
			InputStream in = getAssets().open(source + "/" + name);
			String destination;
			if (!destinationDir.endsWith("/")) {
				destination = destinationDir + "/" + name;
			} else {
				destination = destinationDir + name;
			}
			OutputStream out = new FileOutputStream(destination);

			byte[] buffer = new byte[65535];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			in.close();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void dismissSnackbar() {
		if(permissionSnackbar != null && permissionSnackbar.isShown())
			permissionSnackbar.dismiss();
	}

	private void startDeferredInit() {
		// Success and failure are handled alike: either way the config counts as loaded and
		// perform runs, so startup goes ahead even when the fetch fails.
		AppSettings.fetchConfig(new FetchListener() {
			@Override
			public void onFetchSucceeded() {
				configLoaded = true;
				perform();
			}

			@Override
			public void onFetchFailed() {
				configLoaded = true;
				perform();
			}
		});
	}

	private boolean restorePurchases() {
		// When the app already records premium status, billing is marked premium and the normal
		// in-app product is reported as purchased. The return value tells initDictionary whether
		// billing setup can be skipped.
		boolean premium = MSDictApp.isPremium(this);
		if (premium) {
			BillingFacade.setPremium(true);
			super.onPurchased("INAPP_ID_NORMAL");
		}
		return premium;
	}

	private boolean isDictionaryInstalled(String dictionaryUrl) {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		// The cache path is joined directly with the directory name, so getCacheDir must end with
		// a separator.
		File dir = new File(dm.getCacheDir() + FileSystemCache.toDirName(dictionaryUrl));
		if (!dir.exists())
			return false;

		// Installed means the dictionary's cache folder holds all three of HEADER, REC_0 and
		// REC_1.
		boolean header = new File(dir, "HEADER").exists();
		boolean file0 = new File(dir, "REC_0").exists();
		boolean file1 = new File(dir, "REC_1").exists();

		return header && file0 && file1;
	}

	private boolean isDeniedRecently() {
		// Also stores the answer in recentlyDenied for checkStoragePermission. A denial is recent
		// when it comes less than 600 ms after the request: requested at 10000 and denied at 10300
		// gives a delta of 300, so the result is true. A lastRequestTime of 0 always gives false.
		recentlyDenied = false;
		long now = System.currentTimeMillis();
		long delta = now - lastRequestTime;

		if (lastRequestTime != 0 && delta < 600)
			recentlyDenied = true;

		return recentlyDenied;
	}

	protected void setupDictionaries() {
		// When the manager is not ready, the last opened dictionary is loaded first and
		// LoadCallback.onComplete calls initDictionary(true); otherwise init runs at once.
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);

		if (!dictionaryManager.isReady()) {
			dictionaryManager.enqueue(new LoadCallback(MSDictApp.getLastOpenDictionary(this)));
		} else {
			initDictionary(true);
		}
	}

	private void requestStoragePermission() {
		// The rationale snackbar shown here is dismissed by onRequestPermissionsResult; the count
		// and time recorded here feed its denial handling.
		showPermissionSnackbar();
		permissionRequestCount++;
		ActivityCompat.requestPermissions(this, new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, 1);
		lastRequestTime = System.currentTimeMillis();
	}

	protected void checkStoragePermission() {
		// The first call asks directly; later calls only show the settings dialog, and only when
		// the last denial was judged recent.
		if(!PopupManager.hasStoragePermission(this)) {
			if (permissionRequestCount == 0) {
				requestStoragePermission();		// First open
			} else {
				if (recentlyDenied) {
					showSettingsDialog();
				}
			}
		}
	}

	private void showSettingsDialog() {
		// One dialog instance is built lazily and reused, and it is not shown again while already
		// visible.
		if (permissionDialog == null) {
			permissionDialog = createSettingsDialog();
		}

		if(!permissionDialog.isShowing()) {
			permissionDialog.show();
		}
	}

	private void showRationaleDialog() {
		// Not cancelable: OK is the only way out, and it asks for the permission again, raising
		// the request count.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.permission_external_storage_rationale));
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestStoragePermission();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	private void showPermissionSnackbar() {
		// Indefinite snackbar on global_view. Tapping it dismisses it and, if the permission is
		// still missing, shows the same rationale dialog as showRationaleDialog.
		permissionSnackbar = Snackbar.make(findViewById(R.id.global_view), this.getString(R.string.permission_external_storage_rationale), Snackbar.LENGTH_INDEFINITE);
		permissionSnackbar.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionSnackbar.dismiss();
				if(!PopupManager.hasStoragePermission(StoragePermissionActivity.this)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(StoragePermissionActivity.this);
					builder.setMessage(getString(R.string.permission_external_storage_rationale));
					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestStoragePermission();
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			}
		});
		permissionSnackbar.show();
	}

	@Override
	public void perform() {
		// Startup work that needs the permission. Without it, only pendingConfigLoad is set, for
		// the grant callback to replay.
		if (PopupManager.hasStoragePermission(this)) {
			pendingConfigLoad = false;

			// The full asset copy runs only when it is not skipped, the manager is ready, no
			// download is running and the cache is marked clean.
			if (!MainActivity.shouldSkipAssetCopy(this)) {
				DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
				if (dictionaryManager.isReady() && !dictionaryManager.isDownloadInProgress() && DictionaryManager.isCacheMarkedClean(this)) {
					copyAllAssets();
				}
			}

			Notificator.scheduleNotifications(this);

			TTTReceiver.notifyChanged(this);

			FeaturedWordsWidget.startWotdServiceIfNeeded(this);
		} else {
			pendingConfigLoad = true;
		}
	}
}
