/*
 * Splits markup text into StringItems for a form. Literal backslash-n pairs become line breaks,
 * and [url=address]label[/url] spans become hyperlink items with plain items between them. The
 * results live in static fields that each parse call replaces, so urlOf only finds items from the
 * latest parse. format fills %s placeholders from an array in order.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class RichTextParser {
    private static Hashtable urlByItem = new Hashtable(4);
    private static StringItem[] items = null;

    
    public static final StringItem[] parse(String text) {
        // Reset per call, so URLs from an earlier parse are no longer found.
        urlByItem = new Hashtable(4);
        items = new StringItem[0];
        
        int i = 0, j;
        String str = "";
        
        // replace the two-character sequence "\n" with a real line break
        j=text.indexOf("\\n",0);
        // For the text a\nb, written with a backslash and n, the result is a, a newline, then b; i
        // jumps two past each match.
        while (j>=0) {
            str=str+text.substring(i,j)+"\n";
            i=j+2;

            j=text.indexOf("\\n",i);
        }
        
        str=str+text.substring(i,text.length());
        
        if (str.indexOf("[url=")!=-1) {
            int k, l, m = 0;
            String plain, label, url;
            
            j=str.indexOf("[url=");
            while (j>=0) {
                k = str.indexOf("]", j + 5);
                l = str.indexOf("[/url]", k);
                plain = str.substring(m, j);
                url = str.substring(j + 5, k);
                label = str.substring(k + 1, l);
                // m marks where the next plain part starts, just past [/url].
                m = l + 6;
                
                if (plain.length()!=0) appendItem(new StringItem("", plain));
                
                StringItem item = new StringItem("", label,
                        Item.HYPERLINK);
                appendItem(item);
                urlByItem.put(item, url);
                
                j=str.indexOf("[url=",m);
            }

            // Text after the last link becomes one final plain item.
            if (m<str.length()) {
                plain = str.substring(m);
                appendItem(new StringItem("", plain));
            }
        } else {
            appendItem(new StringItem("", str));
        }

        return items;
    }

    public static final String format(String format, String[] params) {
        String result = "";
        int i, j, k = 0;
        
        i = format.indexOf("%s");
        j = 0;
        // Each %s takes the next param. format("%s-%s", {"a","b"}) gives "a-b", so params needs at
        // least as many entries as placeholders.
        while (i>=0) {
            result = result + format.substring(j, i);
            result = result + params[k];
            k++;
            j = i + 2;
            
            i=format.indexOf("%s",j);
        }
        
        result = result + format.substring(j, format.length());

        return result;
    }

    /**
     * Grows items by copying into a one-longer array, keeping items in order of appearance.
     */
    private static void appendItem(StringItem item) {
        StringItem[] a = new StringItem[items.length+1];
        System.arraycopy(items, 0, a, 0, items.length);
        a[items.length] = item;
        items = a;
    }

    public static final String urlOf(Item item) {
        return (String)urlByItem.get(item);
    }
}
