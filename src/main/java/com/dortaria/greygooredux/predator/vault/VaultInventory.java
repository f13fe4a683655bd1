/*
 * Stores items for a single owner in 1,080 slots, laid out as 20 pages of 54, and exposes them
 * through the Container methods. Insertion, sorting and player transfers never edit live stacks
 * while planning. Each one works on copies, records the revision plus per-slot references, counts,
 * items and tags, then checks that nothing moved and that item totals still balance before writing
 * only the changed slots. The actionInProgress flag spans each plan, so any mutating call made
 * during one throws. Saved entries that cannot be decoded are kept raw in reserved slots or the
 * preserved list, and a non-null unreadableContainer blocks every storage action.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Exact 20x54 vault permanently bound to one owner. */
public final class VaultInventory implements Container {
    public static final int PAGE_SIZE = 54;
    public static final int PAGE_COUNT = 20;
    /**
     * Works out to 54 * 20 = 1,080, and a global slot is page * 54 + local slot, so page 2, local
     * 5 is slot 113.
     */
    public static final int SLOT_COUNT = PAGE_SIZE * PAGE_COUNT;

    /**
     * Fixed at construction, and both m_6542_ and transferPlayerInventory compare a player's
     * m_20148_ against it.
     */
    private final UUID owner;
    /**
     * Run by every m_6596_ call, after revision has been incremented.
     */
    private final Runnable dirty;
    /**
     * Never holds null, because empty slots always hold the shared ItemStack.f_41583_.
     */
    private final ItemStack[] stacks = new ItemStack[SLOT_COUNT];
    /**
     * A true entry marks a slot whose saved data could not be decoded. Insertion, removal, sorting
     * and transfer skip such a slot, and m_6836_ throws if asked to put a non-empty stack there.
     */
    private final boolean[] reserved = new boolean[SLOT_COUNT];
    /**
     * Raw saved entries that load could not place, which save appends to the output unchanged.
     */
    private final List<CompoundTag> preserved = new ArrayList<>();
    /**
     * When non-null, sortAll returns false, transferMain returns 0, m_7983_ reports false, and
     * save returns this tag in place of the slot contents.
     */
    private net.minecraft.nbt.CompoundTag unreadableContainer;
    /**
     * Incremented by each m_6596_ call, and every plan records it and throws if it has moved
     * before the plan is applied.
     */
    private long revision;
    /**
     * Set for the whole of prepareInsert, commit, sortAll and transferMain, so a mutating call
     * arriving while it is set is rejected by requireNoAction.
     */
    private boolean actionInProgress;

    public VaultInventory(UUID owner, Runnable dirty) {
        this.owner = Objects.requireNonNull(owner);
        this.dirty = Objects.requireNonNull(dirty);
        // Filling with the shared empty stack keeps every slot non-null, which the loops that read
        // counts and items rely on.
        Arrays.fill(this.stacks, ItemStack.f_41583_);
    }

    public UUID owner() { return owner; }

    /**
     * Produces a vault with every slot reserved and a non-null unreadableContainer, so it refuses
     * all changes and save returns from that tag.
     */
    static VaultInventory locked(UUID owner, Runnable dirty) {
        VaultInventory inventory = new VaultInventory(owner, dirty);
        Arrays.fill(inventory.reserved, true);
        inventory.unreadableContainer = new net.minecraft.nbt.CompoundTag();
        return inventory; }

    public static boolean validPage(int page) { return page >= 0 && page < PAGE_COUNT; }
    /**
     * Page 19, local 53 gives 1,079, the last slot, while page 20 or local 54 throws.
     */
    public static int slotForPage(int page, int localSlot) {
        if (!validPage(page) || localSlot < 0 || localSlot >= PAGE_SIZE) throw new IllegalArgumentException("Invalid vault page/slot: " + page + "/" + localSlot);
        return page * PAGE_SIZE + localSlot;
    }
    private static boolean validSlot(int slot) { return slot >= 0 && slot < SLOT_COUNT; }
    /**
     * An out-of-range slot returns false rather than throwing.
     */
    public boolean isReserved(int slot) { return validSlot(slot) && reserved[slot]; }

