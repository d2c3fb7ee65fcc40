// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. This Java engine runs conversations written in the JSON format below; it
// loads no native library and has no native methods (the callers' System.loadLibrary calls stay,
// and are no-ops under Robolectric).
//
// ================================ FORMATS ================================
//
// Conversations list (createWithJson; ConversationsAndSettings.conversationsJSON):
//   {"conversations": [{"procedure_id": "demo_symptoms", "name": "Check your symptoms",
//                       "icon": "ic_assessment_symptoms"}, ...]}
//   → getAssessmentNames(), getAssessmentIcons() (index-aligned, never null; empty for empty or
//     invalid input), getProcedureIdAtIndex(i) ("" when out of range), containsProcedureID(id).
//
// Settings (setUserSettingsJson; ConversationsAndSettings.settingsJSON): one flat object.
//   "__oddcast…" keys → getOddcastEndpointParams() (values as strings),
//   "speech_input_language" → getSpeechInputLanguage() ("" when absent),
//   "avatar_code" → getAvatarCode() (0 when absent).
//   URL RULE: a url in a conversation that has no scheme ("files/rash.png") is relative: it is
//   resolved (java.net.URI.resolve, RFC 3986) against the settings' "__oddcast_endpoint_url";
//   with "http://127.0.0.1:8080/tts?" that gives "http://127.0.0.1:8080/files/rash.png". Write
//   relative urls without a leading "/". Urls with a scheme are used as they are.
//
// Conversation (setAssessmentJsonForProcedureID(id, json); also an inner conversation and a dynamic
// state answer): {"procedure_id": "...", "tts": {"voice_id": "3", "voice_engine": "3",
// "language_id": "1"}, "start": "<state id, default the first>", "states": [state, ...]}.
// A dynamic state answer may also be a bare list of states or one state object.
// getTTSParamsForProcedureID(id) gives "tts" (null when absent).
//
// State fields (all optional except id and type):
//   id, type (a StateType name);
//   text: display text (HTML); say: avatar speech; without "say" the avatar says "text" without
//     its tags; both may hold keyword expressions {{key}} (see KeywordManager);
//   choices: ["Label", ...] or [{"label", "value" (recorded instead of the label), "next",
//     "id" (SPINNER_MULTI_SELECT_WITH_ID), "exclusive" (multi-select row that excludes the others),
//     "url" (LINK_BUTTON / SKIP_LINK), "match": ["yeah", ...] (more words voice selection accepts)}];
//   next: the following state; next_on: {"<answer value>": "<state id>"} wins over the choice's
//     "next", which wins over "next". No next: the conversation ends (an inner conversation or a
//     dynamic state returns to the state after the one that started it);
//   save_as: key under which the answer goes into "conversationOutput" and the keywords;
//   TEXT_INPUT: input_type ("Email", "PhoneNumber", "PostCode" are checked; others are free text),
//     default_text, error_text (replaces the built-in message on a failed check);
//   VOICE_SELECT: retry_text (said when the answer matches no choice; an empty answer, nothing
//     heard, moves on with the value "" to next_on[""] or "next");
//   IMAGE, IMAGE_WITH_BUTTONS, VIDEO, WEB_LINK, LINK_BUTTON, SKIP_LINK: url; WEB_LINK, LINK_BUTTON,
//     SKIP_LINK: transparency (float, default 0);
//   NHS_CHOICES: symptom, section; PHONE_CALL: phone; CAPTURE: capture_type, capture_quality;
//   RATE_DIALOG: params {"ReviewTitle", "ReviewMessage"};
//   PLUGGABLE_WIDGET: widget (object or string, handed over as JSON text);
//   CONTENT_LIBRARY: buttons ["label", ...], url_params {...};
//   DEVICE: device {"action": "prepare"|"scan"|"pair"|"start"|"read"|"reset"|"bluetooth_permissions",
//     "model", "type", "preparations", "cancel_text", "timeout" (int), "progress_image_url"};
//   AVATAR_TYPE: avatar {"avatar_id", "voice_id", "language_id", "voice_engine"} (ints);
//   AVATAR_SIZE: size ("small" | "big");
//   DYNAMIC_STATE: params ["<name>", ...] (keywords filled; the stand-in server answers
//     data/dynamic_states/<name>.json);
//   INNER_CONVERSATION: conversation_id.
//   The actions state that the activity jumps to after an interim save has the id "actions"
//   (Localization.TAG_ACTIONS).
//
// ================================ RUNNING ================================
//
// Every entry point (startWithProcedureID, receivedResult, goPreviousState, jumpToState,
// resetToBeginOfCurrentState, receivedDynamicState, runInnerConversation) queues its event and
// the queue is worked off in a loop on the calling thread (the activity's main thread), so a
// result sent from inside a callback is handled after that callback returns. Callbacks go to the
// ActionExecutor synchronously. While paused (pauseStateMachine) events wait in the queue.
//
// Entering a state: addAvatarSpeakText(say), addDisplayText(text), then the state's control:
//   BUTTONS, SKIP, LINK_BUTTON, SKIP_LINK, NHS_CHOICES, PHONE_CALL, CAPTURE, RATE_DIALOG →
//     addButtons(choices) (when it has choices); SPINNER → addSpinner;
//   SPINNER_MULTI_SELECT(_WITH_ID) → addSpinnerMultiselect(choices, exclusive rows);
//   TEXT_INPUT → addTextInputField(default_text, input_type); SPEECH_INPUT, VOICE_SELECT →
//   openSpeechInputStream(choices); CALENDAR → addCalendar; IMAGE → showImage;
//   IMAGE_WITH_BUTTONS → showImage then addButtons; VIDEO → playVideo; PLUGGABLE_WIDGET →
//   addPluggabbleWidget(widget); CONTENT_LIBRARY → addContentLibrary; DEVICE → the device call;
//   AVATAR_TYPE → setAvatarType; AVATAR_SIZE → setAvatarSize; DYNAMIC_STATE →
//   askServerForDynamicState(params); INNER_CONVERSATION → requestForInnerConversation(id).
//   Once both the speech (__avatar_spoken_status) and the display (__displayed_prompt_text) are
//   acknowledged: WEB_LINK → openWebView; DOS_LOCATOR_WITH_MAP → showDosLocatorWithMap;
//   GOOGLE_AUTH_TOKEN → requestGoogleAuthToken; RATE_DIALOG → showRateDialog(params);
//   INTERIM_SAVE → doInterimSave; FINAL_RESULTS → saveFinalAssessmentResults; FINISH →
//   finishAssessment (FINISH saves the final results on entry unless saved since the last answer).
//
// What moves a state on (speech and display acknowledgements alone never do, except as below):
//   answer states: __selected_option_index (choice states), __selected_indices_array
//     (multi-select), __final_speech_result (TEXT_INPUT, SPEECH_INPUT, VOICE_SELECT), the bare date
//     string (CALENDAR), __pluggable_widget_result, __device_status or "failure" (DEVICE),
//     __dos_locator_with_map_result, __auth_token_status, __rate_dialog_result;
//   LINK_BUTTON / SKIP_LINK: choosing the choice with a url (choice 0 takes the state's url) opens
//     it (openWebView) and __web_view_result moves on; NHS_CHOICES: choice 0 opens openNHSViewer,
//     __nhs_viewer_result moves on; CAPTURE: choice 0 calls startCapture, offers the buttons again
//     (nothing comes back when no camera app exists, so the other choice stays available) and
//     __capture_result moves on; the other choices move on at once;
//   PHONE_CALL: choice 0 calls makePhoneCall and moves on at once (the dial path sends nothing);
//   RATE_DIALOG: with choices, a choice (a __rate_dialog_result is kept in the state's data as
//     "rate_dialog_result", and the buttons stay); with no choices, __rate_dialog_result, or when
//     no result came back during showRateDialog (the dialog is shown), it moves on at once with
//     the value "shown";
//   WEB_LINK: moves on right after openWebView (the activity sends no result for it);
//   IMAGE, VIDEO, CONTENT_LIBRARY, AVATAR_TYPE, AVATAR_SIZE: both acknowledgements plus
//     __image_display / __video_display / __content_library_finish / the empty map;
//   SKIP without choices: both acknowledgements; the display one alone after setAvatarSize("small")
//     (muted: the activity says nothing for a skip state then);
//   DYNAMIC_STATE: after askServerForDynamicState the view model posts the params to the server and
//     calls receivedDynamicState(json) with its answer; the engine calls doDynamicState, and on
//     __server_response plus both acknowledgements runs the received states in place; when they
//     run out of next states the conversation goes on at the DYNAMIC_STATE's next;
//   INNER_CONVERSATION: the view model fetches the conversation and calls
//     runInnerConversation(id, json); after both acknowledgements it runs from its start; its
//     FINISH (or running out of states) goes back to the INNER_CONVERSATION state's next;
//   INTERIM_SAVE: waits for jumpToState (the activity jumps to "actions" when the save succeeded).
//   An image shown by IMAGE stays until the next answered state is left. Callbacks that never send
//   a result (readHealthData, getCurrentLocation, showModalAlert) are not used.
//
// Leaving a state calls the remove callback of each control it showed (removeButtons,
// removeSpinner, removeTextInputField, closeSpeechInputStream, removeCalendar, removeImage,
// stopPlayingVideo, removePluggableWidget, removeContentLibrary, removeDeviceAwait),
// stopAvatarSpeaking when its speech was not acknowledged, and removeDisplayText.
// Every answer is recorded in "answers", under its "save_as" key in "conversationOutput", and
// through DataExecutor.addStateRecord(user, save_as or state id, value); a voice answer's
// __audio_data file goes to sendAudioDataToServer.
// resetToBeginOfCurrentState shows the current state again but does not repeat a call whose result
// is still awaited (device, dynamic state, inner conversation, a dialog or screen opened).
// goPreviousState goes back to the last answered state (its answer is taken back);
// getPreviousStateWithAvatarText / getPreviousResponse give the answered state before the current
// one and its answer (a link's answer is "<url>#<label>").
//
// Result JSON (composeAssessmentResultJson, composeFullAssessmentResultJson; the flag marks the
// final save): {"procedure_id", "session_id", "build_version", "anonymous", "status"
// ("not_started" | "in_progress" | "completed" | "exited"), "final",
// "answers": [{"state", "value", "conversation" (inner ones), "audio" (voice ones)}],
// "data": {"<state id>": {...setDataForKey...}}, "conversationOutput": {"<save_as>": value}};
// the full one adds "path" (every state entered, in order) and "visible_state".
package com.evvavel.sdk.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The conversation engine: holds the conversations list and settings, runs one conversation state
 * by state through the ActionExecutor and composes its result JSON.
 */
