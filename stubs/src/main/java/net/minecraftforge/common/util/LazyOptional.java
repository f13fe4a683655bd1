// Stand-in for the host class net.minecraftforge.common.util.LazyOptional: holds only what this mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private final Supplier<T> supplier;
    private T resolved;
    private boolean done;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized Optional<T> resolve() {
        if (!done && supplier != null) {
            resolved = supplier.get();
            done = true;
        }
        return Optional.ofNullable(resolved);
    }
}
