/*
 * Base for Robolectric tests that drive the activity Audio465437 from start to end. launch starts
 * the server once, builds and resumes the activity, runs queued work through host and lays out the
 * screen. Helpers then find rows, open their context menus, click views, record local broadcasts
 * and reach the running services. tearDown stops the server and clears the static singletons, so
 * each test starts from nothing.
 */
package com.zalveto.afra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalveto.afra.stubs.StubServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the app as a user opens it, with the stand-in server up, and gives the tests the
 * screen's parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Host host = new Host();
    StubServer server;
    ActivityController<Audio465437> controller;
    Audio465437 activity;
    final List<Intent> broadcasts = new ArrayList<Intent>();

    void launch() throws Exception {
        // The server survives a second launch within one test, which reuses it.
        if (server == null) {
            server = host.startServer();
        }
        // setup drives the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio465437.class).setup();
        activity = controller.get();
        host.run();
        // Laying out here means the rows exist as soon as launch returns.
        layout();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Statics outlive the test in Robolectric's sandbox, as they would outlive an activity.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Records the local broadcasts of these actions. */
    void listen(String... actions) {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is registered on host.app's manager and never unregistered; tearDown drops
        // that manager, and the receiver goes with it.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    List<String> broadcastActions() {
        // LocalBroadcastManager delivers from the main looper, so idling the looper first lets
        // queued broadcasts reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps what follows the last dot, so "com.zalveto.afra.AudioCache.broadcast.SAVED"
            // becomes "SAVED"; actions from different senders with the same suffix therefore read
            // alike.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        final View decor = activity.getWindow().getDecorView();
        // Exact specs of 720 by 2560 pixels give the RecyclerView a fixed area, so its rows are
        // created and bound when it is laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 2560);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        layout();
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, which is
        // why layout runs first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    ContextMenuBuilder contextMenu(int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the row's listener, so the app's own handler fills the menu just
        // as it would on a long press.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the row and chooses the item with this title. */
    void choose(int position, String title) {
        final ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their text whatever their type.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("No context menu item " + title);
    }

    MenuItem optionsItem(int id) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    AudioService audioService() {
        return host.service(AudioService.class);
    }

    AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }
}
