package id.norlavan.gamelanjawalengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio496787 activity;
	TrackInfoErrorTask(Audio496787 activity) {
		 this.activity=activity; }
	
	@Override
	public final void run() {
		// Removes the getting-track-info dialog and reports failure with a long toast instead of
		// showing the track info dialog.
		activity.removeDialog(Audio496787.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
