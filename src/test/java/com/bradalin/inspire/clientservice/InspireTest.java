/*
 * Drives the library end to end under Robolectric. Each test starts a local HTTPS router on port
 * 5000 with a known secret key and fixes ANDROID_ID to phone-1. It then tracks, sets profiles or
 * flushes, and checks both the SQLite queue held by ACAnalysisMessages and the requests the router
 * accepted. Posts run on the worker's own looper, so a test either reads the store before that
 * looper runs or advances it with idleWorker or idleFor. The tests rely on version 1.1, a bulk
 * size of 5 and a 60-second flush interval from the configuration.
 */
package com.bradalin.inspire.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.bradalin.inspire.common.ACConfig;
import com.bradalin.inspire.common.ACProfileType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import router.CloudRouterStub;

/**
 * The library as the example app (example/AndroidManifest.xml) calls it, posting to the router
 * stand-in; the first start of each test queues app_install and the phone profile.
 */
@RunWith(RobolectricTestRunner.class)
public class InspireTest {
    private Application mApp;
    private CloudRouterStub mRouter;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The fixed id lets the profile id and the pid added to events be asserted as phone-1.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        // The router accepts only signatures made with this key; itemsStayWhenOfflineOrRefused
        // starts one with a different key to get X-Zc-Err answers.
        mRouter = new CloudRouterStub(5000, "example-secret-key");
        mRouter.start();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 5000 for the router that the next test starts.
        mRouter.stop();
    }

    private ACAnalysisMessages messages() {
        // getInstance keys on the application context, so every call here returns the one instance
        // whose store and handler the tests inspect.
        return ACAnalysisMessages.getInstance(mApp);
    }

    /** Waits until the worker thread has done what is due now. */
    private void idleWorker() {
        // Runs only the messages already due on the worker looper, such as the post that flush
        // queues. The delayed post set by the flush interval is left for later.
        shadowOf(messages().mHandler.getLooper()).idle();
    }

    private JSONArray stored(String name) throws Exception {
        // Reads up to 100 of the oldest items without removing them and returns the batch array
        // for that name; a name with no items gives an empty array.
        return new JSONObject(messages().mDbHelper.getMsg(100).getPayload(name)).getJSONArray("batch");
    }

    private List<String> postedMethods() {
        List<String> methods = new ArrayList<>();
        for (CloudRouterStub.Request request : mRouter.getRequests()) {
            methods.add(request.method);
        }
        return methods;
    }

    @Test
    public void firstStartQueuesInstallAndPhoneProfile() throws Exception {
        // A null context yields no instance instead of an exception.
        assertNull(Inspire.getInstance(null));
        Inspire inspire = Inspire.getInstance(mApp);
        // Any context of the same application gives back the same Inspire.
        assertSame(inspire, Inspire.getInstance(Robolectric.buildActivity(Activity.class).get().getApplicationContext()));

        JSONObject install = stored("batch_write?collection=app_install").getJSONObject(0);
        assertEquals("install", install.getString("type"));
        assertEquals("1.1", install.getString("version"));
        JSONObject phone = stored("batch_profile?type=mobilephone").getJSONObject(0);
        assertEquals("phone-1", phone.getString("id"));
        assertEquals("1.1", phone.getJSONObject("app").getString("version"));
        assertEquals("Inspire Example", phone.getJSONObject("app").getString("name"));
        assertEquals("android", phone.getJSONObject("system").getString("os"));
        // Exactly two items are stored, the install record and the phone profile, and nothing has
        // been posted yet.
        assertEquals(2, messages().mDbHelper.getCount());
    }

    @Test
    public void onlyANewVersionCodeQueuesAnUpgrade() throws Exception {
        // Simulates an earlier run that saved version code 1 and name 1.0, so this start sees 1.1
        // as an upgrade rather than a fresh install.
        mApp.getSharedPreferences(ACConfig.REFERRER_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(ACConfig.KEY_HEAD + "version_code", 1)
                .putString(ACConfig.KEY_HEAD + "version_name", "1.0").commit();
        Inspire.getInstance(mApp);
        JSONObject upgrade = stored("batch_write?collection=app_install").getJSONObject(0);
        assertEquals("upgrade", upgrade.getString("type"));
        assertEquals("1.0", upgrade.getString("version"));
        assertEquals("1.1", upgrade.getString("new_version"));
        // The phone profile is still queued on an upgrade.
        assertEquals(1, stored("batch_profile?type=mobilephone").length());

        // The upgrade stored the new code: a later start of the same version queues nothing.
        messages().mDbHelper.deleteUpTo(messages().mDbHelper.getMsg(100).getLastId());
        // A second start through the constructor; with the saved code now 1.1 it must queue
        // nothing.
        new Inspire(mApp);
        assertEquals(0, messages().mDbHelper.getCount());
    }

    @Test
    public void trackAddsIdentityPhoneAndTimeToACopy() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        // Before identify is called, the identity reads as the long value 0.
        assertEquals(0L, inspire.getIdentify());
        inspire.identify("user-7");
        assertEquals("user-7", inspire.getIdentify());

        // properties carries its own pid, which the stored copy replaces with the phone id while
        // the caller's object stays as it was (both are checked below).
        JSONObject properties = new JSONObject().put("item", "book").put("pid", "mine");
        inspire.track("purchase", properties);
        // An explicit uid in the properties is kept, so this item stores 9 even though the
        // identity is user-7.
        inspire.track("purchase", new JSONObject().put("uid", 9));
        // A numeric identity is stored as a number, as login's uid of 5 shows.
        inspire.identify(5L);
        inspire.track("login");

        assertEquals("{\"item\":\"book\",\"pid\":\"mine\"}", properties.toString());
        JSONArray purchases = stored("batch_write?collection=purchase");
        assertEquals("book", purchases.getJSONObject(0).getString("item"));
        assertEquals("user-7", purchases.getJSONObject(0).getString("uid"));
        assertEquals("phone-1", purchases.getJSONObject(0).getString("pid"));
        // The expected format is date, time with six fractional digits and a +0000 offset.
        assertTrue(purchases.getJSONObject(0).getJSONObject("event").getString("timestamp")
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}\\+0000"));
        assertEquals(9, purchases.getJSONObject(1).getInt("uid"));
        assertEquals(5L, stored("batch_write?collection=login").getJSONObject(0).getLong("uid"));
    }

    @Test
    public void badNamesAreRefusedBeforeStoring() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        try {
            // A name that starts with a digit and contains a space fails checkKey, whose message
            // quotes it.
            inspire.track("1st event");
            throw new AssertionError("accepted a bad name");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("'1st event'"));
        }
        try {
            // One bad key among good ones refuses the whole profile.
            inspire.setProfile(ACProfileType.USER, 1, new JSONObject().put("ok_1", 1).put("bad key", 2));
            throw new AssertionError("accepted a bad property key");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("bad key"));
        }
        // Still only the two first-start items, so neither refused call stored anything.
        assertEquals(2, messages().mDbHelper.getCount());
    }

    @Test
    public void setProfileQueuesByType() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        // USER profiles go to type actor and DEVICE profiles to type object, and the id given is
        // put into the stored profile.
        inspire.setProfile(ACProfileType.USER, 7, new JSONObject().put("name", "Ann"));
        inspire.setProfile(ACProfileType.DEVICE, "lamp-1", new JSONObject());
        assertEquals("Ann", stored("batch_profile?type=actor").getJSONObject(0).getString("name"));
        assertEquals(7, stored("batch_profile?type=actor").getJSONObject(0).getInt("id"));
        assertEquals("lamp-1", stored("batch_profile?type=object").getJSONObject(0).getString("id"));
    }

    @Test
    public void flushPostsOneSignedRequestPerNameAndEmptiesTheStore() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        inspire.track("purchase", new JSONObject().put("item", "book"));
        inspire.track("purchase", new JSONObject().put("item", "pen"));
        inspire.flush();
        // Two purchases plus the two first-start items make 4, below the bulk size of 5. flush
        // only queues a post on the worker, so the store is untouched until idleWorker runs.
        assertEquals(4, messages().mDbHelper.getCount());
        idleWorker();

        List<String> methods = postedMethods();
        // Four items under three names give three requests, because both purchases share one
        // batch.
        assertEquals(3, methods.size());
        assertTrue(methods.containsAll(List.of("batch_write?collection=app_install",
                "batch_profile?type=mobilephone", "batch_write?collection=purchase")));
        CloudRouterStub.Request purchase = mRouter.getRequests().get(methods.indexOf("batch_write?collection=purchase"));
        JSONArray batch = purchase.body.getJSONArray("batch");
        assertEquals(2, batch.length());
        // Items keep the order in which they were tracked inside the batch.
        assertEquals("pen", batch.getJSONObject(1).getString("item"));
        // The headers carry the configured domain, developer id and access key, and the body is
        // sent gzipped.
        assertEquals("example", purchase.headers.getFirst("X-Zc-Major-Domain"));
        assertEquals("42", purchase.headers.getFirst("X-Zc-Developer-Id"));
        assertEquals("example-access-key", purchase.headers.getFirst("X-Zc-Access-Key"));
        assertEquals("gzip", purchase.headers.getFirst("Content-Encoding"));
        // Every request was acknowledged, so the whole batch was deleted.
        assertEquals(0, messages().mDbHelper.getCount());
    }

    @Test
    public void bulkSizePostsWithoutFlush() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        inspire.track("a");
        inspire.track("b");
        // With 4 items stored the only pending post is the delayed one, which is not due yet, so
        // nothing is sent.
        idleWorker();
        assertTrue(mRouter.getRequests().isEmpty());
        inspire.track("c"); // the fifth stored item, bulk-size in the example manifest
        idleWorker();
        // Five items under five different names (app_install, mobilephone, a, b and c) give five
        // requests.
        assertEquals(5, mRouter.getRequests().size());
        assertEquals(0, messages().mDbHelper.getCount());
    }

    @Test
    public void flushIntervalPostsWithoutFlush() throws Exception {
        Inspire.getInstance(mApp).track("a");
        // At 59 seconds after the first unsent item, the delayed post is not yet due.
        shadowOf(messages().mHandler.getLooper()).idleFor(Duration.ofMillis(59 * 1000));
        assertTrue(mRouter.getRequests().isEmpty());
        // The last second brings it to 60 seconds, so the post runs and sends everything.
        shadowOf(messages().mHandler.getLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(postedMethods().contains("batch_write?collection=a"));
        assertEquals(0, messages().mDbHelper.getCount());
    }

    @Test
    public void leavingTheForegroundPostsWithoutFlush() throws Exception {
        Inspire.getInstance(mApp).track("a");
        // Stopping the only started activity brings the count to zero, which triggers flush
        // through the lifecycle callbacks.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleWorker();
        assertTrue(postedMethods().contains("batch_write?collection=a"));
    }

    @Test
    public void itemsStayWhenOfflineOrRefused() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the post does nothing, and both first-start items stay stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        inspire.flush();
        idleWorker();
        assertEquals(2, messages().mDbHelper.getCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the router down the request fails, and both items stay for a later post.
        mRouter.stop();
        inspire.flush();
        idleWorker();
        assertEquals(2, messages().mDbHelper.getCount());
        assertTrue(mRouter.getRequests().isEmpty());

        // A router that answers X-Zc-Err (here: the signature doesn't match its key).
        mRouter = new CloudRouterStub(5000, "another-secret-key");
        mRouter.start();
        inspire.flush();
        idleWorker();
        // An X-Zc-Err answer also leaves the batch in the store.
        assertEquals(2, messages().mDbHelper.getCount());
    }

    @Test
    public void databaseOverTheLimitIsEmptied() throws Exception {
        Inspire inspire = Inspire.getInstance(mApp);
        // Roughly 70 KB in one item pushes the database file past its limit. The size check runs
        // before the insert, so this item is still stored, giving 3.
        inspire.track("big", new JSONObject().put("blob", "x".repeat(70 * 1024)));
        assertEquals(3, messages().mDbHelper.getCount());
        // The next track finds the file over the limit, deletes the database and stores only the
        // new item.
        inspire.track("small");
        assertEquals(1, messages().mDbHelper.getCount());
        assertFalse(stored("batch_write?collection=small").isNull(0));
    }

    @Test
    public void noInternetPermissionGivesNoInstance() {
        // Leaves ACCESS_NETWORK_STATE as the only requested permission, so checkBasicConfiguration
        // fails.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .requestedPermissions = new String[]{"android.permission.ACCESS_NETWORK_STATE"};
        assertNull(Inspire.getInstance(mApp));
        // Only Inspire is refused; the configuration still loads from the manifest.
        assertNotNull(ACConfig.getInstance(mApp));
    }
}
