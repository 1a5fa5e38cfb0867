package backup;

public interface EnvironmentListener {
    /**
     * Callback for when the environment becomes ready.
     */
    void onEnvironmentReady();
}
