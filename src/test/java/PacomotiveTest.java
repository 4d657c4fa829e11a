/*
 * These tests drive the Pacomotive MIDlet inside MicroEmulator's headless runner, which start()
 * launches once for the whole class. Before each test toMenu puts the menu back. choose then picks
 * an entry by calling the menu's commandAction directly, and await polls the display until the
 * expected screen appears. Game tests stop the canvas thread with game() and call step()
 * themselves, so each frame is run exactly when and as often as the test says. The static midlet
 * and the "Levels" record store carry state from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The jobs, played through the MIDlet in MicroEmulator with no window. Exit ends the MIDlet, so
 * the tests run in name order and job 10 comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacomotiveTest
{
  private static Pacomotive midlet;
  
  @BeforeClass
  public static void start() throws Exception
  {
    // The next line casts to Pacomotive, which needs the MIDlet class loaded from the test's own
    // classpath rather than a separate loader.
    Headless.main(new String[]{"--usesystemclassloader", "Pacomotive"});
    midlet = (Pacomotive)MIDletBridge.getCurrentMIDlet();
  }
  
  @Before
  public void toMenu() throws Exception
  {
    // A test may end on any screen. Passing null to await accepts the menu even if it was already
    // showing.
    midlet.displayMenu();
    await(PCMenu.class, null);
  }
  
  // Waits until the display shows a screen of the given type other than old.
  private static Displayable await(Class type, Displayable old) throws Exception
  {
    // Polls up to 300 times at 10 ms, about three seconds. With old null, any screen of the type
    // will do. Otherwise it must be a different object, so a screen that is still up from before
    // is not mistaken for the new one.
    for(int i = 0; i < 300 && !(type.isInstance(midlet.display.getCurrent())
                                && midlet.display.getCurrent() != old); i++)
      Thread.sleep(10);
    
    // On timeout this fails the test instead of returning the wrong screen.
    assertTrue(type.isInstance(midlet.display.getCurrent()));
    return midlet.display.getCurrent();
  }
  
  private static Displayable choose(int index, Class type) throws Exception
  {
    PCMenu menu = (PCMenu)await(PCMenu.class, null);
    menu.setSelectedIndex(index, true);
    menu.commandAction(new Command("Select", Command.OK, 0), menu);
    // Passing the menu as old means a request for another menu screen waits for a fresh one.
    return await(type, menu);
  }
  
  // The test steps the game itself, so the canvas's own loop is stopped first.
  private static PCanvas game(Displayable screen) throws Exception
  {
    PCanvas canvas = (PCanvas)screen;
    Thread loop = canvas.loop;
    // hideNotify nulls loop, so run's while test fails after its current sleep. join waits for
    // that last step and draw to finish, so the thread can no longer race the test's own step
    // calls.
    canvas.hideNotify();
    loop.join();
    return canvas;
  }
  
  private static void step(PCanvas canvas, int key, int frames)
  {
    // One key press sets the wanted direction once, and every following step keeps trying it.
    canvas.keyPressed(key);
    
    for(int i = 0; i < frames; i++)
      canvas.step();
  }
  
  private static PCSave exitGame(PCanvas canvas, Command answer) throws Exception
  {
    // The canvas's commandAction copies its cells into biscuitArray before asking to save.
    canvas.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
    PCSave save = (PCSave)await(PCSave.class, null);
    assertEquals("Save Game?", save.getString());
    save.commandAction(answer, save);
    return save;
  }
  
  // Writes the store as PCSave lays it out: level, score 120, lives 1, then the cells, all eaten
  // but the one left of the start, which holds the given value.
  private static void saveRecords(String cell) throws Exception
  {
    try
    {
      RecordStore.deleteRecordStore("Levels");
    }
    catch(RecordStoreException e) {}
    
    RecordStore store = RecordStore.openRecordStore("Levels", true);
    
    for(int id = 1; id <= 3 + 19 * 15; id++)
    {
      // Ids 1 and 3 get "1" (level 1, lives 1), id 2 gets "120", and the cells are row-major from
      // id 4. Cell (6,15) is therefore id 4 + 15*15 + 6 = 235, and every other cell gets 3, the
      // blank tile.
      String value = id == 2 ? "120" : id == 4 + 15 * 15 + 6 ? cell : id < 4 ? "1" : "3";
      store.addRecord(value.getBytes(), 0, value.length());
    }
    store.closeRecordStore();
  }
  
  // A chasing ghost on the game's maze, heading down from (x, y), after the given updates.
  private static GhostSprite ghost(int x, int y, int targetX, int targetY, int updates)
    throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    // Reuses the new game's maze, border and biscuit layers, so walls and the tunnel match the
    // real board. The zeroed frame array shows one frame only.
    GhostSprite ghost = new GhostSprite(Image.createImage("/GhostStrip.png"), 15, 15, new int[6],
                                        x, y, 3, canvas.maze, canvas.border, canvas.biscuits, 1);
    ghost.reStart();
    ghost.behaviour = 3;
    
    for(int i = 0; i < updates; i++)
      ghost.updateGhost(true, 0, targetX, targetY);
    return ghost;
  }
  
  @Test
  public void job01StartOpensTheMenuAndAPauseKeepsTheScreen() throws Exception
  {
    // Menu order fixes choose's indexes: 0 new, 1 load, 2 settings, 3 help, 4 exit.
    String[] entries = {"New Game", "Load Game", "Settings", "Help", "Exit"};
    PCMenu menu = (PCMenu)await(PCMenu.class, null);
    
    for(int i = 0; i < entries.length; i++)
      assertEquals(entries[i], menu.getString(i));
    
    Displayable help = choose(3, PCHelp.class);
    midlet.pauseApp();
    midlet.startApp();
    Thread.sleep(100);
    assertSame(help, midlet.display.getCurrent());
  }
  
  @Test
  public void job02NewGameMovesEatsStopsAtWallsAndPassesTheTunnel() throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    assertEquals(1, canvas.level);
    assertEquals(0, canvas.score);
    assertEquals(2, canvas.lives);
    int biscuits = canvas.biscuitsLeft;
    
    // Up from (108,228) gives one step, to 225. A second step to 222 would enter row 14, whose
    // column 7 is a wall, so the other frames fail both tries.
    step(canvas, Canvas.KEY_NUM2, 3);
    assertEquals(108, canvas.pacomotive.getX());
    assertEquals(225, canvas.pacomotive.getY());
    
    // Five steps left go 105, 102, 99, 96, 93. At x 96 the sprite's middle, 102, lies in column 6,
    // so the biscuit at (6,15) is eaten for 10 points.
    step(canvas, Canvas.KEY_NUM4, 5);
    assertEquals(93, canvas.pacomotive.getX());
    assertEquals(10, canvas.score);
    assertEquals(biscuits - 1, canvas.biscuitsLeft);
    
    canvas.pacomotive.setPosition(3, 138);
    // Going left on row 9, x runs 0, -3, -6, -9, -12. At -12 the sprite is a full width off the
    // maze, so it jumps to 225 - 12 = 213.
    step(canvas, Canvas.KEY_NUM4, 5);
    assertEquals(213, canvas.pacomotive.getX());
  }
  
  @Test
  public void job03GhostsMoveAndACatchCostsALifeThenTheGame() throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    step(canvas, Canvas.KEY_NUM8, 10);
    
    for(int i = 0; i < 4; i++)
    {
      assertEquals(i + 1, canvas.ghosts[i].behaviour);
      assertTrue(canvas.ghosts[i].getX() != 90 + 30 * (i % 2)
                 || canvas.ghosts[i].getY() != 75 + 30 * (i / 2));
    }
    
    // Ghost 2 is still in state 1, so touching it costs a life. reStart then returns Pacomotive to
    // (108,228) and ghost 2 to its start y of 75 + 30 = 105.
    canvas.ghosts[2].setPosition(canvas.pacomotive.getX(), canvas.pacomotive.getY());
    canvas.step();
    assertEquals(1, canvas.lives);
    assertEquals(108, canvas.pacomotive.getX());
    assertEquals(228, canvas.pacomotive.getY());
    assertEquals(105, canvas.ghosts[2].getY());
    
    canvas.lives = 0;
    canvas.ghosts[2].setPosition(108, 228);
    canvas.step();
    await(PCMenu.class, canvas);
  }
  
  @Test
  public void job03GhostUndoesAStepIntoAWall() throws Exception
  {
    // A 15-pixel ghost at y 254 already touches row 17. Three pixels down would reach row 18's
    // border, so the step is undone.
    assertEquals(254, ghost(15, 254, 15, 300, 1).getY());
  }
  
  @Test
  public void job03GhostWrapsThroughTheTunnel() throws Exception
  {
    // 210 is the maze's 225-pixel width less the ghost's 15.
    assertEquals(210, ghost(0, 135, -100, 135, 5).getX());
  }
  
  @Test
  public void job03GhostRefusesToReverse() throws Exception
  {
    // Below is the border and the target is straight up, which would mean reversing. The only way
    // left is right, 15 to 18.
    assertEquals(18, ghost(15, 255, 15, 0, 1).getX());
  }
  
  @Test
  public void job03GhostChoosesTheWayNearestTheTarget() throws Exception
  {
    // Row 2 column 3 is a wall, so the ghost can go left or right, and left is nearer a target at
    // x 0.
    assertEquals(42, ghost(45, 15, 0, 15, 1).getX());
  }
  
  @Test
  public void job04FlashingSquareTurnsTheGhostsForAWhile() throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    int tile = canvas.biscuits.getAnimatedTile(-1);
    // Any eight frames in a row carry frame / 8 across one boundary, so the tile has flipped
    // whatever the frame count was.
    step(canvas, Canvas.KEY_NUM2, 8);
    assertTrue(tile != canvas.biscuits.getAnimatedTile(-1));
    
    canvas.pacomotive.setPosition(18, 18);
    // One step left takes the middle from x 24 to 21, still cell (1,1), which holds a flashing
    // square worth 50.
    step(canvas, Canvas.KEY_NUM4, 1);
    assertEquals(50, canvas.score);
    
    for(int i = 0; i < 4; i++)
      assertEquals(2, canvas.ghosts[i].ghostState);
    
    canvas.ghosts[0].setPosition(18, 18);
    // A state-2 ghost is eaten for 200 and turns to state 3 without costing a life.
    canvas.step();
    assertEquals(3, canvas.ghosts[0].ghostState);
    assertEquals(250, canvas.score);
    assertEquals(2, canvas.lives);
    
    // powerTime counts down from 200. At zero every ghost is reset to state 1, including the eaten
    // one.
    while(canvas.powerTime > 0)
      canvas.step();
    
    for(int i = 0; i < 4; i++)
      assertEquals(1, canvas.ghosts[i].ghostState);
  }
  
  @Test
  public void job05EatingEveryBiscuitStartsTheNextLevel() throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    int biscuits = canvas.biscuitsLeft;
    
    // Cell 0 is not a layer tile and is left alone. Everything else is blanked, leaving one
    // biscuit left of the start with biscuitsLeft 1.
    for(int row = 0; row < 19; row++)
      for(int col = 0; col < 15; col++)
        if(canvas.biscuits.getCell(col, row) != 0)
          canvas.biscuits.setCell(col, row, 3);
    
    canvas.biscuits.setCell(6, 15, 2);
    canvas.biscuitsLeft = 1;
    canvas.lives = 1;
    step(canvas, Canvas.KEY_NUM4, 5);
    PCanvas next = game(await(PCanvas.class, canvas));
    assertEquals(2, next.level);
    assertEquals(10, next.score);
    assertEquals(1, next.lives);
    // The next level is built from the layout again, so it gets the full count. Score and lives
    // carry over.
    assertEquals(biscuits, next.biscuitsLeft);
  }
  
  @Test
  public void job06SaveWritesLevelScoreLivesAndCells() throws Exception
  {
    PCanvas canvas = game(choose(0, PCanvas.class));
    step(canvas, Canvas.KEY_NUM4, 5);
    exitGame(canvas, new Command("Yes", Command.OK, 0));
    await(PCMenu.class, null);
    
    RecordStore store = RecordStore.openRecordStore("Levels", false);
    assertEquals(3 + 19 * 15, store.getNumRecords());
    assertEquals("1", new String(store.getRecord(1)));
    assertEquals("10", new String(store.getRecord(2)));
    assertEquals("2", new String(store.getRecord(3)));
    assertEquals("3", new String(store.getRecord(4 + 15 * 15 + 6)));
    // Id 234 is cell (5,15), a biscuit still uneaten, while 235 was eaten.
    assertEquals("2", new String(store.getRecord(4 + 15 * 15 + 5)));
    store.closeRecordStore();
  }
  
  @Test
  public void job06SaveNoWritesNothing() throws Exception
  {
    try
    {
      // Starting with no store means a null list proves that No wrote nothing.
      RecordStore.deleteRecordStore("Levels");
    }
    catch(RecordStoreException e) {}
    
    exitGame(game(choose(0, PCanvas.class)), new Command("No", Command.CANCEL, 1));
    await(PCMenu.class, null);
    assertNull(RecordStore.listRecordStores());
  }
  
  @Test
  public void job06SaveWithTheStorageFullSaysItFailed() throws Exception
  {
    Common emulator = (Common)MIDletBridge.getMicroEmulator();
    RecordStoreManager storage = emulator.getRecordStoreManager();
    // With no space available, the save's writes fail. finally restores the real manager so later
    // tests can save.
    emulator.setRecordStoreManager(new MemoryRecordStoreManager()
    {
      public int getSizeAvailable(RecordStoreImpl store)
      {
        return 0;
      }
    });
    
    try
    {
      PCSave save = exitGame(game(choose(0, PCanvas.class)), new Command("Yes", Command.OK, 0));
      Thread.sleep(100);
      assertSame(save, midlet.display.getCurrent());
      assertEquals("Save failed. Try again?", save.getString());
    }
    finally
    {
      emulator.setRecordStoreManager(storage);
    }
  }
  
  @Test
  public void job07LoadGameResumesTheSave() throws Exception
  {
    saveRecords("2");
    PCanvas canvas = game(choose(1, PCanvas.class));
    assertEquals(120, canvas.score);
    assertEquals(1, canvas.lives);
    assertEquals(1, canvas.biscuitsLeft);
    assertEquals(2, canvas.biscuits.getCell(6, 15));
  }
  
  @Test
  public void job07LoadGameWithNoSaveOrABrokenOneStartsANewGame() throws Exception
  {
    RecordStore.deleteRecordStore("Levels");
    PCanvas canvas = game(choose(1, PCanvas.class));
    assertEquals(0, canvas.score);
    assertEquals(2, canvas.lives);
    int biscuits = canvas.biscuitsLeft;
    // The fresh layout has well over 100 biscuits. Its count is the yardstick for the broken save
    // below.
    assertTrue(biscuits > 100);
    
    toMenu();
    saveRecords("x");
    canvas = game(choose(1, PCanvas.class));
    assertEquals(0, canvas.score);
    assertEquals(2, canvas.lives);
    assertEquals(biscuits, canvas.biscuitsLeft);
  }
  
  @Test
  public void job08SettingsOkKeepsTheVolumeForTheNextGame() throws Exception
  {
    PCSettings settings = (PCSettings)choose(2, PCSettings.class);
    Gauge gauge = (Gauge)settings.get(0);
    // The game plays tones at gauge value times 20, so the default 3 gives 60 and 0 gives silence.
    assertEquals(3, gauge.getValue());
    assertEquals(5, gauge.getMaxValue());
    gauge.setValue(0);
    settings.commandAction(new Command("Ok", Command.OK, 1), settings);
    assertEquals(0, game(choose(0, PCanvas.class)).volume);
  }
  
  @Test
  public void job09HelpShowsTheTextAndBackReturns() throws Exception
  {
    PCHelp help = (PCHelp)choose(3, PCHelp.class);
    // The text must contain the key list, not begin with it.
    assertTrue(((StringItem)help.get(0)).getText().indexOf("2,4,6,8") > 0);
    help.commandAction(new Command("Back", Command.BACK, 1), help);
    await(PCMenu.class, help);
  }
  
  @Test
  public void job10ExitEndsTheMidlet() throws Exception
  {
    PCMenu menu = (PCMenu)await(PCMenu.class, null);
    menu.setSelectedIndex(4, true);
    menu.commandAction(new Command("Select", Command.OK, 0), menu);
    
    // Ending the MIDlet shows when the bridge no longer reports this instance as current.
    for(int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
      Thread.sleep(10);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}//end public class PacomotiveTest
