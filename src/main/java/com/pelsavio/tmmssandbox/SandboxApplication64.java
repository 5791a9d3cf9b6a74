/*
 * Makes this application stand in for the application of a sibling package whose name differs only
 * by a "64" suffix. During attachBaseContext it reads that package's ApplicationInfo and adds its
 * native library directory to this app's class loader. It then rebuilds the loader's dex elements
 * from the sibling's APK, all through reflective access to the loader's internal pathList object.
 * Finally it instantiates the sibling's Application class and gives it the same base context. Each
 * lifecycle callback below is forwarded to that instance once it exists.
 */
package com.pelsavio.tmmssandbox;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SandboxApplication64 extends Application {

    static final String TAG = "SandboxApplication64";

    /**
     * Set only when attachBaseContext completes without an exception; while it is null, every
     * forwarding callback does nothing beyond the superclass call.
     */
    private Application delegate;

    /**
     * Reads a possibly private field, retrying on each superclass when the name is not declared on
     * the current class. It returns null both when no class in the chain declares the field and
     * when access fails, so callers cannot tell a missing field from a null value.
     */
    private static Object getFieldValue(Class clazz, String fieldName, Object obj) {
        Object ret = null;
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            ret = field.get(obj);
        } catch (NoSuchFieldException ex) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                ret = getFieldValue(superClazz, fieldName, obj);
            } else {
                Log.e(TAG, "getField(clazz) reached super Object but still can't find field", ex);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getField(clazz) error", ex);
        }
        return ret;
    }

    /**
     * Looks up the method only on the given class, with no superclass walk. Pass null as obj for a
     * static method; any failure is logged and yields null, which callers test for.
     */
    private static Object invokeMethod(Class clazz, String methodName, Object obj, Object[] args, Class[] types) {
        Object ret = null;
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            ret = method.invoke(obj, args);
        } catch (Exception ex) {
            Log.e(TAG, "invoke(clazz=" + clazz + ") error", ex);
        }
        return ret;
    }

    /**
     * Follows the same superclass walk as getFieldValue; failures are only logged, so a caller
     * cannot tell whether the write happened.
     */
    private static void setFieldValue(Class clazz, String fieldName, Object obj, Object value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (NoSuchFieldException ex) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                setFieldValue(superClazz, fieldName, obj, value);
            } else {
                Log.e(TAG, "setField(clazz) reached super Object but still can't find field", ex);
            }
        } catch (Exception ex) {
            Log.e(TAG, "setField(clazz) error", ex);
        }
    }

    /**
     * Picks the element factory by API level. From M it calls makePathElements with List
     * parameters; earlier levels use makeDexElements with ArrayList parameters.
     */
    private static Object[] makeElements(Class pathListClazz, ArrayList<File> files, File optimizedDirectory,  ArrayList<IOException> suppressedExceptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Object[]) invokeMethod(pathListClazz, "makePathElements", null, new Object[] { files, optimizedDirectory, suppressedExceptions },  new Class[] {
                    List.class, File.class, List.class });
        } else {
            return (Object[]) invokeMethod(pathListClazz, "makeDexElements", null, new Object[] { files, optimizedDirectory, suppressedExceptions },  new Class[] { 
                    ArrayList.class, File.class, ArrayList.class });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run first, because getPackageName, getPackageManager and getClassLoader below all
        // go through the base context.
        super.attachBaseContext(base);

        Log.i(TAG, "attachBaseContext begin");

        try {
            String pkgName = getPackageName();
            // For example, "pkg64" becomes "pkg", and "pkg64.debug" loses its last 8 characters to
            // give "pkg" before ".debug" is added back, yielding "pkg.debug".
            if (pkgName.endsWith("64")) {
                pkgName = pkgName.substring(0, pkgName.length() - 2);
            } else if (pkgName.endsWith("64.debug")) {
                pkgName = pkgName.substring(0, pkgName.length() - 8) + ".debug";
            }

            PackageManager pm = getPackageManager();
            // If no such package is installed, this throws, the outer catch logs it, and delegate
            // stays null.
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);

            ClassLoader pathClassLoader = getClassLoader();
            Object pathList = getFieldValue(pathClassLoader.getClass(), "pathList", pathClassLoader);
            Class pathListClass = pathList.getClass();

            ArrayList<IOException> suppressedExceptions = new ArrayList<IOException>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<File> nativeLibraryDirectories = (List<File>)getFieldValue(pathList.getClass(), "nativeLibraryDirectories", pathList);

                // The directory list is copied before the new directory is appended at its end,
                // and the copy replaces the field.
                ArrayList<File> newNativeLibraryDirectories = new ArrayList<File>(nativeLibraryDirectories);
                newNativeLibraryDirectories.add(new File(ai.nativeLibraryDir));
                setFieldValue(pathListClass, "nativeLibraryDirectories", pathList, newNativeLibraryDirectories);

                Object[] allNativeLibraryPathElements = makeElements(pathListClass, newNativeLibraryDirectories, null, suppressedExceptions);
                // From O, the one-argument makePathElements result replaces the elements built
                // just above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    allNativeLibraryPathElements = (Object[])invokeMethod(pathListClass, "makePathElements", null, new Object [] { newNativeLibraryDirectories },  new Class[] {
                            List.class });
                }
                if (allNativeLibraryPathElements == null) {
                    throw new IllegalStateException("nativeLibraryPathElements not made");
                }
                setFieldValue(pathListClass, "nativeLibraryPathElements", pathList, allNativeLibraryPathElements);
            } else {
                File[] nativeLibraryDirectories = (File[])getFieldValue(pathList.getClass(), "nativeLibraryDirectories", pathList);

                // Below M the directories are an array, and the sibling's directory goes in at
                // index 0, ahead of the existing entries.
                File[] newNativeLibraryDirectories = new File[nativeLibraryDirectories.length + 1];
                newNativeLibraryDirectories[0] = new File(ai.nativeLibraryDir);
                System.arraycopy(nativeLibraryDirectories, 0, newNativeLibraryDirectories, 1, nativeLibraryDirectories.length);
                setFieldValue(pathListClass, "nativeLibraryDirectories", pathList, newNativeLibraryDirectories);
            }

            // The new element array is built from the sibling's APK alone, and it replaces
            // dexElements outright rather than adding to it.
            ArrayList<File> dexFiles = new ArrayList<File>();
            dexFiles.add(new File(ai.publicSourceDir));
            Object[] newDexElements = makeElements(pathListClass, dexFiles, null, suppressedExceptions);
            if (newDexElements == null) {
                throw new IllegalStateException("dexElements not made");
            }
            setFieldValue(pathListClass, "dexElements", pathList, newDexElements);

            // Loads the sibling's Application class through the rewritten loader and creates it
            // with its no-argument constructor.
            delegate = (Application)pathClassLoader.loadClass(ai.className).newInstance();
            // attachBaseContext is a protected method declared on ContextWrapper, so it is invoked
            // reflectively on that class, which hands the delegate the same base context.
            invokeMethod(ContextWrapper.class, "attachBaseContext", delegate, new Object[] { base }, new Class[] { Context.class });

            Log.i(TAG, "attachBaseContext end");

        } catch (Exception ex) {
            Log.e(TAG, "attachBaseContext error", ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This same null check guards every forwarded callback, so a failed attach leaves only
        // this application's own behaviour.
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (delegate != null) {
            delegate.onCreate();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (delegate != null) {
            delegate.onLowMemory();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (delegate != null) {
            delegate.onTerminate();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (delegate != null) {
            delegate.onTrimMemory(level);
        }
    }
}
