/*
 * Owns a list footer view and shows its state; setState changes the spinner, the text and the
 * stored state together, so the view and getState always agree.
 */
package com.teltarix.vkm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltarix.vkm.R;

/**
 * The footer of a MoreListView: nothing while Idle, a spinner while Loading, a note at TheEnd.
 */
public class LoadingFooter {

    public enum State {
        Idle, Loading, TheEnd
    }

    private final View mView;
    private final View mProgress;
    private final TextView mText;
    private State mState = State.Idle;

    public LoadingFooter(Context context) {
        // Inflated with no parent, since the list attaches it later as a footer.
        mView = LayoutInflater.from(context).inflate(R.layout.loading_footer, null);
        mProgress = mView.findViewById(R.id.loading_progress);
        mText = (TextView) mView.findViewById(R.id.loading_text);
        setState(State.Idle);
    }

    public View getView() {
        return mView;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        mProgress.setVisibility(state == State.Loading ? View.VISIBLE : View.GONE);
        if (state == State.Idle) {
            // Idle empties the text but leaves the footer view in the list.
            mText.setText(null);
        } else {
            mText.setText(state == State.Loading ? R.string.footer_loading : R.string.footer_end);
        }
    }
}
