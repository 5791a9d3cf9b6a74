/*
 * Tests SandboxApplication64 under Robolectric. The start helper installs a package whose
 * application class is SiblingApplication, builds a base context with a real PathClassLoader and a
 * chosen package name, and attaches a new SandboxApplication64 to it. The tests then fire the
 * lifecycle callbacks and check two things: the loader's internal pathList, read by reflection,
 * for the sibling's native directory and APK; and SiblingApplication.calls for which callbacks
 * reached the sibling and in what order. setUp must clear that static list before each test.
 */
package com.pelsavio.tmmssandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SandboxApplication64Test {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File ownLibs;
    private File siblingLibs;
    private File siblingApk;
    private PathClassLoader loader;

    @Before
    public void setUp() throws Exception {
        // The list is static, so it outlives each test, and entries left by an earlier test would
        // break the exact list comparisons.
        SiblingApplication.calls.clear();
        ownLibs = temp.newFolder("own-libs");
        siblingLibs = temp.newFolder("sibling-libs");
        // The APK file stays empty; the tests only check that its path appears as a zip entry in
        // the loader.
        siblingApk = temp.newFile("sibling.apk");
    }

    /**
     * Does the device's part of a start: installs the stand-in as siblingPackage, gives the app a
     * base context named hostPackage whose class loader is a real PathClassLoader, and attaches a
     * new SandboxApplication64 to it as the host does.
     */
    private SandboxApplication64 start(final String hostPackage, String siblingPackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = siblingPackage;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = siblingPackage;
        info.applicationInfo.className = SiblingApplication.class.getName();
        info.applicationInfo.nativeLibraryDir = siblingLibs.getPath();
        info.applicationInfo.publicSourceDir = siblingApk.getPath();
        Application host = RuntimeEnvironment.getApplication();
        // Installing into the host's package manager is what lets the app find siblingPackage;
        // withNoSiblingLogsItAndRunsAlone never does this, which is how it reaches the not-found
        // case.
        shadowOf(host.getPackageManager()).installPackage(info);

        // With an empty dex path the loader starts with no dex elements and ownLibs as its only
        // native directory, so anything the app adds afterwards stands apart in the assertions.
        loader = new PathClassLoader("", ownLibs.getPath(), getClass().getClassLoader());
        Context base = new ContextWrapper(host.getBaseContext()) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }

            @Override
            public String getPackageName() {
                return hostPackage;
            }
        };
        SandboxApplication64 app = new SandboxApplication64();
        // callAttach hands the app its base context the way the framework does before onCreate, so
        // the overridden class loader and package name are what the app sees.
        shadowOf(app).callAttach(base);
        return app;
    }

    private static Object field(Object obj, String name) throws Exception {
        // The loop climbs the class chain until the field is found; it ends only by returning, or
        // by an exception once getSuperclass gives null.
        for (Class<?> c = obj.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields read here are not public.
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
    }

    /**
     * The order of these calls fixes the order expected in SiblingApplication.calls.
     */
    private static void callEveryCallback(Application app, Configuration config) {
        app.onCreate();
        app.onConfigurationChanged(config);
        app.onLowMemory();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTerminate();
    }

    @Test
    public void joinsTheSiblingAndHandsItEveryCallback() throws Exception {
        SandboxApplication64 app = start("com.pelsavio.tmmssandbox64", "com.pelsavio.tmmssandbox");
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        callEveryCallback(app, config);

        Object pathList = field(loader, "pathList");
        // The own directory stays first and the sibling's is appended after it, not put ahead of
        // it.
        assertEquals(Arrays.asList(ownLibs, siblingLibs), field(pathList, "nativeLibraryDirectories"));
        assertEquals("[directory \"" + ownLibs + "\", directory \"" + siblingLibs + "\"]",
                Arrays.toString((Object[]) field(pathList, "nativeLibraryPathElements")));
        // Only the sibling APK is present, because the loader was built with an empty dex path.
        assertEquals("[zip file \"" + siblingApk + "\"]", Arrays.toString((Object[]) field(pathList, "dexElements")));
        // The sibling's onCreate reports the host's package name, com.pelsavio.tmmssandbox64, so
        // the sibling runs on the host's context rather than on one of its own.
        assertEquals(Arrays.asList(
                "onCreate com.pelsavio.tmmssandbox64",
                "onConfigurationChanged " + config,
                "onLowMemory",
                "onTrimMemory " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                "onTerminate"), SiblingApplication.calls);
    }

    @Test
    public void withNoSiblingLogsItAndRunsAlone() {
        // This test uses Robolectric's own application, which the assertions show is a
        // SandboxApplication64 for com.pelsavio.tmmssandbox64, and no sibling package is
        // installed.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SandboxApplication64);
        assertEquals("com.pelsavio.tmmssandbox64", app.getPackageName());

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SandboxApplication64.TAG)) {
            // The |= keeps the flag set once any entry matches; a match needs a
            // NameNotFoundException whose message is the sibling package name.
            logged |= item.throwable instanceof NameNotFoundException
                    && "com.pelsavio.tmmssandbox".equals(item.throwable.getMessage());
        }
        assertTrue(logged);

        callEveryCallback(app, new Configuration());
        // An empty list shows that nothing is handed on when no sibling was found, and that the
        // callbacks still run without throwing.
        assertEquals(Collections.emptyList(), SiblingApplication.calls);
    }

    @Test
    public void mapsTheDebugNameAndKeepsOtherNames() {
        // A host named com.pelsavio.tmmssandbox64.debug must look up
        // com.pelsavio.tmmssandbox.debug; only that package is installed, so a wrong mapping would
        // find no sibling and this assertion would fail.
        start("com.pelsavio.tmmssandbox64.debug", "com.pelsavio.tmmssandbox.debug").onCreate();
        assertEquals(Arrays.asList("onCreate com.pelsavio.tmmssandbox64.debug"), SiblingApplication.calls);

        SiblingApplication.calls.clear();
        // A name without the 64 part is looked up unchanged.
        start("com.pelsavio.tmmssandbox", "com.pelsavio.tmmssandbox").onCreate();
        assertEquals(Arrays.asList("onCreate com.pelsavio.tmmssandbox"), SiblingApplication.calls);
    }
}
