// Stand-in for the host platform: marks a value that must not be null.
package org.jkiss.code;

public @interface NotNull {
}
