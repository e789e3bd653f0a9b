/*
 * Fetches top-song charts and single-track metadata from the iTunes web service and turns each
 * result into a Music. Retrofit with Gson builds the service once for the class and returns Guava
 * futures. Every public method blocks its calling thread on the future for up to
 * NETWORK_TIMEOUT_SECONDS, which is why GetSongInfoTask calls it from doInBackground. The private
 * classes mirror the JSON of the RSS chart feed and of the search and lookup responses. Failures,
 * timeouts and interruption are printed and give a null result.
 */
package com.garlano.mytuner.dataprovider.api;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class AppleSongsAPI {

    /**
     * Read from API.sContext when the class is initialised, so that context must be set before any
     * member of this class is first used.
     */
    private static final String BASE_URL = API.sContext.getString(R.string.url_itunes_base);

    private static final long DEFAULT_LIMIT = 25;

    private static final int NETWORK_TIMEOUT_SECONDS = 30;

    private interface AppleApiService {
        /**
         * The placeholders sit inside path segments. For example, country "gb" and limit 25 give
         * gb/rss/topsongs/limit=25/json relative to BASE_URL.
         */
        @GET("{country}/rss/topsongs/limit={limit}/json")
        ListenableFuture<AppleChart> getCharts(@Path("country") String country,
                                               @Path("limit") Long limit);

        @GET("{country}/rss/topsongs/limit={limit}/genre={genre}/json")
        ListenableFuture<AppleChart> getChartsForGenre(@Path("country") String country,
                                                       @Path("genre") Long genre,
                                                       @Path("limit") Long limit);

        /**
         * Free-text search; limit=1 in the path means only the best match comes back.
         */
        @GET("search?media=music&entity=musicTrack&limit=1")
        ListenableFuture<AppleSearch> search(@Query("term") String term,
                                             @Query("country") String country);

        /**
         * Shares its name with the text search but takes the country as a path segment and the
         * track id as a query, so it resolves one track by id.
         */
        @GET("{country}/lookup")
        ListenableFuture<AppleSearch> search(@Path("country") String country,
                                             @Query("id") Long trackId);
    }

    private static final Retrofit sAppleRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(GuavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final AppleApiService sAppleService =
            sAppleRetrofit.create(AppleApiService.class);


    private static class AppleChart {
        @SerializedName("feed")
        protected Feed feed;
    }

    private static class Feed {
        @SerializedName("entry")
        protected List<Song> entry;
    }

    /**
     * One chart entry, keyed by the feed's "im:" prefixed names. The numeric track id sits under
     * id.attributes["im:id"], while name, artist and each image carry their text in label.
     */
    private static class Song {
        @SerializedName("id")
        protected Id id;
        @SerializedName("im:name")
        protected Label name;
        @SerializedName("im:image")
        protected List<Label> images;
        @SerializedName("im:artist")
        protected Label artist;
        @SerializedName("link")
        protected List<Link> links;
    }

    private static class Id {
        @SerializedName("attributes")
        protected IdAttributes attributes;
    }

    private static class IdAttributes {
        @SerializedName("im:id")
        protected Long value;
    }

    /**
     * Generic text node of the feed. The text is in label, and any extra attributes are kept as a
     * string map.
     */
    private static class Label {
        @SerializedName("label")
        protected String label;
        @SerializedName("attributes")
        protected HashMap<String, String> attributes;
    }

    /**
     * Links carry everything in attributes; getCharts looks for im:assetType "preview" and reads
     * its href.
     */
    private static class Link {
        @SerializedName("attributes")
        protected HashMap<String, String> attributes;
    }

    private static class AppleSearch {
        @SerializedName("results")
        protected List<AppleSearchResult> results;
    }

    private static class AppleSearchResult {
        @SerializedName("trackId")
        protected Long trackId;
        @SerializedName("trackName")
        protected String trackName;
        @SerializedName("artistName")
        protected String artistName;
        @SerializedName("artworkUrl60")
        protected String artwork;
        @SerializedName("previewUrl")
        protected String previewUrl;
    }

    // Artwork URLs carry their size; rewrite it to request a larger image
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    /**
     * Example: an artwork URL ending "60x60bb.jpg" has "60x60b" matched, so it ends
     * "400x400bb.jpg".
     */
    private static final String SIZE_TARGET = "400x400b";

    /**
     * Uses DEFAULT_LIMIT, 25 entries, and no genre.
     */
    public static List<Music> getCharts(String countryCode) {
        return getCharts(countryCode, DEFAULT_LIMIT);
    }

    public static List<Music> getCharts(String countryCode, Long limit) {
        return getCharts(countryCode, null, limit);
    }

    /**
     * A null genre selects the chart for all genres. Returns an empty list when the feed has no
     * entries, and null when the request fails, times out or is interrupted.
     */
    public static List<Music> getCharts(String countryCode, Long genre, Long limit) {
        try {
            ListenableFuture<AppleChart> chartFuture = (genre != null)
                    ? sAppleService.getChartsForGenre(countryCode, genre, limit)
                    : sAppleService.getCharts(countryCode, limit);
            AppleChart chart = chartFuture.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            List<Music> songs = new ArrayList<>();
            if (chart != null) {
                if (chart.feed != null) {
                    if (chart.feed.entry != null) {
                        for (Song song : chart.feed.entry) {
                            Long id = song.id.attributes.value;
                            String name = song.name.label;
                            String artist = song.artist.label;
                            // Only the first image is used. With no images the URL becomes an
                            // empty string rather than null.
                            String largeImage = (song.images != null && !song.images.isEmpty()) ? song.images.get(0).label : null;
                            largeImage = largeImage != null ? largeImage.replaceAll(SIZE_REGEX, SIZE_TARGET) : "";
                            // Stays empty unless a link marked as a preview is found; the first
                            // such link wins.
                            String previewUrl = "";
                            if (song.links != null) {
                                for (Link link : song.links) {
                                    if (link.attributes != null) {
                                        String assetType = link.attributes.get("im:assetType");
                                        if (assetType != null && assetType.equals("preview")) {
                                            previewUrl = link.attributes.get("href");
                                            break;
                                        }
                                    }
                                }
                            }
                            Music streamSong = new Music();
                            streamSong.setId(id);
                            streamSong.setName(name);
                            streamSong.setArtist(artist);
                            streamSong.setImageUrl(largeImage);
                            // Each song stores the country code that was requested, not one read
                            // from the feed.
                            streamSong.setCountryCode(countryCode);
                            streamSong.setStreamUrl(previewUrl);
                            songs.add(streamSong);
                        }
                    }
                }
            }
            return songs;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // Future.get clears the interrupt flag when it throws, so it is set again here for
            // callers to see.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (TimeoutException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Text search for one track. Returns the first result converted to Music, or null when nothing
     * matched or the request failed.
     */
    public static Music getSongInfo(String songTitle, String countryCode) {
        try {
            ListenableFuture<AppleSearch> searchFuture = sAppleService.search(songTitle, countryCode);
            AppleSearch search = searchFuture.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (search != null) {
                if (search.results != null && !search.results.isEmpty()) {
                    AppleSearchResult result = search.results.get(0);
                    // Missing artwork becomes an empty string, while previewUrl is copied as is
                    // and may be null.
                    String largeImage = result.artwork != null ? result.artwork.replaceAll(SIZE_REGEX, SIZE_TARGET) : "";
                    Music song = new Music();
                    song.setId(result.trackId);
                    song.setName(result.trackName);
                    song.setArtist(result.artistName);
                    song.setImageUrl(largeImage);
                    song.setCountryCode(countryCode);
                    song.setStreamUrl(result.previewUrl);
                    return song;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (TimeoutException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Looks a track up by id in the given country's store, with the same conversion and null cases
     * as the text search.
     */
    public static Music getSongInfo(Long songId, String countryCode) {
        try {
            ListenableFuture<AppleSearch> searchFuture = sAppleService.search(countryCode, songId);
            AppleSearch search = searchFuture.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (search != null) {
                if (search.results != null && !search.results.isEmpty()) {
                    AppleSearchResult result = search.results.get(0);
                    String largeImage = result.artwork != null ? result.artwork.replaceAll(SIZE_REGEX, SIZE_TARGET) : "";
                    Music song = new Music();
                    song.setId(result.trackId);
                    song.setName(result.trackName);
                    song.setArtist(result.artistName);
                    song.setImageUrl(largeImage);
                    song.setCountryCode(countryCode);
                    song.setStreamUrl(result.previewUrl);
                    return song;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (TimeoutException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
