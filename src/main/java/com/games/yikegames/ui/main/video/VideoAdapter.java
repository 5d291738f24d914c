/*
 * Feeds a RecyclerView of video rows. onCreateViewHolder inflates recycler_item and
 * VideoViewHolder looks up its views once. onBindViewHolder hands each holder to bindItem, which
 * points the row's CustomPlayVideoPlayer at the URL of the VideoBean at that position and sets its
 * controls and playback flags. The adapter keeps the caller's list itself, so its size drives
 * getItemCount and each bound position indexes straight into it.
 */
package com.games.yikegames.ui.main.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.games.yikegames.R;
import com.games.yikegames.logic.model.VideoBean;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.List;

/**
 * Binds each holder's player to the URL of the item at the bound position.
 */
public class VideoAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose elements are cast to VideoBean on every bind, so an element of any other type
     * fails with ClassCastException only when its row is bound.
     */
    private List videos;

    public VideoAdapter(List videos, Context context) {
        this.context = context;
        this.videos = videos;
    }

    private Context context;

    /**
     * 赋值
     */
    public void bindItem(final VideoViewHolder holder, final int position) {
        // The item's url goes to the player, and the literal string is passed as the title, which
        // the next lines then hide.
        holder.videoPlayer.setUpLazy(((VideoBean) (videos.get(position))).url, true, null, null, "视频播放标题");
        //隐藏title
        holder.videoPlayer.getTitleTextView().setVisibility(View.GONE);
        //隐藏返回键
        holder.videoPlayer.getBackButton().setVisibility(View.GONE);
        //设置全屏按键功能
        holder.videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player full screen with the context stored at construction, then
                // reports the click to the analytics auto-track helper.
                holder.videoPlayer.startWindowFullscreen(context, false, true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Tag holds the same URL set up above, read from the bound position.
        holder.videoPlayer.setTag((((VideoBean)(videos.get(position))).url));
        holder.videoPlayer.setPlayPosition(position);

        // These flags are set again on every bind because a recycled holder keeps whatever its
        // previous row set on the player.
        holder.videoPlayer.setAutoFullWithSize(true);
        holder.videoPlayer.setReleaseWhenLossAudio(false);
        holder.videoPlayer.setShowFullAnimation(true);
        holder.videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        holder.videoPlayer.setIsTouchWiget(false);
        holder.videoPlayer.getCurrentPlayer().setLooping(true);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recycler_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Item count follows the list size.
        return videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns VideoViewHolder.
        bindItem((VideoViewHolder) holder, position);
    }

    /**
     * Nested, so the adapter reads its private view fields directly; the lookups run once per
     * inflated row and are reused across binds.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private CustomPlayVideoPlayer videoPlayer;
        private ImageView loadingImage;
        private RelativeLayout playerContainer;

        public VideoViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_video);
            videoPlayer = itemView.findViewById(R.id.videoPlayer);
            loadingImage = itemView.findViewById(R.id.loading);
            playerContainer = itemView.findViewById(R.id.layout_video_container);
        }
    }
}
