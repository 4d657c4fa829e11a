/*
 * Main menu as an implicit List whose select command runs the entry at the chosen index: new game,
 * load, settings, help or exit, each through the Pacomotive MIDlet. Loading reads the Levels
 * record store in the layout PCSave writes. Records 1 to 3 hold level, score and lives as decimal
 * text, then from record 4 there is one record per biscuit cell, row by row. Any read or parse
 * failure falls back to new-game score and lives with no saved maze.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class PCMenu extends List implements CommandListener
{
  private Pacomotive midlet;
  private Command selectCommand = new Command("Select", Command.OK, 0);

  public PCMenu(Pacomotive midlet)
  {
    super("Menu", Choice.IMPLICIT);
    append("New Game", null);
    append("Load Game", null);
    append("Settings", null);
    append("Help", null);
    append("Exit", null);
    // In an IMPLICIT list, choosing an entry fires this OK-type command, which commandAction
    // handles by reading getSelectedIndex.
    setSelectCommand(selectCommand);
    setCommandListener(this);
    this.midlet = midlet;
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if(command.getCommandType() == Command.OK)
    {
      // Indices follow the append order in the constructor, so reordering entries there changes
      // which case runs.
      switch(getSelectedIndex())
      {
        case 0:
          midlet.displayGame(1, 0, 2, false);
          //Start new game
          /*
           * new level no = 1
           * score = 0
           * lives left = 2
           * load old maze -- false
           */
          break;
          
        case 1:
          loadGame();
          //Load Game
          break;
          
        case 2:
          midlet.displaySettings();
          //show settings
          break;
          
        case 3:
          midlet.displayHelp();
          //show help
          break;
          
        case 4:
          midlet.exitApp();
          //Exit - Destroy App
      }//end switch
    }//end if
    
    if(command.getCommandType() == Command.EXIT)
    {
      midlet.exitApp();
    }//end if
  }//end commandAction
  
  private void loadGame()
  {
    int score = 0;
    int lives = 2;
    // The 19 by 15 biscuit cells occupy records 4 to 288, that is 4 + 285 - 1.
    int recordId = 1;
    int biscuitRecordId = 4;
    RecordStore recordStore = null;
    boolean loadMaze = false;

    try {
      // Without the create flag a missing store throws, leaving recordStore null, so with no save
      // the game starts like New Game.
      recordStore = RecordStore.openRecordStore("Levels", false);
    } catch (Exception e) {}

    if (recordStore != null) {
      try {
        // The stored level is read but the game always restarts at level 1
        byte[] strBuffer = new byte[recordStore.getRecordSize(recordId)];
        int length = recordStore.getRecord(recordId, strBuffer, 0);
        String result = new String(strBuffer, 0, length);
        Integer.parseInt(result);
        recordId++;

        strBuffer = new byte[recordStore.getRecordSize(recordId)];
        length = recordStore.getRecord(recordId, strBuffer, 0);
        result = new String(strBuffer, 0, length);
        score = Integer.parseInt(result);
        recordId++;

        strBuffer = new byte[recordStore.getRecordSize(recordId)];
        length = recordStore.getRecord(recordId, strBuffer, 0);
        result = new String(strBuffer, 0, length);
        lives = Integer.parseInt(result);
        recordId++;

        for (int row = 0; row < 19; row++) {
          for (int col = 0; col < 15; col++) {
            strBuffer = new byte[recordStore.getRecordSize(biscuitRecordId)];
            length = recordStore.getRecord(biscuitRecordId, strBuffer, 0);
            result = new String(strBuffer, 0, length);
            // Cells go straight into the MIDlet's shared array, so a failure part way leaves the
            // earlier cells already replaced while loadMaze ends false.
            midlet.biscuitArray[row][col] = Integer.parseInt(result);
            biscuitRecordId++;
          }
        }
        loadMaze = true;
      } catch (Exception e) {
        score = 0;
        lives = 2;
        loadMaze = false;
      }

      try {
        recordStore.closeRecordStore();
      } catch (Exception e) {
      }
    }//end if

    midlet.displayGame(1, score, lives, loadMaze);
  }//end private void loadGame
  
}//end public class
