/*
 * Checks what the main screen shows after AppTest's launch(): the toolbar title, six playlist rows
 * with the third named, play shown and pause hidden while nothing plays, and the long-press menu
 * of a row. The activity and helpers such as list(), row() and contextMenu() come from AppTest, so
 * launch() must run first in each test.
 */
package com.zalveto.afra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ScreenTest extends AppTest {

    @Test
    public void opensWithToolbarPlaylistAndControls() throws Exception {
        launch();
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(6, list().getAdapter().getItemCount());
        // Row positions count from zero, so row(2) is the third track; the same index names the
        // context menu's header in the next test.
        assertEquals("Harbour Bells", ((android.widget.TextView) row(2).findViewById(R.id.track_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void longPressOpensTheTrackMenu() throws Exception {
        launch();
        final ContextMenuBuilder menu = contextMenu(2);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("Harbour Bells", menu.getHeaderTitle().toString());
        // The message prints every title, so a failure shows what the menu held. Containment
        // leaves order and any extra items free.
        assertTrue(titles.toString(), titles.contains("Track info") && titles.contains("Download") && titles.contains("Play"));
    }
}
