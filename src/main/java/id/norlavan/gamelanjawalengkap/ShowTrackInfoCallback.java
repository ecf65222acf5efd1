package id.norlavan.gamelanjawalengkap;

final class ShowTrackInfoCallback implements MetadataTask.TrackCallback {
	final Audio496787 activity; final AudioItem audioItem;
	ShowTrackInfoCallback(Audio496787 activity,AudioItem audioItem) { 
		      this.activity=activity;this.audioItem=audioItem; 
      }
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Fetched metadata goes straight to the activity's track info display.
		activity.showTrackInfo(audioItem, trackMetadata);     }
	
	@Override
	public final void onStatus(String html, int returnCode) {
	   // The response text is kept only for return codes -3 and -1
	   switch(returnCode) { case -3: case -1: activity.lastHtml = html;  }
 }
}
