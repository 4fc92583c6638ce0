// The stand-in server (not the real game server).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: loads one plug-in, keeps worlds and players, runs ticks, and takes
 * console lines (commands and the verbs that act as players) from standard input or run().
 */
public class StandInServer implements Server {
    private static final long TICK_MS = 50;

    private final File root;
    private final boolean realTime;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> known = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final Logger logger = newLogger(null);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                print(line);
            }
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private StringBuilder capture;
    private JavaPlugin plugin;
    private boolean stopped;

    private StandInServer(File root, boolean realTime) {
        this.root = root;
        this.realTime = realTime;
        worlds.put("world", new StandInWorld(this, "world", StandInWorld.Kind.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", StandInWorld.Kind.NETHER));
        worlds.put("world_the_end", new StandInWorld(this, "world_the_end", StandInWorld.Kind.THE_END));
        Bukkit.setServer(this);
    }

    /** Console mode: loads plugins/*.jar of the working folder and reads lines from standard input. */
    public static void main(String[] args) throws Exception {
        File root = new File(System.getProperty("user.dir"));
        StandInServer server = new StandInServer(root, true);
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length != 1) {
            server.print("Expected exactly one plug-in jar in plugins/");
        } else {
            URLClassLoader loader = new URLClassLoader(new URL[] {jars[0].toURI().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                server.print("No plugin.yml in " + jars[0].getName());
            } else {
                try (InputStream in = yml.openStream()) {
                    server.load(loader, new PluginDescriptionFile(in));
                }
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis() + TICK_MS;
        while (!server.stopped) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                server.run(line);
            }
            if (System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick += TICK_MS;
            }
        }
        System.exit(0);
    }

    /** Test mode: plugin.yml and the main class come from the class path; no ticker runs. */
    public static StandInServer startFromClasspath(File folder) {
        StandInServer server = new StandInServer(folder.getAbsoluteFile(), false);
        ClassLoader loader = StandInServer.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            server.load(loader, new PluginDescriptionFile(in));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Makes the plug-in, registers its commands and enables it. */
    private void load(ClassLoader loader, PluginDescriptionFile description) {
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + description.getMain(), e);
        }
        File dataFolder = new File(new File(root, "plugins"), description.getName());
        plugin.standInInit(this, description, dataFolder, loader, newLogger(description.getName()).getHandlers()[0]);
        pluginManager.add(plugin);
        try {
            Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            make.setAccessible(true);
            for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
                PluginCommand command = make.newInstance(e.getKey(), plugin);
                Map<String, Object> props = e.getValue();
                Object aliases = props.get("aliases");
                List<String> list = new ArrayList<>();
                if (aliases instanceof List) {
                    for (Object a : (List<?>) aliases) {
                        list.add(String.valueOf(a));
                    }
                } else if (aliases != null) {
                    list.add(String.valueOf(aliases));
                }
                command.setAliases(list);
                command.setDescription(props.get("description") == null ? "" : String.valueOf(props.get("description")));
                command.setUsage(props.get("usage") == null ? "" : String.valueOf(props.get("usage")));
                command.setPermission(props.get("permission") == null ? null : String.valueOf(props.get("permission")));
                commandMap.register(description.getName(), command);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pluginManager.enablePlugin(plugin);
    }

    /** A logger whose lines print as "[prefix] LEVEL: text" (WARNING and up) or "[prefix] text". */
    private Logger newLogger(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String head = prefix == null ? "" : "[" + prefix + "] ";
                String level = r.getLevel().intValue() >= Level.WARNING.intValue() ? r.getLevel().getName() + ": " : "";
                print(head + level + formatter.formatMessage(r));
                if (r.getThrown() != null) {
                    print(String.valueOf(r.getThrown()));
                    r.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Prints a line without colour codes to stdout and to the output of the running line. */
    synchronized void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        System.out.println(plain);
        if (capture != null) {
            capture.append(plain).append('\n');
        }
    }

    /** Runs one console line and returns everything printed meanwhile. */
    public synchronized String run(String line) {
        StringBuilder previous = capture;
        capture = new StringBuilder();
        try {
            execute(line);
            return capture.toString();
        } finally {
            capture = previous;
        }
    }

    /** Disables the plug-in and clears the static server. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
        for (StandInPlayer p : new ArrayList<>(online.values())) {
            p.kickPlayer("Server closed");
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    /** One tick: online time rises, then due tasks run. */
    void tick() {
        for (StandInPlayer p : online.values()) {
            p.incrementStatistic(Statistic.PLAY_ONE_MINUTE, 1);
        }
        scheduler.tick();
    }

    /** The online player of that name (any case), or null. */
    public Player player(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    /** The folder the server runs in; plug-in data is under plugins/<name>/. */
    public File getDataFolderRoot() {
        return root;
    }

    private StandInPlayer need(String name) {
        StandInPlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return p;
    }

    private StandInWorld world(String name) {
        StandInWorld w = worlds.get(name);
        if (w == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return w;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private void execute(String line) {
        String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith("/")) {
            command(console, text);
            return;
        }
        String[] w = text.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join":
                    join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                    break;
                case "quit":
                    removePlayer(need(w[1]));
                    break;
                case "op":
                    known(w[1]).setOp(true);
                    print("Made " + w[1] + " a server operator");
                    break;
                case "perm":
                    known(w[1]).grant(w[2]);
                    break;
                case "chat":
                    chat(need(w[1]), text.split("\\s+", 3)[2]);
                    break;
                case "break":
                    breakBlock(need(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    break;
                case "place":
                    place(need(w[1]), material(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                    break;
                case "interact":
                    interact(need(w[1]), w[2].equalsIgnoreCase("right"), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                    break;
                case "move":
                    move(need(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 5 ? world(w[5]) : null);
                    break;
                case "hit":
                    pluginManager.callEvent(new EntityDamageByEntityEvent(need(w[1]), need(w[2]), EntityDamageEvent.DamageCause.ENTITY_ATTACK));
                    break;
                case "setblock":
                    world(w[1]).setType(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), material(w[5]));
                    break;
                case "give":
                    give(need(w[1]), material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                    break;
                case "hold":
                    need(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                    break;
                case "inv":
                    inv(need(w[1]));
                    break;
                case "click":
                    click(need(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("right"));
                    break;
                case "close":
                    need(w[1]).closeInventory();
                    break;
                case "tab":
                    tab(w[1], line.stripLeading().split("\\s+", 3).length > 2 ? line.stripLeading().split("\\s+", 3)[2] : "");
                    break;
                case "wait":
                    waitTicks(Math.round(Double.parseDouble(w[1]) * 20));
                    break;
                case "stop":
                    stop();
                    break;
                default:
                    command(console, text);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Missing arguments: " + text);
        } catch (IllegalArgumentException e) {
            print("Error: " + e.getMessage());
        }
    }

    private void command(CommandSender sender, String text) {
        if (!commandMap.dispatch(sender, text)) {
            sender.sendMessage("Unknown command");
        }
    }

    private StandInPlayer known(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
    }

    private void join(String name, String ip) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer p = known(name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + ip);
        }
        p.setAddress(new InetSocketAddress(address, 40000 + known.size()));
        PlayerLoginEvent login = new PlayerLoginEvent(p, address);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[" + p.getName() + "] login refused: " + login.getKickMessage().replace("\n", "\n[" + p.getName() + "] "));
            return;
        }
        if (!p.hasLocation()) {
            StandInWorld w = worlds.get("world");
            p.setLocation(new Location(w, 0.5, w.getHighestBlockYAt(0, 0) + 1, 0.5));
        }
        p.setOnline(true);
        online.put(name.toLowerCase(Locale.ROOT), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        // This fixed text ignores the join message on PlayerJoinEvent, which the Bukkit server
        // broadcasts and which handlers can change or clear.
        print(p.getName() + " joined the game");
    }

    /** The player leaves: its view closes, PlayerQuitEvent fires, LEAVE_GAME rises. */
    void removePlayer(StandInPlayer p) {
        if (!p.isOnline()) {
            return;
        }
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getName().toLowerCase(Locale.ROOT));
        p.setOnline(false);
        p.incrementStatistic(Statistic.LEAVE_GAME, 1);
        // This fixed text ignores the quit message on PlayerQuitEvent, which the Bukkit server
        // broadcasts and which handlers can change or clear.
        print(p.getName() + " left the game");
    }

    private void chat(StandInPlayer p, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                command(p, event.getMessage());
            }
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The line is always built from the name and the original message and goes to every
            // online player, so handler changes to the event's message, format or recipients have
            // no effect here, unlike the Bukkit server, which formats and sends the chat line from
            // the event's values.
            broadcastMessage("<" + p.getName() + "> " + message);
        }
    }

    private void breakBlock(StandInPlayer p, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
            p.incrementStatistic(Statistic.MINE_BLOCK, type);
        }
    }

    /** The block takes the material first and gets its old type back if the event is cancelled. */
    private void place(StandInPlayer p, Material type, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material old = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, p);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(old);
        } else {
            p.incrementStatistic(Statistic.USE_ITEM, type);
        }
    }

    private void interact(StandInPlayer p, boolean right, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        ItemStack item = p.getInventory().getItemInMainHand();
        if (item != null && item.getType() == Material.AIR) {
            item = null;
        }
        PlayerInteractEvent event = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, item, block);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !right || item == null) {
            return;
        }
        if (item.getType() == Material.WATER_BUCKET || item.getType() == Material.LAVA_BUCKET) {
            pluginManager.callEvent(new PlayerBucketEmptyEvent(p, block));
        } else if (item.getType() == Material.BUCKET) {
            pluginManager.callEvent(new PlayerBucketFillEvent(p, block));
        }
    }

    private void move(StandInPlayer p, double x, double y, double z, StandInWorld target) {
        Location from = p.getLocation();
        Location to = new Location(target == null ? from.getWorld() : target, x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            p.setLocation(event.getTo());
            if (event.getTo().getWorld() == from.getWorld()) {
                p.incrementStatistic(Statistic.WALK_ONE_CM, (int) Math.round(from.distance(event.getTo()) * 100));
            }
        }
    }

    private void give(StandInPlayer p, Material type, int amount) {
        p.getInventory().addItem(new ItemStack(type, amount));
        print("Gave " + amount + " " + type + " to " + p.getName());
    }

    /** Prints the open view's title and slots, or the player's own inventory. */
    private void inv(StandInPlayer p) {
        InventoryView view = p.openView();
        Inventory inventory = view != null ? view.getTopInventory() : p.getInventory();
        print(view != null ? view.getTitle() : p.getName() + "'s inventory");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            String name = meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
            print(i + ": " + item.getType() + " x" + item.getAmount() + name);
        }
    }

    private void click(StandInPlayer p, int rawSlot, boolean right) {
        InventoryView view = p.openView();
        if (view == null) {
            throw new IllegalArgumentException(p.getName() + " has no inventory open");
        }
        pluginManager.callEvent(new InventoryClickEvent(view, p, rawSlot, right));
    }

    private void tab(String who, String partial) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : need(who);
        print(String.join(", ", commandMap.complete(sender, partial)));
    }

    /** Runs the ticks; in console mode at 20 a second, in test mode at once. */
    private void waitTicks(long ticks) {
        for (long i = 0; i < ticks && !stopped; i++) {
            if (realTime) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick();
        }
    }

    // --- org.bukkit.Server ---

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A new modifiable copy is returned on each call, unlike the Bukkit server, which returns
        // an unmodifiable view of its player list.
        return new ArrayList<>(online.values());
    }

    /** Exact name (any case), else the online player whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = player(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (StandInPlayer p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (best == null || p.getName().length() < best.getName().length())) {
                best = p;
            }
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** A player seen in this run, or a new one that has not played before. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = known.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new StandInPlayer(this, name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : known.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean hasPlayedBefore() {
                return false;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        // The lookup matches the exact case only, while the Bukkit server's getWorld ignores case.
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // The holder argument is dropped and the size is not checked, unlike the Bukkit server,
        // which keeps the holder for getHolder and rejects sizes that are not a multiple of 9 from
        // 9 to 54.
        return new StandInInventory(size, title);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command c = commandMap.getCommand(name);
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the message and the count of them is returned; Bukkit defines
        // this as broadcast to the users broadcast channel, which checks a permission first.
        console.sendMessage(message);
        for (StandInPlayer p : online.values()) {
            p.sendMessage(message);
        }
        return online.size();
    }

    /** Sends the plain text to the console and to online players with the permission. */
    @Override
    public int broadcast(Component message, String permission) {
        StringBuilder text = new StringBuilder();
        flatten(message, text);
        // Only the content of TextComponent parts survives the flattening, so colours, styles and
        // the text of other component kinds are lost, and the console always gets the message,
        // whereas the Bukkit server sends the whole component.
        console.sendMessage(text.toString());
        int count = 0;
        for (StandInPlayer p : new ArrayList<>(online.values())) {
            if (p.hasPermission(permission)) {
                p.sendMessage(text.toString());
                count++;
            }
        }
        return count;
    }

    private static void flatten(Component c, StringBuilder out) {
        if (c instanceof TextComponent) {
            out.append(((TextComponent) c).content());
        }
        for (Component child : c.children()) {
            flatten(child, out);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
