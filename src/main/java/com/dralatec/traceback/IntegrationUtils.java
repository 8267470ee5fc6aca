package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.dralatec.traceback.attribution.TracebackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reflection, JSON and activity helpers shared by the ad integrations.
 */
public final class IntegrationUtils {

    /**
     * Keys of the descriptor read by setupActivityListener; the posted event is base, "_" and
     * suffix, e.g. suffix "x" gives intg_ad_displayed_x.
     */
    private static final String ACTIVITY_KEY = "activity";
    private static final String SUFFIX_KEY = "suffix";
    private static final String SEPARATOR = "_";

    private IntegrationUtils() {
    }

    /** Supplies the fields to search on an object. */
    public interface FieldGetter {
        Field[] get(Object object);
    }

    /** Decides whether a field and its value is the one searched for. */
    public interface ObjectFieldChecker {
        boolean check(ObjectField field);
    }

    /** Told about the field a search found. */
    public interface ObjectFilterCallback {
        void onObjectFilterMatched(ObjectField field);
    }

    /** A field together with the value it held when read. */
    public static final class ObjectField {
        private final Field field;
        /**
         * Read once at search time; later changes to the field are not seen here.
         */
        private final Object value;

        ObjectField(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        public Field getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Returns the accessible declared fields of the object's class, and with the flag those of its
     * superclasses too, subclass first. Fields that cannot be made accessible are left out.
     */
    public static Field[] getFields(Object object, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<>();
        // The superclass step happens only with the flag, so without it just the object's own
        // class is read. Inherited public fields come only through the superclass walk.
        for (Class<?> cls = object.getClass(); cls != null; cls = withSuperclasses ? cls.getSuperclass() : null) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    // setAccessible can throw across module boundaries; such a field is dropped
                    // instead of failing the whole list.
                    field.setAccessible(true);
                    fields.add(field);
                } catch (RuntimeException e) {
                    // Refused by the module system; skipped.
                }
            }
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Searches root's fields from the getter, then, if none is accepted, the objects held in them
     * whose class name starts with a prefix, down to depth levels. Null if nothing is accepted.
     */
    public static ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
            List<String> prefixes, int depth) {
        // Depth counts root as level 1: depth 1 checks only root's own fields, and 0 or less
        // returns null.
        return search(root, checker, getter, prefixes, depth);
    }

    /**
     * Same search over all fields including superclasses; the callback is told about the result.
     */
    public static ObjectField getObjectField(Object root, ObjectFieldChecker checker,
            ObjectFilterCallback callback, List<String> prefixes, int depth) {
        // The callback runs only on a match, never with null.
        ObjectField found = search(root, checker, null, prefixes, depth);
        if (found != null) {
            callback.onObjectFilterMatched(found);
        }
        return found;
    }

