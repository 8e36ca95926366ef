/*
 * Starts one DownloadManager download when constructed and keeps its id so a receiver can act on
 * broadcasts about that download. When the context is a ComponentActivity, the object keeps that
 * activity's h object and hands itself to its a method. onDestroy unregisters the receiver if one
 * was set, then hands itself to c and drops the reference. DownloadReceiver copies the id and
 * manager from its parent. A notification click opens the system downloads list, and completion of
 * the matching download offers a downloaded APK to an ACTION_VIEW activity through a content URI.
 */
package xrg.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;

import app.net.UriUtils;
import app.storage.compat.CompatFile;

import e.q.j_2;
import e.q.o;

@SuppressWarnings("unused")
public class DownloadUtils implements DefaultLifecycleObserver
{
    public final Context context;
    public final long downloadId;
    public final DownloadManager downloadManager;
    /**
     * Stays null unless assigned from outside; onDestroy unregisters it only when set, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
     */
    public DownloadReceiver receiver;
    public j_2 lifecycle;
    
    public DownloadUtils(Context context, DownloadManager.Request request) {
        this.context = context;
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue starts the download at once, and the returned id is the only link between this
        // object and later ACTION_DOWNLOAD_COMPLETE broadcasts.
        downloadId = downloadManager.enqueue(request);
        if (context instanceof ComponentActivity) {
            lifecycle = ((ComponentActivity) context).h;
            lifecycle.a(this);
        }
    }
    
    @Override
    public void onCreate(o owner) {}
    
    @Override
    public void onStart(o owner) {}

    @Override
    public void onResume(o owner) {}

    @Override
    public void onPause(o owner) {}

    @Override
    public void onStop(o owner) {}
    
    @Override
    public void onDestroy(o owner) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    
        if (lifecycle != null) {
            lifecycle.c(this);
            // Clearing the field makes a second onDestroy skip the c call.
            lifecycle = null;
        }
    }
    
    public static final class DownloadReceiver extends BroadcastReceiver {
        public final long downloadId;
        public DownloadManager downloadManager;
    
        public DownloadReceiver(DownloadUtils parent) {
            downloadId = parent.downloadId;
            downloadManager = parent.downloadManager;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two DownloadManager actions are handled; any other action passes through
            // without effect.
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_NOTIFICATION_CLICKED:
                    Intent pendingIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    // A receiver's context is not an Activity, and starting an activity from it
                    // without FLAG_ACTIVITY_NEW_TASK throws.
                    pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(pendingIntent);
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // -1 is the fallback when the extra is missing, and the check below rejects
                    // it.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Every finished download sends this same action, so only the id enqueued by
                    // the parent is acted on.
                    if (this.downloadId == downloadId) {
                        if (downloadId != -1) {
                            // downloadManager is public and may be cleared from outside, so when
                            // it is null it is fetched again from the receiving context.
                            if (downloadManager == null) {
                                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            }
                            // Only APKs are opened; downloads of any other MIME type complete
                            // without further action.
                            if ("application/vnd.android.package-archive".equals(downloadManager.getMimeTypeForDownloadedFile(downloadId))) {
                                Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
                                if (fileUri != null) {
                                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                    Context appContext = CompatFile.appContext;
                                    // The download URI becomes a file path and then a CompatFile,
                                    // whose file goes to a content URI under the authority
                                    // packageName + ".fileprovider", for example
                                    // com.example.app.fileprovider.
                                    CompatFile target = new CompatFile(UriUtils.getPath(appContext, fileUri));
                                    Uri apkUri = FileProvider.a(appContext, appContext.getPackageName() + ".fileprovider", 0).b(target.file);
                                    intent1.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Grants the handling activity read access to the content URI;
                                    // without this grant it cannot open the file.
                                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent1);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
}
