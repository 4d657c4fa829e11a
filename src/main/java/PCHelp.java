/*
 * Shows a fixed help text on a Form and returns to the MIDlet's menu on Back; Pacomotive builds a
 * new one each time help opens.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class PCHelp extends Form implements CommandListener
{
  private Pacomotive game;
  private Command backCommand = new Command("Back", Command.BACK, 1);
  
  public PCHelp(Pacomotive tGame)
  {
    super("Help");
    game = tGame;
    
    append(new StringItem(null,"The aim is to consume all the biscuits in each "
            + "level, and avoid being caught by the 4 ghosts. Use Navigation keys"
            + " or 2,4,6,8 to move around the maze. The flashing squares at each corner "
            + "temporarily protect Pacomotive from the ghosts. "));
    addCommand(backCommand);
    setCommandListener(this);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    // Back is the only command added, so any press leads here and the menu is rebuilt by
    // displayMenu.
    if(command.getCommandType() == Command.BACK)
      game.displayMenu();
  }//end commandAction
}//end public class
