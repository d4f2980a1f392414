// Stand-in of the Paper 1.21 server API type org.bukkit.util.Transformation: only the members FlareTokens calls.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    public Transformation(Vector3f p0, AxisAngle4f p1, Vector3f p2, AxisAngle4f p3) { }
}