    // ---- Vanilla Container contract (1,080 slots, at most 64 per stack). ----
    @Override public int m_6643_() { return SLOT_COUNT; }
    /**
     * A vault holding only preserved raw entries, or one with unreadableContainer set, is never
     * reported empty even when every slot is empty.
     */
    @Override public boolean m_7983_() {
        if (unreadableContainer != null) return false;
        for (ItemStack stack : stacks)
            if (!stack.m_41619_()) return false;
        return preserved.isEmpty();
    }
    /**
     * An out-of-range slot reads as the shared empty stack instead of throwing.
     */
    @Override public ItemStack m_8020_(int slot) { return validSlot(slot) ? stacks[slot] : ItemStack.f_41583_; }
    @Override public int m_6893_() { return 64; }
    /**
     * Only a non-null player whose m_20148_ equals owner passes.
     */
    @Override public boolean m_6542_(Player player) { return player != null && owner.equals(player.m_20148_()); }
    /**
     * The stack itself is ignored, so only range and reservation decide.
     */
    @Override public boolean m_7013_(int slot, ItemStack stack) { return validSlot(slot) && !reserved[slot]; }
    /**
     * Throws during a plan, on null, on an out-of-range slot, on a non-empty stack for a reserved
     * slot, and on a count above stackLimit. Otherwise it stores the stack, replacing an empty one
     * with the shared f_41583_, and marks the vault changed.
     */
    @Override public void m_6836_(int slot, ItemStack stack) {
        requireNoAction();
        Objects.requireNonNull(stack);
        if (!validSlot(slot)) throw new IndexOutOfBoundsException("Vault slot " + slot);
        if (reserved[slot]) {
            // Reserved slots keep their saved raw entry; only clearing is a no-op.
            if (stack.m_41619_()) return;
            throw new IllegalStateException("Vault slot contains an unreadable saved item: " + slot); }
        // For example, a count of 65 against a limit of 64 throws instead of being stored.
        if (!stack.m_41619_() && stack.m_41613_() > stackLimit(stack)) throw new IllegalArgumentException("Oversized stack for vault slot " + slot);
        stacks[slot] = stack.m_41619_() ? ItemStack.f_41583_ : stack;
        m_6596_(); }
    /**
     * Returns the shared empty stack for an invalid, reserved or empty slot or a non-positive
     * amount. Otherwise it splits up to amount off the slot with m_41620_.
     */
    @Override public ItemStack m_7407_(int slot, int amount) {
        requireNoAction();
        if (!validSlot(slot) || reserved[slot] || amount <= 0 || stacks[slot].m_41619_()) return ItemStack.f_41583_;
        ItemStack result = stacks[slot].m_41620_(amount);
        // If the split drained the slot, the shared empty stack replaces the drained one.
        if (stacks[slot].m_41619_()) stacks[slot] = ItemStack.f_41583_;
        // Marks the vault changed only when something was actually taken.
        if (!result.m_41619_()) m_6596_();
        return result; }
    @Override public ItemStack m_8016_(int slot) {
        requireNoAction();
        // Removes the whole stack, following the same refusal cases as m_7407_.
        if (!validSlot(slot) || reserved[slot] || stacks[slot].m_41619_()) return ItemStack.f_41583_;
        ItemStack result = stacks[slot]; stacks[slot] = ItemStack.f_41583_; m_6596_(); return result; }
    /**
     * Reserved slots already hold empty stacks, so only ordinary slots change. Preserved entries
     * and unreadableContainer are left as they are, and the vault is marked changed only if a slot
     * was emptied.
     */
    @Override public void m_6211_() {
        requireNoAction();
        boolean changed = false;
        for (int slot = 0; slot < SLOT_COUNT; slot++) if (!stacks[slot].m_41619_()) { stacks[slot] = ItemStack.f_41583_; changed = true; }
        if (changed) m_6596_(); }
    /**
     * The revision bump invalidates any outstanding Insertion before dirty runs.
     */
    @Override public void m_6596_() { revision++; dirty.run(); }

    /**
     * Plans the insertion of a copy of the input and, unless simulating, commits
     * the validated changes. Returns what did not fit.
     */
    public ItemStack insert(ItemStack input, boolean simulate) {
        // Simulating returns the same remainder as a real call but leaves the vault untouched. The
        // real call commits with a debit that does nothing.
        Insertion insertion = prepareInsert(input);
        if (!simulate) insertion.commit(() -> {});
        return insertion.remainder(); }

