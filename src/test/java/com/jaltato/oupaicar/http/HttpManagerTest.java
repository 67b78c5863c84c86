/*
 * Tests HttpManager end to end against a TrackingServer started fresh before each test, with
 * HttpLink's origin property pointing at it so requests reach the local server. Each test passes a
 * Rec as the listener and blocks in await until at least one callback has arrived. It then checks
 * the callback's name and arguments. It also checks the effects on AppState, the SpHelper
 * preferences, the user_message database rows and the bytes written to the BLE device. Most tests
 * start with login() on the default host. Calls routed to the second host also need
 * loginPasswordFxft, because each host keeps its own users and tokens.
 */
package com.jaltato.oupaicar.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.jaltato.oupaicar.AppTestBase;
import com.jaltato.oupaicar.bean.*;
import com.jaltato.oupaicar.common.AppState;
import com.jaltato.oupaicar.core.UserStore;
import com.jaltato.oupaicar.db.DatabaseHelper;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.*;
import com.jaltato.oupaicar.utils.SpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Consumer;

import standin.BleDeviceStandIn;
import standin.TrackingServer;

/**
 * A new server per test means every test starts from empty accounts and bindings, so the first
 * registered user on either host is id 1001 again.
 */
public class HttpManagerTest extends AppTestBase {
    /**
     * Serves as user name, as mobile number for SMS codes, and as the payload of the BLE bind
     * frames.
     */
    private static final String NAME = "13800138000";
    /**
     * Tests expect IMEI1 to be a seeded, online terminal with terminal number 10001, and IMEI2 to
     * be seeded with number 10002 but offline.
     */
    private static final String IMEI1 = "865210041234567";
    private static final String IMEI2 = "865210041234575";
    /**
     * Not among the seeded terminals, so the host answers 不存在该设备号 for it.
     */
    private static final String UNKNOWN = "865210049999999";
    /**
     * MAC address the BLE device advertises; a bind made while connected stores it as mac_addr.
     */
    private static final String ADDR = "C8:47:8C:00:00:09";
    private static final String CARD = "89860421234567890123";
    /**
     * Preference key that the tests expect to hold the current ANDROID_ID after login or bind, and
     * "-1" after an unbind or a failed background re-login.
     */
    private static final String REG = "sp_jg_registerid";
    /**
     * The only token the SIM service accepts; any other value makes the SIM calls fail.
     */
    private static final String SIM_TOKEN = "sihocar-standin-token-7f3a";

    private TrackingServer server;
    private HttpManager http;
    private SpHelper sp;

    /** Records each callback as {name, args...}; serves every listener interface. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Rec implements HttpRegisterListener, HttpLoginListener, HttpModifyPasswordListener,
            HttpBindingDeviceListener, HttpUnBindingDeviceListener, HttpSearchDeviceListener, HttpRemoteControlListener,
            HttpQueryCarLastPosition, HttpQueryVehicleTrackListener, HttpSearchTripTrackListener, HttpGetDeviceStatus,
            HttpAddFenceListener, HttpSearchFenceListener, HttpgetFenceDetailsListener, HttpDeleteFenceListener,
            HttpSimInfoListener {
        // Each entry holds the callback name at index 0 and the callback's arguments after it, in
        // arrival order; some requests add more than one entry.
        final List<Object[]> calls = new ArrayList<>();

        private void add(Object... call) { calls.add(call); }

        // The success overloads differ only in parameter types, so the recorded name tells which
        // one the manager called: "list" for plain lists, "track" for a page plus its total,
        // "fences" for three parallel arrays.
        public void success() { add("success"); }
        public void fail(String msg) { add("fail", msg); }
        public void emptyData() { add("empty"); }
        public void success(List list) { add("list", list); }
        public void success(List list, int total) { add("track", list, total); }
        public void success(int[] fences, int[] ids, String[] times) { add("fences", fences, ids, times); }
        public void success(FenceDetail detail) { add("fence", detail); }
        public void success_Siminfo(HashMap info) { add("sim", info); }
        public void success(ArrayList packages) { add("packages", packages); }

        /** The first call's name, with the message for a fail. */
        String head() {
            Object[] c = calls.get(0);
            // Joins a fail's message onto the name, so a refused register reads "fail 用户已存在" and
            // one assertEquals covers both the kind and the text.
            return c[0].equals("fail") ? "fail " + c[1] : (String) c[0];
        }

