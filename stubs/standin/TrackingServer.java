/*
 * TrackingServer: a small stand-in for the two GPS tracking servers (gps.unistep.cn and
 * www.fxftiot.com) and the SIM-card service (api.sihocar.com, m.sihocar.com) that the app's
 * HttpManager calls, which can't be reached here. It keeps its state in memory, per host: each
 * tracking host has its own users, tokens, SMS codes, bindings, fences and settings, and both start
 * from the same seeded terminals (stubs/seed.json, or the file named by -Dstandin.seed).
 *
 * The app's HttpLink, pointed at origin() with -Dhttplink.origin, turns https://HOST/PATH?QUERY
 * into ORIGIN/HOST/PATH?QUERY, so the first path segment names the host. Tracking calls are POSTs
 * with a JSON body and "Authorization: Bearer <token>"; SIM calls are GETs with query parameters.
 * SMS codes are not sent anywhere: they are printed and readable through smsCode().
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingServer {
    private static final String GPS = "gps.unistep.cn";
    private static final String FXFT = "www.fxftiot.com";
    private static final String NO_DEVICE = "不存在该设备号";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Tracking calls that need no token, and those that need one issued by the same host. */
    private static final Set<String> OPEN = Set.of("AppUserApi/Insert", "AppUserApi/Login",
            "ValiCodeApi/GenSmsValiCode", "AppUserApi/ResetPassWord");
    private static final Set<String> GUARDED = Set.of("AppUserApi/EditPassWord", "WxUserApi/BindTerminal",
            "WxTerminalApi/unBindTerminal", "WxTerminalApi/SearchUserTerminals", "WxUserApi/BindTerminalUserInfo",
            "WxTerminalApi/SearchTerminals", "IOTService/Last", "IOTService/ListPage", "WxTerminalApi/SearchTripTrack",
            "LbsInfoApiBaseApi/LastBatch", "CommandServer/SendDownMessageWithRet", "TerminalApi/GetSettingParam",
            "TerminalApi/SettingParam", "FenceManagementApi/AppInsert", "FenceManagementApi/GetFenceOnwer",
            "FenceManagementApi/GetFenceWxUserFence", "FenceManagementApi/DeleteFenceWxUser");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Tracker> trackers = new HashMap<>();
    private final Sim sim;

    private TrackingServer(JSONObject seed, int port) throws IOException, JSONException {
        trackers.put(GPS, new Tracker(GPS, seed.getJSONArray("terminals")));
        trackers.put(FXFT, new Tracker(FXFT, seed.getJSONArray("terminals")));
        sim = new Sim(seed.getJSONObject("sim"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static TrackingServer start() {
        return start(0);
    }

    private static TrackingServer start(int port) {
        Path seed = Path.of(System.getProperty("standin.seed", "stubs/seed.json"));
        try {
            TrackingServer stand = new TrackingServer(new JSONObject(Files.readString(seed, UTF_8)), port);
            stand.server.start();
            return stand;
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in cannot start (seed " + seed.toAbsolutePath() + ")", e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed file " + seed.toAbsolutePath(), e);
        }
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code generated on gps.unistep.cn for this mobile (null if none or used up). */
    public String smsCode(String mobile) {
        Tracker gps = trackers.get(GPS);
        synchronized (gps) {
            return gps.codes.get(mobile);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        TrackingServer stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in tracking/SIM server listening on " + stand.origin());
        System.out.println("-Dhttplink.origin=" + stand.origin());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().replaceAll("/+", "/").split("/", 3);
            String host = parts.length > 1 ? parts[1] : "";
            String path = parts.length > 2 ? parts[2] : "";
            String method = ex.getRequestMethod();
            Tracker tracker = trackers.get(host);
            JSONObject reply = null;
            if (tracker != null && method.equals("POST") && path.startsWith("apis/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
                synchronized (tracker) {
                    reply = tracker.call(path.substring(5), request, bearer(ex));
                }
            } else if (host.endsWith("sihocar.com") && method.equals("GET")) {
                synchronized (sim) {
                    reply = sim.call(host, path, query(ex.getRequestURI().getRawQuery()));
                }
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "no such endpoint: " + method + " " + host + "/" + path);
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString());
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "stand-in error: " + e);
        }
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) return "";
        return header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object from key/value pairs, in order. */
    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static JSONObject ok(Object result) throws JSONException {
        return obj("Success", true, "Message", "操作成功", "Result", result == null ? JSONObject.NULL : result);
    }

    private static JSONObject fail(String message) throws JSONException {
        return obj("Success", false, "Message", message, "Result", JSONObject.NULL);
    }

    private static String now() {
        return LocalDateTime.now().format(ISO);
    }

    /** Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-ddTHH:mm:ss". */
    private static LocalDateTime time(String text) {
        return LocalDateTime.parse(text.trim().replace(' ', 'T'));
    }

    private static JSONArray page(List<JSONObject> items, int skip, int limit) {
        JSONArray out = new JSONArray();
        int from = Math.max(skip, 0);
        int to = limit > 0 ? (int) Math.min(items.size(), (long) from + limit) : items.size();
        for (int i = from; i < to; i++) out.put(items.get(i));
        return out;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static boolean flag(Object value) {
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }

    /** A refused call; Tracker.call turns it into {"Success": false, "Message": message}. */
    @SuppressWarnings("serial")
    private static final class Refused extends Exception {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    /** One tracking host (gps.unistep.cn or www.fxftiot.com). Callers synchronize on it. */
    private static final class Tracker {
        final String host;
        final Map<String, JSONObject> users = new LinkedHashMap<>();
        final Map<String, Integer> tokens = new HashMap<>();
        final Map<String, String> codes = new HashMap<>();
        final Map<String, JSONObject> terminals = new LinkedHashMap<>();
        final List<JSONObject> bindings = new ArrayList<>();
        final Map<String, JSONObject> params = new HashMap<>();
        final Map<Integer, JSONObject> fences = new HashMap<>();
        final List<JSONObject> owners = new ArrayList<>();
        int nextUser = 1001;
        int nextFence = 1;
        int nextOwner = 1;

        Tracker(String host, JSONArray seed) throws JSONException {
            this.host = host;
            for (JSONObject t : list(seed)) terminals.put(t.getString("TerminalId"), new JSONObject(t.toString()));
        }

        /** Answers one call under /apis/, or returns null for an unknown one. */
        JSONObject call(String op, JSONObject b, String token) throws JSONException {
            Integer user = tokens.get(token);
            if (user == null && !OPEN.contains(op)) return GUARDED.contains(op) ? fail("token无效") : null;
            try {
                return switch (op) {
                    case "AppUserApi/Insert" -> insert(b);
                    case "AppUserApi/Login" -> login(b);
                    case "AppUserApi/EditPassWord" -> editPassword(b);
                    case "ValiCodeApi/GenSmsValiCode" -> genCode(b);
                    case "AppUserApi/ResetPassWord" -> resetPassword(b);
                    case "WxUserApi/BindTerminal" -> bind(b);
                    case "WxTerminalApi/unBindTerminal" -> unbind(b);
                    case "WxTerminalApi/SearchUserTerminals" -> userTerminals(b);
                    case "WxUserApi/BindTerminalUserInfo" -> boundUsers(b);
                    case "WxTerminalApi/SearchTerminals" ->
                            ok(obj("DeveloperMode", need(b, "TerminalId").optInt("DeveloperMode")));
                    case "IOTService/Last" -> last(b);
                    case "IOTService/ListPage" -> listPage(b);
                    case "WxTerminalApi/SearchTripTrack" -> ok(page(list(need(b, "TerminalKey").optJSONArray("trips")),
                            b.optInt("Skip"), b.optInt("Limit")));
                    case "LbsInfoApiBaseApi/LastBatch" -> lastBatch(b);
                    case "CommandServer/SendDownMessageWithRet" -> command(b);
                    case "TerminalApi/GetSettingParam" ->
                            ok(params.getOrDefault(need(b, "terminalKey").getString("TerminalId"), new JSONObject()));
                    case "TerminalApi/SettingParam" -> setParams(b);
                    case "FenceManagementApi/AppInsert" -> addFence(b, user);
                    case "FenceManagementApi/GetFenceOnwer" -> fenceOwners(b);
                    case "FenceManagementApi/GetFenceWxUserFence" -> fence(b);
                    case "FenceManagementApi/DeleteFenceWxUser" -> deleteFenceOwner(b);
                    default -> null;
                };
            } catch (Refused e) {
                return fail(e.getMessage());
            }
        }

        /** A terminal by TerminalId (IMEI) or by its terminal number, or null. */
        JSONObject terminal(String key) {
            if (terminals.containsKey(key)) return terminals.get(key);
            for (JSONObject t : terminals.values()) if (!key.isEmpty() && t.optString("Terminal").equals(key)) return t;
            return null;
        }

        /** The terminal named by field {@code key} of the body; refuses the call if there is none. */
        JSONObject need(JSONObject b, String key) throws Refused {
            JSONObject t = terminal(b.optString(key));
            if (t == null) throw new Refused(NO_DEVICE);
            return t;
        }

        /** The existing terminals named in the array field {@code key}; unknown ones are skipped. */
        List<JSONObject> existing(JSONObject b, String key) {
            List<JSONObject> out = new ArrayList<>();
            JSONArray nums = b.optJSONArray(key);
            for (int i = 0; nums != null && i < nums.length(); i++) {
                JSONObject t = terminal(nums.optString(i));
                if (t != null) out.add(t);
            }
            return out;
        }

        /** The terminals named in the array field {@code key}; refuses the call if one is unknown. */
        List<JSONObject> all(JSONObject b, String key) throws Refused {
            List<JSONObject> found = existing(b, key);
            JSONArray nums = b.optJSONArray(key);
            if (found.size() != (nums == null ? 0 : nums.length())) throw new Refused(NO_DEVICE);
            return found;
        }

        JSONObject userById(int id) {
            for (JSONObject u : users.values()) if (u.optInt("Id") == id) return u;
            return null;
        }

        JSONObject binding(int wxUser, String terminalId) {
            for (JSONObject bd : bindings) {
                if (bd.optInt("WxUser") == wxUser && bd.optString("TerminalId").equals(terminalId)) return bd;
            }
            return null;
        }

        /** The seeded track points of a terminal, oldest first. */
        static List<JSONObject> points(JSONObject terminal) {
            List<JSONObject> points = list(terminal.optJSONArray("points"));
            points.sort(Comparator.comparing(p -> time(p.optString("LocateTime"))));
            return points;
        }

        static JSONObject latest(JSONObject terminal) {
            List<JSONObject> points = points(terminal);
            return points.isEmpty() ? new JSONObject() : points.get(points.size() - 1);
        }

        JSONObject insert(JSONObject b) throws JSONException, Refused {
            String name = b.optString("UserName");
            String password = b.optString("Password");
            if (name.isEmpty() || password.isEmpty()) throw new Refused("用户名或密码不能为空");
            if (users.containsKey(name)) throw new Refused("用户已存在");
            users.put(name, obj("Id", nextUser, "UserName", name, "Password", password));
            return ok(obj("Id", nextUser++));
        }

        JSONObject login(JSONObject b) throws JSONException, Refused {
            if (!users.containsKey(b.optString("UserName")) && b.optInt("Register") == 1) insert(b);
            JSONObject u = users.get(b.optString("UserName"));
            boolean good = u != null && u.optString("Password").equals(b.optString("Password"));
            if (!good) throw new Refused("用户名或密码错误");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.getInt("Id"));
            return ok(obj("Token", token, "Id", u.getInt("Id")));
        }

        JSONObject editPassword(JSONObject b) throws JSONException, Refused {
            JSONObject u = users.get(b.optString("UserName"));
            if (u == null) throw new Refused("用户不存在");
            if (!u.optString("Password").equals(b.optString("OldPassword"))) throw new Refused("原密码错误");
            if (b.optString("Password").isEmpty()) throw new Refused("新密码不能为空");
            u.put("Password", b.optString("Password"));
            return ok(null);
        }

        JSONObject genCode(JSONObject b) throws JSONException, Refused {
            String mobile = b.optString("mobile");
            if (mobile.isEmpty()) throw new Refused("手机号不能为空");
            String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            codes.put(mobile, code);
            System.out.println("[stand-in " + host + "] SMS code for " + mobile + ": " + code);
            return ok(null);
        }

        JSONObject resetPassword(JSONObject b) throws JSONException, Refused {
            String name = b.optString("UserName");
            if (!b.optString("ValiCode").equals(codes.get(name))) throw new Refused("验证码错误");
            codes.remove(name);
            if (!users.containsKey(name)) throw new Refused("用户不存在");
            users.get(name).put("Password", b.optString("Password"));
            return ok(null);
        }

        JSONObject bind(JSONObject b) throws JSONException, Refused {
            JSONObject t = need(b, "TerminalId");
            int wxUser = b.optInt("WxUser");
            if (userById(wxUser) == null) throw new Refused("用户不存在");
            if (binding(wxUser, t.getString("TerminalId")) != null) throw new Refused("该设备已存在");
            bindings.add(obj("WxUser", wxUser, "TerminalId", t.getString("TerminalId"),
                    "TerminalName", b.optString("TerminalName"), "BindTime", now()));
            return ok(null);
        }

        JSONObject unbind(JSONObject b) throws JSONException, Refused {
            JSONObject t = terminal(b.optString("Terminal"));
            JSONObject bd = t == null ? null : binding(b.optInt("WxUser"), t.getString("TerminalId"));
            if (bd == null) throw new Refused("未绑定该设备");
            bindings.remove(bd);
            return ok(null);
        }

        JSONObject userTerminals(JSONObject b) throws JSONException {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject bd : bindings) {
                if (bd.optInt("WxUser") != b.optInt("WxUser")) continue;
                JSONObject t = terminals.get(bd.getString("TerminalId"));
                out.add(obj("TerminalId", t.getString("TerminalId"), "TerminalName", bd.getString("TerminalName"),
                        "Terminal", t.getInt("Terminal"), "TerminalType", t.getString("TerminalType"),
                        "BindTime", bd.getString("BindTime")));
            }
            return ok(page(out, b.optInt("Skip"), b.optInt("Limit")));
        }

        JSONObject boundUsers(JSONObject b) throws JSONException, Refused {
            String id = need(b, "TerminalId").getString("TerminalId");
            JSONArray out = new JSONArray();
            for (JSONObject bd : bindings) {
                JSONObject u = userById(bd.optInt("WxUser"));
                if (u != null && bd.optString("TerminalId").equals(id)) out.put(obj("UserName", u.get("UserName")));
            }
            return ok(out);
        }

        JSONObject last(JSONObject b) throws JSONException {
            JSONArray out = new JSONArray();
            for (JSONObject t : existing(b, "nums")) {
                JSONObject p = latest(t);
                out.put(obj("Mileage", t.optString("Mileage"), "Battery", t.optString("Battery"),
                        "Speed", p.optDouble("Speed", 0), "LocateTime", p.optString("LocateTime"),
                        "Lon", p.optDouble("Lon", 0), "Lat", p.optDouble("Lat", 0), "ACC", flag(t.opt("ACC")),
                        "DoorLock", flag(t.opt("DoorLock")), "IsOnline", flag(t.opt("Online"))));
            }
            return ok(out);
        }

        JSONObject lastBatch(JSONObject b) throws JSONException {
            JSONArray out = new JSONArray();
            for (JSONObject t : existing(b, "NUMS")) {
                JSONObject p = latest(t);
                out.put(obj("Mileage", t.optString("Mileage"), "Battery", t.optString("Battery"),
                        "LocateTime", p.optString("LocateTime"), "SenseSpeed", t.optInt("SenseSpeed"),
                        "Lon", p.optDouble("Lon", 0), "Lat", p.optDouble("Lat", 0),
                        "ExtendData", obj("设备状态", t.optString("State"))));
            }
            return ok(out);
        }

        JSONObject listPage(JSONObject b) throws JSONException, Refused {
            JSONObject t = need(b, "num");
            LocalDateTime from;
            LocalDateTime to;
            try {
                from = time(b.optString("begintime"));
                to = time(b.optString("endtime"));
            } catch (DateTimeParseException e) {
                throw new Refused("时间格式错误");
            }
            List<JSONObject> inRange = new ArrayList<>();
            for (JSONObject p : points(t)) {
                LocalDateTime at = time(p.getString("LocateTime"));
                if (at.isBefore(from) || at.isAfter(to)) continue;
                inRange.add(obj("Lat", p.getDouble("Lat"), "Lon", p.getDouble("Lon"), "LocateTime", at.format(ISO),
                        "Speed", p.optDouble("Speed", 0)));
            }
            JSONObject reply = ok(obj("Items", page(inRange, b.optInt("skip"), b.optInt("limit"))));
            return reply.put("TotalCount", inRange.size());
        }

        JSONObject command(JSONObject b) throws JSONException, Refused {
            JSONObject t = need(b, "Key");
            if (!flag(t.opt("Online"))) return ok(obj("CommandState", "设备离线"));
            JSONObject arg = b.optJSONObject("CommandArg");
            for (Iterator<String> keys = arg == null ? null : arg.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                t.put(key, arg.get(key));
            }
            return ok(obj("CommandState", "执行成功"));
        }

        JSONObject setParams(JSONObject b) throws JSONException, Refused {
            List<JSONObject> targets = all(b, "TerminalIdList");
            for (JSONObject t : targets) {
                JSONObject stored = params.computeIfAbsent(t.optString("TerminalId"), k -> new JSONObject());
                for (JSONObject p : list(b.optJSONArray("Param"))) stored.put(p.optString("name"), p.opt("value"));
            }
            return ok(obj("Count", targets.size()));
        }

        JSONObject addFence(JSONObject b, int user) throws JSONException, Refused {
            List<JSONObject> targets = all(b, "terminals");
            List<JSONObject> datas = list(b.optJSONArray("datas"));
            if (datas.isEmpty()) throw new Refused("围栏数据为空");
            int fenceId = 0;
            for (JSONObject data : datas) {
                fenceId = nextFence++;
                fences.put(fenceId, new JSONObject(data.toString()).put("ID", fenceId));
                for (JSONObject t : targets) {
                    owners.add(obj("ID", nextOwner++, "Fence", fenceId, "TerminalId", t.getString("TerminalId"),
                            "User", user, "CreateTime", now()));
                }
            }
            return ok(obj("Fence", fenceId));
        }

        JSONObject fenceOwners(JSONObject b) throws JSONException {
            JSONObject t = terminal(b.optString("Terminal"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : owners) {
                if (t == null || !o.getString("TerminalId").equals(t.getString("TerminalId"))) continue;
                out.add(obj("Fence", o.getInt("Fence"), "ID", o.getInt("ID"), "CreateTime", o.getString("CreateTime")));
            }
            int size = Math.max(b.optInt("PageSize"), 0);
            return ok(page(out, (Math.max(b.optInt("Page", 1), 1) - 1) * size, size));
        }

        JSONObject fence(JSONObject b) throws JSONException, Refused {
            JSONObject f = fences.get(b.optInt("Fence"));
            if (f == null) throw new Refused("围栏不存在");
            return ok(obj("Type", f.opt("Type"), "Name", f.opt("Name"), "ID", f.getInt("ID"),
                    "AlarmType", f.opt("AlarmType"), "IsValid", f.opt("IsValid"), "FenceData", f.opt("FenceData")));
        }

        JSONObject deleteFenceOwner(JSONObject b) throws JSONException, Refused {
            for (JSONObject o : owners) {
                if (o.getInt("ID") == b.optInt("FenceWxUser")) {
                    owners.remove(o);
                    return ok(null);
                }
            }
            throw new Refused("围栏不存在");
        }
    }

    /** The SIM-card service (api.sihocar.com and m.sihocar.com). Callers synchronize on it. */
    private static final class Sim {
        final String token;
        final Map<String, JSONObject> cards = new LinkedHashMap<>();
        final List<JSONObject> packages;

        Sim(JSONObject seed) throws JSONException {
            token = seed.getString("simToken");
            for (JSONObject card : list(seed.getJSONArray("cards"))) cards.put(card.getString("cNo"), card);
            packages = list(seed.getJSONArray("packages"));
        }

        /** Answers one SIM-service GET, or returns null for an unknown path. */
        JSONObject call(String host, String path, Map<String, String> q) throws JSONException {
            boolean info = path.equals("v1/card");
            if (host.equals("api.sihocar.com") && (info || path.equals("v1/purchase"))) {
                if (!token.equals(q.get("token"))) return obj("code", 401, "msg", "token无效");
                JSONObject card = cards.get(q.getOrDefault("cNo", ""));
                if (card == null) return obj("code", 404, "msg", "卡号不存在");
                if (info) {
                    return obj("code", 0, "msg", "成功", "result", obj("opState", card.opt("opState"),
                            "aDate", card.opt("aDate"), "invDate", card.opt("invDate"), "cState", card.opt("cState"),
                            "lPFlow", card.opt("lPFlow"), "sdState", card.opt("sdState")));
                }
                JSONArray offers = new JSONArray();
                for (JSONObject p : packages) {
                    if (p.optString("type").equals(card.optString("type"))) offers.put(offer(p, 1));
                }
                return obj("code", 0, "msg", "成功", "result", obj("1", offers));
            }
            if (!host.equals("m.sihocar.com") || !path.startsWith("renew/order/")) return null;
            JSONObject card = cards.get(path.substring("renew/order/".length()));
            if (card == null) return obj("code", 404, "msg", "卡号不存在");
            JSONObject pkg = null;
            for (JSONObject p : packages) {
                boolean match = p.optString("pkgNo").equals(q.get("pkgNo"));
                if (match && p.optString("type").equals(card.optString("type"))) pkg = p;
            }
            if (pkg == null) return obj("code", 404, "msg", "套餐不存在");
            String countText = q.getOrDefault("count", "1");
            if (!countText.matches("[1-9][0-9]{0,5}")) return obj("code", 400, "msg", "数量无效");
            int count = Integer.parseInt(countText);
            JSONArray result = new JSONArray().put(new JSONArray().put(offer(pkg, count)));
            return obj("code", 0, "msg", "成功", "result", result);
        }

        static JSONObject offer(JSONObject p, int count) throws JSONException {
            return obj("pkgNo", p.optLong("pkgNo"), "name", p.optString("name"), "pType", p.optInt("pType"),
                    "bType", p.optInt("bType"), "price", p.optDouble("price") * count);
        }
    }
}
