package com.lanvolor.engine;

/**
 * A string id, such as an achievement id.
 */
public class NamedValue {

    /**
     * Set once in the constructor; a null argument is kept as given.
     */
    private final String value;

    public NamedValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
