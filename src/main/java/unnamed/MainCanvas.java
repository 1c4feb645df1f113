/*
 * Runs the game's single worker thread and draws every screen as a state machine keyed on state,
 * with subState used under the main menu. Each frame of about 65 ms, run() applies the music
 * volume, advances the current state, then calls requestRepaint so paint draws that state at once.
 * Only after that does it call handleKeyAction for any held input. keyPressed and pointerPressed
 * feed that step through the static keyCode and keyHeld; pointerPressed looks touches up in the
 * hitZones rectangle tables. Screens that use game depend on run() having built GameCore in
 * STATE_INIT; paint's STATE_INIT case waits for that before moving on. Helpers also load images
 * from length-prefixed resources and wrap text to the current font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends KeyCanvas implements GameConstants, Runnable {
    void clearTransient() {}

    /**
     * stopMusic, startMusic and the menu volume keys use musicPlayer without a null test, so it is
     * created here, at intro tick 22, before any of them can run.
     */
    private final void initMusicPlayer() {
        this.musicPlayer = new SaveData(this);
    }

  /**
   * updateIntro - Splash screen animation
   */
  protected void updateIntro() {
      // A negative introTick runs the splash sequence, counted by splashFrame. When splashFrame
      // reaches 20, introTick is set to 0 and the logo stage below takes over on the next call.
      if (introTick < 0) {
          // 淡入淡出展示图片
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 0, 240, 320);
          // Frame 0 only loads the two splash images; frames 1 to 19 draw them, and frame 20
          // releases them.
          if (splashFrame == 0) {
              graphics.setColor(0xFFFFFF);
              graphics.fillRect(0, 0, 240, 320);
              splashImage = loadImage("/splogo/monternet.png");
              sloganImage = loadImage("/splogo/slogan.png");
          } else if(splashFrame >= 20) {
              introTick = 0;
              splashImage = null;
              sloganImage = null;
              splashFrame = 0;
          } else if(splashFrame >= 12) {
              // Frames 12 to 19 show both images. Anchor 33 is HCENTER|BOTTOM and 17 is
              // HCENTER|TOP, so the logo ends at y 158 and the slogan starts at y 161.
              graphics.drawImage(splashImage, 120, 158, 33);
              graphics.drawImage(sloganImage, 120, 161, 17);
          } else {
        	  // Frames 1 to 11 reveal the slogan from left to right by widening the clip 10 px a
        	  // frame; at frame 5 the clip is 50 px wide. The shift binds after the subtraction,
        	  // so x centres the image on the 240 px screen.
        	  int x = 240 - sloganImage.getWidth() >> 1;
        	  int y = 286 - 125;
              graphics.setClip(x, y, (splashFrame*10), 20);
              graphics.drawImage(sloganImage, x, y, 20);
          }
          splashFrame ++;
          graphics.setClip(0 , 0, 240, 320);
      } else {
          // With the field's initial value of 10, the first call lands in the 10 to 21 range.
          // Ticks 0 to 9 are reached after the splash branch resets introTick to 0.
          if (introTick >= 0 && introTick < 10) {
              // 显示Logo
              fillScreen(0x99CC00);
              if(introTick == 0) {
                  splashImage = loadImage("/splogo/logo.png");
              }
              // Anchor 3 is HCENTER|VCENTER, which centres the logo on (120,160).
              graphics.drawImage(splashImage, 120, 160, 3);
          } else if (introTick >= 10 && introTick < 22) {
              if(introTick == 10) {
                  splashImage = null;
              }
              // Logo 画面
              drawSplashLogo(20);
          } else if(introTick == 22) {
              // Frees the logo images, then prepares musicPlayer and the prompt text. The switch
              // to STATE_INIT lets run() build GameCore while a black screen shows the loading
              // string, anchored 40 (BOTTOM|RIGHT) to the corner.
              logoImages = null;
              splashImage = null;
              state = STATE_INIT;
              initMusicPlayer();
              dialogText = "是否开始音乐？";
              graphics.setColor(0x000000);
              graphics.fillRect(0, 0, 240, 320);
              graphics.setColor(0xffffff);
              graphics.drawString("载入中...", 240, 320, 40);
              requestRepaint();
          }
          introTick++;
      }
      graphics.setClip(0 , 0, 240, 320);
  }

  /**
   * drawSplashLogo - Draw the logo on a white screen
   */
  protected void drawSplashLogo(int duration) {
      // The one-image pack is read from "/splogo/logo.dat" on the first call and reused for ticks
      // 10 to 21. Intro tick 22 clears it.
      if (logoImages == null) {
          logoImages = loadImagePack(1, "splogo/logo");
      }
      fillScreen(0xFFFFFF);
      graphics.drawImage(logoImages[0], 120, 160, 3);
  }

  /**
   * Draws through the static graphics, so it fills whichever Graphics the latest paint call
   * stored.
   */
  void fillScreen(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Shift the whole frame. paint translates by these offsets before drawing and translates back
   * after the state switch.
   */
  int offsetX;
  int offsetY;
  /**
   * paint - Main canvas paint method
   * Routes to appropriate UI based on state
   */
  @Override
  protected final void paint(Graphics g) {
          if (g != null)
          {
                  // graphics and canvasGraphics are statics, so updateIntro, fillScreen and
                  // drawHelpList draw through the Graphics of the most recent paint.
                  g.translate(offsetX, offsetY);
                  graphics = g;
                  canvasGraphics = GraphicsFactory.wrap(g);
                  // 字体
                  g.setFont(font);
          }
          try {
          switch (state) {
          case STATE_INTRO: // 看图动画
                  if (g != null) updateIntro();
                  break;
          case STATE_INIT:
                  // run() builds GameCore in STATE_INIT and then calls requestRepaint. This case
                  // therefore sees game on that same frame and moves to STATE_MENU before run()
                  // could build a second one.
                  if (this.game != null)
                  {
                          GameCore.screen = g;
                          this.game.menuIndex = 0;
                          this.game.popupStep = 0;
                          state = STATE_MENU;
                  }
                  break;

          // Music prompt: animatePopup shows dialogText, and handleKeyAction reads the answer once
          // game.popupStep reaches 10.
          case STATE_MENU:
                  fillScreen(0x000000);
                  GameCore.screen = g;
                  GameCore.extGraphics = canvasGraphics;
                  game.animatePopup(dialogText);
                  game.drawPortraits(0);
                  break;
          case STATE_DIALOG:
                  fillScreen(0x000000);
                  g.setColor(0xFFFFFF);
                  break;
          case STATE_LOGO:
                  // STATE_LOGO asks whether to overwrite the save and draws over the previous
                  // frame without clearing. The two buttons sit at (29,287) and (83,287), which
                  // are the rectangles of hitZones map 6. They blink by swapping menuImages 2 and
                  // 3 on alternate frames.
                  blinkPhase = !blinkPhase;
                  g.drawImage(menuImages[4], 6, 268, 20);
                  g.drawImage(menuImages[5], 32, 290, 20);
                  g.drawImage(menuImages[7], 86, 290, 20);
                  if(blinkPhase) {
                      g.drawImage(menuImages[2], 29, 287, 20);
                      g.drawImage(menuImages[2], 83, 287, 20);
                  } else {
                      g.drawImage(menuImages[3], 29, 287, 20);
                      g.drawImage(menuImages[3], 83, 287, 20);
                  }
                  break;
          case STATE_LOADING: // 加载界面
                  // The bar shows loadProgress out of 80, which run() advances one step a frame.
                  // Anchor 17 puts the backdrop's top centre at (120,296).
                  g.setColor(0x00000000);
                  g.fillRect(0, 0, 240, 320);
                  // 加载条
                  g.drawImage(game.loadingImage , 0, 0, 20);
                  g.drawImage(game.backdropImage, 120, 296, 17);
                  game.drawFillBar(19, 303, loadProgress, 80, 0xBE00CA, 0x6700FF, 0xc5);
                  // 提示
                  game.drawOutlinedLabel(tips[tipIndex], 120, 280, 0x024C60, 0x00F5FF, 1);
                  g.setColor(0xffffff);
                  break;
          case STATE_GAMING:  // 游戏
                  this.game.paint(g);
                  break;

          case STATE_MAIN_MENU: // 主菜单
                  switch(subState) {
                  case SUBSTATE_MENU_MAIN:
                      g.setColor(0x000000);
                      g.fillRect(0, 0, 240, 320);
                      g.drawImage(menuImages[0], 0, 0, 20);
                      // 光标
                      blinkPhase = !blinkPhase;
                      if (blinkPhase)
                      {
                              g.drawImage(menuImages[1], 25, 301, 20);
                              canvasGraphics.drawImage(menuImages[1], 144, 301, 20, 2);
                      }
                      else
                      {
                              g.drawImage(menuImages[1], 24, 301, 20);
                              canvasGraphics.drawImage(menuImages[1], 145, 301, 20, 2);
                      }

                      // 描边文字
                      if(this.saveStatus[0] == 0 && menuCursor==1) {
                          g.setColor(0x272F31);
                      } else {
                          g.setColor(0x02495D);
                      }
                      g.drawString(menuItems[menuCursor], 89, 298, 17);
                      g.drawString(menuItems[menuCursor], 91, 298, 17);
                      g.drawString(menuItems[menuCursor], 90, 297, 17);
                      g.drawString(menuItems[menuCursor], 90, 299, 17);
                      if(this.saveStatus[0] == 0 && menuCursor==1) {
                          g.setColor(0x96A6A7);
                      } else {
                          g.setColor(0x62F1F6);
                      }
                      g.drawString(menuItems[menuCursor], 90, 298, 17);
                      // inHelpMode marks the sound panel. A black box hides the menu label, and
                      // the volume bars are drawn in its place.
                      if(inHelpMode) {
                          g.setColor(0x000000);
                          g.fillRect(64, 295, 80, 23);

                          g.setColor(0x62F1F6);
                          // One bar per volumeBars entry, each 10 px right of and 4 px taller than
                          // the one before. A 0 flag goes through f, a set flag through g.
                          for (int i = 0; i < volumeBars.length; i++) {
                              if(volumeBars[i]==0) {
                                  // Every bar ends at y 316. For i 2 the bar starts at x 92 and y
                                  // 294 with height 22, and 294 + 22 = 316.
                                  g.drawRect(i*10+42+30, 302-i*4, 5, (i*4+14));
                              } else {
                                  g.fillRect(i*10+42+30, 302-i*4, 5, (i*4+14));
                              }
                          }
                          game.drawPortraits(1);
                      }
                      break;
                  // The about page draws each aboutLines entry centred, 20 px below the previous
                  // one, starting at y 20.
                  case SUBSTATE_MENU_ABOUT:
                      g.setColor(0x000000);
                      g.fillRect(0, 0, 240, 320);

                      game.drawButton(0, 0, 240, 320);
                      g.setColor(0x000000);
                      for (int i = 0; i < aboutLines.length; i++) {
                          g.drawString(aboutLines[i], 120, i*20+20, 17);
                      }
                      game.drawPortraits(2);
                      break;

                  case SUBSTATE_MENU_HELP_LIST:
                      g.setColor(0x000000);
                      // Only helpMode 0, opened from the main menu, clears the screen. Other modes
                      // draw the panel over the current game frame.
                      if(helpMode == 0) {
                          g.fillRect(0, 0, 240, 320);
                      }
                      g.setColor(0xA4C9E1);
                      g.fillRect(40, 48, 160, 208);
                      game.drawShortFrames(g, game.cursorImage, game.cursorMeta, game.cursorFrames, 22, 120, 160, 0);
                      g.setColor(0x000000);
                      g.drawString("帮助列表", 120, 54, 17);
                      game.drawArrows(0, 120, 71, 120, 131);
                      game.drawDigits(g, 124, 73, String.valueOf(2));
                      game.drawDigits(g, 124, 127, String.valueOf(8));

                      // Starts the list at x 120, y 80, and shows listWindowRows rows from
                      // scrollTop. dialog then shows the selected entry's text.
                      drawHelpList(120, 80, game.listWindowRows, game.scrollTop, game.selectedRow);
                      dialog.paint(g);
                      game.drawPortraits(2);
                      break;
                  case SUBSTATE_MENU_EXIT:
                      g.setColor(0x000000);
                      g.fillRect(0, 0, 240, 320);

                      g.setColor(0xffffff);
                      g.drawString("确认退出", 120, 160, 33);
                      g.drawString("是", 0, 320, 36);
                      g.drawString("否", 240, 320, 40);
                      break;
                  default:
                      break;
                  }
                  break;

          case STATE_PAUSED: // 游戏暂停
              g.setColor(0x000000);
              g.fillRect(0, 0, 240, 320);
              // 边框背景
              game.drawButton(0, 160, 240, 25);
              g.setColor(0x000000);
              g.drawString("游戏暂停，按 确定 键返回", 120, 165, 17);
              break;
          case STATE_EXIT: // 错误界面
              g.setColor(0x000000);
              g.fillRect(0, 0, 240, 320);
              g.setColor(0xFF0000);
              // The error screen draws debugMessage three times, shifted left by 0, 128 and 256
              // px, so a long message carries on over the following rows. It also shows errorCode,
              // game.state and scanCount.
              g.drawString(state+" "+errorCode+":"+debugMessage, 0, 20, 20);
              g.drawString(debugMessage, -128, 40, 20);
              g.drawString(debugMessage, -256, 60, 20);
              g.drawString("   "+game.state, 0, 80, 20);
              g.setColor(0xFF0000);
              g.drawString("非常抱歉 请尝试按0键退出", 0, 100, 20);
              g.drawString("scan:"+scanCount, 50, 80, 20);
              break;
          default:
              break;
          }
          // Restores the origin so the next paint starts untranslated.
          g.translate(-offsetX, -offsetY);
              }
              catch (Exception e)
              {
                      // Any exception while painting switches to the error screen. The "p" prefix
                      // in debugMessage marks a paint failure.
                      state = STATE_EXIT;
                      debugMessage = "p" + e.toString();
                      g.setClip(0, 0, 240, 320);
                      g.setColor(0x000000);
                      e.printStackTrace();
              }
  }

  /**
   * pointerPressed - Handle pointer press for menu navigation
   */
  @Override
  protected void pointerPressed(int x, int y) {
      // Stored until a hitTest hit, which resets both to -1.
      pointerX=x;
      pointerY=y;
      // Find which menu item was pressed
      switch (state) {
      // Map 0 covers the two bottom corners, which act as the soft keys -6 and -7.
      case STATE_MENU:
              hitTest(0, x ,y);
              break;
      case STATE_DIALOG:
              hitTest(1, x, y);
              break;
      case STATE_LOGO:
              hitTest(6, x, y);
              break;
      case STATE_PAUSED:
              hitTest(2, x, y);
              break;
      case STATE_GAMING:
          // For game state -10, map 0 is still tested once, inside the case below. Each hitTest
          // that hits overwrites keyCode, so the last matching map decides the key.
          if(game.state!=-10) {
              hitTest(0, x ,y);
          }
          switch(game.state) {
          case -10:
                  hitTest(0, x ,y);
                  if(game.game.state==11 ||
                  game.game.state==1)
                  {
                      hitTest(2, x ,y);
                  }
                  if(game.game.state==0 &&
                  game.delay>0)
                  {
                          hitTest(2, x , y);
                  }
                  if(game.game.state==0 &&
                      game.delay==0 && game.state!=98 && hitTest(3, x, y)==1)
                  {
                  }
                  if(game.game.state==0&&
                      game.state!=98)
                  {
                          hitTest(8, x, y);
                  }
                  break;
          case 50:
          case 98:
                  hitTest(2, x ,y);
                  break;
          default:
                  break;
          }
          break;
      // In the main menu the exit screen uses the soft-key map 0. The main list uses map 9, or map
      // 11 while the sound panel is open. Every other subState uses map 10, a single -7 back zone.
      case STATE_MAIN_MENU:
              if(subState == SUBSTATE_MENU_EXIT) {
                  hitTest(0, x ,y);
              } else if(subState==SUBSTATE_MENU_MAIN) {
                  System.out.println(("####" + blinkPhase));
                  if (inHelpMode) {
                      hitTest(11 , x, y);
                  } else {
                      hitTest(9, x ,y);
                  }
              } else {
                  hitTest(10, x,y);
              }
              break;
      default:
              break;
      }
  }

  /**
   * pointerReleased - Handle pointer release
   */
  @Override
  protected void pointerReleased(int x, int y) {
      // With keyHeld false, run() stops calling handleKeyAction. keyCode 1000 matches none of the
      // codes tested there.
      keyHeld = false;
      keyCode = 1000;
  }

  /**
   * Each hitZones[mapId] row is {left, top, right, bottom, key}, with right and bottom exclusive.
   * The first row containing the point sets keyCode and keyHeld, so run() handles the touch as
   * that key on the next frame. The method returns the row's 1-based position, or -1 on a miss.
   * For example, map 0 with a touch at (10,300) matches {0,289,29,319,-6}, so keyCode becomes -6
   * and the result is 1.
   */
  int hitTest(int mapId, int x, int y) {
      int i;//循环变量.
      for (i=0; i<hitZones[mapId].length; i++)
      {
              if (x>=hitZones[mapId][i][0] && x < hitZones[mapId][i][2]
                      && y>=hitZones[mapId][i][1] && y < hitZones[mapId][i][3])
              {
                      keyCode=hitZones[mapId][i][4];
                      keyHeld = true;
                      pointerY=pointerX=-1;
                      return ++i;
              }
      }

      return -1;
}
static Random random = new Random();
    /**
     * Masking with 0x7FFFFFFF clears the sign bit, so the remainder lies in 0..range-1. A nextInt
     * of -5 gives 2147483643, and % 10 gives 3. A range of 0 throws ArithmeticException.
     */
    static int randomIndex(int range) {
        return (random.nextInt() & 0x7FFFFFFF) % range;
    }
    /**
     * Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL. wrapText measures with this
     * font, and paint sets it on every Graphics.
     */
    static Font font = Font.getFont(0, 0, 8);

    public final void startThread() {
        // Each call starts another thread running run(); the loop in run() ends when quitRequested
        // is set.
        new Thread(this).start();
    }

	MainMidlet midlet;

    /**
     * Preloads the two interface images and the nine menu images. Any that fail to load stay null,
     * because loadImage returns null on error.
     */
    public MainCanvas(MainMidlet midlet) {
		this.midlet = midlet;

        // 预载界面
        interfaceImages = new Image[2];
        for (int i = 0; i < interfaceImages.length; i++) {
            interfaceImages[i] = loadImage(
                    JIEMIAN_PATH+i+".png");
        }
        menuImages = new Image[9];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = loadImage(
                    "/menu/"+i+".png");
        }
    }

    /**
     * Each frames entry is {x, y, width, height} in src. If a crop throws, copying stops, and that
     * entry and the rest stay null.
     */
    Image[] loadSprites(Image src, byte[][] frames) {
            Image[] dst = new Image[frames.length];
            for (int i = 0; i < dst.length; i++) {
                    try {
                		dst[i] = GameCore.cropImage(src,
                                    	frames[i][0], frames[i][1],
                                    	frames[i][2], frames[i][3], 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
            }

            return dst;
    }

    /**
     * Wraps each string with wrapText and joins the results, in order, into wrappedLines, which is
     * sized to the exact line count. The scratch array holds 60 lines in total.
     */
    public void wrapLines(String[] lines, int boxWidth)
    {

            StringBuffer[] allLines = new StringBuffer[60];
            int count = 0;

            for (int i = 0; i < lines.length; i++)
            {
                    StringBuffer[] result = wrapText(lines[i], boxWidth);
                    System.arraycopy(result, 0, allLines, count, result.length);
                    count += result.length;
            }

            wrappedLines = new StringBuffer[count];
            System.arraycopy(allLines, 0, wrappedLines, 0, count);
    }

    /**
     * Splits text into lines no wider than maxWidth in the current font.
     */
    public StringBuffer[] wrapText(String text, int maxWidth) {
        StringBuffer[] lines = new StringBuffer[50];
        StringBuffer measured = new StringBuffer();
        StringBuffer line = new StringBuffer();
        StringBuffer rest = new StringBuffer(text);
        int length = text.length();
        int lineIndex = -1;
        boolean lineDone = false;
        for (int i = 0; i < length; i++) {
            measured.append(rest.charAt(0));
            if (font.stringWidth(measured.toString()) <= maxWidth) {
                line.append(rest.charAt(0));
                rest.deleteCharAt(0);
            } else {
                // 当前字符放不下，换行后重试
                i--;
                measured = new StringBuffer();
                lineIndex++;
                lineDone = true;
            }
            // The last character always closes the line it went onto, so the final partial line is
            // kept.
            if (i == length - 1 && !lineDone) {
                lineIndex++;
                lineDone = true;
            }
            if (lineDone) {
                lines[lineIndex] = line;
                line = new StringBuffer();
                lineDone = false;
            }
        }
        StringBuffer[] result = new StringBuffer[lineIndex + 1];
        System.arraycopy(lines, 0, result, 0, lineIndex + 1);
        return result;
    }

    /**
     * Shows at most count rows, starting at index scroll and stopping at the end of helpEntries.
     * Rows are 20 px apart. With cy 80 and scroll 0, labels go at y 87 and 107. The cursor behind
     * the selected row goes at y 96 or 116, since the expression is cy + 16 + 20 per row.
     */
    void drawHelpList(int cx, int cy, int count, int scroll, int selected)
    {
            graphics.setColor(0x000000);
            int spacing = 20;
            int base = 4;
            int rowY = (cy + base) + 1;
            for (byte i = (byte) scroll; i < scroll + count && i < this.helpEntries.length; i++)
            {
                    if (i == selected)
                    {
                            this.game.drawShortFrames(graphics, this.game.cursorImage, this.game.cursorMeta, this.game.cursorFrames, 17, 120, (i - scroll) * spacing + cy + 160 - 144, 0);
                    }
                    game.drawOutlinedLabel(this.helpEntries[i][0], cx, (rowY + (i - scroll) * spacing) + 2, 0xFFFFFF, 0, 1);
            }
    }

    /**
     * Set by each paint call and used by drawing helpers outside paint, so those helpers always
     * draw through the Graphics of the latest paint.
     */
    static Graphics graphics;
    static GraphicsWrapper canvasGraphics;

    /**
     * Only loads when musicPlayer.volume is above 0.
     */
    void startMusic(int i)  {
        // Sets musicOn before calling playMusic, because playMusic does nothing while musicOn is
        // false.
        if (musicPlayer.volume > 0) {
            musicPlaying = true;
            musicOn = true;
            playMusic(i,true);
        }
    }
    void flushSlot(int slot) {
        // Ignores slot numbers out of range and empty slots.
        if (slot >= 0 && slot < saveSlots.length && saveSlots[slot] != null) {
            saveSlots[slot].stopTrack();
        }
    }
    void playMusic(int slot, boolean full) {
        if (musicOn && musicPlayer != null && slot != -1) {
            // Does nothing unless musicOn is set, musicPlayer exists and slot is not -1. musicPlaying
            // takes the result of playTrack.
            musicPlaying = musicPlayer.playTrack(slot, musicPlayer.trackPaths[slot], full);
        }
    }

    /**
     * Mode 0 is used from the main menu. Any other mode returns to gameplay when -7 is pressed in
     * the list. Column 0 of each help entry is the list label and column 1 is the body text, and
     * the body of row 0 is shown first.
     */
    void openHelp(int mode) {
        game.scrollTop = 0;
        game.listWindowRows = 2;
        game.selectedRow = 0;
        helpMode = (byte) mode;
        subState = SUBSTATE_MENU_HELP_LIST;
        byte[] data = game.readResource("help");
        // readStringMatrix reads from readPos, so this is reset before parsing.
        game.readPos = 0;
        helpEntries = game.readStringMatrix(data);
        dialog = new WrappedText(helpEntries[game.selectedRow][1], false, 40, 140, 152);
        dialog.setVisibleLines(4);
    }

    /**
     * The resource holds a signed 16-bit length followed by that many bytes of image data. Any
     * failure, including a length over 32767 that reads as negative, returns null.
     */
    public Image loadImage(String path) {
        Image image = null;
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.d(getClass(), path));
            byte[] data = new byte[stream.readShort()];
            stream.readFully(data);
            stream.close();
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {}
        return image;
    }

    public Image[] loadImagePack(int count, String name) {
        return readImagePack(count, name);
    }

    /**
     * Loads a plain image resource by path, with no length prefix, and returns null on failure.
     */
    public Image loadPlainImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {}
        return image;
    }

    /**
     * Skips one header byte, then reads count records, each a 16-bit length plus image bytes. An
     * IOException stops the reading and leaves the remaining entries null.
     */
    public Image[] readImagePack(int count, String name) {
        Image[] images = new Image[count];
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.d(getClass(),
                    "/" + name + ".dat"));
            stream.readByte();
            for (int i = 0; i < count; i = (byte) (i + 1)) {
                byte[] data = new byte[stream.readShort()];
                stream.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
            stream.close();
        } catch (IOException e) {}
        return images;
    }

    @Override
    protected final void keyPressed(int key) {
        // run() acts on this code on its next frame. It keeps acting on it every frame while
        // keyHeld stays true.
        keyCode = mapKeyCode(key, true);
        keyHeld = true;
    }

    @Override
    protected final void keyReleased(int key) {
        // Only keyHeld is cleared; keyCode keeps the last key.
        keyHeld = false;
    }

    /**
     * run() calls this once a frame, after the repaint, while keyHeld or pointerHeld is set, so a
     * held key acts again on every frame. The codes 48 to 57 are the number keys, and -5, -6 and
     * 53 are treated together as confirm.
     */
    private final void handleKeyAction() {
        switch (state) {
        case STATE_MENU:
            // The prompt answers only once popupStep reaches 10. A confirm key turns music on,
            // marks the first volume bar and plays track 0. -7 turns music off with volume 0. Both
            // answers go to state 11, which run() turns into the main menu on the next frame.
            if (game.popupStep == 10 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
                musicPlaying = true;
                musicOn = true;
                volumeBars[0] = 1;
                playMusic(0, true);
                state = 11;
                stateTimer = 0;
            } else if (game.popupStep == 10 && keyCode == -7) {
                musicPlaying = false;
                musicOn = false;
                musicPlayer.volume = 0;
                state = 11;
                stateTimer = 0;
            }
            game.clearRunFlag();
            break;
        case STATE_LOGO:
            // Overwrite question: left (-3 or 52) moves confirmChoice toward 0, and right (-4 or
            // 54) sets it to 1. Confirming on 0 starts a new game with loadMode 0 and frees the
            // menu images. Confirming on 1, or pressing -7, returns to the menu.
            if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                if (keyCode == -7) {
                    returnToMenu();
                } else if (keyCode != -3 && keyCode != 52) {
                    if ((keyCode == -4 || keyCode == 54) && game.confirmChoice != 1) {
                        game.confirmChoice = 1;
                    }
                } else if (game.confirmChoice != 0) {
                    game.confirmChoice--;
                }
            } else if (game.confirmChoice == 0) {
                loadMode = 0;
                game.backImages = null;
                menuImages = null;
                startLoading();
            } else {
                returnToMenu();
            }
            game.clearRunFlag();
            break;
        case STATE_GAMING:
            game.onKeyPressed(keyCode);
            break;
        case STATE_MAIN_MENU:
            switch (subState) {
            case SUBSTATE_MENU_MAIN:
                game.clearRunFlag();
                // Up, down (-1, -2) and -7 fall through here with no effect on the main list.
                if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
                    if (keyCode != -3 && keyCode != 52) {
                        if (keyCode != -4 && keyCode != 54) {
                            if (keyCode != -1 && keyCode != -2 && keyCode == -7) {}
                        } else if (!inHelpMode) {
                            // Right (-4 or 54) cycles the cursor forward. In inHelpMode it raises
                            // musicPlayer.volume by 30 up to 90 instead. From 30 this gives 60 and
                            // sets volumeBars[1].
                            if (menuCursor != menuItems.length - 1) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                        } else if (musicPlayer.volume != 90) {
                            musicPlayer.volume += 30;
                            volumeBars[musicPlayer.volume / 30 - 1] = 1;
                        }
                    } else if (!inHelpMode) {
                        // Left steps the cursor back and wraps from 0 to the last item. In the
                        // sound panel it clears the top volume bar first, so going from 60 clears
                        // volumeBars[1] and leaves the volume at 30.
                        if (menuCursor != 0) {
                            menuCursor--;
                        } else {
                            menuCursor = (byte) (menuItems.length - 1);
                        }
                    } else if (musicPlayer.volume != 0) {
                        if (musicPlayer.volume != 0) {
                            volumeBars[musicPlayer.volume / 30 - 1] = 0;
                        }
                        musicPlayer.volume -= 30;
                    }
                } else if (!inHelpMode) {
                    switch (menuCursor) {
                    case 0:
                        // A new game goes straight to loading only when there is no save.
                        // Otherwise the STATE_LOGO overwrite question is asked first.
                        if (saveStatus[0] == 0) {
                            stopMusic();
                            loadMode = 0;
                            menuImages = null;
                            startLoading();
                        } else {
                            state = STATE_LOGO;
                            game.confirmChoice = 0;
                            requestRepaint();
                        }
                        game.clearRunFlag();
                        break;
                    case 1:
                        // Continue does nothing unless saveStatus[0] is 1.
                        if (saveStatus[0] == 1) {
                            stopMusic();
                            loadMode = 1;
                            menuImages = null;
                            startLoading();
                        }
                        break;
                    case 2:
                        openHelp(0);
                        break;
                    case 3:
                        subState = SUBSTATE_MENU_ABOUT;
                        aboutLines = new String[] {"游戏名称：",
                                "聊斋3媚狐传", "本产品Android版本",
                                "由示例发行公司代理发行",
                                "客服电话：", "01234567-000",
                                "客服邮箱：", "service@publisher.example"};
                        break;
                    case 4:
                        // Item 4 opens the sound panel.
                        inHelpMode = true;
                        break;
                    case 5:
                        subState = SUBSTATE_MENU_EXIT;
                        // Clearing keyHeld stops a still-held -6 from reaching SUBSTATE_MENU_EXIT
                        // on the next frame, where -6 would quit at once.
                        keyHeld = false;
                        break;
                    default:
                        break;
                    }
                } else {
                    // Leaving inHelpMode: volume 0 stops the music, anything else plays
                    // track 0.
                    if (musicPlayer.volume == 0) {
                        stopMusic();
                    } else {
                        musicPlaying = true;
                        musicOn = true;
                        playMusic(0, true);
                    }
                    inHelpMode = false;
                }
                game.clearRunFlag();
                break;
            case SUBSTATE_MENU_ABOUT:
                if (keyCode == -7) {
                    returnToMenu();
                }
                game.clearRunFlag();
                break;
            case SUBSTATE_MENU_HELP_LIST:
                game.clearRunFlag();
                // Confirm keys page the entry text. Up (-1 or 50) and down (-2 or 56) move the
                // selection and rebuild dialog for the new entry.
                if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
                    if (keyCode != -1 && keyCode != 50) {
                        if (keyCode == -2 || keyCode == 56) {
                            if (game.selectedRow++ == helpEntries.length - 1) {
                                game.selectedRow = 0;
                                game.scrollTop = 0;
                            }
                            // Keeps the selection inside the listWindowRows window. With 2 rows and
                            // scroll 0, moving to index 2 sets scroll to 1.
                            if (game.selectedRow >= game.listWindowRows + game.scrollTop) {
                                game.scrollTop = game.selectedRow - game.listWindowRows + 1;
                            }
                            dialog = new WrappedText(helpEntries[game.selectedRow][1], false, 40, 140, 152);
                            dialog.setVisibleLines(4);
                        }
                    } else {
                        // Moving up from row 0 wraps to the last entry and scrolls to the final
                        // window. With 5 entries and 2 rows, selectedRow becomes 4 and scrollTop
                        // 3.
                        if (game.selectedRow-- == 0) {
                            game.selectedRow = (byte) (helpEntries.length - 1);
                            game.scrollTop = (byte) (helpEntries.length < game.listWindowRows ? 0 : helpEntries.length - game.listWindowRows);
                        }
                        // Scrolls up when the selection moves above the window.
                        if (game.selectedRow < game.scrollTop) {
                            game.scrollTop = game.selectedRow;
                        }
                        dialog = new WrappedText(helpEntries[game.selectedRow][1], false, 40, 140, 152);
                        dialog.setVisibleLines(4);
                    }
                } else {
                    dialog.nextPage();
                }
                // Checked after navigation. -7 matches none of the branches above, so it only
                // exits. helpMode 0 returns to the main menu; otherwise play resumes with game
                // state -10.
                if (keyCode == -7) {
                    if (helpMode == 0) {
                        subState = SUBSTATE_MENU_MAIN;
                    } else {
                        state = STATE_GAMING;
                        game.state = -10;
                        game.game.paintMap(graphics);
                        game.setMenuType((byte) 0);
                        game.selectedRow = 1;
                        subState = SUBSTATE_MENU_MAIN;
                    }
                }
                break;
            case SUBSTATE_MENU_EXIT:
                if (keyCode == -6) {
                    // Ends the while loop in run(), after which run() calls destroyApp.
                    quitRequested = true;
                }
                if (keyCode == -7) {
                    returnToMenu();
                }
                game.clearRunFlag();
                break;
            default:
                break;
            }
            break;
        case STATE_PAUSED:
            // The confirm keys (-6, 53, -5) leave the pause screen.
            if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
                state = STATE_MAIN_MENU;
                // Stops the current track first, then restarts musicPlayer.currentTrack when the
                // volume is above 0.
                game.canvas.stopMusic();
                if (musicPlayer.volume == 0) {
                    stopMusic();
                } else {
                    musicPlaying = true;
                    musicOn = true;
                    playMusic(musicPlayer.currentTrack, true);
                }
                game.clearRunFlag();
            }
            break;
        default:
            break;
        }
    }

    // 模块实例
    GameCore game;

    /**
     * State ids for state. The SUBSTATE values are a separate numbering, used only under
     * STATE_MAIN_MENU. handleKeyAction and run() also use the literal state 11 as a one-frame step
     * into the main menu.
     */
    private static final int
            STATE_INTRO = 0,
            STATE_INIT = 10,    //初始化
            STATE_MENU = 12,
            SUBSTATE_MENU_MAIN = 0,
            SUBSTATE_MENU_HELP_LIST = 3,
            SUBSTATE_MENU_EXIT = 5,
            SUBSTATE_MENU_ABOUT = 2,

            STATE_GAMING = 30,
            STATE_PAUSED = 98,
            STATE_DIALOG = 13,
            STATE_MAIN_MENU = 60,
            STATE_LOADING = 21,
            STATE_LOGO = 20,
            STATE_EXIT = 9999;

    /** 是否退出 */
    boolean quitRequested = false;

    /** 运行状态 */
    public int state;
    /** The sub state */
    int subState;
    /** 返回状态 */
	byte returnState;
	int idleTimer = 0;

    /**
     * True while the sound panel is open. Left and right then change musicPlayer.volume in steps
     * of 30 instead of moving menuCursor.
     */
    boolean inHelpMode = false;

    public boolean musicPlaying = false;
    /**
     * Plays and stops music tracks and holds volume and currentTrack; created by initMusicPlayer.
     */
    SaveData musicPlayer;
    SaveData[] saveSlots;
    Image[] interfaceImages = null;
    Image[] menuImages = null;
    /**
     * Shown next to debugMessage on the STATE_EXIT screen.
     */
    int errorCode;
    String debugMessage = "";
    int spareInt;

    /**
     * Loader modes: mode 0 builds InitThread with 0, any other with 3. Nothing is built while
     * loadSlot is not -1.
     */
    public void startLoading() {
        stateTimer = 0;
        state = STATE_LOADING;
        // Both images are shown by the STATE_LOADING paint. run() clears loadingImage when loading
        // ends.
        game.menuIndex = -1;
        game.loadingImage = loadImage("/logo/loading.png");
        game.backdropImage = loadImage("/logo/loading1.png");
        // The range is tips.length = 10, so tipIndex is 0..9.
        tipIndex = (byte) randomIndex(tips.length);
        tipFrame = 0;
        if (loadMode == 0) {
            if (game.loadSlot == -1) {
                new InitThread(game, 0);
            }
        } else if (game.loadSlot == -1) {
            new InitThread(game, 3);
        }
    }

    /**
     * Each frame: apply the music volume, advance the state, repaint, then handle input. Input only
     * moves the game after the frame's repaint.
     */
    @Override
    public final void run() { // game loop
            try
            {
                while (!quitRequested) {
                    long tFrameTime = System.currentTimeMillis();
                    // The volume is applied only once game exists, music is on and musicPlayer has
                    // been created.
                    if (game != null && musicOn && musicPlayer != null) {
                            musicPlayer.applyVolume(musicPlaying);
                    }

                    switch (state) {
                    case STATE_INIT:
                        // Builds and loads GameCore. paint's STATE_INIT case then moves the state
                        // on during this frame's repaint.
                        this.game = new GameCore(this);
                        this.game.loadResources();
                        this.game.initLocationNames();
                        this.game.backImages = new Image[4];
                        this.game.loadTextures();
                        this.game.initEntities();
                        this.game.initRecordStore();
                        this.game.loadSettings(this.game.purchaseCounts, 1);
                        // The purchase records loaded into purchaseCounts can double expMultiplier
                        // and raise levelCap to 60.
                        if(this.game.purchaseCounts[3] == 3) {
                            this.game.expMultiplier = 2;
                        }
                        if(this.game.purchaseCounts[8] == 8) {
                            this.game.levelCap = 60;
                        }
                        this.game.loadByteArray(this.saveStatus, 2);
						// saveStatus[0] of 1 means a save exists, so the cursor starts on Continue
						// (item 1).
						if (this.saveStatus[0] == 0) {
							menuCursor = 0;
						} else {
							menuCursor = 1;
						}
                        System.gc();
                        this.game.clearRunFlag();
                        break;

                    case 11:
                        state = STATE_MAIN_MENU;
                        subState=SUBSTATE_MENU_MAIN;
                        break;
                    case STATE_LOADING:
                            // The bar always fills for 80 frames first, at least about 5.2 s at 65
                            // ms a frame. Only after that is loadSlot checked.
                            if(loadProgress<80) {
                                    loadProgress++;
                                    break;
                            }
                            if (this.game.loadSlot == -1)
                            {
                                    // Loading ends once game.loadSlot is -1. The map's music
                                    // starts and play begins in game state -10.
                                    this.startMusic(this.game.game.mapMusic[this.game.game.mapId]);
                                    this.game.canvas.state = STATE_GAMING;
                                    this.game.state = -10;
                                    this.game.canvas.wrappedLines = null;
                                    this.game.loadingImage = null;
                                    // New game only: 11 fade steps are made from kaitou/0.png,
                                    // then backdropImage is replaced by kaitou/1.png and the story
                                    // starts at index 0.
                                    if(this.saveStatus[0] == 0) {
										this.game.backdropImage = null;
										this.game.backdropImage = loadImage(KAITOU_PATH+0+".png");
										// Fade steps 0 to 10 are built from the first cutscene
										// image, which is then released.
										this.game.backImages = new Image[11];
                                        for (int i = 0; i < this.game.backImages.length; i++) {
											this.game.backImages[i] = GameCore.applyAlpha(this.game.backdropImage, i);
										}
										this.game.backdropImage = null;
										this.game.backdropImage = loadImage(KAITOU_PATH+1+".png");

										this.game.game.storyPage = 0;
										this.game.game.dialog = new WrappedText(
											this.game.game.storyLines[this.game.game.storyPage], false, 0, 200, 230);
										this.game.game.dialog.setVisibleLines(4);
										this.game.game.storyTimer = 0;
										this.game.game.cutsceneActive = true;
                                    }
            						this.game.canvas.loadProgress = 0;
                            }
                            break;
                    case STATE_GAMING:
                            this.game.updateScene();
                            break;
                    default:
                            break;
                    }
                    // The repaint runs before input, so a key pressed during a frame changes the
                    // state only after that frame has been drawn.
                    requestRepaint();
                    if (keyHeld || pointerHeld)
                    {
                            handleKeyAction();
                    }
                    pointerHeld = false;
                    // A one-time sleepMillis replaces the normal wait. Otherwise a short frame
                    // sleeps the rest of the 65 ms period plus 10 ms: 20 ms of work gives a 55 ms
                    // sleep.
                    tFrameTime = System.currentTimeMillis() - tFrameTime;
                    if (sleepMillis > 0)
                    {
                            Thread.sleep(sleepMillis);
                            sleepMillis = 0;
                    }
                    else if (tFrameTime < framePeriodMs)
                    {
                            Thread.sleep(framePeriodMs - tFrameTime + 10);
                    }
            }
            }
            catch (Exception e)
            {
                    // An exception in the loop shows its text in an Alert and ends the loop.
                    Alert log = new Alert("run()");
                    log.setString(e.toString());
                    Display.getDisplay(midlet).setCurrent(log);
                    e.printStackTrace();
            }
            // After the loop ends, the MIDlet is destroyed if quitRequested is set or keyCode
            // holds 48, the 0 key.
            if (this.quitRequested || keyCode == 48)
            {
                    midlet.destroyApp(true);
            }

    }

    public final void stopGame() {
        // accessSaveSlot is called only when game and its saveSlotStore exist. The music is then
        // stopped if musicPlayer was created.
        if (this.game != null &&
                this.game.saveSlotStore != null) {
            this.game.accessSaveSlot(0, null, 4);
        }
        if(musicPlayer != null) {
            stopMusic();
        }
    }

    /**
     * A false result from stopTrack clears musicOn. That stops musicPlayer.applyVolume in run and makes
     * playMusic do nothing.
     */
    void stopMusic() {
        musicOn = musicPlayer.stopTrack();
    }

    /**
     * Returns to the main list and resets the menu counters. Unlike reloadMenu, it does not reload
     * menuImages.
     */
    public void returnToMenu() {
        state = STATE_MAIN_MENU;
        subState = SUBSTATE_MENU_MAIN;
        menuIndex = 0;
        stateTimer = 0;
    }

    /**
     * Reloads the nine menu images that the paths into startLoading set to null, then returns to
     * the main list.
     */
    public void reloadMenu() {
        menuImages = new Image[9];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = loadImage("/menu/" + i + ".png");
        }
        state = STATE_MAIN_MENU;
        subState = SUBSTATE_MENU_MAIN;
        menuIndex = 0;
        stateTimer = 0;
    }

    public void requestRepaint() {
        // serviceRepaints blocks until the pending paint has finished, so run() never changes
        // state while a frame is being drawn.
        repaint();
        serviceRepaints();
    }

    /**
     * While playing, the current game state is kept in returnState and replaced by 98, only once,
     * so a second hide keeps the first state. The main menu moves to STATE_PAUSED instead.
     */
    @Override
    protected void hideNotify() {
        keyHeld = false;
        if (state == STATE_GAMING) {
            if (game.state != 98) {
                returnState = game.state;
                game.state = 98;
            }
        } else if(state == STATE_MAIN_MENU && game.state != 98){
            returnState = STATE_MAIN_MENU;
            state = STATE_PAUSED;
        }
        if(musicOn) {
            stopMusic();
            // musicOn is forced back to true whatever the stopTrack returned.
            musicOn = true;
        }
    }

    @Override
    protected void showNotify() {
        // Resets menuIndex whenever the canvas is shown again outside gameplay.
        if(state != STATE_GAMING) {
            menuIndex = 0;
        }
    }

    private static final String KAITOU_PATH = "/kaitou/";
    /**
     * Shared between the event callbacks and run(). While true, run() passes keyCode to
     * handleKeyAction every frame.
     */
    public static boolean keyHeld;
    public static boolean pointerHeld;
    public static int keyCode;
    /**
     * Index into menuItems, 0 to 5, wrapping at both ends.
     */
    byte menuCursor = 0;
    String[] menuItems = new String[] {
            "新 游 戏", "继续游戏", "游戏帮助", "关    于", " 声    音", "退出游戏"
    };
    boolean blinkPhase = false;

    public boolean musicOn = false;
    /**
     * Target frame length in ms used by run().
     */
    int framePeriodMs = 65;
    /**
     * One-time sleep for the next frame. run() resets it to 0 after using it.
     */
    int sleepMillis;
    // 触摸区域: 左, 上, 右, 下, 对应键值
    short[][][] hitZones = new short[][][] {
            {{0, 289, 29, 319, -6}, {209, 289, 239, 319, -7}},
            {{0, 0, 240, 320, 48}},
            {{0, 0, 240, 320, 53}},
            {{0, 260, 50, 290, 991}},
            {{20, 164, 70, 194, 49}, {70, 164, 120, 194, 50}, {120, 164, 170, 194, 51}, {170, 164, 220, 194, 52},
            {20, 194, 70, 224, 53}, {70, 194, 120, 224, 54}, {120, 194, 170, 224, 55}, {170, 194, 220, 224, 56},
            {20, 224, 70, 254, 57}, {70, 224, 120, 254, 48}, {120, 224, 220, 254, 42}},
            {{200, 280, 240, 320, -6}},
            {{29, 287, 47, 304, -6}, {83, 287, 101, 304, -7}},
            {{140, 290, 240, 320, -7}},
            {{3, 261, 27, 285, 49}, {213, 229, 237, 253, 55}, {213, 261, 237, 285, 57}, {3, 229, 27, 253, 48},
            {3, 293, 27, 317, -6}, {213, 293, 237, 317, -7}},
            {{22, 294, 46, 319, 52}, {139, 294, 163, 319, 54}, {55, 294, 125, 319, 53}, {209, 289, 239, 319, -7}},
            {{209, 289, 239, 319, -7}},
            {{0, 289, 31, 319, -6}}
    };

    // 关于页面文字
    String[] aboutLines = null;
    short stateTimer = 9;
    /**
     * Text for the music prompt, set at intro tick 22.
     */
    String dialogText = "";

    /**
     * Paged text for the selected help entry, rebuilt whenever the selection moves.
     */
    WrappedText dialog;

    /**
     * startLoading picks one of these 10 tips at random for each loading screen.
     */
    String[] tips = new String[] {
            "变身后的技能很强",
            "存档需要幻忆丸",
            "多和路人交谈",
            "帮助路人获得丰厚奖励",
            "旅行时要携带足够药品",
            "敌人太强时要多磨练",
            "不同人物用不同的武器",
            "人仙妖相生相克",
            "苍亿石能保存游戏进度",
            "变身后不遇敌",
    };
    byte tipFrame = 0;
    byte tipIndex;
    /**
     * Steps from 0 to 80 during loading, and is reset to 0 once play begins.
     */
    short loadProgress = 0;

    int scanCount = 0;
    StringBuffer[] wrappedLines;
    /**
     * The intro starts at tick 10; negative values run the splash frames.
     */
    int introTick = 10;
    /**
     * 0 when help was opened from the main menu; any other value returns to gameplay on -7.
     */
    byte helpMode = 0;
    public boolean revert = false;
    /**
     * Rows parsed by openHelp: column 0 is the label and column 1 the body text.
     */
    String[][] helpEntries;
    int splashFrame = 0;
    Image sloganImage;
    Image[] logoImages;
    Image splashImage;
    private byte spareByte = 0;
    byte storyFlag = 0;
    byte loadMode = 0;
    byte spareFlag = 0;
    String[] pendingStrings = null;
    /**
     * Read by run() during STATE_INIT through loadByteArray. Element 0 is 0 when there is no save
     * and 1 when one exists.
     */
    byte[] saveStatus = new byte[] {
    	0, 0, 0
    };
    /**
     * Coordinates of the last touch, reset to -1 by a hitTest hit.
     */
    int pointerX = -1;
    int pointerY = -1;
    private byte menuIndex;
    /**
     * One flag per 30 volume steps. Volume 60 sets elements 0 and 1, and paint fills the bars
     * whose flag is set.
     */
    byte[] volumeBars = new byte[] {
    	0, 0, 0
    };
    private static final String JIEMIAN_PATH = "/jiemian/";
}
