package com.renvanex.ymnsdk.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each job through the plug-in as the host joins it, with Play's billing service and the trade server played here. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayInterfaceTest {
    /**
     * One in-app product and one subscription. gem_404 is deliberately absent, to test an unknown
     * SKU.
     */
    private static final String CATALOGUE = "[{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\"},"
            + "{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$2.99\"}]";
    /**
     * The key pair is static, so it is made once and shared. sign() and
     * securityChecksPlaysSignature both rely on that same pair.
     */
    private static KeyPair keys;
    private HttpServer server;
    private String host;
    /**
     * The list allows concurrent use because the server thread appends while the test thread
     * reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Both reply fields are volatile because the test thread sets them and the server thread reads
     * them.
     */
    private volatile int replyStatus = 200;
    private volatile String reply = "{\"code\":0}";
    private GooglePlayInterface plugin;
    /**
     * Holds the index of the next unread result in ExampleHost.results().
     */
    private int seen;

    /** Play as it is after payment: the purchases that test code gives it are owned, and the purchase screen pays. */
    static class PaidPlay extends InAppBillingService {
        /** The owned purchases of each type: product id and account id. */
        final Map<String, List<String[]>> owned = new HashMap<>();
        /**
         * Tokens are recorded here so tests can wait on them with until().
         */
        final List<String> consumed = new CopyOnWriteArrayList<>();
        final List<String> acknowledged = new CopyOnWriteArrayList<>();
        /**
         * Holds the extras of the last purchase screen, so tests can see what the plug-in passed
         * to Play.
         */
        volatile Bundle purchaseScreen;
        /** What the purchase screen answers: 0 paid, 1 cancelled; anything else is the stand-in's refusal. */
        volatile int payAnswer;

        /**
         * payAnswer starts at 0, so by default every purchase screen pays.
         */
        PaidPlay() throws Exception {
            super(CATALOGUE);
        }

        void own(String type, String sku, String accountId) {
            // Replaces that type's list with a single purchase, so a second call for the same type
            // drops the first.
            owned.put(type, List.<String[]>of(new String[] {sku, accountId}));
        }

        @Override
        protected Bundle ownedPurchases(String type) {
            // Appends to the base's empty lists, keeping the item, data and signature lists
            // index-aligned.
            Bundle bundle = super.ownedPurchases(type);
            for (String[] item : owned.getOrDefault(type, List.of())) {
                // The account id stands for the trade code of a purchase whose result never
                // reached the trade server.
                String data = purchase(item[0], item[1], null);
                bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(item[0]);
                bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
                bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(data));
            }
            return bundle;
        }

        @Override
        protected Bundle buyIntent(String sku, String type, Bundle extras) {
            // An answer above 1, such as 3, falls back to the base refusal. Test 455 expects that
            // refusal's message.
            if (payAnswer > 1) {
                return super.buyIntent(sku, type, extras);
            }
            purchaseScreen = extras;
            // The purchase records the account and profile ids as the plug-in sent them, so tests
            // can check what reached the trade server.
            String data = purchase(sku, extras.getString("accountId"), extras.getString("obfuscatedProfileId"));
            Intent result = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", payAnswer);
            result.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(data)));
            result.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(sign(data))));
            // Posting to the main looper makes the broadcast arrive after buyIntent has returned,
            // once a test idles the looper, just as Play answers after its screen closes.
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(result));
            // The buy request itself succeeds; the paid or cancelled outcome comes only through
            // the broadcast.
            return response(0, "");
        }

        @Override
        protected Bundle consume(String purchaseToken) {
            consumed.add(purchaseToken);
            return response(0, "");
        }

        @Override
        protected Bundle acknowledge(String purchaseToken) {
            acknowledged.add(purchaseToken);
            return response(0, "");
        }
    }

    /**
     * Purchase tokens are "token-" plus the SKU, so the consumed and acknowledged lists name the
     * product. Test 440 compares this string exactly, so both sides must build it with the same
     * arguments.
     */
    static String purchase(String sku, String accountId, String profileId) {
        try {
            return new JSONObject().put("orderId", "GPA.1").put("productId", sku).put("purchaseTime", 1).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + sku).put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs with SHA1withRSA and Base64, the same scheme Security.verifyPurchase checks.
     */
    static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // Port 0 lets the system pick a free port; host is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is logged as "METHOD URI body", with the body URL-decoded so assertions
            // can compare the raw purchase JSON and signature.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The enterGame tests show the plug-in's own paths, such as /v2/checkfeecode, arriving at
        // this server. That routing comes from this setting.
        System.setProperty("ymn.host.trade", host);
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the setting gives each test a fresh server and port.
        server.stop(0);
        System.clearProperty("ymn.host.trade");
    }

    private PaidPlay start() throws Exception {
        PaidPlay play = new PaidPlay();
        plugin = ExampleHost.start(play);
        // Every test first consumes the init result 205, so seen starts past it.
        assertEquals("result 205 初始化成功", next());
        return play;
    }

    /** The next result that the plug-in hands to the game. */
    private String next() throws InterruptedException {
        // Waits up to 10 s for an unread result. If none comes, it returns text listing the
        // results so far, so the assertEquals failure shows what did arrive.
        ExampleHost.idle(10000, () -> ExampleHost.results().size() > seen);
        List<String> results = ExampleHost.results();
        return results.size() > seen ? results.get(seen++) : "no result after " + results;
    }

    private static void until(List<String> list) throws InterruptedException {
        // Does not fail by itself; the assertion that follows reports a timeout.
        ExampleHost.idle(5000, () -> !list.isEmpty());
    }

    /**
     * Builds an order with trade code T1 and a notify URL on the fake server. clientCallback
     * carries sku and feeType as JSON, or is null.
     */
    private Map<String, String> order(String clientCallback) {
        Map<String, String> order = new HashMap<>();
        order.put("client_callback", clientCallback);
        order.put("trade_code", "T1");
        order.put("platform_notify_url", host + "/notify");
        return order;
    }

    @Test
    public void initConnectsAndReportsALostConnection() throws Exception {
        start();
        // Init's first data event is the payInit line.
        assertEquals("payInit googleplay", ShadowLog.getLogsForTag("ymn_data").get(0).msg);
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        // A pay is in flight when the connection drops, and the drop is reported as result 201.
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        connection.onServiceDisconnected(new ComponentName("com.android.vending", ""));
        assertEquals("result 201 与GooglePlay断开连接", next());

        plugin = ExampleHost.start(new InAppBillingService(CATALOGUE));
        // The second plug-in's binding sits at index 1. Dropping it right after start, before
        // idling, yields init failure 206 instead of 205.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(1)
                .onServiceDisconnected(new ComponentName("com.android.vending", ""));
        assertEquals("result 206 初始化失败", next());
    }

    @Test
    public void pricesOfTheSkusPlayKnows() throws Exception {
        start();
        plugin.getGpProductInfo("[\"gem_100\",\"gem_404\"]", "inapp");
        // Only the known SKU appears in the price map; gem_404 is left out silently.
        assertEquals("result 30019 {\"gem_100\":{\"price\":\"$0.99\"}}", next());
    }

    @Test
    public void pricesFailForAnEmptyOrUnknownList() throws Exception {
        start();
        plugin.getGpProductInfo("[]", "inapp");
        // An empty list and unparsable text both give the same "productId is empty" failure.
        assertEquals("result 30020 productId is empty", next());
        plugin.getGpProductInfo("not json", "inapp");
        assertEquals("result 30020 productId is empty", next());
        plugin.getGpProductInfo("[\"gem_404\"]", "inapp");
        // A list Play knows none of fails with the response-code message instead.
        assertEquals("result 30020 response code : 0", next());
    }

    @Test
    public void payTakesAPaidPurchaseToTheTradeServerAndConsumesIt() throws Exception {
        PaidPlay play = start();
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        assertEquals("result 200 pay success", next());
        assertEquals("T1", play.purchaseScreen.getString("accountId"));
        assertEquals(host + "/notify", play.purchaseScreen.getString("obfuscatedProfileId"));
        String data = purchase("gem_100", "T1", host + "/notify");
        assertEquals(List.of("POST /notify trade_code=T1&purchase_data=" + data + "&signature=" + sign(data)), requests);
        // Consumption can come after the success result, so the test waits for it.
        until(play.consumed);
        assertEquals(List.of("token-gem_100"), play.consumed);
    }

    @Test
    public void payReportsWhatPlayAnswers() throws Exception {
        PaidPlay play = start();
        plugin.pay(order(null));
        assertEquals("result 201 支付失败数据非法（client callback is null）", next());
        play.payAnswer = 1;
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        assertEquals("result 202 用户取消", next());
        play.payAnswer = 3;
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        assertEquals("result 201 This stand-in of Google Play takes no payment.", next());
        // None of the three failures reaches the trade server.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void payReportsWhatTheTradeServerAnswers() throws Exception {
        PaidPlay play = start();
        reply = "{\"code\":7,\"msg\":\"unknown order\"}";
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        // Code 7 is a refusal, so it is reported with -1. The purchase is still consumed.
        assertEquals("result 201 notify pay result failure, -1 | unknown order", next());
        until(play.consumed);
        assertEquals(List.of("token-gem_100"), play.consumed);

        requests.clear();
        replyStatus = 500;
        plugin.pay(order("{\"sku\":\"gem_100\"}"));
        // A 500 status counts as no usable reply, so the plug-in posts four times in all before
        // reporting failure. The body is still the earlier code-7 reply.
        assertEquals("result 201 notify pay result failure, 500 | {\"code\":7,\"msg\":\"unknown order\"}", next());
        assertEquals(4, requests.size());

        replyStatus = 200;
        reply = "{\"code\":0}";
        // With feeType 2 the subscription is acknowledged, not consumed. The consumed list keeps
        // only the first token, so the purchase from the 500 case was never consumed.
        plugin.pay(order("{\"sku\":\"vip_month\",\"feeType\":\"2\"}"));
        assertEquals("result 200 pay success", next());
        until(play.acknowledged);
        assertEquals(List.of("token-vip_month"), play.acknowledged);
        assertEquals(List.of("token-gem_100"), play.consumed);
    }

    @Test
    public void enterGameAsksTheTradeServerForAMissedPurchasesProduct() throws Exception {
        PaidPlay play = start();
        play.own("inapp", "gem_100", null);
        reply = "{\"product_id\":\"gem_100\",\"product_price\":99,\"product_name\":\"Gems\"}";
        plugin.enterGame();
        // With no trade code on the owned purchase, the plug-in asks the trade server for the
        // product. A price of 99 is reported as 0.99.
        assertEquals("result 208 {product_price=0.99, product_id=gem_100, product_name=Gems}", next());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /v2/checkfeecode?fee_code=gem_100&"));
    }

    @Test
    public void enterGameNotifiesAMissedPurchaseWithItsTradeCodeAgain() throws Exception {
        PaidPlay play = start();
        play.own("inapp", "gem_100", "T7");
        plugin.enterGame();
        assertEquals("result 200 pay success", next());
        // An owned purchase with trade code T7 is notified again at the plug-in's default notify
        // path.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /v1/notify/googleplayPayNotify trade_code=T7&"));
    }

    @Test
    public void enterGameChecksAnOwnedSubscriptionWithTheTradeServer() throws Exception {
        PaidPlay play = start();
        play.own("subs", "vip_month", "T8");
        plugin.enterGame();
        // An owned subscription gives 30016 and then 208, after a queryOrder post with an empty
        // trade code.
        assertEquals("result 30016 vip_month", next());
        assertEquals("result 208 vip_month", next());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /v1/notify/googleplayPayNotify/queryOrder trade_code=&"));
    }

    @Test
    public void consumeAsyncConsumesTheMissedPurchasesFound() throws Exception {
        PaidPlay play = start();
        play.own("inapp", "gem_100", null);
        reply = "{\"product_id\":\"gem_100\"}";
        plugin.enterGame();
        assertEquals("result 208 {product_id=gem_100}", next());
        // consumeAsync consumes the missed purchase that enterGame found.
        plugin.consumeAsync();
        until(play.consumed);
        assertEquals(List.of("token-gem_100"), play.consumed);
    }

    @Test
    public void securityChecksPlaysSignature() throws Exception {
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = purchase("gem_100", "T1", null);
        assertTrue(Security.verifyPurchase(key, data, sign(data)));
        // A signature over the original data fails once the data changes.
        assertFalse(Security.verifyPurchase(key, data.replace("T1", "T2"), sign(data)));
        assertFalse(Security.verifyPurchase("", data, sign(data)));
        // Undecodable key text throws rather than returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", data, sign(data)));
    }
}
