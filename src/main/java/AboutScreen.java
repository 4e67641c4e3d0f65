/*
 * Builds an about form from localized text. The version, the active direction's label, the article
 * count summed over that direction's bases, and a paid or demo service line are filled into
 * placeholders. The result is split into rich text items. Items that carry a URL get a go command
 * that hands the URL to the controller. The close command passed in returns to the previous screen
 * through the controller.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen extends Form implements CommandListener, ItemCommandListener {
    
    /**
     * Receives both the back request and the URL to open.
     */
    private ScreenController controller = null;
    /**
     * Matched by identity in commandAction, so it must be the same object that buildContent added.
     */
    private Command closeCommand;
    
    public AboutScreen(ScreenController controller) {
        super(Messages.get("shdd.about"));
        this.controller = controller;
        // Commands on the form itself come here; link items get their own listener in
        // buildContent.
        setCommandListener(this);
    }
    
    /**
     * Each call adds another close command and appends all items again, because nothing is cleared
     * first, so it is meant to run once per form.
     */
    public final void buildContent(LocaleInfo info, Command closeCommand) {
        this.setTitle(Messages.get("shdd.about"));       
        this.closeCommand = closeCommand;
        addCommand(this.closeCommand);
        // One ITEM command is shared by every link item; the item handler does not check which
        // command fired.
        Command linkCommand = new Command(Messages.get("shdd.go"), Command.ITEM, 1);
        
        BaseLink current = null;
        int articles = 0;
        // If reading preferences or service info throws, service stays as it is and current may
        // still be null.
        String service = null;
        try {
            current = StoreManager.getPreferences().current;                
            RecordData[] bases = MainApp.getBasesFor(current);
            
            // The article count shown is the sum of count over the bases of the active direction.
            for(int i = 0; i < bases.length; i++){
                articles += bases[i].count;
            }
            Article srv = StoreManager.getServicesInfo();
            // The paid text is formatted on its own with the service name before it joins the
            // combined text.
            if (srv.paid) {
                service = RichTextParser.format(Messages.get("shdd.about.service.payed"), new String[] {
                    srv.serviceName
                });
            } else {
                service = Messages.get("shdd.about.service.demo");
            }
        } catch (AppException e) {
            e.printStackTrace();
        }    
        
        // Lines are joined in display order: about text, active direction, article count, service
        // line.
        String formated = Messages.get("shdd.about_text");
        formated += "\n";
        formated += Messages.get("shdd.about.activeDirection");
        formated += "\n";
        formated += Messages.get("shdd.about.articles");                                    
        formated += "\n";
        formated += service;
        
        // Placeholders are filled in this order: version, active direction title, article count.
        formated = RichTextParser.format(formated, new String[] {
            info.version, 
            current == null ? "" : current.label(), 
            articles+""
        });
      
        // Parsing splits the text into items, so each link can be focused and activated
        // separately.
        StringItem[] formText = RichTextParser.parse(formated); 
        
        for(int i = 0; i < formText.length; i++){
            // Only items with a URL become actionable; plain text items get no command.
            if (RichTextParser.urlOf(formText[i]) != null){ 
                formText[i].setDefaultCommand(linkCommand);
                formText[i].setItemCommandListener(this); 
            }
            append(formText[i]);
        }
    }
    
    /**
     * Commands other than the close command are ignored.
     */
    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == closeCommand) {
            controller.goBack();
        }
    }
    
    /**
     * Any command on an item opens that item's URL.
     */
    public final void commandAction(Command ok, Item item) {
        controller.openUrl(RichTextParser.urlOf(item));
    } 
}
