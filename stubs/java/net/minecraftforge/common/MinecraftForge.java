package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

/**
 * Stand-in for Forge 1.12.2, which no registry here serves: only what the mod and the example host call.
 */
public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
