import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;

/**
 * The game screen: a 15x19 maze of 15-pixel cells, Pacomotive, four ghosts, and a view that
 * follows Pacomotive down the screen.
 */
public class PCanvas extends GameCanvas implements Runnable, CommandListener
{
  // Tiles of maze.png: wall, biscuit, eaten (blank), flashing square.
  private static final int WALL = 1;
  private static final int BISCUIT = 2;
  private static final int BLANK = 3;
  private static final int SQUARE = 4;
  // # wall, . biscuit, o flashing square, space an empty corridor; row 9 is the side tunnel.
  private static final String[] LAYOUT = {
    "###############",
    "#o.....#.....o#",
    "#.##.#.#.#.##.#",
    "#.............#",
    "#.##.#####.##.#",
    "#....#...#....#",
    "####.#.#.#.####",
    "#......#......#",
    "#.##.#.#.#.##.#",
    "...............",
    "#.##.#.#.#.##.#",
    "#.............#",
    "#.##.#####.##.#",
    "#....#...#....#",
    "#.##.#.#.#.##.#",
    "#...... ......#",
    "#.###.#.#.###.#",
    "#o...........o#",
    "###############"};
  private Pacomotive midlet;
  int volume;
  int level;
  int score;
  int lives;
  int biscuitsLeft;
  int powerTime;
  private int frame;
  private int moveX;
  private int moveY;
  private int wantX;
  private int wantY;
  private int wantDirection;
  private int direction;
  TiledLayer maze;
  TiledLayer border;
  TiledLayer biscuits;
  Sprite pacomotive;
  GhostSprite[] ghosts = new GhostSprite[4];
  private LayerManager layers = new LayerManager();
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  Thread loop;

  public PCanvas(Pacomotive tMidlet, int tAudioLevel, Image tPacmanImage, Image tGhostStrip,
                 Image tBorderImage, Image tMazeImage, int tLevel, int tScore, int tLives,
                 boolean tLoadMaze)
  {
    // Passing false keeps key events coming, so keyPressed still receives the moves.
    super(false);
    midlet = tMidlet;
    volume = tAudioLevel;
    level = tLevel;
    score = tScore;
    lives = tLives;
    maze = new TiledLayer(15, 19, tMazeImage, 15, 15);
    border = new TiledLayer(15, 19, tBorderImage, 15, 15);
    // The biscuits layer uses the maze image, so its tile numbers are the same WALL to SQUARE.
    biscuits = new TiledLayer(15, 19, tMazeImage, 15, 15);
    // The flashing squares share animated tile -1, so a saved maze keeps them flashing.
    biscuits.createAnimatedTile(SQUARE);
    
    for(int row = 0; row < 19; row++)
    {
      for(int col = 0; col < 15; col++)
      {
        char cell = LAYOUT[row].charAt(col);
        
        // Outer walls go on border and inner ones on maze, and tryMove checks both. Row 9 has no
        // wall at either end, so the tunnel stays open.
        if(cell == '#')
          (row == 0 || row == 18 || col == 0 || col == 14 ? border : maze).setCell(col, row, WALL);
        else if(tLoadMaze)
          biscuits.setCell(col, row, midlet.biscuitArray[row][col]);
        else
          biscuits.setCell(col, row, cell == '.' ? BISCUIT : cell == 'o' ? -1 : BLANK);
        
        // Biscuits and flashing squares both count. For a loaded maze the count is whatever the
        // save left.
        if(biscuits.getCell(col, row) == BISCUIT || biscuits.getCell(col, row) < 0)
          biscuitsLeft++;
      }//end for
    }//end for
    
    pacomotive = new Sprite(tPacmanImage);
    // MicroEmulator puts a turned sprite's collision box a pixel up or left of the sprite; an
    // 11-pixel box lands on the same pixels whichever way Pacomotive faces, and moving 3 pixels at
    // a time it fits the same corridors as the 12-pixel sprite.
    pacomotive.defineCollisionRectangle(0, 0, 11, 11);
    // LayerManager paints index 0 on top, so Pacomotive is drawn over the ghosts, and both over
    // the biscuits, maze and border.
    layers.append(pacomotive);
    
    for(int i = 0; i < 4; i++)
    {
      // Ghost i uses strip frames 2i and 2i + 1. Ghost 3 starts at (120, 105).
      int f = 2 * i;
      // Two ghosts above the other two in the middle of the maze, each leaving downwards.
      ghosts[i] = new GhostSprite(tGhostStrip, 15, 15, new int[]{f, f, f, f + 1, f + 1, f + 1},
                                  90 + 30 * (i % 2), 75 + 30 * (i / 2), 3, maze, border,
                                  biscuits, i + 1);
      ghosts[i].behaviour = (byte)(i + 1);
      layers.append(ghosts[i]);
    }//end for
    
    layers.append(biscuits);
    layers.append(maze);
    layers.append(border);
    reStart();
    addCommand(exitCommand);
    setCommandListener(this);
  }//end public PCanvas
  
