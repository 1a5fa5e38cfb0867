package backup;

public interface LoadListener {
    /**
     * Called by the loader, on its thread, once it has filled its displayed list.
     */
    void onLoadFinished();
}
