/*
 * Shows a paged list of VK tracks from one source, chosen by setAudioType before the view is
 * created: popular, recommendations or the user's own audio. onCreateView picks the API method and
 * page size, then starts a refresh. Pull-to-refresh and the list's load-more callback both reach
 * getData, guarded by mIsloading so that only one request runs at a time. The response callback
 * parses the array for the chosen type, replaces the data on the first page or appends later
 * pages, and updatePullState advances mAudioOffset and sets the footer. Tapping a row hands the
 * list and position to PlayerService.
 */
package com.teltarix.vkm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PopularFragment extends AudioListFragment implements AdapterView.OnItemClickListener {
    /**
     * Values for setAudioType; each one selects the API method, page size, response parser and
     * navigation section.
     */
    public static final int AUDIO_TYPE_POPULAR = 1;
    public static final int AUDIO_TYPE_RECOMMENDATIONS = 2;
    public static final int AUDIO_TYPE_OWNER = 3;
    public static final String AUDIO_TYPE = "audio_type";
    private PullToRefreshLayout mPullToRefreshLayout;
    private MoreListView mListView;
    private ArrayList<VKApiAudio> mData;
    private AudioAdapter mMusicAdapter;
    private View mViewEmptyList;
    /**
     * True while a request is outstanding. onStartRefresh and the load-more listener skip when it
     * is set, and each of the three request callbacks clears it.
     */
    private boolean mIsloading;
    /**
     * Offset sent with the next request; while it is 0, the response replaces the list instead of
     * extending it.
     */
    private int mAudioOffset = 0;
    private int mAudioType = 0;
    /**
     * Item count reported by the recommendations and own-audio responses; the popular parser never
     * sets it.
     */
    private int mTotalCount = 0;
    private String mApiMethod;
    private int mCount;

    private SharedPreferencesEdit mSharedPreferencesEdit;

    public static PopularFragment newInstance() {
        return new PopularFragment();
    }

    /**
     * Must be called before onCreateView. With the default 0 no case matches, so mApiMethod stays
     * null and mCount stays 0.
     */
    public void setAudioType(int type) {
        mAudioType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSharedPreferencesEdit = SharedPreferencesEdit.getInstance(getActivity());

        // Page sizes: popular 100 (LIST_DEFAULT_COUNT), recommendations 400, own audio 1000.
        switch (mAudioType) {
            case AUDIO_TYPE_POPULAR:
                mApiMethod = Constants.API_AUDIO_GET_POPULAR;
                mCount = Constants.LIST_DEFAULT_COUNT;
                break;
            case AUDIO_TYPE_RECOMMENDATIONS:
                mApiMethod = Constants.API_AUDIO_GET_RECOMMENDATIONS;
                mCount =400;
                break;
            case AUDIO_TYPE_OWNER:
                mApiMethod = Constants.API_AUDIO_GET;
                mCount = 1000;
                break;
        }
        View rootView = inflater.inflate(R.layout.fragment_popular, container, false);
        mViewEmptyList = rootView.findViewById(R.id.view_empty_list);
        mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        onStartRefresh();
                    }
                })
                .setup(mPullToRefreshLayout);

        mListView = (MoreListView) rootView.findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setOnMoreListener(new MoreListView.MoreListener() {
            @Override
            public void onMore() {
                if (!mIsloading) {
                    mIsloading = true;
                    getData();
                }
            }
        });
        mData = new ArrayList<VKApiAudio>();
        mMusicAdapter = new AudioAdapter(getActivity(), mData);
        mListView.setAdapter(mMusicAdapter);
        // The footer starts at TheEnd; updatePullState switches it to Idle once a page arrives and
        // more may remain.
        mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
        mPullToRefreshLayout.setRefreshing(true);
        onStartRefresh();
        if (SharedPreferencesEdit.getInstance(getActivity()).getAdmobShow()) {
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
     * Popular responses carry the array directly under response. On a JSONException the trace is
     * printed and null is returned, which onComplete treats as no data.
     */
    private JSONArray getPopResult(JSONObject json) {
        JSONArray result = null;
        try {
            result = json.getJSONArray("response");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recommendations responses nest items and count under response, and count feeds the
     * end-of-list check. If count is missing, items is still returned but mTotalCount keeps its
     * previous value.
     */
    private JSONArray getRecommResult(JSONObject json) {
        JSONArray result = null;
        try {
            JSONObject jsonObject = json.getJSONObject("response");

            result = jsonObject.getJSONArray("items");

            mTotalCount =  jsonObject.getInt("count");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resets the offset to 0 so the response replaces the list. This is ignored while a request is
     * running, so a pull during a load-more does nothing.
     */
    private void onStartRefresh() {
        if (!mIsloading) {
            mViewEmptyList.setVisibility(View.GONE);
            mIsloading = true;
            mAudioOffset = 0;
            getData();
        }

    }
    private JSONArray getMyAudioResult(JSONObject json) {
        JSONArray result = null;
        try {
            JSONObject jsonObject = json.getJSONObject("response");

            result = jsonObject.getJSONArray("items");

            mTotalCount =  jsonObject.getInt("count");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void getData() {
        final ArrayList<VKApiAudio> audioList = new ArrayList<VKApiAudio>();
        VKParameters vkParameters = new VKParameters();
        // only_eng and genre_id are sent as 0 for all three methods. Offset and count select the
        // page; for example, offset 200 with count 100 asks for the third page.
        vkParameters.put("only_eng",0);
        vkParameters.put("genre_id",0);
        vkParameters.put("offset", mAudioOffset);
        Log.d("AudioOffset", "" + mAudioOffset);
        vkParameters.put("count", mCount);
        VKRequest request = new VKRequest(mApiMethod, vkParameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                Log.d("PopularFragment", response.json.toString());
                mIsloading = false;
                // A response that fails to parse counts as no data: hasNodata stays true.
                boolean hasNodata = true;
                try {
                    JSONArray result = null;
                    switch (mAudioType) {
                        case AUDIO_TYPE_POPULAR:
                            result = getPopResult(response.json);
                            break;
                        case AUDIO_TYPE_RECOMMENDATIONS:
                            result = getRecommResult(response.json);
                            break;
                        case AUDIO_TYPE_OWNER:
                            result = getMyAudioResult(response.json);
                            break;


                    }
                    if (result == null || result.length() == 0) {
                        hasNodata = true;
                    } else {
                        hasNodata = false;
                        for (int i = 0; i < result.length(); i++) {
                            // A JSONException here ends the loop, but the items already added are
                            // kept and hasNodata is already false.
                            VKApiAudio audio = new VKApiAudio(result.getJSONObject(i));
                            audioList.add(audio);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // mAudioOffset still holds this request's offset here, because updatePullState
                // advances it afterwards. The first page replaces mData with a new list; later
                // pages append to it.
                if (mAudioOffset == 0) {
                    mData = audioList;
                    if (mData == null || mData.size() == 0) {
                        mViewEmptyList.setVisibility(View.VISIBLE);
                    }
                } else {
                    mData.addAll(audioList);
                }
                mMusicAdapter.setNewData(mData);
                updatePullState(hasNodata);
            }

            @Override
            public void onError(VKError error) {
                Log.d("PopularFragment", error.toString());
                // An error ends the spinner and sets the footer to TheEnd without moving the
                // offset; a later pull starts again from 0.
                updatePullState(true);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("PopularFragment", "attemptFailed");
                updatePullState(true);
            }

        });
    }

    /**
     * With data, the offset advances by a full page even if fewer items came back. Example for
     * recommendations, count 400 and total 950: pages at 0, 400 and 800 move the offset to 400,
     * 800 and 1200. Since 1200 - 950 >= 0, the footer becomes TheEnd after the third page. Popular
     * has no total, so its footer stays Idle until an empty or failed response.
     */
    private void updatePullState(boolean hasNodata) {
        mIsloading = false;
        if (hasNodata) {
            mPullToRefreshLayout.setRefreshComplete();
            mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
        } else {

            // The pull spinner runs only for the first page; later pages come from the footer.
            if (mAudioOffset == 0) {
                mPullToRefreshLayout.setRefreshComplete();
            }
            mAudioOffset += mCount;

            if(mAudioType == AUDIO_TYPE_POPULAR) {
                mListView.setFooterLoadingState(LoadingFooter.State.Idle);
                Log.d("PopularFragment","setFooterLoadingState = Idle ");
            }else{
                if(mAudioOffset - mTotalCount>=0){
                    mListView.setFooterLoadingState(LoadingFooter.State.TheEnd);
                    Log.d("PopularFragment","setFooterLoadingState = TheEnd ");
                }else{
                    mListView.setFooterLoadingState(LoadingFooter.State.Idle);
                    Log.d("PopularFragment","setFooterLoadingState = Idle ");
                }
            }


        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        startAction(PlayerService.ACTION_PLAY, mData, position);

        mMusicAdapter.setPlaying(position);


    }


    private void startAction(String action, final List<VKApiAudio> list, final int position) {

        PlayerService.list = list;
        PlayerService.position = position;
        // Records which navigation section the playing list came from; an unmatched type leaves
        // the previous value in place.
        switch (mAudioType) {
            case AUDIO_TYPE_POPULAR:
                PlayerService.mNavigationSection = MainActivity.NavigationSection.Popular;
                break;
            case AUDIO_TYPE_RECOMMENDATIONS:
                PlayerService.mNavigationSection = MainActivity.NavigationSection.Recommend;
                break;
            case AUDIO_TYPE_OWNER:
                PlayerService.mNavigationSection = MainActivity.NavigationSection.My;
                break;
        }


        Intent it = new Intent(getActivity(), PlayerService.class);
        it.setAction(action);
        getActivity().startService(it);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        // Then notifies the host, which must be a MainActivity or the cast throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached();
    }

    @Override
    public void setPlayingIndex(int index) {
        mMusicAdapter.setPlaying(index);
    }
}
