/*
 * Exposes the phone-side runtime host's binder interface through static methods, so callers hold
 * no instance or connection of their own. bind starts the host's foreground service and binds to
 * it, and the shared connection callback later stores the binder in the static service field that
 * every query reads. Calls made before onServiceConnected, or after unbind, find that field null
 * and return a fallback instead of contacting the service: mostly an error JSON object, an empty
 * array, or nothing for void calls. Remote failures are caught and turned into the same fallbacks,
 * and motor replies can be wrapped in MotorCommandResult or MotorRuntimeState.
 */
package com.valratra.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valratra.runtimehost.IValratraRuntimeService;

/**
 * Thin Java proxy for the phone-side standalone runtime host service.
 */
public final class ValratraRuntimeClientBridge {
    private static final String TAG = "ValratraRuntimeBridge";
    private static final String RUNTIME_PACKAGE = "com.valratra.runtimehost";
    private static final String RUNTIME_SERVICE_CLASS = "com.valratra.runtimehost.ValratraRuntimeForegroundService";
    /**
     * Set only on the bind intent; the start intent carries the component alone.
     */
    private static final String BIND_ACTION = "com.valratra.runtimehost.BIND_RUNTIME";

    /**
     * Shared by all calls; written only by the connection callbacks and unbind, and null whenever
     * no binder is held.
     */
    private static IValratraRuntimeService service;
    /**
     * Follows the connection callbacks, so it turns true only after the system delivers
     * onServiceConnected, not when bindService returns.
     */
    private static boolean bound = false;
    /**
     * Records that bindService was issued, so unbind calls unbindService only for a connection
     * that was registered.
     */
    private static boolean bindRequested = false;
    /**
     * Captured at bind time and reused by unbind, which must unbind through the same context that
     * bound.
     */
    private static Context appContext;

