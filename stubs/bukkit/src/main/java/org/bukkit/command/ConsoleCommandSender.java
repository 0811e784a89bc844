/* Stand-in for the Bukkit API's ConsoleCommandSender: prints what it is sent and keeps it. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    /** Every line the console was sent, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        synchronized (messages) {
            messages.add(plain);
        }
        System.out.println(plain);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
