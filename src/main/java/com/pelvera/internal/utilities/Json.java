package com.pelvera.internal.utilities;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build.VERSION_CODES;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple JSON (de)serialization implementation.
 * 
 * Serialization is implemented as a simple conversion of POJOs to JSONObjects
 * based on their declared fields, whatever their visibility. Fields are named
 * after their own name or their @Name("Name") annotation, if present. Fields
 * holding null are skipped.
 * 
 * Deserialization is implemented as a simple conversion of JSON->POJO by 
 * finding the field to deserialize into based on its name or annotation.
 * <pre>
 * import java.utils.List;
 * public class TestClass {
 *     @Name("id")                                  // matches "id": 5 in JSON
 *     private int mId;
 *     
 *     @Name("dog_list")                            // matches "dog_list": [] in JSON
 *     private List<String> mDogs;
 *     
 *     private TestClass() {};                      // no-argument constructor required
 * }
 * </pre>
 * 
 */
@TargetApi(VERSION_CODES.KITKAT)
public class Json {

    private static final String TAG = "Json";

    /** 
     * Simple (non-object/array) types that can be reliably serialized 
     * to/from Strings.*/
    private static Set<Class> SIMPLE_TYPES = new HashSet<>();
    static {
        SIMPLE_TYPES.add(String.class);
        SIMPLE_TYPES.add(Integer.class);
        SIMPLE_TYPES.add(Double.class);
        SIMPLE_TYPES.add(Float.class);
        SIMPLE_TYPES.add(Long.class);
        SIMPLE_TYPES.add(Boolean.class);
        SIMPLE_TYPES.add(Number.class);
    }

    /**
     * Basic Serialization.
     * Serializes an arbitrary Java object into a structure
     * consisting of Strings, JSONObjects, JSONArrays, and primitives.
     * 
     * Serialization rules are:
     *   - primitives and JSON-types are serialized as-is
     *
     *   - maps become JSONObjects and iterables become JSONArrays
     *
     *   - otherwise, bean-style field-by-field serialization if used. 
     *     fields will be named after their own name or the @Name annotation, if present.
     *     
     */
    public static Object serialize(Object obj) throws SerializationException {
        if (obj == null) return null;
        else if (obj instanceof String || obj instanceof Number ||
                obj.getClass().isPrimitive() || obj instanceof Boolean || obj instanceof Character) return obj;
        else if (obj instanceof JSONObject || obj instanceof JSONArray) return obj;
        else if (obj instanceof Map) {
            Map<?,?> map = (Map<?,?>) obj;
            JSONObject object = new JSONObject();
            for (Map.Entry<?,?> e : map.entrySet()) {
                try {
                    // org.json drops a key whose value is null, so null map values are left out.
                    object.put(e.getKey().toString(), serialize(e.getValue()));
                } catch (JSONException e1) { throw new SerializationException(e1); }
            }
            return object;
        }
        else if (obj instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>) obj;
            JSONArray arr = new JSONArray();
            for (Object o : iterable) arr.put(serialize(o));
            return arr;
        }
        else {
            JSONObject object = new JSONObject();
            // Only fields declared on this exact class are written; superclass fields are not, and
            // nor are static ones.
            for (Field field : obj.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(obj);
                    String jsonName = field.getName();
                    if (field.getAnnotation(Name.class) != null) {
                        jsonName = field.getAnnotation(Name.class).value();
                    }

                    if (value != null) object.put(jsonName, serialize(value));
                } catch (JSONException | IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            return object;
        }
    }

