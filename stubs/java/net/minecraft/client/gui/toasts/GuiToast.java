package net.minecraft.client.gui.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 * Each toast is kept and printed to standard output.
 */
public class GuiToast {
    public final List<IToast> added = new CopyOnWriteArrayList<IToast>();

    public void func_192988_a(IToast toast) {
        added.add(toast);
        System.out.println("[Toast] " + toast);
    }
}
