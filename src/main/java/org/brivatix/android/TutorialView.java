/*
 * Draws a full-screen, step-by-step tutorial overlay on top of the game HUD. The constructor fills
 * a fixed list of steps, and each step can name a HUD control id. On every frame, onDraw looks
 * that id up through Spots, dims the screen except for a hole around the control, draws a pulsing
 * ring, places a message panel and stores where the Next and Skip buttons were drawn. onTouchEvent
 * checks a finger lift against those stored rectangles, then either advances index or calls
 * finish, which hides the view and runs onDone.
 */
package org.brivatix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Guided tutorial overlay: dims everything except the control being explained,
 * draws a pulsing gold ring around it, and shows a message panel with
 * Next / Skip buttons.
 */
final class TutorialView extends View {
    /** Screen-space circle (center x, center y, radius in px) of a HUD control by id, or null to center the panel. */
    interface Spots {
        /**
         * onDraw calls this on every frame for the current step, so the spotlight follows the
         * control if it moves or resizes.
         */
        float[] spot(String id);
    }

    /**
     * One tutorial page; a null spot means nothing is spotlighted and the panel is centered on
     * screen.
     */
    static final class Step {
        final String spot;
        final String title;
        final String text;

        Step(String spot, String title, String text) {
            this.spot = spot;
            this.title = title;
            this.text = text;
        }
    }

    private final Spots spots;
    private final Runnable onDone;
    private final List<Step> steps = new ArrayList<>();
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Time origin for the pulse phase computed in onDraw.
     */
    private final long started = System.currentTimeMillis();
    /**
     * Zero-based current step; onTouchEvent only increments it below the last step, so it stays
     * within 0..steps.size()-1.
     */
    private int index;
    /**
     * Replaced on every onDraw; before the first draw both rectangles are empty, so contains()
     * matches no touch.
     */
    private RectF nextButton = new RectF();
    private RectF skipButton = new RectF();

