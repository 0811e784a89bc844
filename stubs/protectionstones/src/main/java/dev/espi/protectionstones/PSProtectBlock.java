/* Stand-in for ProtectionStones' PSProtectBlock: a kind of stone. */
package dev.espi.protectionstones;

public class PSProtectBlock {
    public String type;

    PSProtectBlock(String type) {
        this.type = type;
    }
}
