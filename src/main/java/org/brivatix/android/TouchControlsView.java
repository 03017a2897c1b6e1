/*
 * Draws a touch-control layer and mobile HUD over the game and passes touches to a
 * `TouchController`, which holds button geometry and pressed or toggled flags. The game pushes
 * state through the package-level setters (`setMobileState`, `setPlayer`, `setOverlay`,
 * `setQuests`, `setGuide`, `setPotion`, `setSpell`, `setOriginalUi`); each one stores the values
 * and usually calls `invalidate`. `onDraw` then reads those fields together with the controller's
 * layout positions. `onSizeChanged` lays out the controller, and every drawn position depends on
 * that layout. All drawing helpers share one `Paint`, so each helper sets the style, shader, color
 * and alignment it needs before drawing.
 */
package org.brivatix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Controles táctiles y HUD móvil dibujados encima del juego: joystick,
 * botones de combate, barra de habilidades, chat, guía, tracker y marcos. */
final class TouchControlsView extends View {

    /**
     * Built in the constructor around the sink. `onDraw`, `spot` and the HUD helpers read its
     * coordinates, radii and flags, and the touch handlers feed it pointer events.
     */
    private final TouchController controller;
    /**
     * Shared by every helper, and any helper can leave a shader, style, alignment or shadow
     * behind. That is why most helpers reset what they changed, for example `setShader(null)`
     * after a gradient fill or `clearShadowLayer` after text.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp sizes to pixels. With density 2.0, a size of `8f * density` is 16 px.
     */
    private final float density;

    // ---------------- Estado enviado por el juego ----------------

    float playerX, playerY, playerFacing;
    /**
     * Filled from "X|" lines. While `xpNext` is 0 or negative, `drawXpBar` draws nothing, which
     * also avoids dividing by zero.
     */
    private long xp, xpNext;
    /** Hechizos de la barra de acción móvil, paginados de a 6. */
    private int[] bar = new int[0];
    /**
     * Zero-based page of the action bar. Slot i on page p shows `bar[p * 6 + i]`, so page 1 slot 2
     * reads `bar[8]`.
     */
    private int page;
    /**
     * Twelve entries filled from "B|" lines; extra values are ignored and missing ones keep their
     * earlier contents. No drawing code here reads it.
     */
    int[] rawBar = new int[12];
    /**
     * Icon bitmaps by spell id, delivered through `setSpell`. A spell with no entry is drawn as
     * its shortened name.
     */
    private final Map<Integer, Bitmap> icons = new HashMap<>();
    /**
     * Display names by spell id; `spellName` returns "" for ids with no entry.
     */
    private final Map<Integer, String> spellNames = new HashMap<>();
    /** Tiempo de recarga en ms por hechizo. */
    private final Map<Integer, Integer> recovery = new HashMap<>();
    /**
     * Wall-clock time in ms at which each spell's own cooldown ends. `startCooldown` adds an entry
     * only for spells whose recovery exceeds 1500 ms.
     */
    private final Map<Integer, Long> cooldownUntil = new HashMap<>();
    /**
     * End time of the shared 1.5 s lockout that `startCooldown` starts on every accepted cast.
     */
    private long globalCooldownUntil;
    /** Íconos ya pedidos a la fuente, para no repetir la petición. */
    private final Set<Integer> requested = new HashSet<>();
    /**
     * Field arrays of the "Q" and "O" lines kept by `setQuests`. `drawTracker` reads them, and
     * `controller.trackerVisible` is true only while the list is non-empty.
     */
    private final ArrayList<String[]> questLines = new ArrayList<>();
    /**
     * Null means no guide target. While it is non-null, `drawGuide` runs and "W|" position updates
     * count as changes that cause a redraw.
     */
    String guideName;
    /**
     * Guide target in the same coordinate system as `playerX` and `playerY`, because `drawGuide`
     * subtracts one from the other.
     */
    float guideTX, guideTY;

