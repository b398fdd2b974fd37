/*
 * Starts the mod the way its host would and checks three steps in a fixed order on one shared game
 * directory. The first test runs the core plugin and the mod's lifecycle hooks over a pending
 * 0.3.0 activation. The second drives the ready toast through the shared UpdaterRuntime status.
 * The third opens the config screen through the factory named in the @Mod annotation and clicks
 * its buttons. Because the directory carries over, the third test starts from the enabled:false
 * config that the first test wrote.
 */
package cc.nptr.cleanroomupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.nptr.cleanroomupdater.core.CleanroomUpdaterCorePlugin;
import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.runtime.UpdateStatus;
import cc.nptr.cleanroomupdater.runtime.UpdaterConfig;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;
import cc.nptr.cleanroomupdater.runtime.UpdaterRuntime;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.toasts.IToast;
import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod as its host starts it. UpdaterRuntime and UpdateNotifier are one per JVM, so the tests
 * run in order on the one start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CleanroomUpdaterModTest {
    /**
     * Static, so every ordered test sees the same directory and files.
     */
    @TempDir
    static Path game;
    private static final Minecraft MINECRAFT = Minecraft.func_71410_x();

    @Test
    @Order(1)
    void startMarksThePendingActivationHealthyAtLoadComplete() throws Exception {
        TestGames.installer(game, "0.2.0");
        TestGames.pending(game, "0.3.0");
        UpdaterPaths paths = new UpdaterPaths(game);
        Files.writeString(paths.config(), "{\"enabled\":false}");
        // The running version is set to the pending 0.3.0, and the launch args name the test
        // version id; after injectData, the pending record must read ATTEMPTED.
        System.setProperty("cleanroom.version", "0.3.0");
        Launch.blackboard.put("forgeLaunchArgs", Map.of("--version", TestGames.ID));

        new CleanroomUpdaterCorePlugin().injectData(Map.of("mcLocation", game.toFile()));
        JsonObject record = Jsons.readObject(paths.pending());
        assertEquals("ATTEMPTED", record.get("state").getAsString());

        CleanroomUpdaterMod mod = new CleanroomUpdaterMod();
        mod.preInit(new FMLPreInitializationEvent());
        mod.loadComplete(new FMLLoadCompleteEvent());
        // loadComplete marks the attempt healthy: the pending record is gone, and a
        // healthy-<id>.json for the same record id sits under transactions.
        assertFalse(Files.exists(paths.pending()));
        assertTrue(Files.exists(paths.transactions().resolve("healthy-" + record.get("id").getAsString() + ".json")));

        // The status may change after loadComplete returns, so the loop polls up to 100 times at
        // 50 ms each, about 5 seconds, until the disabled config shows.
        for (int i = 0; i < 100 && UpdaterRuntime.INSTANCE.status().state() != UpdateStatus.State.DISABLED; i++) {
            Thread.sleep(50);
        }
        assertEquals(UpdateStatus.State.DISABLED, UpdaterRuntime.INSTANCE.status().state());
    }

    @Test
    @Order(2)
    void mainMenuShowsTheReadyToastOnce() {
        // The second argument is true here, and the expected toast text below asks for a full
        // launcher restart.
        UpdaterRuntime.INSTANCE.status().ready("ready", true);
        List<IToast> toasts = MINECRAFT.func_193033_an().added;

        // Handing a new main menu to func_147108_a twice must still add only one toast to the
        // added list.
        MINECRAFT.func_147108_a(new GuiMainMenu());
        MINECRAFT.func_147108_a(new GuiMainMenu());

        assertEquals(1, toasts.size());
        assertEquals("Cleanroom update ready: Fully restart the launcher to use it", toasts.get(0).toString());
    }

    @Test
    @Order(3)
    void configScreenSavesItsSettingsOnDone() throws Exception {
        GuiScreen parent = MINECRAFT.currentScreen;
        String factory = CleanroomUpdaterMod.class.getAnnotation(Mod.class).guiFactory();
        // Loading the factory by the name in @Mod checks that the annotation names a class with a
        // no-argument constructor that implements IModGuiFactory.
        GuiScreen screen = ((IModGuiFactory) Class.forName(factory).getDeclaredConstructor().newInstance())
                .createConfigGui(parent);
        MINECRAFT.func_147108_a(screen);

        // The config from the first test had updates off, and the saved config below must be
        // enabled, so button 1 turns the check on.
        click(screen, 1);
        // From the default of 7 days, seven clicks on button 2 reach 0, and the eighth must leave
        // the value there, as the label check shows.
        for (int i = 0; i < 8; i++) {
            click(screen, 2);
        }
        assertEquals("0 days", button(screen, -1).field_146126_j);
        // 366 clicks on button 3 would reach 366 from 0, so the 365 days label shows the value
        // stops at the same maximum the config loader accepts.
        for (int i = 0; i < 366; i++) {
            click(screen, 3);
        }
        assertEquals("365 days", button(screen, -1).field_146126_j);
        // Button 4 must leave force_update_once set, and button 0 is Done, which must save the
        // settings and bring back the parent screen.
        click(screen, 4);
        click(screen, 0);

        assertSame(parent, MINECRAFT.currentScreen);
        UpdaterConfig saved = UpdaterConfig.load(new UpdaterPaths(game));
        assertTrue(saved.enabled());
        assertEquals(365, saved.cooldownDays());
        assertTrue(saved.forceUpdateOnce());
    }

    private static GuiButton button(GuiScreen screen, int id) {
        return screen.field_146292_n.stream().filter(b -> b.field_146127_k == id).findFirst().orElseThrow();
    }

    private static void click(GuiScreen screen, int id) throws Exception {
        GuiButton button = button(screen, id);
        // Clicks the middle of the button with mouse button 0, so the screen's own hit test picks
        // it.
        screen.mouseClicked(button.x + button.width / 2, button.y + button.height / 2, 0);
    }
}
