/*
 * Resolves Android filesystem locations. The static initializer reads path environment variables,
 * using fixed defaults when they are unset. Two helpers return the primary and public external
 * storage directories, choosing the call by API level. findExternalSdCard searches the storage
 * volumes for a removable one whose path differs from the primary directory: by getDirectory from
 * API 30, by UUID under storageRoot from API 24, and by reflection below that. Only the two static
 * fields keep state, set once at class load.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Iterator;

public final class StorageUtils {
	/**
	 * Root under which removable volumes are mounted, from ANDROID_STORAGE or /storage;
	 * findExternalSdCard builds API 24 to 29 volume paths beneath it.
	 */
	public static final File storageRoot;
	/**
	 * Taken from ANDROID_DATA, or "/data" when that variable is not set.
	 */
	public static final String dataRoot;

	static {
		getEnvOrDefault("ANDROID_ROOT", "/system");
		String dataEnv = System.getenv("ANDROID_DATA");
		dataRoot = dataEnv == null ? "/data" : dataEnv;
		new File(dataRoot);
		getEnvOrDefault("ANDROID_EXPAND", "/mnt/expand");
		storageRoot = getEnvOrDefault("ANDROID_STORAGE", "/storage");
		getEnvOrDefault("DOWNLOAD_CACHE", "/cache");
		getEnvOrDefault("OEM_ROOT", "/oem");
		getEnvOrDefault("ODM_ROOT", "/odm");
		getEnvOrDefault("VENDOR_ROOT", "/vendor");
		getEnvOrDefault("PRODUCT_ROOT", "/product");
		getEnvOrDefault("SYSTEM_EXT_ROOT", "/system_ext");
		getEnvOrDefault("APEX_ROOT", "/apex");
	}
	public static File getPrimaryStorageDir(Context context) {
		if (Build.VERSION.SDK_INT >= 30) {
			return androidx.core.content.ContextCompat.getSystemService(context, StorageManager.class)
					.getPrimaryStorageVolume().getDirectory();
		} else {
			return Environment.getExternalStorageDirectory();
		}
	}
	public static File getPublicStorageDir(Context context, String type) {
		if (Build.VERSION.SDK_INT >= 30) {
			StorageManager storage = androidx.core.content.ContextCompat.getSystemService(context, StorageManager.class);
			// With type "Download" the result is the primary volume directory plus /Download; the
			// directory itself is not created here.
			return new File(storage.getPrimaryStorageVolume()
					.getDirectory(), type);
		} else {
			//noinspection deprecation
			return Environment.getExternalStoragePublicDirectory(type);
		}
	}
	public static File getEnvOrDefault(String name, String def) {
		String value = System.getenv(name);
		return value == null ? new File(def) : new File(value);
	}
	/**
	 * Appends each name as a child of the path so far; a null base lets the first name start the
	 * path, so joinPaths(null, "a", "b") gives a/b. With no names the base comes back as given,
	 * null included.
	 */
	public static File joinPaths(File base, String... names) {
		for (String name : names) {
			if (base == null) {
				base = new File(name);
			} else {
				base = new File(base, name);
			}
		}
		return base;
	}
	public static File findExternalSdCard(Context context) {
		// Returns null at once unless primary external storage reports MEDIA_MOUNTED, whatever
		// removable volumes exist.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		StorageManager storage = androidx.core.content.ContextCompat.getSystemService(context, StorageManager.class);
		// Every branch skips a volume whose path equals this one, so the primary storage is never
		// returned even when it is removable.
		String primaryPath = getPrimaryStorageDir(context).getAbsolutePath();
		int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.N) {
			Iterator<StorageVolume> iterator = storage.getStorageVolumes().iterator();
			if (version >= Build.VERSION_CODES.R) {
				while (iterator.hasNext()) {
					StorageVolume volume = iterator.next();
					if (volume.isRemovable()) {
						File directory = volume.getDirectory();
						// unmounted volumes have no directory
						if (directory != null && !primaryPath.equals(directory.getAbsolutePath())) {//other
							return directory;
						}
					}
				}
			} else {
				while (iterator.hasNext()) {
					StorageVolume volume = iterator.next();
					if (volume.isRemovable()) {//sdcard
						String uuid = volume.getUuid();
						if (uuid != null) {
							// Before API 30 StorageVolume offers no getDirectory, so the path is
							// built as storageRoot plus the volume UUID, e.g. UUID "X" gives
							// /storage/X; removable volumes without a UUID are skipped.
							File directory = new File(storageRoot, uuid);
							String path = directory.getAbsolutePath();
							if (!primaryPath.equals(path)) {//other
								return directory;
							}
						}
					}
				}
			}
		} else {//below N, no getStorageVolumes()
			// The hidden getVolumeList, getPath and isRemovable are reached by reflection; any
			// exception here ends the search and the method returns null.
			try {
				Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				Method getVolumeList = storage.getClass().getMethod("getVolumeList");
				Method getPath = storageVolumeClazz.getMethod("getPath");
				Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
				Object result = getVolumeList.invoke(storage);
				final int length = Array.getLength(result);
				for (int i = 0; i < length; i++) {
					Object storageVolumeElement = Array.get(result, i);
					String path = (String) getPath.invoke(storageVolumeElement);
					boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
					if (removable && !primaryPath.equals(path)) {//other
						return new File(path);
					}
				}
			} catch (Exception e) {
				e.toString();
			}
		}
		return null;
	}
}
