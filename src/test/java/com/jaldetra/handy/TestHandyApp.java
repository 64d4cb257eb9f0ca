/*
 * Prepares Robolectric's new application for each test before HandyApp's own start, in the order
 * below.
 */
package com.jaldetra.handy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for HandyApp (its Test + application class convention). It does the
 * host's part of a process start, which Robolectric leaves out: fresh androidx.startup and
 * WorkManager singletons, the manifest's InitializationProvider created, the device online.
 * Then HandyApp starts as it does on a device.
 */
public class TestHandyApp extends HandyApp {

    @Override
    public void onCreate() {
        // Robolectric builds a new application per test in one JVM, so without this these statics
        // would keep the previous test's AppInitializer and WorkManager, bound to an old context.
        clear(AppInitializer.class, "sInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        // The provider is created only after the statics are cleared, so its initializers,
        // WorkManager's among them, build against this application.
        Robolectric.setupContentProvider(InitializationProvider.class,
                getPackageName() + ".androidx-startup");

        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network is marked internet-capable and validated before super.onCreate, so
        // whatever HandyApp starts sees the device online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        super.onCreate();
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target sets the static field; a field that isn't found fails the start
            // instead of being skipped.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