public class StateMachine {
    private static final String SPOKEN = "__avatar_spoken_status";
    private static final String DISPLAYED = "__displayed_prompt_text";
    private static final String DEFAULT_RETRY = "Sorry, I didn't catch that. Please say or type one of the options.";

    /** States whose choices are shown as buttons or a list and can be picked by voice. */
    private static final EnumSet<StateType> CHOICE_TYPES = EnumSet.of(StateType.BUTTONS, StateType.SKIP,
            StateType.SPINNER, StateType.IMAGE_WITH_BUTTONS, StateType.LINK_BUTTON, StateType.SKIP_LINK,
            StateType.NHS_CHOICES, StateType.PHONE_CALL, StateType.CAPTURE, StateType.RATE_DIALOG);

    /** Used while no ActionExecutor is set: every callback does nothing. */
    private static final ActionExecutor NO_EXECUTOR = (ActionExecutor) Proxy.newProxyInstance(
            ActionExecutor.class.getClassLoader(), new Class<?>[]{ActionExecutor.class}, (proxy, method, args) -> null);

    private enum Control { BUTTONS, SPINNER, TEXT, SPEECH, CALENDAR, IMAGE, VIDEO, WIDGET, CONTENT, DEVICE }

    /** A conversation, an inner conversation or the states of a dynamic state answer. */
    private static final class Conversation {
        final String id;
        final LinkedHashMap<String, State> states = new LinkedHashMap<>();
        String start;
        Map<String, String> tts;

        Conversation(String id) {
            this.id = id;
        }

        static Conversation parse(String id, String json) {
            Conversation c = new Conversation(id);
            JsonElement root = JsonParser.parseString(json == null ? "" : json);
            JsonArray list;
            if (root.isJsonArray()) {
                list = root.getAsJsonArray();
            } else if (root.isJsonObject() && root.getAsJsonObject().has("states")) {
                JsonObject o = root.getAsJsonObject();
                list = o.getAsJsonArray("states");
                c.start = State.text(o, "start", null);
                if (o.has("tts") && o.get("tts").isJsonObject()) {
                    c.tts = new HashMap<>();
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tts").entrySet()) {
                        c.tts.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } else if (root.isJsonObject() && root.getAsJsonObject().has("type")) {
                list = new JsonArray();
                list.add(root);
            } else {
                throw new IllegalArgumentException("no states in conversation " + id);
            }
            for (JsonElement e : list) {
                State s = new State(e.getAsJsonObject());
                c.states.put(s.id, s);
            }
            if (c.states.isEmpty()) {
                throw new IllegalArgumentException("no states in conversation " + id);
            }
            if (c.start == null) {
                c.start = c.states.keySet().iterator().next();
            }
            if (!c.states.containsKey(c.start)) {
                throw new IllegalArgumentException("start state " + c.start + " not in conversation " + id);
            }
            return c;
        }
    }

    /** A running conversation: the root one, an inner one or a dynamic state answer. */
    private static final class Frame {
        final Map<String, State> states;
        /** Where the frame below goes on when this one runs out of states. */
        final String returnTo;
        /** The conversation id written into answers ("" for the root conversation). */
        final String label;
        final boolean inner;

