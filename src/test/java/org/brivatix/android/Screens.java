package org.brivatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: what a screen shows, and waiting for it. */
final class Screens {
    private Screens() {}

    /** Runs the main looper until the condition holds or 20 s pass. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** The shown text view whose text or content description is that text, or null. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root))
            if (text.contentEquals(view.getText()) || text.contentEquals(view.getContentDescription()))
                return view;
        return null;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static GlueScreenView glue(Activity activity) {
        return (GlueScreenView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The status line that the glue screens draw. */
    static String message(Activity activity) throws Exception {
        Field field = GlueScreenView.class.getDeclaredField("message");
        field.setAccessible(true);
        return (String) field.get(glue(activity));
    }

    static void screenshot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
