/*
 * Starts the server stub through Host, builds the activity, calls host.run(), then forces a
 * 720x1280 measure and layout of the decor view so its texts can be printed and its pixels drawn
 * into a bitmap of the same size. The finally block stops the server even when a step fails, while
 * the activity's pause, stop and destroy run only when every step before them succeeded.
 */
package com.zalveto.afra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zalveto.afra.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches Audio465437 under Robolectric with the stand-in server up, prints what the
 * screen shows and writes target/screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final StubServer server = host.startServer();
        try {
            final ActivityController<Audio465437> controller = Robolectric.buildActivity(Audio465437.class).setup();
            host.run();
            final Audio465437 activity = controller.get();
            final View decor = activity.getWindow().getDecorView();
            // EXACTLY specs give the decor the same 720x1280 frame as the bitmap below, so the
            // drawing fills the image with nothing cut off or left blank.
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 1280);

            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only child views that the RecyclerView has laid out are visited, so rows that do not
            // fit in the 1280-pixel height are not printed even if the adapter holds them.
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                // The state column is added only when that view is visible.
                System.out.println("Row " + i + ": " + text(row, R.id.track_name) + " | " + text(row, R.id.track_description)
                        + (row.findViewById(R.id.track_state).getVisibility() == View.VISIBLE ? " | " + text(row, R.id.track_state) : ""));
            }
            System.out.println("Track title: " + text(decor, R.id.track_title));
            System.out.println("Time: " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));

            final Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder does not exist.
            final File png = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static String text(View parent, int id) {
        // The cast requires id to name a TextView. String.valueOf turns a null text into the
        // string "null" instead of failing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
