/*
 * Stand-in for the runtime host app's service, which drives the motor, the two handles, the camera
 * and the dongle and is not rebuilt here. It drives nothing: it keeps one record of what the bridge
 * sent and answers from it. The device readings are float arrays that whoever runs it sets.
 */
package com.valratra.runtimehost;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.valratra.bridge.MotorTrainingMode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValratraRuntimeForegroundService extends Service {
    /** What the bridge sent, counts, and the device readings (float arrays), by name. */
    private final Map<String, Object> record = new LinkedHashMap<>();

    /**
     * Sets a device reading: pose2D, pose3D, runtimeStats, leftImuLatest, rightImuLatest,
     * leftImuQueue or rightImuQueue (flat frames of 9).
     */
    public void setReading(String name, float[] values) {
        record.put(name, values);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IValratraRuntimeService.Stub binder = new IValratraRuntimeService.Stub() {
        @Override
        public String ping() {
            return "PONG heartbeats=" + record.getOrDefault("heartbeats", 0);
        }

        @Override
        public String getRuntimeStateJson() {
            return part("mode", "weightKg", "heartbeats", "warmStarts");
        }

        @Override
        public String getHealthStateJson() {
            return part("heartbeats", "traces", "exports");
        }

        @Override
        public String getDebugSnapshotJson() {
            return new JSONObject(record).toString();
        }

        @Override
        public String getDongleStateJson() {
            return part("leftImuLatest", "rightImuLatest");
        }

        @Override
        public String getCameraStateJson() {
            return part("pose2D", "pose3D");
        }

        @Override
        public String getLegacyPoseIngestionStateJson() {
            return part("pose2D");
        }

        @Override
        public float[] getLatestPose2D() {
            return reading("pose2D");
        }

        @Override
        public float[] getLatestPose3D() {
            return reading("pose3D");
        }

        @Override
        public float[] getLatestRuntimeStats() {
            return reading("runtimeStats");
        }

        @Override
        public float[] getLeftHandleIMULatest() {
            return reading("leftImuLatest");
        }

        @Override
        public float[] getRightHandleIMULatest() {
            return reading("rightImuLatest");
        }

        @Override
        public float[] getLeftHandleIMUQueue() {
            return reading("leftImuQueue");
        }

        @Override
        public float[] getRightHandleIMUQueue() {
            return reading("rightImuQueue");
        }

        @Override
        public String getHandleStateJson() {
            return part("leftStaticEffect", "rightStaticEffect", "leftHeStream", "rightHeStream");
        }

        @Override
        public String setMotorTrainingMode(int mode, float weightKg) {
            if (MotorTrainingMode.fromWireValue(mode).wireValue() != mode) {
                return decision(false, "REJECTED", "unknown training mode " + mode);
            }
            if (weightKg < 0) {
                return decision(false, "REJECTED", "negative weight " + weightKg);
            }
            record.put("mode", mode);
            record.put("weightKg", weightKg);
            return decision(true, "ACCEPTED", "mode " + mode + " at " + weightKg + " kg");
        }

        @Override
        public String setMotorWeightKg(float weightKg) {
            if (weightKg < 0) {
                return decision(false, "REJECTED", "negative weight " + weightKg);
            }
            record.put("weightKg", weightKg);
            return decision(true, "ACCEPTED", "weight " + weightKg + " kg");
        }

        @Override
        public String setMotorForceControlParamsJson(String paramsJson) {
            return put("forceControlParams", parse(paramsJson));
        }

        @Override
        public String queryMotorTrainingMode(int mode) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("mode", mode);
            reply.put("known", MotorTrainingMode.fromWireValue(mode).wireValue() == mode);
            reply.put("active", record.get("mode") != null && (int) record.get("mode") == mode);
            return new JSONObject(reply).toString();
        }

        @Override
        public String getLatestMotorStateJson() {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("available", record.containsKey("mode"));
            state.put("lastKey", record.getOrDefault("mode", 0));
            state.put("seqId", record.getOrDefault("heartbeats", 0));
            Object last = record.get("lastHeartbeatMs");
            state.put("dataAgeMs", last == null ? -1 : SystemClock.uptimeMillis() - (long) last);
            return new JSONObject(state).toString();
        }

        @Override
        public String getMotorControlStateJson() {
            return part("mode", "weightKg", "forceControlParams");
        }

        @Override
        public String sendMotorHeartbeat() {
            record.put("lastHeartbeatMs", SystemClock.uptimeMillis());
            return count("heartbeats");
        }

        @Override
        public String getMotorDisconnectDiagnosisJson() {
            return part("heartbeats", "lastHeartbeatMs");
        }

        @Override
        public String getLatestPoseFrameJson() {
            return part("pose2D");
        }

        @Override
        public String getPerceptionStateJson() {
            return part("pose2D", "pose3D", "runtimeStats");
        }

        @Override
        public String getLatestBodyPoseFrameJson() {
            return part("pose3D");
        }

        @Override
        public void updateSessionContext(String sessionContextJson) {
            record.put("sessionContext", parse(sessionContextJson));
        }

        @Override
        public void submitTrainingIntent(String trainingIntentJson) {
            record.put("trainingIntent", parse(trainingIntentJson));
        }

        @Override
        public String getControlStateJson() {
            return part("sessionContext", "trainingIntent", "mode");
        }

        @Override
        public String getSessionContextJson() {
            return String.valueOf(record.getOrDefault("sessionContext", new JSONObject()));
        }

        @Override
        public String getSafetyStateJson() {
            return part("safetyProposal");
        }

        @Override
        public String dryRunSafetyGate(String commandProposalJson) {
            return put("safetyProposal", parse(commandProposalJson));
        }

        @Override
        public String submitDeviceCommandDryRun(String commandProposalJson) {
            return put("deviceCommand", parse(commandProposalJson));
        }

        @Override
        public String getDeviceCommandStateJson() {
            return part("deviceCommand");
        }

        @Override
        public String getTelemetryStateJson() {
            return part("heartbeats", "traces", "exports");
        }

        @Override
        public String snapshotRuntimeTrace(String reason) {
            return reasonAndCount("traceReason", reason, "traces");
        }

        @Override
        public String getLatestRuntimeTraceJson() {
            return part("traceReason", "traces");
        }

        @Override
        public String exportDiagnosticsPackage(String reason) {
            return reasonAndCount("exportReason", reason, "exports");
        }

        @Override
        public String getDiagnosticsExportStateJson() {
            return part("exports");
        }

        @Override
        public String getLatestDiagnosticsPackageJson() {
            return part("exportReason", "exports");
        }

        @Override
        public String getRuntimeLifecycleStateJson() {
            return part("warmStartReason", "warmStarts");
        }

        @Override
        public String requestRuntimeWarmStart(String reason) {
            return reasonAndCount("warmStartReason", reason, "warmStarts");
        }

        @Override
        public String submitLeftStaticEffect(int effectId) {
            return put("leftStaticEffect", effectId);
        }

        @Override
        public String submitRightStaticEffect(int effectId) {
            return put("rightStaticEffect", effectId);
        }

        @Override
        public String submitLeftHeStream(int mode, String patternJson) {
            return put("leftHeStream", heStream(mode, patternJson));
        }

        @Override
        public String submitRightHeStream(int mode, String patternJson) {
            return put("rightHeStream", heStream(mode, patternJson));
        }
    };

    private float[] reading(String name) {
        return (float[]) record.getOrDefault(name, new float[0]);
    }

    /** The named parts of the record, as one JSON object. */
    private String part(String... keys) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String key : keys) {
            if (record.containsKey(key)) {
                reply.put(key, record.get(key));
            }
        }
        return new JSONObject(reply).toString();
    }

    private String put(String key, Object value) {
        record.put(key, value);
        return part(key);
    }

    private String count(String key) {
        record.put(key, (int) record.getOrDefault(key, 0) + 1);
        return part(key);
    }

    private String reasonAndCount(String reasonKey, String reason, String countKey) {
        record.put(reasonKey, reason);
        count(countKey);
        return part(reasonKey, countKey);
    }

    private String decision(boolean emitted, String decision, String reason) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("emittedToHardware", emitted);
        reply.put("decision", decision);
        reply.put("reason", reason);
        return new JSONObject(reply).toString();
    }

    private JSONObject heStream(int mode, String patternJson) {
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("mode", mode);
        stream.put("pattern", parse(patternJson));
        return new JSONObject(stream);
    }

    /** A real service fails on JSON it cannot read; so does this one. */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
