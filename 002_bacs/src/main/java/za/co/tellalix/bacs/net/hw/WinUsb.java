package za.co.tellalix.bacs.net.hw;

import java.util.concurrent.Callable;

import za.co.tellalix.bacs.net.hw.mstp.MstpFrame;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharThread;

/**
 * Encapsulates access to USB-UART and/or MSTP.
 * 
 */
public class WinUsb {
	
    /**
     * Every method takes MSTP_LOCK before UART_LOCK. Keeping this single order prevents deadlock
     * between opening and closing calls.
     */
    private static Object UART_LOCK = new Object();
    private static Object MSTP_LOCK = new Object();
    private static boolean uartOpen = false;
    private static boolean mstpOpen = false;
    
    private static LharLogger logger = new LharLogger(WinUsb.class);

    native private static int writeMstpData(MstpFrame frame);
    
    native private static boolean polForFrame();
    
    native private static MstpFrame readMstpData();
    
    native private static void abortMstp();
    
    native private static int writeUartData(byte[] data);
    
    native private static byte[] readUartData();
    
    native private static void abortUart();
    
    
    /**
     * MSTP and UART share one device. It is opened only when neither is open and closed only when
     * both are closed.
     */
    native private static boolean openDevice();
    native private static boolean closeDevice();

    /**
     * Open the MSTP and UART if not already open. If UART was open, just flag MSTP as open.
     * @return true if MSTP is open, false on error.
     */
    static public boolean openMstp() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
    			if (!mstpOpen) {
    				if (!uartOpen) {
    					// Repeated loadLibrary calls for an already loaded library do nothing.
    					System.loadLibrary("winusbdll");
    					mstpOpen = openDevice();
    				}
    				else
    					mstpOpen = true;
    			}
    				
    			return mstpOpen;
    		}
    	}
    }
    
    /**
     * Close the MSTP and if UART is false close the device.
     * @return false (after the call).
     */
    static public boolean closeMstp() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
	    		if (mstpOpen) {
		    		mstpOpen = false;
		    		// The flag is cleared before the abort, so a readMstp loop in another thread
		    		// stops on its next check.
		    		abortMstp();
		    		logger.writeInfo("Mstp abort");
	    		}
	    		
	    		// The device stays open while UART still uses it.
	    		if (!mstpOpen && !uartOpen)
	    			closeDevice();
	    		
	    		return mstpOpen;
    		}
    	}
    }
    
    /**
     * Open the UART and MSTP if not already open. If MSTP was then open, just flag UART as open.
     * @return true if UART is open, false on error.
     */
    static public boolean openUart() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
    			// If MSTP already opened the device, UART is only flagged as open.
    			if (!mstpOpen && !uartOpen) {
    				System.loadLibrary("winusbdll");
    				uartOpen = openDevice();
    			}
    			else
    				uartOpen = true;
    			
    			return uartOpen;
    		}
    	}
    }
    
    /**
     * Close the UART and if MSTP is false close the device.
     * @return false (after the call).
     */
    static public boolean closeUart() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
	    		if (uartOpen) {
		            uartOpen = false;
		            abortUart();
	    		}
	            
	            // The device stays open while MSTP still uses it.
	            if (!mstpOpen && !uartOpen)
	            	closeDevice();
	            
	            return uartOpen;
    		}
    	}
    }
    
    /**
     * Polls for a frame while MSTP is open and returns the first one read.
     */
    static public MstpFrame readMstp() {
    	// Busy-polls without sleeping. It returns null once MSTP is closed, or when a polled read
    	// yields nothing.
    	while (isMstpOpen()) {
    		if (polForFrame()) {
    			MstpFrame data = readMstpData();
	            if (data != null)
	            	return data;
	            else {
	            	logger.writeSevere("readMstpData == null");
	            	break;
	            }
    		}
    	}
    	
    	logger.writeInfo("mstp read end");
    	
    	return null;
    }

    static public int writeMstp(MstpFrame data) {
    	// Returns 0, without calling native code, when MSTP is closed.
    	if (WinUsb.isMstpOpen())
    		return writeMstpData(data);
    	else {
    		return 0;
    	}
    }
    
    static public byte[] readUart() {
    	if (WinUsb.isUartOpen())
    		return readUartData();
    	else {
    		// When the UART is closed, the result is an empty array rather than null.
    		return new byte[0];
    	}
    }
    
    static public Integer writeUart(final byte[] data) {
    	
    	int maxRunSeconds = 5;
    	boolean interrupt = true;
		// The write runs on a helper thread with a five-second limit and is interrupted if it
		// takes longer. The callable yields null when the UART is closed.
		Integer retVal = (Integer) LharThread.runAsThreadAndKillIfNotDoneInTime(maxRunSeconds, new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
            	if (WinUsb.isUartOpen())
            		return writeUartData(data);
            	else {
            		return null;
            	}
            }
            
        }, interrupt);
		
		if (retVal != null)
			return retVal;
		else
			return null;
    }
    
    static public boolean isMstpOpen() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
    			return mstpOpen;
    		}
    	}
    }
    
    static public boolean isUartOpen() {
    	synchronized(MSTP_LOCK) {
    		synchronized(UART_LOCK) {
    			return uartOpen;
    		}
    	}
    }

	/**
	 * Holds a single static listener. Setting it replaces any earlier one.
	 */
	public static ConnectionListener connectionListener = null;
    
    public static void UsbDisConnected () {
    	if (connectionListener != null)
    		connectionListener.connectDisconnect(false);

    	logger.writeInfo("Disconnect");
    }
    
    public static void UsbConnected () {
    	if (connectionListener != null)
    		connectionListener.connectDisconnect(true);
    	
    	logger.writeInfo("Connect");
    }
}
