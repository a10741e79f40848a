/*
 * Settings screen with two actions. Logout asks for confirmation in a custom dialog, then logs out
 * of the VK SDK and finishes the host activity. Evaluate opens the app's store page by its package
 * name. It extends AudioListFragment but holds no list, so setPlayingIndex does nothing.
 */
package com.teltarix.vkm.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltarix.vkm.R;
import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.view.CustomAlertDialog;
import com.vk.sdk.VKSdk;

public class PreferenceSettingFragment extends AudioListFragment {
    private TextView mLogoutTextView;
    private TextView mEvaluateTextView;

    public static PreferenceSettingFragment newInstance() {
        return new PreferenceSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_preference, container, false);
        mLogoutTextView = (TextView) rootView.findViewById(R.id.textview_logout);
        mEvaluateTextView = (TextView) rootView.findViewById(R.id.textview_evaluate);
        mLogoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm logs out, dismisses the dialog and finishes the host activity, in that
                // order; cancel only dismisses the dialog.
                new CustomAlertDialog(getActivity(), new CustomAlertDialog.Builder(getActivity()).setLeftButton(R.string.dialog_confirm, new CustomAlertDialog.OnCustomClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        VKSdk.logout();

                        dialog.dismiss();
                        getActivity().finish();

                    }
                }).setRightButton(R.string.dialog_cancel, new CustomAlertDialog.OnCustomClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setSubTitle(R.string.dialog_logout_prompt)).show();
            }
        });

        mEvaluateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate();
            }
        });
        return rootView;
    }

    private void evaluate() {
        try {
            // A market URI needs an installed store app to handle it. When none can, startActivity
            // throws ActivityNotFoundException, the empty catch swallows it, and the tap does
            // nothing.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Then notifies the host, which must be a MainActivity or the cast throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached();
    }

    /**
     * There is no list on this screen, so there is no row to mark.
     */
    @Override
    public void setPlayingIndex(int index) {

    }

}
