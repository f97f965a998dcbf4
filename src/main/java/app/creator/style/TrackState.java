/*
 * Holds a track's view and editing state as public fields, with a static shared slot. The
 * constructor wraps a new ItemLibrary in a Notifier for children, creates a separate library, sets
 * mode to 2, visible on and enabled off, and builds a GridConfig.
 */
package app.creator.style;

import text.buffer.Notifier;
import grid.GridConfig;

public class TrackState {
    
    public static TrackState shared;
    
    public int childList;
    
    public ItemLibrary selectedLibrary;
    
    public boolean dirty = false;
    
    public int offset = 0;
    
    public boolean locked = false;
    
    public int anchor = 0;
    
    public int focusIndex = 0;
    
    public int hoverIndex = 0;
    
    public int maxLevel = 9;
    
    public boolean animating = false;
    
    public int mode;
    
    public boolean visible;
    
    public boolean enabled;
    
    public int depth;
    
    public Notifier<ItemLibrary> children;
    
    public ItemLibrary library;
    
    public GridConfig state;
    
    public TrackState() {
        
        depth = 0;
        children = new Notifier(new ItemLibrary(16), true);
        mode = 0b10;
        
        library = new ItemLibrary(16);
        visible = true;
        enabled = false;
        
        new ChildItemList(16);
        state = new GridConfig();
        
    }
}
