/*
 * Binds the pref_setting_basic screen to the rest of the app. onCreatePreferences inflates it
 * against the "settings" preferences file, and onViewCreated then attaches listeners by key. Most
 * keys go to onPreferenceChange, which stores the value and, for some keys, sends a FLOW broadcast
 * extra or deletes the notification channel. window_state and notification_state have inline
 * listeners that store the value, broadcast 1 or 0 and always accept. contentResolver and activity
 * come from BasePreferenceFragment.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.base.BasePreferenceFragment;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import xrg.preference.BottomSheetEditTextPreference;

/**
 * Settings screen whose changes are written through MyContentProvider and announced with
 * "com.valderex.ts.action.FLOW" broadcasts; most preferences use this fragment as their change
 * listener.
 */
public class FlowSettingsFragment extends BasePreferenceFragment<MainActivity> implements Preference.OnPreferenceChangeListener {
    // Help text listing the placeholders and styles usable in the display templates
    private static final String STREAM_TXT_TEMPLATE = "[startTime]: \u9996\u6b21\u67e5\u8be2\u65f6\u95f4\n[time]: \u67e5\u8be2\u65f6\u95f4\n[number]: \u67e5\u8be2\u603b\u6b21\u6570\n[name]: \u5957\u9910\u540d\u79f0\n[card]: \u5361\u540d\u79f0\uff0c\u901a\u8fc7\u5957\u9910\u540d\u622a\u53d6\u5361\u540d\n[sum]: \u672c\u6708\u5df2\u7528\u6d41\u91cf\n[free]: \u672c\u6708\u5df2\u514d\u6d41\u91cf\n[TY]: \u901a\u7528\u6d41\u91cf\n[TS]: \u901a\u7528\u5269\u4f59\u6d41\u91cf\n[TD]: \u8df3\u70b9(\u5f53\u524d\u6d88\u8017\u7684\u901a\u7528\u6d41\u91cf\uff0c\u65e5\u79df\u6d41\u91cf\u6d88\u8017\u7b2c\u4e8c\u5929\u81ea\u52a8\u91cd\u7f6e)\n[FU]: \u5df2\u4f7f\u7528\u7684\u514d\u8d39\u6d41\u91cf\n[MN]: \u65e5\u79df\u5b9d\u6570\u91cf\uff0c\u672a\u4f7f\u7528\u65e5\u79df\u5b9d\u4e0d\u663e\u793a\n[DDF]: \u65e5\u79df\u5b9d\u4f7f\u7528\u91cf\uff0c\u672a\u4f7f\u7528\u65e5\u79df\u5b9d\u6d41\u91cf\u4e0d\u663e\u793a\n[EF]: \u5957\u9910\u5916\u8d85\u51fa\u603b\u91cf\n[RAU]: \u65e5\u79df\u5b9d\u7528\u4f7f\u7528\u91cf\n[00000]: \u514d\u6d41\u6d41\u91cf\u3002\u8bf7\u5c06 00000 \u66ff\u6362\u4e3a\u6d41\u91cf\u4fe1\u606f\u91cc feePolicyId \u540e\u9762\u7684\u6570\u5b57\uff0c\u5982\u624b\u5385\u76f4\u64ad\u6d41\u91cf[10061]\uff0c00000 \u8868\u793a\u6240\u6709\u5176\u4ed6\u514d\u6d41\u6d41\u91cf\n[00000U]: \u5df2\u4f7f\u7528\u7684\u514d\u6d41\u6d41\u91cf\u3002\u4f7f\u7528\u65b9\u6cd5\u540c\u4e0a\uff0c\u5982\u5df2\u4f7f\u7528\u7684\u624b\u5385\u76f4\u64ad\u6d41\u91cf[10061U]\n[key]\u6216[key.key1]\u5339\u914d\u6ca1\u6709\u52a0\u5165\u7684\u5c5e\u6027\n\n\u4e3a\u5355\u72ec\u7684\u6587\u5b57\u8bbe\u7f6e\u6837\u5f0f\uff1a[\u6587\u5b57](\u989c\u8272\u7801),**\u7c97\u4f53**,%%\u659c\u4f53%%,`\u7b49\u5bbd`,__\u4e0b\u5212\u7ebf__,~~\u5220\u9664\u7ebf~~,**%%\u7c97\u659c%%**,- \u7a7a\u5b50\u5f39";

