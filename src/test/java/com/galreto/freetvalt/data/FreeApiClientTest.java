/*
 * Checks FreeApiClient's pairing flow and its licence request against one shared CredentialStore,
 * so sessions the client saves can be read back. Pairing runs create, then check until TestSupport
 * confirms the code, then complete. Licence acquisition needs a saved session and refreshes the
 * rights token once when the server refuses it.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galreto.freetvalt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FreeApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CredentialStore store = new CredentialStore(context);
    private final FreeApiClient client = new FreeApiClient(store);

    @Test
    public void pairingIsPendingUntilConfirmedAndItsGrantServesOnce() throws Exception {
        FreeApiClient.PairingInfo info = client.createPairing();
        assertTrue(info.url.startsWith("https://pairing.oqee.net/"));
        // Before confirmation, checking the code is not a success.
        assertFalse(client.checkPairing(info.code).isSuccess());
        TestSupport.confirmPairing(info.code);
        FreeApiClient.PairingResult confirmed = client.checkPairing(info.code);
        assertTrue(confirmed.isSuccess());
        client.completePairing(confirmed);
        // A grant serves once: completing again is refused with HTTP 400 invalid_grant, which the
        // message reports.
        IOException refused = assertThrows(IOException.class, () -> client.completePairing(confirmed));
        assertEquals("refus de Free (HTTP 400, invalid_grant)", refused.getMessage());
    }

    @Test
    public void licenceNeedsASessionAndIsRefusedAfterOneRightsRefresh() throws Exception {
        // With no session in the store, acquisition fails as SESSION_EXPIRED.
        DrmLicenseException expired = assertThrows(DrmLicenseException.class,
                () -> client.acquireLicense(new byte[] {1}));
        assertEquals(DrmLicenseException.Category.SESSION_EXPIRED, expired.category);

        // A rights token the licence server did not issue: 401, refreshRights, retry, refusal.
        store.save(TestSupport.pair(context).withRightsToken("a.stale.token"));
        DrmLicenseException refused = assertThrows(DrmLicenseException.class,
                () -> client.acquireLicense(new byte[] {1}));
        assertEquals("Free a refusé l’autorisation de lecture de cette chaîne.", refused.userMessage());
        // The retry after the refresh is also refused, with 403, so two attempts are counted.
        assertEquals(403, refused.httpStatus);
        assertEquals(2, refused.attempts);
        assertTrue(refused.authenticationRefreshAttempted);
        // The refresh wrote a new rights token into the shared store.
        assertNotEquals("a.stale.token", store.read().rightsToken);
    }
}
