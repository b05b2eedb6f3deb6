/**
 * Maps integer text ids to English strings for the user interface. Each TXT_ constant is an index
 * into the texts array that loadTexts fills, and getString looks a string up by that index.
 * Callers also build ids arithmetically, as a base id plus an offset, so the numeric order of the
 * constants carries meaning. loadTexts must run before the first getString call, because texts
 * stays null until then.
 */
public class Language {

    /**
     * Ids run from 0 to 94 without gaps, one per array entry. Adding a text means adding the
     * constant and the string at the same position; otherwise every later lookup shifts by one.
     */
    public static final int TXT_BACK = 0;
    public static final int TXT_CANCEL = 1;
    public static final int TXT_ADD_TEXT = 2;
    public static final int TXT_SAVE = 3;
    public static final int TXT_DEFAULT = 4;
    public static final int TXT_TO_SITE = 5;
    public static final int TXT_GET_HEAP = 6;
    public static final int TXT_CLEAR_HEAP = 7;
    public static final int TXT_RESIZE_SAVE = 8;
    public static final int TXT_PIC_FOLDER = 9;
    public static final int TXT_ICON_FOLDER = 10;
    public static final int TXT_FRAME_FOLDER = 11;
    public static final int TXT_SAVED_FOLDER = 12;
    public static final int TXT_VOL = 13;
    public static final int TXT_SHOW_ALERT = 14;
    public static final int TXT_SOUNDS = 15;
    public static final int TXT_SYS_CORD = 16;
    public static final int TXT_FILL_TOOL = 17;
    public static final int TXT_INSIDE = 18;
    public static final int TXT_QJPEG = 19;
    public static final int TXT_Q_BEST = 20;
    public static final int TXT_Q_HIGH = 21;
    public static final int TXT_Q_MEDIUM = 22;
    public static final int TXT_Q_LOW = 23;
    public static final int TXT_Q_ROUGH = 24;
    public static final int TXT_TITLE_SETTINGS_FORM = 25;
    public static final int TXT_SETTING_INFO = 26;
    public static final int TXT_TITLE_ABOUT_FORM = 27;
    public static final int TXT_TITLE_HEAP_CONTROL_FORM = 28;
    public static final int TXT_HEAP_TOTAL = 29;
    public static final int TXT_HEAP_FREE = 30;
    public static final int TXT_HEAP_GETTING = 31;
    public static final int TXT_FONT_SIZE = 32;
    public static final int TXT_FONT_SMALL = 33;
    public static final int TXT_FONT_MEDIUM = 34;
    public static final int TXT_FONT_LARGE = 35;
    public static final int TXT_FONT_STYLE = 36;
    public static final int TXT_FONT_BOLD = 37;
    public static final int TXT_FONT_ITALIC = 38;
    public static final int TXT_FONT_UNDERLINED = 39;
    public static final int TXT_TITLE_TEXT_FORM = 40;
    public static final int TXT_ENTRY_TEXT = 41;
    public static final int TXT_SETCOL = 42;
    public static final int TXT_COL = 43;
    public static final int TXT_RESIZE_WIDTH = 44;
    public static final int TXT_RESIZE_HEIGHT = 45;
    public static final int TXT_RESIZE_OPTIONS = 46;
    public static final int TXT_RESIZE_KEEP_ASPECT = 47;
    public static final int TXT_MENU_OPEN = 48;
    /**
     * Menu labels occupy the 15 consecutive ids from 48 (Open) to 62 (Exit).
     */
    public static final int TXT_MENU_WHITE_PAPER = 49;
    public static final int TXT_MENU_RESIZE = 50;
    public static final int TXT_MENU_SAVE = 51;
    public static final int TXT_MENU_EFFECTS = 52;
    public static final int TXT_MENU_ADJUST = 53;
    public static final int TXT_MENU_TEXT = 54;
    public static final int TXT_MENU_COLOR = 55;
    public static final int TXT_MENU_FONT = 56;
    public static final int TXT_MENU_ICON = 57;
    public static final int TXT_MENU_FRAME = 58;
    public static final int TXT_MENU_SETTINGS = 59;
    public static final int TXT_MENU_HEAP = 60;
    public static final int TXT_MENU_ABOUT = 61;
    public static final int TXT_MENU_EXIT = 62;
    /**
     * Effect labels occupy the 16 consecutive ids from 63 (Gray scale) to 78 (Lens).
     */
    public static final int TXT_EFF_GRAY_SCALE = 63;
    public static final int TXT_EFF_INVERT = 64;
    public static final int TXT_EFF_SEPIA = 65;
    public static final int TXT_EFF_SOFTEN = 66;
    public static final int TXT_EFF_EMBOSS = 67;
    public static final int TXT_EFF_STATIC = 68;
    public static final int TXT_EFF_EDGE_SOBEL = 69;
    public static final int TXT_EFF_EDGE_LAPLACE = 70;
    public static final int TXT_EFF_GLASS = 71;
    public static final int TXT_EFF_SOLARIZE = 72;
    public static final int TXT_EFF_MEDIAN = 73;
    public static final int TXT_EFF_SHARP = 74;
    public static final int TXT_EFF_CONTOUR = 75;
    public static final int TXT_EFF_RELIEF = 76;
    public static final int TXT_EFF_MOTION_BLUR = 77;
    public static final int TXT_EFF_LENS = 78;
    public static final int TXT_SYSTEM_FONT = 79;
    /**
     * PhotoAdjust reads its ten labels as TXT_ADJ_BRIGHTNESS + 0 through + 9. Ids 80 to 89 must
     * therefore stay consecutive and in the order of its items: brightness, contrast, black point,
     * white point, rotate right, rotate left, rotate 180, mirror, flip, channels.
     */
    public static final int TXT_ADJ_BRIGHTNESS = 80;
    public static final int TXT_ADJ_CONTRAST = 81;
    public static final int TXT_ADJ_BLACK_POINT = 82;
    public static final int TXT_ADJ_WHITE_POINT = 83;
    public static final int TXT_ADJ_ROTATE_RIGHT = 84;
    public static final int TXT_ADJ_ROTATE_LEFT = 85;
    public static final int TXT_ADJ_ROTATE_180 = 86;
    public static final int TXT_ADJ_MIRROR = 87;
    public static final int TXT_ADJ_FLIP = 88;
    public static final int TXT_ADJ_CHANNELS = 89;
    /**
     * PhotoAdjust labels its three channel toggles with TXT_ADJ_ALPHA + 0..2, and the leading
     * digits 1 to 3 in these strings match the number keys that toggle them there.
     */
    public static final int TXT_ADJ_ALPHA = 90;
    public static final int TXT_ADJ_RED_BLUE = 91;
    public static final int TXT_ADJ_BACK = 92;
    public static final int TXT_MENU = 93;
    public static final int TXT_APPLY = 94;

