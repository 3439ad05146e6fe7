/*
 * Launches the app once under Robolectric and prints what the screen shows: the toolbar title,
 * each list row's texts, the status line and the top-level menu titles. When the playlist system
 * property names a file, that file is copied over the app's saved-playlist file before launch, so
 * the screen loads it.
 */
package com.garvevik.cougar;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README's start command: launches the app as Android would, with Robolectric as the host, and
 * prints what the screen shows. -Dplaylist=FILE hands the app a saved-playlist file first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty default means no file was given, and the app starts with whatever it loads on
        // its own.
        final String playlist = System.getProperty("playlist", "");
        if (playlist.length() > 0) {
            final File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio71102_playlist.json");
            // The copy fails if the parent folder is missing, so the folder is created first.
            saved.getParentFile().mkdirs();
            Files.copy(new File(playlist).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Host.start();
        final Audio71102 activity = Host.launch().get();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final RecyclerView.Adapter adapter = list.getAdapter();
        // With no adapter set the count is 0 and no rows are printed.
        final int count = adapter == null ? 0 : adapter.getItemCount();
        for (int n = 0; n < count; n++) {
            // A holder is created and bound for every position rather than read from laid-out
            // children, so rows below the visible area are printed too.
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(n));
            adapter.bindViewHolder(holder, n);
            System.out.println("Row " + n + ": " + texts(holder.itemView));
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        final Menu menu = toolbar.getMenu();
        for (int n = 0; n < menu.size(); n++) {
            final MenuItem item = menu.getItem(n);
            // A trailing " ..." marks an item that opens a submenu.
            System.out.println("Menu: " + item.getTitle() + (item.hasSubMenu() ? " ..." : ""));
        }
    }

    /**
     * Walks the view tree depth-first: a TextView gives its own text, a ViewGroup joins its
     * children's non-empty texts with " | ", and any other view gives "". For example, a row with
     * title "Tone A" and an empty subtitle yields "Tone A".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                final String child = texts(group.getChildAt(n));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
