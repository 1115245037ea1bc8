/*
 * Turns a JSON string into an object of the requested generic type through one shared Jackson
 * ObjectMapper. Any parse or mapping failure comes out as an IllegalArgumentException that wraps
 * the Jackson error, so callers need no checked-exception handling.
 */
package kd.tdc.oatr.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static <T> T toObject(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