    /**
     * Takes the lower of 64 and the stack's m_41741_, floored at 0, so 16 gives 16 and a negative
     * value gives 0.
     */
    private int stackLimit(ItemStack stack) { return Math.max(0, Math.min(m_6893_(), stack.m_41741_())); }

    /** Package-private request boundary for other storage features. */
    Insertion prepareInsert(ItemStack input) {
        // Builds the whole plan under actionInProgress. This means any code that runs during stack
        // comparisons cannot mutate this vault, and validateNative runs before the token is
        // returned.
        requireNoAction();
        Objects.requireNonNull(input);
        actionInProgress = true;
        try {
            // Recorded so that both validateNative and current() can detect any m_6596_ between
            // planning and commit.
            long expectedRevision = revision;
            RawSnapshot inputBefore = captureRaw(new ItemStack[]{input});
            // Planning draws from this copy, and the caller's input is checked against inputBefore
            // rather than being consumed.
            ItemStack remainder = input.m_41777_();
            Map<Integer, RawSnapshot> candidatesBefore = new HashMap<>();
            Map<Integer, Change> planned = new LinkedHashMap<>();
            if (!remainder.m_41619_()) {
                // The first pass tops up matching stacks, the second fills empty
                // slots, both in slot order. Candidates are copied, never mutated,
                // while planning.
                for (int pass = 0; pass < 2 && !remainder.m_41619_(); pass++) for (int slot = 0; slot < SLOT_COUNT && !remainder.m_41619_(); slot++) {
                    if (reserved[slot]) continue; ItemStack existing = stacks[slot];
                    // Skips slots for the wrong pass, stacks already at 64, and stacks of a
                    // different m_41720_ item before the costlier m_150942_ comparison.
                    if (existing.m_41619_() != (pass == 1) || (!existing.m_41619_() && (existing.m_41613_() >= 64 || existing.m_41720_() != remainder.m_41720_()))) continue;
                    // The snapshot is taken before m_150942_ runs, so validation compares against
                    // the slot as it was before that comparison.
                    candidatesBefore.computeIfAbsent(slot, ignored -> captureRaw(new ItemStack[]{existing}));
                    if (!existing.m_41619_() && !ItemStack.m_150942_(existing, remainder)) continue;
                    ItemStack candidate = existing.m_41777_();
                    // For an empty slot only the remainder's limit applies, while a partial stack
                    // uses the lower of both limits. With limit 64 and an existing count of 60, at
                    // most 4 move.
                    int limit = Math.min(stackLimit(remainder), candidate.m_41619_() ? 64 : Math.max(0, stackLimit(candidate)));
                    int count = candidate.m_41619_() ? 0 : candidate.m_41613_();
                    int moved = Math.min(remainder.m_41613_(), Math.max(0, limit - count));
                    if (moved <= 0) continue;
                    // The result is built from the remainder for an empty slot and from the
                    // candidate copy otherwise, given moved or count + moved.
                    ItemStack result = candidate.m_41619_()
                            ? remainder.m_255036_(moved) : candidate.m_255036_(count + moved);
                    planned.put(slot, new Change(slot, result));
                    // m_41774_(moved) takes the moved amount off the remainder, so later slots see
                    // only what is left.
                    remainder.m_41774_(moved); }
            }
            // The LinkedHashMap keeps planned slots in slot order, and that order is the order
            // used for snapshots and commit.
            List<Change> changes = List.copyOf(planned.values());
            // Only the slots the plan changes are checked again before commit.
            RawSnapshot vaultBefore = selectedBefore(changes, candidatesBefore);
            // inserted is the input's snapshotted count minus what remains, for example 100 - 36 =
            // 64.
            Insertion insertion = new Insertion(expectedRevision, inputBefore.counts[0] - remainder.m_41613_(),
                    remainder, changes, input, vaultBefore, inputBefore);
            insertion.validateNative();
            return insertion;
        } finally { actionInProgress = false; }
    }

    /** One-shot validation token for a prepared vault insertion. */
    final class Insertion {
        private final long expectedRevision;
        private final int inserted;
        private final ItemStack remainder;
        private final List<Change> changes;
        private final ItemStack input;
        private final RawSnapshot vaultBefore;
        private final RawSnapshot inputBefore;
        /**
         * Set by commit before the debit runs, so current() stays false afterwards and the token
         * can be committed only once.
         */
        private boolean committed;

