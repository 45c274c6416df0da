/*
 * Drops one or more publications given as a list of names. Under the global lock and in
 * schema-changing mode, execute requires that nothing awaits synchronization and that nothing is
 * uncommitted. It unloads the database's publication set, then for each name queries
 * syspublications and deletes that publication's rows from sysarticles and syspublications. Any
 * error rolls back the whole batch, and a single commit follows once every name has been handled.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;

final class PrepStmtDropPublication extends PrepStmtBase {

    private ExprList   _pub_list;
    
    private boolean    _drop_if_exists;


    PrepStmtDropPublication(
        JrConnection conn, Lexer lexer, ExprList pub_list, boolean if_exists )
    {
        super( conn, lexer, (byte) 21 );

        _pub_list = pub_list;
        _drop_if_exists = if_exists;
    }


    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ){

			_conn.setSchemaChangingOn();
			try {
				// Verify that no rows still require synchronization before
				// allowing changes to publications.

				JrDatabase db = _conn.getDatabase();
				db.verifyNoSync();

				// There must not be pending work inside the transaction.
				
				_conn.checkAllCommitted( null );

				db.getPublications().unload();
			
				PreparedStatement stmt = _conn.prepareStatement(
					"SELECT publication_id, last_sync_sent, last_sync_confirmed " +
					"FROM syspublications WHERE publication_name = ? " );
				
                try {
				    for( ExprList l = _pub_list; l != null; l = l.getRightList() ) {
					    ExprName n = (ExprName)l.getLeft();
                        boolean found;
                        int pub_id = -1;
						String name = n.getName();
						stmt.set( 1, name );

						ResultSet rs = stmt.executeQuery();

						// found is assigned inside the condition; pub_id stays -1 when no row
						// matches the name.
						if( found = rs.next() )  pub_id = rs.getInt( 1 );

						if( found ) {
							// A publication with id 0 is refused, and so is one whose
							// last_sync_sent (column 2) differs from last_sync_confirmed (column
							// 3).
							if( pub_id == 0 ) {
								JrException.throwException( -121, "reserved publication:" + n.getName() );
							} else if( rs.getInt(2) != rs.getInt(3) ) {
								JrException.throwException( -952 );
							}
						} else if( !_drop_if_exists ) {
							JrException.throwException( -280, name );
						}
						
						rs.close();

						// The deletes run only after rs is closed, and article rows are removed
						// before the syspublications row with the same id.
						if( found ) {
							_conn.executeSql( "DELETE FROM sysarticles WHERE publication_id = " + pub_id );
							_conn.executeSql( "DELETE FROM syspublications WHERE publication_id = " + pub_id );
						}
					}
                } catch( ULjException e ) {
                   try {
                        _conn.rollbackInternal();
                   } catch( ULjException e2 ) { }

                   throw e;
                } finally {
				    stmt.close();
                }
				
				_conn.commitInternal();
			} finally {
				_conn.setSchemaChangingOff();
			}
		}

        return true;
    }

}
