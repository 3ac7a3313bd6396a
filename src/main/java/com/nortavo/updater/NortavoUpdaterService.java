/*
 * Bound Android service that checks for a newer system version, downloads the update image through
 * the platform download provider, verifies its MD5 and hands it to RecoverySystem. The inner
 * binder's methods share the fields mInfo, mNewVersion, mStatus and mUpdateFileUrl, and expect the
 * order checkUpdate, getUpdateInfo, downloadUpdateFiles, validUpdateFile, upgradeSystem. On
 * creation, updateStatus rebuilds status and info from stored version data and the download table,
 * so a restarted service picks up an in-flight or finished download.
 */
package com.nortavo.updater;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.provider.Downloads;

import com.nortavo.updater.util.Log;
import com.nortavo.updater.util.Preferences;
import com.nortavo.updater.util.Utils;
import com.google.android.c2dm.C2DMessaging;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class NortavoUpdaterService extends Service {
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOAD_COMPLETED = 2;
	
	private NortavoUpdaterServiceBinder mNortavoUpdaterServiceBinder;
	private UpdateInfo mInfo;
	private String mNewVersion = null;
	private int mStatus;
	/**
	 * Set from the start intent's UPDATE_ZIP_URL extra; getUpdateInfo copies it into the fileUrl
	 * of a newly built info.
	 */
	private String mUpdateFileUrl = null;

	private String getFilename(UpdateInfo info) {
		// For newVersion 2.1 the name is nortavo2.1.bin; downloading, verifying and installing all
		// derive the same path from it.
		return "nortavo" + info.newVersion + ".bin";
	}

	public String getFullFilename(UpdateInfo info) {
		return Environment.getExternalStorageDirectory().toString()
				+ Consts.DOWNLOAD_DIR + getFilename(info);
	}

	public void deleteUpdateDownloads() {
		// Removes every download-table row tagged with the updater MIME type, whichever version it
		// belongs to.
		getContentResolver().delete(Downloads.Impl.CONTENT_URI,
				"(mimetype = 'application/nortavo')", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("onBind()");
		if (mNortavoUpdaterServiceBinder == null)
			mNortavoUpdaterServiceBinder = new NortavoUpdaterServiceBinder();
		return mNortavoUpdaterServiceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("onUnbind()");
		// Returning true while downloading asks the system to call onRebind when a client binds
		// again.
		return mStatus == STATUS_DOWNLOADING;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("onRebind()");
	}

	@Override
	public void onCreate() {
		Log.d("onCreate()");

		updateStatus();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("onStart()");
		if (intent != null) {
			// A start without the extra sets the URL back to null.
			mUpdateFileUrl = intent
					.getStringExtra(Consts.UPDATE_ZIP_URL);
		}
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy()");
	}

	public class NortavoUpdaterServiceBinder extends Binder implements
			INortavoUpdaterService {
		public int checkUpdate() {
			int result;
			mInfo = null;
			mNewVersion = null;
			try {
				mNewVersion = Utils.getNextVersion();
				// A null next version means the system is up to date; JSON and IO failures map to
				// their own codes and leave mNewVersion null.
				result = mNewVersion != null ? HAS_UPDATE : NO_UPDATE;
			} catch (JSONException e) {
				result = JSON_ERROR;
			} catch (IOException e) {
				result = NET_ERROR;
			}
			return result;
		}

		public UpdateInfo getUpdateInfo() {
			// Cached until checkUpdate clears it; server details are fetched only when checkUpdate
			// found a new version.
			if (mInfo != null) {
				return mInfo;
			} else {
				mInfo = new UpdateInfo();
				mInfo.currentVersion = Utils.getSystemVersion();
				if (mNewVersion != null) {
					mInfo.newVersion = mNewVersion;
					Utils.getVersionInfoFromServer(NortavoUpdaterService.this, mInfo, mInfo.newVersion);
				}
				if (mUpdateFileUrl != null) {
					mInfo.fileUrl = mUpdateFileUrl;
				}
				return mInfo;
			}
		}

		public int getStatus() {
			return mStatus;
		}

		public void downloadUpdateFiles() {
			// Already downloading.
			if (mStatus == STATUS_DOWNLOADING)
				return;

			// remove previous download files if exists.
			String file = getFullFilename(mInfo);
			File f = new File(file);
			if (f.exists())
				f.delete();

			ContentValues values = new ContentValues();
			values.put("uri", mInfo.fileUrl);
			values.put("mimetype", Consts.UPDATER_MIME_TYPE);
			// The hint is the same path that validUpdateFile and upgradeSystem later read.
			values.put("hint", getFullFilename(mInfo));
			values.put("title",
					getString(R.string.downloading_update_file));
			// The expected MD5 is stored as the description so queryDownloadStatus can match the
			// row to this update after a restart.
			values.put("description", mInfo.md5);
			values.put("visibility", Downloads.Impl.VISIBILITY_VISIBLE);
			values.put("notificationclass", NortavoUpdaterReceiver.class.getName());
			values.put("notificationpackage", getPackageName());
			getContentResolver().insert(Downloads.Impl.CONTENT_URI, values);

			mStatus = STATUS_DOWNLOADING;
		}

		public void cancelDownloading() {
			deleteUpdateDownloads();
			Utils.deleteUpdateInfo(NortavoUpdaterService.this);
			mStatus = STATUS_NONE;
		}

		public boolean validUpdateFile() {
			String file = getFullFilename(mInfo);

			Log.d("Checking md5 of file:" + file);
			String md5 = Utils.getFileMD5(file);
			Log.d("file md5:" + md5);
			Log.d("info md5:" + mInfo.md5);

			// A null md5 from Utils counts as a mismatch; any failure also drops the download rows
			// and resets status, so the file must be downloaded again.
			if (md5 != null && mInfo.md5.equals(md5)) {
				return true;
			} else {
				mStatus = STATUS_NONE;
				deleteUpdateDownloads();
				return false;
			}
		}

		public void upgradeSystem() {
			// Download rows and saved update info are cleared before installing, so a failed
			// install leaves no record of this update.
			deleteUpdateDownloads();
			Utils.deleteUpdateInfo(NortavoUpdaterService.this);
			try {
				RecoverySystem.installPackage(NortavoUpdaterService.this,
						new File(getFullFilename(mInfo)));
			} catch (IOException e) {
				Log.w("Unable to invoke RecoverySystem.installPackage()", e);
			}

		}
	}

	/**
	 * Returns the provider status of the first updater-MIME row in id order, or -1 when there is
	 * no row or its description differs from md5.
	 */
	private int queryDownloadStatus(String md5) {
		int ret = -1;
		Cursor c = getContentResolver().query(Downloads.Impl.CONTENT_URI,
				new String[] { "_id", "current_bytes",
						"total_bytes",
						"description", "status",
						"_data" },
				" mimetype = 'application/nortavo'", null, "_id");
		if (c == null || c.getCount() == 0) {
			if (c != null)
				c.close();
			return -1;
		}

		c.moveToFirst();
		Log.d("info md5:" + md5);
		Log.d("Downloading md5:" + c.getString(3));
		Log.d("Downloading total bytes:" + c.getInt(2));
		Log.d("Downloading current bytes:" + c.getInt(1));
		Log.d("Downloading status:" + c.getInt(4));
		Log.d("Downloading filename hint:" + c.getString(5));

		if (md5.equals(c.getString(3))) {
			ret = c.getInt(4);
		}
		c.close();
		return ret;
	}

	/*
	 * Get mStatus and mInfo from local files.
	 */
	public void updateStatus() {
		// Starts from STATUS_NONE; only a matching running, paused or successful download raises
		// it.
		mStatus = STATUS_NONE;
		String ver = Utils.getSystemVersion();
		if (ver != null) {
			UpdateInfo info = new UpdateInfo();
			info.currentVersion = ver;
			if (Utils.getVersionInfoFromLocal(this, info)) {
				Log.d("Get version info from local");
				int status = queryDownloadStatus(info.md5);
				// Download still in progress.
				if (status == Downloads.Impl.STATUS_RUNNING
						|| status == Downloads.Impl.STATUS_PAUSED_BY_APP) {
					mStatus = STATUS_DOWNLOADING;
					mInfo = info;
					Log.d("Status is STATUS_DOWNLOADING");
				} else {
					// Success with the file gone means stale info, which is deleted; other
					// statuses such as failure leave it stored and the status at NONE.
					if (status == Downloads.Impl.STATUS_SUCCESS) {
						String file = getFullFilename(info);
						File f = new File(file);
						if (f.exists()) {
							mStatus = STATUS_DOWNLOAD_COMPLETED;
							mInfo = info;
							Log.d("Status is STATUS_DOWNLOAD_COMPLETED");
						} else {
							Log.d("Delete UpdateInfo");
							Utils.deleteUpdateInfo(this);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the periodic version check and C2D registration, each on its own worker thread,
	 * whenever a broadcast arrives.
	 */
	public static class Receiver extends BroadcastReceiver {
		private Context mContext;
		public void onReceive(Context context, Intent intent) {
			mContext = context;
			if (isUpdateRequired()) {
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						if (Utils.isNetworkAvailable(context)) {
							// Recorded before checking, so the stored time advances even when the
							// check fails.
							Utils.setLastUpdateTime(context, System.currentTimeMillis());
							int result = checkUpdateStatus();
							if (result == INortavoUpdaterService.HAS_UPDATE) {
								Intent intent = new Intent(Consts.ACTION_UPDATES_AVAILABLE);
								context.sendBroadcast(intent);
							}
						}
					}
	
				}).start();
			}

			if (!hasRegistration()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (Utils.isNetworkAvailable(context)) {
							C2DMessaging.register(mContext, "sender@example.com");
						}
					}
					
				}).start();
			}
		}
		
		private int checkUpdateStatus() {
			int result;
			try {
				result = Utils.getNextVersion() != null ? INortavoUpdaterService.HAS_UPDATE
						: INortavoUpdaterService.NO_UPDATE;
			} catch (JSONException e) {
				result = INortavoUpdaterService.JSON_ERROR;
			} catch (IOException e) {
				result = INortavoUpdaterService.NET_ERROR;
			}
			return result;
		}
		
		private boolean isUpdateRequired() {
			SharedPreferences prefs = Preferences.get(mContext);
			// With no stored time the default is now, so this returns false; a last time 31 days
			// ago exceeds the 30-day period and returns true.
			long lastUpdateTime = prefs.getLong(Preferences.PREF_LAST_SYNC_TIME, System.currentTimeMillis());
			return (lastUpdateTime + Consts.UPDATE_PERIOD_TIME < System.currentTimeMillis());
		}
		
		private boolean hasRegistration() {
			String deviceRegistrationId = Preferences.get(mContext).getString(Preferences.DEVICEREGISTRATION_KEY, null);
			return (deviceRegistrationId != null);
		}		
	}
}
