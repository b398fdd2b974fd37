package net.minecraft.client.gui;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 */
public class GuiMainMenu extends GuiScreen {
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
