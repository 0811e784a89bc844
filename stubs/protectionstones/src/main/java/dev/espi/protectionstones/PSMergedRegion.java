/* Stand-in for ProtectionStones' PSMergedRegion: one stone inside a group region. */
package dev.espi.protectionstones;

public class PSMergedRegion {
    private final String type;

    PSMergedRegion(String type) {
        this.type = type;
    }

    public PSProtectBlock getTypeOptions() { return ProtectionStones.getBlockOptions(type); }
}