        Insertion(long expectedRevision, int inserted, ItemStack remainder,
                List<Change> changes, ItemStack input,
                RawSnapshot vaultBefore, RawSnapshot inputBefore) {
            this.expectedRevision = expectedRevision;
            this.inserted = inserted;
            this.remainder = remainder;
            this.changes = changes;
            this.input = input;
            this.vaultBefore = vaultBefore;
            this.inputBefore = inputBefore;
        }

        int inserted() { return inserted; }
        ItemStack remainder() { return remainder; }
        /**
         * Becomes false once committed or after any m_6596_ on this vault.
         */
        boolean current() { return !committed && revision == expectedRevision; }

        /** Validates the plan, runs the debit, then applies the planned changes. */
        void commit(Runnable debit) {
            // The order is staleness check, full revalidation, marking committed, the debit, then
            // the slot writes. If debit throws, nothing is written, and the token stays consumed.
            requireNoAction();
            if (!current()) throw new IllegalStateException("Stale or reused vault insertion");
            actionInProgress = true;
            try {
                // When nothing was inserted, the method returns without running the debit or
                // marking the vault changed.
                validateNative(); committed = true; if (inserted <= 0) return; debit.run();
                for (Change change : changes) stacks[change.slot] = change.stack;
                m_6596_();
            } finally { actionInProgress = false; }
        }

        /**
         * Re-runs the exact candidate/callback checks immediately before exposing the result.
         * This narrows, but cannot extinguish, live stack mutation performed by later foreign code.
         */
        private void validateNative() {
            // Reads the live stacks at the planned slots, in the same order that vaultBefore was
            // built.
            ItemStack[] current = new ItemStack[changes.size()];
            for (int index = 0; index < changes.size(); index++) current[index] = stacks[changes.get(index).slot];
            // Requires that the revision is unchanged and that every planned slot and the input
            // are still the same objects with the same count, item and tag.
            if (revision != expectedRevision || !rawMatches(current, vaultBefore)
                    || !rawMatches(new ItemStack[]{input}, inputBefore) || revision != expectedRevision)
                throw new IllegalStateException("Live stack changed while preparing vault insertion");
            // With no planned changes, inserted must be zero and the remainder must total exactly
            // what the input held.
            if (changes.isEmpty()) {
                if (inserted == 0 && nativeTotals(inputBefore).equals(nativeTotals(new ItemStack[][]{{remainder}})))
                    return; throw new IllegalStateException("Modded callback changed unaccepted insertion remainder"); }
            ItemStack[] proposed = new ItemStack[changes.size()];
            for (int index = 0; index < changes.size(); index++) proposed[index] = changes.get(index).stack;
            // The pre-plan slots plus the input must total the proposed slots plus the remainder.
            // For example, 60 of an item in a slot plus 10 in the input equals 64 proposed plus 6
            // remaining.
            if (inserted < 0 || inserted != inputBefore.counts[0] - remainder.m_41613_()
                    || !nativeTotals(vaultBefore, inputBefore).equals(nativeTotals(proposed, new ItemStack[]{remainder})))
                throw new IllegalStateException("Modded stack callback changed the planned vault insertion contents");
        }
    }

    /** Collects the pre-plan snapshots of the slots a plan changes. */
    private static RawSnapshot selectedBefore(List<Change> changes,
            Map<Integer, RawSnapshot> candidatesBefore) {
        // Index i of the result matches changes.get(i). Every changed slot has an entry, because
        // computeIfAbsent runs before any change to that slot is planned.
        ItemStack[] references = new ItemStack[changes.size()]; Item[] items = new Item[changes.size()];
        int[] counts = new int[changes.size()]; net.minecraft.nbt.CompoundTag[] tags = new net.minecraft.nbt.CompoundTag[changes.size()];
        for (int index = 0; index < changes.size(); index++) {
            RawSnapshot before = candidatesBefore.get(changes.get(index).slot);
            references[index] = before.references[0]; items[index] = before.items[0]; counts[index] = before.counts[0]; tags[index] = before.tags[0]; }
        return new RawSnapshot(references, items, counts, tags); }

    private record Change(int slot, ItemStack stack) {}

    private void requireNoAction() {
        // Guards every mutating entry point while a plan or commit is running.
        if (actionInProgress) throw new IllegalStateException("Reentrant vault storage action"); }

