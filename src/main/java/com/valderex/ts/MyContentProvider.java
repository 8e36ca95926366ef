/*
 * Keeps the app's settings in an SQLite table named setting and serves it through this content
 * provider at CONTENT_URI. The constructor hands the database file name and schema version to the
 * base class. onCreate builds the table and seeds it with one row of defaults. insert adds rows
 * only for the setting URI and returns that URI with the new row id appended. Other components
 * read the row through the URI; the quick settings tile, for example, reads its state column.
 */
package com.valderex.ts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.prefs.BaseContentProvider;

public class MyContentProvider extends BaseContentProvider {
    //绑定内容提供器
    public static final android.net.Uri CONTENT_URI = android.net.Uri.parse("content://com.valderex.ts.contentprovider/setting");
    /**
     * Maps the setting path to code 0; any other URI yields NO_MATCH (-1), which insert treats as
     * no row added.
     */
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.valderex.ts.contentprovider", "setting", 0);
    }

    public MyContentProvider() {
        super("my.db", 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps the statement from failing when the table is already present. SQLite
        // ignores lengths such as TINYINT(2) or CHAR(9) and only derives a column affinity from
        // them. _id, as INTEGER PRIMARY KEY, is the rowid, so it is the id that insert returns.
        String createTableSql = "CREATE TABLE IF NOT EXISTS setting (_id INTEGER PRIMARY KEY,user TINYTEXT,extra LONGTEXT,appid VARCHAR,token LONGTEXT,cookie LONGTEXT,user_type TINYINT(2),state TINYINT(1),app_background LONGTEXT,window_state TINYINT(1),text_close LONGTEXT,text_open LONGTEXT,text_succinct TEXT,text_color CHAR(9),text_size TINYINT(2),text_mult FLOAT,window_background CHAR(9),window_padding TINYTEXT,window_radius TINYINT,notification_state TINYINT(1),notification_style LONGTEXT,notification_importance TINYINT(1),notification_stop_state TINYINT(1),notification_window_state TINYINT(1),update_time SMALLINT(14400),window_energy_saving TINYINT(1),daily_signin_time INT,account_balance TINYINT(1),account_balance_limit TINYINT(1),points TINYINT(1),points_limit TINYINT(1),ip TINYINT(1),ip_limit TINYINT(1),ip_source TINYTEXT,day_sign TINYINT(1),flow_threshold FLOAT,flow_threshold_add FLOAT,alert_notification TINYINT(1),alert_sound TINYINT(1),alert_vibrate TINYINT(1),alert_only TINYINT(1),alert_notification_split TINYINT(1),daily_reset TINYINT(1),network_state TINYINT(1),ignore_hostname_verifier TINYINT(1),ignore_ssl_socket_factory TINYINT(1),cache_error TINYINT(1),cache_request TINYINT(1),cache_flow TINYINT(1),cache_package TINYINT(1),app_run_time BIGINT,app_run_day INT)";
        db.execSQL(createTableSql);
        //存一条初始数据
        ContentValues values = new ContentValues(55);
        //账号信息
        values.put("user", "");
        values.put("extra", "");
        values.put("appid", "");
        values.put("token", "");
        values.put("cookie", "");
        values.put("user_type", 0);
        // With state 0 the tile service treats the feature as off and opens MainActivity on click;
        // only 1 lets the tile toggle the service.
        values.put("state", 0);
        values.put("app_background", "");
        //悬浮窗
        values.put("window_state", 1);
        // Templates are stored verbatim: \n splits them into lines, and the bracketed tokens are
        // kept as written.
        values.put("text_close", "时:[time]\n剩:[TS]\n耗:[TD]\n免:[FU]");
        values.put("text_open", "时:[time]\n合:[sum]\n免:[free]\n通:[TY]\n剩:[TS]\n耗:[TD]\n免:[FU]");
        values.put("text_succinct", "耗:[TD]");
        // Colors use the #AARRGGBB form: #FFFFFFFF is opaque white, and the background #30000000
        // is black at alpha 0x30, which is 48 of 255.
        values.put("text_color", "#FFFFFFFF");
        values.put("text_size", 12);
        values.put("text_mult", 0.9f);
        values.put("window_background", "#30000000");
        values.put("window_padding", "4,0,0,1");
        values.put("window_radius", 5);
        //通知栏
        values.put("notification_state", 1);
        values.put("notification_style", "剩:[TS] 耗:[TD] 免:[FU]");
        values.put("notification_importance", 0);
        values.put("notification_stop_state", 1);
        values.put("notification_window_state", 1);
        values.put("update_time", 300);
        values.put("window_energy_saving", 0);
        values.put("daily_signin_time", 0);
        values.put("account_balance", 0);
        values.put("account_balance_limit", 1);
        values.put("points", 0);
        values.put("points_limit", 1);
        values.put("ip", 0);
        values.put("ip_limit", 1);
        // ip_source is stored as the text "0", unlike the neighbouring flags, which are integers.
        values.put("ip_source", "0");
        values.put("day_sign", 0);
        values.put("flow_threshold", 0);
        values.put("flow_threshold_add", 0);
        values.put("alert_notification", 0);
        values.put("alert_sound", 0);
        values.put("alert_vibrate", 0);
        values.put("alert_only", 0);
        values.put("alert_notification_split", 0);
        values.put("daily_reset", 0);
        values.put("network_state", 1);
        values.put("ignore_hostname_verifier", 0);
        values.put("ignore_ssl_socket_factory", 0);
        //缓存
        values.put("cache_error", 0);
        values.put("cache_flow", 0);
        values.put("cache_package", 0);
        values.put("cache_request", 0);
        //运行
        values.put("app_run_time", 0);
        values.put("app_run_day", 0);
        // In a freshly created table this row gets _id 1.
        db.insert("setting", null, values);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        // Starting at 0 means an unmatched URI skips the insert and falls through to null.
        // db.insert returns -1 on failure, which the rowId > 0 test also rejects.
        long rowId = 0;
        //rowId是新增的数据id
        switch (URI_MATCHER.match(uri)) {
            case 0:
                rowId = db.insert("setting", null, values);
                break;
        }
        if (rowId > 0) {
            //在uri的路径后面添加id(android.content.ContentUris类)
            return android.content.ContentUris.withAppendedId(uri, rowId);
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

}
