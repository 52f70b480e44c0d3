// Stand-in for Minecraft's ServerLevel: one dimension of a running server, known by its key.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

public class ServerLevel {
    private final ResourceKey dimension;

    public ServerLevel(String dimensionId) {
        dimension = new ResourceKey("minecraft:dimension", dimensionId);
    }

    public ResourceKey dimension() {
        return dimension;
    }
}
