package com.seltalin.omnicfgprivatelib.utils;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient 
{
	public String Message;

	public UdpClient() 
	{
		Message = "TEST_BROADCAST";
	}

	public void NachrichtSenden()
	{
		// The network send runs off the calling thread, so the caller returns before the packet is
		// sent.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

			@Override
			protected Void doInBackground(Void... params) 
			{
				DatagramSocket ClientSocket = null;

				try 
				{
					ClientSocket = new DatagramSocket();

					ClientSocket.setBroadcast(true);
					// Sends to the limited broadcast address, on the same port that UdpServer
					// listens on.
					InetAddress SendeAdresse = InetAddress.getByName("255.255.255.255");

                    DatagramPacket DerUDPPaket = new DatagramPacket(Message.getBytes(), Message.getBytes().length, SendeAdresse, UdpServer.SERVER_PORT);
					ClientSocket.send(DerUDPPaket);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if(ClientSocket != null)
						ClientSocket.close();
				}

                return null;
			}

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
