/*
 * Builds an HTTP-backed SyncSession from the connection info and GUID generator. It creates an
 * HTTP connection and wraps it in a ProtocolStream with an HTTP liveness task factory and the
 * default syntax. It then passes the stream to SyncSessionUL30 with the flag `true`.
 */
package com.welredex.ml16.uljclient.sync;

import com.welredex.ml16.uljprotocol.LivenessTaskFactory;
import com.welredex.ml16.uljprotocol.ProtocolStream;
import com.welredex.ml16.uljprotocol.SyncSchema;
import com.welredex.ml16.uljsyncstrm.SyncConnectionFactory;
import com.welredex.ml16.uljutil.IGuidGenerator;

import java.io.IOException;

public class SyncSessionFactory {
    public static SyncSession createHTTPSession( SyncSchema schema, ISyncInfo connInfo, String defaultSyntax, IGuidGenerator guidGen ) throws IOException {
        return new SyncSessionUL30( schema, connInfo,
                new ProtocolStream( SyncConnectionFactory.createHTTPConnection( connInfo, guidGen ),
                        LivenessTaskFactory.createHTTPTaskFactory(), defaultSyntax ), true );
    }
}
