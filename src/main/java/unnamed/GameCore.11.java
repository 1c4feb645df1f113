package unnamed;

import com.engine.core.graphics.Sprite;
import com.engine.core.storage.DataFile;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

public class GameCore extends SpriteRenderer implements Drawable, Touchable {
	MidletHost game;
	
	byte state = 1;
	byte subState = 0;
	byte cursor;
	int gold=0;
	private DataFile recordStore;
	byte menuIndex=-1;
	int damageMultiplier=1;
	byte splitIndex=0;
	byte currentUnit=0;
	
	byte activeUnit=-1;
	byte bossFlag=0;
	byte magicStep=0;
	byte extraUnits=0;
	String[] menuItems;
	byte[] levelSteps={0,1,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,14,15,15,16,16,17,17,18,18,19,20,21,22,23,24};
	byte[] levels = {1,1};
	short[] countTable ={0,0};
	Sprite[] backImages;
	int[][] unitStats=null;
	int unitCount;
	Sprite bannerImage;
	short[][] monsterFrameA;
	short[][][] frameTables;
	short[][] cursorMeta;
	short[][][] cursorFrames;
	Sprite cursorImage;
	Sprite extraImage = null;
	byte[][] unitInfo;
	short[][] unitPositions;
	short[][] frameIndex2;
	short[][][] frameData;
	Sprite[] equipIcons;
	
	byte[] portraitIndices={0,1,2};
	public int keyCode;
	byte effectType=-1;
	boolean effectActive=false;
	int[] intRow;
	Sprite effectImage=null;
	boolean attackPending=false;
	byte colorIndex=0;
	
	byte[][] effectFrameGrid={ {0,1,2,3 }, {4,5,6,7 } };
	short[] damageBuffer=null;
	short[][][] enemyStats=null;
	int[] deltaValues=null;
	short[][] equipSlots = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	int[][] damageDealt;

	private short energy;
	Sprite backgroundImage;
	MainCanvas canvas;

