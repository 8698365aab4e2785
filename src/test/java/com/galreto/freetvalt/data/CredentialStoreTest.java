/*
 * Checks that CredentialStore keeps one AuthSession across store instances, forgets it on clear,
 * and reads malformed stored data as no session.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {
    @Test
    public void keepsOneSessionUntilClearedAndReadsAGarbledOneAsNull() {
        Context context = RuntimeEnvironment.getApplication();
        AuthSession.Profile kids = new AuthSession.Profile("p-enfants", "Enfants");
        new CredentialStore(context).save(new AuthSession("auth", "rights", "free", "a@b.fr",
                kids.id, kids.name, Arrays.asList(kids)));

        // A fresh instance shows the session was stored, not just held by the instance that saved
        // it.
        CredentialStore store = new CredentialStore(context);
        AuthSession read = store.read();
        assertEquals("rights", read.rightsToken);
        assertEquals("p-enfants", read.profileId);
        store.clear();
        assertNull(store.read());

        // Writes malformed JSON straight into the store's preference file and key; read must
        // return null rather than throw.
        context.getSharedPreferences("freetv_alt_credentials", Context.MODE_PRIVATE).edit()
                .putString("session", "{not json").commit();
        assertNull(store.read());
    }
}
