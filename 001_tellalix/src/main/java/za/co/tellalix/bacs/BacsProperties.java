/*
 * Gives typed access to the application's saved settings, held as text pairs in a Properties table
 * that falls back to a supplied defaults table. Each getter reads a fixed key and, when neither
 * table holds it, returns a hard-coded fallback. Flags are parsed with Boolean.parseBoolean and
 * numbers with Integer.parseInt. Each setter writes its value back as text, so a later getter on
 * the same instance sees it. Window geometry is stored under keys built from a frame's name. The
 * inner Log.File group reads and writes log-file settings through the same table.
 */
package za.co.tellalix.bacs;

import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.JInternalFrame;

public class BacsProperties extends Properties {
	/**
	 * Path of the settings file in the user's home directory, joined with the separator from
	 * Main.getSep(); this class only exposes the path and does not itself load or save the table.
	 */
	public static final String fileName = System.getProperty("user.home") + Main.getSep() + "bacs.properties";
	
	private static final String SERIALNO = "serialNo";
	private static final String IP_ADDR = "ipaddr";
	private static final String PORT = "port";
	
	private static final String NATIVELF = "nativelf";
	private static final String CUSTOMMESSAGE = "custommessage";
	private static final String SHOWFLOWNECKSIZE = "showflownecksize";
	private static final String SHOWFLOWAVERAGE = "showflowaverage";
	private static final String SHOWCHARTQUERY = "showchartquery";
	private static final String SHOWFLOWVSDISKPOS = "showflowvsdiskpos";
	private static final String SHOWADVANCEDPROPERTIES = "showadvancedproperties";
	private static final String SHOWDISABLEDSENSOR = "showdisabledsensor";
	private static final String SHOWMFOC = "showmfoc";
	private static final String USEPROJECTCHANNELS = "useprojectchannels";
	private static final String USEUTF8ENCODING = "useutf8encoding";
	
	private static final String EXTERNALSENSELOOP = "externalsenseloop";
	
	/**
	 * Each instance owns one Log, whose inner File object reads and writes this instance's table.
	 */
	Log log = new Log();
	
	private static final String AUTOSYNC = "autosync";
	private static final String BASICSYNC = "basicsync";
	private static final String OFFLINEPRJ = "offlineprj";
	private static final String SPLITPRJ = "splitprj";
	private static final String OFFLINERTG = "offlinertg";
	private static final String USEPROJECTS = "useprojects";
	private static final String SHOWRAWFLOW = "showrawflow";
	private static final String EDITTYPE = "edittype";
	private static final String EDITTESTERDEFAULTS = "edittesterdefaults";
	private static final String EDITHEATCUTOFF = "editheatcutoff";
	private static final String DIFFSETUP = "diffsetup";
	private static final String LOGSPECIALTEMP = "logspecialtemp";
	private static final String HEATERTOGGLE = "heatertoggle";
	private static final String HIDEPROJECTS = "hideprojects";
	private static final String DBLOGGING = "dblogging";
	private static final String USEGLOBALSERVERIP = "useglobalserverip";
	private static final String DBNAME = "dbname";
	private static final String EDITKEY = "editkey";
	private static final String DBLOGCOUNT = "dblogcount";
	
	private static final String LEVEL1 = "level1";
	private static final String LEVEL2 = "level2";
	private static final String LEVEL3 = "level3";
	private static final String LASTSECTION = "lastsection";
	private static final String LASTPROJECT = "lastproject";
	private static final String LASTSNAPSHOT = "lastsnapshot";
	private static final String PROJECTSFILE = "projectsfile";
	
	private static final String PRJSSERVERFILE = "prjsserverfile";
	private static final String LASTSETUPEXP = "lastsetupexp";
	private static final String LASTDBEXP = "lastdbexp";
	private static final String FLASHFILENAME = "flashfilename";
	
	private static final String LASTCONNECTTYPE = "lastconnecttype";
	private static final String LASTCHANNEL = "lastchannel";
	private static final String LASTUSER = "lastuser";
	
	private static final String ALLCOMM = "allcomm";
	
	private static final String RMISERVERPORT = "rmiserverport";
	private static final String RMISERVERADDRESS = "rmiserveraddress";
	private static final String GLOBALSERVERADDRESS = "globalserveraddress";
	private static final String SERVERHOSTADDRESS = "serverhostaddress";
	
    private static final String VWSERIALNO = "vwserialno";
    
