/**
 * Runs a level's boss as a group of tiles in GameLogic.tileObjects, all through static state, so
 * only one boss exists at a time. initBoss must run first: it picks a setup by bossType, loads and
 * restyles the tiles, fills the shared bounds and move-state arrays and returns the part count.
 * Each frame, updateBoss switches on the same bossType to a mover that advances a timed
 * straight-line move with advanceMove, picks a new target when the move ends and shifts the tiles
 * by the change. onEntityRemoved takes a removed tile's index and lowers aliveCount when a core
 * tile goes; isCleared reports the boss beaten once that count reaches zero.
 */
public class BossController {
	
	public static int bossType;	// 0 to 6, selects setup and movement
	
	/**
	 * partCount is the number of boss tiles counted from index 0; moveDuration is a per-difficulty
	 * table value that startMove uses as its speed divisor.
	 */
	private static int partCount, moveDuration;
	/**
	 * bossArea holds position [0,1] and size [2,3] from computeBounds, plus the origin [4,5] and
	 * extent [6,7] of the region the boss may move in; moveState uses the layout documented on
	 * startMove and advanceMove.
	 */
	private static int[] bossArea, moveState;
	/**
	 * Core tiles (palette 2) still standing; for the segmented bosses only the head's cores are
	 * counted.
	 */
	private static int aliveCount;
	
	/**
	 * Segment k's tiles follow the head's tiles, so segment k starts at index headCount + k *
	 * segmentSize.
	 */
	private static BossSegment[] segments;
	private static int segmentSize, headCount, columnCount, elapsedTime, baseY;
	/**
	 * Per-tile countdown for boss 6; zero means no respawn is pending.
	 */
	private static int[] respawnTimers;
	
	// setup --------------------------------------------------------------------
	
	public static int initBoss(int levelNum, int bType) {
		bossType = bType;
		
		// Types 0, 3 and 4 share one setup and differ only in their tables and movers; an unknown
		// type shows a message and reports 0 parts.
		switch(bossType) {
		case 0:
		case 3:
		case 4:		return initStandardBoss(levelNum);
		case 1:
		case 5:		return initSegmentedBoss(levelNum);
		case 2:		return initRowBoss(levelNum);
		case 6:		return initTimerBoss(levelNum);
		default:	Notifier.showMessage("Illegal boss type");
		}
		
		return 0;
	}
	
	public static void updateBoss(int delta) {
		// Once the last core is gone no mover runs again, so the boss freezes in place.
		if(isCleared()) return;
		
		switch(bossType) {
		case 0:		moveWandering(delta); break;
		case 1:		updateSegmentsTypeOne(delta); break;
		case 2:		updateWave(delta); break;
		case 3:		moveAlongCorners(delta); break;
		case 4:		moveHorizontally(delta); break;
		case 5:		updateSegmentsTypeTwo(delta); break;
		case 6:		updateTimers(delta); break;
		default:	Notifier.showMessage("Illegal boss type");
		}
	}
	
	public static boolean isCleared() {
		return aliveCount <= 0;
	}
	
	public static void onEntityRemoved(int index) {
		switch(bossType) {
		case 0: case 2:
		case 3: case 4:
			// For these types, init gives every palette-2 tile kind 3, so this kind check matches
			// each core.
			PackedCell tile = GameLogic.tileObjects[index];
			if(tile.getKind() == 3 && tile.getPalette() == 2)
				--aliveCount;
			break;
		case 1: case 5:
			onSegmentEntityRemoved(index); 
			break;
		case 6:
			onTimerEntityRemoved(index);
			break;
		}
	}
	
	// standard boss (bosses zero, three and four) -------------------------------
	
