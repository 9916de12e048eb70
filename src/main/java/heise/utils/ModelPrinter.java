/*
 * Both public methods write the simple class name and a brace, then let appendFields add
 * name=value pairs for each non-static, non-synthetic field. The first flag passes from call to
 * call so that commas fall only between fields, as in Foo{a=1, b=null}.
 */
package heise.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Builds toString texts for logging: "ClassName{field=value, ...}" from the instance fields, read
 * by reflection.
 */
public class ModelPrinter {

    /**
     * The fields declared by the object's own class.
     */
    public static String printCompleteObject(Object object) {
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append('{');
        appendFields(builder, object, object.getClass(), true);
        return builder.append('}').toString();
    }

    /**
     * The fields of the object's class and of its superclasses up to the one with the simple name
     * superName, e.g. "StageEntry".
     */
    public static String printCompleteObjectWithSuperclass(Object object, String superName) {
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Walks from the object's class upward, so subclass fields come first. The class named
        // superName is included before the walk stops; without a match the walk ends below Object.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            first = appendFields(builder, object, type, first);
            if (type.getSimpleName().equals(superName)) {
                break;
            }
        }
        return builder.append('}').toString();
    }

    private static boolean appendFields(StringBuilder builder, Object object, Class<?> type, boolean first) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(field.getName()).append('=');
            try {
                field.setAccessible(true);
                Object value = field.get(object);
                // Object arrays go through deepToString, so nested arrays show their contents;
                // primitive arrays print through String.valueOf as type and hash.
                builder.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
            } catch (Exception e) {
                // A field that cannot be read shows as ? instead of ending the text.
                builder.append('?');
            }
        }
        return first;
    }
}