    /** Sorts a complete replacement layout only when its validated product exactly preserves contents. */
    public boolean sortAll() {
        // Reserved slots stay in place. Every other non-empty stack is re-packed from slot 0 in
        // key order, merging compatible stacks, and the result is written only after validation.
        // It returns true only if at least one slot changed.
        requireNoAction();
        if (unreadableContainer != null) return false;
        actionInProgress = true;
        try {
            long expectedRevision = revision; RawSnapshot rawBefore = captureRaw(this.stacks);
            ItemStack[] before = copies(this.stacks);
            ItemStack[] ordered = new ItemStack[SLOT_COUNT]; Arrays.fill(ordered, ItemStack.f_41583_);
            List<SortEntry> entries = new ArrayList<>();
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                // A reserved slot keeps its stack at the same index and is locked against packing.
                if (reserved[slot]) ordered[slot] = before[slot];
                else if (!before[slot].m_41619_()) entries.add(new SortEntry(before[slot], sortKey(before[slot]))); }
            // List.sort is stable, so stacks with equal keys keep their original slot order.
            entries.sort(Comparator.comparing(SortEntry::key));
            // Re-packing must fit everything, and any leftover throws rather than dropping items.
            for (SortEntry entry : entries) if (!insertInto(ordered, reserved, entry.stack).m_41619_())
                throw new IllegalStateException("Vault items cannot fit their current stack limits");
            List<Change> changes = differences(before, ordered);
            validateVault(expectedRevision, before);
            if (!rawMatches(this.stacks, rawBefore) || revision != expectedRevision)
                throw new IllegalStateException("Vault stack changed during sort validation");
            // Item totals before sorting must equal the totals of the live stacks with the planned
            // changes applied.
            if (!nativeTotals(rawBefore).equals(nativeTotals(new ItemStack[][]{project(this.stacks, changes)})))
                throw new IllegalStateException("Modded stack callback changed the planned sort contents");
            // When nothing differs, the method returns false without marking the vault changed.
            if (changes.isEmpty()) return false;
            for (Change change : changes) this.stacks[change.slot] = change.stack;
            m_6596_(); return true;
        } finally { actionInProgress = false; }
    }

    /** Transfers only the player's ordinary 36-slot inventory. */
    public int transferPlayerInventory(Inventory inventory, boolean intoVault, boolean similarOnly) {
        Objects.requireNonNull(inventory);
        // Only an inventory whose player is the vault's owner may transfer.
        if (inventory.f_35978_ == null || !owner.equals(inventory.f_35978_.m_20148_())) return 0;
        // Passes the inventory's f_35974_ list, and its m_6596_ runs as the change notification
        // after a transfer.
        return transferMain(inventory.f_35974_, intoVault, similarOnly, inventory::m_6596_); }

    /** Moves stacks between the vault and the 36 main slots, validating the plan before committing it. */
    int transferMain(NonNullList<ItemStack> main, boolean intoVault, boolean similarOnly, Runnable changed) {
        // Returns the number of items moved. It throws on reentry or a list whose size is not 36,
        // and returns 0 when unreadableContainer is set.
        Objects.requireNonNull(main); Objects.requireNonNull(changed);
        requireNoAction();
        if (main.size() != 36) throw new IllegalArgumentException("Expected the main36 inventory slots");
        if (unreadableContainer != null) return 0;
        actionInProgress = true;
        try {
        long expectedRevision = revision;
        RawSnapshot vaultRaw = captureRaw(this.stacks), playerRaw = captureRaw(main.toArray(ItemStack[]::new));
        // The raw snapshots keep the live references, while the copies are what planning edits.
        ItemStack[] vaultBefore = copies(this.stacks), playerBefore = copies(main.toArray(ItemStack[]::new));
        ItemStack[] vaultAfter = copies(vaultBefore), playerAfter = copies(playerBefore);
        // The direction flag picks which copied side drains and which fills.
        ItemStack[] source = intoVault ? playerAfter : vaultAfter, destination = intoVault ? vaultAfter : playerAfter;
        ItemStack[] destinationBefore = intoVault ? vaultBefore : playerBefore;
        // The player side has no reserved slots, so a fresh all-false array is used.
        boolean[] destinationReserved = intoVault ? this.reserved : new boolean[36];
        int transferred = 0;
        for (int slot = 0; slot < source.length; slot++) {
            // When draining the vault, reserved slots are skipped, and the index is valid because
            // the source is then the vault.
            if ((!intoVault && reserved[slot]) || source[slot].m_41619_()) continue;
            // Checking against the pre-transfer destination means a stack moved earlier in the
            // same call does not make a later source slot qualify.
            if (similarOnly && !containsCompatible(destinationBefore, source[slot])) continue;
            int before = source[slot].m_41613_(); ItemStack remainder = insertInto(destination, destinationReserved, source[slot]);
            transferred += before - remainder.m_41613_(); source[slot] = remainder; }
        List<Change> vaultChanges = differences(vaultBefore, vaultAfter), playerChanges = differences(playerBefore, playerAfter);
        validateVault(expectedRevision, vaultBefore);
        if (!matches(main.toArray(ItemStack[]::new), playerBefore) || revision != expectedRevision)
            throw new IllegalStateException("Player or vault inventory changed while planning transfer");
        if (!rawMatches(this.stacks, vaultRaw) || !rawMatches(main.toArray(ItemStack[]::new), playerRaw) || revision != expectedRevision)
            throw new IllegalStateException("Live stack changed during transfer validation");
        if (!nativeTotals(vaultRaw, playerRaw).equals(nativeTotals(
                project(this.stacks, vaultChanges), project(main.toArray(ItemStack[]::new), playerChanges))))
            throw new IllegalStateException("Modded stack callback changed the planned transfer contents");
        // Validation has already run by this point, and a transfer that moved nothing returns
        // without writes or notifications.
        if (transferred == 0) return 0;
        for (Change change : playerChanges) main.set(change.slot, change.stack);
        for (Change change : vaultChanges) this.stacks[change.slot] = change.stack;
        // changed runs even if m_6596_ throws, so the player inventory is still notified.
        try { m_6596_(); } finally { changed.run(); }
        return transferred;
        } finally { actionInProgress = false; }
    }

    private void validateVault(long expectedRevision, ItemStack[] before) {
        // Compares every vault slot by m_41728_ against the copies planning started from.
        if (revision != expectedRevision || !matches(this.stacks, before) || revision != expectedRevision)
            throw new IllegalStateException("Vault inventory changed while planning storage action"); }
    private static boolean matches(ItemStack[] current, ItemStack[] before) {
        if (current.length != before.length) return false;
        // Arrays of different length never match.
        for (int slot = 0; slot < current.length; slot++) if (!ItemStack.m_41728_(current[slot], before[slot])) return false;
        return true; }

    private static RawSnapshot captureRaw(ItemStack[] stacks) {
        // The references are the live objects, and rawMatches later compares them by identity.
        ItemStack[] references = stacks.clone(); Item[] items = new Item[stacks.length];
        int[] counts = new int[stacks.length]; net.minecraft.nbt.CompoundTag[] tags = new net.minecraft.nbt.CompoundTag[stacks.length];
        for (int slot = 0; slot < stacks.length; slot++) {
            counts[slot] = stacks[slot].m_41613_(); items[slot] = stacks[slot].m_41720_();
            // A missing tag is stored as null, and otherwise the tag's m_6426_ is stored for
            // comparison with Objects.equals.
            net.minecraft.nbt.CompoundTag tag = stacks[slot].m_41783_(); tags[slot] = tag == null ? null : tag.m_6426_(); }
        return new RawSnapshot(references, items, counts, tags); }

    /**
     * Fails when a slot holds a different object, or the same object with a changed count, item or
     * tag, so both replacement and in-place edits are caught.
     */
    private static boolean rawMatches(ItemStack[] current, RawSnapshot before) {
        if (current.length != before.references.length) return false;
        for (int slot = 0; slot < current.length; slot++)
            if (current[slot] != before.references[slot] || current[slot].m_41613_() != before.counts[slot]
                    || current[slot].m_41720_() != before.items[slot]
                    || !Objects.equals(current[slot].m_41783_(), before.tags[slot])) return false;
        return true; }

    private record RawSnapshot(ItemStack[] references, Item[] items, int[] counts,
            net.minecraft.nbt.CompoundTag[] tags) {}

    /** Totals the counts per native item and NBT tag. */
    private static Map<NativeKey, Long> nativeTotals(RawSnapshot... inventories) {
        Map<NativeKey, Long> totals = new HashMap<>();
        // Slots with a count of zero or less contribute nothing, and sums are kept as long.
        for (RawSnapshot inventory : inventories) for (int slot = 0; slot < inventory.counts.length; slot++)
            if (inventory.counts[slot] > 0) totals.merge(new NativeKey(inventory.items[slot], inventory.tags[slot]),
                    (long) inventory.counts[slot], Long::sum); return totals; }

    private static Map<NativeKey, Long> nativeTotals(ItemStack[]... inventories) {
        Map<NativeKey, Long> totals = new HashMap<>();
        for (ItemStack[] inventory : inventories) for (ItemStack stack : inventory) {
            int count = stack.m_41613_(); if (count <= 0) continue;
            net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
            // Builds the same keys as the snapshot version from the given stacks, so the two
            // results can be compared with equals.
            totals.merge(new NativeKey(stack.m_41720_(), tag == null ? null : tag.m_6426_()), (long) count, Long::sum); }
        return totals; }

    /** Native item identity plus the stack's semantic NBT. */
    private record NativeKey(Item item, net.minecraft.nbt.CompoundTag tag) {
        /**
         * Items are compared by identity, and tags by equals.
         */
        @Override public boolean equals(Object other) { return other instanceof NativeKey key
                && item == key.item && Objects.equals(tag, key.tag); }
        /**
         * The hash combines the item's identity hash with the tag's hash, consistent with equals.
         */
        @Override public int hashCode() { return 31 * System.identityHashCode(item) + Objects.hashCode(tag); }
    }

    private static ItemStack[] copies(ItemStack[] original) {
        ItemStack[] copied = new ItemStack[original.length];
        for (int slot = 0; slot < original.length; slot++) copied[slot] = original[slot].m_41777_(); return copied; }
    private static ItemStack[] project(ItemStack[] current, List<Change> changes) {
        // Only the array is cloned, so the projection shares stack objects with both inputs.
        ItemStack[] projected = current.clone(); for (Change change : changes) projected[change.slot] = change.stack;
        return projected; }
    private static List<Change> differences(ItemStack[] before, ItemStack[] after) {
        // Records one Change per slot that fails m_41728_, in slot order.
        List<Change> changes = new ArrayList<>(); for (int slot = 0; slot < before.length; slot++) if (!ItemStack.m_41728_(before[slot], after[slot])) changes.add(new Change(slot, after[slot])); return changes; }
    private static boolean containsCompatible(ItemStack[] destinationBefore, ItemStack source) {
        // Matches only non-empty stacks that pass m_150942_ with the source.
        for (ItemStack existing : destinationBefore) if (!existing.m_41619_() && ItemStack.m_150942_(existing, source)) return true; return false; }

    /**
     * Mutates destination in place, using the same two-pass, slot-order filling as prepareInsert,
     * and returns what did not fit.
     */
    private static ItemStack insertInto(ItemStack[] destination, boolean[] locked, ItemStack input) {
        ItemStack remainder = input.m_41777_();
        for (int pass = 0; pass < 2 && !remainder.m_41619_(); pass++) for (int slot = 0; slot < destination.length && !remainder.m_41619_(); slot++) {
            if (locked[slot]) continue; ItemStack existing = destination[slot];
            if (existing.m_41619_() != (pass == 1) || (!existing.m_41619_() && !ItemStack.m_150942_(existing, remainder))) continue;
            // The limit is the lower of 64 and the incoming m_41741_, further capped by the
            // existing stack's m_41741_ when topping up.
            int limit = Math.max(0, Math.min(64, remainder.m_41741_())); if (!existing.m_41619_()) limit = Math.min(limit, Math.max(0, existing.m_41741_()));
            int count = existing.m_41619_() ? 0 : existing.m_41613_();
            int moved = Math.min(remainder.m_41613_(), Math.max(0, limit - count));
            if (moved <= 0) continue;
            destination[slot] = existing.m_41619_()
                    ? remainder.m_255036_(moved) : existing.m_255036_(count + moved);
            remainder.m_41774_(moved); }
        return remainder; }

    private static String sortKey(ItemStack stack) {
        // The key is the item's BuiltInRegistries.f_257033_ id, a "\0" separator, then the saved
        // tag with Count removed. Stacks differing only in count therefore tie, and order follows
        // id, then data.
        net.minecraft.nbt.CompoundTag saved = stack.m_41739_(new net.minecraft.nbt.CompoundTag()); saved.m_128473_("Count");
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + "\0" + canonical(saved); }
    private static String canonical(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            // Compound keys are sorted, so two tags differing only in key order give the same
            // text.
            StringBuilder text = new StringBuilder("{"); compound.m_128431_().stream().sorted().forEach(key -> text.append(StringTag.m_129303_(key)).append(':').append(canonical(compound.m_128423_(key))).append(','));
            return text.append('}').toString(); }
        // Lists keep their element order.
        if (tag instanceof ListTag list) { StringBuilder text = new StringBuilder("["); for (Tag child : list) text.append(canonical(child)).append(','); return text.append(']').toString(); }
        return tag.toString(); }
    private record SortEntry(ItemStack stack, String key) {}

    public CompoundTag save(CompoundTag tag) {
        // When frozen, the passed tag is ignored and the result comes from unreadableContainer.
        if (unreadableContainer != null) return unreadableContainer.m_6426_();
        ListTag items = new ListTag();
        for (int slot = 0; slot < SLOT_COUNT; slot++) if (!stacks[slot].m_41619_()) {
            // Each non-empty slot is written with its index under "Slot". Reserved slots are
            // empty, and their raw entries come back through preserved.
            CompoundTag item = stacks[slot].m_41739_(new CompoundTag()); item.m_128405_("Slot", slot); items.add(item); }
        for (CompoundTag raw : preserved) items.add(raw.m_6426_());
        tag.m_128365_("Items", items); return tag; }

    public static VaultInventory load(UUID owner, CompoundTag tag, Runnable dirty) {
        // An "Items" entry that is absent or a valid list loads per entry, and each entry is
        // handled as its m_6426_ result.
        VaultInventory inventory = new VaultInventory(owner, dirty);
        // An "Items" entry that is not a list of compounds locks the whole vault unchanged.
        if (tag.m_128441_("Items") && !(tag.m_128423_("Items") instanceof ListTag list
                && (list.m_7264_() == 10 || list.isEmpty()))) {
            inventory.unreadableContainer = tag.m_6426_(); Arrays.fill(inventory.reserved, true); return inventory; }
        ListTag items = tag.m_128437_("Items", 10); Map<Integer, List<CompoundTag>> bySlot = new HashMap<>();
        for (int index = 0; index < items.size(); index++) {
            CompoundTag raw = items.m_128728_(index).m_6426_();
            // Entries whose "Slot" passes this check and names a valid slot are grouped by slot,
            // and all others are preserved raw.
            if (raw.m_128425_("Slot", 99) && validSlot(raw.m_128451_("Slot"))) bySlot.computeIfAbsent(raw.m_128451_("Slot"), ignored -> new ArrayList<>()).add(raw);
            else inventory.preserved.add(raw); }
        bySlot.forEach((slot, entries) -> {
            // A slot is decoded only when exactly one entry claims it and that entry passes the
            // stricter "Slot" check. If two entries claim slot 7, both are kept raw and slot 7 is
            // reserved.
            ItemStack stack = entries.size() == 1 && entries.get(0).m_128425_("Slot", 3) ? decode(entries.get(0)) : ItemStack.f_41583_;
            // A failed decode reserves the slot and keeps its entries, so save writes them back
            // unchanged.
            if (!stack.m_41619_()) inventory.stacks[slot] = stack; else { inventory.reserved[slot] = true; inventory.preserved.addAll(entries); } });
        return inventory; }

    /**
     * Returns the shared empty stack for a missing or unregistered id, a failed "Count" check, an
     * oversized count, or any exception. VirtualMachineError and ThreadDeath are rethrown.
     */
    private static ItemStack decode(CompoundTag tag) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
            if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id) || !tag.m_128425_("Count", 1))
                return ItemStack.f_41583_;
            ItemStack stack = ItemStack.m_41712_(tag.m_6426_());
            // Rejecting counts above min(64, m_41741_) keeps load from creating a stack that
            // m_6836_ would refuse.
            return !stack.m_41619_() && stack.m_41613_() <= Math.min(64, stack.m_41741_()) ? stack : ItemStack.f_41583_;
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError fatal) throw fatal;
            if (failure instanceof ThreadDeath fatal) throw fatal;
            return ItemStack.f_41583_; } }
}
