/*
 * Stands in for the backend's report store: the interim and final reports of each conversation
 * session, the outcome computed from them, and uploaded recordings. Kept in memory only.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

final class Reports {

    /** The latest report of one session. */
    private static final class Report {
        final String owner;
        final String sessionId;
        JsonObject result = new JsonObject();
        int interimCount;
        boolean isFinal;

        Report(String owner, String sessionId) {
            this.owner = owner;
            this.sessionId = sessionId;
        }
    }

    private final Map<String, Report> bySession = new HashMap<>();
    private final Map<String, byte[]> audio = new HashMap<>();

    /** Stores an interim report; answers a flat map of strings about it. */
    synchronized JsonObject interim(String owner, JsonObject body) {
        Report report = store(owner, body);
        report.interimCount++;
        JsonObject reply = new JsonObject();
        reply.addProperty("report_id", report.sessionId + "-" + report.interimCount);
        reply.addProperty("session_id", report.sessionId);
        reply.addProperty("procedure_id", procedureId(report));
        reply.addProperty("answers_count", String.valueOf(answers(report).size()));
        reply.addProperty("last_answer", lastAnswer(report));
        reply.addProperty("called_by_assessment", String.valueOf(body.has("called_by_assessment")
                && body.get("called_by_assessment").getAsBoolean()));
        return reply;
    }

    /** Stores the final report; the conversations list is to be refreshed once one is stored. */
    synchronized JsonObject finalReport(String owner, JsonObject body) {
        Report report = store(owner, body);
        report.isFinal = true;
        JsonObject reply = new JsonObject();
        reply.addProperty("update_conversations_list", true);
        reply.addProperty("report_id", report.sessionId + "-final");
        return reply;
    }

    /** The outcome of the user's session from its stored report; {} when there is none. */
    synchronized JsonObject outcome(String owner, String sessionId) {
        Report report = bySession.get(sessionId);
        JsonObject reply = new JsonObject();
        if (report == null || !report.owner.equals(owner)) return reply;
        reply.addProperty("session_id", report.sessionId);
        reply.addProperty("procedure_id", procedureId(report));
        reply.addProperty("answers_count", answers(report).size());
        reply.addProperty("last_answer", lastAnswer(report));
        reply.addProperty("final", report.isFinal);
        return reply;
    }

    synchronized JsonObject storeAudio(String owner, String fileName, byte[] bytes) {
        audio.put(owner + "/" + fileName, bytes);
        JsonObject reply = new JsonObject();
        reply.addProperty("stored", bytes.length);
        reply.addProperty("file_name", fileName);
        return reply;
    }

    /** body: {"session_id", "result": "<result JSON>" (text or object)}. */
    private Report store(String owner, JsonObject body) {
        String sessionId = body.has("session_id") ? body.get("session_id").getAsString() : "";
        Report report = bySession.get(sessionId);
        if (report == null || !report.owner.equals(owner)) {
            report = new Report(owner, sessionId);
            bySession.put(sessionId, report);
        }
        JsonElement result = body.get("result");
        if (result != null && result.isJsonPrimitive()) {
            try {
                result = JsonParser.parseString(result.getAsString());
            } catch (JsonParseException e) {
                result = null;
            }
        }
        report.result = result != null && result.isJsonObject() ? result.getAsJsonObject() : new JsonObject();
        return report;
    }

    private static String procedureId(Report report) {
        JsonElement id = report.result.get("procedure_id");
        return id != null && id.isJsonPrimitive() ? id.getAsString() : "";
    }

    /** The result's "answers" array (the engine's result format), else none. */
    private static JsonArray answers(Report report) {
        JsonElement answers = report.result.get("answers");
        return answers != null && answers.isJsonArray() ? answers.getAsJsonArray() : new JsonArray();
    }

    /** The value of the last answer ({"state", "value"} or a plain value); "" when none. */
    private static String lastAnswer(Report report) {
        JsonArray answers = answers(report);
        if (answers.isEmpty()) return "";
        JsonElement last = answers.get(answers.size() - 1);
        if (last.isJsonObject() && last.getAsJsonObject().has("value")) last = last.getAsJsonObject().get("value");
        return last.isJsonPrimitive() ? last.getAsString() : last.toString();
    }
}
