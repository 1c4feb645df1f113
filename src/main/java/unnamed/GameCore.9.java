package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import com.game.engine.data.DataFile;
import com.game.engine.gfx.Sprite;
import javax.microedition.enhance.MIDPHelper;

public class GameCore extends BaseScreen
  implements Drawable, Touchable
{
  MidletHost game;
  short frameCounter;
  String[] menuItems;
  private DataFile recordStore;
  String[] descriptions;
  String[][] stringGridB;
  byte state = 1;
  byte subState = 0;
  Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
  byte lastItemId = 0;
  byte popupStep = 0;
  private short energy;
  MainCanvas canvas;
  Sprite icon;

  void resetTimer()
  {
    this.canvas.state = 60;
  }

  // Records are stored as a UTF string of '#'-terminated numbers.
  void saveByteArray(byte[] data, int slot)
  {
    int i = 0;
    try
    {
      StringBuffer buf = new StringBuffer("");
      // The counter wraps as a byte, so the array is expected to hold at most 127 entries.
      for (; i < data.length; i = (byte)(i + 1)) {
        // Each value is written in decimal and followed by '#', so {3, -1} becomes "3#-1#".
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // writeUTF throws if the encoded string exceeds 65535 bytes; the exception is printed and
      // the record is not written.
      dos.writeUTF(buf.toString());
      byte[] message = baos.toByteArray();
      this.recordStore = DataFile.open("dazhuang", true);
      this.recordStore.writeRecord(slot, message, 0, message.length);
      this.recordStore.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void loadSettings(byte[] data, int slot)
  {
    try
    {
      int pos = 0;
      // This reads from the "duanxin" store, while the other loaders use "dazhuang".
      this.recordStore = DataFile.open("duanxin", true);
      byte[] message = this.recordStore.readRecord(slot);
      this.recordStore.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(message);
      DataInputStream dis = new DataInputStream(bais);
      String s = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        // A missing '#' makes indexOf return -1 and substring throw. The exception is swallowed,
        // so entries from that point on keep their previous values.
        String token = s.substring(pos, s.indexOf('#', pos));
        // byteValue keeps only the low 8 bits, so stored values outside -128..127 change.
        data[i] = Integer.valueOf(token).byteValue();
        pos += token.length() + 1;
      }
    } catch (Exception localException1) {
    }
    // Slot 1 also pulls two bytes from slot 2 into energy. Slot 2 does not recurse, so the
    // recursion is one level deep.
    if (slot == 1) {
      byte[] bitfield = new byte[2];
      loadSettings(bitfield, 2);
      this.energy = bytesToShort(bitfield);
    }
  }

  void setMenuType(byte type)
  {
    this.subState = 0;
    this.frameCounter = 0;
    if (type == 0) {
      this.menuItems = new String[] { "高  级  商  城", "存  储  游  戏", "随  身  商  店", " 声      音", "游  戏  帮  助", "回  主  菜  单" };

      this.state = 110;
    } else {
      this.menuItems = new String[] { "装  备", "道  具", "法  术" };

      this.state = 111;
      // The tab is reset before the sums and the table are built from it.
      this.game.selectedTab = this.game.defaultTab;
      computeSums();
      buildTable(0);
      this.canvas.loadProgress = 0;
      this.canvas.stateTimer = 0;
    }
  }

  void showText(int storyId, int pageId, int type)
  {
    String content = this.stringGridB[pageId][storyId];
    if (type == 0) {
      this.game.dialog = new WrappedText(content, false, 40, 162, 152); } else {
      this.game.dialog = new WrappedText(content, false, 24, 162, 180);
    }
    this.game.dialog.setVisibleLines(3);
  }

  void initMenu()
  {
    this.game = new MidletHost(this);
  }

  byte obtainItem(int itemId, int count)
  {
    addItem(1, itemId, count);
    this.lastItemId = (byte)itemId;
    showMessage("获得           " + getNameText((byte)itemId) + count + "个");

    return 1;
  }

  void drawIcons(int style, int srcX1, int srcY1, int srcX2, int srcY2)
  {
    switch (style) {
    case 0:
      graphicsEx.drawImage(this.icon, srcX1, srcY1, 17, 5);
      graphicsEx.drawImage(this.icon, srcX2, srcY2, 17, 6);
      break;
    case 1:
      graphics.drawImage(this.icon, srcX1, srcY1, 17);
      graphicsEx.drawImage(this.icon, srcX2, srcY2, 17, 2);
    }
  }

  void startGame() {
    this.game.flushSaveState();
    // The flag is set and saved to slot 2 before the groups are loaded.
    this.canvas.saveStatus[0] = 1;
    saveByteArray(this.canvas.saveStatus, 2);
    loadGroupOne();
    loadGroupTwo();
    loadGroupThree();
    accessSaveSlot(0, null, 4);
  }

  void loadIntArray(int[] data, int slot) {
    try {
      int pos = 0;
      this.recordStore = DataFile.open("dazhuang", true);
      byte[] message = this.recordStore.readRecord(slot);
      this.recordStore.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(message);
      DataInputStream dis = new DataInputStream(bais);
      String s = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        String token = s.substring(pos, s.indexOf('#', pos));
        data[i] = Integer.valueOf(token).intValue();
        pos += token.length() + 1;
      }
    } catch (Exception localException) {
    }
  }

  void saveIntArray(int[] data, int slot) {
    int i = 0;
    try {
      StringBuffer buf = new StringBuffer("");
      for (; i < data.length; i = (byte)(i + 1)) {
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(buf.toString());
      byte[] message = baos.toByteArray();
      this.recordStore = DataFile.open("dazhuang", true);
      this.recordStore.writeRecord(slot, message, 0, message.length);
      this.recordStore.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void saveShortArray(short[] data, int slot) {
    int i = 0;
    try {
      StringBuffer buf = new StringBuffer("");
      for (; i < data.length; i = (byte)(i + 1)) {
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(buf.toString());
      byte[] message = baos.toByteArray();
      this.recordStore = DataFile.open("dazhuang", true);
      this.recordStore.writeRecord(slot, message, 0, message.length);
      this.recordStore.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void loadByteArray(byte[] data, int slot) {
    try {
      int pos = 0;
      this.recordStore = DataFile.open("dazhuang", true);
      byte[] message = this.recordStore.readRecord(slot);
      this.recordStore.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(message);
      DataInputStream dis = new DataInputStream(bais);
      String s = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        String token = s.substring(pos, s.indexOf('#', pos));
        data[i] = Integer.valueOf(token).byteValue();
        pos += token.length() + 1;
      }
    } catch (Exception localException) {
    }
  }

  // Skips the leading byte and `index` entries, each prefixed by a big-endian 16-bit length.
  byte[] extractSegment(byte[] data, int index) {
    int pos = 1;
    for (int i = 0; i < index; i++) {
      int next = pos + 1;
      pos = ((data[pos] & 0xFF) << 8 | data[next] & 0xFF) + (next + 1);
    }
    int next = pos + 1;
    byte[] sliced = new byte[(data[pos] & 0xFF) << 8 | data[next] & 0xFF];
    System.arraycopy(data, next + 1, sliced, 0, sliced.length);
    return sliced;
  }

  byte[] readResource(String resource) {
    DataInputStream dis = null;
    byte[] data = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      // readShort is signed, so a prefix above 32767 gives a negative size; the exception is
      // swallowed and null is returned.
      data = new byte[dis.readShort()];
      // read may return fewer bytes than requested, leaving the rest of the array zero.
      dis.read(data);
    }
    catch (Exception localException)
    {
    }
    return data;
  }

  byte[] readResourceEntry(String resource, int index) {
    DataInputStream dis = null;
    byte[] dat = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      dis.readByte();
      for (int i = 0; i < index; i = (byte)(i + 1)) {
        dis.skip(dis.readShort());
      }
      dat = new byte[dis.readShort()];
      dis.read(dat);
      dis.close();
    }
    catch (Exception localException)
    {
    }
    return dat;
  }

  byte[] readResourceRecord(String resource, int index) {
    DataInputStream dis = null;
    byte[] dat = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      // A negative index reads the first length-prefixed block at offset 0 with no header byte
      // skipped.
      if (index > -1) {
        dis.readByte();
        for (int i = 0; i < index; i = (byte)(i + 1))
          dis.skip(dis.readShort());
      }
      dat = new byte[dis.readShort()];
      dis.read(dat);
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return dat;
  }

  void releaseResources() {
    if (this.game != null)
      this.game.clearMapArrays();
    clearStrings();
  }

  void drawBorder(int borderIndex, int srcX, int srcY, int dstX, int dstY) {
    drawImageRegion(graphics, SpriteData.imagesSmall[borderIndex], SpriteData.tableF[borderIndex], SpriteData.tableG[borderIndex], srcX, srcY, dstX, dstY);
  }

  void drawFrame(int frameType, int srcX, int srcY, int dstX, int dstY) {
    drawImageRegion(graphics, SpriteData.images[frameType], SpriteData.frameTableA[frameType], SpriteData.frameTableB[frameType], srcX, srcY, dstX, dstY);
  }

  String getItemName(byte itemId) {
    return this.descriptions[itemId];
  }

  public void addItem(int list, int id, int count) {
    // Negative ids are ignored. Entries are {id, count} pairs, and a repeated id adds to the
    // existing count.
    if (id >= 0) {
      int index = findItemIndex(list, id);
      if (index == -1)
        this.itemLists[list].addElement(new int[] { id, count });
      else
        ((int[])(int[])this.itemLists[list].elementAt(index))[1] += count;
    }
  }

  public void removeItem(int list, int id, int count)
  {
    // An unknown id is ignored. The entry is dropped once its count falls below 1.
    int index = findItemIndex(list, id);
    if ((index != -1) && 
      ((((int[])(int[])this.itemLists[list].elementAt(index))[1] -= count) < 1))
      this.itemLists[list].removeElementAt(index);
  }

  boolean hasItem(int id, int count)
  {
    boolean result = false;
    int list = 0;
    int offset = 0;
    // Ids 15 and above map into list 1 with 15 subtracted, so id 17 is entry 2 of list 1.
    if (id > 14) {
      list = 1;
      offset = 15;
    }
    int index = findItemIndex(list, id - offset);
    if ((index != -1) && 
      (((int[])(int[])this.itemLists[list].elementAt(index))[1] >= count)) {
      result = true;
    }
    return result;
  }

  void animatePopup(String text)
  {
    // This is half the text width at 18 px per character, so 4 characters give 36.
    int width = text.length() * 18 / 2;

    // Steps 1–3 widen the box. Steps 4–10 draw it at full size with the text, and step 0 draws
    // nothing.
    switch (this.popupStep) {
    case 1:
      drawButton(110, 126, 16, 27);
      break;
    case 2:
      drawButton(110 - width / 4, 126, width / 4 * 2 + 16, 27);

      break;
    case 3:
      drawButton(110 - width / 2, 126, width / 2 * 2 + 16, 27);

      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      // For 4 characters the box spans x 70 to 170, centred on the text anchor at 120
      // (HCENTER|TOP).
      drawButton(110 - width - 4, 126, width * 2 + 28, 27);

      graphics.setColor(0);
      graphics.drawString(text, 120, 132, 17);
    }

    // The step stops at 10, so the full popup stays drawn on later frames.
    if (this.popupStep < 10)
      this.popupStep = (byte)(this.popupStep + 1);
  }
}
