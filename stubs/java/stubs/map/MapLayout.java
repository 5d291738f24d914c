// Stand-in for a host app's map SDK (this app has none): its layout holds a page's native maps, each a plain view of one colour in a container tagged with its map id; the host's settings name it ("map"), as a host app with a map SDK does.
package stubs.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.sdk.event.helper.FinEventHelper;
import com.syvonix.lib.applet.widget.OnDrawListenLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MapLayout extends FrameLayout {
    /** The map the SDK draws: one colour. */
    public static final int MAP_COLOR = Color.rgb(170, 211, 223);

    public MapLayout(Context context) {
        super(context);
        // The runtime asks which map the SDK uses.
        FinEventHelper.INSTANCE.registerCustomEventHandler("customGetUsingMap", (viewId, param) -> "stand-in");
    }

    /** insertNativeMap puts a map for data's mapId in a container tagged with that id; other methods do nothing. */
    public void callMapMethod(String method, String data, ValueCallback<String> callback) {
        if (!"insertNativeMap".equals(method)) return;
        String mapId;
        try {
            mapId = new JSONObject(data == null ? "{}" : data).optString("mapId");
        } catch (JSONException e) {
            mapId = "";
        }
        FrameLayout container = new FrameLayout(getContext());
        container.setTag(mapId);
        OnDrawListenLayout drawLayout = new OnDrawListenLayout(getContext());
        View map = new View(getContext());
        map.setBackgroundColor(MAP_COLOR);
        drawLayout.addView(map, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(drawLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) callback.onReceiveValue("{\"errMsg\":\"insertNativeMap:ok\"}");
    }
}
