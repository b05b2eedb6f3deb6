/*
 * Runs a mobile photo editor and is the entry point that builds and connects every screen. The
 * constructor shows a splash screen, loads localized texts and then calls init(), which reads
 * tuning properties, detects the device's soft key codes, picks default folders, restores saved
 * settings and builds all forms through loading(). startApp() then creates the drawing canvas,
 * starts two repeating timer tasks on it and makes it current. After that, the canvas and the
 * adjustment screen call back into public methods here to apply an edit and return to the canvas.
 * The two command listeners and the item listener route every form and browser action through
 * shared fields such as currDirName, setBrowser, valcol and canvasW/canvasH. A background thread
 * collects garbage every garbheap milliseconds, and a bitmap font loaded from a resource is drawn
 * glyph by glyph.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PhotoEditorMIDlet extends MIDlet implements CommandListener, Runnable, ItemStateListener, ItemCommandListener, PlayerListener {
        
    /**
     * Localized text source; it must exist before loading() runs, because every command, form and
     * choice label is fetched from it.
     */
    Language lng = null;
    
    /**
     * Splash screen whose step counter tracks startup progress; startApp() sets it to null, so
     * anything that uses it, such as nextStep(), setKnownSoftKeyCodes() and the colour swatch
     * sizing, has to run before that.
     */
    TitlePSM psmtitle;
    PhotoCanvas canvas;
    PhotoAdjust adjust; 
    
    Display display;
    
    Timer timer;
    PhotoRepaint task;
    
    Timer iTimer;
    InversTask intask; 
    
    Thread thread = null;
    
    /**
     * Period in milliseconds of the canvas repaint task, which init() may replace with the
     * PSM-Repaint application property.
     */
    int timerepaint = 40;
    /**
     * Period in milliseconds of the second canvas timer task, which init() may replace with the
     * PSM-Inverse property.
     */
    int timeinverse = 500;
    /**
     * Pause in milliseconds between garbage collections in run(), which init() may replace with
     * the PSM-ClearHeap property.
     */
    int garbheap = 10000;
    
    /**
     * True while no collector thread is running; startThread() checks and clears it so that only
     * one thread is started.
     */
    boolean stopped  = true;
    boolean showalert = true;
    boolean playalert = true;
    /**
     * Settings flags, persisted by saveSetting(); cord picks the canvas coordinate base (true
     * gives 0, false gives 1) and inside turns on a scroll inset of a quarter of the canvas width.
     */
    boolean cord = false; 
    boolean filltool = false; 
    boolean inside = false;
    
    /**
     * Soft key codes are kept in one-element arrays so setKnownSoftKeyCodes() can overwrite slot 0
     * in place; the BlackBerry branch replaces rightSK with a two-element array, but only slot 0
     * is ever compared.
     */
    static int leftSK[] = {-6}; 
    static int rightSK[] = {-7}; 
    static int clearSK = -8; 
    static int backspaceSK = -11;
    
    static int volupSK = -5000;
    static int voldownSK = -5000;
    
    int SONYERICSSON = 0;
    int NOKIA = 1;
    int MOTOROLA = 2;
    int SAMSUNG = 3;
    int SIEMENS = 4;
    
    int PLATFORM = 0;
    
    String platform;
    String path; 
    
    int FONT_SIZE = 0;
    int FONT_STYLE = 0;
    
    Command command_back;
    Command command_cancel;
    Command command_add_text;
    
    Command command_save;
    Command command_default;
    Command command_getheap;
    Command command_clearheap;
    
    Command saveCommand;
    
    Command command_setImg;
    Command command_setIco;
    Command command_setFrm;
    Command command_setSave;
    Command command_setFold;
    
    StringItem si_total;
    StringItem si_free;
    StringItem si_getting;
    
    StringItem btnFimg;
    StringItem btnFico;
    StringItem btnFfrm;
    StringItem btnFsave;    

    Form form_info;
    Form form_setting;  
    Form form_text;  
    Form form_heap; 
    Form frm_wp; 
    
    TextField tf_width;
    TextField tf_height;
    ChoiceGroup cg_wp; 
    /**
     * Size of the current image, stored by createWP(); the keep-aspect logic in itemStateChanged()
     * scales the typed width or height by the ratio of these two values.
     */
    int canvasW = 0;
    int canvasH = 0;    
    
    Gauge hmonitor; 
    
    Gauge g_volume; 
    
    Form form_color; 
    ImageItem imageItem; 
    Image color; 
    Graphics gcolor; 
    
    Gauge g_red; 
    Gauge g_green; 
    Gauge g_blue;     
    /**
     * Colour being edited on the colour form, packed as 0xRRGGBB; the gauges, the hex text field
     * and the swatch are all kept in step with it.
     */
    int valcol = 0x0;
    TextField entValcol; 
    Command command_setColor; 
    
    ChoiceGroup cg_fontsize;
    ChoiceGroup cg_fontstyle;
    
    ChoiceGroup cg_settings;
    ChoiceGroup cg_qjpeg;
    
    Command command_web;
    
    TextField tb_new;
    TextField tb_icon;
    TextField tb_frame;
    TextField tb_save;
    
    TextField wordtext;
    
    /**
     * URL scheme prefix; urlToPath() strips exactly this many characters (eight) from a system
     * folder URL.
     */
    String filec = "file:///";
    String frame = "Frames/";
    String icon = "Icons/";
    String path_new = "/";
    String path_icon = "/";
    String path_frame = "/";
    String path_save = "/"; 
    
    /**
     * Total heap size captured while loading() runs; the "getting" label shows how far the heap
     * has grown past this baseline.
     */
    int firstmem; 
    
    /**
     * JPEG quality taken from qtable at index indexqt; the default index 1 gives 95, and the index
     * is what gets persisted, not the quality value itself.
     */
    int quality;
    int qtable[] = {100, 95, 80, 50, 30};
    int indexqt = 1;

    /**
     * Advances the splash progress counter; startup calls it fourteen times across the
     * constructor, init(), loading() and startApp(), and it must not run after startApp() clears
     * psmtitle.
     */
    public void nextStep(){
        psmtitle.step++; 
        psmtitle.repaint(); 
    }
    
    /**
     * Creates the canvas, starts its timers and shows it; the early return makes this run only
     * once, so resuming after a pause does not create a second canvas or more timers.
     */
    public void startApp() {
     if (canvas != null) {
         return;
     }
       
     canvas = new PhotoCanvas(this);  
     nextStep(); 
        
     // Each timer task gets its own Timer thread, so a slow run of the repaint task does not delay
     // the other task.
     timer = new Timer();
     task = new PhotoRepaint(canvas); 
     timer.schedule(task, 0, timerepaint);
     
     iTimer = new Timer();
     intask = new InversTask(canvas); 
     iTimer.schedule(intask, 0, timeinverse);
     
     if (canvas != null){
         // Applies the persisted flags to the new canvas, because loadSetting() ran before the
         // canvas existed; for example, with inside set and a 240-pixel-wide canvas, scrollInset
         // becomes 60.
         if(cord){
             canvas.coordBase = 0; 
         } else {
             canvas.coordBase = 1; 
         }   
         
         if(!inside){
             canvas.scrollInset = 0; 
         } else {
             canvas.scrollInset = canvas.width / 4; 
         } 
     }
        
     display.setCurrent(canvas); 
     // Releases the splash screen once the canvas is current.
     psmtitle = null; 
    }
    
    /**
     * Opens the adjustment screen on a given image; the setAdjust, setHistogram, rotateImage,
     * invertChanels and closeAdjust methods below are its ways back, and each one drops the screen
     * and shows the canvas again.
     */
    public void adjust(Image img){
        adjust = new PhotoAdjust(this, img);
        display.setCurrent(adjust); 
    }
    
    /**
     * Passes the chosen adjustment to the canvas first and only then drops the adjustment screen
     * and switches back to the canvas.
     */
    public void setAdjust(int mode, int param){       
        canvas.setAdjust(mode, param); 
        adjust = null; 
        display.setCurrent(canvas);
    }
    
    public void setHistogram(int position, int mode){ 
        canvas.setHistogram(position, mode); 
        adjust = null; 
        display.setCurrent(canvas);
    }
    
    public void rotateImage(int mode){
        canvas.rotateImage(mode);         
        adjust = null; 
        display.setCurrent(canvas);
    } 
    
    public void invertChanels(boolean alpha, boolean red, boolean back){
        canvas.invertChanels(alpha, red, back);         
        adjust = null; 
        display.setCurrent(canvas);
    } 
    
    public void closeAdjust(){
        adjust = null; 
        display.setCurrent(canvas);
    }
   
    /**
     * Handles commands from every form and from the folder browser; the tests are separate ifs
     * rather than an else chain, so each command is checked against all of them, although any one
     * object matches only one test.
     */
    public void commandAction(Command c, Displayable s) {
   
        if (c == command_back){ 
            display.setCurrent(canvas); 
        } 
        
        if (c == command_cancel){ 
            display.setCurrent(canvas);            
        } 
        
        if(c == command_add_text){
            
            // Maps the popup's index to an LCDUI size constant; the popup always has one of the
            // three entries selected, so one case always applies.
            switch(cg_fontsize.getSelectedIndex()){
                case 0: FONT_SIZE = Font.SIZE_SMALL;break;
                case 1: FONT_SIZE = Font.SIZE_MEDIUM;break;      
                case 2: FONT_SIZE = Font.SIZE_LARGE;break;                
            }

            // Style is rebuilt from zero each time; the LCDUI style constants are distinct bit
            // flags, so adding them works like OR (bold plus italic gives the same value as BOLD |
            // ITALIC).
            FONT_STYLE = 0;
            
            if(cg_fontstyle.isSelected(2)){
                FONT_STYLE += Font.STYLE_UNDERLINED;
            } 
            
            if(cg_fontstyle.isSelected(1)){
                FONT_STYLE += Font.STYLE_ITALIC;
            } 
            
            if(cg_fontstyle.isSelected(0)){
                FONT_STYLE += Font.STYLE_BOLD;
            }   
            
            // Entry 3 of the style group is the "Graph Font" choice, and it is passed as a flag
            // beside the text; FONT_SIZE and FONT_STYLE are left in fields for the canvas to read.
            canvas.srcString(wordtext.getString(), cg_fontstyle.isSelected(3)); 
            display.setCurrent(canvas);           
        }
        
        // getSetting() has to copy the folder fields into the path variables before saveSetting()
        // writes them; in the other order, stale paths would be stored.
        if (c == command_save) {
                getSetting();
                saveSetting(); 
                display.setCurrent(canvas);        
        }
        
        // Only deletes the stored record; the in-memory settings stay as they are until the next
        // start, when loadSetting() finds no record and writes the field defaults again.
        if (c == command_default) {
                defaultSetting(); 
                display.setCurrent(canvas);
        }           
        
        if (c == command_web) {
            try {
                platformRequest("http://www.author-site.example/");  
            } catch (Exception e) {
                System.out.println("Start browser:" + e.toString());  
            }    
        }
        
        if (c == command_getheap){
            clearHeap(this, true); 
        }
       
        if (c == command_clearheap){
            clearHeap(this, false);  
        }
        
        // Switches to the canvas before creating the blank image; the "0" prefix turns an empty
        // field into 0 instead of a parse error, so "" becomes 0 and "120" becomes 120.
        if (c == saveCommand && canvas != null){
            display.setCurrent(canvas); 
            canvas.createImage(Integer.parseInt("0"+tf_width.getString()), Integer.parseInt("0"+tf_height.getString()));
        }
        
        // Copies the browsed directory into whichever folder field opened the browser, as recorded
        // in setBrowser by the item command handler (0 pictures, 1 icons, 2 frames, 3 saves).
        if (c == command_setFold) { 
                if(setBrowser == 0){
                    tb_new.setString(currDirName);
                } else if (setBrowser == 1){
                    tb_icon.setString(currDirName);
                } else if (setBrowser == 2){
                    tb_frame.setString(currDirName);
                } else if (setBrowser == 3){
                    tb_save.setString(currDirName);
                }    
            
            display.setCurrent(form_setting);  
        }
        
        if (c == cm_back) { 
            // Goes up one directory by searching for a slash before the trailing one; with
            // "a/b/c/" the search starts at index 4, finds the slash at 3 and leaves "a/b/", while
            // "a/" finds nothing and goes back to the root list "/".
            int trunc = currDirName.lastIndexOf('/', currDirName.length() - 2);
            
            if (trunc != -1) {
                currDirName = currDirName.substring(0, trunc + 1);
            } else {
                currDirName = "/";
            }
            
            showCurrDir(this);
        }     
        
        if (c == cm_cancel) { 
            display.setCurrent(form_setting);
        } 
        
        if(c == command_setColor){
            canvas.stringColor(valcol); 
            display.setCurrent(canvas);            
        }
        
        // A selection in the implicit browser list opens the chosen entry, which is either a
        // subdirectory or "..", and then relists it.
        if (c == List.SELECT_COMMAND) {
            int pos = browser.getSelectedIndex();
            traverseDirectory(this, browser.getString(pos));
            showCurrDir(this);
        }
    }
    
    /**
     * Reacts to user edits on the settings, colour and blank-image forms, keeping linked widgets
     * and fields consistent as values change.
     */
    public void itemStateChanged(Item item) { 
        
        if(item == g_volume){
            // The gauge runs from 0 to 10 and the label shows ten times that, so 7 shows as 70;
            // vol keeps the raw 0 to 10 value for playSong().
            g_volume.setLabel(lng.getString(Language.TXT_VOL) + Integer.toString((g_volume.getValue() * 10)));
            vol = g_volume.getValue(); 
        } 
        
        // The positions in the settings group match the append order in loading(): 0 alerts, 1
        // sounds, 2 coordinate system, 3 fill tool, 4 inside scrolling.
        if(item == cg_settings){
            showalert = cg_settings.isSelected(0);
            playalert = cg_settings.isSelected(1);
            cord = cg_settings.isSelected(2); 
            filltool = cg_settings.isSelected(3); 
            inside = cg_settings.isSelected(4); 
            
            if (canvas != null){
                if(cord){
                    canvas.coordBase = 0; 
                } else {
                    canvas.coordBase = 1; 
                }  
                
                if(!inside){
                    canvas.scrollInset = 0; 
                } else {
                    canvas.scrollInset = canvas.width / 4; 
                }                 
            }
            
        } 
        
        // The popup index is used as a direct index into qtable, so the five popup entries and the
        // five table entries must stay the same length and in the same order.
        if(item == cg_qjpeg){
            indexqt = cg_qjpeg.getSelectedIndex(); 
            quality = qtable[indexqt]; 
        }        
        
        // With keep-aspect on, the height follows the width: for a 240x320 image, typing 120 gives
        // 320*120/240 = 160.
        if (item == tf_width && cg_wp.isSelected(0)){
            tf_height.setString(Integer.toString((canvasH * Integer.parseInt("0"+tf_width.getString())) / canvasW));  
        }
        
        // The reverse case: for the same 240x320 image, typing a height of 160 gives a width of
        // 240*160/320 = 120.
        if(item == tf_height && cg_wp.isSelected(0)){
            tf_width.setString(Integer.toString((canvasW * Integer.parseInt("0"+tf_height.getString())) / canvasH)); 
        }
        
        // Turning keep-aspect on resets both fields to the stored image size, so the ratio starts
        // from the real dimensions.
        if (item == cg_wp){
           if (cg_wp.isSelected(0)){
                tf_width.setString(Integer.toString(canvasW)); 
                tf_height.setString(Integer.toString(canvasH)); 
           }
        }
        
        // Moving any gauge rebuilds valcol from all three and redraws the swatch, which also
        // rewrites the hex text field.
        if (item == g_red || item == g_green || item == g_blue){
            readValcol(); 
            updateColor(); 
        }
        
        // Parses the typed text as hex; "ff8000" gives red 255, green 128 and blue 0. Text that
        // cannot be parsed is replaced by rebuilding valcol from the gauges.
        if (item == entValcol){
            try{
                changeColor(Integer.parseInt(entValcol.getString(), 16)); 
            } catch (NumberFormatException ex){
                readValcol(); 
                updateColor(); 
            } 
        }
    } 
    
    /**
     * Each Set button stores its folder field as the browser's starting directory and marks which
     * field the result goes back to, so command_setFold can write it back later.
     */
    public void commandAction(Command c, Item item) { 
      
        if(item == btnFimg){
            currDirName = tb_new.getString(); 
            setBrowser = 0;
            showCurrDir(this); 
            display.setCurrent(browser);             
        } else if(item == btnFico){
            currDirName = tb_icon.getString(); 
            setBrowser = 1;
            showCurrDir(this); 
            display.setCurrent(browser);              
        } else if(item == btnFfrm){
            currDirName = tb_frame.getString(); 
            setBrowser = 2;
            showCurrDir(this); 
            display.setCurrent(browser);              
        } else if(item == btnFsave){
            currDirName = tb_save.getString(); 
            setBrowser = 3;
            showCurrDir(this); 
            display.setCurrent(browser);              
        } 
    }
    
    /**
     * Builds all commands and secondary forms in a fixed order; it runs from init() while the
     * splash is still current, because the colour swatch takes its width from psmtitle.
     */
    public void loading(){ 
        // The glyph tables hold one slot per font and 256 entries per character, and they must be
        // allocated before loadFont() fills slot 0.
        fontImg = new Image[1];
        charWidth = new byte[256][1];
        fontHeight = new byte[1];
        xOffsets = new short[256][1];
        yOffsets = new short[256][1];
        fontColor = new int[1];
        groundColor = new int[1];         
       
        // Font number 1 maps to slot 0, the only slot allocated above.
        loadFont(1, "font_1"); 

        nextStep(); 
       
        command_back = new Command(lng.getString(Language.TXT_BACK), Command.BACK, 3); 
        command_cancel = new Command(lng.getString(Language.TXT_CANCEL), Command.CANCEL, 2); 
        command_add_text = new Command(lng.getString(Language.TXT_ADD_TEXT), Command.OK, 1); 
        
        command_save = new Command(lng.getString(Language.TXT_SAVE), Command.EXIT, 1); 
        command_default = new Command(lng.getString(Language.TXT_DEFAULT), Command.EXIT, 3);
        command_web = new Command(lng.getString(Language.TXT_TO_SITE), Command.EXIT, 2); 
        command_getheap = new Command(lng.getString(Language.TXT_GET_HEAP), Command.EXIT, 1); 
        command_clearheap = new Command(lng.getString(Language.TXT_CLEAR_HEAP), Command.EXIT, 2); 
        command_setColor =  new Command(lng.getString(Language.TXT_SAVE), Command.OK, 1); 
        
        saveCommand = new Command(lng.getString(Language.TXT_RESIZE_SAVE), Command.SCREEN, 1);
        
        command_setImg =  new Command("Set", Command.EXIT, 1); 
        command_setIco =  new Command("Set", Command.EXIT, 1); 
        command_setFrm =  new Command("Set", Command.EXIT, 1); 
        command_setSave =  new Command("Set", Command.EXIT, 1); 
        
        command_setFold =  new Command(lng.getString(Language.TXT_SAVE), Command.OK, 1); 
        // The browser is created with currDirName as its title, so the constructor must set
        // currDirName before init() runs.
        browser = new List(currDirName, Choice.IMPLICIT);  
        cm_back = new Command(lng.getString(Language.TXT_BACK), Command.BACK, 3);
        cm_cancel = new Command(lng.getString(Language.TXT_CANCEL), Command.CANCEL, 2);
        browser.addCommand(command_setFold);
        browser.addCommand(cm_back);
        browser.addCommand(cm_cancel);
        browser.setCommandListener(this);
        nextStep(); 
        
        tb_new = new TextField(lng.getString(Language.TXT_PIC_FOLDER), path_new, 256, TextField.ANY); 
        tb_icon = new TextField(lng.getString(Language.TXT_ICON_FOLDER), path_icon, 256, TextField.ANY); 
        tb_frame = new TextField(lng.getString(Language.TXT_FRAME_FOLDER), path_frame, 256, TextField.ANY);  
        tb_save = new TextField(lng.getString(Language.TXT_SAVED_FOLDER), path_save, 256, TextField.ANY); 
        
        // The gauge starts from vol, which loadSetting() has already restored, since init() calls
        // it before loading().
        g_volume = new Gauge(lng.getString(Language.TXT_VOL) + Integer.toString((vol * 10)), true, 10, vol); 
        
        cg_settings = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        cg_settings.append(lng.getString(Language.TXT_SHOW_ALERT), null);
        cg_settings.append(lng.getString(Language.TXT_SOUNDS), null);
        cg_settings.append(lng.getString(Language.TXT_SYS_CORD), null);
        cg_settings.append(lng.getString(Language.TXT_FILL_TOOL), null);
        cg_settings.append(lng.getString(Language.TXT_INSIDE), null);
        cg_settings.setSelectedIndex(0, showalert); 
        cg_settings.setSelectedIndex(1, playalert); 
        cg_settings.setSelectedIndex(2, cord);
        cg_settings.setSelectedIndex(3, filltool); 
        cg_settings.setSelectedIndex(4, inside); 
        
        cg_qjpeg = new ChoiceGroup(lng.getString(Language.TXT_QJPEG), ChoiceGroup.POPUP);
        cg_qjpeg.append(lng.getString(Language.TXT_Q_BEST), null);
        cg_qjpeg.append(lng.getString(Language.TXT_Q_HIGH), null);
        cg_qjpeg.append(lng.getString(Language.TXT_Q_MEDIUM), null);
        cg_qjpeg.append(lng.getString(Language.TXT_Q_LOW), null);
        cg_qjpeg.append(lng.getString(Language.TXT_Q_ROUGH), null);
        // Selecting the restored index and recomputing quality keeps the popup and the value in
        // step after a settings load.
        cg_qjpeg.setSelectedIndex(indexqt, true );
        quality = qtable[indexqt];         
        
        form_setting = new Form(lng.getString(Language.TXT_TITLE_SETTINGS_FORM));
        
        btnFimg =  new StringItem(null, "Set", Item.BUTTON); 
        btnFico =  new StringItem(null, "Set", Item.BUTTON); 
        btnFfrm =  new StringItem(null, "Set", Item.BUTTON); 
        btnFsave =  new StringItem(null, "Set", Item.BUTTON); 
        
        btnFimg.addCommand(command_setImg);
        btnFico.addCommand(command_setIco);
        btnFfrm.addCommand(command_setFrm);
        btnFsave.addCommand(command_setSave);
        
        btnFimg.setDefaultCommand(command_setImg);
        btnFico.setDefaultCommand(command_setIco);
        btnFfrm.setDefaultCommand(command_setFrm); 
        btnFsave.setDefaultCommand(command_setSave);
        
        btnFimg.setItemCommandListener(this); 
        btnFico.setItemCommandListener(this);  
        btnFfrm.setItemCommandListener(this);
        btnFsave.setItemCommandListener(this);
        
        form_setting.append(cg_settings);
        form_setting.append(cg_qjpeg);
        form_setting.append(g_volume);
        form_setting.append(lng.getString(Language.TXT_SETTING_INFO));
        
        form_setting.append(tb_new);  
        form_setting.append(btnFimg); 
        form_setting.append(tb_icon);
        form_setting.append(btnFico);
        form_setting.append(tb_frame); 
        form_setting.append(btnFfrm);
        form_setting.append(tb_save);  
        form_setting.append(btnFsave);
        
        form_setting.addCommand(command_back);
        form_setting.addCommand(command_save);
        form_setting.addCommand(command_default);
        form_setting.setCommandListener(this);
        form_setting.setItemStateListener(this);
        nextStep(); 
        
        form_info = new Form(lng.getString(Language.TXT_TITLE_ABOUT_FORM));
        Item stringItem = new StringItem("Photo Snap Mobile\n", "j2me photo editor"+"\nby"+"\nJohn Doe"+"\n\nVersion "+getAppProperty("MIDlet-Version")+"\n\nauthor@mail.example"+"\nwww.author-site.example\n(c) 2009, J.Doe, All rights reserved.\nUkraine 2009");
        stringItem.setLayout(Item.LAYOUT_CENTER); 
        form_info.append(stringItem);  
        form_info.addCommand(command_back);
        form_info.addCommand(command_web); 
        form_info.setCommandListener(this); 
        nextStep();
        
        // The baseline is taken here, and the heap labels below are filled with first values
        // straight away; clearHeap() and refresh() update them later.
        firstmem  = (int)Runtime.getRuntime().totalMemory(); 
        hmonitor = new Gauge(null, false, 100, 0);
        
        form_heap = new Form(lng.getString(Language.TXT_TITLE_HEAP_CONTROL_FORM));        
        si_total = new StringItem("\n"+lng.getString(Language.TXT_HEAP_TOTAL), Long.toString(Runtime.getRuntime().totalMemory())); 
        si_free = new StringItem("\n"+lng.getString(Language.TXT_HEAP_FREE), Long.toString(Runtime.getRuntime().freeMemory())); 
        si_getting = new StringItem("\n"+lng.getString(Language.TXT_HEAP_GETTING), Long.toString(Runtime.getRuntime().totalMemory() - firstmem) + "\n"); 
        
        form_heap.append(si_total);
        form_heap.append(si_free);
        form_heap.append(si_getting);
        form_heap.append(hmonitor);
        
        form_heap.addCommand(command_getheap);
        form_heap.addCommand(command_clearheap);
        form_heap.addCommand(command_back); 
        form_heap.setCommandListener(this);
        nextStep();
        
        cg_fontsize =  new ChoiceGroup(lng.getString(Language.TXT_FONT_SIZE), Choice.POPUP);
        cg_fontsize.append(lng.getString(Language.TXT_FONT_SMALL), null);
        cg_fontsize.append(lng.getString(Language.TXT_FONT_MEDIUM), null);
        cg_fontsize.append(lng.getString(Language.TXT_FONT_LARGE), null);
      
        cg_fontstyle =  new ChoiceGroup(lng.getString(Language.TXT_FONT_STYLE), Choice.MULTIPLE);
        cg_fontstyle.append(lng.getString(Language.TXT_FONT_BOLD), null);
        cg_fontstyle.append(lng.getString(Language.TXT_FONT_ITALIC), null);
        cg_fontstyle.append(lng.getString(Language.TXT_FONT_UNDERLINED), null);  
        cg_fontstyle.append("Graph Font", null);
        
        wordtext = new TextField("", "", 512, TextField.ANY);
        
        form_text = new Form(lng.getString(Language.TXT_TITLE_TEXT_FORM));
        form_text.append(lng.getString(Language.TXT_ENTRY_TEXT));
        form_text.append(wordtext);
        form_text.append(cg_fontsize);
        form_text.append(cg_fontstyle);
        form_text.addCommand(command_add_text);
        form_text.addCommand(command_cancel);
        form_text.setCommandListener(this);  
        nextStep();
        
        form_color = new Form(lng.getString(Language.TXT_SETCOL)); 
        
        // Each colour gauge spans 0 to 0xff, so each one maps to one byte of valcol.
        g_red = new Gauge(null, true, 0xff, 0); 
        g_green = new Gauge(null, true, 0xff, 0);
        g_blue = new Gauge(null, true, 0xff, 0); 
        
        // The swatch image is ten pixels narrower than the splash screen and is the only drawing
        // target of updateColor().
        color = Image.createImage(psmtitle.getWidth()-10, 25); 
        gcolor = color.getGraphics(); 
        imageItem = new ImageItem(lng.getString(Language.TXT_COL), color, Item.LAYOUT_RIGHT, ""); 
        imageItem.setLayout(Item.LAYOUT_CENTER); 
        // Six characters are enough for a 0xRRGGBB value written as hex.
        entValcol = new TextField(null, "", 6, TextField.URL); 
        
        form_color.addCommand(command_setColor);
        form_color.addCommand(command_back);  
        form_color.setCommandListener(this);
        form_color.setItemStateListener(this);
        
        form_color.append(imageItem); 
        form_color.append(g_red);
        form_color.append(g_green);
        form_color.append(g_blue);
        form_color.append(entValcol);
        
        nextStep(); 
        
        frm_wp = new Form(lng.getString(Language.TXT_MENU_WHITE_PAPER)); 
        
        tf_width = new TextField(lng.getString(Language.TXT_RESIZE_WIDTH), "", 4, TextField.NUMERIC); 
        tf_height = new TextField(lng.getString(Language.TXT_RESIZE_HEIGHT), "", 4, TextField.NUMERIC); 
        
        cg_wp = new  ChoiceGroup(lng.getString(Language.TXT_RESIZE_OPTIONS), Choice.MULTIPLE);
        cg_wp.append(lng.getString(Language.TXT_RESIZE_KEEP_ASPECT), null);
        // Keep-aspect starts on, so width and height edits are linked until the user turns it off.
        cg_wp.setSelectedIndex(0, true);  
        
        frm_wp.addCommand(saveCommand);
        frm_wp.addCommand(command_cancel);
        frm_wp.setCommandListener(this); 
        frm_wp.setItemStateListener(this);       
        frm_wp.append(tf_width); 
        frm_wp.append(tf_height); 
        frm_wp.append(cg_wp); 
        
        nextStep();
    }
    
    /**
     * Startup sequence: tuning properties, soft key detection, default folders, saved settings and
     * then form building; loadSetting() has to come after the folder defaults so that stored paths
     * replace them, and before loading() so the widgets show the stored values.
     */
    public void init(){
       try{
           // A missing property gives null, and Integer.parseInt(null) throws
           // NumberFormatException, so the catch also covers an absent attribute.
           timerepaint = Integer.parseInt(getAppProperty("PSM-Repaint"));           
       } catch (NumberFormatException ex){
           timerepaint = 40; 
       }
       
       try{
           timeinverse = Integer.parseInt(getAppProperty("PSM-Inverse"));           
       } catch (NumberFormatException ex){
           timeinverse = 500; 
       }
       
       try{
           garbheap = Integer.parseInt(getAppProperty("PSM-ClearHeap"));           
       } catch (NumberFormatException ex){
           garbheap = 10000; 
       }
       
       nextStep(); 
       setKnownSoftKeyCodes(this); 
       nextStep(); 
     
       // The system graphics folder is asked for only when the file connection API reports a
       // version; otherwise the root "/" is used.
       if(getProperty("microedition.io.file.FileConnection.version") != null){ 
          path = urlToPath(System.getProperty("fileconn.dir.graphics")); 
       } else {
          path = "/";
       }
       
       // These three checks make path end up as something other than null, "null" or empty, so the
       // nested checks below always pass.
       if (path == null) path = "/"; 
       if (path.equals("null")) path = "/";
       if (path.equals("")) path = "/";
       
       if (path != null){
            if (!path.equals("null")){
            if (!path.equals("")){       
                path_new = path;
                path_icon = path;
                path_frame = path;
                path_save = path;

                // Below a real folder, icons and frames default to their own subfolders; for
                // "root/Images/" that gives "root/Images/Icons/" and "root/Images/Frames/", while
                // the bare root "/" keeps all four paths at "/".
                if (path.length() > 1){
                    path_frame = path + frame;
                    path_icon = path + icon;
                }                    
            } 
            }        
        }  
        
        nextStep();         
        // Restored paths and flags replace the defaults chosen just above.
        loadSetting();      
        loading();         
        nextStep();         
    }
    
    /**
     * Finds the soft, clear, backspace and volume key codes by checking, in order, whether
     * vendor-specific classes can be loaded; the first matching branch sets the codes and most
     * branches return at once. If no vendor class is found, it checks the platform name and then
     * asks the splash screen for key names that contain "SOFT".
     */
    static void setKnownSoftKeyCodes(PhotoEditorMIDlet midlet) { 
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");   
            leftSK[0] = -6;
            rightSK[0] = -7;
            clearSK = -8; 
            backspaceSK = -11;
            volupSK = -36;
            voldownSK = -37; 
            
            // A Nokia platform name keeps the soft key codes from the branch above but replaces
            // the clear key and both volume codes.
            if (System.getProperty("microedition.platform").toUpperCase().indexOf("NOKIA") >= 0){
                clearSK = -10;                
                volupSK = -5000;
                voldownSK = -5000; 
            } 
            
            return;                
        } catch (ClassNotFoundException e) { 
            
        }
            
       try {
            Class.forName("com.siemens.mp.game.Light");
            leftSK[0] = -1;
            rightSK[0] = -4;
            clearSK = -12;
            backspaceSK = -11; 
            volupSK = -20;
            voldownSK = -21; 
            return;
        } catch (ClassNotFoundException e) {
           
        }
        
        try { 
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            leftSK[0] = -21;
            rightSK[0] = -22;
            clearSK = -10;
            backspaceSK = -102; 
            volupSK = -100;
            voldownSK = -101; 
            return;
        } catch (ClassNotFoundException e) {
           
        }
        
        try { 
            Class.forName("net.rim.device.api.system.Application");
            leftSK[0] = 113;
            rightSK = new int[] { 112, 111 };
            clearSK = 8;
            backspaceSK = -5000;  
            return;
        } catch (ClassNotFoundException e) {
            
        }
        
        try{
            Class.forName("com.mot.iden.util.Base64");
            clearSK = -5000;
            backspaceSK = -5000; 
            leftSK[0] = -20;
            rightSK[0] = -21;  
            return; 
        
        }catch (Throwable ex) {
        }       
        
        try {
            Class.forName("mmpp.media.MediaPlayer");
            
            clearSK = -204;
            backspaceSK = -5000; 
            
        }catch (ClassNotFoundException ex) {
        }
        
        try {
            Class.forName("com.samsung.util.LCDLight"); 
            leftSK[0] = -6;
            rightSK[0] = -7;
            clearSK = -23; 
            backspaceSK = -5000; 
            
            return; 
        }catch (ClassNotFoundException e) {
           
        }      
        
        // The LG check reads the platform name directly and only runs when none of the class
        // probes above returned.
        if(System.getProperty("microedition.platform").toUpperCase().indexOf("LG") >= 0){
            
            leftSK[0] = -6;
            rightSK[0] = -7;
            clearSK = -8; 
            backspaceSK = -10;       
            
            return;
        } 
        
        //first chance       
        if (midlet.psmtitle.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0){
            // Each fallback asks the splash screen for the name of a candidate left key code and
            // accepts that code and the next one as the left/right pair if the name contains
            // "SOFT".
            leftSK[0] = -6;
            rightSK[0] = -7;
            return;
        } 
        
        //second chance  
        if (midlet.psmtitle.getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0){
            leftSK[0] = -202;
            rightSK[0] = -203;
            return;
        } 
        
        //third chance
        if (midlet.psmtitle.getKeyName(105).toUpperCase().indexOf("SOFT") >= 0){
            leftSK[0] = 105;
            rightSK[0] = 106;
            return;
        } 
        
        //fourth chance 
        if (midlet.psmtitle.getKeyName(57345).toUpperCase().indexOf("SOFT") >= 0){
            leftSK[0] = 57345;
            rightSK[0] = 57346;
            return;
        }
        
        //fifth chance
        try{
            if (midlet.psmtitle.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0){
                leftSK[0] = 21;
                rightSK[0] = 22;
                return;
            } 
        } catch(Exception ex){
            
        }
              
        // Tracks whether the left ("1") and right ("2") soft keys have been found, so the scan
        // below can stop once both are set.
        boolean firstKnown = false;
        boolean secondKnown = false;
        
        // scan key codes for soft key names containing "1" and "2"
        for (int i = -127; i < 127; i++){
            // Once both keys are known the loop breaks; getKeyName may throw for codes the device
            // does not use, so each probe is wrapped on its own and a failure just skips that
            // code.
            if(!firstKnown || !secondKnown){
                try{
                    if (midlet.psmtitle.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                        if (midlet.psmtitle.getKeyName(i).indexOf("1") >= 0) {
                            leftSK[0] = i; 
                            firstKnown = true;
                        }

                        if (midlet.psmtitle.getKeyName(i).indexOf("2") >= 0) {
                            rightSK[0] = i; 
                            secondKnown = true;
                        }                        
                    }                              

                } catch(Exception ex){
                    
                }

            } else {
                break; 
            }     
        }
    } 
    
    /**
     * Key tests used by the canvas; each compares against the single detected code, so for rightSK
     * only slot 0 counts.
     */
    public boolean LEFT_SOFT_KEY(int keyCode){
        if(keyCode == leftSK[0]) return true;  
        return false; 
    }
   
    public boolean RIGHT_SOFT_KEY(int keyCode){
        if(keyCode == rightSK[0]) return true; 
        return false; 
    }
    
    public boolean CLEAR_KEY(int keyCode){
        if(keyCode == clearSK) return true; 
        return false; 
    }
    
    public boolean BACK_KEY(int keyCode){
        if(keyCode == backspaceSK) return true; 
        return false; 
    }

    
    /**
     * Copies the four folder fields into the path variables and replaces any empty one with the
     * root "/", so the saved strings are never empty.
     */
    public void getSetting(){
        
        path_new = tb_new.getString(); 
        path_icon = tb_icon.getString(); 
        path_frame = tb_frame.getString(); 
        path_save = tb_save.getString(); 
        
        if(path_new.length() < 1){
            path_new = "/";
        }
        
        if(path_icon.length() < 1){
            path_icon = "/";
        }  
        
        if(path_frame.length() < 1){
            path_frame = "/";
        } 
        
        if(path_save.length() < 1){
            path_save = "/";
        } 
    }
    
    public String getProperty(String key) {
       return System.getProperty(key);
    }
    
    public String urlToPath(String str){
        if(str == null || !str.startsWith("file:")){ return str;  }
        String result = "";
        int len = filec.length();

        // Copies the remaining characters one by one, starting right after the prefix length.
        for(int k = len; k < str.length(); k++){
            result += str.charAt(k);
        }

        if(result.length() > 0){
            return result;
        }

        return "/";
    } 
    
    /**
     * Updates the heap form after a collection; with grow set, it first forces the heap to expand
     * by allocating until memory runs out.
     */
    static void clearHeap(PhotoEditorMIDlet midlet, boolean grow) {
        int length = 0;
        
        // Each pass asks for 10*1024 more ints (40 KB) than the last; the previous array is
        // replaced each time, so it can be collected, and the loop ends at the first
        // OutOfMemoryError.
        if(grow){
            int[] block = null;
            boolean allocated = false;

            // allocate ever larger arrays until memory runs out to make the heap grow
            do {
                allocated = false;
                length += 10 * 1024;

                try {
                    block = new int[length];
                    allocated = true;
                } catch (OutOfMemoryError e){  
                }         
            } while (allocated);
            // Drops the last large array so the collection below can free it.
            block = null;             
        }

        // Both calls ask the runtime for a collection before the memory figures are read.
        System.gc();
        Runtime.getRuntime().gc(); 

        midlet.si_total.setText(Long.toString(Runtime.getRuntime().totalMemory()));  
        midlet.si_free.setText(Long.toString(Runtime.getRuntime().freeMemory()));  
        midlet.si_getting.setText(Long.toString(Runtime.getRuntime().totalMemory() - midlet.firstmem)+"\n");

        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Percent of the heap in use; with total 2,000,000 and free 500,000 it is 100 -
        // 50,000,000/2,000,000 = 75, within the gauge's 0 to 100 range.
        int percent = (int)(100 - (free * 100) / total); 
        
        midlet.hmonitor.setValue(percent); 

    }
    
    public void refresh(){ 
        si_total.setText(Long.toString(Runtime.getRuntime().totalMemory()));  
        si_free.setText(Long.toString(Runtime.getRuntime().freeMemory()));  
        si_getting.setText(Long.toString(Runtime.getRuntime().totalMemory() - firstmem)+"\n");        
    }
    
    /**
     * The stopped flag makes repeated calls harmless: a thread is only created when none is marked
     * as running.
     */
    void startThread(){
        if (stopped){
            thread = new Thread(this);
            stopped = false;
            thread.start();          
        }
    }
    
    /**
     * Collects garbage in a loop while stopped stays false, and refreshes the memory labels only
     * while the heap form is on screen.
     */
    public void run() {
        while (!stopped){    
            clearHeap(this, false); 
            
            if(display.getCurrent() == form_heap){
                refresh();
            }

            try {
                // An interrupt just ends the sleep early and the loop goes on.
                Thread.sleep(garbheap);
            } catch (InterruptedException i) {
                
            }            
        }
    } 

  
    /**
     * Code 0 means a successful save and codes 1 to 4 are failures; any other code keeps the
     * "Error" heading with the text "null". The sound is started before the alert is shown.
     */
    public void alertError(int code) {     
        String head = "Error";
        String text = "null"; 
        
        if (code == 0){
            head = "Saved";
            text = "Saving - OK!"; 
        } else if (code == 1){
            head = "Error";
            text = "Encoding image"; 
        } else if (code == 2){
            head = "Error";
            text = "Write to file"; 
        } else if (code == 3){
            head = "Error";
            text = "Out of memory"; 
        } else if (code == 4){
            head = "Error";
            text = "Cant not create Image"; 
        }       
        
        playSong(code); 
        showAlert(head, text); 
    }  
    
    /**
     * With alerts turned off nothing is shown; otherwise the alert stays until the user dismisses
     * it, and MIDP then returns to the screen that was current before.
     */
    public void showAlert(String caption, String text) {
        if(!showalert){
            return; 
        }
        
        Alert alert = new Alert(caption, text, null, AlertType.ERROR);
        display.setCurrent(alert);
        alert.setTimeout(Alert.FOREVER); 
    } 
       
    Player player; 
    VolumeControl vc; 
    InputStream inputstream; 
    
    int vol = 5;
  
    /**
     * Plays the bundled completion sound for code 0 and the error sound for any positive code,
     * unless sounds are turned off in settings.
     */
    public void playSong(int error) {
     
        if(!playalert){
            return; 
        }
        
        try {
            
            String song = "/res/completed.mp3";
            
            if (error > 0){
                song = "/res/error.mp3";
            }
            
            try { 
                inputstream = getClass().getResourceAsStream(song); 
            } catch(Exception msg) {
                msg.printStackTrace();
            }
            
            // If the resource could not be opened, inputstream keeps its earlier value; any
            // failure while creating or starting the player is caught by the outer handler.
            player = Manager.createPlayer(inputstream, "audio/mpeg"); 
            
            player.addPlayerListener(this);
            player.realize();
            
            // The volume control takes levels from 0 to 100, so the stored 0 to 10 value is
            // multiplied by 10; the default vol of 5 gives 50.
            vc = (VolumeControl)player.getControl("VolumeControl");
            vc.setLevel(vol*10); 
            
            player.start(); 
            
            
        } catch(Exception msg) {
            msg.printStackTrace();
        }
    }
    
    /**
     * Closes each player when its media ends, which releases it because playSong() creates a new
     * player every time.
     */
    public void playerUpdate(Player player, String event, Object eventData) {       
        if (player!=null && event.equals(PlayerListener.END_OF_MEDIA)) {
            player.close();
        }
    }   
    
    /**
     * Stores the current image size for the keep-aspect calculations and fills the blank-image
     * form with it.
     */
    public void createWP(int w, int h){
        canvasW = w; 
        canvasH = h; 
        
        tf_width.setString(Integer.toString(w));
        tf_height.setString(Integer.toString(h));        
    }
    
    /**
     * Loads a colour into the colour form: its three bytes go into the gauges, the swatch is
     * redrawn and the form is shown.
     */
    public void changeColor(int v){       
        valcol = v; 
        g_red.setValue((valcol >> 16)&0xff);
        g_green.setValue((valcol >> 8)&0xff);
        g_blue.setValue((valcol)&0xff);         
        updateColor(); 
        display.setCurrent(form_color);       
    }
    
    /**
     * Packs the gauges into 0xRRGGBB; red 255, green 128 and blue 0 give 0xff8000.
     */
    public void readValcol(){
        valcol = g_red.getValue() << 16 | g_green.getValue() << 8 | g_blue.getValue();
    }
    
    /**
     * Fills the swatch with the current colour, then draws a black frame with white top and left
     * edges to give it a bevelled look.
     */
    public void updateColor(){
        gcolor.setColor(valcol); 
        gcolor.fillRect(0, 0, color.getWidth(), color.getHeight());
        gcolor.setColor(0);
        gcolor.drawRect(0, 0, color.getWidth()-2, color.getHeight()-2);
        gcolor.drawRect(1, 1, color.getWidth()-4, color.getHeight()-4);
        gcolor.setColor(0x00ffffff);
        gcolor.drawLine(0, 0, color.getWidth()-3, 0);
        gcolor.drawLine(1, 1, color.getWidth()-4, 1);
        gcolor.drawLine(0, 0, 0, color.getHeight()-3);
        gcolor.drawLine(1, 1, 1, color.getHeight()-4); 
        imageItem.setImage(color);
        // Writes the colour back as hex without leading zeros, so 0x00ff00 appears as "ff00".
        entValcol.setString(Integer.toString(valcol, 16)); 
    }     
    
    /**
     * Serializes settings into one record in a fixed order (five booleans, quality index, volume,
     * four folder paths); loadSetting() must read in the same order, or fields will be swapped or
     * reading will fail.
     */
    public void saveSetting(){
        try {
            RecordStore rs = RecordStore.openRecordStore("PSMsettings" + "10", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.writeBoolean(showalert); 
            dos.writeBoolean(playalert); 
            dos.writeBoolean(cord); 
            dos.writeBoolean(filltool); 
            dos.writeBoolean(inside); 
            dos.writeInt(indexqt); 
            
            dos.writeInt(vol); 
            
            dos.writeUTF(path_new);
            dos.writeUTF(path_icon);
            dos.writeUTF(path_frame);
            dos.writeUTF(path_save); 
            
            byte[] record = baos.toByteArray();
            dos.close();
           
            // An empty store gets its first record and later saves overwrite record 1, so the
            // store holds a single settings record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore(); 
            
        } catch (Exception e){
            e.printStackTrace(); 
        }
    }
    
    /**
     * Reads the settings record into the fields; on first run, when the store is empty, it writes
     * the current defaults instead, so every later start finds a record.
     */
    public void loadSetting(){ 
        try { 
            RecordStore rs = RecordStore.openRecordStore("PSMsettings" + "10", true);
 
            // The store is closed before saveSetting() opens it again.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                saveSetting(); 
            } else {
                
                // Record 1 is the one saveSetting() creates; any read error is only printed, so
                // fields read before the failure keep their new values and the rest keep their
                // defaults.
                byte[] record = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                
                showalert = dis.readBoolean();
                playalert = dis.readBoolean();
                cord = dis.readBoolean(); 
                filltool = dis.readBoolean(); 
                inside = dis.readBoolean(); 
                
                indexqt = dis.readInt();
                vol = dis.readInt();
                
                path_new = dis.readUTF();
                path_icon = dis.readUTF();
                path_frame = dis.readUTF();
                path_save = dis.readUTF(); 
                
                dis.close();
                rs.closeRecordStore();
              }
        } catch (Exception e) {
            e.printStackTrace(); 
        } 
    }
    
    /**
     * Deleting the whole store makes the next loadSetting() act like a first run.
     */
    public void defaultSetting(){ 
        try {
            RecordStore.deleteRecordStore("PSMsettings" + "10");            
        } catch(Exception ex){
           ex.printStackTrace();    
        } 
    }

