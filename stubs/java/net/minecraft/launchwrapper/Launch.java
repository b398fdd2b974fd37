package net.minecraft.launchwrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for launchwrapper, which no registry here serves: only the blackboard the mod reads.
 */
public class Launch {
    public static Map<String, Object> blackboard = new HashMap<String, Object>();
}
