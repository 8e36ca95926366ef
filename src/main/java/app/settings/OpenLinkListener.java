/*
 * Dialog click listener that opens one of four stored link strings in a viewing activity, chosen
 * by the index of the clicked item.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;

import com.valderex.ts.MainActivity;

public class OpenLinkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OpenLinkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String defaultLink = "aHR0cHM6Ly94bi0tN292YS54bi0tbDZxeDNsOXMxYS5jb20vIy9yZWdpc3Rlcj9jb2RlPW8yU2VEa2F0";
        String secondLink = "bXFxYXBpOi8vY2FyZC9zaG93X3BzbGNhcmQ_c3JjX3R5cGU9aW50ZXJuYWwmdmVyc2lvbj0xJnVpbj04MjQzODYxMDAmY2FyZF90eXBlPWdyb3Vw";
        String thirdLink = "aHR0cHM6Ly90Lm1lL3l6Y21s";
        String fourthLink = "aHR0cHM6Ly90Lm1lL3l6Y3R6cQ==";
        // Only the first entry can be replaced, through the "app_yy" preference; the other three
        // are fixed.
        String yy_link = activity.preferences.prefs.getString("app_yy", defaultLink);
        String[] links = {yy_link, secondLink, thirdLink, fourthLink};
        // which indexes links directly, so only positions 0 to 3 work (which 2 picks thirdLink)
        // and any other value throws; the string goes through AppUtils.base64UrlDecode before
        // parsing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.base64UrlDecode(links[which])));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed activity handles the URI, nothing starts and the click does nothing.
        if (intent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivity(intent);
    }
}