	/** Spawns a boss that moves around the level. */
	private static int initStandardBoss(int levelNum) {
		int spawnType;
		int[] moveSpeeds;
		int[] moveTimes;
		
		// spawnType selects the layout loadLevel reads; moveSpeeds sets the vertical room and
		// moveTimes the speed.
		switch(bossType) {
		case 0:		// wandering boss
			spawnType = 0;
			moveSpeeds = GameConfig.valueTable33;
			moveTimes = GameConfig.valueTable34;
			break;
		case 3:		// boss along corners
			spawnType = 4;
			moveSpeeds = GameConfig.valueTable36;
			moveTimes = GameConfig.valueTable37;
			break;
		case 4:		// boss that moves horizontally
			spawnType = 5;
			moveSpeeds = null;
			moveTimes = GameConfig.valueTable38;
			break;
		default:
			spawnType = -1;
			moveSpeeds = moveTimes = null;
			Notifier.showMessage("Error in boss initialization");
			break;
		}
		
		// New arrays, so no values carry over from a previous boss.
		bossArea = new int[8];
		moveState = new int[8];
		aliveCount = 0;
		
		// spawn boss entities
		GameLogic.loadLevel(Display2.openStream(65554), spawnType, levelNum, 0, 1);
		partCount = GameLogic.levelTileMap[levelNum][2];
		
		// boss data
		computeBounds(bossArea, 0, partCount);
		// Difficulty is 1-based here: difficulty 1 reads element 0 of each table.
		moveDuration = moveTimes[GameLogic.difficulty - 1];
		// Boss 0 may roam from one tile below the top; bosses 3 and 4 use their spawn height as
		// the top of their region.
		if(bossType == 0) {
			bossArea[5] = GameLogic.tilePixelHeight;
		} else {
			bossArea[5] = bossArea[1]; 
		}
		// The region spans tile columns 2 to 18; with 16-pixel tiles, x ranges from 32 up to 32 +
		// 256 - width.
		bossArea[4] = 2 * GameLogic.tilePixelWidth;
		bossArea[6] = 16 * GameLogic.tilePixelWidth;
		// Boss 4's region is exactly its own height, so its targets never change y; the others get
		// (16 - speed) tile rows, e.g. speed 10 gives 6 rows.
		if(bossType == 4) {
			bossArea[7] = bossArea[3];
		} else {
			int moveSpeed = moveSpeeds[GameLogic.difficulty - 1];
			bossArea[7] = (16 - moveSpeed) * GameLogic.tilePixelHeight;
		}
		
		// start move
		moveState[4] = bossArea[0];
		moveState[5] = bossArea[1];
		startMove(moveState, moveState[4], moveState[5], moveDuration);
		
		// tiles
		initEntityRow(levelNum, partCount);
		
		// Palette 2 always stays kind 3, the core kind that onEntityRemoved counts; higher
		// difficulties turn palettes 0 and 1 into the tougher kinds 4 and 5.
		for(int i = 0; i < partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			int palette = tile.getPalette();
			int newId = 3;
			
			if(palette == 2) ++aliveCount;
			
			switch(GameLogic.difficulty) {
			case 2:		if(palette == 1) newId = 4; break;
			case 3:		if(palette == 1) newId = 5; break;
			case 4:		if(palette == 0) newId = 4; if(palette == 1) newId = 5; break;
			}
			
			tile.setKind(newId);
			tile.setHitPoints(hitPointsFor(newId));
		}
		
		return partCount;
	}
	
	// operations
	
	/** Move the boss at random. */
	private static void moveWandering(int delta) {
		// The random target runs from x0 inclusive to x1 exclusive, where x1 subtracts the boss
		// size so the whole boss stays inside; e.g. origin 32, extent 256 and width 64 give x in
		// [32, 224).
		if(advanceMove(moveState, delta)) {
			// select new target
			int x0 = bossArea[4];
			int y0 = bossArea[5];
			int x1 = bossArea[4] + bossArea[6] - bossArea[2];
			int y1 = bossArea[5] + bossArea[7] - bossArea[3];
			
			int dx = x0 + GameLogic.randomAbs() % (x1 - x0);
			int dy = y0 + GameLogic.randomAbs() % (y1 - y0);
			startMove(moveState, dx, dy, moveDuration);
		}
		
		// Only the change since the last frame moves the tiles, so they keep their layout and
		// bossArea[0..1] stays equal to moveState[4..5].
		int newX = moveState[4] - bossArea[0];
		int newY = moveState[5] - bossArea[1];
		bossArea[0] += newX;
		bossArea[1] += newY;
		moveEntities(0, partCount, newX, newY);
	}
	
