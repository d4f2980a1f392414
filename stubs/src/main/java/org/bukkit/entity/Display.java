// Stand-in of the Paper 1.21 server API type org.bukkit.entity.Display: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBillboard(Display.Billboard p0);
    void setBrightness(Display.Brightness p0);
    void setTransformation(Transformation p0);
    void setViewRange(float p0);
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER;
    }
    public static class Brightness {
        public Brightness(int p0, int p1) { }
    }
}
