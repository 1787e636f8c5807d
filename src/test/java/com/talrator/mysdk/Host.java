package com.talrator.mysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.EditText;

import com.talrator.mysdk.core.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android that Robolectric leaves out: creating the manifest's content providers
 * with the application as their context, binding the manifest's services, and running the
 * stand-in servers (stubs/src/standin) in a child JVM.
 */
public final class Host {

    private static Process backend;

    private Host() {
    }

    /** Starts the stand-in servers once for this JVM; they stop when it exits. */
    public static synchronized void startBackend() throws Exception {
        if (backend != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int attempt = 0; attempt < 40; attempt++) {
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.Backend",
                    System.getProperty("stub.keystore"), System.getProperty("stub.keystore.password"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.equals("STANDIN READY")) {
            }
            if (line != null) {
                backend = process;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    process.destroy();
                    try {
                        process.waitFor();
                    } catch (InterruptedException ignored) {
                    }
                }));
                return;
            }
            // The previous test JVM's servers may still hold the ports for a moment.
            process.waitFor();
            Thread.sleep(500);
        }
        throw new IllegalStateException("stand-in servers did not start");
    }

    /** What Android does at process start beside creating the application. */
    public static Application startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        // Android grants the normal permissions (all the manifest asks for) at install.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < installed.requestedPermissions.length; i++) {
            installed.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        shadowOf(app).grantPermissions(installed.requestedPermissions);
        for (ServiceInfo serviceInfo : info.services) {
            Intent intent = new Intent().setClassName(app, serviceInfo.name);
            Service service = (Service) Robolectric.buildService(Class.forName(serviceInfo.name).asSubclass(Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceInfo.name), service.onBind(intent));
        }
        for (ProviderInfo providerInfo : info.providers) {
            ContentProvider provider = (ContentProvider) Class.forName(providerInfo.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(app, providerInfo);
        }
        return app;
    }

    /** Runs the main looper, letting background threads work, until done or the timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Thrown in place of ending the process, so a test sees that the code asked to exit. */
    public static final class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action with System.exit stopped; returns the status it was called with. */
    @SuppressWarnings("removal")
    public static int expectExit(Action action) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (ExitCalled e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
        throw new AssertionError("System.exit was not called");
    }

    /** Waits until a dialog of the given class is the latest one shown and still showing. */
    public static <T extends Dialog> T awaitDialog(Class<T> cls) throws InterruptedException {
        idleUntil(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!cls.isInstance(dialog) || !dialog.isShowing()) {
            throw new AssertionError(cls.getSimpleName() + " not shown; latest: " + dialog);
        }
        return cls.cast(dialog);
    }

    /** The player fills in the real-name check dialog (IDCheckDialog) and taps the validate button. */
    public static void enter(Dialog idCheck, String name, String rin) {
        ((EditText) idCheck.findViewById(R.id.editTextName)).setText(name);
        ((EditText) idCheck.findViewById(R.id.editTextID)).setText(rin);
        idCheck.findViewById(R.id.btn_validate).performClick();
    }

    /** Creates and resumes the activity that the application was last asked to start, if any. */
    public static Activity startNextActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
