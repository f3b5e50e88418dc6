// Stand-in for the game's NBT list tag.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Elements of mixed types are accepted here; the game rejects them.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public int getId() {
        return TAG_LIST;
    }

    /** The type id of the elements, 0 when empty. */
    int elementType() {
        return isEmpty() ? 0 : get(0).getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
