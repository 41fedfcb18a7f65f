/*
 * Opens a playable HTTP response for a Pandora track, with one recovery attempt. The track's URL
 * is tried first. If that fails or the URL is not HTTP, the track is re-queued through the
 * repository, its URL is read again and opened once more, and a PandoraException is thrown if that
 * also fails. The caller owns the returned Response and must close it.
 */
package com.telvitor.plugin.pandora.utils;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.exceptions.PandoraException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class StreamUtils {
    public static Response openAudioStream(OkHttpClient client, PandoraTrackItem currentTrack) throws PandoraException {
        Response resp = null;
        try {
            String audioURL = currentTrack.getURL();
            // Only URLs starting with "http" (which includes https) are fetched; any other URL
            // leaves resp null and goes straight to recovery.
            if (audioURL.startsWith("http")) {
                resp = openUrl(client, audioURL);
            }
        } catch (Exception e) {
            closeResponse(null);
        }

        try {
            if (resp == null || !resp.isSuccessful()) {
                try {
                    PluginUtils.getPandoraRepository().queueTrack(currentTrack);
                } catch (MediaDBException e) {
                    // Repository errors surface as a PandoraException carrying the raw message.
                    throw new PandoraException(e.getRawMessage());
                }
                closeResponse(resp);

                String audioURL = currentTrack.getURL();
                if (audioURL.startsWith("http")) {
                    resp = openUrl(client, audioURL);
                }
                if (resp == null || !resp.isSuccessful()) {
                    throw new PandoraException("Can not restore audio source");
                }
            }
            return resp;
        } catch (PandoraException e) {
            closeResponse(resp);
            throw e;
        }
    }

    private static void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }

    private static Response openUrl(OkHttpClient client, String audioURL) throws PandoraException {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(audioURL);
            builder.get();
            // A blocking call; an HTTP error status still returns a Response, which
            // openAudioStream checks with isSuccessful.
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new PandoraException(e.getMessage());
        }
    }



}
