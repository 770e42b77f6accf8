/*
 * Dialog fragment that edits one node's font size and its background, frame and font colors, and
 * manages a shared list of saved styles. newInstance stores the node and its index in the
 * arguments, and onCreateView reads them back, wires the views and fills the form. Each form
 * change rebuilds a TextStyle and re-syncs the style spinner against the repository, and picking a
 * spinner entry copies that style back into the form. OK writes the form into the node and reports
 * it through the listener with a bitmask of checked boxes, while Cancel or dismissing reports
 * cancellation; the listener comes from the target fragment or the activity in onCreateDialog.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * StyleEditDialog
 *
 * Fragment providing a dialog UI to view and edit a node's styling properties
 * (font size, background color, frame color, font color), to pick one of the
 * saved styles and to save the current settings as a new style. The node and
 * its index are passed as arguments under the keys "rawItem" and "index".
 *
 * Results are delivered back to the host via the StyleEditListener interface
 * methods on save / cancel.
 *
 * See: StyleNode, ColorPickerDialog, TextStyle
 */
public class StyleEditDialog
	extends androidx.fragment.app.DialogFragment
	implements InputDialogFragment.InputDialogListener
{
	private ColorView frameColorView;
	private ColorView backgroundColorView;
	private ColorView fontColorView;
	private CheckBox frameCheckBox;
	private CheckBox backgroundCheckBox;
	private CheckBox fontColorCheckBox;
	private CheckBox fontCheckBox;
	private CheckBox allCheckBox;
	private HalnaSpinner fontSpinner;
	private Spinner styleSpinner;
	private Button okButton;
	private Button cancelButton;
	private Button addButton;
	private StyleEditListener listener;
	private List<TextStyle> styles;
	private int itemIndex;
	private StyleNode item;

	/**
	 * Linear search using sameStyleAs, not equals; returns the first matching position, or -1 when
	 * nothing matches or the list is empty.
	 */
	private int indexOfStyle(List<TextStyle> list, TextStyle item) {
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (item.sameStyleAs(list.get(i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The index is never used to look anything up here; it is only passed back unchanged in
	 * onSaved and onCancelled so the host can tell which node was edited.
	 */
	static public StyleEditDialog newInstance(StyleNode item, int itemIndex) {
		StyleEditDialog frag = new StyleEditDialog();

		Bundle args = new Bundle();
		args.putSerializable("rawItem", item);
		args.putInt("index", itemIndex	);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * colorTarget selects the view to update: 0 background, 1 frame, 2 font. Any other value
	 * updates nothing but still refreshes the list. The refresh is needed so the style spinner
	 * matches the new color combination.
	 */
	private void pickColor(int initialColor, final int colorTarget) {
		ColorPickerDialog dialog = ColorPickerDialog.newInstance(null, initialColor);
		dialog.setListener(new ColorPickerDialog.ColorSelectListener() {
			@Override
			public void onColorSelected(int color) {
				switch (colorTarget) {
				case 0:
					backgroundColorView.setColor(color);
					break;
				
				case 1:
					frameColorView.setColor(color);
					break;
				
				case 2:
					fontColorView.setColor(color);
					break;
				}
				refreshStyleList();
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * Converts dp to px with density, then px to sp with scaledDensity, truncating at each step.
	 * Example: dp 20, density 2.0, scaledDensity 2.4 gives px 40, then 40 / 2.4 = 16.67, which
	 * becomes 16.
	 */
	private int dpToSp(int dp) {
		final float scale = getActivity().getResources().getDisplayMetrics().density;
		int px = (int)(dp * scale);
		return (int) (px / getActivity().getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Every form value is written into the node whether or not its box is checked; the flags only
	 * tell the listener which properties were checked. Bits are 0x01 font size, 0x02 background,
	 * 0x04 frame, 0x08 font color, so checking font size and frame gives 0x05. A spinner position
	 * outside 0 to 2 leaves the node's size unchanged.
	 */
	private void applyChanges() {
		int flags = 0;
		switch (fontSpinner.getSelectedItemPosition()) {
		case 0: item.setFontSize(26); break;
		case 1: item.setFontSize(16); break;
		case 2: item.setFontSize(10); break;
		}
		if (fontCheckBox.isChecked()) {
			flags |= 0x01;
		}

		item.setBackgroundColor(backgroundColorView.getColor());
		if (backgroundCheckBox.isChecked()) {
			flags |= 0x02;
		}
		
		item.setFrameColor(frameColorView.getColor());
		if (frameCheckBox.isChecked()) {
			flags |= 0x04;
		}
		
		item.setFontColor(fontColorView.getColor());
		if (fontColorCheckBox.isChecked()) {
			flags |= 0x08;
		}
		
		if (listener != null) {
			listener.onSaved(item, itemIndex, flags, getTag());
		}
	}

	/**
	 * Inverse of the position-to-size mapping in applyChanges; a size other than 26, 16 or 10
	 * leaves the spinner on its current selection.
	 */
	private void populateFields() {
		switch (item.getFontSize()) {
		case 26: fontSpinner.setSelection(0); break;
		case 16: fontSpinner.setSelection(1); break;
		case 10: fontSpinner.setSelection(2); break;
		}
		backgroundColorView.setColor(item.getBackgroundColor());
		frameColorView.setColor(item.getFrameColor());
		fontColorView.setColor(item.getFontColor());
	
		refreshStyleList();
	}

	/**
	 * Uses the same position-to-size mapping as applyChanges; the style's text is left unset for
	 * the caller to fill.
	 */
	private TextStyle buildStyleFromForm() {
		TextStyle style = new TextStyle();
		
		style.backgroundColor = backgroundColorView.getColor();
		style.fontColor = fontColorView.getColor();
		style.frameColor = frameColorView.getColor();
		switch (fontSpinner.getSelectedItemPosition()) {
		case 0: style.textSize = 26; break;
		case 1: style.textSize = 16; break;
		case 2: style.textSize = 10; break;
		}
	
		return style;
	}

	/**
	 * The target fragment takes precedence over the activity. If neither implements
	 * StyleEditListener, listener stays null and every callback is skipped.
	 */
	private void resolveListener() {
		Object parent = getTargetFragment();
		if (parent != null && parent instanceof StyleEditListener) {
			listener = (StyleEditListener)parent;
		}
		else {
			parent = getActivity();
			if (parent instanceof StyleEditListener) {
				listener = (StyleEditListener) parent;
			}
		}
	}

	/**
	 * Backs the style spinner; each row shows the style's name beside a preview drawn with its
	 * colors and text size.
	 */
	private class StyleAdapter
		extends BaseAdapter
	{
		private Context context;
		private List<TextStyle> styles;
		
		public StyleAdapter(Context context, List<TextStyle> styles)
		{
			this.context = context;
			this.styles = styles;
		}
		
		@Override
		public int getCount() {
			return styles.size();
		}

		@Override
		public Object getItem(int position) {
			return styles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			TextView label;
			StyleView preview;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.style_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.label = convertView.findViewById(R.id.textView);
				viewHolder.preview = convertView.findViewById(R.id.styleView);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			TextStyle style = styles.get(position);
			viewHolder.label.setText(style.text);
			viewHolder.preview.setValues(style.backgroundColor,
						style.fontColor,
						style.frameColor,
						style.textSize);
			
			return convertView;
		}
	}

	/**
	 * Builds a new list from the repository on each call. When no saved style matches the form,
	 * the form's style, labelled as undefined, is inserted at position 0 and Add is enabled.
	 * Otherwise Add is disabled and the matching entry is selected.
	 */
	private void refreshStyleList() {
		Context context = getActivity();
		// Returns early when getActivity() gives null.
		if (context == null) {
			return;
		}
		
		TextStyle style = buildStyleFromForm();
		style.text = context.getString(R.string.PropertyDialog_style_undefined);
		
		StyleRepository repo = new StyleRepository(getActivity());
		// Replaces the styles field; styleSelectedListener indexes this same list, so the field
		// and the adapter must always hold the same list.
		styles = repo.getAll();
		
		int index = indexOfStyle(styles, style);
		if (index < 0) {
			styles.add(0, style);
			index = 0;
			addButton.setEnabled(true);
		}
		else {
			addButton.setEnabled(false);
		}

		styleSpinner.setAdapter(new StyleAdapter(getActivity(), styles));
		styleSpinner.setSelection(index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must hold both keys as set by newInstance.
		item = (StyleNode)getArguments().getSerializable("rawItem");
		itemIndex = getArguments().getInt("index");

		View view = inflater.inflate(R.layout.dialog_property, container, false);

		styleSpinner = view.findViewById(R.id.styleSpinner);
		styleSpinner.setOnItemSelectedListener(styleSelectedListener);

		okButton = view.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyChanges();
				dismiss();
			}
		});

		cancelButton = view.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancelled(getTag(), itemIndex);
				}
				dismiss();
			}
		});

		addButton = view.findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(addClickListener);

		allCheckBox = view.findViewById(R.id.optiondialog_checkBoxAll);
		// Checking or unchecking the all box sets all four property boxes to match; changing a
		// single box does not update the all box.
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fontCheckBox.setChecked(isChecked);
				backgroundCheckBox.setChecked(isChecked);
				frameCheckBox.setChecked(isChecked);
				fontColorCheckBox.setChecked(isChecked);
			}
		});
		
		fontSpinner = view.findViewById(R.id.optiondialog_spinnerFont);
		fontSpinner.setTextSize(dpToSp(20));
		String[] fonts = getResources().getStringArray(R.array.PropertyDialog_Array_Font);
		fontSpinner.setItems(fonts);
		fontCheckBox = view.findViewById(R.id.optiondialog_checkBoxFont);
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshStyleList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		backgroundColorView = view.findViewById(R.id.optiondialog_colorViewBackground);
		// Placeholder color; populateFields replaces it with the node's own color.
		backgroundColorView.setColor(Color.RED);
		backgroundColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(backgroundColorView.getColor(), 0);
			}
		});
		backgroundCheckBox = view.findViewById(R.id.optiondialog_checkBoxColorBackground);

		frameColorView = view.findViewById(R.id.optiondialog_colorViewFrame);
		frameColorView.setColor(Color.RED);
		frameColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(frameColorView.getColor(), 1);
			}
		});
		frameCheckBox = view.findViewById(R.id.optiondialog_checkBoxColorFrame);

		fontColorView = view.findViewById(R.id.optiondialog_colorViewFont);
		fontColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(fontColorView.getColor(), 2);				
			}
		});
		fontColorCheckBox = view.findViewById(R.id.optiondialog_checkBoxColorFont);
		
		// Runs last because refreshStyleList uses styleSpinner, addButton and every color view, so
		// all of them must already be assigned.
		populateFields();
		return view;
	}

	private AdapterView.OnItemSelectedListener styleSelectedListener =
		new AdapterView.OnItemSelectedListener() {
			/**
			 * Copies the colors and font size of the selected style into the form.
			 * @param spinner the style spinner.
			 * @param view the selected item view.
			 * @param position the selected item.
			 * @param id the id.
			 */
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				// position indexes the list built by refreshStyleList. A text size other than 26,
				// 16 or 10 selects font position 0.
				TextStyle style = styles.get(position);

				backgroundColorView.setColor(style.backgroundColor);
				fontColorView.setColor(style.fontColor);
				frameColorView.setColor(style.frameColor);
				int pos = 0;
				if (style.textSize == 26) {
					pos = 0;
				}
				else if (style.textSize == 16) {
					pos = 1;
				}
				else if (style.textSize == 10) {
					pos = 2;
				}
				fontSpinner.setSelection(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
		};
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		/**
		 * Asks for a name to save the current settings as a new style,
		 * unless an identical style is already saved.
		 * @param view the clicked button.
		 */
		@Override
		public void onClick(View view) {
			// Compares against a freshly read repository list, which never contains the undefined
			// entry, so only an already saved identical style triggers the toast.
			TextStyle newStyle = buildStyleFromForm();
			StyleRepository styleRepo = new StyleRepository(getContext());
			List<TextStyle> styles = styleRepo.getAll();
			if (indexOfStyle(styles, newStyle) >= 0) {
				Toast.makeText(getContext(),
					R.string.PropertyDialog_toast_already_exists, Toast.LENGTH_SHORT).show();
			}
			else {
				InputDialogFragment dialog = InputDialogFragment.newInstance(
						getString(R.string.PropertyDialog_dialog_style_title),
						"",
						getString(R.string.PropertyDialog_hint),
						false);
				// The target fragment lets InputDialogFragment deliver the entered name to
				// onInputConfirmed on this dialog.
				dialog.setTargetFragment(StyleEditDialog.this, 0);
				dialog.show(getFragmentManager(), null);
			}
		}
	};

	@Override
	public void onInputCancelled(String currentValue) {

	}
	
	@Override
	public void onInputConfirmed(String newValue, String tag) {
		// Saves the current form under the entered name. The following refresh then finds the new
		// style, selects it and disables Add.
		TextStyle style = buildStyleFromForm();
		style.text = newValue;
		StyleRepository repo = new StyleRepository(getContext());
		repo.insert(style);

		refreshStyleList();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Runs before building the dialog so the buttons and onCancel already have the host's
		// listener.
		resolveListener();
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.PropertyDialog_title);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back press or an outside touch reports cancellation the same way the Cancel button does.
		if (listener != null) {
			listener.onCancelled(getTag(), itemIndex);
		}
		super.onCancel(dialog);
	}

	/**
	 * Host callbacks: onSaved receives the edited node, its index, the checked-property flags and
	 * this dialog's tag; onCancelled receives the tag and the index.
	 */
	public interface StyleEditListener
	{
		public void onSaved(StyleNode item, int index, int flags, String tag);

		public void onCancelled(String tag, int index);
	}
}
