package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;

import za.co.tellalix.bacs.net.data.MMC;
import za.co.tellalix.tools.LharTime;

/**
 * Represents an reset log entry
 *
 */
public class ResetEntry {

  private MasterController offlineMc;

  private ResetEntry() {
    
  }

  public ResetEntry(MasterController offlineMc, long timeMillies, int command, int fromChannel, int loopNumber,
		    int fromTypeCode, int fromId, String cdoDescription, String serialNumber) {
    super();
    this.offlineMc = offlineMc;
    this.timeMillies = timeMillies;
    this.command = command;
    this.fromChannel = fromChannel;
    this.loopNumber = loopNumber;
    this.fromTypeCode = fromTypeCode;
    this.fromId = fromId;
    this.cdoDescription = cdoDescription;
    this.serialNumber = serialNumber;
  }
  public boolean isValidSerial()
  {
    // serialNumber must be non-null. A valid serial is exactly 8 characters and is not the literal
    // "empty".
    return !serialNumber.isEmpty() && !serialNumber.equals("empty") && serialNumber.length() == 8; //$NON-NLS-1$
  }
  /**
   * This overloads equals rather than overriding equals(Object), so collections and Object-typed
   * calls still compare by identity. Entries match on serial, channel and type code. The id, time
   * and command are ignored. A null serial never matches, and other must not be null.
   */
  public boolean equals(ResetEntry other)
  {
    if (this.serialNumber != null &&
        this.serialNumber.equals(other.serialNumber) &&
	this.fromChannel == other.fromChannel &&
	this.fromTypeCode == other.fromTypeCode)
    return true;
    return false;
  }

  public int command = -1;
  public int fromChannel;
  public int loopNumber;
  public int fromTypeCode;
  public int fromId;

  public String cdoDescription;
  public String serialNumber;
  public String masterSerialNumber;
  public long timeMillies;
  public boolean displayInTable = false;
  public boolean dontLog;

  public int resetCount;

  public String description;

  public String getCmdReadable() {
    return MMC.getMcCommandReadable(command) + " (" + command + ")"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public boolean areTwoPacketsWithinOneAndHalfSecond(ResetEntry other) {
    // The other entry's time is passed first, and the window is 1.5 seconds.
    return LharTime.isSecondsDiffLessThan(other.timeMillies, this.timeMillies, 1.5);
  }

  public String getTimeStr() {
    return LharTime.getTimeFrom(timeMillies);
  }

  @Override
  public String toString() {
    return String.format("time=%s, serial=%s, cmd=%s, desc=%s, ", getTimeStr(), serialNumber, command + "", cdoDescription); //$NON-NLS-1$
  }

  // Counts entries matching the given reset, skipping unlock commands and, unless included, entries marked dontLog
  public  static int getProblemCount(boolean includeDontLog, ArrayList<ResetEntry> allResets, ResetEntry reset){
    // The count starts at 1 for the given reset itself, which is skipped by identity in the loop.
    // Example: the list holds reset plus two matching entries, one marked dontLog. This gives 2,
    // or 3 when includeDontLog is true.
    int problemCount = 1; // as this one is always 1
    final boolean dontCountDontLogProblems = !includeDontLog;
    for (ResetEntry resetEntr:allResets){
      // 0x9B is 155, the command that getResetDesciption describes as "Network is now unlocked".
      if (resetEntr.command == 0x9B)
	continue;
      if (resetEntr == reset)
	continue;
      if (resetEntr.equals(reset)){
	boolean exclude = dontCountDontLogProblems && resetEntr.dontLog;

	if (!exclude)
	  problemCount++;
      }
    }
    return problemCount;
  }
  
  public static String getIdOrSerial(MasterController mc, NodesIdentifier nodesIdentifier, boolean offline, int channel, int type, int id, boolean incorporateAtCaseNode){
    String serial = null;
    // Online lookups use nodesIdentifier. Offline lookups use mc and yield no serial when mc is
    // null.
    if (!offline){
      serial = nodesIdentifier.getSerialFromChannelAndTcAndId(channel, type, id);
    }
    else{
      if (mc != null)
      {
	serial = mc.getNodeSerial(channel, type, id);
      }
    }

    String ret = null;
    if (incorporateAtCaseNode){
      // When no serial is found, the id is used instead, prefixed with "serial " or "id " when
      // incorporateAtCaseNode is set.
      ret = serial != null ? "serial " + serial : "id " + id; //$NON-NLS-1$ //$NON-NLS-2$
    }
    else{
      ret = serial != null ? serial : id + ""; //$NON-NLS-1$
    }

    return ret;
  }
  
  /**
   * Gets a readable description of a reset command.
   *
   * @param offlineMc controller used to look up node serials when offline
   * @param mc controller used to determine the connection type
   * @param nodesIdentifier used to look up node serials when online
   * @param offline whether offline lookup is used
   * @param command the command
   * @param channel the channel
   * @param type the type code
   * @param id the node id
   * @param serial serial or timestamp argument of the command
   * @return description
   */
  public static String getResetDesciption(MasterController offlineMc,MasterController mc, NodesIdentifier nodesIdentifier, boolean offline, int command, int channel, int type, int id, String serial) {
    
    String description = ""; //$NON-NLS-1$
    String typeCodeStr = NodeType.getTypeCodeString(type);

    // The lookup runs for every command, but only command 154 uses the result.
    String idOrSerial = getIdOrSerial(offlineMc, nodesIdentifier, offline, channel, type, id, true);
    switch (command) {
    case -1:
      description = String.format("No response to poll %s id %d %s", typeCodeStr, id, serial); //$NON-NLS-1$
      break;
    case 130:
        String resetSource;
        // mc must be non-null for command 130. For the other commands only offlineMc is consulted.
        if (mc.getConnectionType() == ConnectionType.USB)
            resetSource = "USB"; //$NON-NLS-1$
        else
            resetSource = "MCU"; //$NON-NLS-1$
        description = String.format("Network reset by %s id %d", resetSource, id); //$NON-NLS-1$
        
      break;
    case 129:
    {
      description = String.format("Network resolve started by %s id %d serial %s", typeCodeStr, id, serial); //$NON-NLS-1$

      break;
    }

    case 150:
      description = String.format("Locked network startup with timestamp %s", serial); //$NON-NLS-1$
      break;
    case 151:
      description = String.format("Use locked network address with timestamp %s", serial); //$NON-NLS-1$
      break;
    case 154:
      description = String.format("%s with %s is now poll master with timestamp %s", typeCodeStr, idOrSerial, serial); //$NON-NLS-1$
      break;
    case 155:
      description = String.format("Network is now unlocked"); //$NON-NLS-1$
      break;
    case 152:
    {
      String typeCodeStrForHost = typeCodeStr;
      description = String.format("%s with serial %s is now using id %d", typeCodeStrForHost, serial, id);  //$NON-NLS-1$
      break;
    }
    case 153:
    {
      String typeCodeStrForNode = typeCodeStr;
      description = String.format("%s with serial %s need an id", typeCodeStrForNode, serial); //$NON-NLS-1$

      break;
    }
    default:
      // Every command not listed above gives this fixed text.
      description = "cmd not an int"; //$NON-NLS-1$
      break;
    }

    return description;

  }

}