    /**
     * The controller is created here, so each view owns its own touch state. `setClickable(true)`
     * lets the view take part in click and accessibility handling; `performClick` is triggered on
     * the final touch-up.
     */
    TouchControlsView(Context context, TouchController.Sink sink) {
        super(context);
        controller = new TouchController(sink);
        // Starts as true to match `originalUi`, which defaults to false. `setOriginalUi` keeps the
        // two flags opposite from then on.
        controller.mobileHud = true;
        // Read once; every dp size used by the helpers is multiplied by this value.
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        // Describes the gestures for accessibility services, since the controls are painted and
        // have no child views.
        setContentDescription("Joystick izquierdo: caminar. Arrastrar: cámara. Pellizcar: zoom. Botones derechos: saltar, atacar, enemigo más cercano y correr solo. Tocar: seleccionar objetivo.");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes every control position for the new size. Drawing and `spot` rely only on this
        // layout, so skipping it would leave controls at stale coordinates after a rotation.
        controller.layout(w, h, density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order sets the layering: unit frames and name overlay first, then the mobile
        // HUD, then the joystick and right-hand buttons on top.
        super.onDraw(canvas);
        drawHud(canvas);
        // El HUD móvil propio sólo se dibuja fuera del modo original.
        if (!originalUi) drawMobileHud(canvas);
        // The joystick is drawn only while the controller reports an active stick.
        if (controller.stickActive()) {
            // Joystick: base de la skin y perilla con anillo dorado.
            Bitmap base = ui(R.drawable.ui_joystick);
            // Half the side of the base square. With a radius of 100 px the skin is drawn in a 224
            // px square centred on the stick.
            float side = controller.radius * 1.12f;
            if (base != null) {
                // Slightly translucent base; alpha goes back to 255 right after because the paint
                // is shared.
                paint.setAlpha(225);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(base, null,
                        new RectF(controller.stickX - side, controller.stickY - side,
                                controller.stickX + side, controller.stickY + side), paint);
                paint.setAlpha(255);
            }
            // The knob offset is the controller's knob vector scaled by 0.62 of the radius. With
            // `knobX` = 1 and radius 100, the knob sits 62 px right of centre.
            float px = controller.stickX + controller.knobX * controller.radius * 0.62f;
            float py = controller.stickY + controller.knobY * controller.radius * 0.62f;
            float knobR = controller.radius * 0.34f;
            paint.setStyle(Paint.Style.FILL);
            // The gradient centre is shifted up and left by 0.3 of the knob radius, so the knob
            // looks lit from that corner.
            paint.setShader(new RadialGradient(px - knobR * 0.3f, py - knobR * 0.3f, knobR * 1.3f,
                    0xff5a606e, 0xff101218, Shader.TileMode.CLAMP));
            canvas.drawCircle(px, py, knobR, paint);
            paint.setShader(new LinearGradient(0, py - knobR, 0, py + knobR,
                    0xfff8dc95, 0xff8a5a1c, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 3 dp wide and centred on the knob's edge, so half of the gold ring
            // lies outside the knob.
            paint.setStrokeWidth(density * 3.0f);
            canvas.drawCircle(px, py, knobR, paint);
            // Clears the gradient and restores fill style so the round and icon buttons below
            // start from a plain fill.
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
        }
        // Gold tint while jumping, otherwise a nearly transparent dark disc; `roundButton` still
        // raises the alpha to at least 0x6e.
        roundButton(canvas, controller.jumpX, controller.jumpY, controller.jumpRadius,
                controller.jumping ? 0xc8e2b25a : 0x3c080c14, "▲", 15);
        // A glow of 0 means no halo. Each toggle or flash flag picks its own halo color, and the
        // attack icon is drawn 8% larger than its touch radius.
        iconButton(canvas, controller.attackX, controller.attackY, controller.attackRadius * 1.08f,
                R.drawable.ui_ataque, controller.attackFlash ? 0xccff8c28 : 0);
        iconButton(canvas, controller.targetX, controller.targetY, controller.targetRadius,
                R.drawable.ui_objetivo, controller.targetFlash ? 0xccffd27a : 0);
        iconButton(canvas, controller.autoX, controller.autoY, controller.autoRadius,
                R.drawable.ui_auto, controller.autoCombat ? 0xddff5030 : 0);
        iconButton(canvas, controller.runX, controller.runY, controller.runRadius,
                R.drawable.ui_correr, controller.autoRun ? 0xcc3cdc78 : 0);
        iconButton(canvas, controller.eyeX, controller.eyeY, controller.eyeRadius,
                R.drawable.ui_observar, controller.freeLook ? 0xcc3c9cff : 0);
    }

    private void roundButton(Canvas canvas, float cx, float cy, float r,
                             int tint, String label, float textDp) {
        // Draws a shadow, a tinted disc, a gold rim, an inner fillet and then a centred label,
        // resetting the shared paint to fill and no shader at the start.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // Sombrita: profundidad plana y nada más.
        paint.setColor(0x46000000);
        // The shadow is offset 2 dp down and 1.5 dp larger than the disc, so it shows mostly below
        // the button.
        canvas.drawCircle(cx, cy + density * 2f, r + density * 1.5f, paint);
        // Disco con la tinta muy transparente: el centro se funde con la escena
        // y sólo el borde queda definido, como un botón de consola flotando.
        int tintRgb = tint | 0xff000000;
        // The alpha used is at least 0x6e. Worked example for the jump button's idle tint
        // 0x3c080c14: alpha becomes 0x6e, and the highlight color lifts each RGB channel by 60
        // (capped at 255), from 08,0c,14 to 44,48,50.
        int tintA = Math.max(0x6e, Color.alpha(tint));
        // The gradient runs from the highlight at the offset centre, through the tint at 55% of
        // the radius, to a near-black edge, all at the same alpha.
        paint.setShader(new RadialGradient(cx - r * 0.30f, cy - r * 0.35f, r * 1.3f,
                new int[]{(tintA << 24) | (Math.min(255, Color.red(tintRgb) + 60) << 16)
                        | (Math.min(255, Color.green(tintRgb) + 60) << 8)
                        | Math.min(255, Color.blue(tintRgb) + 60),
                        (tintA << 24) | (tintRgb & 0x00ffffff),
                        (tintA << 24) | (0x04 << 16) | (0x06 << 8) | 0x0a},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        // Borde dorado + filete fino.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 2.2f);
        paint.setShader(new LinearGradient(0, cy - r, 0, cy + r,
                0xfff8dc95, 0xff8a5a1c, Shader.TileMode.CLAMP));
        // A 2.2 dp stroke centred 1.1 dp inside the radius has its outer edge exactly on the
        // disc's edge.
        canvas.drawCircle(cx, cy, r - density * 1.1f, paint);
        paint.setShader(null);
        paint.setStrokeWidth(density * 1f);
        paint.setColor(0x5affffff);
        // A thin translucent white ring 3.4 dp inside the edge, drawn with the 1 dp stroke set
        // just before.
        canvas.drawCircle(cx, cy, r - density * 3.4f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xebfff8e6);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(density * textDp);
        paint.setShadowLayer(density * 2.5f, 0, 1f, 0xff000000);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the label vertically. The ascent is negative, so with ascent -20 and descent 5
        // the baseline lands at `cy` + 7.5.
        canvas.drawText(label, cx, cy - (fm.ascent + fm.descent) / 2f, paint);
        // Drops the text shadow so later fills on the shared paint do not get it.
        paint.clearShadowLayer();
    }

    /** Botón con ícono de la skin y halo de glow opcional. */
    private void iconButton(Canvas canvas, float cx, float cy, float r, int iconRes, int glow) {
        // The halo fades from the glow color at the centre to the same RGB with zero alpha at 1.45
        // times the radius.
        if (glow != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(cx, cy, r * 1.45f,
                    glow, glow & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r * 1.45f, paint);
            paint.setShader(null);
        }
        Bitmap icon = ui(iconRes);
        // If the resource fails to decode, only the halo, if any, is drawn.
        if (icon == null) return;
        // La caja de destino se ensancha un poco más allá del círculo de toque,
        // manteniendo la proporción del PNG.
        float side = r * 2.25f;
        // Keeps the PNG's aspect ratio. With r = 40 the box is 90 px wide, and a 128×64 icon gets
        // 45 px of height.
        float h = side * icon.getHeight() / icon.getWidth();
        paint.setFilterBitmap(true);
        paint.setAlpha(255);
        canvas.drawBitmap(icon, null, new RectF(cx - side / 2f, cy - h / 2f,
                cx + side / 2f, cy + h / 2f), paint);
    }

    // ---------------- Overlay de nombres ----------------

    private String overlay = "";
    /**
     * Starts as "" rather than null, so the `equals` call in `setPlayer` and the `isEmpty` check
     * in `drawHud` need no null check.
     */
    private String playerName = "";
    /**
     * Last values from `setPlayer`. `playerPowerType` selects the power bar color through
     * `powerColor`.
     */
    private int playerLevel, playerHp, playerMaxHp, playerPower, playerMaxPower, playerPowerType;
    /** Fuente de los nombres del overlay; se carga una vez desde los datos del juego. */
    private Typeface nameFont;
    /**
     * A separate paint, so the overlay's typeface and outline stroke never leak into the shared
     * paint.
     */
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Una sola vez: lee la fuente en un hilo y la asigna cuando llega. */
    void loadNameFont(File dir, GameAudio.Reader reader) {
        // Returns once the font has been set. The read, the write to a file in `dir` and the
        // `Typeface` load run on a worker thread. Empty data or any exception leaves the overlay
        // on the default bold font.
        if (nameFont != null) return;
        new Thread(() -> {
            try {
                // The entry path is passed to the reader exactly as written.
                byte[] raw = reader.read("Fonts\\FRIZQT__.TTF");
                if (raw == null || raw.length == 0) return;
                // `Typeface.createFromFile` needs a file path, so the bytes are written to `dir`
                // first, replacing any earlier copy.
                File ttf = new File(dir, "FRIZQT__.TTF");
                try (FileOutputStream out = new FileOutputStream(ttf)) {
                    out.write(raw);
                }
                Typeface tf = Typeface.createFromFile(ttf);
                // Assigns the font and redraws on the UI thread, the same thread that reads
                // `nameFont` in `drawHud`.
                post(() -> {
                    nameFont = tf;
                    invalidate();
                });
            } catch (Exception ignored) {
            }
        }, "name-font").start();
    }

    void setOverlay(String layout) {
        // Null is treated as an empty overlay. Identical text returns early so unchanged frames do
        // not trigger a redraw.
        if (layout == null) layout = "";
        if (layout.equals(overlay)) return;
        overlay = layout;
        invalidate();
    }

    void setPlayer(String playerName, int playerLevel, int playerHp, int playerMaxHp, int playerPower,
                   int playerMaxPower, int playerPowerType) {
        // Redraws only if some value changed. The name must be non-null, because `equals` is
        // called on it.
        if (playerName.equals(this.playerName) && playerLevel == this.playerLevel
                && playerHp == this.playerHp && playerMaxHp == this.playerMaxHp
                && playerPower == this.playerPower && playerMaxPower == this.playerMaxPower
                && playerPowerType == this.playerPowerType) return;
        this.playerName = playerName;
        this.playerLevel = playerLevel;
        this.playerHp = playerHp;
        this.playerMaxHp = playerMaxHp;
        this.playerPower = playerPower;
        this.playerMaxPower = playerMaxPower;
        this.playerPowerType = playerPowerType;
        invalidate();
    }

    /** true = HUD original del juego; false = HUD móvil propio. */
    private boolean originalUi;

    void setOriginalUi(boolean original) {
        // Returns early when nothing changes. Otherwise it flips the mode and sets
        // `controller.mobileHud` to the opposite, so the controller and the drawing agree on which
        // HUD is shown.
        if (original == originalUi) return;
        originalUi = original;
        controller.mobileHud = !original;
        invalidate();
    }

    /** Mensajes de chat: [tipo, remitente, texto]. */
    private final ArrayList<String[]> chat = new ArrayList<>();

    /** Fuente de íconos de hechizo, pedidos bajo demanda. */
    interface IconSource { void request(int displayId); }

    /**
     * Null until `setIconSource` is called. `requestIcon` returns early while it is null without
     * recording the id, so the request can happen again later.
     */
    private IconSource iconSource;

    void setIconSource(IconSource source) {
        // Replacing the source does not clear `requested`, so ids already asked of the previous
        // source are not asked again.
        iconSource = source;
    }

    Bitmap icon(int spell) {
        // Null until `setSpell` has delivered a bitmap for this id.
        return icons.get(spell);
    }

    void requestIcon(int spell) {
        // Id 0 is an empty slot. Each other id goes to the source at most once, because
        // `requested` is never cleared.
        if (spell == 0 || requested.contains(spell) || iconSource == null) return;
        requested.add(spell);
        iconSource.request(spell);
    }

    void setSpell(int spell, Bitmap icon, String name, int recoveryMs) {
        // A null icon or name keeps any earlier value, while the recovery time is overwritten on
        // every call.
        if (icon != null) icons.put(spell, icon);
        if (name != null) spellNames.put(spell, name);
        recovery.put(spell, recoveryMs);
        invalidate();
    }

    String spellName(int spell) {
        // Falls back to "", so callers can measure or cut the result without a null check.
        String name = spellNames.get(spell);
        return name == null ? "" : name;
    }

    /** Líneas del estado móvil: A| barra, W| posición, X| experiencia,
     * B| barra cruda, C| chat. */
    void setMobileState(String state) {
        // Null input is ignored. Each line is handled by its prefix, and `changed` is set only by
        // lines that affect drawing: a new bar, a position update while a guide is shown, or a
        // chat line. "X|" and "B|" lines and unknown prefixes never set it.
        if (state == null) return;
        boolean changed = false;
        for (String line : state.split("\n")) {
            if (line.startsWith("A|")) {
                String body = line.substring(2);
                // An empty body would split into one empty string, which would parse to a single 0
                // slot. The check turns it into an empty bar instead.
                String[] parts = body.isEmpty() ? new String[0] : body.split(",");
                int[] ids = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    try {
                        // Unreadable ids become 0. `requestIcon` skips 0, and the slot then shows
                        // an empty name.
                        ids[i] = Integer.parseInt(parts[i]);
                    } catch (NumberFormatException e) {
                        ids[i] = 0;
                    }
                }
                // An identical bar counts as no change.
                if (Arrays.equals(ids, bar)) continue;
                bar = ids;
                // Returns to page 0 if the current page would start past the end. On page 2, for
                // example, the first index is 12, and a new bar of 10 ids resets the page to 0.
                if (page * 6 >= ids.length) page = 0;
            } else if (line.startsWith("W|")) {
                // Fields are "W|x|y|facing". Every value is parsed before any is assigned, so a
                // bad or missing field leaves all three unchanged. The catch block also covers the
                // index error a short line causes.
                String[] f = line.split("\\|");
                try {
                    float x = Float.parseFloat(f[1]), y = Float.parseFloat(f[2]);
                    playerFacing = Float.parseFloat(f[3]);
                    playerX = x;
                    playerY = y;
                    // Publishes a fresh copy of the position in `MobilePanels.lastPlayer` on every
                    // valid update.
                    MobilePanels.lastPlayer = new float[]{playerX, playerY};
                } catch (Exception e) {
                    continue;
                }
                // Sólo la flecha guía depende de la posición.
                if (guideName == null) continue;
            } else if (line.startsWith("X|")) {
                // Fields are "X|current|next". These lines never mark a change, so the bar shows
                // new values at the next redraw from some other cause.
                String[] f = line.split("\\|");
                try {
                    xp = Long.parseLong(f[1]);
                    xpNext = Long.parseLong(f[2]);
                } catch (Exception ignored) {
                }
                continue;
            } else if (line.startsWith("B|")) {
                // Overwrites the leading entries of `rawBar`. Positions past the end of the line
                // keep earlier values, and unreadable ones become 0.
                String[] parts = line.substring(2).split(",");
                for (int i = 0; i < rawBar.length && i < parts.length; i++) {
                    try {
                        rawBar[i] = Integer.parseInt(parts[i]);
                    } catch (NumberFormatException e) {
                        rawBar[i] = 0;
                    }
                }
                continue;
            } else if (line.startsWith("C|")) {
                // Limit 4 keeps any further '|' inside the text: "C|7|name|a|b" yields type "7",
                // sender "name" and text "a|b". Lines with fewer fields are skipped.
                String[] f = line.split("\\|", 4);
                if (f.length != 4) continue;
                // Stored as [type, sender, text]. The list keeps at most 40 entries, dropping the
                // oldest.
                chat.add(new String[]{f[1], f[2], f[3]});
                while (chat.size() > 40) chat.remove(0);
                // Marks the chat box as fresh for the next 12 s in `drawMobileHud`.
                chatShownAt = System.currentTimeMillis();
            } else {
                continue;
            }
            changed = true;
        }
        // Runs after every call, even when nothing changed. `requestIcon` skips ids already asked
        // for, and `updateSkillCount` keeps the controller's slot count in step with the bar and
        // page.
        for (int spell : bar) requestIcon(spell);
        updateSkillCount();
        if (changed) invalidate();
    }

    void localChat(String sender, String text) {
        // Local lines use type "1". `chatVisible` shows that type only on the first tab, and
        // `chatColor` draws it white.
        chat.add(new String[]{"1", sender, text});
        while (chat.size() > 40) chat.remove(0);
        // Counts as chat activity, so the box becomes opaque again.
        chatShownAt = System.currentTimeMillis();
        invalidate();
    }

    private void updateSkillCount() {
        // Example: with 14 spells on page 2, `first` is 12 and the count is min(6, 2) = 2. The
        // clamp at 0 covers a page that starts past the end. The page button shows only when there
        // are more than 6 spells.
        int first = page * 6;
        controller.skillCount = Math.max(0, Math.min(6, bar.length - first));
        controller.pageVisible = bar.length > 6;
    }

    int skillSpell(int slot) {
        int index = page * 6 + slot;
        // Indexes outside the bar, including negative slots, return 0, the empty-slot id.
        return index >= 0 && index < bar.length ? bar[index] : 0;
    }

    void nextPage() {
        // The page count is the bar length divided by 6, rounded up, with a minimum of 1. With 14
        // spells that gives 3 pages, and page 2 wraps to 0. An empty bar stays on page 0.
        int pages = Math.max(1, (bar.length + 5) / 6);
        page = (page + 1) % pages;
        updateSkillCount();
        invalidate();
    }

    /** Arranca el GCD (1,5 s) y, si la recarga es mayor, la del hechizo.
     * Devuelve false si aún está en recarga. */
    boolean startCooldown(int spell) {
        // The cast is refused while either the spell's own cooldown or the shared one is running;
        // `&&` binds tighter than `||` in this check. An accepted cast always starts the 1.5 s
        // shared lockout. It adds the spell's own cooldown only when its recovery exceeds 1500 ms:
        // with recovery 8000 at time t, the spell is locked until t + 8000 and everything else
        // until t + 1500.
        long now = System.currentTimeMillis();
        Long until = cooldownUntil.get(spell);
        if (until != null && until > now || globalCooldownUntil > now) return false;
        Integer rec = recovery.get(spell);
        globalCooldownUntil = now + 1500;
        if (rec != null && rec > 1500) cooldownUntil.put(spell, now + rec);
        invalidate();
        return true;
    }

    void setQuests(String text) {
        // Rebuilds the list from scratch, and null input leaves it empty. Splitting with -1 keeps
        // trailing empty fields, so later field positions do not shift. Only "Q" and "O" lines
        // with at least two fields are kept.
        questLines.clear();
        if (text != null) {
            for (String line : text.split("\n")) {
                String[] f = line.split("\\|", -1);
                if (f.length >= 2 && (f[0].equals("Q") || f[0].equals("O"))) questLines.add(f);
            }
        }
        // The controller's tracker flag follows whether any quest line is kept.
        controller.trackerVisible = !questLines.isEmpty();
        invalidate();
    }

    /** Centro y radio de un control por nombre, o null si no existe. */
    float[] spot(String name) {
        // Returns {centre x, centre y, radius}. Most entries come from the controller's layout,
        // while "camera", "menu" and "stick" are derived from the view size and density. Unknown
        // names return null.
        float w = getWidth(), h = getHeight();
        switch (name) {
            case "attack":
                return new float[]{controller.attackX, controller.attackY, controller.attackRadius};
            case "camera":
                return new float[]{w * 0.62f, h * 0.42f, density * 60f};
            case "quests":
                return new float[]{controller.webX[2], controller.webY, controller.webRadius};
            case "skills": {
                // The count is forced to at least 1 so `skillX[0]` is still readable when no
                // skills are shown. With buttons at x = 100 and 400 and a radius of 30, the result
                // is centred at 250 with radius 180, covering the whole row.
                int n = Math.max(1, controller.skillCount);
                float first = controller.skillX[0], last = controller.skillX[n - 1];
                return new float[]{(first + last) / 2f, controller.skillY[0],
                        Math.abs(first - last) / 2f + controller.skillRadius};
            }
            case "target":
                return new float[]{controller.targetX, controller.targetY, controller.targetRadius};
            case "bag":
                return new float[]{controller.menuX, controller.menuY[0], controller.menuRadius};
            case "auto":
                return new float[]{controller.autoX, controller.autoY, controller.autoRadius};
            case "book":
                return new float[]{controller.menuX, controller.menuY[2], controller.menuRadius};
            case "chat":
                // The chat box is a rectangle, so half its width serves as the radius.
                return new float[]{(controller.chatLeft + controller.chatRight) / 2f,
                        (controller.chatTop + controller.chatBottom) / 2f,
                        (controller.chatRight - controller.chatLeft) / 2f};
            case "jump":
                return new float[]{controller.jumpX, controller.jumpY, controller.jumpRadius};
            case "menu":
                return new float[]{w - 50f * density, 22f * density, density * 40f};
            case "stick":
                return new float[]{w * 0.2f, h * 0.66f, density * 60f};
            default:
                return null;
        }
    }

    // ---------------- Sprites propios ----------------

    /** Bitmaps de res/drawable en caché. */
    private final Map<Integer, Bitmap> ui = new HashMap<>();

    private Bitmap ui(int res) {
        // Each resource is decoded once and kept. `inScaled = false` keeps the file's pixel size,
        // because every destination rectangle is sized separately. A failed decode is not cached
        // and is retried on the next call.
        Bitmap b = ui.get(res);
        if (b == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            b = BitmapFactory.decodeResource(getResources(), res, o);
            if (b != null) ui.put(res, b);
        }
        return b;
    }

    /** Tracker de misiones: líneas Q (misión) y O (objetivo). */
    private void drawTracker(Canvas canvas) {
        // Draws nothing without quest lines. The panel grows with its content but never extends
        // past the controller's tracker bottom.
        if (questLines.isEmpty()) return;
        float x = controller.trackLeft, right = controller.trackRight, top = controller.trackTop;
        float y = top + density * 16f;
        float bottom = controller.trackBottom;
        paint.setTextAlign(Paint.Align.LEFT);

        // Hasta 3 misiones, cada una con sus objetivos.
        ArrayList<Object[]> rows = new ArrayList<>();
        // Keeps at most three quests, each followed by its objectives. Objectives before the first
        // "Q" line are skipped, and the loop stops at the fourth quest.
        int shownQuests = 0;
        for (String[] ln : questLines) {
            if (ln[0].equals("Q")) {
                shownQuests++;
                if (shownQuests > 3) break;
                rows.add(new Object[]{"Q", ln});
            } else if (shownQuests <= 3 && shownQuests > 0) {
                rows.add(new Object[]{"O", ln});
            }
        }
        // Example: one quest with two objectives needs 10 + 18 + 2 × 15 = 58 dp, so the panel is
        // 64 dp tall unless `trackBottom` is higher up.
        float needed = density * 10f;
        for (Object[] row : rows) needed += row[0].equals("Q") ? density * 18f : density * 15f;
        float panelBottom = Math.min(bottom, top + density * 6f + needed);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x69060910);
        canvas.drawRoundRect(x, top, right, panelBottom, density * 10f, density * 10f, paint);
        paint.setShadowLayer(density * 2f, 0, 1f, 0xff000000);

        // Una misión completa marca también sus objetivos.
        boolean questDone = false;
        for (Object[] row : rows) {
            String[] ln = (String[]) row[1];
            // Stops once the next baseline would fall within 4 dp of the panel's bottom, so rows
            // that do not fit are dropped.
            if (y > panelBottom - density * 4f) break;
            boolean isQuest = row[0].equals("Q");
            if (isQuest) {
                // Field 3 equal to "1" marks the quest complete, and field 4 holds the title. A
                // short line gives an empty title that is not complete.
                questDone = ln.length > 3 && "1".equals(ln[3]);
                paint.setTextSize(density * 12.5f);
                paint.setFakeBoldText(true);
                paint.setColor(questDone ? 0xff60e88c : 0xffffd200);
                String title = (ln.length > 4 ? ln[4] : "") + (questDone ? "  ✓" : "");
                // Each pass removes two characters and adds one "…", a net loss of one, until the
                // title fits within the panel width less 16 dp. It stops at two characters.
                while (title.length() > 2 && paint.measureText(title) > (right - x) - density * 16f)
                    title = title.substring(0, title.length() - 2) + "…";
                canvas.drawText(title, x + density * 8f, y, paint);
                paint.setFakeBoldText(false);
                y += density * 18f;
            } else {
                // Objective fields are text, done count and needed count. Example: "O|text|3|5" is
                // drawn as "• text: 3/5" and is not complete. If parsing fails, the catch forces
                // `need` to 0, and `have` keeps -1 only if its own field was unreadable, in which
                // case no counter is shown.
                int have = -1, need = 0;
                try {
                    have = Integer.parseInt(ln[2]);
                    need = Integer.parseInt(ln[3]);
                } catch (Exception ignored) {
                    need = 0;
                }
                // An objective is complete either when its quest is complete or when its count
                // reaches the needed amount.
                boolean done = questDone || (have >= 0 && have >= need);
                paint.setTextSize(density * 11f);
                paint.setColor(done ? 0xff96dca0 : 0xffe1e1e1);
                String objective = "• " + ln[1]
                        + (have >= 0 ? (": " + have + "/" + need)
                                : (need > 1 ? (" ×" + need) : ""));
                while (objective.length() > 2 && paint.measureText(objective) > (right - x) - density * 20f)
                    objective = objective.substring(0, objective.length() - 2) + "…";
                canvas.drawText(objective, x + density * 14f, y, paint);
                y += density * 15f;
            }
        }
        paint.clearShadowLayer();
    }

    /** Cantidad de pociones: -1 desconocida, 0 agotadas. */
    int potionCount = -1;

    void setPotion(int count) {
        // Unchanged counts return early without redrawing.
        if (count == potionCount) return;
        potionCount = count;
        invalidate();
    }

    // ---------------- Chat in-game ----------------
    private static final String[] CHAT_TABS = {"Todo", "Grupo", "Hermandad", "Susurros"};
    /**
     * Index into `CHAT_TABS`. It is not checked, so a value outside 0–3 highlights no tab and
     * `chatVisible` falls back to showing every message.
     */
    int chatTab;

    void setChatTab(int tab) {
        // Chat activity too, so the box turns opaque for 12 s after a tab change.
        chatTab = tab;
        // Cambiar de pestaña también revive la caja.
        chatShownAt = System.currentTimeMillis();
        invalidate();
    }

    /** Filtro por pestaña: 1 grupo/banda, 2 hermandad, 3 susurros; el resto todo. */
    private boolean chatVisible(String ev) {
        // A type that is not a number counts as 1, which only the first tab shows.
        int type;
        try {
            type = Integer.parseInt(ev);
        } catch (Exception e) {
            type = 1;
        }
        switch (chatTab) {
            case 1: return type == 2 || type == 3 || type == 39 || type == 40 || type == 51;
            case 2: return type == 4 || type == 5;
            case 3: return type == 7 || type == 9;
            default: return true;
        }
    }

    /** Color por tipo de evento. */
    private static int chatColor(int type) {
        // Types not listed here are drawn in white.
        switch (type) {
            case 0: return Color.rgb(255, 230, 90);
            case 7:  // Susurro recibido
            case 9:  // Para (tu susurro)
                return Color.rgb(255, 128, 255);
            case 2:
            case 51: return Color.rgb(170, 170, 255);  // Grupo
            case 3: case 39:
                return Color.rgb(255, 127, 0);         // Banda
            case 4: return Color.rgb(64, 255, 64);     // Hermandad
            case 6: return Color.rgb(255, 64, 64);     // Grito
            case 12: case 14:
                return Color.rgb(255, 255, 159);       // Decir / gritar
            case 17: return Color.rgb(255, 192, 160);
            default: return Color.WHITE;
        }
    }

    /** Autor listo para anteponer al mensaje; vacío cuando no hay remitente. */
    private static String chatPrefix(String ev, String sender) {
        // A missing or empty sender gives no prefix at all, whatever the type. A type that is not
        // a number gets the plain "sender: " form.
        int type;
        try {
            type = Integer.parseInt(ev);
        } catch (Exception e) {
            type = 1;
        }
        if (sender == null || sender.isEmpty()) return "";
        switch (type) {
            case 5: return "[Oficial] " + sender + ": ";
            case 4: return "[Hermandad] " + sender + ": ";
            case 39: case 40: case 3:
                return "[Banda] " + sender + ": ";
            case 2: case 51:
                return "[Grupo] " + sender + ": ";
            case 12: return sender + " dice: ";
            case 14: return sender + " grita: ";
            case 6:  return sender + " grita: ";
            case 9:  return "Para " + sender + ": ";
            case 7:  return sender + " te susurra: ";
            case 10: case 11:
                return sender + " ";  // emote
            default: return sender + ": ";
        }
    }

    /**
     * Wall-clock time of the last chat activity (a message, a local line or a tab change). It
     * controls the box's opacity and the text alpha.
     */
    private long chatShownAt;

    private void drawMobileHud(Canvas canvas) {
        // Draws, in order: the chat box and its lines, the hint, the skill buttons with cooldowns,
        // the page button, the top icon row, the chat tabs, the guide, the potion, the right-hand
        // menu column, the XP bar and the tracker. While any cooldown is visible it asks for
        // another frame.
        float cx0 = controller.chatLeft, cy0 = controller.chatTop;
        float cx1 = controller.chatRight, cy1 = controller.chatBottom;
        long now = System.currentTimeMillis();
        // La caja siempre se dibuja; con mensajes recientes queda más opaca.
        boolean fresh = now - chatShownAt < 12000;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fresh ? 0x78060910 : 0x3c060910);
        canvas.drawRoundRect(cx0, cy0, cx1, cy1, density * 8f, density * 8f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1f);
        paint.setColor(fresh ? 0x6ee2b25a : 0x32e2b25a);
        canvas.drawRoundRect(cx0, cy0, cx1, cy1, density * 8f, density * 8f, paint);
        paint.setStyle(Paint.Style.FILL);

        // Últimas líneas de la pestaña activa, de abajo (lo más nuevo) hacia arriba.
        float line = density * 9.5f;
        float step = line * 1.3f;
        paint.setTextSize(line);
        paint.setTextAlign(Paint.Align.LEFT);
        // Example: a box 120 dp tall with a step of 12.35 dp leaves room for (120 − 18) / 12.35 =
        // 8.26, so 8 lines. The minimum is one line.
        int maxLines = Math.max(1, (int) ((cy1 - cy0 - density * 18f) / step));
        ArrayList<String[]> visibleLines = new ArrayList<>();
        float maxW = cx1 - cx0 - density * 12f;
        // Walks from the newest message backwards, skipping other channels, until the box is full.
        for (int i = chat.size() - 1; i >= 0 && visibleLines.size() < maxLines; i--) {
            if (!chatVisible(chat.get(i)[0])) continue;
            String msg = chatPrefix(chat.get(i)[0], chat.get(i)[1]) + chat.get(i)[2];
            // El texto largo se parte en varias líneas, con un tope de 3 por mensaje.
            ArrayList<String> wrapped = new ArrayList<>();
            // `breakText` returns how many leading characters fit in `maxW`. A message keeps at
            // most three wrapped pieces and the rest is dropped. A zero result ends the loop,
            // which would otherwise never shrink the text.
            while (!msg.isEmpty() && wrapped.size() < 3) {
                int breakAt = paint.breakText(msg, true, maxW, null);
                if (breakAt <= 0) break;
                wrapped.add(msg.substring(0, breakAt));
                msg = msg.substring(breakAt);
            }
            // Pieces are added last first because lines are drawn from the bottom up, which keeps
            // a message's first piece on top.
            for (int w = wrapped.size() - 1; w >= 0 && visibleLines.size() < maxLines; w--) {
                visibleLines.add(new String[]{chat.get(i)[0], wrapped.get(w)});
            }
        }
        // The first baseline sits 20 dp above the box bottom, leaving the strip used by the hint.
        // Each later line moves up by one step.
        float y = cy1 - density * 18f - density * 2f;
        for (String[] shown : visibleLines) {
            int type = 1;
            try { type = Integer.parseInt(shown[0]); } catch (NumberFormatException ignored) { }
            int c = chatColor(type);
            paint.setShadowLayer(density * 2f, 1f, 1f, 0xff000000);
            // Older text keeps its RGB but alpha drops to 0xb0.
            paint.setColor(fresh ? c : (c & 0x00ffffff | 0xb0000000));
            canvas.drawText(shown[1], cx0 + density * 6f, y, paint);
            paint.clearShadowLayer();
            y -= step;
        }
        // Pista al fondo de la caja.
        paint.setColor(0xaae2b25a);
        paint.setTextSize(density * 8.5f);
        canvas.drawText("Toca para escribir", cx0 + density * 6f, cy1 - density * 5f, paint);

        boolean cooling = false;
        // The loop runs up to the controller's `skillCount`, which `updateSkillCount` limits to
        // the spells on the current page.
        for (int i = 0; i < controller.skillCount; i++) {
            int spell = skillSpell(i);
            float bx = controller.skillX[i], by = controller.skillY[i], br = controller.skillRadius;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xaa080c14);
            canvas.drawRoundRect(bx - br, by - br, bx + br, by + br, br * 0.28f, br * 0.28f, paint);
            Bitmap icon = icons.get(spell);
            if (icon != null) {
                // The clip is saved and restored around each icon, so it applies only to that
                // icon. It is inset 2 dp with the button's corner radius, so the icon stays inside
                // the border.
                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(bx - br + density * 2f, by - br + density * 2f,
                        bx + br - density * 2f, by + br - density * 2f, br * 0.28f, br * 0.28f,
                        Path.Direction.CW);
                canvas.clipPath(clip);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(icon, null,
                        new RectF(bx - br, by - br, bx + br, by + br), paint);
                canvas.restore();
            } else {
                // Sin ícono todavía: nombre corto en crema.
                String label = spellName(spell);
                paint.setColor(0xdcfff0d2);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(density * 9f);
                // Without an icon the name is cut to 7 characters to fit the square.
                if (label.length() > 7) label = label.substring(0, 7);
                canvas.drawText(label, bx, by + density * 3f, paint);
            }
            // Cooldown: sector gris sobre el botón + segundos al centro.
            Long spellUntil = cooldownUntil.get(spell);
            // The sweep covers whichever ends later, the spell's own cooldown or the shared one.
            long onUntil = Math.max(spellUntil == null ? 0 : spellUntil, globalCooldownUntil);
            if (onUntil > now) {
                cooling = true;
                Integer rec = recovery.get(spell);
                // The full length is the spell's recovery (at least 1500) while its own cooldown
                // runs, otherwise 1500 for the shared one. Example: recovery 8000, 2000 ms after
                // the cast: 6000 ms are left, the fraction is 0.75, the dark wedge sweeps 270°,
                // and (6000 + 999) / 1000 shows "6".
                long onTotal = spellUntil != null && spellUntil > now
                        ? Math.max(1500, rec == null ? 1500 : rec) : 1500;
                long left = onUntil - now;
                float frac = Math.min(1f, left / (float) onTotal);
                paint.setColor(0xaa000000);
                canvas.save();
                canvas.clipRect(bx - br, by - br, bx + br, by + br);
                // The oval is 1.5 times the button, so after clipping to the square the wedge also
                // covers the corners. It starts at the top (−90°) and sweeps clockwise.
                canvas.drawArc(bx - 1.5f * br, by - 1.5f * br, bx + 1.5f * br, by + 1.5f * br,
                        -90, frac * 360f, true, paint);
                canvas.restore();
                // Con el GCD sólo se ve el barrido, sin segundos.
                if (left > 1600) {
                    paint.setColor(0xffffffff);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(density * 14f);
                    paint.setShadowLayer(density * 3f, 0f, 0f, 0xff000000);
                    long segs = (left + 999) / 1000;
                    canvas.drawText(String.valueOf(segs), bx, by + density * 5f, paint);
                    paint.clearShadowLayer();
                }
            }
            // Borde dorado; parpadea claro al disparar.
            paint.setStyle(Paint.Style.STROKE);
            // The slot the controller marks in `skillFlash` gets a thicker, light stroke instead
            // of the gold gradient.
            paint.setStrokeWidth((controller.skillFlash == i ? 3.4f : 2.4f) * density);
            if (controller.skillFlash == i) {
                paint.setColor(0xffffecaa);
            } else {
                paint.setShader(new LinearGradient(0, by - br, 0, by + br,
                        0xfff8dc95, 0xff8a5a1c, Shader.TileMode.CLAMP));
            }
            canvas.drawRoundRect(bx - br + density * 1.2f, by - br + density * 1.2f,
                    bx + br - density * 1.2f, by + br - density * 1.2f,
                    br * 0.28f, br * 0.28f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
        }
        // Paginado: botón circular con "1/3"; cada página tiene 6 botones.
        if (controller.pageVisible) {
            // Same page count as `nextPage`, shown as "current/total".
            int pages = Math.max(1, (bar.length + 5) / 6);
            roundButton(canvas, controller.pageX, controller.pageY, controller.pageRadius,
                    0x5a080c14, (page + 1) + "/" + pages, 9f);
        }
        // Fila superior: tienda, eventos, misiones, recompensas, social.
        int[] webIcons = new int[]{
            R.drawable.ui_tienda, R.drawable.ui_eventos, R.drawable.ui_misiones,
            R.drawable.ui_recompensas, R.drawable.ui_social,
        };
        // `webIcons` has five entries, so `TouchController.WEB` must not be larger.
        for (int i = 0; i < TouchController.WEB; i++) {
            iconButton(canvas, controller.webX[i], controller.webY,
                    controller.webRadius, webIcons[i], 0);
        }
        // Pestañas del chat arriba de la caja (tap para cambiar de canal).
        drawChatTabs(canvas);
        // Flecha-brújula hacia el destino guiado.
        drawGuide(canvas);
        drawPotion(canvas);
        int[] rightIcons = new int[]{
            R.drawable.ui_inventario, R.drawable.ui_personaje, R.drawable.ui_habilidades,
            R.drawable.ui_talentos, R.drawable.ui_monturas,
        };
        // `rightIcons` has five entries, so `TouchController.MENU` must not be larger.
        for (int i = 0; i < TouchController.MENU; i++) {
            iconButton(canvas, controller.menuX, controller.menuY[i],
                    controller.menuRadius, rightIcons[i], 0);
        }
        drawXpBar(canvas);
        drawTracker(canvas);
        // Requests the next frame only while some visible slot is cooling, so the sweep animates
        // and stops by itself when every cooldown has ended.
        if (cooling) postInvalidateOnAnimation();
    }

    void setGuide(float tx, float ty, String label) {
        // A null label hides the guide both here and in the controller's `guideVisible` flag.
        guideTX = tx;
        guideTY = ty;
        guideName = label;
        controller.guideVisible = label != null;
        invalidate();
    }

    private void drawGuide(Canvas canvas) {
        // The distance uses the same units as the positions. Under 8 units counts as arrived and
        // shows a check mark instead of the arrow.
        if (guideName == null) return;
        float dx = guideTX - playerX, dy = guideTY - playerY;
        float dist = (float) Math.hypot(dx, dy);
        float cx = controller.guideX, cy = controller.guideY, r = controller.guideRadius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xbe080b14);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1.6f);
        paint.setColor(0xffe2b25a);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        boolean arrived = dist < 8f;
        if (!arrived) {
            // Flecha hacia el destino, relativa a la orientación del jugador.
            double target = Math.atan2(dy, dx) - playerFacing;
            canvas.save();
            canvas.rotate((float) Math.toDegrees(-target), cx, cy);
            Path arrow = new Path();
            arrow.moveTo(cx, cy - r * 0.75f);
            arrow.lineTo(cx + r * 0.5f, cy + r * 0.45f);
            arrow.lineTo(cx, cy + r * 0.2f);
            arrow.lineTo(cx - r * 0.5f, cy + r * 0.45f);
            arrow.close();
            paint.setColor(0xffffd24a);
            canvas.drawPath(arrow, paint);
            canvas.restore();
        } else {
            paint.setColor(0xff60e88c);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(density * 16f);
            canvas.drawText("✓", cx, cy + density * 6f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(density * 9.5f);
        paint.setShadowLayer(density * 2f, 1f, 1f, 0xff000000);
        paint.setColor(0xffffe296);
        // Names longer than 28 characters are cut to 27 plus "…".
        String label = guideName.length() > 28 ? guideName.substring(0, 27) + "…" : guideName;
        canvas.drawText(label + (arrived ? " · has llegado" : " · " + Math.round(dist) + " m"),
                cx, cy + r + density * 12f, paint);
        paint.clearShadowLayer();
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawChatTabs(Canvas canvas) {
        // Four equal tabs fill the chat box's width, in a strip `chatTabH` tall ending 2 dp above
        // the box. Each tab is inset 1.5 dp on both sides: a box 240 dp wide gives 60 dp slots
        // with 57 dp tabs.
        float x0 = controller.chatLeft, x1 = controller.chatRight;
        float bottom = controller.chatTop - density * 2f;
        float top = bottom - controller.chatTabH + density * 2f;
        float w = (x1 - x0) / CHAT_TABS.length;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(density * 10f);
        for (int i = 0; i < CHAT_TABS.length; i++) {
            boolean on = i == chatTab;
            float l = x0 + i * w + density * 1.5f;
            float r = x0 + (i + 1) * w - density * 1.5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? 0xd278541e : 0x6e060910);
            canvas.drawRoundRect(l, top, r, bottom, density * 6f, density * 6f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 1f);
            paint.setColor(on ? 0xfff8dc95 : 0x5ae2b25a);
            canvas.drawRoundRect(l, top, r, bottom, density * 6f, density * 6f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? 0xfffff0c8 : 0xc8dcd2be);
            // The baseline sits 30% of the tab height above its bottom.
            canvas.drawText(CHAT_TABS[i], (l + r) / 2f,
                    bottom - (bottom - top) * 0.3f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawPotion(Canvas canvas) {
        float cx = controller.potionX, cy = controller.potionY, r = controller.potionRadius;
        // With a count of -1 (unknown) only the icon is drawn.
        iconButton(canvas, cx, cy, r, R.drawable.ui_pocion, 0);
        if (potionCount == 0) {
            // Agotada: velo oscuro que "apaga" el ícono.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x96000000);
            // The dark veil covers 92% of the radius, leaving the icon's rim visible.
            canvas.drawCircle(cx, cy, r * 0.92f, paint);
        } else if (potionCount > 0) {
            // Badge con la cantidad abajo a la derecha.
            String label = String.valueOf(potionCount);
            paint.setTextSize(density * 10.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The badge is centred at 0.7 of the radius towards the lower right, on a circle 8.5
            // dp across.
            float bx = cx + r * 0.7f, by = cy + r * 0.7f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xe60a0c14);
            canvas.drawCircle(bx, by, density * 8.5f, paint);
            paint.setColor(0xfff8dc95);
            canvas.drawText(label, bx, by + density * 3.6f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Barra compacta de experiencia; sólo con un total conocido. */
    private void drawXpBar(Canvas canvas) {
        // The bar spans 26% to 74% of the width, 3 dp above the bottom. Example: xp 450 of 1000
        // fills 45% and reads "Exp: 450 / 1000  (45%)". Values outside the range are clamped
        // between 0% and 100%.
        if (xpNext <= 0) return;
        int w = getWidth(), h = getHeight();
        float barH = 12 * density;
        float x0 = w * 0.26f, x1 = w * 0.74f;
        float y1 = h - density * 3f, y0 = y1 - barH;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xc804060a);
        canvas.drawRoundRect(x0, y0, x1, y1, barH / 2f, barH / 2f, paint);
        float frac = Math.max(0f, Math.min(1f, xp / (float) xpNext));
        if (frac > 0f) {
            paint.setShader(new LinearGradient(0, y0, 0, y1,
                    0xffbe78ff, 0xff6024aa, Shader.TileMode.CLAMP));
            // The fill is never narrower than the bar height, so its rounded ends keep their shape
            // at small fractions.
            float right = x0 + 1f + Math.max(barH, (x1 - x0 - 2f) * frac);
            canvas.drawRoundRect(x0 + 1f, y0 + 1f, right, y1 - 1f, barH / 2f, barH / 2f, paint);
            paint.setShader(null);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1.2f);
        paint.setColor(0xaae2b25a);
        canvas.drawRoundRect(x0, y0, x1, y1, barH / 2f, barH / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(density * 9.5f);
        paint.setColor(0xffffffff);
        paint.setShadowLayer(density * 2f, 0, 1f, 0xff000000);
        canvas.drawText("Exp: " + xp + " / " + xpNext + "  (" + Math.round(frac * 100f) + "%)",
                (x0 + x1) / 2f, y0 + barH * 0.8f, paint);
        paint.clearShadowLayer();
    }

    private void drawHud(Canvas canvas) {
        // Marco de la unidad propia: sólo en el modo HUD propio.
        if (!originalUi && (playerMaxHp > 0 || !playerName.isEmpty())) {
            float x = density * 8f, top = density * 8f;
            unitFrame(canvas, x, top, playerName, playerLevel, playerHp, playerMaxHp,
                    playerPower, playerMaxPower, playerPowerType, true);
        }

        int w = getWidth(), h = getHeight();
        paint.setTextAlign(Paint.Align.CENTER);
        // "N" lines: fields 1 and 2 are fractions of the view's width and height, field 6 is a hex
        // color forced opaque, and field 7 is the text. "T" lines (mobile HUD only): level, HP,
        // max HP, power, max power and power type in fields 1–6, and the name in field 8. A bad
        // number skips only its own line.
        for (String line : overlay.split("\n")) {
            String[] f = line.split("\\|", -1);
            try {
                if (f.length >= 8 && f[0].equals("N")) {
                    float x = Float.parseFloat(f[1]) * w;
                    float y = Float.parseFloat(f[2]) * h;
                    int color = Integer.parseInt(f[6], 16) | 0xff000000;
                    String name = f[7];
                    namePaint.setTypeface(nameFont != null
                            ? nameFont : Typeface.DEFAULT_BOLD);
                    namePaint.setTextAlign(Paint.Align.CENTER);
                    // The text is 11 dp or 2.7% of the view height, whichever is larger. On a 1080
                    // px tall view at density 3, that is 33 px rather than 29.16.
                    namePaint.setTextSize(Math.max(density * 11f, h * 0.027f));
                    namePaint.setStyle(Paint.Style.STROKE);
                    namePaint.setStrokeJoin(Paint.Join.ROUND);
                    // A dark outline, 14% of the text size with round joins, is drawn first, and
                    // the colored fill goes on top of it.
                    namePaint.setStrokeWidth(namePaint.getTextSize() * 0.14f);
                    namePaint.setColor(0xdc000000);
                    canvas.drawText(name, x, y, namePaint);
                    namePaint.setStyle(Paint.Style.FILL);
                    namePaint.setColor(color);
                    canvas.drawText(name, x, y, namePaint);
                } else if (!originalUi && f.length >= 9 && f[0].equals("T")) {
                    // Marco del objetivo, a la derecha del marco propio.
                    float frameWidth = 196 * density;
                    // The target frame starts at 8 + 196 + 24 = 228 dp, just past the player
                    // frame's 196 dp width.
                    float x = 8 * density + frameWidth + 24 * density;
                    unitFrame(canvas, x, 8 * density, f[8], Integer.parseInt(f[1]),
                            Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                            Integer.parseInt(f[6]), true);
                }
            } catch (NumberFormatException ignored) {
                // Línea mal formada, la ignoramos sin tirar el overlay.
            }
        }
    }

    private static int powerColor(int type) {
        // Types not listed use blue.
        switch (type) {
            case 1:  return Color.rgb(200, 30, 30);
            case 2:  return Color.rgb(230, 130, 40);
            case 3:  return Color.rgb(230, 210, 40);
            case 6:  return Color.rgb(0, 190, 230);
            default: return Color.rgb(40, 90, 230);
        }
    }

    /** Barra pulida estilo WoW: relleno degradado, reflejo y filete. */
    private void bar(Canvas canvas, float x, float y, float w, float h,
                     int val, int max, int color, String text) {
        // The fraction is 0 when max is 0 or less, and is clamped otherwise. Example: 30 of 120 in
        // a 200 px bar fills max(h, 198 × 0.25 = 49.5) px. The fill never gets narrower than the
        // height, and a light band covers its top 45%.
        float r = h / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xc804060a);
        canvas.drawRoundRect(x, y, x + w, y + h, r, r, paint);
        float frac = max > 0 ? Math.max(0f, Math.min(1f, val / (float) max)) : 0f;
        if (frac > 0f) {
            float fw = Math.max(h, (w - 2f) * frac);
            // The fill gradient runs from the color lightened 35% towards white down to the color
            // darkened 35% towards black.
            int light = blend(color, Color.WHITE, 0.35f);
            int dark = blend(color, Color.BLACK, 0.35f);
            paint.setShader(new LinearGradient(0, y, 0, y + h, light, dark, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(x + 1f, y + 1f, x + 1f + fw, y + h - 1f, r - 1f, r - 1f, paint);
            paint.setShader(null);
            paint.setColor(0x46ffffff);
            canvas.drawRoundRect(x + 2f, y + 1.5f, x + fw, y + h * 0.45f, r, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1f);
        paint.setColor(0x82e2b25a);
        canvas.drawRoundRect(x, y, x + w, y + h, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
        // Empty text skips the label, as `unitFrame` does for a zero max HP.
        if (!text.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(h * 0.74f);
            paint.setShadowLayer(density * 2f, 0, 1f, 0xff000000);
            canvas.drawText(text, x + w / 2f, y + h * 0.76f, paint);
            paint.clearShadowLayer();
        }
    }

    private static int blend(int a, int b, float t) {
        // Interpolates each channel linearly and forces the result opaque. Blending red 200
        // towards white by 0.35 gives 200 + 55 × 0.35 = 219.25, truncated to 219.
        int r = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(255, r, g, bl);
    }

    /** Marco de unidad estilo WoW (retrato circular + barras pulidas). */
    private void unitFrame(Canvas canvas, float x, float top, String name,
                           int level, int hp, int hpMax, int power, int maxPower,
                           int powerType, boolean drawPower) {
        // The frame body starts 0.55 of the portrait width right of x, so the circular portrait
        // overlaps its left edge. The text and bars begin past the overlap, and the HP bar is
        // drawn before the optional power bar.
        float frameHeight = 50 * density;
        float portraitSize = 34 * density;
        float frameWidth = 196 * density;
        float left = x + portraitSize * 0.55f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, top, 0, top + frameHeight,
                0xd7161c2c, 0xd706080e, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, top, left + frameWidth, top + frameHeight, 10 * density, 10 * density, paint);
        paint.setShader(new LinearGradient(0, top, 0, top + frameHeight,
                0xfff8dc95, 0xff8a5a1c, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * density);
        canvas.drawRoundRect(left, top, left + frameWidth, top + frameHeight, 10 * density, 10 * density, paint);
        paint.setShader(null);

        // Retrato circular.
        float rx = x + portraitSize / 2f, ry = top + frameHeight / 2f, rr = portraitSize / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(rx - 0.15f * portraitSize, ry - 0.15f * portraitSize, portraitSize * 0.6f,
                0xff3c4660, 0xff0a0c14, Shader.TileMode.CLAMP));
        canvas.drawCircle(rx, ry, rr, paint);
        // A sweep gradient through gold and light blue makes the portrait ring vary around its
        // circumference.
        paint.setShader(new SweepGradient(rx, ry,
                new int[]{0xfff8dc95, 0xff8a5a1c, 0xfff8dc95, 0xff7fd4ff, 0xfff8dc95}, null));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f * density);
        canvas.drawCircle(rx, ry, rr - 1.2f * density, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffffe8aa);
        paint.setTextSize(13 * density);
        paint.setFakeBoldText(true);
        // A level of 0 or less shows "?".
        canvas.drawText(level > 0 ? String.valueOf(level) : "?", rx, ry + 4.5f * density, paint);
        paint.setFakeBoldText(false);

        float tx = left + portraitSize * 0.55f + 4 * density;
        float tw = left + frameWidth - 8 * density - tx;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(12.5f * density);
        paint.setColor(0xffffd66e);
        paint.setShadowLayer(density * 2f, 0, 1f, 0xff000000);
        String clipped = name;
        // The name is shortened one character at a time, with no ellipsis, until it fits the text
        // width; at least one character is kept.
        while (clipped.length() > 1 && paint.measureText(clipped) > tw) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        canvas.drawText(clipped, tx, top + 15 * density, paint);
        paint.clearShadowLayer();

        bar(canvas, tx, top + 20 * density, tw, 13 * density,
                hp, hpMax, Color.rgb(46, 196, 70), hpMax > 0 ? hp + " / " + hpMax : "");
        // The power bar is drawn only when requested and its maximum is positive.
        if (drawPower && maxPower > 0) {
            bar(canvas, tx, top + 35 * density, tw, 10 * density,
                    power, maxPower, powerColor(powerType), power + " / " + maxPower);
        }
    }

    // ---------------- Toques ----------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer ids, not indexes, identify fingers to the controller, since indexes change as
        // other fingers lift.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Stops parent views from intercepting the rest of the gesture, so a drag on a
                // control is not taken over by a parent.
                getParent().requestDisallowInterceptTouchEvent(true);
                controller.down(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // One move event carries every active pointer, so each one is forwarded.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    controller.move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                controller.up(event.getPointerId(index), event.getX(index), event.getY(index));
                // Only the last finger lifting counts as a click, reported through `performClick`
                // for accessibility.
                if (action == MotionEvent.ACTION_UP) performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                controller.cancel();
                break;
            default:
                break;
        }
        // Redraws after every event so pressed states, flashes and the stick follow the fingers.
        // Returning true claims the whole gesture.
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        // Runs the platform's click handling, such as listeners and accessibility events, and
        // always reports the click as handled.
        super.performClick();
        return true;
    }

    void cancelTouches() {
        // Drops every tracked pointer in the controller and redraws, so no control stays held.
        controller.cancel();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels touches first, so no pointer or held control survives detaching.
        cancelTouches();
        super.onDetachedFromWindow();
    }

}
