/*
 * Mirrors the login user and bound shop published by a content provider into a process-wide
 * singleton, and reports changes to an optional StatusCallback. init must be called first: it sets
 * the context that checkInit tests, loads both records once, and registers one ContentObserver for
 * the user and shop URIs. On each change, handChange re-queries the matched URI and either
 * rebuilds the cached User or Shop or clears it, then calls the callback. Logout and unbinding
 * only delete through the provider, so the cache changes when the observer fires. goLogin opens an
 * external login page through a custom-scheme view intent.
 */
package com.ralbevex.inner.status;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralbevex.inner.status.bean.Shop;
import com.ralbevex.inner.status.bean.User;

public final class UserCenterStatus {

    private static final String TAG = "UserCenterStatus";

    private static final String AUTHORITY = "com.sunmi.usercenter.status";

    /**
     * Both URIs are queried and observed, and their paths must match the entries added to
     * sURIMatcher so handChange can route a change notification.
     */
    private static final Uri SHOP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/shop");

    private static final Uri USER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");

    private static final int SHOP_URI_CODE = 0;

    private static final int USER_URI_CODE = 1;

    /**
     * Maps a change URI to USER_URI_CODE or SHOP_URI_CODE; any other URI matches NO_MATCH and
     * falls to handChange's default branch, which ignores it.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Passed to startActivityForResult by both goLogin paths, so the caller's onActivityResult can
     * tell this request apart.
     */
    public static final int REQUEST_CODE = 0x184;
    public static final int RESULT_CODE = 0;

    /**
     * Set only by init to the Application; null means init has not run, which checkInit and
     * getToken test.
     */
    private Context context;

    private ContentObserver mContentObserver;
    private StatusCallback callBack;

    /**
     * Cached snapshots, replaced whole by updateUser and updateShop and set to null by exitLogin
     * and exitShop; the getters return them without querying.
     */
    private User mUser;
    private Shop mShop;

    static {
        sURIMatcher.addURI(AUTHORITY, "user", USER_URI_CODE);
        sURIMatcher.addURI(AUTHORITY, "shop", SHOP_URI_CODE);
    }

    private UserCenterStatus() {
    }

    /**
     * Holder idiom: class initialization creates the instance once, on the first getInstance call.
     */
    private static class Holder {
        private static UserCenterStatus mInstance = new UserCenterStatus();
    }

    public static UserCenterStatus getInstance() {
        return Holder.mInstance;
    }

    public static int getSdkVersionCode() {
        return 100;
    }

    public static String getSdkVersionName() {
        return "1.0.0";
    }

