/*
 * Adapter that shows each string as a plain left-aligned TextView with 6 dp padding, all at one
 * shared text size. setItems copies the given list into the adapter's own list, and getItems
 * returns that internal list itself.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<String>();
    private Context context;
    private float textSize;

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;


    public StringListAdapter(Context context) {
        this.context = context;
        // Default size 32 dp expressed in sp, e.g. density 2 and scaledDensity 2.4 give 64 px,
        // then 26 sp after truncation.
        textSize = dpToSp(32);
        paddingLeft = dpToPx(6);
        paddingTop = dpToPx(6);
        paddingRight = dpToPx(6);
        paddingBottom = dpToPx(6);
    }

    private int dpToSp(int dp) {
        int px = (int) (dp * context.getResources().getDisplayMetrics().density);
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity);
    }

    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;

        return (int) (dp * density);
    }

    public List<String> getItems() {
        return items;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // Notifies so that visible rows are rebound with the new size.
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged to refresh the list.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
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

    /* (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Padding and gravity are set only on new views, while size and text are applied on every
        // bind, so recycled rows pick up setTextSize changes.
        if (convertView == null) {
            TextView view = new TextView(context);
            convertView = view;

            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            view.setGravity(Gravity.LEFT);
        }

        TextView textView = (TextView) convertView;
        // The one-argument setTextSize takes sp units, which matches the dpToSp conversion in the
        // constructor.
        textView.setTextSize(textSize);
        textView.setText(items.get(position));

        return convertView;
    }
}
