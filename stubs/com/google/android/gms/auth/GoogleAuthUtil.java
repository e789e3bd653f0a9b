// Stand-in for Google Play services auth (not served): hands out the OAuth token a run set for an account; none by default.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final Map<String, String> sTokens = new HashMap<>();

    /** Stand-in only: the token getToken gives for the account with this name (null removes it). */
    public static synchronized void setToken(String accountName, String token) {
        sTokens.put(accountName, token);
    }

    public static synchronized String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        String token = sTokens.get(account.name);
        if (token == null) throw new GoogleAuthException("No token for " + account.name);
        return token;
    }
}
