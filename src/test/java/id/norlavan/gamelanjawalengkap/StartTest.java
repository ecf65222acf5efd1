package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: each launcher activity of the manifest, as the launcher starts it, and writes a
 * picture of its screen to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsEachLauncherScreen() throws Exception {
        ScreenHost host = new ScreenHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            Intent start = new Intent(launcher).setClassName(host.app, name);
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), start)
                    .setup().get();
            host.settle();
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            assertTrue(name + " shows its tracks", rows.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(folder, name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen " + name + " -> " + file.getAbsolutePath());
        }
    }
}
