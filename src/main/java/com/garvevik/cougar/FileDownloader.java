/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each broadcast
 * carries the extras of the request intent plus FROM_URI, so receivers can match it to their
 * request. CANCEL intents are handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker and the running ProgressListener read. onHandleIntent records the current
 * request's URI and timestamp so a CANCEL can be matched against it. The fetch stops when the
 * listener's progress callback returns true.
 */
package com.garvevik.cougar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate and used for every broadcast, so it exists before any request is handled.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker after
     * download returns; volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download before the fetch starts, so a cancel always reaches the listener
     * of the fetch in progress.
     */
    volatile ProgressListener progressListener;
    /**
     * Set from the request being handled and compared by onStartCommand against the FROM_URI and
     * TIMESTAMP of a CANCEL.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, the existing file when overwrite is false, and null on
     * null arguments or an IOException. It throws if no filename can be derived for a directory
     * target.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent intent)
    {
        if( fromUri == null || toPath == null ) return null;

        File result = new File(toPath);

        // If result is a directory, use the suggested filename in the url
        if( result.isDirectory() )
        {
            // With no content disposition or MIME type the name comes from the URL alone, so a URL
            // ending in /docs/report.pdf yields report.pdf inside the directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if( filename == null )
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            result = new File(result, filename);
        }

        // This counts as success with no network access and no DOWNLOADING broadcast, so
        // onHandleIntent reports DOWNLOADED straight away.
        if( !overwrite && result.exists() ) return result;

        // Acquire a wifi lock if present & applicable
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            // Acquire wifi lock if present & applicable
            if( wifiLock != null )
            {
                // Not reference counted, so the single release in finally drops the lock however
                // the acquire went.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // If acquiring is unsupported, the failure is only logged and the download
                    // goes ahead without the lock.
                    wifiLock.acquire();
                }
                catch( UnsupportedOperationException e )
                {
                    e.printStackTrace();
                }
            }

            // Download the url to the file
            final String resultPath = result.getAbsolutePath();

            // Send downloading broadcast
            final Intent broadcastDownloading = new Intent();
            broadcastDownloading.setAction("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADING");
            broadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first so that FROM_URI and TO_PATH, put afterwards,
            // override any same-named extras; TO_PATH is the resolved path, including the derived
            // filename.
            if( intent != null )
                broadcastDownloading.putExtras(intent.getExtras());
            broadcastDownloading.putExtra("com.garvevik.cougar.extra.FROM_URI", fromUri);
            broadcastDownloading.putExtra("com.garvevik.cougar.extra.TO_PATH", resultPath);
            broadcastManager.sendBroadcast(broadcastDownloading);

            // Published in the field before the blocking fetch so a CANCEL on the main thread can
            // flag this listener while the fetch runs.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            // The file is returned even if the fetch stopped for a cancel; onHandleIntent checks
            // cancelled before reporting success.
            FileFetcher.fetch(fromUri, result, acceptHeader, unacceptableMimeTypes, progressListener);
            return result;
        }
        catch( IOException e )
        {
            // The exception's message becomes ERROR_MESSAGE in the ERROR broadcast, and the method
            // then returns null.
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        }
        finally
        {
            // Runs on every exit from the try, so the lock is not left held after a failure.
            if( wifiLock != null && wifiLock.isHeld() )
                wifiLock.release();
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent intent)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.cougar.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if( intent != null )
            broadcast.putExtras(intent);
        broadcast.putExtra("com.garvevik.cougar.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.cougar.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if( intent != null )
            broadcast.putExtras(intent);
        broadcast.putExtra("com.garvevik.cougar.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.cougar.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcasts never find this
        // unset.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags any running download as cancelled so its fetch sees the cancel at its next
        // progress callback.
        cancelled = true;
        if( progressListener != null )
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL was handled in onStartCommand; it is no download request.
        if( "com.garvevik.cougar.FileDownloader.action.CANCEL".equals(intent.getAction()) ) return;
        // A missing TIMESTAMP reads as 0, which makes onStartCommand skip the timestamp
        // comparison.
        sourceUri = intent.getStringExtra("com.garvevik.cougar.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garvevik.cougar.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garvevik.cougar.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvevik.cougar.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvevik.cougar.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.garvevik.cougar.extra.OVERWRITE", true);

        if( sourceUri != null && toPath != null )
        {
            File result = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file came back.
            if( cancelled )
            {
                sendCancelled(sourceUri, intent);
            }
            else if( result != null )
            {
                final String fromUri = sourceUri;
                final String resultPath = result.getAbsolutePath();

                // Send downloaded broadcast
                final Intent broadcastDownloaded = new Intent();
                broadcastDownloaded.setAction("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADED");
                broadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                if( intent != null )
                    broadcastDownloaded.putExtras(intent.getExtras());
                broadcastDownloaded.putExtra("com.garvevik.cougar.extra.FROM_URI", fromUri);
                broadcastDownloaded.putExtra("com.garvevik.cougar.extra.TO_PATH", resultPath);
                broadcastManager.sendBroadcast(broadcastDownloaded);
            }
        }
        else
        {
            // Send error broadcast
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // a download is still blocking the worker.
        if( intent != null )
        {
            final String action = intent.getAction();
            if( action != null )
            {
                if( action.equals("com.garvevik.cougar.FileDownloader.action.CANCEL") )
                {
                    final String fromUri = intent.getStringExtra("com.garvevik.cougar.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.garvevik.cougar.extra.TIMESTAMP", 0);
                    // Example: with the current request at 150, a CANCEL stamped 100 fails and one
                    // stamped 200 passes; a 0 on either side always passes.
                    boolean timestampOkay = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                    // A missing FROM_URI cancels unconditionally and an empty one is ignored.
                    // Otherwise FROM_URI must match the current download and the timestamp must not be older.
                    if( fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOkay )
                    {
                        // The service flag decides the outcome in onHandleIntent; the listener
                        // flag makes the fetch itself stop.
                        cancelled = true;
                        if( progressListener != null )
                            progressListener.cancelled = true;

                        // Send cancelled broadcast
                        sendCancelled(sourceUri, intent);
                        // Called without a start id, so the stop request does not depend on which
                        // intent is being handled.
                        stopSelf();
                    }
                }
            }
        }

        // The CANCEL is still passed on and queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fetch callback that sizes the read buffer from the total, broadcasts progress and returns
     * the cancel flag to stop the fetch.
     */
    final class ProgressListener implements FileFetcher.ProgressCallback
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, which gives the 2 MB minimum buffer.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int bufferSize()
        {
            // 5% of total, but at least 2 MB
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes)
        {
            // Once cancelled, progress broadcasts stop even if the fetcher calls again.
            if( !cancelled )
            {
                final Intent broadcastProgress = new Intent();
                broadcastProgress.setAction("com.garvevik.cougar.FileDownloader.broadcast.PROGRESS");
                broadcastProgress.addCategory(Intent.CATEGORY_DEFAULT);
                if( intent != null )
                    broadcastProgress.putExtras(intent.getExtras());
                broadcastProgress.putExtra("com.garvevik.cougar.extra.FROM_URI", fromUri);
                broadcastProgress.putExtra("com.garvevik.cougar.extra.PROGRESS_BYTES", bytes);
                broadcastProgress.putExtra("com.garvevik.cougar.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastProgress);
            }
            // Returning true tells the fetcher to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
