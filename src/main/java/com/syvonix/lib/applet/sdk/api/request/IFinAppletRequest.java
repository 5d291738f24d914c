package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * A request to start an applet: which applet (an id, or a QR code the applet server resolves) and
 * how to run it (its own task and process, or shared ones; a game's kind).
 */
public abstract class IFinAppletRequest {

    public enum GameType { Native }

    public enum ProcessMode { SINGLE, MULTI }

    public enum TaskMode { SINGLE, MULTI }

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

    public boolean isSingleProcess() {
        return singleProcess && processMode != ProcessMode.MULTI;
    }

    public void setSingleProcess(boolean singleProcess) {
        this.singleProcess = singleProcess;
    }

    public boolean isSingleTask() {
        return taskMode == TaskMode.SINGLE;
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

    /** The applet as far as the request names it. */
    public abstract FinAppInfo toFinAppInfo();

    private FinAppInfo.StartParams startParams;
    private String fromAppId;

    /** Where the applet opens, and the applet that opened it (navigation between applets). */
    public IFinAppletRequest setStartParams(FinAppInfo.StartParams startParams, String fromAppId) {
        this.startParams = startParams;
        this.fromAppId = fromAppId;
        return this;
    }

    protected FinAppInfo baseInfo(String appId) {
        FinAppInfo info = new FinAppInfo(appId);
        if (gameType != null) info.setGameType(gameType.name());
        info.setStartParams(startParams);
        info.setFromAppId(fromAppId);
        return info;
    }
}
