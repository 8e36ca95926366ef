/*
 * Handles a pick from a share list: which indexes both items, whose text becomes the dialog title,
 * and the fixed file mapping below. An item whose text contains 未找到 only raises a toast. Otherwise
 * a dialog shows the cookie or token key for indices 0 and 1, or the file's contents with a share
 * button for 2 to 6. Each shown dialog gets cancel and copy buttons and is stored in the
 * fragment's dialog field.
 */
package app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.valderex.ts.R;

import app.storage.compat.FileUtils2;

import java.io.File;
import java.util.ArrayList;

public class ShareOptionListener implements DialogInterface.OnClickListener {
    public final SettingsFragment activity;
    public final ArrayList items;//input
    public final File cookieFile;//share
    public final File tokenFile;//share
    public final File historyFile;//share
    public final File cacheFile;//share
    public final File logFile;//share
    public final String cookieKey;//copy
    public final String tokenKey;//copy

    @Override
    public void onClick(DialogInterface dialog, int which) {
            File file = null;
            // Indices 0 and 1 leave file null and are answered from cookieKey and tokenKey, so
            // items must list entries in this same order.
            switch (which){
                case 2:// cookie file
                    file = cookieFile;
                    break;
                case 3:// token file
                    file = tokenFile;
                    break;
                case 4://history
                    file = historyFile;
                    break;
                case 5://cache
                    file = cacheFile;
                    break;
                case 6://log
                    file = logFile;
                    break;
            }
            // which must be below items.size(), or get throws IndexOutOfBoundsException.
            String item = (String) items.get(which);

            String message;
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder;
            if (item.contains("未找到")) {
                Toast.makeText(activity.activity.getApplicationContext(), "未找到", Toast.LENGTH_SHORT).show();
            } else {
                builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity.activity);
                builder.setTitle(item);
                // Key entries get no share button; only file entries offer one.
                if (which < 2) {
                    message = (which == 0) ? cookieKey
                    : tokenKey;
                } else {
                    message = FileUtils2.readString(file);
                    // Copied into a variable that is never reassigned so the anonymous listener
                    // can capture it; file is reassigned in the switch and cannot be captured.
                    File shareFile = file;
                    builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the intent from g.a.h.a.a.s as text/plain and opens it through
                            // a system chooser titled with the share string.
                            activity.startActivity(Intent.createChooser(g.a.h.a.a.s(activity.activity, shareFile).setType("text/plain"), activity.getText(R.string.share)));
                        }
                    });
                }
                builder.setMessage(message);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Same capture rule as shareFile: message is assigned in two branches, so the copy
                // listener needs this final copy.
                final String text = message;
                builder.setNeutralButton(android.R.string.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clipboard label is the package name; the copied text is exactly what
                        // the dialog shows.
                        androidx.core.content.ContextCompat.getSystemService(activity.activity, ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(activity.activity.getPackageName(), text));
                        Toast.makeText(activity.activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                    }
});
                // Replaces any dialog reference the fragment held before.
                activity.dialog = builder.show();
            }

    }

    public ShareOptionListener(SettingsFragment activity, ArrayList items, File cookieFile, File tokenFile, File historyFile, File cacheFile, File logFile, String cookieKey, String tokenKey) {
        this.activity = activity;
        this.items = items;
        this.cookieFile = cookieFile;
        this.tokenFile = tokenFile;
        this.historyFile = historyFile;
        this.cacheFile = cacheFile;
        this.logFile = logFile;
        this.cookieKey = cookieKey;
        this.tokenKey = tokenKey;
    }
}
