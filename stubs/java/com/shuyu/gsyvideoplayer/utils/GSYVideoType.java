// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): the render type in use, always 0 (a TextureView).
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    public static int getRenderType() {
        return 0;
    }
}
