// Stand-in host, not a Minecraft server: loads one plug-in jar through its plugin.yml, enables it
// and, on "stop" or end of input, disables it and exits.
package se.dorraren.standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        URL jar = Path.of(args[0]).toUri().toURL();
        JavaPlugin plugin = enable(new URLClassLoader(new URL[] {jar}, Launcher.class.getClassLoader()));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = console.readLine();
        } while (line != null && !line.trim().equals("stop"));
        plugin.setEnabled(false);
        System.exit(0);
    }

    /** Loads the plug-in that the loader's plugin.yml names, with its data folder plugins/<name>/. */
    public static JavaPlugin enable(ClassLoader loader) throws Exception {
        FileConfiguration description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new FileConfiguration(in);
        }
        String name = description.getString("name", null);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", null), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(name, Path.of("plugins", name));
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
        return plugin;
    }
}
