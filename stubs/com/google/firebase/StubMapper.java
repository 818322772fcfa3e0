// Stand-in for Firebase's object mapping (Realtime Database and Firestore), which is not available here.
package com.google.firebase;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts between plain values (Map, List, String, Long, Double, Boolean, Date) and app objects
 * the way Firebase does: properties come from public getters ("get"/"is") and public fields, named
 * by the given PropertyName annotation or else by the method/field name; members carrying the
 * given Exclude annotation are skipped. Setters and non-public fields (of any visibility, in the
 * class or its superclasses) are used only for properties known from a public getter or field.
 * Numbers are converted to the target type (int, long or double); unknown keys are ignored.
 */
public final class StubMapper {
    private final Class<? extends Annotation> propertyName;
    private final Class<? extends Annotation> exclude;
    private final Map<Class<?>, Bean> beans = new HashMap<>();

    public StubMapper(Class<? extends Annotation> propertyName, Class<? extends Annotation> exclude) {
        this.propertyName = propertyName;
        this.exclude = exclude;
    }

    /** Object to plain values. Integral numbers become Long, floating ones Double. */
    public Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Double) return o;
        if (o instanceof Long || o instanceof Integer) return ((Number) o).longValue();
        if (o instanceof Date) return new Date(((Date) o).getTime());
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String))
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                out.put((String) e.getKey(), serialize(e.getValue()));
            }
            return out;
        }
        if (o instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object e : (Collection<?>) o) out.add(serialize(e));
            return out;
        }
        // Any other class is read as a bean here, arrays included, so an array is written with no
        // properties; Firebase's mapper instead throws for arrays and asks for Lists.
        Bean bean = bean(o.getClass());
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (String name : bean.properties) {
                Method getter = bean.getters.get(name);
                Object value = getter != null ? getter.invoke(o) : bean.fields.get(name).get(o);
                out.put(name, serialize(value));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + o.getClass().getName(), e);
        }
        return out;
    }

    /** Plain value to the given type (a Class or a parameterized List/Map type). */
    @SuppressWarnings("unchecked")
    public <T> T convert(Object o, Type type) {
        if (type instanceof Class) return (T) toClass(o, (Class<?>) type);
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (o == null) return null;
            if (Collection.class.isAssignableFrom(raw)) {
                if (!(o instanceof List))
                    throw new RuntimeException("Expected a List while deserializing, but got a " + o.getClass());
                List<Object> out = new ArrayList<>();
                for (Object e : (List<?>) o) out.add(convert(e, args[0]));
                return (T) out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(o instanceof Map))
                    throw new RuntimeException("Expected a Map while deserializing, but got a " + o.getClass());
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    out.put((String) e.getKey(), convert(e.getValue(), args[1]));
                return (T) out;
            }
            return (T) toClass(o, raw);
        }
        throw new RuntimeException("Unsupported type " + type);
    }

    private Object toClass(Object o, Class<?> c) {
        if (o == null) return null;
        if (c == Object.class) return o;
        if (c == String.class) {
            if (o instanceof String) return o;
            throw new RuntimeException("Failed to convert value of type " + o.getClass().getName() + " to String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) return o;
            throw new RuntimeException("Failed to convert value of type " + o.getClass().getName() + " to boolean");
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(o instanceof Number))
                throw new RuntimeException("Failed to convert a value of type " + o.getClass().getName() + " to " + c.getName());
            Number n = (Number) o;
            if (c == Integer.class || c == int.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE)
                    throw new RuntimeException("Numeric value out of 32-bit integer range: " + n);
                return n.intValue();
            }
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            // Float, Short, Byte and any other Number type end in this exception; Firebase's
            // mapper also deserializes to float, by way of a double.
            throw new RuntimeException("Deserializing to " + c.getName() + " is not supported");
        }
        if (c == Date.class) {
            if (o instanceof Date) return new Date(((Date) o).getTime());
            throw new RuntimeException("Failed to convert value of type " + o.getClass().getName() + " to Date");
        }
        if (Collection.class.isAssignableFrom(c)) {
            if (o instanceof List) return new ArrayList<>((List<?>) o);
            throw new RuntimeException("Expected a List while deserializing, but got a " + o.getClass());
        }
        if (Map.class.isAssignableFrom(c)) {
            if (o instanceof Map) return new LinkedHashMap<>((Map<?, ?>) o);
            throw new RuntimeException("Expected a Map while deserializing, but got a " + o.getClass());
        }
        if (!(o instanceof Map))
            throw new RuntimeException("Can't convert object of type " + o.getClass().getName() + " to type " + c.getName());
        return toBean((Map<?, ?>) o, c);
    }

    private Object toBean(Map<?, ?> map, Class<?> c) {
        Bean bean = bean(c);
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object obj = constructor.newInstance();
            // A key that has neither a setter nor a field is dropped without a word here, while
            // Firebase's Realtime Database mapper logs a warning naming the key and the class.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = (String) e.getKey();
                Method setter = bean.setters.get(name);
                Field field = bean.fields.get(name);
                if (setter != null) {
                    Type t = setter.getGenericParameterTypes()[0];
                    Object value = convert(e.getValue(), t);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(obj, value);
                } else if (field != null) {
                    Object value = convert(e.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) field.set(obj, value);
                }
            }
            return obj;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + c.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + c.getName(), e);
        }
    }

    private String annotatedName(java.lang.reflect.AnnotatedElement element) {
        Annotation a = element.getAnnotation(propertyName);
        if (a == null) return null;
        try {
            return (String) a.annotationType().getMethod("value").invoke(a);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private String name(Method m) {
        String annotated = annotatedName(m);
        if (annotated != null) return annotated;
        String n = m.getName();
        String stripped = n.startsWith("is") ? n.substring(2) : n.substring(3);
        char[] chars = stripped.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private String name(Field f) {
        String annotated = annotatedName(f);
        return annotated != null ? annotated : f.getName();
    }

    private synchronized Bean bean(Class<?> c) {
        Bean bean = beans.get(c);
        if (bean == null) {
            bean = new Bean(c);
            beans.put(c, bean);
        }
        return bean;
    }

    private final class Bean {
        final Set<String> properties = new LinkedHashSet<>();
        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> c) {
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if ((n.startsWith("get") || n.startsWith("is")) && m.getParameterTypes().length == 0
                        && m.getReturnType() != void.class && m.getDeclaringClass() != Object.class
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isAnnotationPresent(exclude)) {
                    String name = name(m);
                    properties.add(name);
                    // A second public getter that maps to the same property name is ignored here;
                    // Firebase's mapper throws an exception about conflicting getters instead.
                    if (!getters.containsKey(name)) getters.put(name, m);
                }
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(exclude)) {
                    String name = name(f);
                    properties.add(name);
                    fields.put(name, f);
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().startsWith("set") && m.getParameterTypes().length == 1
                            && m.getReturnType() == void.class && !Modifier.isStatic(m.getModifiers())
                            && !m.isBridge() && !m.isAnnotationPresent(exclude)) {
                        String name = name(m);
                        if (properties.contains(name) && !setters.containsKey(name)) {
                            m.setAccessible(true);
                            setters.put(name, m);
                        }
                    }
                }
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    String name = name(f);
                    if (properties.contains(name) && !fields.containsKey(name)) {
                        f.setAccessible(true);
                        fields.put(name, f);
                    }
                }
            }
        }
    }
}
