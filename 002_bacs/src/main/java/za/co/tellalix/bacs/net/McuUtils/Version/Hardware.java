/*
 * Reads MCU firmware and bootloader versions, serial number and MAC address from a device, either
 * by parsing its mcu.htm web page over Ethernet or through a WinUsb MSTP console session, and
 * turns version text such as "3.87D" into numbers. getMcuAndBootloaderVersionAsString chooses the
 * route from the device's connection type, and getMcuVersionAsDouble builds on it. The USB methods
 * are static synchronized and share the static done and version fields, which their callbacks
 * write later on the Swing event thread. Ethernet reads ping the device first and retry while the
 * page yields an empty version.
 */
package za.co.tellalix.bacs.net.McuUtils.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.swing.SwingUtilities;

import net.htmlparser.jericho.Source;

import za.co.tellalix.bacs.net.hw.WinUsb;
import za.co.tellalix.bacs.net.hw.mstp.McuTerminalCommunicator;
import za.co.tellalix.bacs.net.hw.mstp.WinUsbConsoleConnection;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.InterruptThread;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.LharRunableWithParameter;
import za.co.tellalix.tools.LharWebPageParser;
import za.co.tellalix.tools.Ref;

public class Hardware {

	private static LharLogger logger = new LharLogger(Hardware.class);

	/**
	 * Returns null when the ping fails, when every attempt gives an empty string, or when no
	 * version is found; an empty string is never returned.
	 */
	public static String getMcuVersionViaEthernetAsString(String path, boolean singleRead) {
		
		String mcuRevision = null;
		
		logger.writeInfo("saddr=" + path);
	    boolean ping = LharNetwork.fping(path, 5, 200, 32);
	    
	    if (ping) {
	    	
	    	// Attempts total one plus numberOfTries: five reads spaced one second apart normally,
	    	// or two when singleRead is set.
	    	int numberOfTries = 4;
	    	if (singleRead) {
	    		numberOfTries = 1;
	    	}
	    
	    	mcuRevision = tryGetMcuVersionViaEthernetAsString(path);

			// Only an empty result is retried, because the helper returns "" on I/O errors, on a
			// page without the version and on a date-shaped value.
			while (numberOfTries > 0 && "".equals(mcuRevision)) {
				numberOfTries--;
				
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	      
		    	mcuRevision = tryGetMcuVersionViaEthernetAsString(path);
			}
			
		  	if (mcuRevision != null && mcuRevision.equals("")) {
		    	mcuRevision = null;
		  	}

		}
	    else {
	    	logger.writeWarning("Not able to ping!!!");
	    }
				
		return mcuRevision;
	}

	/**
	 * Returns "" rather than null on every failure, so the caller's retry loop can test a single
	 * value.
	 */
	private static String tryGetMcuVersionViaEthernetAsString(
			 String path) 

		{
		
	  	String result = "";
	  	
		// Keeps only the part before the first colon, so a port or other suffix after the host is
		// dropped before the URL is built.
		String ipAddress = path.split(":")[0]; 

	  	URL oracle = null;

		try {
			oracle = new URL("http://" + ipAddress + "/mcu.htm");
			logger.writeInfo(String.format("Getting version for '%s'", oracle));
	
			try {
        URLConnection con = oracle.openConnection();

        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        // The helper thread is handed this thread and the open connection alongside the
        // five-second connect and read timeouts.
        new Thread(new InterruptThread(Thread.currentThread(), con)).start();

		    InputStream in = con.getInputStream();
			    
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			    StringBuffer b = new StringBuffer();
			    String line;
			    // Lines are joined without separators, so the search below works on the page as
			    // one continuous string.
			    while ((line = reader.readLine()) != null)  {
			    	b.append(line);
			    }
			   
				if (b.length() > 0) {
			    	int f = b.indexOf("Software Version:");
			    	if (f == -1) {
			            logger.writeSevere("Version not found from webpage");
			    	}
			    	else {
			    		// Seven is the length of "value='"; for "Software Version: ...
			    		// value='3.87D'" the start lands on '3' and the substring ends at the next
			    		// quote, giving "3.87D".
			    		int start = b.indexOf("value='", f) + 7; 
		            result = b.substring(start, b.indexOf("'", start));			    		
			    	}
			    }
			    
			    reader.close();
				
			} catch (IOException e1) {
				logger.writeWarningInSingleLine(e1);
			}
		} catch (MalformedURLException e2) {
			logger.writeWarningInSingleLine(e2);
		}

    logger.writeInfo(String.format("Got version for '%s'", result));

		// The deprecated Date(String) constructor parses date text; if the value parses as a date
		// it is discarded, and a parse exception leaves the version unchanged.
		try {
			// a date found in the version field is not a version
			new Date(result);
			result = "";
		} catch (Exception e) {
			// not a date, keep the version
		}

		return result;
	}

