/*
 * Draws, lays out and drives the client's front-end screens on a logical canvas 768 units tall,
 * scaled to the view height. The screens are a start screen shown before assets load, an account
 * login card, a realm list, a character list and a character creator. The host feeds state in
 * through loading, loaded, networkState and creatorState, which update shared fields such as
 * stage, message, realms, characters and creatorState and then either rebuild the child views or
 * only invalidate. rebuild() recreates the child views and registers each one in placed with a
 * supplier of its logical box, which onMeasure and onLayout evaluate against the current scale and
 * logical width. onDraw paints backgrounds, panels and text beneath the children, and user choices
 * leave through the Actions callbacks.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pantallas de acceso, selección de reino, personajes y creación de personaje. */
final class GlueScreenView extends FrameLayout {

    /**
     * User choices leave the view through these callbacks. Index arguments are positions in the
     * realm or character lists as last received. In creator(action, a, b), buildCreator sends 1
     * for race, 2 for class, 3 for sex, 4 for a feature step (a is the feature, b is -1 or +1), 5
     * for random look and 6 for random name.
     */
    interface Actions {
        void permission();
        void settings();
        /**
         * submit() fills the char array straight from the password field's editable text and
         * empties the field before calling this. The register dialog path builds the array with
         * toCharArray instead.
         */
        void login(String account, char[] password);
        void realm(int index);
        void selection(int index);
        void enter(int index);
        void disconnect();
        void openCreator();
        void closeCreator();
        void creator(int action, int a, int b);
        void create(String name);
        void delete(int index);
        void rotate(float degrees);
        void exit();
    }

    /**
     * One paint is shared by every drawing helper, including the inner button classes. Shader,
     * style, alpha, typeface, text size or shadow may still be set by the previous helper, so each
     * drawing step sets the attributes it relies on before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Actions actions;
    /**
     * Insertion order is kept, so measuring and layout follow the order of addView. The suppliers
     * run again on every pass, so boxes that depend on logicalWidth follow width changes without a
     * rebuild.
     */
    private final Map<View, Supplier<GlueLayout.Box>> placed = new LinkedHashMap<>();

    private GlueAssets assets;
    /**
     * Holds the stage number from networkState's snapshot, or a value set locally by beginLogin,
     * loginFailed, the realm buttons or the enter button. screen() and busy() interpret it.
     */
    private int stage = 0;
    /**
     * Index into characters, or -1 when nothing is chosen. Handlers check it against
     * characters.size() before they use it.
     */
    private int selected = -1;
    private String message = "Carga la interfaz original desde tu carpeta Data.";
    private String realmName = "";
    private final List<String> realms = new ArrayList<>(), characters = new ArrayList<>();
    /**
     * loading is true between loading() and loaded() or loadFailed(). creating is true while the
     * creator screen is requested. scene3d makes the background transparent.
     */
    private boolean loading = false, needsPermission, scene3d, creating;
    /**
     * Defaults used until the first onMeasure. After that, scale is the view height divided by
     * 768, and logicalWidth is the view width in those same units.
     */
    private float scale = 1, logicalWidth = 1024;
    /**
     * The screen() value used by the last rebuild. It starts at -1, so any real screen differs
     * from it on the first comparison in networkState.
     */
    private int presentation = -1;
    /**
     * NaN means no drag is in progress. onTouchEvent sets it on press and clears it on release or
     * cancel.
     */
    private float dragX = Float.NaN;
    private JSONObject creatorState;
    private String lastNetworkMessage = "";
    /**
     * Keeps the creator's name text across rebuilds, because rebuild discards the name EditText
     * and builds a new one.
     */
    private String pendingName;

    private EditText account, password, nameEdit;
    private boolean passwordVisible;

    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private Bitmap startArt, loginArt;
    /**
     * Invisible clickable views laid over the areas drawLoginCard paints. The card reads their
     * pressed state to draw the pressed look.
     */
    private HotArea hotEye, hotConnect, hotCreate, hotExit, hotGear;

    /** Versión mostrada en el pie de la pantalla. */
    String versionLabel = "";

    static final String CLASSES_TEXTURE =
            "Interface/Glues/CharacterCreate/UI-CharacterCreate-Classes";
    static final String RACES_TEXTURE =
            "Interface/Glues/CharacterCreate/UI-CharacterCreate-Races";
    private static final int GOLD = 0xFFFFD100;
    /**
     * Maps "FILE_MALE" and "FILE_FEMALE" keys to {u0, u1, v0, v1}, which are fractions of the race
     * texture. IconButton converts these to a pixel source rectangle.
     */
    private static final Map<String, float[]> RACE_ICONS = new HashMap<>();
    private static final Map<String, float[]> CLASS_ICONS = new HashMap<>();
    /**
     * Index 4 is empty because buildCreator replaces it with the label from featureLabel for the
     * facial kind.
     */
    private static final String[] CUSTOM_LABELS = {"Piel", "Rostro", "Peinado", "Color de pelo", ""};
    static {
        String[] races = {"HUMAN", "DWARF", "GNOME", "NIGHTELF", "TAUREN", "SCOURGE", "TROLL", "ORC"};
        for (int i = 0; i < races.length; i++) {
            // Lays the first eight races out as four per row in steps of 0.125 across and 0.25
            // down, with female icons 0.5 lower. For i = 5: u = (5 % 4) * 0.125 = 0.125 and v = (5
            // / 4) * 0.25 = 0.25, so male is {0.125, 0.25, 0.25, 0.5} and female is {0.125, 0.25,
            // 0.75, 1.0}.
            float u = (i % 4) * 0.125f, v = (i / 4) * 0.25f;
            RACE_ICONS.put(races[i] + "_MALE", new float[]{u, u + .125f, v, v + .25f});
            RACE_ICONS.put(races[i] + "_FEMALE", new float[]{u, u + .125f, v + .5f, v + .75f});
        }
        // These four entries fill the column that starts at u = 0.5, from top to bottom.
        RACE_ICONS.put("DRAENEI_MALE", new float[]{.5f, .625f, 0, .25f});
        RACE_ICONS.put("BLOODELF_MALE", new float[]{.5f, .625f, .25f, .5f});
        RACE_ICONS.put("DRAENEI_FEMALE", new float[]{.5f, .625f, .5f, .75f});
        RACE_ICONS.put("BLOODELF_FEMALE", new float[]{.5f, .625f, .75f, 1f});
        // Class icons sit four per row in columns near 0.246 wide and rows 0.25 tall, in the same
        // {u0, u1, v0, v1} order as the race icons.
        CLASS_ICONS.put("WARRIOR", new float[]{0, .25f, 0, .25f});
        CLASS_ICONS.put("MAGE", new float[]{.25f, .49609375f, 0, .25f});
        CLASS_ICONS.put("ROGUE", new float[]{.49609375f, .7421875f, 0, .25f});
        CLASS_ICONS.put("DRUID", new float[]{.7421875f, .98828125f, 0, .25f});
        CLASS_ICONS.put("HUNTER", new float[]{0, .25f, .25f, .5f});
        CLASS_ICONS.put("SHAMAN", new float[]{.25f, .49609375f, .25f, .5f});
        CLASS_ICONS.put("PRIEST", new float[]{.49609375f, .7421875f, .25f, .5f});
        CLASS_ICONS.put("WARLOCK", new float[]{.7421875f, .98828125f, .25f, .5f});
        CLASS_ICONS.put("PALADIN", new float[]{0, .25f, .5f, .75f});
        CLASS_ICONS.put("DEATHKNIGHT", new float[]{.25f, .49609375f, .5f, .75f});
    }

    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips its own onDraw otherwise.
     * Without it no background, card or text would appear. setClipChildren(false) lets a child
     * draw past its bounds, as the row highlight does from -20 units. The first rebuild shows the
     * start screen, because assets is still null.
     */
    GlueScreenView(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        setWillNotDraw(false);
        setBackgroundColor(0xFF080B11);
        setFocusableInTouchMode(true);
        setClipChildren(false);
        rebuild();
    }

    /**
     * Sets loading and rebuilds. With no assets yet, the rebuild then shows no settings button,
     * only "Cargando…" text.
     */
    void loading(String status) { loading = true; message = status; rebuild(); }
    void loadFailed(String status) { loading = false; message = status; rebuild(); }
    /**
     * Clearing the message removes the start-screen text once assets are in. The rebuild then
     * builds the login controls, because assets is now set.
     */
    void loaded(GlueAssets glue) { assets = glue; loading = false; message = ""; rebuild(); }
    /**
     * Stage 1 counts as busy, so the rebuilt login controls are disabled and the connect button
     * shows its busy label.
     */
    void beginLogin() { stage = 1; message = "Conectando al servidor…"; rebuild(); }
    void loginFailed(String error) { stage = 0; message = error; rebuild(); }
    void clearPassword() { if (password != null) password.setText(""); }
    /**
     * Only redraws and does not rebuild, so the fields keep their text, focus and cursor.
     */
    void status(String text) { message = text; invalidate(); }
    /**
     * Rebuilds only on a real change, so repeated reports do not recreate the fields and lose
     * typed text.
     */
    void needsPermission(boolean needed) { if (needsPermission != needed) { needsPermission = needed; rebuild(); } }
    void setScene3d(boolean enabled) {
        if (scene3d == enabled) return;
        scene3d = enabled;
        // When enabled, the view's own colour and the gradient in onDraw are both dropped, so
        // whatever renders beneath this view shows through.
        setBackgroundColor(enabled ? Color.TRANSPARENT : 0xFF080B11);
        invalidate();
    }
    /**
     * creatorState is set to null, so buildCreator builds only the name controls, disabled, until
     * a state with "races" arrives.
     */
    void openCreator() { creating = true; creatorState = null; pendingName = null; message = "Cargando la creación de personaje…"; rebuild(); }
    /**
     * Reports the current selection again after the creator closes. If the list has no selection,
     * that value is -1.
     */
    void closeCreator() { creating = false; creatorState = null; hideKeyboard(); rebuild(); actions.selection(selected); }
    boolean creating() { return creating; }
    /**
     * Updates are ignored unless the creator is open. The name shown afterwards is the server's
     * name when it is non-empty, else the text now in the field, else the earlier pendingName. For
     * example, if the field holds "Aren" and the state has no name, "Aren" is kept.
     */
    void creatorState(JSONObject state) {
        if (!creating) return;
        String name = nameEdit == null ? pendingName : nameEdit.getText().toString();
        creatorState = state;
        String serverName = state.optString("name", "");
        pendingName = serverName.isEmpty() ? name : serverName;
        // Dropped so that rebuild() does not copy the old field text back over pendingName.
        nameEdit = null;
        // The message takes "status" first, then "error", then an empty string, which hides the
        // message.
        message = state.optString("status", state.optString("error", ""));
        rebuild();
    }

