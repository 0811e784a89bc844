/* Stand-in for the Bukkit API's BarFlag. */
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY }
