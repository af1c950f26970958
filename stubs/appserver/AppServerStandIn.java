// Stand-in for the app's own backend (AppServer's base URL, R.string.domain_debug), which is not to be had:
// one small HTTP server on loopback that answers the requests AppServer sends in the shape the code reads
// ({code, msg, data}, code 0 = success), working on the data file server-data.json beside it (dramas with
// episodes, categories, recharge products and templates, promotion links, a seed user). SMS codes are printed
// on the console as an SMS would deliver them. Billing is not rebuilt: an order stays unpaid.
// Also answers h5/ (a tiny page) and media/ (cover PNGs, silent HLS clips for the episode URLs).
// Run alone: java -cp stubs:<fastjson.jar> stubs/appserver/AppServerStandIn.java [port]   (default 18080)
package appserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServerStandIn {
    private static final long SMS_TTL_MS = 5 * 60 * 1000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final JSONObject db;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object[]> smsCodes = new ConcurrentHashMap<>(); // phone -> {code, expiry ms}
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();  // phone -> user
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>(); // orderNo -> order
    private final AtomicInteger orderSeq = new AtomicInteger();
    private final KeyPair aliKey;

    private AppServerStandIn(int port) throws Exception {
        try (InputStream in = AppServerStandIn.class.getResourceAsStream("/appserver/server-data.json")) {
            db = JSON.parseObject(new String(in.readAllBytes(), UTF_8), Feature.OrderedField);
        }
        for (Object o : db.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            users.put(u.getString("phone"), newUser(u.getString("phone"), u));
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // A new RSA key pair is made on each start and never registered anywhere. Alipay verifies
        // an app payment's sign against the public key the merchant has registered with Alipay, so
        // a payInfo signed with this key would fail a real Alipay check, although its field layout
        // and sorted signing follow Alipay's scheme.
        aliKey = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static AppServerStandIn start(int port) {
        try {
            return new AppServerStandIn(port);
        } catch (Exception e) {
            throw new IllegalStateException("AppServer stand-in failed to start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to this phone and not yet used (what the SMS would have shown), or null. */
    public String smsCode(String phone) {
        Object[] c = smsCodes.get(phone);
        return c == null ? null : (String) c[0];
    }

    /** An order made by payWx / payApp, or null. */
    public JSONObject order(String orderNo) {
        return orders.get(orderNo);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("AppServer stand-in listening on http://127.0.0.1:" + port + "/ (Ctrl+C to stop)");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            if (path.equals("h5") || path.startsWith("h5/")) {
                type = "text/html; charset=utf-8";
                out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>剧集</title></head><body><h1>"
                        + path + "</h1><p>App server stand-in page.</p></body></html>").getBytes(UTF_8);
            } else if (path.startsWith("media/")) {
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "audio/aac";
                out = media(path.substring(6));
            } else {
                JSONObject p = params(ex.getRequestURI().getRawQuery());
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
                if (body.startsWith("{")) p.putAll(JSON.parseObject(body));
                else if (!body.isEmpty()) p.putAll(params(body));
                JSONObject r = api(path, p, ex.getRequestHeaders());
                if (r == null) {
                    System.out.println("[AppServer stand-in] 未知接口: " + path);
                    status = 404;
                    r = answer(404, "接口不存在: " + path, null);
                }
                out = JSON.toJSONBytes(r, SerializerFeature.WriteMapNullValue);
            }
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            out = answer(500, "服务器错误: " + e, null).toJSONString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static JSONObject params(String query) {
        JSONObject p = new JSONObject();
        if (query == null) return p;
        for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return p;
    }

    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return r;
    }

    private JSONObject api(String path, JSONObject p, Headers h) throws Exception {
        switch (path) {
            case "web/user/sendSms": return sendSms(p.getString("phone"));
            case "web/user/phoneLogin": return phoneLogin(p.getString("phone"), p.getString("code"));
            case "web/user/oneClickLogin": return oneClickLogin(p.getString("token"));
            case "web/video/info": {
                JSONObject d = drama(p.getIntValue("id"));
                return d == null ? answer(1, "短剧不存在", null) : answer(0, "success", dramaJson(d));
            }
            case "web/video/episode": {
                JSONObject d = drama(p.getIntValue("videoId"));
                if (d == null) return answer(1, "短剧不存在", null);
                List<Object> list = new ArrayList<>();
                for (Object e : d.getJSONArray("episodes")) list.add(episodeJson(d, (JSONObject) e));
                return answer(0, "success", page(list, p));
            }
            case "web/video/getEpisodeUnlock": return episodeUnlock(p, h);
            case "web/video/recommendCategoryVideo": {
                JSONObject d = drama(p.getIntValue("videoId"));
                if (d == null) return answer(1, "短剧不存在", null);
                JSONArray list = new JSONArray();
                for (Object o : db.getJSONArray("dramas")) {
                    JSONObject x = (JSONObject) o;
                    if (x != d && x.getIntValue("categoryId") == d.getIntValue("categoryId")) list.add(dramaJson(x));
                }
                return answer(0, "success", list);
            }
            case "web/video/shuashuaVideo":
            case "web/video/shuaShuaReviewVideo": {
                boolean review = path.endsWith("ReviewVideo");
                List<Object> list = new ArrayList<>();
                for (Object o : db.getJSONArray("dramas")) {
                    JSONObject d = (JSONObject) o;
                    if (!d.getBooleanValue("isPlay") || review && d.getIntValue("review") != 1) continue;
                    JSONObject item = dramaJson(d);
                    item.put("urlInfo", episodeJson(d, d.getJSONArray("episodes").getJSONObject(0)));
                    list.add(item);
                }
                return answer(0, "success", page(list, p));
            }
            case "web/promotion/getRechargeTemplateList": {
                JSONObject t = find("rechargeTemplates", "id", p.getIntValue("id"));
                return t == null ? answer(1, "充值模板不存在", null) : answer(0, "success", products(t));
            }
            case "web/promotion/getDefaultRechargeTemplateList": {
                JSONObject t = find("rechargeTemplates", "isDefault", 1);
                JSONObject data = new JSONObject(true);
                data.put("id", t.getIntValue("id"));
                data.put("name", t.getString("name"));
                data.put("androidRechargeTemplate", products(t));
                return answer(0, "success", data);
            }
            case "web/promotion/info": {
                JSONObject pr = find("promotions", "data", p.getString("data"));
                return pr == null ? answer(1, "推广链接不存在", null) : answer(0, "success", pr);
            }
            case "web/order/payWx":
            case "web/order/payApp": return pay(path.endsWith("payWx"), p, h);
            default: return null;
        }
    }

    // ---- user ----

    private JSONObject sendSms(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) return answer(1, "手机号格式不正确", null);
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, new Object[]{code, System.currentTimeMillis() + SMS_TTL_MS});
        System.out.println("[AppServer stand-in] 短信 -> " + phone + ": 您的验证码是 " + code + "，5分钟内有效。");
        JSONObject data = new JSONObject();
        data.put("phone", phone);
        return answer(0, "验证码已发送", data);
    }

    private JSONObject phoneLogin(String phone, String code) {
        Object[] sent = phone == null ? null : smsCodes.get(phone);
        if (sent == null || (long) sent[1] < System.currentTimeMillis()) return answer(1, "验证码已失效，请重新获取", null);
        if (!sent[0].equals(code)) return answer(1, "验证码错误", null);
        smsCodes.remove(phone);
        return answer(0, "登录成功", userJson(loginUser(phone)));
    }

    private JSONObject oneClickLogin(String token) {
        String phone = token == null || !token.startsWith("onekey-") ? "" : token.substring(7);
        if (!phone.matches("1\\d{10}")) return answer(1, "一键登录token无效，请使用验证码登录", null);
        return answer(0, "登录成功", userJson(loginUser(phone)));
    }

    private JSONObject loginUser(String phone) {
        return users.computeIfAbsent(phone, ph -> newUser(ph, new JSONObject()));
    }

    private static JSONObject newUser(String phone, JSONObject seed) {
        JSONObject u = new JSONObject(true);
        u.put("id", UUID.nameUUIDFromBytes(("user:" + phone).getBytes(UTF_8)).toString().replace("-", ""));
        u.put("phone", phone);
        u.put("nickname", seed.getString("nickname") != null ? seed.getString("nickname") : "用户" + phone.substring(7));
        u.put("headimg", "");
        u.put("data", seed.getString("data") != null ? seed.getString("data") : "");
        u.put("k_coin", seed.getIntValue("k_coin"));
        u.put("vip_time_timestamp", seed.getLongValue("vip_time_timestamp"));
        u.put("unlocked", seed.getJSONObject("unlocked") != null ? seed.getJSONObject("unlocked") : new JSONObject());
        return u;
    }

    /** The user data the app stores (UserManager.updateUserFromJson, LoginManager reads phone). */
    private static JSONObject userJson(JSONObject u) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "phone", "nickname", "headimg", "data", "k_coin", "vip_time_timestamp"}) o.put(k, u.get(k));
        long vip = u.getLongValue("vip_time_timestamp");
        o.put("vip_time_str", vip > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(vip * 1000)) : "");
        o.put("union_id", "");
        o.put("is_guest", 0);
        return o;
    }

    private JSONObject userByUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        for (JSONObject u : users.values()) if (uuid.equals(u.getString("id"))) return u;
        return null;
    }

    // ---- videos ----

    private JSONObject drama(int id) {
        return find("dramas", "id", id);
    }

    private JSONObject find(String table, String key, Object value) {
        for (Object o : db.getJSONArray(table)) {
            JSONObject x = (JSONObject) o;
            if (String.valueOf(value).equals(x.getString(key))) return x;
        }
        return null;
    }

    private JSONObject dramaJson(JSONObject d) {
        JSONObject o = new JSONObject(true);
        o.putAll(d);
        o.remove("episodes");
        o.remove("review");
        o.put("cover", base + "media/cover/" + d.getIntValue("id") + ".png");
        o.put("episodeNum", d.getJSONArray("episodes").size());
        o.put("categoryName", find("categories", "id", d.getIntValue("categoryId")).getString("name"));
        return o;
    }

    private JSONObject episodeJson(JSONObject d, JSONObject e) {
        JSONObject o = new JSONObject(true);
        o.putAll(e);
        o.put("videoId", d.getIntValue("id"));
        o.put("url", base + "media/" + d.getIntValue("id") + "/" + e.getIntValue("sort") + ".m3u8");
        return o;
    }

    /** 1-based page of list: {list, total, page, pageSize}. */
    private static JSONObject page(List<Object> list, JSONObject p) {
        int page = Math.max(1, p.getIntValue("page"));
        int size = p.getIntValue("pageSize") > 0 ? p.getIntValue("pageSize") : 10;
        int from = Math.min(list.size(), (page - 1) * size);
        JSONObject o = new JSONObject(true);
        o.put("list", new JSONArray(list.subList(from, Math.min(list.size(), from + size))));
        o.put("total", list.size());
        o.put("page", page);
        o.put("pageSize", size);
        return o;
    }

    /** Free episodes (1 .. defaultUnlockEpisode-1) plus those the user (uuid query or header) unlocked. */
    private JSONObject episodeUnlock(JSONObject p, Headers h) {
        JSONObject d = drama(p.getIntValue("videoId"));
        if (d == null) return answer(1, "短剧不存在", null);
        TreeSet<Integer> unlock = new TreeSet<>();
        for (int i = 1; i < d.getIntValue("defaultUnlockEpisode"); i++) unlock.add(i);
        String uuid = p.getString("uuid");
        JSONObject u = userByUuid(uuid != null && !uuid.isEmpty() ? uuid : h.getFirst("uuid"));
        JSONArray mine = u == null ? null : u.getJSONObject("unlocked").getJSONArray(String.valueOf(d.getIntValue("id")));
        if (mine != null) for (Object ep : mine) unlock.add(((Number) ep).intValue());
        JSONObject data = new JSONObject(true);
        data.put("videoId", d.getIntValue("id"));
        data.put("unlock", new JSONArray(new ArrayList<>(unlock)));
        return answer(0, "success", data);
    }

    // ---- promotion / orders ----

    private JSONArray products(JSONObject template) {
        JSONArray list = new JSONArray();
        for (Object id : template.getJSONArray("products")) list.add(find("products", "id", id));
        return list;
    }

    /** Creates an unpaid order for the product and answers what the WeChat / Alipay SDK is handed. */
    private JSONObject pay(boolean wx, JSONObject p, Headers h) throws Exception {
        JSONObject product = find("products", "id", p.getString("pay_id"));
        if (product == null) return answer(1, "商品不存在", null);
        if (wx && product.getIntValue("isCycle") == 1) return answer(1, "该商品仅支持支付宝支付", null);
        String uuid = h.getFirst("uuid");
        String auth = h.getFirst("Authorization");
        JSONObject opt = p.getJSONObject("page_opt") != null ? p.getJSONObject("page_opt") : new JSONObject();
        long now = System.currentTimeMillis() / 1000;
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", orderSeq.incrementAndGet());
        JSONObject order = new JSONObject(true);
        order.put("orderNo", orderNo);
        order.put("appid", h.getFirst("Appid"));
        order.put("user", uuid != null && !uuid.isEmpty() ? uuid : "device:" + (auth == null ? "" : auth.replaceFirst("^Bearer ", "")));
        order.put("productId", product.getIntValue("id"));
        order.put("amount", product.getString("amount"));
        order.put("payType", wx ? "wx" : "alipay");
        order.put("videoId", opt.getIntValue("video_id"));
        order.put("episodeId", opt.getIntValue("episode_id"));
        order.put("status", "unpaid");
        order.put("createTime", now);
        orders.put(orderNo, order);

        JSONObject cfg = db.getJSONObject("pay");
        JSONObject data = new JSONObject(true);
        if (wx) {
            TreeMap<String, String> req = new TreeMap<>();
            req.put("appid", cfg.getString("wxAppId"));
            req.put("partnerid", cfg.getString("wxMchId"));
            // This prepayid is built locally from the order number and its MD5. A real prepay id
            // is issued by WeChat Pay's unified-order API, so the WeChat SDK would reject this
            // one, even though the sign below is computed as WeChat's MD5 scheme prescribes.
            req.put("prepayid", "wx" + orderNo.substring(0, 14) + md5(orderNo).substring(0, 18));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", md5(orderNo + random.nextLong()));
            req.put("timestamp", String.valueOf(now));
            req.put("sign", md5(join(req, false) + "&key=" + cfg.getString("wxApiKey")).toUpperCase());
            data.putAll(req);
        } else {
            JSONObject biz = new JSONObject(true);
            biz.put("out_trade_no", orderNo);
            biz.put("total_amount", product.getString("amount"));
            biz.put("subject", product.getString("title"));
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            TreeMap<String, String> req = new TreeMap<>();
            req.put("app_id", cfg.getString("aliAppId"));
            req.put("biz_content", biz.toJSONString());
            req.put("charset", "utf-8");
            req.put("format", "json");
            req.put("method", "alipay.trade.app.pay");
            req.put("sign_type", "RSA2");
            req.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000)));
            req.put("version", "1.0");
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(aliKey.getPrivate());
            s.update(join(req, false).getBytes(UTF_8));
            // The unsigned string sorts its keys and leaves values raw. The string handed over
            // URL-encodes every value and appends the URL-encoded Base64 signature. For example,
            // the charset field appears as charset=utf-8 in both, while biz_content stays raw JSON
            // in the signed string but is percent-encoded in payInfo.
            data.put("payInfo", join(req, true) + "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(s.sign()), UTF_8));
        }
        data.put("orderNo", orderNo);
        return answer(0, "success", data);
    }

    private static String join(TreeMap<String, String> m, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet())
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(encode ? URLEncoder.encode(e.getValue(), UTF_8) : e.getValue());
        return sb.toString();
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- media: cover/<videoId>.png (a solid colour per drama), <videoId>/<sort>.m3u8 (an HLS playlist of
    // one segment <sort>.aac: 5 s of silent AAC in ADTS frames, the player plays HLS only) ----

    private byte[] media(String path) throws IOException {
        String[] part = path.replaceAll("\\.(png|m3u8|aac)$", "").split("/");
        if (part.length != 2 || !part[1].matches("\\d+")) return null;
        if (part[0].equals("cover")) {
            int id = Integer.parseInt(part[1]);
            if (drama(id) == null) return null;
            BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[90 * 120];
            java.util.Arrays.fill(px, java.awt.Color.HSBtoRGB(id * 0.21f % 1, 0.55f, 0.85f));
            img.setRGB(0, 0, 90, 120, px, 0, 90);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        }
        JSONObject d = part[0].matches("\\d+") ? drama(Integer.parseInt(part[0])) : null;
        if (d == null || Integer.parseInt(part[1]) < 1 || Integer.parseInt(part[1]) > d.getJSONArray("episodes").size()) return null;
        if (path.endsWith(".m3u8")) {
            return ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:5.0,\n"
                    + part[1] + ".aac\n#EXT-X-ENDLIST\n").getBytes(UTF_8);
        }
        // ADTS header (AAC LC, 44.1 kHz, mono, 11-byte frame) + a silent single-channel element
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0, 0, 0, 0x07};
        ByteBuffer b = ByteBuffer.allocate(frame.length * (44100 * 5 / 1024));
        while (b.remaining() >= frame.length) b.put(frame);
        return b.array();
    }
}