	/** Move the boss along the corners. */
	private static void moveAlongCorners(int delta) {
		if(advanceMove(moveState, delta)) {
			// select new target
			int x0 = bossArea[4];
			int y0 = bossArea[5];
			int x1 = bossArea[4] + bossArea[6] - bossArea[2];
			int y1 = bossArea[5] + bossArea[7] - bossArea[3];
			
			int dx, dy;
			// Corners go in the sequence (x0,y0), (x0,y1), (x1,y1), (x1,y0); from any other point,
			// such as the spawn point, the boss heads to (x0,y0) first.
			if(moveState[4] == x0 && moveState[5] == y0) {
				dx = x0;
				dy = y1;
			} else if(moveState[4] == x0 && moveState[5] == y1) {
				dx = x1;
				dy = y1;
			} else if(moveState[4] == x1 && moveState[5] == y1) {
				dx = x1;
				dy = y0;
			} else {
				dx = x0;
				dy = y0;
			}
			startMove(moveState, dx, dy, moveDuration);
		}
		
		int newX = moveState[4] - bossArea[0];
		int newY = moveState[5] - bossArea[1];
		bossArea[0] += newX;
		bossArea[1] += newY;
		moveEntities(0, partCount, newX, newY);
	}
	
	/** Move the boss horizontally. */
	private static void moveHorizontally(int delta) {
		if(advanceMove(moveState, delta)) {
			// select new target
			int x0 = bossArea[4];
			int x1 = bossArea[4] + bossArea[6] - bossArea[2];
			int y1 = bossArea[1];
			
			int dx, dy;
			// The boss alternates between the region's left and right edges at its current height;
			// from the spawn x it goes to x0 first.
			if(moveState[4] == x0) {
				dx = x1;
			} else {
				dx = x0;
			}
			dy = y1;
			
			startMove(moveState, dx, dy, moveDuration);
		}
		
		int newX = moveState[4] - bossArea[0];
		int newY = moveState[5] - bossArea[1];
		bossArea[0] += newX;
		bossArea[1] += newY;
		moveEntities(0, partCount, newX, newY);
	}
	
	// segmented boss (bosses one and five) --------------------------------------
	
