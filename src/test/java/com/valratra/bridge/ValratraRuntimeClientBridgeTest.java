/*
 * Checks the bridge's static calls against the host service run inside Robolectric. Before each
 * test, a new service object is created and its binder is registered for the runtime component,
 * the bridge binds, and the main looper is idled so the connection is delivered. After each test
 * the bridge unbinds, so no binding carries over. The first group of tests sends values through
 * the bridge and reads them back from the service's record. The second group checks not-bound
 * values, failed binds, error replies and the parsers' defaults for missing or unreadable input.
 */
package com.valratra.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.valratra.runtimehost.ValratraRuntimeForegroundService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValratraRuntimeClientBridgeTest {
    /**
     * The component the bridge starts and binds, which is the name the service's binder is
     * registered under in the setup.
     */
    private static final ComponentName RUNTIME = new ComponentName("com.valratra.runtimehost",
            "com.valratra.runtimehost.ValratraRuntimeForegroundService");

    /**
     * Both fields are refilled before every test, so each test starts from a service with an empty
     * record.
     */
    private Application app;
    private ValratraRuntimeForegroundService host;

    @Before
    public void bindToStandIn() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.setupService(ValratraRuntimeForegroundService.class);
        // The intent is not used by this service's onBind, so null is enough to get its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(RUNTIME, host.onBind(null));
        assertTrue(ValratraRuntimeClientBridge.bind(app));
        // The connection callback runs only when the main looper is idled, so this step must come
        // before any call that needs the binding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unbind() {
        // The bridge is used through static methods, so without this unbind the binding would
        // carry into the next test.
        ValratraRuntimeClientBridge.unbind();
    }

    // ----- calls through the bound stand-in -----

    @Test
    public void bindingStartsTheServiceBindsAndUnbinds() {
        // Binding also starts the service, so Robolectric records a started service with the
        // runtime component.
        assertEquals(RUNTIME, shadowOf(app).getNextStartedService().getComponent());
        assertTrue(ValratraRuntimeClientBridge.isBound());
        ValratraRuntimeClientBridge.unbind();
        assertFalse(ValratraRuntimeClientBridge.isBound());
        // Robolectric records the connection handed to unbindService, so exactly one entry shows
        // that unbind released the binding made in the setup.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Binds again through an Activity rather than the Application, to show the bridge can bind
        // again after unbind.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ValratraRuntimeClientBridge.bind(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ValratraRuntimeClientBridge.isBound());
    }

    @Test
    public void runtimeStatusComesFromTheService() throws Exception {
        ValratraRuntimeClientBridge.sendMotorHeartbeat();
        ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.VISCOUS, 8f);
        host.setReading("pose2D", new float[] {1f, 2f});
        host.setReading("leftImuLatest", new float[] {3f});
        // The service counts heartbeats in its record, so the one heartbeat sent above gives a
        // count of 1 here.
        assertEquals("PONG heartbeats=1", ValratraRuntimeClientBridge.ping());
        // VISCOUS goes over the wire as 3, and the service stores that number under the key mode.
        assertEquals(3, new JSONObject(ValratraRuntimeClientBridge.getRuntimeStateJson()).getInt("mode"));
        assertEquals(1, new JSONObject(ValratraRuntimeClientBridge.getHealthStateJson()).getInt("heartbeats"));
        // The debug snapshot is the whole record, so it includes the weight of 8 kg set above.
        assertEquals(8.0, new JSONObject(ValratraRuntimeClientBridge.getDebugSnapshotJson()).getDouble("weightKg"), 0);
        // Only the left reading was set, and keys that are missing are left out of the reply, so
        // the right IMU does not appear.
        assertEquals("{\"leftImuLatest\":[3]}", ValratraRuntimeClientBridge.getDongleStateJson());
        assertEquals("{\"pose2D\":[1,2]}", ValratraRuntimeClientBridge.getCameraStateJson());
        assertEquals("{\"pose2D\":[1,2]}", ValratraRuntimeClientBridge.getLegacyPoseIngestionStateJson());
    }

    @Test
    public void poseAndRuntimeArraysComeFromTheService() {
        host.setReading("pose2D", new float[] {0.5f, 0.25f});
        host.setReading("pose3D", new float[] {1f, 2f, 3f});
        host.setReading("runtimeStats", new float[] {30f});
        assertArrayEquals(new float[] {0.5f, 0.25f}, ValratraRuntimeClientBridge.getLatestPose2D(), 0f);
        assertArrayEquals(new float[] {1f, 2f, 3f}, ValratraRuntimeClientBridge.getLatestPose3D(), 0f);
        assertArrayEquals(new float[] {30f}, ValratraRuntimeClientBridge.getLatestRuntimeStats(), 0f);
    }

    @Test
    public void handleImuDataIsReadAndQueuesAreReshaped() {
        // Fills the queue with 0 to 17, which is two frames of 9, so the assertions can tell which
        // frame each value went to.
        float[] flat = new float[18];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = i;
        }
        host.setReading("leftImuLatest", new float[] {1f});
        host.setReading("rightImuLatest", new float[] {2f});
        host.setReading("leftImuQueue", flat);
        // Nine values make exactly one frame, so the right queue comes back with length 1.
        host.setReading("rightImuQueue", new float[] {7f, 7f, 7f, 7f, 7f, 7f, 7f, 7f, 7f});
        assertArrayEquals(new float[] {1f}, ValratraRuntimeClientBridge.getLeftHandleIMULatest(), 0f);
        assertArrayEquals(new float[] {2f}, ValratraRuntimeClientBridge.getRightHandleIMULatest(), 0f);
        float[][] left = ValratraRuntimeClientBridge.getLeftHandleIMUQueue();
        assertEquals(2, left.length);
        // The second frame starts at flat index 9, so it holds 9 to 17.
        assertArrayEquals(new float[] {9f, 10f, 11f, 12f, 13f, 14f, 15f, 16f, 17f}, left[1], 0f);
        assertEquals(1, ValratraRuntimeClientBridge.getRightHandleIMUQueue().length);
        ValratraRuntimeClientBridge.submitRightStaticEffect(4);
        // Only the right static effect was sent in this test, so the handle state holds that one
        // key.
        assertEquals("{\"rightStaticEffect\":4}", ValratraRuntimeClientBridge.getHandleStateJson());
    }

    @Test
    public void motorCommandsCarryTheCallersValues() throws Exception {
        MotorCommandResult mode = ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.ELASTIC, 12.5f);
        assertTrue(mode.emittedToHardware);
        // ELASTIC is sent as wire value 4, and the service's reason text echoes the mode number
        // and the weight.
        assertEquals("ACCEPTED", mode.decision);
        assertEquals("mode 4 at 12.5 kg", mode.reason);
        // The int overload returns the raw reply. Mode 99 maps to NONE, whose wire value differs
        // from 99, so the service rejects it.
        assertEquals("REJECTED", new JSONObject(ValratraRuntimeClientBridge.setMotorTrainingMode(99, 1f)).getString("decision"));
        // A float weight of 30 prints as 30.0 in the service's reason text.
        assertEquals("weight 30.0 kg", ValratraRuntimeClientBridge.setMotorWeightKg(30f).reason);
        assertEquals("{\"forceControlParams\":{\"gain\":2}}",
                ValratraRuntimeClientBridge.setMotorForceControlParamsJson("{\"gain\":2}"));
        // Mode 4 is active because ELASTIC, wire value 4, was set at the start of this test.
        assertTrue(new JSONObject(ValratraRuntimeClientBridge.queryMotorTrainingMode(4)).getBoolean("active"));
    }

    @Test
    public void motorStateIsParsedFromTheService() throws Exception {
        ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.SPOTTER, 40f);
        ValratraRuntimeClientBridge.sendMotorHeartbeat();
        // This is the second heartbeat in this test, so the count is 2. The count does not carry
        // over from other tests because each test gets a new service.
        assertEquals("{\"heartbeats\":2}", ValratraRuntimeClientBridge.sendMotorHeartbeat());
        MotorRuntimeState state = ValratraRuntimeClientBridge.getLatestMotorState();
        assertTrue(state.available);
        // SPOTTER is sent as wire value 6, which the service reports as lastKey.
        assertEquals(6, state.lastKey);
        // The service reports the heartbeat count as seqId.
        assertEquals(2, state.seqId);
        // The age is the uptime now minus the uptime at the last heartbeat. Robolectric's clock
        // does not move between the two calls, so the age is 0.
        assertEquals(0, state.dataAgeMs);
        // The parsed state keeps the raw reply. Nothing changed in the service since then, so a
        // second read returns the same text.
        assertEquals(state.rawJson, ValratraRuntimeClientBridge.getLatestMotorStateJson());
        assertEquals(40.0, new JSONObject(ValratraRuntimeClientBridge.getMotorControlStateJson()).getDouble("weightKg"), 0);
        assertEquals(2, new JSONObject(ValratraRuntimeClientBridge.getMotorDisconnectDiagnosisJson()).getInt("heartbeats"));
    }

    @Test
    public void perceptionAndPoseFramesComeFromTheService() {
        host.setReading("pose2D", new float[] {4f});
        host.setReading("pose3D", new float[] {5f});
        assertEquals("{\"pose2D\":[4]}", ValratraRuntimeClientBridge.getLatestPoseFrameJson());
        // The perception state lists pose2D and then pose3D. runtimeStats was never set, so it is
        // left out.
        assertEquals("{\"pose2D\":[4],\"pose3D\":[5]}", ValratraRuntimeClientBridge.getPerceptionStateJson());
        assertEquals("{\"pose3D\":[5]}", ValratraRuntimeClientBridge.getLatestBodyPoseFrameJson());
    }

    @Test
    public void sessionContextAndTrainingIntentReachTheService() {
        ValratraRuntimeClientBridge.updateSessionContext("{\"user\":\"ann\"}");
        ValratraRuntimeClientBridge.submitTrainingIntent("{\"sets\":3}");
        assertEquals("{\"user\":\"ann\"}", ValratraRuntimeClientBridge.getSessionContextJson());
        // The mode was never set in this test, so the control state holds only the two parsed
        // objects.
        assertEquals("{\"sessionContext\":{\"user\":\"ann\"},\"trainingIntent\":{\"sets\":3}}",
                ValratraRuntimeClientBridge.getControlStateJson());
    }

    @Test
    public void safetyGateAndDeviceCommandsReachTheService() {
        // The dry run stores the proposal, and the service returns the stored part. The safety
        // state then reads back that same part.
        assertEquals("{\"safetyProposal\":{\"torque\":5}}", ValratraRuntimeClientBridge.dryRunSafetyGate("{\"torque\":5}"));
        assertEquals("{\"safetyProposal\":{\"torque\":5}}", ValratraRuntimeClientBridge.getSafetyStateJson());
        assertEquals("{\"deviceCommand\":{\"stop\":true}}",
                ValratraRuntimeClientBridge.submitDeviceCommandDryRun("{\"stop\":true}"));
        assertEquals("{\"deviceCommand\":{\"stop\":true}}", ValratraRuntimeClientBridge.getDeviceCommandStateJson());
    }

    @Test
    public void telemetryAndRuntimeTraceReachTheService() {
        // Each trace stores its reason and raises the trace count, so one call gives a count of 1.
        assertEquals("{\"traceReason\":\"slow rep\",\"traces\":1}", ValratraRuntimeClientBridge.snapshotRuntimeTrace("slow rep"));
        assertEquals("{\"traceReason\":\"slow rep\",\"traces\":1}", ValratraRuntimeClientBridge.getLatestRuntimeTraceJson());
        assertEquals("{\"traces\":1}", ValratraRuntimeClientBridge.getTelemetryStateJson());
    }

    @Test
    public void diagnosticsExportReachesTheService() {
        // An export stores its reason and raises the export count. The export state reports only
        // the count, while the latest package also reports the reason.
        assertEquals("{\"exportReason\":\"crash\",\"exports\":1}", ValratraRuntimeClientBridge.exportDiagnosticsPackage("crash"));
        assertEquals("{\"exports\":1}", ValratraRuntimeClientBridge.getDiagnosticsExportStateJson());
        assertEquals("{\"exportReason\":\"crash\",\"exports\":1}", ValratraRuntimeClientBridge.getLatestDiagnosticsPackageJson());
    }

    @Test
    public void runtimeLifecycleReachesTheService() {
        // A warm start stores its reason and counts the call, and the lifecycle state reports
        // both.
        assertEquals("{\"warmStartReason\":\"resume\",\"warmStarts\":1}", ValratraRuntimeClientBridge.requestRuntimeWarmStart("resume"));
        assertEquals("{\"warmStartReason\":\"resume\",\"warmStarts\":1}", ValratraRuntimeClientBridge.getRuntimeLifecycleStateJson());
    }

    @Test
    public void handleEffectsReachTheService() {
        assertEquals("{\"leftStaticEffect\":2}", ValratraRuntimeClientBridge.submitLeftStaticEffect(2));
        assertEquals("{\"rightStaticEffect\":3}", ValratraRuntimeClientBridge.submitRightStaticEffect(3));
        // Each stream is stored as an object holding the mode and the parsed pattern.
        assertEquals("{\"leftHeStream\":{\"mode\":1,\"pattern\":{\"hz\":50}}}",
                ValratraRuntimeClientBridge.submitLeftHeStream(1, "{\"hz\":50}"));
        assertEquals("{\"rightHeStream\":{\"mode\":2,\"pattern\":{\"hz\":20}}}",
                ValratraRuntimeClientBridge.submitRightHeStream(2, "{\"hz\":20}"));
    }

    @Test
    public void repliesAreParsed() {
        // These calls parse fixed JSON directly, so they need no binding.
        MotorCommandResult result = MotorCommandResult.fromJson(
                "{\"emittedToHardware\":true,\"decision\":\"ACCEPTED\",\"reason\":\"ok\"}");
        assertTrue(result.emittedToHardware);
        assertEquals("ACCEPTED", result.decision);
        assertEquals("ok", result.reason);
        MotorRuntimeState state = MotorRuntimeState.fromJson("{\"available\":true,\"lastKey\":2,\"torqueNm\":1.5,"
                + "\"merr\":7,\"faultSummary\":\"hot\",\"dataAgeMs\":15,\"rawLine\":\"K2\"}");
        assertTrue(state.available);
        assertEquals(2, state.lastKey);
        assertEquals(1.5f, state.torqueNm, 0f);
        assertEquals(7, state.merr);
        assertEquals("hot", state.faultSummary);
        assertEquals(15, state.dataAgeMs);
        assertEquals("K2", state.rawLine);
        // Wire value 5 maps to ISOKINETIC_SPOTTING, and the mapping round-trips.
        assertEquals(MotorTrainingMode.ISOKINETIC_SPOTTING, MotorTrainingMode.fromWireValue(5));
        assertEquals(5, MotorTrainingMode.ISOKINETIC_SPOTTING.wireValue());
    }

    // ----- not-bound values, failures and reply parsing -----

    @Test
    public void unboundCallsReturnTheirNotBoundValues() {
        // Undoes the binding made in the setup, so every call below takes its not-bound path.
        ValratraRuntimeClientBridge.unbind();
        assertEquals("NOT_BOUND", ValratraRuntimeClientBridge.ping());
        assertEquals("{\"error\":\"NOT_BOUND\"}", ValratraRuntimeClientBridge.getSafetyStateJson());
        assertEquals(0, ValratraRuntimeClientBridge.getLatestPose3D().length);
        assertEquals(0, ValratraRuntimeClientBridge.getLeftHandleIMUQueue().length);
        MotorCommandResult result = ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.ELASTIC, 5f);
        assertFalse(result.emittedToHardware);
        // With no reply from the service, the decision is empty and the raw JSON holds the
        // NOT_BOUND error.
        assertEquals("", result.decision);
        assertEquals("{\"error\":\"NOT_BOUND\"}", result.rawJson);
        // With no motor data, the age is -1.
        assertEquals(-1, ValratraRuntimeClientBridge.getLatestMotorState().dataAgeMs);
        ValratraRuntimeClientBridge.updateSessionContext("{\"user\":\"ann\"}");
        ValratraRuntimeClientBridge.bind(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The update made while unbound never reached the service. After rebinding, the service
        // still has no session context and answers with an empty object.
        assertEquals("{}", ValratraRuntimeClientBridge.getSessionContextJson());
    }

    @Test
    public void bindNeedsAContextAndTheBindAction() {
        ValratraRuntimeClientBridge.unbind();
        assertFalse(ValratraRuntimeClientBridge.bind((Activity) null));
        assertFalse(ValratraRuntimeClientBridge.bind((Context) null));
        // Making the bridge's bind action unbindable in Robolectric makes bindService fail, so
        // bind must return false.
        shadowOf(app).declareActionUnbindable("com.valratra.runtimehost.BIND_RUNTIME");
        assertFalse(ValratraRuntimeClientBridge.bind(app));
    }

    @Test
    public void serviceFailuresComeBackAsEscapedErrorJson() throws Exception {
        // The proposal is cut short, so the service fails to parse it. The reply must still be
        // valid JSON, with the input's quotes escaped inside the error text.
        String reply = ValratraRuntimeClientBridge.dryRunSafetyGate("{\"a\":");
        String error = new JSONObject(reply).getString("error");
        assertTrue(error, error.startsWith("dryRunSafetyGate failed: "));
        assertTrue(error, error.contains("{\"a\":"));
    }

    @Test
    public void aNullModeIsSentAsNone() {
        ValratraRuntimeClientBridge.setMotorTrainingMode(MotorTrainingMode.ELASTIC, 5f);
        // A null mode is sent as NONE, which is wire value 0. This replaces the ELASTIC mode set
        // just before, so lastKey becomes 0.
        assertEquals("mode 0 at 5.0 kg", ValratraRuntimeClientBridge.setMotorTrainingMode((MotorTrainingMode) null, 5f).reason);
        assertEquals(0, ValratraRuntimeClientBridge.getLatestMotorState().lastKey);
    }

    @Test
    public void unreadableOrEmptyRepliesTakeTheirDefaults() {
        // A null reply gives an unavailable state with age -1 and an empty raw object.
        MotorRuntimeState empty = MotorRuntimeState.fromJson(null);
        assertFalse(empty.available);
        assertEquals(-1, empty.dataAgeMs);
        assertEquals("{}", empty.rawJson);
        // Text that is not JSON is kept as the raw JSON and marked PARSE_ERROR.
        MotorRuntimeState broken = MotorRuntimeState.fromJson("not json");
        assertEquals("PARSE_ERROR", broken.faultSummary);
        assertEquals("not json", broken.rawJson);
        assertEquals("", MotorCommandResult.fromJson(null).decision);
        MotorCommandResult unreadable = MotorCommandResult.fromJson("not json");
        assertEquals("PARSE_ERROR", unreadable.decision);
        assertEquals("not json", unreadable.rawJson);
        // A wire value that matches no mode maps to NONE.
        assertEquals(MotorTrainingMode.NONE, MotorTrainingMode.fromWireValue(42));
    }
}
