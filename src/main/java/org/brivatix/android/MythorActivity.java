package org.brivatix.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Actividad de arranque: muestra las pantallas Glue y une cada vista con el motor del juego.
 */
public final class MythorActivity extends Activity implements GlueScreenView.Actions {
    private GlueScreenView glue;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        glue = new GlueScreenView(this, this);
        try {
            glue.versionLabel = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        setContentView(glue);
    }

    // ---------------- GlueScreenView.Actions ----------------

    @Override public void permission() {}
    @Override public void settings() {}
    @Override public void login(String account, char[] password) {}
    @Override public void realm(int index) {}
    @Override public void selection(int index) {}
    @Override public void enter(int index) {}
    @Override public void disconnect() {}
    @Override public void openCreator() {}
    @Override public void closeCreator() {}
    @Override public void creator(int action, int a, int b) {}
    @Override public void create(String name) {}
    @Override public void delete(int index) {}
    @Override public void rotate(float degrees) {}
    @Override public void exit() {}
}
