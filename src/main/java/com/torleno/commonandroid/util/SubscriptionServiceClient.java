/*
 * Sends XML commands to a subscription server by HTTP POST and keeps the outcome of the last
 * request in fields that the getters read. logAppActivity fills an XML template with the current
 * time, device id, device type, OS name and the caller's values. It then passes the XML to
 * processRequest, which posts it to the server URL plus the command name and pulls the Code and
 * Cause elements out of the reply. The result fields are shared state that every request
 * overwrites, so a caller reads them after one call and before the next.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionServiceClient {
    // codes returned on server requests, responseCode is set to one of these, responseCodeMessage to codeMessage
    public final static int CODE_SUCCESS = 0;
    public final static int CODE_SERVER_COMMUNICATION_ERROR = -1;

    static final String PROD_SERVER_URL = "http://subscriptions.example:8090/prod/android";
    static final String SANDBOX_SERVER_URL = "http://subscriptions.example:8091/sb/android";
    static final String LOCALHOST_SERVER_URL = "http://10.239.234.105:3333/inapppurchase/android";
    static final String MESSAGE_INTERNAL_SERVER_ERROR = "Subscription service error";

    /**
     * Maps known response codes to the text stored in responseCodeMessage; the constructor fills
     * it.
     */
    Map<Integer, String> codeMessages = new HashMap<Integer, String>();
    String serverUrl;
    DeviceUtil deviceUtil = new DeviceUtil();
    Context context;
    String response;
    int responseCode;
    String responseCodeMessage;
    String responseMessage;

    public SubscriptionServiceClient(Context context) {
        codeMessages.put(CODE_SUCCESS, "Request completed");
        codeMessages.put(CODE_SERVER_COMMUNICATION_ERROR, "Network error communicating with server");

        // Requests go to the production base until setServerUrl replaces it.
        serverUrl = PROD_SERVER_URL;

        this.context = context;
    }

    String getDeviceId() {
        return deviceUtil.getDeviceId(context);
    }

    String getDeviceType() {
        return Build.MANUFACTURER + ", " + Build.MODEL;
    }

    /**
     * Returns the text between the first start tag and the first end tag of the element, or null
     * when the start tag is absent or the end tag does not come after it. For example,
     * "<Code>0</Code>" with "Code" gives "0". Attributes and nesting are not handled.
     */
    String getElementContent(String xml, String elem) {
        String s = null;
        String startTag = "<" + elem + ">";
        int i = xml.indexOf(startTag);
        if (i >= 0) {
            String endTag = "</" + elem + ">";
            int j = xml.indexOf(endTag);
            if (j > i)
                s = xml.substring(i + startTag.length(), j);
        }
        return s;
    }

    String getOsName() {
        return "android " + Build.VERSION.RELEASE;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Message for the response code; falls back to the server's cause when the code has no known message.
     */
    public String getResponseCodeMessage() {
        return responseCodeMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    String httpPost(String url, String xmlRequest) throws IOException {
        URL u = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        OutputStreamWriter outputStreamWriter = null;
        String instr;
        BufferedReader fromServer = null;
        StringBuilder serverResponse = new StringBuilder();
        try {
            // Redirects are not followed automatically on this connection.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestProperty("Content-Type", "application/xml");
            urlConnection.setRequestProperty("accept", "application/xml");

            // Output is enabled only when there is a body to send; a null request posts no body.
            if (xmlRequest != null) {
                urlConnection.setDoOutput(true);
                outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(xmlRequest);
                outputStreamWriter.flush();
            }

            // Lines are joined without separators, so line breaks in the reply are dropped.
            fromServer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((instr = fromServer.readLine()) != null) {
                serverResponse.append(instr);
            }
        } finally {
            // Close failures are ignored, so an exception from the request itself is the one that
            // propagates.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ex) {
                }
            }
            if (fromServer != null) {
                try {
                    fromServer.close();
                } catch (IOException ex) {
                }
            }
        }
        return serverResponse.toString();
    }

    public void logAppActivity(String login, String appName, String appVersion) {
        String commandName = "appactivity";
        Date date = Calendar.getInstance().getTime();
        // Milliseconds since the epoch divided by 1000 gives whole seconds for the Date element;
        // for example, 1500 ms becomes 1.
        long timeInSeconds = date.getTime() / 1000;
        String format = "" +
                "<AppActivity>\n" +
                "  <Date>%d</Date>\n" +
                "  <UniqueId>%s</UniqueId>\n" +
                "  <UserName>%s</UserName>\n" +
                "  <DeviceType>%s</DeviceType>\n" +
                "  <OsName>%s</OsName>\n" +
                "  <AppName>%s</AppName>\n" +
                "  <AppVersion>%s</AppVersion>\n" +
                "</AppActivity>\n";
        // Arguments fill the placeholders in order: seconds, device id, login, device type, OS
        // name, app name and app version.
        String request = String.format(format, timeInSeconds, getDeviceId(), login, getDeviceType(), getOsName(), appName, appVersion);
        processRequest(commandName, request);
    }

    void processRequest(String commandName, String request) {
        // The results start as a communication error with a null response, so if httpPost throws,
        // the getters report that code and its message.
        responseCode = CODE_SERVER_COMMUNICATION_ERROR;
        responseCodeMessage = codeMessages.get(responseCode);
        responseMessage = null;
        response = null;
        try {
            response = httpPost(serverUrl + "/" + commandName, request);
            // A reply with no Code element passes null to parseInt, which throws
            // NumberFormatException; only IOException is caught below.
            responseCode = Integer.parseInt(getElementContent(response, "Code"));
            responseCodeMessage = codeMessages.get(responseCode);
            responseMessage = getElementContent(response, "Cause");
            // For example, a code of 5 has no entry in codeMessages, so the server's Cause text is
            // used instead.
            if (responseCodeMessage == null)
                // unknown code, use the cause sent by the server
                responseCodeMessage = responseMessage;
        } catch (IOException ex) {
            // On IOException the method only logs; the fields keep the communication-error state
            // set at the start.
            Log.e(getClass().getSimpleName(), "subscription server request error", ex);
            Log.e(getClass().getSimpleName(), "exception: " + Log.getStackTraceString(ex));
            Log.e(getClass().getSimpleName(), "command= " + commandName);
            Log.e(getClass().getSimpleName(), "request= " + request);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The command name is appended after a slash on each request, so the base is given without a
     * trailing slash.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

}
