/*
 * Runs when the clear dialog is confirmed and acts on each ticked index. Indices 0 and 1 blank the
 * cookie or token value through a content provider update, 2 to 6 delete the matching file, and
 * any other index does nothing. A success toast follows whatever the outcomes.
 */
package app.settings;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.Toast;

import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import java.io.File;
import java.util.Set;

public class ClearCacheListener implements DialogInterface.OnClickListener {
    public final SettingsFragment activity;
    /**
     * Filled by SelectionListener with Integer dialog indices; an element that is not a non-null
     * Integer makes the unboxing cast in onClick throw.
     */
    public final Set selectedItems;//input
    public final File cookieFile;//clear
    public final File tokenFile;//clear
    public final File historyFile;//clear
    public final File cacheFile;//clear
    public final File logFile;//clear

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (Object selected : selectedItems) {
            File file = null;
            switch ((int) selected) {
                case 0://cookie db
                    ContentValues contentValues = new ContentValues(1);
                    // The value is overwritten with an empty string, not removed.
                    contentValues.put("cookie", "");
                    activity.contentResolver.update(MyContentProvider.CONTENT_URI, contentValues, null, null);
                    break;
                case 1://token db
                    contentValues = new ContentValues(1);
                    contentValues.put("token", "");
                    activity.contentResolver.update(MyContentProvider.CONTENT_URI, contentValues, null, null);
                    break;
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
            // file stays null for indices 0, 1 and unknown ones; the delete result is ignored, so
            // a file that could not be deleted still ends in the success toast.
            if (file!=null)
            file.delete();
        }
        Toast.makeText(activity.requireContext(), R.string.clear_success, Toast.LENGTH_SHORT).show();
    }

    public ClearCacheListener(SettingsFragment activity, Set selectedItems, File cookieFile, File tokenFile, File historyFile, File cacheFile, File logFile) {
        this.activity = activity;
        this.selectedItems = selectedItems;
        this.cookieFile = cookieFile;
        this.tokenFile = tokenFile;
        this.historyFile = historyFile;
        this.cacheFile = cacheFile;
        this.logFile = logFile;
    }
}
