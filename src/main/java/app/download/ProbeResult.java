/*
 * Pairs a resumable flag with a size, with no other behaviour.
 */
package app.download;

public final class ProbeResult {
    public final boolean resumable;
    public final long size;

    public ProbeResult(boolean resumable, long size) {
        this.resumable = resumable;
        this.size = size;
    }
}
