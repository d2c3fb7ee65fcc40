package com.evvavel.sdk.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.Themes

/**
 * Displays dialog with [title], [message], positive button and close on back action.
 * Provided [dialogAction] callback will be triggered on positive button click or when the
 * dialog is cancelled.
 */
internal fun Context.showSingleButtonDialog(
  title: String,
  message: String,
  positiveButtonLabel: String,
  dialogAction: (() -> Unit)? = null
) {
  val builder = createAlertDialogBuilder(title, message)
  builder.setPositiveButton(positiveButtonLabel) { _, _ -> dialogAction?.invoke() }
  // Back or an outside tap runs the same action as the positive button, so the caller sees one
  // outcome either way.
  builder.setOnCancelListener { dialogAction?.invoke() }
  builder.setCancelable(true)

  val alertDialog = builder.show()
  // This runs after show(), because the dialog's buttons only exist once it is shown.
  Themes.stylizeDialogButtons(alertDialog)
}

/**
 * Displays dialog with [title], [message], positive and negative buttons.
 * If [cancelable] set to true, user will be able to close dialog by tapping outside of it or with
 * back action.
 * Provided [onNegative] callback will be triggered on negative button click or, if [cancelable]
 * is true, when the dialog is cancelled.
 */
internal fun Context.showTwoButtonsDialog(
  title: String,
  message: String,
  positiveButtonLabel: String,
  negativeButtonLabel: String,
  cancelable: Boolean = true,
  onPositive: () -> Unit,
  onNegative: () -> Unit
) {
  val builder = createAlertDialogBuilder(title, message)
  builder.setPositiveButton(positiveButtonLabel) { _, _ -> onPositive() }
  builder.setNegativeButton(negativeButtonLabel) { _, _ -> onNegative() }
  builder.setCancelable(cancelable)
  // Only a cancelable dialog can be cancelled, so cancel is wired to onNegative only in that case.
  if (cancelable) builder.setOnCancelListener { onNegative() }

  val alertDialog = builder.show()
  Themes.stylizeDialogButtons(alertDialog)
}

internal fun Context.createAlertDialogBuilder(title: String, message: String): AlertDialog.Builder {
  // The themed style is applied only on API 21 and above. Older versions get the default theme.
  val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    AlertDialog.Builder(this, R.style.ExitAlertDialogStyle)
  } else {
    AlertDialog.Builder(this)
  }
  builder.setTitle(title).setMessage(message)

  return builder
}

/**
 * Unwraps ContextWrapper layers until an Activity is found. Returns null for an application or
 * other non-Activity context.
 */
internal fun Context.getActivity(): Activity? {
  var context: Context? = this

  while (context != null) {
    if (context is Activity) {
      return context
    }
    context = (context as? ContextWrapper)?.baseContext
  }

  return null
}