    /**
     * Applies a network snapshot. It throws JSONException if "stage" or "message" is missing, or
     * if the list for stage 2 or 4 is missing. Lists are replaced only in their own stage, stages
     * 0 and 7 wipe all list state, and the view rebuilds only when the screen or list contents
     * change. Otherwise it only redraws, which keeps typed text and focus.
     */
    void networkState(JSONObject snapshot) throws JSONException {
        int next = snapshot.getInt("stage");
        String networkMessage = snapshot.getString("message");
        boolean changed = next != stage;
        // The message is left alone while the stage stays 0, so login errors and load text survive
        // idle snapshots. While the creator is open, the message is only overwritten when the
        // network message text changes, so creator status is not replaced by a repeat of the same
        // network text.
        if (next != 0 || stage != 0) {
            if (!creating || !networkMessage.equals(lastNetworkMessage)) message = networkMessage;
        }
        lastNetworkMessage = networkMessage;
        if (next == 2) {
            // A changed realm list forces a rebuild, because the realm buttons are built from this
            // list.
            List<String> received = names(snapshot.getJSONArray("realms"));
            changed |= !received.equals(realms); realms.clear(); realms.addAll(received);
        }
        if (next == 4) {
            List<String> received = names(snapshot.getJSONArray("characters"));
            boolean same = received.equals(characters);
            // The selection moves back to the first row, or to -1 for an empty list, only when the
            // list contents differ. A refresh with equal contents keeps the chosen row.
            if (!same) selected = received.isEmpty() ? -1 : 0;
            changed |= !same;
            characters.clear(); characters.addAll(received);
            // The selection is reported when the list changes or when stage 4 is first entered.
            // Identical snapshots while already in stage 4 report nothing.
            if (!same || stage != 4) actions.selection(selected);
        }
        if (next == 0 || next == 7) {
            // Stages 0 and 7 both drop realms, characters, the selection and the creator flag. The
            // next screen() then falls back to the login presentation.
            characters.clear(); realms.clear(); selected = -1; creating = false;
        }
        stage = next;
        int nextPresentation = screen();
        // screen() runs after stage is updated, so a stage move that keeps the same presentation
        // and the same lists only redraws.
        if (changed || nextPresentation != presentation) rebuild(); else invalidate();
    }

    private static List<String> names(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<>();
        // Reads at most 1024 entries. Any further elements in the array are left out of the list.
        for (int i = 0; i < Math.min(1024, array.length()); i++) result.add(array.getString(i));
        return result;
    }

    /** 0 acceso, 1 reinos, 2 personajes, 3 creación de personaje. */
    private int screen() {
        // Creation only takes over in stages 3 and 4. For example, stage 5 while creating gives 2,
        // and stage 3 without creating gives 1.
        if (creating && (stage == 3 || stage == 4)) return 3;
        return stage >= 4 && stage <= 6 ? 2
                : stage == 2 || stage == 3 ? 1 : 0;
    }
    private boolean busy() {
        // Busy covers asset loading and stages 1, 3, 5 and 6. Login controls, realm buttons and
        // submit() check it.
        return loading || stage == 1 || stage == 3
                || stage == 5 || stage == 6;
    }
    private GlueLayout.Box box(String name) {
        // Needs assets to be set, because the layout comes from the loaded assets. The box is
        // resolved in a space logicalWidth wide and 768 tall.
        return assets.layout.box(name, logicalWidth, 768);
    }

    /**
     * The view must be registered in placed as well as added. onMeasure and onLayout only size and
     * place views that have a box supplier.
     */
    private void add(View view, Supplier<GlueLayout.Box> position) {
        placed.put(view, position);
        addView(view);
    }

    /**
     * Places the view at a box named in the loaded layout rather than at fixed coordinates.
     */
    private void named(View view, String name) { add(view, () -> box(name)); }

