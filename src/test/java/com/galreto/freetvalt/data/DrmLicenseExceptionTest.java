/*
 * Checks how DrmLicenseException classifies licence server answers by HTTP status and error code,
 * how it normalizes that code, and how fromThrowable maps other failures to categories.
 */
package com.galreto.freetvalt.data;

import static com.galreto.freetvalt.data.DrmLicenseException.Category.CONTENT_NOT_AUTHORIZED;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.FUNCTIONAL_REFUSAL;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.HTTP_401;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.HTTP_403;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.NETWORK_TEMPORARY;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.SESSION_EXPIRED;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.TIMEOUT;
import static com.galreto.freetvalt.data.DrmLicenseException.Category.UNKNOWN;
import static com.galreto.freetvalt.data.DrmLicenseException.fromApi;
import static com.galreto.freetvalt.data.DrmLicenseException.fromThrowable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class DrmLicenseExceptionTest {
    @Test
    public void apiAnswersAndThrowablesMapToCategories() {
        // The status wins over the code; codes count only for other statuses.
        assertEquals(HTTP_401, fromApi(401, "no_rights", null).category);
        // A 403 stays HTTP_403 even with a code that would otherwise mean an expired session.
        assertEquals(HTTP_403, fromApi(403, "token_expired", null).category);
        // Timeouts, rate limits and server errors are temporary whatever the code says.
        for (int status : new int[] {408, 429, 500, 503}) {
            assertEquals(NETWORK_TEMPORARY, fromApi(status, "no_rights", null).category);
        }
        // For any other status the code decides, case-insensitively, and it is stored lower-cased
        // with spaces turned into underscores.
        DrmLicenseException expired = fromApi(400, "Token Expired", null);
        assertEquals(SESSION_EXPIRED, expired.category);
        assertEquals("token_expired", expired.errorCode);
        assertEquals(CONTENT_NOT_AUTHORIZED, fromApi(200, "NOT_ENTITLED", null).category);
        // An empty code with an unlisted status is a functional refusal.
        assertEquals(FUNCTIONAL_REFUSAL, fromApi(499, "", null).category);
        DrmLicenseException other = fromApi(404, "a b/c", null);
        assertEquals(FUNCTIONAL_REFUSAL, other.category);
        // Spaces and slashes both become underscores.
        assertEquals("a_b_c", other.errorCode);
        // Codes are cut to 64 characters, and a null code becomes an empty string.
        assertEquals("x".repeat(64), fromApi(404, "x".repeat(80), null).errorCode);
        assertEquals("", fromApi(404, null, null).errorCode);

        // An exception already of this type is returned as is, not wrapped.
        assertSame(other, fromThrowable(other));
        assertEquals(TIMEOUT, fromThrowable(new SocketTimeoutException()).category);
        // SocketTimeoutException extends InterruptedIOException, so both map to TIMEOUT.
        assertEquals(TIMEOUT, fromThrowable(new InterruptedIOException()).category);
        IOException io = new IOException("reset");
        DrmLicenseException network = fromThrowable(io);
        assertEquals(NETWORK_TEMPORARY, network.category);
        // Other IO errors become temporary network failures and keep the original as their cause.
        assertSame(io, network.getCause());
        assertEquals(UNKNOWN, fromThrowable(new IllegalStateException()).category);
    }
}
