/*
 * Runs the walking map screen: it loads a Level and its prebuilt map picture, binds the shared
 * PlayerData, and drives a state machine in update whose state decides both the input handling and
 * what paintScene draws. State 3 is free movement with talking, 4 the inn menu, 5 the weapon
 * upgrade panel, and 6, 8 and 9 three tabs of one store (buy, sell, and a list paid for with item
 * 11); 10 to 12 and 101 to 106 handle closing dialogs and the shared GameScreen menus. The store
 * tabs share storeCursor, pageOffset and the storeDirty flag, which each refresh method clears
 * after filling its three visible rows. loadScreen must succeed before update or paintScene run,
 * since it creates mapView, and releaseMedia drops it again.
 */
package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameScreen {
	/**
	 * Two images named d0 and d1, loaded on first use by showItemMenu and released by
	 * releaseMedia.
	 */
	private Image[] frameImages;
	/**
	 * Row index into the start tables (0 and 1 in loadScreen, w0 in state 11) and the suffix of
	 * the HUD's h image; set through setSlot.
	 */
	private byte indexAhead;
	/**
	 * Stage to load; -1 makes loadScreen read it, with the start tile, facing and variant, from
	 * the slot's row of table 0.
	 */
	private byte stage;
	/**
	 * Id of the map event that advanceMap puts the player on; state 11 resets it to -1.
	 */
	public byte targetId;
	/**
	 * Start tile and facing given to a newly created player; filled from a table row or by
	 * setStart.
	 */
	private byte startX;
	private byte startY;
	private byte startDir;
	/**
	 * Second argument to PlayerData.init for a new player, read from column 4 of the table 0 row.
	 */
	private byte variant;
	/**
	 * Map picture returned by Level.buildMap, drawn at y 40 under the level itself.
	 */
	private Image mapImage;
	private Level mapView;
	/**
	 * Buy-tab stock. Being static, it is built once by initStoreData and survives later screens,
	 * because releaseMedia never clears it.
	 */
	private static Vector storeItems;
	/**
	 * Stock of the state 9 tab, paid for with the player's item 11 count instead of gold.
	 */
	private static Vector skillItems;
	public String mapName;
	/**
	 * Absolute index of the selected row in the current tab's list, not its on-screen row; -1 on
	 * the sell tab when the inventory is empty.
	 */
	private byte storeCursor;
	/**
	 * Set whenever the three visible rows must be rebuilt; each refresh method skips the rebuild
	 * while it is false and clears it after one.
	 */
	private boolean storeDirty;
	/**
	 * Result of the last upgradeWeapon call, kept so the confirm that closes its message can
	 * announce a skill for 3, 6 or 9; reset to 0 afterwards.
	 */
	private byte levelUpResult;

	/**
	 * Sets GameScreen's scrollDir to 2 once the base class has taken the screen data.
	 */
	public MapScreen(Object[] data) {
		super(data);
		scrollDir = 2;
	}

	/**
	 * Releases the map, its picture, the three image arrays and the dlg, world, htl, lvup and
	 * store groups, clears MapEvent's shared state, then lets GameScreen release its own media
	 * last. mapView must be non-null, so this follows a successful loadScreen.
	 */
	public final void releaseMedia() {
		mapImage = null;
		mapView.release();
		mapView = null;
		if (frameImages != null) {
			for (byte i = 0; i < frameImages.length; i++)
				frameImages[i] = null;
			frameImages = null;
		}
		if (weaponIcons != null) {
			for (byte i = 0; i < weaponIcons.length; i++)
				weaponIcons[i] = null;
			weaponIcons = null;
		}
		if (blinkImages != null) {
			for (byte i = 0; i < blinkImages.length; i++)
				blinkImages[i] = null;
			blinkImages = null;
		}
		closeGroup("dlg");
		closeGroup("world");
		closeGroup("htl");
		closeGroup("lvup");
		closeGroup("store");
		MapEvent.clearAll();
		super.releaseMedia();
	}

	/**
	 * Returns false without building anything when the base screen data fails to load or
	 * MapEvent.matches rejects the first row of table 1; otherwise builds the level, player and
	 * HUD and ends in state 3.
	 */
	public final boolean loadScreen() {
		if (!loadScreenData())
			return false;
		if (!MapEvent.matches(loadTable(1)[0]))
			return false;
		// A stage of -1 means no destination was set, so the slot's row supplies everything;
		// otherwise the values from setStage and setStart are used unchanged and variant keeps its
		// previous value.
		if (stage == -1) {
			Object[][] data = loadTable(0);
			stage = (byte) ((Integer) data[indexAhead][0]).intValue();
			startX = (byte) ((Integer) data[indexAhead][1]).intValue();
			startY = (byte) ((Integer) data[indexAhead][2]).intValue();
			startDir = (byte) ((Integer) data[indexAhead][3]).intValue();
			variant = (byte) ((Integer) data[indexAhead][4]).intValue();
		}
		// The level is loaded for the stage and slot and given this screen as owner before its
		// picture is built and it becomes the overlay.
		mapView = new Level();
		mapView.load(stage, indexAhead);
		mapView.owner = this;

		mapImage = mapView.buildMap();
		setOverlay(mapView);

		// The player is created only while the engine holds none; later loads rebind the existing
		// PlayerData to this screen, so its stats and items carry over, and add it to the new
		// level's events.
		if (GameEngine.getInstance().playerData == null) {
			Object[][] data = loadTable(1);
			PlayerData player = new PlayerData();
			player.screen = this;
			player.mapId = stage;
			player.init(stage, variant);
			player.load(data, indexAhead);
			player.setPos((short) startX, (short) startY);
			player.setDir(startDir);
			GameEngine.getInstance().playerData = player;
			mapView.addEvent(player);
		} else {
			GameEngine.getInstance().playerData.screen = this;
			mapView.addEvent(GameEngine.getInstance().playerData);
		}

		loadPanel(2, "dlg");
		loadPanel(3, "world");
		loadPanel(4, "htl");
		loadPanel(5, "lvup");
		loadPanel(6, "store");
		loadPanel(7, "mall");
		// Name used as the music key: map plus half the column count by integer division, so 24 or
		// 25 columns both give map12.
		mapName = new StringBuffer().append("map").append(mapView.getColumns() / 2).toString();
		// initStoreData and showItemMenu look up the store and world panels, so they must follow
		// the loadPanel calls; refreshItemMenu then switches to state 3.
		initStoreData();
		showItemMenu();
		refreshItemMenu();
		startMusic(mapName);
		disposeScreen();
		return true;
	}

	/**
	 * Reloads the level in place for the current stage and slot, without reloading panels or store
	 * data, and moves the player onto event targetId when the new level has it; otherwise the
	 * player keeps its coordinates.
	 */
	public final boolean advanceMap() {
		mapView.load(stage, indexAhead);
		MapEvent anchor = mapView.getEvent(targetId);
		if (anchor != null)
			mapView.getPlayer().setPos(anchor.getX(), anchor.getY());
		mapImage = mapView.buildMap();
		setOverlay(mapView);
		mapName = new StringBuffer().append("map").append(mapView.getColumns() / 2).toString();
		startMusic(mapName);
		disposeScreen();
		return true;
	}

	public final void setStage(byte v) {
		stage = v;
	}

	public final void setSlot(byte v) {
		indexAhead = v;
	}

	/**
	 * Returns from any menu to free movement: resets cursorIndex, hides bg0 and bg1, places bg10
	 * and bg11 at x 80 and 120 (showInn uses 0 and 40), shows the bg and world groups and enters
	 * state 3.
	 */
	private void refreshItemMenu() {
		cursorIndex = 0;
		findGroup("bg").getComponent("bg0").setVisible(false);
		findGroup("bg").getComponent("bg1").setVisible(false);
		findGroup("bg").getComponent("bg10").setPosition(80, 0);
		findGroup("bg").getComponent("bg11").setPosition(120, 0);
		setGroupVisible("bg", true);
		setGroupVisible("world", true);
		setState((byte) 3);
	}

	/**
	 * Fills the world HUD from current player values: the slot's h image, gold, title marks, level
	 * digits and the HP, MP and experience gauges. Code that changes gold, level or those stats
	 * calls it again to keep the HUD in step.
	 */
	public final void showItemMenu() {
		if (frameImages == null) {
			frameImages = new Image[2];
			for (int i = 0; i < frameImages.length; i++)
				frameImages[i] = unnamed.ImageLoader.load(new StringBuffer().append("d").append(i).toString());
		}
		unnamed.Layer panel;
		if ((panel = findGroup("world")) != null) {
			// The h image is set only while bg8 has none, so later calls leave it as it is.
			if (panel.getComponent("bg8").getImage() == null) {
				panel.getComponent("bg8").setImage(new StringBuffer().append("h").append(indexAhead).toString());
				panel.getComponent("bg8").setAlign((byte) 2);
			}
			panel.getComponent("bg4").setLabel("num", new StringBuffer().append("").append(MapEvent.getGold())
					.toString(), 7, 9);
			if (mapView.getPlayer().hasTitle()) {
				panel.getComponent("bg6").setImage("d1");
				panel.getComponent("bg7").setImage("d1");
			}
			panel.getComponent("bg10").setImage("lv");
			short level;
			// Digits are placed at 9 times their value: level 7 puts bg10 at 63 and blanks bg9;
			// level 23 puts bg10 (units) at 27 and bg9 (tens) at 18.
			if ((level = mapView.getPlayer().getLevel()) < 10) {
				panel.getComponent("bg9").setImage("null");
				panel.getComponent("bg10").setPosition(level * 9, 0);
			} else {
				panel.getComponent("bg9").setImage("lv");
				panel.getComponent("bg10").setPosition(level % 10 * 9, 0);
				panel.getComponent("bg9").setPosition(level / 10 * 9, 0);
			}
			((unnamed.Gauge) panel.getComponent("gu0")).setMax(mapView.getPlayer().getMaxHp());
			((unnamed.Gauge) panel.getComponent("gu0")).setValue(mapView.getPlayer().getCurrentHp());
			((unnamed.Gauge) panel.getComponent("gu1")).setMax(mapView.getPlayer().getMpMax());
			((unnamed.Gauge) panel.getComponent("gu1")).setValue(mapView.getPlayer().getMp());
			((unnamed.Gauge) panel.getComponent("gu2")).setMax(mapView.getPlayer().getExpNeeded());
			((unnamed.Gauge) panel.getComponent("gu2")).setValue(mapView.getPlayer().getExp());
		}
	}

	/**
	 * Always draws the background, but skips the map and drawScene while the player's status is
	 * (-1, -1), except in state 12. The map picture and level appear only in states 3 to 10 and
	 * 104; anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public final void paintScene(Graphics g) {
		drawBackground(g);
		byte[] pos;
		if ((pos = mapView.getPlayer().getStatus())[0] == -1 && pos[1] == -1 && currentState != 12)
			return;
		if (currentState == 3 || currentState == 104
				|| currentState >= 4 && currentState < 11) {
			g.drawImage(mapImage, 0, 40, 20);
			if (mapView != null)
				mapView.drawLevel(g);
		}
		drawScene(g);
	}

	/**
	 * Does nothing until acceptingInput is set; otherwise wraps the state handler in beginFrame
	 * and endFrame. Each state tests its keys in a fixed else-if order, so at most one branch runs
	 * per call, and many branches use isDialogOpen to give one key two meanings.
	 */
	public final void update(int pressed) {
		if (!acceptingInput)
			return;
		beginFrame();
		switch (currentState) {
			case 3: {
				mapView.update(pressed);
				// Talking needs no open dialog and a party size under 3; the same key then either
				// opens a new conversation or pages the one already on screen.
				if (isKeyDown(65568) && !isDialogOpen() && mapView.getPlayer().getPartySize() < 3) {
					byte heading = mapView.getPlayer().getDirection();
					int px = mapView.getPlayer().getX();
					int py = mapView.getPlayer().getY();
					// the tile in front of the player
					switch (heading) {
						case 0:
							px += 2;
							break;
						case 1:
							px -= 2;
							break;
						case 2:
							px++;
							py--;
							break;
						case 3:
							px--;
							py++;
							break;
					}
					unnamed.Layer dlg;
					if ((dlg = findGroup("dlg")) != null) {
						unnamed.TextBox ta = (unnamed.TextBox) dlg.getComponent("ta0");
						// Takes the first talkable event on that tile; found is reset each pass,
						// so it stays null when none is talkable.
						Vector hits = mapView.eventsAt(px, py);
						MapEvent found = null;
						for (byte i = 0; i < hits.size(); i++) {
							found = (MapEvent) hits.elementAt(i);
							if (found.isTalkable())
								break;
							found = null;
						}
						// A conversation opens only for a talk-kind event on an unblocked map
						// while the dlg group is hidden; the level overlay is detached while the
						// box is up and reattached when it closes.
						if (found != null && found.getKind() == MapEvent.KIND_TALK
								&& !mapView.isBlocked()
								&& found.isTalkable() && !dlg.isShown()) {
							// The text is the speaker, a full-width colon, a backslash character
							// and the event's line, in that order.
							if (ta != null)
								ta.setText(new StringBuffer().append(found.speaker).append("：")
										.append('\\').append(found.text).toString());
							setGroupVisible("dlg", true);
							setOverlay(null);
							// the speaker turns to face the player
							switch (heading) {
								case 0:
									found.setDir((byte) 1);
									break;
								case 1:
									found.setDir((byte) 0);
									break;
								case 2:
									found.setDir((byte) 3);
									break;
								case 3:
									found.setDir((byte) 2);
									break;
							}
						} else if (dlg.isShown()) {
							// Pages forward by one page: with scroll 0, page size 3 and 7 lines it
							// moves to 3, then 6, and the next press (9 is not below 7) closes the
							// box.
							int cur = ta.getScroll();
							int nxt = cur + ta.getPageSize();
							if (nxt < ta.getLineCount())
								ta.scrollTo(nxt);
							else {
								setGroupVisible("dlg", false);
								setOverlay(mapView);
							}
						}
					}
				} else if (isKeyDown(65568) && isDialogOpen()) {
					// Closing a dialog then shows the description of any pending item and resets
					// pendingItem to -1, so it appears only once.
					closeDialogs();
					if (mapView.getPlayer().pendingItem != -1) {
						showMessage(getItemDesc(mapView.getPlayer().pendingItem), (byte) 0);
						mapView.getPlayer().pendingItem = -1;
					}
				} else if (isKeyDown(131072) && !hasGroup("dlg") && !isDialogOpen() && !mapView.isBlocked())
					showPauseMenu();
				else if (isKeyDown(262144) && !hasGroup("dlg") && !isDialogOpen() && !mapView.isBlocked()) {
					// Pause and status open only with no dlg group, no dialog and an unblocked
					// map; the world HUD is hidden under the status menu.
					setGroupVisible("world", false);
					showStatusMenu();
				}
				break;
			}

			case 4: {
				// Inn menu with four entries; up and down wrap cursorIndex within 0 to 3.
				if (isKeyDown(4100) && !isDialogOpen()) {
					cursorIndex--;
					if (cursorIndex < 0)
						cursorIndex = 3;
					updateButtonFocus("htl");
				} else if (isKeyDown(8448) && !isDialogOpen()) {
					cursorIndex++;
					if (cursorIndex > 3)
						cursorIndex = 0;
					updateButtonFocus("htl");
				} else if (isKeyDown(196640) && !isDialogOpen()) {
					int need;
					switch (cursorIndex) {
						case 0: {
							int delta;
							// With nothing missing (delta 0) the full message is shown and the
							// menu stays open.
							if ((delta = mapView.getPlayer().getMpMax() - mapView.getPlayer().getMp()) == 0) {
								showMessage(new StringBuffer().append(getText(29)).append(getText(121)).append(getText(19)).toString(), (byte) 0);
								break;
							}
							// one unit per five missing points, capped at 500
							need = delta % 5 != 0 ? delta / 5 + 1 : delta / 5;
							if (need > 500)
								need = 500;
							// Below level 5 the prompt carries no price, and the confirm branch
							// then recovers without charging.
							if (mapView.getPlayer().getLevel() < 5)
								showMessage(new StringBuffer().append(getText(185)).append(getText(171)).toString(), (byte) 1);
							else
								showMessage(new StringBuffer().append(getText(150)).append(need)
										.append(getText(135)).append(getText(171)).toString(), (byte) 1);
							break;
						}

						// Opens the buy tab on its first row; storeDirty makes refreshStore fill
						// all three rows before state 6 takes input.
						case 1: {
							setGroupVisible("htl", false);
							setGroupVisible("store", true);
							pageOffset = 0;
							storeCursor = 0;
							storeDirty = true;
							refreshStore();
							setState((byte) 6);
							break;
						}

						case 2: {
							// Weapon levels stop at 10; at 10 only message 206 is shown.
							if (mapView.getPlayer().getWeaponLevel() < 10) {
								unnamed.Layer panel;
								if ((panel = findGroup("lvup")) != null) {
									panel.getComponent("bg8").setText(getText(mapView.getPlayer().getUpgradeName()));
									panel.getComponent("bg10").setText(
											new StringBuffer().append("").append(mapView.getPlayer().getWeaponLevel()).toString());
									int next = mapView.getPlayer().getWeaponLevel() + 1;
									panel.getComponent("bg12").setText(new StringBuffer().append("").append(next).toString());
									panel.getComponent("bg14").setText(
											new StringBuffer().append("").append(mapView.getPlayer().getUpgradeStat()).toString());
									panel.getComponent("bg16").setText(
											new StringBuffer().append("").append(mapView.getPlayer().getUpgradeStatAt(next)).toString());
									// Material and gold figures turn red (0xFF0000) when the
									// player has less than the upgrade needs, black otherwise.
									if (mapView.getPlayer().getMaterialCount() < mapView.getPlayer().getMaterialNeeded())
										panel.getComponent("bg19").setColor(0xFF0000);
									else
										panel.getComponent("bg19").setColor(0);
									if (MapEvent.getGold() < mapView.getPlayer().getUpgradeCost())
										panel.getComponent("bg21").setColor(0xFF0000);
									else
										panel.getComponent("bg21").setColor(0);
									panel.getComponent("bg19").setText(
											new StringBuffer().append("").append(mapView.getPlayer().getMaterialCount()).append("/")
													.append(mapView.getPlayer().getMaterialNeeded()).toString());
									panel.getComponent("bg21").setText(
											new StringBuffer().append("").append(mapView.getPlayer().getUpgradeCost()).toString());
									int skillLevel;
									// Announces the next skill, due at the next multiple of 3
									// above the weapon level: level 4 gives 6 and skill index 6/3
									// - 1 = 1, while level 9 gives 12 and sets no text. The first
									// three characters of the skill text are dropped.
									if ((skillLevel = (mapView.getPlayer().getWeaponLevel() / 3 + 1) * 3) < 10)
										((unnamed.TextBox) panel.getComponent("ta0")).setMessage(new StringBuffer()
												.append(formatInt(209, skillLevel))
												.append(getText(110 + mapView.getPlayer().getSkillId(skillLevel / 3 - 1)).substring(3))
												.toString());
								}
								setGroupVisible("htl", false);
								setGroupVisible("lvup", true);
								setState((byte) 5);
							} else
								showMessage(getText(206), (byte) 0);
							break;
						}

						// The last entry leaves the inn for free movement, first showing message
						// 136 when the level has a notice.
						default: {
							if (mapView.hasNotice() && !isDialogOpen())
								showMessage(getText(136), (byte) 0);
							setGroupVisible("htl", false);
							refreshItemMenu();
						}
					}
				} else if (isKeyDown(196640) && isDialogOpen()) {
					// Only the rest entry acts here, and only when closeDialogs returns true; the
					// cost is recomputed with the same rounding, so 12 missing points cost 3 gold,
					// and players under level 5 pay nothing.
					boolean done = closeDialogs();
					if (cursorIndex == 0 && done) {
						int delta = mapView.getPlayer().getMpMax() - mapView.getPlayer().getMp();
						if (delta != 0) {
							int need = delta % 5 != 0 ? delta / 5 + 1 : delta / 5;
							if (need > 500)
								need = 500;
							if (mapView.getPlayer().getLevel() < 5) {
								mapView.getPlayer().recover(100, 0);
								showMessage(getText(173), (byte) 0);
							} else if (MapEvent.getGold() >= need) {
								mapView.getPlayer().recover(100, 0);
								mapView.getPlayer().addCoins(-need);
								showMessage(getText(173), (byte) 0);
							} else
								showMessage(getText(164), (byte) 0);
							showItemMenu();
						}
					}
				} else if (isKeyDown(16400) && isDialogOpen() && !isPanelShifted())
					shiftPanelLeft();
				else if (isKeyDown(32832) && isDialogOpen() && isPanelShifted())
					shiftPanelRight();
				else if (isKeyDown(262144) && !isDialogOpen()) {
					// The back key leaves the inn the same way as the last entry.
					if (mapView.hasNotice() && !isDialogOpen())
						showMessage(getText(136), (byte) 0);
					setGroupVisible("htl", false);
					refreshItemMenu();
				}
				break;
			}

			case 5: {
				// Confirm hides the panel and tries the upgrade; -2, -1 and 0 show message 110
				// with different endings, any other result shows 109.
				if (isKeyDown(196640) && !isDialogOpen()) {
					setGroupVisible("lvup", false);
					levelUpResult = mapView.getPlayer().upgradeWeapon();
					switch (levelUpResult) {
						case -2:
							showMessage(new StringBuffer().append(getText(110)).append(getText(164)).toString(), (byte) 0);
							break;
						case -1:
							showMessage(new StringBuffer().append(getText(110)).append(getText(163)).toString(), (byte) 0);
							break;
						case 0:
							showMessage(getText(110), (byte) 0);
							break;
						default:
							showMessage(getText(109), (byte) 0);
							break;
					}
				} else if (isKeyDown(196640) && isDialogOpen()) {
					closeDialogs();
					// Results 3, 6 and 9 stay in state 5 and announce skill index result/3 - 1;
					// levelUpResult is then set to 0, so the confirm that closes that message
					// takes the else branch and returns to the inn.
					if (levelUpResult == 3)
						showMessage(new StringBuffer().append(getText(38)).append(getText(110 + mapView.getPlayer().getSkillId(0))).toString(), (byte) 0);
					else if (levelUpResult == 6)
						showMessage(new StringBuffer().append(getText(38)).append(getText(110 + mapView.getPlayer().getSkillId(1))).toString(), (byte) 0);
					else if (levelUpResult == 9)
						showMessage(new StringBuffer().append(getText(38)).append(getText(110 + mapView.getPlayer().getSkillId(2))).toString(), (byte) 0);
					else {
						setGroupVisible("htl", true);
						setState((byte) 4);
					}
					levelUpResult = 0;
				} else if (isKeyDown(262144) && !isDialogOpen()) {
					setGroupVisible("lvup", false);
					setGroupVisible("htl", true);
					setState((byte) 4);
				}
				break;
			}

			case 6: {
				// blinkTimer counts down by the update argument and restarts at 200; the store
				// buttons and bg0 then take blinkFrame's images.
				blinkTimer -= pressed;
				if (blinkTimer <= 0) {
					blinkTimer = 200;
					setButtonImages("store", blinkImages[blinkFrame]);
					findGroup("store").getComponent("bg0").setImage(new StringBuffer().append("k").append(blinkFrame).toString());
				}

				if (isKeyDown(196640) && !isDialogOpen()) {
					// maxStack 0 marks a single purchase asked for with a mode 1 prompt; otherwise
					// the counter's limit is maxStack minus what the player holds, so maxStack 9
					// with 4 held allows up to 5.
					short itemId = ((ItemData) storeItems.elementAt(storeCursor)).id;
					ItemData entry = mapView.getPlayer().findItem(itemId);
					byte limit;
					if ((limit = ((ItemData) storeItems.elementAt(storeCursor)).maxStack) == 0)
						showMessage(formatString(218, getItemName(itemId)), (byte) 1);
					else if (entry == null) {
						startCounter(limit, (byte) 2);
					} else
						startCounter(limit - entry.count, (byte) 2);
					shiftPanelLeft();
				} else if (isKeyDown(196640) && isDialogOpen()) {
					// Modes other than 1 and 2 only close; for 1 and 2 the purchase happens only
					// when closeDialogs returns true.
					if (getMode() != 2 && getMode() != 1)
						closeDialogs();
					else {
						if (closeDialogs()) {
							int qty = getCount();
							storeDirty = true;
							ItemData stock;
							if ((stock = (ItemData) storeItems.elementAt(storeCursor)).maxStack == 0) {
								if (MapEvent.getGold() >= stock.price) {
									short id;
									// When useOnPurchase returns 0 the price is charged and the
									// item's name text id is reported; any other value goes to
									// showErrorByCode unchanged.
									if ((id = (short) mapView.getPlayer().useOnPurchase(stock.id)) == 0) {
										id = stock.nameText;
										mapView.getPlayer().addCoins(-stock.price);
									}
									showErrorByCode(id);
								} else
									showMessage(new StringBuffer().append(getText(162)).append(getText(164)).toString(), (byte) 0);
							} else if (MapEvent.getGold() >= qty * stock.price) {
								if (mapView.getPlayer().addItem(stock.id, qty)) {
									mapView.getPlayer().addCoins(-qty * stock.price);
									showMessage(new StringBuffer().append(formatInt(194, qty)).append(getText(stock.nameText)).toString(), (byte) 0);
								} else
									showMessage(new StringBuffer().append(getText(36)).append(getText(125)).append(getText(120)).toString(), (byte) 0);
							} else
								showMessage(new StringBuffer().append(getText(162)).append(getText(164)).toString(), (byte) 0);
							refreshStore();
						}
					}
				} else if (isKeyDown(262144) && !isDialogOpen()) {
					setGroupVisible("store", false);
					setGroupVisible("htl", true);
					setState((byte) 4);
				} else if (isKeyDown(262144) && getMode() == 2)
					closeDialogs();
				else if (isKeyDown(32832) && !isDialogOpen()) {
					// Tab layouts: sell moves bg1 by -47 and bg2 by +47, the skill tab moves bg0
					// by -94 and bg2 by +94, and buy is the base. Every tab switch and every exit
					// to the inn undoes the current offsets before applying the next, so these
					// moveBy pairs must stay matched.
					findGroup("store").getComponent("bg1").moveBy(-47, 0);
					findGroup("store").getComponent("bg1").setText(getText(108));
					findGroup("store").getComponent("bg2").moveBy(47, 0);
					findGroup("store").getComponent("bg2").setText(getText(34));
					setState((byte) 8);
					pageOffset = 0;
					// An empty inventory leaves the cursor at -1, which the sell tab's confirm
					// checks before reading an item.
					if (mapView.getPlayer().getItemCount() > 0)
						storeCursor = 0;
					else
						storeCursor = -1;
					storeDirty = true;
					refreshInventory();
				} else if (isKeyDown(32832) && isDialogOpen() && isPanelShifted())
					shiftPanelRight();
				else if (isKeyDown(16400) && !isDialogOpen()) {
					// The skill tab switches the HUD counter from gold to the player's token
					// count, shown with the gy icon.
					findGroup("store").getComponent("bg0").setImage("t1");
					findGroup("store").getComponent("bg0").moveBy(-94, 0);
					findGroup("store").getComponent("bg0").setText(getText(108));
					findGroup("store").getComponent("bg2").moveBy(94, 0);
					findGroup("store").getComponent("bg2").setText(getText(186));
					findGroup("store").getComponent("bg7").setText(getText(50));
					findGroup("world").getComponent("bg3").setImage("gy");
					findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(mapView.getPlayer().getTokenCount()).toString(), 7, 9);
					setState((byte) 9);
					pageOffset = 0;
					storeCursor = 0;
					storeDirty = true;
					refreshSkillStore();
				} else if (isKeyDown(16400) && isDialogOpen() && !isPanelShifted())
					shiftPanelLeft();
				else if (isKeyDown(8448) && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						// Down moves within a three-row window: the window scrolls only when the
						// cursor is already on its bottom row (cursor - pageOffset = 2), and after
						// the last entry both wrap to 0.
						if (storeCursor < (storeItems.size() - 1)) {
							if (storeCursor - pageOffset < 2)
								storeCursor++;
							else {
								storeCursor++;
								pageOffset++;
							}
						} else {
							storeCursor = 0;
							pageOffset = 0;
						}
						storeDirty = true;
						refreshStore();
					}
				} else if (isKeyDown(8448) && isDialogOpen())
					incrementCount();
				else if (isKeyDown(4100) && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						// Up mirrors this; from the first entry it jumps to the last and places
						// the window so that entry is its bottom row, so 5 items give cursor 4 and
						// pageOffset 2, clamped to 0 for lists under 3.
						if (storeCursor > 0) {
							if (storeCursor - pageOffset > 0)
								storeCursor--;
							else {
								storeCursor--;
								pageOffset--;
							}
						} else {
							storeCursor = (byte) (storeItems.size() - 1);
							pageOffset = (byte) (storeCursor - 2);
							if (pageOffset < 0)
								pageOffset = 0;
						}
						storeDirty = true;
						refreshStore();
					}
				} else if (isKeyDown(4100) && isDialogOpen())
					decrementCount();
				break;
			}

			case 8: {
				blinkTimer -= pressed;
				if (blinkTimer <= 0) {
					blinkTimer = 200;
					setButtonImages("store", blinkImages[blinkFrame]);
					findGroup("store").getComponent("bg0").setImage(new StringBuffer().append("k").append(blinkFrame).toString());
				}

				if (isKeyDown(196640) && !isDialogOpen()) {
					// A cursor of -1 means an empty inventory; otherwise the counter runs up to
					// the stack's count.
					if (storeCursor > -1) {
						ItemData item;
						if ((item = mapView.getPlayer().getItem(storeCursor)) != null) {
							startCounter(item.count, (byte) 2);
							shiftPanelLeft();
						}
					}
				} else if (isKeyDown(65568) && isDialogOpen()) {
					// Selling commits on key 65568 while the counter is open; the payout uses
					// integer division, so 3 items at 15 give 22. A stack reaching 0 is removed,
					// and cursor and window go back to the top since rows may shift.
					if (closeDialogs()) {
						int qty = getCount();
						storeDirty = true;
						ItemData goods = mapView.getPlayer().getItem(storeCursor);
						goods.count -= qty;
						// items sell back for half their price
						mapView.getPlayer().addCoins((qty * goods.price) / 2);
						if (goods.count <= 0)
							mapView.getPlayer().removeItem(goods);
						pageOffset = 0;
						storeCursor = 0;
						refreshInventory();
					}
				} else if (isKeyDown(262144) && !isDialogOpen()) {
					// Back undoes the sell layout offsets before returning to the inn.
					setGroupVisible("store", false);
					setGroupVisible("htl", true);
					findGroup("store").getComponent("bg1").moveBy(47, 0);
					findGroup("store").getComponent("bg1").setText(getText(34));
					findGroup("store").getComponent("bg2").moveBy(-47, 0);
					findGroup("store").getComponent("bg2").setText(getText(108));
					setState((byte) 4);
				} else if (isKeyDown(262144) && getMode() == 2)
					closeDialogs();
				else if (isKeyDown(32832) && !isDialogOpen()) {
					// From sell to skill, bg1 returns to base with +47 while bg2 gains a further
					// +47, reaching the skill tab's +94.
					findGroup("store").getComponent("bg0").setImage("t1");
					findGroup("store").getComponent("bg0").moveBy(-94, 0);
					findGroup("store").getComponent("bg0").setText(getText(108));
					findGroup("store").getComponent("bg1").moveBy(47, 0);
					findGroup("store").getComponent("bg1").setText(getText(34));
					findGroup("store").getComponent("bg2").moveBy(47, 0);
					findGroup("store").getComponent("bg2").setText(getText(186));
					findGroup("store").getComponent("bg7").setText(getText(50));
					findGroup("world").getComponent("bg3").setImage("gy");
					findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(mapView.getPlayer().getTokenCount()).toString(), 7, 9);
					setState((byte) 9);
					pageOffset = 0;
					storeCursor = 0;
					storeDirty = true;
					refreshSkillStore();
				} else if (isKeyDown(32832) && isDialogOpen() && isPanelShifted())
					shiftPanelRight();
				else if (isKeyDown(16400) && !isDialogOpen()) {
					// From sell back to buy, bg1 and bg2 return to base and the buy rows are
					// rebuilt.
					setState((byte) 6);
					pageOffset = 0;
					storeCursor = 0;
					storeDirty = true;
					findGroup("store").getComponent("bg1").moveBy(47, 0);
					findGroup("store").getComponent("bg1").setText(getText(34));
					findGroup("store").getComponent("bg2").moveBy(-47, 0);
					findGroup("store").getComponent("bg2").setText(getText(108));
					refreshStore();
				} else if (isKeyDown(16400) && isDialogOpen() && !isPanelShifted())
					shiftPanelLeft();
				else if (isKeyDown(8448) && mapView.getPlayer().getItemCount() > 0 && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						if (storeCursor < mapView.getPlayer().getItemCount() - 1) {
							if (storeCursor - pageOffset < 2)
								storeCursor++;
							else {
								storeCursor++;
								pageOffset++;
							}
						} else {
							storeCursor = 0;
							pageOffset = 0;
						}
						storeDirty = true;
						refreshInventory();
					}
				} else if (isKeyDown(8448) && isDialogOpen())
					incrementCount();
				else if (isKeyDown(4100) && mapView.getPlayer().getItemCount() > 0 && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						if (storeCursor > 0) {
							if (storeCursor - pageOffset > 0)
								storeCursor--;
							else {
								storeCursor--;
								pageOffset--;
							}
						} else {
							storeCursor = (byte) (mapView.getPlayer().getItemCount() - 1);
							pageOffset = (byte) (storeCursor - 2);
							if (pageOffset < 0)
								pageOffset = 0;
						}
						storeDirty = true;
						refreshInventory();
					}
				} else if (isKeyDown(4100) && isDialogOpen())
					decrementCount();
				break;
			}

			case 9: {
				blinkTimer -= pressed;
				if (blinkTimer <= 0) {
					blinkTimer = 200;
					setButtonImages("store", blinkImages[blinkFrame]);
				}

				if (isKeyDown(196640) && !isDialogOpen()) {
					// An item the player already holds cannot be bought again; the refusal reuses
					// the full-inventory message. Otherwise a mode 1 prompt asks for confirmation.
					short itemId = ((ItemData) skillItems.elementAt(storeCursor)).id;
					ItemData entry;
					if ((entry = mapView.getPlayer().findItem(itemId)) == null) {
						showMessage(formatString(215, getItemName(itemId)), (byte) 1);
						shiftPanelLeft();
					} else
						showMessage(new StringBuffer().append(getText(36)).append(getText(125)).append(getText(120)).toString(), (byte) 0);
				} else if (isKeyDown(196640) && isDialogOpen()) {
					// Only mode 1 buys, paying with item 11, whose count must reach the price. The
					// price is taken with addItem(11, -price) only after the purchase succeeds,
					// then the HUD counter is redrawn from that item's count.
					if (getMode() == 1) {
						if (closeDialogs()) {
							storeDirty = true;
							ItemData stock;
							if ((stock = (ItemData) skillItems.elementAt(storeCursor)).maxStack == 0) {
								ItemData coins;
								if ((coins = mapView.getPlayer().findItem(11)) == null || coins.count < stock.price)
									showMessage(getText(187), (byte) 0);
								else {
									short id;
									if ((id = (short) mapView.getPlayer().useOnPurchase(stock.id)) == 0) {
										id = stock.nameText;
										mapView.getPlayer().addItem(11, -stock.price);
										showItemMenu();
										findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(coins.count).toString(), 7, 9);
									}
									showErrorByCode(id);
								}
							} else {
								ItemData coins;
								if ((coins = mapView.getPlayer().findItem(11)) == null || coins.count < stock.price)
									showMessage(getText(187), (byte) 0);
								else {
									if (mapView.getPlayer().addItem(stock.id, 1)) {
										mapView.getPlayer().addItem(11, -stock.price);
										showItemMenu();
										findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(coins.count).toString(), 7, 9);
									} else
										showMessage(new StringBuffer().append(getText(36)).append(getText(125)).append(getText(120)).toString(), (byte) 0);
								}
							}
							refreshSkillStore();
						}
					} else
						closeDialogs();
				} else if (isKeyDown(262144) && !isDialogOpen()) {
					// Leaving restores the base layout, the g icon and the gold figure before
					// returning to the inn.
					setGroupVisible("store", false);
					setGroupVisible("htl", true);
					findGroup("store").getComponent("bg0").moveBy(94, 0);
					findGroup("store").getComponent("bg0").setText(getText(186));
					findGroup("store").getComponent("bg2").moveBy(-94, 0);
					findGroup("store").getComponent("bg2").setText(getText(108));
					findGroup("store").getComponent("bg7").setText(getText(35));
					findGroup("world").getComponent("bg3").setImage("g");
					findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(MapEvent.getGold()).toString(), 7, 9);
					setState((byte) 4);
				} else if (isKeyDown(262144) && getMode() == 2)
					closeDialogs();
				else if (isKeyDown(32832) && !isDialogOpen()) {
					// From skill to buy, bg0 and bg2 return to base and the HUD shows gold again.
					findGroup("store").getComponent("bg0").moveBy(94, 0);
					findGroup("store").getComponent("bg0").setText(getText(186));
					findGroup("store").getComponent("bg2").moveBy(-94, 0);
					findGroup("store").getComponent("bg2").setText(getText(108));
					findGroup("store").getComponent("bg7").setText(getText(35));
					findGroup("world").getComponent("bg3").setImage("g");
					findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(MapEvent.getGold()).toString(), 7, 9);
					setState((byte) 6);
					pageOffset = 0;
					storeCursor = 0;
					storeDirty = true;
					refreshStore();
				} else if (isKeyDown(32832) && isDialogOpen() && isPanelShifted())
					shiftPanelRight();
				else if (isKeyDown(16400) && !isDialogOpen()) {
					// From skill to sell: bg0 back by +94, bg2 from +94 to +47 and bg1 to -47.
					findGroup("store").getComponent("bg0").moveBy(94, 0);
					findGroup("store").getComponent("bg0").setText(getText(186));
					findGroup("store").getComponent("bg1").moveBy(-47, 0);
					findGroup("store").getComponent("bg1").setText(getText(108));
					findGroup("store").getComponent("bg2").moveBy(-47, 0);
					findGroup("store").getComponent("bg2").setText(getText(34));
					findGroup("store").getComponent("bg7").setText(getText(35));
					findGroup("world").getComponent("bg3").setImage("g");
					findGroup("world").getComponent("bg4").setLabel("num", new StringBuffer().append("").append(MapEvent.getGold()).toString(), 7, 9);
					setState((byte) 8);
					pageOffset = 0;
					if (mapView.getPlayer().getItemCount() > 0)
						storeCursor = 0;
					else
						storeCursor = -1;
					storeDirty = true;
					refreshInventory();
				} else if (isKeyDown(16400) && isDialogOpen() && !isPanelShifted())
					shiftPanelLeft();
				else if (isKeyDown(8448) && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						// Same windowed cursor movement as the buy tab, over skillItems.
						if (storeCursor < (skillItems.size() - 1)) {
							if (storeCursor - pageOffset < 2)
								storeCursor++;
							else {
								storeCursor++;
								pageOffset++;
							}
						} else {
							storeCursor = 0;
							pageOffset = 0;
						}
						storeDirty = true;
						refreshSkillStore();
					}
				} else if (isKeyDown(8448) && isDialogOpen())
					incrementCount();
				else if (isKeyDown(4100) && !isDialogOpen()) {
					unnamed.Layer panel;
					if ((panel = findGroup("store")) != null) {
						if (storeCursor > 0) {
							if (storeCursor - pageOffset > 0)
								storeCursor--;
							else {
								storeCursor--;
								pageOffset--;
							}
						} else {
							storeCursor = (byte) (skillItems.size() - 1);
							pageOffset = (byte) (storeCursor - 2);
							if (pageOffset < 0)
								pageOffset = 0;
						}
						storeDirty = true;
						refreshSkillStore();
					}
				} else if (isKeyDown(4100) && isDialogOpen())
					decrementCount();
				break;
			}

			case 10: {
				// With a dialog open this key either returns to free movement (closeDialogs false
				// and a nonzero mode) or restores the player at the level's spawn, reloads its
				// map, sets Level's done and save flags, stops the music and goes to engine screen
				// 7.
				if (isKeyDown(65568) && isDialogOpen()) {
					byte dlgMode = getMode();
					if (!closeDialogs() && dlgMode != 0)
						setState((byte) 3);
					else {
						mapView.getPlayer().restore(mapView.getSpawn());
						GameEngine.getInstance().playerData = mapView.getPlayer();
						GameEngine.getInstance().loadMap(mapView.getPlayer().mapId);
						Level.mapDone = true;
						Level.saveRequested = true;
						stopMusic();
						GameEngine.getInstance().goTo((byte) 7);
					}
				} else if (isKeyDown(16400) && isDialogOpen())
					shiftPanelLeft();
				else if (isKeyDown(32832) && isDialogOpen())
					shiftPanelRight();
				break;
			}

			case 11:
				// Reads the slot's row of table w0 for a new stage, tile and facing, moves the
				// player there, clears targetId and hands control to engine screen 9; this screen
				// returns to state 3 with the end group hidden.
				if (isKeyDown(1)) {
					mapView.getPlayer().setMoving(true);
					unnamed.Database db;
					(db = unnamed.Database.getInstance()).load(new StringBuffer().append(pathData).append("w0").toString(), new Integer(108));
					Object[][] data = db.getRows();
					stage = (byte) ((Integer) data[indexAhead][0]).intValue();
					startX = (byte) ((Integer) data[indexAhead][1]).intValue();
					startY = (byte) ((Integer) data[indexAhead][2]).intValue();
					startDir = (byte) ((Integer) data[indexAhead][3]).intValue();
					GameEngine.getInstance().loadMap(stage);
					mapView.getPlayer().mapId = stage;
					mapView.getPlayer().setPos((short) startX, (short) startY);
					mapView.getPlayer().setDir(startDir);
					targetId = -1;
					mapView.getPlayer().setActive(true);
					GameEngine.getInstance().goTo((byte) 9);
					Level.mapDone = true;
					setGroupVisible("end", false);
					setState((byte) 3);
				}
				break;

			case 12:
				// Confirm jumps to engine screen 7.
				if (isKeyDown(196640))
					GameEngine.getInstance().goTo((byte) 7);
				break;

			case 101:
				updateStatusMenu(pressed);
				break;

			case 102:
				updateItemMenu(pressed);
				break;

			case 103:
				updateWeaponMenu(pressed);
				break;

			case 104:
				updatePauseMenu(pressed);
				break;

			case 105:
				handleMenuInput();
				break;

			case 106:
				updateHelp(pressed);
				break;
		}
		endFrame();
	}

	/**
	 * Enters the inn menu: tints btn1 onward 0xFFF85D, shows htl, moves bg10 and bg11 to x 0 and
	 * 40, updates the focus and sets state 4.
	 */
	public final void showInn() {
		for (byte i = 1; i < findGroup("htl").getCount(); i++)
			findGroup("htl").getComponent(new StringBuffer().append("btn").append(i).toString()).setColor(0xFFF85D);
		setGroupVisible("htl", true);
		findGroup("bg").getComponent("bg10").setPosition(0, 0);
		findGroup("bg").getComponent("bg11").setPosition(40, 0);
		updateButtonFocus("htl");
		setState((byte) 4);
	}

	/**
	 * Start tile and facing for a new player; loadScreen uses them only when stage is not -1,
	 * since -1 makes it read them from the table.
	 */
	public final void setStart(byte x, byte y, byte dir) {
		startX = x;
		startY = y;
		startDir = dir;
	}

	/**
	 * Back saves the config and returns to the pause menu (state 104) with menuIndex 0;
	 * GameScreen's handler still runs afterwards in the same call.
	 */
	protected final void handleMenuInput() {
		if (isKeyDown(262144)) {
			saveConfig();
			setGroupVisible("config", false);
			findGroup("bg").getComponent("bg0").setVisible(false);
			findGroup("bg").getComponent("bg1").setVisible(false);
			findGroup("bg").getComponent("bg10").setPosition(0, 0);
			setGroupVisible("world", true);
			setGroupVisible("pause", true);
			menuIndex = 0;
			refreshConfigButtons();
			setState((byte) 104);
		}
		super.handleMenuInput();
	}

	/**
	 * Back from help returns to the pause menu; the base handler runs afterwards, as in the other
	 * overrides.
	 */
	protected final void updateHelp(int pressed) {
		if (isKeyDown(262144)) {
			setGroupVisible("help", false);
			findGroup("bg").getComponent("bg0").setVisible(false);
			findGroup("bg").getComponent("bg1").setVisible(false);
			findGroup("bg").getComponent("bg10").setPosition(0, 0);
			setGroupVisible("world", true);
			setGroupVisible("pause", true);
			setState((byte) 104);
		}
		super.updateHelp(pressed);
	}

	/**
	 * Back without a dialog resets the item cursor and window, refreshes the HUD and returns to
	 * free movement.
	 */
	protected final void updateItemMenu(int pressed) {
		if (isKeyDown(262144) && !isDialogOpen()) {
			mapView.getPlayer().itemCursor = 0;
			pageOffset = 0;
			setGroupVisible("item", false);
			showItemMenu();
			refreshItemMenu();
		}
		super.updateItemMenu(pressed);
	}

	/**
	 * Confirm acts on cursorIndex: 0 resumes with the map music, 1 clears ready and goes to engine
	 * screen 3, 2 opens config, 3 help and 4 engine screen 1; back resumes like 0.
	 */
	protected final void updatePauseMenu(int pressed) {
		if (isKeyDown(196640)) {
			setGroupVisible("pause", false);
			switch (cursorIndex) {
				case 0:
					refreshItemMenu();
					startMusic(mapName);
					break;
				case 1:
					ready = false;
					GameEngine.getInstance().goTo((byte) 3);
					break;
				case 2:
					setGroupVisible("world", false);
					showConfigMenu();
					break;
				case 3:
					setGroupVisible("world", false);
					showHelpMenu();
					break;
				case 4:
					GameEngine.getInstance().goTo((byte) 1);
					break;
			}
		} else if (isKeyDown(262144)) {
			setGroupVisible("pause", false);
			refreshItemMenu();
			startMusic(mapName);
		}
		super.updatePauseMenu(pressed);
	}

	protected final void updateStatusMenu(int pressed) {
		if (isKeyDown(262144)) {
			// Back resets the status cursor through moveCursor and sets ta0 to text 60 plus the
			// resulting cursor before hiding the panel.
			moveCursor("status", 19);
			findGroup("status").getComponent("ta0").setText(getText(60 + cursorIndex));
			setGroupVisible("status", false);
			showItemMenu();
			refreshItemMenu();
		}
		super.updateStatusMenu(pressed);
	}

	protected final void updateWeaponMenu(int pressed) {
		if (isKeyDown(262144)) {
			// Same as the status menu, with ta0 taking the weapon name for the cursor moveCursor
			// leaves.
			moveCursor("weapon", 16);
			findGroup("weapon").getComponent("ta0").setText(getText(mapView.getPlayer().getWeaponName(cursorIndex)));
			setGroupVisible("weapon", false);
			showItemMenu();
			refreshItemMenu();
		}
		super.updateWeaponMenu(pressed);
	}

	/**
	 * Rebuilds rows only while storeDirty is set: icons go to bg12 to 14, names to bg15 to 17,
	 * prices to bg18 to 20 and the held count to bg21 to 23 (0 when not held). The list must have
	 * at least pageOffset + 3 entries, since elementAt throws past the end.
	 */
	private void refreshStore() {
		unnamed.Layer panel;
		if ((panel = findGroup("store")) != null) {
			if (storeDirty) {
				for (byte i = 0; i < 3; i++) {
					ItemData menuItem = (ItemData) storeItems.elementAt(pageOffset + i);
					panel.getComponent(new StringBuffer().append("bg").append(i + 12).toString()).setImage(
							menuItem.icon);
					panel.getComponent(new StringBuffer().append("bg").append(i + 15).toString()).setText(getText(menuItem.nameText));
					panel.getComponent(new StringBuffer().append("bg").append(i + 18).toString()).setText(
							new StringBuffer().append("").append(menuItem.price).toString());
					ItemData inventoryItem = mapView.getPlayer().findItem(menuItem.id);
					byte stock;
					if (inventoryItem == null)
						stock = 0;
					else
						stock = inventoryItem.count;
					panel.getComponent(new StringBuffer().append("bg").append(i + 21).toString()).setText(
							new StringBuffer().append("").append(stock).toString());
				}
				storeDirty = false;
			}
			// While the panel is shown, ta0 gets the selected item's description and only
			// btn(storeCursor - pageOffset) is selected.
			if (panel.isShown()) {
				ItemData storeItem;
				if ((storeItem = (ItemData) storeItems.elementAt(storeCursor)) == null)
					panel.getComponent("ta0").setText("");
				else
					panel.getComponent("ta0").setText(getText(storeItem.descText));
				for (byte i = 0; i < panel.getCount(); i++)
					if (i == storeCursor - pageOffset)
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(true);
					else
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(false);
			}
		}
	}

	/**
	 * Fills the same rows from the player's own items; a null from getItem blanks a row, and the
	 * price column shows price / 2, matching the sale payout.
	 */
	private void refreshInventory() {
		unnamed.Layer panel;
		if ((panel = findGroup("store")) != null) {
			if (storeDirty) {
				for (byte i = 0; i < 3; i++) {
					ItemData invItem;
					if ((invItem = mapView.getPlayer().getItem(pageOffset + i)) != null) {
						panel.getComponent(new StringBuffer().append("bg").append(i + 12).toString()).setImage(invItem.icon);
						panel.getComponent(new StringBuffer().append("bg").append(i + 15).toString()).setText(getText(invItem.nameText));
						panel.getComponent(new StringBuffer().append("bg").append(i + 18).toString()).setText(
								new StringBuffer().append("").append(invItem.price / 2).toString());
						panel.getComponent(new StringBuffer().append("bg").append(i + 21).toString()).setText(
								new StringBuffer().append("").append(invItem.count).toString());
					} else {
						panel.getComponent(new StringBuffer().append("bg").append(i + 12).toString()).setImage("null");
						panel.getComponent(new StringBuffer().append("bg").append(i + 15).toString()).setText("");
						panel.getComponent(new StringBuffer().append("bg").append(i + 18).toString()).setText("");
						panel.getComponent(new StringBuffer().append("bg").append(i + 21).toString()).setText("");
					}
				}
				storeDirty = false;
			}
			if (panel.isShown()) {
				ItemData invSelected;
				if ((invSelected = mapView.getPlayer().getItem(storeCursor)) == null)
					panel.getComponent("ta0").setText("");
				else
					panel.getComponent("ta0").setText(getText(invSelected.descText));
				for (byte i = 0; i < panel.getCount(); i++)
					if (i == storeCursor - pageOffset)
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(true);
					else
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(false);
			}
		}
	}

	/**
	 * Same as refreshStore but over skillItems, whose prices are counted in item 11 rather than
	 * gold.
	 */
	private void refreshSkillStore() {
		unnamed.Layer panel;
		if ((panel = findGroup("store")) != null) {
			if (storeDirty) {
				for (byte i = 0; i < 3; i++) {
					ItemData menuItem = (ItemData) skillItems.elementAt(pageOffset + i);
					panel.getComponent(new StringBuffer().append("bg").append(i + 12).toString()).setImage(
							menuItem.icon);
					panel.getComponent(new StringBuffer().append("bg").append(i + 15).toString()).setText(getText(menuItem.nameText));
					panel.getComponent(new StringBuffer().append("bg").append(i + 18).toString()).setText(
							new StringBuffer().append("").append(menuItem.price).toString());
					ItemData inventoryItem = mapView.getPlayer().findItem(menuItem.id);
					byte stock;
					if (inventoryItem == null)
						stock = 0;
					else
						stock = inventoryItem.count;
					panel.getComponent(new StringBuffer().append("bg").append(i + 21).toString()).setText(
							new StringBuffer().append("").append(stock).toString());
				}
				storeDirty = false;
			}
			if (panel.isShown()) {
				ItemData storeItem;
				if ((storeItem = (ItemData) skillItems.elementAt(storeCursor)) == null)
					panel.getComponent("ta0").setText("");
				else
					panel.getComponent("ta0").setText(getText(storeItem.descText));
				for (byte i = 0; i < panel.getCount(); i++)
					if (i == storeCursor - pageOffset)
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(true);
					else
						panel.getComponent(new StringBuffer().append("btn").append(i).toString()).setSelected(false);
			}
		}
	}

	/**
	 * Builds both static lists on the first call, or when either is null, from the item table;
	 * later screens reuse them as they stand.
	 */
	private void initStoreData() {
		if (storeItems == null || skillItems == null) {
			storeItems = new Vector();
			skillItems = new Vector();
			Object[][] table;
			table = getItemTable();
			// column 6 holds the item kind, which decides the shop it is sold in
			for (short r = 0; r < table.length; r++) {
				byte kind;
				if ((kind = (byte) ((Integer) table[r][6]).intValue()) == 1 || kind == 4) {
					ItemData weapon = new ItemData(((Integer) table[r][0]).intValue());
					storeItems.addElement(weapon);
				} else if (kind == 3 || kind == 5) {
					ItemData item = new ItemData(((Integer) table[r][0]).intValue());
					skillItems.addElement(item);
				} else if (kind == 6 || kind == 7) {
					ItemData skill = new ItemData(((Integer) table[r][0]).intValue());
					storeItems.addElement(skill);
					skillItems.addElement(skill);
				}
			}
		}
		// A failed load is ignored and leaves that slot null.
		if (blinkImages == null) {
			blinkImages = new Image[2];
			for (int i = 0; i < blinkImages.length; i++)
				try {
					blinkImages[i] = unnamed.ImageLoader.load(new StringBuffer().append("sl").append(i).toString());
				} catch (Exception e) {
				}
		}
		// Tab and row colours are reapplied on every call, so the store panel must already be
		// loaded.
		findGroup("store").getComponent("bg0").setColor(0xFFF85D);
		findGroup("store").getComponent("bg1").setColor(0xFFF85D);
		findGroup("store").getComponent("bg2").setColor(0x6550CB);
		for (byte i = 15; i < 18; i++)
			findGroup("store").getComponent(new StringBuffer().append("bg").append(i).toString()).setColor(0xC25700);
		findGroup("store").getComponent("ta0").setColor(0x1B008C);
	}


}
