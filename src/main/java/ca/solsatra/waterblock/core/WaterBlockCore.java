/*
 * Builds a starter island in the Overworld when the server starts, by running vanilla commands
 * through the server's own command dispatcher. It reaches every game type by reflection on class
 * names rather than by compile-time imports. onServerStarted locates the Overworld level;
 * initializeIsland then sends each placement command wrapped in a storage-flag guard and finally
 * sets that flag, so a start that finds the flag already set changes nothing. Reflected command
 * methods are cached in static fields on first use, and onServerStopped clears them together with
 * the cached level and the one-shot error flag. Both lifecycle entry points are synchronized on
 * the class, so they update those shared fields under one lock.
 */
package ca.solsatra.waterblock.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WaterBlockCore {
    public static final String MOD_ID = "waterblock";
    public static final String VERSION = "1.3.0";

    /**
     * Y of the island's top dirt layer; ISLAND_TOP_Y puts the grass one block above it, so with
     * 160 the grass sits at 161 and the chest and spawn at 162.
     */
    private static final int SEA_LEVEL_Y = 160;
    private static final int OCEAN_CAP_Y = SEA_LEVEL_Y - 110;
    private static final int ISLAND_TOP_Y = SEA_LEVEL_Y + 1;

    /**
     * Level found at the last start; findOverworldLevel reuses it only while it still passes
     * isOverworld.
     */
    private static Object overworldLevel;
    /**
     * Limits runCommand to one failure message per server run; cleared on stop so the next run can
     * report again.
     */
    private static boolean commandReflectionErrorLogged;
    /**
     * Cached by resolveCommandMethods: the no-arg server method returning a CommandSourceStack,
     * the one returning Commands, and the Commands method taking (CommandSourceStack, String).
     */
    private static Method cachedCreateSource;
    private static Method cachedGetCommands;
    private static Method cachedRunCommand;

    /**
     * Takes the first x=, y= and z= numbers in that order from a position's string form, so text
     * like BlockPos{x=8, y=162, z=10} yields groups 8, 162 and 10.
     */
    private static final Pattern BLOCK_POS_PATTERN = Pattern.compile(".*?x=(-?\\d+).*?y=(-?\\d+).*?z=(-?\\d+).*", Pattern.CASE_INSENSITIVE);

    private WaterBlockCore() {
    }

    /**
     * A null server, or an Overworld that cannot be found, leaves the world untouched. The level
     * is stored before building, so later lookups can return it directly.
     */
    public static synchronized void onServerStarted(Object server) {
        if (server == null) return;
        overworldLevel = findOverworldLevel(server);
        if (overworldLevel == null) {
            log("Could not locate the Overworld at server start; starter island setup was skipped.");
            return;
        }
        initializeIsland(server, overworldLevel);
        log("Server started. Terrain is generated natively as WaterBlock; no per-chunk clearing is used.");
    }

    /**
     * Clearing the cached methods forces the next server in the same process to resolve them again
     * instead of using Method objects from the previous instance.
     */
    public static synchronized void onServerStopped() {
        overworldLevel = null;
        cachedCreateSource = null;
        cachedGetCommands = null;
        cachedRunCommand = null;
        commandReflectionErrorLogged = false;
        log("Server stopped.");
    }

    /**
     * Two overlapping 7x5 rectangles (x 5..11 by z 6..10, and x 6..10 by z 5..11) form a 7x7
     * square missing its corners, first in grass and then in dirt one layer below. A 5x5 and then
     * a 3x3 dirt layer taper the island underneath.
     */
    private static void initializeIsland(Object server, Object level) {
        List<String> commands = new ArrayList<>();
        commands.add(fill(5, ISLAND_TOP_Y, 6, 11, ISLAND_TOP_Y, 10, "minecraft:grass_block"));
        commands.add(fill(6, ISLAND_TOP_Y, 5, 10, ISLAND_TOP_Y, 11, "minecraft:grass_block"));
        commands.add(fill(5, SEA_LEVEL_Y, 6, 11, SEA_LEVEL_Y, 10, "minecraft:dirt"));
        commands.add(fill(6, SEA_LEVEL_Y, 5, 10, SEA_LEVEL_Y, 11, "minecraft:dirt"));
        commands.add(fill(6, SEA_LEVEL_Y - 1, 6, 10, SEA_LEVEL_Y - 1, 10, "minecraft:dirt"));
        commands.add(fill(7, SEA_LEVEL_Y - 2, 7, 9, SEA_LEVEL_Y - 2, 9, "minecraft:dirt"));
        // Leaf layers are centred on the trunk at x 7, z 8; persistent=true keeps them from
        // decaying although the log does not touch every leaf.
        commands.add(fill(5, SEA_LEVEL_Y + 5, 6, 9, SEA_LEVEL_Y + 6, 10, "minecraft:oak_leaves[persistent=true]"));
        commands.add(fill(6, SEA_LEVEL_Y + 7, 7, 8, SEA_LEVEL_Y + 7, 9, "minecraft:oak_leaves[persistent=true]"));
        commands.add("setblock 7 " + (SEA_LEVEL_Y + 8) + " 8 minecraft:oak_leaves[persistent=true]");
        // The trunk is placed after the leaves so it overwrites the leaf blocks at x 7, z 8 on
        // layers Y+5 and Y+6.
        commands.add(fill(7, SEA_LEVEL_Y + 2, 8, 7, SEA_LEVEL_Y + 6, 8, "minecraft:oak_log"));
        commands.add("setblock 10 " + (SEA_LEVEL_Y + 2) + " 8 minecraft:chest[facing=south]");
        // Slot filling has to come after the setblock above, because item replace needs the chest
        // to exist.
        commands.add("item replace block 10 " + (SEA_LEVEL_Y + 2) + " 8 container.0 with minecraft:water_bucket");
        commands.add("item replace block 10 " + (SEA_LEVEL_Y + 2) + " 8 container.1 with minecraft:lava_bucket");
        commands.add("setworldspawn 8 " + (SEA_LEVEL_Y + 2) + " 10");
        commands.add("gamerule spawnRadius 0");
        // A failed command only returns false, so the loop carries on and the remaining commands
        // still run.
        for (String command : commands) {
            runCommand(server, guarded(command));
        }
        // The flag is set only after every guarded command has been sent, so each guard above sees
        // it absent on a first run; on later starts this guarded command and all the others do
        // nothing.
        runCommand(server, guarded("data modify storage waterblock:state initialized set value 1b"));
        log("Starter island checked at origin.");
    }

    /**
     * execute unless data succeeds only while the storage path is absent, so the wrapped command
     * runs only until the flag is set.
     */
    private static String guarded(String command) {
        return "execute unless data storage waterblock:state initialized run " + command;
    }

    private static String fill(int x1, int y1, int z1, int x2, int y2, int z2, String blockId) {
        return "fill " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " " + blockId;
    }

    /**
     * Returns the first candidate that passes isOverworld, checking in turn the cached level,
     * public no-arg getters typed exactly ServerLevel, public no-arg Iterable getters, and Map
     * fields up the class chain; null if none passes. A probe that throws is swallowed so the
     * search moves on to the next candidate.
     */
    private static Object findOverworldLevel(Object server) {
        if (overworldLevel != null && isOverworld(overworldLevel)) return overworldLevel;
        // Prefer explicit no-arg level getters whose return type is exactly ServerLevel.
        for (Method method : server.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!"net.minecraft.server.level.ServerLevel".equals(method.getReturnType().getName())) continue;
                Object candidate = method.invoke(server);
                if (isOverworld(candidate)) return candidate;
            } catch (Throwable ignored) {
            }
        }
        // Eligible collection getters, such as all levels.
        for (Method method : server.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!Iterable.class.isAssignableFrom(method.getReturnType())) continue;
                Object candidate = method.invoke(server);
                if (!(candidate instanceof Iterable<?>)) continue;
                for (Object level : (Iterable<?>) candidate) {
                    if (isOverworld(level)) return level;
                }
            } catch (Throwable ignored) {
            }
        }
        // Eligible map fields, such as the server level map.
        Class<?> type = server.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                try {
                    // Needed to read private fields; if access is refused, the exception is caught
                    // and only this field is skipped.
                    field.setAccessible(true);
                    Object candidate = field.get(server);
                    if (!(candidate instanceof Map<?, ?>)) continue;
                    for (Object level : ((Map<?, ?>) candidate).values()) {
                        if (isOverworld(level)) return level;
                    }
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Judges a level by the string form of its ResourceKey values, first through public no-arg
     * getters and then through declared fields up the class chain. An Overworld key returns true
     * and a Nether or End key returns false immediately; any other key lets the search continue.
     */
    private static boolean isOverworld(Object level) {
        if (level == null) return false;
        for (Method method : level.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!"net.minecraft.resources.ResourceKey".equals(method.getReturnType().getName())) continue;
                // String.valueOf turns a null key into "null", which matches neither name, so the
                // loop continues.
                String key = String.valueOf(method.invoke(level)).toLowerCase();
                if (key.contains("minecraft:overworld")) return true;
                if (key.contains("minecraft:the_nether") || key.contains("minecraft:the_end")) return false;
            } catch (Throwable ignored) {
            }
        }
        Class<?> type = level.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (!"net.minecraft.resources.ResourceKey".equals(field.getType().getName())) continue;
                try {
                    field.setAccessible(true);
                    String key = String.valueOf(field.get(level)).toLowerCase();
                    if (key.contains("minecraft:overworld")) return true;
                    if (key.contains("minecraft:the_nether") || key.contains("minecraft:the_end")) return false;
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Returns {x, z} from the first public no-arg server method typed BlockPos whose string form
     * parses, dropping y; null if none does.
     */
    private static int[] getSharedSpawnXZ(Object server) {
        for (Method method : server.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (!"net.minecraft.core.BlockPos".equals(method.getReturnType().getName())) continue;
                int[] pos = parseBlockPos(method.invoke(server));
                if (pos != null) return new int[]{pos[0], pos[2]};
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns {x, y, z}, or null for a null value, text without all three coordinates, or a number
     * outside the int range.
     */
    private static int[] parseBlockPos(Object value) {
        if (value == null) return null;
        Matcher matcher = BLOCK_POS_PATTERN.matcher(String.valueOf(value));
        if (!matcher.matches()) return null;
        try {
            return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True means only that the dispatch call returned without throwing; the command's own outcome
     * is not read. Unresolved methods and thrown errors share one flag, so only the first problem
     * of a run is logged.
     */
    private static boolean runCommand(Object server, String command) {
        if (server == null || command == null || command.isEmpty()) return false;
        try {
            resolveCommandMethods(server);
            if (cachedCreateSource == null || cachedGetCommands == null || cachedRunCommand == null) {
                if (!commandReflectionErrorLogged) {
                    commandReflectionErrorLogged = true;
                    log("Could not resolve Minecraft command methods; starter island setup is disabled for safety.");
                }
                return false;
            }
            // A fresh source and Commands object are fetched on every call; only the Method
            // objects are cached.
            Object source = suppressOutput(cachedCreateSource.invoke(server));
            Object commands = cachedGetCommands.invoke(server);
            cachedRunCommand.invoke(commands, source, command);
            return true;
        } catch (Throwable throwable) {
            if (!commandReflectionErrorLogged) {
                commandReflectionErrorLogged = true;
                log("Command execution failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
            return false;
        }
    }

    /**
     * Fills only the cache slots that are still empty, taking the first public method with a
     * matching return type, and returns at once when all three are set.
     */
    private static void resolveCommandMethods(Object server) {
        if (cachedCreateSource != null && cachedGetCommands != null && cachedRunCommand != null) return;
        for (Method method : server.getClass().getMethods()) {
            if (method.getParameterCount() != 0) continue;
            String returnType = method.getReturnType().getName();
            if (cachedCreateSource == null && "net.minecraft.commands.CommandSourceStack".equals(returnType)) cachedCreateSource = method;
            else if (cachedGetCommands == null && "net.minecraft.commands.Commands".equals(returnType)) cachedGetCommands = method;
        }
        if (cachedGetCommands != null) {
            try {
                Object commands = cachedGetCommands.invoke(server);
                if (commands == null) return;
                for (Method method : commands.getClass().getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    // Takes the first public method with exactly these two parameter types,
                    // whatever its name or return type.
                    if (parameters.length == 2
                            && "net.minecraft.commands.CommandSourceStack".equals(parameters[0].getName())
                            && parameters[1] == String.class) {
                        cachedRunCommand = method;
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Replaces the source with the first non-null result of a public no-arg method whose return
     * type is exactly the source's own class; if none qualifies or every call throws, the original
     * source is returned.
     */
    private static Object suppressOutput(Object source) {
        if (source == null) return null;
        for (Method method : source.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0) continue;
                if (method.getReturnType() != source.getClass()) continue;
                Object result = method.invoke(source);
                if (result != null) return result;
            } catch (Throwable ignored) {
            }
        }
        return source;
    }

    private static void log(String message) {
        System.out.println("[WaterBlock] " + message);
    }
}
