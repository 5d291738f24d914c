/*
 * Pairs a scope string with the user's answer, which starts unset, and carries both across
 * processes as a Parcelable. The static helpers check a scope against the known list, merge the
 * two location scopes into one answer, and strip the prefix to get a settings id. getScopeName
 * maps a known scope to its label through two parallel tables.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvonix.lib.applet.R;

/**
 * An applet's scope (a kind of user data or device use it asks for) and the user's answer to it,
 * as the scope store keeps it.
 */
public class AppletScopeBean implements Parcelable {

    public enum Status { UNSET, ALLOW, ALLOW_WHEN_USING, DISALLOW }

    /**
     * SCOPES and NAMES are matched by index, so a scope added to one needs its label at the same
     * position in the other; getScopeName relies on this.
     */
    private static final String[] SCOPES = {
            "scope.userInfo", "scope.userLocation", "scope.userLocationBackground", "scope.address",
            "scope.record", "scope.camera", "scope.writePhotosAlbum", "scope.bluetooth", "scope.getPhoneNumber"
    };
    private static final int[] NAMES = {
            R.string.fin_applet_scope_user_info, R.string.fin_applet_scope_user_location, R.string.fin_applet_scope_user_location_background,
            R.string.fin_applet_scope_address, R.string.fin_applet_scope_record, R.string.fin_applet_scope_camera,
            R.string.fin_applet_scope_write_photos_album, R.string.fin_applet_scope_bluetooth, R.string.fin_applet_scope_phone_number
    };

    private final String scope;
    private Status status = Status.UNSET;

    public AppletScopeBean(String scope) {
        this.scope = scope;
    }

    public AppletScopeBean(String scope, Status status) {
        this.scope = scope;
        this.status = status;
    }

    /** The bean of a known [scope], null for one the runtime doesn't know. */
    public static AppletScopeBean getBean(String scope) {
        for (String known : SCOPES) {
            if (known.equals(scope)) return new AppletScopeBean(scope);
        }
        return null;
    }

    /** Foreground and background location as one answer: always, while in use, never, or none yet. */
    public static Status combineLocationScopeStatus(AppletScopeBean foreground, AppletScopeBean background) {
        // A background allow wins: foreground DISALLOW with background ALLOW still gives ALLOW. A
        // foreground ALLOW or ALLOW_WHEN_USING without a background allow gives ALLOW_WHEN_USING.
        // A null bean counts as no answer.
        if (background != null && background.isAllow()) return Status.ALLOW;
        if (foreground != null && foreground.isAllow()) return Status.ALLOW_WHEN_USING;
        // This is reached only when neither scope is allowed. A denial on either side then makes
        // the location answer DISALLOW, and two unset or null beans give UNSET.
        if ((foreground != null && foreground.status == Status.DISALLOW) || (background != null && background.status == Status.DISALLOW)) {
            return Status.DISALLOW;
        }
        return Status.UNSET;
    }

    /** The id the store's privacy settings name [scope] by. */
    public static String scopeToPermissionId(String scope) {
        // Every "scope." is removed, so "scope.userLocation" becomes "userLocation"; a null scope
        // gives an empty string.
        return scope == null ? "" : scope.replace("scope.", "");
    }

    public String getScope() {
        return scope;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isAllow() {
        // ALLOW_WHEN_USING counts as allowed here; callers that must tell the two apart use
        // isAllowWhenUsing.
        return status == Status.ALLOW || status == Status.ALLOW_WHEN_USING;
    }

    public boolean isDisallow() {
        return status == Status.DISALLOW;
    }

    public boolean isAllowWhenUsing() {
        return status == Status.ALLOW_WHEN_USING;
    }

    public boolean isLocationScope() {
        return "scope.userLocation".equals(scope);
    }

    public boolean isLocationBackgroundScope() {
        return "scope.userLocationBackground".equals(scope);
    }

    public String getScopeName(Context context) {
        // An unknown scope has no label and shows as its raw string.
        for (int i = 0; i < SCOPES.length; i++) {
            if (SCOPES[i].equals(scope)) return context.getString(NAMES[i]);
        }
        return scope;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The status travels as its enum name. createFromParcel reads the two strings back in the
        // same order, scope first, and Status.valueOf turns the name back into a constant.
        dest.writeString(scope);
        dest.writeString(status.name());
    }

    public static final Creator<AppletScopeBean> CREATOR = new Creator<AppletScopeBean>() {
        @Override
        public AppletScopeBean createFromParcel(Parcel source) {
            AppletScopeBean bean = new AppletScopeBean(source.readString());
            bean.status = Status.valueOf(source.readString());
            return bean;
        }

        @Override
        public AppletScopeBean[] newArray(int size) {
            return new AppletScopeBean[size];
        }
    };
}
