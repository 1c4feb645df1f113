package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import com.engine.core.graphics.Sprite;
import com.engine.core.storage.DataFile;

public class GameCore
  extends SpriteRenderer implements KeyCodes, GameConstants
{
  MidletHost game;
  short frameCounter;
  byte canFlee = 0;
  
  byte state = 1;
  byte subState = 0;
  Sprite backdropImage = null;
  Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
  byte columns = 4;
  byte animPhase = 0;
  byte animFrame = 0;
  byte mode = 0;
  
  byte splitIndex = 0;
  byte activeUnit = -1;
  byte cursorTile = 0;
  int scrollTop = 0;
  int selectedRow = 0;
  Sprite[] orbitImages = null;
  byte dirIndex = 0;
  private byte[][] orbitOffsets = (byte[][])null;
  private short[][] orbitDeltas = (short[][])null;
  private byte orbitSteps = 0;
  private byte effectFrameMax = 0;
  boolean[] enabledFlags = { true, true, true, true, true, true, true };
  byte bonusFlag = 0;
  int[][] unitStats = (int[][])null;
  byte magicMode = 0;
  byte confirmState = 0;
  byte canEquip = 1;
  byte bagTab = 0;
  

  short[] damageBuffer = null;
  short[][] equipBonus = { { 1, 1, 1 }, { 1, 1, 1 } };
private DataFile recordStore;
private byte[][] gridSlots;
private byte gridColumn;
  byte[][] unitInfo;
  String[][] itemNames2;
  byte debugIndex;
  byte debugValue;
  byte infoMode;
  String[] infoLines;
  
  private void loadTable(short[][] sx, int index)
  {
    try
    {
      recordStore = DataFile.open("dazhuang", true);
      byte[] dat = recordStore.readRecord(index);
      ByteArrayInputStream ba = new ByteArrayInputStream(dat);
      
      DataInputStream bin = new DataInputStream(ba);
      String s = bin.readUTF();
      
      // rows end with '@', values within a row end with '#'
      int firstsi = 0;
      for (byte j = 0; j < sx.length; j = (byte)(j + 1))
      {
        String k1 = s.substring(firstsi, s.indexOf(64, firstsi));
        int innersi = 0;
        for (byte i = 0; i < sx[j].length; i = (byte)(i + 1))
        {
          String k2 = k1.substring(innersi, k1.indexOf(35, innersi));
          
          // Integer.valueOf accepts the full int range, and shortValue keeps only the low 16 bits.
          sx[j][i] = Integer.valueOf(k2).shortValue();
          innersi = innersi + k2.length() + 1;
        }
        firstsi = firstsi + k1.length() + 1;
      }
      recordStore.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Big-endian. For example, 0x1234 gives {0x12, 0x34}. bytesToShort is the inverse.
   */
  public static byte[] shortToBytes(short s) {
    byte[] b = new byte[2];
    b[1] = ((byte)(s & 0xFF));
    b[0] = ((byte)(s >> 8 & 0xFF));
    return b;
  }
  
  /**
   * Returns "" if the resource is absent or reading fails. A resource with fewer than three bytes
   * throws at the mark check, so it also yields "".
   */
  private String readTextResource(String fileName)
    throws IOException
  {
    InputStream inputstream = MIDPHelper.d(getClass(), fileName);
    String data = "";
    if (inputstream != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int b = 0;
      try {
        for (;;) {
          b = inputstream.read();
          if (b == -1)
            break;
          // line breaks are dropped
          if ((b != 13) && (b != 10))
          {

            baos.write(b);
          }
        }
        byte[] d = baos.toByteArray();
        // strip a UTF-8 byte order mark
        if ((d[0] == -17) && (d[1] == -69) && (d[2] == -65)) {
          byte[] dd = new byte[d.length - 3];
          System.arraycopy(d, 3, dd, 0, d.length - 3);
          d = dd;
        }
        data = new String(d, "UTF-8");
        inputstream.close();
        baos.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    return data;
  }
  
  /**
   * Left/right step with wrap-around. For example, min 0, max 3, pos 0 with key -3 gives 3. The
   * result is cast to byte, so the range must lie within -128..127.
   */
  private byte cycleIndex(int selectedPos, int minIndex, int maxIndex)
  {
    if (this.keyCode == -3) {
      selectedPos--;
      if (selectedPos < minIndex) {
        selectedPos = maxIndex;
      }
    } else if (this.keyCode == -4) {
      selectedPos++;
      if (selectedPos > maxIndex) {
        selectedPos = minIndex;
      }
    }
    return (byte)selectedPos;
  }
  
  /**
   * Same as cycleIndex but driven by the '7' and '9' key codes.
   */
  private byte cycleIndexAlt(int selectedPos, int minIndex, int maxIndex)
  {
    if (this.keyCode == 55) {
      selectedPos--;
      if (selectedPos < minIndex) {
        selectedPos = maxIndex;
      }
    } else if (this.keyCode == 57) {
      selectedPos++;
      if (selectedPos > maxIndex) {
        selectedPos = minIndex;
      }
    }
    return (byte)selectedPos;
  }
  
  /**
   * Draws the seven command icons around (120,134), anchored HCENTER|TOP. Slot i shows image
   * (dirIndex + i) mod 7, so slot 0 holds the selected command. orbitImages must have at least
   * seven entries.
   */
  private void drawOrbit()
  {
    initOrbit();
    byte posNum = (byte)this.orbitOffsets.length;
    if (this.orbitSteps > 0)
      this.orbitSteps = (byte)(this.orbitSteps - 1);
    this.effectFrameMax = this.dirIndex;
    for (byte i = 0; i < posNum; i = (byte)(i + 1)) {
      short chax = (short)(this.orbitDeltas[i][0] * this.orbitSteps / 3);
      short chay = (short)(this.orbitDeltas[i][1] * this.orbitSteps / 3);
      if (this.orbitSteps == 0) {
        chax = chay = 0;
      }
      // Only when settled and enabled does the top icon also flash backdropImage, 2 px lower,
      // every third frame.
      if ((this.orbitSteps == 0) && (i == 0) && (this.enabledFlags[this.dirIndex] == true)) {
        canvas.drawImage(this.orbitImages[this.effectFrameMax], 120 + this.orbitOffsets[i][0] + chax, 
          134 + this.orbitOffsets[i][1] + chay, 17);
        if (this.frameCounter % 3 == 0) {
          canvas.drawImage(this.backdropImage, chax + (120 + this.orbitOffsets[i][0]), 
            chay + (136 + this.orbitOffsets[i][1]), 17);
        }
        
      }
      else
      {
        canvas.drawImage(this.orbitImages[this.effectFrameMax], chax + (120 + this.orbitOffsets[i][0]), 
          chay + (134 + this.orbitOffsets[i][1]), 17);
      }
      
      // After seven wraps this is back at dirIndex, which handleKey relies on to know the chosen
      // command.
      this.effectFrameMax = (byte)(this.effectFrameMax + 1);
      if (this.effectFrameMax > posNum - 1) {
        this.effectFrameMax = 0;
      }
    }
  }
  
  /**
   * Built once, on first draw. handleKey needs these arrays, so drawOrbit must run before any key
   * is handled.
   */
  private void initOrbit() {
    if (this.orbitOffsets == null) {
      this.orbitOffsets = new byte[][] { { 0, -50 }, { 39, -31 }, { 48, 12 }, { 21, 45 }, { -21, 45 }, { -48, 12 }, { -39, -31 } };
      
      // scale the positions to 80%
      for (int i = 0; i < this.orbitOffsets.length; i++) {
        // Integer division truncates toward zero. For example, {39,-31} becomes {31,-24}.
        this.orbitOffsets[i][0] = (byte)(this.orbitOffsets[i][0] * 8 / 10);
        this.orbitOffsets[i][1] = (byte)(this.orbitOffsets[i][1] * 8 / 10);
      }
      short[][] deltas = new short[this.orbitOffsets.length][2];
      this.orbitDeltas = deltas;
    }
  }
  
  // rotates the command orbit left or right, or runs the selected command
  private void handleKey() {
    int posNum = this.orbitOffsets.length;
    if (this.keyCode == -3)
    {
      for (byte i = (byte)(posNum - 1); i > -1; i = (byte)(i - 1)) {
        this.orbitDeltas[i][0] = ((short)(this.orbitOffsets[(i - 1 < 0 ? posNum - 1 : i - 1)][0] - this.orbitOffsets[i][0]));
        this.orbitDeltas[i][1] = ((short)(this.orbitOffsets[(i - 1 < 0 ? posNum - 1 : i - 1)][1] - this.orbitOffsets[i][1]));
      }
      this.orbitSteps = 3;
      this.dirIndex = (byte)(this.dirIndex - 1);
      if (this.dirIndex < 0) {
        this.dirIndex = (byte)(posNum - 1);
      }
      this.effectFrameMax = this.dirIndex;
    }
    else if (this.keyCode == -4) {
      for (byte i = (byte)(posNum - 1); i > -1; i = (byte)(i - 1)) {
        this.orbitDeltas[i][0] = ((short)(this.orbitOffsets[(i + 1 > posNum - 1 ? 0 : i + 1)][0] - this.orbitOffsets[i][0]));
        this.orbitDeltas[i][1] = ((short)(this.orbitOffsets[(i + 1 > posNum - 1 ? 0 : i + 1)][1] - this.orbitOffsets[i][1]));
      }
      this.orbitSteps = 3;
      this.dirIndex = (byte)(this.dirIndex + 1);
      if (this.dirIndex > posNum - 1) {
        this.dirIndex = 0;
      }
      this.effectFrameMax = this.dirIndex;
    }
    else if (isSpecialType()) {
      switch (this.effectFrameMax) {
      case 0: 
        this.state = -72;
        this.unitInfo[this.activeUnit][4] = 1;
        // Targets are searched from splitIndex up with no bound. At least one unit at or after
        // splitIndex must have stat 0 above zero.
        for (this.cursorTile = this.splitIndex; this.unitStats[this.cursorTile][0] <= 0; this.cursorTile = (byte)(this.cursorTile + 1)) {}
        this.animPhase = getRelation();
        this.animFrame = 0;
        
        clearRunFlag();
        break;
      case 1: 
        if (this.equipBonus[1][this.unitInfo[this.activeUnit][0]] == 1) {
          this.state = -80;
          this.magicMode = 0;
          refreshSlots(this.unitInfo[this.activeUnit][0]);
          this.scrollTop = 0;
          this.selectedRow = 0;
          if (this.itemLists[3].size() > 0)
            showStatus(((int[])this.itemLists[3].elementAt(this.selectedRow))[0], this.unitInfo[this.activeUnit][0]);
          this.columns = 3;
          this.subState = 0;
        }
        else {
          showMessage("已装备鱼骨项链");
        }
        break;
      case 2: 
        this.state = -76;
        this.scrollTop = 0;
        this.selectedRow = 0;
        this.columns = 3;
        this.bagTab = 0;
        this.confirmState = 0;
        if (this.itemLists[this.bagTab].size() > 0)
          showText(((int[])this.itemLists[this.bagTab].elementAt(this.selectedRow))[0], this.bagTab, 0);
        this.subState = 0;
        break;
      case 3: 
        this.mode = 0;
        startTurn();
        this.canEquip = 0;
        break;
      case 4: 
        this.unitInfo[this.activeUnit][4] = 5;
        // Adds 25% of stat 5, for example 40 + 10. The amount is kept so that stepping back with
        // -7 can remove exactly it.
        this.damageBuffer[this.activeUnit] = ((short)(this.unitStats[this.activeUnit][5] * 25 / 100));
        this.unitStats[this.activeUnit][5] += this.damageBuffer[this.activeUnit];

        // Moves to the next living unit below splitIndex. When none is left, every unit has a
        // command and the turn runs.
        for (this.activeUnit = (byte)(this.activeUnit + 1); (this.activeUnit <= this.splitIndex - 1) && 
          (this.unitStats[this.activeUnit][0] <= 0); this.activeUnit = (byte)(this.activeUnit + 1)) {}
        if (this.activeUnit > this.splitIndex - 1) {
          runBattleTurn();
        }
        else {
          for (this.cursorTile = this.splitIndex; this.unitStats[this.cursorTile][0] <= 0; this.cursorTile = (byte)(this.cursorTile + 1)) {}
          startTransition();
        }
        break;
      case 5: 
        if (this.canFlee == 1) {
          showMessage("不能逃跑");
        } else {
          this.unitInfo[this.activeUnit][4] = 4;
          for (this.activeUnit = (byte)(this.activeUnit + 1); (this.activeUnit <= this.splitIndex - 1) && 
            (this.unitStats[this.activeUnit][0] <= 0); this.activeUnit = (byte)(this.activeUnit + 1)) {}
          if (this.activeUnit > this.splitIndex - 1) {
            runBattleTurn();
          }
          else {
            for (this.cursorTile = this.splitIndex; this.unitStats[this.cursorTile][0] <= 0; this.cursorTile = (byte)(this.cursorTile + 1)) {}
            startTransition();
          }
        }
        clearRunFlag();
        break;
      case 6: 
        // List 0 must hold item 14. One is removed once the change is accepted.
        int selectedItemId = findItemIndex(0, 14);
        if (this.unitInfo[this.activeUnit][0] == 1) {
          showMessage("不能变身");
        } else if (this.bonusFlag > 0) {
          if (selectedItemId == -1) {
            showMessage("回梦丹已用尽");
          }
          else if (this.unitInfo[this.activeUnit][0] == 2) {
            showMessage("已变身");
          } else {
            this.unitInfo[0][1] = 6;
            
            BattleData.unitTable[0][this.unitInfo[0][3]][0] = 0;
            
            this.state = -89;
            this.frameCounter = 6;
            removeItem(0, 14, 1);
          }
          
        }
        else
        {
          showMessage("功能未开启");
        }
        break; }
    } else if ((this.keyCode == -7) && (this.activeUnit != 0)) {
      // Steps back to the previous living unit, never below 0. The forward loop handles a dead
      // unit 0 and ends at the unit just left, since that unit is alive.
      this.activeUnit = (byte)(this.activeUnit - 1);
      while ((this.unitStats[this.activeUnit][0] <= 0) && (this.activeUnit != 0)) {
        this.activeUnit = (byte)(this.activeUnit - 1);
      }
      while (this.unitStats[this.activeUnit][0] <= 0) {
        this.activeUnit = (byte)(this.activeUnit + 1);
      }
      
      // Undoes that unit's pending action: state 3 returns the item held in field 5, and state 5
      // removes the boost.
      if (this.unitInfo[this.activeUnit][4] == 3) {
        addItem(0, this.unitInfo[this.activeUnit][5], 1);
        this.unitInfo[this.activeUnit][11] = 0;
      } else if (this.unitInfo[this.activeUnit][4] == 5) {
        this.unitStats[this.activeUnit][5] -= this.damageBuffer[this.activeUnit];
        this.damageBuffer[this.activeUnit] = 0;
      }
    }
  }
  
  /**
   * Fills the first gridSlots[2][gridColumn] entries (at most 3) with distinct values from
   * gridSlots[4], leaving the rest at -1. gridSlots[4] must hold that many distinct values, or the
   * redraw loop never ends.
   */
  private byte[] pickDistinctBytes()
  {
    byte[] b_ran1 = new byte[3];
    for (byte i = 0; i < b_ran1.length; i = (byte)(i + 1)) {
      b_ran1[i] = -1;
    }
    for (byte i = 0; i < this.gridSlots[2][this.gridColumn]; i = (byte)(i + 1)) {
      b_ran1[i] = this.gridSlots[4][nextRandom(this.gridSlots[4].length)];
      byte j = 0;
      // draw again until the value differs from all earlier ones
      while (j < i) {
        if (b_ran1[j] == b_ran1[i]) {
          b_ran1[i] = this.gridSlots[4][nextRandom(this.gridSlots[4].length)];
          j = 0;
        } else {
          j = (byte)(j + 1);
        }
      }
    }
    // Swaps the last entry with entry r, so a -1 can move forward. For example, {a,b,-1} with r 0
    // gives {-1,b,a}.
    byte r = (byte)nextRandom(2);
    byte temp = b_ran1[(b_ran1.length - 1)];
    b_ran1[(b_ran1.length - 1)] = b_ran1[r];
    b_ran1[r] = temp;
    return b_ran1;
  }
  

  String[] descriptions;
  public int keyCode;
  /**
   * Debug overlay in red, one view per infoMode from 1 to 7.
   */
  private void drawInfo()
  {
    canvas.setColor(16711680);
    if (this.infoMode == 1) {
      for (int i = 0; i < this.infoLines.length; i++) {
        drawOutlinedText(this.infoLines[i], 10, 18 + i * 18, 20);
      }
      // Collects garbage first so the used-memory figure reflects live objects.
      System.gc();
      drawOutlinedText("run_state" + this.state + "M: " + 
        ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L) + 
        " / " + Runtime.getRuntime().totalMemory() / 1024L + "k", 1, 1, 20);
    }
    else if (this.infoMode == 2) {
      String stringg = "目标地图<" + this.debugIndex + ">" + this.descriptions[this.debugIndex];
      drawOutlinedText(stringg, 120, 16, 17); } else {
      if (this.infoMode == 3) {
        String stringg = "生成<" + this.debugIndex + ">" + this.descriptions[this.debugIndex] + "<" + this.debugValue + "级>";
        drawOutlinedText(stringg, 120, 16, 17);
        drawOutlinedText("46选怪79改级", 120, 32, 17); } else { if (this.infoMode == 4) {
          String stringg = "战斗怪物<" + this.debugIndex + ">" + this.descriptions[this.debugIndex] + "<" + this.debugValue + "级>";
          drawOutlinedText(stringg, 120, 16, 17);
        } else if (this.infoMode == 5) {
          // Money is shown in hundreds. debugValue 5 reads "500".
          String stringg = this.debugIndex == -1 ? "moeny  " + this.debugValue + "00" : 
            "道具<" + this.debugIndex + ">" + this.itemNames2[this.debugIndex] + "<" + this.debugValue + "个>";
          drawOutlinedText(stringg, 120, 16, 17);
        } else if (this.infoMode == 6) {
          String stringg = "地图<" + this.debugIndex + ">" + this.descriptions[this.debugIndex];
          drawOutlinedText(stringg, 120, 16, 17);
          for (byte i = 0; i < 16; i = (byte)(i + 1)) {
            // Bit i of the map's odd-indexed flag word, next to its event value. The selected row
            // is indented to x 20.
            int cxff = (this.game.stateFlags[(this.debugIndex * 2 + 1)] & 1 << i) == 0 ? 0 : 1;
            short sddqs = 0;
            if ((this.game.eventTable[this.debugIndex] != null) && (this.game.eventTable[this.debugIndex].length > i)) {
              sddqs = this.game.eventTable[this.debugIndex][i];
            }
            if (this.debugValue == i) {
              drawOutlinedText(i + ":" + cxff + "  " + sddqs, 20, i * 16 + 30, 20);
            } else {
              drawOutlinedText(i + ":" + cxff + "  " + sddqs, 10, i * 16 + 30, 20);
            }
          }
        } else if (this.infoMode == 7) {
          String stringg = "door id<" + this.debugIndex + ">方向无上下左右<" + this.game.triggers[this.debugIndex][2] + ">";
          drawOutlinedText(stringg, 120, 16, 17);
        }
      }
    }
  }
  
  /**
   * Returns field 1 of the entry, or 0 for a negative or absent id.
   */
  private int getItemValue(int type, int itemId) {
    if (itemId < 0) {
      return 0;
    }
    int itemIndex = findItemIndex(type, itemId);
    if (itemIndex != -1) {
      return ((int[])this.itemLists[type].elementAt(itemIndex))[1];
    }
    return 0;
  }
  
  /**
   * Searches from the end, so the last matching entry wins. Returns -1 if there is none.
   */
  private int findItemIndex(int type, int itemId)
  {
    for (int i = this.itemLists[type].size() - 1; i >= 0; i--) {
      if (itemId == ((int[])this.itemLists[type].elementAt(i))[0]) {
        return i;
      }
    }
    return -1;
  }
  

  public static short bytesToShort(byte[] b)
  {
    // The masks stop sign extension, so {0x12, (byte)0xF0} gives 0x12F0.
    return (short)(b[1] & 0xFF | (b[0] & 0xFF) << 8);
  }
}
