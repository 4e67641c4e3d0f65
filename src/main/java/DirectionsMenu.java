/*
 * Lets the user choose a dictionary direction, held as BaseLink pairs, through two lists shown by
 * the ScreenController. show builds fresh lists and fills the first with distinct source names.
 * Selecting one fills the second with the distinct target names for that source, and selecting
 * there opens the matching direction and persists services, bases and preferences. Cancel steps
 * back from the second list to the first, or from the first list leaves the menu and clears the
 * controller's pending service. Names are deduplicated by linear search, so rows follow their
 * first appearance in directions.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Two-step picker. Step 1 chooses a source name and step 2 a target name among directions with
 * that source; step selects the branch in commandAction.
 */
public final class DirectionsMenu implements CommandListener {
    public final ScreenController controller;

    /**
     * Set by fillFromList. show must run before any command arrives, since commandAction indexes
     * this array.
     */
    public BaseLink[] directions=null;
    public BaseLink currentDirection;
    /**
     * Distinct names in order of first appearance. Row i of fromList or toList shows displayOf of
     * entry i, so a selected index maps straight back to a name.
     */
    public String[] fromNames,toNames;
    public SimpleList fromList=null,toList=null;
    public String fromName,toName;
    public boolean lookupWord;
    
    /**
     * 0 before show, 1 while the source list is up, 2 while the target list is up. With any other
     * value, commands do nothing.
     */
    public byte step=0;
    
    private final Command cancelCommand = new Command(Messages.get("shdd.cancel"),
            Command.CANCEL, 1);
    
    
    
    public DirectionsMenu(ScreenController controller) {
        this.controller = controller;
    }
    
    
    public final void show(BaseLink[] directions, BaseLink currentDirection,
            boolean lookupWord) {
        createLists();
        fillFromList(directions, currentDirection, lookupWord);
    }
    
    
    /**
     * Both lists are replaced on each call, so old rows and commands don't carry over.
     * fillFromList needs these lists to exist first.
     */
    public final void createLists() {
        fromList = new SimpleList(Messages.get("shdd.directions.from"),
                Choice.IMPLICIT);
        toList = new SimpleList(Messages.get("shdd.directions.to"), Choice.IMPLICIT);
    }
    
    
    public final void fillFromList(BaseLink[] directions,
                                BaseLink currentDirection, boolean lookupWord) {
        int i,j;
        
        this.directions=directions;
        this.currentDirection=currentDirection;
        // Reset on every fill. Each new name grows fromNames by one array copy.
        fromNames=new String[0];
        toNames=new String[0];

        this.step=1;

        this.lookupWord=lookupWord;
        
        String name;
        for(i=0;i<directions.length;i++) {
            name=directions[i].fromName();
            // Empty loop body: j stops at the first equal name, or at fromNames.length when the
            // name is new. Sources A, B, A end as [A, B].
            for(j=0;j<fromNames.length &&
                !name.equals(fromNames[j]);
                j++);
            if (j==fromNames.length) {
                String s[]=new String[fromNames.length+1];
                System.arraycopy(fromNames,0,s,0,fromNames.length);
                s[fromNames.length]=name;
                fromNames=s;
            }
        }

        for(i=0,j=fromNames.length;i<j;i++) {
            fromList.append(BaseLink.displayOf(fromNames[i]),null);
            // Preselects the row matching the current direction, if there is one.
            if (currentDirection!=null)
                if (fromNames[i].equals(currentDirection.fromName())) {
                    fromList.setSelectedIndex(i,true);
                }
        }

        controller.setScreen(fromList);

        // Both listeners are set here, so toList already reports to this menu when step 1 shows
        // it.
        fromList.setCommandListener(this);
        toList.setCommandListener(this);
        
        fromList.addCommand(cancelCommand);
    }

    public final void commandAction(Command c,Displayable d) {
        int i,j;
        
        if (c==List.SELECT_COMMAND) {
            if (step==1) {
                // The selected index maps into fromNames because rows were appended in the same
                // order.
                fromName=fromNames[fromList.getSelectedIndex()];
                toNames=new String[0];

                String name;
                for(i=0;i<directions.length;i++)
                    if (directions[i].fromName().equals(fromName)) {
                        name=directions[i].toName();
                        for(j=0;j<toNames.length &&
                            !name.equals(toNames[j]);
                            j++);
                        if (j==toNames.length) {
                            String s[]=new String[toNames.length+1];
                            System.arraycopy(toNames,0,s,0,toNames.length);
                            s[toNames.length]=name;
                            toNames=s;
                        }
                    }

                while (toList.size()>0) toList.delete(0);
                
                for(i=0,j=toNames.length;i<j;i++) {
                    toList.append(BaseLink.displayOf(toNames[i]),null);
                    if (currentDirection!=null)
                        if (toNames[i].equals(currentDirection.toName())) {
                            toList.setSelectedIndex(i,true);
                        }
                }

                controller.setScreen(toList);

                toList.addCommand(cancelCommand);

                // Switching to step 2 sends the next select on toList to the branch below.
                step=2;
            } else if (step==2) {
                toName=toNames[toList.getSelectedIndex()];
                
                // The pair is built from names taken from directions. The loop stops at the first
                // entry equal to it.
                for(i=0;i<directions.length &&
                    !directions[i].equals(new BaseLink(fromName,toName));
                    i++);

                // Pending controller state is saved before the chosen direction, directions[i], is
                // opened.
                controller.savePending();
                
                controller.openDictionary(directions[i],lookupWord);

                // Save failures are only printed. The dictionary is already open at this point.
                try {
                    StoreManager.saveServicesInfo();
                    StoreManager.saveBasesInfo();
                    StoreManager.savePreferences();
                } catch (AppException e) {e.printStackTrace();}
            }
        } else if (c==cancelCommand) {
            if (step==1) {
                // Leaving from step 1 drops the controller's pending service before going back.
                controller.pendingService=null;
                controller.goBack();
            } else if (step==2) {
                // The source list keeps its rows and selection, so only the screen switches.
                step=1;
                controller.setScreen(fromList);
            }
        }
    }
}
