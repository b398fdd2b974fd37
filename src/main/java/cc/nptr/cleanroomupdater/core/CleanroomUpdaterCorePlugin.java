/*
 * Hooks the updater into FML's coremod loading on the client. FML calls injectData with its launch
 * data, and the plugin collects the game directory and the Forge launch arguments and hands both
 * to UpdaterRuntime.INSTANCE.start. It registers no transformer, mod container, setup class or
 * access transformer.
 */
package cc.nptr.cleanroomupdater.core;

import cc.nptr.cleanroomupdater.runtime.UpdaterRuntime;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.fml.relauncher.FMLLaunchHandler;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * SortingIndex -1000 places this plugin early in FML's coremod ordering, and the exclusion keeps
 * classes under the updater's package out of class transformation.
 */
@IFMLLoadingPlugin.MCVersion("1.12.2")
@IFMLLoadingPlugin.Name("CleanroomUpdater")
@IFMLLoadingPlugin.SortingIndex(-1000)
@IFMLLoadingPlugin.TransformerExclusions("cc.nptr.cleanroomupdater.")
public final class CleanroomUpdaterCorePlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        return new String[0];
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
        // Dedicated servers return here, before the updater runtime is started.
        if (FMLLaunchHandler.side().isServer()) {
            return;
        }
        Object location = data.get("mcLocation");
        if (!(location instanceof File)) {
            return;
        }
        // A missing or non-Map blackboard entry falls back to an empty map, so start always
        // receives a non-null argument map.
        Object rawArguments = Launch.blackboard.get("forgeLaunchArgs");
        Map<String, String> arguments;
        if (rawArguments instanceof Map) {
            arguments = (Map<String, String>) rawArguments;
        } else {
            arguments = Collections.emptyMap();
        }
        UpdaterRuntime.INSTANCE.start((File) location, arguments);
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
