package jp.garbetia.halnablue.halnamind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Generic modal dialog that presents a list of string options for the user to
 * choose from. Supports supplying items either directly as a collection or by
 * referencing a string-array resource. Optionally allows disabling the 
 * automatic recreation of the dialog on configuration changes.
 */
public class ItemListDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * Callback interface for receiving item selection events.
	 */
	public interface ItemSelectListener {
		/**
		 * Called when the user selects an item.
		 *
		 * @param index          0-based position of the selected item
		 * @param resourceId     resource id associated with the selected item (-1 if the resource has none,
		 *                       0 when the items were given directly)
		 * @param bundle         optional Bundle passed via setBundle
		 */
		void onItemChosen(int index, int resourceId, Bundle bundle);
	}

	/* Set when regeneration was disabled on this instance; a recreated instance sees false and dismisses itself. */
	private boolean noRegenerate = false;
	/* Listener invoked when an item is chosen. */
	private ItemSelectListener listener;
	/* Optional mapping of list positions to resource ids (when items come from resources). */
	private int[] resourceIds;

	/**
	 * Factory method to create an ItemListDialog from a string-array resource.
	 *
	 * @param title         optional dialog title
	 * @param itemsResource resource id of a string-array containing items
	 * @return configured ItemListDialog instance
	 */
	static public ItemListDialog newInstanceWithResource(String title, int itemsResource) {
		ItemListDialog frag = new ItemListDialog();
		Bundle args = new Bundle();
		if (title != null) {
			args.putString("title", title);
		}
		args.putInt("resource_id", itemsResource);
		// The title is stored only when non-null, and onCreateDialog treats a missing title as a
		// request for a title-less, wider dialog.
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Factory method to create an ItemListDialog from an array of strings.
	 *
	 * @param title  optional dialog title
	 * @param items  items to display
	 * @return configured ItemListDialog instance
	 */
	static public ItemListDialog newInstance(String title, String[] items) {
		// The array is copied into an ArrayList because the Bundle stores string lists through
		// putStringArrayList. A null array throws NullPointerException here.
		ArrayList<String> itemsList = new ArrayList<String>(items.length);
		for (int i = 0; i < items.length; i++) {
			itemsList.add(items[i]);
		}
		return newInstance(title, itemsList);
	}

	/**
	 * Factory method to create an ItemListDialog from an ArrayList of strings.
	 *
	 * @param title  optional dialog title
	 * @param items  items to display
	 * @return configured ItemListDialog instance
	 */
	static public ItemListDialog newInstance(String title, ArrayList<String> items) {
		ItemListDialog frag = new ItemListDialog();
		Bundle args = new Bundle();
		if (title != null) {
			args.putString("title", title);
		}
		args.putStringArrayList("items", items);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Inspect the hosting fragment or activity to locate a suitable ItemSelectListener
	 * and store a reference in this dialog. Called during onCreateDialog.
	 */
	private void findListener() {
		// The host fragment takes precedence over the activity. If neither implements
		// ItemSelectListener, listener stays null and clicks are ignored.
		Object hostFragment = getTargetFragment();
		if (hostFragment != null && hostFragment instanceof ItemSelectListener) {
			listener = (ItemSelectListener)hostFragment;
		}
		else {
			Object hostActivity = getActivity();
			if (hostActivity instanceof ItemSelectListener) {
				listener = (ItemSelectListener)hostActivity;
			}
		}
	}

	/**
	 * Set the listener to receive selection callbacks and mark the dialog to avoid
	 * regenerating on configuration changes.
	 *
	 * @param listener ItemSelectListener to set
	 */
	public void setListener(ItemSelectListener listener) {
		this.listener = listener;
		Bundle args = getArguments();
		// The "set_listener" flag stops onCreateDialog from replacing this listener with one found
		// on the host. The listener object is not put into the Bundle, so a recreated instance
		// could not restore it. Regeneration is therefore switched off below.
		args.putBoolean("set_listener", true);
		setArguments(args);
		setRegenerateEnabled(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dlg = getDialog();

		Bundle args = getArguments();
		String title = args.getString("title");
		if (title != null) {
			dlg.setTitle(title);
		}
		else {
			// Without a title the window is widened to 80% of the screen width. For example, a
			// 1080px-wide display gives 864px.
			double width = getResources().getDisplayMetrics().widthPixels;
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.width = (int)(width * 0.8);
			dlg.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Enable or disable automatic regeneration of the dialog on configuration changes.
	 * Updates internal fragment args to reflect the change.
	 *
	 * @param enabled true to allow regeneration, false to prevent it
	 */
	public void setRegenerateEnabled(boolean enabled) {
		Bundle args = getArguments();
		if (enabled) {
			args.putBoolean("no_regenerate", false);
			setArguments(args);
		}
		else {
			args.putBoolean("no_regenerate", true);
			setArguments(args);
			noRegenerate = true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// The "no_regenerate" argument survives recreation, but the noRegenerate field starts
		// false on a new instance. Only a recreated instance therefore reaches dismiss() here.
		if (args.getBoolean("no_regenerate") && !noRegenerate) {
			dismiss();
		}

		if (!args.getBoolean("set_listener")) {
			findListener();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("title"));

		final String[] items;
		// A missing "resource_id" yields -1, which selects the string-list branch.
		int resourceId = args.getInt("resource_id", -1);
		if (resourceId >= 0) {
			items = getResources().getStringArray(resourceId);
			// getResourceId returns -1 for entries that are plain strings rather than references.
			// Those entries then report -1 to the listener.
			TypedArray ids = getContext().getResources().obtainTypedArray(resourceId);
			resourceIds = new int[ids.length()];
			for (int i = 0; i < resourceIds.length; i++) {
				resourceIds[i] = ids.getResourceId(i, -1);
			}
			ids.recycle();
		}
		else {
			ArrayList<String> itemsList = args.getStringArrayList("items");
			items = new String[itemsList.size()];
			for (int i = 0; i < itemsList.size(); i++) {
				items[i] = itemsList.get(i);
			}
			// The array is left zero-filled, so items given directly always report resourceId 0.
			resourceIds = new int[items.length];
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// "bundle" is read at click time, so a setBundle call made after the dialog
					// was created still reaches the listener.
					listener.onItemChosen(which, resourceIds[which], getArguments().getBundle("bundle"));
				}
			}
		});

		Dialog dlg = builder.create();
		String title = args.getString("title");
		if (title != null) {
			dlg.setTitle(args.getString("title"));
		}
		else {
			// A window feature must be requested before the dialog's content is installed.
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		return dlg;
	}

	/**
	 * Set an optional Bundle that will be passed back to the listener when an item
	 * is selected. Stored in the dialog's arguments.
	 *
	 * @param bundle Bundle to store
	 */
	public void setBundle(Bundle bundle) {
		getArguments().putBundle("bundle", bundle);
	}
}
