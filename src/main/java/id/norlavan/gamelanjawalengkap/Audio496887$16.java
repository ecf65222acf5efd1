package id.norlavan.gamelanjawalengkap;

final class MetadataCallback implements id.norlavan.gamelanjawalengkap.MetadataTask.TrackCallback
{
    final Audio496887 outer;
    final AudioItem item;

    MetadataCallback(Audio496887 audio, AudioItem item1)
    {
        outer = audio;
        item = item1;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onMetadataFailed(String s, int i)
    {
        // Only codes -1 and -3 keep the failure text in lastFailedHtml. Every other code is
        // dropped without any effect.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            outer.lastFailedHtml = s;
            break;
        }
    }
}
