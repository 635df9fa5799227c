// Stand-in for the platform's JSON serialisation.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
