/*
 * Stand-in for androidx.media3.datasource.BaseDataSource: keeps the transfer state that the
 * transfer events of a subclass move through, and counts the bytes it reports.
 */
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private DataSpec transfer;
    private long transferred;

    protected BaseDataSource(boolean isNetwork) { this.isNetwork = isNetwork; }

    public boolean isNetwork() { return isNetwork; }
    public long bytesTransferredSoFar() { return transferred; }

    protected final void transferInitializing(DataSpec dataSpec) { transferred = 0; }
    protected final void transferStarted(DataSpec dataSpec) { transfer = dataSpec; }
    protected final void bytesTransferred(int bytes) { if (transfer != null) transferred += bytes; }
    protected final void transferEnded() { transfer = null; }
}
