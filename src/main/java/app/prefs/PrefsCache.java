/*
 * Keeps one wrapper per preference file, in a static map keyed by the file's name. open gets
 * SharedPreferences for a name, using "settings" when the name is blank, and getInstance looks up
 * or creates the wrapper for it. getDefault is open with no name, in private mode. The map key is
 * read by reflection from the preferences object's backing file, falling back to the given name.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.storage.compat.FileNameUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches SharedPreferences wrappers keyed by the name of their backing file.
 *
 */
@SuppressLint("ApplySharedPref")
public final class PrefsCache {

    /**
     * Shared by all callers; entries are added here and never removed.
     */
    public static final Map<String, PrefsCache> instances = new HashMap<>();
    public SharedPreferences prefs;

    public PrefsCache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefsCache getDefault() {
        return open(null, Context.MODE_PRIVATE);
    }

    public static PrefsCache getInstance(SharedPreferences sharedPreferences, String namePrefs) {
        if (isBlank(namePrefs))
            namePrefs = "settings";
        String realName = null;
        try {
            // Reads the private file field of the platform implementation; any failure leaves
            // realName null.
            Class<?> classSharedPreferencesImpl = Class.forName("android.app.SharedPreferencesImpl");
            Field fieldMFile = classSharedPreferencesImpl.getDeclaredField("mFile");
            fieldMFile.setAccessible(true);
            File SharedPrefsFile = (File) fieldMFile.get(sharedPreferences);
            // For a backing file named settings.xml, this gives settings.
            realName = FileNameUtils.getFileNameWithoutExtension(SharedPrefsFile);
        } catch (Exception e) {
        }
        // So a blank name with a failed lookup keys the entry under settings.
        if (realName == null || realName.equals(namePrefs)) realName = namePrefs;
        PrefsCache instance = instances.get(realName);
        if (instance == null) {
            // Checked again under the lock, so two callers that both missed do not each add a
            // wrapper. The first wrapper stored for a name is kept, so a later call passing other
            // preferences under that name still gets it.
            synchronized (PrefsCache.class) {
                instance = instances.get(realName);
                if (instance == null) {
                    instance = new PrefsCache(sharedPreferences);
                    instances.put(realName, instance);
                }
            }
        }
        return instance;
    }

    public static PrefsCache open(String namePrefs, int mode) {
        if (isBlank(namePrefs))
            namePrefs = "settings";
        SharedPreferences sp = g.a.h.a.a.z().getSharedPreferences(namePrefs, mode);
        return getInstance(sp, namePrefs);
    }

    public static boolean isBlank(String str) {
        int strLen;
        //noinspection ConstantConditions
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
