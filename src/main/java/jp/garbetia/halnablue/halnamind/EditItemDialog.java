/*
 * Edits a StyleNode's title and note in a dialog and reports the result to an ItemEditListener.
 * onCreateDialog finds the listener first, then onCreateView reads the node from the arguments,
 * fills the two fields and wires the buttons. OK and the option button both copy the fields into
 * the node and call onItemSaved, and differ only in the openStyle flag. The cancel button and a
 * system cancel both call onEditCancelled.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class EditItemDialog extends DialogFragment implements StyleEditDialog.StyleEditListener {
  /**
   * index comes back exactly as given to newInstance, and tag is this fragment's tag, so one
   * listener can tell several dialogs apart.
   */
  public interface ItemEditListener {
    void onItemSaved(StyleNode item, int index, boolean openStyle, String tag);
    void onEditCancelled(final int index, String tag);
  }
  
  private StyleNode rawItem;
  private int index;
  private EditText titleInput;
  private EditText memoInput;
  private Button optionButton;
  private Button okButton;
  private Button cancelButton;
  
  private ItemEditListener listener;
  
  public static EditItemDialog newInstance(StyleNode item, int index) {
    EditItemDialog dialog = new EditItemDialog();
  
    Bundle args = new Bundle();
    args.putSerializable("rawItem", item);
    args.putInt("index", index);
    dialog.setArguments(args);
    
    return dialog;
  }
  
  private void showKeyboard(View view) {
    Context context = getActivity();
    // The delayed call can run after the fragment is detached; getActivity() is then null and no
    // keyboard is requested.
    if (context == null) return;
    InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    manager.showSoftInput(view, 0);
  }
  
  private void findListener() {
    // A target fragment that implements ItemEditListener comes first, then the activity; if
    // neither does, listener stays null and every callback is skipped.
    Object target = getTargetFragment();
    if (target == null || ! (target instanceof ItemEditListener)) {
      target = getActivity();
      if (! (target instanceof ItemEditListener)) {
        return;
      }
    }
    listener = (ItemEditListener) target;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    // A title stored by setTitle replaces the default dialog title.
    String title = args.getString("title");
    if (title != null) {
      getDialog().setTitle(title);
    } else {
      getDialog().setTitle(R.string.EditItemDialog_title);
    }
    rawItem = (StyleNode) args.getSerializable("rawItem");
    index = getArguments().getInt("index");
    
    View rootView = inflater.inflate(R.layout.dialog_edititem, container, false);
    
    okButton = rootView.findViewById(R.id.buttonOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The fields are written into the node before the callback so the listener gets the edited
        // values; the node changes even when there is no listener.
        rawItem.setTitle(titleInput.getText().toString());
        rawItem.setNote(memoInput.getText().toString());
        if (listener != null) {
          listener.onItemSaved(rawItem, index, false, getTag());
        }
        dismiss();
      }
    });
    
    cancelButton = rootView.findViewById(R.id.buttonCancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // dismiss() does not go through onCancel, so a button cancel notifies the listener once.
          listener.onEditCancelled(index, getTag());
        }
        dismiss();
      }
    });
    
    optionButton = rootView.findViewById(R.id.buttonOption);
    optionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rawItem.setTitle(titleInput.getText().toString());
        rawItem.setNote(memoInput.getText().toString());
        if (listener != null) {
          // Same save as OK, except that openStyle is passed as true.
          listener.onItemSaved(rawItem, index, true, getTag());
        }
        dismiss();
      }
    });
    
    titleInput = rootView.findViewById(R.id.editTextTitle);
    titleInput.setText(rawItem.getTitle());
    memoInput = rootView.findViewById(R.id.editTextMemo);
    memoInput.setText(rawItem.getNote());
    
    AppSettings settings = new AppSettings(getActivity());
    if (settings.isAutoCapitalization()) {
      int type = titleInput.getInputType();
      // OR-ing keeps the input class and the flags from the layout and only adds sentence
      // capitalisation.
      titleInput.setInputType(type | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      type = memoInput.getInputType();
      memoInput.setInputType(type | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
    
    titleInput.requestFocus();
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The keyboard request is posted 200 ms later to this thread's looper instead of being made
    // inside onActivityCreated.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        showKeyboard(titleInput);
      }
    }, 200);
  }
  
  /**
   * Adds "title" to the existing Bundle. It is read only when onCreateView() builds the view, so it must be
   * set before that.
   */
  public void setTitle(String title) {
    Bundle args = getArguments();
    args.putString("title", title);
    setArguments(args);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Runs before onCreateView, so the listener is resolved before any button can be pressed.
    findListener();
    
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // ADJUST_PAN pans the window rather than resizing it when the keyboard opens, which keeps the
    // focused field in view.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    return dialog;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    // Covers back-press and outside-touch cancels, which never reach the cancel button's handler;
    // index is read straight from the arguments.
    int index = getArguments().getInt("index");
    if (listener != null) {
      listener.onEditCancelled(index, getTag());
    }
    super.onCancel(dialog);
  }
  
  @Override
  public void onSaved(StyleNode item, int index, int flags, String tag) {
    
  }
  
  @Override
  public void onCancelled(String tag, int flags) {
    
  }
}
