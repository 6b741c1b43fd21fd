import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {

	static Level stage;

	static Actor player  = null, 
			 actorZ = null,
			 activeScript = null;

	static int cursor, cameraX, battleWidth, battleHeight;

	static short    cameraX2, cameraY, 
					battleFrame;

	static int battleStep;

	static short maxCameraY;

	static Unit focusSprite = null;

	static PoolNode buffList = null;

	static PoolNode debuffList = null;

	static PoolNode enemyList  = null;

	static PoolNode effectItems  = null;

	static PoolNode deadList   = null;
	static PoolNode deckSlots  = null;

	static int[] actorFlags = new int[ 16 ];

	static byte[]  byteStats  = new byte[ 16 ];
	static short[] shortStats = new short[ 16 ];
	static int pageIndex = 0;
	static int gold = 0;
	static int eventTimer = 0;

	static int featureFlags = 0;

	static int[] cardCounts = null;

	static byte[] actionFlags = null;

	static int[] entityTypes  = null;

	static int[] atkTable; 
	static int[] defTable;
	static int[] entityLevels;
	static int[] commandStarts;
	static short[] argumentPool;
	static short[] argumentOffsets;
	static short[] damageTable;
	static int selectedSlot  = -1;
	static int currentMusic  = -1;

	static int    imageCount = 0;
	static byte[] imageKeys;

	static boolean needsRedraw;

	static Image[] tileImages;

	static DataInputStream reader;

	// Loading screen
	static int loadStep = 0;

	static int focusIndex = -1,
			 mapCount = -1;

	static int[] flagTable = new int[ 190 ];

	static int enemyCount = -1;

	static Unit[] actors = null;

	static Image[] imageCache = null;

	// Indicates whether an image resource is in use
	static boolean[] enabledFlags = null; 

	static Unit   spriteSheet = null;
	static Image  backImage = null;
	static Unit   dialogBox = null;
	static Image  backgroundImage = null;
	static Unit[] partyMembers = null;
	static Image  badgeImage = null;

	static Unit background = null;

	static Unit[] playerUnits = null, enemyUnits = null;
	static Unit cursorSprite = null;

	static int[][] unitTable;

	static int[][][] mapLayouts;

	static int[][] itemTable;

	static int[][] enemyTable;

	static int[][] formation;

	static int[][] npcTable;

	static int[][] unitTable2;

	static int[][] doorTable;

	static int[][] shopTable;

	static int[][] chestTable;

	static int objectCount = 0;

	static int itemCount = 0;

	static int npcCount = 0;
	static boolean dirty = false;

	static DataInputStream dataStream;
	static boolean battleFlag;
	static int fadeTimer;
	static int lastMapX  = -1, 
			   lastMapY  = -1;
	static Image backgroundImage2;
	static int chapterIndex = 0;

	static int[] counterValues = new int[36];
	
	static int messageId;

	static int[] choiceIds, effectXs, effectYs, choiceCounts;
	
	static int costAmount;
	static int[] equipBonus = new int[44];
	static byte[] byteArgs = new byte[2];

	static byte[][] midiTracks;
	static boolean flagLayout = false;
	static Player musicPlayer;
	static int musicTrack;

	/**
	 * Copies the buff list then the debuff list into the parallel effect arrays, so the arrays
	 * must hold at least both lists' lengths.
	 */
	private static int collectEffects() {
		int count = 0;
		PoolNode node = buffList.next;

		while(node != null) {
			effectXs[count] = node.key;
			effectYs[count] = node.flag;
			choiceCounts[count] = node.value;
			node = node.next;
			++count;
		}

		node = debuffList.next;

		while(node != null) {
			effectXs[count] = node.key;
			effectYs[count] = node.flag;
			choiceCounts[count] = node.value;
			node = node.next;
			++count;
		}

		return count;
	}

	static void updateAttack(Actor menu) {
		Actor list = menu.children[0];
		Actor prompt;
		if ((prompt = menu.children[1]).signal == 2) {
			prompt.signal = 0;
		} else {
			int entry;
			int value;
			if (prompt.signal == 1) {
				entry = counterValues[menu.counterSlot];
				value = counterValues[list.counterSlot];
				prompt.signal = 0;
				// Removing the chosen quantity from stock credits the running costAmount to gold
				// before the entry's count is reduced.
				addItem(effectXs[entry], effectYs[entry], -value);
				gold += costAmount;
				choiceCounts[entry] -= value;
				if (choiceCounts[entry] <= 0) {
					menu.count--;

					// Close the gap left by the used-up entry
					for(int j = entry; j < menu.count; ++j) {
						effectXs[j] = effectXs[j + 1];
						effectYs[j] = effectYs[j + 1];
						choiceCounts[j] = choiceCounts[j + 1];
					}

					// Scrolls up one line when the removed row was the only visible one below
					// scrollTop.
					if (counterValues[17] - menu.scrollTop == 0 && menu.scrollTop > 0) {
						--menu.scrollTop;
					}

					// Keeps the cursor on a valid row after the last entry is removed.
					if (entry == menu.count) {
						--counterValues[17];
					}
				}

				if (menu.count <= 0) {
					menu.active = false;
					menu.close();
					dirty = true;
				}
			} else {
				if (list.result == 1) {
					entry = counterValues[list.counterSlot];
					list.result = -1;
					if (entry > 0) {
						menu.focused = false;
						menu.setState(1);
						prompt.active = true;
					}
				} else if (list.choice != 0 && list.choice != 1) {
					// Opens the quantity list with count + 1 rows, so choices run from 0 to the
					// entry's full count.
					if (isKeyJustPressed(264224)) {
						entry = counterValues[menu.counterSlot];
						list.reset();
						costAmount = lookupCardValue(1, effectYs[entry], effectXs[entry]);
						counterValues[list.counterSlot] = 1;
						menu.position = 0;
						list.count = choiceCounts[entry] + 1;
						list.visibleCount = list.count;
					} else if (isKeyJustPressed(524288)) {
						menu.active = false;
						menu.close();
						dirty = true;
					} else {
						entry = counterValues[menu.counterSlot];
						// Moves the menu cursor, then the following checks shift scrollTop so the
						// cursor stays inside the visible window.
						value = collisionDistance(menu.counterSlot, menu.count, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
						if (entry > value) {
							if (value < menu.scrollTop) {
								--menu.scrollTop;
							}
						} else if (entry < value && value - menu.scrollTop >= menu.visibleCount) {
							++menu.scrollTop;
						}

					}
				} else {
					entry = counterValues[menu.counterSlot];
					list.reset();
					value = lookupCardValue(1, effectYs[entry], effectXs[entry]);
					// Choice 0 adds one unit's value to the running total and choice 1 subtracts
					// it.
					costAmount += list.choice == 0 ? value : -value;
					list.choice = -1;
				}
			}

		}
	}

	private static void startNewGame2() {
		player = Actor.obtain();
		player.setType(27);
		player.active = true;
		player.focused = true;
		player.visible = true;
		player.counterSlot = 12;
		// The last deck slot is not counted as a selectable entry.
		player.count = deckSlots.size() - 1;
		setNextPhase( (byte) 5 );
	}

	private static void startLevel(int mapId) {
		counterValues[1] = 3;
		player.children[0].setType(11);
		player.children[0].reset();
		player.children[0].children[0].reset();
		counterValues[26] = 0;
		player.children[0].children[0].scrollTop = 0;
		counterValues[6] = mapId;
		placeActor(counterValues[6], player.children[0].children[0]);
		prepareActor(player.children[0].children[0]);
	}

	/**
	 * Maps a party index 0..5 to its counter slot; any other index returns -1.
	 */
	private static int mapSlot(int index) {
		int slot = -1;
		switch(index) {
		case 0:
			slot = 6;
			break;
		case 1:
			slot = 7;
			break;
		case 2:
			slot = 8;
			break;
		case 3:
			slot = 11;
			break;
		case 4:
			slot = 9;
			break;
		case 5:
			slot = 10;
		}

		return slot;
	}

	private static int countActiveEffects() {
		int count = 0;

		for(int i = 0; i < 44; ++i) {
			if (equipBonus[i] > 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Applies the bonuses from loadModifiers, then clamps the two current stats to 0..their
	 * maximum.
	 */
	private static void applyModifiers(Unit unit) {
		int maxFirst = unit.stats[4];
		int maxSecond = unit.stats[6];
		int first = unit.stats[3];
		int second = unit.stats[5];
		int firstDelta = 0;
		int secondDelta = 0;

		for(int i = 0; i < 44; ++i) {
			if (equipBonus[i] > 0) {
				switch(i) {
				case 1:
					firstDelta -= equipBonus[i];
					break;
				case 2:
					firstDelta += equipBonus[i];
					break;
				case 3:
					secondDelta += equipBonus[i];
					break;
				case 9:
					firstDelta -= equipBonus[i];
					break;
				case 10:
					// Percentage bonuses scale the maximum, e.g. 25 with a maximum of 80 adds 20.
					firstDelta += equipBonus[i] * maxFirst / 100;
					break;
				case 11:
					secondDelta += equipBonus[i] * maxSecond / 100;
					break;
				case 17:
					unit.stats[21] = 0;
				}
			}
		}

		unit.stats[3] = Math.max(0, Math.min(first + firstDelta, maxFirst));
		unit.stats[5] = Math.max(0, Math.min(second + secondDelta, maxSecond));
		// A unit brought to 0 loses every effect from index 1 up; otherwise effects 26..43 are set
		// unless the matching bit in stats[24] blocks them.
		if (unit.stats[3] > 0) {
			for(int i = 26; i <= 43; ++i) {
				if (equipBonus[i] > 0) {
					// Bit i - 26 of stats[24] guards effect i, so effect 26 is guarded by bit 0.
					if ((unit.stats[24] & 1 << i - 26) == 0) {
						unit.effects[i] = equipBonus[i];
					}
				} else if (equipBonus[i] < 0) {
					unit.effects[i] = 0;
				}
			}
		} else {
			for(int i = 1; i < 44; ++i) {
				unit.effects[i] = 0;
			}
		}

	}

	/**
	 * An item with effect 17 only fits a unit with bit 0 of stats[21] set; that unit accepts only
	 * items whose first effect is 17. messageId names the refusal.
	 */
	private static boolean checkRequirements(int item, Unit unit) {
		int effect = 0;
		if ((unit.stats[21] & 1) == 0) {
			for(int column = 5; column <= 7; column += 2) {
				effect = itemTable[item][column];
				if (effect == 17) {
					messageId = 1009;
					return false;
				}
			}
		}

		if ((unit.stats[21] & 1) == 1) {
			for(int column = 5; column <= 7; column += 2) {
				effect = itemTable[item][column];
				if (effect == 17) {
					return true;
				}

				// Returns on the first column, so column 7 is never checked for such units.
				if (effect != 17) {
					messageId = 1010;
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Clears all 44 bonuses, then loads the item's two pairs; a later pair with the same effect
	 * overwrites the earlier one.
	 */
	private static void loadModifiers(int item, Unit unit) {

		for(int i = 0; i < 44; ++i) {
			equipBonus[i] = 0;
		}

		// Each item row holds two (effect, amount) pairs at columns 5/6 and 7/8
		for(int column = 5; column <= 7; column += 2) {
			int effect = itemTable[item][column];
			int amount = itemTable[item][column + 1];
			// The effect code indexes equipBonus directly and must be below 44.
			equipBonus[effect] = amount;
		}

		if (equipBonus[17] > 0 && (unit.stats[21] & 1) == 0) {
			equipBonus[17] = 0;
		}

		// Healing bonuses are dropped when the stat is already at its maximum.
		if ((equipBonus[2] > 0 || equipBonus[10] > 0) && unit.stats[3] == unit.stats[4]) {
			equipBonus[2] = 0;
			equipBonus[10] = 0;
		}

		if ((equipBonus[3] > 0 || equipBonus[11] > 0) && unit.stats[5] == unit.stats[6]) {
			equipBonus[3] = 0;
			equipBonus[11] = 0;
		}

	}

	/**
	 * Without force, equipping a positive id needs it in stock. The replaced item always goes back
	 * to stock.
	 */
	private static boolean setSlot(int member, int slot, int itemId, boolean force) {
		Unit unit = partyMembers[member];
		PoolNode node = findItem(2, itemId);
		if (!force && itemId >= 0) {
			if (null == node) {
				return false;
			}
		} else if (null != node) {
			// Takes one out of stock when it is held, so force can equip an item that is not
			// owned.
			addItem(itemId, 2, -1);
		}

		int previous = unit.stats[14 + slot];
		unit.stats[14 + slot] = itemId;
		if (previous >= 0) {
			addItem(previous, 2, 1);
		}

		return true;
	}

	/**
	 * Returns the node after which a new id is inserted in the list for that type; type 3 or
	 * unknown types leave head null.
	 */
	private static PoolNode getNode(int type, int id) {
		PoolNode head = null;
		switch(type) {
		case 0:
			head = enemyList;
			break;
		case 1:
			head = buffList;
			break;
		case 2:
			head = debuffList;
			break;
		case 4:
			head = effectItems;
			break;
		case 5:
			head = deadList;
		}

		return head.findInsertPoint(id);
	}

	/**
	 * Type 5 is not counted here and yields 0.
	 */
	static int countItems(int type) {
		int count = 0;
		PoolNode node = null;
		switch(type) {
		case 0:
			node = enemyList.next;
			break;
		case 1:
			node = buffList.next;
			break;
		case 2:
			node = debuffList.next;
			break;
		case 4:
			node = effectItems.next;
		}

		while(null != node) {
			node = node.next;
			++count;
		}

		return count;
	}

	private static PoolNode findItem(int type, int id) {
		PoolNode node = null;
		switch(type) {
		case 0:
			node = enemyList.next;
			break;
		case 1:
			node = buffList.next;
			break;
		case 2:
			node = debuffList.next;
			break;
		case 4:
			node = effectItems.next;
			break;
		case 5:
			node = deadList.next;
		}

		for(; null != node; node = node.next) {
			if (node.key == id) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Type 3 only changes gold and has no list; a new entry stores delta unclamped and truncated
	 * to a byte.
	 */
	private static void addItem(int id, int type, int delta) {
		PoolNode node = null;
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
			node = findItem(type, id);
			if (null == node) {
				PoolNode created;
				(created = PoolNode.obtain()).flag = (byte)type;
				created.key = (short)id;
				created.value = (byte)delta;
				PoolNode position;
				(position = getNode(type, id)).insertAfter(created);
				return;
			}

			// Amounts are kept within 0..100; an empty entry leaves the list
			int total = node.value + delta;
			int clamped = Math.min(total, 100);
			clamped = Math.max(clamped, 0);
			node.value = clamped;
			// An entry that reaches 0 is unlinked and returned to the pool, so findItem then
			// reports it missing.
			if (0 == clamped) {
				node.unlink();
				node.recycle();
			}

			return;
		case 3:
			gold += delta;
		}

	}

	/**
	 * Type 5 always counts 0 here, even when the dead list holds the id.
	 */
	private static int getItemCount(int id, int type) {
		int count = 0;
		PoolNode node = null;
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 4:
			node = findItem(type, id);
			if (null != node) {
				count = node.value;
			}
			break;
		case 3:
			count = gold;
		}

		return count;
	}

	private static void loadLevelData() {
		loadDataFile("/1.pak");
		seekDataBlock(0);
		unitTable = readTileArray(dataStream);
		int[][] layouts = readTileArray(dataStream);
		mapLayouts = new int[6][45][];
		int group = 0;
		int index = 0;

		for(int i = 0; i < layouts.length; ++i) {
			mapLayouts[group][index] = layouts[i];
			// Clears each source row after copying so the reader's array does not hold a second
			// reference.
			layouts[i] = null;
			// Rows are split into 6 groups of 45; row 47 lands in group 1 at index 2. More than
			// 270 rows would overrun the groups.
			if (++index == 45) {
				++group;
				index = 0;
			}
		}

		itemTable = readTileArray(dataStream);
		enemyTable = readTileArray(dataStream);
		npcTable = readTileArray(dataStream);
		formation = readTileArray(dataStream);
		doorTable = readTileArray(dataStream);
		unitTable2 = readTileArray(dataStream);
		shopTable = readTileArray(dataStream);
		chestTable = readTileArray(dataStream);
		objectCount = itemTable.length;
 		itemCount = unitTable2.length;
		npcCount = npcTable.length;
		closeDataFile();
	}

	// Tells which table a combined id falls in; 65535 means no id
	private static int getIdType(int id) {
		int type = 0;
		if (id == 65535) {
			type = 3;
		} else if (id < objectCount) {
			type = 1;
		} else if (id < objectCount + itemCount) {
			type = 2;
		} else if (id < objectCount + itemCount + npcCount) {
			type = 0;
		} else {
			type = 4;
		}

		return type;
	}

	/**
	 * Uses the same ranges as getIdType and returns the offset within its range; id 12 in the
	 * example above gives index 2.
	 */
	private static int getIdIndex(int id) {
		int index = 0;
		if (id == 65535) {
			index = 0;
		} else if (id < objectCount) {
			index = id;
		} else if (id < objectCount + itemCount) {
			index = id - objectCount;
		} else if (id < objectCount + itemCount + npcCount) {
			index = id - objectCount - itemCount;
		} else {
			index = id - objectCount - itemCount - npcCount;
		}

		return index;
	}

	// Runs one loading stage per call; loadStep then moves to the next stage
	private static void runLoadingStep() {
		try {
			System.gc();
      
			switch(loadStep) {
				case 0:
					if ( flagLayout )
						stopMusic();
					resetLevelState();
					System.gc();
					break;
				case 1:
					unloadMapData();
					break;
				case 2:
					clearLoadedData();
					break;
				case 3:
					resetTextIndex();
					releaseResources();
					System.gc();
					break;
				// Party members are rebuilt only when feature bit 2 is set; later stages
				// dereference partyMembers without checking.
				case 4:
					if ((featureFlags & 2) != 0) {
						partyMembers = new Unit[6];

						for(int i = 0; i < 6; ++i) {
							partyMembers[i] = new Unit(0 + i, 0 + i, -1);
							partyMembers[i].shadow = new Unit(62, 62, -1);
							partyMembers[i].heldItem = PoolNode.obtain();
							partyMembers[i].heldItem.key = -1;
							partyMembers[i].heldItem.value = -1;
							partyMembers[i].stats = new int[28];
							partyMembers[i].bounds[0] = -6;
							partyMembers[i].bounds[1] = -10;
							partyMembers[i].bounds[2] = 12;
							partyMembers[i].bounds[3] = 12;
						}
					}

					switch(eventTimer) {
						case 0:
							resetProgress();
							break;
						default:
					}
					break;
				case 5:
					if ((featureFlags & 2) != 0) {
						loadLevelData();
					}
					break;
				case 6:
					if ((featureFlags & 2) != 0) {
						choiceIds = null;
						effectXs = null;
						effectYs = null;
						choiceCounts = null;
						System.gc();
						// Freed and collected first so the old and new arrays are not held at
						// once.
						choiceIds = new int[unitTable2.length];
						effectXs = new int[itemTable.length + unitTable2.length];
						effectYs = new int[itemTable.length + unitTable2.length];
						choiceCounts = new int[itemTable.length + unitTable2.length];
					}
					break;
				case 7:
					if ((featureFlags & 2) != 0) {
						initUnitGroups();
					}
					break;
				case 8:
					for(int i = 0; i < 6; ++i) {
						partyMembers[i].flags[5] = 0;
					}

					lastMapX = -1;
					lastMapY = -1;
					break;
				case 9:
					enabledFlags = new boolean[98];

					for(int i = 0; i < 98; ++i) {
						enabledFlags[i] = false;
					}

					setDefaultFlags();
					break;
				case 10: {
					loadDataFile("/5.pak");
					seekDataBlock(focusIndex);
					reader = dataStream;
					mapCount = readValue(reader, 0);
					enemyCount = readValue(reader, 0);
					actors = new Unit[enemyCount];

					for(int n = 0; n < enemyCount; ++n) {
						int typeId = readValue(reader, 0);
						int imageId = readValue(reader, 0);
						// The image id indexes the 98-entry flag array set up in stage 9, which
						// must run before this one.
						enabledFlags[imageId] = true;
						int param = readValue(reader, 1);
						actors[n] = new Unit(typeId, imageId, param);
						actors[n].shadow = new Unit(62, 62, 0);
						int x = readValue(reader, 1);
						int y = readValue(reader, 1);

						for(int k = 0; k < actors[n].bounds.length; ++k) {
							actors[n].bounds[k] = (short)readValue(reader, 1);
						}

						int pointCount = readValue(reader, 0);
						actors[n].setPosition(x, y);
						if (0 != pointCount) {
							actors[n].pathPoints = new short[pointCount];

							for(int k = 0; k < pointCount; ++k) {
								actors[n].pathPoints[k] = (short)readValue(reader, 1);
							}
						}
					}

					closeDataFile();
					reader = null;

					for(int i = 0; i < 6; ++i) {
						partyMembers[i].flags[1] = 1;
					}
					break;
				}
				case 11:
					if (mapCount >= 0) {
						loadMapData();
						break;
					}
					imageCount = 0;
					break;
				case 12:
					if (mapCount >= 0) {
						loadImages();
					}
					break;
				case 13:
					// Loads every flagged image not yet cached and drops cached images no longer
					// flagged.
					for(int i = 0; i < 98; ++i) {
						if (enabledFlags[i]) {
							if (null == imageCache[i]) {
								try {
									imageCache[i] = Image.createImage( new StringBuffer().append( "/png" ).append( i ).toString() );
								} catch ( IOException err ) {
									err.printStackTrace();
								}
							}
						} else if (imageCache[i] != null) {
							imageCache[i] = null;
						}
					}
					break;
				case 14:
					for(int i = 0; i <= 5; ++i) {
						partyMembers[i].setImage(imageCache[i]);
						partyMembers[i].shadow.setImage(imageCache[62]);
						partyMembers[i].flags[2] = 1;
					}

					for(int i = 0; i < enemyCount; ++i) {
						actors[i].setImage(imageCache[actors[i].imageId]);
						actors[i].shadow.setImage(imageCache[62]);
					}

					if (null == backgroundImage) {
						try {
							backgroundImage = Image.createImage( "/png66" );
						} catch ( IOException err ) {
							err.printStackTrace();
						}

						dialogBox = new Unit(66, 66, 0, backgroundImage, true);
						dialogBox.pinned = true;
					}

					spriteSheet.setFrame(0);
					spriteSheet.setPosition(220, 310);
					spriteSheet.pinned = true;
					break;
				case 15:
					initMap();
					break;
				case 16: {
					int block = focusIndex + 1;
					loadDataFile("/3.pak");
					seekDataBlock(block);
					loadTextTable(dataStream);
					closeDataFile();
					break;
				}
				case 17:
					playerUnits = new Unit[6];
					enemyUnits = new Unit[6];

					for(int i = 0; i < 6; ++i) {
						playerUnits[i] = new Unit(41, 41, -1);
						enemyUnits[i] = new Unit(6, 6, -1);
						playerUnits[i].heldItem = PoolNode.obtain();
						playerUnits[i].heldItem.key = -1;
						playerUnits[i].heldItem.value = -1;
						playerUnits[i].effects = new int[44];
					}

					cursorSprite = new Unit(6, 6, -1);
					break;
				case 18:
					resetGame();
					loadPakData();
					if (selectedSlot >= 0) {
						cardCounts[selectedSlot] = 0;

						// Steps the selected slot from 0 until its count reaches exactly 8;
						// updateObject must move it there or this loop never ends.
						while(cardCounts[selectedSlot] != 8) {
							updateObject(selectedSlot);
						}
					}
					break;
				case 19:
					if (null != background) {
						background.release();
						background = null;
					}

					if (null != badgeImage) {
						badgeImage = null;
					}

					if (chapterIndex >= 0) {
						try {
							badgeImage = Image.createImage( new StringBuffer().append( "/png" ).append( 67 + chapterIndex ).toString() );
							background = new Unit(67 + chapterIndex, 67 + chapterIndex, 0, badgeImage, true);
						} catch (IOException err) {
							err.printStackTrace();
						}
					}
					break;
				case 20:
					if (chapterIndex >= 0) {
						loadDataFile("/0.pak");
						byte[] data;
						backgroundImage2 = Image.createImage(data = readDataBlock(chapterIndex), 0, data.length);
						closeDataFile();
					}
					break;
				case 21:
					switch(eventTimer) {
						case 3: {
							syncRecordStore(false, counterValues[14]);
							PoolNode first = findItem(4, 11);
							PoolNode second = findItem(4, 12);
							if (null == first && flagTable[2] == 1) {
								addItem(11, 4, 1);
							}

							if (null == second && flagTable[5] == 1) {
								addItem(12, 4, 1);
							}
							break;
						}
						default:
					}
					break;
				case 23:
					countParty();
					eventTimer = 2;
					setCurrentPhase( (byte) 11 );
					needsRedraw = true;
					setNextPhase( (byte) 0 );

					// fadeTimer is set to 40 both before and after the music change.
					if ( battleFlag ) {
						fadeTimer = 40;
					}

					if ( flagLayout ) {
						playTrack( byteArgs[ 0 ] );
					} else {
						stopMusic();
					}

					if ( battleFlag ) {
						fadeTimer = 40;
					}
					break;
				default:
			}

			// Reached only when the stage finished without throwing; stage numbers with no case,
			// such as 22, simply pass through.
			++loadStep;
		} catch (Exception err) {
			;
		}

		System.gc();
	}

	private static void loadImages() {
		// The last key is never loaded, since the loop stops at imageCount - 1.
		for(int i = 0; i < imageCount - 1; ++i) {
			loadDataFile("/7.pak");
			boolean shared = false;

			// Reuse an image already loaded for the same key
			for(int j = 0; j < i; ++j) {
				// Keys are compared as signed bytes, so two entries with equal key bytes share one
				// Image.
				if (imageKeys[i] == imageKeys[j]) {
					tileImages[i] = tileImages[j];
					shared = true;
					break;
				}
			}

			if (shared == false) {
				seekDataBlock(imageKeys[i]);

				try {
					tileImages[i] = Image.createImage(dataStream);
				} catch (IOException err) {
					err.printStackTrace();
				}
			}

			closeDataFile();
		}

	}

	private static void releaseResources() {
		if (playerUnits != null) {
			for(int i = 0; i < 6; ++i) {
				if (playerUnits[i] != null) {
					playerUnits[i].release();
					playerUnits[i] = null;
				}

				if (enemyUnits[i] != null) {
					enemyUnits[i].release();
					enemyUnits[i] = null;
				}
			}

			playerUnits = null;
			enemyUnits = null;
		}

		if (cursorSprite != null) {
			cursorSprite.release();
			cursorSprite = null;
		}

		// Drops the decoded background so the collector can reclaim it before the next load stage
		// allocates.
		backgroundImage2 = null;
	}

	private static void drawLoadingScreen(Graphics g, int done, int total) {
		fillTiled(g, 0xff000000, 0, 0, 240, 320);
		// Slides the progress image across the 240-pixel width, e.g. done 6 of total 24 draws it
		// at x = 60.
		g.drawImage(backImage, 240 * done / total, 240, 0);
	}

	private static void initSounds() {
		midiTracks = new byte[6][];
	}

	private static void loadSound(int index) {
		// Reads the whole sound resource in one call, sized by available(); a failure leaves that
		// track null.
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream( new StringBuffer().append( "/sfx" ).append( index ).toString() ));
		try {
			midiTracks[index] = new byte[stream.available()];
			stream.read(midiTracks[index]);
			stream.close();
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
	}

	private static void loadAllSounds() {
		for(int i = 0; i < 6; ++i) {
			loadSound(i);
		}

	}

	/**
	 * Any failure, including no player, is ignored, so it can be called when nothing is playing.
	 */
	private static void stopMusic() {
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		} catch (Exception ignored) {
			;
		}

	}

	/**
	 * The parameter shadows the field, hence the class-qualified store.
	 */
	private static void playTrack(int musicTrack) {
		playMidi(musicTrack, -1);
		GameCanvas.musicTrack = musicTrack;
	}

}
