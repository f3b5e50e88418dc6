// Stand-in for the game's client options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
