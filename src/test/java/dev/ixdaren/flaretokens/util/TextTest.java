package dev.ixdaren.flaretokens.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Without a server Ver reads 1.21, so hex colours and small capitals are on. */
class TextTest {

    @Test
    void rendersSmallCapsHexAndDecorations() {
        assertEquals("ꜱᴍᴀʟʟ caps", Text.legacy("<sc>small</sc> caps"));
        assertEquals("§x§f§f§8§8§0§0hex", Text.legacy("&#ff8800hex"));
        assertEquals("§kk§r§ll§r§mm§r§nn§r§oo", Text.legacy("<obf>k</obf><b>l</b><st>m</st><u>n</u><i>o</i>"));
    }

    @Test
    void hexRunTurnsBackEditable() {
        assertEquals("&#ff8800hex", Text.toEditable(Text.legacy("&#ff8800hex")));
    }
}
