/*
 * Shows every HsvPalette color as a grid of swatches, six per row inside a scroll view, and passes
 * the tapped color to a ColorSelectListener before closing. newInstance() stores the optional
 * title and the preselected color in the arguments, and onCreateView() builds the grid from them
 * and marks the first swatch with a matching color. The listener comes from setListener() or, in
 * onCreateDialog(), from the target fragment or activity when they implement the interface. A
 * "no_regenerate" flag set by setListener() makes a recreated dialog without a listener dismiss
 * itself.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog
extends DialogFragment {
	public interface ColorSelectListener {
		void onColorSelected(int color);
	}
	/**
	 * Kept only in memory, not in the arguments, so it is null again when the fragment is
	 * recreated.
	 */
	private ColorSelectListener listener = null;
	private View.OnClickListener
		colorClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener a tap is ignored and dismiss() is never reached.
					if(listener == null) {
						return;
					}
					ColorView colorView = (ColorView)v;
					int color = colorView.getColor();
					listener.onColorSelected(color);
					dismiss();
				}
			};

	/**
	 * Converts dp to pixels and truncates the fraction; example: 16 dp at density 2.0 gives 32 px.
	 * Needs an attached activity.
	 */
	private int dpToPx(float dp) {
		Resources res = getActivity().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		return (int)(dp * metrics.density);
	}
	public static ColorPickerDialog newInstance(String title, int color) {
		ColorPickerDialog fragment = new ColorPickerDialog();
		Bundle args = new Bundle();
		// Without a title, onCreateDialog() removes the title bar.
		if(title != null) {
			args.putString("title", title);
		}
		args.putInt("defaultcolor", color);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * The target fragment is checked before the activity; if neither implements
	 * ColorSelectListener, the current listener is kept.
	 */
	private void restoreListener() {
		Object host = getTargetFragment();
		if((host != null) && (host instanceof ColorSelectListener)) {
			this.listener = (ColorSelectListener)host;
			return;
		}
		host = getActivity();
		if((host != null) && (host instanceof ColorSelectListener)) {
			this.listener = (ColorSelectListener)host;
		}
	}
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	) {
		Context context = getActivity();
		ScrollView scrollView = new ScrollView(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams param =
			new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL
			);
		scrollView.addView(root, param);
		int padding = dpToPx(16);
		root.setPadding(padding, padding, padding, padding);
		ColorView[] colorViews = new ColorView[HsvPalette.getCount()];
		for(int i = 0; i < colorViews.length; ++ i) {
			colorViews[i] = new ColorView(context);
			colorViews[i].setId(i + 1);// idは1から
			colorViews[i].setColor(HsvPalette.getColor(i));
			colorViews[i].setOnClickListener(colorClickListener);
		}
		int ITEM_SIZE = 60;// (dp)
		int ITEM_HEIGHT = 40;// (dp)
		int ITEM_MARGIN = 10;// (dp)
		int ROW_MARGIN = 10;// (dp)
		ITEM_SIZE = dpToPx(ITEM_SIZE);
		ITEM_HEIGHT = dpToPx(ITEM_HEIGHT);
		ITEM_MARGIN = dpToPx(ITEM_MARGIN);
		ROW_MARGIN = dpToPx(ROW_MARGIN);
		// Width 0 with weight 1 makes the swatches in a row share its width equally, each after a
		// left margin.
		LinearLayout.LayoutParams iparam =
			new LinearLayout.LayoutParams(
				0,// width
				ITEM_HEIGHT,// height
				1.0f// weight
			);
		iparam.leftMargin = ITEM_MARGIN;
		LinearLayout.LayoutParams rparam =
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		rparam.topMargin = ROW_MARGIN;
		LinearLayout row = null;
		// A new row starts at index 0, 6, 12 and so on, so row is set before the first addView.
		// Example: 14 colors give rows of 6, 6 and 2, and the last two swatches are stretched to
		// fill their row.
		for(int i = 0; i < colorViews.length; ++ i) {
			if(i % 6 == 0) {// 1行あたり6項目
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row, rparam);
			}
			row.addView(colorViews[i], iparam);
		}
		// Only the first matching swatch is marked; if no palette color equals the default, none
		// is selected.
		int defaultColor = getArguments().getInt("defaultcolor");
		for(int i = 0; i < colorViews.length; ++ i) {
			if(colorViews[i].getColor() == defaultColor) {
				colorViews[i].setSelection(true);
				break;
			}
		}
		return scrollView;
	}
	/**
	 * Needs the arguments Bundle from newInstance(), which it updates with the no_regenerate flag.
	 */
	public void setListener(ColorSelectListener listener) {
		this.listener = listener;
		Bundle args = getArguments();
		args.putBoolean("no_regenerate", true);
		setArguments(args);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// A recreated instance has lost its in-memory listener, so when setListener() had been
		// used and listener is now null, the dialog closes itself.
		if(
			arguments.getBoolean("no_regenerate")
			&& (listener == null)
		) {
			dismiss();
		}
		// This runs every time. If getTargetFragment() or getActivity() implements ColorSelectListener, it replaces a
		// listener passed to setListener.
		restoreListener();
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		String title = arguments.getString("title");
		if(title != null) {
			dialog.setTitle(title);
		} else {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}
}
