/*
 * Builds the SDK's user-agent string once, at class load, from the SDK version name, device model
 * and Android release.
 */
package com.taldelor.live.core.utils;

import android.os.Build;

import com.taldelor.live.core.BuildConfig;

import java.util.Locale;

/**
 * <p><b>UA</b></p>
 */
public class UserAgentUtil {

    public static final String USER_AGENT = String.format(Locale.ENGLISH, "TaldelorLiveSDK/%s (%s; Android %s Mobile)", BuildConfig.VERSION_NAME, Build.MODEL, Build.VERSION.RELEASE);
}
