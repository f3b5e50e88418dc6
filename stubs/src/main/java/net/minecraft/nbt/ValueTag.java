// Stand-in for the game's primitive NBT tags (byte, int, long, double, string), one class for all.
package net.minecraft.nbt;

record ValueTag(int getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
