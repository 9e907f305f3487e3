import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical list centered in a Rect. Unless showFirstItem is set, item 0 is neither drawn nor
 * selectable, so the selection stays within 1..count-1.
 */
public final class Menu {
    private String[] items;
    private int count;
    public int selected = 0;
    private Rect layout;
    private Font font;
    private int top;
    
    public boolean showFirstItem = false;
    
    public Menu(String[] mi, int c, Rect l, Font f) {
        items = mi;
        count = c;
        layout = l;
        font = f;
        
        showFirstItem = false;
        
        layoutItems();
        resetSelection();
    }
    
    /**
     * Call this after changing showFirstItem; it resets both the first selectable item and the
     * layout that depends on the flag.
     */
    public final void resetSelection() {
    	selected = showFirstItem?0:1;
        layoutItems();
    }
    
    private void layoutItems() {
        // Centers the visible items with 5-pixel gaps. For count 7 without item 0, a 12-pixel font
        // and a 200-pixel area: 6*12+5*5 = 97, so top = 51 plus layout.top.
        top = (layout.height() - (font.getHeight() * (showFirstItem?count:count - 1) + 5 * (count - (showFirstItem?1:2)))) / 2;
        top+= layout.top;
    }
    
    // Up and down move the selection and fire selects it
    public final void handleInput(GameScreen canvas) {
        // Each key flag is cleared when handled, so one release moves one step. The selection
        // wraps at both ends.
        if (showFirstItem) {
            if (canvas.keysReleased[GameScreen.UP_KEY]) {
                canvas.keysReleased[GameScreen.UP_KEY]=false;
                
                selected--;
                if (selected < 0)
                    selected = count - 1;
            }

            if (canvas.keysReleased[GameScreen.DOWN_KEY]) {
                canvas.keysReleased[GameScreen.DOWN_KEY]=false;
                
                selected++;
                if (selected >= count)
                    selected = 0;
            }

            if (canvas.keysReleased[GameScreen.FIRE_KEY]) {
                canvas.keysReleased[GameScreen.FIRE_KEY]=false;
                    
                canvas.onMenuAction(selected);
            }
        }
        else {
            if (canvas.keysReleased[GameScreen.UP_KEY]) {
                canvas.keysReleased[GameScreen.UP_KEY]=false;
                
                selected--;
                // Wrapping skips item 0: up from 1 goes to count-1, and down from the last item
                // goes to 1.
                if (selected < 1)
                    selected = count - 1;
            }

            if (canvas.keysReleased[GameScreen.DOWN_KEY]) {
                    canvas.keysReleased[GameScreen.DOWN_KEY]=false;
                
                selected++;
                if (selected >= count)
                    selected = 1;
            }

            if (canvas.keysReleased[GameScreen.FIRE_KEY]) {
                canvas.keysReleased[GameScreen.FIRE_KEY]=false;    
                    
                canvas.onMenuAction(selected);
            }
        }

    }
    
    public final void paint(Graphics g) {
        int y = top;

        // The row step of font height plus 5 must match the spacing that layoutItems assumes. The
        // selected row is white over a dark shadow; the others are grey over brown.
        int first = showFirstItem?0:1;
        
        for (int i = first; i < count; i++) {
            int x = layout.left + (layout.width() - font.stringWidth(items[i])) / 2;
            
            g.setFont(font);
            
            if (i == selected) {
                g.setColor(64, 64, 64);
                g.drawString(items[i], x, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
            } else {
                g.setColor(64, 32, 0);
                g.drawString(items[i], x, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(128, 128, 128);
            }
            
            g.drawString(items[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            
            y += font.getHeight() + 5;
            
        }
    }
}
