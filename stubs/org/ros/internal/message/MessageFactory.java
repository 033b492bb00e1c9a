/* Stand-in for rosjava's message implementation: a small in-process replacement written for this project. */

package org.ros.internal.message;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.ros.exception.RosRuntimeException;
import org.ros.message.Time;

/**
 * Builds messages: one generic implementation (a dynamic proxy) serves every message interface. Each getter
 * getFoo/setter setFoo pair is a field "foo"; all fields are created at construction, so messages compare by value.
 */
public final class MessageFactory {
    /** Field name to getter return type, in name order, per message interface. */
    private static final Map<Class<?>, Map<String, Class<?>>> FIELDS = new ConcurrentHashMap<>();

    private MessageFactory() {
    }

    /** A fresh message of type "pkg/Name" (interface pkg.Name). */
    @SuppressWarnings("unchecked")
    public static <T> T newMessage(String type) {
        return (T) newInstance(interfaceOf(type));
    }

    /** A fresh request of service type "pkg/Srv" (interface pkg.SrvRequest). */
    public static <T> T newServiceRequest(String serviceType) {
        return newMessage(serviceType + "Request");
    }

    /** A fresh response of service type "pkg/Srv" (interface pkg.SrvResponse). */
    public static <T> T newServiceResponse(String serviceType) {
        return newMessage(serviceType + "Response");
    }

    /** A deep copy of a message made by this factory; null gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T message) {
        return (T) copyValue(message);
    }

    private static Class<?> interfaceOf(String type) {
        String name = type.startsWith("/") ? type.substring(1) : type;
        try {
            Class<?> c = Class.forName(name.replace('/', '.'), true, MessageFactory.class.getClassLoader());
            if (c.isInterface() && Message.class.isAssignableFrom(c)) {
                return c;
            }
        } catch (ClassNotFoundException e) {
            // reported below
        }
        throw new RosRuntimeException("Unknown message type: " + type);
    }

    private static Object newInstance(Class<?> type) {
        Handler handler = new Handler(type);
        for (Map.Entry<String, Class<?>> field : fields(type).entrySet()) {
            handler.values.put(field.getKey(), defaultValue(field.getKey(), field.getValue()));
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Map<String, Class<?>> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            Map<String, Class<?>> fields = new TreeMap<>();
            for (Method m : t.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("get")
                        && m.getName().length() > 3 && m.getParameterTypes().length == 0) {
                    fields.put(fieldName(m.getName()), m.getReturnType());
                }
            }
            return fields;
        });
    }

    private static String fieldName(String accessor) {
        return Character.toLowerCase(accessor.charAt(3)) + accessor.substring(4);
    }

    private static Object defaultValue(String field, Class<?> type) {
        if (Message.class.isAssignableFrom(type)) {
            return newInstance(type);
        } else if (type == String.class) {
            return "";
        } else if (type == Time.class) {
            return new Time();
        } else if (type == List.class) {
            return new ArrayList<>();
        } else if (type == double[].class && field.equals("covariance")) {
            return new double[36];
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        } else if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return '\0';
        } else if (type.isPrimitive()) {
            return Array.get(Array.newInstance(type, 1), 0);
        }
        return null;
    }

    private static Object copyValue(Object value) {
        if (value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof Handler) {
            Handler source = (Handler) Proxy.getInvocationHandler(value);
            Handler handler = new Handler(source.type);
            for (Map.Entry<String, Object> field : source.values.entrySet()) {
                handler.values.put(field.getKey(), copyValue(field.getValue()));
            }
            return Proxy.newProxyInstance(source.type.getClassLoader(), new Class<?>[] {source.type}, handler);
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copyValue(element));
            }
            return list;
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(value.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, copyValue(Array.get(value, i)));
            }
            return array;
        }
        return value; // String, Time and boxed numbers are immutable
    }

    /** The state of one message: its interface and its field values. */
    private static final class Handler implements InvocationHandler {
        final Class<?> type;
        final Map<String, Object> values = new LinkedHashMap<>();

        Handler(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int arity = args == null ? 0 : args.length;
            if (name.equals("equals") && arity == 1) {
                return isEqual(args[0]);
            } else if (name.equals("hashCode") && arity == 0) {
                return hash();
            } else if (name.equals("toString") && arity == 0) {
                return text();
            } else if (name.startsWith("get") && arity == 0 && values.containsKey(fieldName(name))) {
                return values.get(fieldName(name));
            } else if (name.startsWith("set") && arity == 1 && values.containsKey(fieldName(name))) {
                values.put(fieldName(name), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(type.getName() + "." + name);
        }

        private boolean isEqual(Object other) {
            if (other == null || !Proxy.isProxyClass(other.getClass())
                    || !(Proxy.getInvocationHandler(other) instanceof Handler)) {
                return false;
            }
            Handler h = (Handler) Proxy.getInvocationHandler(other);
            if (h == this) {
                return true;
            }
            if (h.type != type) {
                return false;
            }
            for (Map.Entry<String, Object> field : values.entrySet()) {
                if (!Objects.deepEquals(field.getValue(), h.values.get(field.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        private int hash() {
            int hash = type.getName().hashCode();
            for (Object value : values.values()) {
                hash = 31 * hash + Arrays.deepHashCode(new Object[] {value});
            }
            return hash;
        }

        private String text() {
            StringBuilder s = new StringBuilder(type.getName().replace('.', '/')).append('{');
            String separator = "";
            for (Map.Entry<String, Object> field : values.entrySet()) {
                Object value = field.getValue();
                s.append(separator).append(field.getKey()).append('=');
                if (value != null && value.getClass().isArray()) {
                    String t = Arrays.deepToString(new Object[] {value});
                    s.append(t, 1, t.length() - 1);
                } else if (value instanceof String) {
                    s.append('"').append(value).append('"');
                } else {
                    s.append(value);
                }
                separator = ", ";
            }
            return s.append('}').toString();
        }
    }
}