        Frame(Map<String, State> states, String returnTo, String label, boolean inner) {
            this.states = states;
            this.returnTo = returnTo;
            this.label = label;
            this.inner = inner;
        }
    }

    /** One entering of a state. */
    private static final class Visit {
        final State state;
        final EnumSet<Control> shown = EnumSet.noneOf(Control.class);
        boolean speechAck;
        boolean displayAck;
        /** Left (answered, jumped from, finished); later results for it are ignored. */
        boolean answered;
        /** The answer came from the user; the state can be gone back to. */
        boolean userAnswer;
        /** The state's one call whose result comes later has been made. */
        boolean actionIssued;
        /** The result of a shown image, video, content library or avatar change came back. */
        boolean actionDone;
        boolean serverResponse;
        boolean voiceSelected;
        /** The choice whose link, viewer or camera is open, or -1. */
        int openedChoice = -1;
        /** The dynamic states or inner conversation waiting to run. */
        Conversation pending;

        Visit(State state) {
            this.state = state;
        }
    }

    /** An answered state, to go back to. */
    private static final class Answered {
        final State state;
        final ArrayList<Frame> frames;
        final int answerCount;
        final LinkedHashMap<String, String> output;
        final String response;

        Answered(State state, ArrayList<Frame> frames, int answerCount, LinkedHashMap<String, String> output,
                 String response) {
            this.state = state;
            this.frames = frames;
            this.answerCount = answerCount;
            this.output = output;
            this.response = response;
        }
    }

    private final ArrayList<String> procedureIds = new ArrayList<>();
    private final ArrayList<String> assessmentNames = new ArrayList<>();
    private final ArrayList<String> assessmentIcons = new ArrayList<>();

    private String userSettingsJson = "";
    private final HashMap<String, Object> oddcastEndpointParams = new HashMap<>();
    private String speechInputLanguage = "";
    private int avatarCode = 0;
    private String buildVersion = "";
    private String sessionID = "";
    private boolean anonymousMode = false;
    private String avatarSize = "";
    private ActionExecutor actionExecutor;
    private final Assessment assessment = new Assessment(this);

    private final HashMap<String, Conversation> conversations = new HashMap<>();
    private final HashMap<String, String> conversationErrors = new HashMap<>();

    private String procedureId = "";
    private ArrayList<Frame> frames = new ArrayList<>();
    private Visit visit;
    private String visibleStateId = "";
    private final ArrayList<Answered> history = new ArrayList<>();
    private final ArrayList<JsonObject> answers = new ArrayList<>();
    private LinkedHashMap<String, String> output = new LinkedHashMap<>();
    private final LinkedHashMap<String, Map<String, String>> data = new LinkedHashMap<>();
    private final ArrayList<String> path = new ArrayList<>();
    private String status = "not_started";
    private boolean finished;
    private boolean finalSaved;
    private boolean imageOnScreen;
    private int audioCount;

    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean draining;
    private boolean paused;

    // ------------------------------------------------------------------ setup

    /** Reads the conversations list; empty or invalid JSON gives an empty list. */
    public static StateMachine createWithJson(String conversationsListJson) {
        StateMachine machine = new StateMachine();
        try {
            JsonElement root = JsonParser.parseString(conversationsListJson == null ? "" : conversationsListJson);
            if (root.isJsonObject() && root.getAsJsonObject().has("conversations")) {
                for (JsonElement e : root.getAsJsonObject().getAsJsonArray("conversations")) {
                    JsonObject c = e.getAsJsonObject();
                    String id = State.text(c, "procedure_id", "");
                    if (id.isEmpty()) continue;
                    machine.procedureIds.add(id);
                    machine.assessmentNames.add(State.text(c, "name", id));
                    machine.assessmentIcons.add(State.text(c, "icon", ""));
                }
            }
        } catch (RuntimeException e) {
            machine.procedureIds.clear();
            machine.assessmentNames.clear();
            machine.assessmentIcons.clear();
        }
        return machine;
    }

    public ArrayList<String> getAssessmentNames() {
        return new ArrayList<>(assessmentNames);
    }

    public ArrayList<String> getAssessmentIcons() {
        return new ArrayList<>(assessmentIcons);
    }

    public boolean containsProcedureID(String procedureID) {
        return procedureIds.contains(procedureID);
    }

    public String getProcedureIdAtIndex(int index) {
        return index >= 0 && index < procedureIds.size() ? procedureIds.get(index) : "";
    }

    public String getUserSettingsJson() {
        return userSettingsJson;
    }

    public void setUserSettingsJson(String json) {
        userSettingsJson = json == null ? "" : json;
        oddcastEndpointParams.clear();
        speechInputLanguage = "";
        avatarCode = 0;
        try {
            JsonElement root = JsonParser.parseString(userSettingsJson);
            if (!root.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
                if (e.getKey().startsWith("__oddcast")) {
                    oddcastEndpointParams.put(e.getKey(), value);
                } else if (e.getKey().equals("speech_input_language")) {
                    speechInputLanguage = value;
                } else if (e.getKey().equals("avatar_code")) {
                    avatarCode = Integer.parseInt(value.trim());
                }
            }
        } catch (RuntimeException ignored) {
            // Invalid settings leave the defaults.
        }
    }

    /** The settings' "__oddcast…" keys; a missing key gives null. */
    public Map<String, Object> getOddcastEndpointParams() {
        return oddcastEndpointParams;
    }

    public String getSpeechInputLanguage() {
        return speechInputLanguage;
    }

    public int getAvatarCode() {
        return avatarCode;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion == null ? "" : buildVersion;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID == null ? "" : sessionID;
    }

    /** Anonymous results are marked so, and audio file names carry no user name. */
    public void setAnonymousMode(boolean anonymousMode) {
        this.anonymousMode = anonymousMode;
    }

    public ActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    public void setActionExecutor(ActionExecutor actionExecutor) {
        this.actionExecutor = actionExecutor;
    }

    public Assessment getAssessment() {
        return assessment;
    }

    /** The avatar size the activity switched to: "small" when muted, "big" with voice. */
    public void setAvatarSize(String avatarSize) {
        this.avatarSize = avatarSize == null ? "" : avatarSize;
    }

    /** Reads the conversation for procedureID; an invalid one fails at startWithProcedureID. */
    public void setAssessmentJsonForProcedureID(String procedureID, String json) {
        try {
            conversations.put(procedureID, Conversation.parse(procedureID, json));
            conversationErrors.remove(procedureID);
        } catch (RuntimeException e) {
            conversations.remove(procedureID);
            conversationErrors.put(procedureID, String.valueOf(e.getMessage()));
        }
    }

    /** The conversation's "tts" (voice_id, voice_engine, language_id), or null. */
    public Map<String, String> getTTSParamsForProcedureID(String procedureID) {
        Conversation c = conversations.get(procedureID);
        return c == null ? null : c.tts;
    }

