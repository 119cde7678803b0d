package com.selririx.mvf.viewcomponents;

import android.app.Activity;

/**
 * The activity that opens and closes screens for the pushScreen and popScreen commands.
 */
public interface RootActivity {

	/** Goes back screenCount screens; the file name is handed on under fileNameConstant. */
	void applyPopScreenCommand(Activity activity, String fileNameConstant, int screenCount);

	/** Opens the screen fileName, handed on under saveTo, keeping the current one on the stack. */
	void applyPushScreenCommand(Activity activity, String saveTo, String fileName);
}
