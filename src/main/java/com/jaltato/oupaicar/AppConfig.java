package com.jaltato.oupaicar;

/**
 * 应用构建配置常量。
 */
public final class AppConfig {

    /** applicationId */
    public static final String APPLICATION_ID = "com.jaltato.oupaicar";

    /** buildType */
    public static final String BUILD_TYPE = "release";

    /** versionCode */
    public static final int VERSION_CODE = 60;

    /** versionName */
    public static final String VERSION_NAME = "2.0.2";

    /** DEBUG */
    public static final boolean DEBUG = false;
}
