/*
 * Builds a message dialog from values stored in the fragment's arguments and reports the pressed
 * button to a ButtonDialogListener. newInstance writes the title, the message and a button layout
 * code into the arguments. onCreateDialog reads them back, picks the buttons, inflates the message
 * view and, unless setListener ran, looks the listener up in the target fragment or the activity.
 * The arguments survive recreation but the fields do not, so setListener also marks the dialog as
 * not to be regenerated, and a recreated copy then dismisses itself. Cancelling the dialog itself,
 * as with the back key, reports through onCancel just as the Cancel button does.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * A message dialog with up to three buttons. Each choice is passed, together with getTag(), to a
 * ButtonDialogListener.
 */
public class ButtonDialogFragment extends DialogFragment
{
	private TextView messageView;
	/**
	 * True only on the instance where setRegenerateAllowed(false) ran. A recreated instance starts
	 * with false, which is how onCreateDialog tells it apart from the original.
	 */
	private boolean regenerateDisabled = false;

	/**
	 * Each button reports to the listener first and then calls dismiss(). Without a listener, only the
	 * report is skipped.
	 */
	private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if (listener != null)
				listener.onYes(getTag());
			dismiss();
		}
	};

	private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if (listener != null)
				listener.onNo(getTag());
			dismiss();
		}
	};

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if (listener != null)
				listener.onCancelled(getTag());
			dismiss();
		}
	};

	/**
	 * Wraps a Spanned message so it can be stored in the arguments Bundle with putSerializable;
	 * onCreateDialog reads the text field back and shows it as a SPANNABLE buffer.
	 */
	public static class SpannedMessage implements Serializable, Parcelable
	{
		Spanned text;

		public SpannedMessage(Spanned spanned)
		{
			text = spanned;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{

		}

		protected SpannedMessage(Parcel in)
		{
		}

		public static final Creator<SpannedMessage> CREATOR = new Creator<SpannedMessage>()
		{
			@Override
			public SpannedMessage createFromParcel(Parcel source)
			{
				return new SpannedMessage(source);
			}

			@Override
			public SpannedMessage[] newArray(int size)
			{
				return new SpannedMessage[size];
			}
		};
	}

	/**
	 * A Spanned message goes under "message_spanned" so its spans are kept; any other
	 * CharSequence, null included, goes under "message". A null title leaves the key absent, which
	 * later means no title bar and a dialog 80% of the screen wide.
	 */
	public static ButtonDialogFragment newInstance(String title, CharSequence message, int type)
    {
        ButtonDialogFragment f = new ButtonDialogFragment();
        Bundle args = new Bundle();
        if (title != null)
        {
            args.putString("title", title);
        }
		if (message instanceof Spanned)
		{
			args.putSerializable("message_spanned", new SpannedMessage((Spanned) message));
		}
		else
		{
			args.putCharSequence("message", message);
		}
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

	private void findListenerFromHost()
	{
		Object host;
		// getTargetFragment() is checked before getActivity(). The first one that implements ButtonDialogListener wins;
		// otherwise listener keeps its current value.
		if ((host = getTargetFragment()) != null)
		{
			if (host instanceof ButtonDialogListener)
			{
				listener = (ButtonDialogListener) host;
				return;
			}
		}
		if ((host = getActivity()) instanceof ButtonDialogListener)
		{
			listener = (ButtonDialogListener) host;
			return;
		}
	}

	private ButtonDialogListener listener;

	/**
	 * An explicitly set listener marks "set_listener" so onCreateDialog() does not replace it from the host. It
	 * also turns regeneration off.
	 */
	public void setListener(ButtonDialogListener listener)
	{
		this.listener = listener;

		// getArguments() is null on a fragment that never had setArguments, so setListener must be
		// called on an instance made by newInstance.
		Bundle args = getArguments();
		args.putBoolean("set_listener", true);
		setArguments(args);
		setRegenerateAllowed(false);
	}

    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);
        Dialog dialog = getDialog();
        String title = getArguments().getString("title");
        // With a title the window keeps its default width. Without one it is widened to 80% of the
        // screen, e.g. 1080 px wide gives 864 px.
        if (title != null)
        {
            dialog.setTitle(title);
        }
        else
        {
			double width = getResources().getDisplayMetrics().widthPixels * 0.8;
			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.width = (int) width;
			dialog.getWindow().setAttributes(wmlp);
		}
    }

	/**
	 * The flag is written into the arguments so it survives recreation. Only the false branch sets
	 * regenerateDisabled, which keeps this instance showing; passing true clears the stored flag
	 * but leaves the field as it is.
	 */
	public void setRegenerateAllowed(boolean allowed)
	{
		Bundle args = getArguments();
		if (allowed)
		{
			args.putBoolean("no_regenerate", false);
			setArguments(args);
		}
		else
		{
			args.putBoolean("no_regenerate", true);
			setArguments(args);
			regenerateDisabled = true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// "no_regenerate" survives recreation in the arguments, but regenerateDisabled and
		// listener are plain fields that reset. A recreated instance therefore calls dismiss() at once
		// instead of showing without its listener.
		if (args.getBoolean("no_regenerate") && !regenerateDisabled)
		{
			dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// newInstance always stores "type", so -1 is seen only when a caller passes -1; that case
		// takes its labels from the arguments instead of the fixed sets.
		int type = args.getInt("type", -1);

		if (type != -1)
		{
			// 4 gives Yes (positive), No (neutral) and Cancel (negative); 3 gives Yes and No; 2
			// gives OK and Cancel (neutral); 1 gives OK; 0 and unknown codes give no buttons.
			switch (type)
			{
				case 4:
					builder.setPositiveButton(R.string.buttondialog_yes, yesListener);
					builder.setNeutralButton(R.string.buttondialog_no, noListener);
					builder.setNegativeButton(R.string.buttondialog_cancel, cancelListener);
					break;
				case 3:
					builder.setPositiveButton(R.string.buttondialog_yes, yesListener);
					builder.setNegativeButton(R.string.buttondialog_no, noListener);
					break;
				case 2:
					builder.setPositiveButton(R.string.buttondialog_ok, yesListener);
					builder.setNeutralButton(R.string.buttondialog_cancel, cancelListener);
					break;
				case 1:
					builder.setPositiveButton(R.string.buttondialog_ok, yesListener);
					break;
				case 0:
					break;
				default:
					break;
			}
		}
		else
		{
			// These keys are never written by newInstance, so a caller using type -1 must add them
			// to the arguments before the dialog is shown.
			String positiveButton = args.getString("positive_button");
			String negativeButton = args.getString("negative_button");
			String cancelButton = args.getString("cancel_button");
			builder.setPositiveButton(positiveButton, yesListener);
			if (negativeButton != null)
				builder.setNegativeButton(negativeButton, noListener);
			if (cancelButton != null)
				builder.setNegativeButton(cancelButton, cancelListener);
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View innerView = inflater.inflate(R.layout.dialog_button, null);
		messageView = innerView.findViewById(R.id.textview);
		MovementMethod lmm = LinkMovementMethod.getInstance();
		messageView.setMovementMethod(lmm);
		// The mask is applied when setText runs, so it has to be set before the text below.
		// newInstance writes no "autolinkmask", so the default 0 leaves plain text unlinked, while
		// links already present as spans stay clickable through LinkMovementMethod.
		int autoLinkMask = args.getInt("autolinkmask", 0);
		messageView.setAutoLinkMask(autoLinkMask);

		ButtonDialogFragment.SpannedMessage spannedMessage = (ButtonDialogFragment.SpannedMessage) args.getSerializable("message_spanned");
		if (spannedMessage != null)
		{
			messageView.setText(spannedMessage.text, TextView.BufferType.SPANNABLE);
		}
		else
		{
			messageView.setText(args.getCharSequence("message"));
		}

		builder.setView(innerView);


		Dialog dialog = builder.create();
		String title = args.getString("title");
		if (title != null)
		{
			dialog.setTitle(title);
		}
		else
		{
			// Requested right after create(), before the fragment shows the dialog, because a
			// window feature cannot be requested once the content has been set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Re-run on every creation, so a recreated dialog whose listener was not set explicitly
		// links itself to its host again.
		if (!args.getBoolean("set_listener"))
			findListenerFromHost();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (listener != null)
			listener.onCancelled(getTag());
		super.onCancel(dialog);
	}

	/**
	 * Each method receives the tag the fragment was shown with, so one host can tell several
	 * dialogs apart.
	 */
	public interface ButtonDialogListener
	{
		public void onYes(String tag);

		public void onNo(String tag);

		public void onCancelled(String tag);
	}
}
