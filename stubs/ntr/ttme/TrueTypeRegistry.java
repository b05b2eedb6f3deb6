// Replacement for the TrueType font library ntr.ttme (TTME), which no registry serves:
// keeps the registered fonts by name; the TrueType data is parsed by Java SE's java.awt.Font.
package ntr.ttme;

import java.awt.Font;
import java.io.InputStream;
import java.util.Hashtable;

public class TrueTypeRegistry {

    public static TrueTypeRegistry instance = new TrueTypeRegistry();

    Hashtable fonts = new Hashtable();

    public void registerTrueType(String name, InputStream is) throws TrueTypeException {
        try {
            fonts.put(name, Font.createFont(Font.TRUETYPE_FONT, is));
        } catch (Exception e) {
            throw new TrueTypeException("Unreadable font " + name + ": " + e);
        }
    }

    public void deregisterAll() {
        fonts.clear();
    }

    Font getFont(String name) throws TrueTypeException {
        Font font = (Font) fonts.get(name);
        if (font == null) {
            throw new TrueTypeException("Font not registered: " + name);
        }
        return font;
    }
}
