// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): the player events a screen listens to.
package com.shuyu.gsyvideoplayer.listener;

/** objects holds the title and the player, in that order. */
public interface VideoAllCallBack {

    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onError(String url, Object... objects);

    void onQuitSmallWidget(String url, Object... objects);
}
