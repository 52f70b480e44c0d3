/*
 * Reads the world-preset JSON resources and checks three things: the normal preset tag lists
 * waterblock first, the English name is "Water Block", and the flat overworld's layers stack
 * bottom-up to a water surface at y 160.
 */
package ca.solsatra.waterblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The ocean world type: listed with the normal presets, named, and its water surface at y 160. */
class OceanPresetTest {
    private static JsonObject read(String name) throws Exception {
        return JsonParser.parseString(LoadersTest.resource(name)).getAsJsonObject();
    }

    @Test
    void layersPutWaterSurfaceAtSeaLevel() throws Exception {
        assertEquals("waterblock:waterblock",
                read("/data/minecraft/tags/worldgen/world_preset/normal.json").getAsJsonArray("values").get(0).getAsString());
        assertEquals("Water Block", read("/assets/waterblock/lang/en_us.json").get("generator.waterblock.waterblock").getAsString());
        JsonObject settings = read("/data/waterblock/worldgen/world_preset/waterblock.json").getAsJsonObject("dimensions")
                .getAsJsonObject("minecraft:overworld").getAsJsonObject("generator").getAsJsonObject("settings");
        StringBuilder tops = new StringBuilder();
        // Starts at -64, the overworld's lowest y. Each layer's height is added, and that layer's
        // top is y - 1. For the expected string, bedrock has height 1 (top -64), stone 114 (-63 +
        // 114 = 51, top 50) and water 110 (51 + 110 = 161, top 160).
        int y = -64;
        for (JsonElement layer : settings.getAsJsonArray("layers")) {
            y += layer.getAsJsonObject().get("height").getAsInt();
            tops.append(layer.getAsJsonObject().get("block").getAsString()).append(" to ").append(y - 1).append("; ");
        }
        assertEquals("minecraft:bedrock to -64; minecraft:stone to 50; minecraft:water to 160; ", tops.toString());
    }
}
