/*
 * Runs a sliding-tile puzzle on a 4x4 grid with title, play, game-over, statistics and
 * reset-prompt screens, chosen by the static screen value (1, 2, 4, 9, 10). keyPressed moves tiles
 * and switches screens. commandAction handles the two soft keys and shuffles the board. paint
 * draws the current screen, and a separate thread calls it over and over. All game state is static
 * and is shared by these synchronized methods. Best results and running totals are kept in one
 * 13-byte record in the "Slide" record store, read at construction and written when a game is
 * solved or the statistics are reset.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SlideCanvas extends Canvas implements Runnable, CommandListener {
private MIDlet     midlet;
private Font       font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
private static     Random random = new Random();
private static     Command[] commands = new Command[2];
/**
 * Column and row of the empty cell. keyPressed reads and updates these instead of searching the
 * board, so they must match the position of 0 in board.
 */
private static     int blankX = 3;
private static     int blankY = 3;
private static     int bestTime,moves,bestMoves;
/**
 * Vertical offset of the ">" marker: 0 selects the first menu line and 15 the line below, since
 * menu lines are 15 units apart.
 */
private static     int menuCursor;
private static     int playCount,totalSeconds,totalMoves;
/**
 * During play this holds the millisecond time the game started. Once the puzzle is solved it is
 * overwritten with the elapsed milliseconds, which the game-over screen and saveRecords read.
 */
private static     long startTime;
private static     Image titleImage;
/**
 * Indices 0-9 are digits, 10-35 are the letters A-Z, then "!", ">" and ":", as mapped in drawText.
 */
private static     Image[] glyphImages = new Image[39];
private static     Image[] tileImages = new Image[2];
/**
 * Indexed board[column][row]: cell i (0..15) is column i%4, row i/4. The puzzle is solved when
 * each cell i holds i+1, as in this layout; for example i=4 is board[0][1]=5.
 */
private static     int[][]board ={{ 1, 5, 9,13},
                                  { 2, 6,10,14},
                                  { 3, 7,11,15},
                                  { 4, 8,12, 0}};
private static int          screen;
private static boolean      clockStopped = true;
/**
 * When true, drawText uses the device font instead of the bitmap glyphs.
 */
