package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * A request to start an applet: which applet (an id, or a QR code the applet server resolves) and
 * how to run it.
 */
public abstract class IFinAppletRequest {

    public enum GameType { Native }

    public enum ProcessMode { MULTI }

    public enum TaskMode { MULTI }

    private boolean singleProcess = true;
    private GameType gameType;
    private ProcessMode processMode;
    private TaskMode taskMode;

    public static RemoteFinAppletRequest fromAppId(String appId) {
        return new RemoteFinAppletRequest(appId);
    }

    public static QrCodeFinAppletRequest fromQrCode(String qrCode) {
        return new QrCodeFinAppletRequest(qrCode);
    }

    public boolean getSingleProcess() {
        return singleProcess;
    }

    public void setSingleProcess(boolean singleProcess) {
        this.singleProcess = singleProcess;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public void setProcessMode(ProcessMode processMode) {
        this.processMode = processMode;
    }

    public TaskMode getTaskMode() {
        return taskMode;
    }

    public void setTaskMode(TaskMode taskMode) {
        this.taskMode = taskMode;
    }

    public abstract FinAppInfo toFinAppInfo();
}
