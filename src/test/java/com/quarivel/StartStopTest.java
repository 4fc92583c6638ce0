/*
 * Checks what a fresh start leaves behind and what stopping prints. After start, QuariVel's data
 * folder must hold config.yml, an extensions folder and a SQLite database with the four moderation
 * tables. Each of plugin.yml's 19 commands, run bare from the console, must give a reply other
 * than its usage line. The stop line's output must include the database-close and disable
 * messages.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {

    @Test
    void enablesEveryPartAndDisables() throws Exception {
        File data = new File(folder, "plugins/QuariVel");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "extensions").isDirectory());

        List<String> tables = new ArrayList<>();
        // The SQLite JDBC driver opens quarivel.db straight from disk, and the "%" pattern with
        // type TABLE lists table names without filtering on name.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "quarivel.db"));
             ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        // containsAll rather than equals, so extra tables do not fail the test; the actual list is
        // printed on failure.
        assertTrue(tables.containsAll(List.of("player_bans", "player_mutes", "player_warnings", "ip_bans")), tables.toString());

        // A command left without an executor answers with plugin.yml's bare usage line.
        Set<String> commands = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml"))
                .getConfigurationSection("commands").getKeys(false);
        // Pinning the count makes adding or removing a command in plugin.yml fail here until the
        // number is updated.
        assertEquals(19, commands.size());
        for (String name : commands) {
            String out = run(name);
            // Only the start of the output is checked: a reply beginning with /name fails, and any
            // other reply, even an error, passes.
            assertFalse(out.startsWith("/" + name), name + ": " + out);
        }

        // stop is sent as a console line, so the disable messages land in out.
        String out = run("stop");
        assertTrue(out.contains("Database connection closed."), out);
        assertTrue(out.contains("QuariVel has been disabled!"), out);
    }
}
