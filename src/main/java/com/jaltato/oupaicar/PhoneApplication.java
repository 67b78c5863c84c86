/*
 * Holds the app-wide state for the phone app and derives device facts from it. onCreate builds the
 * shared helpers (preferences, BLE tools, database, AppState, AppManager, UserStore) and records
 * map-search privacy consent, so every other method must run after it. restoreLogin and
 * loadBoundDevice fill deviceState from stored rows, and loadBoundDevice saves the bound device's
 * version under "sp_t_version". The model and capability checks read that version string, while
 * getDeviceMode and syncDeviceStatus read the BLE misc bytes and write any new device type back to
 * deviceState and the database. It also owns one lazily created AudioRecord.
 */
package com.jaltato.oupaicar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.jaltato.oupaicar.core.UserStore;
import com.jaltato.oupaicar.core.AppManager;
import com.jaltato.oupaicar.ble.BleCTools;
import com.jaltato.oupaicar.common.AppState;
import com.jaltato.oupaicar.db.DatabaseHelper;
import com.jaltato.oupaicar.ftp.FTPContants;
import com.jaltato.oupaicar.http.HttpLink;
import com.jaltato.oupaicar.log.LogUtils;
import com.jaltato.oupaicar.log.LogConfig;
import com.jaltato.oupaicar.utils.SpHelper;
import com.jaltato.oupaicar.utils.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PhoneApplication extends Application{
    private static final String TAG = "PhoneApplication";



    /**
     * Set in onCreate; getBitFlag, getDeviceMode, syncDeviceStatus and the name getters
     * dereference it, so they must not run before onCreate.
     */
    private BleCTools bleTools;

    private SpHelper spHelper;
    public static final boolean DEBUG = AppConfig.DEBUG;
    public static final String NAVI_FLAVOR = "navi";
    /**
     * Shared session and device state: restoreLogin and loadBoundDevice fill it, and getDeviceMode
     * and syncDeviceStatus overwrite deviceType from BLE data.
     */
    public AppState deviceState;

    private DatabaseHelper dbHelper;

    public AppManager manager = null;
    public UserStore userStore = null;
    public static final boolean ENABLE_BLE_FEATURE = true;

    public static final boolean ENABLE_RECORDING  = true;

    public int stateCode = 0;


    public int bleState = 1;


    private AudioRecord audioRecord;

    public int bandMode = 1;

    public int lastCommand=1;


    /**
     * lastStatus is rewritten on every syncDeviceStatus call; statusMode is latched there only
     * while it is 0.
     */
    public int lastStatus=0;
    public int statusMode=0;

    public int sendStatus = 1;

    public int retryCount=0;

    /**
     * Deletes depth-first and stops at the first failed delete, returning false and leaving the
     * remaining entries in place; a null or nonexistent path counts as success.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir != null && dir.exists()) {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();

                // Children go first because File.delete fails on a directory that is not empty.
                for (int i = 0; i < children.length; ++i) {
                    boolean success = deleteRecursively(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }

            return dir.delete();
        } else {
            return true;
        }
    }





    /**
     * Does nothing unless RECORD_AUDIO is already granted; it never asks for it. Repeated calls
     * reuse the one recorder and call startRecording only while it is stopped, so an active
     * recording is not restarted.
     */
    public void startAudioRecording() {
        // 检查是否已经拥有录音权限
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            initRecorder();
            // 如果已经拥有录音权限，则开始录音
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.startRecording();
            }
        }
    }
    /**
     * Stops the recorder only if it is recording, since stop on an idle recorder is not needed,
     * then releases its native resources.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void releaseAudioRecord() {
        if (audioRecord != null) {
            // 停止录制（仅当需要的时候）

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            }
            audioRecord.release();
            // Clearing the field makes the next initRecorder build a fresh instance instead of
            // reusing a released one.
            audioRecord = null;
        }
    }

    /**
     * Builds the recorder only when none exists: microphone source, 44100 Hz mono 16-bit PCM, with
     * the smallest buffer the platform reports for that format.
     */
    private void initRecorder() {
        if (audioRecord == null) {
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
    }


    /**
     * Returns 0 or 1 for positions 0 to 30. Example: number 10 (binary 1010), bitPosition 3 gives
     * mask 8, 10 & 8 = 8, and 8 >> 3 = 1.
     */
    public int extractBit(int number, int bitPosition) {
        // 1. 计算目标位的掩码
        int mask = 1 << bitPosition;

        // 2. 应用掩码并右移得到目标位的值
        return (number & mask) >> bitPosition;
    }

    /**
     * Reads bit j of misc byte i. The byte is sign-extended to int, but bits 0 to 7 keep their
     * values, so j from 0 to 7 reads the raw bit; an i outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getBitFlag(int i, int j)
    {
        byte[] arr= bleTools.miscData;
        return this.extractBit(arr[i],j);
    }


    /**
     * Order matters: logging is configured first, and spHelper must exist before the battery type
     * (default 0) and arm switch (default 1) are copied from preferences into bleTools.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogConfig.init(this);

        spHelper = new SpHelper(PhoneApplication.this);
        bleTools = BleCTools.getInstance(this);
        dbHelper = DatabaseHelper.getInstance(this);
        deviceState = new AppState();
        manager = new AppManager();
        userStore = new UserStore();
        this.bleTools.batteryType = spHelper.getInt("sp_beterry_type",0);
        this.bleTools.armSwitch = spHelper.getInt("sp_jingyingshefang_switch",1);
        // 高德搜索 SDK 在隐私合规调用之后才能使用（逆地理编码）
        ServiceSettings.updatePrivacyShow(this, true, true);
        // Both the privacy-shown and privacy-agreed flags are set to true here, ahead of any
        // GeocodeSearch created in reverseGeocodeAsync.
        ServiceSettings.updatePrivacyAgree(this, true);


    }

    /**
     * 清除缓存目录并重置相关配置
     */
    public void clearCacheFolder() {
        // The cache root sits beside the external cache dir, under its parent. For example, a
        // cache dir .../Android/data/pkg/cache gives .../Android/data/pkg/ followed by
        // FTPContants.CACHE_DIR_NAME.
        String rootPath = getExternalCacheDir().getParent() + "/" + FTPContants.CACHE_DIR_NAME + "/";
        File root = new File(rootPath);
        deleteRecursively(root);
        // These two preference resets run whatever deleteRecursively returned, even if deletion
        // stopped partway.
        spHelper.putString("sp_update_app_logo", "default");
        spHelper.putString("sp_json_type", "default");
    }

    public BleCTools getBleTools() {
        return bleTools;
    }

    /**
     * 获取SpHelper实例
     *
     * @return SpHelper实例
     */
    public SpHelper getSpHelper() {
        return spHelper;
    }

    /**
     * 检测当前设备是否为特定版本
     *
     * @return 是否为特定版本
     */
    public int isSpecialVersion() {
        // Only device mode 1 can yield 1. In that mode the result is 1 unless the stored version
        // is longer than 10 characters and its ninth character is '1'. The fallback "default" has
        // 7 characters, so mode 1 with no saved version gives 1.
        int return_data = 0;
        if (getDeviceMode()  == 1) {
            String version = getSpHelper().getString("sp_t_version", "default");
            return_data = 1;
            if (!TextUtils.isEmpty(version) && version.length() > 10 && ((version.charAt(8)) == '1')) {
                return_data = 0;
            }
        }
        return return_data;
    }
    public boolean isTestMode()
    {
        return false;
    }
    public String getLoginId()
    {
        return deviceState.loginId;
    }

    /** 1: 当前设备绑定在第二服务器（fxft_bind_ 标记非 0），否则 0 */
    public int getServerType() {
        // The flag key is "fxft_bind_" plus the IMEI, so IMEI 123 reads "fxft_bind_123"; an empty
        // IMEI gives 0 without reading preferences.
        return !TextUtils.isEmpty(deviceState.imei) && getSpHelper().getInt("fxft_bind_" + deviceState.imei, 0) != 0 ? 1 : 0;
    }

    /**
     * 按电池类型（0~5）将数值换算为 0~5 档，未知电池类型返回 5 档
     * @param value 数值
     * @return 档位
     */
    public int getTemperatureLevel(float value) {
        // Each battery type has five inclusive upper bounds. Example for type 1: 47.0 is not <= 44
        // but is <= 47, so level 1; 47.1 falls to <= 48, level 2; anything above 50.5 is level 5.
        // A NaN value fails every comparison and also ends at level 5.
        int levelInt = 0;
        if (bleTools.batteryType == 0) {
            if (value <= 43.5) {
                levelInt = 0;
            } else if (value <= 45) {
                levelInt = 1;
            } else if (value <= 46) {
                levelInt = 2;
            } else if (value <= 47) {
                levelInt = 3;
            } else if (value <= 48) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }
        } else if (bleTools.batteryType == 1) {
            if (value <= 44) {
                levelInt = 0;
            } else if (value <= 47) {
                levelInt = 1;
            } else if (value <= 48) {
                levelInt = 2;
            } else if (value <= 49) {
                levelInt = 3;
            } else if (value <= 50.5) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }
        } else if (bleTools.batteryType == 2) {
            if (value <= 53.5) {
                levelInt = 0;
            } else if (value <= 55.5) {
                levelInt = 1;
            } else if (value <= 57.5) {
                levelInt = 2;
            } else if (value <= 58.5) {
                levelInt = 3;
            } else if (value <= 61) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }
        } else if (bleTools.batteryType == 3) {
            if (value <= 54.5) {
                levelInt = 0;
            } else if (value <= 57) {
                levelInt = 1;
            } else if (value <= 59.5) {
                levelInt = 2;
            } else if (value <= 62) {
                levelInt = 3;
            } else if (value <= 65) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }
        } else if (bleTools.batteryType == 4) {
            if (value <= 64) {
                levelInt = 0;
            } else if (value <= 66) {
                levelInt = 1;
            } else if (value <= 68) {
                levelInt = 2;
            } else if (value <= 70) {
                levelInt = 3;
            } else if (value <= 73) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }
        } else if (bleTools.batteryType == 5) {
            if (value <= 66.5) {
                levelInt = 0;
            } else if (value <= 69) {
                levelInt = 1;
            } else if (value <= 72) {
                levelInt = 2;
            } else if (value <= 74) {
                levelInt = 3;
            } else if (value <= 76) {
                levelInt = 4;
            } else {
                levelInt = 5;
            }

        } else {
            levelInt = 5;
        }
        return levelInt;
    }

    /**
     * Needs at least 13 characters: the first two are lowercased and joined by "_" to characters 3
     * to 5 as they stand. Example: "XY-123-4567890" gives "xy_123"; the fallback "default" gives
     * "".
     */
    public String getProductPrefix() {
        String version = getVersion();
        if (version.length() >= 13) {
            String substring1 = version.substring(0, 2);
            String substring2 = version.substring(3, 6);
            return (substring1).toLowerCase() + "_" + substring2;
        } else {
            return "";
        }
    }

    public boolean isLegacyModel(String version) {
        return false;
    }

    public boolean isOfflineMode()
    {
        return false;
    }

    /**
     * Pins fontScale to 1 so the system font-size setting does not resize the app's text; the
     * configuration is updated only when the scale differs.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {//可自定义1值来修改
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    public int getReservedZero() {
        String version = getSpHelper().getString("sp_t_version", "default");
        if (!TextUtils.isEmpty(version)) {
            return 0;
        }
        return 0;
    }

    /**
     * 6.0(23)
     * Manifest.permission.BLUETOOTH
     * Manifest.permission.BLUETOOTH_ADMIN
     * ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
     * 12.0(31)
     * 在Android 12中，替换了 BLUETOOTH ,BLUETOOTH_ADMIN 权限，要求三个新的权限
     * BLUETOOTH_SCAN
     * BLUETOOTH_CONNECT
     * BLUETOOTH_ADVERTISE
     */
    public   boolean hasBluetoothPermissions(Context context) {
        // 检查版本是否 Android 12 或更高
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true; // Android 12 以下版本不需要新的蓝牙权限
        }
        // 检查新的蓝牙权限
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the stored version has at least 11 characters, so charAt(10) does not throw;
     * the fallback "default" gives false.
     */
    public boolean isVersionCharReadable()
    {
        boolean retFlag = true;
        String version = getSpHelper().getString("sp_t_version", "default");
        try {
            char myVersion = version.charAt(10);
        } catch (Exception e) {
            retFlag = false;
        }
        return retFlag;
    }

    public static final int MODE_ONE=1;
    public static final int MODE_TWO=2;
    public static final int MODE_THREE=3;
    public static final int MODE_FOUR=4;
    public static final int MODE_FIVE=5;

    public static final int REQUEST_CODE_PERMISSION = 0xA1;
    /**
     * On Android 12 and later, granting all three new Bluetooth permissions is enough on its own.
     * Otherwise, and on any older release, the result needs both fine and coarse location to be
     * granted.
     */
    public boolean hasRequiredPermissions(Activity activity) {
        boolean hasBluetoothPermissions = false;
        boolean hasLocationPermissions = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12
            hasBluetoothPermissions = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            if (hasBluetoothPermissions) {
                return true;
            }
        }
        hasLocationPermissions = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return hasLocationPermissions;
    }

    /**
     * True only when the eleventh character (index 10) is '2'; a shorter version throws
     * StringIndexOutOfBoundsException, which is swallowed, giving false.
     */
    public boolean isTwoChargerVersion() {
        boolean is2chager = false;
        try {
            String version = getSpHelper().getString("sp_t_version", "default");
            char charAt10 = version.charAt(10);
            if (charAt10 == '2') {
                is2chager = true;
            }
        }catch (Exception e)
        {

        }
        return is2chager;
    }

    // 检查是否兼容
    public boolean isCompatibleDevice() {
        // Passes for the "SJ-760" prefix or device mode 0 or 2, but a 4G model is always rejected.
        // getDeviceMode may be called twice here, and each call can update deviceState and the
        // database.
        String version = this.getVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        boolean isPass = false;
        if (version.startsWith("SJ-760") || getDeviceMode() == 0 || getDeviceMode() == 2) {
            isPass = true;
        }
        if (isFourGModel()) {
            isPass = false;
        }
        return isPass;
    }

    /**
     * Needs a non-null message because equals is called on it; only an exact match of the server
     * text returns true.
     */
    public boolean isSerialMissing(String message)
    {
        return message.equals("设备串号不存在");
    }

    public boolean isFourGModel()
    {
        String version = getSpHelper().getString("sp_t_version", "default");
        boolean four_model = false;
        try {
            // Only a version starting with one of these prefixes counts as 4G; the fallback
            // "default" matches none.
            if (version.startsWith("HB-509")|| version.startsWith("HB-518")
                    || version.startsWith("HB-51B")|| version.startsWith("HB-521")
                    || version.startsWith("HB-522")|| version.startsWith("HB-52S")
                    || version.startsWith("HB-513") || version.startsWith("OP-52S")

            ) {
                four_model = true;
            }
            else {
                four_model = false;
            }
        } catch (Exception e) {
            four_model = false;
            LogUtils.i(TAG, "--GetVersionIS4G---" + e.getMessage());
        }

        return  four_model;
    }

    // 读取版本号中指定位置的数字
    public int getVersionDigit(int index) {
        // Parses the single character at index as a digit, for example '7' gives 7; a non-digit or
        // an out-of-range index is logged and gives -1.
        int returnValue = -1;
        String version = getSpHelper().getString("sp_t_version", "default");
        try {
            returnValue = Integer.valueOf(String.valueOf(version.charAt(index)));
        } catch (Exception e) {
            LogUtils.i(TAG, "--GetVersionChar---" + e.getMessage());
        }
        return returnValue;
    }

    public String getVersion() {
        // Returns "default" until loadBoundDevice saves a device version.
        return spHelper.getString("sp_t_version", "default");
    }

    @SuppressLint("MissingPermission")
    public String getDisplayName() {
        // A connected device name supplies its first four characters after the fixed prefix, and a
        // name shorter than 4 gives the default. With no named device, the device number from
        // index 8 on is used, so "1234567890AB" gives the prefix plus "90AB"; that number needs at
        // least 8 characters.
        BluetoothDevice device = bleTools.connectedDevice;
        String defaultName = "ACME";
        if (device != null && device.getName() != null && !TextUtils.isEmpty(bleTools.connectedDevice.getName())) {
            return bleTools.connectedDevice.getName().length() >= 4
                    ? "ACME-" + bleTools.connectedDevice.getName().substring(0, 4) : defaultName;
        }
        return !TextUtils.isEmpty(deviceState.deviceNumber) ? "ACME-" + deviceState.deviceNumber.substring(8) : defaultName;
    }

    @SuppressLint("MissingPermission")
    public String getBleName() {
        // The BLE name is returned unchanged only when it is exactly 8 characters long. In every
        // other case the result is the device number from index 8 plus "-ble", so "1234567890AB"
        // gives "90AB-ble", or the default when the number is empty.
        BluetoothDevice device = bleTools.connectedDevice;
        String defaultName = "xxxx-ble";
        if (device != null && device.getName() != null && !TextUtils.isEmpty(bleTools.connectedDevice.getName())) {
            if (bleTools.connectedDevice.getName().length() == 8) {
                return bleTools.connectedDevice.getName();
            }
            return !TextUtils.isEmpty(deviceState.deviceNumber) ? deviceState.deviceNumber.substring(8) + "-ble" : defaultName;
        }
        return !TextUtils.isEmpty(deviceState.deviceNumber) ? deviceState.deviceNumber.substring(8) + "-ble" : defaultName;
    }

    // misc0 为第一个字节（仅支持单字节，即0到255）
    public int getDeviceMode() {
        // Returns 0, 1 or 2. While connected with data ready, the first misc byte, read unsigned,
        // sets the mode: 0 or 1 give 0, 10 gives 2, 20 gives 1, with 4G bound devices forced to 1;
        // other values fall to the final check. Example: byte 10 on a non-4G model gives 2.
        // Offline, a bound device's type comes from the database, and 20 gives 1.
        int misc0 = bleTools.miscData[0] & 0xFF;
        if (bleTools.isConnected() && bleTools.dataReady) {
            if (deviceState.isBind) {
                if (deviceState.deviceType != misc0) {
                    deviceState.deviceType = misc0;
                    String sql_status = (String) UserStore.queryValue("user_message", "login_id", deviceState.loginId, "device_type", deviceState.deviceNumber);
                    // The database row is rewritten only when its stored type is missing or
                    // differs, so an unchanged type causes no write.
                    if (TextUtils.isEmpty(sql_status) || (!TextUtils.isEmpty(sql_status) && Integer.valueOf(sql_status) != deviceState.deviceType)) {
                        DatabaseHelper.getInstance(this).saveUserMessage(deviceState.userName, deviceState.loginId, null, null, null, null, false, 0, deviceState.deviceNumber, 10000, null, null, null, String.valueOf(deviceState.deviceType), null, null);
                    }
                }
            }
            if (misc0 == 0 || misc0 == 1) {
                if (isFourGModel()) {
                    if(deviceState.isBind)
                    {
                        return 1;
                    }
                }
                return 0;
            } else if (misc0 == 10) {
                if (isFourGModel()) {
                    if(deviceState.isBind)
                    {
                        return 1;
                    }
                }
                return 2;
            }else if(misc0 == 20)
            {
                return 1;

            }
        } else {
            if (deviceState.isBind) {
                // lastDeviceType starts at -1, so the first offline call for a bound device always
                // queries; after a successful read the two match and later calls skip the query
                // until deviceType changes.
                if (lastDeviceType != deviceState.deviceType) {
                    String sql_status = (String) UserStore.queryValue("user_message", "login_id", deviceState.loginId,
                            "device_type", deviceState.deviceNumber);
                    if (!TextUtils.isEmpty(sql_status)) {
                        deviceState.deviceType = Integer.valueOf(sql_status);
                        lastDeviceType = deviceState.deviceType;
                    }
                }
                if (deviceState.deviceType == 20) {
                    return 1;
                }
            }
        }
        if (isFourGModel()) {
            if(deviceState.isBind)
            {
                return 1;
            }
        }
        return 0;
    }

    // 根据蓝牙数据同步设备状态位与设备类型
    public int syncDeviceStatus() {
        // Bit 0 of byte 10 is copied every call, but bit 4 of byte 11 is latched only while
        // statusMode is 0, so once it reads 1 it stays until other code resets it.
        lastStatus = getBitFlag(10, 0);
        if (statusMode == 0) {
            statusMode = getBitFlag(11, 4);
        }
        int savedMode;
        if (!TextUtils.isEmpty(deviceState.deviceNumber) && deviceState.deviceNumber.length() >= 10) {
            // The saved mode is keyed by the device number itself and is read only when that
            // number has at least 10 characters.
            savedMode = getSpHelper().getInt(deviceState.deviceNumber, 0);
        } else {
            savedMode = 0;
        }
        // Keeps the preference in step with statusMode: it writes when the mode is 1 and nothing
        // was saved, or when the mode is not 1 and 1 was saved.
        if (statusMode == 1) {
            if (savedMode == 0) {
                getSpHelper().putInt(deviceState.deviceNumber, statusMode);
            }
        } else if (savedMode == 1) {
            getSpHelper().putInt(deviceState.deviceNumber, statusMode);
        }
        byte[] misc = bleTools.miscData;
        int type = misc[0] & 0xff;
        // Unlike getDeviceMode, a changed type is written to the database for a bound device
        // without first comparing the stored value.
        if (type != deviceState.deviceType) {
            deviceState.deviceType = misc[0] & 0xff;
            if (deviceState.isBind) {
                DatabaseHelper.getInstance(this).saveUserMessage(deviceState.userName, deviceState.loginId, null, null, null, null, false, 0, deviceState.deviceNumber, 10000, null, null, null, String.valueOf(deviceState.deviceType), null, null);
            }
        }
        return 0;
    }

    /**
     * -1 never matches a real type, so it forces the first database lookup in getDeviceMode.
     */
    private int lastDeviceType = -1;

    // 版本号末三位
    public int getVersionSuffix() {
        // Parses the last three characters, so a version ending in "205" gives 205; "default" ends
        // in "ult", which fails to parse and gives -1, as does a version shorter than 3
        // characters.
        String version = getSpHelper().getString("sp_t_version", "default");
        try {
            String suffix = version.substring(version.length() - 3);
            return Integer.valueOf(suffix);
        } catch (Exception e) {
            LogUtils.i(TAG, "--GetVersionChar---" + e.getMessage());
        }
        return -1;
    }

    /**
     * An existing login returns true without reading storage, and missing login info returns
     * false. Info with an empty login_id returns false, but deviceState.loginId has already been
     * overwritten by then. The "time" entry must be present and numeric, or requireNonNull or
     * parseLong throws; on success the token is handed to HttpLink.
     */
    public boolean restoreLogin() {
        if (deviceState.isLogin) {
            return true;
        }
        HashMap<String,String> ret = UserStore.getLoginInfo();
        if (ret != null)
        {
            deviceState.loginId = ret.get("login_id");
            if(TextUtils.isEmpty(deviceState.loginId))
            {
                return false;
            }
            deviceState.token=ret.get("token");
            deviceState.userName=ret.get("user_name");
            deviceState.userPassword=ret.get("user_password");
            deviceState.loginTime=Long.parseLong(Objects.requireNonNull(ret.get("time")));
            deviceState.isLogin=true;
            deviceState.userId = deviceState.loginId;
            deviceState.password = deviceState.userPassword;
            HttpLink.getInstance(this).setToken(deviceState.token, 0);
        }
        return ret != null;
    }

    /**
     * An already bound state returns true at once, leaving boundDeviceCount as it was. Otherwise
     * rows are scanned in order: the first row with selector 1 wins, and if none has it, the first
     * row with a device number is used. Example: [A sel 0, B sel 1] picks B; [A sel 0, B sel 0]
     * picks A. The count covers only rows seen before the break, so [A sel 1, B] counts 1. An
     * empty list gives false.
     */
    public boolean loadBoundDevice(String loginId) {
        if (deviceState.isBind) {
            return   true;
        }
        boundDeviceCount = 0;
        ArrayList<HashMap<String, String>> maplist = DatabaseHelper.getInstance(this).
                queryList("user_message", "login_id", loginId, "bind_device_number", null);
        LogUtils.print("PhoneApplication", "hashList = "+maplist.size()+",loginId = "+loginId);
        String my_device = null;
        int fallbackIndex = 0;
       String bindDevice = null;
        for (int i = 0; ; i++) {
            if (i >= maplist.size()) {
                // 没有选中的设备
                my_device = null;
                break;
            }
            my_device = maplist.get(i).get("bind_device_number");
            String my_selector = maplist.get(i).get("device_selector");
            LogUtils.print("PhoneApplication", "my_device = "+my_device+",my_selector = "+my_selector);
            if (!TextUtils.isEmpty(my_device)) {
                boundDeviceCount++;
            }
            if (TextUtils.isEmpty(bindDevice)&&!TextUtils.isEmpty(my_device)) {
                bindDevice = my_device;
                // Remembers the first row with a device number as the fallback for when no row
                // carries selector 1.
                fallbackIndex = i;
            }
            if (!TextUtils.isEmpty(my_device) && !TextUtils.isEmpty(my_selector)&&(Integer.valueOf(my_selector) == 1)) {
                deviceState.isBind = true;
                deviceState.deviceNumber = my_device;
                deviceState.btImei = maplist.get(i).get("bt_imei");
                deviceState.btMac = maplist.get(i).get("bt_mac");
                deviceState.deviceStatus = 0;
                deviceState.deviceNick = maplist.get(i).get("device_nike");
                if (!TextUtils.isEmpty(maplist.get(i).get("device_type"))) {
                    deviceState.deviceType = Integer.valueOf(maplist.get(i).get("device_type"));
                } else {
                    deviceState.deviceType = 0;
                }
                deviceState.deviceVersion = maplist.get(i).get("device_version");
                String set_device_type = maplist.get(i).get("device_type");
                if (!TextUtils.isEmpty(set_device_type)) {
                    deviceState.deviceType = Integer.valueOf(set_device_type);
                }
                deviceState.deviceImei = maplist.get(i).get("device_imei");
                deviceState.deviceIccid = maplist.get(i).get("device_iccid");
                break;
            }
        }
        if (TextUtils.isEmpty(my_device)&&!TextUtils.isEmpty(bindDevice)) {
            deviceState.isBind = true;
            deviceState.deviceNumber = bindDevice;
            deviceState.btImei = maplist.get(fallbackIndex).get("bt_imei");
            deviceState.btMac = maplist.get(fallbackIndex).get("bt_mac");
            deviceState.deviceStatus = 0;
            deviceState.deviceNick = maplist.get(fallbackIndex).get("device_nike");
            deviceState.deviceVersion = maplist.get(fallbackIndex).get("device_version");
            if (!TextUtils.isEmpty(maplist.get(fallbackIndex).get("device_type"))) {
                deviceState.deviceType = Integer.valueOf(maplist.get(fallbackIndex).get("device_type"));
            } else {
                deviceState.deviceType = 0;
            }
            String set_device_type = maplist.get(fallbackIndex).get("device_type");
            if (!TextUtils.isEmpty(set_device_type)) {
                deviceState.deviceType = Integer.valueOf(set_device_type);
            }
            deviceState.deviceImei = maplist.get(fallbackIndex).get("device_imei");
            deviceState.deviceIccid = maplist.get(fallbackIndex).get("device_iccid");
            my_device = bindDevice;
        }
        if (TextUtils.isEmpty(my_device)) {
            deviceState.isBind = false;
            return false;
        } else {
            // 保存设备版本号
            if (!TextUtils.isEmpty(deviceState.deviceVersion)) {
                // Only a non-empty version overwrites "sp_t_version", so the version-based checks
                // then describe this device; a missing version keeps the previous value.
                getSpHelper().putString("sp_t_version", deviceState.deviceVersion);
            }
            return deviceState.isBind;
        }
    }

    public boolean isSupportedModel() {
        // False for the listed version prefixes and true for every other version, including the
        // fallback "default".
        if (getVersion().startsWith("A1-002") || getVersion().startsWith("A2-002")
                || getVersion().startsWith("A2-005") || getVersion().startsWith("A5-001")
                || getVersion().startsWith("A8-001") || getVersion().startsWith("HB-513")
                || getVersion().startsWith("B2-001") || getVersion().startsWith("AA-001")
        ) {
            return false;
        } else {
            return true;
        }
    }

    public String reverseGeocodeAsync(Context mContext, double latD, double lonD,
                                      GeocodeSearch.OnGeocodeSearchListener mListener) {
        /*
         * 根据经纬度转换为地址
         */
        String fetchResult = "null";
        // Builds a reverse-geocode query for the point with a 500 metre radius and GPS
        // coordinates. The address arrives only through the listener, asynchronously; the returned
        // value is the literal string "null".
        RegeocodeQuery reGeoQuery = new RegeocodeQuery(new LatLonPoint(latD, lonD), 500, GeocodeSearch.GPS);
        try {
            // Creating GeocodeSearch depends on the privacy consent recorded in onCreate; any
            // exception here is logged, and no query is started.
            GeocodeSearch geocoderSearch = new GeocodeSearch(mContext);
            if (mListener != null) {
                geocoderSearch.setOnGeocodeSearchListener(mListener);
            }
            geocoderSearch.getFromLocationAsyn(reGeoQuery);
        } catch (Exception e) {
            LogUtils.i("xhd", "--qureyLocation-erorr---" + e.getMessage());
        }

        if (!TextUtils.isEmpty(fetchResult) && !"null".equals(fetchResult)) {
            return fetchResult;
        } else {
            return "null";
        }
    }

    /**
     * Set by loadBoundDevice to the number of scanned rows that had a device number.
     */
    public int boundDeviceCount=0;

    public int sensorFlag = 1;

    public int pendingFlag = 1;
    public int heartbeatFlag = 0;
    public int powerFlag = 1;
    public int reservedValue = 0;


    public int dataIndex = 0;

    public int countA = 0;

    public int countB=0;

    public int countC = 0;
    public int flagX = 1;
    public int flagY = 1;
    public int flagZ = 1;
    public int flagA = 1;
    public int levelB = 0;
    public int levelC = 0;
    public int levelD = 0;
    public int levelE = 0;
    public int levelF = 0;

    /**
     * Leaves the view unchanged when no bitmap loads; the result tells whether the image was set.
     */
    public boolean loadBitmapInto(String photoName, ImageView view, Context context) {
        Bitmap bitmap = BitmapLoader.loadBitmap(photoName,context);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }


    public boolean cacheReady = false;

    public static boolean sessionReady;


    public boolean isLocked() {
        return false;
    }
}
