/*
 * Drives PhotoEditorMIDlet's settings screens through the same calls the UI makes: item changes go
 * to itemStateChanged and commands to commandAction, while Phone starts the MIDlet and checks
 * which screen is current. One test saves settings, overwrites the fields, reads them back with
 * loadSetting and then deletes them. Another walks the folder browser through folders made under
 * Phone.files. The last two open the heap and about forms from the menu.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void savedSettingsComeBackAndDefaultDeletesThem() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        midlet.cg_settings.setSelectedIndex(0, false);
        midlet.cg_settings.setSelectedIndex(3, true);
        // Setting a ChoiceGroup or Gauge from code sends no event in MIDP, so each change is
        // passed to itemStateChanged as the form would pass it.
        midlet.itemStateChanged(midlet.cg_settings);
        midlet.cg_qjpeg.setSelectedIndex(4, true);
        midlet.itemStateChanged(midlet.cg_qjpeg);
        midlet.g_volume.setValue(3);
        midlet.itemStateChanged(midlet.g_volume);
        // The gauge label is rewritten on each change, and a value of 3 shows as 30.
        assertEquals("Volume: 30", midlet.g_volume.getLabel());
        midlet.tb_new.setString("c/Pictures/");
        midlet.tb_icon.setString("");
        // The save is sent from form_setting, which is made current first; after the save the
        // canvas must be the current screen.
        midlet.display.setCurrent(midlet.form_setting);
        midlet.commandAction(midlet.command_save, midlet.form_setting);
        Phone.shows(midlet.canvas);
        assertEquals(30, midlet.quality);
        assertEquals("/", midlet.path_icon);

        // what the next start reads
        midlet.showalert = true;
        // Each field is first moved away from its saved value, so the assertions after loadSetting
        // prove the values came from storage and not from what the form left behind.
        midlet.filltool = false;
        midlet.indexqt = 1;
        midlet.vol = 5;
        midlet.path_new = "/";
        midlet.loadSetting();
        // Expected back: the check cleared at index 0 as false, the one set at index 3 as true,
        // quality choice 4 and gauge value 3.
        assertFalse(midlet.showalert);
        assertTrue(midlet.filltool);
        assertEquals(4, midlet.indexqt);
        assertEquals(3, midlet.vol);
        assertEquals("c/Pictures/", midlet.path_new);

        // The default command removes the stored settings; listRecordStores returns null when the
        // suite has no store at all, so the assertion accepts either outcome.
        midlet.commandAction(midlet.command_default, midlet.form_setting);
        String stores[] = RecordStore.listRecordStores();
        assertTrue(stores == null || java.util.Arrays.asList(stores).indexOf("PSMsettings10") < 0);
    }

    @Test
    public void folderBrowserGoesInAndUpAndSetsTheField() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        // Pictures gets a subfolder and a file; the listings below show only Holiday/, so files
        // are left out of the browser.
        new File(Phone.files, "c/Pictures/Holiday").mkdirs();
        new File(Phone.files, "c/Pictures/a.png").createNewFile();
        List browser = midlet.browser;

        midlet.tb_frame.setString("/");
        // With the field at "/", the browser opens on the root list, c/ and e/.
        midlet.commandAction(midlet.command_setFrm, midlet.btnFfrm);
        Phone.shows(browser);
        assertEquals("c/ e/", items(browser));

        browser.setSelectedIndex(0, true);
        // Selecting an entry enters it; inside a folder the first entry is "..", which goes up one
        // level, as the step from Pictures back to c/ shows.
        midlet.commandAction(List.SELECT_COMMAND, browser);
        assertEquals("c/", midlet.currDirName);
        assertEquals(".. Pictures/", items(browser));
        browser.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, browser);
        assertEquals(".. Holiday/", items(browser));
        browser.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, browser);
        assertEquals("c/", midlet.currDirName);
        browser.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, browser);
        // command_setFold writes the browser's current folder, here c/Pictures/, to the frame
        // field and returns to form_setting.
        midlet.commandAction(midlet.command_setFold, browser);
        Phone.shows(midlet.form_setting);
        assertEquals("c/Pictures/", midlet.tb_frame.getString());

        // Reopened with the field at c/Pictures/, the browser starts there: one back goes to c/, a
        // second to the root list, and cancel leaves the field unchanged.
        midlet.commandAction(midlet.command_setFrm, midlet.btnFfrm);
        midlet.commandAction(midlet.cm_back, browser);
        assertEquals("c/", midlet.currDirName);
        midlet.commandAction(midlet.cm_back, browser);
        assertEquals("c/ e/", items(browser));
        midlet.commandAction(midlet.cm_cancel, browser);
        Phone.shows(midlet.form_setting);
        assertEquals("c/Pictures/", midlet.tb_frame.getString());
    }

    /**
     * Joins the entries with single spaces so a whole listing can be compared in one assertion.
     */
    static String items(List list) {
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            s += (i > 0 ? " " : "") + list.getString(i);
        }
        return s;
    }

    @Test
    public void heapFormShowsAndRefreshesTheMemory() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        Phone.menu(13);
        Phone.shows(midlet.form_heap);
        // form_heap shows the total memory as Runtime.totalMemory in decimal.
        assertEquals(Long.toString(Runtime.getRuntime().totalMemory()), midlet.si_total.getText());

        midlet.commandAction(midlet.command_getheap, midlet.form_heap);
        assertTrue(midlet.hmonitor.getValue() > 0);
        midlet.si_free.setText("-");
        // si_free is first set to "-", which no memory figure reads as, so a changed text proves
        // the clear command rewrote it before returning.
        midlet.commandAction(midlet.command_clearheap, midlet.form_heap);
        assertFalse("-".equals(midlet.si_free.getText()));

        midlet.si_free.setText("-");
        // With no command sent, the free field must be rewritten within 120 waits of 100 ms, about
        // 12 seconds, so something updates it in the background while the form is shown.
        for (int i = 0; i < 120 && "-".equals(midlet.si_free.getText()); i++) {
            Thread.sleep(100);
        }
        assertFalse("-".equals(midlet.si_free.getText()));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        Phone.menu(14);
        Phone.shows(midlet.form_info);
        // The form's first item must be a StringItem whose text holds the version line.
        assertTrue(((StringItem) midlet.form_info.get(0)).getText().indexOf("Version 1.0.0") >= 0);
    }
}
