/*
 * Builds a Paper confirmation dialog from a mutable Spec and shows it to a player. show converts
 * every legacy-§ string to an Adventure component through c, then assembles body entries, up to
 * two inputs and two buttons. The buttons' click callbacks share the ONCE options. Only the yes
 * callback receives an Answer, whose lookups go through read against the response view. close
 * hides any open dialog and ignores failures.
 */
package dev.ixdaren.flaretokens.modern;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Paper's dialog API: a modal window in the client — a title, optional body (an item + text and/or
// plain lines), optional inputs (text field / slider, read back as strings), and confirm + cancel
// buttons. The dialog is built per call and shown with Audience#showDialog.
public final class Dialogs {

    /**
     * Each button callback may fire only once and stops working ten minutes after the dialog is
     * built.
     */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(10)).build();

    private Dialogs() {}

    /** Everything a dialog can show, already legacy-§ formatted. */
    public static final class Spec {
        public String title = "";
        public List<String> body = new ArrayList<>();
        public ItemStack item;                  // optional body item above the text
        public List<String> itemText = new ArrayList<>();
        /**
         * Base width for plain body lines. Item text uses width minus 60 and inputs use width
         * minus 20, both at least 40. For example, 240 gives 180 and 220.
         */
        public int width = 240;
        public String yes = "Yes";
        public String yesTooltip = "";
        public String no = "No";
        public String noTooltip = "";
        public int buttonWidth = 150;
        public boolean escape = true;
        public boolean pause = false;
        // Input 1 — optional free-text field (null key = none).
        public String textKey;
        public String textLabel = "";
        public String textInitial = "";
        /**
         * Clamped to at least 1 when the field is built, so 0 or a negative value still gives a
         * one-character field.
         */
        public int textMax = 16;
        // Input 2 — optional amount input (null key = none); a slider when configured, else a text field.
        public String amountKey;
        public String amountLabel = "";
        public boolean slider;
        /**
         * Defaults give a 1 to 100 slider in steps of 1, starting at 1.
         */
        public float sliderMin = 1, sliderMax = 100, sliderStep = 1, sliderInitial = 1;
        public String amountInitial = "";
    }

    public interface Answer {
        /** Reads an input back by the key it was declared with ("" when unknown/unsupported). */
        String text(String key);
    }

    private static Component c(String legacy) {
        // A null string becomes an empty component; § colour codes are decoded by the section-sign
        // serializer.
        return LegacyComponentSerializer.legacySection().deserialize(legacy == null ? "" : legacy);
    }

    /** Shows the dialog; yes runs with the typed answers, no (when given) runs on cancel. */
    public static void show(Player p, Spec spec, Consumer<Answer> yes, Runnable no) {
        List<DialogBody> body = new ArrayList<>();
        if (spec.item != null) {
            // The item text lines are joined with newlines into one description, which is attached
            // only when there is at least one line.
            body.add(DialogBody.item(spec.item)
                    .description(spec.itemText.isEmpty() ? null : DialogBody.plainMessage(
                            c(String.join("\n", spec.itemText)), Math.max(40, spec.width - 60)))
                    .showDecorations(true).showTooltip(true).build());
        }
        for (String line : spec.body) {
            body.add(DialogBody.plainMessage(c(line), spec.width));
        }
        List<DialogInput> inputs = new ArrayList<>();
        if (spec.textKey != null) {
            inputs.add(DialogInput.text(spec.textKey, c(spec.textLabel))
                    .width(Math.max(40, spec.width - 20))
                    .initial(spec.textInitial == null ? "" : spec.textInitial)
                    .maxLength(Math.max(1, spec.textMax)).build());
        }
        if (spec.amountKey != null) {
            if (spec.slider) {
                // The initial value is clamped into [sliderMin, sliderMax]; for example min 1, max
                // 100 and initial 250 start the slider at 100.
                float init = Math.max(spec.sliderMin, Math.min(spec.sliderMax, spec.sliderInitial));
                inputs.add(DialogInput.numberRange(spec.amountKey, c(spec.amountLabel),
                                spec.sliderMin, spec.sliderMax)
                        .width(Math.max(40, spec.width - 20)).step(spec.sliderStep).initial(init).build());
            } else {
                // A typed amount is capped at 20 characters and is read back as the raw string, so
                // the caller must parse it.
                inputs.add(DialogInput.text(spec.amountKey, c(spec.amountLabel))
                        .width(Math.max(40, spec.width - 20))
                        .initial(spec.amountInitial == null ? "" : spec.amountInitial).maxLength(20).build());
            }
        }
        DialogBase base = DialogBase.builder(c(spec.title))
                .body(body).inputs(inputs)
                .canCloseWithEscape(spec.escape).pause(spec.pause)
                .afterAction(DialogBase.DialogAfterAction.CLOSE).build();
        ActionButton yesBtn = ActionButton.builder(c(spec.yes))
                .tooltip(spec.yesTooltip == null || spec.yesTooltip.isEmpty() ? null : c(spec.yesTooltip))
                .width(spec.buttonWidth)
                .action(DialogAction.customClick((view, aud) -> yes.accept(key -> read(view, key)), ONCE))
                .build();
        ActionButton noBtn = ActionButton.builder(c(spec.no))
                .tooltip(spec.noTooltip == null || spec.noTooltip.isEmpty() ? null : c(spec.noTooltip))
                .width(spec.buttonWidth)
                .action(no == null ? null
                        : DialogAction.customClick((view, aud) -> no.run(), ONCE))
                .build();
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(base).type(DialogType.confirmation(yesBtn, noBtn)));
        p.showDialog(dialog);
    }

    // Reads an input: text fields arrive as their string, sliders as floats (rounded).
    private static String read(DialogResponseView view, String key) {
        // Text inputs are tried first; if no text comes back, the key is read as a slider float
        // and rounded, so 7.6 becomes "8". Any error in either lookup gives "".
        if (view == null || key == null) return "";
        try {
            String t = view.getText(key);
            if (t != null) return t;
        } catch (Throwable ignored) {}
        try {
            Float f = view.getFloat(key);
            return f == null ? "" : String.valueOf(Math.round(f));
        } catch (Throwable ignored) {}
        return "";
    }

    /** Closes whatever dialog the player has open, if any. */
    public static void close(Player p) {
        // Errors from the close call are swallowed, making this a no-op when it fails.
        try {
            p.closeDialog();
        } catch (Throwable ignored) {
        }
    }
}
