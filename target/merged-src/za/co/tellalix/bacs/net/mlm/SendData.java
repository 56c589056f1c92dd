package za.co.tellalix.bacs.net.mlm;

import java.util.HashMap;

// Holds data fields to write, keyed by device serial and then by nested integer indexes
class SendData {
  /**
   * The map passed in is stored directly and shared with the caller.
   */
  public HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> dataFieldsToWrite = null;

  public SendData(HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> dataFieldsToWrite) {
    this.dataFieldsToWrite = dataFieldsToWrite;
  }

  @Override
  public String toString() {
    // Returns null when no map is held.
    if (dataFieldsToWrite != null)
      return dataFieldsToWrite.toString();
    return null;
  }

}
