// Stand-in for the host platform: its adapter lookup.
package org.jkiss.dbeaver.model;

public class DBUtils {
    public static <T> T getAdapter(Class<T> adapter, Object object) {
        return adapter.isInstance(object) ? adapter.cast(object) : null;
    }
}