	/**
	 * Returns null when the ping fails or the bootloader version cannot be read, otherwise true or
	 * false from the version limits below.
	 */
	public static Boolean checkViaEtherIfFtpAvailableOnBootloader(String disPlayFullAddress, 
																																int numPings, 
																																int timeout, 
																																int packetSize) {
		// ping set up
	  int numberOfConnectionRequests = 5;
	  boolean ping = LharNetwork.fping(disPlayFullAddress, numPings, timeout, packetSize);
	  
		Boolean bootloadCompatible = null;
		Double bootloaderVersion;
	  if (ping) {

    	bootloaderVersion = getBootloaderVersion(disPlayFullAddress, new Ref<String>(null));
    	bootloadCompatible = true;
    	if (bootloaderVersion != null) {
    		// versions below 3.01 and 4.x versions below 4.01 are not compatible
    		int majorVersionNumber = (int) (double)bootloaderVersion;
    		if (majorVersionNumber < 3) {
    			bootloadCompatible = false;
    		}
    		else if (majorVersionNumber == 3 && bootloaderVersion < 3.01) {
    			bootloadCompatible = false;
      	}
    		else if (majorVersionNumber == 4 && bootloaderVersion < 4.01) {
    			bootloadCompatible = false;
        	}
    	}
    	else {
      	bootloadCompatible = null;
    	}
			
	  	logger.writeInfo(bootloadCompatible);
			return bootloadCompatible;
	  }
	  
    return bootloadCompatible;	  
	}

	/**
	 * The raw text goes to foundBootloaderVersion before it is parsed, so the caller still sees it
	 * even when Double.parseDouble throws on non-numeric text.
	 */
	public static Double getBootloaderVersion(String address, Ref<String> foundBootloaderVersion) {
  	String path = "http://" + address + "/mcu.htm";
  	
  	// value attribute of the P element named "r" that follows "Bootloader Version:"
  	String foundBootloader = LharWebPageParser.getAttributesValueViaContainerElementContent(address, "mcu.htm", "P", "Bootloader Version:", "name", "r", "value", new Ref<byte[]>(null), new Ref<Source>(null));

  	Double bootloaderVersion = null;
		if (foundBootloader != null) {
			foundBootloaderVersion.set(foundBootloader);
			bootloaderVersion = Double.parseDouble(foundBootloader);
		}

		return bootloaderVersion;
	}

	
	/**
	 * Reads the value attribute of the P element named "r" that follows "Serial number:" on
	 * mcu.htm; htmlSource and rawBytes are passed straight to the parser.
	 */
	public static String getMcuSerial(String serialNumAddress, Ref<Source> htmlSource, Ref<byte[]> rawBytes) {
		  String path = "http://" + serialNumAddress + "/mcu.htm";
	  	String foundSerialNumber = LharWebPageParser.getAttributesValueViaContainerElementContent(serialNumAddress, "mcu.htm", "P", "Serial number:", "name", "r", "value", rawBytes, htmlSource);
	  	
	  	return foundSerialNumber;
	}
	
	public static String getMcuMac(String serialNumAddress, Ref<Source> htmlSource, Ref<byte[]> rawBytes) {
		  String path = "http://" + serialNumAddress + "/mcu.htm";
	  	return LharWebPageParser.getAttributesValueViaContainerElementContent(serialNumAddress, "mcu.htm", "P", "MAC address:", "name", "r", "value", rawBytes, htmlSource);
	}
	
	/**
	 * The serial number is read before the MAC address, and the same htmlSource and rawBytes
	 * references go to both reads.
	 */
	public static String buildCryptKey(String serialNumAddress, Ref<Source> htmlSource, Ref<byte[]> rawBytes) {
		return buildCryptKey(getMcuSerial(serialNumAddress, htmlSource, rawBytes), getMcuMac(serialNumAddress, htmlSource, rawBytes));
	}
		
	/**
	 * The key is "K", the serial, "=", the MAC, in that order; a null part becomes the text "null"
	 * through string concatenation.
	 */
	private static String buildCryptKey(String foundSerialNumber, String foundMacAddress) {
		return "K" + foundSerialNumber + "=" + foundMacAddress;
	}	
	
  
  /**
   * Drops the final character, assumed to be the build letter, before parsing: "3.87D" gives 3.87;
   * a parse failure is printed and null returned.
   */
  public static Double mcuStringVersionToDouble(String mcuVersion) {
  	Double version = null;
  	if (mcuVersion != null) {
  		String hmm = mcuVersion.substring(0, mcuVersion.length()-1);
  		version = null;
  		try {
  			version = Double.parseDouble(hmm);
  		} catch (NumberFormatException e1) {
  			e1.printStackTrace();
  		}
  	}
  	return version;
  }
	

