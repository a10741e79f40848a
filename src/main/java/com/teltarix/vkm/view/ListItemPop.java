/*
 * Pops up a two-entry menu at a row's anchor view and forwards the choice to a
 * ListItemPopListener.
 */
package com.teltarix.vkm.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.teltarix.vkm.R;

/**
 * The menu of a list row: download the audio, or add it to my audio.
 */
public class ListItemPop {

    public interface ListItemPopListener {
        void onDownload();

        void onCollect();
    }

    public static void show(Context context, View anchor, final ListItemPopListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // The string resource ids double as item ids, which is how the click handler tells the
        // entries apart; the fourth argument, the order, keeps download first.
        popupMenu.getMenu().add(0, R.string.menu_download, 0, R.string.menu_download);
        popupMenu.getMenu().add(0, R.string.menu_add_to_my, 1, R.string.menu_add_to_my);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.string.menu_download) {
                    listener.onDownload();
                } else {
                    listener.onCollect();
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
