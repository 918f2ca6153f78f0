/*
 * Immutable result of MainActivity.fetchUpdateInfo; UpdateDownloadTask reads url, size and
 * checksum from it, and MessageTask reads version.
 */
package app.update;

public final class UpdateInfo {
    public final String url;
    public final String version;
    public final long size;
    public final String checksum;

    public UpdateInfo(final String url, final String version, final long size, final String checksum) {
        this.url = url;
        this.version = version;
        this.size = size;
        this.checksum = checksum;
    }
}
