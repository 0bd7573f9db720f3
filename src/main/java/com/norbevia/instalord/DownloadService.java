/*
 * Downloads one video from a URL into <external storage>/InstaLord/Videos/ on an AsyncTask, shows
 * an ongoing notification, and broadcasts "update_progress" intents that carry the percentage,
 * file path, thumb and url. onStartCommand registers a receiver for "cancel_download", saves the
 * file name, url and thumb to the "pref" preferences so a sticky restart can resume, and starts
 * DownloadTask. The connection, the streams and the output file live in service fields, shared by
 * doInBackground on the worker thread and by sendProgress and handleResult on the main thread. A
 * successful download ends with a 100 broadcast and then finishNotification, which stops the
 * service. A cancel broadcast cancels the task, sets cancelled, and finishes the same way.
 */
package com.norbevia.instalord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DownloadService extends Service {
    /**
     * Set from getContentLength() in doInBackground and read only there, to scale each progress
     * value.
     */
    int fileLength;
    DownloadTask downloadTask;
    /**
     * These fields are set by doInBackground on the worker thread. outputFile is also read on the
     * main thread by sendProgress and handleResult, which only run after it has been assigned.
     */
    URLConnection connection;
    InputStream inputStream;
    OutputStream outputStream;
    File outputFile, saveDir;
    String fileName,appName;
    NotificationManager notificationManager;
    /**
     * Builders are stored under the id passed to showNotification (3333 here), so
     * finishNotification can rebuild the same notice. The notice itself is posted under the fixed
     * id 9997.
     */
    HashMap<Integer, NotificationCompat.Builder> notificationBuilders = new HashMap<>();
    /**
     * Set only by cancelReceiver. Once it is true, handleResult sends no final broadcast and shows
     * no toast.
     */
    Boolean cancelled=false;

    /**
     * The service is started, never bound, so binding returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onStart(Intent intent, int startId) {

    }

    /**
     * Reads from the private "pref" file, not AppConstants.prefsName. A missing key yields "0".
     */
    private String getPreference(String key) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
        return prefs.getString(key, "0");
    }

    /**
     * commit() writes synchronously and returns only after the write has finished.
     */
    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancelReceiver listens for the "cancel_download" action until finishNotification or the
        // failure path in handleResult unregisters it.
        appName = getResources().getString(R.string.app_name);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        registerReceiver(cancelReceiver,new IntentFilter("cancel_download"));
        try {
            // When the intent is null, as on a sticky restart, this call throws
            // NullPointerException and control moves to the catch below.
            fileName=intent.getStringExtra("video_fname");
            downloadTask=new DownloadTask();
            // execute runs onPreExecute at once on this thread and then doInBackground on a
            // worker. doInBackground takes the url from args[0] but the name from the fileName
            // field.
            downloadTask.execute(intent.getStringExtra("url"), fileName);
            savePreference("video_fname",intent.getStringExtra("video_fname"));
            savePreference("url", intent.getStringExtra("url"));
            savePreference("thumb",intent.getStringExtra("thumb"));

        } catch (NullPointerException e) {
            // restarted without an intent: resume from the saved download
            Log.i("", "" + e);
            fileName=getPreference("video_fname");
            downloadTask=new DownloadTask();
            downloadTask.execute(getPreference("url"), fileName);

        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;

    }

    /**
     * Params are the url and file name, progress values are percentage strings, and the result is
     * null on success or the error text.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Id 3333 is the key that finishNotification later uses to look up this builder.
            showNotification(fileName, "Downloading video...", 3333);

        }

        /**
         * Returns null once the file is saved; a failure is logged and its text returned, so that
         * onPostExecute does not report it as finished.
         */
        protected String doInBackground(String... args) {
            try {
                // The connection is opened only to read the content length; the bytes come from a
                // second stream opened by url.openStream().
                URL url = new URL(args[0]);
                connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();
                // download the file
                inputStream = new BufferedInputStream(url.openStream(), 8192);
                // The target directory is created together with any missing parents.
                saveDir = new File(Environment.getExternalStorageDirectory(), AppConstants.rootFolder + "/" + AppConstants.videosFolder + "/");

                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                // create a new file, specifying the path, and the filename
                // which we want to save the file as.
                outputFile = new File(saveDir, fileName);
                // Canonical paths resolve "..", so a name such as "../x.mp4" resolves outside
                // saveDir and is rejected. The trailing separator stops a sibling directory such
                // as Videos2 from matching the prefix.
                if (!outputFile.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator)) {
                    inputStream.close();
                    throw new IOException("Invalid file name: " + fileName);
                }
                outputStream = new FileOutputStream(outputFile);
                // Progress is total*100/fileLength, e.g. 512000 of 1024000 bytes gives 50. It is
                // published only when getContentLength() gives a length; an unknown one is -1.
                byte data[] = new byte[1024];
                // A long keeps total*100 from overflowing: for a 30 MB file, 31457280*100 is about
                // 3.1e9, which is past the int limit.
                long total = 0;
                int count;
                // A cancelled task stops reading and writing at the next block.
                while (!isCancelled() && (count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress....

                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength) + "");

                    // writing data to file
                    outputStream.write(data, 0, count);

                }
                // flushing output
                outputStream.flush();
                // closing streams
                outputStream.close();
                inputStream.close();

            } catch (Exception e) {
                Log.e("Error: ", "" + e);
                return "" + e;
            }

            return null;
        }


        /**
         * Runs on the main thread once for each publishProgress call.
         */
        protected void onProgressUpdate(String... progress) {
            sendProgress(progress);

        }


        protected void sendProgress(String... progress) {
            Log.i("progress", "" + progress[0]);
            Intent progressIntent = new Intent("update_progress");
            // The string published by doInBackground is parsed back into an int, so "50" becomes
            // 50.
            progressIntent.putExtra("progress", Integer.parseInt(progress[0]));
            progressIntent.putExtra("path", outputFile.getAbsolutePath());
            // Thumb and url come from preferences, so they describe the download recorded by the
            // latest start command.
            progressIntent.putExtra("thumb",getPreference("thumb"));
            progressIntent.putExtra("strdata",getPreference("url"));
            sendBroadcast(progressIntent);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);


        }

        /**
         * Sends a final progress of 100 with the path, thumb and url, and then stops the service;
         * handled elsewhere when cancelled is set. A failed download only says so and stops it.
         */
        protected void handleResult(String result) {
            if(!cancelled) {
                if (result != null) {
                    Toast.makeText(getApplicationContext(), "Download failed!", Toast.LENGTH_LONG).show();
                    // This path unregisters the receiver itself, because it skips
                    // finishNotification, which would otherwise do it.
                    unregisterReceiver(cancelReceiver);
                    stopService(new Intent(getApplicationContext(), DownloadService.class));
                    return;
                }
                Intent progressIntent = new Intent("update_progress");
                progressIntent.putExtra("progress", 100);
                progressIntent.putExtra("path", outputFile.getAbsolutePath());
                progressIntent.putExtra("thumb",getPreference("thumb"));
                progressIntent.putExtra("strdata",getPreference("url"));
                sendBroadcast(progressIntent);
                // finishNotification also stops the service.
                finishNotification(3333);
            }

        }

    }

    /**
     * The notice opens MainActivity as a launcher entry. FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep
     * it from being swiped away, so it stays until id 9997 is cancelled, which onDestroy does.
     */
    private void showNotification(final String title, final String body, final int id) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With request code 0 and no flags, a later call with an equal intent returns the existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

         NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        Notification n = mBuilder.setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(9997, n);
        notificationBuilders.put(id, mBuilder);
    }

    /**
     * Marks the builder stored under id as "Finished" with the done icon, posts it under id and
     * cancels it at once, then unregisters cancelReceiver. Any exception, such as a missing
     * builder or a receiver that is already unregistered, is only logged, and the service is
     * stopped in every case.
     */
    private void finishNotification(final int id) {
        try {

            notificationBuilders.get(id).setContentText("Finished");
            notificationBuilders.get(id).setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationManager.notify(id, notificationBuilders.get(id).build());
            notificationManager.cancel(id);
            unregisterReceiver(cancelReceiver);
        } catch (Exception e) {
            Log.i("", "" + e);
        }
        stopService(new Intent(getApplicationContext(), DownloadService.class));
    }


    @Override
    public void onDestroy() {
        // Removes the ongoing notice that showNotification posted under 9997.
        notificationManager.cancel(9997);

        super.onDestroy();
    }

    /**
     * cancel(true) interrupts the worker, and isCancelled() then ends the copy loop. cancelled is
     * set before finishNotification stops the service; any exception falls to the "Unable to stop"
     * toast.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (downloadTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadTask.cancel(true);

                cancelled=true;
                finishNotification(3333);

                Toast.makeText(getApplicationContext(), "Download cancelled!", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("Unable", "" + e);
                Toast.makeText(getApplicationContext(), "Unable to stop downloading!", Toast.LENGTH_LONG).show();
            }
        }
    };
}
