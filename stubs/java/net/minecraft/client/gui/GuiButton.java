package net.minecraft.client.gui;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 */
public class GuiButton {
    public int field_146127_k;
    public String field_146126_j;
    public boolean field_146124_l = true;
    public int x;
    public int y;
    public int width;
    public int height;

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        this.field_146127_k = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.field_146126_j = text;
    }
}
