import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that renders a book from one packed byte array with its own bitmap font. It keeps an
 * off-screen image of the visible items and draws a dotted row cursor over it.
 */
public final class BookCanvas extends Canvas implements CommandListener 
{
    public ScreenController navigator = null;     
    /* Actions */        
    private Command backCommand = null;
    private Command nextCommand = null;
    private Command previousCommand = null;
    private Command translateCommand = null;
    private Command cursorCommand = null;
    private Command buyCommand = null;
    private Command helpCommand = null;

    public byte[] data;    
    
    /**
     * Static, so one buffer is shared by all instances and reallocated at screen size by each
     * loadBook.
     */
    private static Image offscreen;
    
    public PreferencesData options;
    public int glyphCount;
    public int bitmapDataSize;
    public int charCodeOffset;        
    public int secondCharOffset;        
    public int glyphWidthOffset;        
    public int glyphHeightOffset;        
    public int glyphYOffsetOffset;        
    public int glyphDataTableOffset;        
    public int bitmapOffset;           
    public int totalHeight;        
    public int itemCount;            
    public int chapterCount;        
    public int textDataLength;        
    public int itemHeightOffset;
    public int itemDescentOffset;
    public int itemPointerOffset;
    public int itemRowCountOffset;
    public int chapterTableOffset;
    public int textDataOffset;        
           
    public int thumbHeight;

    public int scrollBarWidth;
    
    /* State */
    public ScrollState state;

    public int height;
    public int width;
       
    public BookCanvas(ScreenController navigator) {
        this.navigator = navigator;
    }
        
    public final void openBook(BookFile book, PreferencesData options, LocaleInfo sizeInfo, 
    		Command backCmd, Command translateCmd) throws AppException 
    {
        // Must run first, because setCommands reads options and chapterCount.
        loadBook(book, options, sizeInfo);
        setCommands(backCmd, translateCmd);
        
        // Forces the next paint to rebuild the off-screen image.
        state.changed = true;

        repaint();
    }
    
    public final void setCommands(Command backCmd, Command translateCmd) {
    	//Remove last set of commands.
        if (backCommand != null) removeCommand(backCommand);
        
        // The previous set is removed so reopening a book does not add commands twice. Commands not
        // made yet are null and skipped, since the phone rejects removing null.
        if (cursorCommand != null) removeCommand(cursorCommand);
        if (nextCommand != null) removeCommand(nextCommand);
        if (previousCommand != null) removeCommand(previousCommand);
        if (translateCommand != null) removeCommand(translateCommand);
        if (buyCommand != null) removeCommand(buyCommand);
        if (helpCommand != null) removeCommand(helpCommand);
        
        backCommand = backCmd;
        nextCommand = new Command(Messages.get("shdd.next"), Command.SCREEN, 1);
        previousCommand = new Command(Messages.get("shdd.previous"), Command.SCREEN, 2);        
        if(options.buyEnabled) {
        	buyCommand = new Command(Messages.get("shdd.buy"), Command.SCREEN, 6);
        }
        translateCommand = translateCmd;
        helpCommand = new Command(Messages.get("shdd.translate.ControlsHelpMenuItem"), Command.HELP, 1);

        // add commands according to our prefs
        if(options.cursorVisible){
            cursorCommand = new Command(Messages.get("shdd.translate.hidecursor"), Command.SCREEN, 5);
        } else {
            cursorCommand = new Command(Messages.get("shdd.translate.showcursor"), Command.SCREEN, 5);
        }
        
        addCommand(backCommand);
        addCommand(cursorCommand);
        // Chapter navigation is offered only when there is more than one chapter.
        if(chapterCount > 1) {
        	addCommand(nextCommand);
        	addCommand(previousCommand);
        }
        if(options.buyEnabled) {
        	addCommand(buyCommand);
        }
    	addCommand(helpCommand);
        // The text command is offered only while the cursor is shown, as the cursor toggle does.
        if(options.cursorVisible)
            addCommand(translateCommand); 
        setCommandListener(this);  
    }

