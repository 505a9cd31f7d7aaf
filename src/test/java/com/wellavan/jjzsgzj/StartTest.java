/*
 * Starts the app through AppTestBase.startApp, which also waits for the page's LoadOver call, then
 * checks that the WebView has the FJWLSDK bridge and loaded the game page.
 */
package com.wellavan.jjzsgzj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsFromItsLauncherWithTheBridgeAndTheGameUrl() {
        startApp();
        assertNotNull(page().getJavascriptInterface("FJWLSDK"));
        assertTrue(page().getLastLoadedUrl().startsWith("https://game.example/plat/9/g8_9_ixtalor3011.html?v="));
    }
}
