package com.alex.framepro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import updateserver.UpdateServer;

/** LicenseClient's failures against the stub update server: status and the user's message. */
public class LicenseClientTest {
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        server = UpdateActivityTest.stub("https://updates.example");
    }

    @After public void tearDown() { server.stop(); }

    @Test public void failureCarriesStatusAndServersMessageOrPortugueseFallback() throws Exception {
        try {
            LicenseClient.get(null).request("GET", "/v1/releases/android", null);
            fail();
        } catch (LicenseClient.Failure e) {
            assertEquals(404, e.status);
            assertEquals("Nada publicado em /v1/releases/android.", e.getMessage());
        }
        try {
            LicenseClient.get(null).request("POST", "/v1/releases/android", new JSONObject().put("platform", "android"));
            fail();
        } catch (LicenseClient.Failure e) {
            assertEquals(405, e.status);
            assertEquals("O servidor recusou o pedido (HTTP 405).", e.getMessage());
        }
    }
}
