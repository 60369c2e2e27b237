package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_software_settings. The settings page: its rows, switches and the
 * version, install and log-upload states.
 */
public final class FragmentSoftwareSettingsBinding implements ViewBinding {
    @NonNull
    public final ScrollView rootLayout;

    @NonNull
    public final ImageView ivModuleBack;

    @NonNull
    public final TextView tvSetLocalCache;

    @NonNull
    public final TextView tvCacheSize;

    @NonNull
    public final LinearLayout llRateApp;

    @NonNull
    public final TextView tvIcpNo;

    @NonNull
    public final TextView tvUserAgreement;

    @NonNull
    public final TextView itemThirdInformationCollection;

    @NonNull
    public final TextView itemPersonalInformationCollection;

    @NonNull
    public final TextView tvIcpNo2;

    @NonNull
    public final TextView tvPushSet;

    @NonNull
    public final TextView tvOpenTeenager;

    @NonNull
    public final SwitchCompat swDebug;

    @NonNull
    public final SwitchCompat swTbs;

    @NonNull
    public final SwitchCompat swSpFlag;

    @NonNull
    public final LinearLayout itemHiddenInAudit;

    @NonNull
    public final TextView rbCheckUpdate;

    @NonNull
    public final TextView tvVersion;

    @NonNull
    public final LinearLayout llPatchUpdate;

    @NonNull
    public final TextView tvCurrentVersion;

    @NonNull
    public final TextView nowVersion;

    @NonNull
    public final LinearLayout llInstallProgress;

    @NonNull
    public final TextView tvUpdateDebugLog;

    @NonNull
    public final TextView tvUpdateLog;

    @NonNull
    public final LinearLayout layoutUploadPlayerLog;

    @NonNull
    public final TextView tvUploadPlayerLog;

    @NonNull
    public final TextView tvLogFile;

    @NonNull
    public final TextView tvDownloadManager;

    @NonNull
    public final TextView tvShowKillAllToken;

    @NonNull
    public final TextView myQRCode;

    @NonNull
    public final TextView fileChooser;

    @NonNull
    public final TextView testMenu;

    @NonNull
    public final ProgressBar loadingView;

    @NonNull
    public final TextView tvLogout;

    @NonNull
    public final TextView tvExitLogin;

    private FragmentSoftwareSettingsBinding(@NonNull ScrollView rootLayout,
                                            @NonNull ImageView ivModuleBack,
                                            @NonNull TextView tvSetLocalCache,
                                            @NonNull TextView tvCacheSize,
                                            @NonNull LinearLayout llRateApp,
                                            @NonNull TextView tvIcpNo,
                                            @NonNull TextView tvUserAgreement,
                                            @NonNull TextView itemThirdInformationCollection,
                                            @NonNull TextView itemPersonalInformationCollection,
                                            @NonNull TextView tvIcpNo2,
                                            @NonNull TextView tvPushSet,
                                            @NonNull TextView tvOpenTeenager,
                                            @NonNull SwitchCompat swDebug,
                                            @NonNull SwitchCompat swTbs,
                                            @NonNull SwitchCompat swSpFlag,
                                            @NonNull LinearLayout itemHiddenInAudit,
                                            @NonNull TextView rbCheckUpdate,
                                            @NonNull TextView tvVersion,
                                            @NonNull LinearLayout llPatchUpdate,
                                            @NonNull TextView tvCurrentVersion,
                                            @NonNull TextView nowVersion,
                                            @NonNull LinearLayout llInstallProgress,
                                            @NonNull TextView tvUpdateDebugLog,
                                            @NonNull TextView tvUpdateLog,
                                            @NonNull LinearLayout layoutUploadPlayerLog,
                                            @NonNull TextView tvUploadPlayerLog,
                                            @NonNull TextView tvLogFile,
                                            @NonNull TextView tvDownloadManager,
                                            @NonNull TextView tvShowKillAllToken,
                                            @NonNull TextView myQRCode,
                                            @NonNull TextView fileChooser,
                                            @NonNull TextView testMenu,
                                            @NonNull ProgressBar loadingView,
                                            @NonNull TextView tvLogout,
                                            @NonNull TextView tvExitLogin) {
        this.rootLayout = rootLayout;
        this.ivModuleBack = ivModuleBack;
        this.tvSetLocalCache = tvSetLocalCache;
        this.tvCacheSize = tvCacheSize;
        this.llRateApp = llRateApp;
        this.tvIcpNo = tvIcpNo;
        this.tvUserAgreement = tvUserAgreement;
        this.itemThirdInformationCollection = itemThirdInformationCollection;
        this.itemPersonalInformationCollection = itemPersonalInformationCollection;
        this.tvIcpNo2 = tvIcpNo2;
        this.tvPushSet = tvPushSet;
        this.tvOpenTeenager = tvOpenTeenager;
        this.swDebug = swDebug;
        this.swTbs = swTbs;
        this.swSpFlag = swSpFlag;
        this.itemHiddenInAudit = itemHiddenInAudit;
        this.rbCheckUpdate = rbCheckUpdate;
        this.tvVersion = tvVersion;
        this.llPatchUpdate = llPatchUpdate;
        this.tvCurrentVersion = tvCurrentVersion;
        this.nowVersion = nowVersion;
        this.llInstallProgress = llInstallProgress;
        this.tvUpdateDebugLog = tvUpdateDebugLog;
        this.tvUpdateLog = tvUpdateLog;
        this.layoutUploadPlayerLog = layoutUploadPlayerLog;
        this.tvUploadPlayerLog = tvUploadPlayerLog;
        this.tvLogFile = tvLogFile;
        this.tvDownloadManager = tvDownloadManager;
        this.tvShowKillAllToken = tvShowKillAllToken;
        this.myQRCode = myQRCode;
        this.fileChooser = fileChooser;
        this.testMenu = testMenu;
        this.loadingView = loadingView;
        this.tvLogout = tvLogout;
        this.tvExitLogin = tvExitLogin;
    }

