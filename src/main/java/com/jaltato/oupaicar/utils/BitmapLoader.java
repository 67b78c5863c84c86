/*
 * Decodes an image file by name from the FTPContants.CACHE_DIR_NAME folder beside the app's
 * external cache directory (getParent climbs one level), returning null when no regular file
 * exists there.
 */
package com.jaltato.oupaicar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltato.oupaicar.ftp.FTPContants;

import java.io.File;

/**
 * 从缓存目录（与 PhoneApplication.clearCacheFolder 清除的是同一个）读取图片。
 */
public final class BitmapLoader {
    private BitmapLoader() {}

    public static Bitmap loadBitmap(String name, Context context) {
        File file = new File(context.getExternalCacheDir().getParent() + "/" + FTPContants.CACHE_DIR_NAME, name);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
