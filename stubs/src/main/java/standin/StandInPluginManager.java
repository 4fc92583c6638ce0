// The stand-in server (not the real game server).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds the plug-ins and calls their @EventHandler methods by priority. */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** One registered listener method. */
    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Enables the plug-in; an exception thrown by onEnable disables it again. */
    void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).standInSetEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).standInSetEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Registering while the plug-in is disabled throws IllegalStateException here, where
            // Bukkit's SimplePluginManager throws IllegalPluginAccessException with this message.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getAnnotation(EventHandler.class) != null && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0]) && !m.isBridge()) {
                    methods.add(m);
                }
            }
        }
        synchronized (handlers) {
            for (Method m : methods) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getAnnotation(EventHandler.class)));
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        // Bukkit throws IllegalStateException when an event's asynchronous flag does not match the
        // calling thread; this stub makes no such check and calls the handlers on whichever thread
        // fires the event.
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) {
                // A handler here receives any event that is an instance of its parameter type,
                // subclasses included, whereas Bukkit delivers through the HandlerList of the
                // registered event class, so a subclass event with its own list does not reach
                // handlers of its parent there.
                if (h.method.getParameterTypes()[0].isInstance(event)) {
                    matching.add(h);
                }
            }
        }
        matching.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : matching) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
