/*
 * Shows the saved text styles in a sortable list and lets the user add, edit, delete, reorder,
 * reset, export and import them. Every change is written to StyleRepository first, and then
 * refreshList reloads the whole list from it, so the in-memory list always mirrors storage.
 * Dialogs report back through the listener callbacks this activity implements, and the tag each
 * dialog was shown with decides what happens: "add", "update" or "init". Export and import are
 * open only to premium users. They start a file activity, then turn its result into XML text
 * written to a file or into styles appended to the repository.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class StyleSettingActivity extends SafActivity implements
        StyleDialog.StyleListener,
        ItemListDialog.ItemSelectListener, ButtonDialogFragment.ButtonDialogListener
{
    /**
     * Request codes that let onActivityResult tell the export file chooser from the import file
     * chooser.
     */
    private static final int REQ_EXPORT = 1001;
    private static final int REQ_IMPORT = 1002;
    private SortableListView listView;
    private StyleItemAdapter adapter;
    private TextView emptyView;

    private StyleRepository styleRepository;
    /**
     * Snapshot of the stored styles, indexed by list position; listeners and the adapter read it,
     * and refreshList replaces it as a whole rather than editing it.
     */
    private List<TextStyle> styles;
    /**
     * Bundle key that carries the long-pressed row from the popup menu back to onItemChosen.
     */
    private String positionKey = "position";

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row position travels in the dialog's bundle because the choice arrives later, in
            // onItemChosen, with no other link to the row.
            ItemListDialog dialog = ItemListDialog.newInstanceWithResource(null, R.array.style_popupmenu
            );
            Bundle bundle = new Bundle();
            bundle.putInt(positionKey, position);
            dialog.setBundle(bundle);
            dialog.show(getSupportFragmentManager(), null);
            return true;
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The adapter serves styles in list order, so the clicked position indexes straight
            // into styles; the "update" tag makes onStyleChanged overwrite the style rather than
            // insert it.
            TextStyle styleInfo = styles.get(position);
            StyleDialog styleDialog = StyleDialog.newInstance(styleInfo);
            styleDialog.show(getSupportFragmentManager(), "update");
        }
    };
    private SortableListView.OnDragListener dragListener = new SortableListView.OnDragListener()
    {
        @Override
        public void onDragStart(int position)
        {

        }

        @Override
        public void onDragMove(int fromPosition, int toPosition)
        {

        }

        @Override
        public void onDragEnd(int fromPosition, int toPosition)
        {
            // Storage is reordered first and then reloaded, so the shown order always comes from
            // the repository.
            styleRepository.moveStyle(fromPosition, toPosition);
            refreshList();
        }
    };

    /**
     * Reads the outer styles field on every call, so it follows the list refreshList installs
     * without being recreated.
     */
    private class StyleItemAdapter extends BaseAdapter
    {
        private Context context = StyleSettingActivity.this;
        private final int padding1 = Utils.dpToPx(context, 2f);
        private final int padding2 = Utils.dpToPx(context, 2f);
        private final int padding3 = Utils.dpToPx(context, 2f);
        private final int padding4 = Utils.dpToPx(context, 2f);
        private final int padding5 = Utils.dpToPx(context, 2f);
        private final int padding6 = Utils.dpToPx(context, 10);
        private final int padding7 = Utils.dpToPx(context, 2f);
        private final int padding8 = Utils.dpToPx(context, 10);

        private class ViewHolder
        {
            StyleView styleView;
            TextView label;
        }

        public StyleItemAdapter()
        {
            super();
        }

        @Override
        public int getCount()
        {
            return styles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return styles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses a recycled row when one is given and takes its child views from the ViewHolder
         * tag, so findViewById runs only once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ViewHolder holder;
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.styleactivity_item, parent, false);

                holder = new ViewHolder();

                holder.label = view.findViewById(R.id.textView);
                holder.styleView = view.findViewById(R.id.styleView);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            TextStyle styleInfo = styles.get(position);
            holder.label.setText(styleInfo.text);
            // The preview gets the same colours and size the style stores; StyleView turns the
            // size into a small, middle or large label.
            holder.styleView.setValues(styleInfo.backgroundColor, styleInfo.fontColor, styleInfo.frameColor, styleInfo.textSize);
            return view;
        }
    }

    /**
     * Serialises the current styles as a "style" root holding one "item" per style, with colours
     * as eight hex digits and the size as float text; readStyles reads this same layout.
     */
    private String buildXml()
    {
        StringWriter stringWriter = new StringWriter();

        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        try
        {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag(null, "style");
            xmlSerializer.attribute(null, "version", "1.0");

            for (int i = 0; i < styles.size(); i++)
            {
                TextStyle styleInfo = styles.get(i);

                String name = styleInfo.text;
                // The %08x format keeps all four bytes of the ARGB int, including the alpha byte,
                // so opaque black (-16777216) becomes "ff000000".
                String background_color = String.format("%08x", styleInfo.backgroundColor);
                String font_color = String.format("%08x", styleInfo.fontColor);
                String frame_color = String.format("%08x", styleInfo.frameColor);
                // Float text such as "16.0" round-trips through Float.parseFloat in readStyles.
                String font_size = Float.toString(styleInfo.textSize);

                xmlSerializer.startTag(null, "item");
                xmlSerializer.attribute(null, "name", name);
                xmlSerializer.attribute(null, "background_color", background_color);
                xmlSerializer.attribute(null, "font_color", font_color);
                xmlSerializer.attribute(null, "frame_color", frame_color);
                xmlSerializer.attribute(null, "font_size", font_size);
                xmlSerializer.endTag(null, "item");
            }
            xmlSerializer.endTag(null, "style");
            xmlSerializer.endDocument();

            xmlSerializer.flush();
        }
        catch (IOException e)
        {
            // On an IOException the method still returns whatever the writer holds at that point.
            e.printStackTrace();
        }

        return stringWriter.toString();
    }

    private void startExport()
    {
        // Non-premium users get an information dialog instead of the file chooser.
        AppSettings prefsStore = new AppSettings(this);
        if (prefsStore.isPremium())
        {
            Intent intent = new Intent(this, FileSaveActivity.class);
            // The chooser starts in the configured default folder and uses the xml extension;
            // onActivityResult reads back its "directory" and "filename" extras.
            intent.putExtra("default_directory", new AppSettings(this).getDefaultFolder());
            intent.putExtra("default_extension", "xml");
            intent.putExtra("title", getString(R.string.style_activity_export_title));
            intent.putExtra("default_filename", getString(R.string.style_activity_export_defaultname));
            startActivityForResult(intent, REQ_EXPORT);
        }
        else
        {
            ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(getString(R.string.style_activity_export_title),
                    getString(R.string.message_no_premium), 1);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    private void startImport()
    {
        AppSettings prefsStore = new AppSettings(this);
        if (prefsStore.isPremium())
        {
            Intent intent = new Intent(this, ImportFileActivity.class);
            intent.putExtra("default_directory", new AppSettings(this).getDefaultFolder());
            intent.putExtra("title", getString(R.string.style_activity_import_title));
            intent.putExtra("filter_extension", new String[]{"xml"});
            startActivityForResult(intent, REQ_IMPORT);
        }
        else
        {
            ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(getString(R.string.style_activity_import_title),
                    getString(R.string.message_no_premium), 1);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Cancelled pickers, and results with other request codes, fall through and do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case REQ_EXPORT:
            if (resultCode == Activity.RESULT_OK)
            {
                // Export gets a directory and a bare filename as two separate extras.
                String path = data.getStringExtra("directory");
                String filename = data.getStringExtra("filename");
                exportToFile(path, filename);
            }
            break;
        case REQ_IMPORT:
            if (resultCode == Activity.RESULT_OK)
            {
                // Import gets a single "filename" extra, which readStyles passes as-is to
                // FileUtils.openInputStream.
                String path = data.getStringExtra("filename");
                importFromFile(path);
            }
            break;
        }
    }

    /**
     * Reloads from the repository so the list shows what storage holds; the empty-state text shows
     * only when no styles remain.
     */
    private void refreshList()
    {
        styles = styleRepository.getAll();
        adapter.notifyDataSetChanged();

        int visibility = styles.size() == 0 ? View.VISIBLE : View.GONE;
        emptyView.setVisibility(visibility);
    }

    private void addStyle(TextStyle styleInfo)
    {
        styleRepository.insert(styleInfo);
        refreshList();
    }

    private void updateStyle(TextStyle styleInfo)
    {
        styleRepository.update(styleInfo);
        refreshList();
    }

    /**
     * New styles start from the style AppSettings returns; the "add" tag makes onStyleChanged
     * insert the result instead of updating.
     */
    private void addNewStyle()
    {
        AppSettings prefsStore = new AppSettings(this);
        TextStyle initialStyle = prefsStore.loadStyle();
        StyleDialog styleDialog = StyleDialog.newInstance(initialStyle);
        styleDialog.show(getSupportFragmentManager(), "add");
    }

    /**
     * The "init" tag lets onYes tell this confirmation apart; only a yes answer resets the
     * repository.
     */
    private void confirmInit()
    {
        ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(getString(R.string.style_dialog_init_title),
                getString(R.string.style_dialog_init_message), 3);
        dialog.show(getSupportFragmentManager(), "init");
    }

    @Override
    public void onItemChosen(int request_code, int select, Bundle bundle)
    {
        // The popup reports its choice as a string resource id, so only the delete entry is acted
        // on.
        switch (select)
        {
        case R.string.style_popupmenu_delete:
            int position = bundle.getInt(positionKey);
            // The position saved at long-press time indexes the styles snapshot, and the delete
            // goes by the style's repository id, not by position.
            TextStyle styleInfo = styles.get(position);
            int styleId = styleInfo.id;
            styleRepository.deleteById(styleId);
            refreshList();
            break;
        }
    }

    @Override
    public void onStyleChanged(TextStyle styleInfo, String tag)
    {
        // A tag that matches neither "update" nor "add" ignores the edited style.
        if ("update".equals(tag))
            updateStyle(styleInfo);
        else if ("add".equals(tag))
            addStyle(styleInfo);
    }

    @Override
    public void onCancelled(String tag)
    {

    }

    @Override
    public void onYes(String tag)
    {
        // A yes from a dialog without the "init" tag does nothing.
        if ("init".equals(tag))
        {
            styleRepository.reset();
            refreshList();
        }
    }

    @Override
    public void onNo(String tag)
    {

    }

    /**
     * Builds the XML from the styles currently shown and hands the write to FileUtils with UTF-8;
     * the callback shows a success toast naming the file when it gets file info, and an error
     * toast when the info is null.
     */
    private void exportToFile(String path, final String filename)
    {
        String xml = buildXml();
        String charset = "UTF-8";
        FileUtils.InfoCallback callback = new FileUtils.InfoCallback()
        {
            @Override
            public void onInfo(FileUtils.FileInfo info)
            {
                Toast toast;
                if (info != null)
                {
                    String format = getString(R.string.style_toast_export_success);
                    String message = String.format(format, filename);
                    toast = Toast.makeText(StyleSettingActivity.this, message, Toast.LENGTH_SHORT);
                }
                else
                {
                    String message = getString(R.string.style_toast_export_error);
                    toast = Toast.makeText(StyleSettingActivity.this, message, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        };
        new FileUtils(this).writeText(path, filename, xml, charset, callback);
    }

    /**
     * Prefixes "#" so eight exported hex digits parse as AARRGGBB, e.g. "ff000000" gives opaque
     * black; text that Color.parseColor rejects becomes 0.
     */
    private int parseColor(Node node)
    {
        String color = "#" + node.getNodeValue();
        int colorValue;
        try
        {
            colorValue = Color.parseColor(color);
        }
        catch (IllegalArgumentException e)
        {
            colorValue = 0;
        }
        return colorValue;
    }

    /**
     * Returns null when the file cannot be opened or parsed, and an empty list when the root
     * element is not "style". Otherwise it returns one style per item, with missing attributes
     * defaulting to an empty name, transparent colours and size 0.
     */
    private List<TextStyle> readStyles(String filename)
    {
        List<TextStyle> styles = new ArrayList<>();

        InputStream inputStream = FileUtils.openInputStream(this, filename);
        if (inputStream == null)
            return null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            Element root = doc.getDocumentElement();

            if (!root.getTagName().equals("style"))
            {
                return styles;
            }
            // getElementsByTagName matches "item" elements at any depth below the root, not only
            // direct children.
            NodeList items = root.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++)
            {
                Element element = (Element) items.item(i);
                NamedNodeMap attributes = element.getAttributes();

                TextStyle style = new TextStyle();

                Node node = attributes.getNamedItem("name");
                style.text = node != null ? node.getNodeValue() : "";

                node = attributes.getNamedItem("background_color");
                if (node != null)
                    style.backgroundColor = parseColor(node);
                else
                    style.backgroundColor = Color.TRANSPARENT;

                node = attributes.getNamedItem("font_color");
                if (node != null)
                    style.fontColor = parseColor(node);
                else
                    style.fontColor = Color.TRANSPARENT;

                node = attributes.getNamedItem("frame_color");
                if (node != null)
                    style.frameColor = parseColor(node);
                else
                    style.frameColor = Color.TRANSPARENT;

                node = attributes.getNamedItem("font_size");
                if (node != null)
                {
                    try
                    {
                        // A size that is not a valid float gives 0 instead of aborting the whole
                        // import.
                        style.textSize = Float.parseFloat(node.getNodeValue());
                    }
                    catch (Exception e)
                    {
                        style.textSize = 0;
                    }
                }
                else
                    style.textSize = 0;

                styles.add(style);
            }
        }
        catch (ParserConfigurationException | SAXException | IOException error)
        {
            return null;
        }
        finally
        {
            // The stream is closed on every path, including the early empty-list return and the
            // parse failures; errors while closing are ignored.
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
            }
        }

        return styles;
    }

    private void importFromFile(String filename)
    {
        // Imported styles are appended after the existing ones; nothing is replaced, and an empty
        // list only refreshes the view.
        List<TextStyle> importedStyles = readStyles(filename);
        // The file could not be opened or read
        if (importedStyles == null)
        {
            Toast.makeText(this, R.string.main_import_error, Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < importedStyles.size(); i++)
            styleRepository.insert(importedStyles.get(i));
        refreshList();
    }

    /**
     * The listeners are attached and the repository is set up before the adapter is created,
     * because the adapter's getCount reads styles as soon as the list view asks for rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_setting);

        listView = findViewById(R.id.listView);
        listView.setOnDragListener(dragListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        emptyView = findViewById(R.id.textView);

        styleRepository = new StyleRepository(this);
        styles = styleRepository.getAll();

        adapter = new StyleItemAdapter();
        listView.setAdapter(adapter);

        // Also sets the empty-state text to match the loaded list.
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_style, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
        case R.id.menu_add:
            addNewStyle();
            break;
        case R.id.menu_export:
            startExport();
            break;
        case R.id.menu_import:
            startImport();
            break;
        case R.id.menu_init:
            confirmInit();
            break;
        }
        // Every menu item still goes through the superclass, so its result decides whether the
        // event counts as handled.
        return super.onOptionsItemSelected(item);
    }
}
