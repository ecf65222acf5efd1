package id.norlavan.gamelanjawalengkap;

final class TrackInfoLoadCallback implements LoadCallback {
	final Audio496787 activity; final AudioItem audioItem;
	TrackInfoLoadCallback(Audio496787 activity,AudioItem audioItem) { 
		this.activity=activity;this.audioItem=audioItem; 
      }
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The getting-track-info dialog is removed and the scroll offset reset before new values
		// are written. A null trackInfo leaves artist, album and year empty.
		activity.removeDialog(Audio496787.DIALOG_GETTING_TRACK_INFO);
		Audio496787.resetTrackInfoScroll(activity);
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio496787.refreshTrackInfoView(activity);
		activity.showingTrackInfo = true;
		Audio496787.clearPendingTrackInfo(activity);
		// The track info dialog is shown only after the fields are filled and the pending lookup
		// is cleared.
		activity.showDialog(Audio496787.DIALOG_TRACK_INFO);
	}
}
