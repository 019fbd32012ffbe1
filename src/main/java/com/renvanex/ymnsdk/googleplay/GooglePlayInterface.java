/*
 * Runs Google Play in-app purchases and subscriptions for the payment plugin host, and reports
 * each outcome through sendResult codes and YmnDatafunSdk pay events. onInit builds the
 * BillingClient and connects. pay() first runs queryPurchases to look for earlier purchases that
 * were never delivered; only when that check reports none does it query the SKU and launch the
 * billing flow. Google Play returns the purchase in onPurchasesUpdated, and notifyPayResult posts
 * it to the trade server, retrying a few times, before consuming or acknowledging it. The flags
 * mIsPaying, mIsRePaying and mPurchaseInfo carry state between these asynchronous callbacks and
 * decide which path a later pay() call takes.
 */
package com.renvanex.ymnsdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;
import com.renvanex.ymnsdk.util.Logger;
import com.renvanex.ymnsdk.util.YmnDataFunUtils;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BillingClient is built with this object as its PurchasesUpdatedListener, so every purchase
 * result from Google Play arrives in onPurchasesUpdated.
 */
@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class GooglePlayInterface extends YmnPaymentInterface implements PurchasesUpdatedListener {
    private static final int RC_REQUEST = 10001;
    private static final int GOOGLEPLAY_OWNED_SUB_SKU = 30016;
    private static final int GOOGLEPLAY_AUTOMATIC_ORDER = 208;
    private static final int GOOGLEPLAY_GET_PRODUCT_INFO_SUCCESS = 30019;
    private static final int GOOGLEPLAY_GET_PRODUCT_INFO_FAIL = 30020;
    private static final String KEY_SKU = "sku";
    private static final String KEY_EXTRA = "extra";
    private static final String TAG = "ymn_googlePlay";
    /**
     * Retry budget for notifyPayResult. A value of 3 allows the first post plus three retries
     * before the failure is reported.
     */
    private static int MAX_NOTIFY_COUNT = 3;
    /**
     * Options from the latest pay() call. notifyPayResult and the notify-URL getters read
     * trade_code and platform_notify_url from it.
     */
    private Map<String, String> orderInfo;
    /**
     * Product details of the consumable purchase being recovered, set by getProductInfo and
     * cleared whenever no recovery is in progress.
     */
    private LinkedHashMap<String, String> missProduct;
    private BillingClient billingClient;
    /**
     * Subscriptions that Google Play reports as owned, keyed by their first SKU. isAutoSubs uses
     * it to send an owned subscription to the server instead of buying it again.
     */
    private HashMap<String, Purchase> mSubSkuMap = new HashMap<>();
    /**
     * Purchase lists from the last queryPurchases, keyed by SKU type. consumeAsync consumes the
     * INAPP entry.
     */
    private HashMap<String, List<Purchase>> mMissedPurchase = new HashMap<>();
    private boolean mIsInit;
    private boolean mIsSub;
    /**
     * Set only after a successful setup and cleared on disconnect. executeServiceRequest uses it
     * to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private boolean mIsPaying; //是否正在支付
    private boolean mIsRePaying; //是否正在补单
    /**
     * The undelivered purchase found by queryPurchases or checkSubOrder. When pay() is called for
     * the same SKU while mIsRePaying is set, this purchase is delivered instead of starting a new
     * one.
     */
    private Purchase mPurchaseInfo;

    private Gson mGson = new Gson();

    /**
     * 初始化
     *
     * @param context 上下文
     */
    @Override
    public void onInit(Context context) {
        // The client is created only when the context is an Activity, because it is built from
        // getActivity() and launchBillingFlow needs that Activity. With any other context,
        // billingClient stays null.
        super.onInit(context);
        if (context instanceof Activity) {
            //init billingClient
            billingClient = BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(this).build();
            // The init-success result and the payInit event are sent only after the billing
            // service connects. A failed setup sends neither, and a disconnect before this point
            // reports init failure.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    mIsInit = true;
                    sendResult(205, "初始化成功");
                    YmnDataFunUtils.getInstance().payInit(GooglePlayInterface.this);
                }
            });
        }
    }

    /**
     * Expects products as a JSON array string of SKU ids, for example ["a","b"], and skuType as a
     * BillingClient SKU type. It replies with a JSON object that maps each SKU to an object
     * holding its price, for example {"a":{"price":"…"}}.
     */
    @YFunction(name = "googleplay_get_products")
    public void getGpProductInfo(String products, String skuType) {
        List<String> productLists = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(products);
            for (int i = 0; i < jsonArray.length(); i++) {
                productLists.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (productLists.size() <= 0) {
            sendResult(GOOGLEPLAY_GET_PRODUCT_INFO_FAIL, "productId is empty");
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(productLists).setType(skuType);
        // leverage querySkuDetailsAsync method
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                try {
                    // An empty or null result is reported with the billing response code. A
                    // JSONException while building the reply is only printed, and no result is
                    // sent.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        JSONObject productInfos = new JSONObject();
                        String product = "";
                        String price = "";
                        for (SkuDetails details : skuDetailsList) {
                            product = details.getSku();
                            price = details.getPrice();
                            JSONObject productPrice = new JSONObject();
                            productPrice.put("price", price);
                            productInfos.put(product, productPrice);
                        }
                        sendResult(GOOGLEPLAY_GET_PRODUCT_INFO_SUCCESS, productInfos.toString());
                    } else {
                        sendResult(GOOGLEPLAY_GET_PRODUCT_INFO_FAIL, "response code : " + billingResult.getResponseCode());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void pay(Map<String, String> options) {
        super.pay(options);
        // orderInfo and mIsPaying are set before validation, so onPurchasesUpdated accepts results
        // and notifyPayResult can read trade_code even if the flow fails later.
        orderInfo = options;
        mIsPaying = true;

        String strPayLoad = options.get("client_callback");
        if (TextUtils.isEmpty(strPayLoad)) {
            sendResult(201, "支付失败数据非法（client callback is null）");
            return;
        }
        // Reset for each call. It is set to true again only on the subscription path, and
        // onPurchasesUpdated reads it to choose consume or acknowledge.
        mIsSub = false;
        try {
            final JSONObject finalJson = new JSONObject(strPayLoad);
            final String sku = finalJson.optString(KEY_SKU) != null ? finalJson.optString(KEY_SKU) : "";
            // Recovery shortcut. After queryPurchases has found an undelivered consumable and the
            // host calls pay() with that same SKU, the stored purchase is sent to the server and
            // no new billing flow is launched.
            if (mIsRePaying && mPurchaseInfo != null && sku.equals(mPurchaseInfo.getSkus().get(0))) {
                notifyPayResult(BillingClient.SkuType.INAPP, mPurchaseInfo, MAX_NOTIFY_COUNT);

            } else {
                // Undelivered purchases are checked first. A new purchase starts only when the
                // listener reports false, so a found or failing recovery blocks the billing flow.
                queryPurchases(new MissedOrdersListener() {
                    @Override
                    public void MissedOrders(boolean hasMissedOrders) {
                        if (hasMissedOrders == false) {
                            final List<String> skuList = new ArrayList<>();
                            skuList.add(sku);

                            String type;
                            // feeType "2" in client_callback selects a subscription. A missing
                            // value or any other value means a consumable INAPP product.
                            if (finalJson.optString("feeType") != null && !TextUtils.isEmpty(finalJson.optString("feeType")) && finalJson.optString("feeType").equals("2")) {
                                type = BillingClient.SkuType.SUBS;
                            } else {
                                type = BillingClient.SkuType.INAPP;
                            }
                            if (type.equals(BillingClient.SkuType.SUBS)) {
                                mIsSub = true;
                                if (!areSubscriptionsSupported()) {
                                    sendResult(201, "不支持订阅类型");
                                    return;
                                }
                                // A subscription that is already owned but not yet delivered is
                                // posted to the server with the stored purchase. The trade_code is
                                // passed where the SKU type goes, so it takes the acknowledge
                                // branch in notifyPayResult.
                                if (isAutoSubs(sku)) { //判断是否是已订阅未上传服务器的产品
                                    notifyPayResult(options.get("trade_code"), mSubSkuMap.get(sku), MAX_NOTIFY_COUNT);
                                    return;
                                }
                            }
                            // Connects again before querying, so the query runs only after a setup
                            // that returns OK.
                            startServiceConnection(new Runnable() {
                                @Override
                                public void run() {
                                    SkuDetailsParams.Builder params = SkuDetailsParams
                                            .newBuilder();
                                    params.setSkusList(skuList).setType(type).build();
                                    // leverage querySkuDetailsAsync method
                                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            // An unknown SKU returns no details, and nothing
                                            // further happens here. No result is sent for that
                                            // case.
                                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                SkuDetails skuDetails = skuDetailsList.get(0);
                                                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetails)
                                                        .setObfuscatedAccountId(getOrderId())
                                                        .setObfuscatedProfileId(getOrderNotifyUrl())
                                                        .build();
                                                // 调起支付事件
                                                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20120,
                                                        getOrderId(), 0, sku);
                                                // This only opens the Google Play purchase UI. The
                                                // outcome arrives asynchronously in
                                                // onPurchasesUpdated.
                                                billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns true only when the client reports the SUBSCRIPTIONS feature with response code OK.
     * Any other code is logged and counts as unsupported.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Checks INAPP purchases first and looks at subscriptions only when there are no INAPP
     * purchases at all. It acts on the first purchase in the PURCHASED state and then returns, so
     * at most one undelivered purchase is handled per call.
     */
    public void queryPurchases(final MissedOrdersListener missedOrdersListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (list.size() > 0) {
                            mMissedPurchase.put(BillingClient.SkuType.INAPP, list);
                            for (int i = 0; i < list.size(); i++) {
                                Purchase purchaseInfo = list.get(i);
                                if (purchaseInfo.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // A purchase without an account id carries no order id from a
                                    // flow launched by pay(). Its product details are fetched from
                                    // the server so the host can recover it, and getProductInfo
                                    // notifies the listener.
                                    if (purchaseInfo.getAccountIdentifiers().getObfuscatedAccountId() == null || purchaseInfo.getAccountIdentifiers().getObfuscatedAccountId().isEmpty()) {
                                        mPurchaseInfo = purchaseInfo;
                                        getProductInfo(purchaseInfo, i, missedOrdersListener);
                                    } else {
                                        // 未消耗未上传的二次提示，抛回YM_SDK处理
                                        missedOrdersListener.MissedOrders(true);
                                        notifyPayResult(BillingClient.SkuType.INAPP, purchaseInfo, MAX_NOTIFY_COUNT);
                                    }
                                    return;
                                }
                            }
                        } else if (areSubscriptionsSupported()) {
                            // 检测订阅
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    if (list.size() > 0) {
                                        mMissedPurchase.put(BillingClient.SkuType.SUBS, list);
                                        for (int i = 0; i < list.size(); i++) {
                                            Purchase purchaseInfo = list.get(i);
                                            if (purchaseInfo.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                // The owned subscription is recorded so that
                                                // isAutoSubs recognises it in a later pay() or
                                                // notifyPayResult. The host is told its SKU before
                                                // the server check runs.
                                                mSubSkuMap.put(purchaseInfo.getSkus().get(0), purchaseInfo);
                                                sendResult(GOOGLEPLAY_OWNED_SUB_SKU, purchaseInfo.getSkus().get(0));
                                                checkSubOrder(purchaseInfo, MAX_NOTIFY_COUNT, missedOrdersListener);
                                                return;
                                            }
                                        }
                                    } else {
                                        // 没有遗漏的订单
                                        missProduct = null;
                                        missedOrdersListener.MissedOrders(false);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the SKU of an undelivered consumable on the trade server and stores the details in
     * missProduct. The index i is not used.
     */
    public void getProductInfo(Purchase purchaseInfo, int i, MissedOrdersListener missedOrdersListener) {
        HttpHelper http = new HttpHelper(getContext());
        // The query carries the SKU, the app and package ids from AppConfig, and this plugin's id.
        // role_id is left empty.
        String url = YmnURLManagerV2.getHost("trade") + "/v2/checkfeecode?fee_code=" + purchaseInfo.getSkus().get(0) + "&app_id=" + AppConfig.getSdkAppId() + "&package_id="
                + AppConfig.getConfigId() + "&platform_id=" + getPluginId() + "&role_id=";
        http.setMethod(1);
        http.createHttpRequest(url, "", new HttpListener() {
            @Override
            public void onComplete(String response) {
                Log.e(TAG, "onComplete");
                LinkedHashMap fee = new LinkedHashMap();
                // Line breaks are removed before parsing, and getMap turns the top-level JSON
                // fields into a map.
                String responses = response.replaceAll("\\n", "");
                Map map = getMap(responses);
                if (map.get("product_price") != null) {
                    // The server price is divided by 100. For example, a product_price of 499 is
                    // stored as "4.99".
                    double price = Double.parseDouble(map.get("product_price").toString());
                    fee.put("product_price", String.valueOf(price / 100));
                }

                fee.put("product_id", map.get("product_id").toString());
                if (map.get("product_name") != null) {
                    fee.put("product_name", map.get("product_name").toString());
                }
                // Marks recovery as in progress, so that a later pay() for mPurchaseInfo's SKU
                // takes the shortcut in pay(). The listener is then told true, which stops the
                // current pay() from launching a new flow.
                mIsRePaying = true;
                missProduct = fee;
                YmnDatafunSdk.getInstance().getPayEvent().payCustomCallEvent(21150,
                        mPurchaseInfo.getSkus().get(0), url,
                        fee.toString() + "--消耗类型的补单");
                sendResult(GOOGLEPLAY_AUTOMATIC_ORDER, fee.toString());
                missedOrdersListener.MissedOrders(true);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "onError");
                // When the lookup fails, the listener still reports true, so pay() does not start
                // a new purchase while an undelivered one exists.
                missProduct = null;
                missedOrdersListener.MissedOrders(true);
            }
        });
    }

    /**
     * Each call starts a new connection attempt. The callback runs only when setup returns OK, and
     * any other setup code runs nothing.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                Log.e(TAG, "与GooglePlay断开连接");
                // A disconnect before init has completed reports init failure. A disconnect during
                // a payment reports pay failure and logs a failed pay event.
                if (mIsInit == false) {
                    sendResult(206, "初始化失败");
                }
                if (mIsPaying == true) {
                    sendResult(201, "与GooglePlay断开连接");
                    // 支付结果事件, 支付状态(0成功 其他失败)
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,
                            "", 1, "与GooglePlay断开连接");
                }
            }
        });
    }

    /**
     * Runs the request at once when connected. Otherwise it reconnects and runs it after a
     * successful setup, and if that setup fails the request is dropped.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * A non-empty platform_notify_url from the current order takes precedence. Otherwise the
     * default path on the trade host is used. The result is also stored in the billing flow as the
     * profile id.
     */
    public String getOrderNotifyUrl() {
        if (orderInfo != null) {
            String url = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return String.format("%s/v1/notify/googleplayPayNotify", YmnURLManagerV2.getHost("trade"));
    }

    /**
     * Same rule as getOrderNotifyUrl, but the fallback is the queryOrder path used by
     * checkSubOrder to verify owned subscriptions.
     */
    public String getqueryOrderNotifyUrl() {
        if (orderInfo != null) {
            String url = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return String.format("%s/v1/notify/googleplayPayNotify/queryOrder", YmnURLManagerV2.getHost("trade"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 监听支付
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // 检测订单
        if(!mIsPaying){
            // Results that arrive when no pay() is in progress are ignored here. Such purchases
            // are picked up later by queryPurchases.
            Log.e(TAG, "不是正常购买状态");
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // handlePurchase only logs the verification outcome. Each purchase in the
                // PURCHASED state is then reported as a success event and posted to the server.
                // Pending purchases are skipped.
                handlePurchase(purchase);
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // mIsSub, set in pay(), decides whether the purchase is later consumed or
                    // acknowledged.
                    String skuType = mIsSub ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                    // 支付结果事件, 支付状态(0成功 其他失败)
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,
                            getOrderId(), 0, "google支付成功");
                    notifyPayResult(skuType, purchase, MAX_NOTIFY_COUNT);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            sendResult(202, "用户取消");
            // 支付结果事件, 支付状态(0成功 其他失败)
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,
                    getOrderId(), 202, "用户取消");
        } else {
            // Any other response code reports failure with the billing debug message. mIsPaying is
            // not cleared on this path or on the cancel path.
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            // 支付结果事件, 支付状态(0成功 其他失败)
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,
                    getOrderId(), 201, billingResult.getDebugMessage());
            sendResult(201, billingResult.getDebugMessage());
        }
    }

    /**
     * Logs whether the purchase's original JSON and signature pass verifyValidSignature, and
     * returns nothing.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.e(TAG, "Got a verified purchase: " + purchase);
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The public key comes from the plugin property base64EncodedPublicKey. An IOException
            // while reading it counts as a failed check.
            String base64Key = getPropertie("base64EncodedPublicKey");

            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Posts an owned subscription to the queryOrder URL with an empty trade code. maxNotifyCount
     * is not used here, so a failure is not retried.
     */
    private void checkSubOrder(Purchase purchaseInfo, final int maxNotifyCount, final MissedOrdersListener missedOrdersListener) {
        String dataSignature = purchaseInfo.getSignature();
        JSONObject orderJson;
        try {
            orderJson = new JSONObject(purchaseInfo.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }

        NotifyPayResultAction.request(this, "", getqueryOrderNotifyUrl(), orderJson, dataSignature, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject json) {
                // Only a code of 0 in the reply marks the subscription for recovery and lets pay()
                // continue. Any other code leaves the listener uncalled.
                if (Integer.parseInt(String.valueOf(json.opt("code"))) == 0) {
                    mIsRePaying = true;
                    mPurchaseInfo = purchaseInfo;
                    missProduct = null;
                    sendResult(GOOGLEPLAY_AUTOMATIC_ORDER, purchaseInfo.getSkus().get(0));
                    Logger.e(TAG,"检验订单");
                    missedOrdersListener.MissedOrders(false);
                }
            }

            @Override
            void onFailure(int code, String msg) {
                Logger.e(TAG, msg);
                missProduct = null;
                missedOrdersListener.MissedOrders(true);
            }
        });
    }

    /**
     * True when the SKU was recorded as an owned subscription during queryPurchases.
     */
    private boolean isAutoSubs(String sku) {
        if (mSubSkuMap.containsKey(sku)) {
            return true;
        }
        return false;
    }

    /**
     * Posts the purchase JSON and signature to the trade server. On success or a code of -1, the
     * purchase is consumed for INAPP and acknowledged for any other skuType. A positive code makes
     * it retry with maxNotifyCount reduced by one.
     */
    private void notifyPayResult(final String skuType, final Purchase purchase, final int maxNotifyCount) {
        String dataSignature = purchase.getSignature();
        JSONObject orderJson;
        try {
            orderJson = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String tradeCode = accountIdentifiers.getObfuscatedAccountId();
        Log.e(TAG, "getObfuscatedProfileId--" + accountIdentifiers.getObfuscatedProfileId());
        Log.e(TAG, "getObfuscatedAccountId--" + accountIdentifiers.getObfuscatedAccountId());
        // 已经存在的sku为已订阅, 检测订单, 上传的是trade_code
        if (isAutoSubs(purchase.getSkus().get(0))) {
            tradeCode = orderInfo.get("trade_code");
        } else if (tradeCode == null || TextUtils.isEmpty(tradeCode)) {
            tradeCode = orderInfo != null ? orderInfo.get("trade_code") : tradeCode;
        }
        // The notify URL saved in the billing flow is preferred, so a recovered purchase is posted
        // to the URL its own order used.
        String tradeNotifyUrl = accountIdentifiers.getObfuscatedProfileId();
        if (tradeNotifyUrl == null || tradeNotifyUrl.isEmpty()) {
            tradeNotifyUrl = getOrderNotifyUrl();
        }
        NotifyPayResultAction.request(this, tradeCode, tradeNotifyUrl, orderJson, dataSignature, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject json) {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150,
                        getOrderId(), 0, json.toString()+"---发货成功");
                mIsPaying = false;
                // The recovery state and the success result are set on the UI thread. Consuming or
                // acknowledging starts right after, whatever the UI thread is doing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsRePaying = false;
                        mPurchaseInfo = null;
                        sendResult(200, "pay success");
                    }
                });
                if (skuType.equals(BillingClient.SkuType.INAPP)) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.e(TAG, "消耗成功");
                        }
                    });
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.e(TAG, "订阅成功");
                        }
                    });
                }
            }

            @Override
            void onFailure(int code, String msg) {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150,
                        getOrderId(), code, msg+"---发货失败");
                // A code of -1 is treated as final. The purchase is still consumed or acknowledged
                // and the recovery state cleared, so it is not offered again, and failure is
                // reported.
                if (code == -1) {
                    mIsRePaying = false;
                    mPurchaseInfo = null;
                    if (skuType.equals(BillingClient.SkuType.INAPP)) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                Log.e(TAG, "消耗成功");
                            }
                        });
                    } else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Log.e(TAG, "订阅消耗成功");
                            }
                        });
                    }

                    sendResult(201, String.format("notify pay result failure, %d | %s", code, msg));
                } else if (code > 0) {
                    if (maxNotifyCount > 0) {
                        notifyPayResult(skuType, purchase, maxNotifyCount - 1);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsPaying = false;
                                mIsRePaying = false;
                                mPurchaseInfo = null;
                                sendResult(201, String.format("notify pay result failure, %d | %s", code, msg));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fixed plugin identity read by the host. getPluginId is also sent as platform_id in
     * getProductInfo.
     */
    @Override
    public String getPluginId() {
        return "30016";
    }

    @Override
    public String getPluginName() {
        return "googleplay";
    }

    @Override
    public int getPluginVersion() {
        return 17;
    }

    @Override
    public String getSdkVersion() {
        return "4.0.0";
    }

    /**
     * Consumes every INAPP purchase recorded by the last queryPurchases, without posting it to the
     * server first. It does nothing when no INAPP query has returned purchases.
     */
    @YFunction(name = "consumeAsync")
    public void consumeAsync() {
        List<Purchase> inappPurchases = mMissedPurchase.get(BillingClient.SkuType.INAPP);
        if (mMissedPurchase.size() > 0 && inappPurchases != null) {
            for (Purchase purchase : inappPurchases) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        Log.e(TAG, "消耗成功");
                    }
                });
            }
        }
    }

    /**
     * Runs the missed-order check once init has succeeded, so undelivered purchases surface when
     * the player enters the game. The listener's result is only logged.
     */
    @YFunction(name = "enterGame")
    public void enterGame() {
        if (mIsInit == true) {
            queryPurchases(new MissedOrdersListener() {
                @Override
                public void MissedOrders(boolean hasMissedOrders) {
                    Log.e("xx", "sss");
                }
            });
        }
    }

    /**
     * Copies the top-level fields of a JSON object into a map. Nested objects and arrays stay as
     * JSONObject and JSONArray values, and malformed input returns null.
     */
    public static Map<String, Object> getMap(String jsonStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);

            @SuppressWarnings("unchecked")
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            Map<String, Object> valueMap = new HashMap<>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * true means a missed order was found, or its recovery is under way or failed, and pay() must
     * not start a new purchase. false means a new purchase may proceed.
     */
    interface MissedOrdersListener {
        void MissedOrders(boolean hasMissedOrders);
    }
}