    @NonNull
    public static FragmentSoftwareSettingsBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivModuleBack = ViewBindings.findChildViewById(rootView, R.id.ivModuleBack);
        if (ivModuleBack == null) {
            throw missing(rootView, R.id.ivModuleBack);
        }
        TextView tvSetLocalCache = ViewBindings.findChildViewById(rootView, R.id.tvSetLocalCache);
        if (tvSetLocalCache == null) {
            throw missing(rootView, R.id.tvSetLocalCache);
        }
        TextView tvCacheSize = ViewBindings.findChildViewById(rootView, R.id.tvCacheSize);
        if (tvCacheSize == null) {
            throw missing(rootView, R.id.tvCacheSize);
        }
        LinearLayout llRateApp = ViewBindings.findChildViewById(rootView, R.id.llRateApp);
        if (llRateApp == null) {
            throw missing(rootView, R.id.llRateApp);
        }
        TextView tvIcpNo = ViewBindings.findChildViewById(rootView, R.id.tvIcpNo);
        if (tvIcpNo == null) {
            throw missing(rootView, R.id.tvIcpNo);
        }
        TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, R.id.tvUserAgreement);
        if (tvUserAgreement == null) {
            throw missing(rootView, R.id.tvUserAgreement);
        }
        TextView itemThirdInformationCollection = ViewBindings.findChildViewById(rootView, R.id.itemThirdInformationCollection);
        if (itemThirdInformationCollection == null) {
            throw missing(rootView, R.id.itemThirdInformationCollection);
        }
        TextView itemPersonalInformationCollection = ViewBindings.findChildViewById(rootView, R.id.itemPersonalInformationCollection);
        if (itemPersonalInformationCollection == null) {
            throw missing(rootView, R.id.itemPersonalInformationCollection);
        }
        TextView tvIcpNo2 = ViewBindings.findChildViewById(rootView, R.id.tvIcpNo2);
        if (tvIcpNo2 == null) {
            throw missing(rootView, R.id.tvIcpNo2);
        }
        TextView tvPushSet = ViewBindings.findChildViewById(rootView, R.id.tvPushSet);
        if (tvPushSet == null) {
            throw missing(rootView, R.id.tvPushSet);
        }
        TextView tvOpenTeenager = ViewBindings.findChildViewById(rootView, R.id.tvOpenTeenager);
        if (tvOpenTeenager == null) {
            throw missing(rootView, R.id.tvOpenTeenager);
        }
        SwitchCompat swDebug = ViewBindings.findChildViewById(rootView, R.id.swDebug);
        if (swDebug == null) {
            throw missing(rootView, R.id.swDebug);
        }
        SwitchCompat swTbs = ViewBindings.findChildViewById(rootView, R.id.swTbs);
        if (swTbs == null) {
            throw missing(rootView, R.id.swTbs);
        }
        SwitchCompat swSpFlag = ViewBindings.findChildViewById(rootView, R.id.swSpFlag);
        if (swSpFlag == null) {
            throw missing(rootView, R.id.swSpFlag);
        }
        LinearLayout itemHiddenInAudit = ViewBindings.findChildViewById(rootView, R.id.itemHiddenInAudit);
        if (itemHiddenInAudit == null) {
            throw missing(rootView, R.id.itemHiddenInAudit);
        }
        TextView rbCheckUpdate = ViewBindings.findChildViewById(rootView, R.id.rbCheckUpdate);
        if (rbCheckUpdate == null) {
            throw missing(rootView, R.id.rbCheckUpdate);
        }
        TextView tvVersion = ViewBindings.findChildViewById(rootView, R.id.tvVersion);
        if (tvVersion == null) {
            throw missing(rootView, R.id.tvVersion);
        }
        LinearLayout llPatchUpdate = ViewBindings.findChildViewById(rootView, R.id.llPatchUpdate);
        if (llPatchUpdate == null) {
            throw missing(rootView, R.id.llPatchUpdate);
        }
        TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, R.id.tvCurrentVersion);
        if (tvCurrentVersion == null) {
            throw missing(rootView, R.id.tvCurrentVersion);
        }
        TextView nowVersion = ViewBindings.findChildViewById(rootView, R.id.nowVersion);
        if (nowVersion == null) {
            throw missing(rootView, R.id.nowVersion);
        }
        LinearLayout llInstallProgress = ViewBindings.findChildViewById(rootView, R.id.llInstallProgress);
        if (llInstallProgress == null) {
            throw missing(rootView, R.id.llInstallProgress);
        }
        TextView tvUpdateDebugLog = ViewBindings.findChildViewById(rootView, R.id.tvUpdateDebugLog);
        if (tvUpdateDebugLog == null) {
            throw missing(rootView, R.id.tvUpdateDebugLog);
        }
        TextView tvUpdateLog = ViewBindings.findChildViewById(rootView, R.id.tvUpdateLog);
        if (tvUpdateLog == null) {
            throw missing(rootView, R.id.tvUpdateLog);
        }
        LinearLayout layoutUploadPlayerLog = ViewBindings.findChildViewById(rootView, R.id.layoutUploadPlayerLog);
        if (layoutUploadPlayerLog == null) {
            throw missing(rootView, R.id.layoutUploadPlayerLog);
        }
        TextView tvUploadPlayerLog = ViewBindings.findChildViewById(rootView, R.id.tvUploadPlayerLog);
        if (tvUploadPlayerLog == null) {
            throw missing(rootView, R.id.tvUploadPlayerLog);
        }
        TextView tvLogFile = ViewBindings.findChildViewById(rootView, R.id.tvLogFile);
        if (tvLogFile == null) {
            throw missing(rootView, R.id.tvLogFile);
        }
        TextView tvDownloadManager = ViewBindings.findChildViewById(rootView, R.id.tvDownloadManager);
        if (tvDownloadManager == null) {
            throw missing(rootView, R.id.tvDownloadManager);
        }
        TextView tvShowKillAllToken = ViewBindings.findChildViewById(rootView, R.id.tvShowKillAllToken);
        if (tvShowKillAllToken == null) {
            throw missing(rootView, R.id.tvShowKillAllToken);
        }
        TextView myQRCode = ViewBindings.findChildViewById(rootView, R.id.myQRCode);
        if (myQRCode == null) {
            throw missing(rootView, R.id.myQRCode);
        }
        TextView fileChooser = ViewBindings.findChildViewById(rootView, R.id.fileChooser);
        if (fileChooser == null) {
            throw missing(rootView, R.id.fileChooser);
        }
        TextView testMenu = ViewBindings.findChildViewById(rootView, R.id.testMenu);
        if (testMenu == null) {
            throw missing(rootView, R.id.testMenu);
        }
        ProgressBar loadingView = ViewBindings.findChildViewById(rootView, R.id.loadingView);
        if (loadingView == null) {
            throw missing(rootView, R.id.loadingView);
        }
        TextView tvLogout = ViewBindings.findChildViewById(rootView, R.id.tvLogout);
        if (tvLogout == null) {
            throw missing(rootView, R.id.tvLogout);
        }
        TextView tvExitLogin = ViewBindings.findChildViewById(rootView, R.id.tvExitLogin);
        if (tvExitLogin == null) {
            throw missing(rootView, R.id.tvExitLogin);
        }
        return new FragmentSoftwareSettingsBinding((ScrollView) rootView, ivModuleBack, tvSetLocalCache, tvCacheSize, llRateApp, tvIcpNo, tvUserAgreement, itemThirdInformationCollection, itemPersonalInformationCollection, tvIcpNo2, tvPushSet, tvOpenTeenager, swDebug, swTbs, swSpFlag, itemHiddenInAudit, rbCheckUpdate, tvVersion, llPatchUpdate, tvCurrentVersion, nowVersion, llInstallProgress, tvUpdateDebugLog, tvUpdateLog, layoutUploadPlayerLog, tvUploadPlayerLog, tvLogFile, tvDownloadManager, tvShowKillAllToken, myQRCode, fileChooser, testMenu, loadingView, tvLogout, tvExitLogin);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentSoftwareSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSoftwareSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_software_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootLayout;
    }
}
