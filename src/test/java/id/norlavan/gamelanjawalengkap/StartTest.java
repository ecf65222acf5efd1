/*
 * Finds the app's launcher activities through the package manager, expects two, and starts each
 * with the launcher's intent through one ScreenHost. Each screen's toolbar title is checked
 * against its manifest label, its rows against being empty, and its decor view is drawn into a PNG
 * file. The second test steps through runNext one service at a time to watch a screen's list
 * arrive through LOAD and then EXPAND, with the refresh progress shown in between, and then
 * watches a refresh repeat the expansion.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: each launcher activity of the manifest, as the launcher starts it, and writes a
 * picture of its screen to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host; within the first test
     * both screens share one host and one AudioService.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startsEachLauncherScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        // A relative path, resolved against the working directory.
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            Intent start = new Intent(launcher).setClassName(host.app, name);
            @SuppressWarnings("unchecked")
            Activity activity = host.start((Class<? extends Activity>) Class.forName(name), start);
            host.settle();
            assertEquals(screen.loadLabel(host.app.getPackageManager()),
                    ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            assertTrue(name + " shows its tracks", rows.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            // Measured at exact size and laid out again, so the tree is drawn at the window's full
            // size; the NATIVE graphics mode lets the canvas draw actual pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The file is named after the class name after its last dot.
            File file = new File(folder, name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen " + name + " -> " + file.getAbsolutePath());
        }
    }

    @Test
    public void expandableListArrivesThroughItsManagerWithTheRefreshProgress() {
        // No settle yet, so the list has not arrived.
        Audio496887 activity = host.start(Audio496887.class, null);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // There is no adapter until the list arrives.
        assertNull(rows.getAdapter());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        host.runNext(); // LOAD finds no saved list
        host.runNext(); // so the screen asks for EXPAND, and the refresh progress shows
        // The expanded action view is the refresh progress.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Bonang, Gender, and the two tracks of more.m3u; saved for the next start
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(host.app.getFileStreamPath("Audio496887_playlist.json").exists());

        // Refresh asks for the expansion again, with the progress shown until it is in
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The action is checked in full with peek, leaving the intent for settle to run.
        assertEquals("id.norlavan.gamelanjawalengkap.Audio496887.PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows.getAdapter().getItemCount());
    }
}
