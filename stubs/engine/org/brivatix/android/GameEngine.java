/*
 * Stand-in for the native game engine (renderer, world, realm and game servers), which is not
 * rebuilt here. It reads game files as loose files under the Data folder, where MPQ paths name
 * them in any letter case with '\' or '/'.
 */
package org.brivatix.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class GameEngine {
    private final File data;

    GameEngine(File data) {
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
}