    /**
     * Tears down and recreates every child view for the current presentation. State that must
     * survive is carried in fields: pendingName for the creator name and the local previousAccount
     * for the account text.
     */
    private void rebuild() {
        // Saves the creator name before the field is dropped, so the new field built by
        // buildCreator can restore it.
        if (nameEdit != null) pendingName = nameEdit.getText().toString();
        nameEdit = null;
        // The account text is carried over into the new field. The old password field is emptied
        // first and its text is not copied, so every rebuild leaves the password blank.
        String previousAccount = account == null ? "" : account.getText().toString();
        clearPassword();
        // removeAllViews and placed.clear go together, so later measure and layout passes only see
        // views that are still attached.
        account = null; password = null; removeAllViews(); placed.clear();
        presentation = screen();
        // With assets loaded, the login screen uses an invisible gear area over the gear that
        // drawLoginCard paints. Other screens except the creator get a labelled settings button
        // instead.
        if (presentation == 0 && assets != null)
            add(hotGear = new HotArea(actions::settings), () -> new GlueLayout.Box(logicalWidth - 96, 14, 80, 80));
        else if (presentation != 3)
            add(button("⚙  Configuración", actions::settings), () -> new GlueLayout.Box(logicalWidth - 230, 22, 210, 50));
        if (assets != null && presentation == 3) {
            buildCreator();
        } else if (assets == null) {
            // Before assets load, a permission button is shown if file access is missing, else a
            // settings button. While loading without a permission need, no button is added at all.
            Button buttonView = needsPermission ? button("Permitir acceso a los archivos", actions::permission)
                    : button(loading ? "Cargando…" : "Configurar carpeta Data", actions::settings);
            buttonView.setEnabled(needsPermission || !loading);
            if (needsPermission || !loading)
                add(buttonView, () -> new GlueLayout.Box(logicalWidth / 2 - 170, 470, 340, 58));
        } else if (presentation == 0) {
            // The account field gets the text it held before the rebuild.
            account = edit(false);
            account.setText(previousAccount);
            add(account, () -> new GlueLayout.Box(logicalWidth / 2 - 200, 320, 460, 58));
            password = edit(true);
            add(password, () -> new GlueLayout.Box(logicalWidth / 2 - 200, 402, 400, 58));
            // The field is new, so the visibility toggle state has to be applied to it again.
            if (passwordVisible)
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            account.setOnFocusChangeListener((view, focused) -> invalidate());
            password.setOnFocusChangeListener((view, focused) -> invalidate());
            // The keyboard's Go action submits the form, the same as the connect area.
            password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
            password.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_GO) { submit(); return true; }
                return false;
            });
            // The eye area toggles visibility and keeps the cursor at the same offset, clamped to
            // the text length. The typeface is reset after the input-type change, because a
            // password input type gives the field a monospace face. onMeasure sets the asset font
            // again later.
            add(hotEye = new HotArea(() -> {
                passwordVisible = !passwordVisible;
                if (password != null) {
                    int cursor = password.getSelectionEnd();
                    password.setInputType(InputType.TYPE_CLASS_TEXT
                            | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    password.setTypeface(Typeface.DEFAULT);
                    password.setSelection(Math.max(0, Math.min(cursor, password.length())));
                }
                invalidate();
            }), () -> new GlueLayout.Box(logicalWidth / 2 + 206, 404, 66, 56));
            // Disabled while busy. HotArea also checks isEnabled in its click handler, and
            // submit() checks busy() itself.
            hotConnect = new HotArea(this::submit);
            hotConnect.setEnabled(!busy());
            add(hotConnect, () -> new GlueLayout.Box(logicalWidth / 2 - 290, 488, 580, 80));
            account.setEnabled(!busy()); password.setEnabled(!busy());
            // The register dialog's result goes straight into a login with the new credentials.
            add(hotCreate = new HotArea(() -> RegisterDialog.show(getContext(),
                    (user, pass) -> actions.login(user, pass.toCharArray()))),
                    () -> new GlueLayout.Box(logicalWidth / 2 - 290, 588, 280, 60));
            add(hotExit = new HotArea(actions::exit),
                    () -> new GlueLayout.Box(logicalWidth / 2 + 10, 588, 280, 60));
        } else if (presentation == 1) {
            ScrollView scroll = new ScrollView(getContext());
            LinearLayout realmList = new LinearLayout(getContext()); realmList.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < realms.size(); index++) {
                final int selectedRealm = index;
                // Sets stage 3 and rebuilds before calling actions.realm. Stage 3 still shows the
                // realm list but counts as busy, so the realm buttons come back disabled at once.
                Button realmButton = button(realms.get(index), () -> {
                    realmName = realms.get(selectedRealm); stage = 3;
                    message = "Conectando al reino…"; rebuild(); actions.realm(selectedRealm);
                });
                realmButton.setEnabled(!busy());
                ((OriginalButton) realmButton).ornate = true;
                // Row height is 64 units scaled to pixels, with a floor of 48 pixels. For example,
                // at scale 0.5, 64 * 0.5 = 32, which becomes 48. The bottom margin scales without
                // a floor.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, Math.max(48, (int) (64 * scale)));
                layout.bottomMargin = (int) (10 * scale); realmList.addView(realmButton, layout);
            }
            scroll.addView(realmList);
            add(scroll, () -> new GlueLayout.Box(logicalWidth / 2 - 330, 316, 660, 250));
            OriginalButton cancelButton = (OriginalButton) button("Cancelar", actions::disconnect);
            cancelButton.ornate = true;
            add(cancelButton, () -> new GlueLayout.Box(logicalWidth / 2 - 150, 630, 300, 62));
        } else {
            for (int index = 0; index < characters.size(); index++) {
                final int selectedRow = index;
                // Tapping the row that is already chosen does nothing. Any other row rebuilds with
                // the new highlight, then reports the choice.
                OriginalButton row = new OriginalButton(characters.get(index), () -> {
                    if (selected == selectedRow) return;
                    selected = selectedRow; rebuild(); actions.selection(selectedRow);
                }, true, index == selected);
                // Rows only respond in stage 4. In stages 5 and 6 they stay visible but disabled.
                row.setEnabled(stage == 4);
                final int rowIndex = index;
                add(row, () -> charRow(rowIndex));
            }
            // The handler checks the stage and index again, because the list can change between
            // drawing and the tap. Stage 5 is set locally, so the screen becomes busy before the
            // host answers.
            Button enter = button("Entrar al mundo", () -> {
                if (selected >= 0 && selected < characters.size() && stage == 4) {
                    stage = 5; message = "Entrando con el personaje…";
                    rebuild(); actions.enter(selected);
                }
            });
            enter.setEnabled(stage == 4 && selected >= 0);
            add(enter, () -> new GlueLayout.Box(logicalWidth / 2 - 170, 684, 340, 62));
            add(button("Volver", actions::disconnect), () -> new GlueLayout.Box(24, 700, 150, 46));
            add(button("Cambiar", () -> actions.disconnect()),
                    () -> new GlueLayout.Box(logicalWidth - 130, 80, 106, 34));
            Button create = button("Crear personaje", actions::openCreator);
            // Creation is offered only below 10 characters, the same limit shown in the "/10"
            // counter in drawCharPanel.
            create.setEnabled(stage == 4 && characters.size() < 10);
            add(create, () -> new GlueLayout.Box(logicalWidth - 364, 694, 214, 48));
            Button delete = button("Borrar", () -> {
                if (stage == 4 && selected >= 0 && selected < characters.size())
                    actions.delete(selected);
            });
            delete.setEnabled(stage == 4 && selected >= 0);
            add(delete, () -> new GlueLayout.Box(logicalWidth - 142, 694, 118, 48));
        }
        // requestLayout is needed because the new children have no size or position until
        // onMeasure and onLayout run over placed.
        requestLayout(); invalidate();
    }

    /**
     * Matching ignores case. "NONE" returns an empty label, which makes buildCreator skip the
     * facial row. Any kind not listed gets the generic facial label.
     */
    private static String featureLabel(String kind) {
        switch (kind.toUpperCase(Locale.ROOT)) {
            case "PIERCINGS": return "Piercings";
            case "EARRINGS": return "Pendientes";
            case "HAIR": return "Pelo";
            case "NONE": return "";
            case "BEARD": return "Barba";
            case "HORNS": return "Cuernos";
            case "TUSKS": return "Colmillos";
            case "FEATURES": return "Rasgos";
            case "MARKINGS": return "Marcas";
            default: return "Rasgos faciales";
        }
    }

    /**
     * Controles de la creación de personaje: razas por facción, clases, sexo,
     * opciones de aspecto con flechas a ambos lados y el nombre.
     */
    private void buildCreator() {
        // A state without "races" leaves loaded false. Only the name, random-name, create and back
        // controls are then built, with name and create disabled.
        JSONObject state = creatorState;
        boolean loaded = state != null && state.has("races");
        float width = logicalWidth;
        if (loaded) {
            try {
                JSONArray look = state.getJSONArray("look");
                int race = look.getInt(0), cls = look.getInt(1), sex = look.getInt(2);
                JSONArray races = state.getJSONArray("races");
                // Keeps one row counter per column. The faction is clamped to 0 or 1, with 0 on
                // the left and 1 on the right. For example, factions 0, 1, 0 give rows 0, 0, 1, at
                // y = 70, 70 and 128.
                int[] factionRows = {0, 0};
                for (int i = 0; i < races.length(); i++) {
                    JSONObject data = races.getJSONObject(i);
                    int id = data.getInt("id");
                    int column = Math.max(0, Math.min(1, data.getInt("faction")));
                    int row = factionRows[column]++;
                    String key = data.getString("file").toUpperCase(Locale.ROOT);
                    String raceLabel = data.getString("name");
                    // The icon key follows the current sex. If a race file has no entry in
                    // RACE_ICONS, texPos is null and IconButton shows only the label, centred.
                    float[] texPos = RACE_ICONS.get(key + (sex == 1 ? "_FEMALE" : "_MALE"));
                    boolean selectedRace = id == race;
                    // The id is captured per race, so each button sends its own race id, not the
                    // loop index.
                    Runnable select = () -> actions.creator(1, id, 0);
                    IconButton icon = new IconButton(raceLabel, RACES_TEXTURE, texPos, selectedRace, select);
                    icon.setEnabled(data.getBoolean("enabled"));
                    float x = column == 0 ? 16 : width - 216;
                    add(icon, () -> new GlueLayout.Box(x, 70 + row * 58, 200, 52));
                }
                JSONArray classes = state.getJSONArray("classes");
                int count = classes.length();
                for (int i = 0; i < count; i++) {
                    JSONObject data = classes.getJSONObject(i);
                    int id = data.getInt("id");
                    String classLabel = data.getString("name");
                    float[] texPos = CLASS_ICONS.get(data.getString("file").toUpperCase(Locale.ROOT));
                    boolean selectedClass = id == cls;
                    Runnable select = () -> actions.creator(2, id, 0);
                    IconButton icon = new IconButton(classLabel, CLASSES_TEXTURE, texPos, selectedClass, select);
                    icon.setEnabled(data.getBoolean("enabled"));
                    icon.compact = true;
                    int slot = i;
                    // Centres the class row at 78 units per slot. For example, with 10 classes and
                    // a width of 1024, the first icon sits at x = 512 - 390 = 122 and the last
                    // ends at 122 + 9 * 78 + 74 = 898.
                    add(icon, () -> new GlueLayout.Box(width / 2 - count * 39 + slot * 78, 590, 74, 74));
                }
                String[] genders = {"Masculino", "Femenino"};
                // Index 0 is male and index 1 is female, the same index compared with look[2] and
                // sent as action 3.
                for (int i = 0; i < genders.length; i++) {
                    String genderLabel = genders[i];
                    boolean selectedGender = sex == i;
                    int gender = i;
                    Runnable select = () -> actions.creator(3, gender, 0);
                    IconButton genderButton = new IconButton(genderLabel, null, null, selectedGender, select);
                    int index = i;
                    add(genderButton, () -> new GlueLayout.Box(16 + index * 102, 370, 98, 40));
                }
                // "counts" must have at least five entries. A shorter array throws on getInt and
                // lands in the catch below.
                JSONArray counts = state.getJSONArray("counts");
                String facialLabel = featureLabel(state.optString("facial", ""));
                int row = 0;
                for (int i = 0; i < 5; i++) {
                    String label = i == 4 ? facialLabel : CUSTOM_LABELS[i];
                    // A feature appears only when it has a label and more than one choice. Rows
                    // are packed with their own counter, so skipped features leave no gap. For
                    // example, counts {3, 1, 5, 2, 0} give skin at y = 420, hair at 454 and hair
                    // colour at 488.
                    if (label.isEmpty() || counts.getInt(i) <= 1) continue;
                    int feature = i, y = row++;
                    // The feature index and row are captured per iteration, so each arrow pair
                    // steps its own feature by -1 or +1.
                    add(arrow("<", () -> actions.creator(4, feature, -1)), () -> new GlueLayout.Box(16, 420 + y * 34, 34, 30));
                    add(arrow(">", () -> actions.creator(4, feature, 1)), () -> new GlueLayout.Box(182, 420 + y * 34, 34, 30));
                    TextView caption = new TextView(getContext());
                    caption.setText(label); caption.setTextColor(GOLD); caption.setGravity(Gravity.CENTER);
                    caption.setTypeface(assets.font); caption.setShadowLayer(2, 1, 1, 0xFF000000);
                    add(caption, () -> new GlueLayout.Box(52, 420 + y * 34, 128, 30));
                }
                add(button("Aleatorio", () -> actions.creator(5, 0, 0)), () -> new GlueLayout.Box(16, 600, 200, 44));
            } catch (JSONException error) {
                // Views added before the failing field stay on screen. The message is drawn by
                // onDraw after this rebuild.
                message = "Estado no válido de la creación de personaje.";
            }
        }

        // The name field is built whether or not the state loaded. The length limit is 24
        // characters, replacing the 255-character filter set by edit().
        nameEdit = edit(false); nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        nameEdit.setHint("Nombre"); nameEdit.setHintTextColor(0xFF888888); nameEdit.setGravity(Gravity.CENTER);
        // Restores the name saved by rebuild or by creatorState, so the text survives every
        // creator update.
        if (pendingName != null) nameEdit.setText(pendingName);
        // Editable only with a loaded state in stage 4, the same condition that enables the create
        // button.
        nameEdit.setEnabled(loaded && stage == 4);
        add(nameEdit, () -> new GlueLayout.Box(width / 2 - 130, 684, 260, 40));
        add(button("Nombre aleatorio", () -> actions.creator(6, 0, 0)), () -> new GlueLayout.Box(width / 2 + 140, 682, 170, 44));
        Button create = button("Crear personaje", () -> {
            // Reads the field in use at tap time. Trimming means a name of only spaces is refused
            // with a status message and no callback.
            if (nameEdit == null) return;
            String name = nameEdit.getText().toString().trim();
            if (name.isEmpty()) { status("Escribe un nombre."); return; }
            hideKeyboard(); actions.create(name);
        });
        create.setEnabled(loaded && stage == 4);
        add(create, () -> new GlueLayout.Box(width - 236, 700, 220, 52));
        add(button("Volver", actions::closeCreator), () -> new GlueLayout.Box(16, 700, 200, 52));
    }

    private Button arrow(String text, Runnable action) { return button(text, action); }
    /**
     * Dragging only rotates on the character list and creator screens. Taps on child views are
     * handled by those children first. The delta is converted to logical units, so rotate gets the
     * same value at any screen size: at scale 1.5, a 30-pixel move sends 20. ACTION_DOWN returns
     * true so that later moves are delivered.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (presentation != 2 && presentation != 3) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: dragX = event.getX(); return true;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive without a recorded press are ignored, because dragX is NaN
                // then.
                if (!Float.isNaN(dragX)) {
                    actions.rotate((event.getX() - dragX) / Math.max(.1f, scale));
                    dragX = event.getX();
                }
                return true;
            // Release, cancel and any other action end the drag. The next move will not rotate
            // until a new press.
            default: dragX = Float.NaN; return true;
        }
    }

    /**
     * Does nothing while busy or when the login fields are absent. The password is copied with
     * getChars into a fresh array sized to its length, and the field is emptied before the
     * callback.
     */
    private void submit() {
        if (busy() || password == null || account == null) return;
        int length = password.length();
        String accountName = account.getText().toString().trim();
        // An empty password, or an account that is only spaces, gives a status message and no
        // login attempt.
        if (accountName.isEmpty() || length == 0) {
            status("Escribe tu cuenta y contraseña."); return;
        }
        char[] chars = new char[length];
        password.getText().getChars(0, length, chars, 0);
        password.setText("");
        hideKeyboard();
        actions.login(accountName, chars);
    }

    /**
     * Closing the keyboard and clearing focus also ends the focused glow that drawLoginCard draws
     * around the fields.
     */
    void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    /**
     * Builds a bare single-line field whose frame is drawn by this view. The 22-unit text size and
     * the padding set here are replaced on every onMeasure. Saved state and autofill are off, so
     * the platform does not refill the fields on its own.
     */
    private EditText edit(boolean secret) {
        EditText value = new EditText(getContext()); value.setSingleLine(true);
        value.setTextColor(Color.WHITE); value.setBackgroundColor(Color.TRANSPARENT);
        value.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 22 * scale);
        value.setPadding((int) (16 * scale), 0, (int) (16 * scale), 0);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setHintTextColor(0xFFC8CCD6);
        value.setHint(secret ? "Contraseña" : "Usuario de Velmora");
        value.setInputType(InputType.TYPE_CLASS_TEXT
                | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        value.setSaveEnabled(false);
        value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        value.setSelectAllOnFocus(true);
        value.setContentDescription(secret ? "Contraseña de la cuenta" : "Nombre de la cuenta");
        return value;
    }
    /**
     * Every plain button is an OriginalButton that is neither a row nor chosen, so it draws the
     * framed button face.
     */
    private Button button(String label, Runnable action) {
        return new OriginalButton(label, action, false, false);
    }

    /**
     * Derives the scale from the height alone. For example, at 1920 x 1080, scale = 1080 / 768 =
     * 1.40625 and logicalWidth is about 1365.3. Each child is measured exactly at its box size in
     * pixels, with negative sizes floored at 0.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        scale = Math.max(.1f, height / 768f); logicalWidth = width / scale;
        setMeasuredDimension(width, height);
        for (Map.Entry<View, Supplier<GlueLayout.Box>> child : placed.entrySet()) {
            GlueLayout.Box box = child.getValue().get();
            child.getKey().measure(MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(box.w * scale)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(box.h * scale)), MeasureSpec.EXACTLY));
            // Text fields are restyled on each pass, because the scale can change after a field is
            // built. This reads assets.font, and fields are only built once assets exist.
            if (child.getKey() instanceof EditText) {
                EditText text = (EditText) child.getKey();
                text.setTypeface(assets.font);
                text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 16 * scale);
                text.setPadding((int) (12 * scale), 0, (int) (8 * scale), 0);
            }
        }
    }

    /**
     * Places each child at its box origin scaled to pixels and gives it the size measured in
     * onMeasure. The box supplier runs again here, with the values onMeasure stored.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Map.Entry<View, Supplier<GlueLayout.Box>> child : placed.entrySet()) {
            GlueLayout.Box box = child.getValue().get();
            int x = Math.round(box.x * scale), y = Math.round(box.y * scale);
            child.getKey().layout(x, y, x + child.getKey().getMeasuredWidth(), y + child.getKey().getMeasuredHeight());
        }
    }

    /**
     * Draws a horizontal slice from u0 to u1 of a loaded texture at full height into box. It
     * returns false when there are no assets or the texture is missing, and then draws nothing.
     */
    private boolean image(Canvas canvas, String texture, RectF box, float u0, float u1) {
        Bitmap bitmap = assets == null ? null : assets.texture(texture); if (bitmap == null) return false;
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, new Rect(Math.round(bitmap.getWidth() * u0), 0,
                Math.round(bitmap.getWidth() * u1), bitmap.getHeight()), box, paint); return true;
    }
    private RectF rect(GlueLayout.Box box) { return new RectF(box.x, box.y, box.x + box.w, box.y + box.h); }

    private Bitmap mythorLogo;

    /**
     * The logo is decoded once, without density scaling, and drawn at the given height with its
     * width from the image's aspect ratio. It is clamped to at least 6 units from the top and from
     * both sides. If decoding fails, the field stays null and decoding is tried again on the next
     * draw.
     */
    private void drawMythorLogo(Canvas canvas, float cx, float cy, float height) {
        if (mythorLogo == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            mythorLogo = BitmapFactory.decodeResource(getResources(), R.drawable.mythor_logo, options);
            if (mythorLogo == null) return;
        }
        float width = height * mythorLogo.getWidth() / mythorLogo.getHeight();
        float top = Math.max(6, cy - height / 2), left = Math.max(6,
                Math.min(logicalWidth - width - 6, cx - width / 2));
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(255); paint.setFilterBitmap(true);
        canvas.drawBitmap(mythorLogo, null, new RectF(left, top, left + width, top + height), paint);
    }

    /**
     * Rows are 48 units tall, 52 apart, and start at y = 160. This matches the list panel in
     * drawCharPanel, which runs from 126 down to 170 + rows * 52.
     */
    private GlueLayout.Box charRow(int row) {
        return new GlueLayout.Box(logicalWidth - 356, 160 + row * 52, 332, 48);
    }

    /** Panel del reino y marco de la lista de personajes. */
    private void drawCharPanel(Canvas canvas) {
        float width = logicalWidth;
        // The realm panel sits above the character list in the same right-hand column, 348 units
        // wide.
        RectF realmPanel = new RectF(width - 364, 76, width - 16, 118);
        paint.setColor(0xD8070A12);
        canvas.drawRoundRect(realmPanel, 21, 21, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(0x99C8963E);
        canvas.drawRoundRect(realmPanel, 21, 21, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font); paint.setTextSize(13);
        paint.setTextAlign(Paint.Align.LEFT); paint.setColor(0xFF9AA3B2);
        canvas.drawText("REINO", realmPanel.left + 18, realmPanel.top + 26, paint);
        paint.setTextSize(17); paint.setColor(GOLD);
        // The realm name is cut to 150 units at the 17-unit size set just above, because fit
        // measures with the paint's current text size.
        canvas.drawText(fit(realmName, 150), realmPanel.left + 74, realmPanel.top + 27, paint);

        // An empty list still gets a one-row frame. For example, with 3 characters the panel
        // bottom is 170 + 156 = 326 and the last row spans 264 to 312.
        int rows = Math.max(1, characters.size());
        RectF listPanel = new RectF(width - 364, 126, width - 16, 170 + rows * 52);
        paint.setColor(0xC8070A12);
        canvas.drawRoundRect(listPanel, 14, 14, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        paint.setShader(new LinearGradient(0, listPanel.top, 0, listPanel.bottom,
                0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(listPanel, 14, 14, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, characters.isEmpty() ? "PERSONAJES" : "PERSONAJES  "
                + characters.size() + "/10", width - 190, 150, 15, 0xFFF1C66A);
    }

    /** Panel de acceso con logotipo, usuario, contraseña y accesos. */
    private void drawLoginCard(Canvas canvas) {
        // Draws the login card in stacked layers: background art, logo, card body and frames,
        // crests and gems, title, field frames, the pulsing connect button, the two secondary
        // buttons and the gear. The child views placed by rebuild sit on top of these shapes.
        float width = logicalWidth, cx = width / 2;
        drawLivingArt(canvas, res(R.drawable.mythor_login_ref), .25f);
        drawImage(canvas, res(R.drawable.ui_logo), cx, 128, 400);

        RectF card = new RectF(cx - 330, 238, cx + 330, 672);
        Path shape = chamfer(card, 26);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        // The card shape is drawn once shifted down 8 units in translucent black, as a shadow,
        // before the body.
        canvas.save(); canvas.translate(0, 8); canvas.drawPath(shape, paint); canvas.restore();
        paint.setShader(new LinearGradient(0, card.top, 0, card.bottom,
                0xF2101626, 0xF505070D, Shader.TileMode.CLAMP));
        canvas.drawPath(shape, paint);
        paint.setShader(new LinearGradient(0, card.top, 0, card.bottom,
                0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
        canvas.drawPath(shape, paint);
        paint.setShader(null); paint.setStrokeWidth(1.2f); paint.setColor(0x885AA0FF);
        canvas.drawPath(chamfer(new RectF(card.left + 9, card.top + 9,
                card.right - 9, card.bottom - 9), 20), paint);
        paint.setStyle(Paint.Style.FILL);

        // side takes only the values -1 and 1, so one crest is drawn 342 units left of centre and
        // one 342 units right.
        for (int side = -1; side <= 1; side += 2) {
            float x = cx + side * 342;
            Path crest = new Path();
            crest.moveTo(x - 12, 330); crest.lineTo(x + 12, 330); crest.lineTo(x + 12, 452);
            crest.lineTo(x, 440); crest.lineTo(x - 12, 452); crest.close();
            paint.setShader(new LinearGradient(0, 330, 0, 452, 0xFF2D64C8, 0xFF10285C,
                    Shader.TileMode.CLAMP));
            canvas.drawPath(crest, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
            paint.setColor(0xFFE2B25A); canvas.drawPath(crest, paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF1C66A); canvas.drawCircle(x, 372, 4, paint);
        }
        gem(canvas, cx, card.top, 13); gem(canvas, cx, card.bottom, 15);

        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(30);
        paint.setShadowLayer(4, 0, 2, 0xFF000000);
        paint.setShader(new LinearGradient(0, 270, 0, 300, 0xFFFFFFFF, 0xFFF1C66A, Shader.TileMode.CLAMP));
        canvas.drawText("INICIAR SESIÓN", cx, 298, paint);
        paint.setShader(null); paint.clearShadowLayer();
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
        ornamentLine(canvas, cx - 250, cx - 140, 288); ornamentLine(canvas, cx + 250, cx + 140, 288);

        RectF accountBox = new RectF(cx - 280, 318, cx + 280, 380);
        // The highlight follows the real focus of the EditTexts. Their focus listeners call
        // invalidate, so the frame updates when focus moves.
        loginField(canvas, accountBox, account != null && account.hasFocus());
        RectF passwordBox = new RectF(cx - 280, 400, cx + 280, 462);
        loginField(canvas, passwordBox, password != null && password.hasFocus());
        iconUser(canvas, cx - 240, 349, false); iconLock(canvas, cx - 240, 433);
        iconEye(canvas, cx + 238, 431, passwordVisible);

        boolean busy = busy();
        // Pressed looks come from the invisible HotArea views. HotArea.drawableStateChanged
        // invalidates this view, so pressing repaints the card.
        boolean primaryDown = hotConnect != null && hotConnect.isPressed();
        RectF primary = new RectF(cx - 285, 490, cx + 285, 566);
        Path primaryShape = chamfer(primary, 30);

        // pulse moves between 0 and 1 on a sine wave about 2.64 seconds long (2π × 420 ms).
        // drawLivingArt requests the next frame, so it keeps animating.
        float pulse = (float) (0.5 + 0.5 * Math.sin((System.currentTimeMillis() - startedAt) / 420.0));
        if (!busy) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10 + pulse * 6);
            paint.setColor(Color.argb((int) (50 + pulse * 60), 255, 150, 40));
            canvas.drawPath(primaryShape, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // Busy wins over pressed, which wins over the idle colours. This matches the disabled hot
        // area while busy.
        int topColor = busy ? 0xFF6A5A48 : primaryDown ? 0xFFFFD27A : 0xFFFFC25A;
        int midColor = busy ? 0xFF4A3E30 : primaryDown ? 0xFFF08A20 : 0xFFE2781A;
        int bottomColor = busy ? 0xFF2C241A : primaryDown ? 0xFFA04808 : 0xFF8A3A06;
        paint.setShader(new LinearGradient(0, primary.top, 0, primary.bottom,
                new int[]{topColor, midColor, bottomColor}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawPath(primaryShape, paint);
        paint.setShader(new LinearGradient(0, primary.top, 0, primary.centerY(),
                0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawPath(chamfer(new RectF(primary.left + 6, primary.top + 4, primary.right - 6,
                primary.centerY()), 24), paint);
        paint.setShader(new LinearGradient(0, primary.top, 0, primary.bottom,
                0xFFFFF0C0, 0xFFA8701E, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawPath(primaryShape, paint);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD)); paint.setTextSize(34);
        paint.setColor(0xFFFFF8E8);
        paint.setShadowLayer(4, 0, 2, 0xCC5A2400); String label = busy ? "CONECTANDO…" : "CONECTAR";
        // The label is shifted 22 units right of centre, and the door icon is placed just left of
        // the label's measured width.
        float labelWidth = paint.measureText(label); float labelX = cx + 22;
        canvas.drawText(label, labelX, primary.centerY() + 12, paint); paint.clearShadowLayer();
        iconDoor(canvas, labelX - labelWidth / 2 - 34, primary.centerY(), true);

        String[] labels = {"Crear cuenta", "Salir"}; HotArea[] areas = {hotCreate, hotExit};
        for (int i = 0; i < 2; i++) {
            // These boxes follow the hot areas placed by rebuild at y = 588, which are 280 wide on
            // each side of centre.
            RectF box = new RectF(i == 0 ? cx - 290 : cx + 10, 590, i == 0 ? cx - 10 : cx + 290, 648);
            boolean down = areas[i] != null && areas[i].isPressed();
            Path path = chamfer(box, 14);
            paint.setShader(new LinearGradient(0, box.top, 0, box.bottom, down ? 0xFF1E3A6C : 0xF0101C33,
                    down ? 0xFF0E1E3C : 0xF0070C18, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setColor(0xFF3A74C8); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL)); paint.setTextSize(22);
            paint.setColor(0xFFF4F0E6);
            float textWidth = paint.measureText(labels[i]);
            canvas.drawText(labels[i], box.centerX() + 18, box.centerY() + 8, paint);
            if (i == 0) iconUser(canvas, box.centerX() + 18 - textWidth / 2 - 30, box.centerY() - 2, true);
            else iconDoor(canvas, box.centerX() + 18 - textWidth / 2 - 28, box.centerY(), false);
        }
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);

        // A hexagon of radius 36 around (width - 56, 54). The gear hot area, 80 by 80 at width -
        // 96 and y = 14, has the same centre.
        float gearX = width - 56, gearY = 54, radius = 36;
        Path gear = new Path();
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * i / 3 + Math.PI / 6;
            float x = (float) (gearX + Math.cos(angle) * radius);
            float y = (float) (gearY + Math.sin(angle) * radius);
            if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
        }
        gear.close();
        boolean gearDown = hotGear != null && hotGear.isPressed();
        paint.setShader(new LinearGradient(0, gearY - radius, 0, gearY + radius,
                gearDown ? 0xFF2A3450 : 0xF0141A2A, 0xF0060810, Shader.TileMode.CLAMP));
        canvas.drawPath(gear, paint);
        paint.setShader(new LinearGradient(0, gearY - radius, 0, gearY + radius,
                0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawPath(gear, paint);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(40); paint.setColor(0xFFF1C66A);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("⚙", gearX, gearY + 14, paint);
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
    }

    /** Fondo animado: imagen con paralaje, destello y partículas. */
    private void drawArtBackground(Canvas canvas) {
        // Each image is decoded once without density scaling and then reused. The login image is
        // preferred when both exist.
        if (startArt == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            startArt = BitmapFactory.decodeResource(getResources(), R.drawable.mythor_bg, options);
        }
        if (loginArt == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            loginArt = BitmapFactory.decodeResource(getResources(), R.drawable.mythor_login, options);
        }
        float width = logicalWidth, height = 768;
        double time = (System.currentTimeMillis() - startedAt) / 1000.0;
        Bitmap art = loginArt != null ? loginArt : startArt;
        if (art != null) {
            // The zoom swings between 1.01 and 1.07 over about 69 seconds, on top of a cover fit.
            float parallax = (float) Math.sin(time / 11.0) * .03f + 1.04f;
            float baseScale = Math.max(width / art.getWidth(), height / art.getHeight());
            float drawWidth = art.getWidth() * baseScale * parallax;
            float drawHeight = art.getHeight() * baseScale * parallax;
            float travel = Math.max(0, drawWidth - width);
            // Pans across the overflow width. travel is 0 when the image is no wider than the
            // screen, which keeps it centred.
            float offset = -travel / 2 + (float) Math.sin(time / 22.0) * travel / 2;
            paint.setFilterBitmap(true);
            paint.setAlpha(255);
            canvas.drawBitmap(art, null, new RectF((width - drawWidth) / 2 + offset,
                    (height - drawHeight) / 2, (width + drawWidth) / 2 + offset,
                    (height + drawHeight) / 2), paint);
            // A light band crosses from -0.4 to 1.4 of the width every 9 seconds.
            float sweep = -width * .4f + (float) ((time % 9) / 9) * width * 1.8f;
            paint.setShader(new LinearGradient(sweep - 160, 0, sweep + 160, height * .35f,
                    new int[]{0x00FFD9A0, 0x33FFD9A0, 0x00FFD9A0}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
        }
        paint.setShader(new RadialGradient(width / 2, height * .4f, Math.max(width, height) * .65f,
                new int[]{0x55060810, 0xDD05070C}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);

        // Embers follow fixed pseudo-random numbers per index, so each one repeats the same path
        // over time. The same maths is explained in drawLivingArt.
        for (int i = 0; i < 46; i++) {
            double seed = i * 12.9898;
            double speed = 18 + Math.abs(Math.sin(seed)) * 34;
            double raw = speed * time / height + Math.abs(Math.sin(seed * 3.1));
            double life = raw % 1;
            float x = (float) (Math.abs(Math.sin(seed * 7.7)) * width
                    + Math.sin(time * .8 + i) * 14);
            float y = (float) (height * (1.05 - life * 1.15));
            float size = 1.2f + (float) Math.abs(Math.sin(seed * 5.3)) * 2.4f;
            int alpha = Math.max(0, (int) (Math.sin(life * Math.PI) * 220));
            paint.setColor((alpha << 24) | 0xFFA040);
            canvas.drawCircle(x, y, size, paint);
            paint.setColor(((alpha / 4) << 24) | 0xFF7020);
            canvas.drawCircle(x, y, size * 3.2f, paint);
        }
        // Requests another frame, so the animation runs for as long as this is drawn.
        postInvalidateOnAnimation();
    }

    /** Carga de recursos PNG sin escalado de densidad, con caché. */
    private Bitmap res(int id) {
        Bitmap cached = bitmaps.get(id);
        if (cached == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            cached = BitmapFactory.decodeResource(getResources(), id, options);
            if (cached != null) bitmaps.put(id, cached);
        }
        return cached;
    }

    /**
     * The height follows from the given width and the image aspect ratio, centred on (cx, cy). A
     * null image draws nothing.
     */
    private void drawImage(Canvas canvas, Bitmap image, float cx, float cy, float width) {
        if (image == null) return;
        float height = width * image.getHeight() / image.getWidth();
        paint.setFilterBitmap(true);
        paint.setAlpha(255);
        canvas.drawBitmap(image, null, new RectF(cx - width / 2, cy - height / 2,
                cx + width / 2, cy + height / 2), paint);
    }

    /**
     * Draws cover-fit art with a slow zoom and pan, then a vignette, a light sweep and 52 rising
     * embers. artAlpha only sets how dark the vignette is: at 0.25 the centre alpha is 30 and the
     * edge is 90 + 35 = 125.
     */
    private void drawLivingArt(Canvas canvas, Bitmap art, float artAlpha) {
        float width = logicalWidth, height = 768;
        double time = (System.currentTimeMillis() - startedAt) / 1000.0;
        if (art != null) {
            float parallax = (float) Math.sin(time / 10.0) * .025f + 1.03f;
            // Cover fit: the larger ratio makes the image fill both dimensions. For example, a
            // 2048 x 1024 image on 1024 x 768 gives max(0.5, 0.75) = 0.75, so 1536 x 768 before
            // the zoom.
            float baseScale = Math.max(width / art.getWidth(), height / art.getHeight());
            float drawWidth = art.getWidth() * baseScale * parallax;
            float drawHeight = art.getHeight() * baseScale * parallax;
            float travel = Math.max(0, drawWidth - width);
            // The pan is centred on the image and moves up to half the overflow each way, over
            // about 107 seconds.
            float offset = (float) Math.sin(time / 17.0) * travel / 2;
            paint.setFilterBitmap(true);
            paint.setAlpha(255);
            canvas.drawBitmap(art, null, new RectF((width - drawWidth) / 2 + offset,
                    (height - drawHeight) / 2, (width + drawWidth) / 2 + offset,
                    (height + drawHeight) / 2), paint);
        }
        paint.setShader(new RadialGradient(width / 2, height * .45f, Math.max(width, height) * .7f,
                new int[]{Color.argb((int) (120 * artAlpha), 4, 6, 12),
                        Color.argb((int) (90 + 140 * artAlpha), 3, 4, 9)},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        float sweep = -width * .4f + (float) ((time % 9) / 9) * width * 1.8f;
        paint.setShader(new LinearGradient(sweep - 170, 0, sweep + 170, height * .4f,
                new int[]{0x00FFD9A0, 0x2CFFD9A0, 0x00FFD9A0}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        for (int i = 0; i < 52; i++) {
            double seed = i * 12.9898, speed = 18 + Math.abs(Math.sin(seed)) * 34;
            // Speeds range from 18 to 52 units a second. The fixed per-index phase spreads the
            // embers, and the fractional part cycles life from 0 to 1.
            double life = (speed * time / height + Math.abs(Math.sin(seed * 3.1))) % 1;
            float x = (float) (Math.abs(Math.sin(seed * 7.7)) * width
                    + Math.sin(time * .8 + i) * 14);
            // Rises from 1.05 of the height to -0.1 over one life. For example, at life 0.5, y =
            // 768 * (1.05 - 0.575) = 364.8.
            float y = (float) (height * (1.05 - life * 1.15));
            float size = 1.2f + (float) Math.abs(Math.sin(seed * 5.3)) * 2.4f;
            // Fades in and out, with a peak alpha of 220 at mid-life. The glow circle uses a
            // quarter of that alpha and 3.2 times the radius.
            int alpha = Math.max(0, (int) (Math.sin(life * Math.PI) * 220));
            paint.setColor((alpha << 24) | 0xFFA040);
            canvas.drawCircle(x, y, size, paint);
            paint.setColor(((alpha / 4) << 24) | 0xFF7020);
            canvas.drawCircle(x, y, size * 3.2f, paint);
        }
        postInvalidateOnAnimation();
    }

    /**
     * A hexagon with pointed left and right ends at the vertical centre and straight edges cut
     * back by c. For example, a box 0 to 100 by 0 to 40 with c = 10 gives points at (10,0),
     * (90,0), (100,20), (90,40), (10,40) and (0,20).
     */
    private static Path chamfer(RectF r, float c) {
        Path path = new Path();
        path.moveTo(r.left + c, r.top); path.lineTo(r.right - c, r.top);
        path.lineTo(r.right, r.centerY()); path.lineTo(r.right - c, r.bottom);
        path.lineTo(r.left + c, r.bottom); path.lineTo(r.left, r.centerY());
        path.close(); return path;
    }

    /**
     * A diamond 1.4r wide and 2r tall with a gold edge. The translucent glow circle of radius 1.6r
     * is drawn after it, so it tints over the gem.
     */
    private void gem(Canvas canvas, float cx, float cy, float r) {
        Path gem = new Path();
        gem.moveTo(cx, cy - r); gem.lineTo(cx + r * .7f, cy);
        gem.lineTo(cx, cy + r); gem.lineTo(cx - r * .7f, cy); gem.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx, cy - r, cx, cy + r,
                0xFFC8ECFF, 0xFF1F6FD6, Shader.TileMode.CLAMP));
        canvas.drawPath(gem, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
        paint.setColor(0xFFE2B25A); canvas.drawPath(gem, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x553CA0FF);
        canvas.drawCircle(cx, cy, r * 1.6f, paint);
    }

    /**
     * The line fades from clear at x1 to opaque at x2 and ends with a diamond at x2. It works in
     * either direction, so callers pass an outer x1 and an inner x2.
     */
    private void ornamentLine(Canvas canvas, float x1, float x2, float y) {
        paint.setShader(new LinearGradient(x1, y, x2, y, 0x00E2B25A, 0xFFE2B25A, Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(x1, x2), y - 1, Math.max(x1, x2), y + 1, paint);
        paint.setShader(null);
        Path diamond = new Path();
        diamond.moveTo(x2, y - 5); diamond.lineTo(x2 + (x2 > x1 ? 7 : -7), y);
        diamond.lineTo(x2, y + 5); diamond.lineTo(x2 - (x2 > x1 ? 7 : -7), y); diamond.close();
        paint.setColor(0xFFF1C66A); canvas.drawPath(diamond, paint);
    }

    /**
     * The footer band covers y = 722 to 768 with a gold rule along its top and a gem at its
     * centre.
     */
    private void bottomBar(Canvas canvas) {
        float width = logicalWidth;
        paint.setShader(new LinearGradient(0, 722, 0, 768, 0xF0080B14, 0xFF04060B, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 722, width, 768, paint); paint.setShader(null);
        paint.setShader(new LinearGradient(0, 0, width, 0, new int[]{0x00E2B25A, 0xFFE2B25A, 0x00E2B25A}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 722, width, 724, paint); paint.setShader(null);
        gem(canvas, width / 2, 722, 10);
    }

    /**
     * Active fields get a blue fill tint and a thicker, lighter outline.
     */
    private void loginField(Canvas canvas, RectF box, boolean active) {
        Path shape = chamfer(box, 14);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, box.top, 0, box.bottom, 0xF0101C33, 0xF0070C18,
                Shader.TileMode.CLAMP));
        canvas.drawPath(shape, paint); paint.setShader(null);
        if (active) { paint.setColor(0x333C9CFF); canvas.drawPath(shape, paint); }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(active ? 2.6f : 1.8f);
        paint.setColor(active ? 0xFF8FD0FF : 0xFF3A74C8);
        canvas.drawPath(shape, paint); paint.setStyle(Paint.Style.FILL);
    }

    private void iconUser(Canvas canvas, float cx, float cy, boolean plus) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f);
        paint.setColor(0xFFF1C66A); canvas.drawCircle(cx, cy - 7, 7, paint);
        canvas.drawArc(new RectF(cx - 13, cy + 2, cx + 13, cy + 26), 180, 180, false, paint);
        if (plus) {
            canvas.drawLine(cx + 14, cy + 4, cx + 24, cy + 4, paint);
            canvas.drawLine(cx + 19, cy - 1, cx + 19, cy + 9, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void iconLock(Canvas canvas, float cx, float cy) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f);
        paint.setColor(0xFFF1C66A); canvas.drawArc(new RectF(cx - 8, cy - 16, cx + 8, cy + 2), 180, 180, false, paint);
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(new RectF(cx - 12, cy - 6, cx + 12, cy + 13), 3, 3, paint);
        paint.setColor(0xFF2A1A06); canvas.drawCircle(cx, cy + 3, 2.5f, paint);
    }

    private void iconEye(Canvas canvas, float cx, float cy, boolean shown) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f); paint.setColor(0xFFE8E0C8);
        Path eye = new Path(); eye.moveTo(cx - 16, cy); eye.quadTo(cx, cy - 13, cx + 16, cy); eye.quadTo(cx, cy + 13, cx - 16, cy); eye.close();
        canvas.drawPath(eye, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, 4.5f, paint);
        if (!shown) { paint.setStyle(Paint.Style.STROKE); canvas.drawLine(cx - 15, cy + 11, cx + 15, cy - 11, paint); paint.setStyle(Paint.Style.FILL); }
    }

    /**
     * x is the door's left side. The bright variant draws the arrowhead at x + 4 pointing into the
     * door. The other variant draws it at x - 14 pointing out.
     */
    private void iconDoor(Canvas canvas, float x, float cy, boolean bright) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f); paint.setColor(bright ? 0xFFFFF3D6 : 0xFFF1C66A);
        canvas.drawLine(x + 2, cy - 13, x + 12, cy - 13, paint); canvas.drawLine(x + 12, cy - 13, x + 12, cy + 13, paint);
        canvas.drawLine(x + 12, cy + 13, x + 2, cy + 13, paint);
        canvas.drawLine(x - 14, cy, x + 4, cy, paint);
        canvas.drawLine(bright ? x + 4 : x - 14, cy, bright ? x - 3 : x - 7, cy - 7, paint);
        canvas.drawLine(bright ? x + 4 : x - 14, cy, bright ? x - 3 : x - 7, cy + 7, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Drawn while assets is null. The progress bar appears only while loading is set.
     */
    private void drawStartScreen(Canvas canvas) {
        float width = logicalWidth, cx = width / 2;
        drawLivingArt(canvas, res(R.drawable.mythor_bg), .35f);
        drawImage(canvas, res(R.drawable.ui_logo), cx, 160, 560);

        RectF serverBox = new RectF(cx - 280, 316, cx + 280, 362);
        Path serverPath = chamfer(serverBox, 20);
        paint.setShader(new LinearGradient(0, serverBox.top, 0, serverBox.bottom,
                0xF0141A2A, 0xF0060810, Shader.TileMode.CLAMP));
        canvas.drawPath(serverPath, paint);
        paint.setShader(new LinearGradient(0, serverBox.top, 0, serverBox.bottom,
                0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f);
        canvas.drawPath(serverPath, paint); paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        text(canvas, "Servidor gratuito para Android y PC", cx, 347, 21, 0xFFFFF3D6);

        drawImage(canvas, res(R.drawable.ui_pc), cx - 44, 404, 50);
        drawImage(canvas, res(R.drawable.ui_android), cx + 44, 404, 50);

        paint.setColor(0x66E2B25A);
        canvas.drawRect(cx - 1, 384, cx + 1, 424, paint);

        if (loading) {
            RectF loadingBox = new RectF(cx - 340, 492, cx + 340, 534);
            Path loadingPath = chamfer(loadingBox, 18);
            paint.setColor(0xF004070E); canvas.drawPath(loadingPath, paint);
            RectF progressBox = new RectF(loadingBox.left + 22, loadingBox.top + 9,
                    loadingBox.right - 22, loadingBox.bottom - 9);
            // A glint cycle lasting 2.2 seconds, measured from when the view was built.
            float wave = ((System.currentTimeMillis() - startedAt) % 2200) / 2200f;
            canvas.save(); canvas.clipRect(progressBox);
            paint.setShader(new LinearGradient(progressBox.left, 0, progressBox.right, 0,
                    0xFF0B3C8C, 0xFF1F74E0, Shader.TileMode.CLAMP));
            // The fill depends only on elapsed time. It approaches 1 as e^(-t/9 s) shrinks, and
            // the bar runs from 35% to 95% of the track. For example, at 9 seconds progress is
            // 0.632 and the fill is 0.35 + 0.379 = 0.729.
            float progress = (float) (1 - Math.exp(-(System.currentTimeMillis() - startedAt) / 9000.0));
            float filled = progressBox.width() * (.35f + progress * .6f);
            canvas.drawRect(progressBox.left, progressBox.top,
                    progressBox.left + filled,
                    progressBox.bottom, paint);
            // The 160-unit glint travels from just off the left edge to the fill's right end. The
            // clip keeps it inside the track.
            float fx = progressBox.left + (filled + 160) * wave - 160;
            paint.setShader(new LinearGradient(fx, 0, fx + 160, 0, new int[]{0x00FFFFFF, 0x88BFE6FF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(fx, progressBox.top, fx + 160, progressBox.bottom, paint);
            canvas.restore();
            paint.setShader(new LinearGradient(0, loadingBox.top, 0, loadingBox.bottom, 0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawPath(loadingPath, paint);
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);
            gem(canvas, loadingBox.left + 6, loadingBox.centerY(), 9);
            gem(canvas, loadingBox.right - 6, loadingBox.centerY(), 9);
        }

        int[] features = {R.drawable.ui_escudo, R.drawable.ui_espadas, R.drawable.ui_monedas, R.drawable.ui_cofre};
        String[] titles = {"MMORPG", "JcJ y JcE", "Economía", "Eventos"};
        String[] subtitles = {"Multijugador masivo", "Combate épico", "y progresión", "Exclusivos"};
        float startX = cx - 500;
        // Four tiles 250 units apart, starting 500 left of centre, so the row spans 1000 units.
        for (int i = 0; i < 4; i++) {
            float x = startX + i * 250;
            paint.setShader(new LinearGradient(0, 586, 0, 650, 0x00000000, 0x99000000, Shader.TileMode.CLAMP));
            canvas.drawRect(x + 6, 586, x + 250 - 6, 650, paint); paint.setShader(null);
            if (i > 0) {
                paint.setColor(0x44E2B25A); canvas.drawRect(x, 594, x + 1, 642, paint);
            }
            drawImage(canvas, res(features[i]), x + 52, 618, 52);
            paint.setTextAlign(Paint.Align.LEFT); paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            paint.setTextSize(20); paint.setColor(0xFFF8DC95);
            canvas.drawText(titles[i], x + 88, 614, paint);
            paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(14); paint.setColor(0xFFC8C0AC);
            canvas.drawText(subtitles[i], x + 88, 634, paint);
        }
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
        bottomBar(canvas);
    }

    /**
     * Cuts text at the paint's current size to the widest prefix that fits. If everything fits,
     * the whole text is returned. If only 0 or 1 characters fit, that prefix is returned without
     * an ellipsis. Otherwise one more character is dropped to make room for "…". For example, if 8
     * of 12 characters fit, the first 7 are returned plus "…".
     */
    private String fit(String value, float maxWidth) {
        int count = paint.breakText(value, true, Math.max(0, maxWidth), null);
        if (count >= value.length() || count <= 1) return value.substring(0, count);
        return value.substring(0, count - 1) + "…";
    }
    /**
     * Draws centred text with a 1.5-unit black shadow. The shadow is cleared afterwards, so later
     * drawing is unaffected.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
        paint.setTextSize(size); paint.setColor(color); paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(1.5f, 1, 1, 0xFF000000); canvas.drawText(value, x, y, paint); paint.clearShadowLayer();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Scales the canvas by scale, so all drawing below uses logical units, 768 tall and
        // logicalWidth wide. The matching restore is at the end.
        super.onDraw(canvas); canvas.save(); canvas.scale(scale, scale);
        if (!scene3d) {
            paint.setShader(new LinearGradient(0, 0, 0, 768, new int[]{0xFF05070B, 0xFF12202D, 0xFF080A0E}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, logicalWidth, 768, paint); paint.setShader(null);
        }
        if (assets == null) drawStartScreen(canvas);
        else {
            if (!scene3d && presentation == 1) drawLivingArt(canvas, res(R.drawable.mythor_login_ref), .45f);
            // The logo name is chosen from the layout's boxes by screen. It is used only on the
            // character list in the branch below.
            String logoName = presentation >= 2 ? "CharacterSelectLogo" : "AccountLoginLogo";
            if (presentation == 0) drawLoginCard(canvas);
            else if (presentation == 1)
                drawImage(canvas, res(R.drawable.ui_logo), 170, 92, 260);
            else if (presentation != 3) {
                GlueLayout.Box logo = box(logoName);
                float logoHeight = presentation == 0 ? 230 : 160;
                drawMythorLogo(canvas, logo.x + logo.w / 2, logo.y + logo.h / 2, logoHeight);
            }
            if (presentation == 3) {
                text(canvas, "Égida", 116, 58, 18, 0xFF8FB4FF);
                text(canvas, "Furia", logicalWidth - 116, 58, 18, 0xFFFF6A5A);
                text(canvas, "Arrastra para girar el personaje", logicalWidth / 2, 576, 13, 0xFFD8D0B8);
            } else {
                if (presentation == 1) {
                    float width = logicalWidth, cx = width / 2;
                    paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                    paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(36);
                    paint.setShadowLayer(5, 0, 2, 0xFF000000);
                    paint.setShader(new LinearGradient(0, 270, 0, 300, 0xFFFFFFFF, 0xFFF1C66A, Shader.TileMode.CLAMP));
                    canvas.drawText("Selección de reino", cx, 296, paint); paint.setShader(null); paint.clearShadowLayer();
                    paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
                    ornamentLine(canvas, cx - 330, cx - 190, 284); ornamentLine(canvas, cx + 330, cx + 190, 284);
                    if (realms.isEmpty()) text(canvas, "Ningún reino disponible", cx, 380, 18, Color.WHITE);
                    bottomBar(canvas);
                } else {
                    if (stage == 4) {
                        drawCharPanel(canvas);
                        if (characters.isEmpty())
                            text(canvas, "Crea tu primer personaje", logicalWidth - 190, 200, 16, GOLD);
                    }
                    // Shows the selected character's name, the part before " — ", the same split
                    // the rows use.
                    if (selected >= 0 && selected < characters.size())
                        text(canvas, characters.get(selected).split(" — ", 2)[0],
                                logicalWidth / 2, 670, 26, GOLD);
                }
            }
        }
        if (presentation != 3)
            text(canvas, "Velmora · v" + versionLabel, 120, 750, 14, 0xFFD8C8A0);
        if (!message.isEmpty()) {
            // Wraps to at most 620 units, or to the width minus 300 if smaller. wrap uses at least
            // 200 units, and text size 16 is set first because breakText measures with it.
            paint.setTextSize(16); List<String> lines = wrap(message,
                    Math.min(620, logicalWidth - 300));
            // The message sits at y 470 on the start screen, 702 under the login card, 520 in the
            // creator and 600 elsewhere. Lines are 21 units apart.
            float y = assets == null ? 470 : presentation == 0 ? 702 : presentation == 3 ? 520 : 600;
            for (String line : lines) { text(canvas, line, logicalWidth / 2, y, 16, 0xFFFFFFFF); y += 21; }
        }
        canvas.restore();
    }

    /**
     * Breaks by character count, not at word ends. Each newline starts a new line, and the output
     * stops at 5 lines in total across all paragraphs.
     */
    private List<String> wrap(String value, float width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : value.split("\n")) {
            String remaining = paragraph;
            while (!remaining.isEmpty() && lines.size() < 5) {
                int count = paint.breakText(remaining, true, Math.max(200, width), null);
                // Stops when not even one character fits, which ends the loop for that paragraph.
                if (count < 1) break;
                lines.add(remaining.substring(0, count));
                remaining = remaining.substring(count);
            }
        }
        return lines;
    }

    /**
     * A Button whose face is drawn here, in pixels scaled by scale, using the outer view's paint.
     * row selects the character-row style, where a label "name — details" is split into two text
     * lines. Otherwise a framed button is drawn, with colours for pressed, enabled and disabled
     * states.
     */
    private final class OriginalButton extends Button {
        private final String label;
        private final boolean row, chosen;
        boolean ornate;
        OriginalButton(String label, Runnable action, boolean row, boolean chosen) {
            super(GlueScreenView.this.getContext());
            this.label = label;
            this.row = row;
            this.chosen = chosen;
            setBackgroundColor(Color.TRANSPARENT);
            setText(label);
            setContentDescription(label);
            setAllCaps(false);
            setPadding(0, 0, 0, 0);
            setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
            setOnClickListener(view -> action.run());
            setSoundEffectsEnabled(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            RectF r = new RectF(0, 0, getWidth(), getHeight());
            paint.setAlpha(255);
            if (row) {
                RectF face = new RectF(2 * scale, 3 * scale,
                        r.width() - 2 * scale, r.height() - 3 * scale);
                paint.setColor(chosen ? 0xD0201606 : 0xB0080B12);
                canvas.drawRoundRect(face, 7 * scale, 7 * scale, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * scale);
                paint.setColor(chosen ? 0xFFF1C66A : 0x55C8963E);
                canvas.drawRoundRect(face, 7 * scale, 7 * scale, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                /* Resaltado aditivo de la fila elegida o pulsada. */
                if (chosen || isPressed()) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                    image(canvas, "Interface/Glues/CharacterSelect/Glue-CharacterSelect-Highlight",
                            new RectF(-20 * scale, -8 * scale,
                                    236 * scale, 66 * scale), 0, 1);
                    paint.setXfermode(null);
                }
                paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
                paint.setTextSize(16 * scale); paint.setColor(chosen ? Color.WHITE : GOLD);
                paint.setTextAlign(Paint.Align.LEFT);
                String[] parts = label.split(" — ", 2);
                paint.setShadowLayer(2 * scale, scale, scale, 0xFF000000);
                // The name is cut to the row width minus 28 scaled units. The details line is
                // drawn uncut at a smaller size.
                canvas.drawText(fit(parts[0], r.width() - 28 * scale), 14 * scale, 24 * scale, paint);
                if (parts.length == 2) {
                    paint.setTextSize(12 * scale);
                    paint.setColor(0xFFE8E0C8);
                    canvas.drawText(parts[1], 14 * scale, 42 * scale, paint);
                }
                paint.clearShadowLayer();
                return;
            }
            // The corner radius is 12 units, or half the height for shorter buttons, which gives a
            // pill shape.
            float radius = Math.min(r.height() / 2, 12 * scale);
            RectF button = new RectF(r.left + 1.5f * scale, r.top + 1.5f * scale,
                    r.right - 1.5f * scale, r.bottom - 1.5f * scale);
            boolean enabled = isEnabled(), pressed = isPressed();
            paint.setStyle(Paint.Style.FILL);
            int top = pressed ? 0xFFD9A24A : enabled
                    ? (ornate ? 0xF0193A78 : 0xF0262E44) : 0xD01A1D24;
            int bottom = pressed ? 0xFF7A4C14 : enabled
                    ? (ornate ? 0xF0081634 : 0xF00A0D16) : 0xD00C0E12;
            paint.setShader(new LinearGradient(0, 0, 0, r.height(), top, bottom, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(button, radius, radius, paint); paint.setShader(null);
            if (enabled && !pressed) {
                paint.setColor(0x22FFFFFF);
                canvas.drawRoundRect(new RectF(button.left + 2 * scale, button.top + 2 * scale,
                        button.right - 2 * scale, button.centerY()), radius, radius, paint);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f * scale);
            paint.setShader(enabled ? new LinearGradient(0, 0, 0, r.height(),
                    0xFFF8DC95, 0xFF8A5A1C, Shader.TileMode.CLAMP) : null);
            // Opaque, as the paint's alpha also dims the gradient.
            paint.setColor(enabled ? 0xFFFFFFFF : 0xFF555A66);
            canvas.drawRoundRect(button, radius, radius, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            if (ornate) {
                gem(canvas, button.left + 2 * scale, button.centerY(), 9 * scale);
                gem(canvas, button.right - 2 * scale, button.centerY(), 9 * scale);
            }
            paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
            // Buttons under 170 logical units wide use 13-unit text instead of 16. For example,
            // the 150-wide back button gets 13.
            paint.setTextSize((r.width() / scale < 170 ? 13 : 16) * scale);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(isEnabled() ? (isPressed() ? 0xFF1A1206 : 0xFFF8DC95) : 0xFF888888);
            paint.setShadowLayer(isPressed() ? 0 : 2 * scale, scale, scale, 0xFF000000);
            // Vertically centres the text using the font's ascent and descent, not the view's
            // baseline.
            canvas.drawText(fit(label, r.width() - 16 * scale), r.centerX(),
                    r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
            paint.clearShadowLayer();
        }
    }

    /**
     * A Button showing one icon cut from a texture by {u0, u1, v0, v1} fractions, with its label.
     * Tapping the chosen button does nothing, so a choice already made is not sent again. Without
     * a texture or coordinates, only the label is drawn.
     */
    private final class IconButton extends Button {
        private final String texture;
        private final float[] coords;
        private final boolean chosen;
        private final String label;
        boolean compact;

        IconButton(String label, String texture, float[] coords, boolean chosen, Runnable action) {
            super(GlueScreenView.this.getContext());
            this.label = label;
            this.texture = texture;
            this.coords = coords;
            this.chosen = chosen;
            setBackgroundColor(Color.TRANSPARENT);
            setContentDescription(label);
            setPadding(0, 0, 0, 0);
            setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
            setSoundEffectsEnabled(false);
            setOnClickListener(v -> {
                if (!this.chosen) action.run();
            });
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(chosen ? 0xC0402A0A : (isPressed() ? 0xA0301E08 : 0x90100C08));
            canvas.drawRoundRect(new RectF(0, 0, width, height), 6 * scale, 6 * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((chosen ? 3f : 1.5f) * scale);
            paint.setColor(chosen ? GOLD : 0xFF6B5A35);
            canvas.drawRoundRect(new RectF(1, 1, width - 1, height - 1), 6 * scale, 6 * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            // Compact icons are square, sized to the smaller side and centred at the top. Other
            // icons fill the height at the left edge.
            float iconSize = compact ? Math.min(width, height) - 8 * scale : height - 8 * scale;
            Bitmap image = texture == null || assets == null ? null : assets.texture(texture);
            boolean drawn = false;
            if (image != null && coords != null) {
                Rect source = new Rect(Math.round(image.getWidth() * coords[0]), Math.round(image.getHeight() * coords[2]),
                        Math.round(image.getWidth() * coords[1]), Math.round(image.getHeight() * coords[3]));
                RectF destination = compact
                        ? new RectF((width - iconSize) / 2, 4 * scale, (width + iconSize) / 2,
                        4 * scale + iconSize)
                        : new RectF(4 * scale, 4 * scale, 4 * scale + iconSize, 4 * scale + iconSize);
                // Disabled icons are drawn at alpha 90 of 255. Alpha is set back to full right
                // after.
                paint.setAlpha(isEnabled() ? 255 : 90); canvas.drawBitmap(image, source, destination, paint); paint.setAlpha(255); drawn = true;
            }
            paint.setTypeface(assets == null ? Typeface.SERIF : assets.font);
            paint.setShadowLayer(2 * scale, scale, scale, 0xFF000000);
            paint.setColor(isEnabled() ? (chosen ? Color.WHITE : GOLD) : 0xFF777777);
            if (compact) {
                paint.setTextSize(11 * scale);
                paint.setTextAlign(Paint.Align.CENTER);
                // Compact buttons show their label only when no icon could be drawn.
                if (!drawn) canvas.drawText(fit(label, width - 4 * scale),
                        width / 2, height / 2, paint);
            } else {
                paint.setTextSize(15 * scale);
                paint.setTextAlign(drawn ? Paint.Align.LEFT : Paint.Align.CENTER);
                // With an icon, the label starts 10 scaled units right of it. Without one, it is
                // centred.
                float x = drawn ? iconSize + 10 * scale : width / 2;
                canvas.drawText(fit(label, width - x - 4 * scale), x,
                        height / 2 - (paint.ascent() + paint.descent()) / 2, paint);
            }
            paint.clearShadowLayer();
        }
    }

    /**
     * An invisible clickable view. Its look is drawn by the outer view, which reads isPressed and
     * isEnabled from it.
     */
    private final class HotArea extends View {
        HotArea(Runnable action) {
            super(GlueScreenView.this.getContext());
            setClickable(true);
            setSoundEffectsEnabled(false);
            // The click handler also checks isEnabled, so a disabled area runs no action.
            setOnClickListener(view -> { if (isEnabled()) action.run(); });
        }

        /**
         * Invalidates the outer view, because that view paints this area's pressed look.
         */
        @Override protected void drawableStateChanged() {
            super.drawableStateChanged();
            GlueScreenView.this.invalidate();
        }
    }
}
