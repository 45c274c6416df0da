/*
 * Progress record for a sync. Getters expose received rows and bytes, sent bytes, the current
 * table name and table counts. The `add` methods take int increments, while the `set` methods
 * replace totals with long or int values. `reset` is provided for reuse across runs.
 */
package com.welredex.ml16.uljclient.sync;

public interface ISyncProgressData {
    public long 	getReceivedRowCount () ;
    public long 	getReceivedByteCount () ;
    public long 	getSentByteCount () ;
    public String 	getCurrentTableName() ;
    public int 		getTotalTableCount() ;
    public int 		getSyncedTableCount() ;

    public void addToReceivedRowCount (int cnt) ;
    public void addToSentDeletes (int cnt);
    public void addToSentInserts (int cnt);
    public void addToSentUpdates (int cnt);
    public void setTotalDownloadRowCount (long cnt) ;
    public void setTotalTableCount (int cnt) ;
    public void setCurrentTableName (String tableName) ;
    public void setSyncedTableCount (int rslt) ;
    public void setSentByteCount (long cnt);
    public void setReceivedByteCount (long cnt) ;
    public void reset ();

}
