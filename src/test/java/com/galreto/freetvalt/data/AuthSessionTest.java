/*
 * Checks AuthSession's JSON form without Android: a full session survives a round trip through
 * toJson, text and fromJson, and a partial object holding only a token and a mixed profiles array
 * still loads, with missing fields given defaults and invalid profile entries dropped.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class AuthSessionTest {
    @Test
    public void sessionSurvivesItsJsonAndPartialJsonStillLoads() throws Exception {
        AuthSession session = new AuthSession("auth", "rights", "fournisseur", "abonne@example.com",
                "p-enfants", "Enfants", List.of(new AuthSession.Profile("p-parents", "Parents"),
                        new AuthSession.Profile("p-enfants", "Enfants")));
        // Goes through the JSON text, not the same JSONObject, so serialisation and parsing are
        // both tested.
        AuthSession copy = AuthSession.fromJson(new JSONObject(session.toJson().toString()));
        assertEquals(List.of("auth", "rights", "fournisseur", "abonne@example.com", "p-enfants", "Enfants"),
                fields(copy));
        assertEquals(List.of("p-parents:Parents", "p-enfants:Enfants"), profiles(copy));
        assertTrue(copy.isUsable());

        AuthSession partial = AuthSession.fromJson(
                new JSONObject("{\"auth_token\":\"a\",\"profiles\":[{\"id\":\"x\"},3,\"y\"]}"));
        // Missing fields become empty strings, except provider, which takes its own default value.
        assertEquals(List.of("a", "", "free", "", "", ""), fields(partial));
        // Entries that are not objects (3 and "y") are skipped; an object without a name gets the
        // default profile name.
        assertEquals(List.of("x:Profil Free"), profiles(partial));
        // A session holding only an auth token does not pass isUsable.
        assertFalse(partial.isUsable());
    }

    private static List<String> fields(AuthSession session) {
        return List.of(session.authToken, session.rightsToken, session.provider, session.email,
                session.profileId, session.profileName);
    }

    private static List<String> profiles(AuthSession session) {
        return session.profiles.stream().map(profile -> profile.id + ":" + profile.name)
                .collect(Collectors.toList());
    }
}
