package com.selririx.cxn;

/**
 * Shared names for platform, screen size and density buckets, preference keys and mvxml files.
 */
public interface CxnConstants {
	String PLATFORM = "android";
	
	/*================Resources related constants================*/
	/*start of display related constants*/
	String DISPLAY_SMALL = "small";
	String DISPLAY_NORMAL = "medium"; // normal with values "medium", isn't supported in android it is "normal"  
	String DISPLAY_LARGE = "large";
	String DISPLAY_XLARGE = "xlarge"; 
	/*end of display related constants*/
	
	/*start of displays dpi related constants*/
	String DENSITY_LDPI = "ldpi";
	String DENSITY_MDPI = "mdpi";
	String DENSITY_HDPI = "hdpi";
	String DENSITY_XHDPI = "xhdpi";
	/*end of displays dpi related constants*/
	/*================End of Resources related constants================*/
	
	/*================shared preference constants================*/
	/*start of "lock period" related constants*/
	String LOCK_PERIOD_SHARED_PREFERENCE = "lock_period_shar_pref";
	String LOCK_PERIOD_NAME = "lockPeriod";
	/*end of "lock period" related constants*/
	/*================End of shared preference constants================*/
	
	String INDEX_MVXML = "index.mvxml";
	String PATIENT_MVXML = "patient.mvxml";
}
