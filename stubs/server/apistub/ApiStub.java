/*
 * Stand-in for the app's server (ApiManager's host, and the IP-location call), for the tests and the README's
 * start command: state in memory, seeded from data.json beside it; every answer is computed from that state.
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Modules served without a token, through /open/get and /open/post. */
    private static final List<String> OPEN = Arrays.asList("CodeService.getToken", "CodeService.sendCodeByToken",
            "UserService.loginBytel", "UserService.loginBypwd", "UserService.register", "UserService.updatePassword",
            "UserService.getcoms", "UserService.getdealer");

    private final HttpServer server;
    private final ServerSocket door;
    private final JSONObject db;
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> codeTokens = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Module> modules = new HashMap<>();
    private final Random random = new Random();

    interface Module {
        JSONObject run(JSONObject user, Map<String, String> p);
    }

    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    public static ApiStub start(int port) {
        try {
            return new ApiStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("API stand-in at " + start(Integer.parseInt(args[0])).url());
    }

    /** Points the app's settings for its server, the IP-location service and the image hosts at this stand-in. */
    public void pointAppHere() {
        for (String host : new String[] {"api", "amap", "img", "images", "app"}) {
            System.setProperty(host + ".url", url());
        }
    }

    public String url() {
        return "http://127.0.0.1:" + door.getLocalPort();
    }

    private ApiStub(int port) throws IOException {
        try (InputStream in = ApiStub.class.getResourceAsStream("/apistub/data.json")) {
            db = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        stamp("sales", "stime");
        stamp("outlogs", "ctime");
        stamp("feedback", "ftime");
        seedImages();
        userModules();
        saleModules();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        door = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread front = new Thread(this::front);
        front.setDaemon(true);
        front.start();
    }

    /**
     * HttpServer refuses a raw '|' in a request line, as the app's batch call sends it: each connection comes in
     * here, its request line is escaped and it is handed on for one request.
     */
    private void front() {
        while (true) {
            try {
                Socket client = door.accept();
                new Thread(() -> pass(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pass(Socket client) {
        try (Socket c = client; Socket inner = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream from = c.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = from.read(); b != '\n'; b = from.read()) {
                if (b < 0) {
                    return;
                }
                line.append((char) b);
            }
            inner.getOutputStream().write((line.toString().replace("|", "%7C") + "\nConnection: close\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    from.transferTo(inner.getOutputStream());
                } catch (IOException ignored) {
                    // the answer is in and both ends are closed
                }
            });
            up.setDaemon(true);
            up.start();
            inner.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
            // the caller went away
        }
    }

    /** Seed records carry "ago" (days before today) and "time"; they become ids and full timestamps. */
    private void stamp(String table, String field) {
        int n = 0;
        for (JSONObject r : rows(table)) {
            r.put("id", String.valueOf(++n));
            r.put(field, LocalDate.now().minusDays(r.getIntValue("ago")) + " " + r.remove("time"));
            r.remove("ago");
        }
    }

    /** The images that data.json names, from the files beside it. */
    private void seedImages() throws IOException {
        for (Object table : db.values()) {
            for (Object row : table instanceof JSONArray ? (JSONArray) table : new JSONArray()) {
                String img = ((JSONObject) row).getString("img");
                if (img == null || img.isEmpty()) {
                    continue;
                }
                try (InputStream in = ApiStub.class.getResourceAsStream("/apistub" + img)) {
                    if (in != null) {
                        files.put(img, in.readAllBytes());
                    }
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Each connection carries one request (see front), so the client must not keep it for another.
        ex.getResponseHeaders().set("Connection", "close");
        byte[] file;
        synchronized (this) {
            file = ex.getRequestMethod().equals("GET") ? files.get(path) : null;
        }
        if (file != null) {
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
            ex.sendResponseHeaders(200, file.length);
            ex.getResponseBody().write(file);
            ex.close();
            return;
        }
        Object answer;
        try {
            answer = route(ex);
        } catch (Refused r) {
            answer = envelope("001", "", r.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = envelope("500", "", String.valueOf(e));
        }
        byte[] body = JSON.toJSONString(answer == null ? envelope("001", "", "未知路径") : answer,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        if (path.equals("/v3/ip")) {
            // Unlike the real IP-location service, any key parameter gives status 1, whether or
            // not the key is valid. The place is looked up only for the caller's own address, and
            // an ip parameter is never read.
            JSONObject where = db.getJSONObject("ip").getJSONObject(ex.getRemoteAddress().getAddress().getHostAddress());
            JSONObject a = new JSONObject(true).fluentPut("status", p.containsKey("key") ? "1" : "0");
            return where == null ? a.fluentPut("province", "局域网").fluentPut("city", "") : a.fluentPutAll(where);
        }
        if (path.equals("/open/get") || path.equals("/open/post")) {
            return call(p.get("module"), null, p);
        }
        JSONObject user = null;
        for (String part : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";")) {
            if (part.trim().startsWith("token=")) {
                user = find("users", "id", tokens.get(part.trim().substring(6)));
            }
        }
        if (path.equals("/get") || path.equals("/post")) {
            return call(p.get("module"), user == null ? new JSONObject() : user, p);
        }
        if (path.equals("/batch")) {
            JSONObject all = new JSONObject(true);
            for (String m : req(p, "modules").split("\\|")) {
                all.put(m.substring(m.indexOf('.') + 1), call(m, user == null ? new JSONObject() : user, p));
            }
            return all;
        }
        if (path.equals("/upload")) {
            return user == null ? envelope("001", "", "请先登录") : upload(ex, p);
        }
        return null;
    }

    /** A null user is an open call; an empty user is a token call whose token is unknown. */
    private JSONObject call(String name, JSONObject user, Map<String, String> p) {
        try {
            Module m = modules.get(name);
            if (m == null) {
                throw new Refused("未知模块: " + name);
            }
            if (!OPEN.contains(name) && (user == null || user.isEmpty())) {
                throw new Refused("请先登录");
            }
            return m.run(user, p);
        } catch (Refused r) {
            return envelope("001", "", r.getMessage());
        }
    }

    private JSONObject upload(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int b = type.indexOf("boundary=");
        for (String part : b < 0 ? new String[0] : body.split(Pattern.quote("--" + type.substring(b + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) {
                continue;
            }
            Matcher ext = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(part.substring(0, h));
            String path = "/upload/" + p.getOrDefault("folder", "file") + "/" + (files.size() + 1)
                    + (ext.find() && ext.group(1) != null ? ext.group(1) : "");
            files.put(path, part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            return ok(path);
        }
        throw new Refused("缺少文件");
    }

    private void userModules() {
        modules.put("CodeService.getToken", (u, p) -> {
            String t = UUID.randomUUID().toString().replace("-", "");
            codeTokens.add(t);
            return ok(t);
        });
        modules.put("CodeService.sendCodeByToken", (u, p) -> {
            String tel = req(p, "tel");
            if (!codeTokens.remove(req(p, "c_token"))) {
                throw new Refused("请求已失效，请重新获取");
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(tel, code);
            // The code is printed to standard output instead of being sent to the phone, so a test
            // or a manual run has to read it from the console.
            System.out.println("SMS to " + tel + ": " + code);
            return ok("");
        });
        modules.put("UserService.loginBytel", (u, p) -> {
            JSONObject user = userByTel(req(p, "tel"));
            checkCode(p);
            return ok(session(user));
        });
        modules.put("UserService.loginBypwd", (u, p) -> {
            JSONObject user = userByTel(req(p, "tel"));
            if (!req(p, "password").equals(user.getString("password"))) {
                throw new Refused("密码错误");
            }
            return ok(session(user));
        });
        modules.put("UserService.register", (u, p) -> {
            String tel = req(p, "tel");
            String pwd = req(p, "password");
            if (find("users", "tel", tel) != null) {
                throw new Refused("该手机号已注册");
            }
            checkCode(p);
            return ok(session(add("users", "tel", tel, "password", pwd, "type", "0", "shopname", "", "address", "",
                    "credit", 0, "muid", "", "dealer", "0", "puid", "", "state", "0")));
        });
        modules.put("UserService.updatePassword", (u, p) -> {
            JSONObject user = userByTel(req(p, "tel"));
            String pwd = req(p, "password");
            checkCode(p);
            user.put("password", pwd);
            return ok(new JSONObject().fluentPut("tel", user.get("tel")));
        });
        modules.put("UserService.getcoms", (u, p) -> ok(db.getJSONArray("coms")));
        modules.put("UserService.getdealer", (u, p) -> {
            String muid = req(p, "muid");
            return ok(pick(select("users", x -> "1".equals(x.get("type")) && muid.equals(x.get("muid"))),
                    "id", "shopname", "tel", "address"));
        });
        modules.put("UserService.setUserinfo", (u, p) -> {
            String address = req(p, "address");
            String shopname = req(p, "shopname");
            String muid = req(p, "muid");
            if (find("coms", "muid", muid) == null) {
                throw new Refused("厂商不存在");
            }
            u.fluentPut("address", address).fluentPut("shopname", shopname).fluentPut("muid", muid)
                    .put("dealer", p.getOrDefault("dealer", "0"));
            return ok(info(u));
        });
        modules.put("UserService.userinfo", (u, p) -> ok(info(u)));
        modules.put("UserService.news", (u, p) -> {
            String ntype = req(p, "ntype");
            return ok(select("news", x -> ntype.equals(x.get("ntype"))));
        });
        modules.put("UserService.getfeedback", (u, p) -> {
            List<JSONObject> list = select("feedback", x -> u.get("id").equals(x.get("uid")));
            list.sort((a, b) -> b.getString("ftime").compareTo(a.getString("ftime")));
            return ok(list);
        });
        modules.put("UserService.feedback", (u, p) -> ok(add("feedback", "uid", u.get("id"), "content",
                req(p, "content"), "img", p.getOrDefault("img", ""), "ftime", now(), "des", "").get("id")));
        modules.put("UserService.suserlist", (u, p) -> ok(pick(select("users", x -> u.get("id").equals(x.get("puid"))),
                "id", "shopname", "state", "tel", "address")));
        modules.put("UserService.addsuser", (u, p) -> {
            String tel = req(p, "tel");
            String shopname = req(p, "shopname");
            String address = req(p, "address");
            if (!"1".equals(u.get("type"))) {
                throw new Refused("仅经销商可添加门店");
            }
            if (find("users", "tel", tel) != null) {
                throw new Refused("该手机号已注册");
            }
            return ok(add("users", "tel", tel, "password", "", "type", "0", "shopname", shopname, "address", address,
                    "credit", 0, "muid", u.get("muid"), "dealer", u.get("id"), "puid", u.get("id"), "state", "-1")
                    .get("id"));
        });
    }

    private void saleModules() {
        modules.put("EBicycleService.salescnt", (u, p) -> {
            LocalDate today = LocalDate.now();
            LocalDate week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate month = today.withDayOfMonth(1);
            return ok(new JSONObject(true).fluentPut("daycnt", sales(u, today, today).size())
                    .fluentPut("weekcnt", sales(u, week, week.plusDays(6)).size())
                    .fluentPut("monthcnt", sales(u, month, month.plusMonths(1).minusDays(1)).size()));
        });
        modules.put("EBicycleService.saleslist", (u, p) -> ok(byDate(sales(u, LocalDate.MIN, LocalDate.MAX), "stime")));
        modules.put("EBicycleService.saleslistBytime", (u, p) -> {
            Map<String, JSONObject> byType = new LinkedHashMap<>();
            for (JSONObject s : sales(u, date(req(p, "begintime")), date(req(p, "endtime")))) {
                JSONObject row = byType.computeIfAbsent(s.getString("typeid"), k -> new JSONObject(true)
                        .fluentPut("typeid", k).fluentPut("name", s.get("typename")).fluentPut("cnt", 0));
                row.put("cnt", row.getIntValue("cnt") + 1);
            }
            return ok(new ArrayList<>(byType.values()));
        });
        modules.put("EBicycleService.salescntBytime", (u, p) ->
                ok(sales(u, date(req(p, "begintime")), date(req(p, "endtime"))).size()));
        modules.put("EBicycleService.typeinfo", (u, p) -> {
            JSONObject t = type(req(p, "type_id"));
            if (t == null) {
                throw new Refused("车型不存在");
            }
            return ok(new JSONObject(true).fluentPut("tid", t.get("tid")).fluentPut("salcnt",
                    sales(u, LocalDate.MIN, LocalDate.MAX).stream().filter(s -> t.get("id").equals(s.get("typeid")))
                            .count()).fluentPutAll(t.getJSONObject("info")));
        });
        modules.put("EBicycleService.getCodeinfo", (u, p) -> {
            JSONObject v = find("vehicles", "code", req(p, "code"));
            if (v == null || find("sales", "vid", v.get("id")) != null) {
                return envelope("000", new JSONObject(), v == null ? "未找到该车辆" : "该车辆已售出");
            }
            return ok(vehicle(v));
        });
        modules.put("EBicycleService.saleone", (u, p) -> {
            JSONObject v = find("vehicles", "id", req(p, "_id"));
            if (v == null || !v.get("typeid").equals(req(p, "type_id"))) {
                throw new Refused("车辆不存在");
            }
            if (find("sales", "vid", v.get("id")) != null) {
                throw new Refused("该车辆已售出");
            }
            return ok(add("sales", "vid", v.get("id"), "uid", u.get("id"), "stime", now()).get("id"));
        });
        modules.put("EBicycleService.saleslistbyuid", (u, p) -> {
            String uid = req(p, "uid");
            if (!scope(u).contains(uid)) {
                throw new Refused("无权查看该门店");
            }
            List<JSONObject> list = sales(u, LocalDate.MIN, LocalDate.MAX);
            list.removeIf(s -> !uid.equals(s.get("suserid")));
            return ok(byDate(list, "stime"));
        });
        modules.put("EBicycleService.dealerOutlog", (u, p) -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject o : select("outlogs", x -> u.get("id").equals(x.get("uid")))) {
                JSONObject v = vehicle(find("vehicles", "id", o.get("vid")));
                list.add(new JSONObject(true).fluentPut("des", v.getString("color") + v.get("name") + " " + v.get("code"))
                        .fluentPut("pname", find("users", "id", o.get("dealer")).get("shopname"))
                        .fluentPut("ctime", o.get("ctime")).fluentPut("code", v.get("code")));
            }
            return ok(byDate(list, "ctime"));
        });
        modules.put("EBicycleService.searchDealerByname", (u, p) -> {
            String name = p.getOrDefault("name", "");
            return ok(pick(select("users", x -> "1".equals(x.get("type")) && x.getString("shopname").contains(name)),
                    "id", "shopname", "tel", "address"));
        });
        modules.put("EBicycleService.searchListBycodes", (u, p) -> {
            JSONArray list = new JSONArray();
            for (String code : req(p, "codes").split(",")) {
                JSONObject v = find("vehicles", "code", code.trim());
                if (v != null) {
                    list.add(vehicle(v));
                }
            }
            return ok(list);
        });
        modules.put("EBicycleService.sendtodealer", (u, p) -> {
            JSONObject dealer = find("users", "id", req(p, "dealer"));
            List<JSONObject> sent = new ArrayList<>();
            if (!"2".equals(u.get("type"))) {
                throw new Refused("仅仓库账号可出库");
            }
            if (dealer == null || !"1".equals(dealer.get("type"))) {
                throw new Refused("代理商不存在");
            }
            for (String code : req(p, "codes").split(",")) {
                JSONObject v = find("vehicles", "code", code.trim());
                if (v == null) {
                    throw new Refused("未知条码: " + code);
                }
                sent.add(v);
            }
            for (JSONObject v : sent) {
                v.put("dealer", dealer.get("id"));
                add("outlogs", "vid", v.get("id"), "uid", u.get("id"), "dealer", dealer.get("id"), "ctime", now());
            }
            return ok(sent.size());
        });
    }

    /** The user's own sales plus, for a dealer, its sub-shops', as rows HomeDelegate and CarListDelegate read. */
    private List<JSONObject> sales(JSONObject u, LocalDate from, LocalDate to) {
        Set<String> ids = scope(u);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : select("sales", x -> ids.contains(x.getString("uid")))) {
            LocalDate day = LocalDate.parse(s.getString("stime").substring(0, 10));
            if (!day.isBefore(from) && !day.isAfter(to)) {
                JSONObject v = vehicle(find("vehicles", "id", s.get("vid")));
                list.add(new JSONObject(true).fluentPut("name", v.getString("color") + v.get("name"))
                        .fluentPut("pname", find("users", "id", s.get("uid")).get("shopname"))
                        .fluentPut("stime", s.get("stime")).fluentPut("suserid", s.get("uid"))
                        .fluentPut("typeid", v.get("typeid")).fluentPut("typename", v.get("name"))
                        .fluentPut("code", v.get("code")));
            }
        }
        return list;
    }

    private Set<String> scope(JSONObject u) {
        Set<String> ids = new HashSet<>();
        ids.add(u.getString("id"));
        for (JSONObject x : select("users", x -> u.get("id").equals(x.get("puid")))) {
            ids.add(x.getString("id"));
        }
        return ids;
    }

    /** Rows grouped by the date of their time field, newest first: [{"date", "sals": [...]}]. */
    private static JSONArray byDate(List<JSONObject> rows, String time) {
        rows.sort((a, b) -> b.getString(time).compareTo(a.getString(time)));
        JSONArray out = new JSONArray();
        JSONObject day = null;
        for (JSONObject r : rows) {
            String date = r.getString(time).substring(0, 10);
            if (day == null || !date.equals(day.get("date"))) {
                day = new JSONObject(true).fluentPut("date", date).fluentPut("sals", new JSONArray());
                out.add(day);
            }
            day.getJSONArray("sals").add(r);
        }
        return out;
    }

    private JSONObject vehicle(JSONObject v) {
        return new JSONObject(true).fluentPut("id", v.get("id")).fluentPut("typeid", v.get("typeid"))
                .fluentPut("name", type(v.getString("typeid")).getJSONObject("info").get("车辆名称"))
                .fluentPut("color", v.get("color")).fluentPut("code", v.get("code"));
    }

    private JSONObject type(String id) {
        return find("types", "id", id);
    }

    private JSONObject info(JSONObject u) {
        JSONObject dealer = find("users", "id", u.get("dealer"));
        JSONObject com = find("coms", "muid", u.get("muid"));
        return pick(u, "id", "tel", "type", "shopname", "address", "credit", "muid", "dealer")
                .fluentPut("dname", dealer == null ? "" : dealer.get("shopname"))
                .fluentPut("img", com == null ? "" : com.get("img"));
    }

    /** A login: the user's info with a fresh token that the Cookie then carries. */
    private JSONObject session(JSONObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("id"));
        return info(u).fluentPut("token", token);
    }

    private JSONObject userByTel(String tel) {
        JSONObject user = find("users", "tel", tel);
        if (user == null) {
            throw new Refused("该手机号未注册");
        }
        return user;
    }

    private void checkCode(Map<String, String> p) {
        if (!req(p, "code").equals(smsCodes.get(p.get("tel")))) {
            throw new Refused("验证码错误");
        }
        smsCodes.remove(p.get("tel"));
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> rows(String table) {
        return (List<JSONObject>) (List<?>) db.getJSONArray(table);
    }

    private List<JSONObject> select(String table, Predicate<JSONObject> where) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rows(table)) {
            if (where.test(r)) {
                list.add(r);
            }
        }
        return list;
    }

    private JSONObject find(String table, String key, Object value) {
        List<JSONObject> list = select(table, r -> r.get(key).equals(value));
        return list.isEmpty() ? null : list.get(0);
    }

    private JSONObject add(String table, Object... kv) {
        JSONObject r = new JSONObject(true).fluentPut("id", String.valueOf(rows(table).size() + 1));
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        rows(table).add(r);
        return r;
    }

    private static JSONObject pick(JSONObject r, String... keys) {
        JSONObject out = new JSONObject(true);
        for (String k : keys) {
            out.put(k, r.get(k));
        }
        return out;
    }

    private static JSONArray pick(List<JSONObject> rows, String... keys) {
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) {
            out.add(pick(r, keys));
        }
        return out;
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Refused("缺少参数: " + key);
        }
        return v;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            throw new Refused("日期格式应为 yyyy-MM-dd: " + text);
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JSONObject envelope(String state, Object data, String msg) {
        return new JSONObject(true).fluentPut("state", state).fluentPut("data", data).fluentPut("msg", msg);
    }

    private static JSONObject ok(Object data) {
        return envelope("000", data, "");
    }
}
