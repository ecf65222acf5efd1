/*
 * Runs each test once per screen class, through a new ScreenHost that starts the screen with no
 * intent and settles, so the first track is already playing. The helpers read views, click, and
 * open the options menu or a row's context menu, and each step that acts ends with a settle so
 * service commands and screen updates are in before the assertions. The tests check the service's
 * state, the saved modes, toasts, dialogs and the activities and services started.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Each screen as a user works it: taps, its buttons, its options menu and a row's context menu.
 * Both screens start playing their first track, as they do on a fresh launch.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package prefix for the preference file name and the SetRingtoneService extra keys.
     */
    private static final String P = "id.norlavan.gamelanjawalengkap.";
    /**
     * Group ids of the row context menu items; contextMenu matches on the group, not on the item
     * id.
     */
    private static final int TRACK_INFO = 6, SET_RINGTONE = 1, SET_NOTIFICATION_SOUND = 2, SHARE = 4;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array holds one run's constructor arguments, and "{0}" names the run after the
        // class.
        return Arrays.asList(new Object[] { Audio496787.class }, new Object[] { Audio496887.class });
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private Activity activity;

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void start() {
        host = new ScreenHost();
        // No intent here, unlike StartTest, which passes the launcher's.
        activity = host.start(screen, null);
        host.settle();
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The row must already be laid out; a position with no bound holder gives no view.
     */
    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Settling after the click lets the service act and the screen redraw before anything is read.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private Menu optionsMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Called directly so checked items reflect the current modes before the menu is read.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Long-presses a row and picks the item of the given group from its context menu.
     */
    private void contextMenu(int index, int group) {
        // Fills the menu the way a long press would, without a real press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        // A missing group fails the test instead of passing silently.
        throw new AssertionError("no item of group " + group);
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call checks a new share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() {
        AudioService service = host.audioService;
        // Tapping row 1 makes the service play index 1.
        row(1).performClick();
        host.settle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        String title = service.getCurrentItem().title;
        assertEquals(title, text(R.id.track_title));
        // The 3000 ms track length shows as "0:03" and is also the seek bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(ScreenHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows a state drawable.
        assertNotNull("the row is marked", ((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // next moves from 1 to 2, and prev moves back to 1.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 1500 ms then shows
        // as "0:01", so the time is shown in whole seconds rounded down.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Stop comes from the options menu, and the play button shows again afterwards.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenus() {
        // Both screens use this same file, and the modes are stored as enum names.
        SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        // Shuffle starts off, drawn with a filter other than the play button's; once turned on it
        // matches the play button's filter.
        assertFalse("off is drawn dimmer", play.getColorFilter().equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // Parallel arrays of expected toasts and modes: from off, each tap of the repeat indicator
        // moves to one track, then all tracks, then off again.
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        // The menu sets a mode directly rather than cycling.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackShowsItsToast() {
        // The service plays the first track
        menu(R.id.share);
        // The share text is "Listening to " followed by the playing item's title.
        assertEquals("Listening to " + host.audioService.getCurrentItem().title, sharedText());
        // Sharing from row 2 uses that row's item, not the playing one.
        contextMenu(2, SHARE);
        AudioItem third = host.audioService.getPlaylist().get(2);
        assertEquals("Listening to " + third.title, sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheSectionsTheTrackHas() {
        AudioItem first = host.audioService.getPlaylist().get(0);
        // The header of a row's context menu is that row's title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(first.title, menu.getHeaderTitle().toString());
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == TRACK_INFO) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // Before settling, the progress dialog is the latest one; the settle that follows brings
        // in the lookup result, and the info dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(first.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(first.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The assets carry no tags, so those sections stay hidden
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoStillOpensWhenTheScreenTurnsDuringTheLookup() {
        AudioItem first = host.audioService.getPlaylist().get(0);
        // the lookup is still running when the screen is recreated
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, TRACK_INFO);
        // Restored before recreating, so any lookup started from here on runs inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate returns a new instance; reassigning the field keeps the helpers pointed at it.
        activity = host.recreate();
        // Android shows the restored progress dialog (3) again; Robolectric keeps no dialogs across it
        activity.showDialog(3);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    private void allowWriteSettings(boolean allowed) {
        // The app-op mode for changing system settings, with MODE_ERRORED standing for a denial.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denied at first, so the screen has to ask for it.
        allowWriteSettings(false);
        contextMenu(1, SET_RINGTONE);
        // Changing system settings is granted in the system's screen, after the app's question
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The captured intent is reused below to deliver the result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granted before the result arrives, so the screen's check on return sees the permission.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then storage, through the permission request
        assertEquals(SET_RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No service yet: the storage permission is still pending.
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is handed straight to the activity, as the system would hand it.
        activity.onRequestPermissionsResult(SET_RINGTONE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // peek leaves the intent queued rather than running it.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals(host.audioService.getPlaylist().get(1).title, item.title);
        // The folder extra is the screen's simple class name, and type 1 is
        // RingtoneManager.TYPE_RINGTONE.
        assertEquals(screen.getSimpleName(), started.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamIsNeverSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service's own item is changed, so the screen sees it; with everything granted, the
        // refusal can only come from the stream type.
        host.audioService.getPlaylist().get(1).streamInfo = AudioItem.StreamInfo.LIVE;
        contextMenu(1, SET_NOTIFICATION_SOUND);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}
