/*
 * Binds downloaded VK audio items to rows showing title and artist, with the play icon visible
 * only on the row at mPlayingIndex. setNewData swaps the list and clears the marker; setPlaying
 * moves the marker; both refresh the list.
 */
package com.teltarix.vkm.adapter;

import android.content.Context;

import com.teltarix.vkm.R;
import com.teltarix.vkm.adapter.base.AdapterViewHolder;
import com.teltarix.vkm.adapter.base.QuickAdapter;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.List;

public class DownloadMusicAdapter extends QuickAdapter<VKApiAudio> {

    /**
     * Index of the row that shows the play marker; -1, as setNewData sets it, means none.
     */
    private int mPlayingIndex = -1;

    public DownloadMusicAdapter(Context context, List<VKApiAudio> dataList) {
        super(context, dataList, R.layout.list__download_audio_item);
    }

    @Override
    public void bindViews(AdapterViewHolder viewHolder, VKApiAudio music, int position) {

        // Both branches set the icon, so each row shows the marker only for its own position.
        if (position == mPlayingIndex) {
            viewHolder.setVisible(R.id.ic_play_state, true);
        } else {
            viewHolder.setVisible(R.id.ic_play_state, false);
        }

        viewHolder.setText(R.id.audio_title, music.title);
        viewHolder.setText(R.id.audio_artist, music.artist);
    }

    public void setNewData(List<VKApiAudio> list) {
        data = list;
        this.notifyDataSetChanged();
        mPlayingIndex = -1;
    }

    public void setPlaying(int index) {
        mPlayingIndex = index;
        this.notifyDataSetChanged();
    }
}
