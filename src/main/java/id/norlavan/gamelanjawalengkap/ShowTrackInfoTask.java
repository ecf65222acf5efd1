/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It removes the getting-track-info dialog and calls the
 * activity's helpers before filling fields, refreshing the view and then showing the dialog.
 */
package id.norlavan.gamelanjawalengkap;

final class ShowTrackInfoTask implements Runnable {
	final Audio496787 activity;    final AudioItem audioItem;
	ShowTrackInfoTask(Audio496787 activity,AudioItem audioItem) {
		 this.activity=activity;       this.audioItem=audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio496787.DIALOG_GETTING_TRACK_INFO);
		Audio496787.resetTrackInfoScroll(activity);
		Audio496787.clearPendingTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio496787.refreshTrackInfoView(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio496787.DIALOG_TRACK_INFO);
	}
}