    /**
     * One connection object for the whole process; unbindService needs the same instance that was
     * passed to bindService.
     */
    private final static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns a local object when the binder lives in this process and a proxy
            // otherwise.
            service = IValratraRuntimeService.Stub.asInterface(binder);
            bound = true;
            Log.i(TAG, "Runtime service connected: " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the host process dies; with BIND_AUTO_CREATE the binding
            // stays registered and onServiceConnected may fire again when the service restarts, so
            // bindRequested is left true.
            service = null;
            bound = false;
            Log.w(TAG, "Runtime service disconnected: " + name);
        }
    };

    private ValratraRuntimeClientBridge() {
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    public static boolean bind(Activity activity) {
        // A null activity is rejected here because calling getApplicationContext on it would throw
        // a NullPointerException.
        if (activity == null) {
            Log.e(TAG, "bind failed: activity is null");
            return false;
        }

        // Converted to the application context so that the bound connection does not keep the
        // activity alive after it is destroyed.
        return bindWithContext(activity.getApplicationContext());
    }

    public static boolean bind(Context context) {
        return bindWithContext(context);
    }


    /**
     * Synchronized so that concurrent bind and unbind calls do not interleave their updates to
     * appContext and bindRequested. Returns the bindService result, which only says the request
     * was accepted; the binder arrives later through the connection.
     */
    private static synchronized boolean bindWithContext(Context context) {
        if (context == null) {
            Log.e(TAG, "bind failed: context is null");
            return false;
        }

        appContext = context.getApplicationContext();

        // Start the foreground service first; continue binding even if the start
        // request fails or is ignored.
        Intent startIntent = createServiceIntent();
        try {
            // Catching Throwable rather than Exception also covers a NoSuchMethodError below API
            // level 26, where this method does not exist.
            appContext.startForegroundService(startIntent);
        } catch (Throwable startErr) {
            Log.w(TAG, "startForegroundService failed or ignored", startErr);
        }

        // Both intents name the same explicit component; only this one carries BIND_ACTION.
        Intent bindIntent = createServiceIntent();
        bindIntent.setAction(BIND_ACTION);

        // Set before the call and regardless of its result, so a later unbind attempts
        // unbindService whenever bind has been tried; any exception from that attempt is caught
        // there.
        bindRequested = true;
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
        // exists.
        boolean result = appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService returned: " + result);
        return result;
    }

    /**
     * Clears the connection state even when unbindService throws, so isBound reports false right
     * away; onServiceDisconnected is not called for an explicit unbind, which is why service and
     * bound are reset here.
     */
    public static synchronized void unbind() {
        // Skipped when bind never ran, because unbinding an unregistered connection throws
        // IllegalArgumentException.
        if (appContext != null && bindRequested) {
            try {
                appContext.unbindService(connection);
            } catch (Throwable e) {
                Log.w(TAG, "unbind ignored", e);
            }
        }

        // These resets also run when appContext is null, so unbind before any bind just leaves the
        // state cleared.
        bindRequested = false;
        bound = false;
        service = null;
    }

    /**
     * Checks both fields that the connection callbacks set together; between bindService returning
     * and onServiceConnected this is still false.
     */
    public static boolean isBound() {
        return bound && service != null;
    }

    // ---------------------------------------------------------------------
    // Runtime status
    // ---------------------------------------------------------------------

    public static String ping() {
        try {
            // When unbound, this returns the bare string NOT_BOUND rather than an error JSON
            // object, while a remote failure does return error JSON.
            return service == null ? "NOT_BOUND" : service.ping();
        } catch (Throwable t) {
            return errorJson("ping failed: " + t.getMessage());
        }
    }

    public static String getRuntimeStateJson() {
        try {
            // Same pattern as the string getters below: an unbound bridge yields
            // {"error":"NOT_BOUND"}, and a remote exception yields {"error":"getRuntimeStateJson
            // failed: <message>"} without any log entry.
            return service == null ? errorJson("NOT_BOUND") : service.getRuntimeStateJson();
        } catch (Throwable t) {
            return errorJson("getRuntimeStateJson failed: " + t.getMessage());
        }
    }

    public static String getHealthStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getHealthStateJson();
        } catch (Throwable t) {
            return errorJson("getHealthStateJson failed: " + t.getMessage());
        }
    }

    public static String getDebugSnapshotJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getDebugSnapshotJson();
        } catch (Throwable t) {
            return errorJson("getDebugSnapshotJson failed: " + t.getMessage());
        }
    }

    public static String getDongleStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getDongleStateJson();
        } catch (Throwable t) {
            return errorJson("getDongleStateJson failed: " + t.getMessage());
        }
    }

    public static String getCameraStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getCameraStateJson();
        } catch (Throwable t) {
            return errorJson("getCameraStateJson failed: " + t.getMessage());
        }
    }

    public static String getLegacyPoseIngestionStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getLegacyPoseIngestionStateJson();
        } catch (Throwable t) {
            return errorJson("getLegacyPoseIngestionStateJson failed: " + t.getMessage());
        }
    }

    public static float[] getLatestPose2D() {
        try {
            // Array getters return a fresh empty array rather than null when unbound or when the
            // remote call throws, and they log the failure with its stack trace.
            return service == null ? new float[0] : service.getLatestPose2D();
        } catch (Throwable t) {
            Log.e(TAG, "getLatestPose2D failed", t);
            return new float[0];
        }
    }

    public static float[] getLatestPose3D() {
        try {
            return service == null ? new float[0] : service.getLatestPose3D();
        } catch (Throwable t) {
            Log.e(TAG, "getLatestPose3D failed", t);
            return new float[0];
        }
    }

    public static float[] getLatestRuntimeStats() {
        try {
            return service == null ? new float[0] : service.getLatestRuntimeStats();
        } catch (Throwable t) {
            Log.e(TAG, "getLatestRuntimeStats failed", t);
            return new float[0];
        }
    }

    // ---------------------------------------------------------------------
    // Handle / IMU data
    // ---------------------------------------------------------------------

    public static float[] getLeftHandleIMULatest() {
        try {
            return service == null ? new float[0] : service.getLeftHandleIMULatest();
        } catch (Throwable t) {
            Log.e(TAG, "getLeftHandleIMULatest failed", t);
            return new float[0];
        }
    }

    public static float[] getRightHandleIMULatest() {
        try {
            return service == null ? new float[0] : service.getRightHandleIMULatest();
        } catch (Throwable t) {
            Log.e(TAG, "getRightHandleIMULatest failed", t);
            return new float[0];
        }
    }

    // Queues arrive from the service as flat arrays; the bridge reshapes them
    // into float[n][IMU_FRAME_SIZE], dropping any incomplete trailing frame.
    private static final int IMU_FRAME_SIZE = 9;

    /**
     * Rows are new arrays copied out of the service data, so callers may modify them.
     */
    public static float[][] getLeftHandleIMUQueue() {
        try {
            // A null flat array stands for the unbound case, and reshapeImuQueue maps it to an
            // empty result.
            float[] flat = service == null ? null : service.getLeftHandleIMUQueue();
            return reshapeImuQueue(flat);
        } catch (Throwable t) {
            Log.e(TAG, "getLeftHandleIMUQueue failed", t);
            return new float[0][];
        }
    }

    public static float[][] getRightHandleIMUQueue() {
        try {
            float[] flat = service == null ? null : service.getRightHandleIMUQueue();
            return reshapeImuQueue(flat);
        } catch (Throwable t) {
            Log.e(TAG, "getRightHandleIMUQueue failed", t);
            return new float[0][];
        }
    }

    /**
     * Copies each complete frame into its own row; for example, 20 floats give 20 / 9 = 2 frames,
     * and the last 2 values are ignored.
     */
    private static float[][] reshapeImuQueue(float[] flat) {
        if (flat == null || flat.length == 0) {
            return new float[0][];
        }

        // Integer division rounds down, which is what discards a partial frame; fewer than 9
        // values give zero rows.
        int frameCount = flat.length / IMU_FRAME_SIZE;
        float[][] result = new float[frameCount][IMU_FRAME_SIZE];
        for (int i = 0; i < frameCount; i++) {
            // Frame i starts at offset i * 9 in the flat array, so row 1 reads elements 9 through
            // 17.
            System.arraycopy(flat, i * IMU_FRAME_SIZE, result[i], 0, IMU_FRAME_SIZE);
        }
        return result;
    }

    public static String getHandleStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getHandleStateJson();
        } catch (Throwable t) {
            return errorJson("getHandleStateJson failed: " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Motor
    // ---------------------------------------------------------------------

    /**
     * Returns the raw JSON reply of the service. See
     * setMotorTrainingMode(MotorTrainingMode, weightKg) for a null-safe
     * MotorCommandResult parsed from that JSON.
     */
    public static String setMotorTrainingMode(int mode, float weightKg) {
        // Passes the mode integer through without checking it against MotorTrainingMode, so the
        // service decides what an unknown value means.
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.setMotorTrainingMode(mode, weightKg);
        } catch (Throwable t) {
            Log.e(TAG, "setMotorTrainingMode failed", t);
            return errorJson("setMotorTrainingMode failed: " + t.getMessage());
        }
    }

    public static MotorCommandResult setMotorTrainingMode(MotorTrainingMode mode, float weightKg) {
        // A null mode is sent as NONE, wire value 0, rather than failing.
        int modeValue = mode == null
                ? MotorTrainingMode.NONE.wireValue()
                : mode.wireValue();
        // When unbound, the error JSON has none of the expected keys, so the result has
        // emittedToHardware false, an empty decision and reason, and the error text only in
        // rawJson.
        return MotorCommandResult.fromJson(setMotorTrainingMode(modeValue, weightKg));
    }

    /**
     * Unlike the int overload of setMotorTrainingMode, this returns only the parsed result; the
     * raw reply stays available through rawJson.
     */
    public static MotorCommandResult setMotorWeightKg(float weightKg) {
        try {
            String json = service == null
                    ? errorJson("NOT_BOUND")
                    : service.setMotorWeightKg(weightKg);
            return MotorCommandResult.fromJson(json);
        } catch (Throwable t) {
            Log.e(TAG, "setMotorWeightKg failed", t);
            // The exception message is wrapped as error JSON and parsed, so the result matches the
            // unbound case: no decision or reason, and the message kept in rawJson.
            return MotorCommandResult.fromJson(errorJson("setMotorWeightKg failed: " + t.getMessage()));
        }
    }

    public static String setMotorForceControlParamsJson(String paramsJson) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.setMotorForceControlParamsJson(paramsJson);
        } catch (Throwable t) {
            Log.e(TAG, "setMotorForceControlParamsJson failed", t);
            return errorJson("setMotorForceControlParamsJson failed: " + t.getMessage());
        }
    }

    public static String queryMotorTrainingMode(int mode) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.queryMotorTrainingMode(mode);
        } catch (Throwable t) {
            Log.e(TAG, "queryMotorTrainingMode failed", t);
            return errorJson("queryMotorTrainingMode failed: " + t.getMessage());
        }
    }

    public static String getLatestMotorStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getLatestMotorStateJson();
        } catch (Throwable t) {
            return errorJson("getLatestMotorStateJson failed: " + t.getMessage());
        }
    }

    /**
     * Never null: an unbound or failed query produces error JSON that parses to a state with
     * available false and dataAgeMs -1.
     */
    public static MotorRuntimeState getLatestMotorState() {
        return MotorRuntimeState.fromJson(getLatestMotorStateJson());
    }

    public static String getMotorControlStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getMotorControlStateJson();
        } catch (Throwable t) {
            return errorJson("getMotorControlStateJson failed: " + t.getMessage());
        }
    }

    public static String sendMotorHeartbeat() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.sendMotorHeartbeat();
        } catch (Throwable t) {
            return errorJson("sendMotorHeartbeat failed: " + t.getMessage());
        }
    }

    public static String getMotorDisconnectDiagnosisJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getMotorDisconnectDiagnosisJson();
        } catch (Throwable t) {
            return errorJson("getMotorDisconnectDiagnosisJson failed: " + t.getMessage());
        }
    }



    // ---------------------------------------------------------------------
    // Perception / pose frames
    // ---------------------------------------------------------------------

    public static String getLatestPoseFrameJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getLatestPoseFrameJson();
        } catch (Throwable t) {
            return errorJson("getLatestPoseFrameJson failed: " + t.getMessage());
        }
    }

    public static String getPerceptionStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getPerceptionStateJson();
        } catch (Throwable t) {
            return errorJson("getPerceptionStateJson failed: " + t.getMessage());
        }
    }

    public static String getLatestBodyPoseFrameJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getLatestBodyPoseFrameJson();
        } catch (Throwable t) {
            return errorJson("getLatestBodyPoseFrameJson failed: " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Session context and training intent
    // ---------------------------------------------------------------------

    public static void updateSessionContext(String sessionContextJson) {
        try {
            // Fire-and-forget: with no service bound, the context is dropped without any log, and
            // a remote failure is only logged, so the caller gets no signal either way.
            if (service != null) {
                service.updateSessionContext(sessionContextJson);
            }
        } catch (Throwable t) {
            Log.e(TAG, "updateSessionContext failed", t);
        }
    }

    public static void submitTrainingIntent(String trainingIntentJson) {
        try {
            if (service != null) {
                // Same contract as updateSessionContext; nothing reports whether the intent
                // reached the service.
                service.submitTrainingIntent(trainingIntentJson);
            }
        } catch (Throwable t) {
            Log.e(TAG, "submitTrainingIntent failed", t);
        }
    }

    public static String getControlStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getControlStateJson();
        } catch (Throwable t) {
            return errorJson("getControlStateJson failed: " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Safety gate, telemetry and diagnostics
    // ---------------------------------------------------------------------

    public static String getSessionContextJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getSessionContextJson();
        } catch (Throwable t) {
            return errorJson("getSessionContextJson failed: " + t.getMessage());
        }
    }

    public static String getSafetyStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getSafetyStateJson();
        } catch (Throwable t) {
            return errorJson("getSafetyStateJson failed: " + t.getMessage());
        }
    }

    /**
     * The proposal JSON is forwarded as given; the bridge does no parsing or validation of it.
     */
    public static String dryRunSafetyGate(String commandProposalJson) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.dryRunSafetyGate(commandProposalJson);
        } catch (Throwable t) {
            Log.e(TAG, "dryRunSafetyGate failed", t);
            return errorJson("dryRunSafetyGate failed: " + t.getMessage());
        }
    }

    public static String submitDeviceCommandDryRun(String commandProposalJson) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.submitDeviceCommandDryRun(commandProposalJson);
        } catch (Throwable t) {
            Log.e(TAG, "submitDeviceCommandDryRun failed", t);
            return errorJson("submitDeviceCommandDryRun failed: " + t.getMessage());
        }
    }

    public static String getDeviceCommandStateJson() {
        try {
            return service == null ? errorJson("NOT_BOUND") : service.getDeviceCommandStateJson();
        } catch (Throwable t) {
            return errorJson("getDeviceCommandStateJson failed: " + t.getMessage());
        }
    }

    public static String getTelemetryStateJson() {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.getTelemetryStateJson();
        } catch (Throwable t) {
            return errorJson("getTelemetryStateJson failed: " + t.getMessage());
        }
    }

    /**
     * The reason string is passed to the service as given.
     */
    public static String snapshotRuntimeTrace(String reason) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.snapshotRuntimeTrace(reason);
        } catch (Throwable t) {
            Log.e(TAG, "snapshotRuntimeTrace failed", t);
            return errorJson("snapshotRuntimeTrace failed: " + t.getMessage());
        }
    }

    public static String getLatestRuntimeTraceJson() {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.getLatestRuntimeTraceJson();
        } catch (Throwable t) {
            return errorJson("getLatestRuntimeTraceJson failed: " + t.getMessage());
        }
    }

    public static String exportDiagnosticsPackage(String reason) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.exportDiagnosticsPackage(reason);
        } catch (Throwable t) {
            Log.e(TAG, "exportDiagnosticsPackage failed", t);
            return errorJson("exportDiagnosticsPackage failed: " + t.getMessage());
        }
    }

    public static String getDiagnosticsExportStateJson() {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.getDiagnosticsExportStateJson();
        } catch (Throwable t) {
            return errorJson("getDiagnosticsExportStateJson failed: " + t.getMessage());
        }
    }

    public static String getLatestDiagnosticsPackageJson() {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.getLatestDiagnosticsPackageJson();
        } catch (Throwable t) {
            return errorJson("getLatestDiagnosticsPackageJson failed: " + t.getMessage());
        }
    }

    public static String getRuntimeLifecycleStateJson() {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.getRuntimeLifecycleStateJson();
        } catch (Throwable t) {
            return errorJson("getRuntimeLifecycleStateJson failed: " + t.getMessage());
        }
    }

    /**
     * Like the other reason-taking calls, this logs a remote failure before returning error JSON,
     * whereas the plain state getters do not log.
     */
    public static String requestRuntimeWarmStart(String reason) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.requestRuntimeWarmStart(reason);
        } catch (Throwable t) {
            Log.e(TAG, "requestRuntimeWarmStart failed", t);
            return errorJson("requestRuntimeWarmStart failed: " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Handle effects
    // ---------------------------------------------------------------------

    public static String submitLeftStaticEffect(int effectId) {
        // Effect ids are forwarded unchecked; the left and right variants differ only in which
        // service method they call.
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.submitLeftStaticEffect(effectId);
        } catch (Throwable t) {
            Log.e(TAG, "submitLeftStaticEffect failed", t);
            return errorJson("submitLeftStaticEffect failed: " + t.getMessage());
        }
    }

    public static String submitRightStaticEffect(int effectId) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.submitRightStaticEffect(effectId);
        } catch (Throwable t) {
            Log.e(TAG, "submitRightStaticEffect failed", t);
            return errorJson("submitRightStaticEffect failed: " + t.getMessage());
        }
    }

    public static String submitLeftHeStream(int mode, String patternJson) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.submitLeftHeStream(mode, patternJson);
        } catch (Throwable t) {
            Log.e(TAG, "submitLeftHeStream failed", t);
            return errorJson("submitLeftHeStream failed: " + t.getMessage());
        }
    }

    public static String submitRightHeStream(int mode, String patternJson) {
        try {
            return service == null
                    ? errorJson("NOT_BOUND")
                    : service.submitRightHeStream(mode, patternJson);
        } catch (Throwable t) {
            Log.e(TAG, "submitRightHeStream failed", t);
            return errorJson("submitRightHeStream failed: " + t.getMessage());
        }
    }
    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    private static String errorJson(String message) {
        // Backslashes are escaped before quotes, because in the opposite order the backslash added
        // before each quote would itself be doubled; He said "hi" becomes {"error":"He said
        // \"hi\""}, and null becomes "unknown".
        String safe = message == null ? "unknown" : message.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"error\":\"" + safe + "\"}";
    }

    /**
     * Names the service by package and class, which makes the intent explicit; Android rejects
     * implicit intents for bindService from API level 21.
     */
    private static Intent createServiceIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(RUNTIME_PACKAGE, RUNTIME_SERVICE_CLASS));
        return intent;
    }
}