        <T> T arg(int call, int i) { return (T) calls.get(call)[i]; }
    }

    /**
     * Runs before the HttpManager instance is fetched, so the origin property is already set when
     * the first request is built.
     */
    @Before
    public void startServer() {
        // start() binds port 0, so each test gets a free port and origin() reports the port
        // actually used.
        server = TrackingServer.start();
        System.setProperty(HttpLink.ORIGIN_PROPERTY, server.origin());
        http = HttpManager.getInstance(app);
        sp = app.getSpHelper();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so a later test never reaches the port of a server that has already stopped.
        System.clearProperty(HttpLink.ORIGIN_PROPERTY);
    }

    /**
     * Requests run asynchronously. Waiting only for the first callback means later callbacks can
     * still arrive after this returns.
     */
    private Rec call(Consumer<Rec> request) throws InterruptedException {
        Rec rec = new Rec();
        request.accept(rec);
        // Waits until the first callback is recorded, for example the second-callback fence detail
        // read right after this returns.
        await(() -> !rec.calls.isEmpty());
        return rec;
    }

    private String head(Consumer<Rec> request) throws InterruptedException {
        return call(request).head();
    }

    /** Asserts the first callback's name and returns its first argument. */
    private <T> T result(String name, Consumer<Rec> request) throws InterruptedException {
        Rec rec = call(request);
        assertEquals(name, rec.head());
        return rec.arg(0, 1);
    }

    private void ok(Consumer<Rec> request) throws InterruptedException {
        assertEquals("success", head(request));
    }

    /** Registers NAME and logs in on the default host; the host gives the first user id 1001. */
    private void login() throws InterruptedException {
        // The first registration on a fresh server gets id 1001, which the tests pass as the user
        // id to bind and search.
        ok(r -> http.registerPassword(NAME, "pw", r));
        ok(r -> http.loginPassword(NAME, "pw", r));
    }

    private static void idle() {
        // Runs the main-looper tasks posted so far, such as the BLE writes sent after a bind and
        // the device's delayed connection notice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BleDeviceStandIn connectBle() {
        BleDeviceStandIn ble = new BleDeviceStandIn(app);
        // Advertised before connect so the connect call can find the device by its address.
        ble.advertise(ADDR, "HB-51300");
        app.getBleTools().connect(ADDR);
        // The device reports the connection through a posted task, so isConnected is only true
        // after the looper has run.
        idle();
        assertTrue(app.getBleTools().isConnected());
        return ble;
    }

    /** A BLE frame [cmd, len, NAME bytes, flag]. */
    private static byte[] frame(int cmd, int flag) {
        // The string only sizes the array: "cl" plus the 11 characters of NAME plus "f" gives 14
        // bytes, then the first, second and last bytes are overwritten.
        byte[] f = ("cl" + NAME + "f").getBytes(StandardCharsets.UTF_8);
        f[0] = (byte) cmd;
        // Length counts everything after the two header bytes: 14 - 2 = 12 for this NAME.
        f[1] = (byte) (f.length - 2);
        f[f.length - 1] = (byte) flag;
        return f;
    }

    private List<Map<String, String>> rows(String column, String device) {
        // Reads user_message rows of login 1001 whose column matches device; the duplicate-bind
        // check passes null and expects exactly one row.
        return new ArrayList<>(DatabaseHelper.getInstance(app).queryList("user_message", "login_id", "1001", column, device));
    }

    @Test
    public void accountRegisterLoginAndPasswords() throws Exception {
        ok(r -> http.registerPassword(NAME, "pw1", r));
        // Registering the same name twice is refused by the host, and the message reaches fail
        // unchanged.
        assertEquals("fail 用户已存在", head(r -> http.registerPassword(NAME, "pw1", r)));
        assertEquals("fail 用户名或密码错误", head(r -> http.loginPassword(NAME, "bad", r)));
        AppState s = app.deviceState;
        // A refused login must leave the app logged out.
        assertFalse(s.isLogin);
        ok(r -> http.loginPassword(NAME, "pw1", r));
        assertTrue(s.isLogin);
        assertEquals("1001", s.userId);
        assertEquals("1001", s.loginId);
        assertEquals(NAME, s.userName);
        assertEquals("pw1", s.password);
        // The login is also persisted, with the same token and password as the in-memory state.
        Map<String, String> saved = UserStore.getLoginInfo();
        assertEquals("1001", saved.get("login_id"));
        assertEquals(s.token, saved.get("token"));
        assertEquals("pw1", saved.get("user_password"));
        String firstToken = s.token;

        // Arguments are name, new password, old password: pw1 becomes pw2, so the next edit that
        // gives pw1 as the old password fails.
        ok(r -> http.editPassword(NAME, "pw2", "pw1", r));
        assertEquals("fail 原密码错误", head(r -> http.editPassword(NAME, "pw3", "pw1", r)));
        // The second host has its own accounts, yet this login succeeds and stores that host's
        // user id, again 1001, under fxft_login_ plus the name.
        ok(r -> http.loginPasswordFxft(NAME, "pw2", r));
        assertFalse(s.fxftToken.isEmpty());
        assertEquals(1001, sp.getInt("fxft_login_" + NAME, 0));
        // Changes the password only on the second host, so the old pw2 is rejected there
        // afterwards.
        ok(r -> http.editPasswordFxft(NAME, "pw3", "pw2", r));
        assertEquals("fail 用户名或密码错误", head(r -> http.loginPasswordFxft(NAME, "pw2", r)));

        ok(r -> http.genSmsCode(NAME, r));
        // The server keeps the last code per mobile instead of sending an SMS, so the test reads
        // it back here.
        String code = server.smsCode(NAME);
        assertNotNull(code);
        // A wrong code is refused without using up the stored one, so the real code still works on
        // the next call.
        assertEquals("fail 验证码错误", head(r -> http.resetPassword(NAME, "pw5", "x", r)));
        ok(r -> http.resetPassword(NAME, "pw5", code, r));
        ok(r -> http.loginPassword(NAME, "pw5", r));
        // Every login gets a new random token from the host.
        assertNotEquals(firstToken, s.token);
    }

    @Test
    public void sessionRestoredAfterLoginAndBind() throws Exception {
        // Nothing has been saved yet, so there is nothing to restore.
        assertFalse(app.restoreLogin());
        login();
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        String token = app.deviceState.token;
        // A fresh AppState stands for an app restart: login details must come back from storage
        // and the bound device from the database.
        app.deviceState = new AppState();
        assertTrue(app.restoreLogin());
        assertTrue(app.loadBoundDevice(app.getLoginId()));
        AppState s = app.deviceState;
        assertTrue(s.isLogin);
        assertEquals("1001", s.loginId);
        assertEquals("1001", s.userId);
        assertEquals(token, s.token);
        assertEquals(NAME, s.userName);
        assertEquals("pw", s.password);
        assertTrue(s.isBind);
        assertEquals(IMEI1, s.deviceNumber);
    }

    @Test
    public void bindDeviceNewExistingAndOffline() throws Exception {
        login();
        // Connecting first makes the bind record the MAC address and send the bind frame over BLE.
        BleDeviceStandIn ble = connectBle();
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        AppState s = app.deviceState;
        assertEquals(IMEI1, s.imei);
        assertTrue(s.isBound);
        assertEquals(ADDR, s.macAddress);
        List<Map<String, String>> rows = rows("bind_device_number", IMEI1);
        assertEquals(1, rows.size());
        // device_selector "1" marks the row of the currently selected device.
        assertEquals("1", rows.get(0).get("device_selector"));
        assertEquals(ADDR, rows.get(0).get("mac_addr"));
        idle();
        List<byte[]> written = ble.written(ADDR);
        assertEquals(1, written.size());
        // Bind frame: command 0xA1 with flag 1.
        assertArrayEquals(frame(0xA1, 1), written.get(0));

        // 该设备已存在: still a success, and the bind info goes out again
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        // The repeated bind sends a second frame but adds no database row.
        idle();
        assertEquals(2, written.size());
        assertEquals(1, rows("bind_device_number", null).size());

        // 不存在该设备号: connected but no data from the device yet -> no offline bind
        assertEquals("fail 不存在该设备号", head(r -> http.bindDevice(1001, UNKNOWN, "", r)));
        // A refused bind leaves the selected IMEI untouched.
        assertEquals(IMEI1, s.imei);
        // Any notification counts as data from the device; after it, the bind the host refuses is
        // accepted offline.
        ble.sendNotification(ADDR, new byte[]{0, 1, 2});
        ok(r -> http.bindDevice(1001, UNKNOWN, "", r));
        assertEquals(UNKNOWN, s.imei);
        assertEquals("1", rows("bind_device_number", UNKNOWN).get(0).get("device_selector"));
        // The offline bind takes over the selection, so the earlier device's row drops to "0".
        assertEquals("0", rows("bind_device_number", IMEI1).get(0).get("device_selector"));
    }

    @Test
    public void bindLogsInAgainWhenAndroidIdChanged() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        login();
        // Login stores the ANDROID_ID under REG.
        assertEquals("id-1", sp.getString(REG, null));
        String token = app.deviceState.token;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-2");
        // A changed ANDROID_ID makes bind store the new id and log in again in the background, so
        // the test waits for the token to change.
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        assertEquals("id-2", sp.getString(REG, null));
        await(() -> !token.equals(app.deviceState.token));
        assertEquals(app.deviceState.token, UserStore.getLoginInfo().get("token"));

        // the password changed elsewhere: the refresh login fails and the marker goes back to "-1"
        ok(r -> http.editPassword(NAME, "pw2", "pw", r));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-3");
        ok(r -> http.bindDevice(1001, IMEI2, "", r));
        assertEquals("id-3", sp.getString(REG, null));
        // REG first takes the new id, then falls back to "-1" once the re-login fails.
        await(() -> "-1".equals(sp.getString(REG, null)));
    }

    @Test
    public void unbindClearsStateAndFxftMarker() throws Exception {
        login();
        BleDeviceStandIn ble = connectBle();
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        ok(r -> http.unBindTerminal(1001, IMEI1, r));
        AppState s = app.deviceState;
        assertFalse(s.isBound);
        assertEquals("", s.macAddress);
        assertEquals("-1", sp.getString(REG, null));
        idle();
        List<byte[]> written = ble.written(ADDR);
        // The last BLE frame is the unbind command 0xA2 with flag 0.
        assertArrayEquals(frame(0xA2, 0), written.get(written.size() - 1));
        // The binding is gone, so a second unbind is refused.
        assertEquals("fail 未绑定该设备", head(r -> http.unBindTerminal(1001, IMEI1, r)));

        ok(r -> http.loginPasswordFxft(NAME, "pw", r));
        int fxftUser = sp.getInt("fxft_login_" + NAME, 0);
        String marker = "fxft_bind_" + IMEI1;
        // With no fxft_bind_ marker for the current IMEI the app uses server type 0.
        assertEquals(0, app.getServerType());
        // The test does not wait for these callbacks; it waits for the marker preference instead.
        Rec quiet = new Rec();
        http.bindDeviceFxft(fxftUser, IMEI1, "", quiet);
        await(() -> sp.getInt(marker, 0) == 1);
        assertEquals(1, app.getServerType());
        http.unBindTerminalFxft(fxftUser, IMEI1, quiet);
        // Default -1 means an absent key cannot pass, so this waits until unbind has written 0.
        await(() -> sp.getInt(marker, -1) == 0);
        assertEquals(0, app.getServerType());
    }

    @Test
    public void searchTerminalsAndBoundUsers() throws Exception {
        login();
        ok(r -> http.bindDevice(1001, IMEI1, "", r));
        List<DeviceBinding> binds = result("list", r -> http.searchUserTerminals(1001, 0, r));
        assertEquals(1, binds.size());
        DeviceBinding b = binds.get(0);
        assertEquals(IMEI1, b.terminalId);
        // The test expects this name although the bind call passed an empty one.
        assertEquals("电动车", b.terminalName);
        assertEquals("10001", b.terminal);
        // The search also copies terminal number and bind time into AppState and the tei column of
        // the device's row.
        assertEquals("10001", app.deviceState.terminal);
        assertEquals(b.bindTime, app.deviceState.bindTime);
        assertEquals("10001", rows("tei", IMEI1).get(0).get("tei"));

        List<DeviceBinding> named = result("list", r -> http.getBoundUsers(IMEI1, r));
        assertEquals(1, named.size());
        assertEquals(NAME, named.get(0).userName);
        assertEquals("fail 不存在该设备号", head(r -> http.getBoundUsers(UNKNOWN, r)));

        ok(r -> http.loginPasswordFxft(NAME, "pw", r));
        int fxftUser = sp.getInt("fxft_login_" + NAME, 0);
        // The current IMEI is set before each second-host bind. After both binds only IMEI1 is
        // current.
        app.deviceState.imei = IMEI2;
        // A null listener: completion is seen only through the marker preference.
        http.bindDeviceFxft(fxftUser, IMEI2, "", null);
        await(() -> sp.getInt("fxft_bind_" + IMEI2, 0) == 1);
        app.deviceState.imei = IMEI1;
        http.bindDeviceFxft(fxftUser, IMEI1, "", null);
        await(() -> sp.getInt("fxft_bind_" + IMEI1, 0) == 1);
        List<DeviceBinding> fxBinds = result("list", r -> http.searchUserTerminalsFxft(fxftUser, 0, r));
        assertEquals(2, fxBinds.size());
        // IMEI2 was bound first, so it is listed first on the second host.
        assertEquals("10002", fxBinds.get(0).terminal);
        assertEquals(IMEI1, fxBinds.get(1).terminalId);
        assertEquals("10001", fxBinds.get(1).terminal);
        // the marker of the current IMEI now holds its terminal number
        assertEquals(10001, sp.getInt("fxft_bind_" + IMEI1, 0));
        // IMEI2 is not the current IMEI, so its marker keeps the plain 1.
        assertEquals(1, sp.getInt("fxft_bind_" + IMEI2, 0));

        ok(r -> http.searchTerminals(IMEI1, r));
        // The test expects this third IMEI to be reported as 未激活 while IMEI1 passes.
        assertEquals("fail 未激活", head(r -> http.searchTerminals("865210041234583", r)));
    }

    @Test
    public void vehicleData() throws Exception {
        login();
        // A terminal number works as the key as well as an IMEI.
        List<VehiclePosition> last = result("list", r -> http.queryCarLastPosition(new String[]{"10001"}, r));
        VehiclePosition p = last.get(0);
        assertEquals("1268.4", p.mileage);
        assertEquals("86", p.power);
        assertEquals("2024-05-20 18:05:00", p.locationTime);
        assertEquals(22.543512, p.lat, 1e-9);
        assertTrue(p.acc && p.doorLock && p.isOnline);

        Rec track = call(r -> http.queryVehicleTrack("10001", "2024-05-20 08:00:00", "2024-05-20 12:00:00", 0, 10, r));
        assertEquals("track", track.head());
        List<VehiclePosition> moving = track.arg(0, 1);
        // The reported total is 4 while only two points are passed on, so the manager hands over
        // fewer points than the range holds.
        assertEquals(4, (int) track.arg(0, 2));
        assertEquals(2, moving.size());
        assertEquals("2024-05-20 08:10:00", moving.get(0).locationTime);
        assertEquals(32.5, moving.get(0).speed, 0);
        assertEquals("fail 时间格式错误", head(r -> http.queryVehicleTrack("10001", "x", "y", 0, 10, r)));

        List<TripTrack> t = result("list", r -> http.searchTripTrack(IMEI1, 0, 10, r));
        assertEquals(2, t.size());
        assertEquals("深圳市福田区市民中心", t.get(0).startAddress);
        assertEquals("2024-05-20 08:30:00", t.get(0).endTime);
        assertEquals(6.2, t.get(0).mileage, 0);
        // A terminal without trips gives the empty callback, not an empty list.
        assertEquals("empty", head(r -> http.searchTripTrack(IMEI2, 0, 10, r)));

        List<VehicleStatus> status = result("list", r -> http.getDeviceStatus(new String[]{IMEI1}, 0, r));
        VehicleStatus v = status.get(0);
        assertEquals("设防", v.state);
        // Unlike the last-position time above, this one keeps the ISO "T" separator.
        assertEquals("2024-05-20T18:05:00", v.locationTime);
    }

    @Test
    public void serverTypeOneGoesToSecondHost() throws Exception {
        login();
        app.deviceState.imei = IMEI1;
        assertEquals(0, app.getServerType());
        // Writing the marker directly is enough to route later calls to the second host.
        sp.putInt("fxft_bind_" + IMEI1, 1);
        assertEquals(1, app.getServerType());
        // the default login's token means nothing on the second host
        assertEquals("fail token无效", head(r -> http.queryCarLastPosition(new String[]{IMEI1}, r)));
        ok(r -> http.loginPasswordFxft(NAME, "pw", r));
        // Once logged in there, the same query yields a list.
        assertEquals("list", head(r -> http.queryCarLastPosition(new String[]{IMEI1}, r)));
    }

    @Test
    public void remoteCommandsAndSettings() throws Exception {
        login();
        ok(r -> http.sendRemoteCommand("10001", "Lock", "Lock", 1, 30, r));
        // For an offline device the host still replies success, with CommandState 设备离线, and the
        // manager turns that into a fail.
        assertEquals("fail 设备离线", head(r -> http.sendRemoteCommand(IMEI2, "Lock", "Lock", 1, 30, r)));
        assertEquals("fail 不存在该设备号", head(r -> http.sendRemoteCommand(UNKNOWN, "Lock", "Lock", 1, 30, r)));

        String[] target = {IMEI1};
        // Setting parameters goes to the second host, so it fails until loginPasswordFxft has run.
        assertEquals("fail token无效", head(r -> http.setSettingParam(target, 1, "LED=on", r)));
        ok(r -> http.loginPasswordFxft(NAME, "pw", r));
        ok(r -> http.setSettingParam(target, 1, "LED=on", r));
        ok(r -> http.getSettingParam(IMEI1, r));
        assertEquals("fail 不存在该设备号", head(r -> http.getSettingParam(UNKNOWN, r)));
    }

    @Test
    public void geofenceLifecycle() throws Exception {
        login();
        FenceRequest.FenceData area = new FenceRequest.FenceData(new String[]{"440304"},
                Arrays.asList(new GeoPoint(114.05, 22.54), new GeoPoint(114.06, 22.55)), 500);
        FenceRequest fence = new FenceRequest(new String[]{IMEI1}, "进出", "1", "家", "gcj02", true, 0, area,
                Arrays.asList(new FenceRule("1", "in", "粤B")));
        ok(r -> http.addFence(fence, r));
        // Page 1 with 10 per page for terminal 10001.
        Rec owners = call(r -> http.getFenceOwner(1, 10, 10001, r));
        assertEquals("fences", owners.head());
        int[] fenceIds = owners.arg(0, 1);
        // Owner ids differ from fence ids, and deletion takes the owner id.
        int[] ownerIds = owners.arg(0, 2);
        assertEquals(1, fenceIds.length);
        assertFalse(owners.<String[]>arg(0, 3)[0].isEmpty());
        assertEquals("empty", head(r -> http.getFenceOwner(1, 10, 10002, r)));

        Rec details = call(r -> http.getFenceDetails(fenceIds[0], 1001, NAME, r));
        // The fence detail comes as the second callback, so it is read from index 1.
        assertEquals(2, details.calls.size());
        FenceDetail d = details.arg(1, 1);
        assertEquals("家", d.name);
        assertEquals("进出", d.alarmType);
        assertEquals(500, d.radius, 0);
        assertTrue(d.isValid);
        assertEquals(fenceIds[0], d.id);
        assertEquals(114.06, d.center.getLongitude(), 1e-9);

        ok(r -> http.deleteFence(ownerIds[0], r));
        assertEquals("empty", head(r -> http.getFenceOwner(1, 10, 10001, r)));
        // The owner entry is already removed, so a second delete is refused.
        assertEquals("fail 围栏不存在", head(r -> http.deleteFence(ownerIds[0], r)));
    }

    @Test
    public void simCardQueries() throws Exception {
        Map<String, Object> m = result("sim", r -> http.getSimInfo(SIM_TOKEN, CARD, r));
        assertEquals(1, m.get("opState"));
        assertEquals("2024-01-15", m.get("aDate"));
        assertEquals("正常使用", m.get("cState"));
        // Numbers keep their JSON types: the flow is a Double, the states are Integers and pkgNo
        // below is a Long.
        assertEquals(812.5, m.get("lPFlow"));
        assertEquals(0, m.get("sdState"));
        // Any token other than SIM_TOKEN is refused.
        assertTrue(head(r -> http.getSimInfo("bad", CARD, r)).startsWith("fail"));

        List<Map<String, Object>> list = result("packages", r -> http.getSimPackages(SIM_TOKEN, CARD, r));
        assertEquals(2, list.size());
        assertEquals(2001L, list.get(0).get("pkgNo"));
        assertEquals("月包 1GB", list.get(0).get("name"));
        assertEquals(10.0, list.get(0).get("price"));
        assertEquals(99.0, list.get(1).get("price"));

        // Package 2002, count 2: the price is the listed 99.0 times 2, giving 198.0.
        List<Map<String, Object>> order = result("packages", r -> http.getRenewPackages(CARD, 2002, 2, 1, r));
        assertEquals(1, order.size());
        assertEquals(2002L, order.get(0).get("pkgNo"));
        assertEquals(198.0, order.get(0).get("price"));
        // Package 2003 does not match this card, so the service's 404 reaches fail as "数据错误 code =
        // 404".
        assertEquals("fail 数据错误 code = 404", head(r -> http.getRenewPackages(CARD, 2003, 1, 1, r)));
    }

    @Test
    public void transportFailureReachesListener() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection is refused at once.
        System.setProperty(HttpLink.ORIGIN_PROPERTY, "http://127.0.0.1:1");
        String head = head(r -> http.loginPassword(NAME, "pw", r));
        // The transport exception text is passed to fail, and the login state stays unchanged.
        assertTrue(head, head.startsWith("fail java.net.ConnectException"));
        assertFalse(app.deviceState.isLogin);
    }
}