    TutorialView(Context context, Spots spots, Runnable onDone) {
        super(context);
        this.spots = spots;
        this.onDone = onDone;
        density = getResources().getDisplayMetrics().density;
        steps.add(new Step(null, "¡Bienvenido a Mythor, aventurero!",
                "Te mostramos en un minuto cómo se juega en el celular. Toca «Siguiente» para avanzar o «Saltar» si ya sabes jugar."));
        steps.add(new Step("stick", "Caminar",
                "Pon el dedo en la mitad izquierda de la pantalla y arrástralo: aparece el joystick y tu personaje camina hacia donde lo muevas."));
        steps.add(new Step("camera", "Mirar alrededor",
                "Arrastra con el dedo en la mitad derecha para girar la cámara. Junta o separa dos dedos para acercar o alejar."));
        steps.add(new Step("target", "Elegir un enemigo",
                "Este botón selecciona al enemigo más cercano. También puedes tocar directamente a cualquier criatura o personaje."));
        steps.add(new Step("attack", "Atacar",
                "Ataca a tu objetivo (o al enemigo más cercano). Tu personaje gira y pelea solo mientras el enemigo siga vivo."));
        steps.add(new Step("skills", "Tus poderes",
                "Estos son tus poderes. Tócalos para lanzarlos sobre tu objetivo. El círculo oscuro que gira es el tiempo de recarga."));
        steps.add(new Step("book", "Libro de poderes",
                "Aquí eliges qué poder va en cada botón: toca un poder del libro y luego el botón donde lo quieres. Cuando subas de nivel aprenderás poderes nuevos."));
        steps.add(new Step("quests", "Misiones",
                "Habla con los personajes que tienen un «!» amarillo sobre la cabeza para recibir misiones. Aquí ves tu diario y en pantalla el progreso de cada una. Cuando veas un «?» amarillo, vuelve a entregarla."));
        steps.add(new Step("auto", "Combate automático",
                "AUTO pelea solo con los enemigos cercanos, primero con los que piden tus misiones, y recoge el botín. Toca el joystick o AUTO para detenerlo."));
        steps.add(new Step("jump", "Saltar y correr",
                "▲ salta. » corre solo hacia adelante hasta que vuelvas a mover el joystick."));
        steps.add(new Step("chat", "Chat",
                "Aquí ves los mensajes del reino. Tócalo para escribir: puedes hablar cerca, con tu grupo, con tu hermandad o gritar."));
        steps.add(new Step("menu", "Menú",
                "En el menú está la configuración (calidad gráfica, cámara, sonido), este tutorial y la opción de salir del mundo."));
        steps.add(new Step(null, "¡A la aventura!",
                "Tu primera tarea: busca a un personaje con «!» cerca de ti y acepta su misión. Las misiones dan experiencia ×5 (×8 los fines de semana). ¡Suerte!"));
        // Together with onTouchEvent returning true for every event, this makes the overlay
        // consume touches so they don't act on the HUD beneath it.
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        Step step = steps.get(index);
        // Resolved anew each frame; a spot id for which Spots returns null is handled like a step
        // with no spot.
        float[] circle = step.spot == null ? null : spots.spot(step.spot);

        Path shade = new Path();
        // With even-odd filling, the circle added inside the full-screen rectangle is left
        // unfilled, cutting a clear hole 8 dp wider than the control's radius.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, w, h, Path.Direction.CW);
        // pulse oscillates between 0 and 1 with a period of about 2π·260 ≈ 1634 ms, and it is 0.5
        // at the moment the view was created.
        float pulse = 0.5f + 0.5f * (float) Math.sin((System.currentTimeMillis() - started) / 260.0);
        if (circle != null) {
            shade.addCircle(circle[0], circle[1], circle[2] + 8 * density, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(Color.argb(175, 2, 4, 9));
        canvas.drawPath(shade, paint);

        if (circle != null) {
            paint.setStyle(Paint.Style.STROKE);
            // With pulse at 0..1, the stroke runs from 2.5 to 4.5 dp, the alpha from 160 to 255,
            // and the ring radius from 8 to 12 dp beyond the control.
            paint.setStrokeWidth(density * (2.5f + 2f * pulse));
            paint.setColor(Color.argb(160 + (int) (95 * pulse), 248, 220, 149));
            canvas.drawCircle(circle[0], circle[1], circle[2] + (8 + 4f * pulse) * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Panel: anchored beside the spotlighted control when it has one.
        float panelWidth = Math.min(w - 32 * density, 430 * density);
        // A control in the right half gets the panel to its left, and one in the left half gets it
        // to its right, each with a 28 dp gap and 16 dp screen margins. For example, with w=1000
        // px and density 2, panelWidth = min(936, 860) = 860; a control at x=900 with r=40 gives
        // 900−40−56−860 = −56, which is clamped to 32.
        float panelX;
        if (circle == null) {
            panelX = (w - panelWidth) / 2f;
        } else if (circle[0] > w / 2f) {
            panelX = Math.max(16 * density, circle[0] - circle[2] - 28 * density - panelWidth);
        } else {
            panelX = Math.min(w - panelWidth - 16 * density, circle[0] + circle[2] + 28 * density);
        }
        // Only the right-side branch can land here, on screens too narrow to fit the panel beside
        // the control; the panel then falls back to horizontal centering.
        if (panelX < 16 * density) {
            panelX = (w - panelWidth) / 2f;
        }
        // The text size must be set before wrap, because breakText measures with the current paint
        // settings.
        paint.setTextSize(14 * density);
        List<String> lines = wrap(step.text, panelWidth - 32 * density);
        // 130 dp covers the step counter, title, button row and padding; each wrapped body line
        // adds 20 dp.
        float panelHeight = (130 + 20 * lines.size()) * density;
        float panelY;
        if (circle == null) {
            panelY = (h - panelHeight) / 2f;
        } else {
            // Vertically centered on the control, then clamped so the panel keeps a 16 dp margin
            // at the top and bottom.
            panelY = Math.max(16 * density, Math.min(h - panelHeight - 16 * density, circle[1] - panelHeight / 2f));
        }
        RectF panel = new RectF(panelX, panelY, panelX + panelWidth, panelY + panelHeight);

        paint.setShader(new LinearGradient(0, panel.top, 0, panel.bottom,
                Color.rgb(22, 28, 44), Color.rgb(7, 10, 17), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(panel, 16 * density, 16 * density, paint);
        paint.setShader(new LinearGradient(0, panel.top, 0, panel.bottom,
                Color.rgb(248, 220, 149), Color.rgb(138, 90, 28), Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRoundRect(panel, 16 * density, 16 * density, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        float x = panel.left + 16 * density;
        float y = panel.top + 26 * density;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(11 * density);
        paint.setColor(Color.rgb(127, 212, 255));
        // The counter is shown one-based, for example "PASO 1 DE 13" on the first step.
        canvas.drawText("PASO " + (index + 1) + " DE " + steps.size(), x, y, paint);
        y += 26 * density;
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        paint.setTextSize(19 * density);
        paint.setColor(Color.rgb(248, 220, 149));
        canvas.drawText(step.title, x, y, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(14 * density);
        paint.setColor(Color.rgb(232, 224, 200));
        y += 26 * density;
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += 20 * density;
        }

        float buttonHeight = 40 * density;
        float by = panel.bottom - buttonHeight - 14 * density;
        // Next is 130 dp wide at the right edge and Skip is 100 dp wide at the left edge, both 14
        // dp above the panel bottom.
        nextButton = new RectF(panel.right - 16 * density - 130 * density, by, panel.right - 16 * density, by + buttonHeight);
        skipButton = new RectF(panel.left + 16 * density, by, panel.left + 16 * density + 100 * density, by + buttonHeight);
        paint.setShader(new LinearGradient(0, nextButton.top, 0, nextButton.bottom,
                Color.rgb(251, 227, 162), Color.rgb(156, 108, 38), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(nextButton, 10 * density, 10 * density, paint);
        paint.setShader(null);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        paint.setFakeBoldText(true);
        paint.setColor(Color.rgb(26, 18, 6));
        // The last step relabels Next; the +5 dp baseline offset roughly centers the 14 dp text
        // vertically.
        canvas.drawText(index == steps.size() - 1 ? "¡A jugar!" : "Siguiente", nextButton.centerX(), nextButton.centerY() + 5 * density, paint);
        paint.setFakeBoldText(false);
        // Skip is not drawn on the last step, and onTouchEvent ignores its rectangle there too.
        if (index < steps.size() - 1) {
            paint.setColor(Color.rgb(154, 163, 178));
            canvas.drawText("Saltar", skipButton.centerX(), skipButton.centerY() + 5 * density, paint);
        }

        // Keep the pulse alive.
        postInvalidateOnAnimation();
    }

    /**
     * Splits on newlines, then asks breakText how many characters fit in width. When the rest
     * doesn't fit whole, the cut moves back to the last space at or before that point, and the
     * space is trimmed away. A word with no earlier space is cut mid-word, and empty paragraphs
     * produce no lines.
     */
    private List<String> wrap(String text, float width) {
        List<String> result = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String rest = paragraph;
            while (!rest.isEmpty()) {
                int used = paint.breakText(rest, true, width, null);
                if (used < rest.length()) {
                    int space = rest.lastIndexOf(' ', used);
                    if (space > 0) {
                        used = space + 1;
                    }
                }
                result.add(rest.substring(0, used).trim());
                rest = rest.substring(used);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift acts; other actions are still consumed so the whole gesture stays
        // with the overlay.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (nextButton.contains(x, y)) {
            if (index < steps.size() - 1) {
                index++;
                invalidate();
            } else {
                finish();
            }
        } else if (skipButton.contains(x, y) && index < steps.size() - 1) {
            finish();
        }
        return true;
    }

    /**
     * Hides the view rather than removing it; onDone is optional.
     */
    private void finish() {
        setVisibility(GONE);
        if (onDone != null) {
            onDone.run();
        }
    }
}