    private static final String TESTMCU = "testmcu";

	/**
	 * Lookups search this table first, then defaultProps, then the fallback a getter passes.
	 * Example: if defaultProps holds port=6000 and nothing was set here, getPort() returns "6000"
	 * rather than "5000".
	 */
	public BacsProperties(Properties defaultProps) {
		super(defaultProps);
	}

	/**
	 * Marked deprecated so that raw string-key reads from other classes draw a compiler warning;
	 * the typed accessors in this class use it without that warning because they sit in the same
	 * class.
	 */
	@Override
	@Deprecated
	public String getProperty(String key) {
		return super.getProperty(key);
	}
	
	@Override
	@Deprecated
	public String getProperty(String key, String defaultValue) {
		return super.getProperty(key, defaultValue);
	}
	
	@Override
	@Deprecated
	public synchronized Object setProperty(String key, String value) {
		return super.setProperty(key, value);
	}
	
	public void setSerialNo(String no){
		setProperty(SERIALNO, no);
	}
	
	public String getSerialNo(){
		// No fallback is given, so this returns null when the serial number is stored in neither
		// this table nor the defaults.
		return getProperty(SERIALNO);		
	}

	public void setVWSerialNo(String no){
		setProperty(VWSERIALNO, no);
	}
	
	public String getVWSerialNo(){
		return getProperty(VWSERIALNO, "08030505");		
	}
	
	public void setIpAddress(String pIpAddress) {
		setProperty(IP_ADDR, pIpAddress);		
	}
	
	public String getIpAddress(){
		// Returns null when no address is stored here or in the defaults.
		return getProperty(IP_ADDR); 		
	}
	
	public String getPort(){
		// The port is kept and returned as text, with "5000" when unset; any parsing to a number
		// is left to the caller.
		return getProperty(PORT, "5000");		
	}
	
	public void setport(String port){
		setProperty(PORT, port);		
	}
	
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other stored text,
	 * such as "yes" or "1", reads as false.
	 */
	public boolean isNativeLf(){
		return Boolean.parseBoolean(getProperty(NATIVELF,"false"));
	}
	
	public void setFrameBounds(Rectangle b){
		setProperty("frame.x", Integer.toString(b.x));
		setProperty("frame.y", Integer.toString(b.y));
		setProperty("frame.width", Integer.toString(b.width));
		// The height key is spelled frame.hight here and in getFrameBounds; both must use the same
		// spelling or the stored height is not read back.
		setProperty("frame.hight", Integer.toString(b.height));
	}
	
	/**
	 * With nothing stored this yields x=10, y=10, width 640, height 480. A stored value that is
	 * not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public Rectangle getFrameBounds(){
		String value = "";
		Rectangle b = new Rectangle();
		value = getProperty("frame.x", "10");
		b.x = Integer.parseInt(value);
		value = getProperty("frame.y", "10");
		b.y = Integer.parseInt(value);
		value = getProperty("frame.width", "640");
		b.width = Integer.parseInt(value);
		value = getProperty("frame.hight", "480");
		b.height = Integer.parseInt(value);
		return b;
	}

	public void setFrameState(int state){
		// Stored as decimal text; getFrameState returns 0 when unset and throws
		// NumberFormatException on a non-integer value.
		setProperty("frame.state", Integer.toString(state));
	}
	
	public int getFrameState(){
		int state = Integer.parseInt(getProperty("frame.state", "0"));
		return state;
	}
	/**
	 * Store if the frame is visible or not. Default is true (visible);
	 * @param f JInternalFrame for which visibility must be stored.
	 */
	public void setInternalFrameVisible(JInternalFrame f){
		// Keys are built from the frame's name, e.g. a frame named "log" uses iframe.log.visible.
		// Frames with the same name share one entry, and a frame with no name uses
		// iframe.null.visible.
		setProperty("iframe." + f.getName() + ".visible", Boolean.toString(f.isVisible()));
	}
	
	/**
	 * 
	 * @param f JInternalFrame for which we query the properties
	 * @return true if the internal frame is visible
	 */
	public boolean getInternalFrameVisible(JInternalFrame f){
		// The "true" fallback means a frame with no stored entry is reported as visible.
		String s = getProperty("iframe." + f.getName() + ".visible", "true");
		return Boolean.parseBoolean(s);
	}
	
