// Stand-in for the game's NBT compound tag: named tags with the game's type ids.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public void m_128365_(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new ValueTag(TAG_INT, value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new ValueTag(TAG_LONG, value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, new ValueTag(TAG_DOUBLE, value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new ValueTag(TAG_STRING, value));
    }

    /** True only when the key holds a tag of exactly that type. */
    public boolean m_128425_(String key, int typeId) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == typeId;
    }

    /**
     * This and the long, double and boolean getters read only their exact type; the game reads any
     * numeric tag, so a value stored under another number type gives 0 here but its value there.
     */
    public boolean m_128471_(String key) {
        return m_128425_(key, TAG_BYTE) && ((Byte) ((ValueTag) tags.get(key)).value()) != 0;
    }

    public int m_128451_(String key) {
        return m_128425_(key, TAG_INT) ? (Integer) ((ValueTag) tags.get(key)).value() : 0;
    }

    public long m_128454_(String key) {
        return m_128425_(key, TAG_LONG) ? (Long) ((ValueTag) tags.get(key)).value() : 0L;
    }

    public double m_128459_(String key) {
        return m_128425_(key, TAG_DOUBLE) ? (Double) ((ValueTag) tags.get(key)).value() : 0.0D;
    }

    public String m_128461_(String key) {
        return m_128425_(key, TAG_STRING) ? (String) ((ValueTag) tags.get(key)).value() : "";
    }

    /** A missing key gives a new empty tag that is not attached to this one. */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    /** The stored list when its elements are of that type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int elementTypeId) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.elementType() == elementTypeId) {
                return list;
            }
        }
        return new ListTag();
    }
}
