package com.torleno.commonandroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client against the subscription service stand-in of stubs/, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionServiceClientTest {
    private static Process service;
    private static int port;

    @BeforeClass
    public static void startService() throws IOException {
        port = freePort();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        service = new ProcessBuilder(java, "stubs/subscription-service/SubscriptionService.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // the stand-in prints a line once it listens
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private SubscriptionServiceClient client(int port) {
        SubscriptionServiceClient client = new SubscriptionServiceClient(RuntimeEnvironment.getApplication());
        client.setServerUrl("http://127.0.0.1:" + port + "/inapppurchase/android");
        return client;
    }

    @Test
    public void logAppActivityIsAcceptedByTheService() {
        SubscriptionServiceClient client = client(port);
        client.logAppActivity("jdoe", "CXN", "1.0");

        assertEquals(SubscriptionServiceClient.CODE_SUCCESS, client.getResponseCode());
        assertEquals("Request completed", client.getResponseCodeMessage());
        assertNull(client.getResponseMessage());
    }

    @Test
    public void malformedRequestReturnsTheServiceCodeAndCause() {
        SubscriptionServiceClient client = client(port);
        client.processRequest("appactivity", "<AppActivity><Date>now</Date></AppActivity>");

        assertEquals(2, client.getResponseCode());
        assertEquals("AppActivity needs exactly one UniqueId", client.getResponseMessage());
        // the code has no message of its own, so the server's cause stands for it
        assertEquals("AppActivity needs exactly one UniqueId", client.getResponseCodeMessage());
    }

    @Test
    public void refusedConnectionLeavesTheNetworkError() throws IOException {
        SubscriptionServiceClient client = client(freePort());
        client.logAppActivity("jdoe", "CXN", "1.0");

        assertEquals(SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR, client.getResponseCode());
        assertEquals("Network error communicating with server", client.getResponseCodeMessage());
        assertNull(client.getResponse());
    }
}
