/*
 * Volume screen: an interactive gauge from 0 to 5 starts at the MIDlet's audioLevel, and Ok copies
 * it back before returning to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public class PCSettings extends Form implements CommandListener
{
  private Pacomotive game;
  private Gauge volumeGauge;
  private Command okCommand = new Command("Ok", Command.OK, 1);
  
  public PCSettings(Pacomotive tGame)
  {
    super("Volume Level");
    game = tGame;
    volumeGauge = new Gauge("Volume", true, 5, 0);
    volumeGauge.setValue(game.audioLevel);
    volumeGauge.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER); 
    append(volumeGauge);
    addCommand(okCommand);
    setCommandListener(this);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if(command.getCommandType() == Command.OK)
    {
      // Ok is the only command, so leaving this screen always stores the gauge value; a game reads
      // audioLevel only when displayGame builds its canvas.
      game.audioLevel = volumeGauge.getValue();
      game.displayMenu();      
    }//end if
  }//end commandAction  
}//end public class
