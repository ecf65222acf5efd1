/*
 * Acts as the Android system around the app's screens in a Robolectric run. The constructor fixes
 * every track's length, makes AsyncTask work run inline, creates one AudioService and routes
 * bindService to its binder. Tests then start screens and call settle, or runNext one step at a
 * time, to drain the main looper and run each service started meanwhile. Start commands for
 * AudioService go to the bound instance, so the screens and the service share state. close must
 * run after each test.
 */
package id.norlavan.gamelanjawalengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Android system's part in a Robolectric run of the screens: it binds AudioService for them,
 * runs the services they start, and gives every track a length (Robolectric's MediaPlayer plays
 * only what is registered).
 */
final class ScreenHost {
    /**
     * Every track reports 3000 ms, which the screens show as "0:03".
     */
    static final int TRACK_MILLIS = 3000;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final ServiceController<AudioService> audioController;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    ScreenHost() {
        // The provider ignores the source, so every track gets the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background work (the track info tasks) runs at once; its result still comes through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A single instance is kept, so the service the screens bind to is the one that receives
        // their start commands in run.
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        // A bind to AudioService now returns this instance's binder instead of creating a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /**
     * Starts a screen as the launcher does.
     */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Recreates the last screen started, as a rotation does.
     */
    Activity recreate() {
        // Only the latest controller is recreated; the caller gets the new activity instance and
        // must drop the old one.
        return screens.get(screens.size() - 1).recreate().get();
    }

    /**
     * Closes the screens and ends the service, as leaving the app does, so nothing of this run
     * stays registered for the next.
     */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Paused, stopped and destroyed in lifecycle order, in the order the screens were
            // started.
            screen.pause().stop().destroy();
        }
        audioController.destroy();
    }

    /**
     * Runs the main looper and every service started meanwhile, until nothing is left to do.
     */
    void settle() {
        // The body is empty because runNext does the work; the loop stops only after a pass that
        // starts no service.
        while (runNext()) {
        }
    }

    /**
     * Runs the main looper, then the next service started, if any.
     */
    boolean runNext() {
        // The looper runs first, so callbacks posted by the last service run before the next
        // started intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            run(intent);
        }
        // True when a service ran, so that settle tries again.
        return intent != null;
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Flags 0 and start id 1 on every command.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // The worker thread's part, run here so the result is in when this returns.
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Any other service goes through the normal create and start command.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // A failed lookup or invocation fails the test.
            throw new AssertionError(e);
        }
    }
}
