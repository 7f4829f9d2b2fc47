/*
 * Robolectric tests of TSSystemApi's forwarding to a TsSystemService. The first binds through
 * TSSystemServiceHelper and waits for the connect callback before calling. It then checks the
 * results against the in-process TsSystemServiceDevice and the commands that device recorded. The
 * second builds TSSystemApi over a service whose every call throws RemoteException and pins the
 * value each wrapper returns instead.
 */
package com.pelmezo.ktv.tssystemapi;

import android.os.RemoteException;

import com.dormevan.crystal.server.Device;
import com.pelmezo.ktv.systemservice.TsSystemService;
import com.pelmezo.ktv.systemservice.TsSystemServiceDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TSSystemApiTest {

    @Test
    public void boundHelperForwardsCallsToTheSystemService() {
        // The last assertion reads this object's commands list, so it must be the same instance
        // the helper's bind reaches.
        TsSystemServiceDevice device = Device.tsSystemService();
        // The listener writes the connected API here, and the wait below polls it.
        AtomicReference<TSSystemApi> api = new AtomicReference<>();
        TSSystemServiceHelper helper = TSSystemServiceHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onConnected(TSSystemApi connected) {
                api.set(connected);
            }

            @Override
            public void onDisconnected() {
            }
        });
        assertTrue(helper.bindService());
        // Fails after 5 seconds instead of hanging if onConnected never fires.
        assertTrue(Device.waitFor(() -> api.get() != null, Duration.ofSeconds(5)));
        assertEquals(0, api.get().doCmd("sync"));
        // The device keeps GPIO values in memory under the key "B3". So the 1 set here is what
        // gpioBitGet reads back below.
        assertEquals(0, api.get().gpioBitSet('B', '3', 1));
        assertEquals(1, api.get().gpioBitGet('B', '3'));
        // Only doCmd records a command; the GPIO calls add nothing, so the list holds exactly
        // "sync".
        assertEquals(Collections.singletonList("sync"), device.commands);
    }

    @Test
    public void remoteExceptionGivesMinusOneZeroForRtcTimeOrNull() {
        // A dynamic proxy with a handler that throws RemoteException for any method, so every
        // TSSystemApi call reaches its failure path.
        TsSystemService failing = (TsSystemService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TsSystemService.class}, (proxy, method, args) -> {
                    throw new RemoteException("gone");
                });
        TSSystemApi api = new TSSystemApi(failing);
        assertEquals(-1, api.doCmd("x"));
        assertEquals(-1, api.getFlashSpace());
        // On failure setRtcTime is expected to give 0, not the -1 that setTime gives below.
        assertEquals(0, api.setRtcTime(2026, 12, 16, 8, 0, 0));
        assertEquals(-1, api.setTime(2026, 12, 16, 8, 0, 0));
        // A failed getRtcTime is expected to give null rather than a number.
        assertNull(api.getRtcTime());
    }
}
