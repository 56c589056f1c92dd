package za.co.tellalix.bacs.net.mlm;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

/**
 * Manual test harness. When the version check passes, it runs an MCU firmware update against the
 * device and file named by the system properties mcuAddress and firmwareFile (by default a fixed
 * bench device and file), and logs every progress and status event it receives.
 */
class  McuFirmwareTester implements UpdateEventSource.UpdateListener 
{
	private LharLogger logger = new LharLogger(McuFirmwareTester.class);
	private int curProgress = 0;
	private String lastProgressMsg = "";
	
	public McuFirmwareTester()
	{
	}
	
	public void start()
	{
		String scannerWarePath = System.getProperty("firmwareFile", "C:\\Users\\jdoe\\Documents\\Mlm1\\Firmware\\BW2011-V6.09K.mcu");
		
		McuFirmwareUpgrader mcuFirmwareUpgrader = new McuFirmwareUpgrader();
		mcuFirmwareUpgrader.addUpdateListener(this);
		
		String firmwareFileLocation = scannerWarePath;
		
		Ref msgBuilder 	           = new Ref("");
		DeviceAddress deviceAddress = new DeviceAddress( ConnectionType.UDP,System.getProperty("mcuAddress", "192.168.0.141"),5000);
		
		mcuFirmwareUpgrader.setDeviceAddress(deviceAddress) 	;
		mcuFirmwareUpgrader.setMcuFirmwareUpdateFile(firmwareFileLocation);
		
		//check available version console 
		Boolean isValidVersionInt = mcuFirmwareUpgrader.isValidUpdateVersion(msgBuilder);
		Ref resultMessage = new Ref("");
		
		// A null result from the version check is treated like an invalid version.
		if(isValidVersionInt != null && isValidVersionInt == true)
		{
			  McuFirmwareUpgrader mcFu = mcuFirmwareUpgrader;	
			  logger.writeWarning("--------------- " + mcFu.toString1());
		   	  mcuFirmwareUpgrader.startUpdateSync(resultMessage, false);
		   	  mcFu = mcuFirmwareUpgrader;
		   	  logger.writeWarning("--------------- " + mcFu.toString1());
		   	  
		}
		else
		{
			
			// A refused file is not flashed; only the version-check message is logged.
			logger.writeWarning((Object) msgBuilder.get());
			
			
		}
	}
	
	

	@Override
	public void update(UpdateEventSource.UpdateEvent event)
	{
		    UpdateEventSource.UpdateEvent.UpdateEventType type = event.getUpdateEventType();
		
			switch (type) 
			{
			
			    case Progress:
			    {
			    	// A progress event may carry only a number or only a message. The last known
			    	// value of each is kept, so every log line shows both.
			    	if(event.getProgress() !=null)
			    	{
			    		curProgress = event.getProgress();	
			    	}
			    	
			    	if(event.getMsg() !=null)
			    	{
			    		lastProgressMsg = event.getMsg();
			    	}
			    	
			    	String msg = String.format("current progress: %d, %s", curProgress, lastProgressMsg);
			    	logger.writeInfo(msg);
			    	break;
			    }
			    
			    case GlobalStatusMessage:
			    {
			    	logger.writeWarning(type  + ", " +  event.getMsg());
			    	break;
			    }
			    
			    case LocalStatusMessage:
			    {
			    	logger.writeWarning(type  + ", " +  event.getMsg());
			    	break;
			    }
			    
			    default:
			    	break;
			}
		
	}
}