	/**
	 * Store the Bounds of the internal frame in the properties
	 * 
	 * @param f Frame to store in the properties
	 */
	public void setInternalFameBounds(JInternalFrame f){
		Rectangle b = f.getBounds();
		setProperty("iframe." + f.getName() + ".x", Integer.toString(b.x));
		setProperty("iframe." + f.getName() + ".y", Integer.toString(b.y));
		setProperty("iframe." + f.getName() + ".width", Integer.toString(b.width));
		// Uses the same hight spelling that getInternalFameBounds reads.
		setProperty("iframe." + f.getName() + ".hight", Integer.toString(b.height));
	}	
	
	/**
	* get the bounds of the internal frame
	*
	* @param f The internal frame for which the bounds is needed.
	* @return The Rectangle of the internal frame.
	*/
	public Rectangle getInternalFameBounds(JInternalFrame f){
		String value = "";
		Rectangle b = new Rectangle();
		// Every part falls back to 0, so a frame that was never saved gets an empty rectangle at
		// the origin; a width or height of 0 tells the caller nothing was stored.
		value = getProperty("iframe." + f.getName() + ".x", "0");
		b.x = Integer.parseInt(value);
		value = getProperty("iframe." + f.getName() + ".y", "0");
		b.y = Integer.parseInt(value);
		value = getProperty("iframe." + f.getName() + ".width", "0");
		b.width = Integer.parseInt(value);
		value = getProperty("iframe." + f.getName() + ".hight", "0");
		b.height = Integer.parseInt(value);
		return b;
	}
	
	public void setAutoSync(Boolean bvalue){
		// "" + bvalue turns a null Boolean into the text "null", which the matching is...Enabled
		// getter then reads as false; the other Boolean setters below behave the same way.
		setProperty(AUTOSYNC,"" + bvalue);
	}
	
	public void setBasicSync(Boolean bvalue){
		setProperty(BASICSYNC,"" + bvalue);
	}
	
	public void setOfflinePrj(Boolean bvalue){
		setProperty(OFFLINEPRJ,"" + bvalue);
	}
	
	public void setSplitPrj(Boolean bvalue){
		setProperty(SPLITPRJ,"" + bvalue);
	}
	
	public void setOfflineRtg(Boolean bvalue){
		setProperty(OFFLINERTG,"" + bvalue);
	}
	
	public void setSetupDiffuserType(boolean bvalue){
		setProperty(DIFFSETUP,"" + bvalue);
	}
	
	public void setUseProjects(Boolean bvalue){
		setProperty(USEPROJECTS,"" + bvalue);		
	}
	
	public void setShowRawFlow(Boolean bvalue){
		setProperty(SHOWRAWFLOW,"" + bvalue);		
	}
	
	public void setEditType(Boolean bvalue){
		setProperty(EDITTYPE,"" + bvalue);		
	}
	
	public void setEditTesterDefaults(Boolean bvalue){
		setProperty(EDITTESTERDEFAULTS, "" + bvalue);
	}
	
	public void setHeatCutOFf(Boolean bvalue){
		setProperty(EDITHEATCUTOFF, "" + bvalue);
	}
	
	public void setAllComm(Boolean bvalue){
		setProperty(ALLCOMM, "" + bvalue);
	}

	public void setLogSpecialTemp(Boolean bvalue){
		setProperty(LOGSPECIALTEMP, "" + bvalue);
	}
	
	public void setHeaterToggle(Boolean bvalue){
		setProperty(HEATERTOGGLE, "" + bvalue);
	}
	
	public void setHideProjects(Boolean bvalue){
		setProperty(HIDEPROJECTS, "" + bvalue);
	}

	public void setLevel1(String svalue){
		setProperty(LEVEL1, svalue);
	}
	
	public void setLevel2(String svalue){
		setProperty(LEVEL2, svalue);
	}
	
	public void setLevel3(String svalue){
		setProperty(LEVEL3, svalue);
	}
	
	public void setLastSection(String svalue){
		setProperty(LASTSECTION, svalue);
	}
	
	public void setLastProject(String svalue){
		setProperty(LASTPROJECT, svalue);
	}
	
	public void setLastSnapshot(String svalue){
		setProperty(LASTSNAPSHOT,svalue);
	}
	
	public void setProjectsFile(String svalue){
		setProperty(PROJECTSFILE, svalue);
	}
	
	public void setServerProjectsFile(String svalue){
		setProperty(PRJSSERVERFILE, svalue);
	}
	
