/*
 * Stand-in for the app's own API server (not part of the app), served by StandInServer under
 * /api/. It keeps devices, accounts, favourites, invites, reset codes, suggestions and statistics
 * in memory and answers from StandInData. Every answer carries error_code (0 = ok) and, on an
 * error, error_message.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Sends each request, by endpoint name, to a handler under the instance lock; `mailTo` takes the
 * same lock. Handlers read trimmed fields through `text` and `number`, and each answer starts from
 * `ok()` or `error()`. Accounts are keyed as "provider:id" strings ("email:", "facebook:",
 * "google:"). `loggedIn` gives one user token per account, and `syncFavorites` maps that token
 * back to the account. A password reset needs two calls in order: `requestPasswordReset` stores a
 * six-digit code and its mail text, and `recoverPassword` must get that code back, after which the
 * code is removed. Invite ids map to the sending device's token, and an accepted invite marks that
 * sender. The static content handlers only read the fixed lists in StandInData.
 */
class AppApi {

    private final Map<String, String> mDeviceBySerial = new HashMap<>();
    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<String, String> mPushTokens = new HashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mUserTokens = new HashMap<>();
    private final Map<String, String> mAccountByToken = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JsonObject>> mFavorites = new HashMap<>();
    private final Map<String, String> mResetCodes = new HashMap<>();
    private final Map<String, String> mMailbox = new HashMap<>();
    private final Map<String, String> mInviteSenders = new HashMap<>();
    private final Set<String> mAcceptedSenders = new HashSet<>();
    private final List<JsonObject> mSuggestions = new ArrayList<>();
    private final Map<String, Integer> mStatistics = new HashMap<>();
    private final Random mRandom = new Random();

    /**
     * Answers one endpoint; null means there is no such endpoint.
     */
    synchronized JsonElement answer(String endpoint, JsonObject request, String base, String remoteIp) {
        switch (endpoint) {
            case "register_device": return registerDevice(request);
            case "register_push_token": return registerPushToken(request);
            case "invites/register": return registerInvites(request);
            case "invites/accept": return acceptInvite(request);
            case "invites/check": return checkInvites(request);
            case "ad_settings": return adSettings(base);
            case "app_settings": return appSettings();
            case "geolocation": return geolocation(remoteIp);
            case "home": return StandInData.home(text(request, "country_code"), base);
            case "login": return login(request);
            case "register": return register(request);
            case "login/facebook": return loginWith("facebook", text(request, "facebook_id"), text(request, "authtoken"));
            case "login/google": return loginWith("google", text(request, "googleplus_accesstoken"), text(request, "googleplus_accesstoken"));
            case "password/request": return requestPasswordReset(request);
            case "password/recover": return recoverPassword(request);
            case "suggest_radio": return suggestRadio(request);
            case "search": return search(request, base);
            case "charts": return charts(request, base);
            case "podcasts": return podcasts(request, base);
            case "podcast": return podcast(request, base);
            case "podcast/episodes": return episodes(request, base);
            case "podcast/related": return relatedPodcasts(request, base);
            case "radio/podcasts": return radioPodcasts(request, base);
            case "stats": return statistics(request);
            case "favorites/sync": return syncFavorites(request);
            case "update": return StandInData.update(number(request, "timestamp"), base);
            default: return null;
        }
    }

    /** The last mail "sent" to the address (password reset codes), or null. */
    synchronized String mailTo(String email) {
        return mMailbox.get(normalizeEmail(email));
    }