    /** "<session>_<state>_<user or anonymous>_<n>.raw", safe as a URL path segment. */
    public String generateAudioFilename(String userName) {
        String user = anonymousMode || userName == null || userName.isEmpty()
                ? "anonymous" : userName.replaceAll("[^A-Za-z0-9._-]", "_");
        String state = visit == null ? "none" : visit.state.id.replaceAll("[^A-Za-z0-9._-]", "_");
        audioCount++;
        return sessionID + "_" + state + "_" + user + "_" + audioCount + ".raw";
    }

    // ------------------------------------------------------------------ running: entry points

    public void startWithProcedureID(String procedureID) {
        paused = false;
        post(() -> start(procedureID));
    }

    public void receivedResult(HashMap<String, String> result) {
        HashMap<String, String> copy = result == null ? new HashMap<>() : new HashMap<>(result);
        post(() -> onResult(copy));
    }

    /** The CALENDAR answer, "yyyy-MM-dd". */
    public void receivedResult(String value) {
        post(() -> onDate(value == null ? "" : value));
    }

    /**
     * The server's answer to askServerForDynamicState: a conversation object, a list of states or
     * one state. Call it on the main thread; invalid JSON skips to the DYNAMIC_STATE's next.
     */
    public void receivedDynamicState(String json) {
        post(() -> onDynamicState(json));
    }

    /**
     * The conversation JSON asked for by requestForInnerConversation(conversationId). Call it on the
     * main thread; invalid or empty JSON skips to the INNER_CONVERSATION state's next.
     */
    public void runInnerConversation(String conversationId, String json) {
        post(() -> onInnerConversation(conversationId, json));
    }

    public void goPreviousState() {
        post(this::goBack);
    }

    public void resetToBeginOfCurrentState() {
        post(() -> {
            if (visit != null) rerun(visit);
        });
    }

    public void jumpToState(String stateId) {
        post(() -> jump(stateId));
    }

    public void pauseStateMachine() {
        paused = true;
    }

    public void resumeStateMachine() {
        paused = false;
        drain();
    }

    /** Stops the conversation where it is; the result JSON says "exited". */
    public void forceFinish() {
        stop();
    }

    /** Stops the conversation and finishes the assessment without saving results. */
    public void exitNow() {
        stop();
        ex().finishAssessment();
    }

    /** Stores data under a state id: it goes into the result's "data" and the keywords. */
    public void setDataForKey(String stateId, Map<String, String> values) {
        data.put(stateId, new LinkedHashMap<>(values));
    }

    // ------------------------------------------------------------------ running: queries

    /** The state being run; null before the first start. */
    public State getCurrentState() {
        return visit == null ? null : visit.state;
    }

    /** The last entered state with a display text. */
    public String getCurrentVisibleStateId() {
        return visibleStateId;
    }

    public boolean isCurrentStateVoiceInput() {
        return visit != null && !finished
                && (visit.state.type == StateType.SPEECH_INPUT || visit.state.type == StateType.VOICE_SELECT);
    }

    /** True while the current state's choices wait to be picked (by voice too). */
    public boolean shouldWaitForVoiceInput() {
        return visit != null && !finished && waitsForChoice(visit);
    }

    /** The last answered state with a speech or display text; a state with empty texts if none. */
    public State getPreviousStateWithAvatarText() {
        Answered a = previousAnswered();
        return a == null ? State.empty() : a.state;
    }

    /** The answer of getPreviousStateWithAvatarText(), as shown; "" if none. */
    public String getPreviousResponse() {
        Answered a = previousAnswered();
        return a == null ? "" : a.response;
    }

    public String composeAssessmentResultJson(boolean isFinal) {
        return compose(false, isFinal);
    }

    public String composeFullAssessmentResultJson(boolean isFinal) {
        return compose(true, isFinal);
    }

    // ------------------------------------------------------------------ queue

    private void post(Runnable event) {
        queue.add(event);
        drain();
    }

    private void drain() {
        if (draining) return;
        draining = true;
        try {
            while (!paused && !queue.isEmpty()) {
                queue.poll().run();
            }
        } finally {
            draining = false;
        }
    }

    /** Runs the action after the events queued so far, if v is still the running visit. */
    private void later(Visit v, Runnable action) {
        post(() -> {
            if (visit == v && !v.answered && !finished) action.run();
        });
    }

    private ActionExecutor ex() {
        return actionExecutor != null ? actionExecutor : NO_EXECUTOR;
    }

    // ------------------------------------------------------------------ running: steps

    private void start(String id) {
        frames = new ArrayList<>();
        history.clear();
        answers.clear();
        output = new LinkedHashMap<>();
        data.clear();
        path.clear();
        visit = null;
        visibleStateId = "";
        finished = false;
        finalSaved = false;
        imageOnScreen = false;
        procedureId = id == null ? "" : id;
        KeywordManager.setStateMachine(this);
        Conversation c = conversations.get(procedureId);
        if (c == null) {
            boolean invalid = conversationErrors.containsKey(procedureId);
            error(invalid ? StateMachineErrorType.INVALID_JSON : StateMachineErrorType.UNKNOWN_PROCEDURE_ID,
                    "startWithProcedureID",
                    invalid ? conversationErrors.get(procedureId) : "no conversation for " + procedureId);
            status = "exited";
            finished = true;
            ex().finishAssessment();
            return;
        }
        status = "in_progress";
        frames.add(new Frame(c.states, null, "", false));
        enter(c.states.get(c.start));
    }

    private void stop() {
        if (visit != null) visit.answered = true;
        if (!"completed".equals(status)) status = "exited";
        finished = true;
        paused = false;
        queue.clear();
    }

    private void enter(State s) {
        Visit v = new Visit(s);
        visit = v;
        path.add(s.id);
        if (!s.text.isEmpty()) visibleStateId = s.id;
        show(v);
    }

