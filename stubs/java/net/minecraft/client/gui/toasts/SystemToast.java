package net.minecraft.client.gui.toasts;

import net.minecraft.util.text.ITextComponent;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 */
public class SystemToast implements IToast {
    private final ITextComponent title;
    private final ITextComponent subtitle;

    public SystemToast(Type type, ITextComponent title, ITextComponent subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        return title + (subtitle == null ? "" : ": " + subtitle);
    }

    public enum Type {
        TUTORIAL_HINT
    }
}
