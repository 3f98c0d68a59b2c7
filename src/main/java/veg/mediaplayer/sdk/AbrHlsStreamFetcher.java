/*
 * Worker thread that parses the HLS playlist at the player's connection URL, stores its stream
 * list on the player, logs each entry and wakes waiters on waitGetHLSStreams.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class AbrHlsStreamFetcher extends MediaPlayer.WorkerThread {
    final MediaPlayer mediaPlayer;

    AbrHlsStreamFetcher(MediaPlayer mediaPlayer) {
        // Needed because WorkerThread is an inner class of MediaPlayer.
        mediaPlayer.super();
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        M3U8 abrhls = new M3U8();
        abrhls.getDataAndParse(mediaPlayer.playerConfig.getConnectionUrl());

        mediaPlayer.abrHLSStreams = abrhls.getChannelList();

        if(mediaPlayer.abrHLSStreams != null) {
            for (int i = 0;  i < mediaPlayer.abrHLSStreams.size(); i++) {
                Log.i("MediaPlayer","abrGetHLSStreams URL:" + mediaPlayer.abrHLSStreams.get(i).URL + " ID:" + mediaPlayer.abrHLSStreams.get(i).ID + " BANDWIDTH:" + mediaPlayer.abrHLSStreams.get(i).BANDWIDTH +" CODECS:" +mediaPlayer.abrHLSStreams.get(i).CODECS + " RESOLUTION:" +mediaPlayer.abrHLSStreams.get(i).RESOLUTION+ " ");
            }
        }
        // Waiters are woken even when the list is null, and only then is the player's task
        // reference dropped.
        mediaPlayer.waitGetHLSStreams.notify("abrGetHLSStreams list ready.");
        mediaPlayer.abrHLSFetchTask = null;
    }
}
