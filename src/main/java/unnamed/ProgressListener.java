package unnamed;

/**
 * Listener of a download's progress (DownloadTask.listener); nothing calls it.
 */
public interface ProgressListener<T> {
}
