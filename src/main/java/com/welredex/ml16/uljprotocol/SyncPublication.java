/*
 * Mutable record of one publication's ids, name, download timestamp, and last sent and confirmed
 * sync values. set overwrites all six fields at once. The public fields start at zero with an
 * empty name.
 */
package com.welredex.ml16.uljprotocol;

public final class SyncPublication {
    public int log_id                = 0;
    public int phys_id               = 0;
    public String name               = "";
    public long download_timestamp   = 0;
    public int last_sync_sent        = 0;
    public int last_sync_confirmed   = 0;

    public void set(int log_id,
                    int phys_id,
                    String name,
                    long download_timestamp,
                    int last_sync_sent,
                    int last_sync_confirmed) {
        this.log_id = log_id;
        this.phys_id = phys_id;
        this.name = name;
        this.download_timestamp = download_timestamp;
        this.last_sync_sent = last_sync_sent;
        this.last_sync_confirmed = last_sync_confirmed;
    }
}
