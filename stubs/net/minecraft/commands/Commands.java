// Stand-in for Minecraft's Commands: keeps each command in order and prints it on the console.
// It interprets none; the game would run them on its world.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

public class Commands {
    private final List<String> performed = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performed.add(command);
        System.out.println("/" + command);
    }

    public List<String> performed() {
        return performed;
    }
}
