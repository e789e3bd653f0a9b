/*
 * Stand-in server helper (not part of the app): writes stream URLs in the stored form that
 * GDAOStream.deObfuscate() reads, for the bundled database script and the stand-in API server's
 * catalogue updates (stream_url). It is the inverse of that decoder and uses the same key.
 */
package standin;

import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StreamUrls {

    /**
     * Encodes a plain stream URL for the stream row (id, radio): Base64 of the URL, each character
     * XORed with a key character and a constant taken from (id, radio), then Base64 of the bytes.
     */
    public static String obfuscate(long id, long radio, String url) {
        final String key;
        try {
            Field field = GDAOStream.class.getDeclaredField("KEY");
            field.setAccessible(true);
            key = (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        String plain = Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        byte[] encoded = new byte[plain.length()];

        // Same walk through the key as the decoder.
        int code = (int) (Math.abs(3 * radio + 5 * id) % 1024);
        int const1 = (int) (Math.abs(11 * id) % 256);
        int const2 = (int) (Math.abs(radio - id) % 1024);

        for (int i = 0; i < plain.length(); i++) {
            encoded[i] = (byte) (plain.charAt(i) ^ key.charAt(code) ^ const1);
            code += const2;
            if (code >= 1024) {
                code = code % 1024;
            }
        }

        return Base64.getEncoder().encodeToString(encoded);
    }

}
