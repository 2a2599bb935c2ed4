package com.fenvelin.libs.util;

import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Checks of links against a server that accepts the connection and never answers.
 */
public class HttpUtilsTest {

    @Test(timeout = 20000)
    public void aLinkThatNeverAnswersFailsAfterTheTimeoutInMilliseconds() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(HttpUtils.isWebsiteLinkValid("http://127.0.0.1:" + silent.getLocalPort() + "/", 2000));
        }
    }
}
