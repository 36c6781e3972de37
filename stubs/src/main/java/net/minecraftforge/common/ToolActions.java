// Stand-in for the host's net.minecraftforge.common.ToolActions, not the real class.
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction SWORD_SWEEP = ToolAction.get("sword_sweep");
}
