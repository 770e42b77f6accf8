/*
 * Shows a message, a checkbox with a question and a set of buttons chosen by a type code, then
 * reports the pressed button, the checkbox state and the fragment tag to a ConfirmListener.
 * newInstance() puts everything into the arguments; onCreateDialog() builds an AlertDialog from
 * them, and onActivityCreated() then sets the title or, when there is none, sizes the window to
 * 80% of the screen width. The listener either comes from setListener() or is looked up from the
 * target fragment or activity. Each button handler notifies the listener if present and then
 * dismisses, and cancelling by back or outside touch goes through onCancel().
 */
package jp.garbetia.halnablue.halnamind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class ConfirmCheckDialog extends DialogFragment {
	public interface ConfirmListener {
		void onConfirm(boolean checkState, String tag);
		void onAlternative(boolean checkState, String tag);
		void onCancelled(String tag);
	}
	/**
	 * Not kept in the arguments, so it is null after the system recreates the fragment.
	 */
	private ConfirmListener listener;
	private TextView messageView;
	private CheckBox checkBox;
	/**
	 * Set true only by setRegenerate(false). A recreated instance starts with false while its
	 * arguments still hold no_regenerate true, which is how onCreateDialog() tells a recreation
	 * from the first creation.
	 */
	private boolean regenerateSuppressed = false;

	/**
	 * Each handler reads checkBox, which exists only after onCreateDialog() has inflated the
	 * layout.
	 */
	private DialogInterface.OnClickListener
		positiveClick =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						listener.onConfirm(checkBox.isChecked(), getTag());
					}
					dismiss();
				}
			},
		alternativeClick =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						listener.onAlternative(checkBox.isChecked(), getTag());
					}
					dismiss();
				}
			},
		cancelClick =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						listener.onCancelled(getTag());
					}
					dismiss();
				}
			};

	/**
	 * type picks the buttons: 0 ok, 1 ok/cancel, 2 yes/no, 3 none, 4 yes/no/cancel. With -1 the
	 * labels are read from the positive_button, negative_button and cancel_button arguments, which
	 * this method does not set. Other values match no case and add no buttons.
	 */
	public static ConfirmCheckDialog newInstance(
		String title,
		CharSequence message,
		String question,
		boolean defaultState,
		int type
	) {
		ConfirmCheckDialog fragment = new ConfirmCheckDialog();
		Bundle args = new Bundle();
		if(title != null) {
			args.putString("title", title);
		}
		// A Spanned message is wrapped in SpannedMessage and stored as a Serializable so
		// onCreateDialog() can show it with its spans; any other text goes under "message".
		if(message instanceof Spanned) {
			SpannedMessage spanned = new SpannedMessage((Spanned)message);
			args.putSerializable("message_spanned", spanned);
		} else {
			args.putCharSequence("message", message);
		}
		args.putString("question", question);
		args.putBoolean("default", defaultState);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * getTargetFragment() is checked before getActivity(). The first one that implements ConfirmListener wins; if neither
	 * does, the current listener is kept.
	 */
	private void restoreListener() {
		Object host = getTargetFragment();
		if((host != null) && (host instanceof ConfirmListener)) {
			this.listener = (ConfirmListener)host;
			return;
		}
		host = getActivity();
		if((host != null) && (host instanceof ConfirmListener)) {
			this.listener = (ConfirmListener)host;
		}
	}
	/**
	 * Needs the arguments from newInstance(). Sets set_listener so onCreateDialog() skips the host
	 * lookup, and sets no_regenerate so a recreated copy dismisses itself.
	 */
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
		Bundle args = getArguments();
		args.putBoolean("set_listener", true);
		setArguments(args);
		setRegenerate(false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		Bundle argument = getArguments();
		String title = argument.getString("title");
		if(title != null) {
			dialog.setTitle(title);
		} else {
			// タイトル無しの場合、横幅は画面の80%に指定する
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			double ratio = 0.8;
			// Example: a screen 1080 px wide gives a dialog 864 px wide.
			int maxWidth = (int)(screenWidth * ratio);
			WindowManager.LayoutParams attrs =
				dialog.getWindow().getAttributes();
			attrs.width = maxWidth;
			dialog.getWindow().setAttributes(attrs);
		}
	}
	/**
	 * Passing true only clears the argument flag and leaves regenerateSuppressed unchanged.
	 */
	public void setRegenerate(boolean regenerate) {
		Bundle args = getArguments();
		if(regenerate) {
			args.putBoolean("no_regenerate", false);
			setArguments(args);
		} else {
			args.putBoolean("no_regenerate", true);
			regenerateSuppressed = true;
			setArguments(args);
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// Flag set but regenerateSuppressed false means the system rebuilt this instance after
		// setRegenerate(false), so it closes itself. The instance that got the call has both set
		// and shows normally. The dialog is still built and returned after dismiss().
		if(
			arguments.getBoolean("no_regenerate")
			&& ! regenerateSuppressed
		) {
			dismiss();
		}
		AlertDialog.Builder builder =
			new AlertDialog.Builder(getActivity());
		/*
		　type未指定の場合、ボタンラベル文字列を解釈する。
		  positive_button は肯定応答。
		  negative_button は否定応答。nullの場合は設定しない
		　cancel_buttonはキャンセルに相当。nullの場合は設定しない
		*/
		int type = arguments.getInt("type", -1);
		switch(type) {
		case -1:// オプション解釈
			{
				String positive = arguments.getString("positive_button");
				String negative = arguments.getString("negative_button");
				String cancel = arguments.getString("cancel_button");
				builder.setPositiveButton(positive, positiveClick);
				if(negative != null) {
					builder.setNegativeButton(negative, alternativeClick);
				}
				if(cancel != null) {
					builder.setNegativeButton(cancel, cancelClick);
				}
			}
			break;
		case 0:// ok
			builder.setPositiveButton(R.string.buttondialog_ok, positiveClick);
			break;
		case 1:// ok/cancel
			builder.setPositiveButton(R.string.buttondialog_ok, positiveClick);
			builder.setNeutralButton(R.string.buttondialog_cancel, cancelClick);
			break;
		case 2:// yes/no
			builder.setPositiveButton(R.string.buttondialog_yes, positiveClick);
			builder.setNegativeButton(R.string.buttondialog_no, alternativeClick);
			break;
		case 3:// none
			break;
		case 4:// yes/no/cancel
			builder.setPositiveButton(R.string.buttondialog_yes, positiveClick);
			builder.setNeutralButton(R.string.buttondialog_no, alternativeClick);
			builder.setNegativeButton(R.string.buttondialog_cancel, cancelClick);
			break;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View root = inflater.inflate(R.layout.dialog_checkbutton, null);
		messageView = root.findViewById(R.id.textview);
		MovementMethod movementMethod = LinkMovementMethod.getInstance();
		messageView.setMovementMethod(movementMethod);
		checkBox = root.findViewById(R.id.checkBox);
		// newInstance() does not set autolinkmask, so this is 0 unless a caller adds it to the
		// arguments.
		int autoLinkMask = arguments.getInt("autolinkmask", 0);
		messageView.setAutoLinkMask(autoLinkMask);
		// Null when the message was stored as plain text, and the "message" value is shown
		// instead.
		SpannedMessage spanned = 
			(SpannedMessage)arguments.getSerializable("message_spanned");
		if(spanned != null) {
			messageView.setText(
				spanned.text,
				TextView.BufferType.SPANNABLE
			);
		} else {
			messageView.setText(arguments.getCharSequence("message"));
		}
		checkBox.setText(arguments.getString("question"));
		checkBox.setChecked(arguments.getBoolean("default"));
		builder.setView(root);
		Dialog dialog = builder.create();
		String title = arguments.getString("title");
		if(title != null) {
			dialog.setTitle(title);
		} else {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// A listener is looked up from getTargetFragment() or getActivity() only when none was passed to setListener.
		if(! arguments.getBoolean("set_listener")) {
			restoreListener();
		}
		return dialog;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		if(listener != null) {
			listener.onCancelled(getTag());
		}
		super.onCancel(dialog);
	}
	/**
	 * Carries a Spanned so it can go into the arguments Bundle through putSerializable.
	 */
	public static class SpannedMessage
	implements Serializable, Parcelable {
		Spanned text;
		public SpannedMessage(Spanned text) {
			this.text = text;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		protected SpannedMessage(Parcel in) {
		}

		public static final Parcelable.Creator<SpannedMessage>
			CREATOR
		= new Parcelable.Creator<SpannedMessage>() {
			@Override
			public SpannedMessage createFromParcel(Parcel source) {
				return new SpannedMessage(source);
			}
			@Override
			public SpannedMessage[] newArray(int size) {
				return new SpannedMessage[size];
			}
		};
	}
}