    /**
     * Accepts a change only when the provider reports exactly one updated row. Returning false
     * makes the preference framework drop the new value, which keeps the screen and the provider
     * aligned.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Capacity 1, since each change writes exactly one key.
        ContentValues values = new ContentValues(1);
        // Only Integer, Boolean and String are copied. Any other type leaves values empty, and the
        // update count then decides the result.
        if (newValue instanceof Integer) values.put(preference.getKey(),(Integer) newValue);
        else if (newValue instanceof Boolean) values.put(preference.getKey(),(Boolean) newValue);
        else if (newValue instanceof String) values.put(preference.getKey(),(String) newValue);
        // The side effects below run only after a successful write, so a rejected value triggers
        // no broadcast and no channel deletion.
        boolean result = contentResolver.update(MyContentProvider.CONTENT_URI, values, null, null) == 1;
        if (result) {
            // The switch runs on the key string, so renaming a key in the XML also means changing
            // its case here.
            switch (preference.getKey()) {
                case "notification_importance": {
                    // 通知重要度
                    // 删除旧通道
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                    // The channel id is the one TrafficService creates. An app can't raise an
                    // existing channel's importance, so the old channel is deleted for the new
                    // level to take effect.
                    String channelId = "com.valderex.ts.TrafficService";
                    // Notification channels exist only from API 26, so older versions have nothing
                    // to delete.
                    if (Build.VERSION.SDK_INT >= 26) {
                        notificationManager.deleteNotificationChannel(channelId);
                    }
                    return result;
                }
                case "notification_style": {
                    // 通知内容风格
                    Intent intent = new Intent("com.valderex.ts.action.FLOW");
                    // Sends notification_state 1 whatever the switch's stored value. This is the
                    // same extra that notificationState sends when switching on.
                    intent.putExtra("notification_state", 1);
                    activity.sendBroadcast(intent);
                    return result;
                }
                // All three display templates share one branch that sends window_state 2, distinct
                // from the 1 and 0 that the window_state switch sends.
                case "text_close":
                case "text_open":
                case "text_succinct": {
                    Intent intent = new Intent("com.valderex.ts.action.FLOW");
                    intent.putExtra("window_state", 2);
                    activity.sendBroadcast(intent);
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before inflating, so the inflated preferences read and write the "settings" file
        // instead of the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("settings");
        setPreferencesFromResource(R.xml.pref_setting_basic, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each key looked up here must exist in pref_setting_basic. A missing key returns null,
        // and the listener call on it throws.
        final SwitchPreferenceCompat notification_state = findPreference("notification_state");

        final SwitchPreferenceCompat window_state = findPreference("window_state");
        // Unlike onPreferenceChange, this ignores the update count and returns true, so the switch
        // always flips even if the provider write fails.
        Preference.OnPreferenceChangeListener windowState = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (Boolean) newValue;
                Intent intent = new Intent("com.valderex.ts.action.FLOW");
                ContentValues values = new ContentValues(1);
                values.put("window_state", value);
                contentResolver.update(MyContentProvider.CONTENT_URI, values, null, null);
                // The Boolean becomes 1 or 0 for the FLOW extra. For example, switching off sends
                // window_state 0.
                intent.putExtra("window_state", value?1:0);
                activity.sendBroadcast(intent);
                return true;
            }
        };
        window_state.setOnPreferenceChangeListener(windowState);

        BottomSheetEditTextPreference editTextPreference = findPreference("text_close");
        // template receives the placeholder help text that all four display-text fields share,
        // notification_style included.
        editTextPreference.template = STREAM_TXT_TEMPLATE;
        editTextPreference.setOnPreferenceChangeListener(this);

        editTextPreference = findPreference("text_open");
        editTextPreference.template = STREAM_TXT_TEMPLATE;
        editTextPreference.setOnPreferenceChangeListener(this);

        editTextPreference = findPreference("text_succinct");
        editTextPreference.template = STREAM_TXT_TEMPLATE;
        editTextPreference.setOnPreferenceChangeListener(this);

        // text_color through window_radius have no case in onPreferenceChange's switch, so a
        // change to them is stored and nothing is broadcast.
        Preference preference = findPreference("text_color");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("text_size");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("text_mult");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("window_background");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("window_padding");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("window_radius");
        preference.setOnPreferenceChangeListener(this);

        preference = findPreference("window_position_reset");
        // Only broadcasts window_position_reset true; nothing is written to the provider.
        Preference.OnPreferenceClickListener positionReset = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // 流量悬浮窗位置重置
                Intent intent = new Intent("com.valderex.ts.action.FLOW");
                intent.putExtra("window_position_reset", true);
                activity.sendBroadcast(intent);
                // Returning false reports the click as not handled, which leaves any further
                // handling of the preference to the framework.
                return false;
            }
        };
        preference.setOnPreferenceClickListener(positionReset);

        // Same pattern as windowState, but for notification_state: store the value, broadcast 1 or
        // 0, always accept.
        Preference.OnPreferenceChangeListener notificationState = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (Boolean) newValue;
                Intent intent = new Intent("com.valderex.ts.action.FLOW");
                ContentValues values = new ContentValues(1);
                values.put("notification_state", value);
                contentResolver.update(MyContentProvider.CONTENT_URI, values, null, null);
                intent.putExtra("notification_state", value?1:0);
                activity.sendBroadcast(intent);
                return true;
            }
        };
        notification_state.setOnPreferenceChangeListener(notificationState);

        BottomSheetEditTextPreference editTextPreference1 = findPreference("notification_style");
        editTextPreference1.template = STREAM_TXT_TEMPLATE;
        editTextPreference1.setOnPreferenceChangeListener(this);

        Preference preference1 = findPreference("notification_importance");
        preference1.setOnPreferenceChangeListener(this);

        Preference preference2 = findPreference("notification_stop_state");
        preference2.setOnPreferenceChangeListener(this);

        Preference preference3 = findPreference("notification_window_state");
        preference3.setOnPreferenceChangeListener(this);

        // flow_threshold through alert_only only need storing, so they share the generic listener
        // and send no broadcast.
        Preference preference6 = findPreference("flow_threshold");
        preference6.setOnPreferenceChangeListener(this);

        Preference preference7 = findPreference("flow_threshold_add");
        preference7.setOnPreferenceChangeListener(this);

        Preference preference8 = findPreference("alert_notification");
        preference8.setOnPreferenceChangeListener(this);

        Preference preference4 = findPreference("alert_sound");
        preference4.setOnPreferenceChangeListener(this);

        Preference preference5 = findPreference("alert_vibrate");
        preference5.setOnPreferenceChangeListener(this);

        Preference preference9 = findPreference("alert_only");
        preference9.setOnPreferenceChangeListener(this);
    }
}
