package id.norlavan.gamelanjawalengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio496787 activity;
	TrackInfoErrorTask(Audio496787 activity) {
		 this.activity=activity; }
	
	@Override
	public final void run() {
		// Removes dialog 3 and reports failure with a long toast instead of showing dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
