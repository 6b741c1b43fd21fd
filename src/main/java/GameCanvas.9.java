import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
   static Actor player = null;
   static Actor focusActor = null;
   static Actor linkedActor = null;
   static int gameState;
   static int gameSubState;
   static int stateTicks;
   static short cameraX;
   static short cameraY;
   static short prevCameraX;
   static short prevCameraY;
   static int screenShakeDuration;
   static int screenShakeTick;
   static short cameraTargetX;
   static short cameraTargetY;
   static short cameraVelocityX;
   static short cameraVelocityY;
   static short maxCameraX;
   static short maxCameraY;
   static Unit focusSprite = null;
   static int fieldScreenMode = 0;
   static int curActorIndex = -1;
   static PoolNode firstSlotNode = null;
   static PoolNode secondSlotNode = null;
   static PoolNode thirdSlotNode = null;
   static PoolNode fourthSlotNode = null;
   static Graphics g2D = null;
   static int[] i_BattleNPC_HP = new int[16];
   static int[] i_BattleNPC_HPmax = new int[16];
   static byte[] i_BattleNPC_stats = new byte[16];
   static short[] i_BattleNPC_Index_icon = new short[16];
   static int pageIndex = 0;
   static int gold = 0;
   static int rewardValue = 0;
   static int pendingScreen = 0;
   static int roundCounter = 0;
   static int eventCounter = 0;
   static int[] layerData = null;
   static short[] layerFlags = null;
   static int m_lib_length = 0;
   static int mapColumns;
   static int mapRows;
   static Image mapBuf;
   static Graphics mapBufGraphics;
   static Image[] lib;
   static int[] m_lib_width;
   static int mapTW = 0;
   static int mapTH = 0;
   static int screenH = 0;
   static int screenW = 0;
   static int screenOffset = 0;
   static Random random = new Random();
   static int loadStep = 0;
   static int lastSelection = -1;
   static Unit spriteSheet = null;
   static Image backgroundImage = null;
   static Unit[] partyMembers = null;
   static Image[] images = null;
   static boolean transitioning;
   static int cacheCount = 0;
   static int cacheBytes = 0;
   static int dataBlockCount;
   static int[] optionOffsets;
   static int[] optionLevels;
   static int[] optionTypes;
   static byte transitionStyle;
   static int transitionPos;
   static int transitionLimit;
   static short gameTick;
   static short timerLimit;
   static int[] counterValues = new int[36];
   static int pendingSelect = -1;
   static int currentChoice = 0;
   static int choiceLimit = 0;
   static int messageId;
   static String message = "";
   static int highlightColor;
   static int activeCount = 0;
   static int readyCount = 0;
   static int[] activeIndices = new int[6];
   static int[] readyIndices = new int[3];
   static Image backdrop;
   static Unit hintSprite;
   static boolean soundEnabled = false;
   static Image splashAnim = null;

   // Moves the transition position toward its limit; when already there, advances the phase
   private static void stepTransition(int speed) {
      if(transitionPos < transitionLimit) {
         transitionPos += speed;
         if(transitionPos > transitionLimit) {
            transitionPos = transitionLimit;
            return;
         }
      } else if(transitionPos > transitionLimit) {
         transitionPos -= speed;
         if(transitionPos < transitionLimit) {
            transitionPos = transitionLimit;
         }

         if(transitionPos == transitionLimit) {
            transitioning = false;
            return;
         }
      } else {
         setNextPhase((byte)0);
      }
   }

   // Screen-wipe patterns, one per transition style
   private static void drawTransition() {
     if(transitioning) {
       g2D.setClip(0, 0, 240, 240);
       switch(transitionStyle) {
       case 0:
         // A 6 x 8 grid of 40-pixel cells covers 240 x 320. Each cell is filled as a square of
         // side transitionPos, so 40 covers everything and 0 shows the scene.
         for(int i = 0; i < 6; ++i) {
           for(int j = 0; j < 8; ++j) {
             drawHudFrame(g2D, 0xFF000000, i * 40, j * 40, transitionPos, transitionPos);
           }
         }
         break;
       case 1:
         drawHudFrame(g2D, 0xFF000000, 0, 0, transitionPos, 320);
         // The trailing strips (15, 10 and 5 wide) follow the solid bar to give a stepped edge.
         drawHudFrame(g2D, 0xFF000000, transitionPos + 8, 0, 15, 320);
         drawHudFrame(g2D, 0xFF000000, transitionPos + 29, 0, 10, 320);
         drawHudFrame(g2D, 0xFF000000, transitionPos + 43, 0, 5, 320);
         return;
       case 2:
         // Even 32-pixel rows grow from the left and odd rows from the right, giving an
         // interlocking wipe.
         for(int i = 0; i < 10; i += 2) {
           drawHudFrame(g2D, 0xFF000000, 0, i * 32, transitionPos, 32);
         }

         for(int i = 1; i < 10; i += 2) {
           drawHudFrame(g2D, 0xFF000000, 240 - transitionPos, i * 32, transitionPos, 32);
         }
         break;
       case 3:
         // The clip is widened to the full 320 height because the arc's bounding box extends below
         // 240.
         g2D.setClip(0, 0, 240, 320);
         g2D.setColor(0xFF000000);
         g2D.fillArc(-80, -40, 400, 400, 0, transitionPos);
         break;
       default:
         break;
       }
     }
   }

   private static void startTransition(int page, int option) {
     pageIndex = page;
     switch(pageIndex) {
     // Page 0 keeps the current style and runs it in reverse, shrinking the cover from full back
     // to the limit. It needs the style chosen by an earlier page-1 call.
     case 0:
       {

         switch(transitionStyle) {
         case 0:
           transitionPos = 40;
           transitionLimit = 0;
           break;
         case 1:
           transitionPos = 240;
           // At -43 the widest trailing strip, drawn at pos + 43, starts at x = 0. The limit is
           // the negative of that offset so the whole pattern slides fully off the left edge.
           transitionLimit = -43;
           break;
         case 2:
           transitionPos = 240;
           transitionLimit = 0;
           break;
         case 3:
           // For style 3 the position is an arc angle in degrees: 360 is a full disc and 0 is
           // nothing.
           transitionPos = 360;
           transitionLimit = 0;
         }

         transitioning = true;
         return;
       }
     case 1:
       {

         // The unsigned shift makes the value non-negative, so the style is always 0..3 and
         // matches a case in drawTransition.
         transitionStyle = (byte)((random.nextInt() >>> 1) % 4);
         switch(transitionStyle) {
         case 0:
           transitionPos = 0;
           transitionLimit = 40;
           break;
         case 1:
           transitionPos = -43;
           transitionLimit = 240;
           break;
         case 2:
           transitionPos = 0;
           transitionLimit = 240;
           break;
         case 3:
           transitionPos = 0;
           transitionLimit = 360;
         }

         transitioning = true;
         return;
       }
     case 2:
       return;
     }
   }

   private static void resetTimer() {
     timerLimit = 0;
     gameTick = 0;
     // The timer expires when gameTick passes 16, that is on the 17th tickTimer call.
     timerLimit = 16;
   }

   private static void tickTimer() {
     ++gameTick;
     if(gameTick > timerLimit) {
       // On expiry pendingScreen is set before the state change, so the new state can read it.
       pendingScreen = 4;
       setState((byte)8);
     }

   }

   private static void drawTimerBars(Graphics g) {
     for(int i = 0; i < 15; ++i) {
       // There are 15 columns 16 pixels apart, each gameTick wide, so the screen fills as the
       // timer runs out.
       drawHudFrame(g, 0xFF000000, 16 * i, 0, gameTick, 320);
     }

   }

   // Sizes the map back buffer and the camera bounds for the current map
   private static void initMap() {
     screenOffset = 0;
     screenW = 240;
     mapTW = 256;
     screenH = 320;
     // The height is rounded down to whole tiles plus two spare rows: 320 / 16 * 16 + 32 = 352.
     mapTH = screenH / 16 * 16 + 32;
     // The buffer is created only once, so a later, larger map keeps the first size.
     newMapBufer();

     mapBufGraphics = mapBuf.getGraphics();

     for(int i = 0; i < m_lib_length; ++i) {
       if(lib[i] != null) {
         m_lib_width[i] = lib[i].getWidth() / 16;
       }
     }

     // These go negative when the map is smaller than the screen. updateCamera's clamping then
     // centres it instead.
     maxCameraX = (short)(mapColumns * 16 - 240);
     maxCameraY = (short)(mapRows * 16 - screenH);
   }

   private static void newMapBufer() {
     int w = mapTW, h = mapTH;
     if(null == mapBuf){
       // Maps narrower or shorter than the screen get a buffer of exactly their size.
       if(mapColumns * 16 < 240 && mapColumns > 0) {
         w = mapColumns * 16;
       }

       if(mapRows * 16 < 320 && mapRows > 0) {
         h = mapRows * 16;
       }

       mapBuf = Image.createImage(w, h);
     }

   }

   private static void updateCamera() {
     prevCameraX = cameraX;
     prevCameraY = cameraY;

     switch(fieldScreenMode) {
     case 2:
       cameraX = (short)(focusSprite.posX - 120);
       cameraY = (short)(focusSprite.posY - 160);
       break;
     case 3:
       // Mode 3 steps by the stored velocity. Math.min and Math.max stop the last step from
       // overshooting the target.
       if(cameraX < cameraTargetX) {
         cameraX = (short)Math.min((int)cameraTargetX, (int)(cameraX + cameraVelocityX));
       } else if(cameraX > cameraTargetX) {
         cameraX = (short)Math.max((int)cameraTargetX, (int)(cameraX + cameraVelocityX));
       }

       if(cameraY < cameraTargetY) {
         cameraY = (short)Math.min((int)cameraTargetY, (int)(cameraY + cameraVelocityY));
       } else if(cameraY > cameraTargetY) {
         cameraY = (short)Math.max((int)cameraTargetY, (int)(cameraY + cameraVelocityY));
       }

       if(cameraX == cameraTargetX && cameraY == cameraTargetY) {
         // curActorIndex holds the mode to return to after the pan; -1 means the default mode 1.
         fieldScreenMode = curActorIndex == -1?1:curActorIndex;
       }
       break;
     }

     if(cameraX < 0) {
       cameraX = 0;
       if(mapColumns > 0 && mapColumns * 16 < 240) {
         // Shift binds looser than +, so this is (map width - 240) / 2, a negative offset that
         // centres a narrow map. For 10 columns, (160 - 240) >> 1 = -40.
         cameraX = (short)(-240 + mapColumns * 16 >> 1);
       }
     } else if(cameraX > maxCameraX) {
       // Without this reset a value above the bound would survive when mapColumns is 0.
       cameraX = 0;
       if(mapColumns > 0) {
         if(mapColumns * 16 >= 240) {
           cameraX = maxCameraX;
         } else {
           cameraX = (short)(-240 + mapColumns * 16 >> 1);
         }
       }
     }

     if(cameraY < 0) {
       cameraY = 0;
       // This test uses mapColumns, not mapRows, so vertical centring happens only when the map
       // has columns.
       if(mapColumns > 0 && mapRows * 16 < 320) {
         cameraY = (short)(-320 + mapRows * 16 >> 1);
       }
     } else if(cameraY > maxCameraY) {
       cameraY = 0;
       if(mapColumns > 0) {
         if(mapRows * 16 >= 320) {
           cameraY = maxCameraY;
         } else {
           cameraY = (short)(-320 + mapRows * 16 >> 1);
         }
       }
     }

     // A pan that the clamping has stopped short of its target would never arrive, so a camera
     // that did not move also ends mode 3.
     if(fieldScreenMode == 3 && cameraX == prevCameraX && cameraY == prevCameraY) {
       fieldScreenMode = curActorIndex == -1?1:curActorIndex;
     }

     // -1 means no shake. The tick counts up to the duration, then both reset.
     if(screenShakeDuration >= 0) {
       if(screenShakeTick >= screenShakeDuration) {
         screenShakeDuration = -1;
         screenShakeTick = 0;
         return;
       }
       ++screenShakeTick;
     }

   }

   private static void setCameraTarget(int mode, int x, int y, Unit focusTarget, int duration) {
     fieldScreenMode = mode;
     // Duration 0 snaps the camera at once. Any other duration starts a mode-3 pan whose per-tick
     // velocity is the distance divided by duration.
     if(duration == 0) {
       cameraTargetX = (short)(x - 120);
       cameraTargetY = (short)(y - 160);
       cameraVelocityX = 0;
       cameraVelocityY = 0;
       switch(fieldScreenMode) {
       case 0:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         curActorIndex = -1;
         return;
       case 1:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         curActorIndex = -1;
         return;
       case 2:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         focusSprite = focusTarget;
         // flags[4] marks the one sprite the camera follows. Every branch clears it on the
         // previous sprite first.
         focusSprite.flags[4] = 1;
         cameraX = (short)(focusSprite.posX - 120);
         cameraY = (short)(focusSprite.posY - 160);
         if(mapColumns > 0) {
           if(mapColumns * 16 < 240) {
             cameraX = (short)(-240 + mapColumns * 16 >> 1);
           }

           if(mapRows * 16 < 320) {
             cameraY = (short)(-320 + mapRows * 16 >> 1);
           }
         }

         curActorIndex = -1;
         return;
       case 3:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         focusSprite = focusTarget;
         curActorIndex = -1;
         cameraX = (short)(focusSprite.posX - 120);
         cameraY = (short)(focusSprite.posY - 160);
        break;
       }

       return;
     } else {
       cameraTargetX = (short)(x - 120);
       cameraTargetY = (short)(y - 160);
       // For example, a target 200 pixels away over 4 ticks gives 50 per tick. The clamp in
       // updateCamera absorbs any rounding overshoot.
       cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
       cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
       switch(fieldScreenMode) {
       case 0:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         fieldScreenMode = 3;
         // This records the requested mode so updateCamera can restore it when the pan ends.
         curActorIndex = 0;
         return;
       case 1:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         fieldScreenMode = 3;
         curActorIndex = 1;
         return;
       case 2:
         // In mode 2 the target comes from the sprite, not from x and y.
         cameraTargetX = (short)(focusTarget.posX - 120);
         cameraTargetY = (short)(focusTarget.posY - 160);
         cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
         cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
         focusSprite = focusTarget;
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         focusSprite = focusTarget;
         focusSprite.flags[4] = 1;
         fieldScreenMode = 3;
         curActorIndex = 2;
         return;
       case 3:
         if(null != focusSprite) {
           focusSprite.flags[4] = 0;
         }

         focusSprite = focusTarget;
         cameraVelocityX = (short)ceilDiv(cameraTargetX - cameraX, duration);
         cameraVelocityY = (short)ceilDiv(cameraTargetY - cameraY, duration);
         fieldScreenMode = 3;
         curActorIndex = 1;
       }

     }
   }

   private static int changeSelection(int slot, int itemCount, boolean up, boolean down, boolean enter, boolean allow_keep_selected) {
     pendingSelect = -1;
     // With no items the slot resets to 0 and no selection is reported.
     if(itemCount == 0) {
       return counterValues[slot] = 0;
     } else {
       if(up) {
         if(allow_keep_selected) {
           // Wrapping mode uses modulo. Moving down adds itemCount - 1 so the value never goes
           // negative: with 6 items, down from 0 gives 5. The byte cast limits this to item counts
           // under 128.
           counterValues[slot] = (byte)((counterValues[slot] + 1) % itemCount);
         } else if(counterValues[slot] < itemCount - 1) {
           ++counterValues[slot];
         }
       } else if(down) {
         if(allow_keep_selected) {
           counterValues[slot] = (byte)((counterValues[slot] + itemCount - 1) % itemCount);
         } else if(counterValues[slot] > 0) {
           --counterValues[slot];
         }
       } else if(enter) {
         // pendingSelect is set only on confirm and is cleared on every call, so it holds for one
         // frame.
         pendingSelect = counterValues[slot];
       }

       return counterValues[slot];
     }
   }

   private static void releaseImages() {
     if(backdrop != null) {
       backdrop = null;
     }

     if(hintSprite != null) {
       hintSprite = null;
     }

     if(splashAnim != null) {
       splashAnim = null;
     }

     if(null != images) {
       for(int i = 0; i < images.length; ++i) {
         if(null != images[i]) {
           images[i] = null;
         }
       }

       images = null;
     }

     cacheBytes = 0;
     cacheCount = 0;
     // Only references are dropped here. Collection is requested so the images are actually freed
     // before the next loads.
     System.gc();
   }

   /**
    * Each call performs one step and then advances loadStep, spreading loading across frames. Step
    * 8 ends loading by switching to state 5.
    */
   private static void runLoadStep() {
     switch(loadStep) {
     case 0:
       if(soundEnabled) {
         stopMusic();
       }


       resetLevelState();
       break;
     case 1:
       unloadMapData();
       break;
     case 2:
       clearLoadedData();
       clearLists();
       break;
     case 3:
       releaseResources();
       break;
     case 4:
       transitioning = false;
       m_lib_length = 0;
       if(null != backgroundImage) {
         backgroundImage = null;
       }
       break;
     case 5:
       if(splashAnim == null) {
         try {
           splashAnim = Image.createImage("/splashAnim");
         } catch (Exception ex) {
           ex.printStackTrace();
         }

         // The hint sprite is built even when the image fails to load.
         hintSprite = new Unit(77, 77, -1);
         hintSprite.setImage(splashAnim);
         hintSprite.setFrame(0);
       }
       break;
     case 6:
       if(backdrop == null) {
         try {
           backdrop = Image.createImage("/splash_cmcc.png");
         } catch (IOException ex) {
           ex.printStackTrace();
         }
       }
       break;
     case 7:
       loadDataFile("/2.pak");
       // Every block in the pack file becomes one image, indexed by block number.
       images = new Image[dataBlockCount];
       byte[] blockData = null;

       for(int i = 0; i < dataBlockCount; ++i) {
         blockData = readDataBlock(i);
         images[i] = Image.createImage(blockData, 0, blockData.length);
       }

       closeDataFile();
       break;
     case 8:
       if(soundEnabled) {
         playTrack(0);
       } else {
         stopMusic();
       }

       setState((byte)5);
     }

     ++loadStep;
   }


   private static void startNewGame() {
       player = Actor.create();
       player.init(5);
       counterValues[1] = 0;
       counterValues[6] = 0;
       // Slot 1 stores the selected hero, and mapSlot turns it into the group id used to build the
       // partner.
       int groupId = mapSlot(counterValues[1]);
       Actor partner;
       (partner = Actor.create()).init(groupId);
       player.addChild(partner);
       partner.visible = true;
       player.visible = true;
       player.active = true;
       // Only the root player receives input while the partner stays inactive.
       partner.active = false;
       player.isRoot = true;
       setNextPhase((byte)5);
   }

   static void updateBattleTurn(Actor ld) {
     Actor a1 = ld.children[0];
     if(isKeyJustPressed(524288)) {
       ld.exit();
     } else {
       changeSelection(ld.selectionSlot, activeCount, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(264224), false);
       if(pendingSelect >= 0) {
         int memberIndex = findActor(0, pendingSelect, 12, 1);
         Unit member;
         // flags[13] marks a member as ready. Pressing confirm on a ready member withdraws it, and
         // on an unready one adds it.
         if((member = partyMembers[memberIndex]).flags[13] == 1) {
           setActorSubIndex(memberIndex, 0);
           if(readyCount > 1 && pendingSelect != 0) {
             int i = 0;

             // After a withdrawal, this counts the ready members who still have positive stats[3].
             // If none remain, the member is restored and message 946 explains why.
             for(int j = 0; j < 6; ++j) {
               if(partyMembers[j].flags[13] == 1 && partyMembers[j].stats[3] > 0) {
                 ++i;
               }
             }

             if(i == 0) {
               setActorSubIndex(memberIndex, 1);
               a1.show();
               messageId = 946;
             }
           } else {
             setActorSubIndex(memberIndex, 1);
             a1.show();
             messageId = 945;
           }

           countParty();
         } else if(readyCount >= 3) {
           a1.show();
           messageId = 944;
         } else {
           setActorSubIndex(memberIndex, 1);
           countParty();
         }
       }

     }
   }

   static void drawMessage(Graphics g) {
     drawFramedPanel(g, 2401697, false, 32, 130, 176, 60, 218, 218, 218, 218, 220, 219);
     drawWrappedText(g, messageId, 120, 142, 17, 16248976, 10234122, 8, 0);
   }

   static void drawOptionValue(Graphics g) {
     int textX = 0;
     drawFramedPanel(g, 2401697, false, 32, 130, 176, 60, 218, 218, 218, 218, 220, 219);
     switch(optionTypes[currentChoice]) {
     case 1:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionOffsets[currentChoice] + 0, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionOffsets[currentChoice] + 0) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
       break;
     case 2:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionOffsets[currentChoice] + 30, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionOffsets[currentChoice] + 30) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
       break;
     case 3:
       drawOutlinedText(g, 928, 120, 142, 17, 10169116, 16044154);
       drawOutlinedString(g, (new StringBuffer()).append(optionLevels[currentChoice]).append("两").toString(), 120, 161, 17, 10169116, 16044154);
       break;
     case 4:
       drawOutlinedText(g, 927, 120, 142, 17, 10169116, 16044154);
       drawOutlinedText(g, optionOffsets[currentChoice] + 372, 105, 161, 17, 10169116, 16044154);
       textX = measureText(optionOffsets[currentChoice] + 372) + 105;
       drawOutlinedString(g, (new StringBuffer()).append("X").append(optionLevels[currentChoice]).toString(), textX, 161, 17, 10169116, 16044154);
     }

   }

   static void drawSelectionPanel(Graphics g) {
     drawFramedPanel(g, 2401697, false, 60, 130, 120, 60, 209, 209, 209, 209, 226, 225);
     drawOutlinedString(g, message, 120, 155, 65, 10169116, 16044154);
     int cursorX = 0;
     if(counterValues[23] == 0) {
       cursorX = 90;
     } else {
       cursorX = 150;
     }

     drawHudFrame(g, 811621, cursorX - 10, 165, 20, 20);
     drawOutlinedText(g, 915, 90, 180, 65, 16044154, 10169116);
     drawOutlinedText(g, 916, 150, 180, 65, 16044154, 10169116);
   }

   static void releasePlayer() {
     if(null != player) {
       player.isRoot = false;
       player.dispose();
     }

     player = null;
   }

   static void updateFadeOut(Actor ld) {
      ld.timer--;
      if(isKeyJustPressed(2080) || ld.timer < 0) {
		 currentChoice++;
      	 // The timer restarts at 36 ticks for the next step. Either the key or the timeout
      	 // advances it.
      	 ld.timer = 36;
         ld.exit();
         ld.visible = false;
         ld.confirmed = 1;
      }
   }

   static void updateWaitStep(Actor ld) {
     ld.timer--;
      if(isKeyJustPressed(2080) || ld.timer < 0) {
        currentChoice++;
        ld.timer = 36;
        // The wait closes only after every choice up to choiceLimit has been shown.
        if(currentChoice >= choiceLimit) {
          ld.exit();
        }
      }
   }

   static void updateHitReaction(Actor ld) {
     if(isKeyJustPressed(2080)) {
        ld.active = false;
        ld.closeAction = 1;
        if(null != ld.parent) {
            ld.parent.active = true;
        }
        // A root actor also releases the global player on close.
        if(ld.isRoot) {
            releasePlayer();
        }
      }
   }

   private static void assignTeamSlot(int slot, Actor ld) {
     ld.primaryData = null;
     ld.secondaryData = null;
     switch(slot) {
       case 0:
         ld.primaryData = firstSlotNode.data;
         ld.secondaryData = firstSlotNode.data;
         break;
       case 1:
         ld.primaryData = secondSlotNode.data;
         ld.secondaryData = secondSlotNode.data;
         break;
       case 2:
         ld.primaryData = thirdSlotNode.data;
         ld.secondaryData = thirdSlotNode.data;
         break;
       case 3:
         ld.primaryData = fourthSlotNode.data;
         ld.secondaryData = fourthSlotNode.data;
         break;
       default:
         return;
     }
   }

   static void updateSelectWait(Actor ld) {
       // Slot 23 holds a yes/no choice with wrapping. Choice 0 confirms and 1 declines, and the
       // back key acts like decline.
       changeSelection(23, 2, isKeyJustPressed(4112), isKeyJustPressed(1032), isKeyJustPressed(2080) | isKeyJustPressed(262144), true);
       switch(pendingSelect) {
       case 0:
         ld.complete();
         ld.closeAction = 1;
         ld.confirmed = 1;
         break;
       case 1:
         ld.complete();
         ld.confirmed = 0;
         ld.closeAction = 2;
         break;
       default:
         break;
       }
       if(isKeyJustPressed(524288)) {
         ld.complete();
         ld.closeAction = 2;
         ld.confirmed = 0;
       }
   }

   static void drawMemberPanel(Graphics g, Actor ld) {
     drawFramedPanel(g, 2401697, false, 60, 130, 120, 60, 209, 209, 209, 209, 226, 225);
     if(ld.textId >= 0) {
       drawOutlinedText(g, ld.textId, 120, 155, 65, 10169116, 16044154);
     }

     int cursorX = 0;
     if(counterValues[ld.selectionSlot] == 0) {
       cursorX = 90;
     } else {
       cursorX = 150;
     }

     drawHudFrame(g, 811621, cursorX - 10, 165, 20, 20);
     drawOutlinedText(g, 915, 90, 180, 65, 16044154, 10169116);
     drawOutlinedText(g, 916, 150, 180, 65, 16044154, 10169116);
   }

   /**
    * Indices are rebuilt from the flags. flags[12] marks members listed in the menu and flags[13]
    * marks ready ones.
    */
   static void countParty() {
     activeCount = 0;
     readyCount = 0;

     for(int i = 0; i < 6; ++i) {
       if(partyMembers[i].flags[12] == 1) {
         activeIndices[activeCount] = i;
         ++activeCount;
       }

       if(partyMembers[i].flags[13] == 1) {
         readyIndices[readyCount] = i;
         ++readyCount;
       }
     }
   }

   static void updateMemberSwap(Actor ld) {
     Actor heroActor = ld.children[0];
     int previous = counterValues[1];
     changeSelection(1, 6, isKeyJustPressed(4112), isKeyJustPressed(1032), isKeyJustPressed(264224), true);
     // A changed hero selection replaces child 0 with a freshly built actor for the new slot.
     if(previous != counterValues[1]) {
        heroActor.dispose();
        ld.removeChild(0);
        int index = mapSlot(counterValues[1]);
        Actor heroSwap;
        (heroSwap = Actor.create()).init(index);
        ld.addChild(heroSwap);
        heroActor.visible = true;
     }

     if(pendingSelect >= 0) {
       heroActor.show();
     }
     if(isKeyJustPressed(524288)) {
       ld.complete();
     }

   }

   static void drawSaveScreen(Graphics g) {
     drawFramedPanel(g, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
     drawFramedPanel(g, -15828336, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
     drawFramedPanel(g, -15828336, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
     drawSpriteStrip(g, 0, 6, 43, 60, 25, 0, counterValues[1]);
     spriteSheet.drawFrame(g, 54, 97, 250, 0);
     drawNumber(g, 0, false, gold, 109, 251, 20);
   }

  static void updateConfirm(Actor ld) {
      changeSelection(2, activeCount, isKeyJustPressed(4112), isKeyJustPressed(1032), false, true);
      if(isKeyJustPressed(524288)) {
        ld.exit();
        // Leaving resets the cursor so the menu reopens at its first entry.
        counterValues[ld.selectionSlot] = 0;
      }
   }

   static void drawPartyMenu(Graphics g, Actor ld) {
     // counterValues[2] indexes the active list, so this needs activeCount above zero.
     int slot = activeIndices[counterValues[2]];
     drawPortrait(g, slot, 38, 80);
     drawNameTag(g, slot, 92, 82);
     drawMemberInfo(g, partyMembers[slot], 95, 107);
     drawGauge(g, partyMembers[slot].stats[12], 38, 150, 55, 20);
     drawHpStats(g, slot);
     drawMpStats(g, slot);
     drawSkillRows(g, slot, 38, 174);
     drawStatBars(g, slot, 114, 174);
     drawLabelBox(g, 127, 224);
     drawScrollArrows(g, ld, -1, -1, -1, 123, 186, 229);
     drawArrows(g, ld, 45, 249);
   }

   private static void drawLabelBox(Graphics g, int x, int y) {
     drawFramedPanel(g, -15828336, false, x, y, 60, 20, 209, 209, 209, 209, 212, 210);
     spriteSheet.draw(g, 132, 228, 24);
   }

   private static void drawStatBars(Graphics g, int slot, int x, int y) {
     for(int i = 0; i < 2; ++i) {
       drawFramedPanel(g, -15452590, false, x + 50, y + i * 24, 40, 20, 224, 224, 224, 224, 226, 225);
       drawFramedPanel(g, -15828336, false, x, y + i * 24, 60, 20, 209, 209, 209, 209, 212, 210);
       spriteSheet.drawFrame(g, 113 + i, x + 5, y + i * 23 + 3, 0);
       drawNumber(g, 0, false, partyMembers[slot].stats[7 + i], 198, 173 + i * 24 + 8, 24);
     }

   }

   private static void drawSkillRows(Graphics g, int slot, int x, int y) {
     for(int i = 0; i < 3; ++i) {
       drawFramedPanel(g, -15452590, false, x + 30, y + i * 24, 40, 20, 224, 224, 224, 224, 226, 225);
       drawFramedPanel(g, -15828336, false, x, y + i * 24, 40, 20, 209, 209, 209, 209, 212, 210);
       spriteSheet.drawFrame(g, 46 + i, x + 5, y + i * 24 + 3, 0);
       drawNumber(g, 0, false, partyMembers[slot].stats[9 + i], 103, 166 + i * 24 + 15, 24);
     }

   }

   private static void drawMemberInfo(Graphics g, Unit unit, int x, int y) {
     int offsetX = 24;
      spriteSheet.draw(g, x, y, 12);
      for(int i = 0; i < 3; ++i) {
         spriteSheet.drawFrame(g, 45, x + 1 + offsetX, y + 17, 0);
         offsetX += 24;
      }

      spriteSheet.drawFrame(g, 44, x + 1, y + 17, 0);
      spriteSheet.drawFrame(g, 44, x + 82, y + 17, 2);
      spriteSheet.drawFrame(g, 34, x + 62, y + 4, 0);
      drawNumber(g, 0, false, unit.stats[1], x + 62, y + 4, 24);
      drawNumber(g, 0, false, unit.stats[2], x + 69, y + 4, 20);
      g.setColor(highlightColor);
      // Progress bar width in pixels, 0..100 between stats[0] and stats[2]
      int barWidth = (unit.stats[1] - unit.stats[0]) * 100 / (unit.stats[2] - unit.stats[0]);
      g.drawLine(x + 3, y + 19, x + 3 + barWidth, y + 19);
      g.drawLine(x + 3, y + 20, x + 3 + barWidth, y + 20);
   }
}
