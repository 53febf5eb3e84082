package com.brivelor.cloud.example;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the cloud client, run under Robolectric against the stand-in cloud
 * server: a user signs up, saves two notes in the user's bucket and queries them.
 * Run it with: mvn -B test -Dtest=CloudClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientExample {

    @Test
    public void run() throws Exception {
        // The server is created first because Kii.initialize needs its base URL, and the app id
        // and key must match the ones the server was built with.
        CloudServer server = new CloudServer("example-app", "example-key");
        Kii.initialize("example-app", "example-key", server.baseUrl());

        KiiUser user = KiiUser.builderWithName("alice").build();
        user.register("pass1234");
        System.out.println("signed up: " + user.getUsername());

        KiiBucket notes = user.bucket("notes");
        note(notes, "Buy milk", 1);
        note(notes, "Call Bob", 2);

        // Of the two notes saved above, only "Call Bob" has a priority above 1, so one result is
        // expected.
        KiiQueryResult<KiiObject> result = notes.query(new KiiQuery(KiiClause.greaterThan("priority", 1)));
        System.out.println("notes with priority above 1: " + result.getResult().size());
        for (KiiObject found : result.getResult()) {
            System.out.println("found: " + found.getString("title") + ", priority " + found.getInt("priority"));
        }
        // This runs only after the last request, since every call above goes to this server.
        server.stop();
    }

    private static void note(KiiBucket notes, String title, int priority) throws Exception {
        // Each call saves one new object with the two fields the query reads back.
        KiiObject note = notes.object();
        note.set("title", title);
        note.set("priority", priority);
        note.save();
        System.out.println("saved: " + title);
    }
}
