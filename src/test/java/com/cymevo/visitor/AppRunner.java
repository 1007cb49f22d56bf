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

    /** Singletons of earlier tests, kept from the garbage collector (see resetAppSingletons). */
    private static final java.util.List<Object> RETIRED = new java.util.ArrayList<>();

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
        ClassLoader cl = bootstrappedMethod.getDeclaringClass().getClassLoader();
        drainBackgroundWork(cl);
        resetLibrarySingletons(cl);
        resetAppSingletons(cl);
        super.afterTest(method, bootstrappedMethod);
        setInstallContentProviders(false); // the sandbox (and this flag) is shared with other runners' tests
    }

    /**
     * Lets the app's background work that a test started (AsyncTasks, WorkManager's workers, and
     * what they post to the main looper) finish before the test's environment goes, so that none
     * of it runs on into the next test (at most 30 s).
     */
    static void drainBackgroundWork(ClassLoader cl) {
        try {
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor)
                    Class.forName("android.os.AsyncTask", true, cl).getField("THREAD_POOL_EXECUTOR").get(null);
            Method idle = Class.forName("org.robolectric.shadows.ShadowLooper", true, cl).getMethod("idleMainLooper");
            java.lang.reflect.Field wm = Class.forName("androidx.work.impl.WorkManagerImpl", false, cl).getDeclaredField("sDefaultInstance");
            wm.setAccessible(true);
            long end = System.currentTimeMillis() + 30000;
            int quiet = 0;
            while (quiet < 3 && System.currentTimeMillis() < end) {
                idle.invoke(null);
                Object manager = wm.get(null);
                boolean working = manager != null && (Boolean) invoke(invoke(manager, "getProcessor"), "hasWork");
                quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !working ? quiet + 1 : 0;
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // library not on the class path
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * The app keeps its data sources, database helpers and open databases in static singletons,
     * which outlive the test's Application and data directory: the next test would read the last
     * one's tables. Like a new process, each test starts without them: every static, non-final
     * field of an already initialised app class that holds the class itself, a database, a
     * database helper or a context is cleared.
     */
    static void resetAppSingletons(ClassLoader cl) {
        // The old singletons stay referenced: the database helpers' finalize() closes whatever their
        // static fields hold by then, which would be the next test's databases.
        try {
            java.net.URL root = cl.getResource("com/cymevo/visitor/Login.class");
            if (root == null || !"file".equals(root.getProtocol())) return;
            java.nio.file.Path base = java.nio.file.Paths.get(root.toURI()).getParent().getParent().getParent().getParent();
            java.lang.reflect.Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
            Class<?> db = Class.forName("android.database.sqlite.SQLiteDatabase", false, cl);
            Class<?> helper = Class.forName("android.database.sqlite.SQLiteOpenHelper", false, cl);
            Class<?> context = Class.forName("android.content.Context", false, cl);
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(base.resolve("com/cymevo/visitor"))) {
                for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                    String name = base.relativize(f).toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, cl);
                    if (unsafe.shouldBeInitialized(c)) continue;
                    for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                        int m = field.getModifiers();
                        Class<?> type = field.getType();
                        if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                        if (type == c || db.isAssignableFrom(type) || helper.isAssignableFrom(type) || context.isAssignableFrom(type)) {
                            field.setAccessible(true);
                            Object old = field.get(null);
                            if (old != null) RETIRED.add(old);
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            throw new IllegalStateException("could not reset the app's singletons", e);
        }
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
