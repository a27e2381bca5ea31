/*
 * Runs the bridge from start to finish inside Robolectric and prints each result. It creates the
 * host service, registers its binder for the service component, binds the bridge and idles the
 * main looper so the connection is delivered. It then sends a heartbeat, a ping, a training mode,
 * a session context and an IMU reading through the bridge, reads each back, and unbinds.
 */
package com.valratra.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.valratra.runtimehost.ValratraRuntimeForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's example: Robolectric plays the Android host, and the stand-in in stubs/ plays the
 * runtime host app. Run it with: mvn -q test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so the binder handed out below
        // belongs to a live service object.
        ValratraRuntimeForegroundService host = Robolectric.setupService(ValratraRuntimeForegroundService.class);
        // Robolectric gives this binder to any bindService call aimed at this component, so the
        // bridge's bind reaches the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValratraRuntimeForegroundService.class), host.onBind(null));
        System.out.println("bind: " + ValratraRuntimeClientBridge.bind(app));
        // Robolectric posts the connection callback to the main looper, and idling runs it, so
        // isBound and the calls below see a connected service.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isBound: " + ValratraRuntimeClientBridge.isBound());

        ValratraRuntimeClientBridge.sendMotorHeartbeat();
        System.out.println("ping: " + ValratraRuntimeClientBridge.ping());
        MotorCommandResult result = ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.ECCENTRIC_OVERLOAD, 22.5f);
        System.out.println("setMotorTrainingMode: " + result.decision + ", emitted " + result.emittedToHardware
                + ", " + result.reason);
        MotorRuntimeState state = ValratraRuntimeClientBridge.getLatestMotorState();
        System.out.println("motor state: available " + state.available + ", mode "
                + MotorTrainingMode.fromWireValue(state.lastKey) + ", seqId " + state.seqId + ", dataAgeMs " + state.dataAgeMs);
        ValratraRuntimeClientBridge.updateSessionContext("{\"user\":\"ann\",\"exercise\":\"row\"}");
        System.out.println("session context: " + ValratraRuntimeClientBridge.getSessionContextJson());
        // These 19 values hold two full frames of 9 plus one more value, and the bridge reshapes
        // them into frames when it reads the left queue below.
        host.setReading("leftImuQueue", new float[] {0, 0, 9.8f, 0.1f, 0, 0, 1, 0, 0, 0, 0, 9.7f, 0.2f, 0, 0, 1, 0, 0, 5});
        for (float[] frame : ValratraRuntimeClientBridge.getLeftHandleIMUQueue()) {
            System.out.println("left IMU frame: " + Arrays.toString(frame));
        }

        ValratraRuntimeClientBridge.unbind();
        System.out.println("isBound after unbind: " + ValratraRuntimeClientBridge.isBound());
    }
}
