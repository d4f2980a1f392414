// Stands in for the game client's text display: legacy strings, Bungee and Adventure components as plain text, colour codes stripped
// (a link's address follows its text).
package standin;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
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
        StringBuilder links = new StringBuilder();
        if (parts != null) for (BaseComponent p : parts) links(p, links);
        return of(b.toString()) + links;
    }

    static String of(Component component) {
        if (component == null) return "";
        StringBuilder links = new StringBuilder();
        links(component, links);
        return of(PlainTextComponentSerializer.plainText().serialize(component)) + links;
    }

    private static void links(BaseComponent c, StringBuilder out) {
        if (c == null) return;
        net.md_5.bungee.api.chat.ClickEvent e = c.getClickEvent();
        if (e != null && e.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL) out.append(" <").append(e.getValue()).append('>');
        if (c.getExtra() != null) for (BaseComponent child : c.getExtra()) links(child, out);
    }

    /** The address a click on the text opens, as " <address>" after the text (a client shows it on click). */
    private static void links(Component c, StringBuilder out) {
        ClickEvent e = c.clickEvent();
        if (e != null && e.action() == ClickEvent.Action.OPEN_URL) out.append(" <").append(e.value()).append('>');
        for (Component child : c.children()) links(child, out);
    }
}
