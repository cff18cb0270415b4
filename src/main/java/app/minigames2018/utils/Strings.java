/*
 * Wraps URLDecoder so that callers always get a string back. For example, "a%20b" gives "a b", and
 * a lone "%" throws inside the decoder and comes back unchanged.
 */
package app.minigames2018.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Strings {

    /**
     * URL-decodes (UTF-8) an address before it is loaded. An undecodable value is returned
     * as it is.
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }
}
