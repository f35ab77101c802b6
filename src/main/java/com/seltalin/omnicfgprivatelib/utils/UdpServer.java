package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpServer {
   private static final int MAX_TIMEOUT_COUNT = 15;
   public static final int SERVER_PORT = 5354;
   private static UdpServer instance = null;

   private IUdpServerCallback callback;
   private volatile boolean running;
   private Thread   thread;
   private long 		 timeoutCount;
   private DatagramSocket socket;


   private UdpServer() {}

   /**
    * The callback argument is ignored here; only reset() stores it and starts the receive thread.
    */
   public static synchronized  UdpServer getInstance(IUdpServerCallback callback) {
      if (instance==null) {
         instance = new UdpServer();
      }
      return instance;
   }

   public void reset (IUdpServerCallback callback) {
      this.callback = callback;
      // Each call stops the previous thread and waits for it to end, so only one thread at a time
      // runs receiveLoop with the socket and callback fields.
      instance.startServer(callback);
   }


   private void startServer (IUdpServerCallback callback) {
      if (thread != null) {
         stopUdpServer();
         try {
            thread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      running = true;
      this.callback = callback;

      thread = new Thread(new Runnable() {
         @Override
         public void run() {
            receiveLoop();
         }
      });

      thread.start();
   }

   private void receiveLoop() {
      byte[] buf = new byte[4096];
      // One buffer is reused, so each payload must be turned into a String before the next receive
      // overwrites it.
      DatagramPacket packet = new DatagramPacket(buf, buf.length);

      try {
         while (running) {
            try {
               socket = new DatagramSocket(SERVER_PORT);
               // A short timeout lets the loop wake up regularly to count idle periods instead of
               // blocking forever.
               socket.setSoTimeout(200);
               resetTimeoutCount();
               while (running) {
                  try {
                     while (running) {
                        socket.receive(packet);
                        // Any received packet clears the idle count, so the socket is only
                        // recreated after an unbroken silence.
                        resetTimeoutCount();
                        String data = new String(buf, 0, packet.getLength());
                        if (callback != null) {
                           DebugMessage.getInstance().debug("data = " + data, DebugMessage.DEBUG_NORMAL);
                           DebugMessage.getInstance().debug("address = " + packet.getAddress(), DebugMessage.DEBUG_NORMAL);
                           callback.onReceiveBroadcastInfo(data, packet.getAddress());
                        }
                     }
                  } catch (SocketTimeoutException e) {
                     // Keep the socket until too many timeouts in a row, then recreate it
                     timeoutCount++;
                     // Fifteen 200 ms timeouts, about 3 seconds of silence, trigger a rethrow that
                     // the outer catch uses to close and rebuild the socket.
                     if (timeoutCount == MAX_TIMEOUT_COUNT) {
                        throw new RuntimeException();
                     }
                  }
               }
            } catch (RuntimeException e) {
               DebugMessage.getInstance().debug("outer error: "+e.toString(), DebugMessage.DEBUG_NORMAL);
               DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
            } catch (SocketException e) {
               DebugMessage.getInstance().debug("got socket exception", DebugMessage.DEBUG_NORMAL);
               DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
            } catch (IOException e) {
               DebugMessage.getInstance().debug("got IO exception", DebugMessage.DEBUG_NORMAL);
               DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
            }

            if (socket != null) {
               socket.close();
               socket = null;
            }
            // Also the only place the interrupt from stopUdpServer is seen, which ends the loop;
            // the short pause keeps a rebind that keeps failing from spinning.
            Thread.sleep(100);
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   public void stopUdpServer() {
      // Clearing the callback stops delivery at once, while the thread exits after its next packet
      // or receive timeout.
      running = false;
      callback = null;
      if (thread != null) thread.interrupt();
   }

   private void resetTimeoutCount() {
      timeoutCount = 0;
   }

   public interface IUdpServerCallback
   {
       void onReceiveBroadcastInfo(String strInfo, InetAddress senderAddress);
   }
}
