/* Stand-in for the Bukkit API's Material: the blocks the plug-in and the stand-ins use. */
package org.bukkit;

public enum Material { AIR, END_STONE, OBSIDIAN, END_GATEWAY, EMERALD_ORE, DIAMOND_ORE, GOLD_BLOCK, DIAMOND_BLOCK }
