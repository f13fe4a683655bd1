// Stand-in for the host class net.minecraft.world.level.storage.loot.LootTable: holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Pools of weighted item entries; filling a container puts each generated stack in a random empty slot. */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new ArrayList<>());

    private final List<LootPool> pools;

    LootTable(List<LootPool> pools) {
        this.pools = pools;
    }

    /** Reads {"pools":[{"name","rolls","bonus_rolls","entries":[{"type","name","weight","functions":[set_count]}]}]}. */
    public static LootTable fromJson(JsonObject json) {
        List<LootPool> pools = new ArrayList<>();
        JsonArray poolArray = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        int index = 0;
        for (JsonElement poolElement : poolArray) {
            JsonObject poolJson = poolElement.getAsJsonObject();
            LootPool.Builder pool = LootPool.m_79043_()
                    .name(poolJson.has("name") ? poolJson.get("name").getAsString() : "pool" + index)
                    .m_165133_(poolJson.has("rolls") ? NumberProvider.fromJson(poolJson.get("rolls")) : ConstantValue.m_165692_(1.0F));
            if (poolJson.has("bonus_rolls")) {
                pool.m_165135_(NumberProvider.fromJson(poolJson.get("bonus_rolls")));
            }
            JsonArray entries = poolJson.has("entries") ? poolJson.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement entryElement : entries) {
                JsonObject entry = entryElement.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                Item item = null;
                // Entries whose type doesn't end in item yield nothing here; Minecraft also reads
                // tag, nested table and other entry types.
                if (type.endsWith("item") && entry.has("name")) {
                    item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                }
                LootItem.Builder builder = new LootItem.Builder(item);
                if (entry.has("weight")) {
                    builder.m_79707_(entry.get("weight").getAsInt());
                }
                if (entry.has("functions")) {
                    for (JsonElement function : entry.getAsJsonArray("functions")) {
                        JsonObject f = function.getAsJsonObject();
                        // Only set_count is applied; other functions and all conditions are
                        // skipped, unlike Minecraft's loader.
                        if (f.has("function") && f.get("function").getAsString().endsWith("set_count") && f.has("count")) {
                            builder.count(NumberProvider.fromJson(f.get("count")));
                        }
                    }
                }
                pool.m_79076_(builder);
            }
            pools.add(pool.m_79082_());
            index++;
        }
        return new LootTable(pools);
    }

    @Nullable
    public LootPool getPool(String name) {
        for (LootPool pool : pools) {
            if (name.equals(pool.getName())) {
                return pool;
            }
        }
        return null;
    }

    public void addPool(LootPool pool) {
        if (pool.getName() != null && getPool(pool.getName()) != null) {
            throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        }
        pools.add(pool);
    }

    /**
     * Stacks go out as made, with no split of counts above the item's maximum stack size as
     * Minecraft does.
     */
    public List<ItemStack> generate(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools) {
            pool.m_79053_(items::add, random);
        }
        return items;
    }

    public void m_287188_(Container container, LootParams params, long seed) {
        RandomSource random = seed == 0L ? params.m_287258_().m_213780_() : RandomSource.m_216335_(seed);
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                empty.add(slot);
            }
        }
        for (int i = empty.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Integer swap = empty.get(i);
            empty.set(i, empty.get(j));
            empty.set(j, swap);
        }
        int next = 0;
        for (ItemStack stack : generate(random)) {
            if (next >= empty.size()) {
                break;
            }
            // Each stack fills one slot whole; Minecraft's fill also splits stacks over the spare
            // free slots and warns when it runs out.
            container.m_6836_(empty.get(next++), stack);
        }
    }
}
