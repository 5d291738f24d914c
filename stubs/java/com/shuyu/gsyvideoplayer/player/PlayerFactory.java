// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): takes the app's choice of player kernel; the stand-in player has none.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class<?> playManager = SystemPlayerManager.class;

    public static void setPlayManager(Class<?> manager) {
        playManager = manager;
    }
}