	void drawSkillMenu() {
		screen.setColor(0xa4c9e1);
		screen.fillRect(52, 62, 138, 200);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 3, 120, 160, 0);
		for (int idx = 0; idx < menuItems.length; idx++) {
			if (idx == cursor) {
				screen.setColor(0xcff0f8);
 			} else {
				screen.setColor(0x8096ae);
			}
			screen.fillRoundRect(70, idx * 21
					+ 88, 100, 18, 2, 2);
			if (idx == cursor) {
				screen.setColor(0x024c60);
			} else {
				screen.setColor(0x001B24);
			}
			if (idx == 0 || idx == 2 || idx == 3) {
				drawOutlinedLabel(menuItems[idx],
						120, idx * 21 +
						88 + 0, 0x024c60, 0x00f5ff, 1);
			} else {
				screen.drawString(menuItems[idx], 120, idx * 21 +
						88 + 1 + 0, 17);
			}
			// This sits inside the loop, so the slot bars are redrawn on every pass; the fill
			// hides row 3's label.
			if (cursor == 3) {
				screen.setColor(0xcff0f8);
				screen.fillRect(72, cursor * 21
						+ 88, 94, 18);
				screen.setColor(0x024c60);
				for (int idx2 = 0; idx2 < canvas.slotFlags.length; idx2++) {
					if (canvas.slotFlags[idx2] == 0) {
						// Bar idx2 starts 2*idx2 higher and is 2*idx2 taller, so all bottoms line
						// up: bar 0 spans 157 to 167 and bar 1 spans 155 to 167 when cursor is 3.
						screen.drawRect(idx2 * 12
								+ 104, cursor * 21
								+ 88 + 6
								- idx2 * 2, 5, idx2 * 2
								+ 10);
					} else {
						screen.fillRect(idx2 * 12 +
							104, cursor *
							21 + 88 +
							6 - idx2 * 2, 5,
							idx2 * 2 + 10);
					}
				}
				drawIcons(1, 83, cursor * 21
						+ 88 + 2, 154, cursor * 21
						+ 88 + 2);
			}
		}
	}
	void drawBattleInfo() {
		screen.setColor(0xa4c9e1);
		screen.fillRect(2, 26, 236, 264);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 0, 120, 160, 0);
		screen.setColor(0x3b6c9f);
		screen.fillRoundRect(11, 38, 115, 121, 4, 4);
		screen.setColor(0x7196a4);
		screen.fillRoundRect(12, 39, 113, 119, 4, 4);
		screen.setColor(0xdef6f7);
		screen.fillRoundRect(13, 40, 111, 80, 4, 4);
		screen.setColor(0x3b6c79);
		screen.fillRoundRect(14, 41, 109, 78, 4, 4);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 8, 120, 160, 0);
		// The portrait is clipped to the frame, then the clip goes back to the full 240x320
		// screen.
		screen.setClip(11, 42, 97, 76);
		// A portrait index of 2 wraps back to 0 before drawing.
		if (portraitIndices[game.party[game.partyIndex]] == 2) {
		    portraitIndices[game.party[game.partyIndex]] = 0;
		}	
		screen.drawImage(game.partyImages[portraitIndices[game.party[game.partyIndex]]], 66, 32, 17);
		screen.setClip(0, 0, 240, 320);
		if (game.party.length > 1) {
			drawIcons(1, 19, 112, 118, 112);
		}
		for (int idx = 0; idx < menuItems.length; idx++) {
			if (idx == cursor) {
				drawShortFrames(screen, cursorImage,
						cursorMeta, cursorFrames,
						21, 38, cursor * 28 + 194,
						0);
				screen.setColor(0x024c60);
			} else {
				screen.setColor(0x001B24);
			}
			screen.drawString(menuItems[idx], 17, idx * 28 + 178, 20);
		}
		drawIcons(0, 38, 163, 38, 256);
		screen.drawImage(backgroundImage, 24, 156, 36);
		drawDigits(screen, 60, 146, String.valueOf(gold));
		drawBadge(game.party[game.partyIndex]);
		screen.setColor(0);
		screen.drawString(game.dialogLabels[game.party[game.partyIndex]],
				24, 144, 36);
		// Party member 2 has no row of its own in levels or countTable, which hold two entries, so
		// it reads member 0's level and counter.
		if (game.party[game.partyIndex] == 2) {
			screen.drawString(levels[0] + " 级", 108, 144, 40);
		} else {
			screen.drawString(levels[game.party[game.partyIndex]] + " 级", 108,
					144, 40);
		}
		drawStatusPanel(game.party[game.partyIndex]);
		if (game.party[game.partyIndex] == 2) {
			drawGauge2(144, 151, countTable[0],
					intRow[levels[0]], 1, 70);
			drawDigits(screen, 158, 140,
					String.valueOf(countTable[0])
							+ "/"
							+ String.valueOf(intRow[levels[0]]));
		} else {
			drawGauge2(144, 151,
					countTable[game.party[game.partyIndex]],
					intRow[levels[game.party[game.partyIndex]]],
					1, 70);
			drawDigits(screen, 158, 140,
					String.valueOf(
							countTable[game.party[game.partyIndex]])
							+ "/"
							+ String
									.valueOf(intRow[levels[game.party[game.partyIndex]]]));
		}
		byte[][] grid = {
				{ 0, 2, 4, 6 },
				{ 1, 3, 5, 6 },
				{ 0, 2, 4, 6 } };
		for (int idx = 0; idx < grid[0].length; idx++) {
			// This rewrites shared party entries of 2 to 0 while drawing, so after this screen no
			// party entry is 2.
			for (int idx2 = 0; idx2 < game.party.length; idx2++) {
				if (game.party[idx2] == 2) {
					game.party[idx2] = 0;
				}
			}
			// Column 3 icon follows equip slot 3: 32 gives icon 7, 33 gives icon 8, anything else
			// gives icon 6.
			if (equipSlots[game.party[game.partyIndex]][3] == 32) {
				grid[game.party[game.partyIndex]][3] = 7;
			} else if (equipSlots[game.party[game.partyIndex]][3] == 33) {
				grid[game.party[game.partyIndex]][3] = 8;
			} else {
				grid[game.party[game.partyIndex]][3] = 6;
			}
			screen.drawImage(
					equipIcons[grid[game.party[game.partyIndex]][idx]],
					80, idx * 19 + 176, 20);
		}
		screen.setColor(0x001B24);
		String[] hints = {
				"确定 键换装，快捷键返回",
				"确定 键用道具，快捷键返回",
				"确定 键施法，快捷键返回" };
		// Indexed by cursor, so cursor must be 0 to 2 here.
		screen.drawString(hints[cursor], 120, 270, 17);
	}
	void resetTurn() {
		clearState();
		// Restored after clearState so the next turn starts without a multiplier.
		damageMultiplier=1;
	}
	void moveCursor() {
		// Key -2 moves down and -1 moves up, kept within 0 to length-1; from the starting -1 only
		// -2 moves it, to 0.
		if (keyCode == -2 && menuIndex < menuItems.length - 1) {
			menuIndex++;
		} else if (keyCode == -1 && menuIndex > 0) {
			menuIndex--;
		}
	}
	void startTransition() {
		// A negative state with the timer and subState reset starts the transition from its first
		// frame.
		state = -70;
		canvas.stateTimer = 0;
		subState = 0;
	}
	void clearRunFlag() {
		MainCanvas.keyHeld = false;
	}
	void drawBackground() {
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		screen.drawImage(backImages[0], 0, 0, 20);
	}
	byte showGain(int itemIndex, int count) {
		String itemName, msg;
		itemName = getTextByIndex((byte) itemIndex);
		msg = "获得" + count + "个" + itemName;
		showMessage(msg);
		// Always returns 1.
		return 1;
	}
	void saveRecord(byte[] data, int slot) {
		try {
			// stored as one UTF string of '#'-terminated byte values
			StringBuffer recordBuffer = new StringBuffer("");
			// The byte counter caps data at 127 entries; past that it wraps negative, the index
			// throws, and the catch below drops the whole save. Each value is written as decimal
			// text plus '#', so {5,-3} becomes "5#-3#" before writeUTF adds its two-byte length
			// prefix.
			for (byte i = 0; i < data.length; i++) {
				recordBuffer.append(data[i] + "#");
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeUTF(recordBuffer.toString());
			byte[] data2 = byteArrayOutputStream.toByteArray();
			recordStore = DataFile.open("duanxin", true);
			recordStore.setRecord(slot, data2, 0, data2.length);
			recordStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Slot 1 also stores energy in slot 2; this runs even when the slot 1 write failed, and
		// the nested call stops because its slot is 2.
		if (slot == 1) {
			saveRecord(shortToBytes(energy), 2);
		}
	}
	void initDefaultSave() {
		try {
			recordStore = DataFile.open("dazhuang", true);
			// Defaults are written only into an empty store: 23 records of one byte each, holding
			// 1, since only the first array entry is copied.
			if (recordStore.getRecordCount() < 1) {
				for (int idx = 0; idx < 23; idx++) {
					recordStore.addRecord(new byte[] { 1, 0, 0 },
							0, 1);
				}
			}
			recordStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void drawUnitEffects() {
		for (int idx = 0; idx < unitCount; idx++) {
			if (enemyStats[idx][1][1] != 0) {
				// Frame 2*type is drawn while status [1][1] is nonzero, and frame 2*type+1 while
				// [1][3] is nonzero.
				drawShortFrames(screen, bannerImage, monsterFrameA,
						frameTables, unitInfo[idx][0]
								+ unitInfo[idx][0], unitPositions[idx][0],
						unitPositions[idx][1], 0);
			}
			if (enemyStats[idx][1][3] != 0) {
				drawShortFrames(screen, bannerImage, monsterFrameA,
						frameTables, unitInfo[idx][0]
								+ unitInfo[idx][0] + 1,
						unitPositions[idx][0],
						unitPositions[idx][1], 0);
			}
		}
	}
	void loadMenuImages() {
		cursorImage = canvas.loadImage(new StringBuffer()
				.append("/jiemian/").append("menu").append(".png").toString());
		byte[] bytes = readBytesResource(new StringBuffer()
				.append("/jiemian/").append("menu").append(".data").toString());
		// readPos must be reset before reading, and the two tables must be read in this order from
		// the same bytes.
		readPos = 0;
		cursorMeta = readShortTable2(bytes);
		cursorFrames = readShortTable3(bytes);
	}
	void setupUnits() {
		if (game.party.length == 1) {
			// Solo parties get one more than nextRandom(2) enemies, larger parties one more than
			// nextRandom(3); an empty party leaves extraUnits unchanged.
			extraUnits = (byte) (nextRandom(2) + 1);
		} else if (game.party.length > 1) {
			extraUnits = (byte) (nextRandom(3) + 1);
		}
		// Party units fill the first rows and enemies the rest; column 0 is the type and column 3
		// the unit's own index.
		unitCount = game.party.length + extraUnits;
		int[] dims = { unitCount, 12 };
		unitInfo = (byte[][]) Array.newInstance(byte.class, dims);
		for (int idx = 0; idx < game.party.length; idx++) {
			unitInfo[idx][0] = game.party[idx];
			unitInfo[idx][3] = (byte) idx;
		}
		for (int idx = game.party.length; idx < unitCount; idx++) {
			unitInfo[idx][0] = game.spawnTypes[randomBetween(2,
					game.spawnTypes.length)];
			unitInfo[idx][3] = (byte) idx;
		}
		// splitIndex marks the first enemy row.
		splitIndex = (byte) game.party.length;
		activeUnit = 0;
		currentUnit = 0;
		int[] dims22 = { unitCount, unitCount };
		damageDealt = (int[][]) Array.newInstance(int.class, dims22);
		deltaValues = new int[unitCount];
		damageBuffer = new short[unitCount];
		int[] dims2 = { unitCount, 2, 5 };
		enemyStats = (short[][][]) Array.newInstance(short.class, dims2);
	}
	void loadMagicAssets() {
		bossFlag = 0;
		magicStep = 0;
		SpriteData.imagesSmall = null;
		SpriteData.imagesSmall = new Sprite[4];
		for (int idx2 = 0; idx2 < 4; idx2++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/magic/").append(idx2).append(".data").toString());
			readPos = 0;
			SpriteData.tableF[idx2] = readShortTable2(bytes);
			SpriteData.tableG[idx2] = readShortTable3(bytes);
			SpriteData.tableH[idx2] = readShortTable3(bytes);
			SpriteData.imagesSmall[idx2] = canvas.loadImage(new StringBuffer()
					.append("/magic/").append(idx2).append(".png").toString());
		}
		short[][][] spots = SpriteData.tableI;
		int[] dims = { 4, 3 };
		spots[0] = (short[][]) Array.newInstance(short.class, dims);
		for (int i = 3; i >= 0; i--) {
			// The facing comes from the sign of the first unit's column 1, so setupUnits must run
			// first.
			int idx2 = unitInfo[0][1] >= 0 ? 0 : 1;
			SpriteData.advanceAnimation(SpriteData.tableI[0][i],
					SpriteData.tableH[i][Math.abs(i)], idx2);
		}
		extraImage = canvas.loadImage("/war/change.png");
	}
	void loadDefaultMagic() {
		SpriteData.imagesSmall = null;
		SpriteData.imagesSmall = new Sprite[4];
		byte[] bytes = readBytesResource("/magic/3.data");
		readPos = 0;
		SpriteData.tableF[0] = readShortTable2(bytes);
		SpriteData.tableG[0] = readShortTable3(bytes);
		SpriteData.tableH[0] = readShortTable3(bytes);
		SpriteData.imagesSmall[0] = canvas.loadImage(
				"/magic/3.png");
		short[][][] spots = SpriteData.tableI;
		int[] dims = { 4, 3 };
		spots[0] = (short[][]) Array.newInstance(short.class, dims);
		SpriteData.advanceAnimation(SpriteData.tableI[0][0],
				SpriteData.tableH[0][Math.abs(0)], 0);
	}
	void loadMonsterAssets() {
		short[][] spots = { {191, 205}, {193,156}, {193,245}, {88,128}, {60,194}, {88,266} };
		SpriteData.images = null;
		SpriteData.images = new Sprite[10];
		// The sign of column 1 picks the direction and its absolute value picks the clip, so both
		// start from clip 0 facing forward.
		for (int idx = 0; idx < unitInfo.length; idx++) {
			unitInfo[idx][1] = 0;
		}
		for (int idx = 0; idx < game.party.length; idx++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/mon/").append(game.party[idx]).append(".data").toString());
			readPos = 0;
			SpriteData.frameTableA[idx] = readShortTable2(bytes);
			SpriteData.frameTableB[idx] = readShortTable3(bytes);
			SpriteData.frameTableC[idx] = readShortTable3(bytes);
			SpriteData.images[idx] = canvas.loadImage(new StringBuffer()
					.append("/mon/").append(game.party[idx]).append(".png").toString());
		}
		for (int idx = game.party.length; idx < unitCount; idx++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/mon/").append(unitInfo[idx][0]).append(".data").toString());
			readPos = 0;
			SpriteData.frameTableA[idx] = readShortTable2(bytes);
			SpriteData.frameTableB[idx] = readShortTable3(bytes);
			SpriteData.frameTableC[idx] = readShortTable3(bytes);
			// The data file is chosen by unit type but the image by levelSteps[type], so several
			// types share one picture; the type must be below 41.
			SpriteData.images[idx] = canvas.loadImage(new StringBuffer()
					.append("/mon/").append(levelSteps[unitInfo[idx][0]]).append(".png").toString());
		}
		int[] dims = { unitCount, 2 };
		unitPositions = (short[][]) Array.newInstance(short.class, dims);
		for (int idx = 0; idx < game.party.length; idx++) {
			// A lone member stands on spot 0; otherwise member idx uses spot idx+1, so at most two
			// members fit.
			if (game.party.length == 1) {
				unitPositions[idx][0] = spots[0][0];
				unitPositions[idx][1] = spots[0][1];
			} else {
				unitPositions[idx][0] = spots[idx + 1][0];
				unitPositions[idx][1] = spots[idx + 1][1];
			}
		}
		int idx = 0;
		for (int idx2 = game.party.length; idx2 < unitCount; idx2++) {
			// A single enemy takes spot 4; more take spots 3, 4, 5 in turn, so at most three
			// enemies fit.
			if (extraUnits == 1) {
				unitPositions[idx2][0] = spots[4][0];
				unitPositions[idx2][1] = spots[4][1];
			} else {
				unitPositions[idx2][0] = spots[idx + 3][0];
				unitPositions[idx2][1] = spots[idx + 3][1];
				idx++;
			}
		}
		short[][][] frames = SpriteData.tableE;
		// One row more than unitCount, for the extra sprite loaded below.
		int[] dims22 = { unitCount + 1, 3 };
		frames[0] = (short[][]) Array.newInstance(short.class, dims22);
		for (int i = unitCount - 1; i >= 0; i--) {
			int idx2 = unitInfo[i][1] >= 0 ? 0 : 1;
			SpriteData.advanceAnimation(SpriteData.tableE[0][i],
					SpriteData.frameTableC[i][Math.abs(unitInfo[i][1])], idx2);
		}
		byte[] bytes = readBytesResource("/mon/2.data");
		readPos = 0;
		// An extra /mon/2 sprite takes the slot just past the last unit, so unitCount must stay
		// below 10, the size of images.
		SpriteData.frameTableA[unitCount] = readShortTable2(bytes);
		SpriteData.frameTableB[unitCount] = readShortTable3(bytes);
		SpriteData.frameTableC[unitCount] = readShortTable3(bytes);
		SpriteData.images[unitCount] = canvas.loadImage("/mon/2.png");
		int idx2 = unitInfo[0][1] >= 0 ? 0 : 1;
		SpriteData.advanceAnimation(SpriteData.tableE[0][unitCount],
				SpriteData.frameTableC[unitCount][Math.abs(unitInfo[0][1])], idx2);
	}
	void drawBattleFrame() {
		// Each scanCount change is followed by a forced repaint.
		canvas.scanCount=2;
		canvas.serviceRepaints();
		if (effectActive) {
			// Effect types 2, 3 and 4 cover the screen in black, white and red; other types draw
			// no fill.
			if (effectType == 2) {
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
			} else if (effectType == 3) {
				screen.setColor(0xffffff);
				screen.fillRect(0, 0, 240, 320);
			} else if (effectType == 4) {
				screen.setColor(0xff0000);
				screen.fillRect(0, 0, 240, 320);
			}
		}
		canvas.scanCount=3;
		canvas.serviceRepaints();
		for (int idx = 0; idx < unitCount; idx++) {
			canvas.scanCount=4;
			canvas.serviceRepaints();
			// Wraps the frame counter to 0 once it reaches the clip length, before it is used as
			// an index below.
			if (SpriteData.tableE[0][unitInfo[idx][3]][0] >= SpriteData.frameTableC[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])].length) {
				SpriteData.tableE[0][unitInfo[idx][3]][0] = 0;
			}
			canvas.scanCount=5;
			canvas.serviceRepaints();
			// Sprite data is looked up by the unit's stored index in column 3, while the screen
			// position comes from the loop position.
			drawFrame(unitInfo[idx][3],
					SpriteData.frameTableC[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])][SpriteData.tableE[0][unitInfo[idx][3]][0]][0],
					unitPositions[idx][0], unitPositions[idx][1],
					SpriteData.tableE[0][unitInfo[idx][3]][2]);
			canvas.scanCount=6;
			canvas.serviceRepaints();
			advanceAction(SpriteData.tableE[0][unitInfo[idx][3]],
					SpriteData.frameTableC[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])], unitInfo[idx]);
			canvas.scanCount=7;
			canvas.serviceRepaints();
		}
		canvas.scanCount=8;
		canvas.serviceRepaints();
		if (attackPending) {
			// Units below splitIndex are the party; the rest are enemies.
			if (currentUnit < splitIndex) {
				// Mode 1, or mode 2 with column 10 at 0, hits the single target in column 2; mode
				// 2 with column 10 at 1 hits every living unit on the other side.
				if (unitInfo[currentUnit][4] == 1
						|| (unitInfo[currentUnit][4] == 2
						&& unitInfo[currentUnit][10] == 0)) {
					drawShortFrames(screen, effectImage,
							frameIndex2, frameData,
							effectFrameGrid[0][colorIndex],
							unitPositions[unitInfo[currentUnit][2]][0],
							unitPositions[unitInfo[currentUnit][2]][1],
							0);
				} else if (unitInfo[currentUnit][4] == 2
						&& unitInfo[currentUnit][10] == 1) {
					canvas.scanCount=9;
					canvas.serviceRepaints();
					for (int idx = splitIndex; idx < unitCount; idx++) {
						if (unitStats[idx][0] > 0) {
							drawShortFrames(screen, effectImage,
									frameIndex2, frameData,
									effectFrameGrid[0][colorIndex],
									unitPositions[idx][0],
									unitPositions[idx][1],
									0);
						}
					}
					canvas.scanCount=10;
					canvas.serviceRepaints();
				}
			} else if (unitInfo[currentUnit][4] == 1
					|| (unitInfo[currentUnit][4] == 2
					&& unitInfo[currentUnit][10] == 0)) {
				drawShortFrames(screen, effectImage, frameIndex2,
						frameData, effectFrameGrid[1][colorIndex],
						unitPositions[unitInfo[currentUnit][2]][0],
						unitPositions[unitInfo[currentUnit][2]][1], 0);
			} else if (unitInfo[currentUnit][4] == 2
					&& unitInfo[currentUnit][10] == 1) {
				canvas.scanCount=11;
				canvas.serviceRepaints();
				for (int idx = 0; idx < splitIndex; idx++) {
					if (unitStats[idx][0] > 0) {
						drawShortFrames(screen, effectImage,
								frameIndex2, frameData,
								effectFrameGrid[0][colorIndex],
								unitPositions[idx][0],
								unitPositions[idx][1], 0);
					}
				}
			}
		}
		canvas.scanCount=12;
		canvas.serviceRepaints();
	}
}
