/*
 * Names the ways a board can authenticate and turns a stored name back into one of them, falling
 * back to the default when the name does not match.
 */
package com.zenbefen.android;

/**
 * How a board authenticates with the server.
 */
public final class AuthTypes {

    public enum Type {
        TOKEN, NONE;

        /**
         * Ignores case; null or an unknown name gives the default.
         */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name also lands here, because equalsIgnoreCase returns false for null.
            return getDefault();
        }
    }

    private AuthTypes() {
    }

    public static Type getDefault() {
        return Type.TOKEN;
    }
}
