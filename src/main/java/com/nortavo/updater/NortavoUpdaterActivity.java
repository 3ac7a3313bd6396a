/*
 * Runs the system update screen. On start, if Wi-Fi is available it starts and binds the updater
 * service; otherwise it shows a no-network alert that closes the screen. Once bound, the
 * connection uses the service status to pick the next step: show a running download, check a
 * finished download, or run an update check on a worker thread. Worker threads and the download
 * poller post UI_* codes to mHandler, and its handleMessage swaps layouts and shows dialogs on the
 * main thread. The poller reads the download provider until all bytes arrive, then the file is
 * checked, leading either to a reboot dialog or back to the update info screen.
 */
package com.nortavo.updater;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Downloads;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortavo.updater.util.AlertUtil;
import com.nortavo.updater.util.Log;
import com.nortavo.updater.util.Utils;

public class NortavoUpdaterActivity extends Activity {

    /**
     * The UI_* values are msg.what codes read by mHandler. Worker threads and the service
     * connection send these codes instead of touching views directly.
     */
    private static final int UI_CHECKING_UPDATE = 1;

    private static final int UI_UPDATE_INFO = 2;

    private static final int UI_NO_UPDATE = 3;

    private static final int UI_NET_ERROR = 4;

    private static final int UI_UPDATE_PROGRESS = 5;

    private static final int UI_VERIFYING_MD5 = 6;

    private static final int UI_REBOOT = 7;

    private static final int UI_UNKNOW_ERROR = 8;

    private static final int UI_VALID_ERROR = 9;

	/**
	 * Created in startNortavoUpdaterService and kept so that onDestroy unbinds the same object
	 * that was bound.
	 */
	private NortavoUpdaterServiceConnection mNortavoUpdaterServiceConnection;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Both worker threads check it
	 * for null before calling the service.
	 */
	private INortavoUpdaterService mNortavoUpdaterService;

	/**
	 * Filled from the service when an update is found or a download is already running. While it
	 * is null, showUpdateInfo shows the bare layout with no listeners bound.
	 */
	private UpdateInfo mUpdateInfo;

	/**
	 * Holds the latest worker thread. It is started but never joined or interrupted.
	 */
	private Thread mThread;

    private Handler mHandler;

	/**
	 * True while a download has been started from this screen or was found running on connect. It
	 * decides what the cancel and upgrade buttons do and whether the progress area shows.
	 */
	private boolean mDownloading;

	/**
	 * These three views are looked up in setDownloading(true). updateDownloadProgress uses them,
	 * so polling must only start after that call.
	 */
	private ProgressBar mProgressBar;

	private ProgressBar mProgressBarIndeterminate;

	private TextView mProgressText;

	private String mUpdateFileUrl = null;

	private String mRemaningTimeString = null;

	private long mLastDownloadBytes = 0;

	private static final long MS_PER_SECOND = 1000;

