package net.minecraftforge.fml.relauncher;

/**
 * Stand-in for Forge 1.12.2, which no registry here serves: only what the mod and the example host call.
 * The stand-in always launches the client.
 */
public class FMLLaunchHandler {
    public static Side side() {
        return Side.CLIENT;
    }
}
