/*
 * Declares the view references of the info panel layout for data binding. A subclass calls the
 * protected constructor with the views it found, the constructor hands the binding component, root
 * and observed-field count to ViewDataBinding, and it stores each view in a public final field
 * that callers read directly. No rebinding, dirty tracking or variables are handled here; those
 * belong to the subclass.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

/**
 * Abstract base for the info panel: its buttons, inputs, images, switches and texts, and the
 * included title binding. Each field is named after its view id and set once in the constructor.
 * Parameters follow the order ControlPanelBinding passes them, grouped by type.
 */
public abstract class ActivityInfoBinding extends ViewDataBinding {
    /**
     * The first 23 fields are Buttons, and their parameters share that one type, so two swapped
     * Button arguments still compile and bind the wrong views.
     */
    public final Button btnLaunch;
    public final Button btnPlayback;
    public final Button btnFly;
    public final Button btnBrowse;
    public final Button etNativeLibs;
    public final Button btnSettings;
    public final Button btnManage;
    public final Button etSharedDrive;
    public final Button etMatrixRequest;
    public final Button etWindowAreaSize;
    public final Button btnDownload;
    public final Button btnFloatview;
    public final Button btnApkCheck;
    public final Button btnObbCheck;
    public final Button savePackage;
    public final Button saveGlobal;
    public final Button btnBuild;
    public final Button btnTutorial;
    public final Button btnAutoOrientation;
    public final Button btnExtendOpengl;
    public final Button btnExtendWindow;
    public final Button btnBrowseRoot;
    public final Button btnPlugins;
    public final EditText etExportApk;
    public final EditText etBsv;
    public final EditText etDisplayName;
    public final EditText etRoarFilePath;
    public final ImageView imgPersistent;
    public final ImageView imgCpumask;
    public final LinearLayout btnSetup;
    /**
     * etGamePlugins is a TextView, yet its slot sits between btnSetup and trackRenderNodes rather
     * than with the later TextViews, and callers must pass it in that position.
     */
    public final TextView etGamePlugins;
    public final RelativeLayout trackRenderNodes;
    public final SwitchCompat switchEnable;
    public final SwitchCompat trackFullscreen;
    /**
     * Eight TextViews follow in a row, again interchangeable by type, so their argument order
     * alone decides which view each field gets.
     */
    public final TextView rootText;
    public final TextView modsCount;
    public final TextView trackVolGesture;
    public final TextView trackSeek;
    public final TextView trackPause;
    public final TextView trackScale;
    public final TextView trackHook;
    public final TextView trackExit;
    /**
     * This is a binding, not a view, so the title's own views and pending bindings are reached
     * through it; the concrete bindings in this package run and invalidate it next to their own
     * flags.
     */
    public final ViewTitleBinding viewTitle;

    /**
     * The 46 parameters are the three base arguments and then one per field, in the same order as
     * the field declarations.
     */
    protected ActivityInfoBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , Button btnLaunch
            , Button btnPlayback
            , Button btnFly
            , Button btnBrowse
            , Button etNativeLibs
            , Button btnSettings
            , Button btnManage
            , Button etSharedDrive
            , Button etMatrixRequest
            , Button etWindowAreaSize
            , Button btnDownload
            , Button btnFloatview
            , Button btnApkCheck
            , Button btnObbCheck
            , Button savePackage
            , Button saveGlobal
            , Button btnBuild
            , Button btnTutorial
            , Button btnAutoOrientation
            , Button btnExtendOpengl
            , Button btnExtendWindow
            , Button btnBrowseRoot
            , Button btnPlugins
            , EditText etExportApk
            , EditText etBsv
            , EditText etDisplayName
            , EditText etRoarFilePath
            , ImageView imgPersistent
            , ImageView imgCpumask
            , LinearLayout btnSetup
            , TextView etGamePlugins
            , RelativeLayout trackRenderNodes
            , SwitchCompat switchEnable
            , SwitchCompat trackFullscreen
            , TextView rootText
            , TextView modsCount
            , TextView trackVolGesture
            , TextView trackSeek
            , TextView trackPause
            , TextView trackScale
            , TextView trackHook
            , TextView trackExit
            , ViewTitleBinding viewTitle
    ) {
        // The base class sizes its table of observed fields from localFieldCount; the bindings
        // here that register viewTitle as local field 0 pass 1.
        super(bindingComponent, root, localFieldCount);
        // Each field takes the argument of the same name, and a null argument is stored as it is.
        this.btnLaunch = btnLaunch;
        this.btnPlayback = btnPlayback;
        this.btnFly = btnFly;
        this.btnBrowse = btnBrowse;
        this.etNativeLibs = etNativeLibs;
        this.btnSettings = btnSettings;
        this.btnManage = btnManage;
        this.etSharedDrive = etSharedDrive;
        this.etMatrixRequest = etMatrixRequest;
        this.etWindowAreaSize = etWindowAreaSize;
        this.btnDownload = btnDownload;
        this.btnFloatview = btnFloatview;
        this.btnApkCheck = btnApkCheck;
        this.btnObbCheck = btnObbCheck;
        this.savePackage = savePackage;
        this.saveGlobal = saveGlobal;
        this.btnBuild = btnBuild;
        this.btnTutorial = btnTutorial;
        this.btnAutoOrientation = btnAutoOrientation;
        this.btnExtendOpengl = btnExtendOpengl;
        this.btnExtendWindow = btnExtendWindow;
        this.btnBrowseRoot = btnBrowseRoot;
        this.btnPlugins = btnPlugins;
        this.etExportApk = etExportApk;
        this.etBsv = etBsv;
        this.etDisplayName = etDisplayName;
        this.etRoarFilePath = etRoarFilePath;
        this.imgPersistent = imgPersistent;
        this.imgCpumask = imgCpumask;
        this.btnSetup = btnSetup;
        this.etGamePlugins = etGamePlugins;
        this.trackRenderNodes = trackRenderNodes;
        this.switchEnable = switchEnable;
        this.trackFullscreen = trackFullscreen;
        this.rootText = rootText;
        this.modsCount = modsCount;
        this.trackVolGesture = trackVolGesture;
        this.trackSeek = trackSeek;
        this.trackPause = trackPause;
        this.trackScale = trackScale;
        this.trackHook = trackHook;
        this.trackExit = trackExit;
        this.viewTitle = viewTitle;
    }

}
