/*
 * Single SQLite helper around one user_message table. A user's first row holds the password and
 * login details, and further rows, matched by login_id and bind_device_number, describe bound
 * devices. saveUserRow creates or updates that first row. saveDevice, saveUserMessage and
 * updateUserInfo build column values through userMessage, where null strings and the KEEP selector
 * leave columns untouched, then update the matching rows and may insert a new one. UserStore reads
 * the same table through the no-argument getInstance.
 */
package com.jaltato.oupaicar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地数据库：user_message 表每行是一个用户（该用户的第一行，带登录信息）或其绑定的一台设备。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "oupaicar.db";
    private static final int DB_VERSION = 1;
    /** 整型参数取该值时不修改对应列 */
    private static final int KEEP = 10000;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** 已由 getInstance(Context) 创建的实例，供 UserStore 的静态查询使用 */
    public static synchronized DatabaseHelper getInstance() {
        // Null until getInstance(Context) has run once.
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // unbind_flag, bind_mode and device_selector default to 0 on insert when not given.
        db.execSQL("CREATE TABLE user_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, user_password TEXT,"
                + " login_id TEXT, token TEXT, time INTEGER, bind_device_number TEXT, bt_mac TEXT, mac_addr TEXT, tei TEXT,"
                + " unbind_flag INTEGER DEFAULT 0, bind_mode INTEGER DEFAULT 0, device_selector INTEGER DEFAULT 0,"
                + " bt_imei TEXT, device_version TEXT, device_nike TEXT, device_type TEXT, device_imei TEXT, device_iccid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 该用户的第一行（用户行）的 _id，没有则 -1 */
    private long userRowId(SQLiteDatabase db, String userName) {
        // The lowest _id for the name counts as the user row, even when that row also carries a
        // device.
        try (Cursor c = db.rawQuery("SELECT _id FROM user_message WHERE user_name=? ORDER BY _id LIMIT 1", new String[]{userName})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private void saveUserRow(String userName, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        long id = userRowId(db, userName);
        // Only the insert sets user_name; insertOrThrow raises SQLException, which registerUser
        // passes to its callback.
        if (id < 0) {
            values.put("user_name", userName);
            db.insertOrThrow("user_message", null, values);
        } else {
            db.update("user_message", values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    public void registerUser(String userName, String password, DBInterfaceCallback.DBCustomBack callback) {
        ContentValues values = new ContentValues();
        values.put("user_password", password);
        try {
            saveUserRow(userName, values);
            callback.success();
        } catch (SQLException e) {
            callback.fail(e.getMessage());
        }
    }

    public void saveLogin(String userName, String loginId, String token) {
        ContentValues values = new ContentValues();
        values.put("login_id", loginId);
        values.put("token", token);
        // Milliseconds since the epoch; UserStore.getLoginInfo returns the row with the largest
        // time.
        values.put("time", System.currentTimeMillis());
        saveUserRow(userName, values);
    }

    /**
     * 保存一台绑定设备：更新该用户同一设备的行，或用户还没有设备的行，否则新增一行。
     * selector 为 1 时它成为选中的设备（其余设备取消选中）；为 0 时已有行的选中状态不变。
     */
    public void saveDevice(String userName, String loginId, String deviceNumber, String bleMac, String macAddr,
                           String tei, boolean unbindFlag, int bindMode, int selector) {
        SQLiteDatabase db = getWritableDatabase();
        // KEEP stops userMessage from writing device_selector, so the value is decided below
        // instead.
        ContentValues values = userMessage(userName, deviceNumber, bleMac, macAddr, tei, unbindFlag, bindMode, KEEP,
                null, null, null, null, null, null);
        values.put("login_id", loginId);
        // With selector 1, every row of this login is set to 0 first and the saved row then gets
        // 1, so only this device stays selected.
        if (selector == 1) {
            values.put("device_selector", 1);
            ContentValues off = new ContentValues();
            off.put("device_selector", 0);
            db.update("user_message", off, "login_id=?", new String[]{loginId});
        }
        // Tried in order: the row for this login and device, then the user's first row without a
        // device (matched by user_name, and given this login_id), else an insert. For example,
        // when the only row is the user row, device D1 is written into it; a later D2 finds
        // neither and is inserted with device_selector set to selector.
        if (db.update("user_message", values, "login_id=? AND bind_device_number=?", new String[]{loginId, deviceNumber}) == 0
                && db.update("user_message", values, "_id=(SELECT _id FROM user_message WHERE user_name=?"
                + " AND (bind_device_number IS NULL OR bind_device_number='') ORDER BY _id LIMIT 1)", new String[]{userName}) == 0) {
            values.put("device_selector", selector);
            db.insert("user_message", null, values);
        }
    }

    /**
     * 更新 login_id 的行（deviceNumber 不为 null 时只更新该设备的行），没有则新增一行。
     * 字符串为 null、selector 为 10000 的列保持不变。
     */
    public void saveUserMessage(String userName, String loginId, String newDeviceNumber, String bleMac, String macAddr,
                                String tei, boolean unbindFlag, int bindMode, String deviceNumber, int selector,
                                String btImei, String version, String nick, String deviceType, String deviceImei,
                                String deviceIccid) {
        ContentValues values = userMessage(userName, newDeviceNumber, bleMac, macAddr, tei, unbindFlag, bindMode, selector,
                btImei, version, nick, deviceType, deviceImei, deviceIccid);
        // With deviceNumber null this updates every row of the login, device rows included.
        if (update(values, loginId, deviceNumber) == 0) {
            values.put("login_id", loginId);
            // When no new number is given, the lookup number becomes the inserted row's device, so
            // the next call with the same deviceNumber finds that row.
            if (newDeviceNumber == null) {
                values.put("bind_device_number", deviceNumber);
            }
            getWritableDatabase().insert("user_message", null, values);
        }
    }

    /** 与 saveUserMessage 相同，但只更新已有的行 */
    public void updateUserInfo(String userName, String loginId, String newDeviceNumber, String bleMac, String macAddr,
                               String tei, boolean unbindFlag, int bindMode, String deviceNumber, int selector,
                               String btImei, String version, String nick, String deviceType, String deviceImei,
                               String deviceIccid) {
        // Inserts nothing; when no row matches, the call has no effect.
        update(userMessage(userName, newDeviceNumber, bleMac, macAddr, tei, unbindFlag, bindMode, selector,
                btImei, version, nick, deviceType, deviceImei, deviceIccid), loginId, deviceNumber);
    }

    private ContentValues userMessage(String userName, String newDeviceNumber, String bleMac, String macAddr, String tei,
                                      boolean unbindFlag, int bindMode, int selector, String btImei, String version,
                                      String nick, String deviceType, String deviceImei, String deviceIccid) {
        ContentValues values = new ContentValues();
        putIfSet(values, "user_name", userName);
        putIfSet(values, "bind_device_number", newDeviceNumber);
        putIfSet(values, "bt_mac", bleMac);
        putIfSet(values, "mac_addr", macAddr);
        putIfSet(values, "tei", tei);
        // Both are written on every call, so each save overwrites unbind_flag (as 1 or 0) and
        // bind_mode.
        values.put("unbind_flag", unbindFlag ? 1 : 0);
        values.put("bind_mode", bindMode);
        if (selector != KEEP) {
            values.put("device_selector", selector);
        }
        putIfSet(values, "bt_imei", btImei);
        putIfSet(values, "device_version", version);
        putIfSet(values, "device_nike", nick);
        putIfSet(values, "device_type", deviceType);
        putIfSet(values, "device_imei", deviceImei);
        putIfSet(values, "device_iccid", deviceIccid);
        return values;
    }

    private int update(ContentValues values, String loginId, String deviceNumber) {
        if (deviceNumber == null) {
            return getWritableDatabase().update("user_message", values, "login_id=?", new String[]{loginId});
        }
        return getWritableDatabase().update("user_message", values, "login_id=? AND bind_device_number=?",
                new String[]{loginId, deviceNumber});
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /**
     * keyColumn 等于 keyValue 且 column 不为空的行（deviceNumber 不为 null 时只取该设备），每行一个 列名->值 的表。
     */
    public ArrayList<HashMap<String, String>> queryList(String table, String keyColumn, String keyValue, String column,
                                                        String deviceNumber) {
        // keyColumn and column go into the SQL as text and must be column names; only the values
        // are bound, and rows whose column is null or empty are skipped.
        String where = keyColumn + "=? AND " + column + " IS NOT NULL AND " + column + "!=''";
        String[] args = {keyValue};
        if (deviceNumber != null) {
            where += " AND bind_device_number=?";
            args = new String[]{keyValue, deviceNumber};
        }
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // A null projection returns every column; rows come in _id order, and an empty list means
        // nothing matched.
        try (Cursor c = getReadableDatabase().query(table, null, where, args, null, null, "_id")) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                list.add(row);
            }
        }
        return list;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }
}
