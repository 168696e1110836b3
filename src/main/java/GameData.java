import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the game's records (the best score) in a named record store.
 */
public final class GameData
{
  RecordStore recordStore;

  /**
   * Opens the named store, making it when it is missing.
   */
  public final void openStore(String storeName)
  {
    try
    {
      // Passing true makes the store when it is missing. If opening fails, recordStore keeps its
      // old value and the error is only printed.
      this.recordStore = RecordStore.openRecordStore(storeName, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Gives the text of each record in the open store.
   */
  public final Vector readRecords()
  {
    Vector records = new Vector();
    try
    {
      // With no filter or comparator, records come in the store's own order. False means the
      // enumeration does not follow later changes.
      RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
      while (enumeration.hasNextElement()) {
        // Each record's bytes become a String in the platform's default encoding.
        records.addElement(new String(enumeration.nextRecord()));
      }
      enumeration.destroy();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return records;
  }

  public final void closeStore()
  {
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
