/*
 * Binds VK audio items to list rows showing title, formatted duration and artist, with a play icon
 * on the row at mPlayingIndex. Each row's options button opens ListItemPop, whose two actions
 * either queue a download through AudioDownloadTask or send an audio add request. Actions look the
 * item up with getItem at the moment they run, using the row position captured when the row was
 * bound. setNewData and setPlaying change the data or the marked row and refresh the list.
 */
package com.teltarix.vkm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.teltarix.vkm.R;
import com.teltarix.vkm.adapter.base.AdapterViewHolder;
import com.teltarix.vkm.adapter.base.QuickAdapter;
import com.teltarix.vkm.common.Constants;
import com.teltarix.vkm.download.AudioDownloadTask;
import com.teltarix.vkm.download.FileUtil;
import com.teltarix.vkm.util.MessagePop;
import com.teltarix.vkm.view.ListItemPop;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.List;

public class AudioAdapter extends QuickAdapter<VKApiAudio> {

    private Context mContext;
    /**
     * Row whose play icon shows; -1 means none, and setNewData sets it back to -1.
     */
    private int mPlayingIndex = -1;

    /**
     * Replaced on every download call with the task from initTask, built on the application
     * context.
     */
    AudioDownloadTask mDownloadManageTask;

    public AudioAdapter(Context context, List<VKApiAudio> dataList) {
        super(context, dataList, R.layout.list_audio_item);
        mContext = context;
    }

    @Override
    public void bindViews(AdapterViewHolder viewHolder, VKApiAudio item, final int position) {

        // Visibility is set in both branches, so the icon reflects only this position's state.
        if (position == mPlayingIndex) {
            viewHolder.setVisible(R.id.ic_play_state, true);
        } else {
            viewHolder.setVisible(R.id.ic_play_state, false);
        }

        viewHolder.setText(R.id.audio_title, item.title);
        String longTime = formatDuration(item.duration);
        viewHolder.setText(R.id.audio_long, longTime);
        viewHolder.setText(R.id.audio_artist, item.artist);
        // The final position is captured, so the popup acts on whatever item sits at that index
        // when an action is chosen.
        viewHolder.setOnClickListener(R.id.row_options_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItemPop.show(mContext, v, new ListItemPop.ListItemPopListener() {
                    @Override
                    public void onDownload() {
                        download(position);
                    }

                    @Override
                    public void onCollect() {
                        addToMyOwner(position);
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: writable storage, already downloading, already downloaded; each outcome
     * shows exactly one toast and only the last starts a download.
     */
    private void download(int position) {
        if (!FileUtil.isExternalStorageWritable()) {
            MessagePop.ToastMessage(mContext, R.string.msg_sdcard_error);
        } else {
            VKApiAudio audio = getItem(position);
            mDownloadManageTask = AudioDownloadTask.initTask(mContext.getApplicationContext());
            if (mDownloadManageTask.isDownloading(audio)) {
                MessagePop.ToastMessage(mContext, R.string.msg_audio_is_downloading);
            } else if (mDownloadManageTask.hasDownloaded(audio)) {
                MessagePop.ToastMessage(mContext, R.string.msg_audio_has_download);
            } else {
                mDownloadManageTask.download(audio);
                MessagePop.ToastMessage(mContext, R.string.msg_audio_start_download);
            }
        }
    }

    /**
     * Sends "audio.add" with the item's owner and audio id. A toast tells whether the server added
     * it.
     */
    private void addToMyOwner(int position) {

        VKApiAudio audio = getItem(position);

        VKParameters vkParameters = new VKParameters();
        vkParameters.put("owner_id", audio.owner_id);
        vkParameters.put("audio_id", audio.id);
        VKRequest request = new VKRequest(Constants.API_AUDIO_ADD, vkParameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.d("PopularFragment", response.json.toString());
                MessagePop.ToastMessage(mContext, R.string.msg_ad_to_my_success);
            }

            @Override
            public void onError(VKError error) {
                MessagePop.ToastMessage(mContext, R.string.msg_ad_to_my_fail);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }

    public void setPlaying(int index) {
        mPlayingIndex = index;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the inherited data list by assignment.
     */
    public void setNewData(List<VKApiAudio> list) {
        data = list;
        this.notifyDataSetChanged();
        mPlayingIndex = -1;
    }

    /**
     * Splits seconds without zero-padding: 3725 gives hours 1, minutes 125/60 = 2, seconds 5, so
     * "1:2:5"; 65 gives "1:5" and 45 gives "45". Hours are taken modulo a day, so 90000 gives
     * "1:0:0".
     */
    private static String formatDuration(int totalSeconds) {
        long hours = totalSeconds % (60 * 60 * 24) / (60 * 60);
        long minutes = totalSeconds % (60 * 60) / (60);
        long seconds = totalSeconds % (60)  ;
        if (hours != 0) {
            return hours + ":" + minutes + ":"
                    + seconds ;
        }

        if (minutes != 0) {
            return minutes + ":" + seconds;
        }
        return String.valueOf(seconds);

    }
}
