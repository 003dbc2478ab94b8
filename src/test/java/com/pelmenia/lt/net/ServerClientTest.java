/*
 * Checks that a ServerClient whose connect was never called returns false for both upload and
 * delete, without reaching any server.
 */
package com.pelmenia.lt.net;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class ServerClientTest {
    @Test
    public void transfersFailWhileNoLoginHasSucceeded() {
        ServerClient client = ServerClient.getInstance();
        assertFalse(client.uploadFile("htdocs/download/control", "id.key", new ByteArrayInputStream(new byte[]{1})));
        assertFalse(client.deleteFile("htdocs/download/control", "id.key"));
    }
}
