/*
 * Runs dictionary downloads as a started service driven by four intent actions: START measures the
 * remaining download size in the background and broadcasts it, RESUME fetches the next dictionary
 * that still needs downloading, PAUSE pauses the active transfers and STOP cancels them and clears
 * the notification. Each pass through checkDownloads fetches one dictionary; when that file
 * finishes, onFileDownloaded renames it into place and calls checkDownloads again, so files arrive
 * one after another until none remain. Downloader callbacks are posted to the main looper, so
 * notification updates and the shared fields totalCount, doneCount and notification are handled on
 * one thread. All status appears under notification id 1001, which ends as a completion or failure
 * notice.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

	/**
	 * Builds the tap action shared by every notification here, which opens MainActivity;
	 * FLAG_IMMUTABLE stops the holder from filling in or changing the wrapped intent.
	 */
	PendingIntent createContentIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The one notification that progress and button updates change and repost under id 1001; it is
	 * built lazily in onStartCommand and replaced by the completion or failure notices.
	 */
	Notification notification;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int version = Build.VERSION.SDK_INT;
		// Built only on the first command, so later commands keep reusing the same custom view and
		// its progress bar state.
		if (notification == null) {
            NotificationCompat.Builder builder;
            // From Android O on, notifications need a channel id; the pre-O builder takes none.
            if (version >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, "channel_download");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_download).
                setCustomContentView(new RemoteViews(getPackageName(), R.layout.download)).
                setContentIntent(createContentIntent());
            notification = builder.build();
            String appName = getResources().getString(R.string.app_name);
            String description = getResources().getString(R.string.notification_downloading, appName);
            notification.contentView.setTextViewText(R.id.description, description);
            // Starts the bar at 0 of 1 so it shows empty until updateProgress supplies real
            // totals.
            notification.contentView.setProgressBar(R.id.progress, 1, 0, false);
        }


        // PAUSE turns the button into a play icon that sends RESUME, so the same button toggles
        // between the two actions.
        if (intent.getAction().equals("com.fenlerel.msdict.PAUSE")) {
            Intent resumeIntent = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);
            PendingIntent resumePI = PendingIntent.getService(this, 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE);
            notification.contentView.setOnClickPendingIntent(R.id.btn_download, resumePI);
            notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);
            if (downloader != null) {
                downloader.pauseAll();
            }
            downloading = false;
        } else if (intent.getAction().equals("com.fenlerel.msdict.START")) {
            // START only measures sizes and returns early, so no notification is posted for it.
            try {
                checkDatabases();
                return START_NOT_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.fenlerel.msdict.RESUME")) {
            try {
                // If checkDownloads throws, the catch skips the button swap, but the notification
                // is still posted below.
                checkDownloads();
                Intent pauseIntent = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);
                PendingIntent pausePI = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
                notification.contentView.setOnClickPendingIntent(R.id.btn_download, pausePI);                
                notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.fenlerel.msdict.STOP")) {
            // STOP cancels instead of pausing, removes notification 1001 and returns early so it
            // is not posted again below.
            if (downloader != null) {
                downloader.cancelAll();
            }
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1001);
            downloading = false;
            return START_NOT_STICKY;
        } else {
            // Any action other than the four above ends the service command with an exception.
            throw new RuntimeException("Unexpected intent:" + intent.toString());
        }
        
        // PAUSE and RESUME reach here, and reposting makes the new button state visible.
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.notify(1001, notification);
        
        return START_NOT_STICKY;
    }
    
    /**
     * Static, so screens can query isDownloading without binding; set true when a download starts
     * and false on pause, stop, completion or failure.
     */
    static boolean downloading;
    public static boolean isDownloading() {
        return downloading;
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Counts of all dictionaries and of those already on disk, set by checkDownloads and used by
	 * updateProgress to scale the overall bar.
	 */
	int totalCount, doneCount;
	
	/**
	 * Created for the first file that needs downloading and reused for later files, pauses and
	 * cancels; stays null if no download was ever started.
	 */
	DownloadManager downloader;
	
	
	/**
	 * Counts finished dictionaries, then either posts the completion notice and stops the service,
	 * or starts or resumes exactly one pending download and returns. With 3 dictionaries of which
	 * 1 is present, doneCount is 1 and the first missing one is fetched.
	 */
	void checkDownloads() throws IOException {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        int version = Build.VERSION.SDK_INT;
		DictionaryInfo[] dicts = dm.getDictionaries();
		totalCount = dicts.length;
		doneCount = 0;
		for (int i = 0; i < dicts.length; i++) {
			if (!dm.isDownloadRequired(dicts[i].getPathKey())) {
				doneCount++;
			}
		}
		// Also true for an empty dictionary list, where 0 equals 0 and completion is reported at
		// once.
		if (doneCount == totalCount) {
            String appName = getResources().getString(R.string.app_name);
			String contentText = 
                    getResources().getString(R.string.notification_download_complete);
			Notification.Builder builder;
            if (version < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this);
            } else {
                builder = new Notification.Builder(this, "channel_download");
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).
			    setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).
			    setContentTitle(appName).
			    setContentText(contentText).
			    setContentIntent(createContentIntent());
			notification = builder.build();
			// Assigning FLAG_AUTO_CANCEL replaces any other flags and lets a tap dismiss the
			// completion notice.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    // Cancelling first removes the ongoing progress entry before the plain notice is
		    // posted under the same id.
		    nm.cancel(1001);
		    nm.notify(1001, notification);
            downloading = false;
            sendDownloadCompletedBroadcast();
			stopSelf();
			return;
		}
        downloading = true;
		
		for (int i = 0; i < dicts.length; i++) {
		    final String pathKey = dicts[i].getPathKey();
			// Files already present are skipped; the break at the bottom means only the first
			// missing one is handled.
			if (!dm.isDownloadRequired(pathKey)) {
				continue;
			}
			if (downloader == null) {
			    // Every callback is posted to a main-looper handler so service state and
			    // notifications are only changed on the main thread.
			    downloader = new DownloadManager(new DownloadManager.DownloadListener() {
		            Handler handler = new Handler(getMainLooper());
					@Override
					public void onProgress(File file, long total, long done) {
						handler.post(new ProgressRunnable(done, total));
					}
					
					@Override
					public void onFinished(File fileDownloadDst) {
						handler.post(new FileDoneRunnable(fileDownloadDst));
					}
					
					@Override
					public void onFailed(File file, Throwable e) {
						handler.post(new ErrorRunnable(e));
					}

					@Override
					public void onStarted() {
						// A started download turns the button into pause through
						// showPausedNotification.
						handler.post(new ShowPausedRunnable());
					}
			    });
			}
			String url = dicts[i].getDownloadUrl();
			// Premium or subscribed users get the source URL, falling back to the regular URL when
			// it is null.
			if (MSDictApp.isPremium(this) || MSDictApp.isSubscribed(this)) {
				url = dicts[i].getSourceDownloadUrl();
			}
			if (url == null) {
				url = dicts[i].getDownloadUrl();
			}
			// Downloads go to pathKey.part in the cache dir; onFileDownloaded later strips .part
			// to get the final name.
			File outputFile = new File(dm.getCacheDir() + "/" + pathKey + ".part");
			// An existing task for this file is resumed; a new transfer starts only when
			// resumeDownload returns false.
			if (!downloader.resumeDownload(outputFile)) {
				downloader.startDownload(new URL(url), outputFile);
			}
		    // One file per pass; the next pass comes from onFileDownloaded.
		    break;
		}
	}
	
	/**
	 * Runs on the main thread after a file finishes: clears the dictionary lookup, drops the task,
	 * moves the .part file to its final name, then continues with the next pending file. An
	 * IOException turns into the failure notice.
	 */
	void onFileDownloaded(File fileDownloadDst) {
		try {
			DictionaryManager dm = DictionaryManager.getInstance(this);
			dm.clearLookup();
			downloader.removeTask(fileDownloadDst);
			String name = fileDownloadDst.getCanonicalPath();
			// strip the ".part" suffix
			name = name.substring(0, name.length()-5);
			FileSystemCache.removeWithBackup(name);
			fileDownloadDst.renameTo(new File(name));
			// Calling checkDownloads again starts the next pending dictionary or reports
			// completion.
			checkDownloads();
		} catch (IOException e) {
			onDownloadFailed(e);
		}
	}

	/**
	 * These small Runnables each carry one listener callback's arguments onto the main looper and
	 * call the matching service method there.
	 */
	class FileDoneRunnable implements Runnable {
		File fileDownloadDst;
		FileDoneRunnable(File fileDownloadDst) {
			this.fileDownloadDst = fileDownloadDst;
		}
		@Override
		public void run() {
			onFileDownloaded(fileDownloadDst);
		}
	}

	class ErrorRunnable implements Runnable {
		Throwable e;
		ErrorRunnable(Throwable e) {
			this.e = e;
		}
		@Override
		public void run() {
			onDownloadFailed(e);
		}
	}
	
	/**
	 * Replaces the progress notification with a dismissible failure notice, clears the downloading
	 * flag and stops the service; the .part file is not touched here.
	 */
	void onDownloadFailed(Throwable e) {
        String appName = getResources().getString(R.string.app_name);
		String contentText = 
		        getResources().getString(R.string.notification_download_failed);
		Notification.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
        } else {
            builder = new Notification.Builder(this, "channel_download");
        }
        builder.setContentTitle(appName). 
                setContentText(contentText).
                setContentIntent(createContentIntent());
        notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = android.R.drawable.stat_sys_download_done;
	    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    nm.notify(1001, notification);
        downloading = false;
		stopSelf();
	}
		
	class ProgressRunnable implements Runnable {
		long done, total;
		ProgressRunnable(long done, long total) {
			this.done = done;
			this.total = total;
		}
		@Override
		public void run() {
			updateProgress(done, total);
		}
	}

	class ShowPausedRunnable implements Runnable {
		ShowPausedRunnable() {
		}
		@Override
		public void run() {
			showPausedNotification();
		}
	}

	/**
	 * Last value posted to the bar; -1 makes sure the first update is always shown.
	 */
	long lastProgress = -1;
	/**
	 * Maps the current file's bytes onto an overall bar of 100 units per dictionary. With
	 * totalCount 4, doneCount 1 and 50 of 200 bytes done, the bar reads 100 + 25 = 125 of 400. A
	 * value equal to the last one is skipped so the notification is not reposted needlessly.
	 */
	void updateProgress(long done, long total) {
		int progressTotal = 100 * totalCount;
		long progressDone = 100 * doneCount + 100 * done / total;
		if (lastProgress == progressDone) {
			return;
		}
		lastProgress = progressDone;
        notification.contentView.setProgressBar(R.id.progress, progressTotal, (int)progressDone, false);
	    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    nm.notify(1001, notification);
	}

	/**
	 * Called when a download starts: the button shows pause and sends PAUSE.
	 */
	void showPausedNotification() {
		Intent pauseIntent = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);
		PendingIntent pausePI = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentView.setOnClickPendingIntent(R.id.btn_download, pausePI);
		notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);
	    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    nm.notify(1001, notification);
	}

    /**
     * Shows a toast and measures the remaining download size off the main thread; the result
     * arrives as a DB_SIZE local broadcast.
     */
    public void checkDatabases() {
        Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();
        new CheckSizeTask().execute((Void) null, (Void) null);
    }

    /**
     * Sums the Content-Length of each pending dictionary's URL, chosen by the same premium rule as
     * checkDownloads; a missing header adds nothing.
     */
    class CheckSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            DictionaryManager dm = DictionaryManager.getInstance(DownloadService.this);
            DictionaryInfo[] dicts = dm.getDictionaries();
            long totalSize = 0;
            try {
                for (int i = 0; i < dicts.length; i++) {
                    if (dm.isDownloadRequired(dicts[i].getPathKey())) {
                        String url = dicts[i].getDownloadUrl();
                        if (MSDictApp.isPremium(DownloadService.this) || MSDictApp.isSubscribed(DownloadService.this)) {
                            url = dicts[i].getSourceDownloadUrl();
                        }
                        if (url == null) {
                            url = dicts[i].getDownloadUrl();
                        }
                        URL fileUrl = new URL(url);
                        HttpURLConnection huc = (HttpURLConnection)
                                fileUrl.openConnection();
                        huc.connect();
                        // Only headers are read, and the connection is closed without reading the
                        // body.
                        String contentLength = huc.getHeaderField("Content-Length");
                        if (contentLength != null) {
                            totalSize += Long.decode(contentLength);
                        }
                        huc.disconnect();
                    }
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
            return totalSize;
        }
        
        @Override
        protected void onPostExecute(Long result) {
            onSizeComputed(result);
        }
        
        protected void onSizeComputed(Long result) {
            super.onPostExecute(result);
            sendDbSizeBroadcast(result);
        }
    }

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private void sendDownloadCompletedBroadcast() {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void sendDbSizeBroadcast(long totalSize) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE");
        // Listeners read the byte total from the extra-db-size extra.
        intent.putExtra("extra-db-size", totalSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
