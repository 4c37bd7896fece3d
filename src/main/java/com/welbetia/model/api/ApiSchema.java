package com.welbetia.model.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lists an ApiRequestManager knows, by type.
 */
public final class ApiSchema {
    private final Map<String, ApiObjectSpec> specs = new LinkedHashMap<String, ApiObjectSpec>();

    public void addSpec(ApiObjectSpec spec) {
        specs.put(spec.name, spec);
    }

    /**
     * The spec of the list of this type, or null when the schema does not hold one.
     */
    public ApiObjectSpec getSpec(String type) {
        return specs.get(type);
    }
}