    //region Helpers

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", 0);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", code);
        answer.addProperty("error_message", message);
        return answer;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static long number(JsonObject request, String key) {
        String value = text(request, key);
        return value.isEmpty() ? 0 : (long) Double.parseDouble(value);
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
    //endregion

    //region Devices and invites

    private JsonObject registerDevice(JsonObject request) {
        String serial = text(request, "serial_number");
        if (serial.isEmpty() || text(request, "app_codename").isEmpty()) {
            return error(3, "serial_number and app_codename are required");
        }
        String token = mDeviceBySerial.get(serial);
        if (token == null) {
            token = "dev-" + UUID.randomUUID();
            mDeviceBySerial.put(serial, token);
        }
        mDevices.put(token, request);
        JsonObject answer = ok();
        answer.addProperty("device_token", token);
        return answer;
    }

    private JsonObject registerPushToken(JsonObject request) {
        String device = text(request, "device_token");
        if (!mDevices.containsKey(device)) {
            return error(7, "Unknown device");
        }
        if (text(request, "push_token").isEmpty()) {
            return error(3, "push_token is required");
        }
        mPushTokens.put(device, text(request, "push_token"));
        return ok();
    }

    private JsonObject registerInvites(JsonObject request) {
        JsonElement ids = request.get("app_invite_ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            return error(3, "app_invite_ids is required");
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            mInviteSenders.put(id.getAsString(), text(request, "device_token"));
        }
        return ok();
    }

    private JsonObject acceptInvite(JsonObject request) {
        String sender = mInviteSenders.get(text(request, "app_invite_id"));
        if (sender == null) {
            return error(3, "Unknown invite");
        }
        mAcceptedSenders.add(sender);
        return ok();
    }

    private JsonObject checkInvites(JsonObject request) {
        JsonObject answer = ok();
        answer.addProperty("invite_accepted", mAcceptedSenders.contains(text(request, "device_token")));
        return answer;
    }
    //endregion

    //region Settings

    private static JsonObject adSettings(String base) {
        String held = System.getProperty(StandInServer.AD_SETTINGS_PROPERTY);
        if (held != null) {
            return new JsonParser().parse(held).getAsJsonObject();
        }
        JsonObject priorities = new JsonObject();
        priorities.add("banners", StandInData.array(new JsonPrimitive("admob"), new JsonPrimitive("facebook")));
        priorities.add("interstitials", StandInData.array(new JsonPrimitive("admob")));
        priorities.addProperty("banner_refresh_time", 60);
        priorities.addProperty("interstitial_refresh_time", 300);
        JsonObject ad = new JsonObject();
        ad.addProperty("show_interstitial_every", 3);
        JsonObject banner = new JsonObject();
        banner.addProperty("id", 1);
        banner.addProperty("image_url", base + "/images/banner/1/320x50.png");
        banner.addProperty("link", base + "/");
        JsonObject answer = ok();
        answer.add("ad_network_priorities", priorities);
        answer.add("ad", ad);
        answer.add("banners", StandInData.array(banner));
        return answer;
    }

    private static JsonObject appSettings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("rater.enabled", 1);
        settings.addProperty("rater.minimum_sessions", 5);
        settings.addProperty("rater.zapping_count", 10);
        JsonObject answer = ok();
        answer.add("settings", settings);
        return answer;
    }

    /** Address prefix → country code, latitude, longitude. Loopback places the caller in Los Angeles. */
    private static final String[][] IP_LOCATIONS = {
            {"127.", "us", "34.0522", "-118.2437"},
            {"10.", "pt", "38.7223", "-9.1393"},
            {"192.168.", "gb", "51.5074", "-0.1278"},
    };

    private static JsonObject geolocation(String remoteIp) {
        for (String[] location : IP_LOCATIONS) {
            if (remoteIp.startsWith(location[0])) {
                JsonObject answer = ok();
                answer.add("geolocation_codes", StandInData.array(new JsonPrimitive(location[1])));
                answer.addProperty("country_code", location[1]);
                answer.addProperty("latitude", Double.parseDouble(location[2]));
                answer.addProperty("longitude", Double.parseDouble(location[3]));
                return answer;
            }
        }
        return error(9, "Unknown address " + remoteIp);
    }
    //endregion

    //region Accounts

    private JsonObject login(JsonObject request) {
        String email = normalizeEmail(text(request, "email"));
        String password = mPasswords.get("email:" + email);
        if (password == null || !password.equals(text(request, "password"))) {
            return error(4, "Wrong email or password");
        }
        return loggedIn("email:" + email);
    }

    private JsonObject register(JsonObject request) {
        String email = normalizeEmail(text(request, "email"));
        if (!email.contains("@") || text(request, "password").isEmpty()) {
            return error(3, "A valid email and a password are required");
        }
        if (mPasswords.containsKey("email:" + email)) {
            return error(2, "This email is already registered");
        }
        mPasswords.put("email:" + email, text(request, "password"));
        return loggedIn("email:" + email);
    }

    /** Facebook (user id + token) or Google (access token): the account is made on first use. */
    private JsonObject loginWith(String provider, String userId, String token) {
        if (userId.isEmpty() || token.isEmpty()) {
            return error(3, "Invalid " + provider + " token");
        }
        return loggedIn(provider + ":" + userId);
    }

    private JsonObject loggedIn(String account) {
        String token = mUserTokens.get(account);
        if (token == null) {
            token = "usr-" + UUID.randomUUID();
            mUserTokens.put(account, token);
            mAccountByToken.put(token, account);
        }
        JsonObject answer = ok();
        answer.addProperty("user_token", token);
        return answer;
    }

    private JsonObject requestPasswordReset(JsonObject request) {
        String email = normalizeEmail(text(request, "email"));
        if (!mPasswords.containsKey("email:" + email)) {
            return error(4, "No account with this email");
        }
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mResetCodes.put(email, code);
        mMailbox.put(email, "Your password reset code is " + code);
        return ok();
    }

    private JsonObject recoverPassword(JsonObject request) {
        String email = normalizeEmail(text(request, "email"));
        String code = mResetCodes.get(email);
        if (code == null || !code.equals(text(request, "pwd_reset_code"))) {
            return error(5, "Wrong reset code");
        }
        if (text(request, "new_password").isEmpty()) {
            return error(3, "A new password is required");
        }
        mPasswords.put("email:" + email, text(request, "new_password"));
        mResetCodes.remove(email);
        return ok();
    }
    //endregion

    //region Content

    private JsonObject suggestRadio(JsonObject request) {
        if (text(request, "name").isEmpty() || text(request, "website").isEmpty()) {
            return error(3, "Name and website are required");
        }
        mSuggestions.add(request);
        return ok();
    }

    /** Stations by name (the caller's country first), then podcasts by name or author. */
    private static JsonObject search(JsonObject request, String base) {
        String terms = text(request, "search_terms");
        String country = text(request, "country_code");
        JsonArray results = new JsonArray();
        for (int pass = 0; pass < 2; pass++) {
            for (StandInData.Station station : StandInData.STATIONS) {
                if (station.country.equalsIgnoreCase(country) == (pass == 0) && StandInData.matches(terms, station.name)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("id", station.id);
                    result.addProperty("name", station.name);
                    result.addProperty("artwork_url", StandInData.stationImage(base, station.id));
                    result.addProperty("type", "radio");
                    results.add(result);
                }
            }
        }
        for (StandInData.Podcast podcast : StandInData.PODCASTS) {
            if (StandInData.matches(terms, podcast.name + " " + podcast.artist)) {
                JsonObject result = new JsonObject();
                result.addProperty("id", podcast.id);
                result.addProperty("name", podcast.name);
                result.addProperty("artist_name", podcast.artist);
                result.addProperty("artwork_url", StandInData.podcastImage(base, podcast.id));
                result.addProperty("type", "podcast");
                results.add(result);
            }
        }
        JsonObject answer = ok();
        answer.add("search_results", results);
        return answer;
    }

    private static JsonObject charts(JsonObject request, String base) {
        List<StandInData.Song> songs = StandInData.chart(text(request, "country_code"), text(request, "type"));
        if (songs == null) {
            return error(8, "Unknown chart " + text(request, "type"));
        }
        JsonArray tops = new JsonArray();
        for (StandInData.Song song : songs) {
            JsonObject top = new JsonObject();
            top.addProperty("song_id", song.id);
            top.addProperty("name", song.name);
            top.addProperty("artist_display_name", song.artist);
            top.addProperty("artwork_url", StandInData.songImage(base, song.id, 100));
            top.addProperty("preview_url", StandInData.songPreview(base, song.id));
            tops.add(top);
        }
        JsonObject answer = ok();
        answer.add("tops", tops);
        return answer;
    }

    private static JsonObject podcasts(JsonObject request, String base) {
        List<StandInData.Podcast> found = new ArrayList<>();
        for (StandInData.Podcast podcast : StandInData.PODCASTS) {
            if (podcast.country.equalsIgnoreCase(text(request, "country_code"))) {
                found.add(podcast);
            }
        }
        JsonObject answer = ok();
        answer.add("tops", StandInData.podcastList(found, base));
        return answer;
    }

    private static JsonObject podcast(JsonObject request, String base) {
        StandInData.Podcast podcast = StandInData.podcast(number(request, "id"));
        if (podcast == null) {
            return error(8, "Podcast not found");
        }
        JsonObject answer = ok();
        answer.add("podcast", StandInData.podcastJson(podcast, 0, base));
        return answer;
    }

    private static JsonObject episodes(JsonObject request, String base) {
        StandInData.Podcast podcast = StandInData.podcast(number(request, "id"));
        if (podcast == null) {
            return error(8, "Podcast not found");
        }
        JsonObject answer = ok();
        answer.add("episodes", StandInData.episodes(podcast, base));
        return answer;
    }

    /** Other podcasts of the same category, then of the same country. */
    private static JsonObject relatedPodcasts(JsonObject request, String base) {
        StandInData.Podcast podcast = StandInData.podcast(number(request, "id"));
        if (podcast == null) {
            return error(8, "Podcast not found");
        }
        List<StandInData.Podcast> related = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (StandInData.Podcast other : StandInData.PODCASTS) {
                boolean same = pass == 0 ? other.category.equals(podcast.category) : other.country.equals(podcast.country);
                if (other != podcast && same && !related.contains(other)) {
                    related.add(other);
                }
            }
        }
        JsonObject answer = ok();
        answer.add("podcasts", StandInData.podcastList(related, base));
        return answer;
    }

    /** The station's own podcasts, then the others of its country. */
    private static JsonObject radioPodcasts(JsonObject request, String base) {
        long radio = number(request, "radio_id");
        String country = null;
        for (StandInData.Station station : StandInData.STATIONS) {
            if (station.id == radio) {
                country = station.country;
            }
        }
        List<StandInData.Podcast> found = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (StandInData.Podcast podcast : StandInData.PODCASTS) {
                boolean match = pass == 0 ? podcast.radio == radio : podcast.country.equals(country);
                if (match && !found.contains(podcast)) {
                    found.add(podcast);
                }
            }
        }
        JsonObject answer = ok();
        answer.add("podcasts", StandInData.podcastList(found, base));
        return answer;
    }
    //endregion

    //region Statistics and favourites

    /** Counts the uploaded events per kind; lists must be lists of objects. */
    private JsonObject statistics(JsonObject request) {
        for (String kind : new String[]{"plays", "songs", "podcasts", "app_usage"}) {
            JsonElement events = request.get(kind);
            if (events == null || events.isJsonNull()) {
                continue;
            }
            if (!events.isJsonArray()) {
                return error(3, kind + " must be a list");
            }
            for (JsonElement event : events.getAsJsonArray()) {
                if (!event.isJsonObject()) {
                    return error(3, kind + " must hold objects");
                }
            }
            Integer count = mStatistics.get(kind);
            mStatistics.put(kind, (count == null ? 0 : count) + events.getAsJsonArray().size());
        }
        return ok();
    }

    private static final String[] FAVORITE_KINDS = {"music", "podcast", "radio", "app_music", "achievement"};

    /**
     * Applies the add/remove operations to the user's favourites and returns all of them with the
     * server time. Ids may arrive as 5 or 5.0.
     */
    private JsonObject syncFavorites(JsonObject request) {
        String account = mAccountByToken.get(text(request, "user_token"));
        if (account == null) {
            return error(6, "Not logged in");
        }
        LinkedHashMap<String, JsonObject> favorites = mFavorites.get(account);
        if (favorites == null) {
            favorites = new LinkedHashMap<>();
            mFavorites.put(account, favorites);
        }
        JsonElement operations = request.get("operations");
        if (operations != null && operations.isJsonArray()) {
            for (JsonElement item : operations.getAsJsonArray()) {
                JsonObject operation = item.getAsJsonObject();
                JsonObject element = operation.getAsJsonObject("element");
                JsonObject favorite = new JsonObject();
                String key = null;
                for (String kind : FAVORITE_KINDS) {
                    if (key == null && element != null && element.has(kind)) {
                        if (kind.equals("achievement")) {
                            favorite.addProperty(kind, text(element, kind));
                        } else {
                            favorite.addProperty(kind, number(element, kind));
                        }
                        key = kind + ":" + text(favorite, kind);
                    }
                }
                if (key == null) {
                    return error(3, "Unknown favourite element " + element);
                }
                if ("remove".equals(text(operation, "action"))) {
                    favorites.remove(key);
                } else if ("add".equals(text(operation, "action"))) {
                    if (!text(element, "country_code").isEmpty()) {
                        favorite.addProperty("country_code", text(element, "country_code"));
                    }
                    long timestamp = number(element, "timestamp");
                    favorite.addProperty("timestamp", timestamp > 0 ? timestamp : now());
                    favorites.put(key, favorite);
                } else {
                    return error(3, "Unknown action " + text(operation, "action"));
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject favorite : favorites.values()) {
            list.add(favorite);
        }
        JsonObject answer = ok();
        answer.add("favorites", list);
        answer.addProperty("favorites_timestamp", now());
        return answer;
    }
    //endregion
}
