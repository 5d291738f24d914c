/*
 * Holds one apps row; a null field means "unset", and the DAO then leaves that column out of
 * writes and filters.
 */
package com.syvonix.lib.game.gamedata;

public class GameInfo {

    public String appId;
    public String userId;
    public Integer played;
    public Long playAtTime;

    public Integer authLocation;

    @Deprecated
    public Integer authUserInfo;

    public Integer removed;
    public String extend;

    public Integer authRecord;
    public Integer authWritePhotosAlbum;
    public Integer authCamera;

    public String reserve;

}
