/*
 * Static reads from the local user_message table through the shared DatabaseHelper, which must
 * already have been created with getInstance(Context), because the no-argument getInstance returns
 * null until then. Both queries close their cursor through try-with-resources.
 */
package com.jaltato.oupaicar.core;

import android.database.Cursor;

import com.jaltato.oupaicar.db.DatabaseHelper;

import java.util.HashMap;

/**
 * 读取 DatabaseHelper 中保存的登录信息与设备字段。
 */
public class UserStore {

    /** 最近一次保存的登录：login_id, token, user_name, user_password, time；没有则 null */
    public static HashMap<String, String> getLoginInfo() {
        // Rows without a time are skipped; the newest time wins, and equal times go to the larger
        // _id.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT login_id, token, user_name, user_password, time FROM user_message"
                        + " WHERE time IS NOT NULL ORDER BY time DESC, _id DESC LIMIT 1", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Keys are the selected column names, and SQL nulls become null values.
                map.put(c.getColumnName(i), c.getString(i));
            }
            return map;
        }
    }

    /** keyColumn 等于 keyValue 的设备 deviceNumber 的 column 列的值；没有则 null */
    public static Object queryValue(String table, String keyColumn, String keyValue, String column, String deviceNumber) {
        // table, keyColumn and column are joined into the SQL as text and only the two values are
        // bound; of the matching rows, the one with the lowest _id is used.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query(table, new String[]{column},
                keyColumn + "=? AND bind_device_number=?", new String[]{keyValue, deviceNumber}, null, null, "_id", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
