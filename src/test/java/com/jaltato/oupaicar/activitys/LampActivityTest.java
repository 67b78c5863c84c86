/*
 * Drives LampActivity, started from the launcher intent, against lamps advertised by a
 * BleDeviceStandIn. Scanning fills the device list, a tap connects and a long press on the
 * connected row disconnects, and the colour fields, swatches, wheel and animation list each write
 * bytes that lastWrite checks. startConnected grants Bluetooth, starts the activity, advertises
 * one lamp and taps it, with idle between steps so posted work runs.
 */
package com.jaltato.oupaicar.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jaltato.oupaicar.AppTestBase;
import com.jaltato.oupaicar.PhoneApplication;
import com.jaltato.oupaicar.R;
import com.jaltato.oupaicar.views.ColorPickView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.BleDeviceStandIn;

public class LampActivityTest extends AppTestBase {
    private static final String LAMP_1 = "C8:47:8C:00:00:01";
    /**
     * The three runtime Bluetooth permissions, granted before start except where the permission
     * request itself is tested.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};

    private BleDeviceStandIn lamps;
    private LampActivity activity;

    private void start() {
        lamps = new BleDeviceStandIn(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the launcher intent resolves to LampActivity.
        assertEquals(LampActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        activity = Robolectric.buildActivity(LampActivity.class, launch).setup().get();
    }

    private static void idle() {
        // Advances the main looper clock by 300 ms, so work posted with a delay of up to that also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private TextView row(int position) {
        ListView devices = list(R.id.list_devices);
        // Builds a fresh row view from the adapter, so the state text reflects current data
        // without a layout pass.
        View view = devices.getAdapter().getView(position, null, devices);
        return view.findViewById(R.id.state);
    }

    private void startConnected() {
        shadowOf(app).grantPermissions(BLUETOOTH);
        start();
        lamps.advertise(LAMP_1, "LAMP-01");
        idle();
        // Taps the first listed lamp, which connects it.
        list(R.id.list_devices).performItemClick(null, 0, 0);
        idle();
    }

    private byte[] lastWrite() {
        List<byte[]> written = lamps.written(LAMP_1);
        // Newest bytes written to LAMP_1; fails when nothing was written.
        return written.get(written.size() - 1);
    }

    private void setColor(String red, String green, String blue) {
        ((EditText) activity.findViewById(R.id.edi_color_red)).setText(red);
        ((EditText) activity.findViewById(R.id.edi_color_green)).setText(green);
        ((EditText) activity.findViewById(R.id.edi_color_blue)).setText(blue);
        // One click sends all three fields together.
        activity.findViewById(R.id.grb_color_set).performClick();
    }

    @Test
    public void scanListsLampsTapConnectsLongPressDisconnects() {
        shadowOf(app).grantPermissions(BLUETOOTH);
        start();
        lamps.advertise(LAMP_1, "LAMP-01");
        lamps.advertise("C8:47:8C:00:00:02", "LAMP-02");
        // LAMP_1 advertised twice still yields one row, so the list holds two.
        lamps.advertise(LAMP_1, "LAMP-01");
        idle();
        ListView devices = list(R.id.list_devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("未连接", row(0).getText().toString());

        devices.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.isConnected());
        assertEquals(LAMP_1, activity.getConnectedAddress());
        assertEquals("已连接", row(0).getText().toString());
        assertEquals("未连接", row(1).getText().toString());
        assertEquals("当前设备:  LAMP-01", ((TextView) activity.findViewById(R.id.ble_name)).getText().toString());

        // A long press on the unconnected row keeps the connection; only the connected row
        // disconnects.
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, 1, 1);
        assertTrue(activity.isConnected());
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, 0, 0);
        idle();
        assertFalse(activity.isConnected());
        assertEquals("", activity.getConnectedAddress());
        assertEquals("未连接", row(0).getText().toString());
    }

    @Test
    public void scanWaitsForThePermissionRequest() {
        start();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the grants no scan callback is registered, and the activity has requested
        // permissions with REQUEST_CODE_PERMISSION.
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(PhoneApplication.REQUEST_CODE_PERMISSION,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(BLUETOOTH);
        // Delivering the granted result by hand starts exactly one scan.
        activity.onRequestPermissionsResult(PhoneApplication.REQUEST_CODE_PERMISSION, BLUETOOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void setButtonSendsTheTypedColour() {
        startConnected();
        setColor("200", "10", "0");
        // Values above 127 need the (byte) cast: 200 and 209 are stored as -56 and -47.
        assertArrayEquals(new byte[]{(byte) 209, 3, (byte) 200, 10, 0}, lastWrite());

        // A non-numeric entry sends 255 for all three values and writes 255 back into the fields,
        // as green shows.
        setColor("12x", "10", "0");
        assertArrayEquals(new byte[]{(byte) 209, 3, (byte) 255, (byte) 255, (byte) 255}, lastWrite());
        assertEquals("255", ((EditText) activity.findViewById(R.id.edi_color_green)).getText().toString());

        int writes = lamps.written(LAMP_1).size();
        // 256 is out of range: nothing is written and a toast names the 0-255 range.
        setColor("256", "10", "0");
        assertEquals(writes, lamps.written(LAMP_1).size());
        assertEquals("颜色范围必须是0-255", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swatchSendsItsColourAndStaysMarked() {
        startConnected();
        LinearLayout swatches = activity.findViewById(R.id.lin_color);
        assertEquals(6, swatches.getChildCount());
        // Child 2 writes 0, 0, 255, stays selected after idle and fills the blue field; tapping
        // child 0 then moves the mark.
        swatches.getChildAt(2).performClick();
        assertArrayEquals(new byte[]{(byte) 209, 3, 0, 0, (byte) 255}, lastWrite());
        idle();
        assertTrue(swatches.getChildAt(2).isSelected());
        assertEquals("255", ((EditText) activity.findViewById(R.id.edi_color_blue)).getText().toString());

        swatches.getChildAt(0).performClick();
        idle();
        assertTrue(swatches.getChildAt(0).isSelected());
        assertFalse(swatches.getChildAt(2).isSelected());
    }

    @Test
    public void recreatedLampViewKeepsFourAnimationsAndMarksOneSwatch() {
        startConnected();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment lamp = fragments.findFragmentById(R.id.lamp_container);
        // Detach and attach rebuild the fragment's view; the animation list must still hold four
        // rows, and selection must still move between swatches.
        fragments.beginTransaction().detach(lamp).commitNow();
        fragments.beginTransaction().attach(lamp).commitNow();
        assertEquals(4, list(R.id.list_anim).getAdapter().getCount());
        LinearLayout swatches = activity.findViewById(R.id.lin_color);
        swatches.getChildAt(2).performClick();
        swatches.getChildAt(0).performClick();
        idle();
        assertTrue(swatches.getChildAt(0).isSelected());
        assertFalse(swatches.getChildAt(2).isSelected());
    }

    @Test
    public void colourWheelPicksHueByAngle() {
        startConnected();
        ColorPickView wheel = activity.findViewById(R.id.color_picker_view);
        long now = SystemClock.uptimeMillis();
        // The right edge of the wheel: hue 0 at full saturation.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth(),
                wheel.getHeight() / 2f, 0));
        idle();
        assertEquals("255", ((EditText) activity.findViewById(R.id.edi_color_red)).getText().toString());
        assertEquals("0", ((EditText) activity.findViewById(R.id.edi_color_green)).getText().toString());
        assertEquals("0", ((EditText) activity.findViewById(R.id.edi_color_blue)).getText().toString());
    }

    @Test
    public void animationTapSendsItsIdAndIsHighlighted() {
        startConnected();
        ListView anims = list(R.id.list_anim);
        assertEquals(4, anims.getAdapter().getCount());
        // Row 2 writes 210, 1, 3, and its name text takes the highlight colour 0xFFFA7254, an
        // opaque ARGB value.
        anims.performItemClick(null, 2, 2);
        assertArrayEquals(new byte[]{(byte) 210, 1, 3}, lastWrite());
        TextView name = anims.getAdapter().getView(2, null, anims).findViewById(R.id.name);
        assertEquals(0xFFFA7254, name.getCurrentTextColor());
    }
}
