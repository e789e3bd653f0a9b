package com.garlano.player.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Decides what one address is: a media stream to play directly (a playlist with the address
 * itself, marked playable) or a playlist to read (its entries, to be decided in turn). The result
 * is null when the address cannot be reached, and empty when it holds nothing to play.
 */
public class DetermineActionTask extends AsyncTask<String, Void, Playlist> {
    private static final String TAG = DetermineActionTask.class.getSimpleName();
    private static final int TIMEOUT = 15000;
    /** Playlists are small; a longer text is not one. */
    private static final int MAX_PLAYLIST_BYTES = 256 * 1024;

    private final MusicRetrieverPreparedListener mListener;

    public DetermineActionTask(MusicRetrieverPreparedListener listener) {
        mListener = listener;
    }

    @Override
    protected Playlist doInBackground(String... urls) {
        if (urls.length <= 0 || urls[0] == null) {
            return null;
        }
        String url = urls[0].trim();
        String lowerUrl = url.toLowerCase(Locale.US);
        // mms, rtsp, rtmp... cannot be probed over http, and HLS is played by the player itself
        if (!(lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) || isHls(lowerUrl, null)) {
            return playable(url);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                Log.w(TAG, url + " answered " + code);
                return null;
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.US);
            String path = connection.getURL().getPath().toLowerCase(Locale.US);
            if (isHls(path, type)) {
                return playable(url);
            }
            int playlistType = playlistType(path, type);
            boolean icy = connection.getHeaderField("icy-metaint") != null || connection.getHeaderField("icy-name") != null;
            if (playlistType == 0 && (icy || !isText(type))) {
                return playable(url);
            }

            // a playlist, or a text to look into
            String text = read(connection.getInputStream());
            if (text == null || isCancelled()) {
                return null;
            }
            if (playlistType == 0 || Playlist.sniff(text) != 0) {
                playlistType = Playlist.sniff(text);
            }
            if (playlistType == Playlist.TYPE_M3U && text.contains("#EXT-X-")) {
                return playable(url);
            }
            if (playlistType == 0) {
                // a bare list of addresses, one a line
                playlistType = text.trim().toLowerCase(Locale.US).matches("(?s)^[a-z][a-z0-9+.-]*://.*") ? Playlist.TYPE_M3U : 0;
            }
            if (playlistType == 0) {
                Log.w(TAG, url + " is neither a stream nor a playlist: " + type);
                return new Playlist();
            }
            return Playlist.parse(playlistType, text, connection.getURL());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot reach " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Playlist playlist) {
        if (mListener != null) {
            mListener.onMusicRetrieverPrepared(playlist);
        }
    }

    private static Playlist playable(String url) {
        Playlist playlist = new Playlist();
        playlist.add(new PlaylistEntry(url, null, true));
        return playlist;
    }

    private static boolean isHls(String path, String type) {
        return path.endsWith(".m3u8") || path.contains(".m3u8?")
                || (type != null && type.startsWith("application/vnd.apple.mpegurl"));
    }

    private static int playlistType(String path, String type) {
        if (type.contains("scpls") || path.endsWith(".pls")) {
            return Playlist.TYPE_PLS;
        } else if (type.contains("mpegurl") || path.endsWith(".m3u")) {
            return Playlist.TYPE_M3U;
        } else if (type.startsWith("video/x-ms-asf") || type.startsWith("video/x-ms-asx") || path.endsWith(".asx")) {
            return Playlist.TYPE_ASX;
        } else if (type.startsWith("application/xspf+xml") || path.endsWith(".xspf")) {
            return Playlist.TYPE_XSPF;
        }
        return 0;
    }

    /**
     * Text may be a playlist; anything else (audio, video, unnamed binary) is taken for a stream.
     */
    private static boolean isText(String type) {
        return type.startsWith("text/") || type.contains("xml") || type.contains("html") || type.contains("json");
    }

    /**
     * The text of a playlist, or null when it is longer than any playlist.
     */
    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_PLAYLIST_BYTES || isCancelled()) {
                    return null;
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared(Playlist list);
    }
}
