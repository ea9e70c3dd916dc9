/*
 * Stand-in for the app's backend server. The real service (the ".go" paths of net/ApiService,
 * net/JzNetApi and util/ApiUrls) is not available, so this small HTTP server on loopback does
 * their work for tests and for the start command: it registers and logs in users (phone +
 * password, SMS codes it keeps and checks without sending any SMS, image captchas, third-party
 * logins, access tokens), stores and returns the synced data (/sync/syncdata.go), images, shared
 * books (add_shareBook, secret keys, join_book, remove_member), sign-in and gold beans, topics,
 * activities and themes (skin files) added through its Java API, and answers the config calls
 * (banners, start-up, about us, messages, ad slots, card articles, themes) with the content it has
 * (banners, announcements, ads and card articles also come from its Java API): empty lists are real answers.
 * Patch checks answer the hot patch published through publishPatch for the asking app version, else none.
 * Payment stays unpaid. It only listens on 127.0.0.1 and calls no other host.
 *
 * Start: java -cp ... com.lormevio.backend.BackendServer [port]   (then point the app's
 * SP_DOMAIN_CONFIG preference at http://127.0.0.1:port).  Tests: new BackendServer(0).start(),
 * getUrl(), stop().
 */
package com.lormevio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer {

    static final int OK = 1;
    static final int FAIL = 0;
    private static final long SMS_VALID_MS = 10 * 60 * 1000L;
    private static final long SMS_RESEND_MS = 60 * 1000L;
    private static final int SMS_FREE_PER_HOUR = 3;
    private static final long SECRET_KEY_VALID_MS = 12 * 60 * 60 * 1000L;
    private static final int JOIN_FAILS_LIMIT = 5;
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    // ---- state ----

    /** A registered account. */
    public static final class Account {
        public final String userId;
        public String mobile;
        String password;
        public String nickName;
        public String icon;
        public String gender;
        final String appId = "com.geren.jz";
        String accessToken;
        final Map<String, String> thirdIds = new HashMap<>();
        final List<JsonObject> beanRecords = new ArrayList<>();
        int beans;
        int signInCount;
        String lastSignIn;
        int sex;
        int birthYear;
        String province;
        String city;

        Account(String userId) {
            this.userId = userId;
        }
    }

    private static final class SmsCode {
        final String code;
        final String type;
        final long time;

        SmsCode(String code, String type, long time) {
            this.code = code;
            this.type = type;
            this.time = time;
        }
    }

    private static final class ShareBook {
        final String booksId;
        final String creator;
        String name;
        String color;
        String parentType;
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        String secretKey;
        long secretKeyExpiry;

        ShareBook(String booksId, String creator) {
            this.booksId = booksId;
            this.creator = creator;
        }
    }

    private static final class Topic {
        final String id;
        final String title;
        final String content;
        final String imageUrl;
        final Set<String> likes = new HashSet<>();
        final Set<String> attentions = new HashSet<>();
        final List<JsonObject> posts = new ArrayList<>();
        int shares;

        Topic(String id, String title, String content, String imageUrl) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.imageUrl = imageUrl;
        }
    }

    private static final class Activity {
        final String id;
        final String title;
        final String url;
        final String imageUrl;
        final Set<String> participants = new LinkedHashSet2();

        Activity(String id, String title, String url, String imageUrl) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.imageUrl = imageUrl;
        }
    }

    private static final class LinkedHashSet2 extends java.util.LinkedHashSet<String> {
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, List<Long>> smsSends = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, ShareBook> shareBooks = new LinkedHashMap<>();
    private final Map<String, List<Long>> joinFails = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Activity> activities = new LinkedHashMap<>();
    private final Map<String, JsonObject> analyseUploads = new LinkedHashMap<>();
    private JsonObject booksBanner;
    private final JsonArray pinnedBanners = new JsonArray();
    private final List<JsonObject> announcements = new ArrayList<>();
    private final Map<String, JsonArray> adSlots = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> cardStrategies = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final JsonArray themes = new JsonArray();
    private final List<byte[]> appLogs = new ArrayList<>();
    private final SyncStore sync = new SyncStore();
    private JsonObject release;
    private JsonObject patch;
    private String startImagePath;
    private int startImageVer;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = new BackendServer(port).start();
        System.out.println("Backend stand-in listening on " + s.getUrl());
    }

    public synchronized BackendServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            server.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The domain to store in the app's SP_DOMAIN_CONFIG preference. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- Java API for tests and the start command ----

    /** The last SMS code "sent" to the phone, or null. */
    public synchronized String getLastSmsCode(String mobile) {
        SmsCode c = smsCodes.get(mobile);
        return c == null ? null : c.code;
    }

    /** The text of the last image captcha shown for the phone, or null. */
    public synchronized String getLastCaptcha(String mobile) {
        return captchas.get(mobile);
    }

    public synchronized Account getAccountByMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account getAccount(String userId) {
        return accounts.get(userId);
    }

    /** Registers a phone account directly (for test set-up); returns its user id. */
    public synchronized String registerAccount(String mobile, String password) {
        Account a = getAccountByMobile(mobile);
        if (a == null) {
            a = newAccount(null);
            a.mobile = mobile;
        }
        a.password = password;
        return a.userId;
    }

    /** Synced rows of one table that the user owns, as JSON text. */
    public List<String> getSyncedRows(String table, String userId) {
        List<String> list = new ArrayList<>();
        for (JsonObject o : sync.rowsOf(table, userId)) {
            list.add(o.toString());
        }
        return list;
    }

    public synchronized byte[] getImage(String path) {
        return images.get(path);
    }

    /** Mails the export would have sent: "email|user|begin|end|count". */
    public synchronized List<String> getOutbox() {
        return new ArrayList<>(outbox);
    }

    /** Feedback received: "userId|contact|content". */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * For tests only: the payer completes the newest tip order (status "1"); returns its trade number,
     * or null when there is none. Nothing in the server itself ever marks an order paid.
     */
    public synchronized String payLatestOrder() {
        String last = null;
        for (String tradeNo : orders.keySet()) {
            last = tradeNo;
        }
        if (last != null) {
            orders.get(last).addProperty("status", "1");
        }
        return last;
    }

    /**
     * Publishes a new app version: about_us then announces it (updateType "1" = forced) and its APK
     * is served at the returned path.
     */
    public synchronized String publishRelease(String version, String updateType, String content, byte[] apk) {
        String path = "/apk/jz-" + version + ".apk";
        images.put(path, apk);
        release = obj("anum", version, "type", updateType, "content", content, "url", getUrl() + path);
        return path;
    }

    /**
     * Publishes a hot patch for the given app version: both patch checks then answer it to that
     * version (its url) and the file is served at the returned path.
     */
    public synchronized String publishPatch(String appVersion, byte[] file) {
        String path = "/patch/patch-" + appVersion + ".apk";
        images.put(path, file);
        patch = obj("appVersion", appVersion, "patchId", "patch-" + appVersion, "url", getUrl() + path);
        return path;
    }

    /** Sets a new start-screen picture, served as start_up's background with a start version above any before. */
    public synchronized String setStartImage(byte[] image) {
        startImageVer = Math.max(startImageVer, 1000) + 1;
        startImagePath = "/image/start/bg" + startImageVer + ".png";
        images.put(startImagePath, image);
        return startImagePath;
    }

    public synchronized String addTopic(String title, String content, String imageUrl) {
        String id = String.valueOf(topics.size() + 1);
        topics.put(id, new Topic(id, title, content, imageUrl));
        return id;
    }

    public synchronized String addActivity(String title, String url, String imageUrl) {
        String id = String.valueOf(activities.size() + 1);
        activities.put(id, new Activity(id, title, url, imageUrl));
        return id;
    }

    /** The drawer's books banner: its image (a path this server serves, or a full URL) and the page it opens. */
    public synchronized void setBooksBanner(String image, String url) {
        booksBanner = obj("image", image, "url", url, "hide", "1");
    }

    /** A pinned article (the 更多 tab's top rows): its title and the link it opens (jz:// or web). */
    public synchronized void addPinnedBanner(String title, String toUrl) {
        pinnedBanners.add(obj("title", title, "tourl", toUrl, "hide", "1"));
    }

    /** Publishes an announcement (newest first in the answers); returns its aid. */
    public synchronized int addAnnouncement(String title, String content, String url) {
        int aid = announcements.size() + 1;
        announcements.add(0, obj("aid", aid, "announcementTitle", title, "announcementContent", content,
                "announcementUrl", url, "announcementType", 1,
                "announcementDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        return aid;
    }

    /** Adds one ad to the slot adPos, in the group of its style (type: banner, link, notice...). */
    public synchronized void addAd(String adPos, String type, Map<String, Object> ad) {
        JsonArray groups = adSlots.computeIfAbsent(adPos, k -> new JsonArray());
        JsonObject group = null;
        for (JsonElement g : groups) {
            if (type.equals(g.getAsJsonObject().get("type").getAsString())) {
                group = g.getAsJsonObject();
            }
        }
        if (group == null) {
            group = obj("type", type, "showCount", -1, "order", groups.size(), "ads", new JsonArray());
            groups.add(group);
        }
        group.getAsJsonArray("ads").add(gson.toJsonTree(ad));
    }

    /** The users who like the topic. */
    public synchronized Set<String> getTopicLikes(String topicId) {
        return new HashSet<>(topics.get(topicId).likes);
    }

    public synchronized int getTopicPostCount(String topicId) {
        return topics.get(topicId).posts.size();
    }

    /** The image paths of the topic's newest post. */
    public synchronized List<String> getLatestPostImages(String topicId) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : topics.get(topicId).posts.get(0).getAsJsonArray("images")) {
            out.add(e.getAsString());
        }
        return out;
    }

    /**
     * Publishes a skin (an APK of resources) in the theme list (/user/themes.go); its file and a
     * one-colour preview of previewColor are served. Returns the skin's download address.
     */
    public synchronized String addTheme(String name, byte[] skinApk, int previewColor) throws IOException {
        int id = themes.size() + 1;
        String base = "/theme/skin" + id;
        BufferedImage image = new BufferedImage(60, 98, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(previewColor));
        g.fillRect(0, 0, 60, 98);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        images.put(base + ".skin", skinApk);
        images.put(base + ".png", png.toByteArray());
        JsonArray imgs = new JsonArray();
        imgs.add(obj("name", name, "imgUrl", getUrl() + base + ".png"));
        themes.add(obj("id", id, "name", name, "size", String.format(Locale.US, "%.2fM", skinApk.length / 1048576.0),
                "desc", name, "ANDROIDHREF", getUrl() + base + ".skin", "imgUrl", getUrl() + base + ".png",
                "thumbUrl", getUrl() + base + ".png", "imgs", imgs));
        return getUrl() + base + ".skin";
    }

    /** Adds a card article to tab (0 新手办卡, 1 提额攻略, 2 用卡技巧, 3 银行活动) of the card strategy screen. */
    public synchronized void addCardStrategy(int tab, String title, String description, String link) {
        cardStrategies.computeIfAbsent(tab, k -> new ArrayList<>())
                .add(obj("title", title, "description", description, "link", link));
    }

    /** Stores an image that GET on path serves (banner and ad art). */
    public synchronized void putImage(String path, byte[] data) {
        images.put(path, data);
    }

    // ---- dispatch ----

    private interface Handler {
        Object handle(HttpExchangeData req) throws Exception;
    }

    private final Map<String, Handler> routes = new HashMap<>();

    {
        // config and content
        routes.put("/chargebook/config/get_banner.go", this::banners);
        routes.put("/chargebook/config/start_up.go", this::startUp);
        routes.put("/chargebook/config/about_us.go", this::aboutUs);
        routes.put("/chargebook/config/get_headlines.go", r -> ok(obj("headlines", new JsonArray())));
        routes.put("/chargebook/config/get_themes.go", r -> ok(obj("themeconfig", new JsonArray())));
        routes.put("/chargebook/account/query_wishType.go", r -> ok(obj("wishTypes", new JsonArray())));
        routes.put("/admin/announcement.go", this::announcements);
        routes.put("/chargebook/config/get_ads.go", this::ads);
        // the discovery pages ({pname, positions}); this server has none to give
        routes.put("/chargebook/config/get_service.go", r -> {
            JsonObject o = response(OK, "查询成功", null);
            o.add("results", new JsonArray());
            return o;
        });
        routes.put("/admin/checkRemind.go", r -> ok(new JsonObject()));
        routes.put("/admin/productProposal.go", this::proposal);
        routes.put("/admin/applog.go", this::appLog);
        routes.put("/user/themes.go", r -> ok(obj("themeconfig", themes.deepCopy(), "version", "1")));
        routes.put("/user/themeCount.go", r -> ok(null));
        // users
        routes.put("/chargebook/user/check_cphoneExist.go", this::checkPhone);
        routes.put("/chargebook/user/send_sms.go", this::sendSms);
        routes.put("/chargebook/user/get_imgYzm.go", this::imageCaptcha);
        routes.put("/chargebook/user/check_sms.go", this::checkSms);
        routes.put("/chargebook/user/mobile_register.go", this::register);
        routes.put("/chargebook/user/forget_pwd.go", this::forgetPassword);
        routes.put("/chargebook/user/binding_cphone.go", this::bindPhone);
        routes.put("/user/login.go", this::login);
        routes.put("/oauth/oauthlogin.go", this::oauthLogin);
        routes.put("/user/changePwd.go", this::changePassword);
        routes.put("/user/uploadIcon.go", this::uploadIcon);
        routes.put("/user/initUserData.go", r -> ok(null));
        routes.put("/user/userSignIn.go", this::signIn);
        routes.put("/user/sendChargeEmail.go", this::exportMail);
        routes.put("/user/bindMergeAccount.go", this::bindMerge);
        routes.put("/user/gold_records.go", this::goldRecords);
        routes.put("/user/crown_tree.go", this::crownTree);
        // sync
        routes.put("/sync/cleardata.go", this::clearData);
        routes.put("/sync/syncimg.go", this::syncImage);
        // shared books
        routes.put("/chargebook/sharebook/add_shareBook.go", this::addShareBook);
        routes.put("/chargebook/sharebook/save_secretKey.go", this::saveSecretKey);
        routes.put("/chargebook/sharebook/query_secretKey.go", this::querySecretKey);
        routes.put("/chargebook/sharebook/get_secretInputState.go", this::secretInputState);
        routes.put("/chargebook/sharebook/join_book.go", this::joinBook);
        routes.put("/chargebook/sharebook/remove_member.go", this::removeMember);
        // payment (always unpaid)
        routes.put("/chargebook/pay/reward.go", this::reward);
        routes.put("/chargebook/pay/query_payResult.go", this::payResult);
        routes.put("/chargebook/pay/pay_record.go", this::payRecords);
        // patches: the one published for the asking app version, else none
        routes.put("/maintenance/maintenanceByAndroid.go", this::maintenancePatch);
        routes.put("/maintenance/checkPatch.go", this::checkPatch);
        // community, activities, analysis, card strategy
        routes.put("/chargebook/topic/topic_list.go", this::topicList);
        routes.put("/chargebook/topic/focus_topics.go", this::focusTopics);
        routes.put("/chargebook/topic/topic_detail.go", this::topicDetail);
        routes.put("/chargebook/topic/topic_posts.go", this::topicPosts);
        routes.put("/chargebook/topic/topic_counts.go", this::topicCounts);
        routes.put("/chargebook/topic/like_topic.go", this::likeTopic);
        routes.put("/chargebook/topic/attention_topic.go", this::attentionTopic);
        routes.put("/chargebook/topic/share_topic.go", this::shareTopic);
        routes.put("/chargebook/topic/publish_comment.go", this::publishComment);
        routes.put("/chargebook/activity/activity_list.go", this::activityList);
        routes.put("/chargebook/activity/participate_state.go", this::participateState);
        routes.put("/chargebook/card/card_strategy.go", this::cardStrategy);
        routes.put("/chargebook/analyse/user_info.go", this::analyseUserInfo);
        routes.put("/chargebook/analyse/upload_data.go", this::analyseUpload);
        routes.put("/chargebook/analyse/analyse_result.go", this::analyseResult);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            HttpExchangeData req = new HttpExchangeData(exchange);
            if ("/sync/syncdata.go".equals(req.path)) {
                syncData(exchange, req);
                return;
            }
            if ("GET".equals(req.method)) {
                byte[] image;
                synchronized (this) {
                    image = images.get(req.path);
                }
                if (image != null) {
                    send(exchange, 200, contentTypeOf(req.path), image);
                    return;
                }
            }
            if ("/chargebook/pay/cashier.go".equals(req.path)) {
                String page = "<html><body>订单 " + req.param("tradeNo") + " 待支付（测试服务不收款）</body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler h = routes.get(req.path);
            if (h == null) {
                sendJson(exchange, 404, response(404, "接口不存在: " + req.path, null));
                return;
            }
            Object result;
            synchronized (this) {
                result = h.handle(req);
            }
            sendJson(exchange, 200, (JsonObject) result);
        } catch (Exception e) {
            sendJson(exchange, 500, response(-1, "服务异常: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String contentTypeOf(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".skin")) return "application/octet-stream";
        return "image/jpeg";
    }

    // ---- JSON helpers ----

    static JsonObject response(int code, String desc, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject ok(JsonElement data) {
        return response(OK, "成功", data);
    }

    static JsonObject fail(String desc) {
        return response(FAIL, desc, null);
    }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) {
                continue;
            }
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    /** Dates for the app's Retrofit Gson: ISO 8601, which Gson parses with any date pattern. */
    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Dates of the sync files: yyyy-MM-dd HH:mm:ss.SSS. */
    private static String syncDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(date);
    }

    private static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /** A sync-format row turned into the Retrofit form: the Date fields (cwritedate, clientadddate) as ISO 8601. */
    private static JsonObject forApi(JsonObject row) {
        JsonObject copy = row.deepCopy();
        for (String field : new String[]{"cwritedate", "clientadddate"}) {
            String t = SyncStore.string(copy, field);
            if (t != null && t.length() >= 19 && t.charAt(10) == ' ') {
                try {
                    String pattern = t.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
                    copy.addProperty(field, isoDate(new SimpleDateFormat(pattern, Locale.CHINA).parse(t)));
                } catch (Exception ignored) {
                }
            }
        }
        return copy;
    }

    private static JsonArray forApi(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) {
            a.add(forApi(r));
        }
        return a;
    }

    private String currentUserId(HttpExchangeData req) {
        return req.paramOrHeader("cuserId", "cuserid", "PARAM_USER_ID");
    }

    // ---- config and content ----

    private Object banners(HttpExchangeData req) {
        JsonObject data = obj("loopBanners", new JsonArray(), "pinnedBanner_new", pinnedBanners.deepCopy());
        if (booksBanner != null) {
            data.add("booksBanner", booksBanner.deepCopy());
        }
        return ok(data);
    }

    /** The ad groups of the slot adPos; a slot with no ads answers an empty list. */
    private Object ads(HttpExchangeData req) {
        String adPos = req.param("adPos");
        JsonArray groups = adPos == null ? null : adSlots.get(adPos);
        return ok(groups == null ? new JsonArray() : groups.deepCopy());
    }

    private Object startUp(HttpExchangeData req) {
        int clientVer = req.intParam("startVer", 0);
        if (startImagePath != null && clientVer < startImageVer) {
            // a start picture newer than the client's: type 0, a plain background image
            return ok(obj("startupParameter", obj("open", 1, "type", 0, "homeheaderbg", startImagePath,
                    "startVer", startImageVer)));
        }
        // no splash content: open 0 keeps the app's default start screen
        JsonObject parameter = obj("open", 0, "type", 0, "startVer", Math.max(1, clientVer));
        return ok(obj("startupParameter", parameter));
    }

    private JsonObject patchFor(HttpExchangeData req) {
        if (patch == null || !patch.get("appVersion").getAsString().equals(req.param("appVersion"))) {
            return null;
        }
        return obj("patchId", patch.get("patchId").getAsString(), "url", patch.get("url").getAsString());
    }

    /** The older patch check reads the patch under "result". */
    private Object maintenancePatch(HttpExchangeData req) {
        JsonObject p = patchFor(req);
        if (p == null) {
            return fail("没有可用的补丁");
        }
        JsonObject o = response(OK, "成功", null);
        o.add("result", p);
        return o;
    }

    private Object checkPatch(HttpExchangeData req) {
        JsonObject p = patchFor(req);
        return p == null ? fail("没有可用的补丁") : ok(p);
    }

    private Object aboutUs(HttpExchangeData req) {
        JsonObject app = release != null ? release
                : obj("anum", "2.8.2", "type", "0", "content", "当前已是最新版本", "url", "");
        return ok(obj("app", app, "qq_group", "", "wechat_group", "", "wechat_gzh", "", "telephone", "",
                "mqgid", "", "group_key_android", ""));
    }

    private Object announcements(HttpExchangeData req) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        o.addProperty("desc", "成功");
        // 10 a page, newest first; new_announcement counts those after the aid the app last saw
        int pn = Math.max(1, req.intParam("pn", 1));
        int seen = req.intParam("aid", 0);
        JsonArray page = new JsonArray();
        int fresh = 0;
        for (int i = 0; i < announcements.size(); i++) {
            JsonObject a = announcements.get(i);
            if (a.get("aid").getAsInt() > seen) {
                fresh++;
            }
            if (i >= (pn - 1) * 10 && i < pn * 10) {
                page.add(a.deepCopy());
            }
        }
        o.add("results", obj("announcements", page, "new_announcement", fresh));
        o.addProperty("pn", pn);
        o.addProperty("tp", (announcements.size() + 9) / 10);
        o.addProperty("tr", announcements.size());
        return o;
    }

    private Object proposal(HttpExchangeData req) {
        String content = req.param("ccontent");
        if (content == null || content.trim().isEmpty()) {
            return fail("请填写反馈内容");
        }
        feedback.add(req.param("cuserid") + "|" + req.param("ccontact") + "|" + content);
        return response(OK, "感谢您的反馈", null);
    }

    private Object appLog(HttpExchangeData req) {
        List<HttpExchangeData.FilePart> files = req.filesList();
        if (files.isEmpty()) {
            return fail("缺少日志文件");
        }
        appLogs.add(files.get(0).data);
        return ok(null);
    }

    // ---- users ----

    private Account newAccount(String wantedId) {
        String id = wantedId;
        if (id == null || id.isEmpty() || accounts.containsKey(id)) {
            id = UUID.randomUUID().toString();
        }
        Account a = new Account(id);
        a.accessToken = UUID.randomUUID().toString().replace("-", "");
        accounts.put(id, a);
        return a;
    }

    private JsonObject loginData(Account a) {
        JsonObject user = obj("cuserid", a.userId, "cusername", a.nickName, "cmobileno", a.mobile,
                "cicon", a.icon, "crealname", a.nickName, "istate", 1, "operatortype", 0,
                "cwritedate", isoDate(new Date()));
        JsonObject data = obj("appId", a.appId, "accessToken", a.accessToken, "user", user);
        for (String list : new String[]{"fundInfo", "userBill", "bookType", "bk_member", "billType",
                "bookBills", "bookBillArray", "userBillType"}) {
            data.add(list, new JsonArray());
        }
        return data;
    }

    private Object checkPhone(HttpExchangeData req) {
        String mobile = req.param("cmobileNo", "mobileNo", "cmobileno");
        if (mobile == null || !PHONE.matcher(mobile).matches()) {
            return response(2, "请输入正确的手机号", null);
        }
        return getAccountByMobile(mobile) != null ? response(1, "手机号已注册", null) : response(0, "手机号未注册", null);
    }

    private Object sendSms(HttpExchangeData req) throws IOException {
        String mobile = req.param("cmobileNo", "mobileNo", "cmobileno");
        if (mobile == null || !PHONE.matcher(mobile).matches()) {
            return fail("请输入正确的手机号");
        }
        long now = System.currentTimeMillis();
        SmsCode last = smsCodes.get(mobile);
        if (last != null && now - last.time < SMS_RESEND_MS) {
            return response(4, "验证码已发送，请稍后再试", null);
        }
        List<Long> sends = smsSends.get(mobile);
        if (sends == null) {
            sends = new ArrayList<>();
            smsSends.put(mobile, sends);
        }
        for (java.util.Iterator<Long> it = sends.iterator(); it.hasNext(); ) {
            if (now - it.next() > 60 * 60 * 1000L) {
                it.remove();
            }
        }
        if (sends.size() >= SMS_FREE_PER_HOUR) {
            String img = req.param("imgYzm");
            String expected = captchas.get(mobile);
            if (img == null || expected == null || !expected.equalsIgnoreCase(img.trim())) {
                return response(2, img == null ? "请输入图形验证码" : "图形验证码错误", obj("image", newCaptcha(mobile)));
            }
            captchas.remove(mobile);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new SmsCode(code, req.param("yzmType"), now));
        sends.add(now);
        System.out.println("[backend stand-in] SMS code for " + mobile + ": " + code);
        return response(OK, "验证码发送成功", null);
    }

    private Object imageCaptcha(HttpExchangeData req) throws IOException {
        String mobile = req.param("cmobileNo", "mobileNo", "cmobileno");
        if (mobile == null || !PHONE.matcher(mobile).matches()) {
            return fail("请输入正确的手机号");
        }
        return ok(obj("image", newCaptcha(mobile)));
    }

    /** Draws a 4-character captcha, keeps its text and returns the PNG as Base64. */
    private String newCaptcha(String mobile) throws IOException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        captchas.put(mobile, text.toString());
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 28 + random.nextInt(8) - 4);
        }
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(255), random.nextInt(255), random.nextInt(255)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private boolean smsCodeValid(String mobile, String code) {
        SmsCode c = mobile == null ? null : smsCodes.get(mobile);
        return c != null && code != null && c.code.equals(code.trim())
                && System.currentTimeMillis() - c.time <= SMS_VALID_MS;
    }

    private Object checkSms(HttpExchangeData req) {
        String mobile = req.param("cmobileNo", "mobileNo", "cmobileno");
        if (!smsCodeValid(mobile, req.param("yzm"))) {
            return fail("验证码错误或已过期");
        }
        return response(OK, "验证成功", null);
    }

    private Object register(HttpExchangeData req) {
        String mobile = req.param("cmobileno", "cmobileNo", "mobileNo");
        String pwd = req.param("pwd");
        if (mobile == null || !PHONE.matcher(mobile).matches()) {
            return fail("请输入正确的手机号");
        }
        if (getAccountByMobile(mobile) != null) {
            return fail("该手机号已注册");
        }
        if (!smsCodeValid(mobile, req.param("yzm"))) {
            return fail("验证码错误或已过期");
        }
        if (pwd == null || pwd.length() < 6) {
            return fail("密码至少6位");
        }
        smsCodes.remove(mobile);
        // the local (guest) user keeps its id when it registers
        Account a = newAccount(currentUserId(req));
        a.mobile = mobile;
        a.password = pwd;
        return response(OK, "注册成功", obj("appId", a.appId, "accessToken", a.accessToken));
    }

    private Object login(HttpExchangeData req) {
        String mobile = req.param("mobileNo", "cmobileNo", "cmobileno");
        String pwd = req.param("pwd");
        Account a = mobile == null ? null : getAccountByMobile(mobile);
        if (a == null) {
            return fail("该手机号未注册");
        }
        if (a.password == null || !a.password.equals(pwd)) {
            return fail("账号或密码错误");
        }
        a.accessToken = UUID.randomUUID().toString().replace("-", "");
        return response(OK, "登录成功", loginData(a));
    }

    private Object oauthLogin(HttpExchangeData req) {
        String token = req.param("auth_token");
        String type = req.param("type");
        if (token == null || type == null) {
            return fail("授权信息不完整");
        }
        String identity = type + ":" + token;
        Account found = null;
        for (Account a : accounts.values()) {
            if (identity.equals(a.thirdIds.get(type))) {
                found = a;
            }
        }
        if (found == null) {
            found = newAccount(currentUserId(req));
            found.thirdIds.put(type, identity);
            found.nickName = req.param("crealname");
            found.icon = req.param("cicon");
            found.gender = req.param("cgender");
            if (found.nickName == null) {
                found.nickName = type + "用户";
            }
        }
        found.accessToken = UUID.randomUUID().toString().replace("-", "");
        return response(OK, "登录成功", loginData(found));
    }

    private Object forgetPassword(HttpExchangeData req) {
        String mobile = req.param("cmobileNo", "mobileNo", "cmobileno");
        String pwd = req.param("newPwd", "pwd");
        Account a = mobile == null ? null : getAccountByMobile(mobile);
        if (a == null) {
            return fail("该手机号未注册");
        }
        if (!smsCodeValid(mobile, req.param("yzm"))) {
            return fail("验证码错误或已过期");
        }
        if (pwd == null || pwd.length() < 6) {
            return fail("密码至少6位");
        }
        smsCodes.remove(mobile);
        a.password = pwd;
        a.accessToken = UUID.randomUUID().toString().replace("-", "");
        return response(OK, "密码重置成功", null);
    }

    private Object bindPhone(HttpExchangeData req) {
        String userId = currentUserId(req);
        String mobile = req.param("cmobileNo", "mobileNo");
        String pwd = req.param("cpwd", "pwd");
        if (mobile == null || !PHONE.matcher(mobile).matches()) {
            return fail("请输入正确的手机号");
        }
        Account owner = getAccountByMobile(mobile);
        if (owner != null && !owner.userId.equals(userId)) {
            return fail("该手机号已被其他账户绑定");
        }
        if (!smsCodeValid(mobile, req.param("yzm"))) {
            return fail("验证码错误或已过期");
        }
        Account a = accounts.get(userId);
        if (a == null) {
            a = newAccount(userId);
        }
        smsCodes.remove(mobile);
        a.mobile = mobile;
        if (pwd != null && !pwd.isEmpty()) {
            a.password = pwd;
        }
        return response(OK, "绑定成功", null);
    }

    private Object changePassword(HttpExchangeData req) {
        Account a = accounts.get(currentUserId(req));
        if (a == null) {
            return fail("token已注销");
        }
        String oldPwd = req.param("oldValue");
        String newPwd = req.param("newValue");
        if (a.password == null || !a.password.equals(oldPwd)) {
            return fail("原密码错误");
        }
        if (newPwd == null || newPwd.length() < 6) {
            return fail("密码至少6位");
        }
        a.password = newPwd;
        return response(OK, "密码修改成功", null);
    }

    private Object uploadIcon(HttpExchangeData req) {
        String userId = req.paramOrHeader("cuserid", "cuserId");
        List<HttpExchangeData.FilePart> files = req.filesList();
        if (userId == null || files.isEmpty()) {
            return fail("上传失败");
        }
        String path = "/image/icon/" + userId + "_" + System.currentTimeMillis() + ".jpg";
        images.put(path, files.get(0).data);
        Account a = accounts.get(userId);
        if (a != null) {
            a.icon = path;
        }
        return ok(obj("icon", path));
    }

    private Object signIn(HttpExchangeData req) {
        String userId = currentUserId(req);
        String today = req.param("today");
        if (userId == null || today == null) {
            return fail("参数错误");
        }
        Account a = accounts.get(userId);
        if (a == null) {
            a = newAccount(userId);
        }
        int code = OK;
        if (today.equals(a.lastSignIn)) {
            code = 2;
        } else {
            a.lastSignIn = today;
            a.signInCount++;
            addBeans(a, 1, 5, "每日签到");
        }
        JsonObject tree = obj("cuserid", a.userId, "isignin", a.signInCount, "isignindate", today,
                "userTreeImg", "", "wateringImg", "");
        return response(code, code == OK ? "签到成功" : "今天已签到", obj("userTree", tree));
    }

    private void addBeans(Account a, int type, int amount, String description) {
        a.beans += type >= 100 ? -amount : amount;
        a.beanRecords.add(0, obj("type", type, "amount", String.valueOf(amount), "description", description,
                "time", dateTime(new Date()), "totalBeans", a.beans));
    }

    private Object goldRecords(HttpExchangeData req) {
        Account a = accounts.get(currentUserId(req));
        JsonArray records = new JsonArray();
        if (a != null) {
            for (JsonObject r : a.beanRecords) {
                records.add(r);
            }
        }
        return ok(obj("page", 1, "records", records));
    }

    /** A crown grows for every 7 sign-ins; the records are those sign-ins, newest first. */
    private Object crownTree(HttpExchangeData req) {
        Account a = accounts.get(currentUserId(req));
        JsonArray records = new JsonArray();
        if (a != null) {
            int signIns = 0;
            List<JsonObject> oldestFirst = new ArrayList<>(a.beanRecords);
            Collections.reverse(oldestFirst);
            List<JsonObject> crowns = new ArrayList<>();
            for (JsonObject r : oldestFirst) {
                if (r.get("type").getAsInt() == 1 && ++signIns % 7 == 0) {
                    crowns.add(0, obj("type", 2, "amount", "1", "description", "皇冠",
                            "time", r.get("time").getAsString(), "totalBeans", r.get("totalBeans").getAsInt()));
                }
            }
            for (JsonObject c : crowns) {
                records.add(c);
            }
        }
        return ok(obj("page", 1, "records", records));
    }

    private Object exportMail(HttpExchangeData req) {
        String userId = currentUserId(req);
        String email = req.param("email");
        String begin = req.param("beginDate");
        String end = req.param("endDate");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail("邮箱格式不正确");
        }
        if (begin == null || end == null || begin.compareTo(end) > 0) {
            return fail("日期范围不正确");
        }
        int count = 0;
        for (JsonObject c : sync.rowsOf("bk_user_charge", userId)) {
            String date = SyncStore.string(c, "cbilldate");
            String op = SyncStore.string(c, "operatortype");
            if (date != null && !"2".equals(op) && date.substring(0, Math.min(10, date.length())).compareTo(begin) >= 0
                    && date.substring(0, Math.min(10, date.length())).compareTo(end) <= 0) {
                count++;
            }
        }
        outbox.add(email + "|" + userId + "|" + begin + "|" + end + "|" + count);
        return response(OK, "数据已导出到邮箱", null);
    }

    private Object bindMerge(HttpExchangeData req) {
        String userId = currentUserId(req);
        String type = req.param("type");
        String step = req.param("step");
        Account me = accounts.get(userId);
        if (me == null) {
            return fail("当前账户未登录");
        }
        Account other = null;
        if ("mobile".equals(type)) {
            String mobile = req.param("name");
            other = mobile == null ? null : getAccountByMobile(mobile);
            if (other == null || other == me) {
                return fail("要绑定的手机号未注册");
            }
            other.mobile = null;
            me.mobile = mobile;
            if (me.password == null) {
                me.password = other.password;
            }
        } else {
            String identity = type + ":" + req.param("uid");
            for (Account a : accounts.values()) {
                if (identity.equals(a.thirdIds.get(type))) {
                    other = a;
                }
            }
            if (other != null) {
                other.thirdIds.remove(type);
            }
            me.thirdIds.put(type, identity);
        }
        JsonArray books = new JsonArray();
        if (other != null && other != me) {
            // the other account's shared-book memberships move to this account
            for (ShareBook b : shareBooks.values()) {
                JsonObject m = b.members.remove(other.userId);
                if (m != null && !b.members.containsKey(me.userId)) {
                    addMember(b, me.userId);
                    books.add(forApi(bookRow(b)));
                }
            }
            // step 1 binds without merging: the other account's data is cleared;
            // step 2 comes after the app merged it locally, which syncs it again as this user's
            sync.clear(other.userId);
        }
        return response(OK, "2".equals(step) ? "合并绑定成功" : "绑定成功", obj("shareBooks", books));
    }

    // ---- sync ----

    private void syncData(HttpExchange exchange, HttpExchangeData req) throws IOException {
        String userId = req.header("cuserid");
        String md5 = req.header("md5Code");
        long since;
        try {
            since = Long.parseLong(req.header("iversion"));
        } catch (Exception e) {
            since = 0;
        }
        List<HttpExchangeData.FilePart> files = req.filesList();
        if (userId == null || userId.isEmpty() || files.isEmpty()) {
            sendJson(exchange, 200, fail("同步参数错误"));
            return;
        }
        byte[] zip = files.get(0).data;
        if (md5 != null && md5.matches("[0-9a-fA-F]{32}") && !md5.equalsIgnoreCase(md5Hex(zip))) {
            sendJson(exchange, 200, fail("同步文件校验失败"));
            return;
        }
        JsonObject upload;
        try {
            upload = readZippedJson(zip);
        } catch (Exception e) {
            sendJson(exchange, 200, fail("同步文件格式异常"));
            return;
        }
        JsonObject answer;
        synchronized (this) {
            if (!accounts.containsKey(userId)) {
                newAccount(userId);
            }
            sync.upload(userId, upload);
            answer = sync.changesSince(userId, since, shareBookIdsOf(userId));
            answer.addProperty("code", OK);
            answer.addProperty("desc", "同步成功");
            answer.addProperty("syncversion", String.valueOf(sync.currentVersion()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        zos.putNextEntry(new ZipEntry("sync_server.json"));
        zos.write(gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();
        send(exchange, 200, "application/zip", out.toByteArray());
    }

    private static JsonObject readZippedJson(byte[] zip) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.isDirectory() && entry.getName().endsWith(".json")) {
                String text = new String(HttpExchangeData.readAll(in), StandardCharsets.UTF_8);
                return JsonParser.parseString(text).getAsJsonObject();
            }
        }
        throw new IOException("no json in sync file");
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Set<String> shareBookIdsOf(String userId) {
        Set<String> ids = new HashSet<>();
        for (ShareBook b : shareBooks.values()) {
            JsonObject m = b.members.get(userId);
            if (m != null && m.get("istate").getAsInt() == 0) {
                ids.add(b.booksId);
            }
        }
        return ids;
    }

    private Object clearData(HttpExchangeData req) {
        String userId = currentUserId(req);
        if (userId == null) {
            return fail("参数错误");
        }
        int count = sync.clear(userId);
        return response(OK, "已清除" + count + "条数据", null);
    }

    private Object syncImage(HttpExchangeData req) {
        List<HttpExchangeData.FilePart> files = req.filesList();
        if (files.isEmpty()) {
            return fail("缺少图片");
        }
        String imageName = req.header("imageName");
        String thumbName = req.header("thumbName");
        for (HttpExchangeData.FilePart f : files) {
            String name = "thumbName".equals(f.name) && thumbName != null ? thumbName
                    : "imageName".equals(f.name) && imageName != null ? imageName : f.fileName;
            images.put("/image/sync/" + name, f.data);
        }
        return ok(null);
    }

    // ---- shared books ----

    private JsonObject bookRow(ShareBook b) {
        return obj("cbooksid", b.booksId, "cbooksname", b.name, "cbookscolor", b.color, "ccreator", b.creator,
                "cadmin", b.creator, "iparenttype", b.parentType, "iorder", 0, "iversion", sync.currentVersion(),
                "operatortype", 0, "cwritedate", syncDate(new Date()));
    }

    private JsonObject addMember(ShareBook b, String userId) {
        Account a = accounts.get(userId);
        String[] colors = {"#fc7a60", "#5ea4f4", "#47c6a1", "#f5a623", "#9b7cf5"};
        JsonObject m = obj("cmemberid", userId, "cbooksid", b.booksId, "cjoindate", dateTime(new Date()),
                "istate", 0, "cicon", a == null ? null : a.icon, "ccolor", colors[b.members.size() % colors.length],
                "iversion", sync.currentVersion(), "operatortype", 0, "cwritedate", syncDate(new Date()));
        b.members.put(userId, m);
        sync.putServerRow("bk_share_books_member", b.creator, m);
        return m;
    }

    private JsonObject friendMark(ShareBook b, String userId, String friendId) {
        Account friend = accounts.get(friendId);
        String mark = friend == null ? null : friend.nickName != null ? friend.nickName : friend.mobile;
        JsonObject o = obj("cuserid", userId, "cbooksid", b.booksId, "cfriendid", friendId,
                "cmark", mark == null ? "" : mark, "iversion", sync.currentVersion(), "operatortype", 0,
                "cwritedate", syncDate(new Date()));
        sync.putServerRow("bk_share_books_friends_mark", userId, o);
        return o;
    }

    private Object addShareBook(HttpExchangeData req) {
        String userId = currentUserId(req);
        String name = req.param("cbookName");
        if (userId == null || name == null || name.trim().isEmpty()) {
            return fail("账本名称不能为空");
        }
        ShareBook b = new ShareBook(UUID.randomUUID().toString(), userId);
        b.name = name;
        b.color = req.param("cbookColor");
        b.parentType = req.param("iparentType");
        shareBooks.put(b.booksId, b);
        JsonObject book = bookRow(b);
        sync.putServerRow("bk_share_books", userId, book);
        JsonObject member = addMember(b, userId);
        JsonObject mark = friendMark(b, userId, userId);
        JsonArray members = new JsonArray();
        members.add(forApi(member));
        JsonArray marks = new JsonArray();
        marks.add(forApi(mark));
        return response(OK, "创建成功", obj("shareBook", forApi(book), "shareMembers", members, "shareFriendsMarks", marks));
    }

    private ShareBook memberBook(String userId, String booksId) {
        ShareBook b = booksId == null ? null : shareBooks.get(booksId);
        if (b == null || userId == null) {
            return null;
        }
        JsonObject m = b.members.get(userId);
        return m != null && m.get("istate").getAsInt() == 0 ? b : null;
    }

    private Object saveSecretKey(HttpExchangeData req) {
        String userId = currentUserId(req);
        ShareBook b = memberBook(userId, req.param("cbooksId"));
        String key = req.param("secretKey");
        if (b == null) {
            return fail("你不是该账本的成员");
        }
        if (key == null || key.trim().length() < 4) {
            return fail("暗号至少4位");
        }
        long now = System.currentTimeMillis();
        for (ShareBook other : shareBooks.values()) {
            if (other != b && key.equals(other.secretKey) && other.secretKeyExpiry > now) {
                return fail("该暗号已被使用，请换一个");
            }
        }
        b.secretKey = key.trim();
        b.secretKeyExpiry = now + SECRET_KEY_VALID_MS;
        return response(OK, "暗号已生效", obj("overTime", dateTime(new Date(b.secretKeyExpiry))));
    }

    private Object querySecretKey(HttpExchangeData req) {
        ShareBook b = memberBook(currentUserId(req), req.param("cbooksId"));
        if (b == null) {
            return fail("你不是该账本的成员");
        }
        if (b.secretKey == null || b.secretKeyExpiry <= System.currentTimeMillis()) {
            return ok(new JsonObject());
        }
        return ok(obj("secretKey", b.secretKey, "overTime", dateTime(new Date(b.secretKeyExpiry))));
    }

    private boolean joinLocked(String userId) {
        List<Long> fails = joinFails.get(userId);
        if (fails == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (java.util.Iterator<Long> it = fails.iterator(); it.hasNext(); ) {
            if (now - it.next() > 60 * 60 * 1000L) {
                it.remove();
            }
        }
        return fails.size() >= JOIN_FAILS_LIMIT;
    }

    private Object secretInputState(HttpExchangeData req) {
        return joinLocked(currentUserId(req)) ? fail("暗号输错次数过多，请1小时后再试") : ok(null);
    }

    private Object joinBook(HttpExchangeData req) {
        String userId = currentUserId(req);
        String key = req.param("secretKey");
        if (userId == null) {
            return fail("参数错误");
        }
        if (joinLocked(userId)) {
            return fail("暗号输错次数过多，请1小时后再试");
        }
        ShareBook book = null;
        long now = System.currentTimeMillis();
        for (ShareBook b : shareBooks.values()) {
            if (key != null && key.trim().equals(b.secretKey) && b.secretKeyExpiry > now) {
                book = b;
            }
        }
        if (book == null) {
            List<Long> fails = joinFails.get(userId);
            if (fails == null) {
                fails = new ArrayList<>();
                joinFails.put(userId, fails);
            }
            fails.add(now);
            return fail("暗号不存在或已过期");
        }
        if (memberBook(userId, book.booksId) != null) {
            return fail("你已经是该账本的成员");
        }
        addMember(book, userId);
        JsonArray marks = new JsonArray();
        for (String memberId : book.members.keySet()) {
            if (!memberId.equals(userId)) {
                marks.add(forApi(friendMark(book, userId, memberId)));
            }
        }
        marks.add(forApi(friendMark(book, userId, userId)));
        // the members already in the book get a mark for the newcomer (synced to them)
        for (Map.Entry<String, JsonObject> e : book.members.entrySet()) {
            if (!e.getKey().equals(userId) && e.getValue().get("istate").getAsInt() == 0) {
                friendMark(book, e.getKey(), userId);
            }
        }
        JsonArray members = new JsonArray();
        for (JsonObject m : book.members.values()) {
            members.add(forApi(m));
        }
        JsonArray charges = forApi(sync.rowsWhere("bk_user_charge", "cbooksid", book.booksId));
        JsonObject bookRow = sync.rowsWhere("bk_share_books", "cbooksid", book.booksId).isEmpty()
                ? bookRow(book) : sync.rowsWhere("bk_share_books", "cbooksid", book.booksId).get(0);
        return response(OK, "加入成功", obj("share_book", forApi(bookRow), "share_member", members,
                "share_charge", charges, "share_friends_mark", marks));
    }

    /** istate 1: the member leaves; 2: the creator removes the member. */
    private Object removeMember(HttpExchangeData req) {
        String userId = currentUserId(req);
        String memberId = req.param("cmemberId");
        String state = req.param("istate");
        ShareBook b = shareBooks.get(req.param("cbooksId"));
        if (b == null || memberId == null || !b.members.containsKey(memberId)) {
            return fail("账本或成员不存在");
        }
        if ("2".equals(state)) {
            if (!b.creator.equals(userId)) {
                return fail("只有创建者可以移除成员");
            }
            if (memberId.equals(b.creator)) {
                return fail("不能移除创建者");
            }
        } else if (userId != null && !memberId.equals(userId)) {
            return fail("只能退出自己加入的账本");
        }
        JsonObject m = b.members.get(memberId).deepCopy();
        m.addProperty("istate", "2".equals(state) ? 2 : 1);
        m.addProperty("cleavedate", dateTime(new Date()));
        m.addProperty("cwritedate", syncDate(new Date()));
        b.members.put(memberId, m);
        sync.putServerRow("bk_share_books_member", b.creator, m);
        JsonArray members = new JsonArray();
        members.add(forApi(m));
        return response(OK, "2".equals(state) ? "已移除成员" : "已退出账本",
                obj("share_member", members, "share_charge", new JsonArray()));
    }

    // ---- payment ----

    private Object reward(HttpExchangeData req) {
        String money = req.param("payMoney");
        int fen;
        try {
            fen = Integer.parseInt(money);
        } catch (Exception e) {
            return fail("金额不正确");
        }
        if (fen <= 0) {
            return fail("金额不正确");
        }
        String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date())
                + String.format(Locale.US, "%04d", random.nextInt(10000));
        orders.put(tradeNo, obj("tradeNo", tradeNo, "money", fen, "payType", req.param("payType"),
                "memo", req.param("memo"), "status", "0"));
        return ok(obj("tradeNo", tradeNo, "payUrl", req.baseUrl() + "/chargebook/pay/cashier.go?tradeNo=" + tradeNo));
    }

    private Object payResult(HttpExchangeData req) {
        JsonObject order = orders.get(req.param("tradeNo"));
        if (order == null) {
            return fail("订单不存在");
        }
        return ok(obj("status", order.get("status").getAsString()));
    }

    /** The paid tips, largest first, ranked from 1. */
    private Object payRecords(HttpExchangeData req) {
        List<JsonObject> paid = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if ("1".equals(o.get("status").getAsString())) {
                paid.add(o);
            }
        }
        paid.sort((a, b) -> Integer.compare(b.get("money").getAsInt(), a.get("money").getAsInt()));
        JsonArray items = new JsonArray();
        for (int i = 0; i < paid.size(); i++) {
            JsonObject o = paid.get(i);
            items.add(obj("name", "", "motto", o.has("memo") && !o.get("memo").isJsonNull() ? o.get("memo").getAsString() : "",
                    "money", String.valueOf(o.get("money").getAsInt()), "ranking", String.valueOf(i + 1), "headImage", ""));
        }
        return ok(obj("items", items));
    }

    // ---- topics and activities ----

    private JsonObject page(JsonArray list, int page, int pageSize, int total) {
        return obj("page", page, "pageSize", pageSize, "total", total,
                "lastPage", page * pageSize >= total, "pageKey", "", "list", list);
    }

    private JsonObject topicJson(Topic t) {
        return obj("id", t.id, "title", t.title, "content", t.content, "imageUrl", t.imageUrl,
                "url", "", "commentCount", t.posts.size(), "attentionCount", t.attentions.size());
    }

    private Object topicList(HttpExchangeData req) {
        return topicsPage(new ArrayList<>(topics.values()), req.intParam("page", 1), 20);
    }

    private Object focusTopics(HttpExchangeData req) {
        String userId = currentUserId(req);
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics.values()) {
            if (t.attentions.contains(userId)) {
                list.add(t);
            }
        }
        return topicsPage(list, req.intParam("page", 1), req.intParam("pageSize", 20));
    }

    private Object topicsPage(List<Topic> list, int page, int pageSize) {
        page = Math.max(1, page);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) {
            out.add(topicJson(list.get(i)));
        }
        return ok(page(out, page, pageSize, list.size()));
    }

    private Object topicDetail(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        if (t == null) {
            return fail("话题不存在");
        }
        Set<String> people = new HashSet<>();
        for (JsonObject p : t.posts) {
            people.add(p.get("userId").getAsString());
        }
        JsonObject info = obj("id", t.id, "title", t.title, "content", t.content, "imageUrl", t.imageUrl,
                "partNum", String.valueOf(people.size()), "attended", t.attentions.contains(currentUserId(req)),
                "shareDesc", t.content, "shareUrl", "");
        return ok(obj("topic", info));
    }

    private Object topicPosts(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        if (t == null) {
            return fail("话题不存在");
        }
        String userId = currentUserId(req);
        int tab = req.intParam("tabType", 0);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject p : t.posts) {
            if (tab != 2 || p.get("userId").getAsString().equals(userId)) {
                posts.add(p);
            }
        }
        if (tab == 1) {
            posts.sort((a, b) -> b.get("likeCount").getAsInt() - a.get("likeCount").getAsInt());
        }
        int page = Math.max(1, req.intParam("page", 1));
        int pageSize = Math.max(1, req.intParam("pageSize", 20));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(posts.size(), page * pageSize); i++) {
            out.add(posts.get(i));
        }
        return ok(page(out, page, pageSize, posts.size()));
    }

    private Object topicCounts(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        if (t == null) {
            return fail("话题不存在");
        }
        return ok(obj("commentCount", t.posts.size(), "attentionCount", t.attentions.size(),
                "likeCount", t.likes.size(), "liked", t.likes.contains(currentUserId(req)), "shareUrl", ""));
    }

    private Object likeTopic(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        String userId = currentUserId(req);
        if (t == null || userId == null) {
            return fail("话题不存在");
        }
        boolean liked = t.likes.add(userId) || !t.likes.remove(userId);
        return response(OK, liked ? "点赞成功" : "已取消点赞", null);
    }

    private Object attentionTopic(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        String userId = currentUserId(req);
        if (t == null || userId == null) {
            return fail("话题不存在");
        }
        boolean attended = t.attentions.add(userId) || !t.attentions.remove(userId);
        return ok(obj("attended", attended, "attentionCount", t.attentions.size()));
    }

    private Object shareTopic(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        if (t == null) {
            return fail("话题不存在");
        }
        t.shares++;
        return response(OK, "分享次数" + t.shares, null);
    }

    private Object publishComment(HttpExchangeData req) {
        Topic t = topics.get(req.param("topicId"));
        String userId = currentUserId(req);
        if (t == null || userId == null) {
            return fail("话题不存在");
        }
        String content = req.param("content");
        JsonArray imageUrls = new JsonArray();
        for (HttpExchangeData.FilePart f : req.filesList()) {
            String path = "/image/topic/" + t.id + "_" + System.currentTimeMillis() + "_" + f.fileName;
            images.put(path, f.data);
            imageUrls.add(path);
        }
        if ((content == null || content.trim().isEmpty()) && imageUrls.size() == 0) {
            return fail("说点什么吧");
        }
        Account a = accounts.get(userId);
        t.posts.add(0, obj("id", UUID.randomUUID().toString(), "topicId", t.id, "userId", userId,
                "nickName", a == null ? null : a.nickName != null ? a.nickName : a.mobile,
                "avatar", a == null ? null : a.icon, "content", content, "images", imageUrls,
                "time", dateTime(new Date()), "likeCount", 0, "liked", false));
        return response(OK, "发表成功", null);
    }

    private Object activityList(HttpExchangeData req) {
        String userId = currentUserId(req);
        boolean joinedOnly = req.intParam("loadType", 0) != 0;
        List<Activity> list = new ArrayList<>();
        for (Activity a : activities.values()) {
            if (!joinedOnly || a.participants.contains(userId)) {
                list.add(a);
            }
        }
        int page = Math.max(1, req.intParam("page", 1));
        int pageSize = Math.max(1, req.intParam("pageSize", 5));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) {
            Activity a = list.get(i);
            // state is the activity's stage (0 not started, 1 signing up, 2 running, 3 over): an added activity runs
            out.add(obj("id", a.id, "title", a.title, "url", a.url, "imageUrl", a.imageUrl, "state", 2,
                    "joined", a.participants.contains(userId)));
        }
        return ok(page(out, page, pageSize, list.size()));
    }

    private Object participateState(HttpExchangeData req) {
        Activity a = activities.get(req.param("activityId"));
        if (a == null) {
            return fail("活动不存在");
        }
        JsonArray avatars = new JsonArray();
        for (String id : a.participants) {
            Account acc = accounts.get(id);
            if (acc != null && acc.icon != null && avatars.size() < 3) {
                avatars.add(acc.icon);
            }
        }
        return ok(obj("avatars", avatars, "count", a.participants.size(), "state", 2,
                "joined", a.participants.contains(currentUserId(req))));
    }

    private Object cardStrategy(HttpExchangeData req) {
        List<JsonObject> list = cardStrategies.getOrDefault(req.intParam("tab", 0), new ArrayList<>());
        int page = Math.max(1, req.intParam("page", 1));
        int pageSize = Math.max(1, req.intParam("pageSize", 20));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) {
            items.add(list.get(i).deepCopy());
        }
        return ok(obj("page", page, "lastPage", page * pageSize >= list.size(), "items", items));
    }

    // ---- bill analysis ----

    private Object analyseUserInfo(HttpExchangeData req) {
        Account a = accounts.get(currentUserId(req));
        if (a == null || a.sex == 0) {
            return ok(new JsonObject());
        }
        return ok(obj("profile", obj("sex", a.sex, "birthYear", a.birthYear, "province", a.province, "city", a.city)));
    }

    private Object analyseUpload(HttpExchangeData req) {
        String userId = currentUserId(req);
        String activityId = req.param("activityId");
        if (userId == null || activityId == null) {
            return fail("参数错误");
        }
        Account a = accounts.get(userId);
        if (a == null) {
            a = newAccount(userId);
        }
        a.sex = req.intParam("sex", 0);
        a.birthYear = req.intParam("birthYear", 0);
        a.province = req.param("province");
        a.city = req.param("city");
        Activity activity = activities.get(activityId);
        if (activity != null) {
            activity.participants.add(userId);
        }
        analyseUploads.put(activityId + "|" + userId, obj("userId", userId,
                "expenditure", req.doubleParam("expenditure"), "income", req.doubleParam("income"),
                "kewu", req.doubleParam("loanMoney"), "xindong", req.doubleParam("investMoney"),
                "biyao", req.doubleParam("creditMoney"), "sex", a.sex, "birthYear", a.birthYear,
                "province", a.province));
        return response(OK, "提交成功", null);
    }

    /**
     * The user's uploaded totals; the kewu/xindong/biyao shares of spending are compared with the
     * other uploads of the same activity by age (within 5 years), sex and province: the percent
     * given is the share of those users who spend a larger part in that kind.
     */
    private Object analyseResult(HttpExchangeData req) {
        String activityId = req.param("activityId");
        JsonObject mine = analyseUploads.get(activityId + "|" + currentUserId(req));
        if (mine == null) {
            return fail("还没有提交分析数据");
        }
        double out = mine.get("expenditure").getAsDouble();
        double in = mine.get("income").getAsDouble();
        double kewu = mine.get("kewu").getAsDouble();
        double xindong = mine.get("xindong").getAsDouble();
        double classified = kewu + xindong + mine.get("biyao").getAsDouble();
        float rate = out <= 0 ? 0f : (float) Math.min(1.0, classified / out);
        JsonObject r = obj("totalOutMoney", out, "totalInMoney", in, "recordRate", rate,
                "progressHint", rate >= 0.8 ? "记账很完整，分析结果可信度高" : rate >= 0.5 ? "记账较完整" : "记账不完整，结果仅供参考",
                "kewuMoney", kewu, "xindongMoney", xindong);
        String[] kinds = {"kewu", "xindong", "biyao"};
        for (String kind : kinds) {
            double share = share(mine, kind);
            r.addProperty(kind + "SameAgePercent", percentAbove(activityId, mine, kind, share, "age"));
            r.addProperty(kind + "SameSexPercent", percentAbove(activityId, mine, kind, share, "sex"));
            r.addProperty(kind + "SameLocPercent", percentAbove(activityId, mine, kind, share, "loc"));
            r.addProperty(kind + "Suggest", suggest(kind, share));
        }
        return ok(r);
    }

    private static double share(JsonObject upload, String kind) {
        double out = upload.get("expenditure").getAsDouble();
        if (out <= 0) {
            return 0;
        }
        if ("biyao".equals(kind)) {
            return Math.max(0, 1 - (upload.get("kewu").getAsDouble() + upload.get("xindong").getAsDouble()) / out);
        }
        return upload.get(kind).getAsDouble() / out;
    }

    private float percentAbove(String activityId, JsonObject mine, String kind, double share, String group) {
        int total = 0;
        int above = 0;
        for (Map.Entry<String, JsonObject> e : analyseUploads.entrySet()) {
            JsonObject o = e.getValue();
            if (!e.getKey().startsWith(activityId + "|") || o == mine) {
                continue;
            }
            boolean same;
            if ("age".equals(group)) {
                same = Math.abs(o.get("birthYear").getAsInt() - mine.get("birthYear").getAsInt()) <= 5;
            } else if ("sex".equals(group)) {
                same = o.get("sex").getAsInt() == mine.get("sex").getAsInt();
            } else {
                same = o.has("province") && mine.has("province")
                        && o.get("province").getAsString().equals(mine.get("province").getAsString());
            }
            if (same) {
                total++;
                if (share(o, kind) > share) {
                    above++;
                }
            }
        }
        return total == 0 ? 0f : (float) above / total;
    }

    private static String suggest(String kind, double share) {
        if ("kewu".equals(kind)) {
            return share > 0.3 ? "可有可无的消费偏多，买之前多想一想" : "可有可无的消费控制得不错";
        }
        if ("xindong".equals(kind)) {
            return share > 0.3 ? "心动消费占比较高，可以设个预算" : "心动消费适度，生活也要有点小确幸";
        }
        return share < 0.4 ? "必要消费占比偏低，注意其他消费是否过多" : "必要消费占比合理";
    }
}
