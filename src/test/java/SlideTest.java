/*
 * Runs SlideMidlet inside MicroEmulator, which is started once for the class, and drives it by
 * calling the canvas's key and command handlers directly. SlideCanvas keeps its game state in
 * static fields, which the tests read and overwrite by reflection to stage positions and clocks.
 * Before each test, startAtTitle returns the display to the title screen. shown() turns one paint
 * into text and record() decodes the stored record, so assertions compare screens and stored
 * numbers. The canvas and the in-memory record store carry over between tests, so most checks
 * compare against values read earlier.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Drives the real SlideMidlet in MicroEmulator, in this JVM, through its keys and soft keys. */
public class SlideTest {
 /**
  * Reassigned by started(), so tests that create a new SlideMidlet leave the new instance here for
  * later tests.
  */
 static MIDlet midlet;
 static SlideCanvas canvas;

 @BeforeClass public static void emulator() throws Exception {
  // "--rms memory" keeps the "Slide" record store in memory, so it lasts only as long as this JVM.
  org.microemu.app.Main.main(new String[]{"--usesystemclassloader", "--device",
    "org/microemu/device/large/device.xml", "--rms", "memory", "SlideMidlet"});
  started(MIDletBridge.getCurrentMIDlet());
 }

 /** Waits until the MIDlet's canvas is on the display. */
 static void started(MIDlet started) throws Exception {
  midlet = started;
  // Polls up to 100 times at 50 ms, about five seconds; if another screen is still current after
  // that, the cast below fails.
  for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof SlideCanvas); i++) Thread.sleep(50);
  canvas = (SlideCanvas) Display.getDisplay(midlet).getCurrent();
 }

 @Before public void startAtTitle() throws Exception { title(); }
 static void title() throws Exception {
  // Only the title screen has ｵﾜﾙ on the left soft key, and elsewhere that key leads back to the
  // title.
  if (!label(0).equals("ｵﾜﾙ")) soft(0);
  // The title cursor has two entries and wraps, so one press of 8 always moves it from RECORD back
  // to START.
  if (!shown().contains("START>")) press(Canvas.KEY_NUM8);
 }

 static void press(int code) { canvas.keyPressed(code); }
 /**
  * Calls commandAction with the canvas's own Command, skipping the emulator's soft-key mapping.
  */
 static void soft(int key) throws Exception { canvas.commandAction(((Command[]) get("commands"))[key], canvas); }
 static String label(int key) throws Exception { return ((Command[]) get("commands"))[key].getLabel(); }

 /**
  * Every field read here is static, so get and set pass null as the instance.
  */
 static Field field(String name) throws Exception {
  Field f = SlideCanvas.class.getDeclaredField(name);
  f.setAccessible(true);
  return f;
 }
 static Object get(String name) throws Exception { return field(name).get(null); }
 static void set(String name, Object value) throws Exception { field(name).set(null, value); }

 /** One paint, read back line by line (by y): glyphs as characters, p0 ".", p1 "*", the title image "^". */
 static String shown() throws Exception {
  final HashMap<Object, String> names = new HashMap<Object, String>();
  Image[] glyphs = (Image[]) get("glyphImages");
  // Glyph i becomes character i of the string, so glyph 10 reads "A", 37 reads ">" and 38 reads
  // ":".
  for (int i = 0; i < 39; i++)
   names.put(glyphs[i], "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!>:".substring(i, i + 1));
  names.put(((Image[]) get("tileImages"))[0], ".");
  names.put(((Image[]) get("tileImages"))[1], "*");
  names.put(get("titleImage"), "^");
  final TreeMap<Integer, String> lines = new TreeMap<Integer, String>();
  // Only these calls are overridden. Drawing an image that is missing from names passes null to
  // merge, which throws.
  canvas.paint(new Graphics() {
   public void drawImage(Image img, int x, int y, int anchor) { drawString(names.get(img), x, y, anchor); }
   // Draws on the same y are joined in draw order and x is ignored, so "BEST", "9999" and "TIMES"
   // read as one row; the TreeMap orders the rows top to bottom.
   public void drawString(String s, int x, int y, int anchor) { lines.merge(y, s, String::concat); }
   public void setColor(int rgb) {}
   public void setFont(Font font) {}
   public void fillRect(int x, int y, int width, int height) {}
  });
  return String.join("\n", lines.values());
 }

 /** Record 1 of "Slide": best time, best moves, play count, total seconds, total moves. */
 static int[] record() throws Exception {
  RecordStore rs = RecordStore.openRecordStore("Slide", false);
  byte[] r = rs.getRecord(1);
  rs.closeRecordStore();
  // Byte offsets of the five big-endian fields, which are 2, 2, 3, 3 and 3 bytes wide.
  int[] at = {0, 2, 4, 7, 10, 13}, fields = new int[5];
  for (int f = 0; f < 5; f++)
   for (int i = at[f]; i < at[f + 1]; i++) fields[f] = fields[f] << 8 | r[i] & 0xff;
  return fields;
 }

 /** Puts the board one UP away from solved, tile 12 below the blank. */
 static void nearlySolved() throws Exception {
  int[][] board = (int[][]) get("board");
  // board is indexed [x][y]; this fills 1 to 15 row by row, with the blank at (3,3).
  for (int i = 0; i < 16; i++) board[i % 4][i / 4] = (i + 1) % 16;
  // Swapping the blank with tile 12, which sits at i = 11 or (3,2), leaves one move to solve.
  board[3][2] = 0;
  board[3][3] = 12;
  set("blankX", 3);
  set("blankY", 2);
 }
 static void solve() throws Exception {
  nearlySolved();
  // Key 2 moves the blank down, so tile 12 slides up and the board is solved.
  press(Canvas.KEY_NUM2);
 }
 static void newGame() throws Exception {
  title();
  press(Canvas.KEY_NUM5);
 }
 static void recordScreen() throws Exception {
  title();
  press(Canvas.KEY_NUM8);
  press(Canvas.KEY_NUM5);
 }

 @Test public void startShowsTitleFromSeededRecord() throws Exception {
  RecordStore.deleteRecordStore("Slide");
  started(new SlideMidlet());
  assertArrayEquals(new int[]{9999, 9999, 0, 0, 0}, record());
  assertEquals("^\nBEST9999TIMES\nBEST99:99SEC\nSTART>\nRECORD\n2004KUMO", shown());
  assertEquals("ｵﾜﾙﾍﾙﾌﾟ", label(0) + label(1));
 }

 @Test public void titleCursorWraps() throws Exception {
  press(Canvas.KEY_NUM8);
  assertTrue(shown().contains("RECORD>"));
  press(Canvas.KEY_NUM8);
  assertTrue(shown().contains("START>"));
  press(Canvas.KEY_NUM2);
  assertTrue(shown().contains("RECORD>"));
 }

 @Test public void newGameShufflesAndRunsTheClock() throws Exception {
  newGame();
  assertEquals("ﾀｲﾄﾙﾏｾﾞﾙ", label(0) + label(1));
  assertTrue(shown().startsWith("MOVE0000TIMES\n"));
  assertNotEquals(15, shown().replaceAll("[^*]", "").length());
  Thread.sleep(50);
  assertFalse(shown().endsWith("TIME00:00SEC"));
 }

 @Test public void slideMovesATileAndAnEdgeStopsIt() throws Exception {
  newGame();
  int[][] board = (int[][]) get("board");
  // Three presses put the blank on the bottom row from any start row. A fourth hits the edge and
  // must not count as a move.
  for (int i = 0; i < 3; i++) press(Canvas.KEY_NUM2);
  int moves = (Integer) get("moves"), x = (Integer) get("blankX");
  assertEquals(3, get("blankY"));
  press(Canvas.KEY_NUM2);
  assertEquals(moves, get("moves"));
  int tile = board[x][2];
  press(Canvas.KEY_NUM8);
  assertEquals(tile, board[x][3]);
  assertEquals(0, board[x][2]);
  assertTrue(shown().startsWith(String.format("MOVE%04dTIMES\n", moves + 1)));
  int inPlace = 0;
  // The count of tiles in place must equal the number of tileImages[1] drawn.
  for (int i = 0; i < 16; i++) if (board[i % 4][i / 4] == i + 1) inPlace++;
  assertEquals(inPlace, shown().replaceAll("[^*]", "").length());
 }

 @Test public void solveRecordsTheGame() throws Exception {
  int[] before = record();
  newGame();
  Thread.sleep(50);
  solve();
  // After a solve, startTime holds the elapsed milliseconds. The best time is stored in hundredths
  // (elapsed / 10) and the totals in whole seconds (elapsed / 1000).
  long elapsed = (Long) get("startTime");
  assertArrayEquals(new int[]{(int) Math.min(before[0], elapsed / 10), 1, before[2] + 1,
    before[3] + (int) (elapsed / 1000), before[4] + 1}, record());
  assertTrue(shown().startsWith("GAMEOVER\n>>>>RECORD>>>>\n0001TIMES\n"));
  boolean blinked = false;
  // NEWRECORD!! blinks, so up to 100 paints are tried until one shows it.
  for (int i = 0; i < 100 && !blinked; i++) blinked = shown().contains("NEWRECORD!!");
  assertTrue(blinked);
 }

 @Test public void onlyARunningClockSolvesAndBestsNeverRiseOrReachZero() throws Exception {
  newGame();
  set("clockStopped", true);
  int[] before = record();
  // With the clock stopped, the move is counted but nothing is recorded and the game screen stays
  // up.
  solve();
  assertTrue(shown().startsWith("MOVE0001TIMES"));
  assertArrayEquals(before, record());
  set("clockStopped", false);
  set("startTime", System.currentTimeMillis());
  set("bestMoves", 2);
  // Key 8 makes this the second move, and the solve is the third, which is above the staged best
  // of 2, so bestMoves must stay at 2.
  press(Canvas.KEY_NUM8);
  solve();
  int[] after = record();
  assertEquals(before[2] + 1, after[2]);
  assertTrue(after[0] <= before[0] && after[0] != 0);
  assertEquals(2, after[1]);
 }

 @Test public void reshuffleOnResultAndAtTheTimeLimit() throws Exception {
  newGame();
  solve();
  // On the result screen, soft key 1 starts a new shuffled game with a fresh clock.
  soft(1);
  assertTrue(shown().startsWith("MOVE0000TIMES\n"));
  assertTrue(System.currentTimeMillis() - (Long) get("startTime") < 1000);
  press(Canvas.KEY_NUM2);
  press(Canvas.KEY_NUM4);
  set("startTime", System.currentTimeMillis() - 1000000);
  shown();
  assertEquals(0, get("moves"));
  assertTrue(System.currentTimeMillis() - (Long) get("startTime") < 1000);
 }

 @Test public void softKeyReturnsToTitle() throws Exception {
  newGame();
  soft(0);
  assertEquals(true, get("clockStopped"));
  assertTrue(shown().endsWith("2004KUMO"));
  assertEquals("ｵﾜﾙﾍﾙﾌﾟ", label(0) + label(1));
  recordScreen();
  assertEquals("ﾓﾄﾞﾙ", label(0));
  soft(0);
  assertTrue(shown().endsWith("2004KUMO"));
 }

 @Test public void quitEndsTheMidlet() throws Exception {
  soft(0);
  assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  started(new SlideMidlet());
 }

 @Test public void helpShowsTheHelpTextUntilDismissed() throws Exception {
  soft(1);
  // The display switches asynchronously, so the test waits before reading it.
  Thread.sleep(500);
  Alert help = (Alert) Display.getDisplay(midlet).getCurrent();
  assertEquals("ﾍﾙﾌﾟ", help.getTitle());
  assertEquals(Alert.FOREVER, help.getTimeout());
  assertTrue(help.getString().startsWith("Slide the tiles"));
  MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, help);
  Thread.sleep(500);
  assertSame(canvas, Display.getDisplay(midlet).getCurrent());
 }

 @Test public void recordScreenShowsAveragesOrAsksForAGame() throws Exception {
  newGame();
  solve();
  recordScreen();
  int[] r = record();
  // Averages are integer divisions of the totals by the play count.
  assertEquals("PLAY" + r[2] + "TIMES\n>>>>SUMRECORD>>>>\n" + r[3] + "SEC\n" + r[4] + "MOVE\n>>>>>AVERAGE>>>>>\n"
    + r[3] / r[2] + "SEC\n" + r[4] / r[2] + "MOVE", shown());
  press(Canvas.KEY_NUM0);
  // Both 2 and 8 toggle the prompt between NO and YES, so this selects YES and 5 clears the
  // record, leaving zero plays.
  press(Canvas.KEY_NUM2);
  press(Canvas.KEY_NUM5);
  assertTrue(shown().endsWith("0MOVE\n>>>>>AVERAGE>>>>>\nPLEASEPLAYGAME!"));
 }

 @Test public void resetAsksAndOnlyYesClears() throws Exception {
  newGame();
  solve();
  recordScreen();
  int[] before = record();
  press(Canvas.KEY_NUM0);
  assertEquals("!ALERT!\nALLRESETOK\nYES\nNO>", shown());
  press(Canvas.KEY_NUM5);
  assertArrayEquals(before, record());
  assertTrue(shown().startsWith("PLAY" + before[2] + "TIMES"));
  press(Canvas.KEY_NUM0);
  press(Canvas.KEY_NUM8);
  assertTrue(shown().endsWith("YES>\nNO"));
  press(Canvas.KEY_NUM5);
  assertArrayEquals(new int[]{9999, 9999, 0, 0, 0}, record());
  assertTrue(shown().startsWith("PLAY0TIMES"));
 }

 @Test public void zeroOnTitleSwitchesToTheDeviceFontAndBack() throws Exception {
  press(Canvas.KEY_NUM0);
  // The device font draws with drawString, which shows the lowercase label "start ".
  assertTrue(shown().contains("start "));
  press(Canvas.KEY_NUM0);
  assertTrue(shown().contains("START"));
 }

 @Test public void restartShowsWhatRecordOneHoldsInItsLayout() throws Exception {
  RecordStore rs = RecordStore.openRecordStore("Slide", false);
  // Decodes as best time 291 (02:91), best moves 69, plays 66051, seconds 1286 and moves 460809.
  byte[] r = {0x01, 0x23, 0x00, 0x45, 0x01, 0x02, 0x03, 0x00, 0x05, 0x06, 0x07, 0x08, 0x09};
  rs.setRecord(1, r, 0, r.length);
  rs.closeRecordStore();
  started(new SlideMidlet());
  assertTrue(shown().startsWith("^\nBEST0069TIMES\nBEST02:91SEC\n"));
  recordScreen();
  assertTrue(shown().startsWith("PLAY66051TIMES\n>>>>SUMRECORD>>>>\n1286SEC\n460809MOVE\n"));
  newGame();
  solve();
  // The one-move solve sets best moves to 1 and adds one play and one move. It adds no seconds
  // because it finishes within a second. Best time is skipped because it depends on timing.
  assertArrayEquals(new int[]{1, 0x010204, 0x0506, 0x07080A}, Arrays.copyOfRange(record(), 1, 5));
 }
}
