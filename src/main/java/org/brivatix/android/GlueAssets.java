/*
 * Loads what the login and character-select screens draw from the Reader: four GlueXML files
 * merged into one GlueLayout, a fixed list of BLP textures decoded to bitmaps, and an optional
 * TrueType font. load checks that the required frames exist and that their boxes come out finite
 * and bounded at two screen widths, so a bad layout fails here rather than while drawing.
 * Unreadable textures and the font are recorded in missing, and only the big button texture is
 * mandatory. Textures are stored under key(), so lookups ignore slash direction, case and a .blp
 * suffix.
 */
package org.brivatix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Textures, XML layout, and confirmed MPQ font used by Glue Screens.
 */
final class GlueAssets {
    /**
     * Returns file bytes for a path, or null when the file is absent.
     */
    interface Reader { byte[] read(String mpqPath); }

    static final String COMMON = "Interface/Glues/Common/";
    final GlueLayout layout = new GlueLayout();
    final Map<String, Bitmap> textures = new HashMap<>();
    Typeface font = Typeface.SERIF;
    /**
     * Paths that could not be read; loading records them and continues.
     */
    final List<String> missing = new ArrayList<>();

    /**
     * Every failed check throws, so callers get either a fully checked GlueAssets or an exception.
     */
    static GlueAssets load(Context context, Reader reader) throws Exception {
        GlueAssets assets = new GlueAssets();
        // All four files feed one layout, whose named map the checks below read.
        for (String name : new String[]{"GlueButtons", "GlueTemplates", "AccountLogin", "CharacterSelect"})
            assets.layout.add(reader.read("Interface/GlueXML/" + name + ".xml"));
        // Missing any of these frames aborts loading at once.
        for (String name : new String[]{"AccountLoginAccountEdit", "AccountLoginPasswordEdit",
                "AccountLoginLoginButton", "CharSelectEnterWorldButton",
                "CharSelectCharacterButton1", "CharacterSelectBackButton"}) {
            if (!assets.layout.named.containsKey(name))
                throw new IllegalArgumentException("Diseño incompatible: " + name);
        }
        // Confirma que la geometría GlueXML es válida en ambos anchos antes de dibujar.
        for (float width : new float[]{1024f, 1804f}) {
            for (String name : new String[]{
                    "AccountLoginAccountEdit", "AccountLoginPasswordEdit",
                    "AccountLoginLoginButton", "AccountLoginExitButton",
                    "AccountLoginLogo", "CharacterSelectLogo",
                    "CharacterSelectCharacterFrame", "CharSelectRealmName",
                    "CharSelectChangeRealmButton", "CharSelectEnterWorldButton",
                    "CharacterSelectBackButton"})
                assets.validate(name, width);
            // All ten character buttons must exist and validate, not only the first one required
            // above.
            for (int i = 1; i <= 10; i++) assets.validate("CharSelectCharacterButton" + i, width);
        }
        String[] names = {
                COMMON + "Glues-BigButton-Up", COMMON + "Glues-BigButton-Down",
                COMMON + "Glues-EditBox-Background", COMMON + "Glues-BigButton-Highlight",
                COMMON + "Glues-BigButton-Glow",
                "Interface/Glues/CharacterSelect/Glue-CharacterSelect-Highlight",
                COMMON + "Glue-Tooltip-Border", "Interface/Tooltips/UI-Tooltip-Background",
                "Interface/Buttons/UI-CheckBox-Up", "Interface/Buttons/UI-CheckBox-Check",
                "Interface/Glues/CharacterCreate/UI-CharacterCreate-Races",
                "Interface/Glues/CharacterCreate/UI-CharacterCreate-Classes"
        };
        // Limita la suma de píxeles de las texturas decodificadas.
        long imagePixelTotal = 0L;
        for (String name : names) {
            byte[] data = reader.read(name + ".blp");
            // A missing texture is recorded and skipped; a malformed one makes decode throw and
            // aborts the whole load.
            if (data == null) { assets.missing.add(name); continue; }
            GlueBlp.Image image = GlueBlp.decode(data);
            imagePixelTotal += (long) image.width * image.height;
            // The cap is 8 Mi pixels in total, e.g. eight 1024x1024 textures, or about 32 MiB of
            // ARGB data.
            if (imagePixelTotal > 8L * 1024 * 1024) {
                throw new IllegalArgumentException("Límite de texturas Glue");
            }
            assets.textures.put(key(name), Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888));
        }
        if (!assets.textures.containsKey(key(COMMON + "Glues-BigButton-Up"))) {
            throw new IllegalArgumentException("No se encontró la textura original de los botones en los MPQ");
        }
        // Reemplaza la fuente de respaldo solo cuando el MPQ trae la fuente confirmada.
        byte[] font = reader.read("Fonts/FRIZQT__.TTF");
        // A font larger than 2 MiB counts as missing and keeps the SERIF fallback.
        if (font == null || font.length > 2 * 1024 * 1024) assets.missing.add("Fonts/FRIZQT__.TTF");
        else {
            // createFromFile takes a file, so the bytes pass through a temp file in the cache dir
            // that is deleted whether or not creation succeeds.
            File file = File.createTempFile("glue-font-", ".ttf", context.getCacheDir());
            try {
                try (FileOutputStream output = new FileOutputStream(file)) { output.write(font); }
                assets.font = Typeface.createFromFile(file);
            } finally { file.delete(); }
        }
        return assets;
    }

    /**
     * Computes the frame's box at the given width and height 768, and rejects NaN, infinite, or
     * coordinates beyond ±16384.
     */
    private void validate(String name, float width) {
        if (!layout.named.containsKey(name)) {
            throw new IllegalArgumentException("GlueXML no contiene " + name);
        }
        GlueLayout.Box box = layout.box(name, width, 768f);
        for (float value : new float[]{box.x, box.y, box.w, box.h}) {
            if (!Float.isFinite(value) || Math.abs(value) > 16_384f) {
                throw new IllegalArgumentException("Geometría GlueXML no válida");
            }
        }
    }

    /**
     * Example: "Interface\Glues\Foo.BLP" becomes "interface/glues/foo", because lowercasing runs
     * before the suffix is stripped.
     */
    static String key(String path) { return path.replace('\\', '/').toLowerCase(Locale.ROOT).replaceAll("\\.blp$", ""); }
    /**
     * Returns null for a texture that was missing.
     */
    Bitmap texture(String path) { return textures.get(key(path)); }
}
