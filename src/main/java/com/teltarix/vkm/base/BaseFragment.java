/*
 * Support-library Fragment subclass with no members, adding no behaviour of its own.
 */
package com.teltarix.vkm.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
