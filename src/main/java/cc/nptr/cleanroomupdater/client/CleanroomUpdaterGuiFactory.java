/*
 * Gives Forge's mod list a config screen for the updater: hasConfigGui reports that one exists,
 * and createConfigGui builds a new UpdaterConfigScreen over whatever screen was showing.
 */
package cc.nptr.cleanroomupdater.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.IModGuiFactory;

/**
 * Opens the updater's config screen from the Config button of Forge's mod list.
 */
public final class CleanroomUpdaterGuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft minecraftInstance) {
    }

    @Override
    public boolean hasConfigGui() {
        return true;
    }

    @Override
    public GuiScreen createConfigGui(GuiScreen parentScreen) {
        // The parent is passed in so the screen can return to it; the mod test expects the parent
        // to be current again after Done.
        return new UpdaterConfigScreen(parentScreen);
    }

    @Override
    public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return null;
    }
}
