/* Stand-in for the Bukkit API's ItemStack. */
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * No equals here, so two stacks match only when they are the same object; Bukkit's ItemStack
 * compares type, amount and meta.
 */
public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    @Override
    public String toString() { return amount + " " + type; }
}