    public final void loadBook(BookFile book, PreferencesData options, 
    		LocaleInfo sizeInfo) throws AppException 
    {
        try {        
            this.options = options;   

            data = book.data;
                   
            width = sizeInfo.width;
            height = sizeInfo.height;
            
            state = new ScrollState();            
                        
            offscreen = Image.createImage(width, height);
            
            // Initializing variables
            int currentOffset = 0;
            // The first byte gives the length of a leading block, which is skipped together with
            // that byte. For example, a value of 5 puts the glyph count at offset 6.
            currentOffset += 1 + data[0];
            
            glyphCount = ByteUtils.readLeIntAt(data, currentOffset);
            currentOffset += 4;
            
            // Per-glyph tables follow in this order: two-byte char code, two-byte second char,
            // one-byte width, height and y offset, then a four-byte bitmap size. With 10 glyphs
            // and the count at offset 6, they start at 10, 30, 50, 60, 70 and 80, and the bitmap
            // size is read at 120.
            charCodeOffset = currentOffset;
            currentOffset += 2 * glyphCount;

            secondCharOffset = currentOffset;
            currentOffset += 2 * glyphCount;

            glyphWidthOffset = currentOffset;
            currentOffset += glyphCount;

            glyphHeightOffset = currentOffset;
            currentOffset += glyphCount;

            glyphYOffsetOffset = currentOffset;
            currentOffset += glyphCount;

            glyphDataTableOffset = currentOffset;
            currentOffset += 4 * glyphCount;

            bitmapDataSize = ByteUtils.readLeIntAt(data, currentOffset);
            currentOffset += 4;        

            bitmapOffset = currentOffset;
            currentOffset += bitmapDataSize;        

            totalHeight = ByteUtils.readLeIntAt(data, currentOffset);
            currentOffset += 4;

            itemCount = ByteUtils.readUnsignedShortAt(data, currentOffset);
            currentOffset += 2;

            // Per-item tables follow, each itemCount entries long: one-byte height, one-byte
            // descent, four-byte start pointer into the row stream, and one-byte row count.
            itemHeightOffset = currentOffset;
            currentOffset += itemCount;

            itemDescentOffset = currentOffset;
            currentOffset += itemCount;

            itemPointerOffset = currentOffset;
            currentOffset += 4 * itemCount;

            itemRowCountOffset = currentOffset;
            currentOffset += itemCount;

            chapterCount = ByteUtils.readUnsignedByteAt(data, currentOffset);
            currentOffset += 1;

            // The chapter table holds two-byte item indices. drawItem, drawScrollBar and the
            // chapter jumps scan it assuming ascending order.
            chapterTableOffset = currentOffset;
            currentOffset += 2 * chapterCount;

            textDataLength = ByteUtils.readLeIntAt(data, currentOffset);
            currentOffset += 4;    
           
            // Item pointers and row positions are relative to this offset, and textDataLength
            // bounds them.
            textDataOffset = currentOffset;
            
            // Calculate the thumb height:
            thumbHeight = Math.max(height * height/totalHeight, 1);
            // For example, width 240 gives 4; narrow screens get 3.
            scrollBarWidth = Math.max(width / 50, 3);
        } catch (Exception e) {
        	// Any failure while parsing, including a read past the end of data, surfaces as code
        	// 2.
        	throw new AppException((byte) 2);
        }
    }
    
    public final void paint(Graphics g)     
    {
        try {
	        if (state == null) 
	        {
	            g.setColor(0xFFFFFFFF);
	            g.fillRect(0, 0, width, height);
	
	            g.setColor(0x00000000);
	            g.drawString("no data", 0, 0, Graphics.TOP | Graphics.LEFT);
	        } 
	        else 
	        {
	        	// The off-screen image holds the items and scrollbar and is rebuilt only when
	        	// state.changed is set. Cursor moves repaint without a rebuild and draw the cursor
	        	// straight onto g.
	        	if(state.changed) {
		            Graphics ig = offscreen.getGraphics();
		            
		            // Clear offscreen buffer
		            ig.setColor(0xFFFFFFFF);
		            ig.fillRect(0, 0, width, height);
		            
		            // if cursor enabled and position not set, set it.
		            if(options.cursorVisible && state.syncCursor) {
		    		        // state.syncCursor is set by scrolling and chapter jumps. Before drawing,
		    		        // the cursor is moved to a row it may sit on.
		    		        syncPosition();
		                state.syncCursor = false;
		            }
		            
		            // put each item on its own line
		            int lastVisibleItem = lastVisibleItem(state.top);
		            int currentItemY = 0;
		            for (int itemIndex = state.top; itemIndex <= lastVisibleItem; itemIndex++) 
		            {
		            	currentItemY += drawItem(currentItemY, itemIndex, ig);
		            }
		            
		            drawScrollBar(ig);
	        	} else {
	        		if(options.cursorVisible && state.syncCursor) {
	                  syncPosition();
		                state.syncCursor = false;
	        		}
	        	}
	        
	            /* Draw buffered image */
	            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	            
	            // if cursor enabled, draw it.
	            if(options.cursorVisible) {
	                drawCursor(g);
	            }
	            
	            // Reached only without an exception, so a failed paint leaves the image marked for
	            // rebuild.
	            state.changed = false;
	        }
        } catch (AppException ae) {
        	// Something went wrong, don't show anything
        }
    }

    public final void keyRepeated(int keyCode) 
    {
        // Holding a key repeats its action.
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) 
    {
        try {
	        switch (keyCode) 
	        {
	            // Raw codes are checked first and return, so 1, 3, 7 and 9 never reach the game
	            // actions, even where a device maps them to one.
	            case '1':
	                previousChapter();
	                return;
	
	            case '7':
	                nextChapter();
	                return;
	
	            case '3':
	                scrollUp(true);
	                return;
	
	            case '9':
	                scrollDown(true);
	                return;
	
	            default:
	                break;
	        }
	
	        switch (getGameAction(keyCode)) 
	        {
	            // With the cursor shown, up and down move it by item and left and right by row.
	            // Without the cursor, up and down scroll a screen.
	            case Canvas.UP:
	                if (options.cursorVisible) 
	                {
	                    if(retreatItem()) 
	                    {
	                        repaint();
	                    }
	                } 
	                else 
	                {
	                    scrollUp(true);
	                }
	                return;
	
	            case Canvas.DOWN:
	            	if(options.cursorVisible) 
	            	{
	            		if(advanceItem()) 
	            		{
	            			repaint();
	            		}
	            	}
	            	else 
	            	{
	            		scrollDown(true);
	            	}
	                return;
	
	            case Canvas.LEFT:	
	                if (options.cursorVisible) 
	                {	
	                    if (retreatCursor(true)) 
	                    {
	                        repaint();
	                    }
	                }
		            return;
	                
	            case Canvas.RIGHT:
	                if (options.cursorVisible) 
	                {
	                    if (advanceCursor(true)) 
	                    {
	                        repaint();
	                    }
	                }                    
	                return;
	
	            case Canvas.FIRE:	
	                if (options.cursorVisible) 
	                {
	                    translateAtCursor();
	                }
	                return;
	        }
        } catch (Exception ae) {
        	ae.printStackTrace();
        }
    }

