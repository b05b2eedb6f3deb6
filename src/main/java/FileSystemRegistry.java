import java.util.Enumeration;

public class FileSystemRegistry {

    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
