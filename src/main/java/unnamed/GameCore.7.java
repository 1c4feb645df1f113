package unnamed;
import java.util.Vector;

public class GameCore extends BaseScreen implements Drawable, Touchable {
	/*變數*/
	MapData game;
	byte[][] barOffsets;
	byte[][] unitInfo;
	int pendingAmount;
	int silverReward;
	byte[] byteBuffer;
	int unitCount;
	String[] itemNames;
	String[] hintNames;
	String[][] itemNames2;
	byte[][] baseStats;
	byte[] byteData;
	short[] attackPower;
	short[] defensePower;
	byte[][] byteGridC;

	Vector[] itemLists={new Vector(),new Vector(),new Vector(),new Vector(),new Vector(),new Vector(),new Vector()};
	byte[] byteD;
	int[] bgColors={0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x7501b1, 0x7501b1, 0xffff00, 0xffff00,0xecbe01, 0xecbe01 };					//血條背景
	byte columns=4;
	byte mode=0;
	int[][] barColors={{0xdd3c2f, 0xbd2c21},{0x2fcfdd, 0x1a91aa}};
	byte splitIndex=0;
	byte activeUnit=-1;
	int scrollTop=0;
	int selectedRow=0;
	byte faceType=0;
	
	byte[] levels={1,1};																																													//等級
	short[][] levelTable={{60,48},{70,36}};
	byte[] villagerLevels=null;																																													//村民的等級
	int[][] unitStats=(int[][])null;
	int[][] bonusPoints={{0,0,0,0},{0,0,0,0}};																										//等級點數
	short[][] currentState={{0,0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,0,0}};
	int choiceCount=0;
	short[][] equipSlots = {{0,0,0,0},{0,0,0,0}};

	MainCanvas canvas;
		
