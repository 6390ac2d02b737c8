/*
 * Drives a menu-based state machine built from a binary table that Display2.loadData returns,
 * where each state is a menu state, an extended state with an action list, or an extra state
 * holding two conditional actions. Input reaches handleSelect or onPointer; the menu's result is
 * turned into an action by applyAction, which sets targetState and pushes onto or pops a history
 * stack. Later handleSelect calls run advance, which unloads the old state's resources and loads
 * the target's in time-limited steps, while render draws loading progress until the state is
 * entered. init must run first; the constructor calls it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Slot {
	private TileView view;
	/**
	 * Raw table bytes, kept so that menu and action records can be parsed later at their
	 * dataOffsets.
	 */
	private byte[] data;
	/**
	 * Maps an action index to a state index; a stored 0xFFFF becomes -1 through the short cast,
	 * and applyAction then makes no transition.
	 */
	private short[] targets;
	private int stateCount;
	/**
	 * One record offset per state, in order: menu states, then extended states, then extra states.
	 */
	private short[] dataOffsets;
	/**
	 * Resource kind per state; states of one kind share what the view loads for that kind, and a
	 * stored 0xFF reads as -1, meaning no kind.
	 */
	private byte[] stateKinds;

	/**
	 * -1 until the first state has been entered, and again after resetState.
	 */
	private int currentState = -1;

	/**
	 * Pending transition; -1 means none, and while it is set handleSelect only drives advance.
	 */
	private int targetState = -1;
	private MenuScreen currentSprite;

	private short[] pendingActions;
	private short[] bonusActions;

	private MenuScreen[] sprites;

	/**
	 * Per menu state, flat (menu result, action) pairs taken from the menu record's two event
	 * bytes.
	 */
	private short[][] actionTable;
	private short[][] stateActions;
	private short[][] extraActions;

	/**
	 * State indexes run 0..normalCount-1 for menu states, then extendedCount extended states up to
	 * totalCount, then extra states; firstCount always equals normalCount.
	 */
	private int normalCount;
	private int firstCount;
	private int extendedCount;
	private int totalCount;
	private int extraCount;

	private boolean isDirect;
	/**
	 * Whether the current state is pushed onto history when a forward action leaves it.
	 */
	private boolean lastReachable;

	/**
	 * Stack of states to return to; sized for every state.
	 */
	private short[] history;
	private int historyCount;

	/**
	 * Loading runs steps in order: pathCount kind steps, middleCount state steps, then one menu
	 * per pathStates entry; the second phase reruns animStep over Assets' pending steps.
	 */
	private boolean isAnimating;
	private int animSteps;
	private int animStep;
	private int pathCount;
	private int middleCount;
	private int progressBase;
	private boolean inSecondPhase;
	private short[] pathStates;

	/**
	 * Last menu selection per menu state, restored when a state is re-entered by going back.
	 */
	private byte[] stateValues;

	/**
	 * When not -1, replaces the computed progress in render; set by speedFor at each loading
	 * start.
	 */
	private static int currentProgress;

	public Slot(int i, TileView tileView) {
		init(i, tileView);
	}

	/**
	 * Input only reaches the menu when no transition is pending. A result of {1, a} applies action
	 * a; {0, v} applies every action paired with v in actionTable, and when none matches, v is
	 * checked as an exit.
	 */
	public void handleSelect(int stat) {
		if(targetState != -1) {
			advance();
			return;
		}

		applyAction(view.getAction(currentState, stat));
		if(currentSprite != null) {
			if(SceneRenderer.sceneF != null)
				SceneRenderer.updateBackgroundAnimation(stat, true);

			int[] r = currentSprite.update(stat);
			stateValues[currentState] = (byte)currentSprite.getSelection();
			if(r != null) {
				if(r[0] == 1) {
					applyAction(r[1]);
				} else if(r[0] == 0) {
					boolean return_false = false;

					short[] pairs = actionTable[currentState];
					if(pairs != null) {
						int j = 0;
						while (j < pairs.length) {
							short keyState = pairs[j++];
							short mappedValue = pairs[j++];
							if(keyState == r[1]) {
								applyAction(mappedValue);
								return_false = true;
							}
						}
					}

					if(!return_false)
						checkExit(r[1]);
				}
			}
		}
	}

	/**
	 * Worked example with progressBase 40: the first phase draws min(100,
	 * 60*(animStep+1)/animSteps), so step 1 of 4 gives 30; the second phase draws 60 +
	 * animStep*40/animSteps, so step 2 of 4 gives 80.
	 */
	public void render(Graphics graphics) {
		if(isAnimating) {
			int progress = 100 - progressBase;

			if(inSecondPhase) {
				progress += animStep * progressBase / animSteps;
			} else
				progress = Math.min(100, progress * (animStep + 1) / animSteps);

			if(currentProgress != -1)
				progress = currentProgress;

			if(inSecondPhase) {
				view.drawLoading(graphics, progress, targetState);
				return;
			} else {
				view.drawLoading(graphics, progress, targetState);
			}
		} else {
			view.drawBackground(currentState, graphics);

			if(currentSprite != null)
				view.drawMenu(currentState, graphics, currentSprite);
		}
	}

	/**
	 * Pointer input is dropped while loading; the menu is skipped while WallGameScreen shows an
	 * overlay, but the view still gets the press.
	 */
	public void onPointer(int x, int y) {
		if(isAnimating)
			return;

		if(currentSprite != null && !WallGameScreen.inOverlay)
			currentSprite.handleKey(x, y);

		if(view != null)
			view.pointerPressed(currentState, x, y);
	}

	/**
	 * Releases every menu and keeps the current state as the target, so the next advance rebuilds
	 * and re-enters it.
	 */
	private void resetState() {
		for (int i = normalCount; --i >= 0; ) {
			releaseSprite(i);
		}

		if(targetState == -1)
			targetState = currentState;

		currentState = -1;
		isAnimating = false;
	}

	public void reset() {
		resetState();
	}

	public void pause() {
		view.pause();

		if(currentSprite != null && !isAnimating)
			currentSprite.show();
	}

	public void resume() {
		view.resume();
	}

	/**
	 * Table layout: target count, state count, big-endian 16-bit targets, one skipped byte, the
	 * three state counts, one kind byte per state, a 16-bit offset per state, then the initial
	 * target. With 3 menu, 2 extended and 1 extra state, 6 kinds and 6 offsets are read; action
	 * lists load here, while menus load only during advance.
	 */
	private void init(int i, TileView tileView) {
		view = tileView;
		byte[] tableData = data = Display2.loadData(i);
		int pos = 0;

		int count = tableData[pos++] & 0xff;
		stateCount = tableData[pos++] & 0xff;

		targets = new short[count];
		for (int j = 0; j < count; j++) {
			targets[j] = (short)((tableData[pos ++] & 0xff) << 8 | (int)(tableData[pos ++] & 0xff));
		}

		pos ++ ;

		normalCount = tableData[pos++] & 0xff;
		firstCount = normalCount;
		extendedCount = tableData[pos++] & 0xff;
		totalCount = firstCount + extendedCount;

		int extra = tableData[pos++] & 0xff;
		int offsetCount = normalCount + extendedCount + extra;

		stateKinds = new byte[offsetCount];
		for(int k = 0; k < stateKinds.length; k ++)
			stateKinds[k] = tableData[pos ++];

		dataOffsets = new short[offsetCount];
		for(int j = 0; j < dataOffsets.length; j ++)
			dataOffsets[j] = (short)((int)(tableData[pos ++] & 0xff) << 8 | (int)(tableData[pos ++] & 0xff));

		targetState = tableData[pos] & 0xff;

		sprites = new MenuScreen[normalCount];

		actionTable = new short[normalCount][];
		stateActions = new short[extendedCount][];
		extraActions = new short[extra][];

		stateValues = new byte[normalCount];

		int idx = normalCount;
		for(int k = 0; k < extendedCount; k++) {
			loadStateActions(idx ++);
		}

		for(int k = 0; k < extra; k++) {
			loadExtraActions(idx ++);
		}

		extraCount = extra;

		history = new short[normalCount + extra + extendedCount];
		historyCount = 0;
		lastReachable = false;
	}

	// Switches to the target state, loading its resources in steps of at most 100 ms per call.
	private void advance() {
		while(targetState != -1) {

			// Starting a transition: if the kind changes and the view reports the kinds do not
			// share resources, the old kind is unloaded and every menu of that kind is released; a
			// state without a kind releases only its own menu.
			if(!isAnimating) {
				byte fromKind = currentState != -1 ? stateKinds[currentState] : -1;
				byte toKind = stateKinds[targetState];

				if(currentState != -1) {
				if(fromKind != -1) {
					if(fromKind != toKind && !view.sharesKind(fromKind, toKind)) {
						view.unloadKind(fromKind, toKind);

						int j = stateKinds.length;
						while ( --j >= 0 ) {
							if(stateKinds[j] == fromKind && isNormal(j)) {
								if(sprites[j] != null) {
								}

								releaseSprite(j);
							}
						}
					}
				} else if(isNormal(currentState)) {
					if(sprites[currentState] != null) {
					}

					releaseSprite(currentState);
				}

				view.leaveState(currentState, targetState);
				clearTarget();
				}

				// Plans the loading work; when animSteps is 0, the code does not return but falls
				// through and enters the target in this same call.
				pathCount = 0;
				if(toKind != -1 && toKind != fromKind) {
					if(!view.sharesKind(toKind, fromKind))
						pathCount = view.getKindSteps(toKind);

					int count = 0;
					for(int a = 0; a < stateKinds.length; a++) {
						if(stateKinds[a] == toKind && isNormal(a) && sprites[a] == null)
							count++;
					}

					pathStates = new short[count];
					int p = 0;

					for(int b = 0; b < stateKinds.length; b++) {
						if(stateKinds[b] == toKind && isNormal(b) && sprites[b] == null)
							pathStates[p++] = (short)b;
					}
				} else {
					int target = targetState;
					if(isNormal(target) && sprites[target] == null)
						pathStates = new short[] { (short)target };
					else
						pathStates = new short[0];
				}

				middleCount = view.getStateSteps(targetState);
				animSteps = pathCount + middleCount + pathStates.length;
				progressBase = view.getProgressShare(targetState);

				if(animSteps > 0) {
					view.setLoading(targetState, true);

					animStep = 0;
					isAnimating = true;

					currentProgress = speedFor(targetState);

					inSecondPhase = false;

					Display2.clearSoftKeys();
					return;
				}
			} else {
				// The do-while runs at least one step per call. With pathCount 2, middleCount 1
				// and three menus, animSteps is 6: steps 0-1 load the kind, step 2 the state, and
				// steps 3-5 build pathStates[animStep-3].
				if(animStep < animSteps) {
					long startTime = System.currentTimeMillis();

					do {
						if(inSecondPhase) {
							Assets.loadStep();
						} else if(animStep < pathCount) {
							int step = animStep;
							byte kind = stateKinds[targetState];
							view.loadKindStep(kind, step);
						} else if(animStep < pathCount + middleCount) {
							int step = animStep - pathCount;
							view.loadStateStep(targetState, step);
						} else {
							int step = animStep - pathCount - middleCount;
							loadSprite(pathStates[step]);
						}

						animStep++;
					} while(animStep < animSteps &&
							(int)(System.currentTimeMillis() - startTime) < 100);

					return;
				} else {
					// After the planned steps, any pending Assets steps run as a second phase on
					// the same counter before loading ends.
					if(!inSecondPhase) {
						animSteps = Assets.pendingSteps();

						if(animSteps > 0) {
							animStep = 0;
							inSecondPhase = true;
							return;
						}
					}

					view.setLoading(targetState, false);
					isAnimating = false;
					GameMidlet.getInstance().resetTiming();
				}
			}

			int previous = currentState;

			currentState = targetState;
			targetState = -1;

			// Cuts the history at the topmost occurrence of the new state: history [2,5,7]
			// entering 5 leaves [2].
			for(int h = historyCount; --h >= 0; ) {
				if(history[h] == currentState) {
					historyCount = h;
					break;
				}
			}

			// Runs after currentState is set, because enterNormal reads it. If applyPending sets a
			// new target, the while loop begins that transition at once.
			enterState(currentState);

			view.enterState(previous, currentState, currentSprite);
			MenuScreen.setCurrentState(currentState);

			if(bonusActions != null)
				applyPending(currentState);
		}

		GameMidlet.getInstance().resetTiming();
	}

	/**
	 * Returns the fixed progress shown while loading the given state, or -1 to use the computed
	 * value; state 38 shows 0 when component item 2 is present and 100 otherwise.
	 */
	private int speedFor(int targetState) {
		switch(targetState) {
			case 38:
				return WallGameScreen.component.hasItem(2) ? 0 : 100;
			case 40:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				return 0;
			default:
				return -1;
		}
	}

	/**
	 * Drops the left state's menu and action lists so that none of them act in the next state.
	 */
	private void clearTarget() {
		currentSprite = null;
		pendingActions = null;
		bonusActions = null;
		Display2.clearSoftKeys();
	}

	/**
	 * With 3 menu and 2 extended states, 0-2 are menu states, 3-4 extended, and 5 onward extra.
	 */
	private void enterState(int index) {
		if(index < normalCount)
			enterNormal(index);
		else if(index < normalCount + extendedCount)
			enterExtended(index);
		else
			enterExtra(index);
	}

	private boolean isNormal(int index) {
		return index < normalCount;
	}

	/**
	 * A forward transition selects item 0 in every branch; a return through history restores the
	 * stored selection. setupMenu phases 2 and 3 surround show.
	 */
	private void enterNormal(int index) {
		currentSprite = sprites[index];

		if(isDirect) {
			if (currentState == 0) {
				if (GameLogic.gameMode >= 1 && GameLogic.gameMode <= 3) {
					currentSprite.setSelection(0);
				} else {
					currentSprite.setSelection(0);
				}
			} else {
				currentSprite.setSelection(0);
			}
		} else {
			currentSprite.setSelection((int)stateValues[currentState] & 0xff);
		}

		view.setupMenu(index, currentSprite, 2);
		currentSprite.show();
		view.setupMenu(index, currentSprite, 3);

		lastReachable = view.keepsHistory(index);
	}

	private void enterExtended(int index) {
		if(stateActions[index - firstCount] == null)
			loadStateActions(index);

		pendingActions = stateActions[index - firstCount];
		lastReachable = view.keepsHistory(index);
	}

	/**
	 * Extra states are never pushed onto history.
	 */
	private void enterExtra(int index) {
		if(extraActions[index - totalCount] == null)
			loadExtraActions(index);

		bonusActions = extraActions[index - totalCount];
		lastReachable = false;
	}

	/**
	 * testCondition picks between the two actions, so an extra state redirects on entry.
	 */
	private void applyPending(int stateIndex) {
		if(view.testCondition(stateIndex)) {
			applyAction(bonusActions[0]);
		} else {
			applyAction(bonusActions[1]);
		}
	}

	/**
	 * Builds and stores a state's menu when the view has one. Record: item count, overlay id and
	 * type, animation index, 32-bit title text id, one image entry, shape byte, two event/value
	 * pairs (value 0xFF means no mapping), then the items. Each item starts with a type byte: 0
	 * plain, 1 choice with variable texts, 2 range, 3 toggle, 4 a single-image item passed to
	 * addItem as type 1.
	 */
	private void loadSprite(int i) {
		if(!view.hasMenu(i))
			return;

		byte[] buf = this.data;
		int pos = dataOffsets[i];

		byte actionCount = buf[pos++];
		Vector mappings = new Vector();

		Image[][] images = new Image[1][];
		AnimationPlayer[] players = new AnimationPlayer[1];

		byte overlayId = buf[pos++];
		byte overlayType = buf[pos++];

		MenuScreen sprite = new MenuScreen();
		view.setupMenu(i, sprite, 0);

		view.configureMenu(i, sprite, overlayId, actionCount, overlayType);

		byte animIndex = buf[pos++];
		view.setMenuAnimation(i, sprite, animIndex);

		int textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
				(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
		String text = view.getText(i, textId, -1);

		pos = readImages(buf, pos, 1, images, players);
		Image image = images[0] == null ? null : images[0][0];
		AnimationPlayer player = players[0];

		byte shapeType = buf[pos++];

		if((text != null && text.length() != 0) || player != null || image != null) {
			if(player != null) {
				view.setTitleAnimation(i, sprite, text, player, shapeType);
			} else {
				view.setTitleImage(i, sprite, text, image, shapeType);
			}
		}

		byte eventA = buf[pos++];
		short valueA = (short)(buf[pos ++] & 255);
		if(valueA != 0xff) {
			mappings.addElement(new Integer(eventA));
			mappings.addElement(new Integer(valueA));
		}
		view.setMenuEvent(i, sprite, eventA, 0);

		byte eventB = buf[pos++];
		short valueB = (short)(buf[pos ++] & 255);
		if(valueB != 0xff) {
			mappings.addElement(new Integer(eventB));
			mappings.addElement(new Integer(valueB));
		}
		view.setMenuEvent(i, sprite, eventB, 1);

		for (int actionIdx = 0; actionIdx < actionCount; actionIdx++ ) {
			byte actionType = buf[pos++];

			switch (actionType) {
				case 1:
				{
					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					text = view.getText(i, textId, actionIdx);

					pos = readImages(buf, pos, 4, images, players);
					Image[] strips = images[0];
					player = players[0];

					byte numVars = buf[pos++];
					String[] vars = new String[numVars];
					for (int v = 0; v < numVars; ) {
						textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
									(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
						String varText = view.getText(i, textId, actionIdx);
						vars[v++] = varText;
					}

					pos = readImages(buf, pos, numVars, images, players);
					Image[] overlays = images[0];
					AnimationPlayer player3 = players[0];

					short eventType = (short)(buf[pos++] & 255);
					if(eventType == 255) {
						eventType = (short)-1;
					}

					view.addChoiceItem(i, sprite, actionIdx, text, player, strips, vars, player3, overlays, eventType);
				}
				break;

				case 2:
				{
					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					text = view.getText(i, textId, actionIdx);

					pos = readImages(buf, pos, 4, images, players);
					Image[] strips = images[0];
					player = players[0];

					int banksX = (int)(buf[pos++] & 255);

					int banksY = (int)(buf[pos++] & 255);

					int event = (int)(buf[pos++] & 255);
					if(event == 255) {
						event = (int)-1 ;
					}

					view.addRangeItem(i, sprite, actionIdx, text, player, strips, banksX, banksY, event);
				}
				break;

				case 4:
				{
					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					text = view.getText(i, textId, actionIdx);

					pos = readImages(buf, pos, 1, images, players);
					Image[] strips = images[0];
					player = players[0];

					view.addItem(i, sprite, actionIdx, (int)1, text, player, strips, (int)-1);
				}
				break;

				case 0:
				{
					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					text = view.getText(i, textId, actionIdx);

					pos = readImages(buf, pos, 3, images, players);
					Image[] strips = images[0];
					player = players[0];

					int flags = (int)(buf[pos++] & 255);
					if (flags == 255) {
						flags = -1;
					}

					view.addItem(i, sprite, actionIdx, actionType, text, player, strips, flags);
				}
				break;

				case 3:
				{
					int direction = (int)(buf[pos++] & 255);

					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					String disabledText = view.getText(i, textId, actionIdx);

					textId = (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
							(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
					String enabledText = view.getText(i, textId, actionIdx);

					pos = readImages(buf, pos, 3, images, players);
					Image[] strips = images[0];
					player = players[0];

					int flags = (int)(buf[pos++] & 255);

					int totalFrames = (int)(buf[pos++] & 255);
					if(totalFrames == 255) {
						totalFrames = -1;
					}

					view.addToggleItem(i, sprite, actionIdx, direction, disabledText, enabledText,
							player, strips, flags, totalFrames);
				}
				break;
			}
		}

		view.setupMenu(i, sprite, 1);
		view.finishMenu(i, sprite);

		sprite.setSelection(0);

		sprites[i] = sprite;

		// Flattens the pairs into shorts, for example events 3 and 5 with values 7 and 9 give
		// {3,7,5,9}.
		if(mappings.size() > 0) {
			short[] list = new short[mappings.size()];
			for (int k = 0; k < mappings.size(); ) {
				list[k] = (short)((Integer)mappings.elementAt(k)).intValue();
				k++;
			}
			actionTable[i] = list;
		}
	}

	// Reads image ids with their kinds; kinds 2 and 3 turn the whole set into an animation.
	private static int readImages(byte[] buf, int pos, int count, Image[][] images, AnimationPlayer[] players) {
		images[0] = null;
		players[0] = null;

		int[] ids = new int[count];
		byte[] kinds = new byte[count];

		boolean hasId = false;
		boolean allPlayer = false;

		for (int j = 0; j < count; ) {
			ids [ j ]= (int)((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
					(buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff));
			hasId |= (ids[j] != -1);

			kinds[j] = buf[pos++];

			allPlayer |= kinds[j] == 2 || kinds[j] == 3;
			j++;
		}

		if(hasId) {
			if(allPlayer) {
				players[0] = new AnimationPlayer(Assets.loadAnimation(ids), true);
			} else {
				images[0] = new Image[count];

				for (int j = 0; j < count; ) {
					Image image = null;
					if (kinds[j] == 0) {
						image = Display2.getImage(ids[j]);
					} else if (kinds[j] == 1) {
						image = Assets.loadImage(ids[j], 0, 1024);
					}

					images[0][j] = image;
					j++;
				}
			}
		}

		return pos;
	}

	/**
	 * Takes a state index; since firstCount equals normalCount, the offset used is that state's
	 * own. Reads a count byte, then one action byte per entry, with 255 mapping to -1.
	 */
	private void loadStateActions(int i) {
		byte[] buf = this.data;
		int pos = dataOffsets[normalCount + (i - firstCount)];

		int count = (int)(buf[pos++] & 255);
		short[] list = new short[count];
		for (int j = 0; j < count; j++) {
			list[j] = (short)(buf[pos++] & 255);
			if(list[j] == 255) {
				list[j] = -1;
			}
		}

		stateActions[i - firstCount] = list;
	}

	/**
	 * Reads two action bytes, the first for a true condition and the second for false, with 255
	 * mapping to -1.
	 */
	private void loadExtraActions(int stateId) {
		byte[] buf = this.data;
		int pos = dataOffsets[normalCount + extendedCount + (stateId - totalCount)];

		short[] list = new short[2];

		list[0] = (short)((int)(buf[pos++] & 255));
		list[1] = (short)((int)(buf[pos] & 255));

		if(list[0] == 255) {
			list[0] = (short)-1;
		}

		if(list[1] == 255) {
			list[1] = (short)-1;
		}

		extraActions[stateId - totalCount] = list;
	}

	// -2 runs the first pending action, -3 goes back in the history, other values index the targets.
	private void applyAction(int action) {
		short previous = -1;

		if(historyCount > 0)
			previous = history[historyCount - 1];

		if(action != -1) {
			if (action == -2) {
				if (pendingActions != null && pendingActions.length > 0) {
					applyAction(pendingActions[0]);
				}
				return;
			}

			if (action != -3) {
				if(action >= 0) {
					short mapped = targets[action];
					if(mapped != -1) {
						isDirect = true;
						targetState = mapped;

						if (isNormal(currentState)) {
							stateValues[currentState] = (byte) currentSprite.getSelection();
							// State 0 stores 6 instead of selection 1.
							if (currentState == 0 && currentSprite.getSelection() == 1) {
								stateValues[currentState] = (byte) 6;
							}
						}

						if(previous == mapped) {
							isDirect = false;
							historyCount--;
						} else if(lastReachable) {
							history[historyCount++] = (short) currentState;
						}
					}

					view.onAction(currentState, action);
				}
			} else if(historyCount > 0) {
				isDirect = false;
				targetState = previous;
				historyCount--;
			}
		}
	}

	/**
	 * Only results whose Display2 action type is 2 go back.
	 */
	private void checkExit(int stat) {
		if(Display2.getActionType(stat) == 2) {
			applyAction(-3);
		}
	}

	/**
	 * Nulls the slot so that a later transition rebuilds the menu.
	 */
	private void releaseSprite(int index) {
		if(sprites[index] != null) {
			sprites[index].release();
			sprites[index] = null;
		}
	}

	/**
	 * Linear share of the current phase's steps, for example step 3 of 6 gives 50, ignoring
	 * progressBase; -1 when not loading.
	 */
	public int getProgress() {
		if(isAnimating)
			return animStep * 100 / animSteps;
		else
			return -1;
	}
}
