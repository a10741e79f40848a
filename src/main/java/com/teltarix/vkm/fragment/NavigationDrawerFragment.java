/*
 * Drives the navigation drawer: a five-entry single-choice list whose clicks close the drawer and
 * pass the position to the hosting activity, and a settings entry that clears the choice and calls
 * settingFragment instead. The activity must implement NavigationDrawerCallbacks, since onAttach
 * casts it. It must also call setUp with its drawer layout before the drawer can be closed,
 * queried or driven from the action bar home button. On a first creation position 0 is reported at
 * once, before the fragment's view exists.
 */
package com.teltarix.vkm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltarix.vkm.R;

/**
 * The navigation drawer: a header with the user's photo and name, the sections Popular,
 * Recommend, My, Download and Search at positions 0 to 4, and a Settings entry.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the hosting activity; the position is the list index, 0 to 4.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void settingFragment();
    }

    /**
     * Header photo view, reachable from outside the fragment; the name view is reached only
     * through setUserName.
     */
    public ImageView mHeaderImageView;
    private TextView mUserNameView;
    private ListView mDrawerListView;
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view inside the DrawerLayout, the one closeDrawer closes and isDrawerOpen
     * tests; set by setUp.
     */
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the callbacks makes this cast throw ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on a restore, so the first section is reported only on a fresh start; while
        // setUp has not run, closeDrawer does nothing and only the callback fires.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the drawer toggle take the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mHeaderImageView = (ImageView) rootView.findViewById(R.id.drawer_header_image);
        mUserNameView = (TextView) rootView.findViewById(R.id.drawer_header_name);
        mDrawerListView = (ListView) rootView.findViewById(R.id.drawer_list);
        // Single choice with the activated row layout keeps the tapped entry highlighted; entry 0
        // is checked to match the selectItem(0) made on a fresh start.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, new String[]{
                getString(R.string.title_section_popular),
                getString(R.string.title_section_recommend),
                getString(R.string.title_section_my),
                getString(R.string.title_section_download),
                getString(R.string.title_section_search)}));
        mDrawerListView.setItemChecked(0, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        rootView.findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings is not a list entry, so no entry stays highlighted while it is shown.
                mDrawerListView.clearChoices();
                closeDrawer();
                mCallbacks.settingFragment();
            }
        });
        return rootView;
    }

    /**
     * Needs the activity's support action bar; fragmentId is the id of the drawer's container view
     * in the activity layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Invalidating the menu lets the activity rebuild it for the open or closed
                // drawer.
                super.onDrawerOpened(drawerView);
                ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Posted to run after the current main-thread work, so the toggle icon matches the drawer
        // state once the layout is set.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        // False before setUp, since no layout is known then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUserName(String name) {
        mUserNameView.setText(name);
    }

    private void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    private void selectItem(int position) {
        // Closes first, then reports; before setUp the close is skipped.
        closeDrawer();
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap to open or close the drawer, and other items fall
        // through; mDrawerToggle is made in setUp, so this relies on setUp having run.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
