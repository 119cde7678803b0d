/*
 * Runs the send and receive paths of the three screens against Robolectric's Bluetooth shadows.
 * setUp grants the Bluetooth runtime permissions and enables an adapter named Phone, the name a
 * send must restore. Sending asks for discoverability, renames the adapter to CXN plus the site
 * code, a colon and the old name, and listens on the transferer's accept thread; connectAndRead
 * reaches that server socket by reflection and reads the serialized map. Receiving starts
 * discovery, offers the site codes of matching device names, and reads a map that feed queued on
 * the socket the activity will get. Transfers run on background threads, so waitFor idles the main
 * looper while polling.
 */
package com.selririx.cxn.beaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selririx.cxn.GeneralSettingsActivity;
import com.selririx.cxn.NewSiteActivity;
import com.selririx.cxn.SiteListActivity;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.PreferencesUtility;
import com.selririx.cxn.R;
import com.selririx.cxn.SiteFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Site settings beamed over Bluetooth through the activities: GeneralSettingsActivity and
 * NewSiteActivity send with DataTransferer, SiteListActivity receives with it. Robolectric's
 * Bluetooth shadows stand for the radio; the test plays the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamingTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        SiteFixture.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted so the Bluetooth calls that need these runtime permissions are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Phone");
    }

    @Test
    public void sendFromGeneralSettings() throws Exception {
        SiteFixture.install(app);
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnSiteInfSend).performClick();
        // Send first asks the system to make the device discoverable and waits for that result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // The adapter is made discoverable before the result arrives, as the system does when the
        // user accepts.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // For a discoverable request the result code is the granted duration in seconds, here 60.
        shadowOf(activity).receiveResult(request, 60, null);
        AlertDialog sendDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sendDialog.isShowing());
        // Worked: site code DEMO and name Phone give CXNDEMO:Phone, the form the receiving side
        // parses for the code.
        assertEquals("CXNDEMO:Phone", adapter.getName());

        Map<?, ?> sent = connectAndRead(activity);
        assertEquals("demo-public-key", sent.get("public_key"));
        assertEquals("http://127.0.0.1:9/", sent.get("URL_public"));
        assertEquals("http://127.0.0.1:9/", sent.get("URL_private"));
        assertEquals("DEMO", sent.get("site_code"));
        // After the write the dialog closes and the adapter name is restored.
        waitFor(() -> !sendDialog.isShowing());
        assertEquals("Phone", adapter.getName());
        // the send leaves the site database free for other threads, such as a sync's
        Thread sync = new Thread(() -> SiteDynamicDAO.getInstance(app).getSessionId());
        sync.start();
        sync.join(5000);
        assertFalse(sync.isAlive());
    }

    @Test
    public void sendWithBluetoothOffSendsOnceItTurnsOn() throws Exception {
        SiteFixture.install(app);
        shadowOf(adapter).setEnabled(false);
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnSiteInfSend).performClick();
        // No activity result is delivered here: once the STATE_ON broadcast is handled the
        // transferer must already be listening, or connectAndRead finds no server socket to
        // connect to.
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("demo-public-key", connectAndRead(activity).get("public_key"));
    }

    @Test
    public void sendPressedTwiceStillRestoresTheDeviceName() throws Exception {
        SiteFixture.install(app);
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnSiteInfSend).performClick();
        // A second press before the result must not take the already prefixed name as the one to
        // restore: the name stays CXNDEMO:Phone, not a double prefix, and ends as Phone.
        activity.findViewById(R.id.btnSiteInfSend).performClick();
        assertEquals("CXNDEMO:Phone", adapter.getName());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 60, null);
        // Pressing the send dialog's positive button ends the send early; the idle lets the
        // restore run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Phone", adapter.getName());
    }

    @Test
    public void sendFromNewSite() throws Exception {
        // NewSiteActivity sends under the code NEW, so the adapter name gets the CXNNEW prefix.
        NewSiteActivity activity = Robolectric.buildActivity(NewSiteActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etrNewSiteKey)).setText("typed-key");
        ((EditText) activity.findViewById(R.id.etrNewSiteOutside)).setText("http://out.example/");
        ((EditText) activity.findViewById(R.id.etrNewSiteInside)).setText("http://in.example/");
        activity.findViewById(R.id.btnNewSiteSend).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(activity).receiveResult(request, 60, null);
        AlertDialog sendDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sendDialog.isShowing());
        assertEquals("CXNNEW:Phone", adapter.getName());

        Map<?, ?> sent = connectAndRead(activity);
        assertEquals("typed-key", sent.get("public_key"));
        assertEquals("http://out.example/", sent.get("URL_public"));
        assertEquals("http://in.example/", sent.get("URL_private"));
        assertEquals("NEW", sent.get("site_code"));
        waitFor(() -> !sendDialog.isShowing());
        assertEquals("Phone", adapter.getName());
    }

    @Test
    public void receiveInSiteList() throws Exception {
        SiteListActivity activity = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        activity.findViewById(R.id.btnSitesReceive).performClick();
        assertTrue(adapter.isDiscovering());
        // Of the three names only CXNDEMO:Phone has both the prefix and a colon, so the list
        // offers just DEMO; discover returns that first device.
        BluetoothDevice sender = discover(activity, "CXNDEMO:Phone", "Headset", "CXNnocolon");
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] { "DEMO" }, shadowOf(choose).getItems());

        // Queued before the item is clicked: the activity's connection gets this same shadow
        // socket and reads the map from it.
        feed(sender, "DEMO", "sent-key", "http://out.example/", "http://in.example/");
        shadowOf(choose).clickOnItem(0);
        waitFor(() -> "DEMO Site settings received.".equals(latestMessage()));
        AlertDialog received = ShadowAlertDialog.getLatestAlertDialog();

        SiteStaticDAO staticDao = SiteStaticDAO.getInstance(app);
        // With no site installed the received settings are stored as site NEW, though the message
        // names the sent code DEMO, and the site is marked received.
        assertEquals(Arrays.asList("NEW"), staticDao.getSitesNames());
        Site site = SiteDynamicDAO.getInstance(app).getSite("NEW");
        assertEquals("sent-key", site.getPublicKey());
        assertEquals("http://out.example/", site.getOutsideUrl());
        assertEquals("http://in.example/", site.getInsideUrl());
        assertTrue(PreferencesUtility.getInstance().isSiteReceived(site));

        // Confirming the dialog refreshes the list, whose first row then shows NEW.
        received.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView row = (TextView) ((ViewGroup) activity.findViewById(R.id.tableGenStngs)).getChildAt(0)
                .findViewById(R.id.tblrContent);
        assertEquals("NEW", row.getText().toString());
    }

    @Test
    public void receiveReportsNoDeviceAndExistingSiteAndReplacesANewSite() throws Exception {
        File demo = SiteFixture.install(app);
        SiteListActivity activity = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        activity.findViewById(R.id.btnSitesReceive).performClick();
        discover(activity, "Headset");
        // A discovery that finds no matching device ends in the beaming error.
        assertEquals(app.getString(R.string.beaming_error), latestMessage());

        activity.findViewById(R.id.btnSitesReceive).performClick();
        BluetoothDevice sender = discover(activity, "CXNDEMO:Phone");
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        feed(sender, "DEMO", "other-key", "http://out.example/", "");
        shadowOf(choose).clickOnItem(0);
        String exists = app.getString(R.string.site_exists_error);
        waitFor(() -> exists.equals(latestMessage()));
        // A code that already exists is refused and the stored key stays unchanged.
        assertEquals("demo-public-key", SiteDynamicDAO.getInstance(app).getSite("DEMO").getPublicKey());

        // a NEW site is replaced by a received one, and the active DEMO stays
        Robolectric.buildActivity(NewSiteActivity.class).setup().get().findViewById(R.id.btnNewSiteDone).performClick();
        ShadowBluetoothDevice.reset(); // a new connection gets a new socket, as on a phone
        activity.findViewById(R.id.btnSitesReceive).performClick();
        sender = discover(activity, "CXNNEW:Phone");
        choose = ShadowAlertDialog.getLatestAlertDialog();
        feed(sender, "NEW", "sent-key", "http://out.example/", "");
        shadowOf(choose).clickOnItem(0);
        waitFor(() -> "NEW Site settings received.".equals(latestMessage()));
        // The received NEW settings replace the NEW site made by the form, so the list holds DEMO
        // and NEW once each and DEMO's files stay.
        assertEquals(Arrays.asList("DEMO", "NEW"), SiteStaticDAO.getInstance(app).getSitesNames());
        assertTrue(new File(demo, "index.mvxml").exists());
    }

    @Test
    public void screensLeaveNoBluetoothReceiverBehindAndIgnoreADiscoveryTheyDidNotStart() throws Exception {
        SiteFixture.install(app);
        // a pause and a resume without a stop, as after a dialog-styled system prompt
        Robolectric.buildActivity(GeneralSettingsActivity.class).setup().pause().resume().pause().stop();
        ActivityController<SiteListActivity> list = Robolectric.buildActivity(SiteListActivity.class).setup();
        // another app's discovery ends before receive is pressed
        discover(list.get(), "CXNDEMO:Phone");
        // Found and finished broadcasts from a discovery this screen did not start must not open
        // the chooser.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        list.pause().resume();
        list.get().findViewById(R.id.btnSitesReceive).performClick();
        list.pause().stop();
        for (String action : new String[] { BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothDevice.ACTION_FOUND,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED }) {
            // Zero receivers for each action means every registration made on resume or by the
            // receive button was undone by stop, even after repeated pause and resume.
            assertEquals(action, 0, shadowOf(app).getReceiversForIntent(new Intent(action)).size());
        }
    }

    @Test
    public void bluetoothMissingShowsNotSupportedOnBothSides() {
        // Both screens then find Bluetooth unsupported, and each press must show the not-supported
        // message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        String notSupported = app.getString(R.string.bt_not_support);
        NewSiteActivity sender = Robolectric.buildActivity(NewSiteActivity.class).setup().get();
        sender.findViewById(R.id.btnNewSiteSend).performClick();
        assertEquals(notSupported, latestMessage());
        // Dismissed so the isShowing check below proves the receiving screen opened its own
        // dialog, since both carry the same text.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        SiteListActivity receiver = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        receiver.findViewById(R.id.btnSitesReceive).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(notSupported, latestMessage());
    }

    @Test
    public void receiveReportsAFailedOrDroppedConnectionAndWhatIsNoSiteSettings() throws Exception {
        SiteListActivity activity = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        String error = app.getString(R.string.beaming_error);
        // Three rounds, each with a fresh shadow socket: a socket closed before connecting, an
        // input that ends before any data, and a serialized list instead of a map; each must end
        // in the beaming error.
        for (int i = 0; i < 3; i++) {
            ShadowBluetoothDevice.reset();
            activity.findViewById(R.id.btnSitesReceive).performClick();
            BluetoothDevice sender = discover(activity, "CXNDEMO:Phone");
            BluetoothSocket socket = sender.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConst.UUID));
            if (i == 0) {
                socket.close(); // connecting fails
            } else if (i == 1) {
                shadowOf(socket).getInputStreamFeeder().close(); // the sender hangs up before sending
            } else {
                ObjectOutputStream oos = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
                oos.writeObject(new ArrayList<String>(Arrays.asList("DEMO")));
                oos.flush();
            }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            waitFor(() -> error.equals(latestMessage()));
        }
    }

    @Test
    public void receiveEndsQuietlyWhenTheSenderHangsUpAfterSendingOrAfterCancel() throws Exception {
        SiteListActivity activity = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        // Read by reflection so the test can watch the transferer's state and its reading thread;
        // the field names are the ones in the code.
        DataTransferer transferer = (DataTransferer) field(activity, "transferer");
        for (int i = 0; i < 2; i++) {
            ShadowBluetoothDevice.reset();
            activity.findViewById(R.id.btnSitesReceive).performClick();
            BluetoothDevice sender = discover(activity, "CXNDEMO:Phone");
            AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
            if (i == 0) {
                feed(sender, "DEMO", "sent-key", "http://out.example/", "");
            }
            shadowOf(choose).clickOnItem(0);
            // The reading thread is taken only once connected, so the field holds the thread of
            // this connection.
            waitFor(() -> transferer.getState() == BluetoothConst.STATE_CONNECTED);
            Thread reading = (Thread) field(transferer, "connectedTtread");
            if (i == 0) {
                waitFor(() -> "DEMO Site settings received.".equals(latestMessage()));
            } else {
                // Second round: nothing is sent and the positive button of the latest dialog is
                // pressed while waiting.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            String shown = latestMessage();
            BluetoothSocket socket = sender.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConst.UUID));
            shadowOf(socket).getInputStreamFeeder().close();
            reading.join(5000);
            shadowOf(Looper.getMainLooper()).idle();
            // Hanging up ends the reading thread; the message left unchanged shows that a drop
            // after a completed receive or after a cancel raises no error dialog.
            assertEquals(shown, latestMessage());
        }
        // After both rounds the transferer is back to no connection.
        assertEquals(BluetoothConst.STATE_NONE, transferer.getState());
    }

    @Test
    public void sendReportsAWriteThatFails() throws Exception {
        NewSiteActivity activity = Robolectric.buildActivity(NewSiteActivity.class).setup().get();
        // A 4000-character key makes the serialized settings long, so the write is still under way
        // when the sink is closed.
        char[] key = new char[4000];
        Arrays.fill(key, 'k');
        ((EditText) activity.findViewById(R.id.etrNewSiteKey)).setText(new String(key));
        activity.findViewById(R.id.btnNewSiteSend).performClick();
        // Same path as connectAndRead: transferer, then its accept thread, then its server socket.
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(field(activity, "transferer"),
                "acceptThread"), "servSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(socket).getOutputStreamSink().close(); // the receiver goes away before all is through
        String error = app.getString(R.string.beaming_error);
        waitFor(() -> error.equals(latestMessage()));
    }

    /** Delivers discovery results as the system does: one ACTION_FOUND per device, then the end. */
    private BluetoothDevice discover(Activity activity, String... names) {
        // Addresses differ only in the last digit, the name's index, so each device is distinct
        // for up to ten names.
        BluetoothDevice last = null;
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Keeps the device of the first name, which the tests make the matching one.
            last = i == 0 ? device : last;
        }
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling delivers the queued broadcasts to the activity's receivers before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /** Writes settings to the socket that connecting to the device gives, as the sending side does. */
    private void feed(BluetoothDevice device, String code, String key, String out, String in) throws Exception {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("site_code", code);
        settings.put("public_key", key);
        settings.put("URL_public", out);
        settings.put("URL_private", in);
        // The shadow hands out the same socket per device until ShadowBluetoothDevice.reset, so
        // the activity's later connection reads what is written here.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConst.UUID));
        // The input feeder is what the socket's reader receives, so the activity reads this map.
        ObjectOutputStream oos = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        oos.writeObject(settings);
        oos.flush();
    }

    /** Connects a client to the transferer that the activity listens with and reads what it writes. */
    private Map<?, ?> connectAndRead(Activity activity) throws Exception {
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(field(activity, "transferer"),
                "acceptThread"), "servSocket");
        // deviceConnected completes the server's accept with a socket whose output sink holds what
        // the transferer writes.
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        InputStream in = shadowOf(socket).getOutputStreamSink();
        // Polls up to 500 times at 10 ms, about 5 s, for the background write to start.
        for (int i = 0; i < 500 && in.available() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue("nothing written", in.available() > 0);
        return (Map<?, ?>) new ObjectInputStream(in).readObject();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog with no message into the text null rather than throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s; the idle runs whatever the
        // background threads posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so a condition still false after the rounds fails the test.
        assertTrue(done.getAsBoolean());
    }
}
