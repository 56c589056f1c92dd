/*
 * Sender step for a ComConnectionGeneric: it spins while CTS is asserted, takes the next queued
 * frame, writes it without queueing, then pauses 35 ms before returning.
 */
package za.co.tellalix.bacs.net.hw.usb;

import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerUsbCommandSender extends GenericCommandSender
{
	private ComConnectionGeneric gCom;
	
	public MasterControllerUsbCommandSender(ComConnectionGeneric pCom)
	{
		gCom = pCom;
	}
	protected void do_work() throws Exception
	{
		try
		{
			while(gCom.isCTS()); // busy-wait while CTS is asserted
			// Frames come from the queue that sendCommand and the connector's sendMessage add to.
			byte[] msg = gQueue.take();
			gCom.sendCommandNoQueue(msg);
			Thread.sleep(35);
		}
		catch (InterruptedException e)
		{
		}
		catch(SerialConnectionException ex)
		{
			DevLog.logUsb("Send command faild",ex);
		}
	}
}
