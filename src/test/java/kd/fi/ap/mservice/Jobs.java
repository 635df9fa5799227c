/*
 * Loads example data sets, runs a service method through Runner with data and arguments encoded as
 * JSON text, and looks up entities, bills and entry fields in the output, each run working on its
 * own serialized copy of the data.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;

/** Runs a job through the runner, as the README's start does, and reads its output. */
public final class Jobs {

    private Jobs() {
    }

    /**
     * Reads examples/<name> relative to the working directory; OrderedField keeps key order, so
     * entity arrays and fields keep their file order.
     */
    public static JSONObject example(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * The varargs array is serialized as one JSON array, so each argument becomes one positional
     * parameter, and a String argument stays a JSON string.
     */
    public static JSONObject run(JSONObject data, Class<?> cls, String method, Object... args) throws Exception {
        return Runner.run(data.toJSONString(), cls.getName(), method, JSON.toJSONString(args));
    }

    public static JSONArray entity(JSONObject out, String entity) {
        JSONArray objs = out.getJSONObject("entities").getJSONArray(entity);
        // An entity absent from the output reads as an empty array, so size checks give 0 instead
        // of failing.
        return objs == null ? new JSONArray() : objs;
    }

    public static JSONObject find(JSONArray objs, long id) {
        // Returns the first object whose id matches, or null; an object without an id reads as 0.
        return objs.stream().map(o -> (JSONObject) o).filter(o -> o.getLongValue("id") == id).findFirst().orElse(null);
    }

    /** An entry field of a stored bill. */
    public static BigDecimal entryAmt(JSONObject out, String entity, long billId, String entryKey, long entryId, String field) {
        // Throws NullPointerException when the bill or its entry array is absent.
        return find(find(entity(out, entity), billId).getJSONArray(entryKey), entryId).getBigDecimal(field);
    }

    /** The objects of a data file's entity. */
    public static JSONObject dataBill(JSONObject data, String entity, long id) {
        return find(data.getJSONArray(entity), id);
    }

    public static void assertAmt(long expected, BigDecimal actual) {
        // compareTo ignores scale, so 113 and 113.00 pass; the message shows both values.
        org.junit.jupiter.api.Assertions.assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }
}
