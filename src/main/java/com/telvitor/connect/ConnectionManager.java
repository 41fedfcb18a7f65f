/*
 * Runs one byte-stream link to an accessory over a USB accessory file descriptor, a Bluetooth
 * RFCOMM socket or a TCP socket, and turns incoming bytes into framed commands. Each constructor
 * stores its transport and calls open, which starts a reader thread. That thread reports
 * onConnect, feeds each successful read into processRequest and, when the stream ends or fails,
 * calls close so the callback gets onDisconnect. processRequest rebuilds packets across reads in
 * mPacketData, keeping mRequestSize and mExpectedSize between calls, and passes each complete
 * packet to the callback set with setCommandCallback. send writes through the shared
 * mOutPacketData buffer under the instance lock, and cancelAccessoryConnection(true) shuts the
 * streams without a disconnect callback.
 */
package com.telvitor.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Manages a single connection to an accessory or bluetooth client.
 */
class ConnectionManager {
  public static final String TAG = "ConnectionManager";

  private static final int MAX_PENDING_MESSAGES = 20;
  /**
   * Spare bytes added to the size of both packet buffers; processRequest itself reads a three-byte
   * header: the type byte, then the high and low size bytes.
   */
  private static final int HEADER_SIZE = 4;
  /**
   * Makes the outbound buffer 4204 bytes; in send, a longer message makes arraycopy throw, and it
   * is logged instead of sent.
   */
  private static final int MAX_OUT_PACKET_SIZE = 4200;
  /**
   * Makes the inbound buffer 204 bytes, so processRequest accepts payloads of at most 201 bytes
   * after its three header bytes.
   */
  private static final int MAX_IN_PACKET_SIZE = 200;

  private final IConnectionManagerCallback mCallback;

  private ParcelFileDescriptor mAccFileDescriptor;
  private boolean mCloseSilently;
  private volatile Socket mSocket;
  private volatile BluetoothSocket mBluetoothSocket;
  private InputStream mAccInputStream;
  /**
   * Set by open and nulled by the reader thread when it exits; send checks it for null before
   * writing.
   */
  private volatile OutputStream mAccOutputStream;
  private final ArrayList<byte[]> mPendingMessages = new ArrayList<byte[]>();
  /**
   * Reassembly buffer for one inbound packet: index 0 holds the type byte, 1 and 2 the size, then
   * the payload. It is passed whole to onCommand, so bytes past the current payload are left over
   * from earlier packets.
   */
  private final byte mPacketData[] = new byte[MAX_IN_PACKET_SIZE + HEADER_SIZE];
  private final byte mOutPacketData[] = new byte[MAX_OUT_PACKET_SIZE + HEADER_SIZE];
  /**
   * Count of bytes of the current inbound packet collected so far; 0 means processRequest is still
   * scanning for a start byte. It is kept across reads, so one packet may span several reads.
   */
  private int mRequestSize;
  /**
   * Payload length decoded from the header; it is valid once mRequestSize reaches 3.
   */
  private int mExpectedSize;
  private boolean mIsConnected = false;
  private IConnectionManagerCommandCallback mCommandCallback;

  /**
   * onConnect is called from the reader thread before its first read. onDisconnect comes from
   * close with true when the stream ended or a read threw, and with false after an interrupt, a
   * processing failure or a constructor error.
   */
  interface IConnectionManagerCallback {
    public void onConnect(ConnectionManager connectionManager);

    public void onDisconnect(boolean bootDisconnect);
  }

  /**
   * Receives each complete inbound packet on the reader thread.
   */
  interface IConnectionManagerCommandCallback {
    public void onCommand(byte[] data);
  }

