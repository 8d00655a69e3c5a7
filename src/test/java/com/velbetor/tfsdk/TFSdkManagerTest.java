/*
 * Drives TFSdkManager through each feature against two in-process servers that share one handler.
 * Plain HTTP on a free port serves registration, the score config and events; HTTPS on 443 answers
 * the real-name query. Every request is appended to got, and the static status, reply and hold
 * fields decide the answer, so a test can make a call fail or keep it in flight. newProcess resets
 * the in-memory singletons by reflection while SharedPreferences stay, so calling launch again
 * within a test models a restart with the stored device id, config, cache and day. Assertions poll
 * the recorded requests, because the SDK works on background threads.
 */
package com.velbetor.tfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each feature through TFSdkManager as a game app uses it, against an in-process back end that
 * records what it receives (HTTP on a free port, HTTPS on 443 for the real-name host).
 */
@RunWith(RobolectricTestRunner.class)
public class TFSdkManagerTest {
    /**
     * Login scores 30 and online 4, so three logins (90) plus one online counted five times (20)
     * reach 110 and pass 100. Every other type here scores 0. Types not listed, such as
     * nothing_configured, are never posted.
     */
    private static final String CONFIG = "{\"open\":{\"type\":\"every_time\",\"score\":0},"
            + "\"login\":{\"type\":\"every_time\",\"score\":30},"
            + "\"create_role\":{\"type\":\"one_time\",\"score\":0},"
            + "\"online\":{\"type\":\"online\",\"score\":4},"
            + "\"d1\":{\"type\":\"one_time\",\"score\":0},"
            + "\"bind_idcard\":{\"type\":\"one_time\",\"score\":0}}";

    private static HttpServer server;
    private static HttpsServer cidServer;
    private static String base;
    /**
     * Holds every request from both servers in arrival order. It is copy-on-write because server
     * threads add to it while the test thread reads.
     */
    private static final List<String[]> got = new CopyOnWriteArrayList<>();
    /**
     * These volatile fields are written by the test thread and read by the server pool threads.
     */
    private static volatile int registerStatus;
    private static volatile int eventStatus;
    private static volatile String cidReply;
    private static volatile String configReply;
    /**
     * A latch with count 0 lets replies go out at once. A test sets count 1 to keep the SDK's
     * request open until it calls countDown.
     */
    private static volatile CountDownLatch hold;

