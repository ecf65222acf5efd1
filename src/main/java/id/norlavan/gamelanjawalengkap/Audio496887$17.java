package id.norlavan.gamelanjawalengkap;

final class TrackInfoLoadCallback
    implements LoadCallback
{
    final Audio496887 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Audio496887 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.dismissLoadingDialog();
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.resetTrackInfoFields();
        // Dialog 2 opens only after every field has been set and the views refreshed.
        outer.showDialog(2);
    }
}
