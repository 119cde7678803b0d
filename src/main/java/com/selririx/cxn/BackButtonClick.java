/*
 * Callback that DataFormatAdapter calls once a date format has been chosen and saved.
 */
package com.selririx.cxn;

public interface BackButtonClick {
    public void backPressed();
}