    private static ObjectField search(Object root, ObjectFieldChecker checker, FieldGetter getter,
            List<String> prefixes, int depth) {
        // Ends the recursion at depth 0 and on a null root.
        if (depth <= 0 || root == null) {
            return null;
        }
        // All of this object's fields are checked before any child, so a direct field wins over a
        // nested one; children follow depth-first in field order.
        List<Object> children = new ArrayList<>();
        // The same getter is used at every level, so it must handle each child's class, not only
        // root's.
        for (Field field : getter == null ? getFields(root, true) : getter.get(root)) {
            Object value;
            try {
                // Fields from a getter may not be accessible yet; any read failure skips that
                // field.
                field.setAccessible(true);
                value = field.get(root);
            } catch (Exception e) {
                continue;
            }
            ObjectField candidate = new ObjectField(field, value);
            // The checker sees every readable field, null values included, before the prefix
            // filter.
            if (checker.check(candidate)) {
                return candidate;
            }
            // Only values whose class name starts with a listed prefix are descended into; an
            // empty list means no descent. Cycles among those objects are bounded only by depth.
            if (value != null && startsWithAny(value.getClass().getName(), prefixes)) {
                children.add(value);
            }
        }
        for (Object child : children) {
            ObjectField found = search(child, checker, getter, prefixes, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean startsWithAny(String name, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** First field of the object's class hierarchy declared with exactly the given type. */
    public static Field getFirstFieldOfType(Object object, Class<?> type) throws NoSuchFieldException {
        return getFirstFieldOfType(object.getClass(), type);
    }

    /** First field of the class hierarchy declared with exactly the given type. */
    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type) throws NoSuchFieldException {
        // Zero required and zero excluded bits accept a field with any modifiers.
        return getFirstFieldOfType(cls, type, 0, 0);
    }

    /**
     * First field of cls or its superclasses declared with exactly the given type, having all the
     * required modifier bits and none of the excluded ones, made accessible.
     */
    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type, int modifiersRequired,
            int modifiersExcluded) throws NoSuchFieldException {
        // Subclass fields are tried before superclass ones; within a class the order is whatever
        // getDeclaredFields returns.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // The declared type must be exactly type, not a subtype or supertype. E.g.
                // required Modifier.STATIC with excluded Modifier.FINAL picks only static,
                // non-final fields.
                if (field.getType() == type && (modifiers & modifiersRequired) == modifiersRequired
                        && (modifiers & modifiersExcluded) == 0) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException("No field of type " + type.getName() + " in " + cls.getName());
    }

    /** Value of the first String field whose value matches the regex as a whole, or null. */
    public static String getFirstString(Object object, String regex) {
        for (Field field : getFields(object, true)) {
            // Only fields declared as String; a String held in an Object field is skipped.
            if (field.getType() != String.class) {
                continue;
            }
            try {
                String value = (String) field.get(object);
                // matches needs the whole value to match, e.g. [0-9]+ rejects "id42".
                if (value != null && value.matches(regex)) {
                    return value;
                }
            } catch (IllegalAccessException e) {
                // Unreadable; skipped.
            }
        }
        return null;
    }

    /** The named query parameter of the URL, or null if absent or the URL is not hierarchical. */
    public static String getQueryParameter(String url, String name) {
        Uri uri = Uri.parse(url);
        // Uri.getQueryParameter throws on an opaque URI such as mailto:, so that case returns null
        // first.
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    /** Shallow copy of the JSON object. */
    public static JSONObject copyJSONObject(JSONObject source) {
        // Shallow: nested objects and arrays are shared with the source.
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source);
        return copy;
    }

    /** Puts every entry of source into target, replacing entries with the same key. */
    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                // Rethrown unchecked so callers need no try; entries already put stay in target.
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs an error with the integration name in front of the message. */
    public static void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable) {
        LogUtils.LogError(tag, integration + ": " + message, throwable);
    }

    /**
     * Posts the ad displayed event the first time a watched activity is resumed and the ad closed
     * event when it is destroyed. The descriptor names the activity class and the event suffix.
     */
    public static void setupActivityListener(JSONObject activityInfo) {
        // A missing key does not throw here; optString gives a default instead.
        final String activityName = activityInfo.optString(ACTIVITY_KEY);
        final String suffix = activityInfo.optString(SUFFIX_KEY);
        // Weak keys keep an activity that never reaches onActivityDestroyed from being held. The
        // map marks activities already reported as displayed.
        final Map<Activity, Boolean> displayed = new WeakHashMap<>();
        // The manager's context must be the Application, or this cast throws.
        Application application = (Application) TracebackManager.getInstance().getContext();
        // Never unregistered: each call adds another callback, so a repeated descriptor posts
        // every event twice.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // put returns null only on the first resume, so later resumes of the same activity
                // post nothing.
                if (isWatched(activity, activityName) && displayed.put(activity, Boolean.TRUE) == null) {
                    postActivityEvent(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, suffix, activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isWatched(activity, activityName)) {
                    // Closed is posted on every destroy of a watched activity, even one never
                    // resumed.
                    displayed.remove(activity);
                    postActivityEvent(LocalEventConsts.EVENT_INTG_AD_CLOSED, suffix, activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    private static boolean isWatched(Activity activity, String activityName) {
        // Subclasses of the named activity are watched too.
        for (Class<?> cls = activity.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    private static void postActivityEvent(String event, String suffix, Activity activity) {
        JSONObject data = new JSONObject();
        try {
            // The activity's hashCode in hex, so displayed and closed for one activity carry the
            // same ad_hash.
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(activity.hashCode()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The decor view and the activity become params 0 and 1 for handlers' getParam.
        LocalEventManager.post(event + SEPARATOR + suffix, data, activity.getWindow().getDecorView(), activity);
    }
}