	/**
	 * Shared by the USB reads; each read resets both before starting, and the callbacks set them
	 * later on the Swing event thread.
	 */
	static boolean done = false;
	static String version = null;
	
  /**
   * Opens a console connection and asks the running application for the line matching "Software
   * version"; the returned text, not the static fields, is the result.
   */
  private synchronized static String getMcuVersionViaUsbMstpAsString() {

	  	// create the comm object
	  	final WinUsbConsoleConnection mstp = new WinUsbConsoleConnection(null);
	    final McuTerminalCommunicator comm = new McuTerminalCommunicator(mstp);
			
	  	mstp.openConnection();

	  	String rx = "version "; // e.g.	 "Software version: 3.87D"

  		done = false;
	  	version = null;

  		final String searchFor = "Software version";
	  	// The value 6 and the callback are handed to readInfoFromMcuAppConfig, and the callback's
	  	// first argument is stored as the version.
	  	String mcuRevision = comm.readInfoFromMcuAppConfig(searchFor, rx, 6, new LharRunableWithParameter() {
	  		// store the version read from the mcu
	  		@Override
	  		public void run(Object... args) {
	  			SwingUtilities.invokeLater(new Runnable() {
	  				public void run() {
	  					done = true;
  						version = (String)args[0];
	  				}
	  			});

	  		}
	  	}, true);
  	
	  	return mcuRevision;

	  	
  }
  
  /**
   * Asks the running application first; if that gives null or "??", asks the bootloader instead,
   * and a "??" from the bootloader becomes null.
   */
  private synchronized static String getMcuBootloaderVersionViaUsbMstpAsString() {
  	
  	String result = getMcuBootloaderVersionViaUsbMstpAsStringWhenInApp();

  	if (result == null || result.equals("??")) {
    	result = getMcuBootloaderVersionViaUsbMstpAsStringWhenInBootloader();
    	
    	if (result != null && result.equals("??")) {
    		result = null;
    	}
  	}
  	
		return result;
  }
  
  
  private synchronized static String getMcuBootloaderVersionViaUsbMstpAsStringWhenInApp() {

    // create the comm object
    final WinUsbConsoleConnection mstp = new WinUsbConsoleConnection(null);
    final McuTerminalCommunicator comm = new McuTerminalCommunicator(mstp);
		
  	mstp.openConnection();

  	String rx = "version "; 
		
  	done = false;
  	version = null;

  	final String searchFor = "Bootloader version";
  	// Same request as the software-version read but matching "Bootloader version" and passing 7
  	// instead of 6.
  	String mcuBootloaderRevision = comm.readInfoFromMcuAppConfig(searchFor, rx, 7, new LharRunableWithParameter() {
  		// store the version read from the mcu
  		@Override
  		public void run(Object... args) {
  			SwingUtilities.invokeLater(new Runnable() {
  				public void run() {
  					done = true;
						version = (String)args[0]; // bootloaderversion
  				}
  			});

  		}
  	}, true);
  	
  	return mcuBootloaderRevision;

  	
  }
  
  private synchronized static String getMcuBootloaderVersionViaUsbMstpAsStringWhenInBootloader() {

    // create the comm object
    final WinUsbConsoleConnection gateWayConnection = new WinUsbConsoleConnection(null);

    
    final McuTerminalCommunicator comm = new McuTerminalCommunicator(gateWayConnection);
		
		gateWayConnection.openConnection();

  	String rx = "version ";
		
  	done = false;
  	version = null;

  	final String searchFor = "Bootloader version";
  	// Uses readInfoFromBootloaderAppConfig, the bootloader-side query, for devices that did not
  	// answer while in the application.
  	String mcuBootloaderRevision = comm.readInfoFromBootloaderAppConfig(searchFor, rx, 7, new LharRunableWithParameter() {
  		// store the version read from the mcu
  		@Override
  		public void run(Object... args) {
  			SwingUtilities.invokeLater(new Runnable() {
  				public void run() {
  					done = true;
						version = (String)args[0]; // bootloaderversion
  				}
  			});

  		}
  	}, true);

  	return mcuBootloaderRevision;

  	
  }

  
  /**
   * Leaves the device state unread by passing a fresh flag that the caller never sees.
   */
  public static void getMcuVersionInfo(String mcuVersionString,
  																		 Ref<Integer> majorVersionNumber, 
  																		 Ref<Double> minorVersionNumber, 
  																		 Ref<String> buildVersionLetter) {
  	getMcuVersionInfo(mcuVersionString, majorVersionNumber, minorVersionNumber, buildVersionLetter, new Ref<Boolean>(false));
  }
  
