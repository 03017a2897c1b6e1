/*
 * Calls the game's web JSON API over HttpURLConnection, keeping cookies in one shared
 * CookieManager store that it fills from Set-Cookie headers and sends back by hand on each
 * request. post builds a form body that starts with the CSRF token read from that store, and
 * request first fetches "estado" whenever no token is stored yet. Any JSON reply with an "online"
 * field updates the shared signedIn flag, which signIn also sets from the "entrar" reply. get and
 * post block, so callers queue them through run, whose single worker thread executes tasks one at
 * a time in order.
 */
package org.brivatix.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Llamadas al API del juego web ({@code /juego/api/*}). Reusa el CookieManager: el
 * csrf_cookie del GET /estado se manda de vuelta en cada POST. Las tareas de
 * {@link #run} corren en un solo hilo de fondo.
 */
final class MythorApi
{
    /** Raíz del portal; la cookie CSRF se guarda y se busca bajo ella. */
    static final String ROOT = System.getProperty("velmora.portal", "https://portal.example/");
    static final String BASE = ROOT + "juego/api/";

    interface Done { void result(JSONObject json); }

    /**
     * Cookies are added to this store by hand in request(), always under the site root URI.
     */
    private static final CookieManager COOKIES =
        new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * One thread, so queued tasks never touch the cookie store or sign-in state at the same time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Volatile because the worker thread writes it while other threads read it.
     */
    private static volatile boolean signedIn;
    private static String user = "";

    static void run(Runnable task) { WORKER.execute(task); }

    static boolean signedIn() { return signedIn; }

    /** Entra con usuario y contraseña en segundo plano. */
    static void signIn(String username, char[] passwd)
    {
        final String pass = new String(passwd);
        // A null username is sent as an empty string.
        final String name = user = username == null ? "" : username.trim();
        run(() ->
        {
            try
            {
                get("estado");
                JSONObject reply = post("entrar", "user", name, "pass", pass);
                // Any reply without "ok": true, or any exception, leaves the user signed out; this
                // overwrites whatever the "online" field of the reply set.
                signedIn = reply != null && reply.optBoolean("ok");
            }
            catch (Exception ignored) { signedIn = false; }
        });
    }

    /**
     * GET sincrónico a {@link #BASE} + ruta. Ante un error HTTP devuelve el cuerpo de
     * error como JSON (o null si no hay cuerpo).
     */
    static JSONObject get(String path) throws Exception
    {
        return request(path, null);
    }

    /** POST sincrónico con el token CSRF y los pares nombre/valor. */
    static JSONObject post(String path, String... pairs) throws Exception
    {
        StringBuilder body = new StringBuilder();
        // When a token exists it is the first field, sent as csrf_token_name; without one, the
        // "estado" call fetches it before the body is built.
        if (csrf() == null) request("estado", null);
        String csrf = csrf();           // el server exige el token en todo POST
        if (csrf != null)
            body.append("csrf_token_name=")
                .append(URLEncoder.encode(csrf, "UTF-8"));
        // pairs is read as name, value, name, value; an odd trailing element is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(pairs[i], "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return request(path, body.toString());
    }

    /** Token CSRF: el valor de la cookie csrf_cookie_name que mandó el server. */
    private static String csrf()
    {
        try
        {
            // Looked up under the same root URI that request() stores cookies under.
            for (HttpCookie cookie : COOKIES.getCookieStore().get(new URI(ROOT)))
                if ("csrf_cookie_name".equals(cookie.getName()))
                    return cookie.getValue();
        }
        catch (Exception ignored) { }
        return null;
    }

    private static JSONObject request(String path, String postBody) throws Exception
    {
        // Recursion goes only one level, because the "estado" call is a GET.
        if (postBody != null && csrf() == null)
            request("estado", null);    // primero la cookie CSRF
        URI uri = new URI(BASE + path);
        HttpURLConnection conn =
            (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "MythorApp");

        // The Cookie header is built by hand as "name=value; name=value".
        StringBuilder cookie = new StringBuilder();
        for (HttpCookie c : COOKIES.getCookieStore().get(uri))
        {
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(c.getName()).append('=').append(c.getValue());
        }
        if (cookie.length() > 0)
            conn.setRequestProperty("Cookie", cookie.toString());

        if (postBody != null)
        {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
            }
        }

        int status = conn.getResponseCode();
        // Every returned cookie is stored under the site root, whatever path it names.
        List<String> sets = conn.getHeaderFields().get("Set-Cookie");
        if (sets != null)
            for (String set : sets)
                for (HttpCookie c : HttpCookie.parse(set))
                    COOKIES.getCookieStore().add(new URI(ROOT), c);

        // Error statuses return the error body parsed as JSON instead of throwing; no error body
        // yields null.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
        in.close();
        String text = out.toString("UTF-8");
        // An empty body gives null; a body that isn't JSON throws a JSONException.
        if (text.isEmpty()) return null;
        JSONObject json = new JSONObject(text);
        if (json.has("online"))
            signedIn = json.optBoolean("online");
        return json;
    }
}
