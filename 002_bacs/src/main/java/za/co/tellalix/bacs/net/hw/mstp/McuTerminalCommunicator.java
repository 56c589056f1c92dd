/*
 * Drives the device's text menu through a LharConsoleConnection by sending fixed command lines
 * with 100 ms pauses between them. The two read methods then pull a value out of the reply via
 * getStringFromReceiveData. The third method only sends a sequence and reads nothing back.
 */
package za.co.tellalix.bacs.net.hw.mstp;

import za.co.tellalix.tools.LharRunableWithParameter;

public class McuTerminalCommunicator {
	
	LharConsoleConnection consoleConnection = null;
	public McuTerminalCommunicator(LharConsoleConnection consoleConnection)
	{
		this.consoleConnection = consoleConnection;
	}
	
	/**
	 * Sends a sequence ending in "4" and show_config, then reads the reply; bla is passed as
	 * waitTillDone, so false returns null at once, and an interrupt during the sends also returns
	 * null.
	 */
	public String readInfoFromMcuAppConfig(String strToIdentifyLine, String strToReceiveParameter, int lengthParameter, LharRunableWithParameter rwp, boolean bla)
	{
		try 
		{
			consoleConnection.send("\r\n");
			Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("4\r\n");
			Thread.sleep(100);
			consoleConnection.send("show_config\r\n");
			Thread.sleep(100);
			// The wrapper closes the connection before calling rwp, so each read uses up the
			// connection.
			LharRunableWithParameter rwpTemp = new LharRunableWithParameter()
			{
				@Override
				public void run(Object... objParameter) 
				{
					consoleConnection.closeConnection();
					if(rwp != null)
						rwp.run(objParameter);
				}};
				return consoleConnection.getStringFromReceiveData(strToIdentifyLine, strToReceiveParameter, lengthParameter, rwpTemp, bla);
		} 
		catch (InterruptedException e) { 
			e.printStackTrace();}
		return null;
	}
	
	/**
	 * Same as readInfoFromMcuAppConfig, except that "a" replaces "4" in the sequence.
	 */
	public String readInfoFromBootloaderAppConfig(String strToIdentifyLine, String strToReceiveParameter, int lengthParameter, LharRunableWithParameter rwp, boolean bla)
	{
		try 
		{
			consoleConnection.send("\r\n");
			Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("a\r\n");
			Thread.sleep(100);
			consoleConnection.send("show_config\r\n");
			Thread.sleep(100);
			LharRunableWithParameter rwpTemp = new LharRunableWithParameter()
			{
				@Override
				public void run(Object... objParameter) 
				{
					consoleConnection.closeConnection();
					if(rwp != null)
						rwp.run(objParameter);
				}};
				return consoleConnection.getStringFromReceiveData(strToIdentifyLine, strToReceiveParameter, lengthParameter, rwpTemp, bla);
		} 
		catch (InterruptedException e) { 
			e.printStackTrace();}
		return null;
	}
	
	/**
	 * Only sends the sequence; no reply is read and the connection stays open.
	 */
	public void restartIntoBootloader()
	{
		try 
		{
			consoleConnection.send("\r\n");
		    Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("up\r\n");
			Thread.sleep(100);
			consoleConnection.send("quit\r\n");
			Thread.sleep(100);
			consoleConnection.send("\r\n");
			Thread.sleep(100);
			consoleConnection.send("4\r\n");
			Thread.sleep(100);
			consoleConnection.send("boot\r\n");
			Thread.sleep(100);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
}