  // Every sprite back to its start, for a new life or level.
  private void reStart()
  {
    pacomotive.setTransform(Sprite.TRANS_NONE);
    // Aligned on the far edge of its cell, as GhostSprite measures.
    pacomotive.setPosition(108, 228);
    moveX = 0;
    moveY = 0;
    wantX = 0;
    wantY = 0;
    direction = Sprite.TRANS_NONE;
    wantDirection = direction;
    powerTime = 0;
    
    for(int i = 0; i < 4; i++)
      ghosts[i].reStart();
  }//end private void reStart()
  
  protected void showNotify()
  {
    // Each show starts a new thread. A thread from an earlier show stops at its next check,
    // because loop no longer names it.
    loop = new Thread(this);
    loop.start();
  }
  
  protected void hideNotify()
  {
    // Clearing loop ends run after the frame in progress. Nothing waits for that frame to finish.
    loop = null;
  }
  
  public void run()
  {
    while(loop == Thread.currentThread())
    {
      step();
      draw();
      
      try
      {
        // This gives at most about 30 frames a second, since step and draw add to the 33 ms.
        Thread.sleep(33);
      }
      catch(InterruptedException e) {}
    }//end while
  }//end public void run()
  
  // The navigation keys, or 2, 4, 6, 8, choose the way Pacomotive takes when it can.
  protected void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
    
