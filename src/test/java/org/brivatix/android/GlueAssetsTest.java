/*
 * Checks GlueAssets.load against the game data under stubs/data/Data, with single files swapped
 * out through a map that is consulted before the engine's reader. Each test puts replacement bytes
 * or null under a path, calls load, and then inspects the font, the missing list, a texture or the
 * refusal message. Some files that go bad are only noted in the missing list. Others make load
 * throw IllegalArgumentException: the button texture, the login layout, or a pixel total over the
 * budget.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GlueAssets.load over the stand-in data set, with single files replaced. */
@RunWith(RobolectricTestRunner.class)
public class GlueAssetsTest {
    private final GameEngine data = new GameEngine(null, new File("stubs/data/Data"));
    /**
     * Paths mapped to replacement bytes; a null value makes that file absent.
     */
    private final Map<String, byte[]> replaced = new HashMap<>();

    /**
     * Uses containsKey rather than a null check on get, so a path mapped to null reaches load as
     * missing instead of falling back to the real file.
     */
    private GlueAssets load() throws Exception {
        return GlueAssets.load(RuntimeEnvironment.getApplication(),
                path -> replaced.containsKey(path) ? replaced.get(path) : data.read(path));
    }

    /**
     * Runs load, requires IllegalArgumentException, and returns its message for exact comparison.
     */
    private String failure() {
        return assertThrows(IllegalArgumentException.class, this::load).getMessage();
    }

    @Test
    public void theStandInDataLoadsWithItsFont() throws Exception {
        GlueAssets assets = load();
        assertTrue(assets.missing.isEmpty());
        assertNotEquals(Typeface.SERIF, assets.font);
        // The lookup accepts the backslash path with an upper-case extension, even though
        // replacements are keyed with forward slashes and .blp.
        assertEquals(32, assets.texture("Interface\\Glues\\Common\\Glues-BigButton-Up.BLP").getWidth());
    }

    @Test
    public void aMissingOrLargeFontIsListedAndSerifStays() throws Exception {
        // With the font gone, load keeps Typeface.SERIF and lists the path instead of failing.
        replaced.put("Fonts/FRIZQT__.TTF", null);
        GlueAssets assets = load();
        assertEquals(Typeface.SERIF, assets.font);
        assertTrue(assets.missing.contains("Fonts/FRIZQT__.TTF"));
        // 2 MiB plus one byte (2,097,153) is also refused as a font and listed.
        replaced.put("Fonts/FRIZQT__.TTF", new byte[2 * 1024 * 1024 + 1]);
        assertTrue(load().missing.contains("Fonts/FRIZQT__.TTF"));
        // Other textures are only listed.
        replaced.put(GlueAssets.COMMON + "Glues-BigButton-Glow.blp", null);
        // The missing glow texture is listed under its name without the .blp extension, and load
        // still succeeds.
        assertTrue(load().missing.contains(GlueAssets.COMMON + "Glues-BigButton-Glow"));
    }

    @Test
    public void refusals() throws Exception {
        // Without the up-button texture, load throws rather than listing it.
        replaced.put(GlueAssets.COMMON + "Glues-BigButton-Up.blp", null);
        assertEquals("No se encontró la textura original de los botones en los MPQ", failure());
        // Each refusal below starts from unmodified data, so only one change is in effect at a
        // time.
        replaced.clear();

        // Renaming $parentLoginButton leaves no AccountLoginLoginButton, which is reported as an
        // incompatible layout; renaming the exit button gives a different message.
        String login = new String(data.read("Interface/GlueXML/AccountLogin.xml"), StandardCharsets.UTF_8);
        replaced.put("Interface/GlueXML/AccountLogin.xml",
                login.replace("$parentLoginButton", "$parentOther").getBytes(StandardCharsets.UTF_8));
        assertEquals("Diseño incompatible: AccountLoginLoginButton", failure());
        replaced.put("Interface/GlueXML/AccountLogin.xml",
                login.replace("$parentExitButton", "$parentOther").getBytes(StandardCharsets.UTF_8));
        assertEquals("GlueXML no contiene AccountLoginExitButton", failure());
        replaced.put("Interface/GlueXML/AccountLogin.xml",
                login.replace("x=\"-20\" y=\"20\"", "x=\"-20000\" y=\"20\"").getBytes(StandardCharsets.UTF_8));
        // An x offset of -20000 is refused as invalid geometry.
        assertEquals("Geometría GlueXML no válida", failure());
        replaced.clear();

        // Five textures of 2048 × 1024 pass the 8,388,608-pixel budget.
        byte[] big = GlueBlpTest.blp(1, 0, 0, 2048, 1024, new byte[2048 * 1024]);
        // Each image passes decoding on its own, but together 5 × 2,097,152 = 10,485,760 pixels
        // exceed 8,388,608, which holds exactly four of them.
        for (String name : new String[]{"Glues-BigButton-Up", "Glues-BigButton-Down",
                "Glues-EditBox-Background", "Glues-BigButton-Highlight", "Glues-BigButton-Glow"})
            replaced.put(GlueAssets.COMMON + name + ".blp", big);
        assertEquals("Límite de texturas Glue", failure());
    }
}
