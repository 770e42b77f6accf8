/*
 * A Spinner that shows plain strings in centered, padded TextViews through its own private
 * adapter. Callers pass a List or an array to setItems, which copies the entries into the adapter
 * and reattaches it. setTextSize changes the size for all rows. The default 32 dp size and the
 * padding are converted from dp, so the default text keeps a fixed pixel size whatever the user's
 * font scale.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HalnaSpinner extends Spinner {
    Context context;
    ItemAdapter adapter;

    public HalnaSpinner(Context context) {
        this(context, null);
    }

    public HalnaSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        adapter = new ItemAdapter();
        adapter.setTextSize(dpToSp(32));
    }

    private int dpToPx(float dp) {
        return (int)(dp*context.getResources().getDisplayMetrics().density);
    }

    private int dpToSp(int dp) {
        // Converts dp to the sp value that TextView.setTextSize expects: pixels are dp times
        // density, then divided by scaledDensity. With dp 32, density 2 and scaledDensity 2.5 (a
        // larger font setting), this gives 64 px and then 25 after truncating 25.6, so the font
        // scale does not enlarge the text.
        return (int)((int)((float)dp*context.getResources().getDisplayMetrics().density)/context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setItems(List<String> items) {
        adapter.setItems(items);
        // Setting the adapter again, rather than notifying it, makes the spinner reload the new
        // item list.
        this.setAdapter(adapter);
    }

    public void setItems(String[] items) {
        adapter.setItemArray(items);
        this.setAdapter(adapter);
    }

    public void setTextSize(int textSize) {
        // The value is in sp, as TextView.setTextSize takes it. It applies to rows drawn after the
        // adapter's change notification.
        adapter.setTextSize(textSize);
    }

    private class ItemAdapter extends BaseAdapter {
        private List<String> items;
        private int textSize;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;

        public ItemAdapter() {
            items = new ArrayList<String>();
            textSize = dpToSp(32);
            paddingLeft = dpToPx(6);
            paddingTop = dpToPx(6);
            paddingRight = dpToPx(6);
            paddingBottom = dpToPx(6);
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
            notifyDataSetChanged();
        }

        public void setItems(List<String> items) {
            // The adapter keeps its own list, so later changes to the caller's list are not seen
            // here.
            this.items.clear();
            this.items.addAll(items);
        }

        public void setItemArray(String[] items) {
            this.items.clear();
            for (int i=0; i<items.length; i++) {
                this.items.add(items[i]);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Padding and gravity are set only when a new TextView is created, and a recycled view
            // keeps them.
            if (convertView == null) {
                view = new TextView(context);
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                view.setGravity(Gravity.CENTER);
                convertView = view;
            }
            view = (TextView)convertView;
            // Size and text are set on every call because a recycled view may still show another
            // position's item.
            view.setTextSize(textSize);
            view.setText(items.get(position));
            return convertView;
        }
    }
}
