/*
 * Connects the mod to NeoForge so the shared core learns when a server has started and stopped.
 */
package ca.solsatra.waterblock.neoforge;

import ca.solsatra.waterblock.core.WaterBlockCore;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod(WaterBlockCore.MOD_ID)
public final class WaterBlockNeoForge {

    public WaterBlockNeoForge(IEventBus modBus) {
        // Registering this instance on the game event bus is what lets the two instance handlers
        // below receive server events.
        NeoForge.EVENT_BUS.register(this);
        System.out.println("[Water Block] NeoForge entrypoint loaded (ocean preset worldgen mode).");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Hands the running server to the core.
        WaterBlockCore.onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // The core is notified with no arguments.
        WaterBlockCore.onServerStopped();
    }
}
