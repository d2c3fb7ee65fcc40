package com.evvavel.asknhs.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the registration form, validates its fields and creates the account: the spine check
 * first (unless skipped), then the registration itself.
 */
class AskNHSRegistrationViewModel : EvvavelBaseViewModel() {

    companion object {
        private const val FIELD_LAST_NAME = "lastname"
        private const val FIELD_DOB = "dob"
        private const val FIELD_GENDER = "gender"
        private const val FIELD_EMAIL = "email"
        private const val FIELD_PASSWORD = "password"
        private const val MIN_PASSWORD_LENGTH = 8
    }

    /** The result of validating one field; an empty message means the field is valid. */
    data class InputFieldValidation(val id: String, val errorMessage: String)

    private val _isEntireFormValid = MutableLiveData<Boolean>(false)
    val isEntireFormValid: LiveData<Boolean> get() = _isEntireFormValid

    private val _inputFieldValidation = SingleLiveEvent<InputFieldValidation>()
    val inputFieldValidation: LiveData<InputFieldValidation> get() = _inputFieldValidation

    private val _onRegistrationFailed = SingleLiveEvent<String>()
    val onRegistrationFailed: LiveData<String> get() = _onRegistrationFailed

    private val _onIsSpineUserFailed = SingleLiveEvent<Unit>()
    val onIsSpineUserFailed: LiveData<Unit> get() = _onIsSpineUserFailed

    private val _onRegistrationSuccess = SingleLiveEvent<Unit>()
    val onRegistrationSuccess: LiveData<Unit> get() = _onRegistrationSuccess

    private val fieldTexts = mutableMapOf(
        FIELD_LAST_NAME to "", FIELD_DOB to "", FIELD_GENDER to "", FIELD_EMAIL to "", FIELD_PASSWORD to ""
    )
    private var environment = ""
    private var postalCode = ""
    private var isAgeLessThan16 = false
    private var isAdultConsentGiven = false

    fun initialize(environment: String, postalCode: String) {
        this.environment = environment
        this.postalCode = postalCode
    }

    fun setFieldText(fieldId: String, text: String) {
        fieldTexts[fieldId] = text
        updateFormValidity()
    }

    /** Emits the field's error message, or "" to clear it. */
    fun validateFormField(fieldId: String) {
        val message = errorKeyFor(fieldId)?.let { Localization.getString(it) } ?: ""
        _inputFieldValidation.value = InputFieldValidation(fieldId, message)
    }

    /** Under 16 the adult-consent box must be ticked for the form to be valid. */
    fun setAgeLessThan16(isLess: Boolean) {
        isAgeLessThan16 = isLess
        updateFormValidity()
    }

    fun onCheckBoxAgeChanged(isChecked: Boolean) {
        isAdultConsentGiven = isChecked
        updateFormValidity()
    }

    /**
     * A failed spine check (not linked to a GP) gives onIsSpineUserFailed and registers nothing;
     * register(false) skips the check.
     */
    fun register(checkSpineUser: Boolean = true) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.IO) {
                try {
                    if (checkSpineUser) {
                        val spine = EvvavelApi.service.checkSpineUser(personDetails())
                        if (spine["is_spine_user"] != true) {
                            _onIsSpineUserFailed.postCall()
                            return@withContext
                        }
                    }
                    val account = personDetails() + mapOf(
                        FIELD_EMAIL to text(FIELD_EMAIL).trim(),
                        FIELD_PASSWORD to text(FIELD_PASSWORD)
                    )
                    val result = JSONObject(EvvavelApi.service.register(account))
                    if (result.optBoolean("success", false)) {
                        _onRegistrationSuccess.postCall()
                    } else {
                        _onRegistrationFailed.postValue(result.optString("message"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    _onNetworkError.postCall()
                }
            }
            _progressBarVisible.value = false
        }
    }

    private fun text(fieldId: String): String = fieldTexts[fieldId] ?: ""

    /** The Localization key of the field's error, or null when the field is valid. */
    private fun errorKeyFor(fieldId: String): String? {
        val text = text(fieldId)
        return when {
            text.isBlank() -> "CREATE_ACCOUNT_ERROR_FIELD_REQUIRED"
            fieldId == FIELD_EMAIL && !LibUtils.validateEmail(text.trim()) -> "CREATE_ACCOUNT_EMAIL_ERROR"
            fieldId == FIELD_PASSWORD && !isPasswordValid(text) -> "CREATE_ACCOUNT_PASSWORD_ERROR"
            else -> null
        }
    }

    /** At least 8 characters, with a letter and a digit. */
    private fun isPasswordValid(password: String): Boolean =
        password.length >= MIN_PASSWORD_LENGTH && password.any { it.isLetter() } && password.any { it.isDigit() }

    private fun updateFormValidity() {
        _isEntireFormValid.value = fieldTexts.keys.all { errorKeyFor(it) == null } &&
                (!isAgeLessThan16 || isAdultConsentGiven)
    }

    /** What the spine check and the registration both send. */
    private fun personDetails(): Map<String, String> = mapOf(
        FIELD_LAST_NAME to text(FIELD_LAST_NAME).trim(),
        FIELD_DOB to text(FIELD_DOB),
        FIELD_GENDER to genderForServer(),
        "postcode" to postalCode,
        "environment" to environment
    )

    /** The field holds the localized label; the server takes "male" or "female". */
    private fun genderForServer(): String = when (val label = text(FIELD_GENDER)) {
        Localization.getString("MALE") -> "male"
        Localization.getString("FEMALE") -> "female"
        else -> label
    }
}
