/*
 * Edits a TextStyle's text, size and three colours, and hands the edited style to a StyleListener.
 * onCreateView reads the style from the "item" argument, builds the form and presets two colour
 * swatches, then loadStyle copies the style into the controls. Tapping a swatch opens a
 * ColorPickerDialog whose result goes back to that swatch only. OK runs saveStyle, which writes
 * the controls back into the same style object and then notifies the listener; cancel only
 * dismisses. An optional "name" argument hides the text row.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class StyleDialog extends DialogFragment {
  public interface StyleListener {
    void onStyleChanged(TextStyle style, String tag);
  }
  
  private EditText textInput;
  private HalnaSpinner fontSpinner;
  private ColorView backgroundColorView;
  private ColorView frameColorView;
  private ColorView fontColorView;
  private TextStyle style;
  private Button okButton;
  private Button cancelButton;
  private StyleListener listener;
  
  /**
   * The style travels in a Bundle under "item". onCreateView() reads it back, and saveStyle writes into that
   * same object.
   */
  public static StyleDialog newInstance(TextStyle style) {
    StyleDialog dialog = new StyleDialog();
    
    Bundle args = new Bundle();
    args.putSerializable("item", style);
    dialog.setArguments(args);
    
    return dialog;
  }
  
  /**
   * target chooses the swatch that gets the picked colour: 0 for background, 1 for frame, 2 for
   * font. Any other value leaves every swatch unchanged.
   */
  private void pickColor(int color, final int target) {
    ColorPickerDialog dialog = ColorPickerDialog.newInstance(null, color);
    dialog.setListener(new ColorPickerDialog.ColorSelectListener() {
      @Override
      public void onColorSelected(int color) {
        ColorView view = null;
        switch (target) {
          case 0:
            view = backgroundColorView;
            break;
          case 1:
            view = frameColorView;
            break;
          case 2:
            view = fontColorView;
            break;
        }
        if (view == null) return;
        
        view.setColor(color);
      }
    });
    dialog.show(getFragmentManager(), null);
    
  }
  
  private void showKeyboard(View view) {
    Context context = getActivity();
    if (context  == null) return;
    InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    manager.showSoftInput(view, 0);
  }
  
  /**
   * Converts dp to px with density, then px to sp with scaledDensity, truncating at each step.
   * Example: with density 2 and scaledDensity 2.5, 20 dp becomes 40 px and then 16 sp, so the
   * spinner text keeps its physical size whatever the user's font scale.
   */
  private int dpToSp(int valueDp) {
    int valuePx = (int) (valueDp * getActivity().getResources().getDisplayMetrics().density);
    return (int) (valuePx / getActivity().getResources().getDisplayMetrics().scaledDensity);
  }
  
  private void saveStyle() {
    style.text = textInput.getText().toString();
    // Spinner positions 0, 1 and 2 map to sizes 26, 16 and 10; any other position keeps the
    // previous textSize.
    switch (fontSpinner.getSelectedItemPosition()) {
      case 0:
        style.textSize = 26f;
        break;
      case 1:
        style.textSize = 16f;
        break;
      case 2:
        style.textSize = 10f;
        break;
    }
    style.backgroundColor = backgroundColorView.getColor();
    style.frameColor = frameColorView.getColor();
    style.fontColor = fontColorView.getColor();
    // The listener gets the same object read from the arguments, now modified, together with this
    // fragment's tag.
    if (listener != null) {
      listener.onStyleChanged(style, getTag());
    }
  }
  
  private void loadStyle() {
    // With no style the controls keep their defaults, including the red background and frame
    // swatches set in onCreateView.
    if (style == null) return;
    textInput.setText(style.text);
    // The size is truncated to int before matching, so 16.7 selects position 1. Sizes other than
    // 26, 16 and 10 leave the spinner's selection as it is.
    switch ((int) style.textSize) {
      case 26:
        fontSpinner.setSelection(0);
        break;
      case 16:
        fontSpinner.setSelection(1);
        break;
      case 10:
        fontSpinner.setSelection(2);
        break;
    }
    backgroundColorView.setColor(style.backgroundColor);
    frameColorView.setColor(style.frameColor);
    fontColorView.setColor(style.fontColor);
  }
  
  /**
   * getTargetFragment() is used if it implements StyleListener; otherwise getActivity() is tried. If neither does, listener
   * stays null and saves notify no one.
   */
  private void findListener() {
    Object target = getTargetFragment();
    if (target == null || ! (target instanceof StyleListener)) {
      target = getActivity();
      if (! (target instanceof StyleListener)) {
        return;
      }
    }
    
    listener = (StyleListener) target;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    style = (TextStyle) getArguments().getSerializable("item");
    
    View rootView = inflater.inflate(R.layout.dialog_style, container, false);

    okButton = rootView.findViewById(R.id.optiondialog_buttonOk);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveStyle();
        dismiss();
      }
    });
    
    cancelButton = rootView.findViewById(R.id.optiondialog_buttonCancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    // "name" defaults to true and newInstance never sets it, so the row is hidden only when a
    // caller adds false to the arguments.
    boolean showName = args.getBoolean("name", true);
    if (! showName) {
      rootView.findViewById(R.id.layout_name).setVisibility(View.GONE);
    }
    
    textInput = rootView.findViewById(R.id.editText);
    
    fontSpinner = rootView.findViewById(R.id.optiondialog_spinnerFont);
    fontSpinner.setTextSize(dpToSp(20));
    String[] fontNames = getResources().getStringArray(R.array.PropertyDialog_Array_Font);
    fontSpinner.setItems(fontNames);
    
    backgroundColorView = rootView.findViewById(R.id.optiondialog_colorViewBackground);
    backgroundColorView.setColor(Color.RED);
    backgroundColorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickColor(backgroundColorView.getColor(), 0);
      }
    });
    
    frameColorView = rootView.findViewById(R.id.optiondialog_colorViewFrame);
    frameColorView.setColor(Color.RED);
    frameColorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickColor(frameColorView.getColor(), 1);
      }
    });
    
    fontColorView = rootView.findViewById(R.id.optiondialog_colorViewFont);
    fontColorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickColor(fontColorView.getColor(), 2);
      }
    });
    
    // loadStyle has to run after every control is found and the spinner has its items, because it
    // sets text, selection and colours on them.
    loadStyle();
    
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    String text = textInput.getText().toString();
    // Only an empty text field triggers the delayed keyboard request; existing text leaves the
    // keyboard closed.
    if (text.length() == 0) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showKeyboard(textInput);
        }
      }, 200);
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The listener is resolved before the view is built, so it is in place before OK can call
    // saveStyle.
    findListener();
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(R.string.dialog_style_title);
    
    return dialog;
  }

}
