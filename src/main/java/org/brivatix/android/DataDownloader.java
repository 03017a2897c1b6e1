/*
 * Downloads the game data set listed in a JSON manifest into a Data folder under the app's files
 * directory, on one background thread that reports to a Listener. run reads the manifest, works
 * out which files are current or partly present, checks free space, then fetches each missing file
 * as fixed 1 MB chunks through a worker pool and appends them in order to a .part file that is
 * renamed into place. Per-file .ver and .partver text files record which version is complete or in
 * progress. A final stamp listing every file's size is what ready() checks later, and cancel()
 * sets a flag that the loop and every retrying fetch poll.
 */
package org.brivatix.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Descarga los datos del juego ({@code Data/}) según el manifiesto
 * ({@value #MANIFEST}) hacia la carpeta de datos del juego: pedazos de 1 MB, descarga
 * en paralelo, {@code .ver} por archivo y {@code .mythor-ok} al terminar.
 */
final class DataDownloader
{
    /**
     * run appends the current time as a query parameter, so each manifest request has a different
     * URL.
     */
    static final String MANIFEST =
        System.getProperty("velmora.portal", "https://portal.example/") + "data/manifest.json";

    /**
     * Number of pool threads; the chunk queue holds at most twice this many pending requests.
     */
    private static final int PARALLEL = 6;
    /**
     * Also sent as the s parameter of every chunk URL.
     */
    private static final int CHUNK_KB = 1024;

    /** Tamaño de cada pedazo en bytes. */
    private static final long CHUNK = CHUNK_KB * 1024L;

    /**
     * Volatile because cancel() writes it from the caller's thread while the download thread and
     * pool workers read it.
     */
    private volatile boolean cancelled;
    /**
     * The single download thread; start() refuses to create another while this one is alive.
     */
    private Thread thread;

    /**
     * All callbacks run on the download thread. progress reports bytes saved so far, including
     * resumed ones, against the manifest total, after every chunk.
     */
    interface Listener
    {
        void progress(long done, long total, double bytesPerSecond, String file);
        void finished(File dataFolder);
        void failed(String message);
    }

    static File dataDir(Context context)
    {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File root = context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        return new File(root, "Data");
    }

    /** Los datos mínimos ({@code common.MPQ}) y la verificación de la última descarga. */
    static boolean ready(Context context)
    {
        File dir = dataDir(context);
        File stamp = new File(dir, ".mythor-ok");
        // The stamp is written only after every file finished, so a missing stamp means the last
        // download never completed.
        if (!stamp.isFile() || !new File(dir, "common.MPQ").isFile())
            return false;
        // Compara el tamaño de cada archivo con el anotado en el sello.
        try
        {
            String text = new String(readAll(new FileInputStream(stamp)), StandardCharsets.UTF_8);
            for (String line : text.split("\n"))
            {
                String[] fields = line.split("\t");
                // Each stamp line is "relative path, tab, size"; lines with fewer fields are
                // skipped.
                if (fields.length < 2) continue;
                File file = new File(dir, fields[0]);
                // A missing file or a size mismatch forces a new download; a size that doesn't
                // parse lands in the catch and also returns false.
                if (!file.isFile() || file.length() != Long.parseLong(fields[1]))
                    return false;
            }
            return true;
        }
        catch (Exception ignored) { return false; }
    }

    boolean running() { return thread != null && thread.isAlive(); }

    void cancel() { cancelled = true; }

    void start(final Context context, final Listener listener)
    {
        // A second start while running is ignored; the flag is reset so an earlier cancel doesn't
        // stop the new run.
        if (running()) return;
        cancelled = false;
        final File dest = dataDir(context);
        thread = new Thread(() ->
        {
            try { run(dest, listener); }
            catch (InterruptedException ignored) { listener.failed("Descarga pausada."); } // pausa
            catch (SpaceException space) { listener.failed(space.getMessage()); }
            catch (Exception error)
            {
                // Any exception after a cancel is shown as a pause; otherwise the user may retry,
                // and kept .part files let the next run resume.
                listener.failed(cancelled ? "Descarga pausada." : "Se cortó la descarga ("
                    + error.getMessage() + "). Toca Reintentar: sigue donde quedó.");
            }
        }, "mythor-data");
        thread.start();
    }

    private void run(File dest, Listener listener) throws Exception
    {
        // Manifiesto: {archivo: tamaño, "#v:archivo": sello por archivo, "#chunks": ruta de pedazos}.
        JSONObject manifest = new JSONObject(new String(
            get(MANIFEST + "?t=" + System.currentTimeMillis()), StandardCharsets.UTF_8));
        // getString throws when "#chunks" is missing, failing the whole download before anything
        // is written.
        String chunks = manifest.getString("#chunks");
        List<Item> items = new ArrayList<>();
        long total = 0;
        Iterator<String> keys = manifest.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // Only "Data/" keys are files; target() strips those five characters to get the path
            // under dest.
            if (key.startsWith("#") || !key.startsWith("Data/")) continue;
            Item item = new Item();
            item.path = key;
            // A key that resolves outside dest, such as one containing "..", aborts the download
            // before any file is touched.
            if (!inside(dest, target(dest, item)))
                throw new IOException("ruta inválida: " + key);
            item.size = manifest.getLong(key);
            item.ver = manifest.optString("#v:" + key, "1");
            items.add(item);
            total += item.size;
        }
        if (items.isEmpty()) throw new IOException("lista vacía");
        if (!dest.isDirectory() && !dest.mkdirs())
            throw new IOException("no se pudo crear " + dest);

        long done = 0;      // bytes ya guardados (incluye lo que se retoma)
        long todo = 0;      // bytes aún por bajar
        for (Item item : items)
        {
            File local = target(dest, item);
            if (current(local, item)) { done += item.size; continue; }
            File part = new File(local.getPath() + ".part");
            File partVer = new File(local.getPath() + ".partver");
            // A .part whose .partver doesn't match the manifest version belongs to another version
            // and is discarded.
            if (part.isFile() && !item.ver.equals(readText(partVer))) part.delete();
            long resume = part.isFile() ? Math.min(part.length(), item.size) / CHUNK * CHUNK : 0;
            done += resume;
            todo += item.size - resume;
        }
        long free = dest.getUsableSpace();
        // Only bytes still to download count, with 300 MB kept free: 4 GB to fetch with 4.2 GB
        // free throws, and nothing to fetch never does. A file named skipspace beside the Data
        // folder disables the check.
        if (todo > 0 && !new File(dest.getParentFile(), "skipspace").isFile()
            && todo > free - 300L * 1024 * 1024)
            throw new SpaceException(String.format(Locale.ROOT,
                "No hay espacio suficiente: el juego necesita %.1f GB libres y el celular tiene %.1f GB. Libera espacio y toca Reintentar.",
                todo / (1024.0 * 1024 * 1024), free / (1024.0 * 1024 * 1024)));

        // Bytes present at start, subtracted so the reported speed counts only this session's
        // downloads; started is never reset, so speed is an average across files.
        long base = done;
        long doneNow = done;
        long started = System.currentTimeMillis();
        // shutdownNow in the finally interrupts workers still fetching when a chunk fails or the
        // user cancels.
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
        try
        {
        for (Item item : items)
        {
            if (cancelled) throw new InterruptedException();
            File local = target(dest, item);
            if (current(local, item)) continue;   // ya al día
            File dir = local.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            File part = new File(local.getPath() + ".part");
            File partVer = new File(local.getPath() + ".partver");
            // Written before any byte, so a later run can tell which version the .part holds.
            writeText(partVer, item.ver);

            long resume = part.isFile() ? Math.min(part.length(), item.size) / CHUNK * CHUNK : 0;
            long pieces = (item.size + CHUNK - 1) / CHUNK;
            try (RandomAccessFile file = new RandomAccessFile(part, "rw"))
            {
                // Truncating to the chunk boundary drops any half-written chunk, and seek makes
                // writes append.
                file.setLength(resume);   // recorta al último pedazo completo
                file.seek(resume);

                ArrayDeque<Future<byte[]>> queue = new ArrayDeque<>();
                long next = resume / CHUNK;
                String chunkUrl = chunks + item.path + "?s=" + CHUNK_KB + "&v=" + item.ver + "&k=";
                while (next < pieces || !queue.isEmpty())
                {
                    // Requests complete out of order, but futures are taken from the head in
                    // submission order, so chunks are written sequentially.
                    while (queue.size() < PARALLEL * 2 && next < pieces)
                    {
                        final long index = next;
                        final long want = Math.min(CHUNK, item.size - index * CHUNK);
                        queue.add(pool.submit(() -> fetchChunk(chunkUrl + index, want)));
                        next++;
                    }
                    // get blocks until the head chunk arrives; a chunk that failed all retries
                    // throws an ExecutionException that aborts the whole run.
                    byte[] piece = queue.poll().get();
                    file.write(piece);
                    doneNow += piece.length;
                    // A 0.5 s floor keeps the first rate readings from being huge.
                    double elapsed = Math.max(0.5, (System.currentTimeMillis() - started) / 1000.0);
                    listener.progress(doneNow, total, (doneNow - base) / elapsed,
                        item.path.substring(5));
                    if (cancelled) throw new InterruptedException();
                }
            }
            // A file whose chunks don't add up to the manifest size is rejected before it replaces
            // anything.
            if (part.length() != item.size)
                throw new IOException("tamaño incorrecto en " + item.path);
            if (local.exists()) local.delete();
            if (!part.renameTo(local))
                throw new IOException("no se pudo guardar " + item.path);
            // .ver is written only after the rename; if the run stops between them, current() is
            // false and the file is fetched again from zero.
            writeText(new File(local.getPath() + ".ver"), item.ver);
            new File(local.getPath() + ".partver").delete();
        }
        }
        finally { pool.shutdownNow(); }

        // Sello final con el tamaño de cada archivo; ready() lo verifica.
        StringBuilder sizes = new StringBuilder();
        // Lists every manifest file, including ones skipped as already current.
        for (Item item : items)
            sizes.append(item.path.substring(5)).append('\t').append(item.size).append('\n');
        writeText(new File(dest, ".mythor-ok"), sizes.toString());
        listener.finished(dest);
    }

    private static File target(File dest, Item item)
    {
        return new File(dest, item.path.substring(5));
    }

    private static boolean inside(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        // Appending the separator keeps a sibling such as "Data2" from passing the prefix test,
        // and dest itself never passes.
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    private static boolean current(File local, Item item)
    {
        // Both the size and the .ver content must match; a missing .ver reads as "" and fails.
        return local.isFile() && local.length() == item.size
            && item.ver.equals(readText(new File(local.getPath() + ".ver")));
    }

    private byte[] fetchChunk(String url, long want) throws Exception
    {
        IOException last = null;
        // Up to six attempts, sleeping 800, 1600, 3200, 6400, 12800 and then 15000 ms (capped),
        // even after the last failure. shutdownNow interrupts the sleep.
        for (int attempt = 0; attempt < 6; attempt++)
        {
            if (cancelled) throw new InterruptedException();
            try
            {
                byte[] data = get(url);
                // A short or long body counts as a failed attempt and is retried.
                if (data.length == want) return data;
                throw new IOException("pedazo incompleto (" + data.length + " de " + want + ")");
            }
            catch (IOException error)
            {
                last = error;
                Thread.sleep(Math.min(15000, 800L << attempt));
            }
        }
        throw last;
    }

    private static byte[] get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "MythorAndroid");
        try
        {
            int status = connection.getResponseCode();
            // Any status but 200 becomes an IOException, which fetchChunk retries.
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream())
            {
                return readAll(input);
            }
        }
        finally { connection.disconnect(); }
    }

    private static byte[] readAll(InputStream input) throws IOException
    {
        // Initial capacity matches one chunk.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) > 0) out.write(buffer, 0, read);
        // Closes the stream itself, so callers pass fresh streams and never reuse them.
        input.close();
        return out.toByteArray();
    }

    private static String readText(File file)
    {
        try
        {
            // Returns the trimmed text, or "" when the file is missing or unreadable.
            if (file.isFile())
                return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8).trim();
        }
        catch (IOException ignored) { }
        return "";
    }

    private static void writeText(File file, String text) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Error de espacio: no tiene caso reintentar, muestra el texto directo. */
    static final class SpaceException extends IOException
    {
        /**
         * Although an IOException, it is thrown outside fetchChunk and never retried; start
         * catches it first to show the message verbatim.
         */
        SpaceException(String message) { super(message); }
    }

    /**
     * path is the manifest key including "Data/", size is in bytes, ver defaults to "1".
     */
    private static final class Item { String path; long size; String ver; }
}
