package net.minecraftforge.fml.common.eventhandler;

/**
 * Stand-in for Forge 1.12.2, which no registry here serves: only what the mod and the example host call.
 */
public class Event {
}
