package com.mivorio.dev546104.app985278;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks (StreamInfoTask, AssetInfoTask, ShoutcastInfoTask). A page keeps
 * the running one in a single field so that cancel(true) can stop it; a cancelled task calls
 * nothing back, because AsyncTask then runs onCancelled instead of onPostExecute.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
