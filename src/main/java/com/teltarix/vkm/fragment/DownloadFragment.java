/*
 * Lists the tracks already saved in the download folder and plays them through PlayerService.
 * onCreateView wires the adapter to an empty list and calls load. load reads the folder on a
 * background thread and hands the result to the adapter on the main thread. A tap puts the list
 * and position into PlayerService's static fields, starts the service with ACTION_PLAY and marks
 * the row as playing.
 */
package com.teltarix.vkm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltarix.vkm.R;
import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.adapter.DownloadMusicAdapter;
import com.teltarix.vkm.download.AudioDownloadTask;
import com.teltarix.vkm.service.PlayerService;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class DownloadFragment extends AudioListFragment implements AdapterView.OnItemClickListener {
    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView mListView;
    private DownloadMusicAdapter mMusicAdapter;
    private AudioDownloadTask mAudioDownloadTask;
    private View mViewEmptyList;
    /**
     * Replaced as a whole by load; the adapter starts with this empty list and receives the loaded
     * one through setNewData.
     */
    private List<VKApiAudio> mMusicList = new LinkedList<VKApiAudio>();

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mViewEmptyList = rootView.findViewById(R.id.view_empty_list);
        mListView = (ListView) rootView.findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mMusicAdapter = new DownloadMusicAdapter(getActivity(), mMusicList);
        mListView.setAdapter(mMusicAdapter);
        mAudioDownloadTask = AudioDownloadTask.initTask(getActivity().getApplicationContext());
        load();
        return rootView;
    }

    private void load() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread because it lists the storage folder; onPostExecute
                // reads the assigned list afterwards on the main thread.
                mMusicList = mAudioDownloadTask.getAudioFiles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The view may be destroyed before the listing finishes, so the adapter is updated
                // only while the view exists.
                if (getView() != null) {
                    mMusicAdapter.setNewData(mMusicList);
                    mMusicAdapter.notifyDataSetChanged();
                }

                // getAudioFiles returns an empty list rather than null when the folder cannot be
                // read, so the empty-state view appears in that case too.
                if (mMusicList == null || mMusicList.size() == 0) {
                    mViewEmptyList.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        startAction(PlayerService.ACTION_PLAY, mMusicList, position);
        mMusicAdapter.setPlaying(position);
    }

    private void startAction(String action, final List<VKApiAudio> list, final int position) {

        // PlayerService reads the list, position and section from static fields, so they are set
        // before startService delivers the action. The list is the object this fragment holds.
        PlayerService.list = list;
        PlayerService.position = position;
        PlayerService.mNavigationSection = MainActivity.NavigationSection.Download;




        Intent it = new Intent(getActivity(), PlayerService.class);
        it.setAction(action);
        getActivity().startService(it);
    }

    @Override
    public void setPlayingIndex(int index) {
        mMusicAdapter.setPlaying(index);
    }

    @Override
    public void onAttach(Activity activity) {
        // Then notifies the host, which must be a MainActivity or the cast throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached();
    }
}