	/** Sets up the segmented bosses 1 and 5. */
	private static int initSegmentedBoss(int levelNum) {
		int spawnType, partType;
		switch(bossType) {
		// The default label shares boss 1's settings, so any other type built here behaves as boss
		// 1.
		default:
		case 1:
			spawnType = 1;
			partType = 3;
			moveDuration = GameConfig.valueTable35[GameLogic.difficulty - 1];
			break;
		case 5:
			spawnType = 6;
			partType = 7;
			moveDuration = GameConfig.valueTable41[GameLogic.difficulty - 1];
			break;
		}
		
		bossArea = new int[8];
		moveState = new int[8];
		aliveCount = 0;
		
		// head
		GameLogic.loadLevel(Display2.openStream(65554), spawnType, levelNum, 0, 1);
		// The head is loaded first at index 0, so it occupies indices 0 to headCount - 1.
		partCount = headCount = GameLogic.levelTileMap[levelNum][2];
		
		// bounds
		computeBounds(bossArea, 0, partCount);
		// Boss 1's head roams columns 2 to 18 at a fixed height; boss 5's region equals its own
		// bounds, and updateSegmentsTypeTwo never moves its head.
		if(bossType == 1) {
			bossArea[4] = 2 * GameLogic.tilePixelWidth;
			bossArea[5] = GameLogic.tilePixelHeight;
			bossArea[6] = 16 * GameLogic.tilePixelWidth;
			bossArea[7] = bossArea[3];
		} else {
			bossArea[4] = bossArea[0];
			bossArea[5] = bossArea[1];
			bossArea[6] = bossArea[2];
			bossArea[7] = bossArea[3];
		}
		moveState[4] = bossArea[0];
		moveState[5] = bossArea[1];
		startMove(moveState, moveState[4], moveState[5], moveDuration);
		
		// segments
		segments = new BossSegment[3];
		// Each segment is loaded right after the tiles loaded so far, with its left edge at tile
		// column 1, 7 or 13.
		for(int segIndex = 0; segIndex < 3; ++segIndex) {
			BossSegment segment = new BossSegment();
			segments[segIndex] = segment;
			
			// spawn segment
			GameLogic.loadLevel(Display2.openStream(65554), partType, levelNum, partCount, 2);
			// This is overwritten for each segment; all index math uses the last value for every
			// segment, which requires equal segment sizes.
			segmentSize = GameLogic.levelTileMap[levelNum][2];
			
			int[] segmentBounds = segment.bounds;
			if(bossType == 1) {
				segmentBounds[0] = (1 + 6 * segIndex) * GameLogic.tilePixelWidth;
				segmentBounds[1] = 10 * GameLogic.tilePixelHeight;
				// The loaded tiles are shifted by this offset and then measured, so bounds[0..3]
				// hold where they really are.
				moveEntities(partCount, segmentSize, segmentBounds[0], segmentBounds[1]);
				computeBounds(segmentBounds, partCount, segmentSize);
				
				// Boss 1 segments bob vertically in a band 5 tiles tall that starts one tile above
				// their start.
				segmentBounds[4] = segmentBounds[0];
				segmentBounds[5] = segmentBounds[1] - GameLogic.tilePixelHeight;
				segmentBounds[6] = segmentBounds[2];
				segmentBounds[7] = 5 * GameLogic.tilePixelHeight;
			} else {
				segmentBounds[0] = (1 + 6 * segIndex) * GameLogic.tilePixelWidth;
				segmentBounds[1] = (GameConfig.valueTable40[GameLogic.difficulty - 1] + 2 * segIndex) * GameLogic.tilePixelHeight;
				moveEntities(partCount, segmentSize, segmentBounds[0], segmentBounds[1]);
				computeBounds(segmentBounds, partCount, segmentSize);
				
				// Boss 5 segments slide across columns 2 to 18 in their own row; the start row
				// comes from a difficulty table plus two rows per segment.
				segmentBounds[4] = 2 * GameLogic.tilePixelWidth;
				segmentBounds[5] = segmentBounds[1];
				segmentBounds[6] = 16 * GameLogic.tilePixelWidth;
				segmentBounds[7] = segmentBounds[3];
			}
			segment.moveState[4] = segmentBounds[0];
			segment.moveState[5] = segmentBounds[1];
			startMove(segment.moveState, segmentBounds[0], segmentBounds[1], moveDuration);
			
			// Also the load offset for the next segment; after the loop it covers the head and all
			// three segments.
			partCount += segmentSize;
		}
		
		// tiles
		initEntityRow(levelNum, partCount);
		for(int i = 0; i < partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			int palette = tile.getPalette();
			int newId = 3;
			
			// Segment cores respawn, so only head cores decide when the boss is cleared.
			if(palette == 2 && i < headCount) ++aliveCount;

			switch(GameLogic.difficulty) {
			case 2:		if(palette == 0) newId = 4; break;
			case 3:		if(palette == 0) newId = 5; break;
			// Kind 2 gets 0 hit points from hitPointsFor.
			case 4:		if(palette == 0) newId = 2; break;
			}
			
			tile.setKind(newId);
			tile.setHitPoints(hitPointsFor(newId));
		}
		
		return partCount;
	}
	
	// operations

	/** Updates the entire boss (including all segments). */
	private static void updateSegmentsTypeOne(int delta) {
		// The head takes a random x in its region and keeps its y, so it only slides sideways; its
		// own tiles move, but the segments do not move with it.
		if(advanceMove(moveState, delta)) {
			// select new target
			int x0 = bossArea[4];
			int x1 = bossArea[4] + bossArea[6] - bossArea[2];
			
			int dx = x0 + GameLogic.randomAbs() % (x1 - x0);
			startMove(moveState, dx, bossArea[1], moveDuration);
		}
		
		int xDelta = moveState[4] - bossArea[0];
		bossArea[0] += xDelta;
		moveEntities(0, headCount, xDelta, 0);
		
		// move or respawn segments
		for(int segIndex = 0; segIndex < 3; ++segIndex) {
			BossSegment segment = segments[segIndex];
			int segmentStart = headCount + segIndex * segmentSize;
			
			if(segment.released) {
				if(advanceMove(segment.moveState, delta)) {
					int y0 = segment.bounds[5];
					int y1 = segment.bounds[5] + segment.bounds[7] - segment.bounds[3];
					
					int dy = y0 + GameLogic.randomAbs() % (y1 - y0);
					startMove(segment.moveState, segment.bounds[0], dy, moveDuration);
				}
				
				// All of the segment's tiles shift by yDelta, inactive ones included (moveEntities
				// skips those), so the formation stays intact for a later respawn.
				int yDelta = segment.moveState[5] - segment.bounds[1];
				segment.bounds[1] += yDelta;
				
				for(int i = segmentStart; i < segmentStart + segmentSize; ++i) {
					PackedCell tile = GameLogic.tileObjects[i];
					tile.setPixelY(tile.getY() + yDelta);
				}
			} else {
				segment.waitTime += delta;
				// On release, every tile is reactivated and adds one to the level's tile count and
				// to remainingTiles, so those counters include it again.
				if(segment.waitTime >= 3000) {
					segment.waitTime = 0;
					segment.released = true;
					
					// respawn segment
					for(int i = segmentStart; i < segmentStart + segmentSize; ++i) {
						GameLogic.tileObjects[i].activate();
						++GameLogic.levelTileMap[GameLogic.currentLevel][2];
						++GameLogic.remainingTiles;
					}
				}
			}
		}
	}
	
