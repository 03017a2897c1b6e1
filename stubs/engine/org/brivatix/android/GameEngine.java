/*
 * Stand-in for the native game engine (renderer, world, realm and game servers), which is not
 * rebuilt here. It reads game files as loose files under the Data folder, where MPQ paths name
 * them in any letter case with '\' or '/'; it walks login, realms, characters and the character
 * creator in memory; and it records every input the app sends it in inputs, which runs and tests
 * read. It answers as the real engine would, by calling MythorActivity's engine callbacks on the
 * UI thread. Nothing of a world is simulated: runs and tests play the engine for world data by
 * calling those same callbacks.
 */
package org.brivatix.android;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameEngine {
    /** Races: id, name, model file, faction (0 Égida, 1 Furia). */
    private static final Object[][] RACES = {
            {1, "Humano", "Human", 0}, {3, "Enano", "Dwarf", 0}, {4, "Elfo de la noche", "NightElf", 0},
            {2, "Orco", "Orc", 1}, {5, "No-muerto", "Scourge", 1}, {6, "Tauren", "Tauren", 1}};
    /** Classes: id, name, icon key. */
    private static final Object[][] CLASSES = {
            {1, "Guerrero", "Warrior"}, {3, "Cazador", "Hunter"}, {5, "Sacerdote", "Priest"}, {8, "Mago", "Mage"}};
    /** Skin, face, hair style, hair colour and facial feature counts. */
    private static final int[] COUNTS = {6, 5, 8, 7, 4};
    private static final String[] SYLLABLES = {"ar", "bel", "dor", "en", "gal", "is", "kor", "la", "mir", "on", "ra", "thal", "un", "vor"};

    private final MythorActivity host;
    private final File data;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** Every input the app sent, one line each, in order. */
    final List<String> inputs = new ArrayList<>();
    /** Characters by account: {name, race index, class index}. */
    private final Map<String, List<Object[]>> characters = new HashMap<>();
    private String account, player = "";
    /** The chat line being typed. */
    private final StringBuilder chatLine = new StringBuilder();
    private int race, cls, sex;
    private final int[] features = new int[5];

    GameEngine(MythorActivity host, File data) {
        this.host = host;
        this.data = data;
    }

    /** The bytes of the loose file that the MPQ path names, or null. */
    byte[] read(String path) {
        File file = data;
        for (String part : path.split("[\\\\/]+")) {
            if (part.isEmpty()) continue;
            File[] children = file.listFiles();
            file = null;
            if (children != null)
                for (File child : children)
                    if (child.getName().equalsIgnoreCase(part)) file = child;
            if (file == null) return null;
        }
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException error) {
            return null;
        }
    }

    /** Records one input: its name, then its values. */
    void input(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) line.append(line.length() == 0 ? "" : " ").append(part);
        inputs.add(line.toString());
    }

    // ---------------- Login, realms and characters ----------------

    void login(String name) {
        input("login", name);
        account = name.toLowerCase(Locale.ROOT);
        characters.putIfAbsent(account, new ArrayList<>());
        snapshot(2, "Elige un reino.");
    }

    void realm(int index) {
        input("realm", index);
        snapshot(4, "");
        main.post(() -> host.onScene3d(true));
    }

    void selection(int index) { input("selection", index); }

    void rotate(float degrees) { input("rotate", degrees); }

    void enter(int index) {
        input("enter", index);
        List<Object[]> list = characters.get(account);
        if (list == null || index < 0 || index >= list.size()) return;
        player = (String) list.get(index)[0];
        snapshot(5, "Entrando en el mundo…");
        main.post(() -> {
            host.onWorld(true);
            host.onPlayer(player, 1, 100, 100, 120, 120, 0);
            host.onAudio("music|1|Sound\\Music\\Velmora.wav");
        });
    }

    void disconnect() {
        input("disconnect");
        if (!player.isEmpty()) main.post(() -> host.onWorld(false));
        player = "";
        account = null;
        snapshot(0, "");
        main.post(() -> host.onScene3d(false));
    }

    void delete(int index) {
        input("delete", index);
        List<Object[]> list = characters.get(account);
        if (list != null && index >= 0 && index < list.size()) list.remove(index);
        snapshot(4, "Personaje borrado.");
    }

    private void snapshot(int stage, String message) {
        try {
            JSONObject snapshot = new JSONObject().put("stage", stage).put("message", message);
            if (stage == 2) snapshot.put("realms", new JSONArray().put("Velmora"));
            JSONArray list = new JSONArray();
            if (account != null)
                for (Object[] character : characters.get(account))
                    list.put(character[0] + " — Nivel 1 " + RACES[(int) character[1]][1] + " "
                            + CLASSES[(int) character[2]][1]);
            snapshot.put("characters", list);
            String text = snapshot.toString();
            main.post(() -> host.onNetwork(text));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    // ---------------- In the world ----------------

    /** The stand-in draws no original interface, so no pointer is ever over it. */
    boolean pointerOnUi() { return false; }

    /** Asks for a spell's name, icon and recovery; the world's data answers through onSpell. */
    void spell(int id) { input("spell", id); }

    /** Typed text goes into the chat line. */
    void text(String text) {
        input("text", text);
        chatLine.append(text);
    }

    /** 0 enter sends the chat line, 1 deletes, 2 escape drops the line. */
    void key(int code) {
        input("key", code);
        if (code == 1 && chatLine.length() > 0) chatLine.setLength(chatLine.length() - 1);
        if (code == 0 && chatLine.length() > 0) {
            String line = chatLine.toString(), from = player;
            main.post(() -> host.onChat(from, line));
        }
        if (code == 0 || code == 2) chatLine.setLength(0);
    }

    // ---------------- Character creator ----------------

    void openCreator() {
        input("openCreator");
        race = cls = sex = 0;
        creatorState("", "");
    }

    void closeCreator() { input("closeCreator"); }

    /** 1 race by id, 2 class by id, 3 gender, 4 feature a by step b, 5 random, 6 random name. */
    void creator(int action, int a, int b) {
        input("creator", action, a, b);
        String name = "";
        if (action == 1) race = index(RACES, a, race);
        else if (action == 2) cls = index(CLASSES, a, cls);
        else if (action == 3) sex = a == 1 ? 1 : 0;
        else if (action == 4 && a >= 0 && a < 5) features[a] = Math.floorMod(features[a] + b, COUNTS[a]);
        else if (action == 5) {
            race = random.nextInt(RACES.length);
            cls = random.nextInt(CLASSES.length);
            sex = random.nextInt(2);
            for (int i = 0; i < 5; i++) features[i] = random.nextInt(COUNTS[i]);
        } else if (action == 6) {
            StringBuilder made = new StringBuilder();
            for (int i = 0, n = 2 + random.nextInt(2); i < n; i++) made.append(SYLLABLES[random.nextInt(SYLLABLES.length)]);
            name = Character.toUpperCase(made.charAt(0)) + made.substring(1);
        }
        creatorState(name, "");
    }

    void create(String name) {
        input("create", name);
        String trimmed = name.trim();
        boolean taken = false;
        for (List<Object[]> list : characters.values())
            for (Object[] character : list) taken |= ((String) character[0]).equalsIgnoreCase(trimmed);
        if (trimmed.isEmpty() || account == null) creatorState("", "Escribe un nombre.");
        else if (taken) creatorState("", "Ese nombre ya está en uso.");
        else {
            characters.get(account).add(new Object[]{trimmed, race, cls});
            main.post(() -> host.onCreatorState("{\"created\":true}"));
            snapshot(4, "Personaje creado.");
        }
    }

    private static int index(Object[][] table, int id, int fallback) {
        for (int i = 0; i < table.length; i++) if ((int) table[i][0] == id) return i;
        return fallback;
    }

    private void creatorState(String name, String error) {
        try {
            JSONArray races = new JSONArray(), classes = new JSONArray(), counts = new JSONArray();
            for (Object[] row : RACES)
                races.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("file", row[2])
                        .put("faction", row[3]).put("enabled", true));
            for (Object[] row : CLASSES)
                classes.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("file", row[2])
                        .put("enabled", true));
            for (int count : COUNTS) counts.put(count);
            JSONObject state = new JSONObject().put("races", races).put("classes", classes)
                    .put("look", new JSONArray().put(RACES[race][0]).put(CLASSES[cls][0]).put(sex))
                    .put("counts", counts).put("facial", sex == 0 ? "BEARD" : "EARRINGS")
                    .put("features", new JSONArray(features)).put("name", name);
            if (!error.isEmpty()) state.put("error", error);
            String text = state.toString();
            main.post(() -> host.onCreatorState(text));
        } catch (JSONException error2) {
            throw new IllegalStateException(error2);
        }
    }
}
