package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 * Drawing prints the screen's strings and button labels to standard output.
 */
public class GuiScreen {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    public List<GuiButton> field_146292_n = new ArrayList<GuiButton>();
    protected FontRenderer field_146289_q;

    public void setWorldAndResolution(Minecraft minecraft, int width, int height) {
        this.field_146297_k = minecraft;
        this.field_146289_q = minecraft.fontRenderer;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        this.func_73866_w_();
    }

    public void func_73866_w_() {
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : field_146292_n) {
            System.out.println((button.field_146124_l ? "  [" + button.field_146127_k + "] " : "      ")
                    + button.field_146126_j);
        }
    }

    public void func_146276_q_() {
        System.out.println("== " + getClass().getSimpleName());
    }

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        System.out.println("  " + text);
    }

    protected <T extends GuiButton> T func_189646_b(T button) {
        field_146292_n.add(button);
        return button;
    }

    /**
     * A mouse click at x, y: the first enabled button under the pointer is pressed.
     */
    public void mouseClicked(int x, int y, int mouseButton) throws IOException {
        for (GuiButton button : new ArrayList<GuiButton>(field_146292_n)) {
            if (button.field_146124_l && x >= button.x && y >= button.y
                    && x < button.x + button.width && y < button.y + button.height) {
                func_146284_a(button);
                return;
            }
        }
    }

    protected void func_146284_a(GuiButton button) throws IOException {
    }

    public void func_146281_b() {
    }
}