    /** The speech, the display text and the control of the state (see RUNNING above). */
    private void show(Visit v) {
        State s = v.state;
        ActionExecutor e = ex();
        v.speechAck = false;
        v.displayAck = false;
        e.addAvatarSpeakText(fill(s.say));
        e.addDisplayText(fill(s.text));
        switch (s.type) {
            case BUTTONS:
            case SKIP:
            case LINK_BUTTON:
            case SKIP_LINK:
            case NHS_CHOICES:
            case PHONE_CALL:
            case CAPTURE:
            case RATE_DIALOG:
                if (!s.choiceList.isEmpty()) {
                    e.addButtons(labels(s));
                    v.shown.add(Control.BUTTONS);
                }
                break;
            case IMAGE_WITH_BUTTONS:
                if (imageOnScreen) {
                    e.removeImage();
                    imageOnScreen = false;
                }
                e.showImage(url(s.field("url", "")));
                v.shown.add(Control.IMAGE);
                e.addButtons(labels(s));
                v.shown.add(Control.BUTTONS);
                break;
            case SPINNER:
                e.addSpinner(labels(s));
                v.shown.add(Control.SPINNER);
                break;
            case SPINNER_MULTI_SELECT:
            case SPINNER_MULTI_SELECT_WITH_ID:
                ArrayList<Integer> exclusive = new ArrayList<>();
                for (int i = 0; i < s.choiceList.size(); i++) {
                    if (s.choiceList.get(i).exclusive) exclusive.add(i);
                }
                e.addSpinnerMultiselect(labels(s), exclusive);
                v.shown.add(Control.SPINNER);
                break;
            case TEXT_INPUT:
                e.addTextInputField(fill(s.field("default_text", "")), s.field("input_type", ""));
                v.shown.add(Control.TEXT);
                break;
            case SPEECH_INPUT:
            case VOICE_SELECT:
                e.openSpeechInputStream(labels(s));
                v.shown.add(Control.SPEECH);
                break;
            case CALENDAR:
                e.addCalendar();
                v.shown.add(Control.CALENDAR);
                break;
            case IMAGE:
                if (imageOnScreen) e.removeImage();
                e.showImage(url(s.field("url", "")));
                imageOnScreen = true;
                break;
            case VIDEO:
                e.playVideo(url(s.field("url", "")));
                v.shown.add(Control.VIDEO);
                break;
            case PLUGGABLE_WIDGET:
                e.addPluggabbleWidget(s.field("widget", "{}"));
                v.shown.add(Control.WIDGET);
                break;
            case CONTENT_LIBRARY:
                e.addContentLibrary(strings(s.array("buttons")), s.object("url_params").toString());
                v.shown.add(Control.CONTENT);
                break;
            case DEVICE:
                if (!v.actionIssued) {
                    v.actionIssued = true;
                    v.shown.add(Control.DEVICE);
                    deviceCall(s.object("device"));
                }
                break;
            case AVATAR_TYPE:
                if (!v.actionIssued) {
                    v.actionIssued = true;
                    JsonObject a = s.object("avatar");
                    e.setAvatarType(number(a, "avatar_id"), number(a, "voice_id"), number(a, "language_id"),
                            number(a, "voice_engine"));
                }
                break;
            case AVATAR_SIZE:
                if (!v.actionIssued) {
                    v.actionIssued = true;
                    e.setAvatarSize(s.field("size", "big"));
                }
                break;
            case DYNAMIC_STATE:
                if (!v.actionIssued) {
                    v.actionIssued = true;
                    ArrayList<String> params = new ArrayList<>();
                    for (String p : strings(s.array("params"))) params.add(fill(p));
                    e.askServerForDynamicState(params);
                }
                break;
            case INNER_CONVERSATION:
                if (!v.actionIssued) {
                    v.actionIssued = true;
                    e.requestForInnerConversation(s.field("conversation_id", ""));
                }
                break;
            case FINISH:
                if (innerFrameIndex() < 0 && !finalSaved) saveFinal();
                break;
            default:
                // WEB_LINK, DOS_LOCATOR_WITH_MAP, GOOGLE_AUTH_TOKEN, INTERIM_SAVE and FINAL_RESULTS act
                // once the speech and the display text are acknowledged (check).
                break;
        }
    }

    private void deviceCall(JsonObject d) {
        ActionExecutor e = ex();
        String model = State.text(d, "model", "");
        String type = State.text(d, "type", "");
        String cancel = State.text(d, "cancel_text", "");
        int timeout = number(d, "timeout");
        String image = url(State.text(d, "progress_image_url", ""));
        switch (State.text(d, "action", "")) {
            case "prepare":
                e.devicePrepare(model, type, State.text(d, "preparations", ""));
                break;
            case "scan":
                e.deviceScan(model, type, cancel, timeout, image);
                break;
            case "pair":
                e.devicePair(model, type, cancel, timeout, image);
                break;
            case "start":
                e.deviceStart(model, type, cancel, timeout, image);
                break;
            case "read":
                e.deviceRead(model, type, cancel, timeout, image);
                break;
            case "reset":
                e.deviceReset(model, type);
                break;
            default:
                e.requestBluetoothPermissions();
                break;
        }
    }

    /** Moves the visit on when what it waits for has come (see RUNNING above). */
    private void check(Visit v) {
        if (v != visit || finished || v.answered) return;
        State s = v.state;
        ActionExecutor e = ex();
        boolean acks = v.speechAck && v.displayAck;
        switch (s.type) {
            case SKIP:
                if (s.choiceList.isEmpty() && v.displayAck && (v.speechAck || "small".equals(avatarSize))) {
                    advance(v, s.next);
                }
                break;
            case IMAGE:
            case VIDEO:
            case CONTENT_LIBRARY:
            case AVATAR_TYPE:
            case AVATAR_SIZE:
                if (acks && v.actionDone) advance(v, s.next);
                break;
            case WEB_LINK:
                if (acks && !v.actionIssued) {
                    v.actionIssued = true;
                    e.openWebView(url(s.field("url", "")), transparency(s));
                    later(v, () -> advance(v, s.next));
                }
                break;
            case DOS_LOCATOR_WITH_MAP:
                if (acks && !v.actionIssued) {
                    v.actionIssued = true;
                    e.showDosLocatorWithMap();
                }
                break;
            case GOOGLE_AUTH_TOKEN:
                if (acks && !v.actionIssued) {
                    v.actionIssued = true;
                    e.requestGoogleAuthToken();
                }
                break;
            case RATE_DIALOG:
                if (acks && !v.actionIssued) {
                    v.actionIssued = true;
                    HashMap<String, String> params = new HashMap<>();
                    for (Map.Entry<String, JsonElement> p : s.object("params").entrySet()) {
                        params.put(p.getKey(), fill(p.getValue().getAsString()));
                    }
                    e.showRateDialog(params);
                    if (s.choiceList.isEmpty()) {
                        // Runs after a result sent from inside showRateDialog; none comes when the
                        // dialog is shown.
                        later(v, () -> answer(v, "shown", "", null, null, false));
                    }
                }
                break;
            case INTERIM_SAVE:
                if (acks && !v.actionIssued) {
                    v.actionIssued = true;
                    e.doInterimSave();
                }
                break;
            case FINAL_RESULTS:
                if (acks) {
                    if (innerFrameIndex() < 0) saveFinal();
                    advance(v, s.next);
                }
                break;
            case FINISH:
                if (acks) {
                    int inner = innerFrameIndex();
                    if (inner < 0) {
                        v.answered = true;
                        complete();
                    } else {
                        String returnTo = frames.get(inner).returnTo;
                        leave(v, false);
                        while (frames.size() > inner) frames.remove(frames.size() - 1);
                        goTo(returnTo);
                    }
                }
                break;
            case DYNAMIC_STATE:
            case INNER_CONVERSATION:
                boolean inner = s.type == StateType.INNER_CONVERSATION;
                if (acks && v.pending != null && (inner || v.serverResponse)) {
                    Conversation c = v.pending;
                    leave(v, false);
                    frames.add(new Frame(c.states, s.next, inner ? c.id : top().label, inner));
                    enter(c.states.get(c.start));
                }
                break;
            default:
                break;
        }
    }

