// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. One state of a conversation, read from the conversation JSON that
// StateMachine.java describes.
package com.evvavel.sdk.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A conversation state. The public getters give the raw texts (keyword expressions unfilled); the
 * engine fills them when it hands them to the ActionExecutor.
 */
public class State {
    /** A choice of a state: a button, list row or voice-select option. */
    static final class Choice {
        final String label;
        final String value;
        final String id;
        final String next;
        final String url;
        final boolean exclusive;
        final ArrayList<String> match = new ArrayList<>();

        Choice(JsonElement element) {
            if (element.isJsonObject()) {
                JsonObject o = element.getAsJsonObject();
                label = text(o, "label", "");
                value = text(o, "value", null);
                id = text(o, "id", null);
                next = text(o, "next", null);
                url = text(o, "url", null);
                exclusive = o.has("exclusive") && o.get("exclusive").getAsBoolean();
                if (o.has("match") && o.get("match").isJsonArray()) {
                    for (JsonElement m : o.getAsJsonArray("match")) {
                        match.add(m.getAsString());
                    }
                }
            } else {
                label = element.getAsString();
                value = null;
                id = null;
                next = null;
                url = null;
                exclusive = false;
            }
        }
    }

    private static final State EMPTY = new State();

    final String id;
    final StateType type;
    final String say;
    final String text;
    final String next;
    final String saveAs;
    final ArrayList<Choice> choiceList = new ArrayList<>();
    final Map<String, String> nextOn = new HashMap<>();
    /** The whole state object, for the fields only some types use. */
    final JsonObject json;

    private State() {
        id = "";
        type = null;
        say = "";
        text = "";
        next = null;
        saveAs = null;
        json = new JsonObject();
    }

    /**
     * Reads one state object; throws IllegalArgumentException when it has no id or an unknown type.
     */
    State(JsonObject o) {
        json = o;
        id = text(o, "id", "");
        if (id.isEmpty()) {
            throw new IllegalArgumentException("state without id: " + o);
        }
        String typeName = text(o, "type", "");
        try {
            type = StateType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("state " + id + " has unknown type \"" + typeName + "\"");
        }
        text = text(o, "text", "");
        // Without "say" the avatar says the display text without its HTML tags.
        say = o.has("say") ? text(o, "say", "") : text.replaceAll("<[^>]*>", "");
        next = text(o, "next", null);
        saveAs = text(o, "save_as", null);
        if (o.has("choices") && o.get("choices").isJsonArray()) {
            for (JsonElement c : o.getAsJsonArray("choices")) {
                choiceList.add(new Choice(c));
            }
        }
        if (o.has("next_on") && o.get("next_on").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("next_on").entrySet()) {
                nextOn.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    /** The state with no texts that stands for "no previous state". */
    static State empty() {
        return EMPTY;
    }

    public StateType getType() {
        return type;
    }

    public String getStateID() {
        return id;
    }

    /** The choice labels. */
    public ArrayList<String> getChoices() {
        ArrayList<String> labels = new ArrayList<>();
        for (Choice c : choiceList) {
            labels.add(c.label);
        }
        return labels;
    }

    /** The display text. */
    public String getTextChatPrompt() {
        return text;
    }

    public String getAvatarSpeechText() {
        return say;
    }

    /** A string field of this state, or fallback when it is absent or null. */
    String field(String name, String fallback) {
        return text(json, name, fallback);
    }

    /** The next state for an answer: "next_on" by value, then the choice's "next", then "next". */
    String nextFor(String value, Choice choice) {
        if (value != null && nextOn.containsKey(value)) {
            return nextOn.get(value);
        }
        if (choice != null && choice.next != null) {
            return choice.next;
        }
        return next;
    }

    /** Every state id this state can lead to, in order: choices, "next_on", "next". */
    ArrayList<String> successors() {
        LinkedHashMap<String, Boolean> ids = new LinkedHashMap<>();
        for (Choice c : choiceList) {
            if (c.next != null) ids.put(c.next, true);
        }
        for (String n : nextOn.values()) ids.put(n, true);
        if (next != null) ids.put(next, true);
        return new ArrayList<>(ids.keySet());
    }

    JsonArray array(String name) {
        return json.has(name) && json.get(name).isJsonArray() ? json.getAsJsonArray(name) : new JsonArray();
    }

    JsonObject object(String name) {
        return json.has(name) && json.get(name).isJsonObject() ? json.getAsJsonObject(name) : new JsonObject();
    }

    static String text(JsonObject o, String name, String fallback) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return fallback;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