	public void setLastSetupExp(String svalue){
		setProperty(LASTSETUPEXP, svalue);
	}
	
	public void setLastDbExp(String svalue){
		setProperty(LASTDBEXP, svalue);
	}
	
	public void setdbLogging(Boolean bvalue){
		setProperty(DBLOGGING,"" + bvalue);
	}
	
	public void setGlobalServerIp(Boolean bvalue){
		setProperty(USEGLOBALSERVERIP, "" + bvalue);
	}
	
	public void setdbName(String svalue){
		setProperty(DBNAME, svalue);
	}
	
	/**
	 * Stored as decimal text and read back by getdbLogcount with Integer.parseInt.
	 */
	public void setdbLogcount(int n){
		setProperty(DBLOGCOUNT,"" + n);
	}
	
	public boolean isOfflinePrjEnabled(){
		return Boolean.parseBoolean(getProperty(OFFLINEPRJ,"false"));
	}
	
	public boolean isSplitPrjEnabled(){
		return Boolean.parseBoolean(getProperty(SPLITPRJ,"false"));
	}
	
	public boolean isOfflineRoutingEnabled(){
		return Boolean.parseBoolean(getProperty(OFFLINERTG,"false"));
	}
	
	public boolean isAutoSyncEnabled(){
		return Boolean.parseBoolean(getProperty(AUTOSYNC,"false"));
	}
	
	public boolean isBasicSyncEnabled(){
		// Unlike most flags here, basic sync reads as true when unset.
		return Boolean.parseBoolean(getProperty(BASICSYNC,"true"));
	}
	
	public boolean isProjectsEnabled(){
		return Boolean.parseBoolean(getProperty(USEPROJECTS,"false"));
	}
	
	public boolean isShowRawFlowEnabled(){
		return Boolean.parseBoolean(getProperty(SHOWRAWFLOW,"false"));
	}
	
	public boolean isEditTesterDefaultsEnabled(){
		return Boolean.parseBoolean(getProperty(EDITTESTERDEFAULTS, "false"));
	}
	
	public boolean isEditTypeEnabled(){
		return Boolean.parseBoolean(getProperty(EDITTYPE,"false"));
	}
	
	public boolean isHeatCufOffEnabled(){
		return Boolean.parseBoolean(getProperty(EDITHEATCUTOFF,"false"));
	}
	
	public boolean isDiffSetupEnabled(){
		return Boolean.parseBoolean(getProperty(DIFFSETUP,"false"));
	}
	
	public boolean isAllCOMM(){
		return Boolean.parseBoolean(getProperty(ALLCOMM,"false"));
	}
	
	public boolean isLogSpecialTempEnabled(){
		return Boolean.parseBoolean(getProperty(LOGSPECIALTEMP, "false"));
	}
	
	public boolean isHeaterToggleEnabled(){
		return  Boolean.parseBoolean(getProperty(HEATERTOGGLE,"false"));
	}
	
	public boolean isHideProjectsEnabled(){
		return Boolean.parseBoolean(getProperty(HIDEPROJECTS,"false"));
	}
	
	public boolean isdbLoggingEnabled(){
		return Boolean.parseBoolean(getProperty(DBLOGGING,"false"));
	}
	
	public boolean isGlobalServerIpEnabled(){
		return Boolean.parseBoolean(getProperty(USEGLOBALSERVERIP,"false"));
	}
	
	public String getLevel1(){
		// Empty string when unset, so callers never get null from the level getters.
		return getProperty(LEVEL1,"");
	}
	
	public String getLevel2(){
		return getProperty(LEVEL2,"");
	}
	
	public String getLevel3(){
		return getProperty(LEVEL3,"");
	}
	
	public String getLastSection(){
		return getProperty(LASTSECTION,"");
	}
	
	public String getLastProject(){
		// Falls back to test.prj in the user's home directory, joined with Main.getSep().
		return getProperty(LASTPROJECT,System.getProperty("user.home") + Main.getSep() + "test.prj");
	}
	
	public String getProjectsFile(){
		return getProperty(PROJECTSFILE,System.getProperty("user.home") + Main.getSep() + "projects.lst");
	}
	
	public String getSnapshotFile(){
		return getProperty(LASTSNAPSHOT, System.getProperty("user.home") + Main.getSep() + "test.snp");
	}
	
	public String getServerProjectsFile(){
		return getProperty(PRJSSERVERFILE,System.getProperty("user.home") + Main.getSep() + "projectsserver.lst");
	}	
	