    // Each key asks for 3 pixels a frame. The transform turns the right-facing image toward the
    // move.
    if(action == UP || keyCode == KEY_NUM2)
      want(0, -3, Sprite.TRANS_ROT270);
    else if(action == DOWN || keyCode == KEY_NUM8)
      want(0, 3, Sprite.TRANS_ROT90);
    else if(action == LEFT || keyCode == KEY_NUM4)
      want(-3, 0, Sprite.TRANS_ROT180);
    else if(action == RIGHT || keyCode == KEY_NUM6)
      want(3, 0, Sprite.TRANS_NONE);
  }//end protected void keyPressed
  
  private void want(int x, int y, int transform)
  {
    // The wish stays until another key is pressed, so a turn pressed early is taken at the first
    // opening.
    wantX = x;
    wantY = y;
    wantDirection = transform;
  }
  
  // Moves Pacomotive unless the step runs into a wall.
  private boolean tryMove(int x, int y)
  {
    // Only maze and border block. The biscuits layer is never tested, so biscuits don't. A zero
    // move always passes.
    pacomotive.move(x, y);
    
    if(pacomotive.collidesWith(maze, false) || pacomotive.collidesWith(border, false))
    {
      pacomotive.move(-x, -y);
      return false;
    }
    return true;
  }
  
  // One frame of the game.
  void step()
  {
    frame++;
    // Frames 1 to 7 show SQUARE, 8 to 15 BLANK, and so on, every 8 frames.
    biscuits.setAnimatedTile(-1, frame / 8 % 2 == 0 ? SQUARE : BLANK);
    
    // The wanted way is tried first. If a wall stops it, Pacomotive keeps to the last way that
    // worked, or stands still if that is blocked too.
    if(tryMove(wantX, wantY))
    {
      moveX = wantX;
      moveY = wantY;
      
      if(direction != wantDirection)
      {
        // Turning keeps the sprite's box where it is.
        int x = pacomotive.getX();
        int y = pacomotive.getY();
        direction = wantDirection;
        // setTransform keeps the reference pixel still and shifts the top-left corner, so x and y
        // are put back afterwards.
        pacomotive.setTransform(direction);
        pacomotive.setPosition(x, y);
      }
    }
    else
      tryMove(moveX, moveY);
    
    // Through the side tunnel, as the ghosts go.
    if(pacomotive.getX() <= -pacomotive.getWidth())
      pacomotive.setPosition(maze.getWidth() - pacomotive.getWidth(), pacomotive.getY());
    
    // Leaving right at x 240 re-enters at 15 - 12 = 3. Leaving left at x -12 re-enters at 225 - 12
    // = 213.
    if(pacomotive.getX() >= maze.getWidth() + maze.getCellWidth())
      pacomotive.setPosition(maze.getCellWidth() - pacomotive.getWidth(), pacomotive.getY());
    
    // The cell under Pacomotive's middle; none while it is outside the maze in the tunnel.
    int x = pacomotive.getX() + pacomotive.getWidth() / 2;
    int col = x / 15;
    int row = (pacomotive.getY() + pacomotive.getHeight() / 2) / 15;
    // Division rounds toward zero, so without the x >= 0 test a middle at -14 would read column 0.
    int cell = x >= 0 && col < 15 ? biscuits.getCell(col, row) : BLANK;
    
    if(cell == BISCUIT || cell < 0)
    {
      if(cell == BISCUIT)
      {
        score += 10;
        tone(84, 30);
      }
      else
      {
        // A flashing square gives 50 points and 200 frames of power, counted down below.
        score += 50;
        powerTime = 200;
        tone(72, 200);
        
        // Ghosts in state 3 keep their course. All the others turn back.
        for(int i = 0; i < 4; i++)
          if(ghosts[i].ghostState != 3)
            ghosts[i].reverseGhost();
      }//end else
      
      // Clearing the cell stops it being counted again next frame.
      biscuits.setCell(col, row, BLANK);
      biscuitsLeft--;
      
      if(biscuitsLeft == 0)
      {
        // This stops this canvas's loop before the next level's canvas takes over. The return
        // keeps this frame from moving the ghosts.
        loop = null;
        midlet.displayGame(level + 1, score, lives, false);
        return;
      }
    }//end if
    
    // This counts down only while power is on. On the frame it reaches zero, every ghost is reset.
    if(powerTime > 0 && --powerTime == 0)
      for(int i = 0; i < 4; i++)
        ghosts[i].resetGhost();
    
    for(int i = 0; i < 4; i++)
    {
      GhostSprite ghost = ghosts[i];
      ghost.updateGhost(ghost.ghostState == 1, direction, pacomotive.getX(), pacomotive.getY());
      
      if(ghost.collidesWith(pacomotive, false))
      {
        // A state 2 ghost is eaten for 200 points and a state 1 ghost catches Pacomotive. Ghosts
        // in any other state pass through.
        if(ghost.ghostState == 2)
        {
          ghost.setEyes();
          score += 200;
          tone(96, 100);
        }
        else if(ghost.ghostState == 1)
        {
          tone(48, 400);
          
          // lives counts the lives left after this one, so a catch at zero ends the game.
          if(lives == 0)
          {
            // Game over.
            loop = null;
            midlet.displayMenu();
            return;
          }
          lives--;
          reStart();
          // Returning skips the remaining ghosts, which reStart has just moved.
          return;
        }//end else if
      }//end if
    }//end for
  }//end void step()
  
  private void tone(int note, int duration)
  {
    try
    {
      // Volume 0 to 5 becomes a playTone level of 0 to 100, and notes are MIDI numbers. If the
      // device can't play, the exception is dropped and the game goes on silent.
      if(volume > 0)
        Manager.playTone(note, duration, volume * 20);
    }
    catch(Exception e) {}
  }
  
  private void draw()
  {
    Graphics g = getGraphics();
    // The top 15 pixels hold the status line.
    int top = 15;
    int height = getHeight() - top;
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The view follows Pacomotive where the screen is shorter than the maze.
    layers.setViewWindow(0, Math.max(0, Math.min(maze.getHeight() - height,
                         pacomotive.getY() - height / 2)), maze.getWidth(), height);
    // Example: on a 208-pixel screen the height is 193, so the window top runs from 0 to 285 - 193
    // = 92. The maze is centred across, and on screens narrower than 225 pixels both sides are
    // cut.
    layers.paint(g, (getWidth() - maze.getWidth()) / 2, top);
    g.setColor(0xFFFFFF);
    g.drawString("Level " + level + "  Score " + score + "  Lives " + lives, 0, 0,
                 Graphics.TOP | Graphics.LEFT);
    flushGraphics();
  }//end private void draw()
  
  public void commandAction(Command command, Displayable displayable)
  {
    // Only Exit is added, so this always leads to the save screen. Every cell is copied, flashing
    // squares as -1, row first as the constructor reads them.
    loop = null;
    
    for(int row = 0; row < 19; row++)
      for(int col = 0; col < 15; col++)
        midlet.biscuitArray[row][col] = biscuits.getCell(col, row);
    
    midlet.displaySave(level, score, lives);
  }//end commandAction
}//end public class PCanvas
