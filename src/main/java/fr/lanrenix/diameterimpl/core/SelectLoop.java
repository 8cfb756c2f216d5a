/*
 * Runs the NIO select loop of one transport thread. It opens a Selector, hands it to the shared
 * thread state, and then keeps asking the TCP transport to register pending channels. Each time
 * the transport reports something to wait on, it blocks in select and lets the transport handle
 * the ready keys, until a stop is requested. Any exception ends the loop and is logged at SEVERE
 * with its stack trace. The selector is closed in the finally block on every path.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.MARBENb.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.Selector;
import java.util.logging.Level;
import java.util.logging.Logger;

class SelectLoop implements Runnable
{
	/**
	 * Shared with the owner: it receives the selector once opened, and its stop flag is checked
	 * before each loop iteration.
	 */
	final TransportThreadState threadState;
	final fr.lanrenix.diameterimpl.MARBENb.TcpTransport tp;
	final TransportManager owner;

	// log texts, stored masked and unmasked once at class load
	private static final String[] MESSAGES = {
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask("")
	};

	SelectLoop(TransportManager owner, TransportThreadState threadState, fr.lanrenix.diameterimpl.MARBENb.TcpTransport tp)
	{
		this.owner = owner;
		this.threadState = threadState;
		this.tp = tp;
	}

	/**
	 * XORs each char with a five-value key chosen by index mod 5 (index 7 uses mask[2]), then
	 * interns the result; applying it twice gives back the input.
	 */
	private static String unmask(String masked)
	{
		final int[] mask = {125, 61, 104, 45, 26};
		char[] chars = masked.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			chars[index] = (char) (chars[index] ^ mask[index % 5]);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void run()
	{
		// The level check avoids building the parameter array when FINE tracing is off.
		if(TransportManager.traceLogger.isLoggable(Level.FINE))
		{
			TransportManager.traceLogger.log(Level.FINE, MESSAGES[4], MESSAGES[9]);
			TransportManager.traceLogger.log(Level.FINE, MESSAGES[5],
					new Object[]{MESSAGES[9], Thread.currentThread().getName()});
		}
		
		Selector selector = null;
		try
		{
			// If open() throws, selector stays null: the generic catch logs the error and the
			// finally block skips close.
			selector = Selector.open();
			//hand the selector over to the thread object
			threadState.setSelector(selector);
			
			//select loop
			while(!threadState.isStopRequested())
			{
				// select() is only called when registerPending returns true; on false the loop
				// goes straight back to the stop check.
				if(tp.registerPending(selector))
				{
					// select() has no timeout, so a stop request is only seen after it returns.
					selector.select();
					tp.handleReadyKeys(selector);
				}
			}
		}
		catch (TransportException e)
		{
			if(TransportManager.logger.isLoggable(Level.SEVERE))
			{
				// The stack trace is printed into a memory buffer so it can be appended to a
				// single log record.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(stream));
				TransportManager.logger.log(Level.SEVERE, MESSAGES[8], 
                        new Object[]{MESSAGES[3], e, e.getMessage()});
				TransportManager.logger.log(Level.SEVERE, MESSAGES[2]+stream.toString());
			}
			// The cause's message is logged separately, since the first record only carries the
			// wrapper's own message.
			if(null!=e.getCause())
            {
                if(TransportManager.logger.isLoggable(Level.SEVERE))
                {
                    TransportManager.logger.log(Level.SEVERE, MESSAGES[7], e.getCause().getMessage());
                }
            }
		}
		catch(Exception e)
		{
			if(TransportManager.logger.isLoggable(Level.SEVERE))
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(stream));
				TransportManager.logger.log(Level.SEVERE, MESSAGES[8], 
                        new Object[]{MESSAGES[3], e, e.getMessage()});
				TransportManager.logger.log(Level.SEVERE, MESSAGES[0]+stream.toString());
			}
		}
		finally
		{
			if(null!=selector)
			{
				try
				{
					// A close failure is only traced at FINE, because the thread is ending anyway.
					selector.close();
				}
				catch (IOException e)
				{
					if(TransportManager.traceLogger.isLoggable(Level.FINE))
					{
						TransportManager.traceLogger.log(Level.FINE, MESSAGES[8], 
                                new Object[]{MESSAGES[3], e, e.getMessage()});
					}
				}
			}
		}

		// The exit trace runs after finally, on both the normal and the failing path.
		if(TransportManager.traceLogger.isLoggable(Level.FINE))
        {
            TransportManager.traceLogger.log(Level.FINE, MESSAGES[1], MESSAGES[3]);
            TransportManager.traceLogger.log(Level.FINE, MESSAGES[6], Thread.currentThread().getName());
        }
	}
}
