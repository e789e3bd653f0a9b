/*
 * Stand-in server data (not part of the app): the stations, podcasts and songs the stand-in
 * servers know, matching the bundled catalogue (src/main/sql/ituner.sql), and the stand-in for the
 * iTunes search, lookup and top-songs feed built on the songs. One station (9) is newer than the
 * bundled catalogue and reaches the app through a catalogue update.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StandInData {

    /** Time of the catalogue change that adds station 9 (July 2017). */
    static final long CATALOGUE_TIMESTAMP = 1500000000L;
    /** Year the charts are made for: "new-songs" are from it, "last-year-top" from the one before. */
    static final int CHART_YEAR = 2017;

    static class Station {
        final long id;
        final String name;
        final String country;

        Station(long id, String name, String country) {
            this.id = id;
            this.name = name;
            this.country = country;
        }
    }

    static class Podcast {
        final long id;
        final String name;
        final String artist;
        final String country;
        final String category;
        final long radio;
        final String description;

        Podcast(long id, String name, String artist, String country, String category, long radio, String description) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.country = country;
            this.category = category;
            this.radio = radio;
            this.description = description;
        }
    }

    static class Song {
        final long id;
        final String name;
        final String artist;
        final String country;
        final long genre;
        final String released;
        final long plays;

        Song(long id, String name, String artist, String country, long genre, String released, long plays) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.country = country;
            this.genre = genre;
            this.released = released;
            this.plays = plays;
        }
    }

    static final List<Station> STATIONS = Arrays.asList(
            new Station(1, "Pacific Pop FM", "us"),
            new Station(2, "Golden Gate Rock", "us"),
            new Station(3, "Empire News Radio", "us"),
            new Station(4, "Rádio Tejo", "pt"),
            new Station(5, "Porto Jazz", "pt"),
            new Station(6, "Thames Rock", "gb"),
            new Station(7, "London Jazz Live", "gb"),
            new Station(8, "Manchester Beat", "gb"),
            new Station(9, "Atlantic Wave FM", "pt"));

    /** Station 9 as the catalogue update sends it (country Portugal, city Porto, genre Pop). */
    private static final long NEW_STATION = 9, NEW_STREAM = 11, NEW_COUNTRY = 2, NEW_CITY = 5, NEW_GENRE = 1, FEATURED_LIST = 1;

    /** The bundled "Featured" list. */
    private static final long[] FEATURED = {1, 4, 6, 7};

    static final List<Podcast> PODCASTS = Arrays.asList(
            new Podcast(101, "Morning Brief", "Empire News Radio", "us", "news", 3, "The day's news in fifteen minutes."),
            new Podcast(102, "Jazz Stories", "Porto Jazz", "pt", "jazz", 5, "Musicians talk about the records that made them."),
            new Podcast(103, "Rock Legends", "Thames Rock", "gb", "rock", 6, "The bands and the nights that shaped rock."),
            new Podcast(104, "Tech Talk Weekly", "Bay Media", "us", "technology", 0, "Gadgets, apps and the people behind them."),
            new Podcast(105, "Lisbon Walks", "Rádio Tejo", "pt", "travel", 4, "A walk through one Lisbon neighbourhood each week."),
            new Podcast(106, "Late Night Jazz", "London Jazz Live", "gb", "jazz", 7, "Live sets recorded after midnight."));

    // iTunes genre ids: 14 Pop, 21 Rock, 11 Jazz
    static final List<Song> SONGS = Arrays.asList(
            new Song(1001, "Summer Lights", "The Harbour Lights", "us", 14, "2017-05-12", 9100),
            new Song(1002, "Golden Road", "Bay Riders", "us", 21, "2016-09-02", 7600),
            new Song(1003, "Saudade Azul", "Marta Lume", "pt", 14, "2017-03-24", 5400),
            new Song(1004, "Ribeira Nights", "Trio do Porto", "pt", 11, "2016-11-18", 3100),
            new Song(1005, "Thames at Dawn", "The Embankments", "gb", 21, "2017-06-30", 8800),
            new Song(1006, "Northern Soul Train", "Mancunian Four", "gb", 14, "2016-04-08", 6700),
            new Song(1007, "Blue Hour", "Soho Quartet", "gb", 11, "2015-10-16", 4200),
            new Song(1008, "Empire Skyline", "Metro Voices", "us", 14, "2015-02-20", 9900));

    /** The ICY title of the i-th block of the stream: "Artist - Title"; a song lasts ten blocks. */
    static String nowPlaying(int block) {
        Song song = SONGS.get(block / 10 % SONGS.size());
        return song.artist + " - " + song.name;
    }

    static String normalize(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^\\p{Alnum}]+", " ").toLowerCase(Locale.US).trim();
    }

    /** True when every word of the terms occurs in the text. */
    static boolean matches(String terms, String text) {
        String words = normalize(terms);
        if (words.isEmpty()) {
            return false;
        }
        String haystack = " " + normalize(text) + " ";
        for (String word : words.split(" ")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static Podcast podcast(long id) {
        for (Podcast podcast : PODCASTS) {
            if (podcast.id == id) {
                return podcast;
            }
        }
        return null;
    }

    static Song song(long id) {
        for (Song song : SONGS) {
            if (song.id == id) {
                return song;
            }
        }
        return null;
    }

    static String stationImage(String base, long id) {
        return base + "/radios/" + id + ".png";
    }

    static String podcastImage(String base, long id) {
        return base + "/images/podcast/" + id + "/100x100bb.png";
    }

    static JsonObject podcastJson(Podcast podcast, int position, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("podcast_id", podcast.id);
        json.addProperty("name", podcast.name);
        json.addProperty("artist_name", podcast.artist);
        json.addProperty("artwork_url", podcastImage(base, podcast.id));
        json.addProperty("description", podcast.description);
        json.addProperty("position", position);
        return json;
    }

    static JsonArray podcastList(List<Podcast> podcasts, String base) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < podcasts.size(); i++) {
            list.add(podcastJson(podcasts.get(i), i + 1, base));
        }
        return list;
    }

    /** Three weekly episodes per podcast, newest first. */
    static JsonArray episodes(Podcast podcast, String base) {
        JsonArray episodes = new JsonArray();
        for (int n = 3; n >= 1; n--) {
            long id = podcast.id * 10 + n;
            JsonObject episode = new JsonObject();
            episode.addProperty("id", id);
            episode.addProperty("title", podcast.name + " #" + n);
            episode.addProperty("media_url", base + "/streams/direct.mp3?episode=" + id);
            episode.addProperty("publish_date", String.format(Locale.US, "2017-06-%02d", 7 * n));
            episode.addProperty("rank", 4 - n);
            episodes.add(episode);
        }
        return episodes;
    }

    static final List<String> CHART_TYPES = Arrays.asList("most-played-on-radio", "new-songs", "last-year-top", "local-artists-top");

    /** The songs of a chart, or null for an unknown chart type. */
    static List<Song> chart(String country, String type) {
        if (!CHART_TYPES.contains(type)) {
            return null;
        }
        List<Song> songs = new ArrayList<>();
        for (Song song : SONGS) {
            int year = Integer.parseInt(song.released.substring(0, 4));
            if ("most-played-on-radio".equals(type)
                    || ("new-songs".equals(type) && year == CHART_YEAR)
                    || ("last-year-top".equals(type) && year == CHART_YEAR - 1)
                    || ("local-artists-top".equals(type) && song.country.equalsIgnoreCase(country))) {
                songs.add(song);
            }
        }
        Collections.sort(songs, "new-songs".equals(type) ? BY_RELEASE : BY_PLAYS);
        return songs;
    }

    static final Comparator<Song> BY_PLAYS = new Comparator<Song>() {
        @Override
        public int compare(Song a, Song b) {
            return Long.compare(b.plays, a.plays);
        }
    };

    static final Comparator<Song> BY_RELEASE = new Comparator<Song>() {
        @Override
        public int compare(Song a, Song b) {
            return b.released.compareTo(a.released);
        }
    };

    static String songImage(String base, long id, int size) {
        return base + "/images/song/" + id + "/" + size + "x" + size + "bb.png";
    }

    static String songPreview(String base, long id) {
        return base + "/streams/direct.mp3?song=" + id;
    }

    /**
     * The catalogue changes after the timestamp: only station 9 (with its stream, genre, city and
     * place in the Featured list), made at CATALOGUE_TIMESTAMP.
     */
    static JsonObject update(long since, String base) {
        JsonObject update = new JsonObject();
        update.addProperty("error_code", 0);
        update.addProperty("is_full", false);
        update.addProperty("timestamp", Math.max(since, CATALOGUE_TIMESTAMP));
        for (String key : new String[]{"countries", "states", "cities", "genres", "radios", "global_ops", "radio_app_list", "radio_app_list_detail"}) {
            update.add(key, new JsonArray());
        }
        if (since < CATALOGUE_TIMESTAMP) {
            JsonObject stream = new JsonObject();
            stream.addProperty("id", NEW_STREAM);
            stream.addProperty("n_ord", 1);
            stream.addProperty("quality", 128);
            stream.addProperty("stream_url", StreamUrls.obfuscate(NEW_STREAM, NEW_STATION, base + "/streams/direct.mp3"));
            JsonObject city = new JsonObject();
            city.addProperty("city_id", NEW_CITY);
            city.addProperty("frequency", "89.0 FM");
            JsonObject radio = new JsonObject();
            radio.addProperty("id", NEW_STATION);
            radio.addProperty("name", STATIONS.get(8).name);
            radio.addProperty("n_ord", 3);
            radio.addProperty("country_id", NEW_COUNTRY);
            radio.addProperty("image_url", stationImage(base, NEW_STATION));
            radio.addProperty("has_metadata", true);
            radio.addProperty("hidden", false);
            radio.addProperty("ignore_metadata", false);
            radio.addProperty("geolocation_codes", "");
            radio.addProperty("enabled", true);
            radio.add("streams", array(stream));
            JsonArray genres = new JsonArray();
            genres.add(NEW_GENRE);
            radio.add("genres", genres);
            radio.add("cities", array(city));
            update.add("radios", array(radio));
            JsonObject detail = new JsonObject();
            detail.addProperty("radio_app_list_id", FEATURED_LIST);
            detail.addProperty("radio_id", NEW_STATION);
            detail.addProperty("rank", FEATURED.length + 1);
            update.add("radio_app_list_detail", array(detail));
        }
        return update;
    }

    /** Home tabs: the app's own lists plus the stations and podcasts featured for the country. */
    static JsonObject home(String country, String base) {
        JsonArray featured = new JsonArray();
        for (Station station : STATIONS) {
            if (station.country.equalsIgnoreCase(country)) {
                featured.add(item("radio", new JsonPrimitive(station.id)));
            }
        }
        if (featured.size() == 0) {
            for (long id : FEATURED) {
                featured.add(item("radio", new JsonPrimitive(id)));
            }
        }
        int position = 1;
        for (Podcast podcast : PODCASTS) {
            if (podcast.country.equalsIgnoreCase(country)) {
                featured.add(item("podcast", podcastJson(podcast, position++, base)));
            }
        }
        JsonArray tabs = new JsonArray();
        tabs.add(tab("FAVORITES", "Favorites", null));
        tabs.add(tab("RECENTS", "Recents", null));
        tabs.add(tab("FEATURED", "Featured", featured));
        tabs.add(tab("NEAR_ME", "Near me", null));
        tabs.add(tab("COUNTRY_TOP", "Top", null));
        JsonObject home = new JsonObject();
        home.addProperty("error_code", 0);
        home.add("tabs", tabs);
        return home;
    }

    private static JsonObject item(String key, JsonElement value) {
        JsonObject item = new JsonObject();
        item.add(key, value);
        return item;
    }

    private static JsonObject tab(String key, String name, JsonArray list) {
        JsonObject tab = new JsonObject();
        tab.addProperty("key", key);
        tab.addProperty("name", name);
        if (list != null) {
            tab.add("list", list);
        }
        return tab;
    }

    static JsonArray array(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }

    //region iTunes

    private static final Pattern TOP_SONGS = Pattern.compile("([a-z]{2})/rss/topsongs/limit=(\\d+)(?:/genre=(\\d+))?/json");
    private static final Pattern LOOKUP = Pattern.compile("([a-z]{2})/lookup");

    /** iTunes paths: search, {country}/lookup, {country}/rss/topsongs/limit=N[/genre=G]/json. */
    static JsonObject itunes(String path, Map<String, String> query, String base) {
        Matcher top = TOP_SONGS.matcher(path);
        List<Song> found = new ArrayList<>();
        if (path.equals("search")) {
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
            for (Song song : SONGS) {
                // Matches only the artist and track name, and each term word only has to appear as
                // a substring of them, so "ligh" finds "Summer Lights". The iTunes search also
                // matches other fields, such as album names.
                if (found.size() < limit && matches(query.get("term"), song.artist + " " + song.name)) {
                    found.add(song);
                }
            }
            return itunesResults(found, base);
        } else if (LOOKUP.matcher(path).matches()) {
            // Reads the id as one number. A comma-separated list of ids, which the iTunes lookup
            // accepts, makes Long.parseLong throw here instead of returning several results.
            Song song = query.containsKey("id") ? song(Long.parseLong(query.get("id"))) : null;
            if (song != null) {
                found.add(song);
            }
            return itunesResults(found, base);
        } else if (top.matches()) {
            List<Song> ranked = new ArrayList<>(SONGS);
            Collections.sort(ranked, BY_PLAYS);
            for (Song song : ranked) {
                if (found.size() < Integer.parseInt(top.group(2)) && song.country.equals(top.group(1))
                        && (top.group(3) == null || song.genre == Long.parseLong(top.group(3)))) {
                    found.add(song);
                }
            }
            return topSongs(found, base);
        }
        return null;
    }

    private static JsonObject itunesResults(List<Song> songs, String base) {
        JsonArray results = new JsonArray();
        for (Song song : songs) {
            JsonObject result = new JsonObject();
            result.addProperty("wrapperType", "track");
            result.addProperty("kind", "song");
            result.addProperty("trackId", song.id);
            result.addProperty("trackName", song.name);
            result.addProperty("artistName", song.artist);
            result.addProperty("artworkUrl60", songImage(base, song.id, 60));
            result.addProperty("artworkUrl100", songImage(base, song.id, 100));
            result.addProperty("previewUrl", songPreview(base, song.id));
            result.addProperty("releaseDate", song.released + "T07:00:00Z");
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        return answer;
    }

    private static JsonObject topSongs(List<Song> songs, String base) {
        JsonArray entries = new JsonArray();
        for (Song song : songs) {
            JsonObject entry = new JsonObject();
            JsonObject idAttributes = new JsonObject();
            idAttributes.addProperty("im:id", String.valueOf(song.id));
            JsonObject id = new JsonObject();
            id.addProperty("label", base + "/itunes/lookup?id=" + song.id);
            id.add("attributes", idAttributes);
            entry.add("id", id);
            entry.add("im:name", label(song.name));
            entry.add("im:artist", label(song.artist));
            entry.add("im:image", array(label(songImage(base, song.id, 55)), label(songImage(base, song.id, 170))));
            JsonObject preview = new JsonObject();
            preview.addProperty("title", "Preview");
            preview.addProperty("rel", "enclosure");
            preview.addProperty("type", "audio/mpeg");
            preview.addProperty("href", songPreview(base, song.id));
            preview.addProperty("im:assetType", "preview");
            JsonObject link = new JsonObject();
            link.add("attributes", preview);
            entry.add("link", array(link));
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.add("entry", entries);
        JsonObject answer = new JsonObject();
        answer.add("feed", feed);
        return answer;
    }

    private static JsonObject label(String text) {
        JsonObject label = new JsonObject();
        label.addProperty("label", text);
        return label;
    }
    //endregion
}
