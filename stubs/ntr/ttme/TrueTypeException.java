// Replacement for the TrueType font library ntr.ttme (TTME), which no registry serves:
// the exception thrown when a font can't be read or isn't registered.
package ntr.ttme;

public class TrueTypeException extends Exception {

    public TrueTypeException(String message) {
        super(message);
    }
}
