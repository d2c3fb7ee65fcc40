/*
 * Drives a sign-up form with surname, date of birth, gender, email and password fields, and hands
 * all validation and the network call to AskNHSRegistrationViewModel. Each field reports its text
 * on every change through FormFieldTextWatcher, and on focus loss through
 * FormFieldFocusChangeListener it asks for validation and saves the non-password fields to local
 * storage. The activity observes the view model's LiveData to enable the button, show field
 * errors, the progress overlay and result dialogs. Date of birth and gender are picked from
 * dialogs rather than typed. The chosen date also decides whether the age-consent checkbox is
 * shown. After a successful registration, the activity opens the login screen with the credentials
 * and finishes.
 */
package com.evvavel.asknhs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.evvavel.R
import com.evvavel.asknhs.viewmodel.AskNHSRegistrationViewModel
import com.evvavel.databinding.ActivityAsknhsRegistrationBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelTextUtils
import com.evvavel.sdk.utils.Themes
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AskNHSRegistrationActivity : EvvavelBaseActivity() {

    private lateinit var binding: ActivityAsknhsRegistrationBinding

    /**
     * Built once in setupDOBView and reused by every opening of the date dialog, so it keeps the
     * last chosen date.
     */
    private lateinit var datePicker: DatePicker
    private lateinit var mDatePickerDialog: AlertDialog
    /**
     * Month uses Calendar's zero-based numbering. All three fields at zero mean no date has been
     * chosen yet.
     */
    private var selectedYear = 0
    private var selectedMonth = 0
    private var selectedDay = 0
    /**
     * Starts at construction time, so a register attempt within one second of the activity being
     * created is ignored by the debounce in tryToRegister.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()

    private lateinit var viewModel: AskNHSRegistrationViewModel

    //this map will contain all the view layouts and ids that belong to the data input fields
    private val allFieldsLayouts = HashMap<String, TextInputLayout>()

    companion object {
        private const val CLICK_TIME_INTERVAL = 1000L

        // Read in onCreate and passed to viewModel.initialize. A missing extra becomes an empty
        // string.
        const val ENVIRONMENT_EXTRA = "com.intetics.evvavel.senselylibrary.ENVIRONMENT_EXTRA"
        const val POSTAL_CODE_EXTRA = "com.intetics.evvavel.senselylibrary.POSTAL_CODE_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAsknhsRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //***********************************************************************************************************
        //
        //STEP 1 apply localization to all the visible strings
        //
        binding.evvavelToolbar.setTitle(Localization.getString("CREATE_ACCOUNT"))
        binding.registrationButton.text = Localization.getString("AGREE")

        binding.checkboxAge.text = Localization.getString("ADULT_CONSENT")
        // The lambda reads viewModel when the box changes, so it must not fire before viewModel is
        // assigned further down in onCreate.
        binding.checkboxAge.setOnCheckedChangeListener { _, _ -> viewModel.onCheckBoxAgeChanged(binding.checkboxAge.isChecked) }

        binding.emailLayout.hint = Localization.getString("EMAIL_ONLY")
        binding.emailField.imeOptions = EditorInfo.IME_ACTION_NEXT

        binding.passwordLayout.hint = Localization.getString("PASSWORD")
        // Done (or an unspecified action) on the last field submits the form, using the same
        // debounced path as the button.
        binding.passwordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                tryToRegister()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.surnameLayout.hint = Localization.getString("SURNAME_HINT")
        // Moving on from surname opens the date dialog, because the date field takes no keyboard
        // input.
        binding.surnameField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NEXT) {
                showDOBDialog()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.dobLayout.hint = Localization.getString("DOB")
        binding.genderLayout.hint = Localization.getString("GENDER")

        binding.signUpAgreementText.text = Localization.getString("SIGN_UP_AGREEMENT_TEXT_SHORT")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")

        val privacyLabel = Localization.getString("PRIVACY_POLICY")
        val termsLabel = Localization.getString("TERMS")
        val labels = arrayOf(termsLabel, privacyLabel)

        // Spans pair by position with labels, so terms goes with the terms label and privacy with
        // the privacy label. Both span properties are initialised at construction, before onCreate
        // runs.
        val clickSpans = arrayOf(nhsTermsClickSpan, nhsPrivacyClickSpan)
        EvvavelTextUtils.makeLinks(binding.signUpAgreementText, labels, clickSpans)

        //***********************************************************************************************************
        //
        //STEP 2 get ourselves some references to the view layouts of each data input field.
        //We fill the map with items which look like "lastname" -> TextInputLayout containing an EditText.
        //
        fillAllLayoutMap()

        //***********************************************************************************************************
        //
        //STEP 4 Setup views and stuff.
        //
        setupDOBView()
        setupGenderView()

        //set the text change listener to each value and focus listener
        setValidationListeners()

        //***********************************************************************************************************
        //
        //STEP 5 - get hold of the view model
        //
        viewModel = ViewModelProvider(this).get(AskNHSRegistrationViewModel::class.java)
        // Missing extras fall back to empty strings instead of null.
        val environment = intent.getStringExtra(ENVIRONMENT_EXTRA) ?: ""
        val postalCode = intent.getStringExtra(POSTAL_CODE_EXTRA) ?: ""
        viewModel.initialize(environment, postalCode)
        
        // The register button is enabled only while the view model reports the whole form valid.
        viewModel.isEntireFormValid.observe(this) { isEntireFormValid ->
            binding.registrationButton.isEnabled = isEntireFormValid
        }

        viewModel.progressBarVisible.observe(this) { progressBarVisible ->
            if (progressBarVisible) {
                showProgressBar()
            } else {
                removeProgressBar()
            }
        }

        viewModel.onNetworkError.observe(this) { showConnectionDialog() }

        viewModel.inputFieldValidation.observe(this) { inputFieldValidation ->
            val inputLayout = allFieldsLayouts[inputFieldValidation.id]
            // An empty message clears the error by setting null. An id with no entry in
            // allFieldsLayouts gives a null layout and is ignored.
            inputLayout?.error = if (inputFieldValidation.errorMessage.isNotEmpty()) inputFieldValidation.errorMessage else null
        }

        viewModel.onRegistrationFailed.observe(this) { errorMessage -> onRegistrationFailed(errorMessage) }

        viewModel.onIsSpineUserFailed.observe(this) { onIsSpineUserFailed() }

        viewModel.onRegistrationSuccess.observe(this) { onRegistrationSuccess() }

        //***********************************************************************************************************
        //
        //STEP 7 read all the data we already have saved in the local storage, and apply to the data input fields.
        //
        Handler(this.mainLooper).post { applySavedRegistrationData() }

        // Runs within onCreate, while applySavedRegistrationData is only posted to the main
        // looper, so theming happens before the saved values are applied.
        applyThemeColors()
    }

    //clickable button with custom function for url opening
    private val nhsTermsClickSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            val title = Localization.getString("TERMS")
            // Opens a page bundled in the app's assets, titled with the localised terms label.
            WebViewActivity.start(this@AskNHSRegistrationActivity, "file:///android_asset/terms_nhs.html", title)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Draws the link in the theme's primary colour without the default underline.
            textPaint.isUnderlineText = false
            textPaint.color = Themes.primaryColor
        }
    }

    private val nhsPrivacyClickSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            val title = Localization.getString("PRIVACY_POLICY")
            // Opens the external privacy page in WebViewActivity, titled with the localised
            // privacy label.
            WebViewActivity.start(
                    this@AskNHSRegistrationActivity,
                    "https://www.company.example/privacy-centre/transparency-notice/",
                    title
            )
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            textPaint.isUnderlineText = false
            textPaint.color = Themes.primaryColor
        }
    }

    private fun applyThemeColors() {
        Themes.stylizeLoginTextInput(binding.surnameLayout, binding.surnameField)
        Themes.stylizeLoginTextInput(binding.dobLayout, binding.dobField)
        Themes.stylizeLoginTextInput(binding.genderLayout, binding.genderField)
        Themes.stylizeLoginTextInput(binding.emailLayout, binding.emailField)
        Themes.stylizeLoginTextInput(binding.passwordLayout, binding.passwordField)
        Themes.stylizeLoginButtonFilled(binding.registrationButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    private fun fillAllLayoutMap() {
        // These keys must match the field ids the watchers and focus listeners send to the view
        // model, since validation results come back under the same ids.
        allFieldsLayouts["lastname"] = binding.surnameLayout
        allFieldsLayouts["dob"] = binding.dobLayout
        allFieldsLayouts["gender"] = binding.genderLayout
        allFieldsLayouts["email"] = binding.emailLayout
        allFieldsLayouts["password"] = binding.passwordLayout
    }

    /**
     * method to save current values of the fields, except the password, in the local pref storage
     */
    private fun saveCreateAccountDataToLocalStorage() {
        // The date is stored in the yyyy-MM-dd text the date dialog writes, which is the form
        // applySavedRegistrationData splits back apart.
        LibUtils.saveStringToLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_LAST_NAME", binding.surnameField.text.toString())
        LibUtils.saveStringToLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_DOB", binding.dobField.text.toString())
        LibUtils.saveStringToLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_GENDER", binding.genderField.text.toString())
        LibUtils.saveStringToLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_EMAIL", binding.emailField.text.toString())
        // The password key is overwritten with an empty string each time, and
        // applySavedRegistrationData never reads it back.
        LibUtils.saveStringToLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_PASSWORD", "")
    }

    /**
     * read all the data we already have saved in the local storage, and apply to the data input fields.
     */
    private fun applySavedRegistrationData() {
        // Runs after onCreate returns because it was posted to the main looper. Each setText here
        // fires that field's FormFieldTextWatcher, so restored values reach the view model as if
        // typed.
        val savedLastName = LibUtils.readStringFromLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_LAST_NAME")
        val savedDob = LibUtils.readStringFromLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_DOB")
        val savedGender = LibUtils.readStringFromLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_GENDER")
        val savedEmail = LibUtils.readStringFromLocalStorage("com.intetics.evvavel.senselylibrary.FIELD_EMAIL")
        if (savedLastName.isNotEmpty()) {
            binding.surnameField.setText(savedLastName)
        }
        if (savedDob.isNotEmpty()) {
            val savedDobParts = savedDob.split("-").toTypedArray()
            if (savedDobParts.size == 3) {
                //We parse the dob, recalculate the age and save it and selected values to variables
                selectedYear = savedDobParts[0].toInt()
                // The stored month is one-based text, while Calendar and DatePicker are
                // zero-based. A month part of 03 becomes 2.
                selectedMonth = savedDobParts[1].toInt() - 1
                selectedDay = savedDobParts[2].toInt()
                // Recomputes the age flag before the field text is set, so the checkbox and view
                // model agree with the restored date.
                processAge()
            }
            // The text is restored even when it does not split into three parts, but then the
            // selected fields and age flag stay unchanged.
            binding.dobField.setText(savedDob)
        }
        if (savedGender.isNotEmpty()) {
            binding.genderField.setText(savedGender)
        }
        if (savedEmail.isNotEmpty()) {
            binding.emailField.setText(savedEmail)
        }
    }

    //***********************************************************************************************************
    //
    //Custom views setup
    //
    private fun setupGenderView() {
        // With no cursor and no soft keyboard, the field changes only through the gender dialog or
        // restored data.
        binding.genderField.isCursorVisible = false
        binding.genderField.setOnClickListener {
            showGenderDialog()
        }
        KeyboardUtils.disableSoftInput(binding.genderField)
    }

    private fun setupDOBView() {

        //spinner style for date picker
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, because it becomes the custom view of the date dialog. The
        // cast requires the layout's root to be a DatePicker.
        datePicker = inflater.inflate(R.layout.date_picker_spinner_style, null) as DatePicker

        //default date in case there is nothing selected: today's day and month in 1980
        val c = Calendar.getInstance()
        // Only the year is replaced, so the default is today's day and month in 1980.
        c[Calendar.YEAR] = 1980
        val mYear = c[Calendar.YEAR]
        val mMonth = c[Calendar.MONTH]
        val mDay = c[Calendar.DAY_OF_MONTH]
        datePicker.updateDate(mYear, mMonth, mDay)
        val datePickerBuilder = AlertDialog.Builder(this)
        datePickerBuilder
                .setView(datePicker)
                .setTitle(Localization.getString("DOB"))
        datePickerBuilder.setPositiveButton(Localization.getString("OK")) { dialog, _ ->
            dialog.cancel()
            selectedYear = datePicker.year
            selectedMonth = datePicker.month
            selectedDay = datePicker.dayOfMonth
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val selectedDate = Calendar.getInstance()
            // This sets year, month and day at once. The time of day stays the current one but is
            // not part of the formatted text.
            selectedDate[selectedYear, selectedMonth] = selectedDay
            val strDate = dateFormat.format(selectedDate.time)
            // Age is processed before setText, so the age flag is already in the view model when
            // the text watcher reports the new date.
            processAge()
            binding.dobField.setText(strDate)
            // Validation and saving are triggered here directly, because the field never takes
            // focus and so never fires the focus-loss path.
            viewModel.validateFormField("dob")
            saveCreateAccountDataToLocalStorage()
        }
        datePickerBuilder.setNegativeButton(Localization.getString("CANCEL")) { dialog, _ -> dialog.cancel() }

        mDatePickerDialog = datePickerBuilder.create()

        //date of birth
        binding.dobField.isCursorVisible = false
        binding.dobField.setOnClickListener { showDOBDialog() }
        KeyboardUtils.disableSoftInput(binding.dobField)
    }

    private fun setValidationListeners() {
        // Each new listener wraps whatever focus listener the field already had, so that listener
        // still runs first.
        binding.surnameField.onFocusChangeListener = FormFieldFocusChangeListener("lastname", binding.surnameField.onFocusChangeListener)
        binding.surnameField.addTextChangedListener(FormFieldTextWatcher("lastname"))

        binding.genderField.onFocusChangeListener = FormFieldFocusChangeListener("gender", binding.genderField.onFocusChangeListener)
        binding.genderField.addTextChangedListener(FormFieldTextWatcher("gender"))

        binding.dobField.onFocusChangeListener = FormFieldFocusChangeListener("dob", binding.dobField.onFocusChangeListener)
        binding.dobField.addTextChangedListener(FormFieldTextWatcher("dob"))

        binding.emailField.onFocusChangeListener = FormFieldFocusChangeListener("email", binding.emailField.onFocusChangeListener)
        binding.emailField.addTextChangedListener(FormFieldTextWatcher("email"))

        binding.passwordField.onFocusChangeListener = FormFieldFocusChangeListener("password", binding.passwordField.onFocusChangeListener)
        binding.passwordField.addTextChangedListener(FormFieldTextWatcher("password"))
    }

    /**
     * Decides whether the chosen date is less than 16 years ago. The cutoff is today minus 16
     * years at midnight, and the chosen date is also taken at midnight, so only the dates are
     * compared.
     */
    private fun processAge() {
        var isUserYoungerThan16 = true
        val c = Calendar.getInstance()
        c.time = Date()
        c.add(Calendar.YEAR, -16)
        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        val c2 = Calendar.getInstance()
        c2[Calendar.YEAR] = selectedYear
        c2[Calendar.MONTH] = selectedMonth
        c2[Calendar.DAY_OF_MONTH] = selectedDay
        c2[Calendar.HOUR_OF_DAY] = 0
        c2[Calendar.MINUTE] = 0
        c2[Calendar.SECOND] = 0
        c2[Calendar.MILLISECOND] = 0
        // Calendar.compareTo compares instants. A birth date exactly 16 years before today
        // compares equal (0) and counts as 16 or older.
        val compared = c2.compareTo(c)
        if (compared > 0) {
            isUserYoungerThan16 = true
            // Under 16, the consent checkbox is shown so the view model can require it.
            binding.checkboxAge.visibility = View.VISIBLE
            viewModel.setAgeLessThan16(isUserYoungerThan16)
        } else {
            isUserYoungerThan16 = false
            // The hidden box is unchecked, which fires its change listener and reports false to
            // the view model.
            binding.checkboxAge.isChecked = false
            binding.checkboxAge.visibility = View.GONE
            viewModel.setAgeLessThan16(isUserYoungerThan16)
        }
    }

    private fun showGenderDialog() {
        removeInputFocusAndHideKeyboard()

        // The field stores the localised label itself, so the saved gender is the label text of
        // the language in use at the time.
        val genders = arrayOf(Localization.getString("MALE"), Localization.getString("FEMALE"))
        val genderDialogBuilder = AlertDialog.Builder(this)
        genderDialogBuilder.setTitle(Localization.getString("GENDER")).setItems(genders) { _, which ->
            binding.genderField.setText(genders[which])
            viewModel.validateFormField("gender")
            saveCreateAccountDataToLocalStorage()
        }
        val genderSelectorDialog = genderDialogBuilder.create()
        genderSelectorDialog.show()

    }

    private fun showDOBDialog() {
        removeInputFocusAndHideKeyboard()
        // If no date has been chosen, the picker keeps its 1980 default or the last value set on
        // it.
        if (selectedYear != 0 || selectedMonth != 0 || selectedDay != 0) {
            datePicker.updateDate(selectedYear, selectedMonth, selectedDay)
        }
        mDatePickerDialog.show()
        // Styling is applied after show(), once the dialog's buttons exist.
        Themes.stylizeDialogButtons(mDatePickerDialog)
    }

    //***********************************************************************************************************
    // Registration process, finally
    //
    private fun tryToRegister() {
        //****************************
        //Avoiding click burst and similar.
        //
        val currentClickTime = System.currentTimeMillis()
        val elapsedTime = currentClickTime - mLastClickTime

        // Taps within 1000 ms of the last accepted one are dropped. Taps at 0 ms and 400 ms
        // register once, and a tap at 1200 ms is accepted again, because the time updates only on
        // accepted taps.
        if (elapsedTime < CLICK_TIME_INTERVAL) {
            return
        }
        mLastClickTime = currentClickTime

        //we double check everything in case of some internal error
        if (true == viewModel.isEntireFormValid.value) {
            // Registers only when the LiveData value is exactly true. A null value counts as
            // invalid.
            viewModel.register()
        }

        //hide the keyboard
        removeInputFocusAndHideKeyboard()
    }

    // Button action
    fun onIAgreeClick(view: View) {
        // The public signature taking a View is the shape an XML android:onClick handler needs.
        tryToRegister()
    }

    private fun showProgressBar() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeProgressBar() {
        binding.progressBar.root.visibility = View.GONE
    }

    private fun showConnectionDialog() {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retry = Localization.getString("RETRY")
        val cancel = Localization.getString("CANCEL")

        val alertDialogBuilder = createAlertDialogBuilder(title, message)
        // Retry goes through tryToRegister, so the debounce and the validity check apply again.
        alertDialogBuilder.setPositiveButton(retry) { _, _ ->
            tryToRegister()
        }
        alertDialogBuilder.setNegativeButton(cancel) { _, _  -> }
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setOnCancelListener {  }
        val dialog = alertDialogBuilder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun onRegistrationFailed(message: String) {
        showSingleButtonDialog(
                Localization.getString("CREATE_ACCOUNT_FAIL"),
                message,
                Localization.getString("OK")
        )
    }

    private fun onIsSpineUserFailed() {
        //Message to show to user
        val title: String = Localization.getString("NOT_LINKED_TO_GP")
        val message: String = Localization.getString("VERIFY_SPINE_PARAMS")
        val okText: String = Localization.getString("OK")
        val notNowText: String = Localization.getString("NOT_NOW")

        val userFail = createAlertDialogBuilder(title, message)
        userFail.setPositiveButton(okText) { _, _ -> }
        // OK only closes the dialog. Not now calls register with false, again only when the form
        // is valid.
        userFail.setNegativeButton(notNowText) { _, _ ->
            if (viewModel.isEntireFormValid.value == true) {
                viewModel.register(false)
            }
        }
        // Not cancelable, so the user must pick one of the two buttons.
        userFail.setCancelable(false)
        val alertDialog = userFail.show()
        Themes.stylizeDialogButtons(alertDialog)
    }

    /**
     * Repeats the Not now action as a cancel listener. As a nested class, it can reach the
     * activity's private viewModel through the reference it holds.
     */
    private class SpineUserCancelListener(private val activity: AskNHSRegistrationActivity) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            if (activity.viewModel.isEntireFormValid.value == true) {
                activity.viewModel.register(false)
            }
        }
    }

    private fun onRegistrationSuccess() {
        // The trim drops leading and trailing characters up to the space character, which includes
        // control characters, before the email is saved and passed on.
        val email = binding.emailField.text.toString().trim { it <= ' ' }
        LibUtils.saveUserName(email)

        // save empty token until we get true one
        LibUtils.saveToken(AccessToken())

        val password = binding.passwordField.text.toString()

        val loginIntent = Intent(this, AskNHSLoginActivity::class.java)

        //add email and password to bundle, which will pass it into the launched activity
        loginIntent.putExtra(LibUtils.USER_LOGIN, email)
        loginIntent.putExtra(LibUtils.USER_PASSWORD, password)
        // These flags clear the existing task, so the login screen starts a fresh task and back
        // cannot return to this form. finish() closes this activity explicitly as well.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivityAnimated(loginIntent)
        finish()
    }

    /**
     * Sends the full text to the view model after every edit, including the programmatic setText
     * calls from restored data and dialogs.
     */
    private inner class FormFieldTextWatcher(private val fieldId: String) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(editable: Editable) {
            viewModel.setFieldText(fieldId, editable.toString())
        }
    }

    /**
     * On focus loss, the field is validated and all non-password values are saved. Gaining focus
     * only forwards the event to the wrapped listener.
     */
    private inner class FormFieldFocusChangeListener(private val fieldId: String, private val existingListener: View.OnFocusChangeListener?) : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            existingListener?.onFocusChange(view, hasFocus)
            if (!hasFocus) {
                viewModel.validateFormField(fieldId)
                saveCreateAccountDataToLocalStorage()
            }
        }
    }
}
