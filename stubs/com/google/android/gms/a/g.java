/*
 * Stand-in for the Analytics event builder (g): a(String) category, b(String) action,
 * c(String) label, a(long) value, a() builds the hit as a map under the keys below.
 */
package com.google.android.gms.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class g {

    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";
    public static final String VALUE = "value";

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public g a(String category) {
        fields.put(CATEGORY, category);
        return this;
    }

    public g b(String action) {
        fields.put(ACTION, action);
        return this;
    }

    public g c(String label) {
        fields.put(LABEL, label);
        return this;
    }

    public g a(long value) {
        fields.put(VALUE, Long.toString(value));
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<String, String>(fields);
    }
}
