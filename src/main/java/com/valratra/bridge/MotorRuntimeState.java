/*
 * Parses a motor telemetry snapshot, given as JSON text, into an immutable set of readings:
 * physical quantities as floats, the integer fields sys, merr and obd, timing values as longs, and
 * the raw source line and JSON. Every key is optional, and fromJson fills absent keys with
 * defaults and never throws. A caller therefore checks available before trusting the numbers,
 * because a failed or empty query still produces an object.
 */
package com.valratra.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class MotorRuntimeState {
    public final boolean available;
    public final int lastKey;
    public final float runtimeSec;
    public final float currentA;
    public final float torqueNm;
    public final float velocityRadps;
    public final float velocityMps;
    public final float positionRad;
    public final float extensionM;
    public final float voltageV;
    public final float tempC;
    public final int sys;
    public final long merr;
    public final long obd;
    public final long seqId;
    public final long dtMs;
    public final long hostArrivalNs;
    public final String faultSummary;
    public final long lastUploadNs;
    /**
     * Defaults to -1 rather than 0 when absent or unparsable, so a missing age stays
     * distinguishable from data that is zero milliseconds old.
     */
    public final long dataAgeMs;
    public final String rawLine;
    public final String rawJson;

    private MotorRuntimeState(boolean available, int lastKey, float runtimeSec, float currentA,
                              float torqueNm, float velocityRadps, float velocityMps, float positionRad,
                              float extensionM, float voltageV, float tempC, int sys, long merr, long obd,
                              long seqId, long dtMs, long hostArrivalNs, String faultSummary,
                              long lastUploadNs, long dataAgeMs, String rawLine, String rawJson) {
        this.available = available;
        this.lastKey = lastKey;
        this.runtimeSec = runtimeSec;
        this.currentA = currentA;
        this.torqueNm = torqueNm;
        this.velocityRadps = velocityRadps;
        this.velocityMps = velocityMps;
        this.positionRad = positionRad;
        this.extensionM = extensionM;
        this.voltageV = voltageV;
        this.tempC = tempC;
        this.sys = sys;
        this.merr = merr;
        this.obd = obd;
        this.seqId = seqId;
        this.dtMs = dtMs;
        this.hostArrivalNs = hostArrivalNs;
        this.faultSummary = faultSummary == null ? "" : faultSummary;
        this.lastUploadNs = lastUploadNs;
        this.dataAgeMs = dataAgeMs;
        this.rawLine = rawLine == null ? "" : rawLine;
        // A null here only happens when fromJson received null, which is parsed as "{}" and stored
        // the same way.
        this.rawJson = rawJson == null ? "{}" : rawJson;
    }

    /**
     * Doubles are narrowed to float, so precision beyond about seven significant digits is lost;
     * the opt getters also fall back to the default when a value is not numeric, so "currentA":"x"
     * gives 0f.
     */
    public static MotorRuntimeState fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json == null ? "{}" : json);
            return new MotorRuntimeState(
                    root.optBoolean("available", false),
                    root.optInt("lastKey", 0),
                    (float) root.optDouble("runtimeSec", 0.0),
                    (float) root.optDouble("currentA", 0.0),
                    (float) root.optDouble("torqueNm", 0.0),
                    (float) root.optDouble("velocityRadps", 0.0),
                    (float) root.optDouble("velocityMps", 0.0),
                    (float) root.optDouble("positionRad", 0.0),
                    (float) root.optDouble("extensionM", 0.0),
                    (float) root.optDouble("voltageV", 0.0),
                    (float) root.optDouble("tempC", 0.0),
                    root.optInt("sys", 0),
                    root.optLong("merr", 0L),
                    root.optLong("obd", 0L),
                    root.optLong("seqId", 0L),
                    root.optLong("dtMs", 0L),
                    root.optLong("hostArrivalNs", 0L),
                    root.optString("faultSummary", ""),
                    root.optLong("lastUploadNs", 0L),
                    root.optLong("dataAgeMs", -1L),
                    root.optString("rawLine", ""),
                    json
            );
        } catch (JSONException e) {
            // Reached only when the text is not a JSON object; the result reports available false,
            // faultSummary PARSE_ERROR and dataAgeMs -1, and keeps the original text in rawJson.
            return new MotorRuntimeState(false, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0, 0L, 0L, 0L, 0L, 0L,
                    "PARSE_ERROR", 0L, -1L, "", json);
        }
    }
}
