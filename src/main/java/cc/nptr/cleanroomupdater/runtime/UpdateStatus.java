/*
 * Holds the updater's current state as an immutable snapshot that one thread replaces and others
 * read. Each write swaps in a whole new Snapshot through a volatile field, so a caller of
 * snapshot() gets a state, message and restart flag that belong together.
 */
package cc.nptr.cleanroomupdater.runtime;

public final class UpdateStatus {
    public enum State {
        IDLE,
        DISABLED,
        CHECKING,
        UP_TO_DATE,
        PREPARING,
        READY,
        FAILED,
        ROLLED_BACK
    }

    public static final class Snapshot {
        private final State state;
        private final String message;
        private final boolean launcherRestartRequired;

        private Snapshot(State state, String message, boolean launcherRestartRequired) {
            // Both state and message are required, so readers never see a null in either.
            if (state == null || message == null) {
                throw new IllegalArgumentException("Update status is incomplete");
            }
            this.state = state;
            this.message = message;
            this.launcherRestartRequired = launcherRestartRequired;
        }

        public State state() {
            return state;
        }

        public String message() {
            return message;
        }

        public boolean launcherRestartRequired() {
            return launcherRestartRequired;
        }
    }

    /**
     * Starts as IDLE, which remains until UpdaterRuntime or the coordinator records a stage.
     */
    private volatile Snapshot snapshot =
            new Snapshot(State.IDLE, "Updater has not started", false);

    /**
     * set always clears the restart flag. Only ready can set it.
     */
    public void set(State state, String message) {
        snapshot = new Snapshot(state, message, false);
    }

    public void ready(String message, boolean launcherRestartRequired) {
        snapshot = new Snapshot(State.READY, message, launcherRestartRequired);
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Each of these getters reads the field on its own, so two calls may see different snapshots.
     * Use snapshot() when the values must agree.
     */
    public State state() {
        return snapshot.state();
    }

    public String message() {
        return snapshot.message();
    }

    public boolean launcherRestartRequired() {
        return snapshot.launcherRestartRequired();
    }
}
