package net.minecraftforge.fml.common.event;

/**
 * Stand-in for Forge 1.12.2, which no registry here serves: only what the mod and the example host call.
 */
public class FMLLoadCompleteEvent {
}
