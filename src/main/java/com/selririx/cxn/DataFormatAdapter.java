/*
 * List adapter that shows the date formats from SiteDynamicDAO. Each row gets a background chosen
 * by its position, and a check image appears on the selected index. Clicking a row hides the old
 * check, saves the row's index through the DAO, shows the check on the clicked row, refreshes the
 * list and then calls the BackButtonClick listener. The first selection is the string passed to
 * the constructor, parsed as an integer.
 */
package com.selririx.cxn;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selririx.cxn.app.db.SiteDynamicDAO;

import java.util.List;

/*
 * Adapter that holds the date format options and marks the selected one
 */
public class DataFormatAdapter extends ArrayAdapter<Object> implements View.OnClickListener {
    
    private Context      context;
    private List<String> formats;
    private View         itemLayout;
    private ImageView    imageSelected;
    // index of the selected date format
    private Integer      selected          = null;
    /**
     * Uses the static application context, so CxnApplication.onCreate must already have run.
     */
    private SiteDynamicDAO  dynamicDao = SiteDynamicDAO.getInstance(CxnApplication.getContext());
    private BackButtonClick listner;
    
    public DataFormatAdapter(Context context, int textViewResourceId, String selectedFormatId, BackButtonClick listner) {
        super(context, textViewResourceId);
        this.context = context;
        formats = dynamicDao.getAvailableFormats();
        // Integer.valueOf throws NumberFormatException if the id is null or not a number.
        selected = Integer.valueOf(selectedFormatId);
        this.listner = listner;
    }
    
    @Override
    public int getCount() {
        // The row count comes from formats, not from the ArrayAdapter's own item list.
        return formats.size();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup viewGroup = null;
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        viewGroup = (ViewGroup) vi.inflate(R.layout.format_item, null);
        TextView textView = (TextView) viewGroup.findViewById(R.id.formatItemId);
        textView.setText(formats.get(position));
        itemLayout = viewGroup.findViewById(R.id.formatItemIdLayout);
        itemLayout.setOnClickListener(this);
        // row background depends on its place in the list
        Resources resources = context.getResources();
        
        // For example, with three formats, position 0 gets top_item, 2 gets bottom_item and 1 gets
        // listitem; a single format gets single_cell.
        if (formats.size() == 1) {
            itemLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.single_cell));
        } else {
            
            if ((position) == 0) {
                itemLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.top_item));
            } else if ((formats.size() - 1) == position) {
                itemLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.bottom_item));
            } else {
                itemLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.listitem));
            }
        }
        
        // The row's position is stored as its tag, and provideSelection reads it back to know
        // which index was clicked.
        itemLayout.setTag(position);
        ImageView image = (ImageView) itemLayout.findViewById(R.id.imageFormatedDate);
        
        if (position == selected) {
            // Kept so that onClick can hide this check before marking another row.
            imageSelected = image;
            imageSelected.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }
        
        return viewGroup;
    }
    
    @Override
    public void onClick(View view) {
        
        if (view.getId() == R.id.formatItemIdLayout) {
            imageSelected.setVisibility(View.INVISIBLE);
            provideSelection(view);
            // The listener is called only after the new selection has been saved and shown.
            listner.backPressed();
        }
    }
    
    private void provideSelection(View view) {
        selected = (Integer) view.getTag();
        
        if ((selected != null)) {
            dynamicDao.selectDateFormat(selected);
            imageSelected = (ImageView) view.findViewById(R.id.imageFormatedDate);
            imageSelected.setVisibility(View.VISIBLE);
        }
        
        // Redraws the list so that getView sets each check from the new selected index.
        notifyDataSetChanged();
    }
    
}
