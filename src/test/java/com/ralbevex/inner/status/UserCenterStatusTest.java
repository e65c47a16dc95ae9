/*
 * Checks UserCenterStatus against an in-memory provider registered under the library's own
 * authority. Each test gets a new singleton, writes rows or change notifications through the
 * resolver, idles the main looper so that observers run, and then compares what reached the
 * callback and the getters. Rows are tagged so that every column holds a distinct value, and a
 * value landing in the wrong field shows up. Login tests check the started intent's request code,
 * action and data string, and check the toast shown when no activity resolves it.
 */
package com.ralbevex.inner.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ralbevex.inner.status.bean.Shop;
import com.ralbevex.inner.status.bean.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import usercenter.StatusProvider;

@RunWith(RobolectricTestRunner.class)
public class UserCenterStatusTest {

    /**
     * Provider column names, in the same order as the getters that assertUser and assertShop read,
     * so the nth column must land in the nth getter.
     */
    static final String[] USER_COLUMNS = {"user_id", "userName", "email", "token", "telephone", "icon"};
    static final String[] SHOP_COLUMNS = {"shopId", "shopName", "contactPerson", "business_hours",
            "business_category", "address", "tel", "shopLogo"};

    Application app;
    ContentResolver resolver;
    Uri userUri;
    Uri shopUri;
    UserCenterStatus status;
    /**
     * Every callback value in arrival order, nulls included, so that tests can count updates as
     * well as check them.
     */
    final List<User> users = new ArrayList<>();
    final List<Shop> shops = new ArrayList<>();
    final StatusCallback callback = new StatusCallback() {
        @Override
        public void loginUpdate(User user) {
            users.add(user);
        }

        @Override
        public void shopUpdate(Shop shop) {
            shops.add(shop);
        }
    };