	public String getLastSetupExp(){
		// Falls back to the home directory itself rather than to a file inside it.
		return getProperty(LASTSETUPEXP,System.getProperty("user.home"));
	}
	
	public String getLastDbExp(){
		return getProperty(LASTDBEXP,System.getProperty("user.home") + Main.getSep() + "exportdb.txt");
	}
	
	public String getdbName(){
		return getProperty(DBNAME, "");
	}
	
	public int getdbLogcount(){
		// Returns 0 when unset; a non-integer stored value throws NumberFormatException.
		return Integer.parseInt(getProperty(DBLOGCOUNT, "0"));
	}
	
		/**
		 * As a non-static inner class, each Log and its File are bound to the enclosing
		 * BacsProperties, so their getProperty and setProperty calls go to that instance's table
		 * and its defaults.
		 */
		public class Log{
		File file;
		
		public Log(){
			this.file = new File();
		}
		
		public class File{

			/**
			 * All log-file keys share the log.file. prefix, which sets them apart from the
			 * top-level keys.
			 */
			private static final String NAME = "log.file.name";
			private static final String ENABLE = "log.file.enable";
			private static final String NUMBER = "log.file.number";

			public String getName(){
				// Falls back to the relative name comms.log when no name is stored.
				return getProperty(NAME, "comms.log");
			}

			public void setName(String name){
				setProperty(NAME, name);
			}

			public boolean isEnabled() {return Boolean.parseBoolean(getProperty(ENABLE, "false"));}
			public void setEnabled(boolean enable){	setProperty(ENABLE, ""+enable);}

			/**
			 * Returns 0 when unset; Integer.parseInt throws NumberFormatException on a non-integer
			 * value.
			 */
			public int getNumber() {return Integer.parseInt(getProperty(NUMBER, "0"));}
			public void setNumber(int n){	setProperty(NUMBER, ""+n);}

		}

	}
	
	public boolean isCustomMessage(){
		return Boolean.parseBoolean(getProperty(CUSTOMMESSAGE,"false"));
	}
	
//	Default:
//	Value: false
	public void setCustomMessage(boolean enable){
		// new Boolean(enable).toString() stores the text "true" or "false", which isCustomMessage
		// parses back to the same flag.
		setProperty(CUSTOMMESSAGE, new Boolean(enable).toString());
	}
	
	public boolean isShowFlowNecksize(){
		return Boolean.parseBoolean(getProperty(SHOWFLOWNECKSIZE,"false"));
	}
	
	public boolean isShowFlowAverage(){
		return Boolean.parseBoolean(getProperty(SHOWFLOWAVERAGE,"false"));
	}

//	Default:
//	Value: false
	public boolean isShowChartQuery(){
		return Boolean.parseBoolean(getProperty(SHOWCHARTQUERY,"false"));
	}

	public boolean isShowFlowVsDiskpos(){
		return Boolean.parseBoolean(getProperty(SHOWFLOWVSDISKPOS,"false"));
	}

//	Default:
//	Value: false
	public boolean isShowAdvancedProperties(){
		return Boolean.parseBoolean(getProperty(SHOWADVANCEDPROPERTIES,"false"));
	}

//	Default:
//	Value: true
	public boolean isShowDisabledSensor(){
		// Disabled sensors are shown by default, because the fallback here is "true".
		return Boolean.parseBoolean(getProperty(SHOWDISABLEDSENSOR,"true"));
	}

//	Default:
//	Value: false
	public void setShowFlowNecksize(boolean enable){
		setProperty(SHOWFLOWNECKSIZE, new Boolean(enable).toString());
	}
	
//	Default:
//	Value: false
	public void setShowFlowAverage(boolean enable){
		setProperty(SHOWFLOWAVERAGE, new Boolean(enable).toString());
	}
	
//	Default:
//	Value: false
	public void setShowFlowVsDiskpos(boolean enable){
		setProperty(SHOWFLOWVSDISKPOS, new Boolean(enable).toString());
	}
	
//	Default:
//	Value: false
	public void setShowAdvancedProperties(boolean enable){
		setProperty(SHOWADVANCEDPROPERTIES, new Boolean(enable).toString());
	}
	
//	Default:
//	Value: true
	public void setShowDisabledSensors(boolean enable){
		setProperty(SHOWDISABLEDSENSOR, new Boolean(enable).toString());
	}	

