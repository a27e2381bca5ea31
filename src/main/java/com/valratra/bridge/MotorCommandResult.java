/*
 * Wraps the JSON reply of a motor command in an immutable value holding a hardware-emission flag,
 * a decision and a reason, and keeps the raw text; fromJson never throws, and null fields become
 * empty strings or "{}".
 */
package com.valratra.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class MotorCommandResult {
    public final boolean emittedToHardware;
    public final String decision;
    public final String reason;
    public final String rawJson;

    private MotorCommandResult(boolean emittedToHardware, String decision, String reason, String rawJson) {
        this.emittedToHardware = emittedToHardware;
        this.decision = decision == null ? "" : decision;
        this.reason = reason == null ? "" : reason;
        this.rawJson = rawJson == null ? "{}" : rawJson;
    }

    public static MotorCommandResult fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json == null ? "{}" : json);
            return new MotorCommandResult(
                    root.optBoolean("emittedToHardware", false),
                    root.optString("decision", ""),
                    root.optString("reason", ""),
                    json
            );
        } catch (JSONException e) {
            // Malformed JSON yields decision PARSE_ERROR with the parser message as reason,
            // emittedToHardware false, and the original text kept in rawJson.
            return new MotorCommandResult(false, "PARSE_ERROR", e.getMessage(), json);
        }
    }
}
