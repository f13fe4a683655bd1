/*
 * Runs each player's pair of linked doorways between their current world and the sanctuary
 * dimension, and moves players through them. toggle either starts a new gate or marks the existing
 * one as closing. tick then advances a few homes per call through GATHERING, PREPARING, BUILDING,
 * VERIFYING and ACTIVE, or through RESTORING and FINISHING when closing. After each phase change
 * the saved data is checkpointed, and in-memory fields are rolled back if that checkpoint throws.
 * contact queues a touch on an active footprint; the next tick's cross teleports the player and
 * records an Arrival, which guardArrival watches until it clears, is corrected or is sent back.
 * Queued contacts, pending arrivals and chunk windows live only in static maps that stop clears,
 * while arrivals are also mirrored into player persistent data so login can rebuild them.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.aetherial.AetherialSupportController;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;
import com.dortaria.greygooredux.gateway.GatewayConvergence;
import com.dortaria.greygooredux.predator.vault.GatewayFootprint;
import com.dortaria.greygooredux.predator.vault.GatewayRestorationReceipt;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.util.BlockStateCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SanctuaryGatewayManager {
  /**
   * Chunk ticket type keyed by owner UUID. window adds it and release removes it with the same
   * level value 2 and the same owner, so each add has a matching remove.
   */
  private static final TicketType<UUID> TICKET = TicketType.m_9465_(
      "greygooredux_aetherial_gateway", Comparator.comparing(UUID::toString), 80);
  /**
   * Keyed by player UUID, so a second touch in the same tick replaces the first. Insertion order
   * sets the order tick crosses them in. contact caps the size at 128.
   */
  private static final Map<UUID, Contact> CONTACTS = new LinkedHashMap<>();
  /**
   * Presence of an owner here blocks toggle from closing, blocks new contacts and crossings, and
   * holds back closing in work until guardArrival clears the entry.
   */
  private static final Map<UUID, Arrival> ARRIVALS = new LinkedHashMap<>();
  /**
   * Holds at most one ticketed chunk per owner per dimension. window refreshes it, and tick
   * expires it once it has gone more than 80 ticks without a refresh.
   */
  private static final Map<WindowKey, Window> WINDOWS = new HashMap<>();
  /**
   * Round-robin position into data.active that persists across ticks. tick applies floorMod, so
   * the index stays in range after the int wraps negative or the list shrinks.
   */
  private static int workCursor;
  /**
   * Set by contain on the first failure so only one error is logged; stop resets it.
   */
  private static boolean failed;

  private SanctuaryGatewayManager() {}

  /**
   * A locked data store counts as having a gateway for every player. Otherwise the owner needs a
   * home whose gate is non-null, in any phase, including one that is closing.
   */
  public static boolean hasGateway(ServerPlayer owner) {
    SanctuaryGatewayData data = SanctuaryGatewayData.get(owner.f_8924_);
    SanctuaryGatewayData.Home home = data.homes.get(owner.m_20148_());
    return data.locked || (home != null && home.gate != null);
  }

  /**
   * When data is locked, claims can't be consulted, so any position is protected if its m_46805_
   * check passes and its block is the sanctuary frame or portal. Otherwise data.claims decides by
   * dimension and position.
   */
  public static boolean protects(ServerLevel level, BlockPos pos) {
    SanctuaryGatewayData data = SanctuaryGatewayData.get(level.m_7654_());
    return data.locked
        ? level.m_46805_(pos) && (level.m_8055_(pos).m_60713_(SanctuaryRegistry.FRAME.get())
            || level.m_8055_(pos).m_60713_(SanctuaryRegistry.PORTAL.get()))
        : data.claims(level.m_46472_(), pos);
  }

  /**
   * Throws for up or down facings. Callers such as toggle check the axis first so they get a false
   * result rather than an exception. The portal's AXIS comes from the axis of facing.m_122427_().
   */
  public static Map<BlockPos, BlockState> plan(BlockPos base, Direction facing) {
    if (facing.m_122434_().m_122478_()) throw new IllegalArgumentException("Vertical sanctuary doorway");
    return PredatorGatewayManager.sourcePlan(base, facing,
        SanctuaryRegistry.FRAME.get().m_49966_(),
        SanctuaryRegistry.PORTAL.get().m_49966_().m_61124_(SanctuaryPortalBlock.AXIS,
            facing.m_122427_().m_122434_()));
  }

  /**
   * Returns true only when it either marked an existing gate as closing or committed a new one.
   * The guard checks run in this order: divine block, the owner's state and dimension, lock, an
   * existing gate, sanctuary availability, then facing and distance.
   */
  public static boolean toggle(ServerPlayer owner, BlockPos base, Direction facing) {
    if (DivineIntervention.blocked(owner)) {
      DivineIntervention.explain(owner);
      return false;
    }
    if (!owner.m_6084_() || !owner.m_36326_()
        || PocketRealmPolicy.protectedDimension(owner.m_9236_().m_46472_())) {
      message(owner, "Cross back through your doorway before changing its bond.");
      return false;
    }
    SanctuaryGatewayData data = SanctuaryGatewayData.get(owner.f_8924_);
    if (data.locked) {
      message(owner, "Your doorway's memory needs recovery before it can be changed.");
      return false;
    }
    SanctuaryGatewayData.Home home = data.homes.get(owner.m_20148_());
    if (home != null && home.gate != null) {
      // Closing isn't started while this owner's crossing is still being guarded.
      if (ARRIVALS.containsKey(owner.m_20148_())) return false;
      home.gate.closing = true;
      data.m_77762_();
      // If the checkpoint throws, the closing flag is reset so memory matches what was saved; the
      // failure is logged rather than rethrown.
      try { data.checkpoint(owner.f_8924_); }
      catch (Exception failure) { home.gate.closing = false; contain(failure); return false; }
      message(owner, "The golden thread gathers. Your doorways will gently withdraw.");
      return true;
    }
    if (owner.f_8924_.m_129880_(PocketRealmPolicy.SANCTUARY) == null) {
      message(owner, "The far sky cannot be reached yet.");
      return false;
    }
    // Vertical facings are rejected here because plan would throw inside capture. A base whose
    // m_20238_ value from the owner exceeds 100 is also refused.
    if (facing.m_122434_().m_122478_() || owner.m_20238_(Vec3.m_82512_(base)) > 100) return false;
    try {
      SanctuaryGatewayData.Endpoint source = capture(owner.m_284548_(), base, facing);
      if (source == null) {
        message(owner, "Choose a clear place away from protected blocks and containers.");
        return false;
      }
      if (home == null) {
        // nextIndex only advances when a new home is created, so an owner keeps the same index
        // across gates. Once it reaches LIMIT, no new owners get homes. A created home stays in
        // homes even if the later checkpoint fails.
        if (data.nextIndex >= SanctuaryGatewayData.LIMIT) return false;
        home = new SanctuaryGatewayData.Home(owner.m_20148_(), data.nextIndex++);
        data.homes.put(home.owner, home);
      }
      List<AetherialSwarmEntity> swarms = AetherialSupportController.prepareGateway(owner);
      SanctuaryGatewayData.Gate gate = new SanctuaryGatewayData.Gate(source);
      ServerLevel haven = owner.f_8924_.m_129880_(PocketRealmPolicy.SANCTUARY);
      // The ratio between the two dimension types maps the source position into the sanctuary
      // through linkedOrigin.
      double scale = DimensionType.m_63908_(owner.m_284548_().m_6042_(),
          haven.m_6042_());
      WorldBorder border = haven.m_6857_();
      // The border values go in the parameter order minX, maxX, minZ, maxZ that linkedOrigin
      // expects.
      gate.destinationOrigin = linkedOrigin(base, scale, border.m_61955_(), border.m_61957_(),
          border.m_61956_(), border.m_61958_());
      gate.phase = SanctuaryGatewayData.Phase.GATHERING;
      home.gate = gate;
      data.reindex();
      data.m_77762_();
      // The checkpoint runs before the convergence is created. On failure the gate is detached,
      // the index rebuilt and the exception rethrown to the outer catch, so no convergence is ever
      // started for an unsaved gate.
      try { data.checkpoint(owner.f_8924_); }
      catch (Exception failure) {
        home.gate = null;
        data.reindex();
        throw failure;
      }
      gate.convergence = new GatewayConvergence(owner.m_284548_(), base, facing, swarms, false);
      message(owner, "Your golden guardians gather. Their light will become a doorway to the quiet sky...");
      return true;
    } catch (Throwable failure) {
      contain(failure);
      message(owner, "The doorway waits until its bond can be kept safely.");
      return false;
    }
  }

  /**
   * Returns null as soon as any planned cell fails a check. The checks are the m_46805_ and
   * m_151570_ tests, lying outside the world border, being claimed by this manager or the predator
   * manager, or being refused by the extraplanar manager. Because protects is consulted, cells
   * already claimed by another sanctuary gate block capture. Each accepted cell records its
   * current state together with its planned state.
   */
  private static SanctuaryGatewayData.Endpoint capture(ServerLevel level, BlockPos base, Direction facing) {
    List<GatewayFootprint.Cell> cells = new ArrayList<>();
    for (Map.Entry<BlockPos, BlockState> entry : plan(base, facing).entrySet()) {
      BlockPos pos = entry.getKey();
      if (!level.m_46805_(pos) || level.m_151570_(pos)
          || !level.m_6857_().m_61937_(pos) || protects(level, pos)
          || PredatorGatewayManager.protects(level, pos)
          || !ExtraplanarPortalManager.get(level.m_7654_()).mayCarveForGateway(level, pos)) return null;
      cells.add(GatewayFootprint.capture(pos, level.m_8055_(pos), entry.getValue()));
    }
    return new SanctuaryGatewayData.Endpoint(level.m_46472_(), base, facing, new GatewayFootprint(cells));
  }

  /**
   * Runs in a fixed order: queued contacts, then arrivals, then up to four homes, then window
   * expiry. A locked store skips all four, including ticket expiry.
   */
  public static void tick(MinecraftServer server) {
    SanctuaryGatewayData data = SanctuaryGatewayData.get(server);
    if (data.locked) return;
    long now = server.m_129783_().m_46467_();
    // The queue is copied and cleared before crossing, so any contact added during this loop waits
    // for the next tick.
    List<Contact> contacts = new ArrayList<>(CONTACTS.values());
    CONTACTS.clear();
    for (Contact contact : contacts) {
      try { cross(server, data, contact, now); } catch (Throwable failure) { contain(failure); }
    }
    // Keys are copied because guardArrival can remove entries while the loop runs.
    for (UUID id : new ArrayList<>(ARRIVALS.keySet())) {
      try { guardArrival(server, id, now); } catch (Throwable failure) { contain(failure); }
    }
    // Work is spread over ticks. With three active homes and workCursor at 7, the indexes visited
    // are 7%3=1, 8%3=2 and 9%3=0. Because work can call finish and shrink the list, size is
    // re-read and emptiness rechecked on each pass.
    int count = Math.min(4, data.active.size());
    for (int i = 0; i < count && !data.active.isEmpty(); i++) {
      SanctuaryGatewayData.Home home = data.active.get(Math.floorMod(workCursor++, data.active.size()));
      try { work(server, data, home, now); } catch (Throwable failure) {
        // A failing home is backed off for 100 ticks so it doesn't fail again on every tick.
        if (home.gate != null) home.gate.nextAction = now + 100;
        contain(failure);
      }
    }
    // Runs every 40 ticks. window refreshes an in-use window once it is 30 or more ticks old, so
    // only windows left untouched for over 80 ticks lose their ticket.
    if (now % 40 == 0) {
      var it = WINDOWS.entrySet().iterator();
      while (it.hasNext()) {
        var entry = it.next();
        if (now - entry.getValue().refreshed > 80) {
          release(server, entry.getKey(), entry.getValue());
          it.remove();
        }
      }
    }
  }

  /**
   * Moves one gate at most one step per call. nextAction gates when it may act again, and any
   * exception propagates to tick, which applies the 100-tick backoff.
   */
  private static void work(MinecraftServer server, SanctuaryGatewayData data,
      SanctuaryGatewayData.Home home, long now) throws Exception {
    SanctuaryGatewayData.Gate gate = home.gate;
    if (gate == null || now < gate.nextAction) return;
    ServerPlayer owner = server.m_6846_().m_11259_(home.owner);
    // Only one-way homes can be relocating. While the owner stands in the sanctuary within an
    // m_20238_ value of 64 of the haven base, the gate is left untouched.
    boolean relocating = home.oneWay && DivineIntervention.relocatingReturn(data, home.owner);
    if (relocating && owner != null
        && owner.m_9236_().m_46472_().equals(PocketRealmPolicy.SANCTUARY)
        && gate.haven != null
        && owner.m_20238_(Vec3.m_82512_(gate.haven.base)) <= 64)
      return;
    // Building pauses while the owner is blocked; closing and restoration still proceed.
    if (!home.oneWay && DivineIntervention.blocked(owner) && !gate.closing
        && gate.phase != SanctuaryGatewayData.Phase.RESTORING
        && gate.phase != SanctuaryGatewayData.Phase.FINISHING) return;

    // Closing starts restoration once the owner's position allows it. A normal home waits for an
    // online owner outside protected dimensions. A one-way home waits while its owner is still in
    // the sanctuary, unless relocating. Both wait while an arrival is pending, because && binds
    // tighter than ||.
    if (gate.closing && gate.phase != SanctuaryGatewayData.Phase.RESTORING
        && gate.phase != SanctuaryGatewayData.Phase.FINISHING) {
      if (!home.oneWay && (owner == null
          || PocketRealmPolicy.protectedDimension(owner.m_9236_().m_46472_())))
        return;
      if (home.oneWay && !relocating && owner != null
          && owner.m_9236_().m_46472_().equals(PocketRealmPolicy.SANCTUARY)
          || ARRIVALS.containsKey(home.owner)) return;
      // A gate without a haven endpoint never reached BUILDING, so nothing needs undoing and the
      // gate is finished directly.
      if (gate.haven == null) { finish(server, data, home, owner); return; }
      gate.phase = SanctuaryGatewayData.Phase.RESTORING;
      // Restoration counts the shared cursor down from total, undoing cells in reverse build
      // order.
      gate.cursor = total(gate);
      gate.receipt = null;
      gate.receiptEnd = 0;
      data.m_77762_();
      data.checkpoint(server);
    }
    // An active gate has nothing to build; it only changes once closing is set.
    if (gate.phase == SanctuaryGatewayData.Phase.ACTIVE) return;

    ServerLevel source = server.m_129880_(gate.source.dimension);
    ServerLevel haven = server.m_129880_(PocketRealmPolicy.SANCTUARY);
    // If either level is unavailable, the gate retries after 100 ticks.
    if (source == null || haven == null) { gate.nextAction = now + 100; return; }

    if (gate.phase == SanctuaryGatewayData.Phase.GATHERING) {
      // advance returning false means the gathering is still running. A gate with no convergence
      // moves on at once.
      if (gate.convergence != null && !gate.convergence.advance(source, owner, now)) return;
      gate.convergence = null;
      gate.phase = SanctuaryGatewayData.Phase.PREPARING;
      data.m_77762_();
      try { data.checkpoint(server); }
      catch (Exception failure) { gate.phase = SanctuaryGatewayData.Phase.GATHERING; throw failure; }
      return;
    }

    if (gate.phase == SanctuaryGatewayData.Phase.PREPARING) {
      // A gate that already has a haven, as openReturn creates, skips the search and goes straight
      // to BUILDING with the cursor at 0.
      if (gate.haven != null) {
        data.checkpoint(server);
        gate.phase = SanctuaryGatewayData.Phase.BUILDING;
        gate.cursor = 0;
        data.m_77762_();
        try { data.checkpoint(server); }
        catch (Exception failure) { gate.phase = SanctuaryGatewayData.Phase.PREPARING; throw failure; }
        return;
      }

      // Without a destinationOrigin, the remembered havenBase is tried again facing south. If
      // capture returns null there, the retry comes one tick later at the same base.
      BlockPos base = gate.destinationOrigin == null ? home.havenBase : null;
      SanctuaryGatewayData.Endpoint destination = null;
      if (base != null) {
        if (!window(haven, home.owner, base)) return;
        destination = capture(haven, base, Direction.SOUTH);
      } else {
        // At most 8 candidates are checked per call. The search counter lives on the gate and
        // continues across calls. Its cap of 128*128 = 16384 equals 256 regions of 64 columns,
        // matching the region limit of 256 in both window functions.
        for (int budget = 0; budget < 8 && destination == null; budget++) {
          if (gate.search >= 128 * 128) {
            if (owner != null) message(owner,
                "No quiet shore could hold the doorway. Choose another place and call again.");
            finish(server, data, home, null);
            return;
          }
          // Each region is an 8 by 8 grid of columns spaced 2 apart, with offsets from -7 to +7.
          // For example, attempt 130 gives region 2 and column 2, so x is anchor x + 2*2 - 7 =
          // anchor x - 3, and z is anchor z + 0*2 - 7 = anchor z - 7.
          int attempt = gate.search;
          int region = attempt / 64;
          BlockPos origin = gate.destinationOrigin == null ? assignment(home.index)
              : gate.destinationOrigin;
          // An origin outside the border is replaced by the haven's m_220360_ position.
          if (!haven.m_6857_().m_61937_(origin)) origin = haven.m_220360_();
          BlockPos anchor = gate.destinationOrigin == null ? searchWindow(origin, region)
              : linkedWindow(origin, region);
          // An anchor outside the border skips the rest of its region; attempt 130 jumps to 192,
          // the first attempt of region 3.
          if (!haven.m_6857_().m_61937_(anchor)) { gate.search = (region + 1) * 64; continue; }
          // If the window isn't ready, the call returns before search is advanced, so the same
          // attempt is retried.
          if (!window(haven, home.owner, anchor)) return;
          // The advanced counter is only marked dirty here, not checkpointed.
          gate.search++;
          data.m_77762_();
          int column = attempt % 64;
          int x = anchor.m_123341_() + (column % 8) * 2 - 7;
          int z = anchor.m_123343_() + (column / 8) * 2 - 7;
          // The candidate stands on the MOTION_BLOCKING_NO_LEAVES surface of its column.
          int y = haven.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
          base = new BlockPos(x, y, z);
          // A capture is tried only if the m_151570_ test four blocks up is false, and the block
          // below base passes both the m_76178_ fluid test and the sturdy-top test.
          if (!haven.m_151570_(base.m_6630_(4)) && haven.m_6425_(base.m_7495_()).m_76178_()
              && haven.m_8055_(base.m_7495_()).m_60783_(haven, base.m_7495_(), Direction.UP))
            destination = capture(haven, base, Direction.SOUTH);
        }
      }
      if (destination == null) { gate.nextAction = now + 1; return; }
      // The haven and havenBase are committed together; a failed checkpoint restores the previous
      // havenBase and rebuilds the index.
      gate.haven = destination;
      BlockPos previous = home.havenBase;
      home.havenBase = base;
      data.reindex();
      data.m_77762_();
      try { data.checkpoint(server); }
      catch (Exception failure) {
        gate.haven = null;
        home.havenBase = previous;
        data.reindex();
        throw failure;
      }
      // A separate checkpoint persists the phase change after the haven itself has been saved.
      gate.phase = SanctuaryGatewayData.Phase.BUILDING;
      gate.cursor = 0;
      data.m_77762_();
      try { data.checkpoint(server); }
      catch (Exception failure) { gate.phase = SanctuaryGatewayData.Phase.PREPARING; throw failure; }
      return;
    }

    // receiptEnd 0 checks the source, 1 checks the haven, and reaching 2 triggers a final
    // block-by-block comparison of both ends.
    if (gate.phase == SanctuaryGatewayData.Phase.FINISHING) {
      SanctuaryGatewayData.Endpoint endpoint = gate.receiptEnd == 0 ? gate.source : gate.haven;
      ServerLevel level = server.m_129880_(endpoint.dimension);
      if (!window(level, home.owner, endpoint.base)) return;
      if (gate.receipt == null) gate.receipt = new GatewayRestorationReceipt(level, endpoint.base,
          endpoint.facing, endpoint.footprint);
      // An unfinished receipt is retried every 10 ticks. If it reports that restoration is needed,
      // the whole gate restarts RESTORING from the top.
      if (!gate.receipt.advance(level, level::m_46805_)) {
        if (gate.receipt.needsRestoration()) {
          gate.phase = SanctuaryGatewayData.Phase.RESTORING;
          gate.cursor = total(gate);
          gate.receipt = null;
          gate.receiptEnd = 0;
        }
        gate.nextAction = now + 10;
        return;
      }
      gate.receipt = null;
      if (++gate.receiptEnd == 2) {
        for (SanctuaryGatewayData.Endpoint end : new SanctuaryGatewayData.Endpoint[]{gate.source, gate.haven}) {
          ServerLevel check = server.m_129880_(end.dimension);
          // If the window isn't ready, receiptEnd drops back to 1, so the haven receipt is redone
          // before this check repeats.
          if (!window(check, home.owner, end.base)) { gate.receiptEnd = 1; return; }
          for (int i = 0; i < end.footprint.size(); i++) {
            GatewayFootprint.Cell cell = end.footprint.cell(i);
            // Every cell must again serialize to its recorded before-state and hold no block
            // entity; any mismatch restarts restoration.
            if (!BlockStateCodec.write(check.m_8055_(cell.pos())).equals(cell.before())
                || check.m_7702_(cell.pos()) != null) {
              gate.phase = SanctuaryGatewayData.Phase.RESTORING;
              gate.cursor = total(gate);
              gate.receiptEnd = 0;
              return;
            }
          }
        }
        finish(server, data, home, owner);
      }
      return;
    }

    // BUILDING, VERIFYING and RESTORING share one cursor over source cells followed by haven
    // cells.
    boolean restoring = gate.phase == SanctuaryGatewayData.Phase.RESTORING;
    // A restore that reaches cursor 0 moves to FINISHING and is only marked dirty, not
    // checkpointed.
    if (restoring && gate.cursor == 0) {
      gate.phase = SanctuaryGatewayData.Phase.FINISHING;
      gate.receipt = null;
      gate.receiptEnd = 0;
      data.m_77762_();
      return;
    }
    // Only BUILDING and VERIFYING get here going forward. BUILDING leads into a full VERIFYING
    // pass from 0, and VERIFYING leads to ACTIVE.
    if (!restoring && gate.cursor >= total(gate)) {
      gate.cursor = 0;
      if (gate.phase == SanctuaryGatewayData.Phase.BUILDING)
        gate.phase = SanctuaryGatewayData.Phase.VERIFYING;
      else {
        gate.phase = SanctuaryGatewayData.Phase.ACTIVE;
        if (owner != null) message(owner, home.oneWay
            ? "A path home has opened. Step through when you are ready."
            : "The light has settled. Your sanctuary awaits beyond the doorway.");
      }
      data.m_77762_();
      data.checkpoint(server);
      return;
    }
    // For example, with 12 source and 12 haven cells, building cursor 15 targets haven cell 3.
    // Restoring cursor 24 targets index 23, which is haven cell 11, so restoration ends on source
    // cell 0.
    int index = restoring ? gate.cursor - 1 : gate.cursor;
    SanctuaryGatewayData.Endpoint endpoint = index < gate.source.footprint.size() ? gate.source : gate.haven;
    int cell = index < gate.source.footprint.size() ? index : index - gate.source.footprint.size();
    ServerLevel level = server.m_129880_(endpoint.dimension);
    if (!window(level, home.owner, endpoint.base)) return;
    // One-way homes use gentle access, which never replaces intervening blocks.
    GatewayFootprint.Result result = endpoint.footprint.apply(cell, restoring,
        access(level, home.oneWay));
    // Only DONE moves the cursor, with the next cell one tick later. Any other result retries the
    // same cell after 40 ticks.
    gate.nextAction = now + (result == GatewayFootprint.Result.DONE ? 1 : 40);
    if (result == GatewayFootprint.Result.DONE) {
      gate.cursor += restoring ? -1 : 1;
      data.m_77762_();
    } else if (result == GatewayFootprint.Result.CONFLICT && owner != null && now % 200 < 4) {
      message(owner, "A change in the doorway's path is holding its threads in place.");
    }
  }

  /**
   * Spirals outward by region, turning 2.399963229728653 radians per region while the radius grows
   * with the square root. Region 0 is the origin. Region 1 has radius 256 and lands about (-189,
   * 173) from the origin; region 4 has radius 512.
   */
  static BlockPos searchWindow(BlockPos origin, int region) {
    if (region < 0 || region >= 256) throw new IllegalArgumentException("Invalid sanctuary search window");
    double radius = region == 0 ? 0 : 256 * Math.sqrt(region);
    double angle = region * 2.399963229728653D;
    return origin.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
        (int) Math.round(Math.sin(angle) * radius));
  }

  /** Scales the source position into the sanctuary, clamped inside its border. */
  static BlockPos linkedOrigin(BlockPos source, double scale, double minX, double maxX,
      double minZ, double maxZ) {
    // The border must span at least 32 on each axis so the clamp range from min+16 to max-16 isn't
    // empty. For example, source x 1000 at scale 0.125 gives 125, which a border from -100 to 100
    // clamps to 84. Values are also held within ±2.99999E07, and y is fixed at 80.
    if (!Double.isFinite(scale) || scale <= 0
        || !Double.isFinite(minX + maxX + minZ + maxZ)
        || maxX - minX < 32 || maxZ - minZ < 32)
      throw new IllegalArgumentException("Invalid mapped doorway scale or border");
    double x = Math.max(Math.max(-2.99999E07, minX + 16), Math.min(
        Math.min(2.99999E07, maxX - 16), source.m_123341_() * scale));
    double z = Math.max(Math.max(-2.99999E07, minZ + 16), Math.min(
        Math.min(2.99999E07, maxZ - 16), source.m_123343_() * scale));
    return BlockPos.m_274561_(x, 80, z);
  }

  /**
   * Uses the same spiral as searchWindow on a tighter scale, with radius 16 times the square root
   * of region. Region 1 lands about (-12, 11) from the origin, and region 255 lies about 255.5
   * blocks out.
   */
  static BlockPos linkedWindow(BlockPos origin, int region) {
    if (region < 0 || region >= 256) throw new IllegalArgumentException("Invalid mapped doorway search window");
    double radius = 16 * Math.sqrt(region);
    double angle = region * 2.399963229728653D;
    return origin.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
        (int) Math.round(Math.sin(angle) * radius));
  }

  /**
   * Lays homes on a grid 1024 wide with 512-block spacing. Index 3 maps to (1536, 80, 0), and
   * index 1025 maps to (512, 80, 512).
   */
  static BlockPos assignment(int index) {
    if (index < 0 || index >= SanctuaryGatewayData.LIMIT) throw new IllegalArgumentException("Invalid sanctuary assignment");
    return new BlockPos((index % 1024) * 512, 80, (index / 1024) * 512);
  }

  /**
   * Needs both endpoints, so gate.haven must already be set.
   */
  private static int total(SanctuaryGatewayData.Gate gate) {
    return gate.source.footprint.size() + gate.haven.footprint.size();
  }

  /**
   * The gate is detached and saved first. If saving throws, it is reattached and the error
   * rethrown. The convergence is closed and the owner told only after the save succeeds.
   */
  private static void finish(MinecraftServer server, SanctuaryGatewayData data,
      SanctuaryGatewayData.Home home, ServerPlayer owner) throws Exception {
    SanctuaryGatewayData.Gate old = home.gate;
    home.gate = null;
    data.reindex();
    data.m_77762_();
    try { data.checkpoint(server); }
    catch (Exception failure) {
      home.gate = old;
      data.reindex();
      data.m_77762_();
      throw failure;
    }
    if (old != null && old.convergence != null) old.convergence.close();
    if (owner != null) message(owner, "The doorways fade softly. Your golden guardians are free to return.");
  }

  /**
   * Gentle access never allows replacing intervening blocks. A position only matches when its
   * state is equal and it has no block entity.
   */
  private static GatewayFootprint.Access access(ServerLevel level, boolean gentle) {
    return new GatewayFootprint.Access() {
      @Override public boolean loaded(BlockPos pos) { return level.m_46805_(pos); }
      @Override public BlockState read(BlockPos pos) { return level.m_8055_(pos); }
      @Override public boolean matches(BlockPos pos, BlockState state) {
        return read(pos).equals(state) && level.m_7702_(pos) == null;
      }
      @Override public boolean mayReplaceIntervening(BlockPos pos, BlockState state) {
        return !gentle && ExtraplanarPortalManager.get(level.m_7654_())
            .mayCarveForGateway(level, pos);
      }
      @Override public boolean occupied(BlockPos pos, BlockState state) {
        // An empty shape can't be occupied. Otherwise, any living entity that passes m_6084_
        // inside the shape's bounds at pos blocks the write.
        if (state.m_60812_(level, pos).m_83281_()) return false;
        AABB bounds = state.m_60812_(level, pos).m_83215_().m_82338_(pos);
        return !level.m_6443_(LivingEntity.class, bounds,
            entity -> entity.m_6084_()).isEmpty();
      }
      @Override public void write(BlockPos pos, BlockState state, boolean restoring) {
        // Block entities are never overwritten.
        if (level.m_7702_(pos) != null) return;
        level.m_7731_(pos, state, 18);
        level.m_7726_().m_7827_().m_7174_(pos);
      }
    };
  }

  /** Captures only an empty site on a sturdy floor. */
  static SanctuaryGatewayData.Endpoint gentleCapture(ServerLevel level, BlockPos base, Direction facing) {
    if (level == null) return null;
    // Every planned cell must be loaded and pass m_60795_. For cells one layer below base, the
    // block under them must be fluid-free, and at least 9 of them must also have a sturdy top. The
    // block two below base must be sturdy as well. capture's own checks then still apply.
    int supported = 0;
    for (Map.Entry<BlockPos, BlockState> entry : plan(base, facing).entrySet()) {
      BlockPos pos = entry.getKey();
      if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_()) return null;
      if (pos.m_123342_() == base.m_123342_() - 1) {
        BlockPos support = pos.m_7495_();
        if (!level.m_6425_(support).m_76178_()) return null;
        if (level.m_8055_(support).m_60783_(level, support, Direction.UP)) supported++;
      }
    }
    BlockPos center = base.m_6625_(2);
    if (supported < 9 || !level.m_8055_(center).m_60783_(level, center, Direction.UP))
      return null;
    return capture(level, base, facing);
  }

  /**
   * Builds a one-way home that shares the root's index and is reachable only as
   * root.returnDoorway, not as its own homes entry. Both ends face south and both endpoints are
   * set at once. The phase is whatever the Gate constructor leaves. Returns false if a return gate
   * already exists.
   */
  static boolean openReturn(ServerPlayer owner, BlockPos sourceBase, BlockPos havenBase)
      throws IOException {
    SanctuaryGatewayData data = SanctuaryGatewayData.get(owner.f_8924_);
    SanctuaryGatewayData.Home root = data.homes.get(owner.m_20148_());
    if (data.locked || root == null || (root.returnDoorway != null && root.returnDoorway.gate != null))
      return false;
    SanctuaryGatewayData.Endpoint source = gentleCapture(owner.f_8924_.m_129783_(), sourceBase, Direction.SOUTH);
    SanctuaryGatewayData.Endpoint haven = gentleCapture(owner.f_8924_.m_129880_(PocketRealmPolicy.SANCTUARY),
        havenBase, Direction.SOUTH);
    if (source == null || haven == null) return false;
    SanctuaryGatewayData.Home home = new SanctuaryGatewayData.Home(owner.m_20148_(), root.index);
    home.oneWay = true;
    home.havenBase = havenBase;
    home.gate = new SanctuaryGatewayData.Gate(source);
    home.gate.haven = haven;
    root.returnDoorway = home;
    data.reindex();
    data.m_77762_();
    try { data.checkpoint(owner.f_8924_); }
    catch (IOException failure) { root.returnDoorway = null; data.reindex(); throw failure; }
    message(owner, "A gentle doorway is gathering nearby to guide you home.");
    return true;
  }

  /**
   * The return doorway is checked before the root. A one-way home is considered only from the
   * sanctuary side. A home matches when its endpoint on the caller's side is in that dimension and
   * its footprint holds pos.
   */
  private static SanctuaryGatewayData.Home contactHome(SanctuaryGatewayData data, UUID owner,
      ResourceKey<Level> dimension, BlockPos pos) {
    SanctuaryGatewayData.Home root = data.homes.get(owner);
    if (root == null) return null;
    for (SanctuaryGatewayData.Home home : new SanctuaryGatewayData.Home[]{root.returnDoorway, root}) {
      if (home == null || home.gate == null || home.gate.haven == null
          || home.oneWay && !dimension.equals(PocketRealmPolicy.SANCTUARY)) continue;
      SanctuaryGatewayData.Endpoint endpoint = dimension.equals(PocketRealmPolicy.SANCTUARY)
          ? home.gate.haven : home.gate.source;
      if (endpoint.dimension.equals(dimension) && endpoint.footprint.contains(pos)) return home;
    }
    return null;
  }

  /**
   * Players who are not alive, for whom m_20159_ or m_20160_ is true, or who already have a
   * pending arrival are ignored. Valid touches are queued rather than acted on, and crossed on the
   * next tick.
   */
  public static void contact(ServerPlayer owner, BlockPos pos) {
    if (!owner.m_6084_() || owner.m_20159_() || owner.m_20160_()
        || ARRIVALS.containsKey(owner.m_20148_())) return;
    SanctuaryGatewayData data = SanctuaryGatewayData.get(owner.f_8924_);
    SanctuaryGatewayData.Home home = contactHome(data, owner.m_20148_(), owner.m_9236_().m_46472_(), pos);
    if (data.locked || home == null || home.gate == null
        || home.gate.phase != SanctuaryGatewayData.Phase.ACTIVE || home.gate.closing) return;
    if (!home.oneWay && DivineIntervention.blocked(owner)) { DivineIntervention.explain(owner); return; }
    SanctuaryGatewayData.Gate gate = home.gate;
    // Once 128 contacts are queued, further touches are dropped, even repeats by a queued player,
    // until tick empties the queue.
    if (owner.f_8924_.m_129783_().m_46467_() < gate.cooldownUntil || CONTACTS.size() >= 128) return;
    SanctuaryGatewayData.Endpoint endpoint = owner.m_9236_().m_46472_().equals(PocketRealmPolicy.SANCTUARY)
        ? gate.haven : gate.source;
    if (!endpoint.dimension.equals(owner.m_9236_().m_46472_()) || !endpoint.footprint.contains(pos)) return;
    CONTACTS.put(owner.m_20148_(), new Contact(owner.m_20148_(), owner.m_9236_().m_46472_(),
        pos.m_7949_(), owner.m_20182_()));
  }

  /**
   * The state could have changed since the touch was queued, so every condition is rechecked. The
   * player must also still be within an m_20238_ value of 4 of where they touched, and the touched
   * block must still be a portal.
   */
  private static void cross(MinecraftServer server, SanctuaryGatewayData data, Contact contact, long now) {
    ServerPlayer owner = server.m_6846_().m_11259_(contact.owner);
    SanctuaryGatewayData.Home home = contactHome(data, contact.owner, contact.dimension, contact.pos);
    if (owner == null || !owner.m_6084_() || home == null || home.gate == null
        || ARRIVALS.containsKey(contact.owner)) return;
    if (!home.oneWay && DivineIntervention.blocked(owner)) return;
    SanctuaryGatewayData.Gate gate = home.gate;
    if (gate.phase != SanctuaryGatewayData.Phase.ACTIVE || gate.closing || now < gate.cooldownUntil
        || !owner.m_9236_().m_46472_().equals(contact.dimension)
        || owner.m_20238_(contact.departure) > 4) return;
    if (!owner.m_284548_().m_8055_(contact.pos).m_60713_(SanctuaryRegistry.PORTAL.get())) return;
    SanctuaryGatewayData.Endpoint endpoint = contact.dimension.equals(PocketRealmPolicy.SANCTUARY)
        ? gate.source : gate.haven;
    ServerLevel target = server.m_129880_(endpoint.dimension);
    if (target == null || !window(target, home.owner, endpoint.base)) return;
    // The landing point is two blocks out from the other endpoint's base along its facing.
    Vec3 arrival = Vec3.m_82539_(endpoint.base.m_5484_(endpoint.facing, 2));
    if (!PredatorGatewayManager.safeArrival(target, owner, arrival)) {
      // An obstructed landing sets a short 20-tick cooldown; a successful crossing sets 60.
      gate.cooldownUntil = now + 20;
      message(owner, "The far landing is obstructed. Clear it before crossing.");
      return;
    }
    gate.cooldownUntil = now + 60;
    // The arrival is recorded and saved to the player before the teleport, with a 40-tick
    // deadline.
    Arrival receipt = new Arrival(target.m_46472_(), arrival, owner.m_9236_().m_46472_(),
        owner.m_20182_(), now + 40, 0, false, home.oneWay);
    ARRIVALS.put(home.owner, receipt);
    saveArrival(owner, receipt);
    PredatorGatewayManager.teleport(owner, target, arrival, endpoint.facing.m_122435_());
  }

  /**
   * An offline player's arrival is dropped from memory only, so the persistent copy remains for
   * login to rebuild.
   */
  private static void guardArrival(MinecraftServer server, UUID id, long now) {
    Arrival receipt = ARRIVALS.get(id);
    ServerPlayer owner = server.m_6846_().m_11259_(id);
    if (owner == null) { ARRIVALS.remove(id); return; }
    if (!owner.m_6084_()) { clearArrival(owner); return; }
    ServerLevel target = server.m_129880_(receipt.dimension);
    boolean safe = owner.m_9236_().m_46472_().equals(receipt.dimension)
        && PredatorGatewayManager.clearArrivalBody(owner.m_284548_(), owner, owner.m_20182_(),
            owner.m_20191_());
    // Confirmation needs a clear body at the landing, a position under 4 from it by m_20238_, and
    // a passing safeArrival. It also can't happen before until - 38, which is two ticks after the
    // crossing.
    if (!receipt.confirmed) {
      safe = safe && owner.m_20238_(receipt.at) < 4
          && PredatorGatewayManager.safeArrival(target, owner, owner.m_20182_());
      if (safe && now >= receipt.until - 38) {
        if (receipt.oneWay) DivineIntervention.returned(owner);
        receipt = new Arrival(receipt.dimension, receipt.at, receipt.departureDimension,
            receipt.departure, receipt.until, receipt.corrections, true, receipt.oneWay);
        ARRIVALS.put(id, receipt);
      }
    }
    // A confirmed arrival ends at its deadline, or earlier once the player moves more than 64 away
    // by m_20238_.
    if (safe && receipt.confirmed && (now >= receipt.until || owner.m_20238_(receipt.at) > 64)) {
      clearArrival(owner);
      return;
    }
    if (safe) return;
    // Up to 3 corrections teleport the player back to the landing, each with a fresh 40-tick
    // deadline and confirmation reset. After that, the player is returned to the departure point
    // if it is loaded and safe; otherwise this is retried every tick.
    if (receipt.corrections < 3 && target != null) {
      if (window(target, id, BlockPos.m_274446_(receipt.at))
          && PredatorGatewayManager.safeArrival(target, owner, receipt.at)) {
        Arrival updated = new Arrival(receipt.dimension, receipt.at, receipt.departureDimension,
            receipt.departure, now + 40, receipt.corrections + 1, false, receipt.oneWay);
        ARRIVALS.put(id, updated);
        saveArrival(owner, updated);
        PredatorGatewayManager.teleport(owner, target, receipt.at, owner.m_146908_());
      }
      return;
    }
    ServerLevel departure = server.m_129880_(receipt.departureDimension);
    if (departure != null && window(departure, id, BlockPos.m_274446_(receipt.departure))
        && PredatorGatewayManager.safeArrival(departure, owner, receipt.departure)) {
      PredatorGatewayManager.teleport(owner, departure, receipt.departure, owner.m_146908_());
      clearArrival(owner);
    }
  }

  public static boolean pendingArrival(ServerPlayer owner) {
    return ARRIVALS.containsKey(owner.m_20148_());
  }

  /**
   * until, corrections and confirmed aren't stored; login restarts them as now + 40, 0 and false.
   */
  private static void saveArrival(ServerPlayer player, Arrival receipt) {
    CompoundTag nbt = new CompoundTag();
    nbt.m_128359_("Dimension", receipt.dimension.m_135782_().toString());
    nbt.m_128347_("X", receipt.at.f_82479_);
    nbt.m_128347_("Y", receipt.at.f_82480_);
    nbt.m_128347_("Z", receipt.at.f_82481_);
    nbt.m_128359_("DepartureDimension", receipt.departureDimension.m_135782_().toString());
    nbt.m_128347_("DepartureX", receipt.departure.f_82479_);
    nbt.m_128347_("DepartureY", receipt.departure.f_82480_);
    nbt.m_128347_("DepartureZ", receipt.departure.f_82481_);
    nbt.m_128379_("OneWay", receipt.oneWay);
    player.getPersistentData().m_128365_("greygooredux_aetherial_arrival", nbt);
  }

  private static final String ARRIVAL_KEY = "greygooredux_aetherial_arrival";

  /**
   * Rebuilds a pending arrival only if the saved values still fit an existing doorway pair. The
   * checks are: finite positions, matching dimensions, a landing within 0.01 by m_82557_ of the
   * endpoint's landing, and a departure within 100 of the other base. Any failure goes to contain,
   * and the tag is left in place.
   */
  public static void login(ServerPlayer owner) {
    CompoundTag nbt = owner.getPersistentData().m_128469_(ARRIVAL_KEY);
    if (nbt.m_128456_()) return;
    try {
      ResourceKey<Level> target = ResourceKey.m_135785_(Registries.f_256858_,
          new ResourceLocation(nbt.m_128461_("Dimension")));
      ResourceKey<Level> source = ResourceKey.m_135785_(Registries.f_256858_,
          new ResourceLocation(nbt.m_128461_("DepartureDimension")));
      Vec3 at = new Vec3(nbt.m_128459_("X"), nbt.m_128459_("Y"), nbt.m_128459_("Z"));
      Vec3 before = new Vec3(nbt.m_128459_("DepartureX"), nbt.m_128459_("DepartureY"),
          nbt.m_128459_("DepartureZ"));
      if (!Double.isFinite(at.m_82556_()) || !Double.isFinite(before.m_82556_()))
        throw new IllegalArgumentException("Invalid arrival position");
      SanctuaryGatewayData.Home home = SanctuaryGatewayData.get(owner.f_8924_).homes.get(owner.m_20148_());
      // One-way arrivals are checked against the return doorway instead of the root gate.
      if (home != null && nbt.m_128471_("OneWay")) home = home.returnDoorway;
      if (home == null || home.gate == null || home.gate.haven == null)
        throw new IllegalArgumentException("Arrival has no paired doorway");
      SanctuaryGatewayData.Endpoint end = target.equals(PocketRealmPolicy.SANCTUARY)
          ? home.gate.haven : home.gate.source;
      SanctuaryGatewayData.Endpoint departure = target.equals(PocketRealmPolicy.SANCTUARY)
          ? home.gate.source : home.gate.haven;
      if (!end.dimension.equals(target) || !departure.dimension.equals(source)
          || at.m_82557_(Vec3.m_82539_(end.base.m_5484_(end.facing, 2))) > .01
          || before.m_82557_(Vec3.m_82512_(departure.base)) > 100) {
        throw new IllegalArgumentException("Arrival leaves its paired doorway");
      }
      ARRIVALS.put(owner.m_20148_(), new Arrival(target, at, source, before,
          owner.f_8924_.m_129783_().m_46467_() + 40, 0, false, nbt.m_128471_("OneWay")));
    } catch (Exception failure) {
      contain(failure);
    }
  }

  /**
   * Removes both the in-memory and the persistent record, unlike the offline branch of
   * guardArrival.
   */
  private static void clearArrival(ServerPlayer owner) {
    ARRIVALS.remove(owner.m_20148_());
    owner.getPersistentData().m_128473_(ARRIVAL_KEY);
  }

  /**
   * Returns true only when the border contains the anchor and all nine chunks around its chunk are
   * returned by m_7131_. The ticket is re-added whenever the chunk changes or the window is at
   * least 30 ticks old. Moving to a new chunk releases the old ticket first, since each owner
   * holds one window per dimension.
   */
  static boolean window(ServerLevel level, UUID owner, BlockPos anchor) {
    if (level == null || !level.m_6857_().m_61937_(anchor)) return false;
    WindowKey key = new WindowKey(owner, level.m_46472_());
    ChunkPos center = new ChunkPos(anchor);
    Window previous = WINDOWS.get(key);
    long now = level.m_7654_().m_129783_().m_46467_();
    if (previous == null || !previous.chunk.equals(center) || now - previous.refreshed >= 30) {
      if (previous != null && !previous.chunk.equals(center)) release(level.m_7654_(), key, previous);
      level.m_7726_().m_8387_(TICKET, center, 2, owner);
      WINDOWS.put(key, new Window(center, now));
    }
    for (int dx = -1; dx <= 1; dx++)
      for (int dz = -1; dz <= 1; dz++)
        if (level.m_7726_().m_7131_(center.f_45578_ + dx, center.f_45579_ + dz) == null) return false;
    return true;
  }

  /**
   * Does nothing if the dimension is no longer available.
   */
  private static void release(MinecraftServer server, WindowKey key, Window window) {
    ServerLevel level = server.m_129880_(key.dimension);
    if (level != null) level.m_7726_().m_8438_(TICKET, window.chunk, 2, key.owner);
  }

  /**
   * Releases every ticket before clearing the maps, then resets the cursor and error flag before
   * stopping the saved data.
   */
  public static void stop(MinecraftServer server) {
    WINDOWS.forEach((key, window) -> release(server, key, window));
    WINDOWS.clear();
    CONTACTS.clear();
    ARRIVALS.clear();
    workCursor = 0;
    failed = false;
    SanctuaryGatewayData.stop(server);
  }

  private static void message(ServerPlayer player, String text) {
    player.m_5661_(Component.m_237113_(text), false);
  }

  /**
   * VirtualMachineError and ThreadDeath are rethrown. Everything else is logged once until stop
   * resets failed.
   */
  private static void contain(Throwable failure) {
    if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath) throw (Error) failure;
    if (!failed) {
      failed = true;
      GreyGooRedux.LOGGER.error("[aetherial] Doorway work waits; saved footprints are retained", failure);
    }
  }

  private record Contact(UUID owner, ResourceKey<Level> dimension, BlockPos pos, Vec3 departure) {}
  /**
   * until is the tick deadline for confirming or clearing, corrections counts re-teleports to the
   * landing, and oneWay selects the return doorway on login.
   */
  private record Arrival(ResourceKey<Level> dimension, Vec3 at,
      ResourceKey<Level> departureDimension, Vec3 departure,
      long until, int corrections, boolean confirmed, boolean oneWay) {}
  private record WindowKey(UUID owner, ResourceKey<Level> dimension) {}
  /**
   * refreshed is the tick when the ticket was last added, and tick compares it against 80.
   */
  private record Window(ChunkPos chunk, long refreshed) {}
}
