/*
 * Subclassing TypeToken captures the generic List<AccountStore.Account> so Gson can read account
 * lists.
 */
package com.galtavex.sdk.data;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class AccountListToken extends TypeToken<List<AccountStore.Account>> {
    AccountListToken() {
        super();
    }
}
