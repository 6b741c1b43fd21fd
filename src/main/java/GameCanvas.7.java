import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
   static Scene currentScene;
   static Actor _player = null;
   static Actor _secondaryActor = null;
   static Actor _actorZ = null;
   static Actor _script = null;
   static Actor _boss = null;
   static int _sceneState;
   static short _cameraX2;
   static short _battleFrame;
   static int _menuIndex = 0;
   static int _menuTarget = -1;
   static PoolNode _inventoryList = null;
   static PoolNode _equipmentList = null;
   static PoolNode _skillList = null;
   static PoolNode effectItems = null;
   static PoolNode bulletList = null;
   static PoolNode deadList = null;
   static PoolNode _spareList = null;
   static int _cursorRow = 0;
   static byte[] _stageData;
   static byte[] _mapData;
   static int[] _slotValues = new int[16];
   static byte[] _slotTypes = new byte[16];
   static short[] _slotIds = new short[16];
   static int gold = 0;
   static short[] _tileData = null;
   static long _frameCounter = 0L;
   static int _loadStep = 0;
   static int[] flagTable = new int[190];
   static Unit uiSprite = null;
   static int _drawCount = 0;
   static Unit[] allUnits = new Unit[256];
   static Unit[] partyMembers = null;
   static Unit _background = null;
   static Unit[] playerUnits = null;
   static Unit[] enemyUnits = null;
   static Unit cursorSprite = null;
   static int _pathStatus = 0;
   static Unit[] _spriteQueue = new Unit[16];
   static int _spriteCount = 0;
   static Unit[] iconSprites = null;
   static int[][] enemyTable;
   static int[][] itemTable;
   static int[][] skillTable;
   static int[][] formationTable;
   static int[][] shopTable;
   static int[] eventStack = new int[64];
   static int[] actionQueue = new int[128];
   static int _actionCount = 0;
   static int[] flagTable2 = null;
   static int _currentMode = 0;
   static int _previousMode = -1;
   static int[] orderList = new int[6];
   static int enemyCount2;
   static int _firstUnitIndex = 0;
   static Image _backgroundImage2;
   static int _battlePhase = 0;
   static boolean _resultPending = false;
   static int _dialogFlag = 0;
   static int _activeIndex = 0;
   static int _inputMode = 0;
   static int[] eventQueue = new int[1024];
   static int _eventCount = 0;
   static int _eventCursor = 0;
   static Unit _activeSprite = null;
   static int _actionType = 0;
   static int _actionTimer;
   static int[] _drawCommands = new int[80];
   static int _clipMask = 0;
   static int _clipShift = 0;
   static int _actionCost = 0;
   static int _actionFlags2 = 0;
   static int[] _counterValues = new int[36];
   static int[] _equipBonus = new int[44];
   static byte[] _byteArgs = new byte[2];
   static boolean _flagLayout = false;

   private static void applyBattleResult() {
      int var2;
      int var3;
      int var4;
      switch(_battlePhase) {
      case 0:
         var2 = 0;
         int[] var12 = new int[6];
         _actionCount = 0;

         int var13;
         for(var13 = 0; var13 < 3; ++var13) {
            if ((var4 = formationTable[flagTable2[2]][0 + var13]) >= 0) {
               var2 = (var2 + enemyTable[var4][3]) * flagTable[4];

               for(int var6 = 0; var6 < 6; ++var6) {
                  byte var5;
                  if ((partyMembers[var6].stats[21] & 1) == 0) {
                     if (partyMembers[var6].attrs[13] == 1) {
                        var5 = 100;
                     } else if (partyMembers[var6].attrs[12] == 1) {
                        var5 = 10;
                     } else {
                        var5 = 0;
                     }
                  } else {
                     var5 = 0;
                  }

                  if (partyMembers[var6].stats[12] >= flagTable[3] - 1) {
                     var5 = 0;
                  }

                  int var14 = var5 * (10 - Math.min(10, Math.max(0, partyMembers[var6].stats[12] - enemyTable[var4][2]))) / 10;
                  var12[var6] += enemyTable[var4][5] * var14 / 100;
               }

               for(int var7 = 0; var7 < 3; ++var7) {
                  int var8;
                  int var9;
                  int var10;
                  if ((var8 = enemyTable[var4][18 + (var7 << 1)]) >= 0 && (var9 = enemyTable[var4][19 + (var7 << 1)]) > 0 && (var10 = randomRange(0, 100)) <= var9) {
                     addCount(var8, 1);
                  }
               }
            }
         }

         for(var13 = 0; var13 < _actionCount; ++var13) {
            int var20 = 0;
            var3 = getIdType(actionQueue[var13 << 1] & '\uffff');
            var4 = getIdIndex(actionQueue[var13 << 1]);
            PoolNode var19;
            if (var3 == 4 && (var19 = effectItems.findByKey(var4)) != null && var19.value >= shopTable[var4][0]) {
               var20 = 1;
            }

            if (var20 == 0) {
               if (var3 == 1 && itemTable[var4][4] == 1) {
                  var3 = 5;
               }

               if (var3 == 4 && actionQueue[(var13 << 1) + 1] >= shopTable[var4][0]) {
                  actionQueue[(var13 << 1) + 1] = shopTable[var4][0];
               }

               queueEvent(4, actionQueue[(var13 << 1) + 1], actionQueue[var13 << 1], 0);
               addItem(var4, var3, actionQueue[(var13 << 1) + 1]);
            }
         }

         queueEvent(5, var2, 0, 0);
         gold += var2;

         for(var4 = 0; var4 < 6; ++var4) {
            if (var12[var4] > 0) {
               var12[var4] *= flagTable[0];
               boolean var15 = false;
               if (partyMembers[var4].attrs[13] == 1) {
                  var15 = true;
               } else {
                  var15 = false;
               }

               if (var15) {
                  queueEvent(0, var4, var12[var4], 0);
               }

               advanceAnim(var4, var12[var4], var15);
            }
         }
         break;
      case 1:
         queueEvent(7, 0, 0, 0);
         break;
      case 2:
         queueEvent(6, 0, 0, 0);
      }

   }

   private static void nextTurn() {
      do {
         ++_dialogFlag;
         _activeIndex = orderList[_dialogFlag % enemyCount2];
         _activeSprite = playerUnits[_activeIndex];
      } while((_activeSprite.stats[21] & 1) != 0);

      _currentMode = 0;
   }

   private static void selectInputMode() {
      if (_activeSprite.status[18] <= 0) {
         if (_activeSprite.status[19] > 0) {
            _inputMode = 3;
            return;
         }

         if (_activeSprite.stats[20] == 0) {
            _inputMode = 0;
            return;
         }
      }

      _inputMode = 1;
   }

   private static void queueEvent(int var0, int var1, int var2, int var3) {
      int var4 = _eventCount << 2;
      eventQueue[var4 + 0] = var0;
      eventQueue[var4 + 1] = var1;
      eventQueue[var4 + 2] = var2;
      eventQueue[var4 + 3] = var3;
      ++_eventCount;
   }

   private static void endBattle() {
      finishBattle();
      uiSprite.setAnimation(0);
      uiSprite.setPosition(220, 310);
      uiSprite.active = true;
   }

   private static void finishBattle() {
      switch(_battlePhase) {
      case 0:
         cleanupBattle();
         setNextPhase((byte)0);
         break;
      case 1:
         cleanupBattle();
         if (flagTable2[1] == 1) {
            flagTable[187] = 1;

            for(int var0 = 0; var0 < 6; ++var0) {
               Unit var1;
               if ((var1 = partyMembers[var0]).attrs[13] == 1) {
                  var1.stats[3] = Math.max(var1.stats[3], 1);
                  var1.stats[21] = 0;
               }
            }

            setNextPhase((byte)0);
         } else {
            setState((byte)14);
         }
         break;
      case 2:
         cleanupBattle();
         setNextPhase((byte)0);
      }

      _resultPending = false;
   }

   private static void updateMessage() {
      _player.update();
      if (null != _player) {
         _clipMask |= 512;
      } else {
         setMode(_previousMode);
      }
   }

   private static void processNextEvent() {
      if (_eventCursor >= _eventCount) {
         _loadStep = 0;
         setMode(5);
      } else {
         int var0 = _eventCursor << 2;
         switch(eventQueue[var0]) {
         case 0:
            eventStack[2] = eventQueue[var0 + 1];
            eventStack[1] = eventQueue[var0 + 2];
            _player = Actor.create();
            _player.setType(14);
            setMode(13);
            break;
         case 2:
            eventStack[2] = eventQueue[var0 + 1];
            eventStack[1] = eventQueue[var0 + 2];
            _player = Actor.create();
            _player.setType(15);
            setMode(13);
            break;
         case 3:
            eventStack[2] = eventQueue[var0 + 1];
            eventStack[3] = eventQueue[var0 + 2];
            _player = Actor.create();
            _player.setType(18);
            setMode(13);
            break;
         case 4:
            int var1 = getIdType(eventQueue[var0 + 2] & '\uffff');
            int var2 = getIdIndex(eventQueue[var0 + 2]);
            eventStack[0] = var1;
            eventStack[2] = var2;
            eventStack[1] = eventQueue[var0 + 1];
            _player = Actor.create();
            _player.setType(13);
            setMode(13);
            break;
         case 5:
            eventStack[0] = 3;
            eventStack[1] = eventQueue[var0 + 1];
            _player = Actor.create();
            _player.setType(13);
            setMode(13);
            break;
         case 7:
            eventStack[0] = 922;
            _player = Actor.create();
            _player.setType(16);
            setMode(13);
         }

         if (_player != null) {
            _player.modal = true;
            _player.blocking = true;
            _player.autoAdvance = true;
            _player.visible = true;
         }

         ++_eventCursor;
      }
   }

   private static void handleResultInput() {
      if (isKeyJustPressed(2080)) {
         switch(_actionType) {
         case 3:
            _battlePhase = 2;
            applyBattleResult();
            setMode(4);
            break;
         case 4:
            setMode(12);
            break;
         case 5:
            setMode(2);
         }

      }
   }

   private static void cleanupBattle() {
      if (_flagLayout) {
         stopMusic();
      }

      int var1;
      for(var1 = 0; var1 < enemyCount2; ++var1) {
         Unit var3 = playerUnits[var1];

         for(int var4 = 0; var4 < 44; ++var4) {
            var3.status[var4] = 0;
         }

         if (var3.stats[20] == 0) {
            var3.effectList.next = null;
         } else {
            var3.stats = null;

            PoolNode var2;
            for(PoolNode var5 = var3.effectList.next; null != var5; var5 = var2) {
               var2 = var5.next;
               var5.unlink();
               var5.release();
            }
         }
      }

      PoolNode var7 = deadList.next;
      while (null != var7) {
         addItem(var7.key, 1, var7.value);
         PoolNode var2 = var7;
         var7 = var7.next;
         var2.unlink();
         var2.reset();
         var2.release();
      }

      deadList.next = null;

      for(PoolNode var6 = bulletList.next; var6 != null; var6 = var6.next) {
         var6.release();
      }

      bulletList.next = null;
      _actorZ.release();
      _actorZ = null;
      _script = null;
      _boss.release();
      _boss = null;
      _activeSprite = null;
      if (_flagLayout) {
         playTrack(_byteArgs[0]);
      } else {
         stopMusic();
      }
   }

   private static void drawUnits(Graphics var0) {
      int var1;
      if ((_clipShift & 1) != 0) {
         var0.drawImage(_backgroundImage2, 0, 0, 0);
         _background.draw(var0, 0, 0);
      }

      sortObjects(0, _drawCount - 1);

      for(var1 = 0; var1 < _drawCount; ++var1) {
         Unit var2;
         if ((var2 = allUnits[var1]).attrs[1] == 1) {
            if ((_clipShift & 2) != 0) {
               var2.draw(var0, 0, 0);
            }

            if ((_clipShift & 4) != 0) {
               if ((var2.stats[21] & 1) == 0) {
                  drawRectOutline(var0, -16777216, var2.drawX - 15 - 1, var2.drawY - 65 - 1, 31, 3);
                  fillBox(var0, -1, var2.drawX - 15, var2.drawY - 65, 30, 2);
                  fillBox(var0, -65536, var2.drawX - 15, var2.drawY - 65, 30 * var2.stats[3] / var2.stats[4], 2);
               }

               for(int var3 = 0; var3 < 4; ++var3) {
                  if (var2.status[22 + var3] > 0) {
                     uiSprite.drawFrame(var0, 55 + var3, var2.drawX + var3 * 11 - 22, var2.drawY - 80, 0);
                  }
               }
            }
         }
      }

   }

   private static void drawPopups(Graphics var0) {
      int var1 = 0;

      for(int var2 = 0; var2 < _actionTimer; ++var2) {
         var1 = var2 * 5;
         switch(_drawCommands[var1 + 4]) {
         case 0:
         case 1:
         case 2:
            drawNumber(var0, _drawCommands[var1 + 3], true, _drawCommands[var1 + 2], _drawCommands[var1 + 0], _drawCommands[var1 + 1], 20);
            break;
         case 3:
            uiSprite.drawFrame(var0, _drawCommands[var1 + 3], _drawCommands[var1 + 0], _drawCommands[var1 + 1], 0);
         }
      }

   }

   private static void drawAllEffects(Graphics var0) {
      for(int var1 = 0; var1 < enemyUnits.length; ++var1) {
         if (!enemyUnits[var1].finished) {
            enemyUnits[var1].draw(var0, 0, 0);
         }
      }

   }

   private static void drawActiveEffect(Graphics var0) {
      if (!enemyUnits[_activeIndex].finished) {
         enemyUnits[_activeIndex].draw(var0, 0, 0);
      }

   }

   private static void drawBattle(Graphics var0) {
      if (_currentMode != 5) {
         drawUnits(var0);
         drawEffects(var0);
      }

      Unit var1 = _activeSprite;

      if (_player != null) {
         _player.draw(var0);
      }

      int var2;
      switch(_currentMode) {
      case 1:
         drawPopups(var0);
         break;
      case 2:
         if ((_clipShift & 8) != 0) {
            uiSprite.drawFrame(var0, 49, var1.homeX - 30 + (int)_frameCounter % 2, var1.homeY - 30, 0);
         }
         break;
      case 3:
         var2 = _firstUnitIndex;
         int var3 = _actionCost > 0 ? _actionCost : countAliveOnSide(playerUnits[var2].stats[20]);

         for(int var4 = 0; var4 < var3 && var2 >= 0; var2 = nextReachableIndex(var2, 1, true), ++var4) {
            if (var2 >= 0 && (_pathStatus & 1 << var2) != 0 && (_clipShift & 8) != 0) {
               Unit var5;
               if ((var5 = playerUnits[var2]).stats[20] == 0) {
                  uiSprite.drawFrame(var0, 49, var5.homeX - 30 + (int)_frameCounter % 2, var5.homeY - 30, 0);
               } else {
                  uiSprite.drawFrame(var0, 49, var5.homeX + 30 + (int)_frameCounter % 2, var5.homeY - 30, 2);
               }
            }
         }
         break;
      case 6:
         drawMenuScreen();
         break;
      case 7:
         drawAllEffects(var0);
         break;
      case 8:
         drawPopups(var0);
         break;
      case 10:
         drawActiveEffect(var0);
         break;
      case 14:
      case 15:
         if (_player != null) {
            _player.draw(var0);
         }
      case 4:
      case 5:
      case 9:
      default:
      }

      drawHud(var0);
   }

   private static void drawMenuScreen() {
      drawScreen(1);
   }

   private static void drawHud(Graphics var0) {
      Unit var2 = _activeSprite;
      int var3;
      if ((_clipMask & 256) != 0) {
         fillBox(var0, -16777216, 0, 252, 240, 68);
         drawMessagePanel(var0);
      }

      if ((_clipMask & 1) != 0) {
         drawFramedPanel(var0, -15452590, false, 0, 252, 240, 68, 222, 222, 222, 222, 247, 248);
         uiSprite.drawFrameAt(var0, 4, 257, 59);
         uiSprite.drawFrameAt(var0, 140, 257, 59);
         uiSprite.drawFrameAt(var0, 140, 303, 58);
      }

      if ((_clipMask & 8) != 0) {
         iconSprites[var2.attrs[3]].drawFrameAt(var0, 0, 215, 0);
      }

      int var1;
      if ((_clipMask & 32) != 0 && (var2.stats[27] & 2) != 0) {
         uiSprite.drawFrame(var0, 65, 5, 294, 0);
         var1 = 43 * var2.stats[3] / var2.stats[4];
         fillBox(var0, -16777216, 28 + var1, 305, 43 - var1, 2);
         var1 = 43 * var2.stats[5] / var2.stats[6];
         fillBox(var0, -16777216, 28 + var1, 316, 43 - var1, 2);
      }

      if ((_clipMask & 64) != 0) {
         uiSprite.drawFrame(var0, 21, 46, 297, 0);
         drawNumber(var0, 10, false, var2.stats[3], 46, 297, 24);
         drawNumber(var0, 10, false, var2.stats[4], 50, 297, 20);
         uiSprite.drawFrame(var0, 21, 46, 308, 0);
         drawNumber(var0, 10, false, var2.stats[5], 46, 308, 24);
         drawNumber(var0, 10, false, var2.stats[6], 50, 308, 20);
      }

      if ((_clipMask & 128) != 0) {
         var1 = _cursorRow;

         for(var3 = 0; var3 < enemyCount2; ++var3) {
            int var5 = (_dialogFlag + var3 + 1) % enemyCount2;
            int var6 = orderList[var5];
            Unit var4;
            if (((var4 = playerUnits[var6]).stats[21] & 1) == 0) {
               drawFramedPanel(var0, -13520426, false, var1, 273, 52, 47, 224, 224, 224, 224, 226, 225);
               iconSprites[var4.attrs[3]].drawFrameAt(var0, var1 + 4, 276, 4);
               drawStatusNumbers(var0, var1, var4);
               drawStatusBars(var0, var1, var4);
               var1 += 54;
            }
         }
      }

      _actorZ.draw(var0);
      int var7;
      if (flagTable2[3] == 1) {
         for(var3 = var7 = 0; var7 < _spriteCount; ++var7) {
            _spriteQueue[var7].updateFrame();
            _spriteQueue[var7].draw(var0, 0, 0);
         }
      }

      if ((_clipMask & 4) != 0) {
         var1 = (int)((long)(_frameCounter % 2L + 70L) + _counterValues[16] % 6 * 25);
         uiSprite.drawFrame(var0, 49, var1, 252, 0);
      }

      if ((_clipMask & 512) != 0) {
         _player.draw(var0);
      }

   }

   private static void drawStatusBars(Graphics var0, int var1, Unit var2) {
      drawRectOutline(var0, -16777216, var1 + 4 - 1, 302, 44, 3);
      drawRectOutline(var0, -16777216, var1 + 4 - 1, 313, 44, 3);
      fillBox(var0, -1, var1 + 4, 303, 43, 2);
      fillBox(var0, -1, var1 + 4, 314, 43, 2);
      fillBox(var0, -65536, var1 + 4, 303, 43 * var2.stats[3] / var2.stats[4], 2);
      fillBox(var0, -16759585, var1 + 4, 314, 43 * var2.stats[5] / var2.stats[6], 2);
   }

   private static void drawStatusNumbers(Graphics var0, int var1, Unit var2) {
      int var3 = var1 + 24;
      uiSprite.drawFrame(var0, 33, var3, 296, 0);
      drawNumber(var0, 22, false, var2.stats[3], var3, 296, 24);
      drawNumber(var0, 22, false, var2.stats[4], var3 + 3, 296, 20);
      uiSprite.drawFrame(var0, 33, var3, 307, 0);
      drawNumber(var0, 22, false, var2.stats[5], var3, 307, 24);
      drawNumber(var0, 22, false, var2.stats[6], var3 + 3, 307, 20);
   }

   static void drawCommandBar(Graphics var0, Actor var1) {
      if ((_clipMask & 2) != 0) {
         for(int var2 = 0; var2 < 5; ++var2) {
            drawFramedPanel(var0, -15828336, false, 80 + var2 * 25, 252, 25, 20, 209, 209, 209, 209, 212, 210);
            uiSprite.drawFrame(var0, 60 + var2, 83 + var2 * 25, 254, 0);
         }

         if (var1.mode == 6) {
            uiSprite.drawFrameAt(var0, 221, 257, 51);
         }

      }
   }

   private static int getTargetFlags(int var0, int var1) {
      short var2 = 0;
      int var3;
      switch(var0) {
      case 0:
         var2 = 34;
         break;
      case 1:
         var2 = 0;
         var3 = skillTable[var1][0];
         switch(var3) {
         case 0:
            var2 = 33;
            break;
         case 1:
            var2 = 34;
            break;
         case 2:
            var2 = 36;
         }
         break;
      case 2:
         _actionFlags2 = 0;
         var2 = 0;
         var3 = itemTable[var1][2];
         switch(var3) {
         case 0:
            var2 = 33;
            break;
         case 1:
            var2 = 34;
         }

         for(int var4 = 5; var4 <= 7; var4 += 2) {
            if (itemTable[var1][var4] == 17) {
               var2 |= 16;
               var2 &= -33;
               break;
            }
         }
      }

      return var2;
   }

   private static int buildTargetMask(int var0) {
      int var1 = 0;
      int var2 = playerUnits[_activeIndex].stats[20];

      for(int var3 = 0; var3 < enemyCount2; ++var3) {
         Unit var4 = playerUnits[var3];
         var1 |= 1 << var3;
         if ((var0 & 16) != 0 && (var4.stats[21] & 1) == 0) {
            var1 &= -1 - (1 << var3);
         } else if ((var0 & 32) != 0 && (var4.stats[21] & 1) != 0) {
            var1 &= -1 - (1 << var3);
         } else if ((var0 & 4) != 0 && var3 != _activeIndex) {
            var1 &= -1 - (1 << var3);
         } else if ((var0 & 8) != 0 && var3 == _activeIndex) {
            var1 &= -1 - (1 << var3);
         } else if ((var0 & 1) != 0 && var4.stats[20] != var2) {
            var1 &= -1 - (1 << var3);
         } else if ((var0 & 2) != 0 && var4.stats[20] == var2) {
            var1 &= -1 - (1 << var3);
         }
      }

      return var1;
   }

   private static int countAliveOnSide(int var0) {
      int var1 = 0;

      for(int var2 = 0; var2 < enemyCount2; ++var2) {
         if ((playerUnits[var2].stats[21] & 1) == 0 && playerUnits[var2].stats[20] == var0) {
            ++var1;
         }
      }

      return var1;
   }

   private static boolean updateEffects() {
      boolean var0 = true;

      int var1;
      for(var1 = 0; var1 < enemyCount2; ++var1) {
         if (!enemyUnits[var1].finished) {
            enemyUnits[var1].advance();
            var0 = false;
         }
      }

      if (null != cursorSprite && !cursorSprite.finished) {
         cursorSprite.advance();
         var0 = false;
      }

      return var0;
   }

   private static void drawEffects(Graphics var0) {
      int var1;
      for(var1 = 0; var1 < enemyCount2; ++var1) {
         if (!enemyUnits[var1].finished && enemyUnits[var1].attrs[1] == 1) {
            enemyUnits[var1].draw(var0, 0, 0);
         }
      }

      if (null != cursorSprite && !cursorSprite.finished && cursorSprite.attrs[1] == 1) {
         cursorSprite.draw(var0, 0, 0);
      }

   }

   private static void clearStatusEffects() {
      for(int var0 = 0; var0 < 44; ++var0) {
         _equipBonus[var0] = 0;
      }

   }

   private static void rollStatusEffects(int var0, Unit var1) {
      clearStatusEffects();

      for(int var6 = 3; var6 <= 6; var6 += 3) {
         int var2;
         int var7 = skillTable[var0][var6];
         var2 = skillTable[var0][var6 + 1];
         int var8 = skillTable[var0][var6 + 2];
         int var9 = randomRange(0, 100);
         if (var7 != 0 && var9 < var8) {
            _equipBonus[var7] = var2;
         }
      }

      if (_equipBonus[17] > 0 && (var1.stats[21] & 1) == 0) {
         _equipBonus[17] = 0;
      }

      if ((_equipBonus[2] > 0 || _equipBonus[10] > 0) && var1.stats[3] == var1.stats[4]) {
         _equipBonus[2] = 0;
         _equipBonus[10] = 0;
      }

      if ((_equipBonus[3] > 0 || _equipBonus[11] > 0) && var1.stats[5] == var1.stats[6]) {
         _equipBonus[3] = 0;
         _equipBonus[11] = 0;
      }

   }
}
