/*
 * Holds the cache directory name; the private constructor stops instantiation.
 */
package com.jaltato.oupaicar.ftp;

public final class FTPContants {
    /** 下载的图片等缓存所在的目录名（位于外部缓存目录的上一级） */
    public static final String CACHE_DIR_NAME = "oupaicar_cache";

    private FTPContants() {}
}
