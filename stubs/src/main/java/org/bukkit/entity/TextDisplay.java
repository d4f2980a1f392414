// Stand-in of the Paper 1.21 server API type org.bukkit.entity.TextDisplay: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();
    void setAlignment(TextDisplay.TextAlignment p0);
    void setBackgroundColor(Color p0);
    void setDefaultBackground(boolean p0);
    void setLineWidth(int p0);
    void setSeeThrough(boolean p0);
    void setShadowed(boolean p0);
    void setText(String p0);
    public enum TextAlignment {
        CENTER, LEFT, RIGHT;
    }
}
