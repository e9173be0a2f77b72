/*
 * Checks how ACDbMsg groups a batch of queued objects. Items that share a name are collected in
 * order under one batch array, while bind_user sends only its last object, not a batch.
 */
package com.bradalin.inspire.common;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACDbMsgTest {
    @Test
    public void payloadGroupsByNameAndBindUserSendsItsLastObject() throws Exception {
        ACDbMsg msg = new ACDbMsg("9", List.of(
                new ACDbObject("batch_write?collection=a", new JSONObject().put("n", 1)),
                new ACDbObject("bind_user", new JSONObject().put("uid", 1)),
                new ACDbObject("batch_write?collection=b", new JSONObject().put("n", 2)),
                new ACDbObject("batch_write?collection=a", new JSONObject().put("n", 3)),
                new ACDbObject("bind_user", new JSONObject().put("uid", 2))));
        // Five objects under three distinct names: collection a, bind_user and collection b.
        assertEquals(3, msg.getNames().size());
        assertEquals("{\"batch\":[{\"n\":1},{\"n\":3}]}", msg.getPayload("batch_write?collection=a"));
        // Only the later bind_user object, with uid 2, is sent.
        assertEquals("{\"uid\":2}", msg.getPayload("bind_user"));
        // A name with no items still gives an empty batch.
        assertEquals("{\"batch\":[]}", msg.getPayload("none"));
    }
}
