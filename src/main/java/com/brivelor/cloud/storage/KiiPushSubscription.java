/*
 * Manages one user's push subscriptions to topics and buckets. Each operation is a single HTTP
 * call to the same URL, the target's own path followed by push/subscriptions/users/<userId>; only
 * the verb differs: PUT subscribes, DELETE unsubscribes and GET checks. isSubscribed turns a
 * NotFoundException into false and lets every other failure propagate. Only KiiTopic and KiiBucket
 * targets are accepted; any other KiiSubscribable, or null, throws IllegalArgumentException before
 * a request is sent. The async forms queue tasks on the shared executor and return their ids.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.executor.KiiPushSubscriptionTask;
import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Subscribes a user to topics and buckets, whose messages and changes are then pushed to the
 * user's devices.
 */
public class KiiPushSubscription {

    /**
     * The user whose id becomes the last path segment; the id is read on each call, not at
     * construction.
     */
    private final KiiUser user;

    /**
     * Made by KiiUser.pushSubscription(), which passes that user.
     */
    KiiPushSubscription(KiiUser user) {
        this.user = user;
    }

    public void subscribeBucket(KiiBucket bucket) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // The cast selects the general subscribe overload, so the bucket methods are plain aliases
        // for it.
        subscribe((KiiSubscribable) bucket);
    }

    public void unsubscribeBucket(KiiBucket bucket) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        unsubscribe((KiiSubscribable) bucket);
    }

    /**
     * @param target a KiiTopic or KiiBucket
     */
    public void subscribe(KiiSubscribable target) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // PUT creates the subscription for this user on the target.
        send(new HttpPut(subscriptionUrl(target)));
    }

    public void unsubscribe(KiiSubscribable target) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        send(new HttpDelete(subscriptionUrl(target)));
    }

    /**
     * @return true if the user is subscribed to the target
     */
    public boolean isSubscribed(KiiSubscribable target) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // A GET on the subscription URL succeeds only when the subscription exists.
        try {
            send(new HttpGet(subscriptionUrl(target)));
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * For a bucket whose path is P and a user id U the result is P/push/subscriptions/users/U; a
     * topic supplies its own buildUrl() instead of P.
     */
    private String subscriptionUrl(KiiSubscribable target) {
        Utils.checkInitialize(true);
        String targetUrl;
        if (target instanceof KiiTopic) {
            targetUrl = ((KiiTopic) target).buildUrl();
        } else if (target instanceof KiiBucket) {
            targetUrl = ((KiiBucket) target).getBucketPath();
        } else {
            throw new IllegalArgumentException("Unsupported target:" + target);
        }
        return Utils.path(targetUrl, "push", "subscriptions", "users", user.getUserId());
    }

    /**
     * Static because it uses no instance state; the common headers are added before the request is
     * sent, and the response is ignored.
     */
    private static void send(HttpUriRequest request) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        KiiBucket.setHeaders(request);
        KiiCloudEngine.httpRequest(request);
    }

    public int subscribeBucket(KiiBucket bucket, KiiPushCallBack callback) {
        // The bucket variants use the task constructor that takes an extra argument, passed as
        // null here.
        return execute(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.SUBSCRIBE_BUCKET,
                this, bucket, null, callback));
    }

    public int unsubscribeBucket(KiiBucket bucket, KiiPushCallBack callback) {
        return execute(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.UNSUBSCRIBE_BUCKET,
                this, bucket, null, callback));
    }

    public int subscribe(KiiSubscribable target, KiiPushCallBack callback) {
        return execute(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.SUBSCRIBE,
                this, target, callback));
    }

    public int unsubscribe(KiiSubscribable target, KiiPushCallBack callback) {
        return execute(new KiiPushSubscriptionTask(KiiPushSubscriptionTask.TaskType.UNSUBSCRIBE,
                this, target, callback));
    }

    public int isSubscribed(KiiSubscribable target, KiiPushCallBack callback) {
        // The task type name is used as it stands; the boolean result reaches the callback, not
        // the return value.
        return execute(new KiiPushSubscriptionTask(
                KiiPushSubscriptionTask.TaskType.CHECK_SUBSCTIPTION, this, target, callback));
    }

    /**
     * The task id is read after the task has been handed to the executor.
     */
    private static int execute(KiiPushSubscriptionTask task) {
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }
}
