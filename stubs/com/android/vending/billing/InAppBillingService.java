// Stand-in of the Google Play Store's billing service, which the billing library binds to.
// It knows the catalogue of products that the host hands it and takes no payment: nothing is owned,
// and every purchase is refused.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int BUY_INTENT = 8;
    private static final int OWNED_PURCHASES = 11;
    private static final int CONSUME = 12;
    private static final int SKU_DETAILS = 901;
    private static final int ACKNOWLEDGE = 902;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;
    private final JSONArray catalogue;

    /** @param catalogue a JSON array of the products' SkuDetails objects ({@code productId}, {@code type}, {@code price}, …) */
    public InAppBillingService(String catalogue) throws JSONException {
        this.catalogue = new JSONArray(catalogue);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // billing API version
        data.readString(); // the app's package
        Bundle answer;
        switch (code) {
            case IS_BILLING_SUPPORTED:
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case SKU_DETAILS: {
                String type = data.readString();
                answer = skuDetails(type, readBundle(data).getStringArrayList("ITEM_ID_LIST"));
                break;
            }
            case OWNED_PURCHASES:
                answer = ownedPurchases(data.readString());
                break;
            case BUY_INTENT: {
                String sku = data.readString();
                String type = data.readString();
                data.readString(); // developer payload
                answer = buyIntent(sku, type, readBundle(data));
                break;
            }
            case CONSUME:
                answer = consume(data.readString());
                break;
            case ACKNOWLEDGE:
                answer = acknowledge(data.readString());
                break;
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    protected static Bundle response(int code, String debugMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putString("DEBUG_MESSAGE", debugMessage);
        return bundle;
    }

    /** The catalogue's products of this type among those asked for. */
    private Bundle skuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            if (type.equals(product.optString("type")) && skus.contains(product.optString("productId"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0, "");
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** The purchases of this type that the user owns: none, as no payment is taken here. */
    protected Bundle ownedPurchases(String type) {
        Bundle bundle = response(0, "");
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    /** Play's purchase screen for a product, with the buyer's account and profile ids in {@code extras}: refused here. */
    protected Bundle buyIntent(String sku, String type, Bundle extras) {
        return response(BILLING_UNAVAILABLE, "This stand-in of Google Play takes no payment.");
    }

    protected Bundle consume(String purchaseToken) {
        return response(ITEM_NOT_OWNED, "Nothing is owned here.");
    }

    protected Bundle acknowledge(String purchaseToken) {
        return response(ITEM_NOT_OWNED, "Nothing is owned here.");
    }
}
