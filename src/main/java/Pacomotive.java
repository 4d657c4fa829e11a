/*
 * MIDlet that holds the shared images, volume level and biscuit grid, and switches the display
 * between menu, help, settings, game canvas and save alert. Each display method builds a fresh
 * screen and drops its references to screens it leaves, so no screen keeps state between visits.
 * startApp must run before any display method, since it fetches the Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Pacomotive extends MIDlet 
{
  private boolean started;
  private PCMenu menu;
  private PCHelp help;
  private PCSettings settings;
  private PCanvas canvas;
  private PCSave saveAlert;
  public int audioLevel;
  /**
   * Read and written cell by cell, row then column, by the menu's load and the save alert.
   */
  public int[][] biscuitArray = new int[19][15]; 
  public Display display;
  private Image pacmanImage;
  private Image ghostStrip;
  private Image borderImage;
  private Image mazeImage;
  
  public Pacomotive()
  {
    started = false;
    audioLevel = 3;
    
    // A failed load is ignored, leaving that image null when it is passed to the canvas.
    try
    {
      pacmanImage = Image.createImage("/pacman.png");
      ghostStrip = Image.createImage("/GhostStrip.png");
      borderImage = Image.createImage("/border.png");
      mazeImage = Image.createImage("/maze.png");
    }
    catch(Exception e)
    {
    }
  }//end public Pacomotive()
        
  public void startApp() 
  {
    // startApp also runs when resuming from a pause; the flag stops that from returning to a new
    // menu.
    if(!started)
    {
      display = Display.getDisplay(this);
      started = true;
      displayMenu();
    }
  }//end public void startApp()

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public void displayMenu()
  {
    help = null;
    settings = null;
    
    if(canvas != null)
      canvas = null;
    
    // Requests collection of the dropped screens before the new menu is built.
    System.gc();
    
    menu = new PCMenu(this);
    display.setCurrent(menu);
  }
 
  public void displayGame(int level, int score, int lives, boolean loadMaze)
  {
    saveAlert = null;
    menu = null;
    
    canvas = new PCanvas(this, audioLevel, pacmanImage, ghostStrip, borderImage, mazeImage, level, score, lives, loadMaze);
    display.setCurrent(canvas);    
  }
  
  public void displayHelp()
  {
    menu = null;
    
    help = new PCHelp(this);
    display.setCurrent(help);
  }
  
  public void displaySettings()
  {
    menu = null;
    
    settings = new PCSettings(this);
    display.setCurrent(settings);
  }
  
  public void displaySave(int level, int score, int lives)
  {
    if(canvas != null)
      canvas = null;
    
    saveAlert = new PCSave(level, score, lives, this);
    
    try
    {
      Thread.sleep(33);
    }
    catch(InterruptedException e) {}
    
    display.setCurrent(saveAlert);
  }//end public void displaySave
  
  public void exitApp()
  {
    mazeImage = null;
    borderImage = null;
    ghostStrip = null;
    pacmanImage = null;
    
    saveAlert = null;
    menu = null;
    canvas = null;
    
    destroyApp(true);
    notifyDestroyed();
  }//end public void exitApp()
}//end public class Pacomotive
