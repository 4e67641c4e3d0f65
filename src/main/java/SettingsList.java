/*
 * Shows the settings menu, whose three rows open a locale list, a font size list and a form with
 * two menu-item checkboxes. setCommands must run before loadSettings, because it creates those
 * sub-screens and loadSettings fills and marks them. Confirming in a sub-screen writes the state
 * of all three into the shared PreferencesData through saveAll and then calls the owner's
 * reloadMain. Cancelling goes back without writing.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class SettingsList extends List implements CommandListener {
    public ScreenController owner = null;
    public PreferencesData settings = null;
    public LocaleInfo localeInfo = null;
    private Command applyCommand, backCommand, cancelCommand;
    private List localeList, fontSizeList;
    private Form advancedForm;
    private ChoiceGroup menuOptions;

    public SettingsList(ScreenController owner) {
        super("", List.IMPLICIT);
        this.owner = owner;
    }

    public final void setup(PreferencesData settings, LocaleInfo info, Command apply, Command back, Command cancel) {
        setCommands(apply, back, cancel);
        loadSettings(settings, info);
    }

    /**
     * Rows and sub-screens are appended on each call, so this is meant to run once per instance.
     */
    public final void setCommands(Command apply, Command back, Command cancel) {
        setTitle(Messages.get("shdd.settings"));

        applyCommand = apply;
        backCommand = back;
        cancelCommand = cancel;

        addCommand(backCommand);

        append(Messages.get("shdd.settings.locale"), null);
        append(Messages.get("shdd.settings.font_size"), null);
        append(Messages.get("shdd.settings.advanced_options"), null);

        localeList = new List(Messages.get("shdd.settings.locale"), IMPLICIT);
        localeList.addCommand(cancelCommand);
        localeList.setCommandListener(this);

        fontSizeList = new List(Messages.get("shdd.settings.font_size"), IMPLICIT);
        fontSizeList.append(Messages.get("shdd.fontSize_7"), null);
        fontSizeList.append(Messages.get("shdd.fontSize_8"), null);
        fontSizeList.append(Messages.get("shdd.fontSize_10"), null);
        fontSizeList.append(Messages.get("shdd.fontSize_12"), null);
        fontSizeList.append(Messages.get("shdd.fontSize_14"), null);
        fontSizeList.addCommand(cancelCommand);
        fontSizeList.setCommandListener(this);

        menuOptions = new ChoiceGroup(Messages.get("shdd.settings.show_menu_items")+":", Choice.MULTIPLE);
        menuOptions.append(Messages.get("shdd.settings.initial_form_search"), null);
        menuOptions.append(Messages.get("shdd.settings.variants_search"), null);
        advancedForm = new Form(Messages.get("shdd.settings.advanced_options"));
        advancedForm.append(menuOptions);
        advancedForm.addCommand(applyCommand);
        advancedForm.addCommand(cancelCommand);
        advancedForm.setCommandListener(this);

        setCommandListener(this);
    }

    public final void loadSettings(PreferencesData settings, LocaleInfo info) {
        this.settings = settings;
        this.localeInfo = info;
        
        // "auto" always sits at row 0 and locale names follow from row 1, so every locale row is
        // its index in localeInfo.locales plus one.
        localeList.append(Messages.get("shdd.settings.locale.auto"), null);
        for (int i = 0; i < info.locales[0].length; i++) {
            localeList.append(info.locales[0][i], null);
        }

        boolean found = false;
        for (int i = 0; i < info.locales[0].length; i++) {
            // This compares against the codes in row 1. A preferred locale that matches no code,
            // including "auto" in that case, falls to row 0.
            if (info.locales[1][i].equals(settings.locale)) {
                localeList.setSelectedIndex(i + 1, true); // shift by 1 because of auto mode
                found = true;
                break;
            }
        }
        if (!found) {
            localeList.setSelectedIndex(0, true); // auto mode
        }

        // Only 7, 8, 10, 12 and 14 map to rows 0 to 4. Any other value marks no row explicitly.
        switch (settings.fontSize) {
            case 7: fontSizeList.setSelectedIndex(0, true); break;
            case 8: fontSizeList.setSelectedIndex(1, true); break;
            case 10: fontSizeList.setSelectedIndex(2, true); break;
            case 12: fontSizeList.setSelectedIndex(3, true); break;
            case 14: fontSizeList.setSelectedIndex(4, true); break;
        }

        menuOptions.setSelectedIndex(0, settings.initialFormSearch);
        menuOptions.setSelectedIndex(1, settings.variantsSearch);
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands arrive from four displayables, so the source picks the branch before the
        // command is checked.
        if (d == this) { // Main list
            if (c == SELECT_COMMAND) {
                Displayable select = null;
                switch (getSelectedIndex()) {
                case 0: select = localeList; break;
                case 1: select = fontSizeList; break;
                case 2: select = advancedForm; break;
                }
                owner.setScreen(select);
            } else if (c == backCommand) {
                owner.returnToMain();
            } else if (c == applyCommand) {
                saveAll();
                owner.reloadMain();
            }
        } else if (d == localeList) {
            if (c == SELECT_COMMAND || c == applyCommand) {
                saveAll();
                owner.reloadMain();
            } else if (c == cancelCommand) {
                owner.goBack();
            }
        } else if (d == fontSizeList) {
            if (c == SELECT_COMMAND || c == applyCommand) {
                saveAll();
                owner.reloadMain();
            } else if (c == cancelCommand) {
                owner.goBack();
            }
        } else if (d == advancedForm) {
            if (c == applyCommand) {
                saveAll();
                owner.reloadMain();
            } else if (c == cancelCommand) {
                owner.goBack();
            }
        }
    }

    private void saveLocale() {
        int index = localeList.getSelectedIndex();
        // Rows above 0 map back to a code. Example: row 2 gives index 1 and locales[1][1]. Row 0,
        // or -1 when nothing is selected, stores "auto".
        if (index != -1 && index != 0) {
            index--; // Shift back because of auto mode
            settings.locale = localeInfo.locales[1][index];
        } else {
            settings.locale = "auto";
        }

        // This runs whenever the locale is saved. Within saveAll it runs before the font size and
        // menu options are written.
        owner.reinitialize();
    }

    private void saveFontSize() {
        // This mirrors the load mapping: row 2 stores 10. With no selection (-1), fontSize is left
        // unchanged.
        switch (fontSizeList.getSelectedIndex()) {
            case 0: settings.fontSize = 7; break;
            case 1: settings.fontSize = 8; break;
            case 2: settings.fontSize = 10; break;
            case 3: settings.fontSize = 12; break;
            case 4: settings.fontSize = 14; break;
        }
    }

    private void saveAdvanced() {
        settings.initialFormSearch = menuOptions.isSelected(0);
        settings.variantsSearch = menuOptions.isSelected(1);
    }

    private void saveAll() {
        saveLocale();
        saveFontSize();
        saveAdvanced();
    }
}
