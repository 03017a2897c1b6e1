/*
 * Shows the pre-game screens and connects them to the game engine, the touch HUD, the on-screen
 * keyboard and audio. Startup goes onCreate, then checkData. checkData either loads the interface
 * assets on a background thread or starts the data download, and the download's finished callback
 * then loads the interface. Glue screen actions such as login, realm, character list and creator
 * go to the engine. The engine calls back on the UI thread with network, creator, world and HUD
 * state, which is routed to the glue view or the touch view. Touch and keyboard sinks turn
 * gestures and keys into named engine inputs.
 */
package org.brivatix.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de arranque: muestra las pantallas Glue y une cada vista con el motor del juego.
 */
public final class MythorActivity extends Activity implements GlueScreenView.Actions,
        DataDownloader.Listener, TouchController.Sink, UiKeyboard.Sink, TouchControlsView.IconSource {
    /**
     * glue, engine, touch, keyboard and audio are all built in onCreate, and every callback below
     * uses them without a null check, so nothing may call in before onCreate has run.
     */
    private GlueScreenView glue;
    /**
     * Package-private rather than private, so code in the same package can reach the engine
     * directly.
     */
    GameEngine engine;
    private TouchControlsView touch;
    private UiKeyboard keyboard;
    /**
     * Non-null only while the tutorial overlay is on screen; its dismiss callback sets it back to
     * null.
     */
    private TutorialView tutorial;
    private GameAudio audio;
    /**
     * One downloader per activity. checkData asks running() so a second check during a download
     * does not start another, and onDestroy cancels it.
     */
    private final DataDownloader downloader = new DataDownloader();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        glue = new GlueScreenView(this, this);
        try {
            // If the package lookup fails, the exception is swallowed and versionLabel keeps
            // whatever value it had.
            glue.versionLabel = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        setContentView(glue);
        engine = new GameEngine(this, DataDownloader.dataDir(this));
        touch = new TouchControlsView(this, this);
        touch.setIconSource(this);
        keyboard = new UiKeyboard(this, this);
        // Audio reads sound files through engine::read, so sounds come from the same data folder
        // the engine uses.
        audio = new GameAudio(getFilesDir(), engine::read);
        // Runs last because both of its paths update glue and may reach engine::read through the
        // asset loader.
        checkData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        audio.resume();
    }

    @Override
    protected void onPause() {
        // The typed password is cleared whenever the activity pauses, before audio is paused.
        glue.clearPassword();
        audio.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While the character creator is open, back only closes it (view and engine); otherwise
        // the activity handles back as usual.
        if (glue.creating()) closeCreator();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The download and all sounds are stopped before the superclass destroy runs.
        downloader.cancel();
        audio.stopAll();
        super.onDestroy();
    }

    /** Descarga los datos si faltan; si están completos, carga la interfaz original. */
    private void checkData() {
        // The permission flag is refreshed on every check, whether or not the data turns out to be
        // ready.
        glue.needsPermission(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED);
        // Three cases: data ready loads the interface; data missing with no download running
        // starts one; data missing while a download runs does nothing and keeps the current status
        // text.
        if (DataDownloader.ready(this)) {
            loadInterface();
        } else if (!downloader.running()) {
            glue.loading("Descargando los datos del juego…");
            downloader.start(this, this);
        }
    }

    private void loadInterface() {
        glue.loading("Cargando la interfaz original…");
        // GlueAssets.load runs on a thread named glue-load, and both outcomes are posted back with
        // runOnUiThread because glue is a view.
        new Thread(() -> {
            try {
                GlueAssets assets = GlueAssets.load(this, engine::read);
                runOnUiThread(() -> glue.loaded(assets));
            } catch (Exception error) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                runOnUiThread(() -> glue.loadFailed(String.valueOf(error.getMessage())));
            }
        }, "glue-load").start();
    }

    // ---------------- DataDownloader.Listener ----------------

    @Override
    public void progress(long done, long total, double bytesPerSecond, String file) {
        // Percent uses integer math: done 512 of total 2048 gives 25; total 0 shows 0 and avoids
        // dividing by zero. Speed is shown in MiB/s, so 3145728 bytes/s prints 3.0, and
        // Locale.ROOT keeps '.' as the decimal point.
        String text = String.format(Locale.ROOT, "Descargando %s · %d%% · %.1f MB/s", file,
                total > 0 ? done * 100 / total : 0, bytesPerSecond / (1024 * 1024));
        // The text is built on the calling thread and only the view update is posted to the UI
        // thread.
        runOnUiThread(() -> glue.status(text));
    }

    @Override public void finished(File dataFolder) { runOnUiThread(this::loadInterface); }

    @Override public void failed(String message) { runOnUiThread(() -> glue.loadFailed(message)); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // An empty results array, as for an interrupted request, counts as not granted and keeps
        // the permission button shown.
        glue.needsPermission(results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED);
    }

    // ---------------- GlueScreenView.Actions ----------------

    @Override
    public void permission() {
        // The request code 1 is not checked on return; any permission result updates the flag.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Settings re-runs the data check, so files that went missing since startup are downloaded
     * again before the interface reloads.
     */
    @Override public void settings() { checkData(); }

    /** Entra en el portal y, con la sesión abierta, pasa la cuenta al motor. */
    @Override
    public void login(String account, char[] password) {
        glue.beginLogin();
        MythorApi.signIn(account, password);
        // Zeroing the caller's array right after signIn means signIn must be done reading the
        // password by the time it returns.
        Arrays.fill(password, '\0');
        // The check runs inside MythorApi.run and then hops to the UI thread; the engine is told
        // the account only when the session opened.
        MythorApi.run(() -> runOnUiThread(() -> {
            if (MythorApi.signedIn()) engine.login(account);
            else glue.loginFailed("No se pudo entrar: revisa tu cuenta y contraseña.");
        }));
    }

    @Override public void realm(int index) { engine.realm(index); }
    @Override public void selection(int index) { engine.selection(index); }
    @Override public void enter(int index) { engine.enter(index); }
    @Override public void disconnect() { engine.disconnect(); }
    /**
     * Both creator calls update the glue view first and the engine second; closeCreator is also
     * reached from back and from a finished creation.
     */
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
            // A snapshot that is not valid JSON does not change the network state; the parser's
            // message is shown as status text instead.
            glue.networkState(new JSONObject(snapshot));
        } catch (JSONException error) {
            glue.status(String.valueOf(error.getMessage()));
        }
    }

    /** Estado de la creación de personaje; un personaje creado cierra la creación. */
    void onCreatorState(String state) {
        try {
            JSONObject json = new JSONObject(state);
            // optBoolean gives false when "created" is absent. A created character closes the
            // creator only if it is still open, so a repeated message does not close twice.
            if (json.optBoolean("created")) {
                if (glue.creating()) closeCreator();
            } else glue.creatorState(json);
        } catch (JSONException error) {
            glue.status(String.valueOf(error.getMessage()));
        }
    }

    void onScene3d(boolean enabled) { glue.setScene3d(enabled); }

    /** Entrar al mundo muestra el HUD táctil y, la primera vez, el tutorial; salir lo revierte. */
    void onWorld(boolean inWorld) {
        // The glue screens are hidden while in the world and shown again on leaving.
        glue.setVisibility(inWorld ? View.GONE : View.VISIBLE);
        if (inWorld) {
            // The HUD and keyboard views are added on the first world entry only; a null parent
            // means they were never attached. Later entries just show them again. The keyboard
            // view is 1×1 pixel.
            if (touch.getParent() == null) {
                addContentView(touch, new ViewGroup.LayoutParams(-1, -1));
                addContentView(keyboard, new ViewGroup.LayoutParams(1, 1));
            }
            touch.setVisibility(View.VISIBLE);
            // The name font is loaded again on every world entry.
            touch.loadNameFont(getFilesDir(), engine::read);
            // The tutorial appears only when the saved flag is false and none is showing. Its
            // dismiss callback removes the view, clears the field and saves the flag, so it is not
            // shown again on later entries.
            if (!getPreferences(MODE_PRIVATE).getBoolean("tutorial", false) && tutorial == null) {
                tutorial = new TutorialView(this, touch::spot, () -> {
                    ((ViewGroup) tutorial.getParent()).removeView(tutorial);
                    tutorial = null;
                    getPreferences(MODE_PRIVATE).edit().putBoolean("tutorial", true).apply();
                });
                addContentView(tutorial, new ViewGroup.LayoutParams(-1, -1));
            }
        } else {
            // Touches in progress are cancelled before the HUD is hidden, and the keyboard is
            // released.
            touch.cancelTouches();
            touch.setVisibility(View.GONE);
            keyboard.setWanted(false);
        }
    }

    void onPlayer(String name, int level, int hp, int maxHp, int power, int maxPower, int powerType) {
        touch.setPlayer(name, level, hp, maxHp, power, maxPower, powerType);
    }

    void onMobileState(String state) { touch.setMobileState(state); }
    void onOverlay(String layout) { touch.setOverlay(layout); }
    void onQuests(String text) { touch.setQuests(text); }
    void onGuide(float x, float y, String label) { touch.setGuide(x, y, label); }
    void onPotion(int count) { touch.setPotion(count); }
    void onChat(String sender, String text) { touch.localChat(sender, text); }
    void onOriginalUi(boolean original) { touch.setOriginalUi(original); }
    void onAudio(String commands) { audio.handle(commands); }

    /** Datos de un hechizo: su ícono BLP se lee de los datos del juego. */
    void onSpell(int spell, String name, String icon, int recoveryMs) {
        Bitmap bitmap = null;
        // A null icon skips the read. The suffix check ignores case: "Spell_Fire" is read as
        // "Spell_Fire.blp", while "X.BLP" is used as is.
        byte[] data = icon == null ? null
                : engine.read(icon.toLowerCase(Locale.ROOT).endsWith(".blp") ? icon : icon + ".blp");
        if (data != null) {
            try {
                GlueBlp.Image image = GlueBlp.decode(data);
                // If decoding throws IllegalArgumentException, bitmap stays null and the spell is
                // still set, just without an icon.
                bitmap = Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException ignored) {
            }
        }
        touch.setSpell(spell, bitmap, name, recoveryMs);
    }

    // ---------------- TouchController.Sink e IconSource ----------------

    @Override public void movement(float strafe, float forward) { engine.input("movement", strafe, forward); }
    @Override public void jump(boolean on) { engine.input("jump", on); }
    @Override public void camera(boolean looking, float dx, float dy) { engine.input("camera", looking, dx, dy); }
    @Override public void pointer(int x, int y) { engine.input("pointer", x, y); }
    @Override public void pointerCancel() { engine.input("pointerCancel"); }
    @Override public void pointerDown(int x, int y) { engine.input("pointerDown", x, y); }
    @Override public void pointerMove(int x, int y) { engine.input("pointerMove", x, y); }
    @Override public void pointerUp(int x, int y) { engine.input("pointerUp", x, y); }
    @Override public void wheel(int x, int y, int direction) { engine.input("wheel", x, y, direction); }
    @Override public boolean pointerOnUi() { return engine.pointerOnUi(); }
    @Override public void target(boolean attack) { engine.input("target", attack); }
    @Override public void tap(int x, int y) { engine.input("tap", x, y); }
    @Override public void zoom(float factor) { engine.input("zoom", factor); }
    @Override public void autoCombat(boolean on) { engine.input("autoCombat", on); }
    @Override public void freeLook(boolean on) { engine.input("freeLook", on); }
    @Override public void potion() { engine.input("potion"); }
    @Override public void panel(int i) { engine.input("panel", i); }
    @Override public void book() { engine.input("book"); }
    @Override public void quests() { engine.input("quests"); }
    @Override public void web(int i) { engine.input("web", i); }
    @Override public void guideTap() { engine.input("guideTap"); }
    /**
     * Skill pages, chat tabs and opening chat are handled in the HUD and keyboard, not sent to the
     * engine.
     */
    @Override public void skillPage() { touch.nextPage(); }
    @Override public void chatTab(int tab) { touch.setChatTab(tab); }
    @Override public void chat() { keyboard.setWanted(true); }

    /** Lanza el hechizo del botón si hay uno y no está en recarga. */
    @Override
    public void skill(int i) {
        int spell = touch.skillSpell(i);
        // A spell id of 0 means an empty slot. && short-circuits, so an empty slot never starts a
        // cooldown, and a cast is sent only when startCooldown returns true.
        if (spell != 0 && touch.startCooldown(spell)) engine.input("cast", spell);
    }

    @Override public void request(int spell) { engine.spell(spell); }

    // ---------------- UiKeyboard.Sink ----------------

    @Override public void text(String text) { engine.text(text); }

    @Override
    public void key(int keyCode) {
        engine.key(keyCode);
        // Every key reaches the engine first; codes 0 and 2 also hide the keyboard, and all other
        // codes leave it up.
        if (keyCode == 0 || keyCode == 2) keyboard.setWanted(false);
    }
}
