package standins;

import cc.nptr.cleanroomupdater.CleanroomUpdaterMod;
import cc.nptr.cleanroomupdater.core.CleanroomUpdaterCorePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * Example host, standing in for the game that loads the mod: it starts the coremod and the mod on
 * the stand-ins as Forge would, then opens the main menu. Lines on standard input then act as the
 * player: "config" opens the mod's config screen as the mod list's Config button does, and a number
 * clicks the button with that id on the current screen. End of input closes the screen and ends
 * the run.
 *
 * <p>Usage: ExampleHost --gameDir DIR --version ID
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> launchArguments = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            launchArguments.put(args[i], args[i + 1]);
        }
        if (!launchArguments.containsKey("--gameDir") || !launchArguments.containsKey("--version")) {
            System.err.println("Usage: ExampleHost --gameDir DIR --version ID");
            System.exit(2);
        }
        Launch.blackboard.put("forgeLaunchArgs", launchArguments);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("mcLocation", new File(launchArguments.get("--gameDir")));
        System.out.println("[host] coremod: injectData, mcLocation " + data.get("mcLocation"));
        new CleanroomUpdaterCorePlugin().injectData(data);

        System.out.println("[host] mod: preInit, loadComplete");
        CleanroomUpdaterMod mod = new CleanroomUpdaterMod();
        mod.preInit(new FMLPreInitializationEvent());
        mod.loadComplete(new FMLLoadCompleteEvent());

        Minecraft minecraft = Minecraft.func_71410_x();
        minecraft.func_147108_a(new GuiMainMenu());
        minecraft.currentScreen.func_73863_a(0, 0, 0F);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            GuiScreen current = minecraft.currentScreen;
            if ("config".equals(line.trim())) {
                String factoryName = CleanroomUpdaterMod.class.getAnnotation(Mod.class).guiFactory();
                IModGuiFactory factory = (IModGuiFactory) Class.forName(factoryName).newInstance();
                factory.initialize(minecraft);
                minecraft.func_147108_a(factory.createConfigGui(current));
            } else if (line.trim().matches("-?[0-9]+")) {
                int id = Integer.parseInt(line.trim());
                for (GuiButton button : current.field_146292_n) {
                    if (button.field_146127_k == id) {
                        current.mouseClicked(button.x + button.width / 2, button.y + button.height / 2, 0);
                        break;
                    }
                }
            } else {
                continue;
            }
            minecraft.currentScreen.func_73863_a(0, 0, 0F);
        }
        minecraft.func_147108_a(null);
    }
}
