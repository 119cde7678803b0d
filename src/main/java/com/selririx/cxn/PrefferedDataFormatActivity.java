/*
 * Shows a list of data formats and marks the one passed in under the "selected format" extra.
 * DataFormatAdapter handles the rows. It receives this activity as its BackButtonClick, so its
 * back callback runs the normal back navigation.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

public class PrefferedDataFormatActivity extends Activity implements BackButtonClick{
	private String selectedFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.format_picker);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Without extras selectedFormat stays null and is passed to the adapter as is.
			selectedFormat =  (String) bundle.get("selected format");
		}
		initControls();		
	}
	
	private void initControls(){
		ListView formatList = (ListView) this.findViewById(R.id.formatList);
		DataFormatAdapter adapter = new DataFormatAdapter(this, R.id.lblFormats, selectedFormat, this);
		formatList.setAdapter(adapter);
	}

	@Override
	public void backPressed() {
		onBackPressed();		
	}

}
