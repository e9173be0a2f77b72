/*
 * Holds a batch of queued ACDbObjects and a last id, and turns them into request bodies by name:
 * getNames lists the distinct names, and getPayload builds the body for one name.
 */
package com.bradalin.inspire.common;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACDbMsg {
    private String last_id;
    private List<ACDbObject> objectList;

    public ACDbMsg(String last_id, List<ACDbObject> objectList) {
        this.last_id = last_id;
        this.objectList = objectList;
    }

    public String getLastId() {
        return last_id;
    }

    public HashSet<String> getNames() {
        HashSet<String> nameList = new HashSet<>();

        for (ACDbObject object : objectList) {
            nameList.add(object.getName());
        }
        return nameList;
    }

    /**
     * Matching objects are gathered in list order and wrapped as {"batch": [...]}. For
     * "bind_user", only the JSON of the last match is returned on its own. If nothing matches,
     * get(-1) throws, the exception is caught, and the empty batch wrapper is returned.
     */
    public String getPayload(String name) {
        JSONArray array = new JSONArray();

        for (ACDbObject object : objectList) {
            if (object.getName().equals(name))
                array.put(object.getJsonObject());
        }

        if (name.equals("bind_user")) {
            try {
                return array.get(array.length() - 1).toString();
            } catch (JSONException e) {
            }
        }

        JSONObject object = new JSONObject();
        try {
            object.put("batch", array);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }
}
