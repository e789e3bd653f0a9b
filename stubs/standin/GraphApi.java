/*
 * Stand-in for the Facebook Graph API (graph.facebook.com, not part of the app), served by
 * StandInServer under /graph/: the device's https requests to graph.facebook.com are routed
 * there (see GraphRoute). It knows a few Facebook users by the access tokens Facebook's login
 * gave them, and answers "me" with the fields asked for; a request with an unknown token, or for
 * anything else, gets the Graph API's error.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

class GraphApi {

    static class User {
        final String token;
        final String id;
        final String name;
        final String gender;

        User(String token, String id, String name, String gender) {
            this.token = token;
            this.id = id;
            this.name = name;
            this.gender = gender;
        }
    }

    /** Facebook users and the access tokens their logins gave. */
    static final User[] USERS = {
            new User("EAAB-standin-token-rita", "100201", "Rita Mendes", "female"),
            new User("EAAB-standin-token-tom", "100202", "Tom Hale", "male"),
    };

    /** The Graph answer to a request for this path ("/v2.9/me"); an "error" member means HTTP 400. */
    static JsonObject answer(String path, Map<String, String> query, String base) {
        String node = path.replaceFirst("^/v[0-9.]+/", "/");
        if (!node.equals("/me")) {
            return error(100, "GraphMethodException", "Unsupported request: " + node);
        }
        User user = null;
        for (User known : USERS) {
            if (known.token.equals(query.get("access_token"))) {
                user = known;
            }
        }
        if (user == null) {
            return error(190, "OAuthException", "Invalid OAuth access token.");
        }
        String fields = query.containsKey("fields") ? query.get("fields") : "id,name";
        JsonObject me = new JsonObject();
        for (String field : fields.split(",")) {
            if (field.equals("id")) {
                me.addProperty("id", user.id);
            } else if (field.equals("name")) {
                me.addProperty("name", user.name);
            } else if (field.equals("gender")) {
                me.addProperty("gender", user.gender);
            } else if (field.equals("picture")) {
                JsonObject data = new JsonObject();
                data.addProperty("url", base + "/images/users/" + user.id + "/100x100.png");
                data.addProperty("is_silhouette", false);
                JsonObject picture = new JsonObject();
                picture.add("data", data);
                me.add("picture", picture);
            }
        }
        return me;
    }

    private static JsonObject error(int code, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    /**
     * The device's route for https: graph.facebook.com is this stand-in; no other https host is
     * reachable from here.
     */
    static class GraphRoute extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"graph.facebook.com".equals(url.getHost())) {
                throw new IOException("No route to " + url.getHost());
            }
            URLConnection connection = new URL("http", StandInServer.HOST, StandInServer.PORT, "/graph" + url.getFile()).openConnection();
            // The SDK streams every request (chunked); unlike Android's, the JVM's connection then
            // needs output on, and sends a GET as a POST, which this stand-in answers the same.
            connection.setDoOutput(true);
            return connection;
        }
    }
}
