// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. The kinds of state the stand-in engine runs; StateMachine.java describes
// what each one does.
package com.evvavel.sdk.logic;

/**
 * Kind of a conversation state, named by the "type" field of the state in the conversation JSON.
 */
public enum StateType {
    BUTTONS,
    SPINNER,
    SPINNER_MULTI_SELECT,
    SPINNER_MULTI_SELECT_WITH_ID,
    TEXT_INPUT,
    SPEECH_INPUT,
    VOICE_SELECT,
    CALENDAR,
    SKIP,
    IMAGE,
    IMAGE_WITH_BUTTONS,
    VIDEO,
    WEB_LINK,
    LINK_BUTTON,
    SKIP_LINK,
    NHS_CHOICES,
    DOS_LOCATOR_WITH_MAP,
    PLUGGABLE_WIDGET,
    PHONE_CALL,
    RATE_DIALOG,
    CAPTURE,
    GOOGLE_AUTH_TOKEN,
    CONTENT_LIBRARY,
    DEVICE,
    AVATAR_TYPE,
    AVATAR_SIZE,
    DYNAMIC_STATE,
    INNER_CONVERSATION,
    INTERIM_SAVE,
    FINAL_RESULTS,
    FINISH
}
