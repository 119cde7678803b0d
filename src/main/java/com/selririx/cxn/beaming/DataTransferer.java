/*
 * Moves serialized objects between two devices over an RFCOMM Bluetooth link and reports progress
 * to a Handler. start() runs a listening thread and connect() dials a chosen device; both paths
 * end in connected(), which cancels the other threads and starts a ConnectedThread. Depending on
 * mode, that thread either writes the preset data once or keeps reading objects. The outer
 * object's lock guards the three thread fields and state, and each thread checks that it is still
 * current before reporting an error, so sockets closed on purpose stay silent. setMode and setData
 * must be called before a link is made, since ConnectedThread reads them when it runs.
 */
package com.selririx.cxn.beaming;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Class for data exchange via BT interface.
 */
public class DataTransferer {
    private static final String TAG = "DataTransferer";
    private UUID uuid;
    private BluetoothAdapter btAdapter;
    private Handler handler;
    private 	AcceptTread acceptThread;
    private ConnectionTread connectionTtread;
    private ConnectedThread connectedTtread;
    /**
     * Holds one of the BluetoothConst STATE_ codes; the accept loop reads it to decide when to
     * stop accepting.
     */
    private int state;
    private boolean isStarted;
    /**
     * MODE_TRANSMIT makes ConnectedThread send data once; any other value makes it read objects.
     */
    private int mode;
    /**
     * Object a transmitting ConnectedThread sends; it goes through ObjectOutputStream, so it must
     * be serializable.
     */
    private Object data;
    /**
     * Counts sockets the listening thread accepted. For example, if two peers connect before the
     * send, the count is 2, so the error map goes out instead of data. A single clean send resets
     * it to zero.
     */
    private int acceptedConnections = 0;

    /**
     * Constructor.
     *
     * @param handler is the handler that receives transfer messages
     */
    public DataTransferer(Handler handler) {
        uuid = UUID.fromString(BluetoothConst.UUID);
        acceptedConnections = 0;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        state = BluetoothConst.STATE_NONE;
    }

