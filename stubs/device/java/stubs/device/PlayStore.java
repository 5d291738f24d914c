// Stand-in for the Play Store's billing service, which isn't on this device: the service Play Billing binds to (the store's in-app billing calls), selling the products of data/play-products.json; its purchase dialog closes unpaid unless a test's call pays it (pay).
package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class PlayStore extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String STORE = "com.android.vending";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Application app;
    private boolean paying;
    private String[] dialog;
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<String> consumed = new ArrayList<>();

    private PlayStore(Application app) {
        this.app = app;
    }

    /** Puts the store on this device: Play Billing finds its billing service and binds to it. */
    public static PlayStore install() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStore store = new PlayStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = STORE;
        info.serviceInfo.name = STORE + ".billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        ComponentName service = new ComponentName(STORE, info.serviceInfo.name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service, store);
        return store;
    }

    /** A test's call: the user pays at the next purchase dialog. */
    public void pay() {
        paying = true;
    }

    /** The purchases paid, as the store reports them. */
    public List<JSONObject> purchases() {
        return new ArrayList<>(purchases);
    }

    public boolean consumed(String purchaseToken) {
        return consumed.contains(purchaseToken);
    }

    /**
     * The purchase dialog that Play Billing's [proxy] screen opened: it closes paid if the test paid
     * it, else cancelled by the user.
     */
    public void answer(Activity proxy) throws JSONException {
        ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        String[] bought = dialog;
        dialog = null;
        Intent result = new Intent();
        if (!paying || bought == null) {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, result);
            return;
        }
        paying = false;
        int n = purchases.size() + 1;
        JSONObject purchase = new JSONObject()
                .put("orderId", String.format("GPA.0000-%04d", n))
                .put("packageName", app.getPackageName())
                .put("productId", bought[0])
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "token-" + n + "-" + bought[0])
                .put("quantity", 1)
                .put("acknowledged", false);
        if (bought[1] != null) purchase.put("obfuscatedAccountId", bought[1]);
        purchases.add(purchase);
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    /** The store's in-app billing calls, by their transaction codes. */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        data.readString();
        switch (code) {
            case 1: // isBillingSupported(api, package, type)
            case 10: // isBillingSupportedExtraParams(api, package, type, extras)
                reply.writeNoException();
                reply.writeInt(OK);
                return true;
            case 2: // getSkuDetails(api, package, type, skus)
            case 901: { // getSkuDetailsExtraParams(api, package, type, skus, extras)
                data.readString();
                Bundle skus = bundle(data);
                return answer(reply, details(skus == null ? null : skus.getStringArrayList("ITEM_ID_LIST")));
            }
            case 8: { // getBuyIntentExtraParams(api, package, sku, type, payload, extras)
                String sku = data.readString();
                data.readString();
                data.readString();
                Bundle extras = bundle(data);
                return answer(reply, buyIntent(sku, extras == null ? null : extras.getString("accountId")));
            }
            case 12: { // consumePurchaseExtraParams(api, package, token, extras)
                String token = data.readString();
                Bundle out = new Bundle();
                boolean owned = false;
                for (JSONObject p : purchases) owned |= token.equals(p.optString("purchaseToken"));
                if (owned && !consumed.contains(token)) consumed.add(token);
                out.putInt("RESPONSE_CODE", owned ? OK : ITEM_NOT_OWNED);
                return answer(reply, out);
            }
            default:
                return false;
        }
    }

    private static Bundle bundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    private static boolean answer(Parcel reply, Bundle out) {
        reply.writeNoException();
        reply.writeInt(1);
        out.writeToParcel(reply, 0);
        return true;
    }

    /** The products on sale among [ids], from data/play-products.json. */
    private static Bundle details(List<String> ids) {
        Bundle out = new Bundle();
        ArrayList<String> found = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(Files.readString(Paths.get(System.getProperty("stubs.dir", "stubs"), "device", "data", "play-products.json")));
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (ids != null && ids.contains(p.getString("productId"))) found.add(p.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", found);
        return out;
    }

    /** The purchase dialog for [sku], or ITEM_UNAVAILABLE for a product not on sale. */
    private Bundle buyIntent(String sku, String accountId) {
        Bundle out = new Bundle();
        if (details(List.of(sku)).getStringArrayList("DETAILS_LIST").isEmpty()) {
            out.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return out;
        }
        dialog = new String[]{sku, accountId};
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE).putExtra("sku", sku);
        out.putInt("RESPONSE_CODE", OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }
}
