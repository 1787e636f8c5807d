/*
 * Collects a promo code from the user in a text-input dialog and reports its outcome in a second
 * dialog. show builds the dialogs against whichever activity is in the foreground. Pressing OK
 * hands the typed text to the PromoCodeHandler. The handler's result is turned, by its result
 * code, into a localized title and message and shown to the user. The caller's callback receives
 * that result only when the user presses OK on the message. Pressing Cancel reports a CANCELLED
 * result straight away without contacting the handler.
 */
package com.talrator.mysdk.core.features.promocode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.talrator.mysdk.api.features.promocode.PromoCodeCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.PromoCodeResult;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.util.ResourceProvider;

public final class DefaultPromoCodeDialog implements PromoCodeDialog
{

	/**
	 * Performs the actual check; every OK press on the input dialog goes through it.
	 */
	private final PromoCodeHandler handler;

	public DefaultPromoCodeDialog(PromoCodeHandler handler) {
		this.handler = handler;
	}

	@Override
	public void show(PromoCodeCallback callback) {

		// Uses whichever activity the executor reports as being in the foreground; both dialogs
		// are built against it and shown on its UI thread.
		showTextInputDialog(ForegroundActivityExecutor.INSTANCE.getActivity(), callback);
	}

	private void showTextInputDialog(final Activity act, final PromoCodeCallback callback)
	{

		// The builder is configured on the calling thread and only created and shown inside
		// runOnUiThread at the end, so this method may be called off the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_title));

		// Set up the input
		final EditText input = new EditText(act);
		// Plain text input
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setGravity(Gravity.CENTER_HORIZONTAL);

		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read at click time, so the code sent is whatever the field holds
				// then; an empty field still reaches the handler, and its result is shown as a
				// message before the caller's callback gets it.
				handler.checkPromoCode(input.getText().toString(), new PromoCodeCallback()
				{

					@Override
					public void onResultReceived(PromoCodeResult result) {
						showMessage(act, callback, result);
					}
				});
			}
		});

		builder.setNegativeButton(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_cancel), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result still carries whatever was typed, so the caller can see the abandoned
				// input; no handler call and no result message follow.
				callback.onResultReceived(new PromoCodeResult.Builder(input.getText().toString(), ResultCode.CANCELLED).build());
				dialog.cancel();
			}
		});

		act.runOnUiThread(new Runnable()
		{

			@Override
			public void run() {
				builder.create().show();
			}

		});
	}

	/**
	 * Maps VALID to the success title and every failure code to the shared error title; CANCELLED
	 * has no case, so it falls through to the empty string, which showMessage would then use as
	 * the title.
	 */
	public String getTitleForResultCode(ResultCode resultCode)
	{
		switch (resultCode)
		{
			case VALID:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_success_title);
			case EMPTY_CODE:
			case INVALID:
			case ALREADY_USED:
			case PROMO_OVER:
			case MAX_USES_REACHED:
			case LOCAL_CHECK_FAIL:
			case CHECK_FAIL:
			case UNKNOWN:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_title);
		}
		return "";
	}

	/**
	 * Gives each failure its own message, except LOCAL_CHECK_FAIL, CHECK_FAIL and UNKNOWN, which
	 * share the check-failed text; a code not listed returns an empty string.
	 */
	public String getTextForResultCode(ResultCode resultCode)
	{
		switch (resultCode)
		{
			case VALID:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_success_text);
			case CANCELLED:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_cancel_text);
			case EMPTY_CODE:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_empty_code_text);
			case INVALID:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_invalid_code_text);
			case ALREADY_USED:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_code_used_text);
			case PROMO_OVER:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_promo_over_text);
			case MAX_USES_REACHED:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_max_uses_reached);
			case LOCAL_CHECK_FAIL:
			case CHECK_FAIL:
			case UNKNOWN:
				return ResourceProvider.INSTANCE.getString(R.string.my_label_promocode_dialog_error_check_failed_text);
		}
		return "";
	}

	/**
	 * Shows the outcome dialog and holds back the caller's callback until OK is pressed, so the
	 * result is delivered after the user has read the message.
	 */
	private void showMessage(final Activity activity, final PromoCodeCallback callback, final PromoCodeResult result)
	{
		final String title = getTitleForResultCode(result.getResultCode());
		String text = getTextForResultCode(result.getResultCode());

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);

		final TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);

		builder.setView(textView);

		// Set up the buttons
		builder.setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onResultReceived(result);
				dialog.dismiss();
			}
		});


		// The handler's callback may arrive on a thread other than the UI thread, so showing the
		// dialog is posted to the activity's UI thread.
		activity.runOnUiThread(new Runnable()
		{

			@Override
			public void run() {
				builder.show();
			}

		});
	}
}