    private void onResult(Map<String, String> result) {
        Visit v = visit;
        if (finished || v == null || v.answered) return;
        State s = v.state;
        if (result.isEmpty()) {
            if (s.type == StateType.AVATAR_TYPE || s.type == StateType.AVATAR_SIZE) v.actionDone = true;
            check(v);
            return;
        }
        if (result.containsKey(SPOKEN)) v.speechAck = true;
        if (result.containsKey(DISPLAYED)) v.displayAck = true;
        if (result.containsKey("__user_speech_input")) {
            onSpeechInterim(v, result.get("__user_speech_input"));
        }
        if (result.containsKey("__selected_option_index")) {
            onChoice(v, parseIndex(result.get("__selected_option_index")));
        } else if (result.containsKey("__selected_indices_array")) {
            onMultiselect(v, result.get("__selected_indices_array"));
        } else if (result.containsKey("__final_speech_result")) {
            onTextAnswer(v, result.get("__final_speech_result"), result.get("__audio_data"));
        } else if (result.containsKey("__image_display") && s.type == StateType.IMAGE
                || result.containsKey("__video_display") && s.type == StateType.VIDEO
                || result.containsKey("__content_library_finish") && s.type == StateType.CONTENT_LIBRARY) {
            v.actionDone = true;
        } else if (result.containsKey("__server_response") && s.type == StateType.DYNAMIC_STATE) {
            v.serverResponse = true;
        } else {
            onStatusResult(v, result);
        }
        check(v);
    }

    private void onDate(String date) {
        Visit v = visit;
        if (finished || v == null || v.answered || v.state.type != StateType.CALENDAR) return;
        answer(v, date, date, null, null, true);
    }

    /** An interim transcript: picks the choice it names, through the activity. */
    private void onSpeechInterim(Visit v, String text) {
        if (v.voiceSelected || !waitsForChoice(v)) return;
        int index = match(v.state, text);
        if (index >= 0) {
            v.voiceSelected = true;
            ex().didSelectItemAtIndexOnVoiceSelection(index);
        }
    }

    private void onChoice(Visit v, int index) {
        State s = v.state;
        if (!CHOICE_TYPES.contains(s.type) || index < 0 || index >= s.choiceList.size()) return;
        State.Choice c = s.choiceList.get(index);
        String label = fill(c.label);
        ActionExecutor e = ex();
        switch (s.type) {
            case LINK_BUTTON:
            case SKIP_LINK:
                if (!linkUrl(s, index).isEmpty()) {
                    v.openedChoice = index;
                    e.openWebView(linkUrl(s, index), transparency(s));
                    return;
                }
                break;
            case NHS_CHOICES:
                if (index == 0) {
                    v.openedChoice = index;
                    e.openNHSViewer(fill(s.field("symptom", "")), fill(s.field("section", "")));
                    return;
                }
                break;
            case CAPTURE:
                if (index == 0) {
                    v.openedChoice = index;
                    e.startCapture(s.field("capture_type", ""), s.field("capture_quality", ""));
                    e.addButtons(labels(s));
                    return;
                }
                break;
            case PHONE_CALL:
                if (index == 0) e.makePhoneCall(fill(s.field("phone", "")));
                break;
            default:
                break;
        }
        answer(v, c.value != null ? c.value : label, label, c, null, true);
    }

    private void onMultiselect(Visit v, String indices) {
        State s = v.state;
        boolean withId = s.type == StateType.SPINNER_MULTI_SELECT_WITH_ID;
        if (!withId && s.type != StateType.SPINNER_MULTI_SELECT) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        State.Choice decider = null;
        for (String part : indices.split(",")) {
            int i = parseIndex(part);
            if (i < 0 || i >= s.choiceList.size()) continue;
            State.Choice c = s.choiceList.get(i);
            String label = fill(c.label);
            labels.add(label);
            if (withId) {
                values.add(c.id != null ? c.id : String.valueOf(i));
            } else {
                values.add(c.value != null ? c.value : label);
            }
            if (decider == null && c.next != null) decider = c;
        }
        if (labels.isEmpty()) return;
        String response = labels.get(0) + (labels.size() > 1 ? " +" + (labels.size() - 1) : "");
        answer(v, String.join(withId ? "," : ", ", values), response, decider, null, true);
    }

    private void onTextAnswer(Visit v, String text, String audio) {
        State s = v.state;
        String answer = text == null ? "" : text.trim();
        switch (s.type) {
            case TEXT_INPUT:
                String problem = validate(s.field("input_type", ""), answer);
                if (problem != null) {
                    String message = fill(s.field("error_text", problem));
                    ex().onTextFieldValidationError(message);
                    reprompt(v, message);
                    return;
                }
                answer(v, answer, answer, null, null, true);
                break;
            case SPEECH_INPUT:
                answer(v, answer, answer, null, audio, true);
                break;
            case VOICE_SELECT:
                if (answer.isEmpty()) {
                    // Nothing was heard: the activity moves voice states on by itself then.
                    answer(v, "", "", null, audio, true);
                    return;
                }
                int index = match(s, answer);
                if (index < 0) {
                    reprompt(v, fill(s.field("retry_text", DEFAULT_RETRY)));
                    return;
                }
                State.Choice c = s.choiceList.get(index);
                String label = fill(c.label);
                answer(v, c.value != null ? c.value : label, label, c, audio, true);
                break;
            default:
                break;
        }
    }

    /** A result of a call that opened a screen, a dialog, a widget or a device. */
    private void onStatusResult(Visit v, Map<String, String> result) {
        State s = v.state;
        String key;
        switch (s.type) {
            case LINK_BUTTON:
            case SKIP_LINK:
                key = "__web_view_result";
                break;
            case NHS_CHOICES:
                key = "__nhs_viewer_result";
                break;
            case CAPTURE:
                key = "__capture_result";
                break;
            case PLUGGABLE_WIDGET:
                key = "__pluggable_widget_result";
                break;
            case DOS_LOCATOR_WITH_MAP:
                key = "__dos_locator_with_map_result";
                break;
            case GOOGLE_AUTH_TOKEN:
                key = "__auth_token_status";
                break;
            case RATE_DIALOG:
                key = "__rate_dialog_result";
                break;
            case DEVICE:
                key = result.containsKey("__device_status") ? "__device_status" : "failure";
                break;
            default:
                return;
        }
        if (!result.containsKey(key)) return;
        String value = result.get(key) == null ? "" : result.get(key);
        switch (s.type) {
            case LINK_BUTTON:
            case SKIP_LINK:
            case NHS_CHOICES:
            case CAPTURE:
                if (v.openedChoice < 0) return;
                State.Choice c = s.choiceList.get(v.openedChoice);
                String label = fill(c.label);
                boolean link = s.type == StateType.LINK_BUTTON || s.type == StateType.SKIP_LINK;
                String response = link ? linkUrl(s, v.openedChoice) + "#" + label : label;
                String recorded = s.type == StateType.CAPTURE ? value : c.value != null ? c.value : label;
                answer(v, recorded, response, c, null, true);
                break;
            case PLUGGABLE_WIDGET:
                answer(v, value, "", null, null, true);
                break;
            case RATE_DIALOG:
                if (!s.choiceList.isEmpty()) {
                    HashMap<String, String> rate = new HashMap<>();
                    rate.put("rate_dialog_result", value);
                    setDataForKey(s.id, rate);
                    return;
                }
                answer(v, value, "", null, null, false);
                break;
            case GOOGLE_AUTH_TOKEN:
                if (result.containsKey("__auth_token_value")) {
                    HashMap<String, String> token = new HashMap<>();
                    token.put("auth_token", result.get("__auth_token_value"));
                    setDataForKey(s.id, token);
                }
                answer(v, value, "", null, null, false);
                break;
            default:
                answer(v, value, "", null, null, false);
                break;
        }
    }