	/** Updates the segments of boss 5. */
	private static void updateSegmentsTypeTwo(int delta) {
		for(int segIndex = 0; segIndex < 3; ++segIndex) {
			BossSegment segment = segments[segIndex];
			int segmentStart = headCount + segIndex * segmentSize;
			
			if(segment.released) {
				if(advanceMove(segment.moveState, delta)) {
					int newX;
					// A segment left of column 10 heads for a right edge at column 18, otherwise
					// back to column 2; e.g. with 16-pixel tiles, a 64-pixel-wide segment targets
					// x = 288 - 64 = 224.
					if(segment.moveState[4] < 10 * GameLogic.tilePixelWidth) {
						newX = 18 * GameLogic.tilePixelWidth - segment.bounds[2];
					} else {
						newX = 2 * GameLogic.tilePixelWidth;
					}
					startMove(segment.moveState, newX, segment.bounds[1], moveDuration);
				}
				
				// Horizontal counterpart of boss 1's bobbing: every tile of the segment shifts by
				// xDelta.
				int xDelta = segment.moveState[4] - segment.bounds[0];
				segment.bounds[0] += xDelta;
				
				for(int i = segmentStart; i < segmentStart + segmentSize; ++i) {
					PackedCell tile = GameLogic.tileObjects[i];
					tile.setPixelX(tile.getX() + xDelta);
				}
			} else {
				segment.waitTime += delta;
				if(segment.waitTime >= 3000) {
					segment.waitTime = 0;
					segment.released = true;
					
					// respawn segment
					for(int i = segmentStart; i < segmentStart + segmentSize; ++i) {
						GameLogic.tileObjects[i].activate();
						++GameLogic.levelTileMap[GameLogic.currentLevel][2];
						++GameLogic.remainingTiles;
					}
				}
			}
		}
	}
	
	/** Handles a removed entity for bosses 1 and 5. */
	private static void onSegmentEntityRemoved(int index) {
		PackedCell removed = GameLogic.tileObjects[index];
		if(removed.getKind() == 3 && removed.getPalette() == 2 && index < headCount) 
			--aliveCount;
		// Once the last head core is gone, segments need no further handling.
		if(aliveCount <= 0) return;
		
		// This matches only when index lies among the segment tiles; e.g. headCount 10,
		// segmentSize 6 and index 23 give segIndex 13 / 6 = 2, the third segment.
		for(int i = headCount; i < partCount; ++i) {
			if(index != i) continue;
			int segIndex = (i - headCount) / segmentSize;
			// Segments that are waiting to respawn are ignored.
			if(!segments[segIndex].released) continue;
			
			// destroy the rest of the segment when its core is hit
			if(GameLogic.tileObjects[i].getPalette() == 2) {
				segments[segIndex].released = false;
				
				for(int j = 0; j < segmentSize; ++j) {
					if(j == index) continue;
					
					int partIndex = headCount + segIndex * segmentSize + j;
					if(GameLogic.tileObjects[partIndex].isActive())
						GameLogic.destroyTile(5, partIndex, 5, true);
				}
			}
			
			// once the whole segment is gone, destroy a random core tile of the head
			boolean all = true;
			for(int j = 0; j < segmentSize; ++j) {
				int partIndex = headCount + segIndex * segmentSize + j;
				if(GameLogic.tileObjects[partIndex].isActive()) {
					all = false;
					break;
				}
			}
			
			// A fully destroyed segment goes back to waiting, and the head loses one core:
			// randomTile lies in 0 to aliveCount - 1 (aliveCount > 0 after the early return), and
			// the loop destroys the randomTile-th active core in index order.
			if(all) {
				segments[segIndex].released = false;
				
				int randomTile = GameLogic.randomAbs() % aliveCount;
				int currentTile = 0;
				for(int j = 0; j < headCount; ++j) {
					if(!GameLogic.tileObjects[j].isActive() || GameLogic.tileObjects[j].getPalette() != 2)
						continue;
					if(currentTile++ == randomTile) {
						GameLogic.destroyTile(5, j, 5, true);
						break;
					}
				}
			}
		}
	}
	
