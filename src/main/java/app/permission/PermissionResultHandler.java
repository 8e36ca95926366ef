/*
 * Re-checks every permission named in a multi-permission request result and decides what happens
 * next. The Boolean values in the map are ignored: each key is probed directly, with file,
 * settings, service and shell checks for the special entries, and the outcome updates the shared
 * deniedUris collection and the requestCode counter on PermissionUtils. A positive counter
 * restarts the request; otherwise leftover denials are shown in a blocking dialog whose buttons
 * hand control to the settings listener or ExitDialogListener. Only when nothing is denied or
 * pending does it run first-launch and daily run-count bookkeeping on MainActivity.
 */
package app.permission;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;


import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.settings.AppUtils;
import app.settings.UnicomLoginFragment;

import app.storage.compat.CompatFile;
import app.device.StorageUtils;
import app.util2.DateValue;
import app.util2.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import xrg.content.pm.PermissionUtils;

public class PermissionResultHandler extends Object implements ActivityResultCallback<Map<String, Boolean>>
{
	public final PermissionUtils utils;

	public PermissionResultHandler(final PermissionUtils u)
	{
		super();
        utils = u;
	}

    /**
     * requestCode is zeroed first, so after the loop it equals the number of entries that were
     * refused but may still be prompted again.
     */
    @Override
	public void onActivityResult(final Map<String, Boolean> permissions)
	{
		utils.requestCode = 0;
		for (final Map.Entry<String, Boolean> permission : permissions.entrySet())
		{
            final String perm = permission.getKey();
			boolean granted;
			// The superuser entry is judged by scanning common binary directories for an su file;
			// when one exists, access counts as granted only if the ShellUtils call returns empty
			// output.
			if (perm.equals("android.permission.ACCESS_SUPERUSER"))
			{
				final String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/system/sbin/", "/usr/bin/", "/vendor/bin/" };
				boolean notFake = false;
				for (final String path : paths)
				{
					if (new File(path + "su").exists())
					{
						notFake = true;
						break;
					}
				}
				// without an su binary there is nothing to check
				if (notFake)
				{
					granted = ShellUtils.execute(new String[] { "" }, true, true).output.isEmpty();
				}
				else
				{
					granted = true;
				}
			}
			else if (perm.equals("android.permission.SYSTEM_ALERT_WINDOW"))
			{
				Context ctx = this.utils.activity;

				final boolean canDraw;
				// Overlay permission is only gated from API 23; on older releases it is treated as
				// granted without any check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					canDraw = Settings.canDrawOverlays(ctx);
				else
					canDraw = true;
				granted = canDraw;
			}
			else if (perm.equals("android.permission.WRITE_SETTINGS"))
			{
				Context ctx = this.utils.activity;

				final boolean rtval;
				// Same API 23 gate as the overlay check, answered by Settings.System.canWrite on
				// newer releases.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					rtval = Settings.System.canWrite(ctx);
				else
					rtval = true;
				granted = rtval;
			}
			else if (perm.equals("android.permission.PACKAGE_USAGE_STATS")
					&& this.utils.activity.getPackageManager().queryIntentActivities(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
			{
				// Taken only when some activity resolves the usage-access settings action,
				// otherwise PACKAGE_USAGE_STATS falls through to the generic check at the end;
				// access is inferred from the query, where a null or empty stats list from time 0
				// to now means it was not granted.
				Context ctx = this.utils.activity;

				final long now = System.currentTimeMillis();
				final List<UsageStats> stats = ContextCompat.getSystemService(ctx, UsageStatsManager.class).queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0L, now);
				granted = !(stats == null || stats.isEmpty());
			}
			else if (perm.equals("android.permission.MANAGE_EXTERNAL_STORAGE")
					&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
						? Environment.isExternalStorageManager()
						: g.a.h.a.a.k(this.utils.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
							&& g.a.h.a.a.k(this.utils.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED))
			{
				// Reached only when storage access already holds: on API 30+ the all-files manager
				// flag, below it both read and write external storage compared with
				// PERMISSION_GRANTED; otherwise MANAGE_EXTERNAL_STORAGE goes to the generic
				// branch. The entry counts as granted even when the swap below happens, so it
				// never lands in deniedUris from here.
				File path = StorageUtils.getPrimaryStorageDir(this.utils.activity);
				if (!path.canRead() || !path.canWrite())
				{
					// storage root not accessible: fall back to the write permission
					this.utils.permissions.remove("android.permission.MANAGE_EXTERNAL_STORAGE");
					this.utils.permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
				}
				granted = true;
			}
			else if (perm.equals("android.permission.WRITE_ANDROID_DATA"))
			{
				// Probes the real Android/data folder under primary storage; both read and write
				// must succeed.
				File path = StorageUtils.getPrimaryStorageDir(this.utils.activity);
				CompatFile data = new CompatFile(StorageUtils.joinPaths(path, "Android", "data"));
				granted = data.canRead() && data.canWrite();
			}
			else if (perm.equals("android.permission.WRITE_ANDROID_OBB"))
			{
				File path = StorageUtils.getPrimaryStorageDir(this.utils.activity);
				CompatFile data = new CompatFile(StorageUtils.joinPaths(path, "Android", "obb"));
				granted = data.canRead() && data.canWrite();
			}
			else if (perm.equals("android.permission.NOTIFICATION_SERVICE"))
			{
				// Not a runtime permission: it mirrors whether notifications are enabled for the
				// app.
				granted = NotificationManagerCompat.from(this.utils.activity).areNotificationsEnabled();
			}
			else
			{
				final int sdk = Build.VERSION.SDK_INT;
				// Battery-optimization exemption is asked of PowerManager for this package on API
				// 23+; on older releases that name falls to the generic check below.
				if (sdk >= Build.VERSION_CODES.M && perm.equals("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
				{
					Context ctx = this.utils.activity;

					if (sdk >= Build.VERSION_CODES.M)
					{
						granted = ContextCompat.getSystemService(ctx, PowerManager.class).isIgnoringBatteryOptimizations(ctx.getPackageName());
					}
					else
					{
						granted = true;
					}
				}
				else
				{
					// Every other name, including ordinary runtime permissions, is granted when
					// g.a.h.a.a.k returns PERMISSION_GRANTED.
					granted = g.a.h.a.a.k(this.utils.activity, perm) == PackageManager.PERMISSION_GRANTED;
				}
			}
			if (granted)
			{
				// Removing it keeps the entry out of the dialog and lets the success path run.
				this.utils.deniedUris.remove(perm);
			}
			else if (perm.equals("android.permission.WRITE_ANDROID_DATA")
					|| perm.equals("android.permission.WRITE_ANDROID_OBB")
					|| !ActivityCompat.shouldShowRequestPermissionRationale(this.utils.activity, perm))
			{
				// Data and obb entries are always recorded as denied here because they are granted
				// by a folder tree URI in UriPermissionCallback, not a prompt; other entries are
				// recorded when shouldShowRequestPermissionRationale returns false, which after a
				// refusal means the system will not show the prompt again.
				this.utils.deniedUris.add(perm);
			}
			else
			{
				// denied for now, but it can be requested again
				final PermissionUtils utils = this.utils;
				// Example: if two of three entries come back refused with rationale still allowed,
				// requestCode ends at 2 and the flow asks again instead of showing the dialog.
				++utils.requestCode;
				utils.deniedUris.remove(perm);
			}
		}
		// Re-prompting takes priority over the dialog, and the success block below also requires
		// requestCode to be 0.
		if (this.utils.requestCode > 0)
		{
			utils.requestPermissions();
		}
		else if (utils.deniedUris.size() > 0)
        {
			final PermissionUtils utils = this.utils;
			// Labels go into a separate list so deniedUris keeps the raw permission names and URIs
			// that later removals match on; labels follow the iteration order of deniedUris, and
			// names matching no case or rule are shown unchanged.
			final List<String> deniedUris = new ArrayList<>();

			for (String pend : utils.deniedUris)
			{
				switch (pend)
				{
					case "android.permission.ACCESS_COARSE_LOCATION" :
					{
						pend = "访问粗略位置";
						break;
					}

					case "android.permission.MANAGE_EXTERNAL_STORAGE" :
					{
						pend = "管理所有文件";
						break;
					}

                    case "android.permission.ACCESS_FINE_LOCATION" :
                    {
                        pend = "访问精细位置";
                        break;
                    }

                    case "android.permission.ACCESS_SUPERUSER" :
                    {
                        pend = "访问超级用户";
                        break;
                    }

                    case "android.permission.NOTIFICATION_SERVICE" :
                    {
                        pend = "通知";
                        break;
                    }

					case "android.permission.PACKAGE_USAGE_STATS" :
					{
						pend = "访问使用情况";
						break;
					}

					case "android.permission.READ_CLIPBOARD" :
					{
						pend = "读取剪贴板";
						break;
					}

					case "android.permission.READ_PHONE_STATE" :
					{
						pend = "读取手机状态" + g.a.h.a.a.k(utils.activity, "android.permission.READ_PHONE_STATE");
						break;
					}

					case "android.permission.WRITE_CLIPBOARD" :
					{
						pend = "写入剪贴板";
						break;
					}

					case "android.permission.WRITE_SETTINGS" :
					{
						pend = "修改设置";
						break;
					}

					case "android.permission.READ_SMS" :
					{
						pend = "读取短信";
						break;
					}

					case "android.permission.SEND_SMS" :
					{
						pend = "发送短信";
						break;
					}

					case "android.permission.READ_CALENDAR" :
					{
						pend = "读取日历";
						break;
					}

					case "android.permission.SYSTEM_ALERT_WINDOW" :
					{
						pend = "悬浮窗";
						break;
					}

					case "android.permission.READ_CALL_LOG" :
					{
						pend = "读取通话记录";
						break;
					}

					case "android.permission.WRITE_CALL_LOG" :
					{
						pend = "写入通话记录";
						break;
					}

					case "android.permission.RECEIVE_WAP_PUSH" :
					{
						pend = "接收Wap Push";
						break;
					}

					case "android.permission.RECEIVE_MMS" :
					{
						pend = "接收彩信";
						break;
					}

					case "android.permission.USE_SIP" :
					{
						pend = "使用SIP视频";
						break;
					}

					case "android.permission.BODY_SENSORS" :
					{
						pend = "使用身体传感器";
						break;
					}

					case "android.permission.RECEIVE_SMS" :
					{
						pend = "接收短信";
						break;
					}

					case "android.permission.READ_EXTERNAL_STORAGE" :
					{
						pend = "读取手机储存";
						break;
					}

					case "android.permission.WRITE_ANDROID_OBB" :
					{
						pend = "读写 Android/obb 目录";
						break;
					}

					case "android.permission.WRITE_ANDROID_DATA" :
					{
						pend = "读写 Android/data 目录";
						break;
					}

					case "android.permission.READ_CONTACTS" :
					{
						pend = "读取联系人";
						break;
					}

					case "android.permission.GET_ACCOUNTS" :
					{
						pend = "获取Gmail列表";
						break;
					}

					case "android.permission.WRITE_CONTACTS" :
					{
						pend = "修改联系人";
						break;
					}

					case "android.permission.CALL_PHONE" :
					{
						pend = "拨打电话";
						break;
					}

					case "android.permission.WRITE_CALENDAR" :
					{
						pend = "写入日历";
						break;
					}

					case "android.permission.RECORD_AUDIO" :
					{
						pend = "录音";
						break;
					}

					case "android.permission.PROCESS_OUTGOING_CALLS" :
					{
						pend = "修改/监听拨号界面";
						break;
					}

					case "android.permission.WRITE_EXTERNAL_STORAGE" :
					{
						pend = "写入手机储存";
						break;
					}

					case "android.permission.CAMERA" :
					{
						pend = "相机";
						break;
					}
					default :
					{
						// Biometric and fingerprint names get a label only from API 28 and API 23
						// respectively; the battery entry uses the same API 23 gate as its check
						// above.
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pend.equals("android.permission.USE_BIOMETRIC")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pend.equals("android.permission.USE_FINGERPRINT")))
						{
							pend = "身体传感器";
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pend.equals("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
						{
							pend = "忽略电池优化(省电策略)";
						}
						else if (pend.startsWith("content"))
						{
							// show only the folder part of the tree uri
							String lastPathSegment = Uri.parse(pend).getLastPathSegment();
							// Example: a tree URI ending in primary%3AAndroid%2Fdata has the
							// decoded last segment primary:Android/data, and splitting on the
							// colon leaves Android/data for the label.
							if (lastPathSegment.contains(":"))
							{
								lastPathSegment = lastPathSegment.split(":")[1];
							}
						    pend = "读写 " + lastPathSegment + " 目录";
						}
					}
				}

				deniedUris.add(pend);
			}

			utils.counter = 0;
			final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(utils.activity);

			final String PERMISSION_DENIED_TITLE = "缺少权限";

			dialog.setTitle(PERMISSION_DENIED_TITLE);
			// Back presses and outside taps cannot dismiss it, so the user must choose the
			// settings button or exit.
			dialog.setCancelable(false);
			// Item 0 starts selected; the item, positive and negative listeners all receive the
			// same PermissionUtils and so work on the same deniedUris.
			dialog.setSingleChoiceItems(deniedUris.toArray(new String[0]), 0, new PermissionItemClickListener(utils));
			dialog.setPositiveButton("去授权", new PermissionSettingsClickListener(utils));
			dialog.setNegativeButton(R.string.exit, new ExitDialogListener(utils));
			utils.dialog = dialog.show();
		}

		if (utils.deniedUris.size() == 0 && utils.requestCode == 0)
		{
		    // Any callback that is not a MainActivity throws ClassCastException here.
		    final MainActivity main = (MainActivity)utils.callback;
		    if (main.uiFragment instanceof UnicomLoginFragment)
            {
                ((UnicomLoginFragment)main.uiFragment).loadAppIdFromFile();
            }
		    // A value of -1 means app_first_run was never written, so this runs once: it stores
		    // the launch time and version code 903000 in two separate edits and shows the about
		    // dialog.
		    if (main.preferences.prefs.getLong("app_first_run", -1) == -1)
		    {
		        //set app first run time
		        main.preferences.prefs.edit()
                    .putLong("app_first_run", System.currentTimeMillis())
                    .apply();
		        //store app version code
		        main.preferences.prefs.edit()
                    .putLong("app_version", 903000L)
                    .apply();

                main.dialog = AppUtils.showAboutDialog(main.host, main.getString(R.string.app_statement));
            }

            // try-with-resources closes the provider cursor; only the first row is read, for the
            // stored start time and day count.
            try (Cursor runtime = ContentResolverCompat.query(main.getContentResolver(),
                                         MyContentProvider.CONTENT_URI,
                                         new String[]{"app_run_time", "app_run_day"},
                                         null,
                                         null,
                                         null,
                                         null))
            {
                runtime.moveToFirst();
                long start = runtime.getLong(runtime.getColumnIndexOrThrow("app_run_time"));

                int days = runtime.getInt(runtime.getColumnIndexOrThrow("app_run_day"));
                // A start of 0 means no run was recorded yet; otherwise the day count advances
                // only when compareDate against the stored start is positive. Example: a stored
                // count of 4 becomes 5 and the start moves to now, so later runs compare against
                // the new time.
                if (start == 0 || DateValue.now().compareDate(start) > 0)
                {
                    ContentValues values = new ContentValues(2);
                    values.put("app_run_time", System.currentTimeMillis());
                    values.put("app_run_day", days + 1);
                    main.getContentResolver().update(MyContentProvider.CONTENT_URI,
                                                     values,
                                                     null,
                                                     null);
                }
            }
            // Returning here skips the MainActivity null check that the other outcomes run.
            return;
		}
		// the callback must be the main activity
		Objects.requireNonNull((MainActivity)utils.callback);
	}
}
