package id.norlavan.gamelanjawalengkap;

final class ShowTrackInfoTask
    implements Runnable
{
    final Audio496887 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio496887 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    /**
     * Opens the info dialog with only title and description. Artist, album, year and shoutcast are
     * always blanked here.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissLoadingDialog();
        outer.resetTrackInfoFields();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
