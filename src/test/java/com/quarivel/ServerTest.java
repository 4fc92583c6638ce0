package com.quarivel;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder for each test, with QuariVel from the test class
 * path enabled the way the server enables it, and stops it afterwards.
 */
public abstract class ServerTest {

    @TempDir
    protected File folder;
    protected StandInServer server;

    /**
     * Each test gets a new temporary folder, so plugin files and the database start empty every
     * time.
     */
    @BeforeEach
    void startServer() {
        server = StandInServer.startFromClasspath(folder);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs console lines in order and returns all that they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Outputs are joined with no separator, so callers should search the result with contains.
        for (String line : lines) {
            out.append(server.run(line));
        }
        return out.toString();
    }

    protected QuariVel plugin() {
        return (QuariVel) server.getPluginManager().getPlugin("QuariVel");
    }
}
