// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. The callbacks through which the engine drives the conversation screen
// (EvvavelActivity installs one); StateMachine.java describes when each is called and which result
// it waits for.
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Called by StateMachine synchronously on the thread that fed it (startWithProcedureID,
 * receivedResult, ...). Results go back through StateMachine.receivedResult, also from inside a
 * callback.
 */
public interface ActionExecutor {
    void startCapture(String captureType, String captureQuality);

    void sendCaptureDataToServer(String fileName);

    void addPluggabbleWidget(String withData);

    void removePluggableWidget();

    void devicePrepare(String deviceModel, String deviceType, String preparationsType);

    void deviceScan(String deviceModel, String deviceType, String cancelText, int timeout, String progressImageUrl);

    void devicePair(String deviceModel, String deviceType, String cancelText, int timeout, String progressImageUrl);

    void deviceStart(String deviceModel, String deviceType, String cancelText, int timeout, String progressImageUrl);

    void deviceRead(String deviceModel, String deviceType, String cancelText, int timeout, String progressImageUrl);

    void deviceReset(String deviceModel, String deviceType);

    void removeDeviceAwait();

    void requestBluetoothPermissions();

    void addContentLibrary(ArrayList<String> buttonLabels, String urlParamsJson);

    void removeContentLibrary();

    void addButtons(ArrayList<String> buttonLabels);

    void addSpinner(ArrayList<String> spinnerValues);

    void addSpinnerMultiselect(ArrayList<String> spinnerValues, ArrayList<Integer> exclusiveRows);

    void didSelectItemAtIndexOnVoiceSelection(int index);

    void addDisplayText(String text);

    void removeDisplayText();

    void addAvatarSpeakText(String text);

    void stopAvatarSpeaking();

    void addTextInputField(String defaultText, String inputType);

    void removeTextInputField();

    void onTextFieldValidationError(String errorMessage);

    void didReceiveDiagnosisData(String assetID, String urgency);

    void openSpeechInputStream(ArrayList<String> matchList);

    void closeSpeechInputStream();

    void openNHSViewer(String symptom, String section);

    void openWebView(String url, float transparency);

    void askServerForDynamicState(ArrayList<String> params);

    void doDynamicState();

    void invokeCallback(HashMap<String, String> params);

    void sendAudioDataToServer(String fileName);

    void didReceiveErrorInStateMachine(StateMachineErrorType errorType, String methodName, String errorMessage);

    void saveFinalAssessmentResults(String jsonString);

    void doInterimSave();

    void doContentLibrarySave(String userJson);

    void requestForInnerConversation(String conversationID);

    void readHealthData(ArrayList<HashMap<String, String>> params);

    void finishAssessment();

    void requestGoogleAuthToken();

    void getCurrentLocation();

    void showDosLocatorWithMap();

    void makePhoneCall(String phoneNumber);

    void addCalendar();

    void removeCalendar();

    void showRateDialog(HashMap<String, String> params);

    void showImage(String imageUrl);

    void removeImage();

    void playVideo(String videoUrl);

    void stopPlayingVideo();

    void updateProgressBar(float progress);

    void updateLiveTranscript(String liveTranscript, String match, ArrayList<String> matchedWords);

    void setAvatarType(int avatarID, int voiceID, int languageID, int voiceEngine);

    void setAvatarSize(String avatarSize);

    void showModalAlert(ArrayList<String> buttonLabels, String message);

    void removeButtons();

    void removeSpinner();
}
