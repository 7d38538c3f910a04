// Stands in for the NeoForge loader and the game: loads the mod from its neoforge.mods.toml and @Mod
// classes, fires the registration events, runs a single-player server and its client in one thread,
// and carries payloads between them through their StreamCodecs. Loaded through the MixinLoader.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.objectweb.asm.Opcodes;

public final class Game {

    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    public final IEventBus modBus;
    public final Commands commands = new Commands();

    private final Map<ResourceLocation, PayloadRegistrar.Registration<?>> payloads = new HashMap<>();
    private final List<TicketController> ticketControllers;
    /** Work for the next tick of each side (arrived payloads). */
    private final Queue<Runnable> serverInbox = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> clientInbox = new ConcurrentLinkedQueue<>();
    private GuiGraphics lastFrame;
    private boolean stopped;
    /** The GLFW window's handle, once made. */
    private static long glfwWindow;

    private Game() {
        Thread.currentThread().setContextClassLoader(Game.class.getClassLoader());
        // ---- the mod: metadata, @Mod classes, mod bus events
        Map<String, String> mod = modTable();
        String modId = mod.get("modId");
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, mod.getOrDefault("displayName", modId), mod.getOrDefault("version", "0"), modBus);
        ModList.get().addContainer(container);
        // Every @Mod class of the mod is constructed whatever its dist, because modClasses never
        // filters on it; NeoForge skips an entry point whose dist does not include the running
        // side.
        for (Class<?> entry : modClasses(modId)) construct(entry, container);
        // A mod named in drydock.mods whose @Mod classes are on the class path (e.g. the API example) is loaded too.
        for (String extra : System.getProperty("drydock.mods", "").split(",")) {
            List<Class<?>> entries = extra.isBlank() || extra.strip().equals(modId) ? List.of() : modClasses(extra.strip());
            if (entries.isEmpty()) continue;
            ModContainer other = new ModContainer(extra.strip(), extra.strip(), "0", modBus);
            ModList.get().addContainer(other);
            for (Class<?> entry : entries) construct(entry, other);
        }

        RegisterPayloadHandlersEvent payloadEvent = modBus.post(new RegisterPayloadHandlersEvent());
        for (PayloadRegistrar.Registration<?> registration : payloadEvent.getRegistrations()) payloads.put(registration.type().id(), registration);
        RegisterKeyMappingsEvent keyEvent = modBus.post(new RegisterKeyMappingsEvent());
        ticketControllers = modBus.post(new RegisterTicketControllersEvent()).getControllers();
        PacketDistributor.setTransport(new Transport());
        log("loaded " + modId + ": " + payloads.size() + " payload types, " + keyEvent.getMappings().size() + " key mappings, "
                + ticketControllers.size() + " ticket controllers");

