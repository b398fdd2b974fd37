/*
 * Checks that UrlPolicy.api accepts an https URL with port 443 written out, and rejects plain
 * http, any other port, and a URL carrying user info.
 */
package cc.nptr.cleanroomupdater.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UrlPolicyTest {
    @Test
    void acceptsOnlyPlainHttpsOnTheDefaultPort() {
        assertEquals("download.cleanroommc.com", UrlPolicy.api("https://download.cleanroommc.com:443/api").getHost());
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.api("http://download.cleanroommc.com/api"));
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.api("https://download.cleanroommc.com:8443/api"));
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.api("https://user:pw@download.cleanroommc.com/api"));
    }
}
