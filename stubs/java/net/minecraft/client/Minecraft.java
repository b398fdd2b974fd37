package net.minecraft.client;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    public final FontRenderer fontRenderer = new FontRenderer();
    public volatile GuiScreen currentScreen;
    private final GuiToast toasts = new GuiToast();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    /**
     * Runs the task at once, one task at a time, where the game would run it on its next tick.
     */
    public synchronized ListenableFuture<Object> func_152344_a(Runnable task) {
        task.run();
        return Futures.<Object>immediateFuture(null);
    }

    public GuiToast func_193033_an() {
        return toasts;
    }

    /**
     * Displays a screen: GuiOpenEvent goes to the event bus, the old screen is closed, and the new
     * one gets the game and the screen size and is initialised.
     */
    public void func_147108_a(GuiScreen screen) {
        GuiOpenEvent event = new GuiOpenEvent(screen);
        MinecraftForge.EVENT_BUS.post(event);
        GuiScreen next = event.getGui();
        GuiScreen old = currentScreen;
        if (old != null && old != next) {
            old.func_146281_b();
        }
        currentScreen = next;
        if (next != null) {
            next.setWorldAndResolution(this, WIDTH, HEIGHT);
        }
    }
}
