/*
 * Checks that both loaders reach the mod as the loaders themselves do. Fabric reaches it through
 * the first "main" entrypoint in fabric.mod.json. NeoForge reaches it through the @Mod class,
 * whose id must match neoforge.mods.toml. Each test then fires server-started and server-stopped
 * on a stub server and expects exactly the ISLAND commands on its Commands. ISLAND is public
 * because the other tests compare against the same list.
 */
package ca.solsatra.waterblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.solsatra.waterblock.neoforge.WaterBlockNeoForge;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

/** Each loader loads the mod from its metadata, and a started server receives the island. */
public class LoadersTest {
    /**
     * These are the expected commands, in order. Each is guarded by "execute unless data storage
     * waterblock:state initialized run". The flag is set only by the last command, so all sixteen
     * run on a world's first start and none on later ones. The paired fills give each grass and
     * dirt layer a 7 by 5 block plus a 5 by 7 block: x 5 to 11 with z 6 to 10, and x 6 to 10 with
     * z 5 to 11. Together they make a 7 by 7 square without its corners.
     */
    public static final List<String> ISLAND = Stream.of(
                    "fill 5 161 6 11 161 10 minecraft:grass_block",
                    "fill 6 161 5 10 161 11 minecraft:grass_block",
                    "fill 5 160 6 11 160 10 minecraft:dirt",
                    "fill 6 160 5 10 160 11 minecraft:dirt",
                    "fill 6 159 6 10 159 10 minecraft:dirt",
                    "fill 7 158 7 9 158 9 minecraft:dirt",
                    "fill 5 165 6 9 166 10 minecraft:oak_leaves[persistent=true]",
                    "fill 6 167 7 8 167 9 minecraft:oak_leaves[persistent=true]",
                    "setblock 7 168 8 minecraft:oak_leaves[persistent=true]",
                    "fill 7 162 8 7 166 8 minecraft:oak_log",
                    "setblock 10 162 8 minecraft:chest[facing=south]",
                    "item replace block 10 162 8 container.0 with minecraft:water_bucket",
                    "item replace block 10 162 8 container.1 with minecraft:lava_bucket",
                    "setworldspawn 8 162 10",
                    "gamerule spawnRadius 0",
                    "data modify storage waterblock:state initialized set value 1b")
            .map("execute unless data storage waterblock:state initialized run "::concat)
            .collect(Collectors.toList());

    /**
     * The name starts with "/", so it resolves from the classpath root. A missing resource makes
     * getResourceAsStream return null, and readAllBytes then throws a NullPointerException, not an
     * IOException.
     */
    static String resource(String name) throws IOException {
        try (InputStream in = LoadersTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void fabricEntrypointBuildsIslandOnServerStart() throws Exception {
        // Only the first "main" entrypoint is used. It is built through its no-arg constructor,
        // and the island appears only if onInitialize registers a server-started listener.
        String entrypoint = JsonParser.parseString(resource("/fabric.mod.json")).getAsJsonObject()
                .getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        // The overworld is listed first here but second in the NeoForge test, so finding it cannot
        // rely on its position.
        MinecraftServer server = new MinecraftServer("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // Stop fires before the assert, so the recorded commands must outlast the stop.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        assertEquals(ISLAND, server.getCommands().performed());
    }

    @Test
    void neoForgeModBuildsIslandOnServerStart() throws Exception {
        // The first line starting with "modId" must equal modId = "<@Mod value>" exactly, so other
        // spacing or quoting fails. With no such line, orElseThrow fails the test.
        assertEquals("modId = \"" + WaterBlockNeoForge.class.getAnnotation(Mod.class).value() + "\"",
                resource("/META-INF/neoforge.mods.toml").lines().filter(line -> line.startsWith("modId")).findFirst().orElseThrow());
        // The constructor gets a fresh bus, but events go to NeoForge.EVENT_BUS, so the island
        // appears only if the constructor registers its handlers on that game bus.
        new WaterBlockNeoForge(BusBuilder.builder().build());
        MinecraftServer server = new MinecraftServer("minecraft:the_end", "minecraft:overworld");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertEquals(ISLAND, server.getCommands().performed());
    }
}
