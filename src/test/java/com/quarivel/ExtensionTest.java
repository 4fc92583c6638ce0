/*
 * Compiles a sample extension at test time and packs it into a jar in the plugin's extensions
 * folder. It then checks that the extension is picked up on reload and survives repeated reloads
 * without registering its command twice. Finally it checks that stopping the server removes the
 * extension's command.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class ExtensionTest extends ServerTest {

    /**
     * Gives the path of the jar or directory a class was loaded from, which is used to build the
     * compiler class path.
     */
    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Issue 9: the jar's Reply class is first needed when /sample runs, and a rescan on reload
     * keeps the loaded extension rather than loading a second copy.
     */
    @Test
    void jarExtensionLoadsOnReloadAndUnloadsOnStop() throws Exception {
        File classes = new File(folder, "sample-classes");
        File source = new File(getClass().getResource("/sample/SampleExtension.java").toURI());
        String classPath = location(QuariVel.class) + File.pathSeparator + location(CommandSender.class);
        // A return value of 0 means the system compiler built the source without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), "-cp", classPath, source.getPath()));
        File jar = new File(folder, "plugins/QuariVel/extensions/sample.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            // The jar's plugin.yml gives the extension's name and main class.
            out.write("name: Sample\nmain: sample.SampleExtension\n".getBytes(StandardCharsets.UTF_8));
            for (File file : new File(classes, "sample").listFiles()) {
                out.putNextEntry(new JarEntry("sample/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        // Before any reload the jar has not been scanned, so the command is still unknown.
        assertTrue(run("sample").contains("Unknown command"));

        String out = run("mx reload");
        assertTrue(out.contains("Loaded extension: Sample v0.1 from sample.jar"), out);
        out = run("mx reload", "mxreload", "sample a b");
        assertFalse(out.contains("already registered"), out);
        // The two "mx reload" runs and one "mxreload" add up to the three config reloads the
        // sample reports.
        assertTrue(out.contains("sample ran with a b after 3 config reloads"), out);
        assertEquals("alpha, beta\n", run("tab console sample "));

        // Stopping must unregister the extension's command, so afterwards it is unknown again.
        out = run("stop");
        assertTrue(out.contains("Unregistered extension command: sample"), out);
        assertTrue(run("sample").contains("Unknown command"));
    }
}
