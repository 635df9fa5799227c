// Part of the platform stand-in: the start. It does the host's part as the platform would call the
// module: loads a data file into the data store (and runs its SQL on the named routes), calls a
// method of a module class with JSON arguments converted to the parameter types, and prints the
// result with every entity of the data store and every table of each opened database.
//
//   java kd.bos.host.Runner DATA CLASS METHOD ARGS
//
// DATA: {"<entity>": [objects...], "@sql": {"<route>": ["statement", ...]}, "@<setting>": value}
// ARGS: a JSON array, one element per parameter.
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public final class Runner {

    private static final Map<String, Object> SETTINGS = new LinkedHashMap<>();

    static {
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(toMap((DynamicObject) object)));
        SerializeConfig.getGlobalInstance().put(DynamicObjectCollection.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(new ArrayList<>((DynamicObjectCollection) object)));
    }

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: Runner DATA CLASS METHOD ARGS");
            System.exit(2);
        }
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        String arguments = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(data, args[1], args[2], arguments), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** A value of the data file's reserved keys ("@name"). */
    public static Object setting(String name) {
        return SETTINGS.get(name);
    }

    /** Loads the data, calls the method and returns {result | error, entities, tables}. */
    public static JSONObject run(String data, String className, String methodName, String arguments) throws Exception {
        DataStore.clear();
        DB.reset();
        SETTINGS.clear();
        load(data);
        Map<String, Object> output = new LinkedHashMap<>();
        try {
            output.put("result", call(className, methodName, (JSONArray) JSON.parse(arguments, Feature.OrderedField, Feature.DisableSpecialKeyDetect)));
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace(System.err);
            output.put("error", e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
        }
        output.put("entities", DataStore.all());
        output.put("tables", tables());
        return JSON.parseObject(JSON.toJSONString(output, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    private static void load(String data) {
        JSONObject json = JSON.parseObject(data, Feature.OrderedField);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if ("@sql".equals(e.getKey())) {
                ((JSONObject) e.getValue()).forEach((route, statements) ->
                        ((JSONArray) statements).forEach(sql -> DB.execute(DBRoute.of(route), (String) sql)));
            } else if (e.getKey().startsWith("@")) {
                SETTINGS.put(e.getKey(), open(e.getValue()));
            } else {
                for (Object item : (JSONArray) e.getValue()) {
                    DataStore.save(toObject(EntityMetadataCache.getDataEntityType(e.getKey()), (JSONObject) item));
                }
            }
        }
    }

    private static Object call(String className, String methodName, JSONArray args) throws Exception {
        Class<?> cls = Class.forName(className);
        Method method = null;
        for (Class<?> c = cls; c != null && method == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.size() && !m.isBridge()) {
                    method = m;
                    break;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
        }
        method.setAccessible(true);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return method.invoke(target, values);
    }

    static Object convert(Object json, Type type) {
        if (json == null) {
            return null;
        }
        if (type == DynamicObject.class) {
            return toObject((JSONObject) json);
        }
        if (type == DynamicObject[].class) {
            return ((JSONArray) json).stream().map(o -> toObject((JSONObject) o)).toArray(DynamicObject[]::new);
        }
        if (isOpen(type)) {
            Object value = open(json);
            return type instanceof ParameterizedType && Set.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())
                    ? new LinkedHashSet<>((Collection<?>) value) : value;
        }
        return JSON.parseObject(JSON.toJSONString(json), type);
    }

    private static boolean isOpen(Type type) {
        if (type == Object.class || type == Map.class || type == List.class || type == Collection.class) {
            return true;
        }
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw == Map.class || raw == List.class || raw == Collection.class || raw == Set.class) {
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    if (arg != String.class && !isOpen(arg)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** JSON made plain: whole numbers as Long, objects and arrays as maps and lists (objects with "@entity" as DynamicObject). */
    static Object open(Object json) {
        if (json instanceof Integer || json instanceof Short) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("@entity")) {
            return toObject((JSONObject) json);
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = newMap(((JSONObject) json).getString("@type"));
            ((JSONObject) json).forEach((k, v) -> map.put(k, open(v)));
            map.remove("@type");
            return map;
        }
        if (json instanceof Set) {
            Set<Object> set = new LinkedHashSet<>();
            ((Set<?>) json).forEach(v -> set.add(open(v)));
            return set;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(v -> list.add(open(v)));
            return list;
        }
        return json;
    }

    /** A map of the platform's own map type named by "@type" (such as CommonParam), else a plain one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> newMap(String type) {
        if (type == null || !type.startsWith("kd.")) {
            return new LinkedHashMap<>();
        }
        try {
            return (Map<String, Object>) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("@type " + type + ": " + e.getMessage(), e);
        }
    }

    /** An argument object: its "@entity" key names its entity (a plain row when absent). */
    private static DynamicObject toObject(JSONObject json) {
        String entity = json.getString("@entity");
        return toObject(entity == null ? new EntityType("row") : EntityMetadataCache.getDataEntityType(entity), json);
    }

    /** Arrays of objects become entry collections, nested objects references. */
    static DynamicObject toObject(EntityType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object value = e.getValue();
            if ("@entity".equals(e.getKey())) {
                continue;
            }
            if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(v -> v instanceof JSONObject)) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(e.getKey());
                ((JSONArray) value).forEach(v -> entries.add(toObject(entries.getDynamicObjectType(), (JSONObject) v)));
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                String entity = ref.getString("@entity");
                obj.set(e.getKey(), toObject(entity == null ? new EntityType(e.getKey()) : EntityMetadataCache.getDataEntityType(entity), ref));
            } else {
                obj.set(e.getKey(), open(value));
            }
        }
        return obj;
    }

    static Map<String, Object> toMap(DynamicObject obj) {
        return obj.getValues();
    }

    private static Map<String, Object> tables() {
        Map<String, Object> routes = new LinkedHashMap<>();
        for (Map.Entry<String, Connection> e : DB.opened().entrySet()) {
            Map<String, Object> tables = new LinkedHashMap<>();
            for (Map<String, Object> t : DB.rows(e.getValue(),
                    "select table_name from information_schema.tables where table_schema = 'PUBLIC' order by table_name", null)) {
                String table = ((String) t.get("table_name")).toLowerCase();
                tables.put(table, DB.rows(e.getValue(), "select * from " + table, null));
            }
            routes.put(e.getKey(), tables);
        }
        return routes;
    }
}
