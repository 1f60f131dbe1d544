/*
 * Copies a JSONObject's top-level entries into a new HashMap.
 */
package prj.iyinghun.platform.sdk.common;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class HttpParam {

    public static HashMap<String, Object> jsonToMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt keeps nested objects and arrays as they are rather than flattening them, and a
            // key holding JSON null keeps JSONObject.NULL.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