	/*建構*/
	void buildTable(int id) {
		switch(id){
			case 0:
			{
				// Each unitStats row holds: 0 current HP, 1 max HP, 2 current MP, 3 max MP, 4
				// attack, 5 defense, 6 race id, 7 always zero, 8 level.
				unitStats=new int[3][9];
				// Only rows 0 and 1 are computed here. Row 2 is filled from row 0 after the loop.
				for(int i=0;i<unitStats.length-1;i++){
					//生命
					unitStats[i][1]=(levels[i]+1)*50*baseStats[i][0]/10+bonusPoints[i][2];
					unitStats[i][0]=unitStats[i][1];
					//魔力
					unitStats[i][3]=(levels[i]+1)*30*baseStats[i][2]/10+bonusPoints[i][3];
					unitStats[i][2]=unitStats[i][3];
					//攻擊=(等級*10+40)*種族攻擊值/10+加點
					unitStats[i][4]=(levels[i]*10+40)*baseStats[i][4]/10+bonusPoints[i][0];
					//防禦=(等級*2+20)*種族防禦值/10+加點
					unitStats[i][5]=(levels[i]*2+20)*baseStats[i][5]/10+bonusPoints[i][1]; 
					//種族編號
					unitStats[i][6]=byteData[i];
					unitStats[i][7]=0;
					//人物等級
					unitStats[i][8]=levels[i];
					//目前生命與魔力
					unitStats[i][0]=levelTable[i][0];
					unitStats[i][2]=levelTable[i][1];
					if(unitStats[i][0]>unitStats[i][1])
						unitStats[i][0]=unitStats[i][1];	
				}	
				//第三個單位沿用第一個單位的數值
				unitStats[2][1]=unitStats[0][1];
				unitStats[2][0]=unitStats[0][0];
				unitStats[2][3]=unitStats[0][3];
				unitStats[2][2]=unitStats[0][2];
				unitStats[2][4]=unitStats[0][4];
				unitStats[2][5]=unitStats[0][5];
				unitStats[2][6]=byteData[2];
				unitStats[2][7]=0;
				unitStats[2][8]=unitStats[0][8];
				break;	
			}
		    case 1:
				// Hero rows come first, in heroIds order. Villager rows fill the rest, up to
				// unitCount.
				unitStats=new int[unitCount][9];
				for(int i=0;i<game.heroIds.length;i++){
					//生命
					unitStats[i][1]=(levels[game.heroIds[i]]+1)*50*baseStats[game.heroIds[i]][0]/10+bonusPoints[game.heroIds[i]][2];
					unitStats[i][0]=unitStats[i][1];
					//魔力
					unitStats[i][3]=(levels[game.heroIds[i]]+1)*30*baseStats[game.heroIds[i]][2]/10+bonusPoints[game.heroIds[i]][3];
					unitStats[i][2]=unitStats[i][3];
					//攻擊=(等級*10+40)*種族攻擊值/10+加點
					unitStats[i][4]=(levels[game.heroIds[i]]*10+40)*baseStats[game.heroIds[i]][4]/10+bonusPoints[game.heroIds[i]][0];
					//防禦=(等級*2+20)*種族防禦值/10+加點
					unitStats[i][5]=(levels[game.heroIds[i]]*2+20)*baseStats[game.heroIds[i]][5]/10+bonusPoints[game.heroIds[i]][1]; 
					//種族編號
					if(game.heroIds[i] == 2){
						unitStats[i][6]=byteData[2];
					}else{
						unitStats[i][6]=byteData[game.heroIds[i]];
					}
					unitStats[i][7]=0;
					//人物等級
					unitStats[i][8]=levels[game.heroIds[i]];
					//目前生命與魔力
					unitStats[i][0]=levelTable[game.heroIds[i]][0];
					unitStats[i][2]=levelTable[game.heroIds[i]][1];
				}
				//Creates and inits all leftover (villager) units
				for(int i=game.heroIds.length;i<unitCount;i++){
					// byteBuffer picks the race row of baseStats, where 0, 1 and 2 mean rows 2, 3
					// and 4. Any other value leaves the row all zeros.
					if(byteBuffer[unitInfo[i][0]]==0){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[2][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[2][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[2][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[2][5]/10;
						//種族編號
						unitStats[i][6]=byteData[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}else if(byteBuffer[unitInfo[i][0]]==1){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[3][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[3][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[3][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[3][5]/10;
						//種族編號
						unitStats[i][6]=byteData[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}else if(byteBuffer[unitInfo[i][0]]==2){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[4][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[4][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[4][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[4][5]/10;
						//種族編號
						unitStats[i][6]=byteData[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}
				}
				
				pendingAmount=0;
				silverReward=0;

				byte minHeroLv = 0; 

				if(game.heroIds.length>1){
					if(unitStats[0][8]>=unitStats[1][8])
							minHeroLv =(byte) unitStats[0][8];
					else
							minHeroLv =(byte) unitStats[1][8];
					}else{
						minHeroLv =(byte) unitStats[0][8];
					}
				
				// A unit five or more levels below unit 0 adds only 5% of its attackPower entry.
				// For example, 200 becomes 200*5/100 = 10. The levels index attackPower and
				// defensePower directly, so those tables must cover every level in use.
				for(int i=splitIndex;i< unitStats.length;i++){
					if(unitStats[0][8]-unitStats[i][8]< 5){
						pendingAmount+=attackPower[unitStats[i][8]];
					}else{
						pendingAmount+=attackPower[unitStats[i][8]]*5/100;
					}
					silverReward+=defensePower[unitStats[i][8]];
			}	

		}
	}
	void applyChoice(int fa ) {
		// Slot 6 keeps the raw choice. Slots 9 and 8 are derived from it below.
		unitInfo[activeUnit][6] = (byte)fa;
		switch(fa){																																											//選項改變數值
			case 0:
				// For choices 0, 1, 3 and 4, a currentState value of exactly 5 selects a different
				// slot-9 value.
				if(currentState[game.heroIds[activeUnit]][fa]!=5)
					unitInfo[activeUnit][9] = (byte)(0);
				else
					unitInfo[activeUnit][9] = (byte)(3);
				unitInfo[activeUnit][8]=0;
				break;
			case 1:
				if(currentState[game.heroIds[activeUnit]][fa]!=5)
					unitInfo[activeUnit][9] = (byte)(1);
				else
					unitInfo[activeUnit][9] = (byte)(4);
				unitInfo[activeUnit][8]=0;
				break;
			case 2:
				unitInfo[activeUnit][9]=(byte)(2);
				unitInfo[activeUnit][8]=0;
				break;
			case 3:
				if(currentState[game.heroIds[activeUnit]][fa]!=5)
					unitInfo[activeUnit][9]=(byte) (0);
				else
					unitInfo[activeUnit][9] = (byte)(2);
				unitInfo[activeUnit][8] = 2;
				break; 
			case 4:
				if(currentState[game.heroIds[activeUnit]][fa]!=5)
					unitInfo[activeUnit][9]=(byte) (1);
				else
					unitInfo[activeUnit][9] = (byte)(3);
				unitInfo[activeUnit][8] = 2;
				break;   
			case 5:
				unitInfo[activeUnit][9]=(byte)0;
				unitInfo[activeUnit][8]=1;
				break;   
			case 6:
				unitInfo[activeUnit][9]=(byte)1;
				unitInfo[activeUnit][8]=1;
				break;
			case 7:
				unitInfo[activeUnit][9] = (byte)2;
				unitInfo[activeUnit][8] = 1;
				break;
			case 8:
				unitInfo[activeUnit][9] = (byte)3;
				unitInfo[activeUnit][8] = 1;
				break;
			case 9:
				unitInfo[activeUnit][9] = (byte)4;
				unitInfo[activeUnit][8] = 1;
				break;
		}
	}
	void refreshSlots(int n ){
		itemLists[3].removeAllElements();
				for(int i=0;i < byteGridC[n].length;i++){
					if(currentState[n][byteGridC[n][i]]>0){
						addItem(3,(byte) (byteGridC[n][i]), 1);
					}
				}	
	}
	void loadStory(int mode ) {
		if(mode == 0) {
			byte[] data = readResource("renwu/zhuxianrenwu");
			// readPos must be reset first, because the two string arrays are read one after the
			// other from the start of the data.
			readPos = 0;
			itemNames = readStringArray(data);
			hintNames = readStringArray(data);
		} else if(mode == 1) {
			byte[] data = readResource("renwu/fenzhirenwu");
			readPos = 0;
			itemNames = readStringArray(data);
			hintNames = readStringArray(data);
		}
	}
	void updateFace(int n ) {
		if(n== 0 ){
			if(itemLists[2].size()>0){
				// Ids 31 to 33 map to itemDescriptions[1][0..2]. setVisibleLines is only reached
				// for those ids, after their dialog has been created.
				if(mode == 2 && ((int[])(int[])itemLists[2].elementAt(selectedRow))[0]==31)
					game.dialog = new WrappedText(itemDescriptions[1][0], false, 40, 162, 152);
				if(mode == 2 && ((int[])(int[])itemLists[2].elementAt(selectedRow))[0]==32)
					game.dialog = new WrappedText(itemDescriptions[1][1], false, 40, 162, 152);
				if(mode == 2 && ((int[])(int[])itemLists[2].elementAt(selectedRow))[0]==33)
					game.dialog = new WrappedText(itemDescriptions[1][2], false, 40, 162, 152);
				if(mode == 2 && (((int[])(int[])itemLists[2].elementAt(selectedRow))[0]>30&&((int[])(int[])itemLists[2].elementAt(selectedRow))[0]<34))
					game.dialog.setVisibleLines(3);
			}
		}else {
			// Heroes 0 and 2 share equipment row 0, and all others use row 1. drawLabels uses the
			// same split.
			if(game.heroIds[game.heroCursor]==0 || game.heroIds[game.heroCursor]==2)
				faceType = 0;
			else
				faceType = 1;
			if(choiceCount == 3) {
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==31) {
					game.dialog = new WrappedText(itemDescriptions[1][0], false, 40, 162, 152);
				}
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==32)
					game.dialog = new WrappedText(itemDescriptions[1][1], false, 40, 162, 152);
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==33)
					game.dialog = new WrappedText(itemDescriptions[1][2], false, 40, 162, 152);
				// Id 0 is the leading entry added by rebuildList. With it selected, the
				// description of the item already in the slot is shown.
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[faceType][choiceCount] ==31)
					game.dialog = new WrappedText(itemDescriptions[0][0], false, 40, 162, 152);
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[faceType][choiceCount]==32)
					game.dialog = new WrappedText(itemDescriptions[0][1], false, 40, 162, 152);
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[faceType][choiceCount] ==33)
					game.dialog = new WrappedText(itemDescriptions[0][2], false, 40, 162, 152);
				if(((int[])(int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[faceType][choiceCount] !=0)
					game.dialog.setVisibleLines(3);
			}
		}	
	}
	void rebuildList(int z ) {
		itemLists[4].removeAllElements();
		// List 4 always starts with an id-0 entry, then gets the list-2 items whose byteD category
		// equals z.
		addItem(4, 0, 1);
		if(itemLists[2].size()>0){
			for(int i =0 ;i<itemLists[2].size();i++){
			if(byteD[(byte)((int[])(int[])itemLists[2].elementAt(i))[0]]==z )
					addItem(4, (byte)((int[])(int[])itemLists[2].elementAt(i))[0], (byte)((int[])(int[])itemLists[2].elementAt(i))[1]);
					}
		}
	}
	void drawLabels(int unitIndex ) {
		screen.setColor(0x322006);
		for(int i=0;i<4;i++){
			if(unitIndex == 0 || unitIndex == 2){
				if(equipSlots[0][i]!=0)			
					screen.drawString(itemNames2[2][equipSlots[0][i]], 148, i*19 + 174+2, 17);	
			}else{
				if(equipSlots[1][i]!=0)			
					screen.drawString(itemNames2[2][equipSlots[1][i]], 148, i*19 + 174+2, 17);	
			}

		}
	}
	void scrollUp(int n ) {
			if(selectedRow>0) {
				--selectedRow;	
			} else {
				// On wrap from the top, the cursor goes to the last entry and the window shows the
				// last `columns` rows. An empty list gives 0 for both.
				selectedRow = (byte)(itemLists[n].size()-1>=0?itemLists[n].size()-1:0);
				scrollTop = (byte)(itemLists[n].size()>=columns?itemLists[n].size()-columns:0);
			}
			if(selectedRow < scrollTop) {
				scrollTop = selectedRow;
			}
	}
	void scrollDown(int n ) {
		if(selectedRow < itemLists[n].size()-1) {
			++selectedRow;
		} else {
			selectedRow = 0;
			scrollTop = 0;
		}
		// This keeps the cursor inside a window of `columns` rows. With 4 columns and row 5
		// selected, scrollTop becomes 2.
		if(selectedRow >= columns+scrollTop) {
			scrollTop = selectedRow-columns+1;
		}	
	}
	void prevItem(int n ) {
		// The post-decrement tests the old value, so only stepping up from row 0 wraps to the end.
		if(selectedRow--==0) {
			selectedRow = (byte)(itemNames2[n].length-1);
			scrollTop = (byte)(itemNames2[n].length<columns?0:itemNames2[n].length-columns);
		}
		if(selectedRow < scrollTop) {
			scrollTop = selectedRow;
		}
		//顯示說明
		showText(selectedRow,mode,1);
	}
	void nextItem(int n ) {
		// The post-increment tests the old value, so only stepping past the last row wraps to 0.
		if(selectedRow++==itemNames2[n].length-1) {
			selectedRow = 0;
			scrollTop = 0;
		}
		if(selectedRow >= columns+scrollTop) {
			scrollTop = selectedRow-columns+1;
		}
		//顯示說明
		showText(selectedRow,mode,1);
	}
	void clampCursor(int n ) {
		// An empty list first gives -1, which the next check raises to 0.
		if(selectedRow>itemLists[n].size()-1)
			selectedRow = itemLists[n].size()-1;
		if(selectedRow < 0)
			selectedRow = 0;
		else if(selectedRow < scrollTop) {
			scrollTop = selectedRow;
		}
	}
	void setPanelIndex(int index ) {
		canvas.sleepMillis = index;
	}
	public void addEntry(int n , int itemId , int count)	{
		// Negative ids are ignored.
		if(itemId<0)
			return;
		int type = findItemIndex(n, itemId);
		if(type==-1) {
			itemLists[n].addElement(new int[]{itemId, count});	
		} else {
			((int[])(int[])itemLists[n].elementAt(type))[1] = count;
		}	
	}
	void drawBar(int leftX, int rightY , int current, int max, int death) {
		int x = leftX+14;
		for(int i=0;i<bgColors.length;i++) {
			screen.setColor(bgColors[i]);
			// barOffsets needs at least as many rows as bgColors, which has 13.
			int x2 = barOffsets[i][0];
			int y2 = barOffsets[i][1];
			int x3 = barOffsets[i][2];
			screen.drawLine(x+x2, rightY+y2, x+death-1+x3, rightY+y2);
		}
		// For example, current 50, max 100 and width 41 give a length of 50*40/100 = 20. A max of
		// 0 throws ArithmeticException.
		int length = (current*(death-1))/max;
		// At zero or below, only the background is drawn.
		if(current>0) {
			screen.setColor(0xfff9);
			screen.drawLine(x+2, rightY+1, x+0+length, rightY+1);
			screen.drawLine(x+1, rightY+2, x+1+length, rightY+2);
			screen.setColor(0x7ba9ff);
			screen.drawLine(x+1, rightY+3, x+1+length, rightY+3);
			screen.drawLine(x+2, rightY+4, x+0+length, rightY+4);
		}
	}
	void drawGauge2(int leftX, int rightY, int current, int max, int death, int death2) {
		// For example, 30*40/60 = 20 pixels. death picks the colour pair in barColors and must be
		// 0 or 1.
		int length = (current * death2) / max;

		screen.setColor(0x24C60);
		screen.fillRect(leftX -1 , rightY + 0, death2 + 3, 4);
		screen.setColor(barColors[death][0]);
		screen.drawLine(leftX, rightY + 1, leftX + length, rightY + 1); //上部
		screen.setColor(barColors[death][1]);
		screen.drawLine(leftX, rightY + 2, length + leftX, rightY + 2); //下部
	}
}
