// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarFlag: only the members FlareTokens calls.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG;
}
