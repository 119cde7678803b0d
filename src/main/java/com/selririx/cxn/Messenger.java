/*
 * Turns sync outcomes and error codes into alert dialogs, posting each request through a Handler
 * so the dialog is built on the thread that created this object. The constructor resolves the
 * active site by asking the static DAO for the active name and loading that site from the dynamic
 * DAO. sendMessage packs a title and text into a two-element array, with the button count in arg1
 * and the positive-button action in arg2. The handler always dismisses the pending progress dialog
 * first and then builds an alert only when the message carries text. showErrorMessage and
 * switchHandleEvent are the entry points that pick the text and button layout for each case.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.DialogUtility;
import com.selririx.mvf.parser.Screen;

public class Messenger
{
    /**
     * Dismissed and set to null by the first handled message, so later messages leave it alone;
     * setProgressDialog is the only way to attach a new one.
     */
    private ProgressDialog dlgSync;
    /**
     * Replaced by each alert the handler builds, so it only ever refers to the latest one; an
     * earlier alert is not dismissed when it is replaced.
     */
    private AlertDialog alertToShow;
    private Context context;
    /**
     * Read once at construction, so the PIN-reset check in the handler sees the site as it was
     * then, not any later change.
     */
    private Site activeSite;
   
    public Messenger(Context cnt, ProgressDialog dialog, AlertDialog alertDialog)
    {
        context = cnt;
        dlgSync = dialog;  
        alertToShow = alertDialog;
        
        SiteStaticDAO ssDao = SiteStaticDAO.getInstance(context.getApplicationContext()); 
        String activeSiteName = ssDao.getActiveSiteName();
        SiteDynamicDAO sdDao = SiteDynamicDAO.getInstance(context.getApplicationContext());
        activeSite = sdDao.getSite(activeSiteName);
    }
    
    /**
     * Created without a Looper argument during construction, so it binds to the constructing
     * thread's Looper and every dialog is built there.
     */
    private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(final Message msg) 
        {
            // Runs for every message, including the empty one sent when title and message are both
            // null, which therefore only closes the progress dialog.
            if(dlgSync != null) 
            {
                dlgSync.dismiss();
                dlgSync = null;
            }
            
            if(msg.obj != null)
            {

                // Layout as filled by sendMessage: infos[0] is the title, infos[1] the text, arg1
                // the button count and arg2 what the OK button does.
                String []infos = (String[])msg.obj;
                int buttons = msg.arg1;
                final int butType = msg.arg2;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(infos[0]);
                builder.setMessage(infos[1]);
                
                DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Types 1 and 2 open the general settings, type 3 offers a PIN change when
                        // the active site asks for a reset and has a non-zero PIN hash, and any
                        // other type just closes. Example: CONNECTION_ERR sends buttons 2 and type
                        // 1, so OK opens settings and No closes.
                        if((butType == 1)||(butType == 2)) 
                        {
                            Intent settings = new Intent(context, GeneralSettingsActivity.class);
                            context.startActivity(settings);
                        }
                        else if((butType == 3) && activeSite.isPinReset() && (activeSite.getPinHash() != 0)){
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                    Intent changePinIntent = new Intent(context, PinEditorActivity.class);
                                    changePinIntent.putExtra("type parent screen",false);
                                    context.startActivity(changePinIntent);
                                }
                            };
                            DialogUtility.getInstance().getChangePinForSiteAlert(context, listener).show();
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                };
                builder.setPositiveButton(context.getString(R.string.btnOk), listenerPosBtn);
                
                // Only a count of exactly 2 adds the No button; 0 or any other value gives an
                // OK-only dialog.
                if(buttons == 2) 
                {
                    builder.setNegativeButton(context.getString(R.string.btnNo),
                            new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    dialog.cancel();
                                }
                            });
                }
                
                alertToShow = builder.create();
                alertToShow.show();
            }
        }
    };
    
    /**
     * When both strings are null, buttons and butType are ignored and an empty message is posted.
     * If only one is null, an alert is still built with that part null.
     */
    public void sendMessage(String title, String message, int buttons, int butType)
    {
        if((title == null) && (message == null))
        {
            Message msg = Message.obtain();
            msg.obj = null;
            handler.sendMessage(msg);
        }
        else 
        {
            String []infos = new String[2];
            infos[0] = title;
            infos[1] = message;
            
            Message msg = Message.obtain();
            msg.obj = infos;
            msg.arg1 = buttons;
            msg.arg2 = butType;
            handler.sendMessage(msg);
        }
    }
    
    public void showErrorMessage(String input) 
    {
        // -1 marks "not parsed". A non-numeric input is reported as an unknown error with the raw
        // text and skips the switch. An input of "-1" also skips the switch but shows no alert.
        int typeOfError = -1;
        try 
        {
            typeOfError = Integer.parseInt(input);
        }
        catch(NumberFormatException e) 
        {
            Log.e("PINScreenActivity", e.getMessage());
            sendMessage(context.getString(R.string.syncErrorTitle), 
                    context.getResources().getString(R.string.eUnknownError) + " " + input, 0, 0);
        }

        if(typeOfError != -1) 
        {
            // UNRESOLVED_HOST_ERR gets two buttons with type 2, CONNECTION_ERR and
            // NOT_TRUSTED_CERTIFICATE_ERR get two buttons with type 1, and every other listed code
            // gets OK only.
            switch(typeOfError) 
            { 
                case SyncListner.UNRESOLVED_HOST_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eUnresolvedHost),
                            2, 2);
                    break;
                }
                case SyncListner.UPDATE_EXCEPTION_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eUpdateException),
                            0, 0);
                    break;
                }
                case SyncListner.CONNECTION_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eConnectionProblem),
                            2, 1);
                    break;
                }
                case SyncListner.INTERNET_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eInternetFailed),  
                            0, 0);
                    break;
                }
                case SyncListner.FILE_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eFileEror),  
                            0, 0);
                    break;
                }
                case SyncListner.CONNECTION_TIME_OUT_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eTimeOutExeption),  
                            0, 0);
                    break;
                }
                case SyncListner.FORBIDDEN_ERROR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eForbiddenError),  
                            0, 0);
                    break;
                }
                case SyncListner.NOT_TRUSTED_CERTIFICATE_ERR: 
                {
                    sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eNotTrustedCert),  
                            2, 1);
                    break;
                }
                default: 
                {
                    // Codes above SERVER_ERRORS are formatted into the bad-server-answer text as
                    // its argument; any other unlisted code falls back to the internet-failed
                    // text.
                    if(typeOfError > SyncListner.SERVER_ERRORS)
                    {
                        String message = String.format(context.getResources().getString(R.string.bad_server_answer),
                                typeOfError);  
                        sendMessage(context.getString(R.string.syncErrorTitle), 
                            message,  
                            0, 0);
                    }
                    else
                    {
                        sendMessage(context.getString(R.string.syncErrorTitle), 
                            context.getResources().getString(R.string.eInternetFailed),  
                            0, 0);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Every handled type refreshes the screen before posting its dialog, and the context is cast
     * to Activity, so the context must be an Activity for these cases. Unknown types do nothing,
     * and the progress dialog stays open.
     */
    public void switchHandleEvent(int messageType, String message, Screen screen)
    {
        switch(messageType) 
        {
            case SyncListner.STOP_DIALOG:
            {
                updateScreen(screen, (Activity) context);
                if(message != null)
                {
                    sendMessage(context.getResources().getString(R.string.syncErrorTitle), message, 0, 0);
                }
                else
                {
                    // With no text, the posted empty message only closes the progress dialog.
                    sendMessage(null, null, 0, 0);
                }
                break;
            }
            case SyncListner.SYNC_SUCCSESFUL:
            {
                updateScreen(screen, (Activity) context);
                SiteDynamicDAO dynamicDao = SiteDynamicDAO.getInstance(context.getApplicationContext());
                String dynMess = dynamicDao.getSiteMessage();
                // Here the message argument carries the new site's name, followed on the next line
                // by the site message from the dynamic DAO.
                String mess = "New site is " + message + "\n" + dynMess;
                
                // Type 3 makes OK offer a PIN change when the site loaded at construction needs a
                // reset.
                sendMessage(context.getString(R.string.iSynco_succesful_finished2), mess, 0, 3);
                break;
            }
            case SyncListner.SYNC_AUTO_CANCEL:
            {
                updateScreen(screen, (Activity) context);
                sendMessage(context.getString(R.string.syncErrorTitle), 
                        message, 2, 1);
                break;
            }
            case SyncListner.SHOW_ERROR_MESSAGE:
            {
                updateScreen(screen, (Activity) context);
                showErrorMessage(message);
                break;
            }
            case SyncListner.OLD_SITE_DATA:
            {
                updateScreen(screen, (Activity) context);
                sendMessage(context.getString(R.string.error_old_site_data_title), message, 0, 0);
                break;
            }
            default:
            {
                break;
            }
        }   
    }
    
    /**
     * A null screen skips the refresh, so callers may pass null.
     */
    private void updateScreen(Screen parentScreen, Activity activity) {
        if (parentScreen != null) {
            parentScreen.resetDataFlag();
            parentScreen.invalidate(activity);
        }
    }
    
    /**
     * Attaches the dialog that the next handled message will dismiss.
     */
    public void setProgressDialog(ProgressDialog dialog)
    {
        dlgSync = dialog;
    }
}
