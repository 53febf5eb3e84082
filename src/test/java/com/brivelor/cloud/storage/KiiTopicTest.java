/*
 * Covers topics, push installations and subscriptions, push payload parsing, and server code
 * calls. Topic tests save a user-scoped topic, send messages, and read back what the test server
 * recorded under the topic's path. Subscription tests install a registration id first, then
 * subscribe and unsubscribe a topic and a bucket, checking the state at each step. The parse test
 * feeds Android Bundles and expects each kind of key set to produce its own message class. The
 * server code test registers a handler on the test server and calls it both blocking and
 * asynchronously.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.brivelor.cloud.storage.callback.KiiPushCallBack;
import com.brivelor.cloud.storage.callback.KiiTopicCallBack;
import com.brivelor.cloud.storage.exception.app.NotFoundException;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class KiiTopicTest extends CloudTest {

    @Test
    public void topicSaveSendAndDelete() throws Exception {
        KiiUser user = newUser();
        KiiTopic topic = user.topic("news");
        topic.save();
        topic.sendMessage(KiiPushMessage.buildWith(new JSONObject().put("msg", "hello")).build());
        // Builds the topic's server path from the user id so the messages the server recorded for
        // "news" can be read back.
        String path = "users/" + KiiUserTest.userId(user) + "/topics/news";
        // The recorded message keeps the sent payload under "data".
        assertEquals("hello", server.topicMessages(path).get(0).getJSONObject("data").getString("msg"));

        topic.delete();
        try {
            // A second delete of a topic already deleted is expected to throw NotFoundException.
            topic.delete();
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void topicACLTakesTopicActions() throws Exception {
        KiiUser friend = newUser();
        KiiUser user = newUser();
        KiiTopic topic = user.topic("chat");
        topic.save();
        KiiACL acl = topic.acl();
        // A topic ACL takes TopicAction values, and the listed entry is expected to return the
        // same constant; it is the only entry expected.
        acl.putACLEntry(new KiiACLEntry(friend, KiiACL.TopicAction.SEND_MESSAGE_TO_TOPIC, true));
        acl.save();
        KiiACLEntry entry = topic.acl().listACLEntries().iterator().next();
        assertEquals(KiiACL.TopicAction.SEND_MESSAGE_TO_TOPIC, entry.getAction());
    }

    @Test
    public void installSubscribeCheckAndUnsubscribe() throws Exception {
        KiiUser user = newUser();
        // The registration id is installed before any subscription is made.
        user.pushInstallation().install("reg-1");
        KiiTopic topic = user.topic("alerts");
        topic.save();
        KiiBucket bucket = user.bucket("watched");
        KiiPushSubscription subscription = user.pushSubscription();

        // isSubscribed accepts both topics and buckets, each starting unsubscribed.
        assertFalse(subscription.isSubscribed(topic));
        subscription.subscribe(topic);
        subscription.subscribeBucket(bucket);
        assertTrue(subscription.isSubscribed(topic));
        assertTrue(subscription.isSubscribed(bucket));
        subscription.unsubscribe(topic);
        subscription.unsubscribeBucket(bucket);
        assertFalse(subscription.isSubscribed(topic));
        assertFalse(subscription.isSubscribed(bucket));

        user.pushInstallation().uninstall("reg-1");
        try {
            // Uninstalling an id already removed is expected to throw NotFoundException.
            user.pushInstallation().uninstall("reg-1");
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void asyncTopicSaveAndSubscriptionCheck() throws Exception {
        final KiiUser user = newUser();
        final AtomicReference<Boolean> subscribed = new AtomicReference<Boolean>();
        // Save, subscribe and check are chained, each starting in the previous callback; the
        // Boolean stays null until the last callback, which is what waitFor polls for.
        user.topic("async").save(new KiiTopicCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiTopic topic, Exception e) {
                user.pushSubscription().subscribe(topic, new KiiPushCallBack() {
                    @Override
                    public void onSubscribeCompleted(int token, KiiSubscribable target, Exception e) {
                        user.pushSubscription().isSubscribed(target, new KiiPushCallBack() {
                            @Override
                            public void onCheckSubscriptionCompleted(int token,
                                    KiiSubscribable target, boolean isSubscribed, Exception e) {
                                subscribed.set(isSubscribed);
                            }
                        });
                    }
                });
            }
        });
        waitFor(() -> subscribed.get() != null);
        assertTrue(subscribed.get());
    }

    @Test
    public void parseEachKindOfPushMessage() throws Exception {
        // The origin "EVENT" together with bucket and object ids parses to a PushToAppMessage
        // whose object URI combines the scope user u1, bucket notes and object o1.
        Bundle app = new Bundle();
        app.putString("origin", "EVENT");
        app.putString("sender", "u1");
        app.putString("bucketType", "rw");
        app.putString("bucketID", "notes");
        app.putString("objectID", "o1");
        app.putString("objectScopeType", "APP_AND_USER");
        app.putString("objectScopeUserID", "u1");
        PushToAppMessage toApp = (PushToAppMessage) PushMessageBundleHelper.parse(app);
        assertEquals("kiicloud://users/u1/buckets/notes/objects/o1", toApp.getKiiObject().toUri().toString());
        assertEquals("notes", toApp.getKiiBucket().getBucketId());

        // A "topic" key with a group scope parses to a PushToUserMessage of type PUSH_TO_USER.
        Bundle user = new Bundle();
        user.putString("topic", "news");
        user.putString("sender", "u2");
        user.putString("objectScopeType", "APP_AND_GROUP");
        user.putString("objectScopeGroupID", "g1");
        PushToUserMessage toUser = (PushToUserMessage) PushMessageBundleHelper.parse(user);
        assertEquals("news", toUser.getKiiTopic().getName());
        assertEquals(PushMessageBundleHelper.MessageType.PUSH_TO_USER, toUser.pushMessageType());

        // With only a sender and a custom key, the bundle parses to a DirectPushMessage, and the
        // custom key can be read from getMessage().
        Bundle direct = new Bundle();
        direct.putString("sender", "u3");
        direct.putString("note", "hi");
        DirectPushMessage message = (DirectPushMessage) PushMessageBundleHelper.parse(direct);
        assertEquals("hi", message.getMessage().getString("note"));
        assertEquals(PushMessageBundleHelper.MessageType.DIRECT_PUSH, message.pushMessageType());
    }

    @Test
    public void serverCodeEntryComputesFromItsArgument() throws Exception {
        // JSON errors inside the handler are rethrown as IllegalArgumentException so the lambda
        // throws no checked exception.
        server.registerServerCode("add", args -> {
            try {
                return new JSONObject().put("sum", args.getInt("a") + args.getInt("b"));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
        KiiServerCodeExecResult result = Kii.serverCodeEntry("add").execute(
                KiiServerCodeEntryArgument.newArgument(new JSONObject().put("a", 2).put("b", 3)));
        // Arguments 2 and 3 give a sum of 5, which is nested under "returnedValue" in the returned
        // object.
        assertEquals(5, result.getReturnedValue().getJSONObject("returnedValue").getInt("sum"));

        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // No handler is registered for "missing", so the asynchronous call is expected to deliver
        // a NotFoundException to its callback.
        Kii.serverCodeEntry("missing").execute(null, new KiiServerCodeEntryCallback() {
            @Override
            public void onExceuted(KiiServerCodeEntry entry, KiiServerCodeEntryArgument argument,
                    KiiServerCodeExecResult execResult, Exception exception) {
                failure.set(exception);
            }
        });
        waitFor(() -> failure.get() != null);
        assertTrue(failure.get() instanceof NotFoundException);
    }
}
