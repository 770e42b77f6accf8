/*
 * Shows an AlertDialog with one EditText and its own OK and Cancel buttons, set up from arguments
 * that newInstance stores: title, default text, hint and multi-line flag. Results go to an
 * InputDialogListener found at dialog creation, with the target fragment preferred over the host
 * activity. Each callback passes the fragment's tag, so one listener can tell several dialogs
 * apart. OK is enabled only while the text is non-empty, and the soft keyboard is requested 200 ms
 * after the activity is created. Cancelling by back or outside touch also reaches onInputCancelled
 * through onCancel.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
* テキスト入力用フラグメントです。
*/
public class InputDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * リスナ
     */
    public interface InputDialogListener {
        /**
         * 入力確定時に呼び出されます。
         *
         * @param value
         * @param key
         */
        void onInputConfirmed(String value, String key);

         /**
         * 入力キャンセル時に呼び出されます。
         *
         * @param key
         */
        void onInputCancelled(String key);
    }

    private EditText inputField;
    private InputDialogListener listener;
    private Button okButton, cancelButton;
    /**
     * Only read in onCreateDialog; nothing in this class sets it to true.
     */
    private boolean regenerated = false;

    /**
     * ファクトリメソッド
     *
     * @param title
     * @param defaultValue
     * @param hint
     * @param multiline 複数行
     * @return
     */
    public static InputDialogFragment newInstance(String title,
                                                  String defaultValue,
                                                  String hint,
                                                  boolean multiline) {
    InputDialogFragment f = new InputDialogFragment();
    Bundle args = new Bundle();

    args.putString("title", title);
        args.putString("default", defaultValue);
        args.putString("hint", hint);
        args.putBoolean("multi", multiline);

        f.setArguments(args);

        return f;
    }

    private void showKeyboard(final View v) {
        // Does nothing once the fragment has no activity, e.g. after it is detached before the
        // delayed call runs.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        InputMethodManager manager =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(v, 0);
    }

    /**
     * The target fragment wins if it implements the interface, otherwise the activity is tried; if
     * neither does, listener stays null and both buttons only dismiss.
     */
    private void resolveListener() {
        Object host = getTargetFragment();

        if (host != null) {
            if (host instanceof InputDialogListener) {
                listener = (InputDialogListener) host;
                return;
            }
        }

        host = getActivity();

        if (host instanceof InputDialogListener) {
            listener = (InputDialogListener) host;
        }
    }

    private void updateOkButton() {
        // Empty text disables OK, e.g. after the default value is cleared; whitespace alone still
        // counts as non-empty.
        okButton.setEnabled(! inputField.getText().toString().isEmpty());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The delay gives the dialog window time to appear before the soft input is requested;
        // this Handler posts to the main thread's looper, where the lifecycle call runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(inputField);
            }
        }, 200);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The no_regenerate key is never set by newInstance; a caller that adds it gets a dialog
        // that dismisses itself while regenerated is false.
        if (args.getBoolean("no_regenerate")) {
            if (! regenerated) {
                dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = LayoutInflater.from(getActivity()).inflate(
            R.layout.dialog_input, null);

        inputField = contentView.findViewById(R.id.editText1);

        if (args.getBoolean("multi")) {
            // The multi flag switches between single-line text and multi-line text input.
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        inputField.setText(args.getString("default"));
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                updateOkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String hint = args.getString("hint");
        if (hint != null) {
            // A null hint leaves whatever hint the layout defines.
            inputField.setHint(hint);
        }

        okButton = contentView.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getTag is the tag given when the fragment was shown, passed back so the
                    // caller can tell which dialog answered.
                    listener.onInputConfirmed(inputField.getText().toString(), getTag());
                }
                dismiss();
            }
        });

        cancelButton
                = contentView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInputCancelled(getTag());
                }
                dismiss();
            }
        });

        // Sets OK's first state from the default text, since the watcher fires only on later
        // edits.
        updateOkButton();

        builder.setView(contentView);
        Dialog dialog = builder.create();
        dialog.setTitle(args.getString("title"));

        // Listener lookup runs unless the arguments carry set_listener; newInstance never stores
        // that key, so lookup runs by default.
        if (! args.getBoolean("set_listener")) {
            resolveListener();
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch lands here, so those dismissals also report a cancel.
        if (listener != null) {
            listener.onInputCancelled(getTag());
        }
        super.onCancel(dialog);
    }
}