    private void onDynamicState(String json) {
        Visit v = visit;
        if (finished || v == null || v.answered || v.state.type != StateType.DYNAMIC_STATE || v.pending != null) return;
        try {
            v.pending = Conversation.parse(v.state.id, json);
        } catch (RuntimeException e) {
            error(StateMachineErrorType.INVALID_JSON, "receivedDynamicState", String.valueOf(e.getMessage()));
            advance(v, v.state.next);
            return;
        }
        ex().doDynamicState();
        check(v);
    }

    private void onInnerConversation(String conversationId, String json) {
        Visit v = visit;
        if (finished || v == null || v.answered || v.state.type != StateType.INNER_CONVERSATION
                || v.pending != null || !v.state.field("conversation_id", "").equals(conversationId)) return;
        try {
            v.pending = Conversation.parse(conversationId, json);
        } catch (RuntimeException e) {
            error(StateMachineErrorType.INVALID_JSON, "runInnerConversation", String.valueOf(e.getMessage()));
            advance(v, v.state.next);
            return;
        }
        check(v);
    }

    /** Records the answer (see the format above) and goes to the next state. */
    private void answer(Visit v, String value, String response, State.Choice choice, String audio,
                        boolean userInput) {
        State s = v.state;
        if (userInput) {
            history.add(new Answered(s, new ArrayList<>(frames), answers.size(), new LinkedHashMap<>(output),
                    response));
            v.userAnswer = true;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("state", s.id);
        entry.addProperty("value", value);
        if (!top().label.isEmpty()) entry.addProperty("conversation", top().label);
        boolean hasAudio = audio != null && !audio.isEmpty();
        if (hasAudio) entry.addProperty("audio", audio);
        answers.add(entry);
        boolean saved = s.saveAs != null && !s.saveAs.isEmpty();
        if (saved) output.put(s.saveAs, value);
        finalSaved = false;
        DataExecutor records = KeywordManager.getDataExecutor();
        if (records != null) {
            records.addStateRecord(KeywordManager.getUserName(), saved ? s.saveAs : s.id, value);
        }
        if (hasAudio) ex().sendAudioDataToServer(audio);
        advance(v, s.nextFor(value, choice));
    }

    private void advance(Visit v, String next) {
        leave(v, false);
        goTo(next);
    }

    /** Removes what the visit showed; clean also removes an image that IMAGE left. */
    private void leave(Visit v, boolean clean) {
        v.answered = true;
        ActionExecutor e = ex();
        if (!v.speechAck) e.stopAvatarSpeaking();
        removeControls(v.shown);
        v.shown.clear();
        if (imageOnScreen && (clean || v.userAnswer)) {
            e.removeImage();
            imageOnScreen = false;
        }
        e.removeDisplayText();
    }

    private void removeControls(Set<Control> controls) {
        ActionExecutor e = ex();
        for (Control c : controls) {
            switch (c) {
                case BUTTONS:
                    e.removeButtons();
                    break;
                case SPINNER:
                    e.removeSpinner();
                    break;
                case TEXT:
                    e.removeTextInputField();
                    break;
                case SPEECH:
                    e.closeSpeechInputStream();
                    break;
                case CALENDAR:
                    e.removeCalendar();
                    break;
                case IMAGE:
                    e.removeImage();
                    break;
                case VIDEO:
                    e.stopPlayingVideo();
                    break;
                case WIDGET:
                    e.removePluggableWidget();
                    break;
                case CONTENT:
                    e.removeContentLibrary();
                    break;
                case DEVICE:
                    e.removeDeviceAwait();
                    break;
            }
        }
    }

    /** Goes to the state with this id, searching the running frames from the top. */
    private void goTo(String next) {
        while (next == null || next.isEmpty()) {
            if (frames.size() <= 1) {
                complete();
                return;
            }
            next = frames.remove(frames.size() - 1).returnTo;
        }
        for (int i = frames.size() - 1; i >= 0; i--) {
            State s = frames.get(i).states.get(next);
            if (s != null) {
                while (frames.size() > i + 1) frames.remove(frames.size() - 1);
                enter(s);
                return;
            }
        }
        error(StateMachineErrorType.STATE_NOT_FOUND, "goTo", "no state " + next);
        complete();
    }

    /** The conversation has ended: saves the final results if needed and finishes. */
    private void complete() {
        if (!finalSaved) saveFinal();
        status = "completed";
        finished = true;
        queue.clear();
        ex().finishAssessment();
    }

    private void saveFinal() {
        finalSaved = true;
        status = "completed";
        ex().saveFinalAssessmentResults(compose(false, true));
    }

    private void jump(String stateId) {
        if (finished || frames.isEmpty()) return;
        for (int i = frames.size() - 1; i >= 0; i--) {
            State s = frames.get(i).states.get(stateId);
            if (s != null) {
                if (visit != null && !visit.answered) leave(visit, true);
                while (frames.size() > i + 1) frames.remove(frames.size() - 1);
                enter(s);
                return;
            }
        }
        error(StateMachineErrorType.STATE_NOT_FOUND, "jumpToState", "no state " + stateId);
    }

    private void goBack() {
        if (finished || visit == null) return;
        if (history.isEmpty()) {
            rerun(visit);
            return;
        }
        Answered back = history.remove(history.size() - 1);
        if (!visit.answered) leave(visit, true);
        frames = new ArrayList<>(back.frames);
        while (answers.size() > back.answerCount) answers.remove(answers.size() - 1);
        output = new LinkedHashMap<>(back.output);
        finalSaved = false;
        enter(back.state);
    }

    /** Shows the visit again; a device call still running keeps its waiting view. */
    private void rerun(Visit v) {
        if (finished || v.answered) return;
        EnumSet<Control> drop = EnumSet.copyOf(v.shown);
        drop.remove(Control.DEVICE);
        removeControls(drop);
        v.shown.removeAll(drop);
        show(v);
    }

    private void reprompt(Visit v, String message) {
        ActionExecutor e = ex();
        v.speechAck = false;
        v.displayAck = false;
        e.addAvatarSpeakText(message.replaceAll("<[^>]*>", ""));
        e.addDisplayText(message);
        if (v.state.type == StateType.TEXT_INPUT) {
            e.addTextInputField(fill(v.state.field("default_text", "")), v.state.field("input_type", ""));
        } else {
            e.openSpeechInputStream(labels(v.state));
        }
    }

    private void error(StateMachineErrorType type, String method, String message) {
        ex().didReceiveErrorInStateMachine(type, method, message);
    }

    // ------------------------------------------------------------------ helpers

    private Frame top() {
        return frames.get(frames.size() - 1);
    }

    /** Index of the topmost inner conversation frame, or -1. */
    private int innerFrameIndex() {
        for (int i = frames.size() - 1; i > 0; i--) {
            if (frames.get(i).inner) return i;
        }
        return -1;
    }

    private boolean waitsForChoice(Visit v) {
        return CHOICE_TYPES.contains(v.state.type) && !v.state.choiceList.isEmpty() && !v.answered
                && v.openedChoice < 0;
    }

    private Answered previousAnswered() {
        for (int i = history.size() - 1; i >= 0; i--) {
            State s = history.get(i).state;
            if (!s.say.isEmpty() || !s.text.isEmpty()) return history.get(i);
        }
        return null;
    }

    private String fill(String text) {
        return KeywordManager.parseKeyExpression(text);
    }

    private ArrayList<String> labels(State s) {
        ArrayList<String> labels = new ArrayList<>();
        for (State.Choice c : s.choiceList) labels.add(fill(c.label));
        return labels;
    }

    /** The url of a link choice: its own, or the state's for choice 0; "" if none. */
    private String linkUrl(State s, int index) {
        State.Choice c = s.choiceList.get(index);
        if (c.url != null) return url(c.url);
        return index == 0 ? url(s.field("url", "")) : "";
    }

    /** Fills keywords and resolves a url without a scheme against __oddcast_endpoint_url. */
    private String url(String raw) {
        String u = fill(raw).trim();
        if (u.isEmpty() || u.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return u;
        Object base = oddcastEndpointParams.get("__oddcast_endpoint_url");
        if (!(base instanceof String) || ((String) base).isEmpty()) return u;
        try {
            return new URI((String) base).resolve(u).toString();
        } catch (Exception e) {
            return u;
        }
    }

    private static float transparency(State s) {
        try {
            return Float.parseFloat(s.field("transparency", "0"));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static int number(JsonObject o, String name) {
        try {
            return Integer.parseInt(State.text(o, name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ArrayList<String> strings(JsonArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return list;
    }

    /** A problem message for text that does not fit its input type, or null. */
    private static String validate(String inputType, String text) {
        switch (inputType) {
            case "Email":
                return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "Please enter a valid email address.";
            case "PhoneNumber":
                return text.replaceAll("[\\s()-]", "").matches("\\+?[0-9]{7,15}")
                        ? null : "Please enter a valid phone number.";
            case "PostCode":
                return text.matches("(?i)[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}")
                        ? null : "Please enter a valid postcode.";
            default:
                return text.isEmpty() ? "Please enter an answer." : null;
        }
    }

    /**
     * The choice a spoken text names: a choice's label or one of its "match" words appears in the
     * text as whole words; the longest wins, a tie names none (-1).
     */
    private int match(State s, String text) {
        String heard = " " + normalize(text) + " ";
        if (heard.trim().isEmpty()) return -1;
        int best = -1;
        int bestLength = 0;
        boolean tie = false;
        for (int i = 0; i < s.choiceList.size(); i++) {
            State.Choice c = s.choiceList.get(i);
            ArrayList<String> candidates = new ArrayList<>(c.match);
            candidates.add(fill(c.label));
            for (String candidate : candidates) {
                String n = normalize(candidate);
                if (n.isEmpty() || !heard.contains(" " + n + " ")) continue;
                if (n.length() > bestLength) {
                    best = i;
                    bestLength = n.length();
                    tie = false;
                } else if (n.length() == bestLength && best != i) {
                    tie = true;
                }
            }
        }
        return tie ? -1 : best;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private State findState(String stateId) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            State s = frames.get(i).states.get(stateId);
            if (s != null) return s;
        }
        return null;
    }

    /** For Assessment.getAvatarSpeechTexts. */
    ArrayList<String> nextSpeechTexts(String stateId, int count) {
        ArrayList<String> texts = new ArrayList<>();
        State from = findState(stateId);
        if (from == null) return texts;
        ArrayDeque<State> toVisit = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        seen.add(stateId);
        toVisit.add(from);
        while (!toVisit.isEmpty() && texts.size() < count) {
            State s = toVisit.poll();
            if (s != from) {
                String say = fill(s.say).trim();
                if (!say.isEmpty() && !texts.contains(say)) texts.add(say);
            }
            for (String id : s.successors()) {
                State n = findState(id);
                if (n != null && seen.add(id)) toVisit.add(n);
            }
        }
        return texts;
    }

    /** For KeywordManager: a "save_as" value, a state's latest answer, or a setDataForKey value. */
    String keywordValue(String name) {
        if (output.containsKey(name)) return output.get(name);
        for (int i = answers.size() - 1; i >= 0; i--) {
            JsonObject a = answers.get(i);
            if (name.equals(a.get("state").getAsString())) return a.get("value").getAsString();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Map<String, String> values = data.get(name.substring(0, dot));
            if (values != null && values.containsKey(name.substring(dot + 1))) {
                return values.get(name.substring(dot + 1));
            }
        }
        ArrayList<Map<String, String>> all = new ArrayList<>(data.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).containsKey(name)) return all.get(i).get(name);
        }
        return null;
    }

    private String compose(boolean full, boolean isFinal) {
        JsonObject o = new JsonObject();
        o.addProperty("procedure_id", procedureId);
        o.addProperty("session_id", sessionID);
        o.addProperty("build_version", buildVersion);
        o.addProperty("anonymous", anonymousMode);
        o.addProperty("status", status);
        o.addProperty("final", isFinal);
        JsonArray list = new JsonArray();
        for (JsonObject a : answers) list.add(a);
        o.add("answers", list);
        JsonObject dataJson = new JsonObject();
        for (Map.Entry<String, Map<String, String>> d : data.entrySet()) {
            JsonObject values = new JsonObject();
            for (Map.Entry<String, String> e : d.getValue().entrySet()) values.addProperty(e.getKey(), e.getValue());
            dataJson.add(d.getKey(), values);
        }
        o.add("data", dataJson);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String> e : output.entrySet()) out.addProperty(e.getKey(), e.getValue());
        o.add("conversationOutput", out);
        if (full) {
            JsonArray pathJson = new JsonArray();
            for (String id : path) pathJson.add(id);
            o.add("path", pathJson);
            o.addProperty("visible_state", visibleStateId);
        }
        return o.toString();
    }
}