// file browser    
    
    List browser; 
    Command cm_back; 
    Command cm_cancel;  
    
    /**
     * Directory the browser shows, relative to the file URL root, ending in "/"; the single "/"
     * stands for the list of file system roots.
     */
    String currDirName; 
      
    /**
     * Which folder field the browser was opened for (0 pictures, 1 icons, 2 frames, 3 saves), read
     * by command_setFold.
     */
    int setBrowser;
    
    FileConnection fc;    
    Enumeration enumeration; 
    
    /**
     * Refills the browser list for currDirName; at "/" it lists the file system roots, and
     * elsewhere it lists the directory through the connection and puts ".." first.
     */
    static void showCurrDir(PhotoEditorMIDlet midlet) {
        try {  
            midlet.browser.deleteAll();
            
            if ("/".equals(midlet.currDirName)) {
                midlet.enumeration = FileSystemRegistry.listRoots();
            } else { 
                String dir = "file:///" + midlet.currDirName;                 
                midlet.fc = new FileConnection(dir);                
                midlet.enumeration = midlet.fc.list();
                midlet.browser.append("..", null);  
            }
            
            midlet.browser.setTitle(midlet.currDirName); 
            
            while (midlet.enumeration.hasMoreElements()) {
                String fileName = (String) midlet.enumeration.nextElement();
                
                // Only names ending in "/" are added, so only directories can be picked.
                if (fileName.endsWith("/")) {
                    midlet.browser.append(fileName, null);
                }                
            }
            
            // Closes the connection after the listing; an IOException leaves whatever entries were
            // already added.
            if (midlet.fc != null) {
                midlet.fc.close();
            }
        } catch (IOException e) {
            
        }            
    }
    
    /**
     * Updates currDirName for a selected entry: at the root the chosen root name becomes the path,
     * ".." goes up one level as cm_back does, and any other name is appended.
     */
    static void traverseDirectory(PhotoEditorMIDlet midlet, String fileName){        
        if (midlet.currDirName.equals("/")) {
            midlet.currDirName = fileName;
            
        } else if (fileName.equals("..")) {
            // Starts the search before the trailing slash; "a/b/" looks from index 2, finds the
            // slash at 1 and gives "a/".
            int lastIndexOf = midlet.currDirName.lastIndexOf('/', midlet.currDirName.length() - 2);
            
            if (lastIndexOf != -1) {
                midlet.currDirName = midlet.currDirName.substring(0, lastIndexOf + 1);
            } else {
                midlet.currDirName = "/";
            }            
        } else {
            midlet.currDirName = midlet.currDirName + fileName;
        }
        
    }    

    /**
     * Bitmap font tables, indexed [character code][font slot]: the glyph atlas image, each glyph's
     * width and its position in the atlas, plus the line height and colours of each font.
     */
    Image fontImg[];
    byte charWidth[][];
    byte fontHeight[];   
    short xOffsets[][]; 
    short yOffsets[][];   
    int fontColor[];   
    int groundColor[]; 
    int defaultFont = 0;
    InputStream is;  
    
    /**
     * Opens "/font/<name>.fnt" from the application resources and parses it into slot number-1;
     * any failure is ignored and leaves the slot empty.
     */
    public void loadFont(int number, String image)  { 
        try{
            InputStream is = getClass().getResourceAsStream("/font/" + image + ".fnt");
            createFont(number, is); 
        } catch(Exception ex){
            
        }           
    }
    
    /**
     * Parses the font stream: a two-byte header check, a skipped int, the line height, a skipped
     * byte, the glyph and background colours, 224 glyph widths for codes 32 to 255, and then a
     * length-prefixed image. The stream is stored in the field because readInt() reads from it.
     */
    public void createFont(int number, InputStream is){       
        this.is = is;
        defaultFont = number - 1; 
        int x = 0;
        int y = 0;

        try {          
            int r = is.read();

            // The first two bytes must be 1 and 52 or loading stops and the slot stays unfilled.
            if(r != 1 || is.read() != 52) {
                is.close();
                return;
            }

            readInt(this);
            fontHeight[defaultFont] = (byte)is.read();
            r = is.read(); 
            fontColor[defaultFont] = readInt(this); 
            groundColor[defaultFont] = readInt(this); 

            // Lays the glyphs out left to right in rows no wider than 200 pixels; with x at 195
            // and an 8-pixel glyph, x+r is 203, so the glyph goes to x 0 on the next row, one line
            // height lower. Codes below 32 keep zero width and offset.
            for(int c = 32; c < 256; c++){ 
                r = (byte)is.read();
                if(x + r > 200){
                    x = 0;
                    y += fontHeight[defaultFont];
                }
                charWidth[c][defaultFont] = (byte)r;
                xOffsets[c][defaultFont] = (short)x;
                yOffsets[c][defaultFont] = (short)y;
                x += r;
            } 

            // The image length is read as a little-endian int, and readFully blocks until that
            // many bytes arrive or fails at the end of the stream.
            int len = readInt(this); 
            byte data[] = new byte[len];
            new DataInputStream(is).readFully(data, 0, len);
            is.close();

            fontImg[defaultFont] = Image.createImage(data, 0, len);
            // Replaces the decoded atlas with an alpha mask in the glyph colour, so glyphs can be
            // drawn over any background.
            fontImg[defaultFont] = createMask(fontImg[defaultFont], fontColor[defaultFont]);   


        } catch (Exception ex){
        }        
    }
    
    /**
     * Builds an RGBA image of colour c whose alpha comes from each pixel's brightness, inverted,
     * so dark pixels become opaque and light ones transparent.
     */
    public Image createMask(Image img, int c){
        Image result = null;
        int[] rgb; 
        int r; 
        int index; 
        
        rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());     
        
        for (int n = 0; n < rgb.length; n++){
            r = (rgb[n] & 0xff0000) >> 16;
            int gr = (rgb[n] & 0xff00) >> 8;
            int bl = rgb[n] & 0xff;
            
            // Weighted luminance; pure white gives 255, and the next line inverts it to alpha 0,
            // while black ends as alpha 255.
            index = (int)(0.3 * r + 0.59 * gr + 0.11 * bl);  
            index = 0xff - index;
            // The alpha goes into the top byte and the low 24 bits are replaced by the requested
            // colour.
            rgb[n] = (index << 24) | (c & 0xffffff); 
        }    
        
        if(rgb != null)
            result = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true); 
        rgb = null; 
        System.gc();
        
        return result;
    }
    
    /**
     * Recolours the current atlas while keeping each pixel's alpha; asking for the colour it
     * already has returns at once without rebuilding the image.
     */
    public void setColor(int color) {
        if(color == fontColor[defaultFont]) return;
        int rgb[] = new int[fontImg[defaultFont].getWidth() * fontImg[defaultFont].getHeight()]; 
        fontImg[defaultFont].getRGB(rgb, 0, fontImg[defaultFont].getWidth(), 0, 0, fontImg[defaultFont].getWidth(), fontImg[defaultFont].getHeight());    
        
        for(int i = 0; i < rgb.length; i++){
            // The right shift copies the sign bit, but shifting back left by 24 puts the original
            // alpha byte back exactly, and the low 24 bits become the new colour.
            rgb[i] = ((rgb[i] & 0xff000000) >> 24) << 24 | (color & 0x00ffffff);
        } 
     
        if(rgb != null)
            fontImg[defaultFont] = Image.createRGBImage(rgb, fontImg[defaultFont].getWidth(), fontImg[defaultFont].getHeight(), true); 
        
        fontColor[defaultFont] = color & 0xffffff;
        rgb = null;
        System.gc();
    }   

    /**
     * Draws text glyph by glyph from the atlas; only TOP|LEFT, the HCENTER and RIGHT variants and
     * the BOTTOM variants are recognised, and any other anchor leaves x and y as given.
     */
    public void drawString(Graphics g, String text, int x, int y, int align){
        int xF = x;
        int yF = y;
        
        // Width is measured only when the anchor needs it; for HCENTER at x 100 with a 20-pixel
        // string, drawing starts at 90.
        if(align != (Graphics.TOP | Graphics.LEFT)){
            int len = stringWidth(text); 

            if (align == Graphics.HCENTER || align == (Graphics.HCENTER | Graphics.TOP) 
                                          || align == (Graphics.HCENTER | Graphics.BOTTOM)){
                xF = x - len / 2;
            } 

            if (align == Graphics.RIGHT || align == (Graphics.RIGHT | Graphics.TOP) 
                                        || align == (Graphics.RIGHT | Graphics.BOTTOM)){
                xF = x - len;    
            }
            
            if (align == Graphics.BOTTOM || align == (Graphics.LEFT | Graphics.BOTTOM) 
                                      || align == (Graphics.HCENTER | Graphics.BOTTOM) 
                                      || align == (Graphics.RIGHT | Graphics.BOTTOM)){
                yF = y - getHeight(); 
            } 
        } 

        // Characters above 255 are mapped into the font's 0 to 255 range first; unmapped ones
        // become 63.
        char[] dst = text.toCharArray();
        int width = 0;

        for (int i = 0; i < dst.length; i++) {
            char symbol = dst[i];
            if(symbol > 255){
               symbol = (char)charConvert(symbol);
            }
            
            // Codes up to 32, including space, are not drawn, but the loop still moves right by
            // their table width.
            boolean isNext = (symbol < 256);
            isNext &= (symbol > 32);

            if(isNext){
                g.drawRegion(fontImg[defaultFont],                  
                             xOffsets[symbol][defaultFont],   
                             yOffsets[symbol][defaultFont],  
                             getWidth(symbol),                     
                             getHeight(),                      
                             0,                      
                             xF+width,                         
                             yF,
                             Graphics.TOP | Graphics.LEFT);    
            }    
            // The offset grows even for skipped characters, so spaces still leave their width as a
            // gap.
            width += getWidth(symbol); 
        }        
    }
         
    // maps Unicode characters to their Windows-1251 codes
    public int charConvert(int e){
            
            if(e == 1168) return 165; 
            if(e == 1169) return 180; 
            
            if(e == 1028) return 170; 
            if(e == 1108) return 186; 
            
            if(e == 1030) return 178; 
            if(e == 1110) return 179; 
            
            if(e == 1031) return 175;
            if(e == 1111) return 191; 

            if(e == 1038) return 161;
            if(e == 1118) return 162;
            
            if(e == 1025) return 168;
            if(e == 1105) return 184;
            
            if(e == 8364) return 136; 
            
            if(e == 8470) return 185;
            
            if(e == 8482) return 153; 

            if(e == 8233) return 182;
            
            if(e == 8216) return 145;
            if(e == 8217) return 146;
            if(e == 8220) return 147;
            if(e == 8221) return 148;
            if(e == 8222) return 132;
            if(e == 8212) return 151;
            if(e == 8230) return 133; 
            if(e == 8226) return 149;
            if(e == 8211) return 150;

            // Cyrillic letters
            if(e >= 1040 && e <= 1103) return e-848;                 
         
        // Any code not listed above maps to 63, the question mark.
        return 63;
    }
    
    
    /**
     * Width of one glyph in the current font slot, as read from the font file.
     */
    public int getWidth(int symbol){
        return charWidth[symbol][defaultFont];
    }
    
    public int getHeight(){        
        return fontHeight[defaultFont];
    }
    
    /**
     * Sums the glyph widths with the same character mapping as drawString(), so alignment offsets
     * match what is drawn; null or empty text gives 0.
     */
    public int stringWidth(String text){        
        if(text == null || text.length() == 0) return 0; 
        char[] dst = text.toCharArray();
        int width = 0; 

        for (int i = 0; i < dst.length; i++) {
            char symbol = dst[i];
            
            if(symbol > 255){
               symbol = (char)charConvert(symbol);
            }
            
            width += getWidth(symbol);
        } 

        return width;        
    }
    
    /**
     * Selects a font slot using the same 1-based numbering as loadFont(); only slot 0 is allocated
     * in loading().
     */
    public void setFont(int font){
        defaultFont = font - 1; 
    }
    
    /**
     * Reads four bytes, lowest first; the bytes 0x10, 0x00, 0x00, 0x00 give 16.
     */
    static int readInt(PhotoEditorMIDlet midlet) throws IOException {                        
        return ((midlet.is.read()) & 0xFF) + ((midlet.is.read() & 0xFF) << 8) 
                                            + ((midlet.is.read() & 0xFF) << 16) 
                                            + ((midlet.is.read() & 0xFF) << 24);        
    }

    public void pauseApp(){}
    
    /**
     * Ends the MIDlet through notifyDestroyed().
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }       
    
    /**
     * Sets up display and splash, then runs all of init() inside the constructor, so forms,
     * settings and key codes are ready before startApp() is called.
     */
    public PhotoEditorMIDlet(){
        display = Display.getDisplay(this); 
        psmtitle = new TitlePSM(); 
        // Sets the splash screen's static len field to 15 before any progress steps are taken.
        TitlePSM.len = 15;
        display.setCurrent(psmtitle); 
        
        // The browser's starting directory is the root list; loading() uses it as the browser
        // title, so it must be set before init().
        currDirName = "/";  
        
        // Texts are loaded before init(), because loading() fetches every label from lng.
        lng = new Language(this); 
        lng.loadTexts(); 
        
        nextStep();
        init(); 
        // The memory collector thread starts last, after the heap form and its labels have been
        // built.
        startThread(); 
    }
}