    /** The stand-in provider, keeping each cursor it hands out. */
    public static class TrackingProvider extends StatusProvider {
        /**
         * Static because the provider instance is created by Robolectric, not by the test; setUp
         * clears it so that each test checks only its own cursors.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Kept before returning, so a cursor the caller never closes still shows up in
            // assertCursorsClosed.
            cursors.add(cursor);
            return cursor;
        }
    }

    /** Every cursor the library took from the provider must be closed. */
    static void assertCursorsClosed() {
        // Passes trivially when no query was made.
        for (Cursor cursor : TrackingProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** A fresh singleton for each test, and the stand-in provider registered under AUTHORITY. */
    @Before
    public void setUp() throws Exception {
        // The constructor is private and the instance lives in a nested Holder, so reflection puts
        // a new object there; without it, state and callbacks from an earlier test would leak into
        // the next.
        Constructor<UserCenterStatus> constructor = UserCenterStatus.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Class.forName(UserCenterStatus.class.getName() + "$Holder")
                .getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        status = UserCenterStatus.getInstance();

        Field authority = UserCenterStatus.class.getDeclaredField("AUTHORITY");
        authority.setAccessible(true);
        String name = (String) authority.get(null);
        TrackingProvider.cursors.clear();
        // Registers TrackingProvider, so every query the library makes is recorded.
        Robolectric.setupContentProvider(TrackingProvider.class, name);
        userUri = Uri.parse("content://" + name + "/user");
        shopUri = Uri.parse("content://" + name + "/shop");
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** A row whose every column holds its own name followed by tag. */
    static ContentValues row(String tag, String... columns) {
        // For example, row("1", "email", "tel") gives email=email1 and tel=tel1.
        ContentValues values = new ContentValues();
        for (String column : columns) {
            values.put(column, column + tag);
        }
        return values;
    }

    /**
     * Same values as row, in column order, as the list that assertUser and assertShop compare
     * against.
     */
    static List<String> tagged(String tag, String... columns) {
        List<String> values = new ArrayList<>();
        for (String column : columns) {
            values.add(column + tag);
        }
        return values;
    }

    /** Each column must land in its own field. */
    static void assertUser(String tag, User user) {
        assertEquals(tagged(tag, USER_COLUMNS), Arrays.asList(user.getUserId(), user.getUserName(),
                user.getEmail(), user.getToken(), user.getTelephone(), user.getIcon()));
    }

    static void assertShop(String tag, Shop shop) {
        assertEquals(tagged(tag, SHOP_COLUMNS), Arrays.asList(shop.getShopId(), shop.getShopName(),
                shop.getContact_person(), shop.getBusiness_hours(), shop.getBusiness_category(),
                shop.getAddress(), shop.getTel(), shop.getShopLogo()));
    }

    static void idle() {
        // Runs whatever is queued on the main looper, so change notifications reach the callback
        // before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beforeInitGettersAndWritesThrowAndTokenIsEmpty() {
        // Before init, every getter and write is expected to throw IllegalArgumentException, while
        // getToken alone is expected to return an empty string.
        assertThrows(IllegalArgumentException.class, status::getUserInfo);
        assertThrows(IllegalArgumentException.class, status::getShopInfo);
        assertThrows(IllegalArgumentException.class, status::loginOut);
        assertThrows(IllegalArgumentException.class, status::unbindShop);
        assertThrows(IllegalArgumentException.class, () -> status.goLogin(activity()));
        assertEquals("", status.getToken());
    }

    @Test
    public void initWithEmptyProviderGivesNoUserNoShopAndEmptyToken() {
        // The stub answers an empty path with a cursor that has no columns and no rows, which must
        // give null, not an exception.
        status.init(app);
        assertNull(status.getUserInfo());
        assertNull(status.getShopInfo());
        assertEquals("", status.getToken());
    }

    @Test
    public void initLoadsStoredUserAndShop() {
        resolver.insert(userUri, row("1", USER_COLUMNS));
        resolver.insert(shopUri, row("2", SHOP_COLUMNS));
        status.init(app);
        assertUser("1", status.getUserInfo());
        assertShop("2", status.getShopInfo());
        assertEquals("token1", status.getToken());
    }

    @Test
    public void loginReachesCallbackAndChangesBelowUserAreIgnored() {
        status.init(app, callback);
        // A change on a child URI such as user/1 must not reach the callback; only a change on the
        // user URI itself counts.
        resolver.notifyChange(Uri.withAppendedPath(userUri, "1"), null);
        idle();
        assertEquals(0, users.size());

        // The stub's insert notifies userUri, which should give exactly one loginUpdate carrying
        // the tag-3 values.
        resolver.insert(userUri, row("3", USER_COLUMNS));
        idle();
        assertEquals(1, users.size());
        assertUser("3", users.get(0));
        assertEquals("token3", status.getToken());
        // A user change must not fire shopUpdate.
        assertEquals(0, shops.size());
        assertCursorsClosed();
    }

    @Test
    public void shopBindingReachesCallback() {
        status.init(app, callback);
        resolver.insert(shopUri, row("4", SHOP_COLUMNS));
        idle();
        assertEquals(1, shops.size());
        assertShop("4", shops.get(0));
        assertShop("4", status.getShopInfo());
        assertEquals(0, users.size());
        assertCursorsClosed();
    }

    @Test
    public void loginOutRemovesUserRowAndCallbackGetsNull() {
        resolver.insert(userUri, row("5", USER_COLUMNS));
        status.init(app, callback);
        // The row is inserted before init, so the callback list starts empty and the single entry
        // checked below comes from the logout alone.
        status.loginOut();
        idle();
        assertCursorsClosed();
        assertEquals(0, resolver.query(userUri, null, null, null, null).getCount());
        // Logout must produce exactly one loginUpdate, with null, not a stale user.
        assertEquals(Arrays.asList((User) null), users);
        assertNull(status.getUserInfo());
        assertEquals("", status.getToken());
    }

    @Test
    public void unbindShopRemovesShopRowAndCallbackGetsNull() {
        resolver.insert(shopUri, row("6", SHOP_COLUMNS));
        status.init(app, callback);
        status.unbindShop();
        idle();
        assertCursorsClosed();
        assertEquals(0, resolver.query(shopUri, null, null, null, null).getCount());
        // Unbinding must likewise give exactly one shopUpdate, with null.
        assertEquals(Arrays.asList((Shop) null), shops);
        assertNull(status.getShopInfo());
    }

    static Activity activity() {
        // setup drives the activity through create, start and resume, so it can start another
        // activity for result.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Fragment attachedFragment(Activity activity) {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once; a fragment that is not attached has no host
        // activity to start the login from.
        activity.getFragmentManager().beginTransaction().add(fragment, "login").commitNow();
        return fragment;
    }

    /** The next login intent started for result by activity: its data as a string. */
    static String startedLoginUri(Activity activity) {
        // A fragment's start for result goes through its host, so both Activity and Fragment paths
        // are read from the activity's shadow.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserCenterStatus.REQUEST_CODE, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        return started.intent.getDataString();
    }

    @Test
    public void goLoginFromActivity() {
        status.init(app);
        Activity activity = activity();
        // With no text, the parameter holds the literal string null and no content parameter
        // follows.
        String page = "usercenter://login/inner?mustBindShop=";
        String packageName = "&packageName=" + app.getPackageName();
        status.goLogin(activity);
        assertEquals(page + "null" + packageName, startedLoginUri(activity));
        // Worked example: mustBindShop encodes spaces as %20 and & as %26, but content drops the &
        // and keeps both spaces around it, giving %20%20.
        status.goLogin(activity, "Bind a shop & sell");
        assertEquals(page + "Bind%20a%20shop%20%26%20sell" + packageName
                + "&content=Bind%20a%20shop%20%20sell", startedLoginUri(activity));
    }

    @Test
    public void goLoginFromFragment() {
        status.init(app);
        Activity activity = activity();
        status.goLogin(attachedFragment(activity), "Bind");
        assertEquals("usercenter://login/inner?mustBindShop=Bind&packageName="
                + app.getPackageName() + "&content=Bind", startedLoginUri(activity));
    }

    @Test
    public void goLoginWithoutUserCenterShowsToast() {
        status.init(app);
        // With this check on, starting an intent that no activity resolves throws, as it would on
        // a device without the user center app.
        shadowOf(app).checkActivities(true);
        Activity activity = activity();
        // The library is expected to catch that failure and show the unsupport_version toast
        // rather than crash.
        status.goLogin(activity);
        assertEquals(app.getString(R.string.unsupport_version), ShadowToast.getTextOfLatestToast());
        status.goLogin(attachedFragment(activity));
        // One toast from the activity path and one from the fragment path.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
