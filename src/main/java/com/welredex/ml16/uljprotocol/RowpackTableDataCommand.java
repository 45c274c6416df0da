/*
 * Upload command that writes a prepared RowpackData after the command header.
 */
package com.welredex.ml16.uljprotocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RowpackTableDataCommand extends ProtocolCommand {

     public RowpackTableDataCommand(RowpackData rowPackData) throws IOException {
         super(19);
         _rows = rowPackData;
     }

     public void serialize(OutputStream out) throws IOException {
         writeHeader(out);
         RowPacker.writeRowpack(new DataOutputStream(out), _rows);
     }


     public int getTotalSize() throws IOException{
         // Computed on the first call as header size plus a null-stream sizing pass and cached
         // from then on, so rows appended later are not counted; -1 means not yet computed.
         if (_totalLen < 0) {
             _totalLen = serialized.size() + RowPacker.writeRowpack(null, _rows);
         }

      return _totalLen;
     }

    private RowpackData _rows;
    int _totalLen = -1;
}
