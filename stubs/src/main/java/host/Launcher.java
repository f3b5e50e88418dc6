// Stand-in for the game's launcher: loads the mod as the loader does, then plays typed player actions in one world.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.drameno.nextlvl.playerclass.capability.IPlayerClass;
import com.drameno.nextlvl.playerclass.capability.PlayerClass;
import com.drameno.nextlvl.progression.capability.ClassProgress;
import com.drameno.nextlvl.progression.capability.IClassProgress;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    private static final String AI_URL_PROPERTY = "nextlvl.quests.ai.url";
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static boolean loaded;

    private final PrintStream out;
    private final ByteArrayOutputStream said = new ByteArrayOutputStream();
    private final PrintStream chat = new PrintStream(said, true, StandardCharsets.UTF_8);
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;

    /** A new world (overworld, day time 0) with one logged-in player; the mod is loaded once per JVM. */
    public Launcher(String playerName, PrintStream out) {
        this.out = out;
        loadMods();
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, new DimensionDataStorage(new HashMap<>()));
        logIn(new ServerPlayer(level, playerName), new ClassProgress(1, 0));
        server.runQueuedWork();
    }

    /** Arguments: an actions file (else standard input) and a player name, in any order. */
    public static void main(String[] args) throws IOException {
        String name = "Steve";
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String arg : args) {
            if (new File(arg).isFile()) {
                input = Files.newBufferedReader(Path.of(arg), StandardCharsets.UTF_8);
            } else {
                name = arg;
            }
        }
        Launcher game = new Launcher(name, System.out);
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                try {
                    game.act(line.trim());
                } catch (RuntimeException failure) {
                    System.out.println("  error: " + failure);
                }
            }
        }
        System.exit(0);
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    /** Runs one action, then the server's queued work; prints and returns what it did. */
    public String act(String line) {
        out.println("> " + line);
        said.reset();
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "place" -> place(pos(words, 1), block(words[4]));
            case "use" -> use(pos(words, 1));
            case "look" -> look(words[1].equals("none") ? null : pos(words, 1));
            case "kill" -> kill(words[1]);
            case "break" -> breakBlock(block(words[1]));
            case "give" -> give(item(words[1]), Integer.parseInt(words[2]));
            case "clear" -> clear(item(words[1]));
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "wait" -> sleep(Long.parseLong(words[1]));
            case "cmd" -> command(line.substring(4).trim());
            case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "render" -> render(words.length > 2 ? Integer.parseInt(words[1]) : -1, words.length > 2 ? Integer.parseInt(words[2]) : -1);
            case "size" -> resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "close" -> close();
            case "lang" -> language(words[1]);
            case "status" -> status();
            case "classlevel" -> progress(player).setLevel(Integer.parseInt(words[1]));
            case "reload" -> reload();
            default -> chat.println("unknown action: " + words[0]);
        }
        server.runQueuedWork();
        String text = said.toString(StandardCharsets.UTF_8);
        out.print(text.indent(2));
        return text;
    }

    private static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        loaded = true;
        BuiltInRegistries.f_256975_.register(new ResourceLocation("nextlvl", "quest_board"), new Block());
        startQuestBackend();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL modsToml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                List<String> modIds = modIds(new String(modsToml.openStream().readAllBytes(), StandardCharsets.UTF_8));
                List<Class<?>> classes = classesBeside(modsToml, loader);
                for (Class<?> modClass : classes) {
                    Mod mod = modClass.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value())) {
                        modClass.getConstructor().newInstance();
                    }
                }
                IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
                // One RegisterEvent covers all registries, and no FMLCommonSetupEvent comes before
                // client setup; Forge posts a RegisterEvent per registry and runs common setup
                // first.
                modBus.post(new RegisterEvent());
                modBus.post(new FMLClientSetupEvent());
                // Subscriber classes are registered only after both mod-bus events have been
                // posted, so a MOD-bus subscriber never sees them; Forge registers subscribers
                // while it constructs each mod.
                for (Class<?> subscriber : classes) {
                    Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                    if (annotation != null && Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) {
                        (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Loading the mods failed", failure);
        }
        // Posted once per JVM; Forge posts RegisterCommandsEvent again on each server start and
        // data reload, and reload() here does not repeat it.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    /** Runs the stand-in quest backend unless the property or the environment already names one. */
    private static void startQuestBackend() {
        String env = System.getenv("NEXTLVL_QUESTS_AI_URL");
        String property = System.getProperty(AI_URL_PROPERTY);
        if ((property == null || property.isBlank()) && (env == null || env.isBlank())) {
            try {
                HttpServer backend = QuestBackend.start(0);
                System.setProperty(AI_URL_PROPERTY, "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/boards/generate");
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot start the quest backend stand-in", failure);
            }
        }
    }

    /** The mod ids of the file's [[mods]] sections. */
    private static List<String> modIds(String modsToml) {
        List<String> ids = new ArrayList<>();
        for (String section : modsToml.split("\\[\\[")) {
            // Only double-quoted modId values match; Forge parses mods.toml as TOML, so an id
            // written as a single-quoted literal string is missed here.
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(section);
            if (section.startsWith("mods]]") && id.find()) {
                ids.add(id.group(1));
            }
        }
        return ids;
    }

    /** Every class in the classes location (folder or jar) that holds the mods.toml. */
    private static List<Class<?>> classesBeside(URL modsToml, ClassLoader loader) throws IOException, URISyntaxException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            ((JarURLConnection) modsToml.openConnection()).getJarFile().stream()
                    .map(entry -> entry.getName())
                    .filter(name -> name.endsWith(".class"))
                    .forEach(names::add);
        } else {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class"))
                        .forEach(file -> names.add(root.relativize(file).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
        }
        return classes;
    }

    /** Both capabilities of the class-progression mod, then the login as the server posts it. */
    private void logIn(ServerPlayer newPlayer, ClassProgress progress) {
        player = newPlayer;
        server.m_6846_().m_11314_().add(player);
        // Capabilities are set directly and no AttachCapabilitiesEvent is posted; in Forge each
        // new entity gets that event, so a mod attaching its own capability there gets nothing
        // here.
        player.attachCapability(IClassProgress.CLASS_PROGRESS_CAP, progress);
        player.attachCapability(IPlayerClass.PLAYER_CLASS_CAP, PlayerClass.of(player.m_20148_()));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = player;
        minecraft.setLevel(level);
        minecraft.setScreen(null);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static ClassProgress progress(ServerPlayer player) {
        return (ClassProgress) player.getCapability(IClassProgress.CLASS_PROGRESS_CAP).orElse(null);
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static Block block(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    private void place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        chat.println("placed " + BuiltInRegistries.f_256975_.m_7981_(block) + " at " + pos.toShortString());
    }

    /** Main hand first, then the off hand unless the main hand's use was cancelled. */
    private void use(BlockPos pos) {
        Screen before = Minecraft.getInstance().screen;
        PlayerInteractEvent.RightClickBlock main = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        if (!MinecraftForge.EVENT_BUS.post(main)) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.OFF_HAND, pos));
        }
        Screen after = Minecraft.getInstance().screen;
        chat.println("used " + BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()) + " at " + pos.toShortString()
                + " (" + main.getCancellationResult().name().toLowerCase() + ")"
                + (after != null && after != before ? ": opened " + after.getClass().getSimpleName() : ": nothing opened"));
    }

    private void look(BlockPos pos) {
        player.lookAt(pos);
        chat.println(pos == null ? "looking at nothing" : "looking at " + pos.toShortString());
    }

    private void kill(String id) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(id));
        if (type == null) {
            chat.println("unknown entity " + id);
            return;
        }
        LivingEntity victim = type.create(level);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(player)));
        victim.discard();
        chat.println("killed " + id);
    }

    private void breakBlock(Block block) {
        BlockState state = block.defaultBlockState();
        // The event carries no level or position, and nothing is removed; in the game an
        // uncancelled break also clears the block from the world.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(state, player));
        chat.println("broke " + BuiltInRegistries.f_256975_.m_7981_(block));
    }

    /** Fills empty main slots with stacks of up to 64. */
    private void give(Item item, int count) {
        List<ItemStack> slots = player.m_150109_().f_35974_;
        int left = item == Items.f_41852_ ? 0 : count;
        for (int slot = 0; slot < slots.size() && left > 0; slot++) {
            // Always caps at 64 and skips partly filled stacks; the game's inventory tops up
            // matching stacks and uses each item's own stack limit.
            if (slots.get(slot).m_41619_()) {
                slots.set(slot, new ItemStack(item, Math.min(64, left)));
                left -= Math.min(64, left);
            }
        }
        chat.println("gave " + (count - left) + " " + BuiltInRegistries.f_257033_.m_7981_(item));
    }

    private void clear(Item item) {
        int removed = 0;
        for (List<ItemStack> slots : List.of(player.m_150109_().f_35974_, player.m_150109_().f_35976_)) {
            for (int slot = 0; slot < slots.size(); slot++) {
                if (!slots.get(slot).m_41619_() && slots.get(slot).m_150930_(item)) {
                    removed += slots.get(slot).m_41613_();
                    slots.set(slot, ItemStack.f_41583_);
                }
            }
        }
        chat.println("cleared " + removed + " " + BuiltInRegistries.f_257033_.m_7981_(item));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            level.setDayTime(level.m_46468_() + 1);
            player.f_19797_++;
            // Only player tick events are posted; Forge also posts server and level tick events
            // every tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            server.runQueuedWork();
        }
        chat.println("day time " + level.m_46468_());
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** As the single-player owner with cheats on, an operator (permission level 4). */
    private void command(String line) {
        try {
            COMMANDS.execute(line, new CommandSourceStack(player, chat, 4));
        } catch (CommandSyntaxException failure) {
            chat.println("[chat, red] Unknown or incomplete command: " + failure.getMessage());
        }
    }

    private void click(double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        chat.println(screen == null ? "no screen open" : screen.m_6375_(x, y, 0) ? "clicked" : "clicked nothing");
    }

    /** The HUD overlays, then the open screen, with the mouse at (mouseX, mouseY). */
    private void render(int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics hud = new GuiGraphics(minecraft.guiWidth(), minecraft.guiHeight());
        // Only two overlays, and only their Post events; Forge posts Pre and Post for every
        // overlay each frame.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(VanillaGuiOverlay.HOTBAR, hud));
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(VanillaGuiOverlay.PLAYER_HEALTH, hud));
        hud.frame().forEach(item -> chat.println("hud " + item));
        if (minecraft.screen != null) {
            GuiGraphics screen = new GuiGraphics(minecraft.guiWidth(), minecraft.guiHeight());
            minecraft.screen.m_88315_(screen, mouseX, mouseY, 0.0F);
            screen.frame().forEach(item -> chat.println("screen " + item));
        }
    }

    private void resize(int width, int height) {
        Minecraft.getInstance().resize(width, height);
        chat.println("gui size " + width + "x" + height);
    }

    private void language(String code) {
        Minecraft.getInstance().getLanguageManager().setSelected(code);
        chat.println("language " + code);
    }

    private void close() {
        Minecraft.getInstance().setScreen(null);
        player.f_36096_ = null;
        chat.println("closed");
    }

    private void status() {
        for (List<ItemStack> slots : List.of(player.m_150109_().f_35974_, player.m_150109_().f_35976_)) {
            for (ItemStack stack : slots) {
                if (!stack.m_41619_()) {
                    chat.println(stack.m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(stack.getItem()));
                }
            }
        }
        ClassProgress progress = progress(player);
        chat.println("day time " + level.m_46468_());
        chat.println("class level " + progress.getLevel() + ", xp " + progress.getXp() + ", " + progress.getXpToNextLevel() + " to next level");
    }

    /** As a restart: saves the world and the player, drops them, reads them back and logs the player in again. */
    private void reload() {
        Map<String, CompoundTag> saved = level.m_8895_().save();
        CompoundTag playerData = player.getPersistentData().copy();
        List<ItemStack> items = new ArrayList<>(player.m_150109_().f_35974_);
        ClassProgress progress = progress(player);
        Map<BlockPos, BlockState> blocks = new HashMap<>(level.blocks());
        long dayTime = level.m_46468_();
        // No PlayerLoggedOutEvent is posted before the player is dropped, unlike a real
        // disconnect.
        player.discard();

        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, new DimensionDataStorage(saved));
        level.blocks().putAll(blocks);
        level.setDayTime(dayTime);
        ServerPlayer restored = new ServerPlayer(level, player.m_36316_().getName());
        restored.setPersistentData(playerData);
        for (int slot = 0; slot < items.size(); slot++) {
            // Each stack is rebuilt from item and count only, and only the main slots are carried
            // over, so item tags and the other inventory lists are lost; a real save and load
            // keeps them.
            restored.m_150109_().f_35974_.set(slot, new ItemStack(items.get(slot).getItem(), items.get(slot).m_41613_()));
        }
        logIn(restored, new ClassProgress(progress.getLevel(), progress.getXp()));
        chat.println("reloaded world and player " + player.m_36316_().getName());
    }
}
