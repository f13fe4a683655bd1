// Stand-in for the host class net.minecraft.resources.RegistryFileCodec: holds only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> m_135589_(ResourceKey<? extends Registry<E>> registryKey,
                                                      Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        DataResult<String> name = ops.getStringValue(input);
        if (!name.isSuccess()) {
            return elementCodec.parse(ops, input).map(Holder::m_205709_);
        }
        // Without registry ops, a string input gives an error here; the game's codec instead
        // decodes any input inline with the element codec when the ops are not registry ops.
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't get registry " + registryKey + " for a reference without registry ops");
        }
        Optional<HolderGetter<E>> getter = registryOps.m_255103_(registryKey);
        if (getter.isEmpty()) {
            return DataResult.error(() -> "Registry does not exist: " + registryKey);
        }
        return name.flatMap(ResourceLocation::m_135837_).flatMap(id -> {
            ResourceKey<E> key = ResourceKey.m_135785_(registryKey, id);
            return getter.get().m_254902_(key).<DataResult<Holder<E>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
        });
    }
}
