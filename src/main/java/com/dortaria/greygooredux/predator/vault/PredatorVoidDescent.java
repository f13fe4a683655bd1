/*
 * Keeps players who sink below a trigger height in the vault dimension from dying there, by
 * holding them in place and then moving them to a safe spot in another dimension. tick runs each
 * server tick. It drops attempts for players who no longer qualify, gives each qualifying player
 * an Attempt with a shuffled list of destinations, freezes them, and advances one attempt per tick
 * through work. work loads a 3x3 chunk area one chunk per call, scans nine columns for a safe
 * spot, and falls back to building a pad; arrive then teleports the player. arrive also writes an
 * arrival receipt into the player's persistent data, and arrivalTick, hasArrivalGrace and
 * grantFallProtection share that receipt as a short landing grace.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PredatorVoidDescent {
   /**
    * Key of the arrival receipt. arrive, hasArrivalGrace and arrivalTick write the same key as a
    * literal, so the two spellings must stay equal.
    */
   private static final String RECEIPT = "greygooredux_void_arrival";
   /**
    * Tickets are keyed by the owning player's UUID, so each player's chunk holds can be undone on
    * their own by release.
    */
   private static final TicketType<java.util.UUID> TICKET = TicketType.m_9465_("greygooredux_void_descent", Comparator.comparing(java.util.UUID::toString), 200);
   /**
    * Per-server attempt state, held weakly by server; stop removes it explicitly.
    */
   private static final Map<MinecraftServer, PredatorVoidDescent.State> SERVERS = new WeakHashMap<>();
   /**
    * UUIDs of players whose teleport in arrive is in progress. blocksCompetingTransfer returns
    * false for them, so the descent's own teleport is not held back by this class.
    */
   private static final java.util.Set<java.util.UUID> TRANSFERRING = new java.util.HashSet<>();
   /**
    * Caps how many attempts exist at once. Players over the cap are still frozen each tick but get
    * an attempt only after another one is removed.
    */
   private static final int MAX_PENDING = 64;
   /**
    * Ticks of landing grace that grantFallProtection keeps. One second, well inside the 40 ticks
    * validReceipt accepts.
    */
   private static final int FALL_GRACE = 20;

   private PredatorVoidDescent() {
   }

   /**
    * True when a transfer to target should wait: either the policy delays it, or the player is in
    * the vault below y 0 and target is a configured destination. Since && binds tighter than ||,
    * the vault test is one whole alternative.
    */
   public static boolean blocksCompetingTransfer(ServerPlayer player, ResourceLocation target) {
      if (TRANSFERRING.contains(player.m_20148_())) {
         return false;
      }
      return PredatorVaultVoidPolicy.delaysVoidTransfer(player.m_9236_().m_46472_().m_135782_(), target, player.m_20186_(), player.m_9236_().m_141937_())
         || player.m_9236_().m_46472_().equals(PredatorVaultRegistry.DIMENSION) && player.m_20186_() < 0.0
            && configuredDestinations().contains(target);
   }

   /**
    * Reads the config on each call, so a changed list affects only attempts created afterwards.
    */
   private static java.util.List<ResourceLocation> configuredDestinations() {
      return PredatorVaultVoidPolicy.destinations(GooConfig.PREDATOR_VOID_DESTINATIONS.get());
   }

   public static void tick(MinecraftServer server) {
      PredatorVoidDescent.State state = SERVERS.computeIfAbsent(server, ignored -> new PredatorVoidDescent.State());
      // Iterates over a copy because entries are removed inside the loop.
      for (Map.Entry<java.util.UUID, PredatorVoidDescent.Attempt> entry : new ArrayList<>(state.attempts.entrySet())) {
         ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
         if (player == null || !eligible(player)) {
            // Tickets go back before the entry is dropped, since release needs the attempt's
            // anchor and loaded count.
            release(server, entry.getKey(), entry.getValue());
            state.attempts.remove(entry.getKey());
         }
      }
      for (ServerPlayer player : server.m_6846_().m_11314_()) {
         try {
            // Runs before the eligibility test, so receipts count down for every player in any
            // dimension.
            arrivalTick(player);
            if (!eligible(player)) {
               continue;
            }
            if (!state.attempts.containsKey(player.m_20148_()) && state.attempts.size() < MAX_PENDING) {
               List<ResourceLocation> choices = new ArrayList<>();
               for (ResourceLocation id : configuredDestinations()) {
                  // Only destinations whose level exists right now are kept.
                  if (server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id)) != null) {
                     choices.add(id);
                  }
               }
               // The overworld is appended after the shuffle, so it is always tried last; it
               // appears twice if it is also configured.
               Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
               // the overworld is always the last resort
               choices.add(Level.f_46428_.m_135782_());
               state.attempts.put(player.m_20148_(), new PredatorVoidDescent.Attempt(choices));
            }
            // hold the player in place while a destination is prepared
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // Pulls the player back up only when they are more than two blocks under the trigger
            // height. If trigger gave -60, a player at -63 is set to -60 while one at -61 is left
            // alone; x, z and rotation are kept.
            if (player.m_20186_() < PredatorVaultVoidPolicy.trigger(player.m_9236_().m_141937_()) - 2) {
               player.f_8906_.m_9774_(
                  player.m_20185_(),
                  PredatorVaultVoidPolicy.trigger(player.m_9236_().m_141937_()),
                  player.m_20189_(),
                  player.m_146908_(),
                  player.m_146909_()
               );
            }
         } catch (Throwable failure) {
            // A failure for one player is contained, so the loop still reaches the rest.
            contain(state, server, failure);
         }
      }

      if (state.attempts.isEmpty()) {
         return;
      }

      // advance one pending attempt per tick, round robin
      java.util.UUID owner = new ArrayList<>(state.attempts.keySet()).get(Math.floorMod(state.cursor++, state.attempts.size()));
      ServerPlayer player = server.m_6846_().m_11259_(owner);
      // An offline owner is skipped here; the first loop of the next tick releases and removes
      // that attempt.
      if (player == null) {
         return;
      }
      try {
         work(server, player, state.attempts.get(owner), state);
      } catch (Throwable failure) {
         // After a throw the attempt moves on to its next destination, so one failing level is not
         // retried every round. The null check covers an attempt already removed by arrive.
         PredatorVoidDescent.Attempt attempt = state.attempts.get(owner);
         if (attempt != null) {
            next(server, owner, attempt);
         }
         contain(state, server, failure);
      }
   }

   /**
    * A player qualifies only while alive, in the vault, outside the gateway arrival grace and
    * below the policy's descent height.
    */
   private static boolean eligible(ServerPlayer player) {
      return player.m_6084_()
         && player.m_9236_().m_46472_().equals(PredatorVaultRegistry.DIMENSION)
         && !PredatorGatewayManager.hasArrivalGrace(player)
         && PredatorVaultVoidPolicy.shouldDescend(player.m_20186_(), player.m_9236_().m_141937_());
   }

   /**
    * Each call does one step of the attempt: wait for retryAt, pick an anchor, load one chunk,
    * scan up to 128 positions, or build a fallback pad. When a destination is given up, next moves
    * on to the following one.
    */
   private static void work(MinecraftServer server, ServerPlayer player, PredatorVoidDescent.Attempt attempt, PredatorVoidDescent.State state) {
      long now = server.m_129783_().m_46467_();
      if (now < attempt.retryAt) {
         return;
      }
      // Every destination has been tried, so the list starts over at index 0 after 200 more game
      // ticks.
      if (attempt.index >= attempt.destinations.size()) {
         attempt.index = 0;
         attempt.retryAt = now + 200L;
         player.m_5661_(Component.m_237113_("Negative Space is searching for a safe place to release you."), true);
         return;
      }
      ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, attempt.destinations.get(attempt.index)));
      if (target == null) {
         next(server, player.m_20148_(), attempt);
         return;
      }
      // The anchor uses the x and z of the level's spawn position at height 80, snapped to the
      // centre of its chunk: x -5 gives (-5 >> 4) * 16 + 8 = -8, and x 37 gives 40.
      if (attempt.anchor == null) {
         BlockPos spawn = target.m_220360_();
         BlockPos center = target.m_6857_().m_187569_(spawn.m_123341_(), 80.0, spawn.m_123343_());
         attempt.anchor = new BlockPos((center.m_123341_() >> 4) * 16 + 8, 80, (center.m_123343_() >> 4) * 16 + 8);
      }
      ChunkPos center = new ChunkPos(attempt.anchor);
      // refresh tickets on the chunks loaded so far, then load one more of the 3x3 area
      for (int i = 0; i < attempt.loaded; i++) {
         // Index i maps to chunk offsets (i % 3 - 1, i / 3 - 1): 0 is (-1,-1), 4 is the centre and
         // 8 is (1,1).
         target.m_7726_().m_8387_(TICKET, new ChunkPos(center.f_45578_ + i % 3 - 1, center.f_45579_ + i / 3 - 1), 1, player.m_20148_());
      }
      // Loading one chunk per call spreads the cost, and returning here makes scanning wait until
      // all nine chunks are held.
      if (attempt.loaded < 9) {
         int i = attempt.loaded;
         ChunkPos chunk = new ChunkPos(center.f_45578_ + i % 3 - 1, center.f_45579_ + i / 3 - 1);
         target.m_7726_().m_8387_(TICKET, chunk, 1, player.m_20148_());
         attempt.loaded++;
         target.m_6325_(chunk.f_45578_, chunk.f_45579_);
         return;
      }
      // top stays 4 below the build limit and is capped at 120 in the f_46429_ level and 320
      // elsewhere. bottom stays 4 above the level minimum and at most 512 under top. With limits
      // -64 and 320 this gives top 316, bottom -60 and span 377.
      int top = Math.min(target.m_151558_() - 4, target.m_46472_().equals(Level.f_46429_) ? 120 : 320);
      int bottom = Math.max(target.m_141937_() + 4, top - 512);
      int span = top - bottom + 1;
      // scan nine columns top-down, a bounded number of positions per tick
      for (int checks = 0; checks < 128 && attempt.scan < span * 9; checks++) {
         int index = attempt.scan++;
         int column = index / span;
         int y = top - index % span;
         Vec3 at = Vec3.m_82539_(attempt.anchor.m_7918_((column % 3 - 1) * 4, y - attempt.anchor.m_123342_(), (column / 3 - 1) * 4));
         if (safe(target, player, at)) {
            arrive(server, player, target, at, attempt, state);
            return;
         }
      }
      // The scan is unfinished and resumes on the next call.
      if (attempt.scan < span * 9) {
         return;
      }
      // no natural spot found: build a small platform in empty air
      int padY = Math.min(top - 4, Math.max(bottom + 4, 80));
      for (int i = 0; i < 16; i++) {
         BlockPos base = new BlockPos(attempt.anchor.m_123341_(), padY - i * 3, attempt.anchor.m_123343_());
         if (base.m_123342_() < bottom) {
            break;
         }
         if (!emptyPad(target, player, base)) {
            continue;
         }
         for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
               // A 5x5 floor with update flag 3. Its block is one that harmlessFloor accepts, so
               // the floor itself passes safe.
               target.m_7731_(base.m_7918_(x, 0, z), Blocks.f_50080_.m_49966_(), 3);
            }
         }
         Vec3 at = Vec3.m_82539_(base.m_7494_());
         if (safe(target, player, at)) {
            arrive(server, player, target, at, attempt, state);
            return;
         }
         // Only one pad is built per destination; if the spot on it still fails safe, the attempt
         // moves to the next destination.
         break;
      }
      next(server, player.m_20148_(), attempt);
   }

   /**
    * The player's box is moved to at. Each block under its footprint must pass harmlessFloor, and
    * every block the box covers must pass the air check. The floor probe sits 0.001 below the
    * feet, so feet at y 64.0 test the blocks at y 63.
    */
   static boolean safe(ServerLevel level, ServerPlayer player, Vec3 at) {
      if (!PredatorGatewayManager.safeArrival(level, player, at)) {
         return false;
      }
      AABB body = player.m_20191_().m_82383_(at.m_82546_(player.m_20182_()));
      for (int x = (int)Math.floor(body.f_82288_); x < Math.ceil(body.f_82291_); x++) {
         for (int z = (int)Math.floor(body.f_82290_); z < Math.ceil(body.f_82293_); z++) {
            BlockState block = level.m_8055_(new BlockPos(x, (int)Math.floor(body.f_82289_ - 1.0E-3), z));
            if (!harmlessFloor(block)) {
               return false;
            }
         }
      }
      for (int x = (int)Math.floor(body.f_82288_); x < Math.ceil(body.f_82291_); x++) {
         for (int y = (int)Math.floor(body.f_82289_); y < Math.ceil(body.f_82292_); y++) {
            for (int z = (int)Math.floor(body.f_82290_); z < Math.ceil(body.f_82293_); z++) {
               if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Acts as a whitelist: any floor block other than these nine rejects the spot.
    */
   static boolean harmlessFloor(BlockState block) {
      return block.m_60713_(Blocks.f_50069_)
         || block.m_60713_(Blocks.f_50134_)
         || block.m_60713_(Blocks.f_50080_)
         || block.m_60713_(Blocks.f_50259_)
         || block.m_60713_(Blocks.f_152550_)
         || block.m_60713_(Blocks.f_50730_)
         || block.m_60713_(Blocks.f_50137_)
         || block.m_60713_(Blocks.f_50752_)
         || block.m_60713_(Blocks.f_50652_);
   }

   /**
    * The 7x6x7 box around base must pass the level's volume test and stay under the build height,
    * and it must hold no entities. The player must be at most 3 wide and 4 tall, and every
    * position in the box must pass all three per-block checks.
    */
   private static boolean emptyPad(ServerLevel level, ServerPlayer player, BlockPos base) {
      AABB volume = new AABB(base.m_7918_(-3, 0, -3), base.m_7918_(4, 6, 4));
      if (level.m_6857_().m_61935_(volume)
         && !(volume.f_82292_ >= level.m_151558_())
         && !(player.m_20205_() > 3.0F)
         && !(player.m_20206_() > 4.0F)
         && level.m_45933_(player, volume).isEmpty()) {
         for (int x = -3; x <= 3; x++) {
            for (int y = 0; y <= 5; y++) {
               for (int z = -3; z <= 3; z++) {
                  BlockPos pos = base.m_7918_(x, y, z);
                  if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_() || !level.m_6425_(pos).m_76178_()) {
                     return false;
                  }
               }
            }
         }
         return true;
      }
      return false;
   }

   private static void arrive(
      MinecraftServer server, ServerPlayer player, ServerLevel target, Vec3 at, PredatorVoidDescent.Attempt attempt, PredatorVoidDescent.State state
   ) {
      // The receipt is written before the teleport, with 40 ticks of grace and no corrections used
      // yet.
      CompoundTag receipt = new CompoundTag();
      receipt.m_128359_("dimension", target.m_46472_().m_135782_().toString());
      receipt.m_128347_("x", at.f_82479_);
      receipt.m_128347_("y", at.f_82480_);
      receipt.m_128347_("z", at.f_82481_);
      receipt.m_128405_("remaining", 40);
      receipt.m_128405_("corrections", 0);
      player.getPersistentData().m_128365_("greygooredux_void_arrival", receipt);
      TRANSFERRING.add(player.m_20148_());
      try {
         PredatorGatewayManager.teleport(player, target, at, player.m_146908_());
      } finally {
         TRANSFERRING.remove(player.m_20148_());
      }
      // If the player did not end up in target, the receipt is dropped and the next destination is
      // tried.
      if (player.m_284548_() != target) {
         player.getPersistentData().m_128473_("greygooredux_void_arrival");
         next(server, player.m_20148_(), attempt);
      } else {
         state.attempts.remove(player.m_20148_());
         GreyGooRedux.LOGGER.info("[predator] void descent completed for {} into {}", player.m_20148_(), target.m_46472_().m_135782_());
      }
   }

   public static boolean hasArrivalGrace(ServerPlayer player) {
      if (!player.getPersistentData().m_128441_("greygooredux_void_arrival")) {
         return false;
      }
      CompoundTag receipt = player.getPersistentData().m_128469_("greygooredux_void_arrival");
      // Grace holds only while the receipt is valid for the player's current dimension.
      return validReceipt(receipt, player.m_9236_().m_46472_().m_135782_());
   }

   /**
    * Clears the current fall and keeps landing damage off for FALL_GRACE ticks, for glides and
    * teleports that set a player down from a height. The grace is the arrival receipt that
    * hasArrivalGrace reads and PredatorGatewayEvents' damage handler honours (fall, in-wall and
    * void damage). Called every tick of a glide, so it only tops up a receipt that is still
    * valid here; a new one is written only when none is. A new receipt is grace only: its
    * corrections are already spent, so arrivalTick never pulls a gliding player back to the
    * spot it was written at. Receipts never name the vault, which has its own shelter rules.
    */
   public static void grantFallProtection(ServerPlayer player) {
      // The fall is cleared even in the vault, where no receipt is written.
      player.f_19789_ = 0.0F;
      ResourceLocation current = player.m_9236_().m_46472_().m_135782_();
      if (current.equals(PredatorVaultRegistry.DIMENSION.m_135782_())) {
         return;
      }
      CompoundTag data = player.getPersistentData();
      if (data.m_128441_(RECEIPT)) {
         CompoundTag receipt = data.m_128469_(RECEIPT);
         if (validReceipt(receipt, current)) {
            // Topping up never lowers remaining, so an arrival receipt holding 40 keeps its 40.
            if (receipt.m_128451_("remaining") < FALL_GRACE) {
               receipt.m_128405_("remaining", FALL_GRACE);
            }
            return;
         }
      }
      Vec3 at = player.m_20182_();
      CompoundTag receipt = new CompoundTag();
      receipt.m_128359_("dimension", current.toString());
      receipt.m_128347_("x", at.f_82479_);
      receipt.m_128347_("y", at.f_82480_);
      receipt.m_128347_("z", at.f_82481_);
      receipt.m_128405_("remaining", FALL_GRACE);
      // With corrections at 3, arrivalTick's corrections < 3 test fails, so this receipt never
      // teleports the player.
      receipt.m_128405_("corrections", 3);
      data.m_128365_(RECEIPT, receipt);
   }

   /**
    * A receipt counts only in the dimension it names, never in the vault, with remaining 1 to 40,
    * corrections 0 to 3, and finite coordinates below 3e7 in magnitude.
    */
   static boolean validReceipt(CompoundTag receipt, ResourceLocation current) {
      Vec3 at = new Vec3(receipt.m_128459_("x"), receipt.m_128459_("y"), receipt.m_128459_("z"));
      return receipt.m_128461_("dimension").equals(current.toString())
         && !current.equals(PredatorVaultRegistry.DIMENSION.m_135782_())
         && receipt.m_128451_("remaining") > 0
         && receipt.m_128451_("remaining") <= 40
         && receipt.m_128451_("corrections") >= 0
         && receipt.m_128451_("corrections") <= 3
         && Double.isFinite(at.f_82479_)
         && Double.isFinite(at.f_82480_)
         && Double.isFinite(at.f_82481_)
         && Math.abs(at.f_82479_) < 3.0E7
         && Math.abs(at.f_82481_) < 3.0E7
         && Math.abs(at.f_82480_) < 3.0E7;
   }

   // for a short while after arrival, put the player back if they end up somewhere unsafe
   private static void arrivalTick(ServerPlayer player) {
      if (!player.getPersistentData().m_128441_("greygooredux_void_arrival")) {
         return;
      }
      CompoundTag receipt = player.getPersistentData().m_128469_("greygooredux_void_arrival");
      // Dead players and invalid receipts lose the receipt at once.
      if (!player.m_6084_() || !validReceipt(receipt, player.m_9236_().m_46472_().m_135782_())) {
         player.getPersistentData().m_128473_("greygooredux_void_arrival");
         return;
      }
      // Counts down one per tick; an arrival receipt of 40 is removed on its fortieth tick here.
      int remaining = receipt.m_128451_("remaining") - 1;
      receipt.m_128405_("remaining", remaining);
      Vec3 at = new Vec3(receipt.m_128459_("x"), receipt.m_128459_("y"), receipt.m_128459_("z"));
      // Suspect means more than 3 blocks under the arrival height, more than 8 blocks away
      // (squared distance 64), or failing the level's collision check for the player's box.
      boolean suspect = player.m_20186_() < at.f_82480_ - 3.0
         || player.m_20238_(at) > 64.0
         || !player.m_9236_().m_45756_(player, player.m_20191_());
      // A correction happens only on ticks where remaining is a multiple of 4, at most three
      // times. It also needs the current spot to fail safe while the receipt's spot passes; from
      // 40 the eligible ticks are 36, 32 and so on.
      if (suspect && remaining % 4 == 0 && receipt.m_128451_("corrections") < 3 && !safe(player.m_284548_(), player, player.m_20182_()) && safe(player.m_284548_(), player, at)) {
         receipt.m_128405_("corrections", receipt.m_128451_("corrections") + 1);
         PredatorGatewayManager.teleport(player, player.m_284548_(), at, player.m_146908_());
      }
      if (remaining <= 0) {
         player.getPersistentData().m_128473_("greygooredux_void_arrival");
      }
   }

   /**
    * Tickets are released first because release reads index and anchor, which are then reset for
    * the next destination.
    */
   private static void next(MinecraftServer server, java.util.UUID owner, PredatorVoidDescent.Attempt attempt) {
      release(server, owner, attempt);
      attempt.index++;
      attempt.loaded = 0;
      attempt.scan = 0;
      attempt.anchor = null;
   }

   private static void release(MinecraftServer server, java.util.UUID owner, PredatorVoidDescent.Attempt attempt) {
      // Nothing was loaded without an anchor. Only the loaded chunks, at the same offsets as in
      // work, are undone.
      if (attempt.anchor == null || attempt.index >= attempt.destinations.size()) {
         return;
      }
      ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, attempt.destinations.get(attempt.index)));
      if (target == null) {
         return;
      }
      ChunkPos center = new ChunkPos(attempt.anchor);
      for (int i = 0; i < attempt.loaded; i++) {
         target.m_7726_().m_8438_(TICKET, new ChunkPos(center.f_45578_ + i % 3 - 1, center.f_45579_ + i / 3 - 1), 1, owner);
      }
   }

   public static void stop(MinecraftServer server) {
      // Removing the state first lets a later tick start fresh; TRANSFERRING is cleared for every
      // player.
      PredatorVoidDescent.State state = SERVERS.remove(server);
      if (state != null) {
         state.attempts.forEach((owner, attempt) -> release(server, owner, attempt));
      }
      TRANSFERRING.clear();
   }

   private static void contain(PredatorVoidDescent.State state, MinecraftServer server, Throwable failure) {
      // VM errors and ThreadDeath propagate. Other failures are logged at most once per 200 game
      // ticks for each server.
      if (failure instanceof VirtualMachineError fatal) {
         throw fatal;
      }
      if (failure instanceof ThreadDeath fatal) {
         throw fatal;
      }
      long now = server.m_129783_().m_46467_();
      if (now >= state.retryLog) {
         state.retryLog = now + 200L;
         GreyGooRedux.LOGGER.warn("[predator] void destination preparation deferred; falling player remains protected", failure);
      }
   }

   private static final class Attempt {
      /**
       * Fixed when the attempt is created, with the overworld last.
       */
      final List<ResourceLocation> destinations;
      /**
       * Position in destinations; anchor, loaded and scan describe this destination only.
       */
      int index;
      /**
       * Number of chunks held, from 0 to 9, in the order work loads them.
       */
      int loaded;
      int scan;
      /**
       * Null until work picks one; release treats null as nothing to undo.
       */
      BlockPos anchor;
      long retryAt;

      Attempt(List<ResourceLocation> destinations) {
         this.destinations = destinations;
      }
   }

   private static final class State {
      /**
       * Insertion order keeps the round robin in tick stable.
       */
      final LinkedHashMap<java.util.UUID, PredatorVoidDescent.Attempt> attempts = new LinkedHashMap<>();
      int cursor;
      long retryLog;
   }
}
