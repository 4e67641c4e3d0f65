/*
 * Shows text in a form, turning each [url=address]label[/url] span into a hyperlink item with
 * plain text parts between the links. Each link's address is stored in linkUrls under its item, so
 * the item command handler can pass it to ScreenController.openUrl. The back command hands
 * returnScreen to the controller's showNextMessage.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class LinkForm extends Form implements CommandListener, ItemCommandListener {
    public final ScreenController controller;
    private Command backCommand;
    private final Hashtable linkUrls = new Hashtable(4);
    private Displayable returnScreen = null;

    public LinkForm(ScreenController controller) {
        super("");
        this.controller = controller;
    }

    public final void showText(String title, String text, Command backCommand,
            Displayable nextScreen) {
        setTitle(title);
        returnScreen = nextScreen;
        // A form shown again drops its old text first.
        deleteAll();
        
        if (this.backCommand != null) removeCommand(this.backCommand);
        this.backCommand = backCommand;
        // One item command is shared by all links; the item, not the command, tells them apart.
        Command goCommand = new Command(Messages.get("shdd.go"), Command.ITEM,
                1);
        
        addCommand(this.backCommand);
        
        // Links from an earlier showText are dropped along with the old items.
        linkUrls.clear();
        
        // For "a [url=x]b[/url] c" the loop appends "a ", then a link b mapped to x, and the rest
        // " c" is appended after the loop.
        if (text.indexOf("[url=")!=-1) {
            int i, j, k, l = 0;
            String plain, label, url, rest = "";
            
            while (text.indexOf("[url=", l)!=-1) {
                i = text.indexOf("[url=", l);
                // Each tag needs its closing ] and [/url]; if one is absent, indexOf gives -1 and
                // substring throws.
                j = text.indexOf("]", i + 5);
                k = text.indexOf("[/url]", j);
                plain = text.substring(l, i);
                url = text.substring(i + 5, j);
                label = text.substring(j + 1, k);
                // rest is recomputed after each link, so only the text after the last link is
                // appended.
                rest = text.substring(k + 6, text.length());
                l = k + 6;
                if (plain.length()!=0) append(plain);
                
                StringItem item = new StringItem("", label, Item.HYPERLINK);
                item.setDefaultCommand(goCommand);
                item.setItemCommandListener(this);
                append(item);
                
                linkUrls.put(item, url);
            }
            
            if (rest.length()!=0) append(rest);
        } else {
            append(text);
        }
        
        setCommandListener(this);
    }
    
    
    public final void commandAction(Command c, Displayable d) {
        // Only the back command is handled here; link presses arrive through the item handler
        // below.
        if (c==backCommand) controller.showNextMessage(returnScreen);
    }
    
    
    public final void commandAction(Command c, Item item) {
        controller.openUrl((String) linkUrls.get(item));
    }
    
}