	// boss 2 (boss of doors) ----------------------------------------------------
	
	/** Sets up boss 2 (boss of doors) */
	private static int initRowBoss(int levelNum) {
		aliveCount = 0;
		// The wave restarts at phase zero.
		elapsedTime = 0;
		
		GameLogic.loadLevel(Display2.openStream(65554), 2, levelNum, 0, 1);
		partCount = GameLogic.levelTileMap[levelNum][2];
		initEntityRow(levelNum, partCount);
		
		for(int i = 0; i < partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			int palette = tile.getPalette();
			int newId = 3;
			
			if(palette == 2) ++aliveCount;
			
			switch(GameLogic.difficulty) {
			case 2:
			case 3:		if(palette == 0) newId = 4; break;
			case 4:		if(palette == 0) newId = 5; break;
			}
			
			tile.setKind(newId);
			tile.setHitPoints(hitPointsFor(newId));
		}
		
		// The tiles form four rows of columnCount each, stored row by row; e.g. 40 tiles give 10
		// columns, and row 2, column 3 sits at index 23.
		columnCount = partCount >> 2;
		// baseY is the wave's resting height; updateWave later places odd row r at baseY + r tiles
		// plus the wave offset.
		baseY = (10 - GameConfig.valueTable39[GameLogic.difficulty - 1]) * GameLogic.tilePixelHeight;
		moveEntities(0, partCount, 0, baseY - GameLogic.tilePixelHeight);
		return partCount;
	}
	
	// operations

	/** Moves the odd rows in a wave and lowers the even rows onto them. */
	private static void updateWave(int delta) {
		elapsedTime += delta;
		int t = elapsedTime;
		// The amplitude swings between plus and minus 2 tiles over 20000, and waveOffset between 6
		// and 18 over 40000; col << 8 shifts each column's phase, so deltaY can reach 4 tile
		// heights either way.
		float waveAmplitude = 2 * GameLogic.tilePixelHeight * (float) Math.sin(Math.PI * t / 10000);
		float waveOffset = 12 + 6 * (float) Math.sin(Math.PI * t / 20000);
		for(int col = 0; col < columnCount; ++col) {
			int deltaY = (int) (2 * waveAmplitude * Math.sin(Math.PI * (elapsedTime + (col << 8)) / (512 * waveOffset)));
			// Multiplication binds before the shift, so the limit starts at 34 tile heights; with
			// no row beneath, a tile falls until it passes 17 tiles and is destroyed.
			int y0 = 17 * GameLogic.tilePixelHeight << 1;
			
			// Rows are walked bottom-up so that each even row's limit comes from the row beneath
			// it.
			for(int row = 3; row >= 0; --row) {
				int i = row * columnCount + col;
				PackedCell tile = GameLogic.tileObjects[i];
				
				// Odd rows 1 and 3 ride the wave directly; an active one sets the limit one tile
				// above itself.
				if(row % 2 == 1) {
					if(!tile.isActive()) continue;
					tile.setPixelY(baseY + deltaY + row * GameLogic.tilePixelHeight);
					y0 = tile.getY() - GameLogic.tilePixelHeight;
					continue;
				}
				
				if(!tile.isActive()) continue;
				
				// Even rows fall by (delta * 400) >> 7 per update; e.g. delta 16 gives 50 pixels.
				int newY = (tile.getY() + ((delta * 400) >> 7));	// lowering the doors
				
				// While both odd rows of its column stand, row 2 is pinned one tile above row 3,
				// between the two wave rows.
				if((row == 2 && GameLogic.tileObjects[columnCount + col].isActive() && GameLogic.tileObjects[3 * columnCount + col].isActive())) {	// stop top door
					tile.setPixelY(y0);
				} else if(newY > y0) {
					tile.setPixelY(y0);
				} else {
					tile.setPixelY(newY);	
				}
				
				if(tile.getY() > 17 * GameLogic.tilePixelHeight) {
					GameLogic.destroyTile(5, i, 5, true);
				}
				
				// check player
				if(GameLogic.overlapsBox(GameLogic.layoutA[0], false, 0, tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight())) {
					GameLogic.loseLife();
					GameLogic.destroyTile(5, i, 5, true);
					for(int j = 0; j < partCount; ++j) {
						PackedCell tile2 = GameLogic.tileObjects[j];
						if(tile2.isActive() && tile2.getPalette() == 2 && tile2.getY() > 13 * GameLogic.tilePixelHeight)
							GameLogic.destroyTile(5, j, 5, true);
					}
				}
				
				// The next row up must stay one tile above this one.
				y0 = tile.getY() - GameLogic.tilePixelHeight;
			}
		}
	}
	