	public boolean isProjectChannelsActive(){
		// Project channels count as active when the key is unset.
		return Boolean.parseBoolean(getProperty(USEPROJECTCHANNELS,"true"));
	}
	
	public boolean isUTF8EncodingEnabled(){
		return Boolean.parseBoolean(getProperty(USEUTF8ENCODING,"false"));
	}
	
//	Default:
//	Value: true
	public boolean isShowMfOc(){
		return Boolean.parseBoolean(getProperty(SHOWMFOC,"true"));
	}
	
	public void setShowMfOc(boolean enable){
		setProperty(SHOWMFOC, new Boolean(enable).toString());
	}
	
	/**
	 * isExternalSenseLoopEnabled
	 *
	 * @return true if we set the external sense loop software protection
	 */
	public boolean isExternalSenseLoopEnabled(){
		  // Reads as false unless the stored text is "true" in any letter case.
		  return Boolean.parseBoolean(getProperty(EXTERNALSENSELOOP,"false"));
	 }
	
	public void setProjectChannelsActive(boolean enable){
		setProperty(USEPROJECTCHANNELS, new Boolean(enable).toString());
	}

	public void setUTF8EncodingActive(boolean enable){
		setProperty(USEUTF8ENCODING, new Boolean(enable).toString());
	}
	
	
	public void setExternalSenseLoopActive(boolean enable){
		setProperty(EXTERNALSENSELOOP, new Boolean(enable).toString());
	}
	
	public void setShowChartQuery(boolean enable){
		setProperty(SHOWCHARTQUERY, new Boolean(enable).toString());
	}

	public void setFlashFileName(String absolutePath){
		setProperty(FLASHFILENAME, absolutePath);
	}
	
	public String getFlashFileName(){
		// With null as the fallback, this returns null when the key is in neither this table nor
		// the defaults, so callers must check for it.
		return getProperty(FLASHFILENAME, null);		
	}
	
	
	public String getLastConnection() {
		// Falls back to "TCPIP" when no connection type was saved.
		return getProperty(LASTCONNECTTYPE,"TCPIP");
	}
	
	public void setLastConnection(String sconnect){
		setProperty(LASTCONNECTTYPE,sconnect);
	}
	
	public String getLastChannel() {
		// The channel is kept as text, "1" when unset; converting it to a number is left to
		// callers.
		return getProperty(LASTCHANNEL,"1");
	}
	
	
	public void setLastChannel(String schannel){
		setProperty(LASTCHANNEL,schannel);
	}
	
	
	
	public String getLastAccessControlUser(){
		// Falls back to "0" when no user was saved.
		return getProperty(LASTUSER,"0");
	}
	
	public void setLastAccessControlUser(String sUser){
		setProperty(LASTUSER,sUser);
	}
	
	
	public String getRmiServerPort(){
		// The port is kept as text, "5001" when unset, and is not parsed here.
		return getProperty(RMISERVERPORT,"5001");
	}
	
	public void setRmiServerPort(String sport){
		setProperty(RMISERVERPORT,sport);
	}
	

	
	
	public void setEditPassword(String inputnew){
		setProperty(EDITKEY,inputnew);
		
	}
	
	public String getEditPassword() {
		return getProperty(EDITKEY,"password");
	}	
	
	public String getRmiServerAddress(){
		// Falls back to a fixed built-in address when unset; getGlobalServerAddress uses the same
		// fallback.
		return getProperty(RMISERVERADDRESS,"192.168.0.1");
	}
	
	public void setRmiServerAddress(String saddress){
		setProperty(RMISERVERADDRESS,saddress);
	}
	
	public String getGlobalServerAddress(){
		return getProperty(GLOBALSERVERADDRESS,"192.168.0.1");
	}
	
	public void setGlobalServerAddress(String saddress){
		setProperty(GLOBALSERVERADDRESS,saddress);
	}
	public String getServerHostAddress(){
		// Empty string when unset, unlike the other address getters, which fall back to a fixed
		// address.
		return getProperty(SERVERHOSTADDRESS,"");
	}
	
	public void setServerHostAddress(String saddress){
		setProperty(SERVERHOSTADDRESS,saddress);
	}
	
	 public boolean isTestMcu(){
         // Reads as false unless the stored text is "true"; no setter for this key is shown.
         return Boolean.parseBoolean(getProperty(TESTMCU,"false"));
    }
}
