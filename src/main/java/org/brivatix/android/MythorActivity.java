package org.brivatix.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de arranque: muestra las pantallas Glue y une cada vista con el motor del juego.
 */
public final class MythorActivity extends Activity
        implements GlueScreenView.Actions, DataDownloader.Listener {
    private GlueScreenView glue;
    GameEngine engine;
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
        engine = new GameEngine(this, DataDownloader.dataDir(this));
        checkData();
    }

    @Override
    protected void onPause() {
        glue.clearPassword();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (glue.creating()) closeCreator();
        else super.onBackPressed();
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
    /** Entra en el portal y, con la sesión abierta, pasa la cuenta al motor. */
    @Override
    public void login(String account, char[] password) {
        glue.beginLogin();
        MythorApi.signIn(account, password);
        Arrays.fill(password, '\0');
        MythorApi.run(() -> runOnUiThread(() -> {
            if (MythorApi.signedIn()) engine.login(account);
            else glue.loginFailed("No se pudo entrar: revisa tu cuenta y contraseña.");
        }));
    }

    @Override public void realm(int index) { engine.realm(index); }
    @Override public void selection(int index) { engine.selection(index); }
    @Override public void enter(int index) { engine.enter(index); }
    @Override public void disconnect() { engine.disconnect(); }
    @Override public void openCreator() { glue.openCreator(); engine.openCreator(); }
    @Override public void closeCreator() { glue.closeCreator(); engine.closeCreator(); }
    @Override public void creator(int action, int a, int b) { engine.creator(action, a, b); }
    @Override public void create(String name) { engine.create(name); }
    @Override public void delete(int index) { engine.delete(index); }
    @Override public void rotate(float degrees) { engine.rotate(degrees); }
    @Override public void exit() { finish(); }

    // ---------------- Llamadas del motor (en el hilo de la interfaz) ----------------

    void onNetwork(String snapshot) {
        try {
            glue.networkState(new JSONObject(snapshot));
        } catch (JSONException error) {
            glue.status(String.valueOf(error.getMessage()));
        }
    }

    /** Estado de la creación de personaje; un personaje creado cierra la creación. */
    void onCreatorState(String state) {
        try {
            JSONObject json = new JSONObject(state);
            if (json.optBoolean("created")) {
                if (glue.creating()) closeCreator();
            } else glue.creatorState(json);
        } catch (JSONException error) {
            glue.status(String.valueOf(error.getMessage()));
        }
    }

    void onScene3d(boolean enabled) { glue.setScene3d(enabled); }

    void onWorld(boolean inWorld) {}

    void onPlayer(String name, int level, int hp, int maxHp, int power, int maxPower, int powerType) {}
}
