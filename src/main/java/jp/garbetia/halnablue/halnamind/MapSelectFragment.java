/*
 * Lists the history of opened maps and offers new, open and import actions, handing the file work
 * to MainActivity. onCreate() creates the HistoryDatabase, and onCreateView() wires the three
 * action areas and the sortable list and fills the adapter from getAllEntries(). Open and import
 * start file-picking activities whose results come back through onActivityResult() under request
 * codes 1 and 2. Dragging, deleting and clearing change the database and then call refreshList()
 * to reload the entries; deleting and clearing first ask through a ConfirmCheckDialog unless its
 * checkbox was used to turn that off.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public class MapSelectFragment
extends Fragment
implements InputDialogFragment.InputDialogListener {
	private SortableListView listView;
	private MapListAdapter adapter;
	private HistoryDatabase repository;
	/**
	 * List positions from the view index into this list, so it is reloaded after every database
	 * change to keep the two in step.
	 */
	private List<HistoryDatabase.HistoryEntry> entries;

	private SortableListView.OnDragListener
		dragListener =
			new SortableListView.OnDragListener() {
				@Override
				public void onDragStart(int position) { }
				@Override
				public void onDragMove(int from, int to) { }
				@Override
				public void onDragEnd(int from, int to) {
					// from and to go straight to moveEntry(), and the reload afterwards makes
					// entries match the new order.
					repository.moveEntry(from, to);
					refreshList();
				}
			};
	private void onImportResult(Intent data) {
		MainActivity activity = getMainActivity();
		if(activity == null) {
			return;
		}
		// The picker returns the chosen path under "filename".
		String basePath = data.getStringExtra("filename");
		activity.importFile(basePath);
	}
	private void onOpenResult(Intent data) {
		MainActivity activity = getMainActivity();
		if(activity == null) {
			return;
		}
		String basePath = data.getStringExtra("filename");
		activity.openFile(basePath);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		MainActivity activity = getMainActivity();
		if(activity != null) {
			// Every activity started from this fragment first has MainActivity load an
			// interstitial ad.
			activity.loadInterstitialAd();
		}
		super.startActivityForResult(intent, requestCode);
	}
	/**
	 * Returns null when getActivity() is null or is not a MainActivity. Callers then return without doing
	 * anything.
	 */
	private MainActivity getMainActivity() {
		Activity activity = getActivity();
		if((activity != null) && (activity instanceof MainActivity)) {
			return (MainActivity)activity;
		}
		return null;
	}
	/**
	 * ImportFileActivity gets the default folder, a title and an "mm" extension filter. Request
	 * code 2 must match IMPORT_REQUEST in onActivityResult().
	 */
	private void startImport() {
		Intent intent =
			new Intent(getActivity(), ImportFileActivity.class);
		String title = getResources().getString(R.string.select_import_title);
		AppSettings settings = new AppSettings(getActivity());
		String defaultDirectory = settings.getDefaultFolder();
		intent.putExtra("default_directory", defaultDirectory);
		intent.putExtra("title", title);
		String[] filterExt = new String[] { "mm", };
		intent.putExtra("filter_extension", filterExt);
		final int IMPORT_REQUEST = 2;
		startActivityForResult(intent, IMPORT_REQUEST);
	}
	private void startNewMap() {
		MainActivity activity = getMainActivity();
		if(activity == null) {
			return;
		}
		activity.onNewFile(null);
	}
	/**
	 * Request code 1 must match OPEN_REQUEST in onActivityResult(); the picker is filtered to
	 * "hol" files.
	 */
	private void startOpen() {
		Context context = getActivity();
		Intent intent = new Intent(context, OpenFileActivity.class);
		AppSettings settings = new AppSettings(context);
		String defaultDirectory = settings.getDefaultFolder();
		intent.putExtra("default_directory", defaultDirectory);
		intent.putExtra("filter_extension", new String[] {"hol"});
		String title = getString(R.string.dialog_open_title);
		intent.putExtra("title", title);
		final int OPEN_REQUEST = 1;
		startActivityForResult(intent, OPEN_REQUEST);
	}
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	) {
		View root =
			inflater.inflate(R.layout.fragment_select, container, false);
		root.findViewById(R.id.mapselect_layoutNew)
		.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startNewMap();
				}
			}
		);
		root.findViewById(R.id.mapselect_layoutOpen)
		.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startOpen();
				}
			}
		);
		root.findViewById(R.id.mapselect_layoutImport)
		.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startImport();
				}
			}
		);
		listView = root.findViewById(R.id.sortableListView);
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id
				) {
					openMap(position);
				}
			}
		);
		listView.setOnDragListener(dragListener);
		listView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id
				) {
					showItemMenu(position);
					return true;
				}
			}
		);
		// repository is assigned in onCreate(), so onCreate() must already have run by now.
		entries = repository.getAllEntries();
		adapter = new MapListAdapter();
		adapter.setEntries(entries);
		listView.setAdapter(adapter);
		return root;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled. The request codes are declared again here and must
		// equal those in startOpen() and startImport().
		if((resultCode == Activity.RESULT_OK)
		&& (requestCode != Activity.RESULT_CANCELED)) {
			final int OPEN_REQUEST = 1;
			final int IMPORT_REQUEST= 2;
			switch(requestCode) {
			case OPEN_REQUEST:
				onOpenResult(data);
				break;
			case IMPORT_REQUEST:
				onImportResult(data);
				break;
			}
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_select, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.clearhistory) {
			confirmClearHistory();
		}
		// The superclass result is returned even after clearhistory has been handled.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		repository = new HistoryDatabase(getActivity());
		setHasOptionsMenu(true);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(! hidden) {
			refreshList();
		}
	}
	/**
	 * Before both repository and adapter exist, for example when onHiddenChanged() runs before
	 * onCreateView(), the reload is given to a Poller whose condition checks both fields;
	 * otherwise it runs at once.
	 */
	public void refreshList() {
		Runnable r =
			new Runnable() {
				@Override
				public void run() {
					entries = repository.getAllEntries();
					adapter.setEntries(entries);
					adapter.notifyDataSetChanged();
				}
			};
		if((repository == null) || (adapter == null)) {
			Poller poller = new Poller(r);
			Poller.Condition cond = new Poller.Condition() {
				@Override
				public boolean isReady() {
					return (repository != null) && (adapter != null);
				}
			};
			poller.start(cond);
		} else {
			r.run();
		}
	}
	private void openMap(int position) {
		MainActivity activity = getMainActivity();
		if(activity == null) {
			return;
		}
		// position indexes entries as last loaded, so the list must not have changed since the row
		// was shown.
		String basePath = entries.get(position).path;
		activity.openFile(basePath);
	}
	private void showItemMenu(final int position) {
		Resources res = getResources();
		ItemListDialog fragment =
			ItemListDialog.newInstance(
				null,
				res.getStringArray(R.array.select_optionmenu)
			);
		ItemListDialog.ItemSelectListener listener =
			new ItemListDialog.ItemSelectListener() {
				@Override
				public void onItemChosen(int index, int resourceId, Bundle options) {
					// Index 0 opens the map, 1 passes its path to MainActivity.onFileChosen() and
					// 2 asks to delete it; this order must match the select_optionmenu array.
					switch(index) {
					case 0:
						openMap(position);
						break;
					case 1:
						MainActivity activity = getMainActivity();
						if(activity == null) {
							break;
						}
						HistoryDatabase.HistoryEntry entry =
							entries.get(position);
						activity.onFileChosen(entry.path);
						break;
					case 2:
						confirmDelete(position);
						break;
					}
				}
			};
		fragment.setListener(listener);
		fragment.show(getFragmentManager(), null);
	}
	private void confirmClearHistory() {
		final AppSettings settings = new AppSettings(getActivity());
		// While the delete-history dialog setting is on, the user is asked first, and a checked
		// box on confirm turns the dialog off for this method and for confirmDelete(). When the
		// setting is off, the history is cleared at once.
		if(settings.isDeleteHistoryDialogShown()) {
			String title = getResources().getString(R.string.select_delete_title);
			String message = getResources().getString(R.string.select_delete_message);
			String question = getResources().getString(R.string.select_delete_check);
			// Type 0 gives only an OK button, so apart from cancelling, the only outcome is
			// onConfirm.
			ConfirmCheckDialog fragment =
				ConfirmCheckDialog.newInstance(
					title,
					message,
					question,
					false,
					0
				);
			ConfirmCheckDialog.ConfirmListener listener =
				new ConfirmCheckDialog.ConfirmListener() {
					@Override
					public void onConfirm(boolean checkState, String answer) {
						repository.clearHistory();
						refreshList();
						if(checkState) {
							settings.setDeleteHistoryDialog(false);
						}
					}
					@Override
					public void onCancelled(String answer) {
					}
					@Override
					public void onAlternative(boolean checkState, String answer) {
					}
				};
			fragment.setListener(listener);
			fragment.show(getFragmentManager(), null);
		} else {
			repository.clearHistory();
			refreshList();
		}
	}
	private void confirmDelete(final int position) {
		final AppSettings settings = new AppSettings(getActivity());
		// Uses the same setting and the same dialog text as confirmClearHistory(), but removes
		// only the entry at position.
		if(settings.isDeleteHistoryDialogShown()) {
			String title = getResources().getString(R.string.select_delete_title);
			String message = getResources().getString(R.string.select_delete_message);
			String question = getResources().getString(R.string.select_delete_check);
			ConfirmCheckDialog fragment =
				ConfirmCheckDialog.newInstance(
					title,
					message,
					question,
					false,
					0
				);
			ConfirmCheckDialog.ConfirmListener listener =
				new ConfirmCheckDialog.ConfirmListener() {
					@Override
					public void onConfirm(boolean checkState, String answer) {
						repository.removeEntry(position);
						refreshList();
						if(checkState) {
							settings.setDeleteHistoryDialog(false);
						}
					}
					@Override
					public void onCancelled(String answer) {
					}
					@Override
					public void onAlternative(boolean checkState, String answer) {
					}
				};
			fragment.setListener(listener);
			fragment.show(getFragmentManager(), null);
		} else {
			repository.removeEntry(position);
			refreshList();
		}
	}
	@Override
	public void onInputConfirmed(String message, String tag) {
	}
	@Override
	public void onInputCancelled(String tag) {
	}
	/**
	 * Shows the list last passed to setEntries(), so setEntries() must run before the adapter is
	 * attached; every item id is 0.
	 */
	private class MapListAdapter extends BaseAdapter {
		private List<HistoryDatabase.HistoryEntry> entries;

		public void setEntries(List<HistoryDatabase.HistoryEntry> entries) {
			this.entries = entries;
		}
		@Override
		public int getCount() {
			return entries.size();
		}
		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(
			int position,
			View convertView,
			ViewGroup parent
		) {
			// Reuses convertView when one is given; this adapter only makes MapItemView rows, so
			// the cast holds for rows it created.
			MapItemView itemView = (MapItemView)convertView;
			if(itemView == null) {
				itemView = new MapItemView(MapSelectFragment.this.getActivity());
			}
			// The row keeps its current position so its delete button acts on the right entry
			// after the view is recycled.
			itemView.position = position;
			itemView.nameView.setText(entries.get(position).name);
			String path = FileUtils.getRealPath(MapSelectFragment.this.getActivity(), entries.get(position).path);
			itemView.pathView.setText(path);
			return itemView;
		}
	}
	/**
	 * One history row with the map name, its path as shown by FileUtils.getRealPath(), and a
	 * delete button.
	 */
	private class MapItemView extends LinearLayout {
		private TextView nameView, pathView;
		private int position;
		private View deleteButton;

		public MapItemView(Context context) {
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.map_item, this);
			nameView =
				findViewById(R.id.mapselect_textViewName);
			pathView =
				findViewById(R.id.mapselect_textViewPath);
			deleteButton = findViewById(R.id.btn_delete);
			deleteButton.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						confirmDelete(position);
					}
				}
			);
		}
	}
}
