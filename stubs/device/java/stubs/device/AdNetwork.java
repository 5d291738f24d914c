// Stand-in for the ad networks behind AppLovin MAX, which can't be reached here: a MAX network adapter (the SDK's public adapter API) with an ad only where a test's call gives one (fill); the ad reaches the SDK as AppLovin's mediation server would send it, through the SDK's own mediated-ad load (internal names of applovin-sdk 13.1.0), and the SDK tells the app through the listener the app set.
package stubs.device;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.applovin.impl.mediation.ads.a;
import com.applovin.impl.sdk.j;
import com.applovin.impl.u2;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class AdNetwork extends MediationAdapterBase implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter {
    /** What closes the full-screen ad on screen. */
    private static Runnable close;

    public AdNetwork(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * A test's call: the network [network] answers the load under way of the app's MAX ad object [ad]
     * (a MaxAppOpenAd, MaxInterstitialAd, MaxRewardedAd or MaxAdView) with an ad.
     */
    public static void fill(Object ad, String network) {
        Context app = RuntimeEnvironment.getApplication();
        j sdk = AppLovinSdk.getInstance(app).a();
        Object impl = field(ad, a.class);
        MaxAdFormat format = (MaxAdFormat) field(impl, MaxAdFormat.class);
        String unit = (String) call(ad, "getAdUnitId");
        Activity activity = ad instanceof android.view.View && ((android.view.View) ad).getContext() instanceof Activity
                ? (Activity) ((android.view.View) ad).getContext() : null;
        try {
            JSONObject spec = new JSONObject().put("class", AdNetwork.class.getName()).put("name", network)
                    .put("network_name", network).put("ad_format", format.getLabel());
            JSONObject answer = new JSONObject().put("ad_unit_id", unit).put("ad_format", format.getLabel());
            u2 mediated = u2.a(0, new HashMap<>(), spec, answer, sdk);
            sdk.P().loadThirdPartyMediatedAd(unit, mediated, activity, (a.a) field(impl, a.a.class));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user closes the full-screen ad on screen (a rewarded one has rewarded them by then). */
    public static void close() {
        Runnable r = close;
        close = null;
        if (r != null) r.run();
    }

    /** The MAX ad object of type [type] that the app keeps in [holder]. */
    public static <T> T adOf(Object holder, Class<T> type) {
        return type.cast(field(holder, type));
    }

    private static Object field(Object o, Class<?> type) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((c == o.getClass() || !Modifier.isStatic(f.getModifiers())) && type.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(o);
                        if (value != null) return value;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + type.getName() + " in " + o);
    }

    private static Object call(Object o, String method) {
        try {
            return o.getClass().getMethod(method).invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void initialize(MaxAdapterInitializationParameters params, Activity activity, OnCompletionListener done) {
        done.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
    }

    @Override public String getSdkVersion() { return "1.0"; }

    @Override public String getAdapterVersion() { return "1.0.0"; }

    @Override public void onDestroy() {
    }

    @Override public void loadAppOpenAd(MaxAdapterResponseParameters params, Activity activity, MaxAppOpenAdapterListener l) {
        l.onAppOpenAdLoaded();
    }

    @Override public void showAppOpenAd(MaxAdapterResponseParameters params, Activity activity, MaxAppOpenAdapterListener l) {
        close = l::onAppOpenAdHidden;
        l.onAppOpenAdDisplayed();
    }

    @Override public void loadInterstitialAd(MaxAdapterResponseParameters params, Activity activity, MaxInterstitialAdapterListener l) {
        l.onInterstitialAdLoaded();
    }

    @Override public void showInterstitialAd(MaxAdapterResponseParameters params, Activity activity, MaxInterstitialAdapterListener l) {
        close = l::onInterstitialAdHidden;
        l.onInterstitialAdDisplayed();
    }

    @Override public void loadRewardedAd(MaxAdapterResponseParameters params, Activity activity, MaxRewardedAdapterListener l) {
        l.onRewardedAdLoaded();
    }

    @Override public void showRewardedAd(MaxAdapterResponseParameters params, Activity activity, MaxRewardedAdapterListener l) {
        close = () -> {
            l.onUserRewarded(getReward());
            l.onRewardedAdHidden();
        };
        l.onRewardedAdDisplayed();
    }

    /** A banner's creative: a view naming the ad. */
    @Override public void loadAdViewAd(MaxAdapterResponseParameters params, MaxAdFormat format, Activity activity, MaxAdViewAdapterListener l) {
        TextView creative = new TextView(activity != null ? activity : getApplicationContext());
        creative.setText(params.getAdUnitId() + " " + format.getLabel() + " ad");
        l.onAdViewAdLoaded(creative);
    }
}
