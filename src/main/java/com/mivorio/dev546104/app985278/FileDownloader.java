/*
 * Downloads one source URI per request into a file and reports each stage through local
 * broadcasts. onStartCommand sees every intent on arrival. A cancel action either flags the
 * running download, through the shared cancelled field and the listener's own flag, or records a
 * cancel time for a queued source in queuedCancels. onHandleIntent then takes requests one at a
 * time, checks that record, calls downloadFile and sends DOWNLOADED, CANCELLED or ERROR. During
 * the transfer DownloadProgress sends PROGRESS broadcasts and hands the cancel flag back to
 * DownloadUtils.
 */
package com.mivorio.dev546104.app985278;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader
    extends IntentService
{
  /**
   * Extra keys that receivers read from the broadcasts; FROM_URI and TO_PATH are also read from
   * incoming requests.
   */
  public static final String ERROR_MESSAGE = "com.mivorio.dev546104.app985278.extra.ERROR_MESSAGE";
  public static final String FROM_URI = "com.mivorio.dev546104.app985278.extra.FROM_URI";
  public static final String PROGRESS_BYTES = "com.mivorio.dev546104.app985278.extra.PROGRESS_BYTES";
  public static final String TO_PATH = "com.mivorio.dev546104.app985278.extra.TO_PATH";
  public static final String TOTAL_BYTES = "com.mivorio.dev546104.app985278.extra.TOTAL_BYTES";
  private static final String ACCEPT_HEADER = "com.mivorio.dev546104.app985278.extra.ACCEPT_HEADER";
  private static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app985278.FileDownloader.broadcast.CANCELLED";
  private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev546104.app985278.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985278.FileDownloader.broadcast.ERROR";
  private static final String BROADCAST_PROGRESS = "com.mivorio.dev546104.app985278.FileDownloader.broadcast.PROGRESS";
  private static final String OVERWRITE = "com.mivorio.dev546104.app985278.extra.OVERWRITE";
  private static final String TIMESTAMP = "com.mivorio.dev546104.app985278.extra.TIMESTAMP";
  private static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app985278.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * Set in onCreate and used by every broadcast method, so it must exist before any request is
   * handled.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand and onDestroy and read by the worker thread in onHandleIntent, hence
   * volatile.
   */
  private volatile boolean cancelled = false;
  /**
   * Replaced for each download, so a cancel reaches only the listener of the newest transfer.
   */
  DownloadProgress progressListener;
  /**
   * Identify the request now being handled; onStartCommand compares cancel intents against them.
   */
  private volatile String sourceUri = null;
  private volatile long timestamp = 0L;
  // Cancel times of downloads that were still queued when their cancel came, by source.
  private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());

  public FileDownloader()
  {
    super(FileDownloader.class.getSimpleName());
  }

  /**
   * Returns the file that was written, or the existing file when overwrite is false. Returns null
   * when either path is null or the transfer throws IOException. An IllegalArgumentException for
   * an unguessable filename propagates to the caller.
   */
  private File downloadFile(String sourceUri, String destinationUri, String accept, Collection<String> unacceptable, boolean overwrite, Intent originalIntent)
  {
    File resultFile = null;
    if ((sourceUri != null) && (destinationUri != null))
    {
      File destinationFile = new File(destinationUri);
      if (destinationFile.isDirectory())
      {
        String filename = URLUtil.guessFileName(sourceUri, null, null);
        if (filename == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        destinationFile = new File(destinationFile, filename);
      }
      // An existing file with overwrite off counts as a success without any transfer or
      // DOWNLOADING broadcast.
      if ((overwrite) || (!destinationFile.exists()))
      {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
          if (wifiLock != null)
          {
            // Not reference-counted, so the single release in finally frees the lock fully.
            wifiLock.setReferenceCounted(false);
            try
            {
              wifiLock.acquire();
            }
            catch (UnsupportedOperationException e)
            {
              // A failed acquire is only logged; the download goes on without the lock.
              e.printStackTrace();
            }
          }
          // Reassigned so the broadcasts report the resolved file path rather than the directory
          // that was passed in.
          destinationUri = destinationFile.getAbsolutePath();

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_DOWNLOADING);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          if (originalIntent != null) {
            // Request extras are copied first, so the FROM_URI and TO_PATH put below override any
            // same-named values.
            broadcast.putExtras(originalIntent.getExtras());
          }
          broadcast.putExtra(FROM_URI, sourceUri);
          broadcast.putExtra(TO_PATH, destinationUri);

          broadcastManager.sendBroadcast(broadcast);
          // Each download gets a fresh listener holding a copy of the request intent.
          progressListener = new DownloadProgress(sourceUri, new Intent(originalIntent));
          DownloadUtils.download(sourceUri, destinationFile, accept, unacceptable, progressListener);

          resultFile = destinationFile;
        }
        catch (IOException e)
        {
          // On failure resultFile stays null, so onHandleIntent sends ERROR but no DOWNLOADED
          // broadcast.
          e.printStackTrace();

          broadcastError(sourceUri, e.getMessage(), originalIntent);
        }
        finally
        {
          // Checking isHeld also covers the case where acquire failed.
          if ((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
          }
        }
      }
      else
      {
        resultFile = destinationFile;
      }
    }
    return resultFile;
  }

  private void broadcastCancelled(String sourceUri, Intent originalIntent)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_CANCELLED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      broadcast.putExtras(originalIntent.getExtras());
    }
    broadcast.putExtra(FROM_URI, sourceUri);

    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String sourceUri, String error, Intent originalIntent)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      broadcast.putExtras(originalIntent.getExtras());
    }
    broadcast.putExtra(FROM_URI, sourceUri);
    broadcast.putExtra(ERROR_MESSAGE, error);

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The broadcast manager must be set here, before onHandleIntent can run.
   */
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // Raises both flags so an in-flight transfer sees the cancel at its next progress report.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    // A cancel did its work in onStartCommand.
    if ("com.mivorio.dev546104.app985278.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    sourceUri = intent.getStringExtra(FROM_URI);
    // A missing timestamp reads as 0, which the checks below treat as matching any time.
    timestamp = intent.getLongExtra(TIMESTAMP, 0L);
    // Each request starts uncancelled unless a cancel no older than it came while it was queued.
    Long cancelTime = queuedCancels.remove(sourceUri);
    // Example: a cancel at 100 stops a request stamped 90, but not one stamped 120 that was made
    // after it. A 0 on either side always cancels. The entry is removed in every case, so it
    // affects only one request for that source.
    cancelled = (cancelTime != null) && ((cancelTime == 0L) || (timestamp == 0L) || (cancelTime >= timestamp));
    String destinationUri = intent.getStringExtra(TO_PATH);

    String accept = intent.getStringExtra(ACCEPT_HEADER);
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true when the request does not say.
    boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);
    if ((sourceUri != null) && (destinationUri != null))
    {
      // A request cancelled before it starts skips the transfer entirely.
      File destinationFile = cancelled ? null : downloadFile(sourceUri, destinationUri, accept, unacceptable, overwrite, intent);
      // Read again after the transfer, so a cancel that arrived mid-download yields CANCELLED even
      // though a file was returned.
      if (cancelled)
      {
        broadcastCancelled(sourceUri, intent);
      }
      else if (destinationFile != null)
      {
        String sourceUri = this.sourceUri;
        String destinationPath = destinationFile.getAbsolutePath();

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(FROM_URI, sourceUri);
        broadcast.putExtra(TO_PATH, destinationPath);

        broadcastManager.sendBroadcast(broadcast);
      }
    }
    else
    {
      // A missing source or destination gives an ERROR broadcast whose FROM_URI may be null.
      broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  /**
   * Runs as each intent arrives, before it is queued, so a cancel takes effect without waiting
   * behind the downloads.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((action != null) && (action.equals("com.mivorio.dev546104.app985278.FileDownloader.action.CANCEL")))
      {
        String sourceUri = intent.getStringExtra(FROM_URI);

        long timestamp = intent.getLongExtra(TIMESTAMP, 0L);
        // Example: a cancel stamped 50 against a running request stamped 60 is older, so it skips
        // the running one and is stored for a queued request instead.
        boolean isNewer = (timestamp == 0L) || (this.timestamp == 0L) || (timestamp >= this.timestamp);
        // A null source cancels whatever is running, whatever its timestamp. An empty source
        // matches nothing and is not stored.
        if ((sourceUri == null) || ((sourceUri.length() > 0) && (sourceUri.equals(this.sourceUri)) && (isNewer)))
        {
          // The running download stops at its next progress report; onHandleIntent then sends
          // the one CANCELLED broadcast, and the queued requests still run.
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
        }
        else if (sourceUri.length() > 0)
        {
          // A later cancel for the same source replaces the earlier time.
          queuedCancels.put(sourceUri, timestamp);
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Created per download by downloadFile; turns transfer callbacks into PROGRESS broadcasts and
   * reports cancellation back.
   */
  final class DownloadProgress
      implements DownloadUtils.ProgressListener
  {
    /**
     * Set by onStartCommand and onDestroy alongside the service's own flag.
     */
    boolean cancelled;
    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;

    DownloadProgress(String fromUri, Intent originalIntent)
    {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final int getBufferSize()
    {
      // Five percent of the total, but never under 2 MiB. A 100,000,000-byte file gives 5,000,000
      // bytes. A 10,000,000-byte file, or a total not yet set, gives 2,097,152.
      return Math.max((int)(0.05D * this.totalBytes), 2097152);
    }

    @Override
    public final boolean onProgress(long progressBytes)
    {
      // Once cancelled, no further progress broadcasts are sent.
      if (!cancelled)
      {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(FROM_URI, fromUri);
        broadcast.putExtra(PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(TOTAL_BYTES, this.totalBytes);

        FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
      }
      // The cancel flag is returned to DownloadUtils on every report.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes)
    {
      // Read by getBufferSize and added as TOTAL_BYTES to every progress broadcast.
      this.totalBytes = totalBytes;
    }
  }
}
