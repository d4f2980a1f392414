// Stands in for the game client's text display: legacy strings, Bungee and Adventure components as plain text, colour codes stripped.
package standin;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;

final class Plain {
    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    private Plain() { }

    static String of(String legacy) { return legacy == null ? "" : CODES.matcher(legacy).replaceAll(""); }

    static String of(BaseComponent... parts) {
        StringBuilder b = new StringBuilder();
        if (parts != null) {
            for (BaseComponent p : parts) {
                if (p != null) b.append(p.toPlainText());
            }
        }
        return of(b.toString());
    }

    static String of(Component component) {
        return component == null ? "" : of(PlainTextComponentSerializer.plainText().serialize(component));
    }
}
