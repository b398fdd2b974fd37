/*
 * Client-side Forge entry point that wires the updater into the game's lifecycle.
 * Pre-initialization registers the notifier on the event bus and loads configuration when runtime
 * paths exist. A configuration error is logged rather than thrown, so startup continues without
 * it. After loading completes, the runtime is marked healthy and the current status message is
 * logged.
 */
package cc.nptr.cleanroomupdater;

import cc.nptr.cleanroomupdater.client.UpdateNotifier;
import cc.nptr.cleanroomupdater.runtime.UpdateStatus;
import cc.nptr.cleanroomupdater.runtime.UpdaterConfig;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;
import cc.nptr.cleanroomupdater.runtime.UpdaterRuntime;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
        modid = Reference.MOD_ID,
        name = Reference.MOD_NAME,
        version = Reference.VERSION,
        clientSideOnly = true,
        acceptableRemoteVersions = "*",
        guiFactory = "cc.nptr.cleanroomupdater.client.CleanroomUpdaterGuiFactory")
public final class CleanroomUpdaterMod {
    private static final Logger LOGGER = LogManager.getLogger("Cleanroom Updater");

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        MinecraftForge.EVENT_BUS.register(UpdateNotifier.INSTANCE);
        try {
            UpdaterPaths paths = UpdaterRuntime.INSTANCE.paths();
            if (paths != null) {
                UpdaterConfig.load(paths);
            }
        } catch (Exception exception) {
            LOGGER.error("Could not load Cleanroom Updater configuration", exception);
        }
    }

    @Mod.EventHandler
    public void loadComplete(FMLLoadCompleteEvent event) {
        // Runs only after every mod has finished loading, so the status logged next is read after
        // markHealthy has run.
        UpdaterRuntime.INSTANCE.markHealthy();
        UpdateStatus.Snapshot status = UpdaterRuntime.INSTANCE.status().snapshot();
        LOGGER.info(status.message());
    }
}