	private void syncPosition() 
  {
		state.setCursorRow(0);
		RowCursor rowStatus = new RowCursor(0);
		// Restarts at row 0 of the cursor's item; with row 0 the loop measures exactly one row.
		RowCursor position = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem));
		try 
		{
			for(int i=0; i <= state.cursorRow; i++) 
			{
				measureRow(rowStatus, position);
			}
			// Only statuses 0, 1 and 4 may hold the cursor. Otherwise it moves forward, or back
			// when nothing follows.
			if(!((rowStatus.value ==  0) || (rowStatus.value ==  1) || (rowStatus.value ==  4))) 
			{
				if(!advanceCursor(true)) 
				{
					retreatCursor(true);
				}
			}
		} catch (AppException e) {}
	}
	
	/**
	 * Moves the cursor one stop forward, skipping continuation pieces of a split row and rows it
	 * may not sit on. On false, the cursor stays where it was.
	 */
	private boolean advanceCursor(boolean updateScroll) 
	{
        // remember item and row
		int oldItem = state.cursorItem;
		int oldRow = state.cursorRow;
        	
        try {
        	// Determine status
            RowCursor rowStatus = new RowCursor(0);
            RowCursor itemPointer = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem));
            for(int i=0; i <= state.cursorRow; i++) 
            {
            	measureRow(rowStatus, itemPointer);
            }
            int rowCount = 0;
            // if last row of item, advance cursor
            while(rowStatus.value == 4)
            {
            	rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + state.cursorItem);
            	if (state.cursorRow < rowCount - 1) 
                { // still rows on current item
            		state.setCursorRow(state.cursorRow + 1);
            	}
        		else if (state.cursorItem < itemCount - 1)
                {
            		// go to first row of next item
            		state.setCursorItem(state.cursorItem + 1);
            		state.setCursorRow(0);
            	}
    	        else 
                { // there are no next items -- stay at current position
                	state.setCursorItem(oldItem);
                	state.setCursorRow(oldRow);
                	return false;
    	        }        		
                
            	// update rowStatus
            	itemPointer.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem);
            	for(int i=0; i <= state.cursorRow; i++) 
            	{
                	measureRow(rowStatus, itemPointer);
                }               	
            }
            
            // move one row forward
        	rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + state.cursorItem);
        	if (state.cursorRow < rowCount - 1) 
            { // still rows on current item
        		state.setCursorRow(state.cursorRow + 1);
        	}
    		else if (state.cursorItem < itemCount - 1)
            {
        		// go to first row of next item
        		state.setCursorItem(state.cursorItem + 1);
        		state.setCursorRow(0);
        	}
	        else 
            { // there are no next items -- stay at current position
            	state.setCursorItem(oldItem);
            	state.setCursorRow(oldRow);
            	return false;
	        }        		
            

            // determine status of new location
            rowStatus.value = 0; // remove status of previous row
            itemPointer.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem);
        	for(int i=0; i <= state.cursorRow; i++) 
        	{
            	measureRow(rowStatus, itemPointer);
            }
            // A row that may not hold the cursor is skipped by recursion. If nothing beyond it can
            // hold the cursor, this call's start is restored.
            if((rowStatus.value !=  0) && (rowStatus.value !=  1) && (rowStatus.value !=  4)) 
            {
            		if(!advanceCursor(updateScroll)) 
            		{
                    state.setCursorItem(oldItem);
                    state.setCursorRow(oldRow);
                	return false;
            		}
            }
            
            // if required, update scrollbar
            if(updateScroll) 
            {      
            	// Scrolls until the cursor's item lies fully on screen.
            	while(state.cursorItem > lastFittingItem(state.top)) 
            	{
            		scrollDown(false);
            	}
            }            
        }
        catch (AppException ae) 
        {
        	// Something went wrong. Don't update cursor
            return false;
        }         	
		return true;
	}

	/**
	 * Moves the cursor to the next item. When it cannot advance, it instead pushes the top down
	 * one item while the end is not fully shown, undoing that if the cursor would leave the top.
	 * Returns true when something moved.
	 */
	private boolean advanceItem() throws AppException {
		if (state.cursorItem >= itemCount - 1)
        {    	
			return false;
        }
		
		int oldItem = state.cursorItem;
		int oldRow = state.cursorRow;
		while(oldItem == state.cursorItem) 
		{
			if(!advanceCursor(false)) 
			{
				state.setCursorRow(oldRow);

				// Set selection one below
	    		if(itemCount - 1 > lastFittingItem(state.top)) 
	    		{
	    			state.setTop(state.top + 1);  
	    			if(state.cursorItem < state.top) 
	    			{
	    				state.setTop(state.top - 1);  
	    				return false;
	    			}
	    		}
	    		else 
	    		{
	    			return false;
	    		}
	    		
				return true;
			}
		}
        try 
        {
	        // move visible area so the cursor's item is visible    	
	        while(state.cursorItem > lastFittingItem(state.top)) 
	        {
	        	scrollDown(false);
	        }
        } 
        catch (AppException ae) 
        {
    		return false;
    	}
		return true;
	}    
	
	/**
	 * Moves back one stop. If the row before the new one has status 4, it continues into it, so
	 * the cursor walks back to the first piece of that chain. Otherwise that extra step back is
	 * undone.
	 */
	private boolean retreatCursor(boolean updateScroll) 
	{
        // remember item and row
		int oldItem = state.cursorItem;
		int oldRow = state.cursorRow;
		
		// go one backwards
		if (state.cursorRow > 0) 
		{ // there are still previous rows on current item
			state.setCursorRow(state.cursorRow -1);
		}
    	else if (state.cursorItem > 0)
    	{  // go to previous item
    		state.setCursorItem(state.cursorItem -1);
		    // Move to last row
			int rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + state.cursorItem);
			state.setCursorRow(rowCount - 1);
		}
	    else 
	    { // there are no previous items -- stay at current position
	    	state.setCursorItem(oldItem);
	    	state.setCursorRow(oldRow);
	    	return false;
	    }
        try
        {
	        // determine status of new row
	        RowCursor rowStatus = new RowCursor(0);
	        RowCursor itemPointer = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem));
			for(int i=0; i <= state.cursorRow; i++) 
			{
				measureRow(rowStatus, itemPointer);
	        }
			if((rowStatus.value !=  0) && (rowStatus.value !=  1) && (rowStatus.value !=  4)) 
			{
				if(!retreatCursor(updateScroll)) 
				{
					state.setCursorItem(oldItem);
            	state.setCursorRow(oldRow);
	                return false;
	            }
			}
			
	    	// step one more row back
	        int currentItem = state.cursorItem;
	        int currentRow = state.cursorRow;
				if(state.cursorRow > 0) {
					state.setCursorRow(state.cursorRow - 1);
				} else if(state.cursorItem > 0) {
		    		state.setCursorItem(state.cursorItem -1);
					int rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + state.cursorItem);
					state.setCursorRow(rowCount - 1);				
				} else { // there are no previous items -- stay at current position
			    state.setCursorItem(currentItem);
			    state.setCursorRow(currentRow);
			}
	
	        // re-determine item/row status if the position changed
	        if((currentRow != state.cursorRow) || (currentItem != state.cursorItem)) 
	        {
	        	// Determine status
	            rowStatus.value = 0;
	        	itemPointer.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem);
	        	for(int i=0; i <= state.cursorRow; i++) 
	        	{
	            	measureRow(rowStatus, itemPointer);
	            }
	            
	        	// while the row status is 4, keep moving back
	            if(rowStatus.value == 4)
	            {
	            	// Remember current position
	            	int previousItem = state.cursorItem;
	            	int previousRow  = state.cursorRow;
	            	while(true) {
		            	if(state.cursorRow > 0) { 
		            		state.setCursorRow(state.cursorRow - 1);
		        		} else if(state.cursorItem > 0) {
		        			state.setCursorItem(state.cursorItem - 1);
		        			int rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + state.cursorItem);
		        			state.setCursorRow(rowCount - 1);
		        		} else {
		        			break;
		        		}
		            	
		            	// update rowStatus
		            	rowStatus.value = 0;
		            	itemPointer.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * state.cursorItem);
		            	for(int i=0; i <= state.cursorRow; i++) 
		            	{
		                	measureRow(rowStatus, itemPointer);
		                }
		            	
		            	if(rowStatus.value != 4) {
		            		break;
		            	} else {        				
		        			previousItem = state.cursorItem;
		        			previousRow  = state.cursorRow;
		            	}
	            	}
	            	state.setCursorItem(previousItem);
	            	state.setCursorRow(previousRow);
	            } else {
	            	state.setCursorItem(currentItem);
	            	state.setCursorRow(currentRow);
	            }     
	        }
        } catch (AppException e) {
        	return false;
        }    
       

        // if required, update scrollbar
        if(updateScroll) 
        {
        	// Scrolls up until the cursor's item is at or below the top.
        	while(state.cursorItem < state.top) 
        	{
        		scrollUp(false);
        	}
        }
		return true;
	}
	
	/**
	 * Mirror of advanceItem. After reaching the previous item, it walks back to that item's first
	 * stop.
	 */
	private boolean retreatItem() throws AppException {
		if (state.cursorItem <= 0)
		{    	
			return false;
		}
		
		int oldItem = state.cursorItem;
		int oldRow = state.cursorRow;
		while(oldItem == state.cursorItem) 
		{
			if(!retreatCursor(false)) 
			{
					state.setCursorRow(oldRow);        	
					
				// Set selection one before
	    		if(state.top > 0) 
						{
	    			state.setTop(state.top - 1);
												if(state.cursorItem > lastFittingItem(state.top)) 
												{
													state.setTop(state.top + 1);
					return false;
	    		}
	    		}
	    		else 
	    		{
					return false;
	    		}
					return true;
				}
			}
				
        // determine first row of the cursor's item
        int firstItem = state.cursorItem;
        int firstRow;
        // Keeps stepping back while the item stays the same. The row recorded before the step
        // that leaves the item is its first stop.
        do
        {
        	firstRow = state.cursorRow;
        }
        while(retreatCursor(false) && firstItem == state.cursorItem);
        //step one forward
    	state.setCursorItem(firstItem);
    	state.setCursorRow(firstRow);    	
        	
				// move visible area so the cursor's item is visible
				
				while(state.cursorItem < state.top) {
					scrollUp(false);
				}
				return true;
			}
     
    private void scrollUp(boolean updateCursor) 
    {
    	try
    	{
    		if(0 == state.top)
    			return;
    		
    		int newTop = state.top;
    		// Walks the top back until the screen starting there ends at the current top, or just
    		// above it where items differ in height; stops at item 0. For example, with 100-pixel
    		// items, height 320 and top 5, the new top is 3.
    		while(state.top < lastFittingItem(newTop) && newTop != 0) 
    		{
    			newTop--;    			
    		}
    		
    		state.setTop(newTop);
    	
    		if(updateCursor)
    		{
                // Puts the cursor on the new top and lets paint move it to a valid row.
                state.setCursorItem(state.top);
                state.syncCursor = true;
    		}

    		repaint();
    	} 
    	catch (AppException ae)
    	{}
    }

    private void scrollDown(boolean updateCursor) 
    {
    	try
    	{
    		int lastFitting;
    		// Returns when the final item is already fully shown.
    		if((lastFitting = lastFittingItem(state.top)) == itemCount -1)
    			return;
    	    		
    		int newTop = state.top;
    		// The old last fitting item becomes the new top, stopping early once the final item
    		// fits. For example, with top 3 and the same sizes, the new top is 5.
    		while(newTop != lastFitting && lastFittingItem(newTop) != itemCount -1) 
    		{
    			newTop++;    			
    		}
    		
    		state.setTop(newTop);
    		
    		if(updateCursor)
    		{
                state.setCursorItem(state.top);
                state.syncCursor = true;
    		}

    		repaint();
    	} 
    	catch (AppException ae)
    	{}
    }
        
    public final void commandAction(Command c, Displayable s) 
    {
    	if(c == backCommand)
    	{
        navigator.goBack();
        return;
    	}
    	
    	if(c == nextCommand) 
    	{
    		nextChapter();
       return;
    	}
    	
    	if(c == previousCommand) 
    	{
    		previousChapter();
       return;
    	}
    	
    	if(c == buyCommand)
    	{
        	// If the lookup fails, info stays null and is still passed on.
        	Article info = null;
    		try {
            	info = StoreManager.getServicesInfo();
    		} catch (AppException e) {
    			e.printStackTrace();
    		}
        	
        	navigator.showDetails(info);
        	return;
    	}
    	
    	if(c == translateCommand)
    	{
            translateAtCursor();
            return;
        }
    	
    	if(c == cursorCommand)
    	{	
    		options.cursorVisible = !options.cursorVisible;
    		
            // Command labels cannot be changed, so the toggle is replaced. The text command is
            // offered only while the cursor is shown, since translateAtCursor reads at the cursor.
            removeCommand(cursorCommand);
            if(options.cursorVisible) 
            {
                cursorCommand = new Command(Messages.get("shdd.translate.hidecursor"), Command.SCREEN, 5);
                addCommand(translateCommand);
            }
            else 
            {
                cursorCommand = new Command(Messages.get("shdd.translate.showcursor"), Command.SCREEN, 5);
                removeCommand(translateCommand);
            }                    
            addCommand(cursorCommand);

            repaint();
            return;
    	}
    	
    	if(c == helpCommand) 
    	{
    		navigator.showHelp();
    		return;
    	}    	
    }
 
    private void translateAtCursor() 
    {
    	int item = state.cursorItem;
    	
        RowCursor rowStatus = new RowCursor(0);
    	RowCursor itemPointer = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * item));
        StringBuffer textBuffer = new StringBuffer();
    	
        // advance to current row
    	try 
    	{
	    	// Skips the rows before the cursor's row, then reads the current one.
	    	for(int i=0; i < state.cursorRow; i++) 
	    	{
	    		measureRow(rowStatus, itemPointer);
	    	}
	    	
	    	readRowText(rowStatus, itemPointer, textBuffer);
	
            // if current row is last row of item -- add additional rows from following items
            while(rowStatus.value == 4)
            {
            	if(item >= itemCount - 1) 
            	{    	
            		rowStatus.value = 0;
            		break;
            	}            
            	item++;
            	rowStatus.value = 0;
            	itemPointer.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * item);
            	readRowText(rowStatus, itemPointer, textBuffer);
            }
    	} catch (AppException ae) 
    	{
    	}    		
        // rowStatus here is the status of the last row read.
        navigator.lookupWithDirection(textBuffer.toString(), (byte) 0, rowStatus.value, true, true);
    }

    public final int drawGlyph(int x, int y, int glyphNumber, Graphics ig) throws AppException
    {
        if (glyphNumber >= glyphCount) 
        {
            throw new AppException((byte) 12);
        }

        int glyphOffset = bitmapOffset;

        // Bitmaps are stored back to back, so a glyph's start is the sum of the byte sizes of all
        // lower glyphs. The cost grows with the glyph number.
        for (int i = 0; i < glyphNumber; i++)
        {
            glyphOffset += ByteUtils.readLeIntAt(data, glyphDataTableOffset + 4 * i);
        }

        int width = ByteUtils.readUnsignedByteAt(data, glyphWidthOffset + glyphNumber);
        int height = ByteUtils.readUnsignedByteAt(data, glyphHeightOffset + glyphNumber);
        
        // Only draw within clipped range
        ig.setClip(x, y, width, height);

        for (byte yOffset = 0; yOffset < height; yOffset++) 
        {
            for (byte xOffset = 0; xOffset < width; xOffset++) 
            {
                // Pixels are packed row after row, one bit each, most significant bit first, with
                // no padding at row ends. For example, with width 5, row 1 column 2 is pixel 7,
                // the lowest bit of byte 0.
                int pixelNumber = yOffset * width + xOffset;
                int bytePosition = pixelNumber / 8;
                byte shiftAmount = (byte)(pixelNumber % 8);

                int byteData = data[glyphOffset + bytePosition];            

                if ((1 == ((byteData >> 7 - shiftAmount) & 1)))
                {
                    ig.drawLine(x + xOffset, y + yOffset, x + xOffset, y + yOffset);
                }
            }
        }
        
        return width;
    }
    
    /**
     * Draws one row segment on the baseline. penX holds the running x pen position shared by all
     * rows of the item.
     */
    private void drawRow(RowCursor penX, int baseline, Graphics ig, RowCursor position) throws AppException 
    {
        if (ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value) != 0xff) 
        {
            throw new AppException((byte) 12);
        }
        position.value++;
        
        byte status = data[textDataOffset + position.value];
        position.value++;
        
        // set line color
        if (status == 0x3) 
        {
        	ig.setColor(0x00FFFFFF);
        } else if (status == 0x5) 
        {// measurement on current line
        } else 
        {// normal text
        	ig.setColor(ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)    , 
                           ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value + 1), 
                           ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value + 2));
        }
        // The colour bytes are skipped for every status, leaving position on the first glyph.
        position.value += 3;	// skip color information
        
        ///////////////
        // draw text //
        ///////////////
        while (textDataLength > position.value && 0xff != ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read glyphs until end of row
        {
        	// read glyph number
            int currentShift = 0;
            while(0xfe == ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read shift bytes
            {
            	currentShift += 254;
            	position.value++;
            }
        	int glyphNumber = currentShift + ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value);
			position.value++;
								
            if (status == 0x5) 
            {
                penX.value += glyphWidth(glyphNumber);
            } 
            else 
            {
            	// Glyph top is baseline minus glyph height plus its y offset. For example,
            	// baseline 52, height 12 and offset 2 give 42.
            	int y = baseline - ByteUtils.readUnsignedByteAt(data, glyphHeightOffset + glyphNumber) 
                	+ ByteUtils.readUnsignedByteAt(data, glyphYOffsetOffset + glyphNumber);
                penX.value += drawGlyph(penX.value, y, glyphNumber, ig);
            }
        }
    }

    private int drawItem(int y, int itemNumber, Graphics ig) throws AppException
    {
    	if(itemNumber >= itemCount)
    	{
            throw new AppException((byte) 12);
    	}
    	
    	boolean isChapter = false;
    	int c, chapterIndex;
    	// Stops at the first entry past this item, relying on ascending order.
    	for(chapterIndex=0; chapterIndex < chapterCount; chapterIndex++) 
    	{
    		c = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex));
    		if(itemNumber == c) 
    		{
    			isChapter = true;
    			break;
    		} else if(c > itemNumber) 
    		{
    			break;
    		}
    	}
    	
    	// An item whose first row has status 3 continues a chapter heading and is filled the same
    	// way.
    	if(!isChapter) 
    	{
			RowCursor rowStatus = new RowCursor(0);
    		RowCursor rowPointer = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + (4 * itemNumber)));
    		measureRow(rowStatus, rowPointer);
    		if( rowStatus.value == 3)
    		{
    			isChapter = true;
    		}    		
    	}

    	
        int height = ByteUtils.readUnsignedByteAt(data, itemHeightOffset + itemNumber);
    	int descent = ByteUtils.readUnsignedByteAt(data, itemDescentOffset + itemNumber);
    	int rowCount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + itemNumber);
    	
    	if(isChapter) 
    	{
    		// Fill the item rect
    		ig.setColor(0x000000FF);
    		ig.setClip(0, y, width, height);
    		ig.fillRect(0, y, width, height);
    	}
    	
        RowCursor position = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + (4 * itemNumber)));
        RowCursor penX = new RowCursor(0);
        for(int i = 0; i < rowCount; i++) 
        {
        	// position and penX persist across rows, so each row starts where the previous
        	// one ended. The baseline is y + height - descent, for example 40 + 16 - 4 = 52.
        	drawRow(penX, y + height - descent, ig, position);
        }
    	
		return height;
    }
    
    public final int glyphWidth(int glyphNumber) throws AppException 
    {
        if (glyphNumber >= glyphCount) 
        {
            throw new AppException((byte) 12);
        }

        return ByteUtils.readUnsignedByteAt(data, glyphWidthOffset + glyphNumber);
    }
        
    private int drawScrollBar(Graphics ig) throws AppException
    {
    	// No scrollbar is drawn when every item fits from item 0.
    	if(lastFittingItem(0) == itemCount -1)
    		return 0;
    	
    	// Set background area
		ig.setClip(width - scrollBarWidth, 0, scrollBarWidth, height);
		ig.setColor(0x00CCCCCC);
		ig.fillRect(width - scrollBarWidth, 0, scrollBarWidth, height);

		if(chapterCount == 0) {
			return 0;
		}
		
		int y = 0; // height of items before the top one
		int h = 0; // current height
		int chapterIndex = 0; // index of current chapter item
		int c = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex));
		int itemHeight;
		
		// One pass marks each chapter start in proportion to its y and sums the heights above the
		// top item for the thumb.
		for(int itemNumber=0; itemNumber < itemCount; itemNumber++) 
		{
			itemHeight = ByteUtils.readUnsignedByteAt(data, itemHeightOffset + itemNumber);
			
			// Draw chapter
			if(itemNumber == c) 
			{
				int chapterY = (height * h) / (totalHeight);
				
				int chapterHeight = itemHeight;
				
				// Content could continue on several items
				for(int i=itemNumber + 1; i < itemCount; i++) 
				{
		    		RowCursor rowStatus = new RowCursor(0);
		    		RowCursor rowPointer = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + (4 * i)));
		    		measureRow(rowStatus, rowPointer);
		    		if( rowStatus.value == 3)
		    		{
		    			chapterHeight += ByteUtils.readUnsignedByteAt(data, itemHeightOffset + i);
		    		} 
		    		else 
		    		{
		    			break;
		    		}
				}
				
				// Draw popup chapter
				int chapterHeightSize = Math.max(height * chapterHeight / (totalHeight), 1);
				
				ig.setColor(0x000000FF);
				ig.fillRect(width - scrollBarWidth, chapterY, scrollBarWidth, chapterHeightSize);
				
				if((++chapterIndex) != chapterCount)
					c = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex));
				
			}
			
			// Update thumb Y position
			if(itemNumber >= state.top) 
			{
				// stop once all chapters are drawn
				if(chapterIndex == chapterCount)
					break;
			}
			else
			{
				y += itemHeight;
			}
    		h += itemHeight;
		}
    	
		// For example, height 320, totalHeight 3200 and 1600 pixels above the top give thumb y
		// 160.
		int thumbY = (height * y) / (totalHeight);

		// Draw thumb	
		ig.setColor(0x00000000);
		ig.drawRect(width - scrollBarWidth, thumbY, scrollBarWidth - 1, thumbHeight - 1);
        
        return 0;
    }
    
    /**
     * Draws straight on screen, not into the buffer. Returns 0 when drawn, and 1 to 4 when skipped
     * for a hidden cursor, an item below the screen, an item above the top, or a row that may not
     * hold it.
     */
    private int drawCursor(Graphics ig) throws AppException 
    {
        if (!options.cursorVisible)
        	return 1;
        
        int item = state.cursorItem;        
        if (item >= itemCount)
        {
            throw new AppException((byte) 12);
        }
        int rowcount = ByteUtils.readUnsignedByteAt(data, itemRowCountOffset + item);
        if (state.cursorRow >= rowcount)
        {
            throw new AppException((byte) 12);
        }
        
        // skip cursor if item is below the visible area
        if (item > lastFittingItem(state.top))
        {
        	return 2;
        }
        
        // skip cursor if current item is above selection
        if (item < state.top)
        {
            return 3;
        }

		// measure Y offset of the item
		int fullY = 0;
		for (int i = state.top; i < item; i++)
		{
			fullY += ByteUtils.readUnsignedByteAt(data, itemHeightOffset + i);
		}    
		int verticalRectOffset = fullY;
		int cursorHeight = ByteUtils.readUnsignedByteAt(data, itemHeightOffset + item);

		// measure X offset of the row
		int fullX = 0;
		int rowWidth = 0;
		RowCursor rowStatus = new RowCursor(0);
		RowCursor position = new RowCursor(ByteUtils.readLeIntAt(data, itemPointerOffset + (4 * item)));     
        // x is the sum of the earlier row widths in the item, since rows sit side by side.
        for (int i = 0; i < state.cursorRow; i++)
        {
        	fullX += measureRow(rowStatus, position);
        }
		int horizontalRectOffset = fullX;
		rowWidth = measureRow(rowStatus, position);	        
		
        // no cursor on rows with other status values
        if (!((rowStatus.value == 0) || (rowStatus.value == 1) || (rowStatus.value == 4))) 
        {
        	return 4;
        }            
		
        // Draw cursor rectangle 
        ig.setClip(horizontalRectOffset, verticalRectOffset, rowWidth + 1, cursorHeight + 1);
        
        ig.setStrokeStyle(Graphics.DOTTED);
        ig.setColor(0x000000FF);
        ig.drawRect(horizontalRectOffset, verticalRectOffset,   rowWidth, cursorHeight);
        
	    if(rowStatus.value != 4) 
	    {
	        ig.setStrokeStyle(Graphics.SOLID);
            return 0;
        }
        
	    // A status 4 row continues in the next item's first row, so those are boxed too until the
	    // status changes or items leave the screen.
	    while (rowStatus.value == 4 && item < itemCount - 1) 
	    {
	    	// go to next rows
	    	item++;
    		if(item > lastVisibleItem(state.top)) 
    		{
    			break;
    		}
        	          	
           	// Start of the rectangle
           	int itemY = 0;
           	for (int i = state.top; i < item; i++)
           	{
           		itemY += ByteUtils.readUnsignedByteAt(data, itemHeightOffset + i);
           	}    
           	int itemHeight = ByteUtils.readUnsignedByteAt(data, itemHeightOffset + item);
           	
            // determine status of new location
            position.value = ByteUtils.readLeIntAt(data, itemPointerOffset + 4 * item);
            rowStatus.value = 0; 
           	int w = measureRow(rowStatus, position);
			
           	// draw next rectangle
			ig.setClip(0, itemY, w + 1, itemHeight + 1);        
	        ig.drawRect(0, itemY, w, itemHeight);
	    }
	    
        // Restores the solid stroke so later drawing on this Graphics is not dotted.
        ig.setStrokeStyle(Graphics.SOLID);
    	return 0;
    }


    /**
     * Returns the last item at least partly visible from firstItem, including the one crossing the
     * bottom edge.
     */
    private int lastVisibleItem(int firstItem) throws AppException
    {
    	if (firstItem >= itemCount)
    	{
    		throw new AppException((byte) 12);
    	}        
    	int heightCount = 0;
    	int index = firstItem;
    	while((heightCount += ByteUtils.readUnsignedByteAt(data, itemHeightOffset + index)) < height && index != itemCount -1) 
    	{
	        index++;
    	}
    	return index;
    }
    
    /**
     * Returns the last item fully on screen, but never one before firstItem, even if that item
     * alone is taller. For example, with heights 100, 100, 150 and height 320, lastVisibleItem
     * returns the third item and this returns the second.
     */
    private int lastFittingItem(int firstItem) throws AppException
    {
    	if (firstItem >= itemCount)
    	{
    		throw new AppException((byte) 12);
    	}
    	
    	int heightCount = 0;
    	int index = firstItem;
    	while(true) 
    	{
    		heightCount += ByteUtils.readUnsignedByteAt(data, itemHeightOffset + index);
    		if(heightCount >= height) 
    		{
    			if(index <= firstItem) 
    			{
    				return index;
    			}
    			return index - 1;
    		}

    		if(index == itemCount -1) 
    		{
    			break;
    		}
    		index++;
    	}
    	return index;
    }
    
    /*
     * position: Position must start with a 0xFF type byte
     */
    private int measureRow(RowCursor rowStatus, RowCursor position) throws AppException
    {
        // Rows have variable length and no index, so every caller reaches row n by calling this n
        // times from the item's pointer. On return, position sits on the next row's 0xFF marker.
        if (ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value) != 0xff) 
        {
            throw new AppException((byte) 12);
        }
        position.value++;
        rowStatus.value = ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value);
        // The 0xFF marker is followed by one status byte and three colour bytes. Status 0, 1 and 4
        // mark rows the cursor may stop on, and 4 also means the row continues in the first row of
        // the next item.
        position.value += 4; // skip status and color bytes
        
        ////////////////
        // skip text
        ////////////////
        int rowWidth = 0;
        while (textDataLength > position.value &&
               0xff != ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read glyphs until end of row
        {
            // read glyph number
            int currentShift = 0;
            // A glyph number is a run of 0xFE bytes, each adding 254, then one byte in 0..253,
            // because 0xFE and 0xFF are reserved. For example, FE FE 05 gives 513, and glyph 254
            // is written FE 00.
            while(0xfe == ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read shift bytes
            {
            	currentShift += 254;
            	position.value++;
            }
        	int glyphNumber = currentShift + ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value);
			position.value++;
			// Rows of one item are laid out side by side, so callers add these widths to find a
			// row's x position.
			rowWidth += glyphWidth(glyphNumber);
        }
        
		return rowWidth;
    }        
    
    /*
     * position: Position must start with a 0xFF type byte
     */    
    private void readRowText(RowCursor rowStatus, RowCursor position, StringBuffer rowText) throws AppException
    {
        if (ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value) != 0xff) 
        {
            throw new AppException((byte) 12);
        }
        position.value++;
        rowStatus.value = ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value);
        position.value += 4; // skip status and color bytes
        
        while (textDataLength > position.value &&
               0xff != ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read glyphs until end of row
        {
            // read glyph number
            int currentShift = 0;
            while(0xfe == ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value)) // read shift bytes
            {
            	currentShift += 254;
            	position.value++;
            }
        	int glyphNumber = currentShift + ByteUtils.readUnsignedByteAt(data, textDataOffset + position.value);
			position.value++;
			// The char code table gives each glyph's character. The second table holds an extra
			// character, with 0 meaning none.
			rowText.append((char)ByteUtils.readUnsignedShortAt(data, charCodeOffset + 2 * glyphNumber));
            
			// Append the glyph's second character, if any
            int secondChar = ByteUtils.readUnsignedShortAt(data, secondCharOffset + 2 * glyphNumber);
            if(0 != secondChar) 
            {
            	rowText.append((char)secondChar);
            }
        }
    }

    /**
     * Jumps to the first chapter after the top item, wrapping to the first chapter if there is
     * none. The cursor goes to row 0 there. A book without chapters stays where it is.
     */
    public final void nextChapter() {
    	int chapterIndex;
    	if(chapterCount == 0)
    		return;
    	int top = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * 0));
    	for(chapterIndex=0; chapterIndex < chapterCount; chapterIndex++) 
		{
			if(state.top < ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex))) {
				top = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex));
				break;
			}
		}
		if(top != state.top) 
		{
            state.setTop(top);
            state.setCursorItem(top);
            state.setCursorRow(0);
            // Make sure cursor moves with selection
            state.syncCursor = true;
            repaint();
		}
    }    

    /**
     * Jumps to the last chapter before the top item, wrapping to the last chapter. A book without
     * chapters stays where it is.
     */
    public final void previousChapter() {
    	int chapterIndex;
    	if(chapterCount == 0)
    		return;
    	int top = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * (chapterCount - 1)));
    	for(chapterIndex=chapterCount - 1; chapterIndex >= 0; chapterIndex--) 
		{
			if(state.top > ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex))) 
			{
				top = ByteUtils.readUnsignedShortAt(data, chapterTableOffset + (2 * chapterIndex));
				break;
			}
		}
		if(top != state.top) 
		{
            state.setTop(top);
            state.setCursorItem(top);
            state.setCursorRow(0);
            // Make sure cursor moves with selection
            state.syncCursor = true;
            repaint();
		}
    }    
}
