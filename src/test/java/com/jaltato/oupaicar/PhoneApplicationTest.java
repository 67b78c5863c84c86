/*
 * Checks PhoneApplication's rules under Robolectric: settings restored from preferences, the
 * choice of bound device among database rows, device mode and flags derived from stored rows or
 * from bytes notified by a BleDeviceStandIn, version-string checks, temperature levels per battery
 * type, names, the image cache, audio recording, permissions and reverse geocoding. Each test
 * stores rows, preferences or bytes first, then reads the application's getters and fields.
 */
package com.jaltato.oupaicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.ImageView;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jaltato.oupaicar.common.AppState;
import com.jaltato.oupaicar.core.UserStore;
import com.jaltato.oupaicar.db.DatabaseHelper;
import com.jaltato.oupaicar.ftp.FTPContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BleDeviceStandIn;

public class PhoneApplicationTest extends AppTestBase {
    /**
     * Address under which connectWithData advertises and connects one device named HB-51300.
     */
    private static final String LAMP = "C8:47:8C:00:00:07";

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance(app);
    }

    /**
     * Stores a device for login 1001 in two rows: the device row with its selector, and a
     * user_message row with the type and version strings.
     */
    private void saveDevice(String number, int selector, String type, String version) {
        db().saveDevice("13800000000", "1001", number, "AA:BB", null, "1", false, 0, selector);
        db().saveUserMessage(null, "1001", null, null, null, null, false, 0, number, 10000, null, version, null, type, null, null);
    }

    private void setVersion(String version) {
        // The version checks in these tests take their input from this preference.
        app.getSpHelper().putString("sp_t_version", version);
    }

    /** Connects the app's BLE link to a stand-in device and lets it notify these bytes. */
    private BleDeviceStandIn connectWithData(byte... data) {
        BleDeviceStandIn ble = new BleDeviceStandIn(app);
        ble.advertise(LAMP, "HB-51300");
        app.getBleTools().connect(LAMP);
        // Runs the queued connection work before any notification is sent.
        shadowOf(Looper.getMainLooper()).idle();
        if (data.length > 0) {
            ble.sendNotification(LAMP, data);
        }
        return ble;
    }

    @Test
    public void startRestoresBatteryTypeAndArmSwitch() {
        // Defaults before any preference is stored: battery type 0 and arm switch 1.
        assertEquals(0, app.getBleTools().batteryType);
        assertEquals(1, app.getBleTools().armSwitch);
        app.getSpHelper().putInt("sp_beterry_type", 3);
        app.getSpHelper().putInt("sp_jingyingshefang_switch", 0);
        // Running onCreate again re-reads both preference keys into the BLE tools.
        app.onCreate();
        assertEquals(3, app.getBleTools().batteryType);
        assertEquals(0, app.getBleTools().armSwitch);
    }

    @Test
    public void loadBoundDevicePicksTheSelectedRowElseTheFirst() {
        // Nothing is saved for login 1001 yet, so loading reports false.
        assertFalse(app.loadBoundDevice("1001"));
        saveDevice("865210041234567", 0, "10", "HB-509-1234567");
        saveDevice("865210041234575", 1, "20", "SJ-760-2234567");
        // The row saved with selector 1 wins over the earlier row; its type string "20" becomes
        // int 20, and the count covers both rows.
        assertTrue(app.loadBoundDevice("1001"));
        assertEquals("865210041234575", app.deviceState.deviceNumber);
        assertEquals(20, app.deviceState.deviceType);
        assertEquals("SJ-760-2234567", app.getVersion());
        assertEquals(2, app.boundDeviceCount);

        // After the selected number's user_message is saved again with 0 and with null type and
        // version, and deviceState is reset, loading falls back to the first saved device with its
        // btMac and version.
        db().saveUserMessage(null, "1001", null, null, null, null, false, 0, "865210041234575", 0, null, null, null, null, null, null);
        app.deviceState = new AppState();
        assertTrue(app.loadBoundDevice("1001"));
        assertEquals("865210041234567", app.deviceState.deviceNumber);
        assertEquals("AA:BB", app.deviceState.btMac);
        assertEquals("HB-509-1234567", app.getVersion());
    }

    @Test
    public void deviceModeFollowsStoredTypeWithoutLiveData() {
        assertEquals(0, app.getDeviceMode());
        saveDevice("865210041234567", 1, "20", "SJ-760-2234567");
        app.deviceState.loginId = "1001";
        app.loadBoundDevice("1001");
        // Stored type 20 without BLE data gives mode 1.
        assertEquals(1, app.getDeviceMode());
        // 4G models count as mode 1 for a bound device whatever their type.
        db().saveUserMessage(null, "1001", null, null, null, null, false, 0, "865210041234567", 10000, null, null, null, "0", null, null);
        app.deviceState.deviceType = 0;
        assertEquals(0, app.getDeviceMode());
        setVersion("HB-509-1234567");
        assertEquals(1, app.getDeviceMode());
    }

    @Test
    public void liveBleDataDrivesDeviceModeStatusAndFlags() {
        saveDevice("865210041234567", 1, "0", "SJ-760-2234567");
        app.deviceState.loginId = "1001";
        app.loadBoundDevice("1001");
        // After these twelve bytes arrive, dataReady is set, the mode becomes 2 although the
        // stored type was "0", and user_message for this number now holds "10".
        BleDeviceStandIn ble = connectWithData(new byte[]{10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x10});
        assertTrue(app.getBleTools().dataReady);
        assertEquals(2, app.getDeviceMode());
        assertEquals("10", UserStore.queryValue("user_message", "login_id", "1001", "device_type", "865210041234567"));

        // With 236 written straight into miscData[0], syncDeviceStatus returns 0, records status 1
        // in the fields and in preferences under the device number, and copies 236 into deviceType
        // and user_message.
        app.getBleTools().miscData[0] = (byte) 236;
        assertEquals(0, app.syncDeviceStatus());
        assertEquals(1, app.lastStatus);
        assertEquals(1, app.statusMode);
        assertEquals(1, app.getSpHelper().getInt("865210041234567", 0));
        assertEquals(236, app.deviceState.deviceType);
        assertEquals("236", UserStore.queryValue("user_message", "login_id", "1001", "device_type", "865210041234567"));
        // Byte 11, the last of the twelve, is 0x10, in which only bit 4 is set, matching flag (11,
        // 4) = 1 and (11, 3) = 0.
        assertEquals(1, app.getBitFlag(11, 4));
        assertEquals(0, app.getBitFlag(11, 3));
        // After a two-byte notification replaces the data, the flag reads 0.
        ble.sendNotification(LAMP, new byte[]{10, 0});
        assertEquals(0, app.getBitFlag(11, 4));

        app.getBleTools().disconnect();
        assertFalse(app.getBleTools().dataReady);
    }

    @Test
    public void versionRulesAtTheirBoundaries() {
        // With no version string: supported, not 4G, empty prefix, digit -1 at index 20, not the
        // two-charger version.
        assertTrue(app.isSupportedModel());
        assertFalse(app.isFourGModel());
        assertEquals("", app.getProductPrefix());
        assertEquals(-1, app.getVersionDigit(20));
        assertFalse(app.isTwoChargerVersion());

        // For HB-513-00122001 the prefix is the first six characters lower-cased with "-" as "_",
        // suffix 1 matches the last character, and digit 2 matches the character at index 10.
        setVersion("HB-513-00122001");
        assertTrue(app.isFourGModel());
        assertFalse(app.isSupportedModel());
        assertFalse(app.isCompatibleDevice());
        assertEquals("hb_513", app.getProductPrefix());
        assertEquals(1, app.getVersionSuffix());
        assertEquals(2, app.getVersionDigit(10));
        assertTrue(app.isTwoChargerVersion());

        setVersion("SJ-760-00011009");
        assertTrue(app.isCompatibleDevice());
        assertEquals(9, app.getVersionSuffix());
        // The special version needs bound state: 0 while unbound, 1 once bound with type 20, login
        // and number set.
        assertEquals(0, app.isSpecialVersion());
        app.deviceState.isBind = true;
        app.deviceState.deviceType = 20;
        app.deviceState.loginId = "1001";
        app.deviceState.deviceNumber = "865210041234567";
        assertEquals(1, app.isSpecialVersion());
        // Changing the character at index 8 from 0 to 1 turns it back to 0.
        setVersion("SJ-760-01011009");
        assertEquals(0, app.isSpecialVersion());
    }

    @Test
    public void temperatureLevelsAtTheirBoundaries() {
        // Each case is {battery type, temperature, expected level}: for type 0, 43.5 is level 0
        // and 43.6 level 1, 48 is 4 and 48.1 is 5; unknown type 9 gives 5 even at 0.
        float[][] cases = {{0, 43.5f, 0}, {0, 43.6f, 1}, {0, 48f, 4}, {0, 48.1f, 5}, {1, 50.5f, 4}, {2, 53.5f, 0},
                {3, 65f, 4}, {4, 70.5f, 4}, {5, 76.1f, 5}, {9, 0f, 5}};
        for (float[] c : cases) {
            app.getBleTools().batteryType = (int) c[0];
            assertEquals("battery " + c[0] + " at " + c[1], (int) c[2], app.getTemperatureLevel(c[1]));
        }
    }

    @Test
    public void namesComeFromTheConnectedDeviceElseTheDeviceNumber() {
        assertEquals("ACME", app.getDisplayName());
        assertEquals("xxxx-ble", app.getBleName());
        app.deviceState.deviceNumber = "865210041234567";
        // With a number, its last seven digits, 1234567, are appended.
        assertEquals("ACME-1234567", app.getDisplayName());
        assertEquals("1234567-ble", app.getBleName());
        connectWithData();
        // Once connected, the advertised name HB-51300 is the BLE name, and its first four
        // characters follow "ACME-".
        assertEquals("ACME-HB-5", app.getDisplayName());
        assertEquals("HB-51300", app.getBleName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cachedBitmapLoadsUntilTheCacheIsCleared() throws Exception {
        ImageView view = new ImageView(app);
        assertFalse(app.loadBitmapInto("logo.png", view, app));
        File dir = new File(app.getExternalCacheDir().getParent(), FTPContants.CACHE_DIR_NAME);
        // Creating a subfolder also creates the cache folder, so clearCacheFolder has nested
        // content to remove; the later assertion shows the folder itself is gone.
        assertTrue(new File(dir, "sub").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "logo.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(app.loadBitmapInto("logo.png", view, app));
        assertNotNull(view.getDrawable());
        // Clearing the cache also resets sp_json_type and sp_update_app_logo to "default".
        app.getSpHelper().putString("sp_json_type", "v3");
        app.clearCacheFolder();
        assertFalse(dir.exists());
        assertEquals("default", app.getSpHelper().getString("sp_json_type", null));
        assertEquals("default", app.getSpHelper().getString("sp_update_app_logo", null));
        assertFalse(app.loadBitmapInto("logo.png", new ImageView(app), app));
    }

    @Test
    public void audioRecordsOnlyWithPermission() throws Exception {
        // The recorder field is private, so it is read by reflection.
        Field field = PhoneApplication.class.getDeclaredField("audioRecord");
        field.setAccessible(true);
        app.startAudioRecording();
        assertNull(field.get(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.startAudioRecording();
        AudioRecord record = (AudioRecord) field.get(app);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        app.releaseAudioRecord();
        assertNull(field.get(app));
    }

    @Test
    public void permissionChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Fine location alone fails the check, while fine plus coarse passes.
        assertFalse(app.hasRequiredPermissions(activity));
        assertFalse(app.hasBluetoothPermissions(activity));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(app.hasRequiredPermissions(activity));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(app.hasRequiredPermissions(activity));
        // With fine location denied, coarse location plus the three Bluetooth grants still pass
        // both checks.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        assertTrue(app.hasRequiredPermissions(activity));
        assertTrue(app.hasBluetoothPermissions(activity));
    }

    @Test
    public void reverseGeocodeEndsInTheSdkCallback() throws Exception {
        // -1 marks that no callback has arrived yet; await pumps the main looper until any code is
        // reported.
        AtomicInteger code = new AtomicInteger(-1);
        app.reverseGeocodeAsync(app, 31.23, 121.47, new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                code.set(rCode);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        await(() -> code.get() != -1);
        // 1000 is the SDK's success code; its web service can't be reached here.
        assertTrue(code.get() != 1000);
    }
}
