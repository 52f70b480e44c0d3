/*
 * Calls WaterBlockCore's static start and stop handlers directly with server objects of unrelated
 * classes. This shows the core finds the overworld and the command methods from each object's
 * members, not its type: a getAllLevels iterable, an overworld() getter, or a private Map field.
 * It also checks that the core runs nothing without an overworld, and that it logs a single
 * message when the command methods are absent. A stop after every test resets the core between
 * them.
 */
package ca.solsatra.waterblock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.solsatra.waterblock.LoadersTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ways the core finds the overworld and its commands, and what it does when it cannot. */
class WaterBlockCoreTest {
    /** A server of its own class, unrelated to MinecraftServer, that shows its levels in no way. */
    public static class OtherServer {
        /**
         * Each server keeps one Commands, so performed() shows exactly what the core ran on that
         * server.
         */
        private final Commands commands = new Commands();

        public CommandSourceStack createCommandSourceStack() {
            return new CommandSourceStack(false);
        }

        public Commands getCommands() {
            return commands;
        }
    }

    /**
     * The overworld is reachable only through a no-arg overworld() returning a ServerLevel; there
     * is no getAllLevels here.
     */
    public static class LevelGetterServer extends OtherServer {
        public ServerLevel overworld() {
            return new ServerLevel("minecraft:overworld");
        }
    }

    /**
     * The overworld exists only in a private Map field under the key "overworld", so the core must
     * read private fields to find it.
     */
    public static class MapFieldServer extends OtherServer {
        private final Map<String, ServerLevel> levels = Map.of("overworld", new ServerLevel("minecraft:overworld"));
    }

    /**
     * This server has an overworld but neither createCommandSourceStack nor getCommands, so the
     * level is found and the command lookup then fails.
     */
    public static class NoCommandsServer {
        public Iterable<ServerLevel> getAllLevels() {
            return List.of(new ServerLevel("minecraft:overworld"));
        }
    }

    /**
     * Clears the core's static state after each test, so nothing resolved for one test's server
     * carries into the next.
     */
    @AfterEach
    void stop() {
        WaterBlockCore.onServerStopped();
    }

    /**
     * Collects everything printed to System.out while the action runs. The finally block puts the
     * console back even if the action throws.
     */
    private static String printed(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    void findsOverworldEachWayAndResolvesAgainAfterStop() {
        // Iterable getter, then, after stops, servers of other classes: a ServerLevel getter and a Map field.
        MinecraftServer iterableServer = new MinecraftServer("minecraft:the_nether", "minecraft:overworld");
        WaterBlockCore.onServerStarted(iterableServer);
        assertEquals(LoadersTest.ISLAND, iterableServer.getCommands().performed());
        // Stopping before each start clears what was resolved for the previous server, so the core
        // must resolve again for each new class.
        for (OtherServer server : List.of(new LevelGetterServer(), new MapFieldServer())) {
            WaterBlockCore.onServerStopped();
            WaterBlockCore.onServerStarted(server);
            assertEquals(LoadersTest.ISLAND, server.getCommands().performed(), server.getClass().getSimpleName());
        }
    }

    @Test
    void runsNothingWithoutOverworld() {
        // Neither level is the overworld, so a message must be printed and no command run.
        MinecraftServer server = new MinecraftServer("minecraft:the_nether", "minecraft:the_end");
        String output = printed(() -> WaterBlockCore.onServerStarted(server));
        assertTrue(output.contains("Could not locate the Overworld"), output);
        assertEquals(List.of(), server.getCommands().performed());
    }

    @Test
    void logsOnceWhenCommandMethodsAreMissing() {
        String output = printed(() -> WaterBlockCore.onServerStarted(new NoCommandsServer()));
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one counts
        // the message's occurrences even at the end of the output. For example, "a MSG" splits
        // into 2 pieces, a count of 1.
        assertEquals(1, output.split("Could not resolve Minecraft command methods", -1).length - 1, output);
    }
}
