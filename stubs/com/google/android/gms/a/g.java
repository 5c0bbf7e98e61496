/*
 * Stand-in for the Analytics event builder (g): a(String) category, b(String) action,
 * c(String) label, a(long) value, a() builds the hit as a map under the keys category,
 * action, label and value.
 */
package com.google.android.gms.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class g {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public g a(String category) {
        fields.put("category", category);
        return this;
    }

    public g b(String action) {
        fields.put("action", action);
        return this;
    }

    public g c(String label) {
        fields.put("label", label);
        return this;
    }

    public g a(long value) {
        fields.put("value", Long.toString(value));
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<String, String>(fields);
    }
}
