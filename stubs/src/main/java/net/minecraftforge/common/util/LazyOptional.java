// Stand-in for the loader's optional capability value.
package net.minecraftforge.common.util;

public final class LazyOptional<T> {
    private final T value;

    private LazyOptional(T value) {
        this.value = value;
    }

    /** Empty when the value is null. */
    public static <T> LazyOptional<T> of(T value) {
        return new LazyOptional<>(value);
    }

    /**
     * Takes the value itself here, unlike Forge's LazyOptional.of, which takes a supplier and
     * calls it lazily.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }
}