    PhotoEditorMIDlet midlet;
    /**
     * Null until loadTexts runs; index i holds the text for the constant whose value is i.
     */
    String texts[];

    public Language(PhotoEditorMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Builds a fresh array on each call, replacing any earlier one. Entries are in id order, so
     * the 95 strings line up with constants 0 to 94. Some texts repeat under different ids, such
     * as Colour at 42, 43 and 55.
     */
    public void loadTexts() {
        texts = new String[] {
            "Back",
            "Cancel",
            "Add",
            "Save",
            "Default",
            "To site",
            "Get heap",
            "Clear heap",
            "OK",
            "Pictures folder",
            "Icons folder",
            "Frames folder",
            "Saved folder",
            "Volume: ",
            "Show alert",
            "Sounds",
            "System coordinates",
            "Fill tool",
            "Inside",
            "JPEG quality",
            "Best",
            "High",
            "Medium",
            "Low",
            "Rough",
            "Settings",
            "Folders, e.g. c/Pictures/",
            "About",
            "Heap",
            "Total: ",
            "Free: ",
            "Got: ",
            "Size",
            "Small",
            "Medium",
            "Large",
            "Style",
            "Bold",
            "Italic",
            "Underlined",
            "Text",
            "Enter the text:",
            "Colour",
            "Colour",
            "Width",
            "Height",
            "Options",
            "Keep aspect",
            "Open",
            "White paper",
            "Resize",
            "Save",
            "Effects",
            "Adjust",
            "Text",
            "Colour",
            "Font",
            "Icon",
            "Frame",
            "Settings",
            "Heap",
            "About",
            "Exit",
            "Gray scale",
            "Invert",
            "Sepia",
            "Soften",
            "Emboss",
            "Static",
            "Edge Sobel",
            "Edge Laplace",
            "Glass",
            "Solarize",
            "Median",
            "Sharp",
            "Contour",
            "Relief",
            "Motion blur",
            "Lens",
            "System font",
            "Brightness",
            "Contrast",
            "Black point",
            "White point",
            "Rotate right",
            "Rotate left",
            "Rotate 180",
            "Mirror",
            "Flip",
            "Channels",
            "1 Alpha",
            "2 Red/blue",
            "3 Back",
            "Menu",
            "Apply"
        };
    }

    /**
     * Plain array lookup with no checks: an id outside 0 to 94 throws
     * ArrayIndexOutOfBoundsException, and a call before loadTexts throws NullPointerException.
     */
    public String getString(int id) {
        return texts[id];
    }
}
