// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): names the platform MediaPlayer as the player kernel.
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager {
}
