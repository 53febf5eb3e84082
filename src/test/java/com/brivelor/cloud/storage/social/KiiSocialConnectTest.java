/*
 * Tests social login, link and unlink for the Facebook, Twitter and photo-service connects against
 * the CloudTest server, where registerSocialAccount makes a token known before it is used. Every
 * call reports through one shared callback that stores the user and exception of the latest
 * completion, so each assertion reads the outcome of the call just before it. The helper methods
 * build the option bundles that carry an already obtained token for each network. The last test
 * checks that logging out clears every connect's token.
 */
package com.brivelor.cloud.storage.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.brivelor.cloud.storage.CloudTest;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.social.DialogInteractionException;
import com.brivelor.cloud.storage.photocolle.KiiCloudPhotoColle;
import com.brivelor.cloud.storage.photocolle.PhotoColleSocialConnect;
import com.brivelor.sdk.photocolle.Scope;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KiiSocialConnectTest extends CloudTest {

    private Activity activity;
    private final AtomicReference<KiiUser> user = new AtomicReference<KiiUser>();
    private final AtomicReference<Exception> failure = new AtomicReference<Exception>();
    /**
     * Every completion overwrites both references, so a success also resets failure to null and
     * the checks always see the most recent call.
     */
    private final KiiSocialCallBack callback = new KiiSocialCallBack() {
        @Override
        public void onLoginCompleted(KiiSocialConnect.SocialNetwork n, KiiUser u, Exception e) {
            user.set(u);
            failure.set(e);
        }

        @Override
        public void onLinkCompleted(KiiSocialConnect.SocialNetwork n, KiiUser u, Exception e) {
            user.set(u);
            failure.set(e);
        }

        @Override
        public void onUnLinkCompleted(KiiSocialConnect.SocialNetwork n, KiiUser u, Exception e) {
            user.set(u);
            failure.set(e);
        }
    };

    @Before
    public void startActivity() {
        // A started activity is passed to each call as its UI context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Bundle facebookToken(String token, long expires) {
        Bundle options = new Bundle();
        options.putString(KiiFacebookConnect.ACCESS_TOKEN, token);
        // Expiry is sent as a string of epoch milliseconds; the tests pass 0 where the login must
        // succeed and a time one second ago where it must fail as expired.
        options.putString(KiiFacebookConnect.ACCESS_EXPIRES, String.valueOf(expires));
        return options;
    }

    private static Bundle twitterToken(String token) {
        Bundle options = new Bundle();
        options.putString("oauth_token", token);
        // The secret is derived from the token, so each pair is distinct with no further setup.
        options.putString("oauth_token_secret", "secret-of-" + token);
        return options;
    }

    @Test
    public void facebookLogInCreatesThenFindsTheSameUser() throws Exception {
        String token = unique("fb");
        // Only registered tokens are accepted, so this one logs in while an unregistered one fails
        // with BadRequestException.
        server.registerSocialAccount("facebook", token);
        KiiSocialConnect facebook = Kii.socialConnect(KiiSocialConnect.SocialNetwork.FACEBOOK);
        facebook.initialize("fb-app", null, null);

        // The first login creates a user for the social account and makes it the current user.
        facebook.logIn(activity, facebookToken(token, 0), callback);
        assertNull(failure.get());
        String first = user.get().toUri().toString();
        assertEquals(first, KiiUser.getCurrentUser().toUri().toString());
        assertEquals(token, facebook.getAccessToken());

        KiiUser.logOut();
        // A second login with the same token returns the same user rather than a new one.
        facebook.logIn(activity, facebookToken(token, 0), callback);
        assertEquals(first, user.get().toUri().toString());
    }

    @Test
    public void refusedOrExpiredTokensFail() throws Exception {
        KiiSocialConnect facebook = Kii.socialConnect(KiiSocialConnect.SocialNetwork.FACEBOOK);
        facebook.initialize("fb-app", null, null);
        facebook.logIn(activity, facebookToken(unique("unknown"), 0), callback);
        assertTrue(failure.get() instanceof BadRequestException);

        String token = unique("fb");
        server.registerSocialAccount("facebook", token);
        facebook.logIn(activity, facebookToken(token, System.currentTimeMillis() - 1000), callback);
        assertTrue(failure.get() instanceof DialogInteractionException);
    }

    @Test
    public void twitterLinkThenUnlink() throws Exception {
        String token = unique("tw");
        server.registerSocialAccount("twitter", token);
        KiiSocialConnect twitter = Kii.socialConnect(KiiSocialConnect.SocialNetwork.TWITTER);
        twitter.initialize("tw-key", "tw-secret", null);
        // Linking needs a logged-in user, so one is registered after the connect has been set up.
        KiiUser owner = newUser();

        twitter.link(activity, twitterToken(token), callback);
        assertNull(failure.get());
        assertEquals(token, twitter.getAccessTokenBundle().getString("oauth_token"));
        KiiUser.logOut();
        // Logging in with the linked token now yields the owner.
        twitter.logIn(activity, twitterToken(token), callback);
        assertEquals(owner.toUri(), KiiUser.getCurrentUser().toUri());

        twitter.unlink(activity, null, callback);
        assertNull(failure.get());
        KiiUser.logOut();
        // After unlink the token is no longer tied to the owner, so logging in with it gives
        // another user.
        twitter.logIn(activity, twitterToken(token), callback);
        assertNotEquals(owner.toUri(), KiiUser.getCurrentUser().toUri());
    }

    @Test
    public void photoServiceLinkThenUploadWithItsToken() throws Exception {
        // Registers token-client1 for client id client1; the link below passes no bundle and still
        // ends up with that token.
        server.registerSocialAccount("docomo", "token-client1");
        PhotoColleSocialConnect photo = (PhotoColleSocialConnect) Kii.socialConnect(
                KiiSocialConnect.SocialNetwork.PHOTOCOLLE);
        photo.initialize("client1", "secret1", "app://callback", EnumSet.of(Scope.READ), null);
        newUser();

        photo.link(activity, null, callback);
        assertNull(failure.get());
        assertTrue(photo.isLinked());
        KiiCloudPhotoColle photoService = photo.getKiiCloudPhotocolle(activity);
        assertEquals("token-client1", photoService.getAuthenticationContext().getAccessToken());

        // Points the photo client at the server before the upload.
        KiiCloudPhotoColle.setBaseUrl(server.photoServiceUrl());
        File picture = new File(activity.getFilesDir(), "picture.jpg");
        // 700 KiB of seeded random bytes, compared below with the last stored photo.
        byte[] bytes = new byte[700 * 1024];
        new Random(7).nextBytes(bytes);
        Files.write(picture.toPath(), bytes);
        // Counts photos first, because the server may already hold some.
        int before = server.photos().size();
        photoService.uploader(picture).transfer(null);
        List<byte[]> photos = new ArrayList<byte[]>(server.photos().values());
        assertEquals(before + 1, photos.size());
        assertArrayEquals(bytes, photos.get(photos.size() - 1));
    }

    @Test
    public void logOutLeavesNoSocialTokenForTheNextUser() throws Exception {
        String fb = unique("fb");
        String tw = unique("tw");
        String client = unique("client");
        server.registerSocialAccount("facebook", fb);
        server.registerSocialAccount("twitter", tw);
        server.registerSocialAccount("docomo", "token-" + client);
        KiiSocialConnect facebook = Kii.socialConnect(KiiSocialConnect.SocialNetwork.FACEBOOK);
        facebook.initialize("fb-app", null, null);
        KiiSocialConnect twitter = Kii.socialConnect(KiiSocialConnect.SocialNetwork.TWITTER);
        twitter.initialize("tw-key", "tw-secret", null);
        PhotoColleSocialConnect photo = (PhotoColleSocialConnect) Kii.socialConnect(
                KiiSocialConnect.SocialNetwork.PHOTOCOLLE);
        photo.initialize(client, "secret", "app://callback", EnumSet.of(Scope.READ), null);
        facebook.logIn(activity, facebookToken(fb, 0), callback);
        twitter.link(activity, twitterToken(tw), callback);
        photo.link(activity, null, callback);
        assertTrue(photo.isLinked());

        // Logging out must clear each connect's token so the next user inherits none of them,
        // while the Facebook account can still log in afresh.
        KiiUser.logOut();
        newUser();
        assertNull(facebook.getAccessToken());
        assertNull(twitter.getAccessToken());
        assertFalse(photo.isLinked());
        facebook.logIn(activity, facebookToken(fb, 0), callback);
        assertEquals(fb, facebook.getAccessToken());
    }
}