	private long mStartTime = 0;

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);  

        // Built before the service is started, because the connection and worker threads post to
        // it. It is created on the main thread, so handleMessage runs there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
					case UI_CHECKING_UPDATE:
                        setContentView(R.layout.checking);
						break;
					case UI_UPDATE_INFO:
						showUpdateInfo();
						break;
					case UI_NO_UPDATE:
                        setContentView(R.layout.no_update);
						break;
					case UI_NET_ERROR:
						showAlertDialog(true, R.string.no_network_title, R.string.no_network);
						break;
					case UI_UNKNOW_ERROR:
						showAlertDialog(true, R.string.unknow_error_title, R.string.unknow_error);
						break;
					case UI_UPDATE_PROGRESS:
						updateDownloadProgress();
						break;
					case UI_VERIFYING_MD5:
                        setContentView(R.layout.verifying);
						break;
					case UI_REBOOT:
                        showRebootDialog();
						break;
					case UI_VALID_ERROR:
						// This alert does not finish the screen. Clearing mDownloading before
						// showUpdateInfo brings back the Upgrade button with the progress area
						// hidden, so the user can download again.
						showAlertDialog(R.string.valid_error_title, R.string.valid_error);
						mDownloading = false;
						showUpdateInfo();
						break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };

		Intent intent = getIntent();
		if (intent != null) {
			// Handed on to the service in startNortavoUpdaterService. When the extra is absent
			// this stays null and no extra is sent.
			mUpdateFileUrl = intent.getStringExtra(Consts.UPDATE_ZIP_URL);
		}

		// The update check only runs on Wi-Fi. The last update time is stored only when the
		// service is actually started.
		if (Utils.isWifiNetworkAvailable(getApplicationContext())) {
			setContentView(R.layout.checking);
			startNortavoUpdaterService();
			Utils.setLastUpdateTime(this, System.currentTimeMillis());
		} else {
			showAlertDialog(true, R.string.no_network_title, R.string.no_network);
		}
    }

	@Override
    public void onDestroy() {
    	super.onDestroy();
        // This is set only when startNortavoUpdaterService ran, so a no-Wi-Fi start skips
        // unbinding.
        if(mNortavoUpdaterServiceConnection != null) {
			unbindService(mNortavoUpdaterServiceConnection);
		}
        // Removing pending progress messages ends the polling loop. Nulling the field lets worker
        // threads that finish later skip posting.
        if(mHandler != null) {
			mHandler.removeMessages(UI_UPDATE_PROGRESS);
            mHandler = null;
        }
    }

	/**
	 * Polls the download provider for rows with the 'application/nortavo' mimetype, ordered by
	 * _ID, and reads the first one. While no bytes have arrived it rechecks every 500 ms and keeps
	 * the indeterminate bar. After that it updates the bar every 1000 ms. Once current reaches
	 * total it switches to verifying and starts validation, which ends the polling.
	 */
	private void updateDownloadProgress() {
        // Rows are picked only by the mimetype in the selection string; sorting by _ID makes
        // moveToFirst return the lowest id.
        Cursor c = getContentResolver().query(
                                Downloads.Impl.CONTENT_URI,
                                new String[]{
                                               Downloads.Impl._ID, 
                                               Downloads.Impl.COLUMN_CURRENT_BYTES, 
                                               Downloads.Impl.COLUMN_TOTAL_BYTES,
                                               Downloads.Impl.COLUMN_STATUS},
							   " mimetype = 'application/nortavo'", null, Downloads.Impl._ID);
        if (c != null) {
            c.getColumnIndexOrThrow(Downloads.Impl._ID);
            int currentBytesColumn = c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CURRENT_BYTES);
            int totalBytesColumn = c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_TOTAL_BYTES);
            c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS);
            
            // Until the provider holds the row it reads as no bytes yet.
            boolean found = c.moveToFirst();
            long totalBytes = found ? c.getLong(totalBytesColumn) : 0;
            long currentBytes = found ? c.getLong(currentBytesColumn) : 0;

            c.close();
            
            // A missing row or zero bytes means the download has not begun, so the indeterminate
            // bar stays and the row is read again after 500 ms.
            if (currentBytes <= 0) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UI_UPDATE_PROGRESS), 500);
            } else {
				mProgressBarIndeterminate.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				// For example, total 2,000,000 and current 500,000 set the bar to a quarter of its
				// range.
				mProgressBar.setMax((int)totalBytes);
				mProgressBar.setProgress((int)currentBytes);
				mProgressText.setText(getResources().getString(R.string.downloading) + getProgressText(totalBytes, currentBytes));
                
                // This branch schedules no further UI_UPDATE_PROGRESS, so polling stops here. The
                // verifying layout replaces the update info views before the check thread runs.
                if (currentBytes >= totalBytes) {
                    mHandler.sendMessage(mHandler.obtainMessage(UI_VERIFYING_MD5));
                    mThread = new Thread(new validUpdateFileThread());
                    mThread.start();
                } else {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(UI_UPDATE_PROGRESS), MS_PER_SECOND);
                }
            }
        }
	}

    private String getProgressText(long totalBytes, long currentBytes) {
        // Returns an empty string when the total is unknown or zero, which also avoids dividing by
        // zero.
        if (0 >= totalBytes) return "";
        // Multiplying before dividing keeps the integer percentage exact. For example, current
        // 1,536,000 of total 6,144,000 gives 153,600,000 / 6,144,000 = 25, which shows as "25% "
        // followed by both sizes formatted.
        long progress = 100 * currentBytes / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append("% ");
        sb.append(Formatter.formatFileSize(this, currentBytes));
        sb.append("/");
        sb.append(Formatter.formatFileSize(this, totalBytes));
        return sb.toString();
    }

    private void refreshTimeRemainingString(long totalBytes, long currentBytes) {
        long downloadSpeed = currentBytes - mLastDownloadBytes;
 
        if (currentBytes > 0 && downloadSpeed != 0) {
            long timeRemaining= totalBytes / downloadSpeed;

            int minutes = (int) timeRemaining / 60;

	    	String timeRemainingFormat = getString(R.string.download_time_remaining);
	    	mRemaningTimeString = String.format(timeRemainingFormat, minutes);
    	} else {
	    	mRemaningTimeString = getString(R.string.download_time_remaining_unknown);
	    }

	    mLastDownloadBytes = currentBytes;
    }

	/**
	 * Runs the blocking update check off the main thread and turns its result into a UI code. Any
	 * result other than the three named ones shows the unknown-error alert, which closes the
	 * screen.
	 */
	class checkUpdateThread implements Runnable {
		public void run() {
			if (mNortavoUpdaterService == null)
				return;
			int result = mNortavoUpdaterService.checkUpdate();
			// onDestroy clears mHandler; a screen closed meanwhile gets no message.
			Handler handler = mHandler;
			if (handler == null)
				return;
			switch(result) {
			case INortavoUpdaterService.HAS_UPDATE:
				// mUpdateInfo is written on this thread before the message is sent, and
				// showUpdateInfo reads it on the main thread.
				mUpdateInfo = mNortavoUpdaterService.getUpdateInfo();
				handler.sendMessage(handler.obtainMessage(UI_UPDATE_INFO));
				break;
			case INortavoUpdaterService.NO_UPDATE:
				handler.sendMessage(handler.obtainMessage(UI_NO_UPDATE));
				break;
			case INortavoUpdaterService.NET_ERROR:
				handler.sendMessage(handler.obtainMessage(UI_NET_ERROR));
				break;
			default:
				handler.sendMessage(handler.obtainMessage(UI_UNKNOW_ERROR));
				break;
			}
		}
	}

	/**
	 * Runs the service's file check off the main thread. True leads to the reboot dialog and false
	 * to the validation-error path.
	 */
	class validUpdateFileThread implements Runnable {
	    public void run() {
			if (mNortavoUpdaterService == null)
				return;
			boolean result = mNortavoUpdaterService.validUpdateFile();
			Handler handler = mHandler;
			if (handler == null)
				return;
			if (result) {
				// need reboot
				handler.sendMessage(handler.obtainMessage(UI_REBOOT));
			} else {
				// md5 valid error, re-update
				handler.sendMessage(handler.obtainMessage(UI_VALID_ERROR));
			}
		}
	}

	private void showUpdateInfo() {
		// Each call inflates update_info again, so the listeners and progress views are bound
		// again every time.
		setContentView(R.layout.update_info);
		if (mUpdateInfo != null) {
			TextView currentVersion = findViewById(R.id.current_version);
			if (currentVersion != null)
				currentVersion.setText(mUpdateInfo.currentVersion);

			TextView newVersion = findViewById(R.id.new_version);
			if (newVersion != null)
				newVersion.setText(mUpdateInfo.newVersion);

			TextView fileSize = findViewById(R.id.file_size);
			if (fileSize != null)
				fileSize.setText(Formatter.formatFileSize(this, Long.parseLong(mUpdateInfo.fileSize)));

			TextView firmwareVersion = findViewById(R.id.firmware_version);
			if (firmwareVersion != null)
				firmwareVersion.setText(mUpdateInfo.firmwareVersion);

			TextView publicDate = findViewById(R.id.public_date);
			if (publicDate != null)
				publicDate.setText(mUpdateInfo.publicDate);

			TextView changeLog = findViewById(R.id.change_log);
			if (changeLog != null)
				changeLog.setText(mUpdateInfo.changeLog);				
			
			Button cancel = findViewById(R.id.cancel);
			Button upgrade = findViewById(R.id.upgrade);
			
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// During a download, cancel asks for confirmation. Otherwise it simply closes
					// the screen.
					if (mDownloading) {
						showCancelDownloadingDialog();
					} else {
						NortavoUpdaterActivity.this.finish();
					}
				}
			});
			
			upgrade.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// While downloading, setDownloading has relabelled this button to hide, and
					// pressing it closes the screen without cancelling the download.
					if (mDownloading) {
						NortavoUpdaterActivity.this.finish();
					} else {
						// The storage check uses the update's file size. Only when storage is
						// neither missing nor low does the tips dialog appear, and its OK starts
						// the download.
						int result = Utils.getStorageStatus(Integer.parseInt(mUpdateInfo.fileSize));
						if (result == Utils.STORAGE_STATUS_NONE) {
							showAlertDialog(R.string.no_storage_title, R.string.no_storage);
						} else if (result == Utils.STORAGE_STATUS_LOW) {
							showAlertDialog(R.string.storage_low_title, R.string.storage_low);
						} else {
							showTipsDialog();
						}					
					}
				}
			});
			
			// Applies the current download state to the freshly inflated layout. When a download
			// is running, this restarts polling.
			setDownloading(mDownloading);			
		}
	}

	/**
	 * Turning on looks up the progress views and schedules the first poll 500 ms later. Turning
	 * off drops pending polls, restores the Upgrade label and hides the progress area.
	 */
	private void setDownloading(boolean on) {
		Button upgrade = findViewById(R.id.upgrade);
		LinearLayout progressLayout = findViewById(R.id.progress_layout);
		if (on) {
			upgrade.setText(R.string.hide);
			mProgressBar = findViewById(R.id.progressbar);
			mProgressText = findViewById(R.id.progress_text);
			mProgressBarIndeterminate = findViewById(R.id.progress_bar_indeterminate);
			progressLayout.setVisibility(View.VISIBLE);
			mProgressBarIndeterminate.setIndeterminate(true);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(UI_UPDATE_PROGRESS), 500);
		} else {
			mHandler.removeMessages(UI_UPDATE_PROGRESS);
			upgrade.setText(R.string.upgrade);
			progressLayout.setVisibility(View.GONE);
		}
		mDownloading = on;
	}

	private void showAlertDialog(int titleId, int msgId) {
		showAlertDialog(false, titleId, msgId);
	}

	/**
	 * With finish true, OK closes the activity; this is used for the network and unknown errors.
	 * The two-argument form leaves the screen open.
	 */
	private void showAlertDialog(final boolean finish, int titleId, int msgId) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (finish) {
					finish();
				}
			}
		};
		AlertUtil.showAlert(this, titleId, msgId, getString(android.R.string.ok), positiveListener);
	}

	private void showCancelDownloadingDialog() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Polling stops before the service cancels, and then the screen goes back to the
				// not-downloading state.
				mHandler.removeMessages(UI_UPDATE_PROGRESS);
				mNortavoUpdaterService.cancelDownloading();
				setDownloading(false);
			}
		};
		AlertUtil.showAlert(this, R.string.cancel_downloading_title, R.string.cancel_downloading,
				getString(android.R.string.ok), positiveListener,
				getString(android.R.string.cancel), null);
	}

	private void showTipsDialog() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The service starts the download first, then the screen switches to downloading
				// mode, which begins polling.
				mNortavoUpdaterService.downloadUpdateFiles();
				setDownloading(true);
			}
		};
		AlertUtil.showAlert(this, R.string.tips_title, R.string.tips,
				getString(android.R.string.ok), positiveListener,
				getString(android.R.string.cancel), null);
	}

	private void showRebootDialog() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int whichButton) {
				// OK hands control to the service's upgradeSystem. This dialog offers no cancel
				// button.
				mNortavoUpdaterService.upgradeSystem();
			}
		};
		AlertUtil.showAlert(this, R.string.reboot_title, R.string.reboot,
                getString(android.R.string.ok), positiveListener);
	}

	/**
	 * Chooses the first screen after binding from the service's status, so reopening during or
	 * after a download continues where it was instead of checking again.
	 */
	private class NortavoUpdaterServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("onServiceConnected()");
			// The direct cast requires the binder the service returns to implement
			// INortavoUpdaterService; any other binder throws ClassCastException.
			mNortavoUpdaterService = (INortavoUpdaterService) service;
			Message message = new Message();
			int status = mNortavoUpdaterService.getStatus();
			// The update info screen shown here calls setDownloading(true) with mDownloading set,
			// which starts progress polling.
			if (status == NortavoUpdaterService.STATUS_DOWNLOADING) {
				// downloading, just show ui
				mDownloading = true;
				mUpdateInfo = mNortavoUpdaterService.getUpdateInfo();
				message.what = UI_UPDATE_INFO;
				mHandler.sendMessage(message);
			} else if (status == NortavoUpdaterService.STATUS_DOWNLOAD_COMPLETED) {
				// downloaded, just show ui and verify md5
				mUpdateInfo = mNortavoUpdaterService.getUpdateInfo();
				message.what = UI_VERIFYING_MD5;
				mHandler.sendMessage(message);
				mThread = new Thread(new validUpdateFileThread());
				mThread.start();
			} else {
				// check update
	        	mThread = new Thread(new checkUpdateThread());
				mThread.start();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("onServiceDisconnected()");
			mNortavoUpdaterService = null;
		}
	}

	/**
	 * The same intent is used to start and to bind, so the service is a started service and also
	 * bound. Returns true only when bindService succeeds.
	 */
	private boolean startNortavoUpdaterService() {
		Log.d("startNortavoUpdaterService()");
		boolean ret = false;
		// Does nothing once a service connection is already live.
		if (mNortavoUpdaterService == null) {
			Intent service = new Intent();
			service.setAction(Consts.ACTION_UPDATER_SERVICE);
			// Setting the package limits the action to this app's own service.
			service.setPackage(getPackageName());
			if (mUpdateFileUrl != null) {
				service.putExtra(Consts.UPDATE_ZIP_URL, mUpdateFileUrl);
			}
			startService(service);
			if(mNortavoUpdaterServiceConnection == null) {
				mNortavoUpdaterServiceConnection = new NortavoUpdaterServiceConnection();
			}
			if(bindService(service, mNortavoUpdaterServiceConnection, Context.BIND_AUTO_CREATE)) {
				ret = true;
			}
		}
		return ret;
	}	
}
