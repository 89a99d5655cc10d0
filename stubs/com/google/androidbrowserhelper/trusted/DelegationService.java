/*
 * Stand-in for android-browser-helper's DelegationService, which no registry reachable here serves.
 * The served androidx.browser TrustedWebActivityService does the work: it answers whether
 * notifications are on, posts them with the NotificationManager and passes on extra commands.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegationService extends TrustedWebActivityService {

    /** Trusts the browser that the launcher's VIEW intent opens. */
    @Override
    public TokenStore getTokenStore() {
        // Unlike the library's store, which keeps the token in SharedPreferences, store here
        // ignores the token and load trusts whichever browser handles https links by default.
        return new TokenStore() {
            @Override
            public Token load() {
                ResolveInfo browser = getPackageManager().resolveActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
                        PackageManager.MATCH_DEFAULT_ONLY);
                return browser == null ? null
                        : Token.create(browser.activityInfo.packageName, getPackageManager());
            }

            @Override
            public void store(Token token) {
            }
        };
    }
}
