package com.syvonix.lib.applet.modules.applet_scope.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvonix.lib.applet.R;

/** One scope (permission) of an applet and whether the user allows it. */
public class AppletScopeBean implements Parcelable {

    public enum Status { ALLOW, ALLOW_WHEN_USING, DISALLOW }

    /** The scopes an applet can ask for, with their names' resources. */
    private static final String[] SCOPES = {
            "scope.userInfo", "scope.userLocation", "scope.userLocationBackground", "scope.record",
            "scope.camera", "scope.writePhotosAlbum", "scope.bluetooth", "scope.address", "scope.invoiceTitle"
    };
    private static final int[] NAMES = {
            R.string.fin_applet_scope_user_info, R.string.fin_applet_scope_location, R.string.fin_applet_scope_location_background,
            R.string.fin_applet_scope_record, R.string.fin_applet_scope_camera, R.string.fin_applet_scope_photos_album,
            R.string.fin_applet_scope_bluetooth, R.string.fin_applet_scope_address, R.string.fin_applet_scope_invoice_title
    };

    private final String scope;
    private Status status;

    public AppletScopeBean(String scope, Status status) {
        this.scope = scope;
        this.status = status;
    }

    /** A known scope, not yet answered (disallowed until the user allows it); null for an unknown one. */
    public static AppletScopeBean getBean(String scope) {
        for (String s : SCOPES) if (s.equals(scope)) return new AppletScopeBean(scope, Status.DISALLOW);
        return null;
    }

    /** The combined location row: allowed in the background, else allowed while used, else not. */
    public static Status combineLocationScopeStatus(AppletScopeBean location, AppletScopeBean background) {
        if (background != null && background.isAllow()) return Status.ALLOW;
        if (location != null && location.isAllow()) return Status.ALLOW_WHEN_USING;
        return Status.DISALLOW;
    }

    /** The id the store's privacy settings name the scope by. */
    public static String scopeToPermissionId(String scope) {
        return scope == null ? "" : scope.replaceFirst("^scope\\.", "");
    }

    public String getScope() { return scope; }

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    public boolean isAllow() { return status == Status.ALLOW || status == Status.ALLOW_WHEN_USING; }

    public boolean isDisallow() { return status == Status.DISALLOW; }

    public boolean isAllowWhenUsing() { return status == Status.ALLOW_WHEN_USING; }

    public boolean isLocationScope() { return "scope.userLocation".equals(scope); }

    public boolean isLocationBackgroundScope() { return "scope.userLocationBackground".equals(scope); }

    public String getScopeName(Context context) {
        for (int i = 0; i < SCOPES.length; i++) if (SCOPES[i].equals(scope)) return context.getString(NAMES[i]);
        return scope;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scope);
        dest.writeString(status == null ? null : status.name());
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<AppletScopeBean> CREATOR = new Creator<AppletScopeBean>() {
        @Override
        public AppletScopeBean createFromParcel(Parcel in) {
            String scope = in.readString();
            String status = in.readString();
            return new AppletScopeBean(scope, status == null ? null : Status.valueOf(status));
        }

        @Override
        public AppletScopeBean[] newArray(int size) { return new AppletScopeBean[size]; }
    };
}
