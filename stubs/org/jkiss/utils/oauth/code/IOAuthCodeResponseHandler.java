// Stand-in for the host platform's OAuth library: where the authorization code arrives.
package org.jkiss.utils.oauth.code;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

public interface IOAuthCodeResponseHandler extends Closeable {
    void initServer() throws IOException;

    Future<String> requestCode();
}
