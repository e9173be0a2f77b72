package com.bradalin.inspire.common;

import org.json.JSONObject;

/**
 * One queued item: the request's method name (batch_write?collection=..., batch_profile?type=...)
 * and the object that goes into its body.
 */
public class ACDbObject {
    private String name;
    private JSONObject jsonObject;

    public ACDbObject(String name, JSONObject jsonObject) {
        this.name = name;
        this.jsonObject = jsonObject;
    }

    public String getName() {
        return name;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
