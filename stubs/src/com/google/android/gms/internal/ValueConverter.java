// Stand-in for Firebase Realtime Database's value conversion (not served here): converts a stored
// value to the type a GenericTypeIndicator names. Objects already of the wanted type are kept;
// maps (as a remote client's JSON gives) become beans through their public setters or fields.
package com.google.android.gms.internal;

import android.util.Log;

import com.google.firebase.database.GenericTypeIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ValueConverter {

    private ValueConverter() {
    }

    public static <T> T convert(Object value, GenericTypeIndicator<T> indicator) {
        Type superclass = indicator.getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("GenericTypeIndicator must be subclassed with a type argument");
        }
        @SuppressWarnings("unchecked")
        T converted = (T) convert(value, ((ParameterizedType) superclass).getActualTypeArguments()[0]);
        return converted;
    }

    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            // Only list-like parameterized types convert here, so a Map<String, T> target throws,
            // unlike Firebase Realtime Database, whose GenericTypeIndicator also converts maps.
            if (raw.isAssignableFrom(ArrayList.class) && value instanceof Collection) {
                Type elementType = parameterized.getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (Object element : (Collection<?>) value) {
                    list.add(convert(element, elementType));
                }
                return list;
            }
        } else if (type instanceof Class) {
            return convert(value, (Class<?>) type);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (!type.isPrimitive() && type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Map) {
            return toBean((Map<?, ?>) value, type);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object toBean(Map<?, ?> values, Class<?> type) {
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                String name = String.valueOf(entry.getKey());
                Method setter = findSetter(type, name);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, name);
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                } else {
                    Log.w("DatabaseStandIn", "No setter or field for " + name + " in " + type.getName());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        if (name.isEmpty()) {
            return null;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Field field : type.getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }
}