	// boss 6 (boss of timers) ---------------------------------------------------
	
	/** Spawns a boss 6 (boss of tiles that respawn over time). */
	private static int initTimerBoss(int levelNum) {
		aliveCount = 0;
		
		GameLogic.loadLevel(Display2.openStream(65554), 8, levelNum, 0, 1);
		// Here the part count comes from entry 1 of the level's row, and tile kinds keep their
		// loaded values.
		partCount = GameLogic.levelTileMap[levelNum][1];
		initEntityRow(levelNum, partCount);
		
		for(int i = 0; i < partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			if(tile.getPalette() == 2) 
				++aliveCount;
		}
		
		respawnTimers = new int[partCount];
		return partCount;
	}
	
	// operations
	
	/** Handles respawn timers when entities are removed. */
	private static void onTimerEntityRemoved(int index) {
		PackedCell removed = GameLogic.tileObjects[index];
		if(removed.getKind() == 3 && removed.getPalette() == 2)
			--aliveCount;
		// Only kind 5 tiles get a respawn countdown, of 15000.
		if(removed.getKind() == 5)
			respawnTimers[index] = 15000;
	}
	
	/** Updates respawn timers for boss 6 */
	private static void updateTimers(int delta) {
		for(int i = 0; i < partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			int index = tile.getKind();
			
			// Skips tiles that are not kind 5 or have no countdown running.
			if(index != 5 || respawnTimers[i] <= 0) continue;
			
			respawnTimers[i] -= delta;
			// On expiry the tile is refilled (3 hit points for kind 5), reactivated and counted
			// again; with delta 16, 15000 takes 938 updates.
			if(respawnTimers[i] <= 0) {
				respawnTimers[i] = 0;
				tile.setHitPoints(hitPointsFor(index));
				tile.activate();
				
				// respawn tile
				++GameLogic.levelTileMap[GameLogic.currentLevel][2];
				++GameLogic.remainingTiles;
			}
		}
	}
	
	// utility -------------------------------------------------------------------
	
	private static int hitPointsFor(int kind) {
		// Kinds 4 and 5 have 1 and 3 hit points; every other kind has none.
		switch(kind) {
		case 4: return 1;
		case 5: return 3;
		}
		return 0;
	}
	
	/**
	 * Overwrites the level's row with fixed values, with entries 1 and 2 set to partCount so they
	 * cover every boss tile, including segments loaded after the head.
	 */
	private static void initEntityRow(int levelNum, int partCount) {
		GameLogic.levelTileMap[levelNum][0] = 1;
		GameLogic.levelTileMap[levelNum][4] = 0;
		GameLogic.levelTileMap[levelNum][7] = 0;
		GameLogic.levelTileMap[levelNum][5] = 0;
		GameLogic.levelTileMap[levelNum][6] = 0;
		GameLogic.levelTileMap[levelNum][3] = 5137;
		GameLogic.levelTileMap[levelNum][1] = partCount;
		GameLogic.levelTileMap[levelNum][2] = partCount;
	}

