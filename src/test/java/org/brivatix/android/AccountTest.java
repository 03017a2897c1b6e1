/*
 * Robolectric tests that drive MythorActivity's login, realm, character and creator screens
 * through the Screens helpers against the shared local portal server. Each test then checks the
 * lines in activity.engine.inputs and what the server stored. The static block starts the server
 * before any test runs.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 to 10 and 16: login, account creation, realms, characters, the creator, exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static { PortalServer.shared(); }

    /**
     * Registers a new account through the dialog, then expects the dialog closed, the realm list
     * shown, the server holding the account, and a login line sent to the engine.
     */
    @Test
    public void createAccountRegistersAndLogsIn() throws Exception {
        MythorActivity activity = Screens.loginScreen();
        // Child indexes follow the order in which GlueScreenView adds its children; reordering
        // them breaks these clicks.
        Screens.glue(activity).getChildAt(5).performClick();   // Crear cuenta
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> views = Screens.texts(dialog.getWindow().getDecorView());
        String[] values = {"Nueva1", "nueva@velmora.example", "clave123", "clave123"};
        int field = 0;
        // Values go to the EditTexts in the order they appear: name, e-mail, password and
        // confirmation. More than four fields would run past the array.
        for (TextView view : views) if (view instanceof EditText) view.setText(values[field++]);
        Screens.find(dialog.getWindow().getDecorView(), "Crear y entrar").performClick();
        Screens.until(() -> Screens.find(Screens.root(activity), "Velmora") != null);
        assertFalse(dialog.isShowing());
        // The server keys accounts by the lower-cased name ("nueva1"), and index 2 of the stored
        // entry is the e-mail.
        assertEquals("nueva@velmora.example", PortalServer.shared().accounts.get("nueva1")[2]);
        // The engine receives the name as typed ("Nueva1"), not the lower-cased key.
        assertTrue(activity.engine.inputs.contains("login Nueva1"));
    }

    @Test
    public void loginChecksFieldsRefusesAWrongPasswordAndTheEyeShowsIt() throws Exception {
        MythorActivity activity = Screens.loginScreen();
        Screens.signIn(activity, "", "");
        assertEquals("Escribe tu cuenta y contraseña.", Screens.message(activity));

        TextView password = Screens.find(Screens.root(activity), "Contraseña de la cuenta");
        Screens.glue(activity).getChildAt(3).performClick();   // the eye
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        Screens.glue(activity).getChildAt(3).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);

        // An entry holds the display name, the password and the e-mail, in that order, under the
        // lower-cased key.
        PortalServer.shared().accounts.put("ana", new String[]{"Ana", "correcta1", "a@b.cd"});
        Screens.signIn(activity, "Ana", "incorrecta");
        // The connecting message appears at once, before the server answers, because beginLogin
        // runs before sign-in completes.
        assertEquals("Conectando al servidor…", Screens.message(activity));
        Screens.until(() -> Screens.message(activity).startsWith("No se pudo entrar"));
        assertEquals("", Screens.find(Screens.root(activity), "Contraseña de la cuenta").getText().toString());
        assertEquals("Ana", Screens.find(Screens.root(activity), "Nombre de la cuenta").getText().toString());
        // A refused login sends nothing to the engine; only the password field is emptied.
        assertTrue(activity.engine.inputs.isEmpty());
        Screens.find(Screens.root(activity), "Contraseña de la cuenta").setText("abc");
        activity.onPause();   // pausing clears the password
        assertEquals("", Screens.find(Screens.root(activity), "Contraseña de la cuenta").getText().toString());
    }

    /**
     * Cancel on the realm list returns to login. After signing in again, picking a realm sends
     * "realm 0" and opens the character list, and Volver returns to login.
     */
    @Test
    public void realmLeadsToCharactersAndCancelBackToLogin() throws Exception {
        MythorActivity activity = Screens.realms("Bruno");
        Screens.click(activity, "Cancelar");
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre de la cuenta") != null);

        Screens.signIn(activity, "Bruno", "secreto1");
        Screens.click(activity, "Velmora");
        Screens.until(() -> Screens.find(Screens.root(activity), "Crear personaje") != null);
        assertTrue(activity.engine.inputs.contains("realm 0"));
        Screens.click(activity, "Volver");
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre de la cuenta") != null);
    }

    @Test
    public void creatorMakesACharacterThatIsListedSelectedRotatedDeletedAndEntered() throws Exception {
        MythorActivity activity = Screens.realms("Carla");
        Screens.click(activity, "Velmora");
        Screens.click(activity, "Crear personaje");
        Screens.click(activity, "Orco");
        Screens.click(activity, "Mago");
        Screens.click(activity, "Femenino");
        Screens.click(activity, ">");
        Screens.click(activity, "Aleatorio");
        // Each creator click records one "creator action a b" line. containsAll ignores order and
        // extra lines.
        assertTrue(activity.engine.inputs.containsAll(List.of("creator 1 2 0", "creator 2 8 0",
                "creator 3 1 0", "creator 4 0 1", "creator 5 0 0")));
        // Empty name, then a random one.
        Screens.click(activity, "Crear personaje");
        // An empty name is refused locally.
        assertEquals("Escribe un nombre.", Screens.message(activity));
        Screens.click(activity, "Nombre aleatorio");
        // The random name arrives asynchronously, so the test waits until the field is non-empty.
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre") != null
                && Screens.find(Screens.root(activity), "Nombre").getText().length() > 0);
        ((TextView) Screens.find(Screens.root(activity), "Nombre")).setText("Zarkan");
        Screens.click(activity, "Crear personaje");
        Screens.until(() -> Screens.texts(Screens.root(activity)).stream()
                .anyMatch(view -> view.getText().toString().startsWith("Zarkan — Nivel 1 ")));
        // A finished creation closes the creator through onCreatorState.
        assertFalse(Screens.glue(activity).creating());

        // A second one, then select it, drag to rotate, delete it.
        Screens.click(activity, "Crear personaje");
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre") != null);
        ((TextView) Screens.find(Screens.root(activity), "Nombre")).setText("Ulma");
        Screens.click(activity, "Crear personaje");
        Screens.click(activity, "Ulma — Nivel 1 Humano Guerrero");
        // The second character is listed at index 1, so selecting it sends "selection 1".
        assertTrue(activity.engine.inputs.contains("selection 1"));
        GlueScreenView glue = Screens.glue(activity);
        // A down event and then a move 50 px to the right count as a drag. Only the "rotate "
        // prefix is checked because the degrees depend on how GlueScreenView scales the drag.
        glue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        glue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
        assertTrue(activity.engine.inputs.stream().anyMatch(line -> line.startsWith("rotate ")));
        Screens.click(activity, "Borrar");
        Screens.until(() -> Screens.find(Screens.root(activity), "Ulma — Nivel 1 Humano Guerrero") == null);
        assertTrue(activity.engine.inputs.contains("delete 1"));

        Screens.click(activity, "Entrar al mundo");
        assertEquals("Entrando con el personaje…", Screens.message(activity));
        // After Ulma is deleted, Zarkan is the only character left, at index 0.
        assertTrue(activity.engine.inputs.contains("enter 0"));
    }

    @Test
    public void backClosesTheCreatorAndSalirFinishes() throws Exception {
        MythorActivity activity = Screens.realms("Dario");
        Screens.click(activity, "Velmora");
        Screens.click(activity, "Crear personaje");
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre aleatorio") != null);
        // Back while the creator is open must close it and tell the engine, without finishing the
        // activity.
        activity.onBackPressed();
        assertFalse(Screens.glue(activity).creating());
        assertNull(Screens.find(Screens.root(activity), "Nombre aleatorio"));
        assertTrue(activity.engine.inputs.contains("closeCreator"));
        assertFalse(activity.isFinishing());

        Screens.click(activity, "Volver");
        Screens.until(() -> Screens.find(Screens.root(activity), "Nombre de la cuenta") != null);
        // Only the Salir click on the login screen finishes the activity.
        Screens.glue(activity).getChildAt(6).performClick();   // Salir
        assertTrue(activity.isFinishing());
    }
}
