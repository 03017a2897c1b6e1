/*
 * Fills the registration dialog's four fields step by step and checks that the checks fail in
 * order, each with its own message. It then checks that a free name is created on the portal
 * server and handed to the callback. The fields are taken in view order as account, email,
 * password and confirmation. Each step submits with the Done action on the last field and waits
 * until its message appears.
 */
package org.brivatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {
    static { PortalServer.shared(); }

    @Test
    public void eachCheckInOrderThenTheServerThenSuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback fills this with the account and password, only on success.
        String[] created = new String[2];
        RegisterDialog.show(activity, (user, pass) -> { created[0] = user; created[1] = pass; });
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        for (TextView view : Screens.texts(root)) if (view instanceof EditText) fields.add((EditText) view);
        // Accounts are keyed in lower case, so "Ocupada" matches this entry.
        PortalServer.shared().accounts.put("ocupada", new String[]{"Ocupada", "x", "x@y.z"});

        String[][] steps = {
                {"ab", "", "", "", "El nombre de cuenta debe tener de 3 a 16 letras o números."},
                {"ab_c", "", "", "", "El nombre de cuenta debe tener de 3 a 16 letras o números."},
                {" Ocupada ", "correo", "", "", "Escribe un correo electrónico válido."},
                {"Ocupada", "o@velmora.example", "abc 123", "abc 123", "La contraseña debe tener de 6 a 16 caracteres, sin espacios."},
                {"Ocupada", "o@velmora.example", "abc123", "abc124", "Las contraseñas no coinciden."},
                {"Ocupada", "o@velmora.example", "abc123", "abc123", "Esa cuenta ya existe. Elige otro nombre."}};
        // The last step passes every local check, and only the server refuses because the name
        // exists.
        for (String[] step : steps) {
            for (int i = 0; i < 4; i++) fields.get(i).setText(step[i]);
            fields.get(3).onEditorAction(0);   // the Done key submits like the button
            Screens.until(() -> Screens.find(root, step[4]) != null);
        }
        // No failed step reached the callback.
        assertNull(created[0]);
        // Only the name changes; the other fields keep the last step's valid values.
        fields.get(0).setText("Libre7");
        Screens.find(root, "Crear y entrar").performClick();
        Screens.until(() -> created[0] != null);
        assertArrayEquals(new String[]{"Libre7", "abc123"}, created);
        assertFalse(dialog.isShowing());
        // The new account is stored under its lower-case name.
        assertNotNull(PortalServer.shared().accounts.get("libre7"));
        // The success text can still be found in the closed dialog's views.
        assertTrue(Screens.find(root, "¡Cuenta creada! Entrando…") != null);
    }
}