    /**
     * Collects the listener's callbacks as "ok X" or "failed X"; SDK threads add to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Saved when the test is constructed and restored in tearDown, because the d1 test changes the
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;

    /** Records {path, query, body, sign, app_id} and, once the hold opens, answers as the test set it. */
    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The request is recorded before waiting on hold, so a test can see a request that has not
        // yet been answered.
        got.add(new String[]{path, exchange.getRequestURI().getRawQuery(), body,
                exchange.getRequestHeaders().getFirst("sign"), exchange.getRequestHeaders().getFirst("app_id")});
        try {
            hold.await();
        } catch (InterruptedException e) {
            throw new java.io.IOException(e);
        }
        int status = 200;
        String reply = "{\"code\":200,\"msg\":\"ok\"}";
        if (path.equals("/sdk/regirest")) {
            status = registerStatus;
            // The id counts every request received so far. For example, a register that arrives as
            // the first request gets dev-1.
            reply = "{\"device_id\":\"dev-" + got.size() + "\"}";
        } else if (path.equals("/score_config")) {
            reply = configReply;
        } else if (path.equals("/sdk/event")) {
            status = eventStatus;
        } else {
            // Every other path, including the real-name path on the HTTPS server, gets cidReply.
            reply = cidReply;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", TFSdkManagerTest::handle);
        // A cached pool means a request held on the latch does not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The path is relative to the working directory, so the test must run from the project
        // root.
        keyStore.load(new FileInputStream("stubs/cid.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        cidServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        cidServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        cidServer.createContext("/", TFSdkManagerTest::handle);
        cidServer.setExecutor(Executors.newCachedThreadPool());
        cidServer.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop(0);
        cidServer.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        got.clear();
        registerStatus = 200;
        eventStatus = 200;
        configReply = CONFIG;
        // With count 0, requests are answered at once unless a test replaces this latch.
        hold = new CountDownLatch(0);
        // Needed because the singletons keep their state from the previous test.
        newProcess();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The singleton outlives a Robolectric test: give it the state of a new process. */
    private void newProcess() throws Exception {
        TFSdkInner inner = TFSdkInner.getInstance();
        // Only these in-memory fields are reset. Stored preferences stay, which is what a real
        // restart keeps.
        field(inner, "user_id").set(inner, null);
        field(inner, "isAlreadyReportKbi").set(inner, false);
        ((Map<?, ?>) field(inner, "eventToScoreMap").get(inner)).clear();
        ((Map<?, ?>) field(inner, "eventToTypeMap").get(inner)).clear();
        // Nulling mHandler lets the next onResume create a handler instead of returning early.
        field(TFOnlineReport.getInstance(), "mHandler").set(TFOnlineReport.getInstance(), null);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private TFSdkInitParams params() {
        TFSdkInitParams params = new TFSdkInitParams();
        params.app_id = "app1";
        params.package_name = "com.example.game";
        params.company_id = "co1";
        params.base_url = base;
        params.scoreConfigUrl = base + "/score_config";
        params.oaid = "oaid1";
        params.sign_key = "secret";
        params.verifyNameKey = "cidkey";
        // This value shows up in the real-name query: with user id u42 it gives oid=2_u42.
        params.userType = "2";
        return params;
    }

    private void launch(TFSdkInitParams params) {
        TFSdkManager.init(context, params, new TFSdkManager.TFSdkListener() {
            @Override
            public void onSuccess(String eventType) {
                heard.add("ok " + eventType);
            }

            @Override
            public void onFailed(String eventType, String msg) {
                heard.add("failed " + eventType);
            }
        });
    }

    /** A later launch: a stored device id and score config. */
    private void seedAndLaunch() {
        // commit writes synchronously, so the stored id and config are in place before init reads
        // them. Neither registration nor a config fetch is then needed.
        prefs("TF_INFO").edit().putString("deviceId", "dev-0").commit();
        prefs("SCORE_INFO").edit().putString("scoreConfig", CONFIG).commit();
        launch(params());
    }

    private SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. Once past the deadline, the assert fails the test with
        // the name of what it waited for.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Compares the path only, since the query string is stored separately at index 1.
     */
    private static List<String[]> requests(String path) {
        List<String[]> found = new ArrayList<>();
        for (String[] request : got) {
            if (request[0].equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Every event the back end received with this action_name. */
    private static List<JSONObject> events(String action) {
        List<JSONObject> found = new ArrayList<>();
        // Each event POST body must be a JSON array; a body that is not one fails the test with an
        // AssertionError.
        for (String[] request : requests("/sdk/event")) {
            try {
                JSONArray array = new JSONArray(request[2]);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).getString("action_name").equals(action)) {
                        found.add(array.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    private static JSONObject awaitEvent(String action, int count) throws InterruptedException {
        waitFor(action, () -> events(action).size() >= count);
        // Returns the count-th match in arrival order. For example, count 2 waits for two matches
        // and returns the second.
        return events(action).get(count - 1);
    }

    /**
     * Lowercase hex with two digits per byte, the form the sign header is compared against.
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void firstLaunchRegistersAndLaterLaunchReusesTheId() throws Exception {
        // The config is stored first, so the only fetch this launch makes is registration.
        prefs("SCORE_INFO").edit().putString("scoreConfig", CONFIG).commit();
        launch(params());
        JSONObject open = awaitEvent("open", 1);
        String query = requests("/sdk/regirest").get(0)[1];
        // Each parameter must appear in the register query; imei is checked by its name only.
        for (String part : new String[]{"app_id=app1", "package_name=com.example.game", "company_id=co1", "oaid=oaid1", "imei="}) {
            assertTrue(query, query.contains(part));
        }
        String deviceId = prefs("TF_INFO").getString("deviceId", "");
        assertTrue(deviceId.startsWith("dev-"));
        assertEquals(deviceId, open.getString("device_id"));

        // After the restart the stored id is reused, so the server still sees exactly one register
        // request.
        newProcess();
        launch(params());
        assertEquals(deviceId, awaitEvent("open", 2).getString("device_id"));
        assertEquals(1, requests("/sdk/regirest").size());
    }

    @Test
    public void scoreConfigIsFetchedOnceThenReadFromStore() throws Exception {
        prefs("TF_INFO").edit().putString("deviceId", "dev-0").commit();
        launch(params());
        // Waits first for the stored copy and then for the in-memory map, because a login sent
        // before the map is loaded is cached rather than posted.
        waitFor("stored config", () -> CONFIG.equals(prefs("SCORE_INFO").getString("scoreConfig", "")));
        waitFor("loaded config", () -> TFSdkManagerTest.scoreMapSize() > 0);
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 1);

        newProcess();
        launch(params());
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 2);
        // The second launch read the stored config, so the server saw only one config request.
        assertEquals(1, requests("/score_config").size());
    }

    private static int scoreMapSize() {
        try {
            // A non-zero size means a config, stored or default, has been loaded into the SDK.
            return ((Map<?, ?>) field(TFSdkInner.getInstance(), "eventToScoreMap").get(TFSdkInner.getInstance())).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void networkErrorOrBadReplyUsesDefaultConfigForThisLaunchOnly() throws Exception {
        prefs("TF_INFO").edit().putString("deviceId", "dev-0").commit();
        TFSdkInitParams params = params();
        params.scoreConfigUrl = base.replaceAll(":\\d+$", ":1") + "/score_config";
        launch(params);
        waitFor("default config", () -> TFSdkManagerTest.scoreMapSize() > 0);
        // upgrade is absent from CONFIG, so seeing it posted shows the default config is in use.
        TFSdkManager.event("upgrade", "", "");
        awaitEvent("upgrade", 1);
        // Nothing was stored, so the next launch fetches the config again.
        assertEquals("", prefs("SCORE_INFO").getString("scoreConfig", ""));

        // A reply with status 200 that is not JSON takes the same default path.
        configReply = "<html>busy</html>";
        newProcess();
        launch(params());
        waitFor("default config", () -> TFSdkManagerTest.scoreMapSize() > 0);
        TFSdkManager.event("upgrade", "", "");
        awaitEvent("upgrade", 2);
        assertEquals("", prefs("SCORE_INFO").getString("scoreConfig", ""));
    }

    @Test
    public void eventIsSignedAndPostedAndUnconfiguredTypesAreDropped() throws Exception {
        seedAndLaunch();
        TFSdkManager.event("nothing_configured", "", "");
        TFSdkManager.event("login", "lv1", "u1");
        JSONObject login = awaitEvent("login", 1);
        assertEquals("lv1", login.getString("value"));
        assertEquals("u1", login.getString("unique"));
        assertEquals("dev-0", login.getString("device_id"));
        // Each POST carries one event. The sign header is md5(body + sign_key), and app_id is sent
        // as a header too.
        for (String[] request : requests("/sdk/event")) {
            assertEquals(1, new JSONArray(request[2]).length());
            assertEquals(md5(request[2] + "secret"), request[3]);
            assertEquals("app1", request[4]);
        }
        waitFor("onSuccess", () -> heard.contains("ok login"));
        // It has no entry in the config, so it is never posted.
        assertTrue(events("nothing_configured").isEmpty());

        // A 500 from the event endpoint reaches onFailed with the event's type.
        eventStatus = 500;
        TFSdkManager.event("create_role", "", "");
        waitFor("onFailed", () -> heard.contains("failed create_role"));
    }

    @Test
    public void cachedEventsAreFlushedOnceOnTheNextInitAndKeptOnFailure() throws Exception {
        // Registration fails, so there is no device id and the login is cached instead of sent.
        registerStatus = 500;
        prefs("SCORE_INFO").edit().putString("scoreConfig", CONFIG).commit();
        launch(params());
        waitFor("register", () -> !requests("/sdk/regirest").isEmpty());
        TFSdkManager.event("login", "cached", "");
        // cacheEventKey holds a JSON array of the events waiting to be sent.
        String cache = prefs("cacheEventFile").getString("cacheEventKey", "");
        assertEquals("login", new JSONArray(cache).getJSONObject(0).getString("action_name"));

        // The config is loaded after "open" is sent, so a new process caches its "open" too.
        // Callbacks of earlier tests may reach this listener: wait on the back end instead.
        prefs("TF_INFO").edit().putString("deviceId", "dev-0").commit();
        eventStatus = 500;
        newProcess();
        launch(params());
        // The flush posts the whole cached array as one body, signed in the same way as a single
        // event.
        awaitFlush(prefs("cacheEventFile").getString("cacheEventKey", ""));
        // A failed flush reports the literal type "eventType", not the type of any cached event.
        waitFor("failed flush", () -> heard.contains("failed eventType"));
        String kept = prefs("cacheEventFile").getString("cacheEventKey", "");
        assertEquals("login", new JSONArray(kept).getJSONObject(0).getString("action_name"));

        eventStatus = 200;
        // Holds the flush open, so the cache can be read while the request is still in flight.
        hold = new CountDownLatch(1);
        newProcess();
        launch(params());
        awaitFlush(prefs("cacheEventFile").getString("cacheEventKey", ""));
        hold.countDown();
        // The cache is cleared only after the flush gets a successful reply.
        waitFor("cleared cache", () -> prefs("cacheEventFile").getString("cacheEventKey", "").isEmpty());

        // Without a config the next "open" is cached too, while the flush is still in flight.
        prefs("SCORE_INFO").edit().remove("scoreConfig").commit();
        hold = new CountDownLatch(1);
        newProcess();
        launch(params());
        // sent is the cache as it was flushed.
        String sent = prefs("cacheEventFile").getString("cacheEventKey", "");
        awaitFlush(sent);
        TFSdkManager.event("open", "late", "");
        // Rebuilds only the events added after the flush as an array. For example, with sent "[A]"
        // and cache "[A,B]", the tail after three characters is "B]", giving "[B]".
        String late = "[" + prefs("cacheEventFile").getString("cacheEventKey", "").substring(sent.length());
        hold.countDown();
        // After the flush succeeds, only the events added during it may remain in the cache.
        waitFor("late event kept", () -> late.equals(prefs("cacheEventFile").getString("cacheEventKey", "")));
    }

    private static void awaitFlush(String cache) throws Exception {
        String sign = md5(cache + "secret");
        // Requires both an exact body and a matching sign, so the flush is told apart from
        // single-event posts.
        waitFor("flush", () -> requests("/sdk/event").stream().anyMatch(r -> r[2].equals(cache) && sign.equals(r[3])));
    }

    @Test
    public void kbiIsSentOnceWhenTheScoreReaches100WithOnlineCountingFiveTimes() throws Exception {
        seedAndLaunch();
        // 3 × 30 = 90, still under 100, so no kbi has been sent yet.
        for (int i = 0; i < 3; i++) {
            TFSdkManager.event("login", "", "");
        }
        assertTrue(events("kbi").isEmpty());
        // online adds 4 × 5 = 20, for a total of 110, so kbi is sent.
        TFSdkManager.event("online", "", "");
        awaitEvent("kbi", 1);

        // Five logins in all (3 + 1 + 1). There is still one kbi even though newProcess cleared
        // isAlreadyReportKbi, so the once-only state survives a restart.
        TFSdkManager.event("login", "", "");
        newProcess();
        launch(params());
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 5);
        assertEquals(1, events("kbi").size());
    }

    @Test
    public void oneTimeTypeIsSentOnceAcrossLaunches() throws Exception {
        seedAndLaunch();
        TFSdkManager.event("create_role", "", "");
        TFSdkManager.event("create_role", "", "");
        newProcess();
        launch(params());
        TFSdkManager.event("create_role", "", "");
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 1);
        awaitEvent("create_role", 1);
        // create_role is one_time in CONFIG: three calls and a restart produce a single post.
        assertEquals(1, events("create_role").size());
    }

    private static int today() {
        // Day of month in the current default zone, which the d1 test shifts.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void nextDayLaunchSendsD1OnceAndOtherGapsEndTracking() throws Exception {
        // The SDK keeps only the day of month: run in a zone where today is not the 1st.
        for (String id : new String[]{"Etc/GMT+12", "Etc/GMT-14"}) {
            // Etc/GMT+12 is UTC−12 and Etc/GMT-14 is UTC+14, 26 hours apart, so at most one of
            // them can be on the 1st.
            if (today() == 1) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
            }
        }
        seedAndLaunch();
        // The first launch stores today's day of month.
        assertEquals(today(), prefs("d1File").getInt("d1Key", 0));

        // Yesterday's day: d1 is sent and the key becomes -1, which ends tracking.
        prefs("d1File").edit().putInt("d1Key", today() - 1).commit();
        newProcess();
        launch(params());
        awaitEvent("d1", 1);
        assertEquals(-1, prefs("d1File").getInt("d1Key", 0));

        // Any other stored day, here tomorrow, also sets -1 but sends no d1.
        prefs("d1File").edit().putInt("d1Key", today() + 1).commit();
        newProcess();
        launch(params());
        assertEquals(-1, prefs("d1File").getInt("d1Key", 0));
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 1);
        assertEquals(1, events("d1").size());

        // On a new install, a first launch on the last day of a month, the next one on the 1st.
        prefs("SCORE_INFO").edit().remove("d1").commit();
        Calendar now = Calendar.getInstance();
        int back = now.get(Calendar.DAY_OF_MONTH) - 1;
        int ahead = now.getActualMaximum(Calendar.DAY_OF_MONTH) - back;
        int shift = back < ahead ? -back : ahead;
        // Shifts the zone by whole days to the nearer 1st, using 86400000 ms a day. On the 10th of
        // a 30-day month, back is 9 and ahead is 21, so it moves back nine days. On the 28th, back
        // is 27 and ahead is 3, so it moves forward three days.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getOffset(now.getTimeInMillis()) + shift * 86400000, "1st"));
        Calendar lastDay = Calendar.getInstance();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        // Stores yesterday's day, the last day of the previous month.
        prefs("d1File").edit().putInt("d1Key", lastDay.get(Calendar.DAY_OF_MONTH)).commit();
        newProcess();
        launch(params());
        // A second d1 shows that a gap from the last day of a month to the 1st counts as the next
        // day.
        awaitEvent("d1", 2);
    }

    @Test
    public void userIdIsCarriedAndAnAdultBindsIdcardWithOne() throws Exception {
        // A birth date in 1990, so the user is an adult.
        cidReply = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"ymd\":\"19900101\"}}";
        seedAndLaunch();
        TFSdkManager.setUserId("u42");
        assertEquals("1", awaitEvent("bind_idcard", 1).getString("value"));
        assertEquals("u42", events("bind_idcard").get(0).getString("user_id"));
        String[] cid = requests("/api/v2/default/cid").get(0);
        // oid is userType, an underscore and the user id; key is verifyNameKey.
        assertEquals("oid=2_u42&key=cidkey", cid[1]);
    }

    @Test
    public void realNameReplyWithoutEightDigitYmdSendsNothingAndIsAskedAgain() throws Exception {
        // "2015" has four digits, not eight, so no event is sent for this reply.
        cidReply = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"ymd\":\"2015\"}}";
        seedAndLaunch();
        TFSdkManager.setUserId("kid");
        waitFor("real-name query", () -> requests("/api/v2/default/cid").size() == 1);
        // A birth date ten years before the current year, so the value is "0".
        cidReply = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"ymd\":\"" + (Calendar.getInstance().get(Calendar.YEAR) - 10) + "0101\"}}";
        TFSdkManager.setUserId("kid");
        assertEquals("0", awaitEvent("bind_idcard", 1).getString("value"));
        // Two queries: the first, unusable reply did not stop the SDK from asking again.
        assertEquals(2, requests("/api/v2/default/cid").size());
    }

    @Test
    public void onlineIsReportedEveryFiveMinutesWhileResumed() throws Exception {
        seedAndLaunch();
        TFSdkManager.onResume(context);
        // The second onResume returns early, so only one report chain runs.
        TFSdkManager.onResume(context);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertNotNull(awaitEvent("online", 1));
        TFSdkManager.onStop(context);
        // After onStop, five more minutes send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        TFSdkManager.event("login", "", "");
        awaitEvent("login", 1);
        // Counted only after a later login has arrived.
        assertEquals(1, events("online").size());
    }
}
