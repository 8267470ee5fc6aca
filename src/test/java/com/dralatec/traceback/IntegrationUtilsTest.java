/*
 * Checks IntegrationUtils' reflection helpers on small nested classes: a field search limited by
 * depth and class-name prefixes, picking the first field of a type under modifier masks, a regex
 * lookup over string fields, and query parameter reads.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntegrationUtilsTest {

    static class Leaf {
        String name = "leaf";
    }

    static class Middle {
        /**
         * A StringBuilder holding "leaf" is not equal to the String "leaf", so the checker has to
         * pass over it.
         */
        StringBuilder other = new StringBuilder("leaf");
        Leaf leaf = new Leaf();
    }

    static class Root {
        Middle middle = new Middle();
    }

    static class Holder {
        static WeakHashMap<?, ?> shared;
        WeakHashMap<?, ?> own;
        static final WeakHashMap<?, ?> constant = new WeakHashMap<Object, Object>();
        String text = "xv1";
        String version = "v2";
        String later = "v3";
    }

    /**
     * Searches from a new Root for a field whose value equals "leaf", reading only each class's
     * own declared fields.
     */
    private static IntegrationUtils.ObjectField find(List<String> prefixes, int depth) {
        return IntegrationUtils.getObjectField(new Root(), new IntegrationUtils.ObjectFieldChecker() {
            @Override
            public boolean check(IntegrationUtils.ObjectField field) {
                return "leaf".equals(field.getValue());
            }
        }, new IntegrationUtils.FieldGetter() {
            @Override
            public Field[] get(Object object) {
                return IntegrationUtils.getFields(object, false);
            }
        }, prefixes, depth);
    }

    @Test
    public void objectSearchKeepsToDepthAndPrefixes() throws Exception {
        List<String> ours = List.of("com.dralatec.");
        // The path Root.middle, Middle.leaf, Leaf.name spans three levels, so depth 3 finds it and
        // depth 2 stops short.
        assertEquals(Leaf.class.getDeclaredField("name"), find(ours, 3).getField());
        assertNull("the leaf lies three levels down", find(ours, 2));
        // The test classes' names start with com.dralatec., so a java. prefix already excludes
        // Root.
        assertNull("only classes with a prefix are searched", find(List.of("java."), 3));
    }

    @Test
    public void firstFieldOfTypeHonoursModifierMasks() throws Exception {
        assertEquals("shared", IntegrationUtils.getFirstFieldOfType(Holder.class, WeakHashMap.class).getName());
        // As these cases show, the third argument lists modifiers a field must have and the fourth
        // those it must not: excluding STATIC skips shared, requiring STATIC and FINAL passes over
        // shared to constant, and requiring PRIVATE matches nothing.
        assertEquals("own", IntegrationUtils.getFirstFieldOfType(Holder.class, WeakHashMap.class, 0, Modifier.STATIC).getName());
        assertEquals("constant", IntegrationUtils.getFirstFieldOfType(Holder.class, WeakHashMap.class,
                Modifier.STATIC | Modifier.FINAL, 0).getName());
        assertThrows(NoSuchFieldException.class,
                () -> IntegrationUtils.getFirstFieldOfType(Holder.class, WeakHashMap.class, Modifier.PRIVATE, 0));
    }

    @Test
    public void stringsAndQueryParameters() {
        // The pattern must match the whole value: "xv1" contains v1 but is skipped, and "v2" is
        // met before "v3".
        assertEquals("v2", IntegrationUtils.getFirstString(new Holder(), "v\\d"));
        assertNull(IntegrationUtils.getFirstString(new Holder(), "none"));
        // The value comes back URL-decoded, %20 turning into a space.
        assertEquals("two words", IntegrationUtils.getQueryParameter("https://x.example/p?a=1&b=two%20words", "b"));
        assertNull(IntegrationUtils.getQueryParameter("https://x.example/p?a=1", "b"));
        assertNull("not hierarchical", IntegrationUtils.getQueryParameter("mailto:someone?b=1", "b"));
    }
}