    public void init(Application application) {
        context = application;
        // Query user information
        Cursor userCursor = context.getContentResolver().query(USER_CONTENT_URI, null,
                null, null, null, null);
        // A null cursor or an empty one leaves the snapshot null, which reads as logged out.
        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                // Loads the login information of the saved user.
                updateUser(userCursor);
            }
            userCursor.close();
        }

        // Gets shop information
        Cursor shopCursor = context.getContentResolver().query(SHOP_CONTENT_URI, null,
                null, null, null, null);
        if (shopCursor != null) {
            if (shopCursor.moveToFirst()) {
                // If the shop is bound, loads the saved shop information.
                updateShop(shopCursor);
            }
            shopCursor.close();
        }
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, and onChange is delivered on that thread.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                handChange(selfChange, uri);
            }
        };
        // notifyForDescendants is true, so changes under sub-paths also fire, but only the exact
        // user and shop URIs are matched by handChange.
        context.getContentResolver().registerContentObserver(USER_CONTENT_URI,
                true, mContentObserver);
        context.getContentResolver().registerContentObserver(SHOP_CONTENT_URI,
                true, mContentObserver);
    }

    /**
     * Columns are read by name from the row the caller has already positioned with moveToFirst.
     */
    private void updateShop(Cursor cursor) {
        String shopId = cursor.getString(cursor.getColumnIndex("shopId"));
        String shopName = cursor.getString(cursor.getColumnIndex("shopName"));
        String person = cursor.getString(cursor.getColumnIndex("contactPerson"));
        String hours = cursor.getString(cursor.getColumnIndex("business_hours"));
        String category = cursor.getString(cursor.getColumnIndex("business_category"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String tel = cursor.getString(cursor.getColumnIndex("tel"));
        String logo = cursor.getString(cursor.getColumnIndex("shopLogo"));
        mShop = new Shop();
        mShop.setShopId(shopId);
        mShop.setShopName(shopName);
        mShop.setContact_person(person);
        mShop.setBusiness_hours(hours);
        mShop.setBusiness_category(category);
        mShop.setAddress(address);
        mShop.setTel(tel);
        mShop.setShopLogo(logo);
    }

    /**
     * init sdk and listen for login && shop updates.
     *
     * @param application Application context
     * @param callback    receives login && shop updates
     */
    public void init(Application application, StatusCallback callback) {
        init(application);
        this.callBack = callback;
    }

    private void updateUser(Cursor cursor) {
        String userId = cursor.getString(cursor.getColumnIndex("user_id"));
        String userName = cursor.getString(cursor.getColumnIndex("userName"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String token = cursor.getString(cursor.getColumnIndex("token"));
        String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        mUser = new User();
        mUser.setUserId(userId);
        mUser.setUserName(userName);
        mUser.setEmail(email);
        mUser.setToken(token);
        mUser.setTelephone(telephone);
        mUser.setIcon(icon);
    }

    /**
     * if user login/logout, callback.loginUpdate(User)
     * if store binding/unbinding, callback.shopUpdate(Shop)
     *
     * @param selfChange whether the change originated from this observer
     * @param uri        database uri
     */
    private void handChange(boolean selfChange, Uri uri) {
        // Re-queries instead of using the changed uri's data, so the result always reflects the
        // provider's current first row.
        switch (sURIMatcher.match(uri)) {
            case USER_URI_CODE:
                Cursor cursor = context.getContentResolver().query(USER_CONTENT_URI, null,
                        null, null, null);
                // An empty user table means logout: exitLogin clears mUser and reports null. The
                // cursor is closed first because of the early return.
                if (cursor == null || cursor.getCount() == 0) {
                    // logged out
                    if (cursor != null) {
                        cursor.close();
                    }
                    exitLogin();
                    return;
                }
                // A non-empty cursor normally moves to its first row; otherwise this is also
                // treated as a logout.
                if (cursor.moveToFirst()) {
                    updateUser(cursor);
                    updateLogin();
                } else {
                    exitLogin();
                }
                cursor.close();
                break;
            case SHOP_URI_CODE:
                Cursor shopCursor = context.getContentResolver().query(SHOP_CONTENT_URI, null,
                        null, null, null);
                // Same handling as the user case: an empty shop table means the shop is unbound.
                if (shopCursor == null || shopCursor.getCount() == 0) {
                    // shop unbound
                    if (shopCursor != null) {
                        shopCursor.close();
                    }
                    exitShop();
                    return;
                }
                // updateShop(shopCursor) refreshes mShop, and then the no-argument updateShop
                // reports it.
                if (shopCursor.moveToFirst()) {
                    updateShop(shopCursor);
                    updateShop();
                } else {
                    exitShop();
                }
                shopCursor.close();

                break;
            default:
                break;
        }
    }

    /**
     * Pushes the current snapshot; with no callback registered, only the cache changes.
     */
    private void updateLogin() {
        if (callBack != null) {
            callBack.loginUpdate(mUser);
        }
    }

    private void updateShop() {
        if (callBack != null) {
            callBack.shopUpdate(mShop);
        }
    }

    /**
     * Clears the cache before notifying, so a getUserInfo call made inside the callback already
     * returns null.
     */
    private void exitLogin() {
        mUser = null;
        if (callBack != null) {
            callBack.loginUpdate(null);
        }
    }

    /**
     * Mirrors exitLogin for the shop: the cache is cleared first, then shopUpdate(null) is sent.
     */
    private void exitShop() {
        mShop = null;
        if (callBack != null) {
            callBack.shopUpdate(null);
        }
    }

    /**
     * get current login token
     *
     * @return token, or an empty string if not logged in or not initialized
     */
    public String getToken() {
        // Unlike the other getters, this skips checkInit and returns an empty string before init
        // instead of throwing.
        if (mUser != null && context != null) {
            return mUser.getToken();
        }
        return "";
    }

    /**
     * get current login info
     *
     * @return the logged-in user, or null if the user is not logged in
     */
    public User getUserInfo() {
        // Throws if init has not been called; after that, null means not logged in.
        checkInit();
        return mUser;
    }

    /**
     * get current shop info
     *
     * @return the bound shop, or null if no shop is bound
     */
    public Shop getShopInfo() {
        checkInit();
        return mShop;
    }

    /**
     * Unbinds the current shop.
     */
    public void unbindShop() {
        checkInit();
        // Does not touch mShop directly; it is cleared when the observer's handChange finds the
        // shop table empty.
        context.getContentResolver().delete(SHOP_CONTENT_URI, null, null);
    }

    /**
     * User Logout.
     */
    public void loginOut() {
        checkInit();
        // Logout goes through the provider; mUser becomes null only after handChange sees the
        // empty user table.
        context.getContentResolver().delete(USER_CONTENT_URI, null, null);
    }

    /**
     * Go to the login binding store page
     */
    public void goLogin(Activity context) {
        goLogin(context, null);
    }

    /**
     * Go to the login binding store page
     */
    public void goLogin(Fragment fragment) {
        goLogin(fragment, null);
    }

    /**
     * Go to the login binding store page
     *
     * @param remindBindShop Content prompts when the user is logged in and the store is not bound.
     */
    public void goLogin(Activity context, String remindBindShop) {
        checkInit();
        Intent intent = getLoginIntent(context, remindBindShop);
        try {
            // If no activity handles the usercenter scheme, startActivityForResult throws
            // ActivityNotFoundException, and a toast is shown instead.
            context.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(context, R.string.unsupport_version, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For remindBindShop "A&B", content becomes "AB" and mustBindShop becomes "A%26B" through
     * Uri.encode; an empty or null value adds no content parameter.
     */
    private Intent getLoginIntent(Context context, String remindBindShop) {
        String uri;
        if (TextUtils.isEmpty(remindBindShop)) {
            uri = "usercenter://login/inner?mustBindShop=" + remindBindShop +
                    "&packageName=" + context.getPackageName();
        } else {
            String content = remindBindShop.replaceAll("&", "");
            uri = "usercenter://login/inner?mustBindShop=" + Uri.encode(remindBindShop) +
                    "&packageName=" + context.getPackageName() +
                    "&content=" + Uri.encode(content);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Go to the login binding store page
     *
     * @param remindBindShop Content prompts when the user is logged in and the store is not bound.
     */
    public void goLogin(Fragment fragment, String remindBindShop) {
        checkInit();
        // getActivity() must be non-null, so the fragment has to be attached, or getLoginIntent fails
        // on getPackageName.
        Intent intent = getLoginIntent(fragment.getActivity(), remindBindShop);
        try {
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), R.string.unsupport_version, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by every public method except getToken, so they fail fast before init sets context.
     */
    private void checkInit() {
        if (context == null) {
            throw new IllegalArgumentException("UserCenterStatus : Method <init> not called !!!");
        }
    }
}
