package com.ralbevex.inner.status;

import com.ralbevex.inner.status.bean.Shop;
import com.ralbevex.inner.status.bean.User;

/**
 * Receives login and shop changes; a null argument means logged out or shop unbound.
 */
public interface StatusCallback {

    /**
     * @param user User information after a successful login
     *             Null if the user has logged out
     */
    void loginUpdate(User user);

    /**
     * @param shop Shop information after the shop has been successfully bound
     *             Null if the shop is not bound
     */
    void shopUpdate(Shop shop);
}
