/*
 * Starts the plugins listed as meta-data on the InitProvider entry of the app's manifest, and does
 * nothing when the process name ends in ":CrashProcess". init makes sure CrashManager is set up,
 * then creates every multi-plugin and puts their non-core dependency names on skipList. It then
 * loads the classes whose meta-data value matches the requested type and initializes them. If the
 * privacy-policy flag in shared preferences is set or the type is "plugin.app", all of them run at
 * once; otherwise only core-package classes run now and the rest wait for a Permissions callback.
 * The shared initialized list keeps any class's create from running twice.
 */
package com.talrator.mysdk.core.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.InitProvider;
import com.talrator.mysdk.core.app.Permissions;
import com.talrator.mysdk.core.crash.CrashManager;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public enum AppStartup {

    INSTANCE;

    public static final String PLUGIN_TYPE_APP = "plugin.app";
    public static final String PLUGIN_TYPE_INIT = "plugin.init";
    public static final String PLUGIN_TYPE_MULTI = "plugin.multi";

    /**
     * Classes whose create has completed, in completion order. The enum has one instance, so this
     * list lasts across every init call, and getInitialized hands out this same list object.
     */
    List<Class<? extends Initializer<?>>> initialized = new ArrayList<>();

    // Dependency names of multi-plugins (outside the core package) that are not initialized on their own
    List<String> skipList = new ArrayList<>();

    /**
     * pluginType must be non-null, because it is compared with compareTo and equals.
     */
    public void init(@NonNull Context context, String pluginType) {
        Log.i("MySDK_Common", "AppStartup init. Plugin Type: " +pluginType);

        //if we are in crash process - just exit without initializing anything
        try {
            // Errors while reading the process name are only logged, and startup goes on as if
            // this were a normal process.
            String processName = getProcessName();

            Log.i("MySDK_Common", "Process name: " + processName);

            if(processName != null && processName.endsWith(":CrashProcess")) {
                Log.e("MySDK_Common", "We are in crash process, will not init");
                return;
            }
        } catch (Exception  e) {
            Log.e("MySDK_Common", "Failed to check current process name");
        }

        // The cast needs the context to be an Application instance whenever CrashManager is not
        // yet initialized; any other Context throws ClassCastException.
        if (!CrashManager.INSTANCE.isInitialized()) {
            CrashManager.INSTANCE.init((Application) context);
        }

        //first we initialize multi-plugins (they're added to list `initialized` in doInitMultiPlugins() method)
        doInitMultiPlugins(context);

        // Multi-plugins run first so their dependency names are already on skipList when
        // initialize checks it below.
        List<String> pluginNames = getPluginClassNamesFromManifest(context, pluginType);

        List<Class<? extends Initializer<?>>> pluginClasses = getInitializers(pluginNames);

        SharedPreferences privacyPolicyPrefs = context.getSharedPreferences(PrivacyPolicy.PREFS_NAME, Context.MODE_PRIVATE);
        boolean ppAccepted = privacyPolicyPrefs.getBoolean(PrivacyPolicy.PREFS_KEY_PRIVACY_POLICY_ACCEPTED, false);

        if(ppAccepted || (PLUGIN_TYPE_APP.compareTo(pluginType)==0)) {
            doInit(context, pluginClasses);
        } else {
            initCore(context, pluginClasses);
        }
    }

    public List<Class<? extends Initializer<?>>> getInitialized() {
        return initialized;
    }

    // Core plugins are initialized right away, the rest once the permission request is done
    private void initCore(@NonNull Context context, List<Class<? extends Initializer<?>>> pluginClasses) {
        // Split by substring, so any name containing the core package string, such as
        // "com.talrator.mysdk.core.net.X", counts as core.
        List<Class<? extends Initializer<?>>> coreList = new ArrayList<>();
        List<Class<? extends Initializer<?>>> initList = new ArrayList<>();

        for (Class<? extends Initializer<?>> plugin : pluginClasses) {
            if (plugin.getName().contains("com.talrator.mysdk.core.")) {
                coreList.add(plugin);
            } else {
                initList.add(plugin);
            }
        }

        if (coreList.size() > 0) {
            doInit(context, coreList);
        }

        if (initList.size() > 0) {
            // The listener keeps initList and clears it after use, so if the callback fires again
            // doInit loops over nothing.
            Permissions.INSTANCE.registerPermissionsRequestedListener(new Permissions.PermissionsRequestedListener() {
                @Override
                public void onPermissionsRequested() {
                    doInit(context, initList);
                    initList.clear();
                }
            });
        }
    }

    /**
     * list holds the chain of classes being initialized. Each top-level class is added before
     * initialize, so a dependency that names it back is not entered. For example, with A depending
     * on B and B depending on A: list is [A]; B is added and initialized; B sees A in list and
     * skips it; B is created and removed; then A is created.
     */
    private void doInit(@NonNull Context context, List<Class<? extends Initializer<?>>> pluginClasses) {
        ArrayList<Class<? extends Initializer<?>>> list = new ArrayList<>();

        for (Class<? extends Initializer<?>> pluginClass : pluginClasses) {
            list.add(pluginClass);
            initialize(context, pluginClass, list);
        }
    }

    /**
     * Recursively collects dependency names starting from a multi-plugin. Each dependency that is
     * an Initializer is only constructed, and never created, so its own dependency names can be
     * read.
     */
    private void handleMultiPluginDependencies(@NonNull Context context, Object mplugin) {
        Log.i("MySDK_Common", "handleMultiPluginDependencies() - IN");
        List<String> dependencyList = new ArrayList<>();
        if (mplugin instanceof MultiPluginInitializer) {
            dependencyList = ((MultiPluginInitializer) mplugin).getDependencyNames();
        }
        for (String depName : dependencyList) {
            // A name already on the skip list was handled before, so plugins naming each other
            // are not entered again.
            boolean handled = skipList.contains(depName);
            // Core-package names are never added to skipList, so core dependencies still go
            // through the normal initialize path.
            if (!handled && !depName.contains("com.talrator.mysdk.core.")) {
                skipList.add(depName);
            }
            Log.i("MySDK_Common", "found multi-plugin dependency : " + depName);
            try {
                // A missing class or a failing constructor is logged, and the loop moves on to the
                // next name.
                Class<?> dependency = Class.forName(depName);

                if (!handled && Initializer.class.isAssignableFrom(dependency)) {
                    Initializer<?> depInstance = (Initializer<?>) dependency.getDeclaredConstructor().newInstance();
                    handleMultiPluginDependencies(context, depInstance);
                }
            } catch (Exception e) {
                Log.e("MySDK_Common", "multi-plugin exception : " + e.toString());
            }
        }

    }

    /**
     * Multi-plugins are created directly, without their dependencies() being walked. If
     * construction or create throws, the class is not added to initialized, so a later init call
     * tries it again.
     */
    private void doInitMultiPlugins(@NonNull Context context) {
        Log.i("MySDK_Common", "doInitMultiPlugins() - IN");

        List<String> pluginNames = getPluginClassNamesFromManifest(context, PLUGIN_TYPE_MULTI);
        List<Class<? extends Initializer<?>>> initList = getInitializers(pluginNames);

        for (Class<? extends Initializer<?>> cl : initList) {
            if (!initialized.contains(cl)) {
                try {
                    Initializer<?> initializer = cl.getDeclaredConstructor().newInstance();
                    initializer.create(context);
                    initialized.add(cl);

                    handleMultiPluginDependencies(context, initializer);

                } catch (Exception e) {
                    Log.e("MySDK_Common", "Error initializing multi-plugin " + cl.getName() + ": " + e.toString());
                }
            } else {
                Log.w("MySDK_Common", "Multi-plugin " + cl.getName() + " already initialized ");
            }
        }
    }

    /**
     * Depth-first: every dependency of cl is initialized before cl's own create, and list guards
     * against cycles within a single doInit pass.
     */
    private void initialize(Context context, Class<? extends Initializer<?>> cl, ArrayList<Class<? extends Initializer<?>>> list) {
        Log.i("MySDK_Common", "Trying to initialize plugin " + cl.getName());

        // Skip-listed names return here without being created and without being removed from list.
        if (skipList.contains(cl.getName())) {
            return;
        }

        if (!initialized.contains(cl)) {
            try {
                Initializer<?> initializer = cl.getDeclaredConstructor().newInstance();
                List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                for (Class<? extends Initializer<?>> dependency : dependencies) {
                    Log.i("MySDK_Common", "Initializing dependency " + dependency.getName() + " for plugin " + cl.getName());
                    // A dependency that is already done, or is already in the current chain, is
                    // not entered again. This is what stops dependency cycles from recursing
                    // forever.
                    if (!initialized.contains(dependency) && !list.contains(dependency)) {
                        list.add(dependency);
                        initialize(context, dependency, list);
                    } else {
                        Log.e("MySDK_Common", "Dependency " + dependency.getName() + " already initialized");
                    }
                }
                // create runs only after the dependency loop, so each dependency's create comes
                // first.
                initializer.create(context);
                initialized.add(cl);
                list.remove(cl);
                Log.i("MySDK_Common", "Plugin " + cl.getName() + " initialized.");
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException |
                     NoSuchMethodException e) {
                Log.e("MySDK_Common", "Error initializing plugin " + cl.getName() + ": " + e.toString());
            }
        } else {
            Log.e("MySDK_Common", "Plugin " + cl.getName() + " already initialized.");
            list.remove(cl);
        }
    }

    /**
     * Meta-data keys are class names and values are plugin types. If the provider is not found or
     * has no meta-data, the result is an empty list. Order follows the Bundle's key set, so only
     * dependencies() sets the order between plugins.
     */
    private List<String> getPluginClassNamesFromManifest(@NonNull Context context, String pluginType) {
        List<String> result = new ArrayList<>();

        try {
            ComponentName cn = new ComponentName(context.getPackageName(), InitProvider.class.getName());
            ProviderInfo info = context.getPackageManager().getProviderInfo(cn, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return result;
            }
            Set<String> keys = metaData.keySet();

            for (String s : keys) {
                // getString gives null for a key whose value is not a string, so such entries
                // never match a plugin type.
                if (pluginType.equals(metaData.getString(s))) {
                    Log.i("MySDK_Common", "Found plugin class " + s);
                    result.add(s);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps, in input order, only the names that load and whose classes are Initializer subtypes.
     * Names that fail to load are logged and dropped.
     */
    private List<Class<? extends Initializer<?>>> getInitializers(List<String> pluginNames) {
        List<Class<? extends Initializer<?>>> result = new ArrayList<>();

        for (String className : pluginNames) {
            try {
                Class<?> cls = Class.forName(className);

                if (Initializer.class.isAssignableFrom(cls)) {
                    Log.i("MySDK_Common", "Plugin class " + className + " is a valid Initializer.");
                    result.add((Class<? extends Initializer<?>>) cls);
                } else {
                    Log.e("MySDK_Common", "Plugin class " + className + " is not a valid Initializer.");
                }
            } catch (ClassNotFoundException e) {
                Log.e("MySDK_Common", "Error reading metadata: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * On API 28 and later this uses Application.getProcessName. Earlier versions call the static
     * ActivityThread.currentProcessName through reflection, with a null receiver. Reflection
     * exceptions propagate to the caller.
     */
    public static String getProcessName() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        // Using reflection since ActivityThread is an internal API
        @SuppressLint("PrivateApi") Class<?> activityThread = Class.forName("android.app.ActivityThread");
        String methodName = "currentProcessName";

        @SuppressLint("DiscouragedPrivateApi") Method getProcessName = activityThread.getDeclaredMethod(methodName);
        return (String) getProcessName.invoke(null);
    }

}
