package com.dormevan.crystal.server;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;
import com.pelmezo.ktv.systemservice.TsSystemServiceDevice;
import com.pelmezo.ktv.tssystemapi.TSSystemServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does around the app: runs the services it starts (Robolectric only records
 * them), answers the TS system service bind, and runs the main looper in real time.
 */
public class Device {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * The static state of the app as a new process has it.
     */
    static void freshProcess() {
        Thread server = (Thread) get(CrystalServer.class, "localThread");
        if (server != null) {
            server.interrupt();
        }
        set(CrystalServerApp.class, "context", null);
        set(CSCConfigGlobal.class, "instance", null);
        set(HintDialog.class, "instance", null);
        set(ToastDialog.class, "instance", null);
        set(CheckUpgradeService.class, "ctcAddress", null);
        set(CheckUpgradeService.class, "cdnBUrl", null);
        set(CrystalServer.class, "localThread", null);
        set(MainActivity.class, "appContext", null);
        set(MainActivity.class, "overlayView", null);
        set(TSSystemServiceHelper.class, "instance", null);
        set(CheckUpgradeService.class, "bRun", false);
        set(NtpTimeService.class, "hasWriteRTC", false);
        services.clear();
    }

    /**
     * Registers the TS system service stand-in for the helper's bind intent.
     */
    public static TsSystemServiceDevice tsSystemService() {
        TsSystemServiceDevice service = new TsSystemServiceDevice();
        Intent intent = new Intent("com.pelmezo.ktv.tssystemservice.TSSystemService");
        intent.setPackage("com.pelmezo.ktv.tssystemservice");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.pelmezo.ktv.tssystemservice", "TSSystemService"), service);
        return service;
    }

    /**
     * Runs each service started since the last call: created once, then given each start.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (Exception e) {
                continue; // not a service of this app, such as the Titan service
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the main looper and the started services in real time for the given time.
     */
    public static void run(Duration duration) {
        waitFor(() -> false, duration);
    }

    /**
     * Runs the main looper and the started services in real time until the condition holds; false
     * when it still does not after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        long last = System.nanoTime();
        while (true) {
            runStartedServices();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Writes the local global_config.yaml and records the running version, so that a launch keeps
     * this copy.
     */
    public static void writeConfig(String ctc, String cdnBUrl, int serverPort) {
        FileUtils.write2File("ctc:\n  ip_and_port: " + ctc + "\nerp:\n  cdnUrl: " + cdnBUrl + "\n  cdnBUrl: " + cdnBUrl
                + "\nserver:\n  port: " + serverPort + "\nswitch_env:\n  password: hhc123\n", PathUtils.getCrystalServerPath("global_config.yaml"));
        CrystalUtils.updateUpgradePrefValue("appVersion", "1.0.0");
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The views the app shows in overlay windows.
     */
    public static List<View> windowViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * The text of the overlay toast shown now, or null.
     */
    public static String toastText() {
        for (View view : windowViews()) {
            TextView hint = view.findViewById(R.id.textview_hint);
            if (hint != null) {
                return hint.getText().toString();
            }
        }
        return null;
    }

    public static String appLog() {
        String log = FileUtils.readFileContent(PathUtils.getCrystalServerPath("CrystalServerApp.log"));
        return log == null ? "" : log;
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