  public static void getMcuVersionInfo(String mcuVersionString,
  																		 Ref<Integer> majorVersionNumber, 
  																		 Ref<Double> minorVersionNumber, 
  																		 Ref<String> buildVersionLetter,
  																		 Ref<Boolean> mcuIsInBootloader) {
  	
  	// For null, empty or "??" input only a log line is written and none of the output references
  	// is set.
  	if (mcuVersionString == null || mcuVersionString.equals("")){
  		logger.writeWarning("No MCU version!");
  	}
  	else if (mcuVersionString.equals("??")) {
  		logger.writeSevere("MCU returned ?? trying to read version.  May be in bootloader.  Why? Read version=" + mcuVersionString);
  	}
  	else {
  		// The major is the number before the point. For example, "12.34A" gives major 12, version
  		// 12.34 and letter "A", and "6.10K" major 6. A parse failure here is not caught.
  		Integer major = Integer.parseInt(mcuVersionString.substring(0, mcuVersionString.indexOf('.')));
  		// For "3.87D" this yields version 3.87 and letter "D"; the letter is taken as the single
  		// last character whatever it is.
  		String hmm = mcuVersionString.substring(0, mcuVersionString.length()-1);
  		String lastCharacter = mcuVersionString.substring(mcuVersionString.length()-1, mcuVersionString.length());
  		Double version = Double.parseDouble(hmm);
  		
  		majorVersionNumber.set(major);
  		minorVersionNumber.set(version);
  		buildVersionLetter.set(lastCharacter);
  		
  		// check to see if the last character is a integer - this indicates we are in the bootloader
  		try {
  			// A digit as the last character, e.g. "3.012", sets mcuIsInBootloader true; the flag
  			// is never set false here, so the caller's initial value stays otherwise.
  			if (lastCharacter != null) {
  				Integer.parseInt(lastCharacter);
  				mcuIsInBootloader.set(true);  				
  				logger.writeWarning("Mcu is in Bootloader");
  			}
			} catch (Exception e) {
				// last character is not a digit - not in the bootloader
			}
  		
  	}
  	return;
  }
  
  /**
	 * 
	 * @param deviceAddress
	 * @param bootloaderVersionOut receives the bootloader version
	 * @return the mcu version, or null if it could not be read
	 */
	public static String getMcuAndBootloaderVersionAsString(DeviceAddress deviceAddress, Ref<String> bootloaderVersionOut) {
  	// Ethernet and MSTP are handled; for any other connection type both the result and
  	// bootloaderVersionOut stay unset.
  	logger.writeInfo("DeviceAddress=" + deviceAddress.getFullAddress());
  	
		String mcuVersionString = null;
		Ref<String> bootloaderVersion;
	  if (deviceAddress.isEthernetConnection()) {
	  	// singleRead is false, so up to five attempts are made; the bootloader version is then
	  	// read from the same page independently.
	  	mcuVersionString = getMcuVersionViaEthernetAsString(deviceAddress.getAddress(), false);
	  	
  		bootloaderVersion = new Ref<String>(null);
	  	getBootloaderVersion(deviceAddress.getAddress(), bootloaderVersion);
	    	bootloaderVersionOut.set(bootloaderVersion.get());
	  		
  	}
	  else if (deviceAddress.connectionType == ConnectionType.MSTP) {	    	
      // The USB reads run only when WinUsb.openMstp reports success; otherwise null is returned
      // and bootloaderVersionOut is left unchanged.
      boolean open = WinUsb.openMstp();
      if (open) {	    		 
        mcuVersionString = Hardware.getMcuVersionViaUsbMstpAsString();
      	bootloaderVersionOut.set(Hardware.getMcuBootloaderVersionViaUsbMstpAsString());
      }
	  }
      
		return mcuVersionString;
	}

	/**
	 * The bootloader version is read as a side effect and discarded; for "3.87D" this returns
	 * 3.87, and null if the version could not be read.
	 */
	public static Double getMcuVersionAsDouble(DeviceAddress deviceAddress) {
  	logger.writeInfo("DeviceAddress=" + deviceAddress.getFullAddress());
  	Ref<String> bootloader = new Ref<String>(null);
  	String mcuVersion = getMcuAndBootloaderVersionAsString(deviceAddress, bootloader);
  	Double version = null;
  	if (mcuVersion != null) {
	  	version = mcuStringVersionToDouble(mcuVersion);
  	}
  	return version;
	}
}