  /**
   * USB accessory path: both streams wrap the same file descriptor, which
   * cancelAccessoryConnection closes along with them.
   */
  ConnectionManager(ParcelFileDescriptor acc, IConnectionManagerCallback callback) {
    mCloseSilently = false;
    mRequestSize = 0;
    mExpectedSize = 0;
    mCallback = callback;
    mAccFileDescriptor = acc;
    mSocket = null;
    mBluetoothSocket = null;
    open(new FileInputStream(acc.getFileDescriptor()), new FileOutputStream(acc.getFileDescriptor()));
    if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "IO created from ParcelFileDescriptor");
  }

  ConnectionManager(BluetoothSocket socket, IConnectionManagerCallback callback) {
    mCloseSilently = false;
    mRequestSize = 0;
    mExpectedSize = 0;
    mCallback = callback;
    mAccFileDescriptor = null;
    mSocket = null;
    mBluetoothSocket = socket;
    try {
      // If getting either stream throws, no reader thread starts and close reports a non-graceful
      // disconnect straight away.
      open(mBluetoothSocket.getInputStream(), mBluetoothSocket.getOutputStream());
      if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "IO created from BluetoothSocket");
    } catch (final Throwable e) {
      ProtocolLogger.logE("ConnectionManager", "BluetoothSocket thrown error on connection", e);
      close(false);
    }
  }

  ConnectionManager(Socket socket, IConnectionManagerCallback callback) {
    mCloseSilently = false;
    mRequestSize = 0;
    mExpectedSize = 0;
    mCallback = callback;
    mAccFileDescriptor = null;
    mSocket = socket;
    try {
      // One-second read timeout: the reader thread treats SocketTimeoutException as the end of the
      // link, so a TCP peer that sends nothing for over a second is disconnected.
      if (mSocket != null)
        mSocket.setSoTimeout(1000);
    } catch (SocketException e) {
      ProtocolLogger.logE("ConnectionManager", "socket timeout cannot be set" + e.getMessage(), e);
    }

    mBluetoothSocket = null;
    try {
      // With a null socket neither open nor the reader thread runs, so onConnect never follows.
      if (mSocket != null)
        open(mSocket.getInputStream(), mSocket.getOutputStream());
      if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "IO created from Socket");
    } catch (final Throwable e) {
      ProtocolLogger.logE("ConnectionManager", "Socket thrown error on connection", e);
      close(false);
    }
  }

  /**
   * Tears down every transport: first the streams and descriptor through
   * cancelAccessoryConnection(false), which also clears silent mode, then each socket. The
   * lifecycle callback is told afterwards.
   */
  private void close(boolean isGraceful) {
    if (ProtocolLogger.DEBUG)
      ProtocolLogger.logD("ConnectionManager", "Closing connections. ACC is null " + (mAccFileDescriptor == null));
    cancelAccessoryConnection(false);

    Socket socket = mSocket;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // Socket already disconnected
      }
    }

    BluetoothSocket bluetoothSocket = mBluetoothSocket;
    if (bluetoothSocket != null) {
      try {
        bluetoothSocket.close();
      } catch (IOException e) {
        // Socket already disconnected
      }
    }

    synchronized (ConnectionManager.this) {
      mSocket = null;
      mBluetoothSocket = null;
    }
    if (mCallback != null)
      mCallback.onDisconnect(isGraceful);
    // Dropped after onDisconnect so no further packets reach the old handler; setCommandCallback
    // must be called again to receive more.
    mCommandCallback = null;

  }

  /**
   * Runs an RFCOMM server on a background thread that accepts at most one client. After the first
   * accepted socket the server socket is closed and a ConnectionManager with no lifecycle callback
   * is built for it. If the server socket cannot be created, the loop is skipped and the thread
   * ends.
   */
  private void listenBluetooth() {
    new Thread(new Runnable() {
      public void run() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothServerSocket serverSocket = null;
        try {
          serverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("AALINQ", UUID.fromString(Constants.BLUETOOTH_ACCESSORY_UUID));
        } catch (IOException e) {
        }

        if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "Server socket created");
        while (serverSocket != null) {
          BluetoothSocket mmSocket = null;
          // This will block while listening until a BluetoothSocket is returned
          // or an exception occurs
          try {
            mmSocket = serverSocket.accept();
          } catch (IOException e) {
            // A failed accept closes the server socket and stops listening for good.
            ProtocolLogger.logE("ConnectionManager", "Error opening bluetooth server socket", e);
            try {
              serverSocket.close();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
            break;
          }
          if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "Connection accepted");
          // If a connection was accepted
          if (mmSocket != null) {
            if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "Socket active");
            // Do work to manage the connection (in a separate thread)
            try {
              serverSocket.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "Starting connection manager...");
            new ConnectionManager(mmSocket, null);
            break;
          } //eof if active socket
        } //eof while
      }
    }).start();
  }

  /**
   * Stores the streams and starts the reader thread; everything from onConnect to the final
   * cleanup runs on that thread.
   */
  private void open(final InputStream inputStream, final OutputStream outputStream) {
    if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "open called " + inputStream + " " + outputStream);
    mAccInputStream = inputStream;
    mAccOutputStream = outputStream;

    //open input
    new Thread(new Runnable() {
      public void run() {
        if (ProtocolLogger.DEBUG) ProtocolLogger.logI("ConnectionManager", "Accessory InputThread started");
        // Reads up to 16384 bytes at a time; because processRequest keeps partial packets, read
        // boundaries need not match packet boundaries.
        byte[] buffer = new byte[16384];
        // Stays true when the stream ends with -1 or a read throws. It becomes false only on
        // interrupt or when processRequest fails, and it is the value passed on to onDisconnect.
        boolean isGraceful = true;
        int bytesRead = -1;
        mIsConnected = true;
        if (mCallback != null)
          mCallback.onConnect(ConnectionManager.this);
        while (true) {
          // The interrupt flag is checked only between reads, so a blocked read must return or
          // throw first.
          if (Thread.interrupted()) {
            isGraceful = false;
            break;
          }
          try {
            bytesRead = mAccInputStream.read(buffer);
            ProtocolLogger.printMsg(TAG, "==>", buffer, bytesRead);
            if (bytesRead == -1)
              break; //Disconnected
          } catch (SocketTimeoutException e) {
            //Probably terminate connection
            ProtocolLogger.logE("ConnectionManager", "AccInputThread SocketTimeoutException: " + e.getMessage(), e);
            break;
          } catch (IOException e) {
            ProtocolLogger.logE("ConnectionManager", "Accessory disconnected with READ error: " + e.getMessage(), e);
            break;
          } catch (Exception e) {
            ProtocolLogger.logE("ConnectionManager", "Accessory produced error  " + e.getMessage() + " bytesRead " + bytesRead, e);
            break;
          }
          try {
            if (processRequest(buffer, bytesRead))
              continue;
          } catch (Exception e) {
            ProtocolLogger.logE("ConnectionManager", "Accessory produced error  " + e.getMessage() + " bytesRead " + bytesRead, e);
          }
          isGraceful = false;
          break;
        }
        // In silent mode close is skipped, so no onDisconnect is sent;
        // cancelAccessoryConnection(true) has already closed the streams, and the flag is reset
        // for the next link.
        if (!mCloseSilently)
          close(isGraceful);
        mCloseSilently = false;
        if (ProtocolLogger.DEBUG)
          ProtocolLogger.logI("ConnectionManager", "Accessory InputThread stopped " + Thread.interrupted());
        // Cleared last, so after the thread ends send logs instead of writing and isConnected
        // reports false.
        mAccOutputStream = null;
        mAccInputStream = null;
        mAccFileDescriptor = null;
        mIsConnected = false;
      }
    }).start();
  }

  /**
   * Starts listenBluetooth only when an adapter exists and is enabled and a bonded device's name
   * equals BLUETOOTH_ACCESSORY_NAME or one of BLUETOOTH_DEBUG_ACCESSORY_NAME. It listens once,
   * even when several devices match.
   */
  private void openBluetooth() {
    if (ProtocolLogger.DEBUG) {
      ProtocolLogger.logD("ConnectionManager", "openBluetooth");
    }
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      // Device does not support Bluetooth
      return;
    }
    if (!mBluetoothAdapter.isEnabled()) {
      // Bluetooth is disabled
      return;
    }
    // Listening for bluetooth connection
    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
