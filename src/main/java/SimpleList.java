/*
 * Plain List subtype; pushHistory skips recording it on the back stack.
 */
import javax.microedition.lcdui.List;

public final class SimpleList extends List  {
    
    public SimpleList(String title, int listType) {
        super(title, listType);
    }
}
