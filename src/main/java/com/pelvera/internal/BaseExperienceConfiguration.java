/*
 * Base for configuration objects whose boolean fields carry a runtime-retained marker annotation.
 * Reflection on the concrete subclass collects those annotated fields, and the ones currently true
 * can be reported as a JSON array of field names or checked for being non-empty. Serialisation and
 * deserialisation are delegated to the Json utility, and deserialisation always produces an
 * ExperienceConfiguration.
 */
package com.pelvera.internal;

import com.pelvera.ExperienceConfiguration;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseExperienceConfiguration
{
    /**
     * Example: with annotated fields x = true and y = false, this returns ["x"]; with none set, it
     * returns [].
     */
    protected String enabledFields()
    {
        List<Field> fields = getFieldsToSerialize();
        JSONArray fieldsJson = new JSONArray();

        for (Field f : fields)
        {
            fieldsJson.put(f.getName());
        }

        return fieldsJson.toString();
    }

    protected boolean hasEnabledFields()
    {
        return getFieldsToSerialize().size() > 0;
    }

    /**
     * Reads each annotated field as a boolean, so annotated fields are expected to be boolean;
     * getBoolean throws IllegalArgumentException for other types. Access is opened for the read
     * and then turned off again.
     */
    private List<Field> getFieldsToSerialize()
    {
        final List<Field> fields = new LinkedList<>();
        for (Field f : getAnnotatedFields())
        {
            f.setAccessible(true);
            try
            {
                if (f.getBoolean(this))
                {
                    fields.add(f);
                }
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            f.setAccessible(false);
        }

        return fields;
    }

    private List<Field> getAnnotatedFields()
    {
        final List<Field> fields = new LinkedList<>();
        // getDeclaredFields covers only fields declared by the runtime subclass itself, not those
        // inherited from its superclasses.
        final Class<? extends BaseExperienceConfiguration> clazz = this.getClass();

        for (final Field f : clazz.getDeclaredFields())
        {
            if (f.isAnnotationPresent(ExperienceConfigurationField.class))
            {
                fields.add(f);
            }
        }

        return fields;
    }

    public String serialize() throws SerializationException
    {
        return Json.serialize(this).toString();
    }

    public static ExperienceConfiguration deserialize(String json) throws SerializationException, JSONException
    {
        return BaseExperienceConfiguration.deserialize(new JSONObject(json));
    }

    public static ExperienceConfiguration deserialize(JSONObject json) throws SerializationException
    {
        return Json.deserialize(ExperienceConfiguration.class, json);
    }

    /**
     * RUNTIME retention is required for isAnnotationPresent to see the marker through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    protected @interface ExperienceConfigurationField
    {

    }
}
