/*
 * Reads length-prefixed messages from a socket on its own thread and passes them to the parent
 * connection's dispatcher. open() wraps the socket's input stream in an ISO-8859-1 reader and
 * starts the thread. run() then calls process() with a 50 ms pause between calls, and each call
 * reads at most one frame: either a header of up to 10 characters ended by a zero byte followed by
 * that many body bytes decoded as UTF-8, or a lone '#' reported as a special message. Errors go to
 * the dispatcher's read-error callback and then to close(true); run() closes the streams once it
 * leaves its loop.
 */
package com.garmeza.mobilauto.socket;

import com.garmeza.mobilauto.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class InputStreamImplementation extends Thread
{
	private InputStream inputStream = null;
	private InputStreamReader inputStreamReader = null;
	private SocketConnectionImplementation parentConnection = null;
	private Socket parentSocketConnection = null;

	public InputStreamImplementation(SocketConnectionImplementation parentConnection, Socket parentSocketConnection)
	{
		this.parentConnection = parentConnection;
		this.parentSocketConnection = parentSocketConnection;
	}
	/**
	 * The parent references are copied first because close(false) nulls them; it also drops any
	 * earlier stream and interrupts a running reader, and the references are restored afterwards.
	 * Without a socket nothing is opened and the thread is not started.
	 */
	public void open(InputStream stream)
	{
		SocketConnectionImplementation parentConnection = this.parentConnection;
		Socket parentSocketConnection = this.parentSocketConnection;
		if (parentSocketConnection == null)
			return;
		
		close(false);
		this.parentConnection = parentConnection;
		this.parentSocketConnection = parentSocketConnection;
		try
		{
			if ((inputStream = parentSocketConnection.getInputStream()) != null)
				inputStreamReader = new InputStreamReader(inputStream, "ISO-8859-1");
			else
			{
				close(false);
				return;
			}
		}
		catch(Exception ex)
		{
			emitReadErrorEvent("OPEN INPUT STREAM ERROR:\r\n" + ex.getMessage());
			
			close(false);
			return;
		}
		if (inputStream == null)
			return;

		super.start();
	}
	private void emitReadErrorEvent(String errorMessage)
	{
		try
		{
			final SocketConnectionDispatcher dispatcher = getParentDispatcher();
			if (dispatcher != null)
				dispatcher.onSocketReadError(parentConnection, errorMessage);
		}
		catch(Exception ignored){}
	}
	private SocketConnectionDispatcher getParentDispatcher()
	{
		SocketConnectionImplementation parentConnection = this.parentConnection;
		return parentConnection == null ? null : parentConnection.getDispatcher();
	}
	/**
	 * With threadSafe true (from the reader thread or close()), the streams are left for run() to
	 * close after its loop; false, as open() uses, closes them at once. Clearing parentConnection
	 * makes the next process() return before reading.
	 */
	private void close(boolean threadSafe)
	{
		Utilities.log("InputStreamImplementation.close(threadSafe=" + threadSafe + ")");

	    // Only a started reader is interrupted: on the JVM an interrupt before start() stays set
	    // and would end run() at once.
	    try {if (isAlive()) super.interrupt();}
	    catch (Exception ignored) {}

		Utilities.log("InputStreamImplementation.close(threadSafe=" + threadSafe + "):AFTER_STOP");

		if (!threadSafe)
			closeInputStream();
		parentConnection  = null;
		parentSocketConnection = null;
	}
	public void close()
	{
		close(true);
	}
	private boolean process()
	{
		boolean result = false;
  		if (inputStream != null)
		{
			InputStreamReader reader = inputStreamReader;
			if (reader != null)
			{
				try
				{
					SocketConnectionImplementation parentConnection = this.parentConnection;
					if (parentConnection == null || !parentConnection.isConnected())
						return result;

					try
					{
						// Read the header.
						StringBuffer headerBuffer = new StringBuffer();
						// Set to -1 when the stream ends, even if some header characters were
						// already read.
						int headerLength = 0;
						for (int i = 0; i < 10; i++)
						{
							int b = reader.read();
							if (b < 0)
							{
								headerLength = -1;
								break;
							}
							// A '#' as the first character is a whole frame: it is passed on with
							// a null message and the special flag, and nothing more is read.
							if (headerLength == 0 && (char)b == '#')
							{
								final SocketConnectionDispatcher dispatcher = getParentDispatcher();
								if (dispatcher != null)
									dispatcher.onSocketMessageReceived(parentConnection, null, true);
								
								result = true;
								break;
							}
							// A zero byte ends the header, so "12\0" gives headerLength 2 and
							// bodyLength 12; without a terminator the header stops after 10
							// characters.
							if (b == 0 || b < 0)
							{
								break;
							}
							headerLength++;
							headerBuffer.append((char)b);
						}
						if (result)
							return result;
							
						int bodyLength = 0;
						if (headerLength > 0)
							bodyLength = Utilities.stringToInteger(headerBuffer.toString(), 0);
	
						if (headerLength == 0)
							return result;
						if (headerLength < 0)
						{
							emitReadErrorEvent("ERROR SOCKET READ!");
							
							close(true);
							return result;
						}
							
						if (bodyLength > 0)
						{
							// Read the body.
							int chunkLength = Math.min(bodyLength, 4096);
							ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkLength);
							char[] buffer = new char[chunkLength];
							int bytesRead = 0;
							while (bytesRead < bodyLength)
							{
								int read = reader.read(buffer, 0, Math.min(buffer.length, bodyLength - bytesRead));
								if (read > 0)
								{
									for (int i = 0; i < read; i++)
										bytes.write((byte)buffer[i]);
									bytesRead += read;
								}
								else
								{
									if (read < 0)
									{
										emitReadErrorEvent("ERROR SOCKET READ BUFFER!");

										close(true);
										bytesRead = -1;
										break;
									}
									// A read of 0 chars ends the body early, and whatever was
									// gathered so far is still dispatched.
									bytesRead = bodyLength;
									break;
								}
							}

							if (bytesRead > 0)
							{
								final SocketConnectionDispatcher dispatcher = getParentDispatcher();
								if (dispatcher != null)
									dispatcher.onSocketMessageReceived(parentConnection, new String(bytes.toByteArray(), "UTF-8"), false);
								result = true;
							}
						}
					}
					catch(Exception ex)
					{
						emitReadErrorEvent(ex.getMessage());

						close(true);
						ex.printStackTrace();
					}
				}
				catch(Exception ex)
				{
					emitReadErrorEvent(ex.getMessage());

					close(true);
					ex.printStackTrace();
				}
			}
		}
  		return result;
	}
	/**
	 * The loop ends when the thread is interrupted, when Utilities.threadSleep returns false, or
	 * on any exception, which is swallowed.
	 */
	public void run()
	{
	    try 
	    {
			do
			{
				if (isInterrupted())
					break;
				process();
			}
			while (Utilities.threadSleep(50));
	    }
	    catch (Exception ignored) {}

		Utilities.log("InputStreamImplementation.run():END");

		closeInputStream();
   }
	private void closeInputStream()
	{
		Utilities.log("InputStreamImplementation.closeInputStream()");

		try {if (inputStreamReader != null) inputStreamReader.close();} catch(Exception ignored) {}
		try {if (inputStream != null) inputStream.close();} catch(Exception ignored) {}
		inputStream = null;
		inputStreamReader = null;
	}
}
