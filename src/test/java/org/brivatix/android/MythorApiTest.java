/*
 * Checks MythorApi against endpoints added under /juego/api/ on the shared portal server's HTTP
 * server. endpoint registers a handler that reads the request body and Cookie header, builds a
 * reply from them and sends it with a fixed status. The first test empties the API's cookie store
 * to watch a POST obtain a token and send it. The second checks that bodies of failed requests are
 * still parsed and that each reply's online value sets signedIn.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MythorApiTest {
    static { PortalServer.shared(); }

    /** Adds an endpoint under juego/api/ that answers with the status and body that it builds. */
    private static void endpoint(String name, int status, java.util.function.Function<String[], String> answer) {
        PortalServer.shared().server.createContext("/juego/api/" + name, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null when no Cookie header was sent, and String.valueOf turns that
            // into "null".
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] reply = answer.apply(new String[]{body, cookie}).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, which is used for an empty reply.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
    }

    @Test
    public void postFetchesTheTokenFirstAndSendsItFirstWithTheCookies() throws Exception {
        // The private static COOKIES store is emptied through reflection so no earlier token is
        // reused.
        Field cookies = MythorApi.class.getDeclaredField("COOKIES");
        cookies.setAccessible(true);
        ((CookieManager) cookies.get(null)).getCookieStore().removeAll();
        endpoint("echo", 200, request -> {
            try {
                return new JSONObject().put("body", request[0]).put("cookie", request[1]).put("online", true).toString();
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        // Arguments come as name and value pairs; the trailing "odd" has no value and does not
        // appear in the body.
        JSONObject reply = MythorApi.post("echo", "user", "a b", "pass", "x&y", "odd");
        // The token is cut out of the csrf_cookie_name cookie sent with the POST.
        String token = reply.getString("cookie").replaceAll(".*csrf_cookie_name=([^;]*).*", "$1");
        assertTrue(token.length() > 10);
        // The token comes first, spaces are encoded as + and & as %26.
        assertEquals("csrf_token_name=" + token + "&user=a+b&pass=x%26y", reply.getString("body"));
        assertTrue(MythorApi.signedIn());
    }

    @Test
    public void errorBodiesComeBackAsJsonAndOnlineUpdatesTheFlag() throws Exception {
        endpoint("refused", 403, request -> "{\"error\":\"no\",\"online\":false}");
        endpoint("empty", 500, request -> "");
        endpoint("online", 200, request -> "{\"online\":true}");
        assertTrue(MythorApi.get("online").getBoolean("online"));
        assertTrue(MythorApi.signedIn());
        // A 403 still returns its parsed JSON, and its online false clears the flag.
        assertEquals("no", MythorApi.get("refused").getString("error"));
        assertFalse(MythorApi.signedIn());
        // An empty 500 reply yields null.
        assertNull(MythorApi.get("empty"));
    }
}
