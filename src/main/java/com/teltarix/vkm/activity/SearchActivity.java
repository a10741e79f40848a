/*
 * Searches VK audio and shows the matches in a paged list. Enter, the D-pad center or the search
 * button calls search, which starts a new query at offset 0; the list's more-listener calls
 * getData again with the same key and the current offset. Each response replaces or extends mData,
 * hands it to AudioAdapter and calls updatePullState, which clears mIsloading and picks the footer
 * state. mSearchKey, mAudioOffset, mTotalCount and mIsloading are shared by these steps, so the
 * listener only requests another page once the previous one has finished.
 */
package com.teltarix.vkm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.teltarix.vkm.R;
import com.teltarix.vkm.adapter.AudioAdapter;
import com.teltarix.vkm.common.Constants;
import com.teltarix.vkm.view.LoadingFooter;
import com.teltarix.vkm.view.MoreListView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

    /**
     * Rows handed to the adapter; a first page replaces this list and later pages are appended to
     * it.
     */
    private ArrayList<VKApiAudio> mData = new ArrayList<VKApiAudio>();

    private MoreListView mListView;
    private AudioAdapter mAudioAdapter;

    /**
     * Moves forward by 100 after every page that arrives; a failed page is asked for again.
     */
    private int mAudioOffset = 0;
    /**
     * Total matches reported by the last page; updatePullState compares the offset with it.
     */
    private int mTotalCount;
    /**
     * Set by getData and cleared by updatePullState; the more-listener skips while it is true.
     */
    private boolean mIsloading = false;
    private EditText mEditText;
    /**
     * Query of the current search; null until the first search.
     */
    private String mSearchKey;
    private View mViewEmptyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mListView = (MoreListView) findViewById(R.id.listview);
        mViewEmptyList = findViewById(R.id.view_empty_list);
        mEditText = (EditText) findViewById(R.id.search);
        mEditText.setOnKeyListener(enterKeyHandler);
        mAudioAdapter = new AudioAdapter(this, mData);
        mListView.setAdapter(mAudioAdapter);

        // The listener reuses mSearchKey and the offset left by the last page, so it fetches the
        // next page of the same search.
        mListView.setOnMoreListener(new MoreListView.MoreListener() {
            @Override
            public void onMore() {
                if (!mIsloading) {
                    getData(mSearchKey);
                }
            }

        });
        // Before any search there is nothing to load, so the footer starts at TheEnd.
        mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
    }

    public  void onSearchPressed(View view) {
        search();
    }

    private void search() {
        mViewEmptyList.setVisibility(View.GONE);
        String searchwords = mEditText.getText().toString();
        // Empty text, or the same text as the current search, starts no request; only a new query
        // resets the offset to 0.
        if (!TextUtils.isEmpty(searchwords) && !searchwords.equals(mSearchKey)) {
            mAudioOffset = 0;
            mSearchKey = searchwords;
            getData(searchwords);
        }
    }

    public void onBackPressed(View view) {
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getData(final String key) {
        mIsloading = true;
        final ArrayList<VKApiAudio> audioList = new ArrayList<VKApiAudio>();
        VKParameters vkParameters = new VKParameters();
        // The request asks for count items starting at mAudioOffset; key is final so the callback
        // can compare it with the search that is current when the reply arrives.
        vkParameters.put("q", key);
        vkParameters.put("count", Constants.LIST_DEFAULT_COUNT);
        vkParameters.put("offset", mAudioOffset);
        vkParameters.put("sort", 2);
        VKRequest request = new VKRequest(Constants.API_AUDIO_SEARCH, vkParameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.d("SearchActivity", response.json.toString());
                // A page of an earlier search is dropped; the current search has its own request.
                if (!key.equals(mSearchKey)) {
                    return;
                }
                try {
                    // If parsing throws, audioList keeps the items read so far and the rest of the
                    // callback still runs.
                    JSONObject jsonObject = response.json.getJSONObject("response");
                    mTotalCount = jsonObject.getInt("count");
                    JSONArray result = jsonObject.getJSONArray("items");
                    for ( int i = 0 ; i < result.length() ; i ++) {
                        VKApiAudio audio = new VKApiAudio(result.getJSONObject(i));
                        audioList.add(audio);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Offset 0 marks the first page of a search: old results are replaced, and the
                // empty view shows when no items came back.
                if (mAudioOffset == 0) {
                    mData = audioList;
                    if ( mData == null || mData.size() == 0) {
                        mViewEmptyList.setVisibility(View.VISIBLE);
                    }
                } else {
                    mData.addAll(audioList);
                }
                mAudioAdapter.setNewData(mData);
                mAudioAdapter.notifyDataSetChanged();
                // The offset grows by the requested count, not by the number of items received.
                mAudioOffset += Constants.LIST_DEFAULT_COUNT;
                updatePullState();
            }

            @Override
            public void onError(VKError error) {
                // On failure mData and the offset stay as they were; only the loading flag and
                // footer are updated.
                Log.d("SearchActivity", error.toString());
                updatePullState();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("SearchActivity", "attemptFailed");
                updatePullState();
            }
        });
    }

    /**
     * Ends the loading. With a count of 250: after page 1 the offset is 100 < 250 and gives Idle,
     * and after page 3, 300 >= 250 gives TheEnd.
     */
    private void updatePullState() {
        mIsloading = false;
        if (mAudioOffset < mTotalCount) {
            mListView.setFooterLoadingState(LoadingFooter.State.Idle);
        } else {
            mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
        }
    }

    private View.OnKeyListener enterKeyHandler = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Both key-down and key-up of Enter or D-pad center return true, so the key is
            // consumed; search runs only on key-up, once per press.
            if ((keyCode == KeyEvent.KEYCODE_ENTER)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                }
                handled = true;
            }
            return handled;
        }
    };
}
