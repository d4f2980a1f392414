// Stands in for Paper's dialogs (the dialog registry entry and the builders of its parts) and for the client's dialog screen: a shown dialog prints under the player's name, and a console line presses one of its buttons.
package standin.screen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import standin.item.StandInInventory;
import standin.world.Body;

public final class StandInDialog implements Dialog, DialogRegistryEntry.Builder {
    private Base base;
    private Confirm type;

    /** Dialog.create: the builder the code fills is the dialog. */
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        StandInDialog d = new StandInDialog();
        value.accept(() -> d);
        return d;
    }

    @Override public DialogRegistryEntry.Builder base(DialogBase base) { this.base = (Base) base; return this; }
    /**
     * Only confirmation types are taken: any other DialogType Paper accepts, such as a notice or a
     * multi-action one, fails the cast with a ClassCastException.
     */
    @Override public DialogRegistryEntry.Builder type(DialogType type) { this.type = (Confirm) type; return this; }

    static String plain(Component c) { return c == null ? "" : ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(c)); }

    private static String number(Float f) { return f == null ? "" : f == Math.rint(f) ? String.valueOf(f.longValue()) : String.valueOf(f); }

    /** Prints the dialog: its title, body, inputs and buttons. */
    public void show(Player p) {
        Body.show(p, "dialog", plain(base.title));
        for (DialogBody b : base.body) {
            if (b instanceof Message) Body.show(p, "dialog", "  " + plain(((Message) b).text));
            else if (b instanceof Item) {
                Item i = (Item) b;
                Body.show(p, "dialog", "  " + StandInInventory.describe(0, i.item).replaceFirst("^slot 0: ", "item "));
                if (i.description != null) Body.show(p, "dialog", "  " + plain(i.description.text));
            }
        }
        for (DialogInput in : base.inputs) Body.show(p, "dialog", "  " + in);
        Body.show(p, "dialog", "  [1] " + plain(type.yes.label) + "   [2] " + plain(type.no.label));
    }

    /** Takes the dialog off the player's screen. */
    public void close(Player p, Body body) {
        if (body.dialog != this) return;
        body.dialog = null;
        Body.show(p, "dialog closed", plain(base.title));
    }

    /**
     * The player presses a button (1 or 2, or its text) with the inputs typed (the initial values
     * for the others), or "close" (escape): the dialog closes, then the button's action runs.
     */
    public void answer(Player p, Body body, String which, Map<String, String> typed) {
        if (which.equalsIgnoreCase("close")) {
            if (!base.escape) throw new IllegalArgumentException("This dialog does not close with escape");
            close(p, body);
            return;
        }
        Button b = which.equals("1") || plain(type.yes.label).equalsIgnoreCase(which) ? type.yes
                : which.equals("2") || plain(type.no.label).equalsIgnoreCase(which) ? type.no : null;
        if (b == null) throw new IllegalArgumentException("The dialog has no button " + which);
        Map<String, String> texts = new HashMap<>();
        Map<String, Float> floats = new HashMap<>();
        for (DialogInput in : base.inputs) {
            if (in instanceof Text) {
                Text t = (Text) in;
                String v = typed.getOrDefault(t.key, t.initial);
                texts.put(t.key, v.length() > t.maxLength ? v.substring(0, t.maxLength) : v);
            } else if (in instanceof Range) {
                Range r = (Range) in;
                float v = typed.containsKey(r.key) ? Float.parseFloat(typed.get(r.key)) : r.initial != null ? r.initial : r.start;
                floats.put(r.key, Math.max(r.start, Math.min(r.end, v)));
            }
        }
        // Only CLOSE takes the dialog off the screen here; with WAIT_FOR_RESPONSE the client would
        // replace it with a waiting screen, while this stub leaves it shown.
        if (base.after == DialogBase.DialogAfterAction.CLOSE) close(p, body);
        // Only custom click actions run; any other action Paper offers, such as running a command
        // or opening a URL, does nothing in this stub.
        if (b.action instanceof Click) ((Click) b.action).run(new DialogResponseView() {
            @Override public String getText(String key) { return texts.get(key); }
            @Override public Float getFloat(String key) { return floats.get(key); }
        }, p);
    }

    // ---- the parts, each its own builder ----

    /** DialogBase.builder: title, body, inputs, escape, pause, what follows a button. */
    public static final class Base implements DialogBase, DialogBase.Builder {
        final Component title;
        List<DialogBody> body = new ArrayList<>();
        List<DialogInput> inputs = new ArrayList<>();
        boolean escape = true, pause = true;
        DialogBase.DialogAfterAction after = DialogBase.DialogAfterAction.CLOSE;

        public Base(Component title) { this.title = title; }

        @Override public DialogBase.Builder afterAction(DialogBase.DialogAfterAction after) { this.after = after; return this; }
        @Override public DialogBase.Builder body(List<? extends DialogBody> body) { this.body = new ArrayList<>(body); return this; }
        @Override public DialogBase.Builder inputs(List<? extends DialogInput> inputs) { this.inputs = new ArrayList<>(inputs); return this; }
        @Override public DialogBase.Builder canCloseWithEscape(boolean escape) { this.escape = escape; return this; }
        /**
         * Only stored and never read, while in Paper a pausing dialog pauses the game in single
         * player.
         */
        @Override public DialogBase.Builder pause(boolean pause) { this.pause = pause; return this; }
        @Override public DialogBase build() { return this; }
    }

    /** ActionButton.builder: a label, a tooltip, a width and an action. */
    public static final class Button implements ActionButton, ActionButton.Builder {
        final Component label;
        Component tooltip;
        int width = 150;
        DialogAction action;

        public Button(Component label) { this.label = label; }

        @Override public ActionButton.Builder action(DialogAction action) { this.action = action; return this; }
        @Override public ActionButton.Builder tooltip(Component tooltip) { this.tooltip = tooltip; return this; }
        @Override public ActionButton.Builder width(int width) { this.width = width; return this; }
        @Override public ActionButton build() { return this; }
    }

    /** DialogAction.customClick: a callback that works as often and as long as its options allow. */
    public static final class Click implements DialogAction.CustomClickAction {
        private final DialogActionCallback callback;
        private final int uses;
        private final Duration lifetime;
        private final long made = System.nanoTime();
        private int used;

        public Click(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.uses = options.uses();
            this.lifetime = options.lifetime();
        }

        void run(DialogResponseView view, Audience who) {
            if (uses != ClickCallback.UNLIMITED_USES && used >= uses || System.nanoTime() - made > lifetime.toNanos()) {
                Bukkit.getServer().getLogger().info("The dialog button's action no longer works");
                return;
            }
            used++;
            callback.accept(view, who);
        }
    }

    /** DialogBody.plainMessage: a text of a width. */
    public static final class Message implements PlainMessageDialogBody {
        final Component text;

        /**
         * The width is dropped, while Paper keeps it on the body for the client's layout.
         */
        public Message(Component text, int width) { this.text = text; }
    }

    /** DialogBody.item: an item with an optional description. */
    public static final class Item implements ItemDialogBody, ItemDialogBody.Builder {
        final ItemStack item;
        Message description;

        public Item(ItemStack item) { this.item = item.clone(); }

        @Override public ItemDialogBody.Builder description(PlainMessageDialogBody description) { this.description = (Message) description; return this; }
        /**
         * Both display flags are ignored here, while Paper keeps them for how the client draws the
         * item.
         */
        @Override public ItemDialogBody.Builder showDecorations(boolean show) { return this; }
        @Override public ItemDialogBody.Builder showTooltip(boolean show) { return this; }
        @Override public ItemDialogBody build() { return this; }
    }

    /** DialogInput.text: a text field under a key. */
    public static final class Text implements TextDialogInput, TextDialogInput.Builder {
        final String key;
        final Component label;
        String initial = "";
        int maxLength = 32;

        public Text(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        @Override public TextDialogInput.Builder initial(String initial) { this.initial = initial; return this; }
        @Override public TextDialogInput.Builder maxLength(int maxLength) { this.maxLength = maxLength; return this; }
        /**
         * Ignored, as is the slider's width below; Paper keeps each input's width for the client.
         */
        @Override public TextDialogInput.Builder width(int width) { return this; }
        @Override public TextDialogInput build() { return this; }

        @Override
        public String toString() { return key + ": " + plain(label) + " [text \"" + initial + "\", at most " + maxLength + "]"; }
    }

    /** DialogInput.numberRange: a slider under a key. */
    public static final class Range implements NumberRangeDialogInput, NumberRangeDialogInput.Builder {
        final String key;
        final Component label;
        final float start, end;
        Float step, initial;

        public Range(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        @Override public NumberRangeDialogInput.Builder initial(Float initial) { this.initial = initial; return this; }
        @Override public NumberRangeDialogInput.Builder step(Float step) { this.step = step; return this; }
        @Override public NumberRangeDialogInput.Builder width(int width) { return this; }
        @Override public NumberRangeDialogInput build() { return this; }

        @Override
        public String toString() {
            return key + ": " + plain(label) + " [" + number(start) + " to " + number(end) + (step == null ? "" : " by " + number(step))
                    + ", at " + number(initial != null ? initial : start) + "]";
        }
    }

    /** DialogType.confirmation: a yes and a no button. */
    public static final class Confirm implements ConfirmationType {
        final Button yes, no;

        public Confirm(ActionButton yes, ActionButton no) {
            this.yes = (Button) yes;
            this.no = (Button) no;
        }
    }

    @Override
    public String toString() { return "StandInDialog{" + plain(base.title) + "}"; }
}
