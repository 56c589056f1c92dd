package za.co.tellalix.bacs.net.McuUtils;

import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.tools.LharByteConverter;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

public class Configuration {

	/**
	 * The app's version is always written to pAppMlmConfigFileVersion, even when the mcu data is
	 * null.
	 */
	private static LharLogger logger = new LharLogger(Configuration.class);
	
	public Configuration() {
		
	}

	
	/**
	 * 
	 * @param zipDataDescriptorMcu  config file data read from the mcu
	 * @param pMcuMlmConfigFileVersion  this value may be null
	 * @param pAppMlmConfigFileVersion  this value cannot be null
	 * @return true if the mcu's config file version matches the app's version
	 */
	public static boolean doesMcuAndAppConfigFileMatch(byte[] zipDataDescriptorMcu, Ref<String> pMcuMlmConfigFileVersion, Ref<String> pAppMlmConfigFileVersion) {
		
		int appVersion = SdoHelper.getMlmDataDescription().version;
		pAppMlmConfigFileVersion.set(appVersion + "");
		
		
		// Null mcu data returns false and leaves pMcuMlmConfigFileVersion unchanged.
		if (zipDataDescriptorMcu != null) {
			// the first four bytes hold the version and must match the app's version
			Integer iD = LharByteConverter.hexByteArrayToDecInt(zipDataDescriptorMcu, 0, 4);
			
			String iDS = null;
			
			// values above 100000 are not treated as a version
			if (iD != null && iD > 100000) {
				iD = null;
			}
			else if (iD == null) {
				iD = null;
			}
			else {
				iDS = String.valueOf(iD);
			}
					
			// The mcu version is set to null when the first four bytes give no value or a value
			// above 100000, so callers get null rather than an out-of-range number.
			pMcuMlmConfigFileVersion.set(iDS);

			// Only a decoded value equal to the app's version counts as a match.
			if (iD != null && (iD == null || iD == appVersion)) {
				logger.writeInfo(true);
				return true;
			}

			logger.writeInfo(false);
			return false;
		}

		return false;
	}


	/**
	 * Read the configuration file name for the given device address
	 * 
	 * @param sAddress
	 * @return configuration file name
	 */
	public static String getMcuConfigFileName(String sAddress) {
		
		String fileName = "D";
		String foundMyFile = null;
		
		if (foundMyFile != null && !foundMyFile.equals("")) {
			// keep your config file name
			fileName = foundMyFile;
			logger.writeInfo("config file name used: " + fileName);
		}
		else {
			logger.writeInfo("using default config file name: " + fileName);			
		}
		
	    // With the default name this gives "DCfg.fls".
	    return fileName + "Cfg" + ".fls";
	}

	
	public static String getMcuConfigFileVersion(String address) {
		return getMcuConfigFileVersion(address, null);
	}
	
	
	public static String getMcuConfigFileVersion(String serialNumAddress, byte[] zippedCompressedDataDescriptor) {
    
    String mACBACSMLMConfigFileName = getMcuConfigFileName(serialNumAddress);
    
	byte[] zipDataDescriptorMcu = null;
	Ref<Boolean> readResultOk = new Ref<Boolean>(false);
    zipDataDescriptorMcu = LharHttpDownloader.readFile(serialNumAddress, mACBACSMLMConfigFileName, readResultOk);

    // A failed read gives null. A read whose version is missing or above 100000 also gives null.
    if (readResultOk.get()) {
      final byte[] zipDataDescriptorMcuFinal = zipDataDescriptorMcu; 
      Ref<String> mcuConfigFileVersion = new Ref<String>(null);
      doesMcuAndAppConfigFileMatch(zipDataDescriptorMcuFinal, mcuConfigFileVersion, new Ref<String>(null));
	  return mcuConfigFileVersion.get();
    }

	return null;
	}
	

	/**
	 * Returns null when the read fails, false when it returns no data or the versions differ, and
	 * true only on a match.
	 */
	public static Boolean checkMCUConfigurationFile(String serialNumAddress, 
																ConnectionType connectionType, 
																Ref<String> returnMcuMlmConfigFileVersion) {
		
   		String mACBACSMLMConfigFileName = getMcuConfigFileName(serialNumAddress);
		
		byte[] zipDataDescriptorMcu = null;
		Ref<Boolean> readResultOk = new Ref<Boolean>(false);
		zipDataDescriptorMcu = LharHttpDownloader.readFile(serialNumAddress, mACBACSMLMConfigFileName, readResultOk);

		int retries = 3;
		
		String notFoundError = String.format("**********No config file named '%s' found on mcu '%s'", mACBACSMLMConfigFileName, serialNumAddress);
				
			if (readResultOk.get()) {
				
    			boolean comparisionResult = false;

    				if (zipDataDescriptorMcu == null) {
    					// the read reported success but returned no data
    					logger.writeWarning(notFoundError + " else");

    					comparisionResult = false;
    				}
    				else {
    	  				// test if the mcu and the app contain the same version
    					final Ref<String> ver = new Ref<String>(null);
    					final Ref<String> appVer = new Ref<String>(null);

    					comparisionResult = doesMcuAndAppConfigFileMatch(zipDataDescriptorMcu, ver, appVer);
    					if (!comparisionResult) {
    						logger.writeWarning(String.format("MlmDataDescriptor not up to date. MCUDataDesciptorVersion=%s, AppDataDescriptorVersion=%s", ver.get(), appVer.get()));
    					}
    
    					// This is set even when the versions differ and may be null, so callers
    					// can report what the mcu holds.
    					returnMcuMlmConfigFileVersion.set(ver.get());

    				}

    			return comparisionResult;
    		}
		
	  	return null;
	}
	
}
