package org.brivatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: what a screen shows, and waiting for it. */
final class Screens {
    private Screens() {}

    /** Runs the main looper, 10 ms of its clock a step, until the condition holds or 20 s pass. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** The shown text views under root (buttons included), by their text. */
    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The shown text view whose text, content description or hint is that text, or null. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root))
            if (text.contentEquals(view.getText()) || text.equals(String.valueOf(view.getContentDescription()))
                    || text.equals(String.valueOf(view.getHint())))
                return view;
        return null;
    }

    /** Starts the app with the stand-in data and waits for the login screen. */
    static MythorActivity loginScreen() throws InterruptedException {
        MythorActivity activity = Robolectric.buildActivity(MythorActivity.class).setup().get();
        until(() -> find(root(activity), "Nombre de la cuenta") != null);
        return activity;
    }

    /** Types the account and password on the login screen and taps CONECTAR. */
    static void signIn(MythorActivity activity, String account, String password) {
        ((TextView) find(root(activity), "Nombre de la cuenta")).setText(account);
        ((TextView) find(root(activity), "Contraseña de la cuenta")).setText(password);
        glue(activity).getChildAt(4).performClick();
    }

    /** A registered account, signed in and on the realm list. */
    static MythorActivity realms(String account) throws InterruptedException {
        PortalServer.shared().accounts.put(account.toLowerCase(), new String[]{account, "secreto1", "a@b.cd"});
        MythorActivity activity = loginScreen();
        signIn(activity, account, "secreto1");
        until(() -> find(root(activity), "Velmora") != null);
        return activity;
    }

    static void click(Activity activity, String text) throws InterruptedException {
        until(() -> find(root(activity), text) != null && find(root(activity), text).isEnabled());
        find(root(activity), text).performClick();
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static GlueScreenView glue(Activity activity) {
        return (GlueScreenView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The status line that the glue screens draw. */
    static String message(Activity activity) {
        return messageOf(glue(activity));
    }

    static String messageOf(GlueScreenView glue) {
        return field(glue, "message");
    }

    /** A private field's value, for what a view keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** A registered account with one character, entered into the world. */
    static MythorActivity world(String account, boolean tutorialSeen) throws InterruptedException {
        MythorActivity activity = realms(account);
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("tutorial", tutorialSeen).commit();
        click(activity, "Velmora");
        click(activity, "Crear personaje");
        until(() -> find(root(activity), "Nombre") != null);
        find(root(activity), "Nombre").setText(account + "o");
        click(activity, "Crear personaje");
        click(activity, "Entrar al mundo");
        until(() -> glue(activity).getVisibility() == View.GONE);
        return activity;
    }

    /** Sends one touch of the given action at (x, y) to the view. */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Writes a file, making its folders. */
    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    static void screenshot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
