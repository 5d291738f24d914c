/*
 * Page callbacks: a page left the screen, or a page settled into view.
 */
package com.games.yikegames.ui.main.video;

public interface VideoPageListener {
    void onPageReleased(boolean isForward, int position);

    void onPageSelected(int position, boolean isLast);
}
