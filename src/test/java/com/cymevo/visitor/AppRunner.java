package com.cymevo.visitor;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * RobolectricTestRunner that, like a device, creates the ContentProviders declared in the
 * (merged) manifest before Application.onCreate: androidx.startup's InitializationProvider
 * (-> WorkManager), FirebaseInitProvider (-> FirebaseApp). Robolectric 4.18.1 has the code
 * (AndroidTestEnvironment.installContentProviders) but leaves it switched off.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    private Object env;

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        env = ((AndroidSandbox) sandbox).getTestEnvironment();
        setInstallContentProviders(true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private void setInstallContentProviders(boolean on) {
        try {
            env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric changed: no AndroidTestEnvironment.setInstallContentProviders", e);
        }
    }

    /**
     * Robolectric makes a new Application per test but keeps the sandbox (and so every library's
     * static singletons) for all tests with the same SDK/config: without this reset after each
     * test, test 2+ get
     * test 1's WorkManager (androidx.startup's AppInitializer remembers it was initialized),
     * FirebaseApp and Picasso, and WorkManager.initialize()/FirebaseApp.initializeApp() in a
     * test Application throw "already initialized". Must run while the test's Android
     * environment is up (writing a static runs the class's static initializer, and e.g.
     * Picasso's needs the main Looper): tests on the stock runner call it from an @After.
     */
    public static void resetLibrarySingletons(ClassLoader cl) {
        setStatic(cl, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        setStatic(cl, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic(cl, "androidx.startup.AppInitializer", "sInstance", null);
        invokeStatic(cl, "com.google.firebase.FirebaseApp", "clearInstancesForTest", null, null);
        setStatic(cl, "com.squareup.picasso.Picasso", "singleton", null);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        resetLibrarySingletons(bootstrappedMethod.getDeclaringClass().getClassLoader());
        super.afterTest(method, bootstrappedMethod);
        setInstallContentProviders(false); // the sandbox (and this flag) is shared with other runners' tests
    }

    private static void setStatic(ClassLoader cl, String cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = Class.forName(cls, false, cl).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // library not on the class path
        }
    }

    private static void invokeStatic(ClassLoader cl, String cls, String name, String paramType, Object arg) {
        try {
            Class<?> c = Class.forName(cls, false, cl);
            Method m = paramType == null ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, Class.forName(paramType, false, cl));
            m.setAccessible(true);
            if (paramType == null) m.invoke(null); else m.invoke(null, arg);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // library not on the class path
        }
    }
}
