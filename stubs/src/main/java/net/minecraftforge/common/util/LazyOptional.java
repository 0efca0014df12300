// Stand-in for net.minecraftforge.common.util.LazyOptional (Forge 47): a capability value that may be absent.
package net.minecraftforge.common.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    /**
     * Forge's LazyOptional calls its supplier once and caches it; this stub calls it each time.
     */
    public boolean isPresent() { return supplier != null && supplier.get() != null; }

    public T orElse(T other) {
        T value = supplier == null ? null : supplier.get();
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T value = orElse(null);
        if (value != null) consumer.accept(value);
    }
}
