// Stand-in for Minecraft's MinecraftServer: its levels, a command source and its commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final Commands commands = new Commands();

    /**
     * Unlike Minecraft's, levels come straight from these ids, kept in the given order.
     */
    public MinecraftServer(String... dimensionIds) {
        for (String dimensionId : dimensionIds) levels.add(new ServerLevel(dimensionId));
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(false);
    }

    public Commands getCommands() {
        return commands;
    }
}
