package nativecore;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stands in for the app's native core, which is not here. Every call from Java into native comes
 * through here from the Shadow* classes: it is recorded in order with its arguments (arrays copied)
 * and printed as one line. A getter answers what a setter stored for the same handle, or what a
 * test or run put there; otherwise the type's default. Only the answers the start needs are set
 * by default: NativeLoadLibs answers true, NativeAppInit shows the first content view, and
 * NativeLoadString answers its id.
 */
public final class NativeCore {

    /** One call into native: "Class.method" and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0)
                    sb.append(", ");
                Object a = args[i];
                if (a instanceof String)
                    sb.append('"').append(a).append('"');
                else if (a != null && a.getClass().isArray())
                    sb.append(Arrays.deepToString(new Object[] {a}), 1, Arrays.deepToString(new Object[] {a}).length() - 1);
                else
                    sb.append(a);
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Function<Object[], Object>> answers = new HashMap<>();
    private static final Map<String, Object> store = new HashMap<>();

    static {
        reset();
    }

    private NativeCore() {
    }

    /** Forgets the journal, the store and the answers a test set; back to the defaults. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
        store.clear();
        answer("App.NativeLoadLibs", a -> true);
        answer("App.NativeAppInit", a -> {
            App.show(UIView.create(1));
            return null;
        });
        answer("Utils.NativeLoadString", a -> a[0]);
    }

    /** From now on, native's "Class.method" answers what the function gives for the arguments. */
    public static synchronized void answer(String name, Function<Object[], Object> function) {
        answers.put(name, function);
    }

    /** What the getter of property (e.g. "Subject" for getSubject) answers for handle. */
    public static synchronized void put(Object handle, String property, Object value) {
        store.put(key(handle, property), value);
    }

    public static synchronized Object get(Object handle, String property) {
        return store.get(key(handle, property));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls made to "Class.method", in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call c : calls)
            if (c.name.equals(name))
                result.add(c);
        return result;
    }

    /** The last call made to "Class.method", or null. */
    public static synchronized Call last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).name.equals(name))
                return calls.get(i);
        return null;
    }

    public static synchronized List<String> names() {
        List<String> result = new ArrayList<>();
        for (Call c : calls)
            result.add(c.name);
        return result;
    }

    static Object call(String name, Class<?> returnType, Object... args) {
        Object[] copy = args.clone();
        for (int i = 0; i < copy.length; i++)
            if (copy[i] != null && copy[i].getClass().isArray())
                copy[i] = copyArray(copy[i]);
        Call call = new Call(name, copy);
        Function<Object[], Object> function;
        synchronized (NativeCore.class) {
            calls.add(call);
            function = answers.get(name);
        }
        System.out.println("native: " + call + " [" + Thread.currentThread().getName() + "]");
        Object result;
        if (function != null)
            result = function.apply(copy);
        else
            result = storeOrLoad(name.substring(name.indexOf('.') + 1), args);
        if (result == null && returnType.isPrimitive())
            return defaultOf(returnType);
        return result;
    }

    private static synchronized Object storeOrLoad(String method, Object[] args) {
        String m = method.startsWith("Native") ? method.substring(6) : method;
        String lower = m.toLowerCase();
        boolean handled = args.length > 0 && (args[0] instanceof Long || args[0] instanceof Integer);
        Object handle = handled ? args[0] : "";
        if (lower.startsWith("set") && m.length() > 3 && args.length > (handled ? 1 : 0)) {
            store.put(key(handle, m.substring(3)), args[handled ? 1 : 0]);
            return null;
        }
        String property = lower.startsWith("get") ? m.substring(3) : lower.startsWith("is") ? m.substring(2) : null;
        return property == null ? null : store.get(key(handle, property));
    }

    private static String key(Object handle, String property) {
        if (handle instanceof Integer)
            handle = ((Integer) handle).longValue();
        return handle + "/" + property.toLowerCase();
    }

    private static Object copyArray(Object array) {
        int n = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, copy, 0, n);
        return copy;
    }

    private static Object defaultOf(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == void.class)
            return null;
        if (type == char.class)
            return (char) 0;
        return Array.get(Array.newInstance(type, 1), 0);
    }
}
