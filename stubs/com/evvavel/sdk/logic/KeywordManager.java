// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. Fills the keyword expressions of conversation texts.
package com.evvavel.sdk.logic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills keyword expressions in texts. An expression is {{name}} or {{name|fallback}}:
 * - {{previous.key}}: the value answered for key before the current one (DataExecutor);
 * - {{visits.key}}: how many times key has been answered (DataExecutor; "0" when never);
 * - {{user.key}}: the key of the user info JSON;
 * - {{key}}: the running conversation's value for key (a "save_as" key, a state id's latest answer,
 *   a key stored with StateMachine.setDataForKey, as "key" or "stateId.key"), else the user info's key.
 * A name with no value gives the fallback, or "" without one.
 */
public final class KeywordManager {
    private static final Pattern EXPRESSION = Pattern.compile("\\{\\{\\s*([^{}|]+?)\\s*(?:\\|([^{}]*))?\\}\\}");

    private static JsonObject userInfo = new JsonObject();
    private static DataExecutor dataExecutor;
    private static StateMachine stateMachine;

    private KeywordManager() {
    }

    /** A JSON object; its "user_name" names the user whose records DataExecutor keeps. */
    public static void setJsonForUserInfo(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            userInfo = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            userInfo = new JsonObject();
        }
    }

    public static void setDataExecutor(DataExecutor executor) {
        dataExecutor = executor;
    }

    public static String parseKeyExpression(String expression) {
        if (expression == null) {
            return "";
        }
        Matcher m = EXPRESSION.matcher(expression);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = valueOf(m.group(1));
            if (value == null) {
                value = m.group(2) != null ? m.group(2).trim() : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    static DataExecutor getDataExecutor() {
        return dataExecutor;
    }

    /** The state machine whose values {{key}} reads; set when it starts a conversation. */
    static void setStateMachine(StateMachine machine) {
        stateMachine = machine;
    }

    static String getUserName() {
        String name = userValue("user_name");
        return name == null ? "" : name;
    }

    private static String valueOf(String name) {
        if (name.startsWith("previous.")) {
            if (dataExecutor == null) return null;
            Map<String, String> previous = dataExecutor.getPreviousValuesForUser(getUserName());
            return previous == null ? null : previous.get(name.substring("previous.".length()));
        }
        if (name.startsWith("visits.")) {
            if (dataExecutor == null) return null;
            Map<String, Integer> visits = dataExecutor.getVisitCountsForUser(getUserName());
            Integer count = visits == null ? null : visits.get(name.substring("visits.".length()));
            return String.valueOf(count == null ? 0 : count);
        }
        if (name.startsWith("user.")) {
            return userValue(name.substring("user.".length()));
        }
        String value = stateMachine == null ? null : stateMachine.keywordValue(name);
        return value != null ? value : userValue(name);
    }

    private static String userValue(String key) {
        JsonElement e = userInfo.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
