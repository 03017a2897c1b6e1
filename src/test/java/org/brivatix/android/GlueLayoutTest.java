/*
 * Feeds GlueXML strings to GlueLayout.add and checks the boxes that box(name, width, height)
 * resolves on a 1024 × 768 screen, along with the inputs that add or box refuse. The helper layout
 * adds each string as UTF-8 in order, so a virtual template from an earlier file serves inherits
 * in a later one. assertBox compares x, y, width and height within 0.01. Boxes use screen
 * coordinates with y growing downward, so an anchor y of -20 lands at y 20.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlueLayoutTest {
    static GlueLayout layout(String... files) throws Exception {
        GlueLayout layout = new GlueLayout();
        for (String xml : files) layout.add(xml.getBytes(StandardCharsets.UTF_8));
        return layout;
    }

    static void assertBox(GlueLayout.Box box, float x, float y, float w, float h) {
        assertEquals(x, box.x, 0.01f);
        assertEquals(y, box.y, 0.01f);
        assertEquals(w, box.w, 0.01f);
        assertEquals(h, box.h, 0.01f);
    }

    /**
     * A 100 × 20 size in the AbsDimension form; the Login frame instead puts x and y attributes
     * directly on Size, and both forms are read.
     */
    private static final String SIZE = "<Size><AbsDimension x=\"100\" y=\"20\"/></Size>";

    @Test
    public void anchorsInheritsAndParentNames() throws Exception {
        GlueLayout layout = layout(
                "<Ui><Button name=\"Template\" virtual=\"true\">" + SIZE + "</Button></Ui>",
                "<Ui><Frame name=\"Login\"><Size x=\"400\" y=\"300\"/>"
                        + "<Anchors><Anchor point=\"TOPLEFT\" x=\"10\" y=\"-20\"/></Anchors><Frames>"
                        + "<Button name=\"$parentOk\" inherits=\"Template\">"
                        + "<Anchors><Anchor point=\"CENTER\"/></Anchors></Button>"
                        + "<Button name=\"$parentBelow\" inherits=\"Template\"><Anchors>"
                        + "<Anchor point=\"TOP\" relativeTo=\"$parentOk\" relativePoint=\"BOTTOM\">"
                        + "<Offset><AbsDimension x=\"0\" y=\"-5\"/></Offset></Anchor></Anchors></Button>"
                        + "<Frame name=\"$parentWide\"><Anchors><Anchor point=\"TOPLEFT\" x=\"5\"/>"
                        + "<Anchor point=\"BOTTOMRIGHT\" x=\"-5\"/></Anchors></Frame>"
                        + "<Frame name=\"$parentAll\" setAllPoints=\"true\">" + SIZE + "</Frame>"
                        + "</Frames></Frame></Ui>");
        // A TOPLEFT anchor at x 10, y -20 with no relativeTo places the frame at (10, 20) from the
        // screen's top left.
        assertBox(layout.box("Login", 1024, 768), 10, 20, 400, 300);
        // The template's size, centred in the parent: 10 + 200 - 50, 20 + 150 - 10.
        assertBox(layout.box("LoginOk", 1024, 768), 160, 160, 100, 20);
        // Below's top meets Ok's bottom at 160 + 20 = 180, and the offset y of -5 moves it 5 down
        // to 185; x stays centred at 160.
        assertBox(layout.box("LoginBelow", 1024, 768), 160, 185, 100, 20);
        // Two anchors on opposite sides set the extent.
        assertBox(layout.box("LoginWide", 1024, 768), 15, 20, 390, 300);
        // setAllPoints takes the parent's box and ignores the frame's own 100 × 20 size.
        assertBox(layout.box("LoginAll", 1024, 768), 10, 20, 400, 300);
        // An unknown name is the whole screen.
        assertBox(layout.box("Nothing", 1024, 768), 0, 0, 1024, 768);
    }

    @Test
    public void refusals() throws Exception {
        // A and B each anchor to the other; add accepts them, and the cycle only surfaces when box
        // resolves A.
        GlueLayout cycle = layout("<Ui><Frame name=\"A\"><Anchors><Anchor point=\"TOP\" relativeTo=\"B\"/></Anchors></Frame>"
                + "<Frame name=\"B\"><Anchors><Anchor point=\"TOP\" relativeTo=\"A\"/></Anchors></Frame></Ui>");
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> cycle.box("A", 1024, 768));
        assertEquals("Ciclo de anclas en GlueXML", error.getMessage());
        // A DOCTYPE is refused already at add, with its own message.
        assertEquals("DOCTYPE no permitido", assertThrows(IllegalArgumentException.class,
                () -> layout("<!DOCTYPE Ui><Ui/>")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new GlueLayout().add(null));
        // One byte over 1 MiB (1,048,576).
        assertThrows(IllegalArgumentException.class, () -> new GlueLayout().add(new byte[1_048_577]));
        StringBuilder deep = new StringBuilder();
        // 66 nested Frame elements are refused as over the limit.
        for (int i = 0; i < 66; i++) deep.append("<Frame>");
        for (int i = 0; i < 66; i++) deep.append("</Frame>");
        assertEquals("Limite de GlueXML", assertThrows(IllegalArgumentException.class,
                () -> layout(deep.toString())).getMessage());
        // The 30,000-node cap counts every file added.
        String many = "<Ui>" + "<Frame/>".repeat(20_000) + "</Ui>";
        // One file of 20,001 elements fits under 30,000, but adding it again brings the total to
        // 40,002.
        GlueLayout twice = layout(many);
        assertThrows(IllegalArgumentException.class, () -> twice.add(many.getBytes(StandardCharsets.UTF_8)));
    }
}
