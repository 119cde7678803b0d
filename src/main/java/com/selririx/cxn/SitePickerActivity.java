/*
 * Shows the device's sites as a table of tappable rows and marks the active site with a check
 * image. Each onResume rebuilds the rows from SiteStaticDAO's site names, comparing each name with
 * the active name that onCreate read once. Tapping a row whose text equals the R.string.newTitle
 * string opens NewSiteActivity. Tapping any other row stores it as the active site, moves the
 * check to it and closes the screen, as does the Done button.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selririx.cxn.app.db.SiteStaticDAO;

import java.util.List;

/**
 * The row list is built in onResume rather than onCreate, so sites added while NewSiteActivity was
 * in front appear on return.
 */
public class SitePickerActivity extends Activity{

	/** The sites database access. */
	private SiteStaticDAO staticDao;
	/** The clickable area of the last added row. */
	private RelativeLayout tableRow;
	/** The done button. */
	private Button btnDone;
	
	/**
	 * Read only in onCreate, so a change to the active site made while this activity stays alive
	 * is not reflected in which row gets the check.
	 */
	private String nameActiveSite;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_picker);
		staticDao = SiteStaticDAO.getInstance(this);
		initControls();
		initNameActiveSite();
		addListeners();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// createTable clears the table first, so calling this on every resume replaces the rows
		// instead of appending duplicates.
		addListItems();
	}
	
	/**
	 * Inits the controls.
	 */
	private void initControls(){
		btnDone = (Button) findViewById(R.id.btnSitePckrDone);
	}
	
	private void initNameActiveSite() {
		nameActiveSite = staticDao.getActiveSiteName();	
	}
	
	private void addListeners() {
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void addListItems(){
		List<String> sites = staticDao.getSitesNames();
		new SitesTable(this,sites).createTable(R.id.tableGenStngs);
	}
	
	/**
	 * The SitesTable.
	 */
	private class SitesTable {
		/**
		 * These values pick a row's layout by its position; TOP_ITEM is also compared directly
		 * with the loop index, which is why it must stay 0.
		 */
		public static final int SINGLE_ITEM = 3;
		public static final int BOTTOM_ITEM = 2;
		public static final int MIDDLE_ITEM = 1;
		public static final int TOP_ITEM = 0;

		/** The items. */
		private List<String> items;
		
		/** The activity. */
		private Activity activity;
		
		private TableLayout table;
		
		/**
		 * Instantiates a new sites table.
		 *
		 * @param activity the activity
		 * @param items the items
		 */
		public SitesTable(Activity activity, List<String> items){
			this.activity = activity;
			this.items = items;
		}
		/**
		 * Creates the table.
		 *
		 * @param tableLayout the table layout
		 * @return the table layout
		 */
		public TableLayout createTable(int tableLayout){
			// The table id is fixed here and does not depend on the argument passed in.
			table = (TableLayout) activity.findViewById(R.id.tablePckrSites);
			// Clears rows from any earlier build before new rows are added.
			table.removeAllViews();
			
			// Example: three names give TOP, MIDDLE, BOTTOM; two give TOP, BOTTOM; one gives
			// SINGLE; an empty list leaves the table empty.
			if (items.size() == 1) {
				String item = items.get(0);
				deselectItems(table);
				addRow(item,SINGLE_ITEM);
			} else if (items.size() > 1){
				for(int i=0; i<items.size(); i++){
					String item = items.get(i);
					if(i==TOP_ITEM){
						addRow(item, TOP_ITEM);
					} else if(i==(items.size()-1)){
						addRow(item, BOTTOM_ITEM);
					} else {
						addRow(item, MIDDLE_ITEM);
					}
				}
			}
			return table;
		}
		
		/**
		 * Adds the row.
		 *
		 * @param item the item
		 * @param kindLayout the kind layout
		 */
		private void addRow(String item, int kindLayout){		
			// Callers pass only the four kind constants, so one case always replaces this -1.
			int rowLayout = -1;
			switch(kindLayout){
				case TOP_ITEM:
					rowLayout = R.layout.top_table_row;
					break;
				case MIDDLE_ITEM:
					rowLayout = R.layout.table_row;
					break;
				case BOTTOM_ITEM:
					rowLayout = R.layout.bottom_row;
					break;
				case SINGLE_ITEM:
					rowLayout = R.layout.single_row;
					break;
			}
			LayoutInflater inflater = activity.getLayoutInflater();
			// The table is passed so the row gets its layout parameters, but it is not attached
			// until the explicit addView at the end.
			final TableRow row = (TableRow) inflater.inflate(rowLayout, table, false);	
			
			((ImageView)row.findViewById(R.id.imgCheck)).setBackgroundResource(R.drawable.check);
			final TextView content = (TextView) row.findViewById(R.id.tblrContent);
			content.setText(item);
			// The click handler reads the site name back from this tag.
			content.setTag(item);
			
			tableRow = (RelativeLayout) row.findViewById(R.id.row);
			tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String nameSelectedSite = (String) content.getTag();
					// A row whose text equals the newTitle string creates a site instead of
					// selecting one.
					if(getString(R.string.newTitle).equals(nameSelectedSite)){
						Intent intent = new Intent(SitePickerActivity.this, NewSiteActivity.class);
						startActivity(intent);
					} else {
						// In the shown SiteStaticDAO, this call also closes its own database
						// handle and the DBManager database, so the sync database is reopened at
						// the new site's path.
						staticDao.setActiveSiteName(nameSelectedSite);
						deselectItems(table);
						selectItem(row);
						finish();
					}
					
				}
			});

			// Only the row matching the active name starts with its check image visible.
			if (nameActiveSite.equals(item)) {
				selectItem(row);
			} else {
				deselectItem(row);
			}
						
			table.addView(row);	
		}
		
		/**
		 * Select item.
		 *
		 * @param selectedRow the selected row
		 */
		private void selectItem(TableRow selectedRow){
			((RelativeLayout)selectedRow.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
		}
		
		/**
		 * Deselect item.
		 *
		 * @param row the row
		 */
		private void deselectItem(TableRow row) {
			// Assumes the row's first child is a RelativeLayout; each pass checks its child at
			// index 1 only.
			RelativeLayout layout = ((RelativeLayout)row.getChildAt(0));
			for (int j=0; j<layout.getChildCount(); j++) {
				View view = layout.getChildAt(1);
				if(view instanceof ImageView){
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		/**
		 * Deselect items.
		 */
		private void deselectItems(TableLayout table){		
			// Each child of the table is cast to TableRow, so only rows added by addRow should be
			// in it.
			for(int i=0; i<table.getChildCount(); i++){
				TableRow row = (TableRow) table.getChildAt(i);
				deselectItem(row);
			}
		}
		
	}

}