    /**
     * Basic Deserialization.
     * Returns a Java object of class clazz based on passed data (either
     * a String/Number/Boolean/null representing a simple type or a structure
     * of JSONObjects/JSONArrays)
     * 
     * Deserialization rules are:
     *   - simple types (i.e. types described above as SIMPLE_TYPES) require passed data to be simple.  
     *     Conversion to target type is done with "toString" and "valueOf". 
     *     
     *   - collections take a JSONArray, whose elements are deserialized according
     *     to their type parameter; any other data is added as a single element.
     *
     *   - maps require passed data to be a JSONObject.
     *     
     *   - other classes are deserialized using bean-style deserialization
     *     fields are matched to JSON keys by name or annotation
     *     (annotated with @Name("Field")) and deserialized recursively.
     *
     */
    public static <T> T deserialize(Class<T> clazz, Object obj) throws SerializationException {
        try {
            return deserialize(clazz, obj, null);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException | JSONException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Alias for deserialize, taking the element class of the collection.
     */
    public static <T> T deserializeList(Class<T> clazz, Class<?> elementClass, JSONArray arr) throws SerializationException {
        try {
            return deserialize(clazz, arr, elementClass);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException | JSONException e) {
            throw new SerializationException(e);
        }
    }

    private static <T> T deserialize(Class<T> clazz, Object obj, Class<?> collectionType)
            throws JSONException, IllegalAccessException, InstantiationException, 
            NoSuchMethodException, InvocationTargetException, SerializationException {

        // Parcelable.Creator fields deserialize to null instead of failing, so a CREATOR field
        // causes no error.
        if (obj == null || clazz == null || clazz == Parcelable.Creator.class
                || (obj == JSONObject.NULL && !clazz.isPrimitive())) return null;
        else if (SIMPLE_TYPES.contains(clazz) || clazz.isPrimitive()) return deserializeSimple(clazz, obj);
        else if (Collection.class.isAssignableFrom(clazz)) return deserializeCollection(clazz, obj, collectionType);
        else if (Map.class.isAssignableFrom(clazz)) return deserializeMap(clazz, obj, collectionType);
        else if (clazz.isAssignableFrom(obj.getClass())) return clazz.cast(obj);
        else {
            // This IllegalArgumentException is unchecked and is not among the exceptions the
            // public methods wrap, so it reaches callers unwrapped.
            if (!(obj instanceof JSONObject)) {
                throw new IllegalArgumentException("Can't deserialize " + obj.getClass() + " into " + clazz);
            }

            // Find the no-argument constructor, whatever its visibility
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            
            // Create new instance of class
            T newObject = constructor.newInstance();
            
            // Collate fields according to their name or annotation
            Map<String, Field> fields = new HashMap<>();
            for (Field f : clazz.getDeclaredFields()) {
                String name = f.getName();
                if (f.getAnnotation(Name.class) != null) {
                    name = f.getAnnotation(Name.class).value();
                }
                
                f.setAccessible(true);
                
                // If two fields resolve to the same name, one silently replaces the other.
                fields.put(name, f);
            }
            
            // Fill in fields in new object
            JSONObject json = (JSONObject) obj;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Field field = fields.get(key);
                // Extra JSON keys are logged and ignored rather than failing the whole object.
                if (field == null) {
                    DebugLog.e(TAG, "Skipping unknown field " + key);
                } else {
                    Class<?> ct = null;
                    // Only the last type argument is read; for a List<String> field it makes each
                    // element deserialize as a String, and for a Map<String, Integer> each value
                    // as an Integer.
                    if (field.getGenericType() instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType)field.getGenericType();
                        if (pt.getActualTypeArguments().length > 0) {
                            ct = (Class<?>)pt.getActualTypeArguments()[pt.getActualTypeArguments().length - 1];
                        }
                    }
                    
                    Object o = deserialize(field.getType(), json.get(key), ct);
                    
                    field.set(newObject, o);
                }
            }
            return newObject;
        }
    }
    
