package org.brivatix.android;

/** Estado compartido de los paneles móviles. */
final class MobilePanels {
    /** Última posición del jugador (x, y) leída de una línea W| del estado móvil. */
    static float[] lastPlayer;

    private MobilePanels() {}
}
