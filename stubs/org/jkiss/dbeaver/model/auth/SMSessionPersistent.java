// Stand-in for the host platform: a user session that keeps attributes.
package org.jkiss.dbeaver.model.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SMSessionPersistent {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object removeAttribute(String name) {
        return attributes.remove(name);
    }
}