    // Special Handling for Location
    public static JSONObject serializeLocation(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("long", location.getLongitude());
            
            if (location.hasAccuracy()) {
                json.put("accuracy", location.getAccuracy());
            }
            if (location.hasSpeed()) {
                json.put("speed", location.getSpeed());
            }
            
            json.put("timestamp", location.getTime() / 1000);
            
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Every number but a whole long passes through Double and is then narrowed, so "3.9" into an
     * int gives 3; a Number target keeps the Double. The string "null" gives null for boxed
     * targets but stays "null" for String.
     */
    public static <T> T deserializeSimple(Class<T> clazz, Object obj) throws SerializationException {

        Object result = null;
        if (obj != null || clazz.isPrimitive()) {
            if ("null".equals(obj) && !String.class.equals(clazz) && !clazz.isPrimitive()) {
                return null;
            }
            
            if (obj instanceof JSONObject || obj instanceof JSONArray) {
                throw new SerializationException("Cannot parse arrays or objects into simple types");
            } else if (clazz == Number.class) {
                result = parseToClass(Double.class, obj);
            } else if (clazz.isAssignableFrom(boolean.class) || clazz.isAssignableFrom(Boolean.class)) {
                result = parseToClass(Boolean.class, obj);
            } else if (clazz.isAssignableFrom(Integer.class) || clazz.isAssignableFrom(int.class)) {
                result = parseToClass(Double.class, obj).intValue();
            } else if (clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(long.class)) {
                result = obj instanceof Long ? obj : parseToClass(Double.class, obj).longValue();
            } else if (clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(float.class)) {
                result = parseToClass(Double.class, obj).floatValue();
            } else if (clazz.isAssignableFrom(Double.class) || clazz.isAssignableFrom(double.class)) {
                result = parseToClass(Double.class, obj);
            } else if (clazz.isAssignableFrom(Short.class) || clazz.isAssignableFrom(short.class)) {
                result = parseToClass(Double.class, obj).shortValue();
            } else if (clazz.isAssignableFrom(Byte.class) || clazz.isAssignableFrom(byte.class)) {
                result = parseToClass(Double.class, obj).byteValue();
            } else if (clazz.isAssignableFrom(Character.class) || clazz.isAssignableFrom(char.class)) {
                result = parseString(obj).charAt(0);
            } else if (clazz.isAssignableFrom(String.class)) {
                result = parseString(obj);
            }
        }
        
        // A target matching none of the branches yields null.
        return (T)result;
    }

    /**
     * Returns the value as-is if it already has the target class. Otherwise it converts the value
     * to a string and then calls the class's static valueOf(String); a class without one fails
     * with SerializationException.
     */
    private static <T> T parseToClass(Class<T> clazz, Object value) throws SerializationException{
        /* Passed value can be a boolean, Double, or String.  The return
         * type is either the same or parsed in some fashion.  We use
         * the valueOf method, if found */

        Object result;
        if (clazz.isAssignableFrom(value.getClass())) {
            result = clazz.cast(value);
        } else {
            // Convert to string first
            String strVal;
            if (value instanceof String) {
                strVal = (String)value;
            } else {
                try {
                    Method toString = value.getClass().getMethod("toString");
                    strVal = (String)toString.invoke(value);
                } catch (NoSuchMethodException e) {
                    throw new SerializationException("Can't parse " + value + " into " +
                            clazz + " (not a string and no toString)", e);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }

            // A null string can't be parsed
            if (strVal == null) {
                throw new SerializationException("Can't parse " + value + " into " + clazz);
            }

            // Parse string into correct object
            try {
                Method valueOf = clazz.getMethod("valueOf", String.class);
                result = clazz.cast(valueOf.invoke(null, strVal));
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + value + " into " +
                        clazz + " (no valueOf)", e);
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }

        return (T) result;
    }

    private static String parseString(Object value) throws SerializationException {
        String str;
        if (value instanceof String) {
            str = (String)value;
        } else {
            try {
                Method toString = value.getClass().getMethod("toString");
                str = (String)toString.invoke(value);
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + value + " into String (not a string and no toString)", e);
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }

        return str;
    }

    /**
     * Concrete classes need a public no-argument constructor. Interfaces that ArrayList satisfies
     * get an ArrayList, and those only HashSet satisfies get a HashSet; any other interface fails.
     */
    private static <T> T deserializeCollection(Class<T> clazz, Object obj, Class<?> collectionType)
            throws IllegalAccessException, InstantiationException, JSONException, NoSuchMethodException, InvocationTargetException, SerializationException {

        Collection collection;
        if (!clazz.isInterface()) collection = (Collection)clazz.newInstance();
        else if (clazz.isAssignableFrom(ArrayList.class)) collection = new ArrayList();
        else if (clazz.isAssignableFrom(HashSet.class)) collection = new HashSet();
        else throw new InstantiationException("Can't instantiate " + clazz);

        if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray)obj;

            for (int i = 0; i < arr.length(); i++) {
                collection.add(deserialize(collectionType, arr.get(i), null));
            }
        } else {
            // Assume this is a singleton
            DebugLog.i(TAG, "Collection type: " + collectionType + " with obj: " + obj);
            // A non-array value becomes a one-element collection, so "a" into a List gives ["a"].
            collection.add(deserialize(collectionType, obj, null));
        }

        return (T)collection;
    }

    /**
     * Map keys stay JSON strings and only values are deserialized. The collection is created
     * before the JSONObject check, so a wrong input type still instantiates it first.
     */
    private static <T> T deserializeMap(Class<T> clazz, Object obj, Class<?> collectionType)
            throws IllegalAccessException, InstantiationException, JSONException, NoSuchMethodException, InvocationTargetException, SerializationException {

        Map map;
        if (!clazz.isInterface()) map = (Map)clazz.newInstance();
        else if (clazz.isAssignableFrom(HashMap.class)) map = new HashMap();
        else throw new InstantiationException("Can't instantiate " + clazz);

        if (!(obj instanceof JSONObject)) {
            throw new IllegalArgumentException("Can't deserialize " + obj.getClass() + " into " + clazz);
        }

        JSONObject json = (JSONObject)obj;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, deserialize(collectionType, json.get(key), null));
        }

        return (T)map;
    }
}
