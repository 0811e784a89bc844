/* Stand-in for the Bukkit API's EndGateway: where the gateway leads. */
package org.bukkit.block;

import org.bukkit.Location;

public class EndGateway extends BlockState {

    EndGateway(Block block) {
        super(block);
    }

    public Location getExitLocation() { return exit; }
    public void setExitLocation(Location exit) { this.exit = exit; }
    public boolean isExactTeleport() { return exact; }
    public void setExactTeleport(boolean exact) { this.exact = exact; }
}
