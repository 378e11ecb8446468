package com.cydalin.vlogit.shadows;

import android.content.Context;

import com.cydalin.vlogit.util.AppUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: runs and tests here begin behind the app's signature check (a Robolectric build of the app is not signed
 * with the release key). Nothing else of AppUtils is touched; the package-name check stays in force.
 */
@Implements(AppUtils.class)
public class ShadowAppUtils {
    @Implementation
    protected static void verifySignature(Context context) {
    }
}
