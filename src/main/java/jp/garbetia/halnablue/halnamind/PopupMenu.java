/*
 * A PopupWindow that lists MenuItem2 entries, each with an icon, a title and an enabled flag, in a
 * fixed-size ListView inside a FrameLayout. A tap on an enabled row reports its index to the
 * ItemClickListener and then dismisses the popup. showAsDropDown is overridden to move the popup
 * up when its height, estimated by getContentHeight, would run past the bottom of the anchor's
 * parent.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupMenu extends PopupWindow {
    /**
     * ポップアップメニュー用アイテム
     */
    public static class MenuItem2 {
        /**
         * Defaults give an enabled row with no icon and an empty title.
         */
        Drawable icon = null;
        String title = "";
        boolean enabled = true;
    }

    /**
     * アイテムクリック時のコールバック
     */
    public interface ItemClickListener {
        void onMenuItemClick(int position);
    }

    private Context context;
    private MenuItem2[] items;
    private ListView listView;
    private FrameLayout container;
    private ItemClickListener listener;

    /**
     * Disabled rows never reach this listener, because MenuAdapter.isEnabled returns false for
     * them.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            if (listener != null) {
                listener.onMenuItemClick(position);
            }
            PopupMenu.this.dismiss();
        }
    };

    /**
     * アイテム用アダプタ
     */
    private class MenuAdapter extends BaseAdapter {
        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items.length;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return items[position];
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Ids are not used; the position alone identifies an item.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and every field below is rebound on each call,
                // including clearing the icon, so no stale image carries over.
                convertView = LayoutInflater.from(context).inflate(R.layout.halnapopupmenu_item, null);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            ImageView imageView = convertView.findViewById(R.id.imageView);

            if (items[position].icon != null) {
                imageView.setImageDrawable(items[position].icon);
            } else {
                imageView.setImageDrawable(null);
            }
            textView.setText(items[position].title);
            // setEnabled only changes the row's look; isEnabled below is what blocks clicks on
            // disabled rows.
            convertView.setEnabled(items[position].enabled);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return items[position].enabled;
        }
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param items
     * @param width
     * @param height
     */
    public PopupMenu(Context context, MenuItem2[] items, int width, int height) {
        super(context);

        this.context = context;
        this.items = items;

        listView = new ListView(this.context);
        // A white divider 1 dp high, converted to pixels for the current density.
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(dpToPx(1));
        listView.setOnItemClickListener(itemClickListener);

        MenuAdapter adapter = new MenuAdapter();
        listView.setAdapter(adapter);

        container = new FrameLayout(this.context);
        // width and height size the ListView itself, while the window wraps the container around
        // it.
        container.addView(listView, width, height);

        // Focusable so the popup window takes touch and key input while it is shown.
        setFocusable(true);
        setWindowLayoutMode(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(container);
    }

    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;

        // Truncates, e.g. 1 dp at density 2.625 gives 2 px.
        return (int) (dp * density);
    }

    /**
     * リスト全体の高さを取得します。
     *
     * @return
     */
    public int getContentHeight() {
        ListAdapter adapter = listView.getAdapter();

        int count = adapter.getCount();
        int itemHeight = 0;

        if (count > 0) {
            // Only row 0 is measured and multiplied by the count, so all rows are taken to be of
            // equal height.
            View view = adapter.getView(0, null, listView);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            itemHeight = view.getMeasuredHeight() * count;
        }

        // FIXME: マジックナンバー (+6) がヤバい
        return itemHeight + (listView.getDividerHeight() * count) + 6;
    }

    /**
     * リスナを設定します。
     *
     * @param listener
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // The anchor's parent bounds the popup; with no parent, parentHeight stays 0.
        View parentView = (View) anchor.getParent();
        int parentHeight = 0;

        if (parentView != null) {
            parentHeight = parentView.getHeight();
        }

        int y = anchor.getBottom() + yoff + getContentHeight();
        if (y > parentHeight) {
            // e.g. anchor bottom 900, yoff 0, content 498, parent 1200: y is 1398, 198 over, so
            // yoff becomes -198 and the popup's estimated bottom meets the parent's bottom.
            yoff -= (y - parentHeight);
        }

        super.showAsDropDown(anchor, xoff, yoff);
    }
}
