/*
 * Immutable description of one release as reported by the download API: a version, the installer
 * and mmc artifact URIs each paired with a SHA-256 digest, and a publish instant. The constructor
 * is private, so parse is the only way to build one. Parse runs every field through its validator
 * first, which means no instance exists with an unchecked value.
 */
package cc.nptr.cleanroomupdater.api;

import cc.nptr.cleanroomupdater.install.VersionPolicy;
import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.security.Digest;
import cc.nptr.cleanroomupdater.security.UrlPolicy;

import com.google.gson.JsonObject;

import java.net.URI;
import java.time.Instant;
import java.time.format.DateTimeParseException;

public final class ApiRelease {
    private final String version;
    private final URI installer;
    private final Digest installerDigest;
    private final URI mmc;
    private final Digest mmcDigest;
    private final Instant publishedAt;

    private ApiRelease(
            String version,
            URI installer,
            Digest installerDigest,
            URI mmc,
            Digest mmcDigest,
            Instant publishedAt) {
        this.version = version;
        this.installer = installer;
        this.installerDigest = installerDigest;
        this.mmc = mmc;
        this.mmcDigest = mmcDigest;
        this.publishedAt = publishedAt;
    }

    /**
     * The zip_digest key pairs with the maven_mmc URI. Any exception from the JSON or policy
     * helpers propagates unchanged. Only a DateTimeParseException from Instant.parse, which
     * expects an ISO-8601 instant, is wrapped.
     */
    public static ApiRelease parse(JsonObject json) {
        try {
            return new ApiRelease(
                    VersionPolicy.requireSafe(Jsons.requiredString(json, "version")),
                    UrlPolicy.releaseArtifact(Jsons.requiredString(json, "maven_installer")),
                    Digest.parseSha256(Jsons.requiredString(json, "installer_digest")),
                    UrlPolicy.releaseArtifact(Jsons.requiredString(json, "maven_mmc")),
                    Digest.parseSha256(Jsons.requiredString(json, "zip_digest")),
                    Instant.parse(Jsons.requiredString(json, "published_at")));
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("Invalid published_at timestamp", exception);
        }
    }

    public String version() { return version; }
    public URI installer() { return installer; }
    public Digest installerDigest() { return installerDigest; }
    public URI mmc() { return mmc; }
    public Digest mmcDigest() { return mmcDigest; }
    public Instant publishedAt() { return publishedAt; }
}
