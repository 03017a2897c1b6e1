package org.brivatix.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;

/**
 * Actividad de arranque: muestra las pantallas Glue y une cada vista con el motor del juego.
 */
public final class MythorActivity extends Activity
        implements GlueScreenView.Actions, DataDownloader.Listener {
    private GlueScreenView glue;
    private GameEngine engine;
    private final DataDownloader downloader = new DataDownloader();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        glue = new GlueScreenView(this, this);
        try {
            glue.versionLabel = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        setContentView(glue);
        engine = new GameEngine(DataDownloader.dataDir(this));
        checkData();
    }

    @Override
    protected void onDestroy() {
        downloader.cancel();
        super.onDestroy();
    }

    /** Descarga los datos si faltan; si están completos, carga la interfaz original. */
    private void checkData() {
        glue.needsPermission(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED);
        if (DataDownloader.ready(this)) {
            loadInterface();
        } else if (!downloader.running()) {
            glue.loading("Descargando los datos del juego…");
            downloader.start(this, this);
        }
    }

    private void loadInterface() {
        glue.loading("Cargando la interfaz original…");
        new Thread(() -> {
            try {
                GlueAssets assets = GlueAssets.load(this, engine::read);
                runOnUiThread(() -> glue.loaded(assets));
            } catch (Exception error) {
                runOnUiThread(() -> glue.loadFailed(String.valueOf(error.getMessage())));
            }
        }, "glue-load").start();
    }

    // ---------------- DataDownloader.Listener ----------------

    @Override
    public void progress(long done, long total, double bytesPerSecond, String file) {
        String text = String.format(Locale.ROOT, "Descargando %s · %d%% · %.1f MB/s", file,
                total > 0 ? done * 100 / total : 0, bytesPerSecond / (1024 * 1024));
        runOnUiThread(() -> glue.status(text));
    }

    @Override public void finished(File dataFolder) { runOnUiThread(this::loadInterface); }

    @Override public void failed(String message) { runOnUiThread(() -> glue.loadFailed(message)); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        glue.needsPermission(results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED);
    }

    // ---------------- GlueScreenView.Actions ----------------

    @Override
    public void permission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override public void settings() { checkData(); }
    @Override public void login(String account, char[] password) {}
    @Override public void realm(int index) {}
    @Override public void selection(int index) {}
    @Override public void enter(int index) {}
    @Override public void disconnect() {}
    @Override public void openCreator() {}
    @Override public void closeCreator() {}
    @Override public void creator(int action, int a, int b) {}
    @Override public void create(String name) {}
    @Override public void delete(int index) {}
    @Override public void rotate(float degrees) {}
    @Override public void exit() {}
}