	/** Computes bounds of an entity group. Indices: [0, 1] = position, [2, 3] = size */
	private static void computeBounds(int[] indices, int startIndex, int partCount) {
		// Inactive tiles are measured too; an empty group leaves sizes of -20 tile widths and -17
		// tile heights.
		int minX = 20 * GameLogic.tilePixelWidth;
		int minY = 17 * GameLogic.tilePixelHeight;
		int maxX = 0;
		int maxY = 0;
		
		for(int i = startIndex; i < startIndex + partCount; ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			minX = Math.min(minX, tile.getX());
			minY = Math.min(minY, tile.getY());
			maxX = Math.max(maxX, tile.getX() + tile.getWidth());
			maxY = Math.max(maxY,  tile.getY() + tile.getHeight());
		}
		
		indices[3] = maxY - minY;
		indices[2] = maxX - minX;
		indices[0] = minX;
		indices[1] = minY;
	}
	
	/** Updates positions of entity group. */
	private static void moveEntities(int startIndex, int partCount, int dx, int dy) {
		for(int i = startIndex; i < (startIndex + partCount); ++i) {
			PackedCell tile = GameLogic.tileObjects[i];
			// Inactive tiles stay where they were while the rest of the group moves.
			if(!tile.isActive()) continue;
			
			int newX = tile.getX() + dx;
			int newY = tile.getY() + dy;
			tile.setPixelX(newX);
			tile.setPixelY(newY);
		}
	}
	
	/** Starts a move from the current position (fields 4 and 5) to the given target. Sets fields 0 (start x), 1 (start y), 2 (end x), 3 (end y), 6 (elapsed time) and 7 (total duration, from distance and speed). */
	private static final void startMove(int[] moveState, int toX, int toY, int speed) {
		// The duration is 1000 * distance / speed; e.g. distance 200 at speed 400 gives 500, and a
		// zero distance gives zero duration, so the next advanceMove finishes at once.
		int distance = approxDistance(moveState[4], toX, moveState[5], toY);
		
		// reset progress
		moveState[6] = 0;
		
		if(distance == 0) {
			moveState[7] = 0;
			moveState[0] = moveState[2] = moveState[4];
			moveState[1] = moveState[3] = moveState[5];
		} else {
			moveState[7] = (1000 * distance) / speed;
			
			// set start and end position
			moveState[0] = moveState[4];
			moveState[1] = moveState[5];
			moveState[2] = toX;
			moveState[3] = toY;
		}
	}
	
	/**
	 * Advances the given move state (x and y coordinate stored in indices 4 and 5).
	 * @param moveState Move state array. Fields 0 (start x), 1 (start y), 2 (end x), 3 (end y), 4 (current x), 5 (current y), 6 (elapsed time) and 7 (total duration) must be set.
	 * @param delta Time elapsed since the last update.
	 * @return True once the move is finished, false otherwise.
	 */
	private static final boolean advanceMove(int[] moveState, int delta) {
		// Each axis interpolates only if its start and end differ, clamped to the end; e.g. start
		// 0, end 100 and elapsed 250 of 1000 give 25.
		moveState[6] += delta;
		if(moveState[6] >= moveState[7]) {
			// animation done -> set current position to end position
			moveState[4] = moveState[2];
			moveState[5] = moveState[3];
			return true;
		}
		
		// update current position of both axis
		for(int i = 0; i < 2; ++i) {
			int start = (i == 0 ? 0 : 1);
			int end = (i == 0 ? 2 : 3);
			int current = (i == 0 ? 4 : 5);
			
			if(moveState[start] < moveState[end]) {
				moveState[current] = moveState[start] + ((moveState[end] - moveState[start]) * moveState[6]) / moveState[7];
				moveState[current] = Math.min(moveState[current], moveState[end]);
			} else if(moveState[start] > moveState[end]) {
				moveState[current] = moveState[start] - ((moveState[start] - moveState[end]) * moveState[6]) / moveState[7];
				moveState[current] = Math.max(moveState[current], moveState[end]);
			}
		}
		return false;
	}
	
	/** Computes the approximate distance between two coordinates (alpha max plus beta min approximation). */
	public static final int approxDistance(int x1, int x2, int y1, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int min = Math.min(dx, dy);
		// The sum is 53 * min, and + binds before >>, so this is max + 53/128 * min; e.g. dx 100
		// and dy 40 give 100 + (2120 >> 7) = 116.
		return (Math.max(dx, dy) + ((min << 5) + (min << 4) + (min << 2) + min >> 7));
	}

}
