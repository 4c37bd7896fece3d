package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact placed in a category (list "categoryMember"), known by the contact's uri within the
 * category.
 */
public final class CategoryMember extends JsonRecord {
    public String categoryId = "";
    public String contactUri = "";
    public String uri = "";
    /**
     * The contact's PIN.
     */
    public String pin = "";

    public CategoryMember() {
    }

    @Override
    protected void readFields(JSONObject element) {
        categoryId = element.optString("categoryId", categoryId);
        contactUri = element.optString("contactUri", contactUri);
        uri = contactUri;
        pin = element.optString("pin");
    }

    @Override
    public String getPrimaryKey() {
        return categoryId + "|" + contactUri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("categoryId", categoryId).put("contactUri", contactUri);
    }
}
