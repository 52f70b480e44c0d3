// Stand-in for Minecraft's ResourceKey: a registry name and a location, printed as the game prints them.
package net.minecraft.resources;

public final class ResourceKey {
    private final String registry;
    private final String location;

    public ResourceKey(String registry, String location) {
        this.registry = registry;
        this.location = location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
