/*
 * Swaps launch metadata files inside an instance as a crash-recoverable transaction, and undoes
 * the swap when the new version never proves healthy. replace backs up each target, writes a
 * PREPARED journal, copies the staged files, then writes the same record as PENDING. On a later
 * start, beginBoot turns PENDING into ATTEMPTED when the running version matches, rolls back a
 * record still in ATTEMPTED, and finalizes a HEALTHY one; markHealthy moves ATTEMPTED to HEALTHY
 * in between. All state lives in the pending, journal, backups and transactions locations of
 * UpdaterPaths. recoverInterrupted settles a leftover journal before beginBoot or
 * commandLineRollback read the pending record.
 */
package cc.nptr.cleanroomupdater.transaction;

import cc.nptr.cleanroomupdater.io.AtomicFiles;
import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;
import cc.nptr.cleanroomupdater.security.Hashing;
import cc.nptr.cleanroomupdater.security.SafePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ActivationManager {
  /**
   * Lowercase hex digest; an empty string in a Change instead means the file is absent.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  private final UpdaterPaths paths;

  public ActivationManager(UpdaterPaths paths) {
    this.paths = paths;
  }

  public BootResult beginBoot(String runningVersion) throws IOException {
    recoverInterrupted();
    if (!Files.exists(paths.pending())) return BootResult.none();
    ActivationRecord record = read(paths.pending());
    validateRecord(record);
    if ("PENDING".equals(record.state)) {
      // Installed metadata for another version means the game started without it, so the record
      // stays PENDING and the caller is told to wait.
      if (!record.version.equals(runningVersion)) {
        return BootResult.waiting(record.version, record.kind);
      }
      // ATTEMPTED is written before the caller runs, so if this start fails before markHealthy,
      // the next beginBoot sees ATTEMPTED and rolls back.
      record.state = "ATTEMPTED";
      write(paths.pending(), record);
      return BootResult.attempting(record.id, record.version, record.kind);
    }
    if ("ATTEMPTED".equals(record.state)) {
      // With requireNewHash true, every target must still hold the installed bytes; otherwise
      // rollback throws and the pending record stays in place.
      rollback(record, true);
      Files.deleteIfExists(paths.pending());
      return BootResult.rolledBack(record.version, record.kind);
    }
    if ("HEALTHY".equals(record.state)) {
      finalizeHealthy(record);
      return BootResult.none();
    }
    throw new IOException("Unknown activation state");
  }

  public void markHealthy(String activationId, String runningVersion) throws IOException {
    // A call whose id, state or version does not match the pending record is ignored rather than
    // treated as an error. Confirmation therefore needs the id from beginBoot's ATTEMPTING result
    // and the same running version.
    if (activationId == null || !Files.exists(paths.pending())) return;
    ActivationRecord record = read(paths.pending());
    if (!activationId.equals(record.id)
        || !"ATTEMPTED".equals(record.state)
        || !record.version.equals(runningVersion)) {
      return;
    }
    record.state = "HEALTHY";
    write(paths.pending(), record);
    finalizeHealthy(record);
  }

  /**
   * stagedMetadata maps a target path, relative to scopeRoot, to its staged file, or to null to
   * delete that target; each key must fit the rules for kind.
   */
  public void replace(
      String kind, String version, Path scopeRoot, Map<String, Path> stagedMetadata)
      throws IOException {
    // Only one activation can be outstanding; a second replace fails until the first is finalized
    // or rolled back.
    if (Files.exists(paths.pending())) {
      throw new IOException("A Cleanroom activation is already pending");
    }
    Path normalizedScope = allowedScope(scopeRoot);
    ActivationRecord record = new ActivationRecord();
    record.id = UUID.randomUUID().toString();
    record.state = "PREPARED";
    record.kind = kind;
    record.version = version;
    record.scopeRoot = normalizedScope.toString();
    boolean metadataChanged = false;
    for (Map.Entry<String, Path> item : stagedMetadata.entrySet()) {
      String relative = validateTarget(kind, item.getKey());
      Path target = SafePaths.resolve(normalizedScope, relative);
      String oldHash = fileHash(target);
      Path staged = item.getValue();
      if (staged != null && !Files.isRegularFile(staged)) {
        throw new IOException("Staged file does not exist: " + staged);
      }
      String newHash = staged == null ? "" : Hashing.file(staged, "SHA-256");
      // Unchanged entries are skipped; a null staged file for a target that is already missing
      // gives "" on both sides and is skipped too.
      if (oldHash.equals(newHash)) continue;
      Files.createDirectories(target.getParent());
      AtomicFiles.requireAtomicReplace(target);
      ActivationRecord.Change change = new ActivationRecord.Change();
      change.target = relative;
      // Backups live under backups/<id>/<target>, so each activation keeps its own copies.
      change.backup = record.id + "/" + relative;
      Path backup = SafePaths.resolve(paths.backups(), change.backup);
      // A target that did not exist has no backup; rollback deletes it instead of restoring it.
      if (!oldHash.isEmpty()) {
        AtomicFiles.copy(target, backup);
      }
      change.oldSha256 = oldHash;
      change.newSha256 = newHash;
      metadataChanged |= !change.oldSha256.equals(change.newSha256);
      record.changes.add(change);
    }
    // Entries with equal hashes were skipped above, so this is false only when no entry differs,
    // including when the map is empty.
    if (!metadataChanged) {
      throw new IOException("Launch metadata already targets Cleanroom " + version);
    }
    // The journal is written before any target changes, so a crash during the copies leaves it
    // behind for recoverInterrupted to undo.
    write(paths.journal(), record);
    boolean committed = false;
    try {
      for (ActivationRecord.Change change : record.changes) {
        Path target = SafePaths.resolve(normalizedScope, change.target);
        if (change.newSha256.isEmpty()) {
          Files.deleteIfExists(target);
          continue;
        }
        AtomicFiles.copy(stagedMetadata.get(change.target), target);
      }
      record.state = "PENDING";
      // The pending record holds the same id as the journal; recoverInterrupted uses that match to
      // tell a finished install from an interrupted one.
      write(paths.pending(), record);
      committed = true;
    } catch (IOException exception) {
      try {
        // Copying may have stopped part way, so each target may be in its old or new state, and
        // requireNewHash false accepts both. The journal is kept, so recoverInterrupted can repeat
        // the rollback later.
        rollback(record, false);
      } catch (IOException restoreFailure) {
        exception.addSuppressed(restoreFailure);
      }
      throw exception;
    }
    if (committed) {
      try {
        Files.deleteIfExists(paths.journal());
      } catch (IOException ignored) {
        // PENDING is now durable and autonomous recovery treats journal cleanup as non-fatal.
      }
    }
  }

  /**
   * Undoes the pending activation on request, and refuses if any target differs from its installed
   * hash.
   */
  public void commandLineRollback() throws IOException {
    recoverInterrupted();
    if (!Files.exists(paths.pending())) throw new IOException("No pending activation exists");
    ActivationRecord record = read(paths.pending());
    rollback(record, true);
    Files.deleteIfExists(paths.pending());
  }

  public void recoverInterrupted() throws IOException {
    if (!Files.exists(paths.journal())) return;
    ActivationRecord record = read(paths.journal());
    validateRecord(record);
    if (Files.exists(paths.pending())) {
      ActivationRecord pending = read(paths.pending());
      validateRecord(pending);
      // A matching id with every target at its new hash means the crash came after the pending
      // record was written, so only the journal is dropped.
      if (record.id.equals(pending.id)
          && isInstalled(record, true)
          && ("PENDING".equals(pending.state)
              || "ATTEMPTED".equals(pending.state)
              || "HEALTHY".equals(pending.state))) {
        try {
          Files.deleteIfExists(paths.journal());
        } catch (IOException ignored) {
        }
        return;
      }
    }
    // Otherwise the install was cut short, and targets may be old or new. A pending record with
    // the same id is deleted so it is not attempted.
    rollback(record, false);
    if (Files.exists(paths.pending())) {
      ActivationRecord pending = read(paths.pending());
      if (record.id.equals(pending.id)) Files.deleteIfExists(paths.pending());
    }
    Files.deleteIfExists(paths.journal());
  }

  public String pendingVersion() throws IOException {
    if (!Files.exists(paths.pending())) return null;
    ActivationRecord record = read(paths.pending());
    validateRecord(record);
    return record.version;
  }

  public String pendingKind() throws IOException {
    if (!Files.exists(paths.pending())) return null;
    ActivationRecord record = read(paths.pending());
    validateRecord(record);
    return record.kind;
  }

  /**
   * Works in three passes over all changes: conflict check, then backup verification, then
   * restore, so no target is written before every check has passed. For example, a target edited
   * by hand matches neither hash and aborts the whole rollback.
   */
  private void rollback(ActivationRecord record, boolean requireNewHash) throws IOException {
    validateRecord(record);
    Path scope = allowedScope(Paths.get(record.scopeRoot));
    List<String> conflicts = new ArrayList<>();
    for (ActivationRecord.Change change : record.changes) {
      Path target = SafePaths.resolve(scope, validateTarget(record.kind, change.target));
      String current = fileHash(target);
      if (requireNewHash && !current.equals(change.newSha256)) conflicts.add(change.target);
      if (!requireNewHash
          && !current.equals(change.newSha256)
          && !current.equals(change.oldSha256)) {
        conflicts.add(change.target);
      }
    }
    if (!conflicts.isEmpty()) {
      throw new IOException("Launch metadata was manually modified; refusing rollback: " + conflicts);
    }
    for (ActivationRecord.Change change : record.changes) {
      if (change.oldSha256.isEmpty()) continue;
      Path backup = SafePaths.resolve(paths.backups(), change.backup);
      if (!Files.isRegularFile(backup) || !Hashing.file(backup, "SHA-256").equals(change.oldSha256)) {
        throw new IOException("Backup verification failed");
      }
    }
    for (ActivationRecord.Change change : record.changes) {
      Path target = SafePaths.resolve(scope, change.target);
      if (change.oldSha256.isEmpty()) {
        Files.deleteIfExists(target);
      } else {
        AtomicFiles.copy(SafePaths.resolve(paths.backups(), change.backup), target);
      }
    }
  }

  /**
   * True when every target's current hash equals its new hash, or its old hash when expectedNew is
   * false; a missing file counts as "".
   */
  private boolean isInstalled(ActivationRecord record, boolean expectedNew) throws IOException {
    validateRecord(record);
    Path scope = allowedScope(Paths.get(record.scopeRoot));
    for (ActivationRecord.Change change : record.changes) {
      Path target = SafePaths.resolve(scope, validateTarget(record.kind, change.target));
      String expected = expectedNew ? change.newSha256 : change.oldSha256;
      if (!fileHash(target).equals(expected)) return false;
    }
    return true;
  }

  private void finalizeHealthy(ActivationRecord record) throws IOException {
    // The record is archived and a leftover journal removed before pending is. A crash or a failed
    // delete in between leaves a HEALTHY pending record, which beginBoot finalizes again; a journal
    // left without it would be rolled back.
    write(paths.transactions().resolve("healthy-" + record.id + ".json"), record);
    Files.deleteIfExists(paths.journal());
    Files.deleteIfExists(paths.pending());
  }

  /**
   * Every target must fit its kind and every backup must resolve inside backups. Each hash must be
   * empty or 64 lowercase hex characters, and at least one hash in each pair must be non-empty.
   */
  private void validateRecord(ActivationRecord record) throws IOException {
    if (record == null
        || record.schema != 1
        || record.id == null
        || record.state == null
        || record.kind == null
        || record.version == null
        || record.scopeRoot == null
        || record.changes == null
        || record.changes.isEmpty()) {
      throw new IOException("Invalid activation record");
    }
    if (!"PREPARED".equals(record.state)
        && !"PENDING".equals(record.state)
        && !"ATTEMPTED".equals(record.state)
        && !"HEALTHY".equals(record.state)) {
      throw new IOException("Invalid activation state");
    }
    for (ActivationRecord.Change change : record.changes) {
      validateTarget(record.kind, change.target);
      // Called only for its check; a backup that escapes the backups directory surfaces as
      // IllegalArgumentException, not IOException.
      SafePaths.resolve(paths.backups(), change.backup);
      if (change.oldSha256 == null
          || change.newSha256 == null
          || (!change.oldSha256.isEmpty() && !SHA256.matcher(change.oldSha256).matches())
          || (!change.newSha256.isEmpty() && !SHA256.matcher(change.newSha256).matches())
          || change.oldSha256.isEmpty() && change.newSha256.isEmpty()) {
        throw new IOException("Invalid activation hashes");
      }
    }
  }

  /**
   * Accepts the game directory, its parent, or, when the game directory is <root>/versions/<name>,
   * the root itself if <root>/versions/<name> and <root>/libraries are directories. Example: game
   * /i/versions/v1 allows /i/versions/v1 and /i/versions, and allows /i when those directories
   * exist.
   */
  private Path allowedScope(Path value) throws IOException {
    Path scope = value.toAbsolutePath().normalize();
    Path game = paths.gameDir();
    Path parent = game.getParent();
    boolean standardScope = scope.equals(game) || (parent != null && scope.equals(parent));
    boolean isolatedVersionScope =
        parent != null
            && parent.getFileName() != null
            && "versions".equalsIgnoreCase(parent.getFileName().toString())
            && parent.getParent() != null
            && scope.equals(parent.getParent())
            && game.getFileName() != null
            && Files.isDirectory(scope.resolve("versions").resolve(game.getFileName()))
            && Files.isDirectory(scope.resolve("libraries"));
    if (!standardScope && !isolatedVersionScope) {
      throw new IOException("Activation scope is outside the instance");
    }
    return scope;
  }

  private static String validateTarget(String kind, String relative) throws IOException {
    if (relative == null) throw new IOException("Missing transaction target");
    try {
      SafePaths.zipEntry(relative);
    } catch (IllegalArgumentException exception) {
      throw new IOException(exception.getMessage(), exception);
    }
    if ("MMC".equals(kind)) {
      if (!relative.equals("mmc-pack.json")
          && !(relative.startsWith("patches/") && relative.endsWith(".json"))
          && !relative.startsWith("libraries/")) {
        throw new IOException("Invalid MMC transaction target");
      }
    } else if ("INSTALLER".equals(kind)) {
      if (!relative.matches("versions/[A-Za-z0-9._+\\-]+/[A-Za-z0-9._+\\-]+\\.json")) {
        throw new IOException("Invalid installer transaction target");
      }
    } else {
      throw new IOException("Invalid transaction kind");
    }
    return relative;
  }

  private static String fileHash(Path path) throws IOException {
    // A missing file hashes as "", the same value a Change uses for an absent file.
    if (Files.notExists(path)) return "";
    // Directories and other non-regular entries abort the operation instead of being treated as
    // absent.
    if (!Files.isRegularFile(path)) {
      throw new IOException("Transaction target is not a regular file: " + path);
    }
    return Hashing.file(path, "SHA-256");
  }

  private static ActivationRecord read(Path path) throws IOException {
    try {
      return Jsons.GSON.fromJson(Jsons.readObject(path), ActivationRecord.class);
    } catch (RuntimeException exception) {
      throw new IOException("Invalid transaction JSON: " + path, exception);
    }
  }

  private static void write(Path path, ActivationRecord record) throws IOException {
    AtomicFiles.writeUtf8(path, Jsons.GSON.toJson(record));
  }

  /**
   * Tells the caller of beginBoot what happened to the pending activation.
   */
  public enum BootAction {
    NONE,
    WAITING,
    ATTEMPTING,
    ROLLED_BACK
  }

  /**
   * Fields that a case does not set are null; activationId is set only for ATTEMPTING and is the
   * value markHealthy expects.
   */
  public static final class BootResult {
    private final BootAction action;
    private final String activationId;
    private final String version;
    private final String kind;

    private BootResult(BootAction action, String activationId, String version, String kind) {
      this.action = action;
      this.activationId = activationId;
      this.version = version;
      this.kind = kind;
    }

    private static BootResult none() {
      return new BootResult(BootAction.NONE, null, null, null);
    }

    private static BootResult waiting(String version, String kind) {
      return new BootResult(BootAction.WAITING, null, version, kind);
    }

    private static BootResult attempting(String id, String version, String kind) {
      return new BootResult(BootAction.ATTEMPTING, id, version, kind);
    }

    private static BootResult rolledBack(String version, String kind) {
      return new BootResult(BootAction.ROLLED_BACK, null, version, kind);
    }

    public BootAction action() {
      return action;
    }

    public String activationId() {
      return activationId;
    }

    public String version() {
      return version;
    }

    public String kind() {
      return kind;
    }
  }
}