// If there are paired devices
    if (pairedDevices.size() > 0) {
      // Loop through paired devices
      for (BluetoothDevice device : pairedDevices) {
        if (ProtocolLogger.DEBUG) {
          ProtocolLogger.logD("ConnectionManager", "name = " + device.getName() + " addrs: " + device.getAddress());
        }
        if (device.getName().equals(Constants.BLUETOOTH_ACCESSORY_NAME) || Arrays.asList(Constants.BLUETOOTH_DEBUG_ACCESSORY_NAME).contains(device.getName())) {
          listenBluetooth();
          return;
        }
      }
    }
  }

  /**
   * Parses frames of one start byte that is one of the five Protocol message types, a size as high
   * then low byte, then that many payload bytes. Example: a read of T 0x00 0x02 A B, where T is a
   * message type, takes mRequestSize to 1, then 3 with size 2, then 5. At 5 − 3 == 2 it calls
   * onCommand and resets to 0.
   */
  private boolean processRequest(byte[] buffer, int bytesRead) {
    boolean result = false;

    int ixRead = 0;

    while (ixRead < bytesRead) {
      //look for start bit
      while (mRequestSize == 0 && ixRead < bytesRead) {
        // Bytes before a recognised start byte (a message type) are skipped.
        if (buffer[ixRead] == Protocol.MESSAGE_TYPE_CAPABILITIES || buffer[ixRead] == Protocol.MESSAGE_TYPE_CONTROL ||
                buffer[ixRead] == Protocol.MESSAGE_TYPE_MEDIA || buffer[ixRead] == Protocol.MESSAGE_TYPE_BULK ||
                buffer[ixRead] == Protocol.MESSAGE_TYPE_LOG) {
          mPacketData[0] = buffer[ixRead];
          mRequestSize++;
        }
        ixRead++;
      }

      //read to fit the request
      if (mRequestSize == 1 || mRequestSize == 2) {
        while (ixRead < bytesRead && mRequestSize < 3) {
          mPacketData[mRequestSize] = buffer[ixRead];
          ixRead++;
          mRequestSize++;
        }

        // low size byte is unsigned
        if (mRequestSize == 3) {
          // The high byte is signed, so a high byte of 0x80 or more gives a negative size that is
          // dropped below. 0x01 0x2C gives 256 + 44 = 300, which is above the 201-byte limit and
          // is dropped too.
          mExpectedSize = 256 * mPacketData[1] + (mPacketData[2] & 0xFF);
          // drop packets whose payload does not fit the packet buffer and look for the next start byte
          if (mExpectedSize < 0 || mExpectedSize > mPacketData.length - 3) {
            ProtocolLogger.logE(TAG, "Dropping packet with invalid size " + mExpectedSize, null);
            // Resetting discards the header, so the payload bytes that follow are scanned for
            // start bytes like any other bytes.
            mRequestSize = 0;
          }
        }
      }

      //next read...
      else if (mRequestSize > 2) {
        // Copies only as many bytes as the payload still needs; the rest of this read is left for
        // the next packet.
        while (ixRead < bytesRead && (mRequestSize - 3) < mExpectedSize) {
          mPacketData[mRequestSize] = buffer[ixRead];
          ixRead++;
          mRequestSize++;
        }

        if (mRequestSize - 3 == mExpectedSize) {
          //process
          if (mCommandCallback != null) mCommandCallback.onCommand(mPacketData);

          // Bytes still left in this read are scanned by the next pass of the outer loop.
          mRequestSize = 0;
        }
      }

    }

    // The result depends only on bytesRead being non-negative, so a read of zero bytes still
    // returns true.
    if (bytesRead >= 0) {
      result = true;
    }
    return result;
  }

  /**
   * Change Silent Close mode.
   * Turns on/off {@link #mCloseSilently} flag
   * If {@link #mCloseSilently} is ON, it will physically close connection and input thread
   * but posting {@link IConnectionManagerCallback
   * .onDisconnect()} is aborted in thread.
   *
   * @param set sets Silent Close mode
   */
  void cancelAccessoryConnection(boolean set) {
    if (ProtocolLogger.DEBUG) ProtocolLogger.logD("ConnectionManager", "Cancelling ACC connection");
    // Set before the streams are closed, so the reader thread, woken by the closed stream, already
    // sees silent mode when it decides whether to call close.
    mCloseSilently = set;
    final OutputStream acc = mAccOutputStream;
    if (acc != null) {
      try {
        acc.flush();
      } catch (Exception e) {
        ProtocolLogger.logE("ConnectionManager", "Output flush error: " + e.getMessage(), e);
      }

      try {
        acc.close();
      } catch (Exception e) {
        ProtocolLogger.logE("ConnectionManager", "Output close error: " + e.getMessage(), e);
      }
    }
    final InputStream acc2 = mAccInputStream;
    if (acc2 != null) {
      // reset is tried only on streams that support mark; a failure is logged and the close still
      // goes ahead.
      try {
        if (acc2.markSupported())
          acc2.reset();
      } catch (Exception e) {
        ProtocolLogger.logE("ConnectionManager", "Input reset error: " + e.getMessage(), e);
      }

      try {
        acc2.close();
      } catch (Exception e) {
        ProtocolLogger.logE("ConnectionManager", "Input close error: " + e.getMessage(), e);
      }
    }

    // Closing the descriptor ends a USB accessory link; for socket transports it is null, and
    // close shuts the sockets instead.
    final ParcelFileDescriptor accFileDescriptor = mAccFileDescriptor;
    if (accFileDescriptor != null)
      try {
        accFileDescriptor.close();
      } catch (Exception e) {
        ProtocolLogger.logE("ConnectionManager", "Accessory error: " + e.getMessage(), e);
      }
  }

  public boolean isConnected() {
    return mIsConnected;
  }

  /**
   * Copies the message into the shared mOutPacketData under the instance lock, so concurrent
   * senders cannot overwrite each other's bytes, and writes it in one call.
   */
  public synchronized void send(final byte[] array) {
    int l = array.length;
    try {
      if (l > 0) {
        System.arraycopy(array, 0, mOutPacketData, 0, l);
      }
      // A length that is a multiple of 64 is sent one byte longer, taking the next byte of
      // mOutPacketData: 128 bytes go out as 129, and an empty array as 1 byte.
      if (l % 64 == 0) {
        l++;
      }
      if (mAccOutputStream != null) {
        mAccOutputStream.write(mOutPacketData, 0, l);
        ProtocolLogger.printMsg(TAG, "<==", mOutPacketData, l);
      } else {
        ProtocolLogger.logE(TAG, "Cannot send data to NULL stream");
      }
    } catch (IndexOutOfBoundsException ex) {
      ProtocolLogger.logE(TAG, "Failed send message to hardware", ex);
    } catch (IOException e) {
      ProtocolLogger.logE(TAG, "Conneciton failed", e);
    }
  }

  void setCommandCallback(IConnectionManagerCommandCallback callback) {
    mCommandCallback = callback;
  }

  @Override
  public String toString() {
    // Names the transport from the first field that is set, checked in the order descriptor, TCP
    // socket, Bluetooth socket; after close the prefix can be empty.
    String type = "";
    if (mAccFileDescriptor != null)
      type = "UsbAccessory; ";
    else if (mSocket != null)
      type = "Tcp; ";
    else if (mBluetoothSocket != null)
      type = "Bluetooth; ";

    return type + "Input: " + this.mAccInputStream + "; Output: " + this.mAccOutputStream;
  }

}
