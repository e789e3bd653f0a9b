/*
 * Holds an ordered list of entries and builds one from playlist text. sniff guesses a TYPE
 * constant from the text, and parse dispatches on it: PLS and M3U are read line by line, ASX and
 * XSPF by regex scans of their entry or track blocks. Each address found goes through the private
 * add, which resolves relative ones against the base URL and skips empty or unresolvable ones
 * before appending an entry.
 */
package com.garlano.player.playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of entries to play, in order. The static parsers read the PLS, M3U, ASX and XSPF formats;
 * their entries are not marked playable, since each may be another playlist.
 */
public class Playlist {
    public static final int TYPE_PLS = 1;
    public static final int TYPE_M3U = 2;
    public static final int TYPE_ASX = 3;
    public static final int TYPE_XSPF = 4;

    private static final Pattern PLS_LINE = Pattern.compile("(?i)^(file|title)(\\d+)\\s*=\\s*(.*)$");
    /**
     * Here and in XSPF_TRACK, (?s) lets the dot cross newlines and the lazy .*? stops at the first
     * closing tag, so each entry or track is matched on its own.
     */
    private static final Pattern ASX_ENTRY = Pattern.compile("(?is)<entry\\b[^>]*>(.*?)</entry>");
    private static final Pattern ASX_REF = Pattern.compile("(?is)<ref\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern XSPF_TRACK = Pattern.compile("(?is)<track\\b[^>]*>(.*?)</track>");
    private static final Pattern XSPF_LOCATION = Pattern.compile("(?is)<location>\\s*(.*?)\\s*</location>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title>\\s*(.*?)\\s*</title>");

    private final List<PlaylistEntry> mEntries = new ArrayList<>();

    public Playlist() {
    }

    public void add(PlaylistEntry entry) {
        mEntries.add(entry);
    }

    /**
     * The entries themselves (not a copy), so the list may be changed in place.
     */
    public List<PlaylistEntry> getPlaylistEntries() {
        return mEntries;
    }

    /**
     * The format a playlist text has, or 0 when it is none of them.
     */
    public static int sniff(String text) {
        // Only the start of the trimmed, lower-cased text is tested, except for XSPF, which needs
        // "<playlist" and "xspf" anywhere, so an XML declaration before the root still counts.
        String start = text.trim().toLowerCase(Locale.US);
        if (start.startsWith("[playlist]")) {
            return TYPE_PLS;
        } else if (start.startsWith("#extm3u")) {
            return TYPE_M3U;
        } else if (start.startsWith("<asx")) {
            return TYPE_ASX;
        } else if (start.contains("<playlist") && start.contains("xspf")) {
            return TYPE_XSPF;
        }
        return 0;
    }

    /**
     * Relative addresses are taken relative to base, the playlist's own address.
     */
    public static Playlist parse(int type, String text, URL base) {
        Playlist playlist = new Playlist();
        try {
            // A type other than the four constants matches no case and yields an empty playlist.
            switch (type) {
                case TYPE_PLS:
                    parsePls(playlist, text, base);
                    break;
                case TYPE_M3U:
                    parseM3u(playlist, text, base);
                    break;
                case TYPE_ASX:
                    Matcher entries = ASX_ENTRY.matcher(text);
                    while (entries.find()) {
                        // Only the first ref of each entry is taken, and the title is searched for
                        // within that same entry.
                        Matcher ref = ASX_REF.matcher(entries.group(1));
                        if (ref.find()) {
                            playlist.add(base, unescape(ref.group(1)), find(TITLE, entries.group(1)));
                        }
                    }
                    break;
                case TYPE_XSPF:
                    Matcher tracks = XSPF_TRACK.matcher(text);
                    while (tracks.find()) {
                        String location = find(XSPF_LOCATION, tracks.group(1));
                        if (location != null) {
                            playlist.add(base, location, find(TITLE, tracks.group(1)));
                        }
                    }
                    break;
            }
        } catch (IOException e) {
            // a string reader does not fail
        }
        return playlist;
    }

    private static void parsePls(Playlist playlist, String text, URL base) throws IOException {
        // FileN and TitleN pair by their number; entries go in number order
        Map<Integer, String[]> items = new TreeMap<>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        for (String line; (line = reader.readLine()) != null; ) {
            Matcher m = PLS_LINE.matcher(line.trim());
            if (m.matches()) {
                Integer n = Integer.valueOf(m.group(2));
                String[] item = items.get(n);
                if (item == null) {
                    item = new String[2];
                    items.put(n, item);
                }
                // A later line with the same key and number overwrites the earlier value; for
                // "Title2=B", "File1=a", "File2=b" the entries come out as a, then b titled B.
                item[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
            }
        }
        for (String[] item : items.values()) {
            // A number that has a title but no file adds nothing.
            if (item[0] != null) {
                playlist.add(base, item[0], item[1]);
            }
        }
    }

    private static void parseM3u(Playlist playlist, String text, URL base) throws IOException {
        // "#EXTINF:<seconds>,<title>" names the address on the next line
        String title = null;
        BufferedReader reader = new BufferedReader(new StringReader(text));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An EXTINF line without a comma clears the title; other lines starting with #
                    // leave it as it is.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
            } else {
                playlist.add(base, line, title);
                // Reset so that a title applies only to the one address right after its EXTINF
                // line.
                title = null;
            }
        }
    }

    private void add(URL base, String uri, String title) {
        String resolved = uri.trim();
        if (base != null && !resolved.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            try {
                resolved = new URL(base, resolved).toString();
            } catch (MalformedURLException e) {
                // An address that cannot be resolved is dropped rather than failing the whole
                // parse.
                return;
            }
        }
        if (!resolved.isEmpty()) {
            add(new PlaylistEntry(resolved, title, false));
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Only the first match counts, and its text is unescaped.
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
