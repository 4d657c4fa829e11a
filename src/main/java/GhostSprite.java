/*
 * Drives one maze ghost as an LCDUI sprite. updateGhost runs once per tick: it advances the
 * animation, moves the sprite by its current 3-pixel step, and undoes any step that overlaps the
 * maze or border layers. A new direction is chosen only where the sprite lines up with a 15-pixel
 * cell and overlaps the biscuit layer. Three private choosers make that choice, and each tests a
 * step by moving, checking collisions and moving back. reStart must run before the first update,
 * because it sets the position, step and frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class GhostSprite extends Sprite
{
  /**
   * Copy of the first six animation frame indices, restored by reStart and resetGhost.
   */
  private int[] frameSequence;
  private int startX;
  private int startY;
  private int startMoveX;
  private int startMoveY;
  private int moveX;
  private int moveY;
  private int timer;
  private TiledLayer maze;
  private TiledLayer border;
  private TiledLayer biscuitLayer;
  /**
   * 1 after reStart or resetGhost, 2 after reverseGhost, 3 after setEyes; this class only writes
   * it and never reads it.
   */
  public byte ghostState;
  /**
   * Selects the chooser in updateGhost while tracking: 1 random, 2 and 4 axis-based with different
   * fallbacks, 3 nearest to target; any other value leaves the step unchanged.
   */
  public byte behaviour;
  /**
   * Output of moveByDirection, read right after that call in updateGhost.
   */
  private boolean blocked;
  private boolean active;
  private Random random;
  
  public GhostSprite(Image strip, int tWidth, int tHeight, int[] tFrameSequence, 
                     int tStartX, int tStartY, int tStartMoveY, TiledLayer tMaze,
                     TiledLayer tBorder, TiledLayer tBiscuit, int tSeed)
  {
    super(strip, tWidth, tHeight);
    
    // Only the first six frames are copied, so tFrameSequence must hold at least six entries or
    // the copy throws.
    frameSequence = new int[6];
    
    for(int i = 0; i < 6; i++)
      frameSequence[i] = tFrameSequence[i];
      
    startMoveX = 0;
    startMoveY = tStartMoveY;
    startX = tStartX;
    startY = tStartY;
    maze = tMaze;
    border = tBorder;
    biscuitLayer = tBiscuit;
    // Seeded from tSeed times the start vertical step, so the same arguments give the same random
    // choices each run.
    random = new Random(tSeed * startMoveY);
    
    behaviour = 1;
  }
  
  public void reStart()
  {
    setFrameSequence(frameSequence);
    setPosition(startX, startY);
    
    ghostState = 1;
    moveX = startMoveX;
    moveY = startMoveY;
    active = true;
    timer = 0;
  }
  
  public void resetGhost()
  {
    setFrameSequence(frameSequence);
    ghostState = 1;
  }
  
  public void reverseGhost()
  {
    setFrameSequence(new int[]{8});
    ghostState = 2;
  }
  
  public void setEyes()
  {
    setFrameSequence(new int[]{9});
    ghostState = 3;
  }
  
  public void updateGhost(boolean trackPacomotive, int direction, int pacomotiveX,
                          int pacomotiveY)
  {
    
    nextFrame();
    
    if(trackPacomotive)
    {
      timer++;
      
      // While tracking, the cycle runs like this: ticks 1 to 450 are active, ticks 451 to 699 are
      // inactive (the ghost wanders randomly), and tick 700 turns tracking back on and resets the
      // timer to 0.
      if(timer > 450)
      {
        if(timer < 700)
        {
          active = false;
        }
        else
        {
          active = true;
          timer = 0;
        }
      }
    }
    
    // Offset inside the maze, shifted by the cell-minus-sprite size so aligned spots fall on
    // multiples of 15; e.g. 15-pixel cells, a 13-pixel sprite and x = maze.getX() + 17 give 17 - 2
    // = 15. Steps are 3 pixels, so from an aligned spot the next one comes 5 ticks later.
    int myX = getX() - maze.getX() - (maze.getCellWidth() - getWidth());
    int myY = getY() - maze.getY() - (maze.getCellHeight() - getHeight());    
      
    // Only pick a new direction when aligned with a maze cell
    if(myX % 15 == 0 && myY % 15 == 0)
      if(collidesWith(biscuitLayer, false))
      {
        if(trackPacomotive && active)
        {
          switch(behaviour)
          {
            case 1:
              moveRandomly();
              break;
            case 2:
              moveByDirection(direction, pacomotiveX, pacomotiveY);
              if(blocked)
                moveTowards(pacomotiveX, pacomotiveY);
              break;
            case 3:
              moveTowards(pacomotiveX, pacomotiveY);
              break;
            case 4:
              moveByDirection(direction, pacomotiveX, pacomotiveY);
              if(blocked)
                moveRandomly();
          }
        }
        else
        {
          moveRandomly();
        }//end else
      }//end if collidesWith
    
    // A step into a wall is reverted here, so the ghost stands still until the next choice changes
    // its step.
    move(moveX, moveY);
      
    if(collidesWith(maze, false) || collidesWith(border, false))
      move(-moveX, -moveY);
      
    // Horizontal wrap: fully off the left edge puts its right edge at the end of cell 14; past the
    // maze width plus a cell puts it at the end of the first cell.
    if(getX() <= - getWidth())
      setPosition(maze.getX() + 14 * maze.getCellWidth() + maze.getCellWidth() - getWidth(), getY());
      
    if(getX() >= maze.getWidth() + maze.getCellWidth())
      setPosition(maze.getX() + maze.getCellWidth() - getWidth(), getY());
    
  }
  
  // Picks a random free direction that is not a reversal of the current one
  private void moveRandomly()
  {
    boolean done = false;
    // Order is down, right, up, left, since LCDUI y grows downward; every trial step is undone, so
    // the position is unchanged on return.
    byte[][] direction = {{0,3},{3,0},{0,-3},{-3,0}};
    
    while(!done)
    {
      int index = random.nextInt(4);
      
      // Rejects only the exact reverse: moving (3,0), the candidate (-3,0) fails both tests and
      // another index is drawn.
      if(direction[index][0] != -moveX || direction[index][1] != -moveY)
      {
        move(direction[index][0], direction[index][1]);
          
        if(!collidesWith(maze, false) && !collidesWith(border, false))
        { 
          move(-direction[index][0], -direction[index][1]);
          moveX = direction[index][0];
          moveY = direction[index][1];
          done = true;
        }//end if
        else
          move(-direction[index][0], -direction[index][1]);
      }//end if
    }//end while
      
  }//end private void moveRandomly()

  // Heads towards the target along the axis given by direction; sets blocked if that is not possible
  private void moveByDirection(int direction, int x, int y)
  {
    blocked = false;      
    int newMoveX = 0;
    int newMoveY = 0;
      
    // Codes 0 and 3 step horizontally toward x, and codes 5 and 6 step vertically toward y. They
    // differ only on a tie: 0 goes left, 3 right, 5 up and 6 down.
    switch(direction)
    {
      case 0:
        if(getX() >= x)
        {
          newMoveX = -3;
          newMoveY = 0;
        }//end if
        else
        {
          newMoveX = 3;
          newMoveY = 0;
        }//end else
        break;
        
      case 3:
        if(getX() <= x)
        {
          newMoveX = 3;
          newMoveY = 0;
        }
        else
        {
          newMoveX = -3;
          newMoveY = 0;
        }
        break;
        
      case 5:
        if(getY() >= y)
        {
          newMoveX = 0;
          newMoveY = -3;
        }
        else
        {
          newMoveX = 0;
          newMoveY = 3;
        }
        break;
        
      case 6:
        if(getY() <= y)
        {
          newMoveX = 0;
          newMoveY = 3;
        }
        else
        {
          newMoveX = 0;
          newMoveY = -3;
        }
    }//end switch
    
    // Reversing the current step, or running into the maze or border, sets blocked and keeps the
    // old step; the trial move is undone either way.
    if(moveX != -newMoveX || moveY != -newMoveY)
    {      
      move(newMoveX, newMoveY);
            
      if(!collidesWith(maze, false) && !collidesWith(border, false))
      {
        moveX = newMoveX;
        moveY = newMoveY;
      }
      else
        blocked = true;
          
      move(-newMoveX,- newMoveY);
    }
    else
      blocked = true;      
  }
  
  // Chooses the free direction that brings the ghost closest to the target
  private void moveTowards(int x, int y)
  {
    // Only squared distances below 160000 (400 pixels) can win, and a candidate must be strictly
    // closer to replace the current best, so ties go to the earlier of down, right, up, left.
    // Example: with the target 6 px right and 6 px below, down gives 36+9=45 and right gives
    // 9+36=45, so down is kept. If no candidate wins, the step stays as it was.
    int bestDistance = 160000;
    byte[][] direction = {{0,3},{3,0},{0,-3},{-3,0}};
    // The way in, kept so that a better way found in the loop doesn't change what is a reversal.
    int lastMoveX = moveX;
    int lastMoveY = moveY;
    
    for(int i = 0; i < 4; i++)
    {
      if(direction[i][0] != -lastMoveX || direction[i][1] != -lastMoveY)
      {
        move(direction[i][0], direction[i][1]);
          
        if(!collidesWith(maze, false) && !collidesWith(border, false))
        {
          int newDistance = (getX() - x) * (getX() - x) + (getY() - y) * (getY() - y);
          if(newDistance < bestDistance)
          {
            bestDistance = newDistance;
            moveX = direction[i][0];
            moveY = direction[i][1];
          }
          
          move(-direction[i][0], -direction[i][1]);
        }
        else
          move(-direction[i][0], -direction[i][1]);
      }
    }//end for
  }
}//end public class
