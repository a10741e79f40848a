/*
 * Base type for list screens that can be told which row is playing.
 */
package com.teltarix.vkm.fragment;

import com.teltarix.vkm.base.BaseFragment;

public abstract class AudioListFragment extends BaseFragment {
    public abstract void setPlayingIndex(int index);



}
