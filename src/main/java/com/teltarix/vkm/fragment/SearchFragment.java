/*
 * Searches VK audio by the text in the search box and shows the results as a list that grows page
 * by page. search() starts a new query and resets the offset. getData() sends one page request,
 * and its listener either replaces or extends mData, advances mAudioOffset and calls
 * updatePullState(), which sets the list footer and clears the loading flag. The more-listener
 * asks for the next page only while no request is pending, and mSearchKey lets late pages of an
 * older query be dropped. Tapping a row hands the current list and position to PlayerService and
 * marks that row as playing.
 */
package com.teltarix.vkm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltarix.vkm.R;
import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.adapter.AudioAdapter;
import com.teltarix.vkm.common.Constants;
import com.teltarix.vkm.service.PlayerService;
import com.teltarix.vkm.util.SharedPreferencesEdit;
import com.teltarix.vkm.view.LoadingFooter;
import com.teltarix.vkm.view.MoreListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends AudioListFragment implements AdapterView.OnItemClickListener {

    private AudioAdapter mAudioAdapter;
    private View mProgress;
    private EditText mEditText;
    private MoreListView mListView;
    /**
     * Current result list. A new search swaps in a fresh list object, while later pages of the
     * same query are appended to this one.
     */
    private ArrayList<VKApiAudio> mData = new ArrayList<VKApiAudio>();
    /**
     * Offset for the next page request. A new search resets it to 0, and it is advanced only when
     * a page arrives.
     */
    private int mAudioOffset = 0;
    /**
     * Total matches the server reported for the current query; updatePullState compares it with
     * the offset to decide whether more pages exist.
     */
    private int mTotalCount;
    /**
     * Text of the current search. A new search with equal text is ignored, and responses for any
     * other text are discarded.
     */
    private String mSearchKey;
    private View mViewEmptyList;

    /**
     * True while a page request is pending, so reaching the end of the list cannot start a second
     * request for the same offset.
     */
    private boolean mIsloading = false;


    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        mProgress = rootView.findViewById(R.id.progressBar_search);
        mListView = (MoreListView) rootView.findViewById(R.id.listview);
        mViewEmptyList = rootView.findViewById(R.id.view_empty_list);

        mEditText = (EditText) rootView.findViewById(R.id.search);
        mEditText.setOnKeyListener(enterKeyHandler);
        mAudioAdapter = new AudioAdapter(getActivity(), mData);
        mListView.setAdapter(mAudioAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnMoreListener(new MoreListView.MoreListener() {

            @Override
            public void onMore() {
                if (!mIsloading) {
                    getData(mSearchKey);
                }
            }
        });

        // The footer starts as TheEnd; updatePullState switches it to Idle once a loaded page
        // shows that more results remain.
        mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
        View search = rootView.findViewById(R.id.btn_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // The banner is built only when the stored preference allows it, and its unit ID also
        // comes from preferences.
        if(SharedPreferencesEdit.getInstance(getActivity()).getAdmobShow()) {
            LinearLayout adViewLayout = (LinearLayout) rootView.findViewById(R.id.adView);
            AdView mAdView = new AdView(getActivity());
            mAdView.setAdUnitId(SharedPreferencesEdit.getInstance(getActivity()).getBannerAdID());
            mAdView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            adViewLayout.addView(mAdView);
        }
        return rootView;
    }


    /**
     * A new search resets the offset, so its response replaces the list rather than appending to
     * it. Empty text, or the same text as the last search, sends no request.
     */
    private void search() {
        // Hides the empty-result view from any earlier search before deciding whether to search
        // again.
        mViewEmptyList.setVisibility(View.GONE);
        String searchKeyWords = mEditText.getText().toString();
        if (!TextUtils.isEmpty(searchKeyWords)) {
            if (!searchKeyWords.equals(mSearchKey)) {
                mAudioOffset = 0;
                // Closes the soft keyboard that belongs to the search box's window before the
                // request goes out.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mSearchKey = searchKeyWords;
                mProgress.setVisibility(View.VISIBLE);
                getData(searchKeyWords);
            }
        }
    }

    /**
     * Requests one page of up to 100 items starting at mAudioOffset. The offset is advanced later,
     * when the page arrives, not here.
     */
    private void getData(final String key) {
        mIsloading = true;
        // Each request collects its items into its own list; for a first page this list becomes
        // mData itself.
        final ArrayList<VKApiAudio> audioList = new ArrayList<>();
        final VKParameters vkParameters = new VKParameters();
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
                // A JSON error stops parsing but keeps the items read before it; the page is still
                // applied and the offset still advances.
                try {
                    JSONObject jsonObject = response.json.getJSONObject("response");
                    mTotalCount = jsonObject.getInt("count");
                    JSONArray result = jsonObject.getJSONArray("items");
                    for (int i = 0; i < result.length(); i++) {
                        VKApiAudio audio = new VKApiAudio(result.getJSONObject(i));
                        audioList.add(audio);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Offset 0 means the first page of a query, so the list is replaced and an empty
                // result shows the empty view; any later page is appended.
                if (mAudioOffset == 0) {
                    mData = audioList;
                    if (mData == null || mData.size() == 0) {
                        mViewEmptyList.setVisibility(View.VISIBLE);
                    }
                } else {
                    mData.addAll(audioList);
                }
                mAudioAdapter.setNewData(mData);
                mAudioAdapter.notifyDataSetChanged();
                // Advances by the requested count, not by the items received. For example, with a
                // total of 250, a 50-item page at offset 200 moves the offset to 300, and the
                // footer becomes TheEnd.
                mAudioOffset += Constants.LIST_DEFAULT_COUNT;
                updatePullState();
            }

            @Override
            public void onError(VKError error) {
                Log.d("SearchActivity", error.toString());
                // On error the offset stays where it was, so the next onMore requests the same
                // page again.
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
     * Runs after success, error and failed attempt alike; only a page that arrived moves the
     * offset. Example with count 250: offsets become 100 and 200 (footer Idle), then 300 (footer
     * TheEnd).
     */
    private void updatePullState() {
        mIsloading = false;
        if (mAudioOffset < mTotalCount) {
            mListView.setFooterLoadingState(LoadingFooter.State.Idle);
        } else {
            mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
        }
        // Hides the progress bar that search() shows; for pages after the first it is already
        // hidden.
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes mData itself, not a copy, so pages appended to it later also reach the player's
        // list.
        startAction(PlayerService.ACTION_PLAY, mData, position);
        mAudioAdapter.setPlaying(position);
    }

    /**
     * Hands the queue to PlayerService through its static fields, then starts the service with the
     * action. The fields are set before startService so the service finds this list when it
     * handles the action.
     */
    private void startAction(String action, List<VKApiAudio> list, int position) {
        PlayerService.list = list;
        PlayerService.position = position;
        PlayerService.mNavigationSection = MainActivity.NavigationSection.Search;
        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    /**
     * The host must be a MainActivity, because the cast fails for any other activity; it is told
     * that this section is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached();
    }

    /**
     * Runs a search when Enter or D-pad center is released. Both key down and key up are consumed,
     * so the key does nothing else in the box and the search fires once per press.
     */
    private View.OnKeyListener enterKeyHandler = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                }
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void setPlayingIndex(int index) {
        mAudioAdapter.setPlaying(index);//set playing
    }
}