    /**
     * Stops all threads.
     */
    public synchronized void stop() {
        // Cancelling closes each thread's socket, which makes its blocking call throw. Because the
        // field is nulled in this same locked block, the woken thread finds it is stale and exits
        // without an error message.
        if (connectedTtread != null) {
            connectedTtread.cancel();
            connectedTtread = null;
        }
        if (connectionTtread != null) {
            connectionTtread.cancel();
            connectionTtread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // A false value tells callers that listening must be begun again with start().
        isStarted = false;
        setState(BluetoothConst.STATE_NONE);
    }

    /**
     * Creates connection thread when server accepts connection,
     * or local connection established.
     *
     * @param device - the client or server device.
     * @param socket - created socked.
     */
    public synchronized void connected(BluetoothDevice device, BluetoothSocket socket) {
        // Cancels every other thread so only one link exists. The accept thread may itself be the
        // caller; it then leaves its loop because state becomes STATE_CONNECTED.
        if (connectedTtread != null) {
            connectedTtread.cancel();
            connectedTtread = null;
        }
        if (connectionTtread != null) {
            connectionTtread.cancel();
            connectionTtread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // Started while the lock is held, so if this thread fails at once, its error path waits
        // for the lock and then sees itself as current.
        connectedTtread = new ConnectedThread(socket);
        connectedTtread.start();
        setState(BluetoothConst.STATE_CONNECTED);
    }

    /**
     * Tries to init connection.
     *
     * @param device - is the server device.
     */
    public synchronized void connect(BluetoothDevice device){
        // The accept thread is left running, so an incoming connection can still win while
        // dialing; whichever side calls connected() first cancels the other.
        if (connectedTtread != null) {
            connectedTtread.cancel();
            connectedTtread = null;
        }
        if (connectionTtread != null) {
            connectionTtread.cancel();
            connectionTtread = null;
        }
        connectionTtread = new ConnectionTread(device);
        connectionTtread.start();
        setState(BluetoothConst.STATE_CONNECTING);
    }

    /**
     * Starts listening connection form server or client.
     */
    public synchronized void start() {
        // Drops any active or pending link and listens again.
        if (connectedTtread != null) {
            connectedTtread.cancel();
            connectedTtread = null;
        }
        if (connectionTtread != null) {
            connectionTtread.cancel();
            connectionTtread = null;
        }
        isStarted = true;
        setState(BluetoothConst.STATE_LISTEN);
        // An accept thread that is already running is reused, so calling start twice opens only
        // one server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptTread();
            acceptThread.start();
        }
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
    }

    public void setData(Object data){
        this.data = data;
    }

    public boolean isStarted(){
        return isStarted;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sends the object through the current connected thread.
     *
     * @param obj - object to send
     */
    public void write(Object obj) {
        // The field is copied under the lock and written outside it, so a slow write does not hold
        // up stop() or connected(). Callers must only write while connected, as the field is null
        // otherwise.
        ConnectedThread connected;
        synchronized (this) {
            connected = connectedTtread;
        }
        connected.writeData(obj);
    }

    /**
     * Thread for listen connections from clients.
     */
    private class AcceptTread extends Thread {
        private BluetoothServerSocket servSocket;

        public AcceptTread() {
            BluetoothServerSocket tmp = null;
            try {
                // On failure servSocket stays null, so run() returns at once after the error was
                // reported here.
                tmp = btAdapter.listenUsingRfcommWithServiceRecord(BluetoothConst.DEVICE_NAME, uuid);
            } catch (IOException e) {
                Log.e(TAG, "Can't create server socket.");
                handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
            }
            servSocket = tmp;
        }

        public void run() {
            BluetoothSocket clientSocket;

            while (servSocket != null && state != BluetoothConst.STATE_CONNECTED) {
                try {
                    clientSocket = servSocket.accept();
                    // Counted before the state is checked, so sockets that are later closed as
                    // unwanted count too.
                    acceptedConnections++;
                } catch (IOException e) {
                    Log.e(TAG, "Cant accept server socket. " + e.getMessage());
                    synchronized (DataTransferer.this) {
                        // a socket closed by stop() or connected() is no error
                        if (acceptThread == this) {
                            handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
                        }
                    }
                    return;
                }
                if (clientSocket != null) {
                    synchronized (DataTransferer.this) {
                        // While listening or dialing, this socket becomes the link; while
                        // connected or stopped, it is closed so that only one link exists.
                        switch (state) {
                            case BluetoothConst.STATE_LISTEN:
                            case BluetoothConst.STATE_CONNECTING:
                                connected(clientSocket.getRemoteDevice(), clientSocket);
                                break;
                            case BluetoothConst.STATE_CONNECTED:
                            case BluetoothConst.STATE_NONE:
                                try {
                                    clientSocket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

            }

        }

        /**
         * Closing the server socket makes a blocked accept() throw, which ends run().
         */
        public void cancel() {
            try {
                if (servSocket != null) {
                    servSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't close server socket", e);
            }
        }

    }

    /**
     * Thread for connection to current device or to another device.
     */
    private class ConnectionTread  extends Thread{
        private BluetoothSocket btSocket = null;
        private BluetoothDevice device;

        public ConnectionTread(BluetoothDevice device) {
            this.device = device;

            BluetoothSocket tmp = null;
            try {
                // On failure btSocket stays null, and run() returns right after cancelling
                // discovery.
                tmp = this.device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                Log.e(TAG, "Can't create socket from device.");
                handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
            }
            btSocket = tmp;
        }

        public void run() {
            btAdapter.cancelDiscovery();
            if (btSocket == null) {
                return;
            }
            try {
                // Blocks until the link is made or fails.
                btSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Can't connect to the remoute device. " + e.getMessage());
                synchronized (DataTransferer.this) {
                    // a socket closed by stop() or connect() is no error, and stays stopped
                    if (connectionTtread != this) {
                        return;
                    }
                    // After a failed dial the object falls back to listening, so the peer can
                    // connect in instead.
                    handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
                    try {
                        btSocket.close();
                    } catch (IOException e2) {
                        Log.e(TAG, "Can't close socket.");
                    }
                    DataTransferer.this.start();
                }
                return;
            }
            synchronized (DataTransferer.this) {
                // Clearing the field first keeps connected() from cancelling this thread and
                // closing the socket just made.
                connectionTtread = null;
            }
            connected(device, btSocket);
        }

        public void cancel() {
            try {
                if (btSocket != null) {
                    btSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't close socket.", e);
            }
        }
    }

    /**
     * Thread for send and receive data.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream inStream;
        private final OutputStream outStream;

        /**
         * If the streams cannot be opened, the error is reported and both fields stay null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error in getting output/input strams.");
                handler.obtainMessage(BluetoothConst.CONNECTION_ERROR,
                        BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
            }
            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void run() {
            // A transmitter sends once and the thread ends; the socket stays open until stop() or
            // a new connection cancels it.
            if (mode == BluetoothConst.MODE_TRANSMIT) {
                if (acceptedConnections > 1) {
                    // The peer gets a map whose SITE_CODE is MULTIPLE_CONNECTION_ERR and whose
                    // PUBLIC_KEY is null, instead of data.
                    write(multipleConnectionError());
                } else {
                    write(data);
                    // Reset only after a clean send, so a later session starts counting from zero.
                    acceptedConnections = 0;
                }
            } else {
                boolean received = false;
                // Reads objects until the stream fails, which happens when the sender closes the
                // link or the socket is cancelled.
                while (true) {
                    try {
                        // A new ObjectInputStream per object matches the sender, whose writeData
                        // writes a fresh stream header on every call.
                        ObjectInputStream ois = new ObjectInputStream(inStream) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                // only the site settings, a HashMap of Strings, are sent
                                if (!HashMap.class.getName().equals(desc.getName())
                                        && !String.class.getName().equals(desc.getName())) {
                                    // InvalidClassException is an IOException, so a rejected class
                                    // ends this thread through the error path below.
                                    throw new InvalidClassException(desc.getName(), "not site settings");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        Object obj = ois.readObject();
                        Log.d(TAG, "Received object = " + obj);
                        // The handler gets the object as obj with what MESSAGE_RECEIVED.
                        handler.obtainMessage(BluetoothConst.MESSAGE_RECEIVED, obj)
                                .sendToTarget();
                        // Remembered so that the hang-up which follows a delivered object is not
                        // reported as an error.
                        received = true;
                    } catch (IOException e) {
                        synchronized (DataTransferer.this) {
                            // a socket closed by stop() or a new connection is no error, and stays stopped
                            if (connectedTtread == this) {
                                // the sender hangs up once the settings are sent
                                if (!received) {
                                    handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
                                }
                                // Either way the receiver goes back to listening for the next
                                // sender.
                                DataTransferer.this.start();
                            }
                        }
                        return;
                    } catch (ClassNotFoundException e) {
                        // The loop carries on and reads the next object from the same stream.
                        Log.e(TAG, "Can't cast from object.", e);
                    }
                }
            }
        }

        /**
         * Method for sending obj.
         * @param obj - object to send
         */
        public void writeData(Object obj) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(outStream);
                oos.writeObject(obj);
                oos.flush();
                synchronized (oos) {
                    // Blocks this thread for up to 1000 ms after the flush before MESSAGE_SEND is
                    // reported; nothing in this class notifies oos.
                    oos.wait(1000);
                }
                // Reached only when the write and flush did not throw.
                handler.sendEmptyMessage(BluetoothConst.MESSAGE_SEND);
            } catch (IOException e) {
                Log.e(TAG, "Can't write data into out stream.");
                synchronized (DataTransferer.this) {
                    // a socket closed by stop() is no error
                    if (connectedTtread == this) {
                        handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0).sendToTarget();
                    }
                }
            } catch (InterruptedException e) {
                // interrupted while waiting after the write; nothing more to do
            }
        }

        public void cancel() {
            try {
                // Closing the socket unblocks a pending read in run().
                mmSocket.close();
            } catch (IOException e) {
                handler.obtainMessage(BluetoothConst.CONNECTION_ERROR, BluetoothConst.IO_EXCEPTION, 0);
                Log.e(TAG, "close() of connect socket failed");
            }
        }
    }
    /**
     * Builds the map a transmitter sends in place of its data. It uses the SITE_CODE and
     * PUBLIC_KEY keys, and being a HashMap of Strings it passes the receiver's class filter.
     */
    private HashMap<String, String> multipleConnectionError() {
       HashMap<String, String> connError = new HashMap<String, String> ();
        connError.put(BluetoothConst.SITE_CODE, BluetoothConst.MULTIPLE_CONNECTION_ERR);
        connError.put(BluetoothConst.PUBLIC_KEY, null);
        return connError;
    }
}
