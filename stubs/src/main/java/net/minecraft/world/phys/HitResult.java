// Stand-in for the game's ray-trace result; a plain instance is a miss.
package net.minecraft.world.phys;

public class HitResult {
}