        // ---- the server
        server = new MinecraftServer(MinecraftServer.defaultWorldDirectory());
        server.setServerThread(Thread.currentThread());
        overworld = server.overworld();
        for (ModConfig config : container.getConfigs()) loadConfig(config);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name()).getBytes());
        GameProfile profile = new GameProfile(id, name());
        player = new ServerPlayer(server, overworld, profile);
        // The player always starts at (0.5, 64, 0.5) with no rotation, not at saved player data or
        // the level's spawn point as in the game.
        player.moveTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().op(profile, Integer.getInteger("drydock.op", 4));
        server.getPlayerList().placeNewPlayer(player);
        overworld.addClipper(Game::clipSubLevels);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        for (TicketController controller : ticketControllers) controller.validate(overworld);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // ---- the client
        int width = Integer.getInteger("drydock.width", 1280), height = Integer.getInteger("drydock.height", 720);
        Window window = new Window(width, height, Double.parseDouble(System.getProperty("drydock.guiScale", "2")), glfwWindow(width, height));
        minecraft = new Minecraft(server.getWorldDirectory().getParent().toFile(), window);
        minecraft.bindThread();
        clientLevel = new ClientLevel(Level.OVERWORLD);
        clientLevel.addClipper(Game::clipSubLevels);
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.setPermissionLevel(server.getProfilePermissions(profile));
        clientLevel.addFreshEntity(localPlayer);
        minecraft.level = clientLevel;
        minecraft.player = localPlayer;
        minecraft.setConnection(new ClientPacketListener(profile));
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
        mirrorPlayer();
        log("server and client started; world " + server.getWorldDirectory());
    }

    /**
     * The game's GLFW window, made on GLFW's headless NULL platform: the mod reads the cursor and the
     * mouse buttons, grabs the cursor and sets cursors through GLFW. It is focused, as GLFW moves and
     * reads the cursor only in a focused window. Made once per JVM (GLFW lives in the parent class
     * loader) and kept until the JVM ends.
     */
    private static synchronized long glfwWindow(int width, int height) {
        if (glfwWindow != 0) return glfwWindow;
        GLFWErrorCallback.createPrint(System.err).set();
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "Sable Drydock", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW made no window");
        GLFW.glfwFocusWindow(handle);
        glfwWindow = handle;
        return handle;
    }

    /** Boots the game (Mixin must already be booted: this class loads through its loader). */
    public static Game start() {
        return new Game();
    }

    private static String name() {
        return System.getProperty("drydock.player", "Dev");
    }

    static void log(String line) {
        System.out.println("[host] " + line);
    }

    // ------------------------------------------------------------------ loading the mod

    private static Map<String, String> modTable() {
        for (MixinHost.TomlTable table : MixinHost.modsToml()) {
            if (table.name().equals("mods")) return table.values();
        }
        throw new IllegalStateException("No [[mods]] in " + MixinHost.MODS_TOML);
    }

    /** The classes annotated @Mod(modId), found by reading class files; those without dist first. */
    private static List<Class<?>> modClasses(String modId) {
        String descriptor = "L" + Mod.class.getName().replace('.', '/') + ";";
        List<String> found = new ArrayList<>();
        for (String name : classNames()) {
            if (name.contains(".mixin.") || MixinLoader.parentFirst(name) || name.startsWith("host.")) continue;
            byte[] bytes;
            try {
                bytes = MixinLoader.classBytes(Game.class.getClassLoader().getParent(), name);
            } catch (IOException e) {
                continue;
            }
            if (bytes == null) continue;
            boolean[] hit = {false};
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (desc.equals(descriptor)) hit[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (hit[0]) found.add(name);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : found) {
            try {
                Class<?> type = Class.forName(name, false, Game.class.getClassLoader());
                if (type.getAnnotation(Mod.class).value().equals(modId)) classes.add(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        classes.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length, b.getAnnotation(Mod.class).dist().length));
        return classes;
    }

    /** Every class name under the class path's directories and the jar holding the mods.toml. */
    private static Set<String> classNames() {
        Set<String> names = new LinkedHashSet<>();
        try {
            ClassLoader parent = Game.class.getClassLoader().getParent();
            List<URL> roots = Collections.list(parent.getResources(""));
            roots.addAll(Collections.list(parent.getResources(MixinHost.MODS_TOML)));
            for (URL url : roots) {
                if (url.getProtocol().equals("file")) {
                    Path root = Paths.get(url.toURI());
                    if (!Files.isDirectory(root)) continue;
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(
                                root.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "")));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String entry = e.nextElement().getName();
                        if (entry.endsWith(".class")) names.add(entry.replace('/', '.').replaceAll("\\.class$", ""));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the class path", e);
        }
        return names;
    }

    /** Calls the entry point's constructor with what it asks for: the mod bus, the container, the side. */
    private void construct(Class<?> type, ModContainer container) {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] params = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (params[i] == IEventBus.class) args[i] = modBus;
            else if (params[i] == ModContainer.class) args[i] = container;
            else if (params[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(type + " asks for " + params[i]);
        }
        try {
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + type.getName(), e.getCause() != null ? e.getCause() : e);
        }
        log("constructed @Mod " + type.getName());
    }

    /** SERVER configs live in the world's serverconfig folder, the others in the game's config folder. */
    private void loadConfig(ModConfig config) {
        String defaults = System.getProperty("drydock.config", "");
        Path dir = config.getType() == ModConfig.Type.SERVER
                ? server.getWorldDirectory().resolve("serverconfig") : server.getWorldDirectory().getParent().resolve("config");
        try {
            config.load(defaults.equals("defaults") ? null : dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load " + config.getFileName(), e);
        }
    }

    /**
     * Rays see sub-level blocks, as Sable's patch of the level's clip does: the hit names the block in
     * its plot, at the world point where the ray meets it.
     */
    private static BlockHitResult clipSubLevels(Level level, Vec3 from, Vec3 to, boolean fluids) {
        SubLevelHelper.Hit hit = Sable.HELPER.clip(level, new Vector3d(from.x, from.y, from.z), new Vector3d(to.x, to.y, to.z));
        if (hit == null) return null;
        double dx = from.x - to.x, dy = from.y - to.y, dz = from.z - to.z;
        // The face is taken from the ray's dominant axis, not from the face actually struck as in
        // the level's real clip: from (0,70,0) to (0,60,3) gives dy 10 and dz -3, so the hit
        // reports UP whichever side the ray entered. The fluids argument is ignored, and inside is
        // always false.
        Direction face = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.UP : Direction.DOWN)
                : Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        return new BlockHitResult(new Vec3(hit.location().x, hit.location().y, hit.location().z), face, hit.plotBlock(), false);
    }

    // ------------------------------------------------------------------ ticking

    /** Ticks both sides n times, each tick rendering one frame. */
    public void tick(int n) {
        // Server and client tick one after the other on this one thread, with no pacing between
        // ticks, whereas the game runs the server on its own thread.
        for (int i = 0; i < n && !stopped; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            drain(serverInbox);
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));

            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            awaitBackground();
            drain(clientInbox);
            // localPlayer is overwritten from the server player here, before the client tick, so
            // anything that moved it on the client since the last tick is lost rather than being
            // sent to the server as in the game.
            mirrorPlayer();
            minecraft.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            render();
            printMessages();
        }
    }

    /**
     * Waits (up to a second) for the background executor's work, such as file reads: a real tick
     * lasts 50 ms, enough for it, while the host's ticks run back to back.
     */
    private static void awaitBackground() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) net.minecraft.Util.backgroundExecutor();
        long until = System.nanoTime() + 1_000_000_000L;
        while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.nanoTime() < until) Thread.onSpinWait();
    }

    private static void drain(Queue<Runnable> inbox) {
        Runnable work;
        while ((work = inbox.poll()) != null) {
            try {
                work.run();
            } catch (RuntimeException e) {
                System.out.println("[host] payload handler failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One frame: RenderFrameEvent.Pre, the open screen drawn at the mouse, RenderFrameEvent.Post. */
    public GuiGraphics render() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        GuiGraphics graphics = new GuiGraphics(minecraft);
        graphics.clear(0xFF3A5F7F);
        if (minecraft.screen != null) {
            double scale = minecraft.getWindow().getGuiScale();
            minecraft.screen.renderWithTooltip(graphics, (int) (minecraft.mouseHandler.xpos() / scale),
                    (int) (minecraft.mouseHandler.ypos() / scale), 1.0F);
        }
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        lastFrame = graphics;
        return graphics;
    }

    public GuiGraphics lastFrame() {
        return lastFrame != null ? lastFrame : render();
    }

    /** The client's copy of the player follows the server's (position, look, level). */
    void mirrorPlayer() {
        localPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        localPlayer.setPermissionLevel(server.getProfilePermissions(player.getGameProfile()));
    }

    private void printMessages() {
        for (Player.Message message : player.drainMessages()) {
            System.out.println((message.overlay() ? "[actionbar] " : "[chat] ") + message.text().getString());
        }
        for (Player.Message message : localPlayer.drainMessages()) {
            System.out.println((message.overlay() ? "[actionbar] " : "[chat] ") + message.text().getString());
        }
    }

    // ------------------------------------------------------------------ commands

    /** Runs a chat command as the player; returns the feedback lines (also printed). */
    public List<String> command(String line) {
        List<String> feedback = new ArrayList<>();
        commands.performPrefixedCommand(source((message, failure) -> {
            String text = (failure ? "[failed] " : "") + message.getString();
            feedback.add(text);
            System.out.println(text);
            printEvents(message);
        }), line);
        return feedback;
    }

    /** The chat's Tab: the completions the command tree offers for a partly typed command, in the order they come back. */
    public List<Suggestion> suggest(String line) {
        ParseResults<CommandSourceStack> parse = dispatcher().parse(line.startsWith("/") ? line.substring(1) : line, source(null));
        return dispatcher().getCompletionSuggestions(parse).join().getList();
    }

    /** The player's command source, with its feedback to the output (null: standard output). */
    private CommandSourceStack source(@Nullable CommandSourceStack.Output output) {
        return CommandSourceStack.forPlayer(player, server.getProfilePermissions(player.getGameProfile()), output);
    }

    /** What a click on a feedback line does and what hovering it shows, as its components carry them; chat shows neither as text. */
    private static void printEvents(Component message) {
        Set<Object> printed = new HashSet<>();
        message.visit((style, text) -> {
            ClickEvent click = style.getClickEvent();
            if (click != null && printed.add(click)) {
                System.out.println("  [click " + click.action().name().toLowerCase(Locale.ROOT) + "] " + click.getValue());
            }
            HoverEvent hover = style.getHoverEvent();
            Component shown = hover == null ? null : hover.getValue(HoverEvent.Action.SHOW_TEXT);
            if (shown != null && printed.add(hover)) System.out.println("  [hover] " + shown.getString().replace("\n", " | "));
            return Optional.empty();
        }, Style.EMPTY);
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return commands.getDispatcher();
    }

    // ------------------------------------------------------------------ stopping

    /** Logs out, unloads both levels (Sable saves its sub-levels), saves and stops the server. */
    public void stop() {
        if (stopped) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(clientLevel));
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setConnection(null);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        save();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        PacketDistributor.setTransport(null);
        stopped = true;
        log("stopped");
    }

    public void save() {
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
        server.saveAllChunks(false, true, false);
    }

    // ------------------------------------------------------------------ payloads

    /** Carries each payload as the network would: encoded with its codec, decoded, handled on the other side's next tick. */
    private final class Transport implements PacketDistributor.Transport {
        @Override
        public void toServer(CustomPacketPayload payload) {
            send(payload, true, player);
        }

        @Override
        public void toPlayer(ServerPlayer target, CustomPacketPayload payload) {
            // The target is ignored: every payload for a player goes to the one local player,
            // whereas NeoForge sends it only to the target's connection.
            send(payload, false, localPlayer);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void send(CustomPacketPayload payload, boolean toServer, Player receiver) {
            PayloadRegistrar.Registration registration = payloads.get(payload.type().id());
            if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
            if (toServer ? !registration.flow().toServer() : !registration.flow().toClient()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toServer ? "to the server" : "to the client"));
            }
            StreamCodec codec = registration.codec();
            // Both buffers carry RegistryAccess.EMPTY, not the registries a real connection's
            // buffer holds, so a codec that looks up registry entries through the buffer finds
            // none.
            RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            codec.encode(out, payload);
            byte[] wire = new byte[out.readableBytes()];
            out.readBytes(wire);
            (toServer ? serverInbox : clientInbox).add(() -> {
                RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(wire), RegistryAccess.EMPTY);
                CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(in);
                if (in.readableBytes() > 0) {
                    throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.readableBytes() + " bytes unread");
                }
                registration.handler().handle(decoded, new Context(receiver, toServer));
            });
        }
    }

    private record Context(Player player, boolean onServer) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Handlers already run on the receiving side's thread, during its tick.
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (onServer) PacketDistributor.sendToPlayer((ServerPlayer) player, payload);
            else PacketDistributor.sendToServer(payload);
        }
    }

}
