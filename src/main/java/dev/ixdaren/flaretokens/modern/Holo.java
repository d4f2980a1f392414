/*
 * Spawns and updates Text Display entities used as floating text. spawn applies every visual
 * setting in one pass, and text later swaps only the string. Offsets and scale go into the display
 * transformation rather than the entity position. The alignment and billboard helpers turn
 * configured names into enum values, case-insensitively.
 */
package dev.ixdaren.flaretokens.modern;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

// Text Display floaters: scale and offsets are applied through the transformation, and the text is
// only touched when the resolved string changed. Unknown alignment/billboard names fall back to
// CENTER/FIXED.
public final class Holo {

    private Holo() {
    }

    public static Entity spawn(Location at, String text, int bgArgb, boolean shadow, boolean seeThrough,
                               String align, String billboard, float scale, float sx, float sy,
                               float ox, float oy, float oz, float viewRange, String scoreboardTag) {
        TextDisplay d = at.getWorld().spawn(at, TextDisplay.class);
        d.setPersistent(false); // never saved with the world
        d.addScoreboardTag(scoreboardTag);
        d.setText(text);
        // A very large line width keeps the client from wrapping long lines; only explicit line
        // breaks split the text.
        d.setLineWidth(4096);
        d.setShadowed(shadow);
        d.setSeeThrough(seeThrough);
        // The vanilla default background is switched off so that the ARGB colour below is the one
        // shown.
        d.setDefaultBackground(false);
        d.setBackgroundColor(Color.fromARGB(bgArgb));
        d.setAlignment(alignment(align));
        d.setBillboard(billboard(billboard));
        // Full block and sky light, so the text stays bright in dark places.
        d.setBrightness(new Display.Brightness(15, 15));
        d.setViewRange(viewRange);
        // Keeps the location's yaw with zero pitch, which matters when the billboard is FIXED.
        d.setRotation(at.getYaw(), 0);
        d.setTransformation(new Transformation(
                new Vector3f(ox, oy, oz), new AxisAngle4f(),
                new Vector3f(scale * sx, scale * sy, scale), new AxisAngle4f()));
        return d;
    }

    public static void text(Entity e, String text) {
        // Entities that are not Text Displays are ignored, and text must be non-null or equals
        // throws.
        if (e instanceof TextDisplay && !text.equals(((TextDisplay) e).getText())) {
            ((TextDisplay) e).setText(text);
        }
    }

    private static TextDisplay.TextAlignment alignment(String s) {
        try {
            // A null or unknown name throws inside the try and falls back to the default below.
            return TextDisplay.TextAlignment.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return TextDisplay.TextAlignment.CENTER;
        }
    }

    private static Display.Billboard billboard(String s) {
        try {
            return Display.Billboard.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return Display.Billboard.FIXED;
        }
    }
}
