/*
 * Provides a process-wide singleton that runs boot-time activation recovery first and starts a
 * background UpdateCoordinator only when recovery reports neither a waiting activation nor a
 * rollback. Recovery uses the running Cleanroom version and finishes before any API contact, and
 * if it throws, no update thread starts. markHealthy later reports the activation id recorded by
 * start to the same ActivationManager, and status exposes the UpdateStatus shared with the worker.
 */
package cc.nptr.cleanroomupdater.runtime;

import cc.nptr.cleanroomupdater.transaction.ActivationManager;

import com.cleanroommc.common.CleanroomVersion;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UpdaterRuntime {
    public static final UpdaterRuntime INSTANCE = new UpdaterRuntime();
    private static final Logger LOGGER = LogManager.getLogger("Cleanroom Updater");

    private final AtomicBoolean started = new AtomicBoolean();
    private final UpdateStatus status = new UpdateStatus();
    private volatile UpdaterPaths paths;
    private volatile ActivationManager activation;
    private volatile String activationId;

    private UpdaterRuntime() {
    }

    public void start(File gameDirectory, Map<String, String> launchArguments) {
        // compareAndSet lets start run once per JVM. Later calls return at once, even if the first
        // call failed.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            paths = new UpdaterPaths(gameDirectory.toPath());
            paths.create();
            activation = new ActivationManager(paths);
            String runningVersion = CleanroomVersion.getVersion();
            ActivationManager.BootResult recovery = activation.beginBoot(runningVersion);
            activationId = recovery.activationId();
            // A pending activation exists that the launcher did not select, so READY is restored
            // and no new transaction is staged. The kind string matches the enum name the
            // coordinator recorded.
            if (recovery.action() == ActivationManager.BootAction.WAITING) {
                boolean installer = "INSTALLER".equals(recovery.kind());
                status.ready("Cleanroom " + recovery.version() + " is ready for the next launch",
                        installer);
                LOGGER.warn(
                        "Pending Cleanroom {} was not selected by the launcher (running {}). "
                        + "Keeping the pending activation and skipping another update transaction{}",
                        recovery.version(), runningVersion,
                        installer ? "; fully restart the launcher" : "");
                return;
            }
            // After a rollback, the API is not contacted during this boot.
            if (recovery.action() == ActivationManager.BootAction.ROLLED_BACK) {
                status.set(UpdateStatus.State.ROLLED_BACK,
                        "Cleanroom " + recovery.version() + " failed activation; previous launch metadata was restored");
                LOGGER.warn("Cleanroom {} did not complete its previous launch; old launch metadata was restored and the updater will not contact the API during this boot",
                        recovery.version());
                return;
            }
        } catch (Exception exception) {
            status.set(UpdateStatus.State.FAILED, "Activation recovery failed: " + exception.getMessage());
            LOGGER.error("Refusing to contact the update API because activation recovery failed", exception);
            return;
        }
        // The caller's map is copied, so later changes to it do not reach the worker. A null map
        // becomes empty.
        Map<String, String> arguments = launchArguments == null
                ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(launchArguments);
        Thread worker = new Thread(
                new UpdateCoordinator(paths, arguments, activation, status, LOGGER),
                "Cleanroom Updater");
        // As a daemon thread, the worker does not keep the JVM alive.
        worker.setDaemon(true);
        // run already catches Exception, so this handler records throwables that still escape,
        // such as Errors, as FAILED.
        worker.setUncaughtExceptionHandler((thread, throwable) -> {
            status.set(UpdateStatus.State.FAILED, "Updater thread failed: " + throwable.getMessage());
            LOGGER.error("Uncaught updater failure", throwable);
        });
        worker.start();
    }

    public void markHealthy() {
        // The volatile field is read once into a local. It is null when start was never called or
        // failed before creating the manager.
        ActivationManager manager = activation;
        if (manager == null) {
            return;
        }
        try {
            manager.markHealthy(activationId, CleanroomVersion.getVersion());
        } catch (Exception exception) {
            LOGGER.error("Could not record a healthy Cleanroom activation", exception);
        }
    }

    public UpdateStatus status() {
        return status;
    }

    /**
     * The value is null until start has run.
     */
    public UpdaterPaths paths() {
        return paths;
    }
}
