// Stand-in host driver: does the host's part (load, server, players, item use, block breaking, commands, ticks)
// for the example and the tests. Not part of the real game.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The host's part, as the game does it: loads the mod, runs a server on a world folder, joins players, and
 * turns a player's clicks, commands and the passing of time into the calls and events the game makes.
 */
public final class Host {
    private Host() {
    }

    /** Loads the mod (once per JVM) and starts a server on a new world. */
    public static MinecraftServer start() {
        try {
            return start(Files.createTempDirectory("standin-world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the mod (once per JVM) and starts a server on the given world folder, new or saved. */
    public static MinecraftServer start(Path world) {
        ModLoader.load(false);
        return new MinecraftServer(world);
    }

    /** Joins a player of that name (its UUID follows from the name, so a rejoin is the same player). */
    public static ServerPlayer player(MinecraftServer server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_6846_().placeNewPlayer(player);
        return player;
    }

    /** Makes the player an operator (level 4), as {@code /op} does. */
    public static void op(ServerPlayer player) {
        player.m_20194_().m_6846_().m_5749_(player.m_36316_());
    }

    /**
     * A right-click on the face of a block: the Forge event, then the block's use (unless the player sneaks with
     * an item), else the held stack's useOn.
     */
    public static InteractionResult useOn(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face) {
        ServerLevel level = player.m_284548_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82549_(
                new Vec3(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5)), face, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit))) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!player.m_6144_() || stack.m_41619_()) {
            BlockState state = level.m_8055_(pos);
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        return stack.m_41661_(new UseOnContext(player, hand, hit));
    }

    /** A right-click in the air: the Forge event, then the held item's use; the returned stack goes back in hand. */
    public static InteractionResult use(ServerPlayer player, InteractionHand hand) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41682_(player.m_284548_(), player, hand);
        player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /**
     * A player breaks a block: the Forge break event (a cancel leaves it standing), then removal, then the block's
     * loot table dropped as items unless the player builds instantly. Returns whether the block was broken.
     */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            return false;
        }
        if (!level.m_7471_(pos, false)) return false;
        if (!player.m_150110_().f_35937_) {
            ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            ResourceLocation table = new ResourceLocation(block.m_135827_(), "blocks/" + block.m_135815_());
            for (ItemStack drop : level.m_7654_().m_278653_().m_278676_(table).generate(level.f_46441_)) {
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5, drop));
            }
        }
        return true;
    }

    /**
     * The player's client reports a move, as the server handles it: the player is placed there; while airborne a
     * downward move adds to its fall, and landing deals the fall damage past three blocks and ends the fall; then
     * the player touches the blocks it stands on and is inside (doorways, portals), as Entity.move does.
     */
    public static void move(ServerPlayer player, double x, double y, double z, boolean onGround) {
        double dy = y - player.m_20186_();
        player.m_6034_(x, y, z);
        player.m_6853_(onGround);
        ServerLevel level = player.m_284548_();
        if (!onGround && dy < 0.0) {
            player.f_19789_ -= (float) dy;
        } else if (onGround) {
            float fall = player.f_19789_;
            player.f_19789_ = 0.0F;
            if (fall > 3.0F) player.m_6469_(level.m_269111_().m_268989_(), (float) Math.ceil(fall - 3.0F));
        }
        player.standinTouchBlocks();
    }

    /** Advances the server by n ticks. */
    public static void tick(MinecraftServer server, int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Runs a command line (with or without '/') as the player; returns the command's result. */
    public static int command(ServerPlayer player, String text) {
        MinecraftServer server = player.m_20194_();
        CommandSourceStack source = new CommandSourceStack(player, player.m_20182_(), player.m_284548_(),
                server.m_129944_(player.m_36316_()), player.m_36316_().getName(), player.m_5446_(), server, player);
        return server.m_129892_().m_230957_(source, text);
    }

    /** Runs a command line (with or without '/') as the server console; returns the command's result. */
    public static int command(MinecraftServer server, String text) {
        return server.m_129892_().m_230957_(server.m_129893_(), text);
    }

    /** The plain text of every message sent to the player so far. */
    public static List<String> messages(ServerPlayer player) {
        return player.standinMessages().stream().map(Component::getString).toList();
    }

    /** The plain text of every message sent to the server console so far. */
    public static List<String> messages(MinecraftServer server) {
        return server.consoleMessages().stream().map(Component::getString).toList();
    }

    /** Loads the mod's client side (once per JVM): its client-only subscribers and the client registration events. */
    public static void loadClient() {
        ModLoader.loadClient();
    }

    /**
     * Starts a singleplayer game on a new world: the client side loads, an integrated server starts and the named
     * player joins it; the client runs that server and holds a level of the player's dimension and its own player.
     * {@link #stop} ends the game.
     */
    public static ServerPlayer singleplayer(String name) {
        ModLoader.loadClient();
        IntegratedServer server;
        try {
            server = new IntegratedServer(Files.createTempDirectory("standin-world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerPlayer player = player(server, name);
        Minecraft.m_91087_().standinSingleplayer(server);
        follow(player);
        return player;
    }

    /**
     * One client tick at the frame rate given: in a singleplayer game the client first follows its player (into
     * the player's dimension, as the server's respawn packet makes it, and to its position), then ClientTickEvent
     * START and END fire.
     */
    public static void clientTick(int fps) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.standinFps(fps);
        IntegratedServer server = minecraft.m_91092_();
        ServerPlayer player = server == null || minecraft.f_91074_ == null ? null
                : server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        if (player != null) follow(player);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void follow(ServerPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerLevel level = player.m_284548_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(level.m_46472_())) {
            minecraft.f_91073_ = new ClientLevel(level.m_46472_(), level.m_6042_(), level.m_7328_());
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player.m_36316_());
        }
        minecraft.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    /**
     * Saves and stops the server: players leave, saved data is written, ServerStoppedEvent fires. A singleplayer
     * game's client logs out first and is left with no level, player or server.
     */
    public static void stop(MinecraftServer server) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (server == minecraft.m_91092_()) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91072_, minecraft.f_91074_));
            minecraft.f_91073_ = null;
            minecraft.f_91074_ = null;
            minecraft.standinSingleplayer(null);
        }
        server.stop();
    }
}
