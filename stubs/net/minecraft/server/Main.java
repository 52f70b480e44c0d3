// Stand-in for the server's start under Fabric Loader or NeoForge. It does the host's part only:
// makes a server with the given dimensions, loads Water Block as that loader does, fires
// server-started, then server-stopped.
package net.minecraft.server;

import ca.solsatra.waterblock.neoforge.WaterBlockNeoForge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !Arrays.asList("fabric", "neoforge").contains(args[0])) {
            System.err.println("Usage: Main fabric|neoforge <dimension id>...");
            System.exit(2);
        }
        MinecraftServer server = new MinecraftServer(Arrays.copyOfRange(args, 1, args.length));
        if ("fabric".equals(args[0])) {
            // Fabric Loader builds each class listed under the "main" entrypoint of fabric.mod.json.
            JsonObject metadata;
            try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
                metadata = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (var entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        } else {
            new WaterBlockNeoForge(BusBuilder.builder().build());
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
    }
}
