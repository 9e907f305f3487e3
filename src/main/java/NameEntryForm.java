/*
 * Form with one text field of up to 11 characters, where the player types the name used by the
 * high score table. OK stores the typed name, falling back to Player when the field is empty, then
 * shows the game canvas menu again. getName returns the last stored name, which is Player until
 * the first OK.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form implements CommandListener {
    private String playerName;
    
    private Command okCommand;
    
    private Display display;
    private GameScreen canvas;
    
    private TextField nameField;
    
    public NameEntryForm(Display display, GameScreen canvas) {
        super(Strings.get(2));

        this.display = display;
        this.canvas = canvas;
        
        setCommandListener(this);
        
        playerName = "Player";
        
        nameField = new TextField(Strings.get(25)+":", "", 11, TextField.ANY);
        
        append(nameField);
        
        clearField();
        
        okCommand = new Command(Strings.get(26), Command.OK, 1);
        
        addCommand(okCommand);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            readName();
            
            // The name is stored before the menu is shown, so anything the menu triggers sees the
            // new name.
            canvas.showMenu();
            display.setCurrent(canvas);
        }
    }
    
    private void clearField() {
        nameField.setString("");
    }
    
    private void readName() {
        playerName = nameField.getString();
        
        // TextField.getString gives an empty string rather than null for an empty field, so with
        // this fallback getName never returns an empty name.
        if (playerName.length() == 0)
            playerName = "Player";
    }
    
    public final String getName() {
        return playerName;
    }
}
