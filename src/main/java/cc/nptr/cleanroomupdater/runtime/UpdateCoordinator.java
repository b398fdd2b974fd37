/*
 * Runs one update check and, when it is due, stages a newer Cleanroom release for the next launch,
 * reporting each stage through the shared UpdateStatus. Control passes through a sequence of
 * gates: config loading, the enabled flag, the version comparison and the release cooldown. If all
 * pass, the instance layout is detected, then the download, validation and metadata build run
 * under the instance lock, and the built metadata is handed to ActivationManager. Any Exception
 * raised along the way is caught and ends in the FAILED state instead of leaving run.
 */
package cc.nptr.cleanroomupdater.runtime;

import cc.nptr.cleanroomupdater.Reference;
import cc.nptr.cleanroomupdater.api.ApiRelease;
import cc.nptr.cleanroomupdater.api.CleanroomApiClient;
import cc.nptr.cleanroomupdater.install.DetectedLayout;
import cc.nptr.cleanroomupdater.install.InstanceLock;
import cc.nptr.cleanroomupdater.install.LayoutDetector;
import cc.nptr.cleanroomupdater.install.LibraryInstaller;
import cc.nptr.cleanroomupdater.install.MetadataBuilder;
import cc.nptr.cleanroomupdater.install.VersionPolicy;
import cc.nptr.cleanroomupdater.net.ArtifactDownloader;
import cc.nptr.cleanroomupdater.net.SecureHttp;
import cc.nptr.cleanroomupdater.packageinfo.PackagePlan;
import cc.nptr.cleanroomupdater.packageinfo.PackageValidator;
import cc.nptr.cleanroomupdater.packageinfo.Platform;
import cc.nptr.cleanroomupdater.transaction.ActivationManager;

import com.cleanroommc.common.CleanroomVersion;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public final class UpdateCoordinator implements Runnable {
    private final UpdaterPaths paths;
    /**
     * Passed to LayoutDetector together with the game directory to decide between the MMC and
     * INSTALLER routes.
     */
    private final Map<String, String> launchArguments;
    private final ActivationManager activation;
    private final UpdateStatus status;
    private final Logger logger;

    public UpdateCoordinator(
            UpdaterPaths paths,
            Map<String, String> launchArguments,
            ActivationManager activation,
            UpdateStatus status,
            Logger logger) {
        this.paths = paths;
        this.launchArguments = launchArguments;
        this.activation = activation;
        this.status = status;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            UpdaterConfig config = UpdaterConfig.load(paths);
            // The one-shot force flag is cleared on disk before any network work, so a force
            // request is used up even if this attempt later fails. The in-memory config still
            // reports forced for the rest of this run.
            boolean forced = config.forceUpdateOnce();
            if (forced) {
                config.withoutForceUpdate().save(paths);
            }
            // A forced run goes ahead even when updates are disabled.
            if (!config.enabled() && !forced) {
                status.set(UpdateStatus.State.DISABLED, "Automatic Cleanroom updates are disabled");
                logger.info("Automatic updates are disabled; the API will not be requested");
                return;
            }
            status.set(UpdateStatus.State.CHECKING, "Checking for a Cleanroom update");
            // The same client, built from the configured timeouts and redirect limit, serves both
            // the API fetch and the artifact download below.
            SecureHttp http = new SecureHttp(
                    "CleanroomUpdater/" + Reference.VERSION,
                    config.connectTimeoutMillis(),
                    config.readTimeoutMillis(),
                    config.maxRedirects());
            ApiRelease release = new CleanroomApiClient(http).fetch();
            String current = CleanroomVersion.getVersion();
            // The version check applies even to forced runs, so forcing never stages a release
            // that VersionPolicy rejects.
            if (!VersionPolicy.shouldUpdate(current, release.version())) {
                status.set(UpdateStatus.State.UP_TO_DATE, "Cleanroom " + current + " will be kept");
                logger.info("Cleanroom {} is not older than offered version {}; no update will be staged",
                        current, release.version());
                return;
            }

            // Example: a release published at time T with cooldown_days 7 is eligible from T plus
            // 7 days. With cooldown_days 0, eligibleAt equals publishedAt. A forced run skips this
            // wait.
            Instant eligibleAt = release.publishedAt().plus(config.cooldownDays(), ChronoUnit.DAYS);
            if (!forced && Instant.now().isBefore(eligibleAt)) {
                status.set(UpdateStatus.State.UP_TO_DATE,
                        "Cleanroom " + release.version() + " is in its cooldown period");
                logger.info("Cleanroom {} was published at {} and remains in cooldown until {}",
                        release.version(), release.publishedAt(), eligibleAt);
                return;
            }

            DetectedLayout layout = new LayoutDetector().detect(paths.gameDir(), launchArguments);
            status.set(UpdateStatus.State.PREPARING,
                    "Preparing Cleanroom " + release.version() + " for the next launch");
            // The lock is held across staging and the hand-off to activation, and
            // try-with-resources releases it when the block exits, including on an exception.
            try (InstanceLock ignored = InstanceLock.acquire(paths.lock())) {
                // The random UUID gives each attempt its own staging directory, named as the
                // version, a dash and the UUID, so a retry of the same version does not reuse an
                // earlier attempt's files.
                String transactionId = release.version() + "-" + UUID.randomUUID();
                Path staging = paths.staging().resolve(transactionId);
                Path artifact = staging.resolve(layout.kind() == PackagePlan.Kind.MMC ? "cleanroom.zip"
                        : "cleanroom-installer.jar");
                ArtifactDownloader downloader = new ArtifactDownloader();
                PackagePlan plan;
                PackageValidator validator = new PackageValidator();
                // Each branch pairs the artifact URL with its own digest, then validates the
                // downloaded file against the offered version and the current platform to produce
                // the plan.
                if (layout.kind() == PackagePlan.Kind.MMC) {
                    downloader.download(http.source(release.mmc()), release.mmcDigest(), artifact);
                    plan = validator.mmc(artifact, release.version(), Platform.current());
                } else {
                    downloader.download(
                            http.source(release.installer()), release.installerDigest(), artifact);
                    plan = validator.installer(artifact, release.version(), Platform.current());
                }

                // Only the installer layout needs its libraries staged, taken from the plan into
                // the detected libraries location and the staging libraries folder.
                if (layout.kind() == PackagePlan.Kind.INSTALLER) {
                    new LibraryInstaller().installInstallerUniversal(plan, layout.libraries(),
                            staging.resolve("libraries"));
                }
                Map<String, Path> metadata = new MetadataBuilder().build(plan, layout,
                        staging.resolve("metadata"));
                // The kind is recorded by its enum name. UpdaterRuntime compares that string with
                // "INSTALLER" on a later boot.
                activation.replace(layout.kind().name(), release.version(), layout.root(), metadata);
            }
            // READY is set only after the lock is released. The launcher-restart flag is true only
            // for the INSTALLER layout.
            status.ready(
                    "Cleanroom " + release.version() + " is ready for the next launch",
                    layout.kind() == PackagePlan.Kind.INSTALLER);
            logger.info("Cleanroom {} is staged and will activate on the next launch", release.version());
        } catch (Exception exception) {
            status.set(UpdateStatus.State.FAILED, "Cleanroom update failed: " + exception.getMessage());
            logger.error("Cleanroom update was not installed; existing launch metadata remains active", exception);
        }
    }
}
