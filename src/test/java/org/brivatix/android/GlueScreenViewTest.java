/*
 * Drives a GlueScreenView directly with network snapshots and character-creator states given as
 * JSON, and checks what it shows and enables and which Actions calls it makes. Before each test,
 * an activity hosts the view at 1280 × 720, a dynamic proxy records each Actions call, and the
 * view is loaded with assets from stubs/data/Data. snapshot passes a stage number, a message and
 * optional realm or character lists to networkState. enabled finds a shown view by text and
 * reports whether it is enabled.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Network snapshots and creator states as the glue screens take them. */
@RunWith(RobolectricTestRunner.class)
public class GlueScreenViewTest {
    /**
     * Holds each Actions call as its method name plus, when arguments exist, a space and the first
     * argument, e.g. "selection 1".
     */
    private final List<String> calls = new ArrayList<>();
    private GlueScreenView glue;

    @Before
    public void loaded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy implements every Actions method by recording the call and returning null.
        GlueScreenView.Actions actions = (GlueScreenView.Actions) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{GlueScreenView.Actions.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
        glue = new GlueScreenView(activity, actions);
        activity.setContentView(glue, new FrameLayout.LayoutParams(1280, 720));
        // The view gets its textures and font from GlueAssets.load over the data folder before any
        // snapshot arrives.
        glue.loaded(GlueAssets.load(activity, new GameEngine(null, new File("stubs/data/Data"))::read));
    }

    private void snapshot(String json) throws Exception {
        glue.networkState(new JSONObject(json));
    }

    private boolean enabled(String text) {
        return Screens.find(glue, text).isEnabled();
    }

    @Test
    public void stagesMapToScreensAndBusyStates() throws Exception {
        // Stage 1 shows the login screen busy, with the account field disabled.
        snapshot("{stage:1,message:'Conectando'}");
        assertFalse(enabled("Nombre de la cuenta"));
        // Stage 2 lists the realms as enabled buttons; stage 3 keeps them on screen but disabled.
        snapshot("{stage:2,message:'',realms:['Norte','Sur']}");
        assertTrue(enabled("Sur"));
        snapshot("{stage:3,message:'',realms:['Norte','Sur']}");
        assertFalse(enabled("Sur"));
        // Stage 4 lists characters and enables entering the world; stage 6 keeps the list shown
        // but disables entering.
        snapshot("{stage:4,message:'',characters:['Ana — Nivel 1','Eva — Nivel 2']}");
        assertTrue(enabled("Entrar al mundo"));
        snapshot("{stage:6,message:'',characters:['Ana — Nivel 1','Eva — Nivel 2']}");
        assertNotNull(Screens.find(glue, "Ana — Nivel 1"));
        assertFalse(enabled("Entrar al mundo"));
        // Stage 7 returns to the login screen.
        snapshot("{stage:7,message:'Desconectado'}");
        assertNotNull(Screens.find(glue, "Nombre de la cuenta"));
    }

    @Test
    public void characterListsResetOrKeepTheSelection() throws Exception {
        String two = "{stage:4,message:'',characters:['Ana','Eva']}";
        snapshot(two);
        // The first list selects index 0 at once.
        assertEquals(List.of("selection 0"), calls);
        Screens.find(glue, "Eva").performClick();
        // Repeating the same list keeps the clicked selection and makes no call.
        snapshot(two);
        assertEquals(List.of("selection 0", "selection 1"), calls);
        // A changed list resets the selection to 0, and an empty one reports -1 and leaves nothing
        // to enter with.
        snapshot("{stage:4,message:'',characters:['Ana','Eva','Ivo']}");
        assertEquals("selection 0", calls.get(2));
        snapshot("{stage:4,message:'',characters:[]}");
        assertEquals("selection -1", calls.get(3));
        assertFalse(enabled("Entrar al mundo"));
        // Stage 0 drops the list, so the same list afterwards counts as new.
        snapshot(two);
        snapshot("{stage:0,message:''}");
        snapshot(two);
        // Stage 0 makes no call, and the same two-name list after it is treated as new and selects
        // 0 again.
        assertEquals(List.of("selection 0", "selection 1", "selection 0", "selection -1", "selection 0", "selection 0"), calls);
    }

    @Test
    public void creatorStatesOnlyWhileOpenAndABadOneSaysSo() throws Exception {
        snapshot("{stage:4,message:'',characters:[]}");
        String state = "{races:[{id:1,name:'Humano',file:'Human',faction:0,enabled:true}],"
                + "classes:[{id:1,name:'Guerrero',file:'Warrior',enabled:true}],look:[1,1,0],"
                + "counts:[2,1,1,1,1],facial:'NONE',name:''}";
        // A state that arrives before openCreator is ignored.
        glue.creatorState(new JSONObject(state));
        assertNull(Screens.find(glue, "Humano"));
        // After openCreator the same state is drawn, including the race button and a "<" control.
        glue.openCreator();
        glue.creatorState(new JSONObject(state));
        assertNotNull(Screens.find(glue, "Humano"));
        assertNotNull(Screens.find(glue, "<"));
        // A look that is not an array is reported in the status line rather than thrown.
        glue.creatorState(new JSONObject(state.replace("look:[1,1,0]", "look:'x'")));
        assertEquals("Estado no válido de la creación de personaje.", Screens.messageOf(glue));
        // An error field in the state becomes the status line word for word.
        glue.creatorState(new JSONObject(state.replace("name:''", "name:'',error:'Ese nombre ya está en uso.'")));
        assertEquals("Ese nombre ya está en uso.", Screens.messageOf(glue));
        // Stage 0 drops the creator too.
        snapshot("{stage:0,message:''}");
        assertFalse(glue.creating());
    }
}
