// Stand-in for the host class net.minecraft.world.level.block.state.properties.EnumProperty: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;
    private final Map<String, T> byName = new LinkedHashMap<>();

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        for (T value : values) {
            // A repeated value name silently replaces the earlier entry here, while vanilla
            // throws.
            byName.put(value.m_7912_(), value);
        }
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61594_(String name, Class<T> clazz,
                                                                                    Predicate<T> filter) {
        List<T> kept = new ArrayList<>();
        for (T value : clazz.getEnumConstants()) {
            if (filter.test(value)) kept.add(value);
        }
        return new EnumProperty<>(name, clazz, kept);
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }

    @Override
    public String m_6940_(T value) {
        return value.m_7912_();
    }

    @Override
    public Optional<T> m_6215_(String value) {
        // Lower-casing lets this stub accept names such as UPPER, which vanilla's exact-match
        // lookup rejects.
        return Optional.ofNullable(byName.get(value.toLowerCase(Locale.ROOT)));
    }
}
