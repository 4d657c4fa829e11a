import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class PCSave extends Alert implements CommandListener
{
  private Command yesCommand = new Command("Yes", Command.OK, 0);
  private Command noCommand = new Command("No", Command.CANCEL, 1);
  private int level;
  private int score;
  private int lives;
  private Pacomotive game;
  private boolean saving;
  
  public PCSave(int tLevel, int tScore, int tLives, Pacomotive tGame)
  {
    super(null);
    setString("Save Game?");
    addCommand(yesCommand);
    addCommand(noCommand);
    setCommandListener(this);
    // Level is always stored as 1, regardless of tLevel.
    level = 1;
    score = tScore;
    lives = tLives;
    game = tGame;
    saving = false;
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if(command.getCommandType() == Command.CANCEL)
    {
      game.displayMenu();
    }
    
    // The saving flag stops a second OK from writing the store twice.
    if(command.getCommandType() == Command.OK && !saving)
    {
      saving = true;
      setString("Saving ...");
      saveGame();
    }
  }
  
  private void saveGame()
  {
    try
    {
      // The old store is deleted so new records get ids 1 upward, the ids PCMenu reads.
      RecordStore.deleteRecordStore("Levels");
    }
    catch(Exception e) {}
    
    RecordStore recordStore = null;
    // Set only after every record is written, so a failed save is not shown as saved.
    boolean saved = false;
    
    try
    {
      // If opening fails the store stays null; the writes below then throw and the save fails.
      recordStore = RecordStore.openRecordStore("Levels", true, RecordStore.AUTHMODE_PRIVATE, false);
    }
    catch(Exception e) {}
    
    byte[] levelBuff = Integer.toString(level).getBytes();
    byte[] scoreBuff = Integer.toString(score).getBytes();
    byte[] livesBuff = Integer.toString(lives).getBytes();
    
    try
    {
      recordStore.addRecord(levelBuff, 0, levelBuff.length);
      recordStore.addRecord(scoreBuff, 0, scoreBuff.length);
      recordStore.addRecord(livesBuff, 0, livesBuff.length);      
      
      // Row-major order gives ids 4 to 288, the layout the loader expects.
      for(int row = 0; row < 19; row++)
      {
        for(int col = 0; col < 15; col++)
        {
          byte[] strBuff = Integer.toString(game.biscuitArray[row][col]).getBytes();
      
          recordStore.addRecord(strBuff, 0, strBuff.length);
        }//end for
      }//end for
      saved = true;
    }
    catch(Exception e) {}
    
    try
    {
      recordStore.closeRecordStore();
    }
    catch(Exception e) {}
    
    if(saved)
    {
      game.displayMenu();
    }
    else
    {
      // The player is told, and may try again with Yes or leave with No.
      saving = false;
      setString("Save failed. Try again?");
    }
  }// end private void saveGame()
}//end public class
