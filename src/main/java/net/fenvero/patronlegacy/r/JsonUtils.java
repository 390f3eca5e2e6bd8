/*
 * Reads typed values and falls back for a missing key or a JSON null. isNull is checked first
 * because optString would give the text "null" for a null value. A value that cannot be converted
 * also falls back, while a string such as "true" or "12" is converted.
 */
package net.fenvero.patronlegacy.r;

import org.json.JSONObject;

/** Values of a JSON object, or the default where the key is missing or null. */
public class JsonUtils {
    public static String getString(JSONObject object, String key, String fallback) {
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }

    public static boolean getBoolean(JSONObject object, String key, boolean fallback) {
        return object.isNull(key) ? fallback : object.optBoolean(key, fallback);
    }

    public static int getInt(JSONObject object, String key, int fallback) {
        return object.isNull(key) ? fallback : object.optInt(key, fallback);
    }
}
