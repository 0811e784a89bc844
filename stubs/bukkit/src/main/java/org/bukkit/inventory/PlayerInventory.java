/* Stand-in for the Bukkit API's PlayerInventory: 36 slots of stacks up to 64. */
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** Adds the items where they fit; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] == null) slots[s] = new ItemStack(items[i].getType(), 0);
                if (slots[s].getType() != items[i].getType()) continue;
                int put = Math.min(n, 64 - slots[s].getAmount());
                slots[s].setAmount(slots[s].getAmount() + put);
                n -= put;
            }
            if (n > 0) left.put(i, new ItemStack(items[i].getType(), n));
        }
        return left;
    }

    public ItemStack[] getContents() { return slots.clone(); }
}
