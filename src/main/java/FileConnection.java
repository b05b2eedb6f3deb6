/*
 * Thin wrapper that opens a file connection from a URL through Connector.open and forwards each
 * call to it unchanged, so results and IOExceptions come straight from the platform
 * implementation. The connection opens in the constructor, and a URL naming another kind of
 * connection makes the cast throw ClassCastException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public class FileConnection {

    javax.microedition.io.file.FileConnection connection;

    public FileConnection(String url) throws IOException {
        connection = (javax.microedition.io.file.FileConnection) Connector.open(url);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    public long fileSize() throws IOException {
        return connection.fileSize();
    }

    public Enumeration list() throws IOException {
        return connection.list();
    }

    public boolean exists() {
        return connection.exists();
    }

    public void create() throws IOException {
        connection.create();
    }

    public void close() throws IOException {
        connection.close();
    }
}