private static boolean deviceFont;
SlideCanvas(final MIDlet midlet){
this.midlet = midlet;
screen = 1;
ensureRecordStore();
loadRecords();
loadGlyphImages();
// paint uses image 1 for tiles already in their solved cell and image 0 for the rest. An image
// that fails to load leaves its slot null.
for(int i=1;i >= 0; i--){
try{tileImages[i] = Image.createImage("/p"+i+".png");}catch(Exception e){}
}
try{titleImage = Image.createImage("/t.png");}catch(Exception e){}
System.gc();
setSoftKey(0,"ｵﾜﾙ"); 
setSoftKey(1,"ﾍﾙﾌﾟ");
setCommandListener(this);
}
public void run(){
// Each pass repaints and waits for the paint to finish. This keeps the play-screen clock moving
// and lets paint check the time cap.
for(;;){
  repaint();
serviceRepaints();
 try{
 System.gc();
 Thread.sleep(1);}
 catch(Exception e) {}
 }
}
public synchronized void paint(final Graphics g) {
g.setColor(0x00FFFFFF);
g.fillRect(0,0,getWidth(),getHeight());
 // Centres a 240x240 area. Screens are laid out in 120x120 units, and coordinates are doubled when
 // drawn.
 g.translate(getWidth()/2-120 ,getHeight()/2-120 );
 g.setFont(font);
 if(screen == 1){
  g.drawImage(titleImage,120,0,Graphics.HCENTER | Graphics.TOP);
  // Each value prints as four digits, so 537 becomes "0537"; values above 9999 make the first part
  // two digits.
  drawText(g,"best "+bestMoves/1000+""+bestMoves/100%10+""+bestMoves%100/10+""+bestMoves%100%10+" times",60,60,Graphics.HCENTER);
  // Times are hundredths of a second, so 1234 shows as "12:34".
  drawText(g,"best "+bestTime/1000+""+bestTime/100%10+":"+bestTime%100/10+""+bestTime%100%10+" sec ",60,75,Graphics.HCENTER);
  drawText(g,"start ",60,90,Graphics.HCENTER);
  // "start " and "record" are both six characters, so their centred left edges match and the ">"
  // lands 5 units left of whichever is selected.
  drawText(g,">",drawText(g,"record",60,105,Graphics.HCENTER)-5,90+menuCursor,Graphics.RIGHT);
  drawText(g,"2004 kumo",60,120,Graphics.HCENTER);
 }
 if(screen == 2){
  for(int i=15;i >= 0; i--)
   if(board[i%4][i/4] != 0){
    if(board[i%4][i/4] == i+1)
     g.drawImage(tileImages[1],20*(i%4+1)*2,20*(i/4+1)*2,Graphics.TOP | Graphics.LEFT);
    else
     g.drawImage(tileImages[0],20*(i%4+1)*2,20*(i/4+1)*2,Graphics.TOP | Graphics.LEFT);
   }
  // Numbers 1-9 draw one digit glyph. Numbers 10-15 draw glyph 1 and then the units digit, shifted
  // left so both digits fit.
  for(int i=15;i >= 0; i--)
   if(board[i%4][i/4] != 0)
    if(board[i%4][i/4] < 10)
     g.drawImage(glyphImages[  board[i%4][i/4]    ],(20*(1+i%4)+7)*2, (20*(1+i/4)+5)*2, Graphics.TOP | Graphics.LEFT);
    else{
     g.drawImage(glyphImages[1],(20*(1+ i%4)+3)*2, (20*(1+i/4)+5)*2, Graphics.TOP | Graphics.LEFT);
     g.drawImage(glyphImages[  board[i%4][i/4]%10],(20*(1+ i%4)+9)*2, (20*(1+i/4)+5)*2, Graphics.TOP | Graphics.LEFT);
    }
  int sec = 0;
  if(!clockStopped){
   // Elapsed hundredths of a second. While the clock is stopped, as during shuffling, 0 is shown.
   sec = (int)((System.currentTimeMillis()-startTime)/10);
   // At 99999 hundredths the shuffle command is called, which starts a new shuffled game, and this
   // frame draws nothing more.
   if(sec >= 99999){
    commandAction(commands[1],this);
    return;
   }
  }
  drawText(g,"move "+moves/1000+""+moves/100%10+""+moves%100/10+""+moves%100%10+" times",60,10,Graphics.HCENTER);
  drawText(g,"time "+sec/1000+""+sec/100%10+":"+sec%100/10+""+sec%100%10+" sec",60,120,Graphics.HCENTER);
 }
 if(screen == 9){
  drawText(g,"play "+playCount+" times",60,15,Graphics.HCENTER); 
  drawText(g,">>>>sum record>>>>",60,30,Graphics.HCENTER); 
  drawText(g,totalSeconds+" sec ",60,45,Graphics.HCENTER); 
  drawText(g,totalMoves+" move",60,60,Graphics.HCENTER); 
  drawText(g,">>>>>average>>>>>",60,75,Graphics.HCENTER); 
  if(playCount != 0){
   drawText(g,totalSeconds/playCount+" sec ",60,90,Graphics.HCENTER);
   drawText(g,totalMoves/playCount+" move",60,105,Graphics.HCENTER);
  }else
    drawText(g,"please play game!",60,105,Graphics.HCENTER);
 }
 if(screen == 10){
  drawText(g,"!alert!",60,15,Graphics.HCENTER); 
  drawText(g,"all reset ok",60,30,Graphics.HCENTER);
  int yesLeft = drawText(g,"yes",60,60,Graphics.HCENTER);
  drawText(g,"no ",60,75,Graphics.HCENTER);
  drawText(g,">",yesLeft-5,60+menuCursor,Graphics.RIGHT);
 }
 if(screen == 4){
   // startTime now holds elapsed milliseconds, so dividing by 10 gives the hundredths used for
   // display and records.
   int sec = (int)(startTime/10);
   drawText(g,"game over",60,15,Graphics.HCENTER);
   drawText(g,">>>>record>>>>",60,45,Graphics.HCENTER);
   drawText(g,""+moves/1000+""+moves/100%10+""+moves%100/10+""+moves%100%10+" times",60,60,Graphics.HCENTER);
   // saveRecords has already run, so a new best leaves moves equal to bestMoves. The random test
   // draws the banner on about half the frames, so it flickers.
   if((moves <= bestMoves)&&((random.nextInt() >>> 1)%2 == 0))
    drawText(g,"newrecord!!",60,75,Graphics.HCENTER);
   drawText(g,""+sec/1000+""+sec/100%10+":"+sec%100/10+""+sec%100%10+" sec",60,90,Graphics.HCENTER);
   if((sec <= bestTime)&&((random.nextInt() >>> 1)%2 == 1))
    drawText(g,"newrecord!!",60,105,Graphics.HCENTER);
 }
}
public synchronized void commandAction(final Command c,final Displayable d){
 // Soft key 0 quits from the title screen; on any other screen it returns to the title and stops
 // the clock.
 if(c == commands[0])
  if(screen == 1)
   midlet.notifyDestroyed(); 
  else{
  screen = 1;
  clockStopped = true;
  setSoftKey(0,"ｵﾜﾙ"); 
  setSoftKey(1,"ﾍﾙﾌﾟ");
  }
 if(c == commands[1]){
  if(screen == 1){
   Alert alert = new Alert("ﾍﾙﾌﾟ");
   alert.setTimeout(Alert.FOREVER);
   alert.setString(new String(readResource("/0.txt"))); 
   Display.getDisplay(midlet).setCurrent(alert);
  }else
  if((screen == 2)||(screen == 4)){
   // Shuffling replays 1001 random moves through keyPressed with the clock stopped, so a board
   // solved during the shuffle is not scored. Moves blocked at an edge change nothing. Afterwards
   // moves is reset and the clock starts.
   startTime = System.currentTimeMillis();
   screen = 2;
   clockStopped = true;
   // Shuffle by replaying random moves while the clock is stopped
   for(int i=1000;i >= 0;i--)
    switch((random.nextInt() >>> 1)%4){
     case 0: keyPressed(KEY_NUM2);break;
     case 1: keyPressed(KEY_NUM8);break;
     case 2: keyPressed(KEY_NUM6);break;
     case 3: keyPressed(KEY_NUM4);break;
    }
   moves = 0;
   clockStopped = false;
  }
 }               
}
public synchronized void keyPressed(int code){
 // The device's game action is used first, then keypad 2, 4, 5, 6 and 8 override it, so both
 // keypad and navigation keys work.
 int key = getGameAction(code);
 switch (code) {
  case KEY_NUM2:  key = UP;    break;
  case KEY_NUM4:  key = LEFT;  break;
  case KEY_NUM5:  key = FIRE;  break;
  case KEY_NUM6:  key = RIGHT; break;
  case KEY_NUM8:  key = DOWN;  break;
 }

 switch(screen){
 case 1:
  if(code == KEY_NUM0)
   deviceFont = ! deviceFont; 
  if(key == UP)	     menuCursor -= 15;
  if(key == DOWN)    menuCursor += 15;
  // Only 0 and 15 are used, and stepping past either end wraps to the other.
  if(menuCursor > 15)    menuCursor = 0;
  if(menuCursor < 0)     menuCursor = 15;
  if(key == FIRE)
  if(menuCursor== 0){
   screen = 2;
   setSoftKey(0,"ﾀｲﾄﾙ"); 
   setSoftKey(1,"ﾏｾﾞﾙ");
   // screen is already 2 here, so this call takes the shuffle branch and starts the game.
   commandAction(commands[1], null);
  }else{
    screen = 9;
    setSoftKey(0,"ﾓﾄﾞﾙ"); 
    setSoftKey(1,"");
   }
  break;
 case 2:
   // Each direction slides the neighbouring tile into the blank: UP pulls the tile below it, LEFT
   // pulls the tile to its right, and so on. At the grid edge the method returns without counting
   // a move.
   if (key == UP) {
    if (blankY == 3)return;
    moves++;
    board[blankX][blankY] = board[blankX][blankY+1];
    board[blankX][blankY+1] = 0;
    blankY++;
   }

   if (key == DOWN){
    if (blankY == 0) return;
    moves++;
    board[blankX][blankY] = board[blankX][blankY-1];
    board[blankX][blankY-1] = 0;
    blankY--;
   }

   if (key == LEFT) {
    if (blankX== 3)return;
    moves++;
    board[blankX][blankY] = board[blankX+1][blankY];
    board[blankX+1][blankY] = 0;
    blankX++;
   }

   if(key == RIGHT){
    if (blankX== 0)return;
    moves++;
    board[blankX][blankY] = board[blankX-1][blankY];
    board[blankX-1][blankY] = 0;
    blankX--;
   }
   // Checks cells 14 down to 0 and returns at the first misplaced one. Reaching i == 0 means cells
   // 0-14 are in place, so the blank is in the last cell. Scoring needs a running clock, which
   // leaves out solves during shuffling.
   for(int i=14;i>=0;i--)
    if(board[i%4][i/4] == i+1){
     if((i == 0) && !clockStopped){
      startTime = System.currentTimeMillis()-startTime;
      playCount++;
      // Whole seconds go into the total, while the best time is kept in hundredths.
      totalSeconds+=(startTime/1000);
      totalMoves+=moves;
      screen = 4;
      saveRecords();
     }
}else
return;
  break;
 case 9:
  if(code == KEY_NUM0)
  {
   // Key 0 on the statistics screen opens the reset prompt with the cursor on "no".
   screen = 10;
   menuCursor = 15;
  }
  break;
 case 10:
  if(key == UP)	     menuCursor -= 15;
  if(key == DOWN)    menuCursor += 15;
  if(menuCursor > 15)    menuCursor = 0;
  if(menuCursor < 0)     menuCursor = 15;
  if(key == FIRE)
  if(menuCursor== 0){

    // Zeroing startTime and moves before saveRecords leaves the reset best values in place,
    // because saveRecords ignores zero.
    bestTime = 9999;
    bestMoves = 9999;
    startTime = 0;
    moves = 0;
    playCount = 0;
    totalSeconds = 0;
    totalMoves = 0;
    saveRecords();
    screen = 9;
    setSoftKey(0,"ﾓﾄﾞﾙ"); 
    setSoftKey(1,"");
  }else{
    screen = 9;
    setSoftKey(0,"ﾓﾄﾞﾙ"); 
    setSoftKey(1,"");

   }
  break;
 }
}protected synchronized void keyReleased(final int i){}
public void setSoftKey(final int key,final String s){
 // commandAction identifies keys by comparing against the objects in commands, so a label change
 // swaps the stored object. The slot index is also the command priority.
 removeCommand(commands[key]);
 commands[key] = new Command(s, Command.SCREEN, key);
 addCommand(commands[key]);
}
private void ensureRecordStore(){
try{
 RecordStore rs = RecordStore.openRecordStore("Slide",true);
 // An empty store gets one 13-byte record so that getRecord(1) in loadRecords has something to
 // read. Failures are ignored.
 if(rs.getNumRecords() == 0){
  byte[] temp = {0x27,0x0F,0x27,0x0F,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
  rs.addRecord(temp, 0, temp.length);
 }
 rs.closeRecordStore();
}catch(RecordStoreException e){}
}
private void loadRecords(){
 RecordStore rs;
 try{
  rs = RecordStore.openRecordStore("Slide",true);
  byte[] temp = rs.getRecord(1);
  // Record layout, big-endian: bytes 0-1 best time, 2-3 best moves, then three bytes each for play
  // count, total seconds and total moves.
  bestTime = ((temp[0] & 0xff)<<8)+(temp[1] & 0x00ff);
  bestMoves = ((temp[2] & 0xff)<<8)+(temp[3] & 0x00ff);
  playCount = ((temp[4] & 0xff)<<16)+((temp[5] & 0xff)<<8)+(temp[6] & 0x00ff);
  totalSeconds = ((temp[7] & 0xff)<<16)+((temp[8] & 0xff)<<8)+(temp[9] & 0x00ff);
  totalMoves = ((temp[10] & 0xff)<<16)+((temp[11] & 0xff)<<8)+(temp[12] & 0x00ff);
  rs.closeRecordStore();
 }catch(RecordStoreException e){}
}
private void saveRecords(){
 RecordStore rs;
 byte[] temp = new byte[13];
 try{
  rs = RecordStore.openRecordStore("Slide",true);
  // A best value is replaced only by a smaller, non-zero one. Only the low two bytes of a best
  // value and the low three bytes of a total are stored.
  if((startTime/10 < bestTime) && (startTime/10 != 0))bestTime = (int)startTime/10;
  if((moves < bestMoves) && (moves != 0))bestMoves = moves;
  temp[0] = (byte)(bestTime>>>8);
  temp[1] = (byte)(bestTime&0x00FF);
  temp[2] = (byte)(bestMoves>>>8);
  temp[3] = (byte)(bestMoves&0x00FF);
  temp[4] = (byte)(playCount>>>16);
  temp[5] = (byte)(playCount>>>8);
  temp[6] = (byte)(playCount&0x00FF);
  temp[7] = (byte)(totalSeconds>>>16);
  temp[8] = (byte)(totalSeconds>>>8);
  temp[9] = (byte)(totalSeconds&0x00FF);
  temp[10] = (byte)(totalMoves>>>16);
  temp[11] = (byte)(totalMoves>>>8);
  temp[12] = (byte)(totalMoves&0x00FF);
  rs.setRecord(1, temp, 0, temp.length);
  rs.closeRecordStore();
 }catch(RecordStoreException e){}
}

private int drawText(final Graphics g,final String s,int x,int y,final int align){
// With deviceFont set, text is drawn in the device font at doubled coordinates and 0 is returned instead of an
// edge.
if(deviceFont){
g.setColor(0x00000000);
 g.drawString(s,x*2,y*2,align | Graphics.BOTTOM);
return 0;
}
 switch(align){
  // Glyphs are 7 units wide, so centring a 6-character string moves x left by 21.
  case Graphics.HCENTER: x -= (s.length()*7/2);break;
  case Graphics.LEFT: break;
  case Graphics.RIGHT: x -= s.length()*7;break;
 }
 int left = x;
 int num = -1;
 final String s2 = s.toUpperCase();
 // A character without a glyph, such as a space, draws nothing but still takes a 7-unit slot.
 for(int i=0;i < s2.length();i++){
  num = -1;
  final String str = s2.substring(i,i+1);
  if(str.equals("0"))num = 0;
  else if(str.equals("1"))num = 1;
  else if(str.equals("2"))num = 2;
  else if(str.equals("3"))num = 3;
  else if(str.equals("4"))num = 4;
  else if(str.equals("5"))num = 5;
  else if(str.equals("6"))num = 6;
  else if(str.equals("7"))num = 7;
  else if(str.equals("8"))num = 8;
  else if(str.equals("9"))num = 9;
  else if(str.equals("A"))num = 10;
  else if(str.equals("B"))num = 11;
  else if(str.equals("C"))num = 12;
  else if(str.equals("D"))num = 13;
  else if(str.equals("E"))num = 14;
  else if(str.equals("F"))num = 15;
  else if(str.equals("G"))num = 16;
  else if(str.equals("H"))num = 17;
  else if(str.equals("I"))num = 18;
  else if(str.equals("J"))num = 19;
  else if(str.equals("K"))num = 20;
  else if(str.equals("L"))num = 21;
  else if(str.equals("M"))num = 22;
  else if(str.equals("N"))num = 23;
  else if(str.equals("O"))num = 24;
  else if(str.equals("P"))num = 25;
  else if(str.equals("Q"))num = 26;
  else if(str.equals("R"))num = 27;
  else if(str.equals("S"))num = 28;
  else if(str.equals("T"))num = 29;
  else if(str.equals("U"))num = 30;
  else if(str.equals("V"))num = 31;
  else if(str.equals("W"))num = 32;
  else if(str.equals("X"))num = 33;
  else if(str.equals("Y"))num = 34;
  else if(str.equals("Z"))num = 35;
  else if(str.equals("!"))num = 36;
  else if(str.equals(">"))num = 37;
  else if(str.equals(":"))num = 38;
  else if(str.equals("/")){
   // "/" starts a new line: x is pulled back so the next character lands at the starting x, 11
   // units lower.
   x -= (i+1)*7; 
   y += 11;
  }
  if(num != -1)
   g.drawImage(glyphImages[num],(x+i*7)*2,y*2,Graphics.BOTTOM | Graphics.LEFT);
 }
 // Returns the computed left edge, not the end of the text.
 return left;
}

private byte[] readResource(String file){
// Reads the whole resource one byte at a time. If the resource is missing or a read fails,
// whatever was read so far is returned, possibly nothing.
ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream(10240);
int nc;
try{ 
InputStream inputstream = getClass().getResourceAsStream(file);
while((nc = inputstream.read()) != -1) byteoutputstream.write(nc);
 inputstream.close();
}catch(Exception exception){}
 return byteoutputstream.toByteArray();
}
// Rebuilds each glyph PNG from the shared headers and its own chunk data in /0.dat
private void loadGlyphImages(){
byte[] buffer  = null;
ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream(1024);
byte[] pngHeader = new byte[33];
byte[] transparencyChunk = new byte[16];
byte[] endChunk = new byte[12];
int read;
try{ 
InputStream inputstream = getClass().getResourceAsStream("/0.dat");
// The first 61 bytes are shared by all glyphs: a 33-byte start, a 16-byte chunk and a 12-byte
// closing chunk.
inputstream.read(pngHeader,0,33);
inputstream.read(transparencyChunk,0,16);
inputstream.read(endChunk,0,12);
while((read = inputstream.read()) != -1) byteoutputstream.write(read);
 inputstream.close();
buffer = byteoutputstream.toByteArray();
byteoutputstream.reset();
int offset = 0;
int chunkSize = 0;
// Each glyph's data is 60 fixed bytes followed by one chunk. Its length field plus 12 (length,
// type and CRC) gives the chunk's full size. Slots fill from 38 down to 0, and any failure leaves
// the remaining slots null.
for(int i=38;i >= 0; i--){
byteoutputstream.write(pngHeader,0,pngHeader.length);
byteoutputstream.write(buffer,offset,60);
offset+=60;
chunkSize = readInt(buffer, offset) + 12;
byteoutputstream.write(transparencyChunk,0,transparencyChunk.length);
byteoutputstream.write(buffer,offset,chunkSize);
byteoutputstream.write(endChunk,0,endChunk.length);
offset+=chunkSize;
glyphImages[i] = Image.createImage(byteoutputstream.toByteArray(),0,byteoutputstream.toByteArray().length);
byteoutputstream.reset();
}
}catch(Exception exception){}
}
/**
 * Reads four bytes as a big-endian int, the byte order PNG uses for chunk lengths.
 */
int readInt(final byte data[],final int ofs){
 return	 (data[ofs  ]&0xff)<<24
	|(data[ofs+1]&0xff)<<16
	|(data[ofs+2]&0xff)<< 8
	|(data[ofs+3]&0xff);
}
}
