/*
 * Builds a modal sign-up dialog in code, checks the four fields locally, then posts them as JSON
 * to the register endpoint on a worker thread. show lays out the views through field and button,
 * links the Next keys with chain, and sends both the primary button and the Done key to one
 * validation runnable. register returns null or a message, which the main-thread Handler shows
 * through say. Only a null result closes the dialog and passes the name and password to
 * Done.created.
 */
package org.brivatix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Diálogo "Crear cuenta": registra la cuenta en el servidor y, si se acepta,
 * avisa con {@link Done#created}.
 */
final class RegisterDialog {
  static final String REGISTER_URL =
      System.getProperty("velmora.gameServer", "https://game-server.example/") + "jugar/api/register";

  /**
   * Shared palette: GOLD and GOLD2 outline the card, fields and buttons, TEXT is the neutral
   * status colour and MUTED is used for the subtitle.
   */
  private static final int GOLD = 0xFFF6D27A;
  private static final int GOLD2 = 0xFFC8922E;
  private static final int INK = 0xFF0A0910;
  private static final int TEXT = 0xFFEFE4C8;
  private static final int MUTED = 0xFFA99B7B;

  /**
   * Called on the main thread after a successful registration, with the trimmed account name and
   * the password exactly as typed.
   */
  interface Done {
    void created(String user, String pass);
  }

  /**
   * All sizes are dp values multiplied by the screen density, so at density 2 the 22 dp side
   * padding becomes 44 px.
   */
  static void show(Context ctx, Done done) {
    Dialog d = new Dialog(ctx);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    float dp = ctx.getResources().getDisplayMetrics().density;

    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (22 * dp);
    box.setPadding(pad, (int) (18 * dp), pad, (int) (16 * dp));
    GradientDrawable card = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xF7121018, 0xFA07070C });
    card.setCornerRadius(12f * dp);
    // The stroke is never thinner than 1 px: at density 0.5, 1.5 × 0.5 = 0.75 is raised to 1.
    card.setStroke((int) Math.max(1f, 1.5f * dp), GOLD2);
    box.setBackground(card);

    TextView title = new TextView(ctx);
    title.setText("CREAR CUENTA");
    title.setTextColor(GOLD);
    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setGravity(Gravity.CENTER);
    title.setLetterSpacing(0.08f);
    box.addView(title);

    TextView sub = new TextView(ctx);
    sub.setText("Tu cuenta de Mythor Online, gratis y al instante");
    sub.setTextColor(MUTED);
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
    sub.setGravity(Gravity.CENTER);
    int gap = (int) (10 * dp);
    sub.setPadding(0, (int) (2 * dp), 0, gap);
    box.addView(sub);

    EditText eUser = field(ctx, box, "Nombre de cuenta", "De 3 a 16 letras o números",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 16, dp);
    EditText eMail = field(ctx, box, "Correo electrónico", "tucorreo@ejemplo.com",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 80, dp);
    // Contraseña y repetir, en la misma fila
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout colA = new LinearLayout(ctx), colB = new LinearLayout(ctx);
    colA.setOrientation(LinearLayout.VERTICAL);
    colB.setOrientation(LinearLayout.VERTICAL);
    EditText ePass = field(ctx, colA, "Contraseña", "",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 16, dp);
    EditText eRep = field(ctx, colB, "Repetir", "",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 16, dp);
    // Width 0 with weight 1 makes the two password columns split the row evenly, and the second
    // column is offset by the gap margin.
    LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    lpB.leftMargin = gap;
    row.addView(colA, lpA);
    row.addView(colB, lpB);
    box.addView(row);

    // This replaces the Next action that field gave it, so the last field shows a Done key, and
    // its listener below submits instead of moving focus.
    eRep.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Each field's editor action moves focus to the next field; eRep is left out because its
    // action submits.
    chain(eUser, eMail);
    chain(eMail, ePass);
    chain(ePass, eRep);

    TextView status = new TextView(ctx);
    status.setTextColor(TEXT);
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, gap, 0, (int) (4 * dp));
    box.addView(status);

    LinearLayout buttons = new LinearLayout(ctx);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    Button cancel = button(ctx, "Cancelar", false, dp);
    Button ok = button(ctx, "Crear y entrar", true, dp);
    LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(
        0, (int) (46 * dp), 1f);
    LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(
        0, (int) (46 * dp), 1f);
    okLayout.leftMargin = gap;
    buttons.addView(cancel, cancelLayout);
    buttons.addView(ok, okLayout);
    box.addView(buttons);

    ScrollView scroll = new ScrollView(ctx);
    scroll.addView(box);
    d.setContentView(scroll);
    Window w = d.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(0x00000000));
      // The width is 90% of the screen, capped at 460 dp: a 1080 px screen at density 3 gives
      // min(972, 1380) = 972 px.
      int width = (int) Math.min(ctx.getResources().getDisplayMetrics().widthPixels * 0.90f, 460 * dp);
      w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Opens the keyboard with the dialog and resizes the window for it, so the ScrollView can
      // still reach every field.
      w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      w.setDimAmount(0.72f);
    }

    cancel.setOnClickListener(v -> d.dismiss());
    // Results from the worker thread come back through this main-looper handler, because views may
    // only be touched on the UI thread.
    Handler h = new Handler(Looper.getMainLooper());
    // The button and the Done key both run this. The checks go in order (name, e-mail, password
    // format, then match), and the first failure shows its message and stops.
    Runnable doCreate = () -> {
      // Nothing is sent while a request runs or after one succeeded.
      if (!ok.isEnabled()) return;
      String u = eUser.getText().toString().trim();
      String m = eMail.getText().toString().trim();
      String p = ePass.getText().toString();
      String pr = eRep.getText().toString();
      // The name must be 3 to 16 ASCII letters or digits after trimming, so "ab" and "ab_c" both
      // fail.
      if (!u.matches("[A-Za-z0-9]{3,16}")) {
        hideKeyboard(ctx, eUser);
        say(status, "El nombre de cuenta debe tener de 3 a 16 letras o números.", true);
        return;
      }
      if (!m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        hideKeyboard(ctx, eUser);
        say(status, "Escribe un correo electrónico válido.", true);
        return;
      }
      // The password is not trimmed, and any 6 to 16 non-space characters pass: "abc123" passes
      // and "abc 123" fails.
      if (!p.matches("\\S{6,16}")) {
        hideKeyboard(ctx, eUser);
        say(status, "La contraseña debe tener de 6 a 16 caracteres, sin espacios.", true);
        return;
      }
      if (!p.equals(pr)) {
        hideKeyboard(ctx, eUser);
        say(status, "Las contraseñas no coinciden.", true);
        return;
      }
      // A second tap on the button cannot start another request while this one runs, and the post
      // below turns the button back on only after a failure.
      ok.setEnabled(false);
      hideKeyboard(ctx, eRep);
      say(status, "Creando tu cuenta…", false);
      new Thread(() -> {
        String err = register(u, p, m);
        h.post(() -> {
          ok.setEnabled(err != null);
          if (err != null) {
            say(status, err, true);
            return;
          }
          status.setTextColor(0xFF8EF08E);
          status.setText("¡Cuenta creada! Entrando…");
          // Waits 700 ms so the success text can be seen before the dialog closes and the caller
          // is told.
          h.postDelayed(() -> {
            d.dismiss();
            done.created(u, p);
          }, 700);
        });
      }, "mythor-registro").start();
    };
    ok.setOnClickListener(v -> doCreate.run());
    // Any editor action from the repeat field submits the form, and returning true consumes the
    // event.
    eRep.setOnEditorActionListener((v, a, e) -> {
      doCreate.run();
      return true;
    });
    d.show();
    eUser.requestFocus();
  }

  /** Null si se creó la cuenta; mensaje de error si no. */
  private static String register(String user, String pass, String email) {
    HttpURLConnection c = null;
    try {
      JSONObject body = new JSONObject();
      body.put("user", user);
      body.put("pass", pass);
      body.put("email", email);
      c = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
      // These timeouts limit how long the worker thread can block: 12 s to connect and 15 s to
      // read.
      c.setConnectTimeout(12000);
      c.setReadTimeout(15000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = c.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = c.getResponseCode();
      // For status 400 or above the error stream is read instead, and it can be null, so the body
      // may stay empty.
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      if (is != null) {
        byte[] tmp = new byte[4096];
        int n;
        while ((n = is.read(tmp)) > 0) {
          buf.write(tmp, 0, n);
        }
        is.close();
      }
      // An empty body parses as {}, so a 500 with no body gives the generic failure text. A 200
      // also needs "ok": true, and {"ok":false,"error":"taken"} returns "taken".
      JSONObject resp = new JSONObject(buf.size() > 0 ? buf.toString("UTF-8") : "{}");
      if (code >= 400 || !resp.optBoolean("ok")) {
        String msg = resp.optString("error", "");
        return msg.isEmpty() ? "No se pudo crear la cuenta. Intenta de nuevo." : msg;
      }
      return null;
    } catch (Exception e) {
      return "No hay conexión con el servidor. Revisa tu internet e intenta de nuevo.";
    } finally {
      // Runs on every path, including the early returns and the exception.
      if (c != null) c.disconnect();
    }
  }

  /** Enter salta al siguiente campo. */
  private static void chain(EditText from, EditText to) {
    // Any editor action moves focus, not only Next, and returning true skips the default handling.
    from.setOnEditorActionListener((v, a, e) -> {
      to.requestFocus();
      return true;
    });
  }

  /**
   * Only the view's window token is used, so any view attached to the dialog works; the validation
   * failures pass eUser.
   */
  private static void hideKeyboard(Context ctx, View v) {
    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  /**
   * Errors get a separate error colour and other messages get TEXT; the success path in show sets
   * its own colour directly.
   */
  private static void say(TextView status, String msg, boolean error) {
    status.setTextColor(error ? 0xFFFF9A86 : TEXT);
    status.setText(msg);
  }

  /**
   * Adds a label and a single-line field to parent and returns the field. maxLen limits typed
   * length through a LengthFilter, and every field starts with a Next key, which show overrides
   * for the last one.
   */
  private static EditText field(Context ctx, LinearLayout parent, String label, String hint,
                                int type, int maxLen, float dp) {
    TextView l = new TextView(ctx);
    l.setText(label);
    l.setTextColor(0xFFE9DFC6);
    l.setTypeface(Typeface.SERIF, Typeface.BOLD);
    l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    l.setPadding(0, (int) (8 * dp), 0, (int) (4 * dp));
    parent.addView(l);
    EditText f = new EditText(ctx);
    f.setSingleLine(true);
    f.setInputType(type);
    f.setHint(hint);
    f.setHintTextColor(0xFF6E6656);
    f.setTextColor(0xFFFFFFFF);
    f.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    f.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
    f.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    int p = (int) (12 * dp);
    f.setPadding(p, (int) (10 * dp), p, (int) (10 * dp));
    GradientDrawable d = new GradientDrawable();
    d.setColor(0xFF060608);
    d.setCornerRadius(7f * dp);
    d.setStroke((int) Math.max(1f, dp), GOLD2);
    f.setBackground(d);
    parent.addView(f, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return f;
  }

  /**
   * The primary button gets its own gradient and a GOLD outline, the other GOLD2. A null state
   * list animator drops the default press elevation.
   */
  private static Button button(Context ctx, String label, boolean primary, float dp) {
    Button b = new Button(ctx);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(primary ? 0xFFFFF6E6 : 0xFFE9DFC6);
    b.setTypeface(Typeface.SERIF, Typeface.BOLD);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    GradientDrawable d = primary
        ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFFD64A24, 0xFF7A1A0A })
        : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF221D14, 0xFF0E0C08 });
    d.setCornerRadius(8f * dp);
    d.setStroke((int) Math.max(1f, dp), primary ? GOLD : GOLD2);
    b.setBackground(d);
    b.setStateListAnimator(null);
    return b;
  }

  /**
   * No instances are made; the class is used only through its static methods.
   */
  private RegisterDialog() {
  }
}
