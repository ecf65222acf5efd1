package id.norlavan.gamelanjawalengkap;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
    implements Runnable
{
    final Audio496887 outer;

    UnableToGetTrackInfoTask(Audio496887 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
