package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class ExtensionTest extends ServerTest {

    @Test
    void jarExtensionLoadsOnReloadAndUnloadsOnStop() throws Exception {
        File classes = new File(SampleExtension.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(folder, "plugins/QuariVel/extensions/sample.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write("name: Sample\nmain: com.quarivel.SampleExtension\n".getBytes(StandardCharsets.UTF_8));
            for (String name : new String[] {"SampleExtension", "SampleExtension$1"}) {
                out.putNextEntry(new JarEntry("com/quarivel/" + name + ".class"));
                out.write(Files.readAllBytes(new File(classes, "com/quarivel/" + name + ".class").toPath()));
            }
        }
        assertTrue(run("sample").contains("Unknown command"));

        String out = run("mx reload");
        assertTrue(out.contains("Loaded extension: Sample v0.1 from sample.jar"), out);
        assertTrue(run("sample a b").contains("sample ran with a b"));
        assertEquals("alpha, beta\n", run("tab console sample "));

        out = run("stop");
        assertTrue(out.contains("Unregistered extension command: sample"), out);
        assertTrue(run("sample").contains("Unknown command"));
    }
}
