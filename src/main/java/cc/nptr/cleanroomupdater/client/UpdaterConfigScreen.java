/*
 * Settings screen for the updater's enabled flag, cooldown in days and force-once flag. The values
 * are copied once from the stored configuration into local fields. Button clicks change only those
 * fields and refresh the labels. The layout method clears and rebuilds the buttons on every run
 * but loads only the first time, so edits survive a rebuild. Pressing Done or closing the screen
 * writes the values back through userSettings on the loaded configuration, and at most one save is
 * attempted per screen instance.
 */
package cc.nptr.cleanroomupdater.client;

import cc.nptr.cleanroomupdater.runtime.UpdaterConfig;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;
import cc.nptr.cleanroomupdater.runtime.UpdaterRuntime;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UpdaterConfigScreen extends GuiScreen {
    private static final Logger LOGGER = LogManager.getLogger("Cleanroom Updater");
    /**
     * Ids the click handler switches on. The cooldown label button gets -1, which falls into the
     * default branch.
     */
    private static final int DONE = 0;
    private static final int ENABLED = 1;
    private static final int COOLDOWN_DOWN = 2;
    private static final int COOLDOWN_UP = 3;
    private static final int FORCE_ONCE = 4;

    private final GuiScreen parent;
    private UpdaterPaths paths;
    private UpdaterConfig original;
    private boolean enabled;
    private int cooldownDays;
    private boolean forceOnce;
    private GuiButton enabledButton;
    private GuiButton cooldownButton;
    private GuiButton forceButton;
    private boolean initialized;
    /**
     * Done saves and the close override saves too, so this flag limits the write to one attempt.
     */
    private boolean saveAttempted;

    public UpdaterConfigScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        this.field_146292_n.clear();
        // Loading happens on the first run only. Later runs keep the user's unsaved edits.
        if (!this.initialized) {
            this.paths = UpdaterRuntime.INSTANCE.paths();
            // With no paths the screen shows defaults and save later returns without writing, so
            // edits are not kept.
            if (this.paths == null) {
                LOGGER.error("Updater paths are unavailable; using in-memory defaults");
                this.original = UpdaterConfig.defaults();
            }
            try {
                if (this.paths != null) {
                    // If create or load throws, defaults are used but paths stays set, so a later
                    // save still writes.
                    this.paths.create();
                    this.original = UpdaterConfig.load(this.paths);
                }
            } catch (Exception exception) {
                LOGGER.error("Could not load updater settings", exception);
                this.original = UpdaterConfig.defaults();
            }
            this.enabled = this.original.enabled();
            this.cooldownDays = this.original.cooldownDays();
            this.forceOnce = this.original.forceUpdateOnce();
            this.initialized = true;
        }

        // Widgets are placed around the center. The cooldown row is a 40-wide minus at center-100
        // to center-60, a 110-wide label from center-55 to center+55, and a 40-wide plus from
        // center+60 to center+100.
        int center = this.field_146294_l / 2;
        this.enabledButton = this.func_189646_b(new GuiButton(ENABLED, center - 100, 48, 200, 20, ""));
        this.func_189646_b(new GuiButton(COOLDOWN_DOWN, center - 100, 92, 40, 20, "-"));
        this.cooldownButton = this.func_189646_b(new GuiButton(-1, center - 55, 92, 110, 20, ""));
        this.cooldownButton.field_146124_l = false;
        this.func_189646_b(new GuiButton(COOLDOWN_UP, center + 60, 92, 40, 20, "+"));
        this.forceButton = this.func_189646_b(new GuiButton(FORCE_ONCE, center - 100, 128, 200, 20, ""));
        this.func_189646_b(new GuiButton(DONE, center - 100, this.field_146295_m - 28, 200, 20,
                I18n.func_135052_a("gui.done")));
        // Labels are filled only now because refreshLabels writes into the buttons created above.
        this.refreshLabels();
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        // A button failing this flag check, such as the cooldown label set false above, is
        // ignored.
        if (!button.field_146124_l) {
            return;
        }
        switch (button.field_146127_k) {
            case ENABLED:
                this.enabled = !this.enabled;
                break;
            case COOLDOWN_DOWN:
                // Cooldown stays within 0 to 365. Minus at 0 leaves it at 0, and plus at 365
                // leaves it at 365.
                if (this.cooldownDays > 0) {
                    this.cooldownDays--;
                }
                break;
            case COOLDOWN_UP:
                if (this.cooldownDays < 365) {
                    this.cooldownDays++;
                }
                break;
            case FORCE_ONCE:
                this.forceOnce = !this.forceOnce;
                break;
            case DONE:
                // Saves, switches back to the parent and returns early, which skips the relabel
                // for a screen that is leaving.
                this.save();
                this.field_146297_k.func_147108_a(this.parent);
                return;
            default:
                return;
        }
        this.refreshLabels();
    }

    private void refreshLabels() {
        // Each label is a translation key formatted with the current value, and the on/off and
        // yes/no words are translated as well.
        this.enabledButton.field_146126_j = I18n.func_135052_a(
                "config.cleanroomupdater.auto", onOff(this.enabled));
        this.cooldownButton.field_146126_j = I18n.func_135052_a(
                "config.cleanroomupdater.cooldown", this.cooldownDays);
        this.forceButton.field_146126_j = I18n.func_135052_a(
                "config.cleanroomupdater.force", yesNo(this.forceOnce));
    }

    private static String onOff(boolean value) {
        return I18n.func_135052_a(value ? "options.on" : "options.off");
    }

    private static String yesNo(boolean value) {
        return I18n.func_135052_a(value ? "gui.yes" : "gui.no");
    }

    private void save() {
        if (this.saveAttempted) {
            return;
        }
        this.saveAttempted = true;
        if (this.paths == null) {
            return;
        }
        try {
            // The three edited values go through userSettings on the loaded configuration, and the
            // result is saved. Errors are only logged, so leaving the screen goes ahead.
            this.original.userSettings(this.enabled, this.cooldownDays, this.forceOnce).save(this.paths);
        } catch (Exception exception) {
            LOGGER.error("Could not save updater settings", exception);
        }
    }

    @Override
    public void func_146281_b() {
        // After Done has already saved, saveAttempted makes this call a no-op.
        this.save();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Draws the title at y 20 and the cooldown caption at y 78, both centered, before calling
        // super.
        this.func_146276_q_();
        this.func_73732_a(this.field_146289_q,
                I18n.func_135052_a("config.cleanroomupdater.title"),
                this.field_146294_l / 2, 20, 0xFFFFFF);
        this.func_73732_a(this.field_146289_q,
                I18n.func_135052_a("config.cleanroomupdater.cooldown.label"),
                this.field_146294_l / 2, 78, 0xA0A0A0);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
