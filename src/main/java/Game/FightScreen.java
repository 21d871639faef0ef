/*
 * Runs one battle: loadScreen builds the stage, the skill effect units, the enemy, the player, two
 * cameras, the HUD panels, the border effect images and the sprites from data tables, then starts
 * music and enters state 0. update is a state machine. State 0 pans the intro camera and can be
 * skipped by key, state 1 is the fight, where advanceTurn ticks the units, effects, sprites and
 * camera, and state 2 shows the win, level-up or loss results. States 101 to 106 hand input to the
 * menus, which restore the HUD and return to state 1. paintScene layers the background, the 3D
 * world, the animated border overlays and the scene, and releaseMedia takes all of it down again.
 */
package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Button;
import unnamed.Camera2;
import unnamed.Component;
import unnamed.Database;
import unnamed.Gauge;
import unnamed.ImageLoader;
import unnamed.Layer;
import unnamed.Monster;
import unnamed.Vector3;

public final class FightScreen extends GameScreen
{
	/**
	 * Fixed camera, id 0 in switchCamera, used for the intro pan and again once the fight ends.
	 */
	private Camera					startCamera	= null;
	/**
	 * Camera built around the player and its model, id 1 in switchCamera, active during state 1.
	 */
	private Monster				followCamera	= null;
	/**
	 * Whichever camera switchCamera last selected; still null while loadScreen creates the units,
	 * so placeUnit skips its offset step then.
	 */
	public Camera2				activeCamera	= null;

	private Component					stage				= null;

	/**
	 * Skill effect units from createUnits, one per row of table 3; index 4 is attached to the
	 * enemy and index 5 to the player.
	 */
	private SkillEffect[]				pose				= null;

	public Hero						player			= null;
	public Enemy				target			= null;

	public Image[]				iconImage;
	public Image[]				dayImage;

	/**
	 * Level that createEnemy uses to pick the enemy's stats band and passes to the size/level
	 * setup.
	 */
	private short						charLv;

	/**
	 * Row of table 0 used by createPlayer; read during loadScreen, so setSlot must come first.
	 */
	private byte					slot;
	/**
	 * Enemy kind: values below 6 make a boss fight, 6 to 8 use level bands, 9 and above share one
	 * stats row.
	 */
	private byte					enemyType;
	/**
	 * Row of table 2 naming the stage data file that loadScreen reads.
	 */
	private byte					selectedIndex;
	/**
	 * Milliseconds spent in state 0, advanced by at most 120 per frame, which drives the intro
	 * camera phases.
	 */
	private short					timerCount;
	/**
	 * Milliseconds since entering state 2; the result panel waits until this passes 3000.
	 */
	private short					winCount;

	/**
	 * Countdown in milliseconds for the prompt in bg19; when it crosses zero, update swaps the
	 * text for getText(0).
	 */
	public int						time		= 0;

	/**
	 * Indexed as [effect][frame][part]: effect 0 has 2 frames and effect 1 has 3, each with 3
	 * parts drawn at the sides, the corners and the top and bottom edges.
	 */
	private Image[][][]	effectImage;
	/**
	 * One flag per border effect; allocated together with the images, so paintScene skips the
	 * overlays until loadEffectImages has run.
	 */
	private boolean[]				effectActive;

	/**
	 * Static, so it outlives this screen; createEnemy sets it for enemy types below 6, and
	 * loadScreen reads it to choose the music.
	 */
	public static boolean			bossFight;

	/**
	 * Music track name, restarted whenever the pause menu resumes the fight.
	 */
	public String stageSound;

	/**
	 * Current frame of effect 0, advanced and wrapped on each paint while the effect is active.
	 */
	private byte firstEffectFrame;
	private byte secondEffectFrame;

	// 32767 means no pending item
	private short					itemId	= 32767;

	public FightScreen(Object[] header)
	{
		super(header);
	}

	/**
	 * Removes each object from the scene before disposing it, then drops every reference and
	 * closes the three panels that loadScreen opened; super.releaseMedia runs last, so the base
	 * screen is torn down after everything this class added.
	 */
	public final void releaseMedia()
	{
		removeScene(activeCamera);

		if(startCamera != null)
		{
			startCamera.dispose();
			startCamera = null;
		}

		if(followCamera != null)
		{
			followCamera.dispose();
			followCamera = null;
		}

		if(activeCamera != null)
		{
			activeCamera.dispose();
			activeCamera = null;
		}

		// Disposes each button individually before the shared list is cleared by disposeAll;
		// characters follow the same pattern with releaseAll.
		for(int i = 0; i < Button.buttons.size(); i++)
		{
			Button b;
			if((b = (Button)Button.buttons.elementAt(i)) != null) b.dispose();
		}
		Button.disposeAll();

		for(int i = 0; i < Character.characters.size(); i++)
		{
			Character c;
			if((c = (Character)Character.characters.elementAt(i)) != null)
			{
				removeScene(c);
				c.dispose();
			}
		}
		Character.releaseAll();

		if(player != null)
		{
			player.dispose();
			player = null;
		}

		if(target != null)
		{
			target.dispose();
			target = null;
		}

		if(stage != null)
		{
			removeScene(stage);
			stage.dispose();
			stage = null;
		}

		if(pose != null)
		{
			for(int i = 0; i < pose.length; i++)
				if(pose[i] != null)
				{
					removeScene(pose[i]);
					pose[i].dispose();
					pose[i] = null;
				}
			pose = null;
		}

		// Sprite nodes hang directly under the world, so they are detached there before the vector
		// is emptied.
		if(Sprite.sprites != null)
		{
			for(int i = 0; i < Sprite.sprites.size(); i++)
			{
				Sprite o = (Sprite)Sprite.sprites.elementAt(i);
				world.removeChild(o.getNode());
			}

			Sprite.sprites.removeAllElements();
		}

		for(int i = 0; i < iconImage.length; i++)
			iconImage[i] = null;
		iconImage = null;

		for (int i = 0; i < dayImage.length; i++)
		{
			dayImage[i] = null;
		}
		dayImage = null;

		overlay = null;

		closeGroup("ui");
		closeGroup("win");
		closeGroup("lvup");

		super.releaseMedia();
	}

	/**
	 * Returns false at the first step that fails. The order matters: skill effects come before the
	 * units that placeUnit attaches to them, and the enemy comes before the player, because
	 * createPlayer hands this.target to the player. The cameras come before the HUD, and the HUD
	 * before initState and switchCamera(0).
	 */
	public final boolean loadScreen()
	{		
		if(!loadScreenData()) return false;
		initWorld();

		Object[][] data;
		String path;
		// Row selectedIndex of table 2 gives a data file name and an Integer passed to
		// Database.load.
		data = loadTable(2);
		Database db;
		(db = Database.getInstance()).load(pathData + data[selectedIndex][0],
				(Integer)data[selectedIndex][1]);
		// Row 0 holds the model path, row 1 the ids, and row j+2 the string group for the j-th id;
		// createUnits reads the same layout.
		Object[][] rows = db.getRows();
		db.close();
		path = (String)rows[0][0];
		short[] ids = new short[rows[1].length];
		for(int j = 0; j < rows[1].length; j++)
			ids[j] = ((Integer)rows[1][j]).shortValue();
		String[][] skeletonGroups = new String[ids.length][];
		for(int j = 0; j < ids.length; j++)
		{
			skeletonGroups[j] = new String[rows[j+2].length];
			for(int k = 0; k < rows[j+2].length; k++)
				skeletonGroups[j][k] = (String)rows[j+2][k];
		}
		stage = new Component();
		boolean loaded;
		if(!stage.load(path))
			loaded = false;
		else
		{
			stage.setup(ids, skeletonGroups);
			// The stage gets a button tagged 25 only after its model loaded and was set up.
			stage.button = new Button(stage, 25);
			loaded = true;
		}
		if(!loaded)
			return false;

		if(!createUnits()) return false;

		createEnemy();

		startCamera = new Camera(0.5f, (byte)1);
		startCamera.setPosition(new Vector3(0, 3, 23), new Vector3(0, 0, 1));
		startCamera.setSmoothing(20);
		// The float cast keeps the aspect fractional: 240 by 320 gives 0.75, not the integer
		// quotient 0.
		startCamera.setPerspective(60, (float)screenWidth / screenHeight, 0.5f, 5000);

		createPlayer();

		if(player == null)
			loaded = false;
		else
		{
			// The follow camera is built from the player and its model, so it can only exist once
			// createPlayer has produced a player.
			followCamera = new Monster(player, player.model, 5, 3);
			followCamera.setPosition(new Vector3(), new Vector3(0, 0, 1));
			followCamera.setSmoothing(20);
			followCamera.setPerspective(60, (float)screenWidth / screenHeight, 0.5f, 5000);
			loaded = true;
		}

		if(!loaded) return false;

		loadPanel(5, "ui");
		loadPanel(6, "win");
		loadPanel(7, "lvup");

		if(!loadEffectImages()) return false;

		if(!Sprite.load()) return false;

		if(bossFight) stageSound = "boss";
		else stageSound = "fight";
		startMusic(stageSound);

		// Fills the HUD once now; it runs again every frame from advanceTurn.
		showItemMenu();

		initState();

		// Makes the start camera active and registers it with the world before the stage and units
		// are added to the scene.
		if(!switchCamera((byte)0)) return false;

		addScene(this.stage);
		addScene(this.player);
		addScene(this.target);

		return true;
	}

	private void initState()
	{
		setState((byte)0);
	}

	public final void setSlot(byte slot)
	{
		this.slot = slot;
	}

	/**
	 * Stores the enemy kind and the level that createEnemy reads; both must be set before
	 * loadScreen.
	 */
	public final void setPlayerLevel(byte enemyType, short level)
	{
		this.enemyType = enemyType;
		charLv = level;
	}

	/**
	 * Ignored while acceptingInput is false; deactivateEffect has no such guard, so effects can
	 * always be switched off.
	 */
	public final void activateEffect(byte effectId)
	{
		if(!acceptingInput) return;
		effectActive[effectId] = true;
	}

	public final void deactivateEffect(byte effectId)
	{
		if(!effectActive[effectId]) return;
		effectActive[effectId] = false;
	}

	/**
	 * Attaches skill effect effectId to a character, resets its step to 0 and makes this screen
	 * its owner; nothing happens while acceptingInput is false.
	 */
	public final void placeUnit(Character character, byte effectId)
	{
		if(!acceptingInput) return;

		if(activeCamera != null)
		{
			// Unit vector opposite the camera offset: an offset of (0, 0, 4) gives (0, 0, -1).
			pose[effectId].offset = activeCamera.offset.scaled(-1);
			pose[effectId].offset.normalize();
			pose[effectId].enable();
		}

		addScene(pose[effectId]);

		pose[effectId].setActive(true);
		pose[effectId].setTarget(character);
		pose[effectId].setOwner(this);
		pose[effectId].effectStep = 0;
	}

	/**
	 * No-op when the effect is already inactive, so calling it twice is harmless.
	 */
	public final void removeUnit(byte effectId)
	{
		if(!pose[effectId].isActive()) return;

		removeScene(pose[effectId]);

		pose[effectId].setActive(false);
		pose[effectId].setTarget((Character)null);
		pose[effectId].effectStep = 0;
	}

	/**
	 * Only ids 0 and 1 are valid. The old camera is deactivated, snapped to its target and removed
	 * first; if the requested camera is null, false comes back after the old one has already been
	 * removed.
	 */
	public final boolean switchCamera(byte cameraId)
	{
		if(cameraId > 1 || cameraId < 0) return false;

		if(activeCamera != null)
		{
			activeCamera.setActive(false);
			activeCamera.snapToTarget();
			removeScene(activeCamera);
		}

		if(cameraId == 1 && followCamera != null)
		{
			activeCamera = followCamera;
		}
		else if(cameraId == 0 && startCamera != null)
		{
			activeCamera = startCamera;
		}
		else return false;

		activeCamera.setActive(true);
		addScene(activeCamera);
		world.setActiveCamera(activeCamera.getCamera());

		return true;
	}

	public final void setSelectedIndex(byte selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Refreshes the fight HUD: it loads the icon and day images once, fills the level digits,
	 * names and portraits only where no image is set yet, and updates the gauges. It runs every
	 * frame from advanceTurn outside state 2, so in state 0 it keeps resetting time to 3000.
	 */
	public final void showItemMenu()
	{
		if(iconImage == null)
		{
			// The loop starts at 1, so iconImage[0] stays null.
			iconImage = new Image[3];
			for(int i = 1; i < iconImage.length; i++)
				iconImage[i] = ImageLoader.load(new StringBuffer().append("icon/").append("w").append(i).toString());
		}

		if(dayImage == null)
		{
			dayImage = new Image[2];
			for(int i = 0; i < dayImage.length; i++)
				dayImage[i] = ImageLoader.load(new StringBuffer().append("d").append(i).toString());
		}

		Layer layerUI;

		if((layerUI = findGroup("ui")) != null)
		{
			layerUI.getComponent("bg1").setImage("lv");
			short level;
			// Digits come from a sheet with a 9 pixel step: level 27 puts bg1 at 7 * 9 = 63 and
			// bg20 at 2 * 9 = 18.
			if((level = target.level) < 10) layerUI.getComponent("bg1").setPosition(level * 9, 0);
			else
			{
				layerUI.getComponent("bg20").setImage("lv");
				layerUI.getComponent("bg1").setPosition(level % 10 * 9, 0);
				layerUI.getComponent("bg20").setPosition(level / 10 * 9, 0);
			}
			if(layerUI.getComponent("bg9").getImage() == null)
			{
				layerUI.getComponent("bg9").setImage("name");
				layerUI.getComponent("bg9").setPosition(player.type * 39, 0);
			}
			if(layerUI.getComponent("bg5").getImage() == null)
			{
				if(target.type < 6)
				{
					layerUI.getComponent("bg5").setImage("name");
					layerUI.getComponent("bg5").setPosition(target.type * 39, 0);
				}
				else if(target.type < 9)
				{
					layerUI.getComponent("bg5").setImage("name2");
					// Types 6 to 8 pick a row 17 pixels high and a column 39 pixels wide by level
					// band, with the level capped at 30: type 7 at level 25 gives y = 17 and x =
					// (24 / 10) * 39 = 78.
					int y = (target.type - 6) * 17;
					int x;
					if(level > 30) x = ((level = (short)30) - 1) / 10 * 39;
					else x = (level - 1) / 10 * 39;
					layerUI.getComponent("bg5").setPosition(x, y);
				}
				else if(target.type == 9)
				{
					layerUI.getComponent("bg5").setImage("name2");
					layerUI.getComponent("bg5").setPosition(target.variant * 39, 51);
				}
			}
			if(layerUI.getComponent("bg2").getImage() == null)
			{
				// Vertical offset of the enemy portrait by type; types 6 to 8 and above 9 keep 0.
				int va = 0;
				switch(target.type)
				{
				case 0:
					va = 1;
					break;

				case 1:
					va = 1;
					break;

				case 2:
					va = 1;
					break;

				case 3:
					va = 6;
					break;

				case 4:
					va = 7;
					break;

				case 5:
					va = 3;
					break;

				case 9:
					va = 6;
					break;
				}
				layerUI.getComponent("bg2").setPosition(0, va);
				byte type;
				// Type 9 reuses portrait h3.
				if((type = target.type) == 9) type = (byte)3;
				layerUI.getComponent("bg2").setImage(new StringBuffer().append("h").append(type).toString());
			}

			if(layerUI.getComponent("bg10").getImage() == null)
			{
				layerUI.getComponent("bg10").setAlign((byte)2);
				layerUI.getComponent("bg10").setImage(new StringBuffer().append("h").append(player.type).toString());
			}

			// The player's level comes from the shared player data, not from player.level, with
			// the same two digit layout as the enemy's.
			short playerLv = GameEngine.getInstance().playerData.getLevel();
			layerUI.getComponent("bg11").setImage("lv");

			if(playerLv < 10) layerUI.getComponent("bg11").setPosition(playerLv * 9, 0);
			else
			{
				layerUI.getComponent("bg21").setImage("lv");
				layerUI.getComponent("bg11").setPosition(playerLv % 10 * 9, 0);
				layerUI.getComponent("bg21").setPosition(playerLv / 10 * 9, 0);
			}

			layerUI.getComponent("bg19").setColor(0xfffc00);

			if(GameEngine.getInstance().playerData.hasTitle())
				player.setStance(0);

			// Only during the intro: it sets the prompt text, its 3000 ms timer and the two soft
			// key labels.
			if(currentState == 0)
			{
				time = 3000;
				layerUI.getComponent("bg19").setText(getText(193));
				findGroup("ui").getComponent("bg22").setImage("stuta");
				findGroup("ui").getComponent("bg23").setImage("system");
			}
		}

		((Gauge)findGroup("ui").getComponent("gu3")).setStyle((byte)2);
		((Gauge)findGroup("ui").getComponent("gu3")).setMax(1);

		((Gauge)findGroup("ui").getComponent("gu4")).setStyle((byte)2);
		((Gauge)findGroup("ui").getComponent("gu4")).setMax(1);

		((Gauge)findGroup("ui").getComponent("gu5")).setStyle((byte)2);
		((Gauge)findGroup("ui").getComponent("gu5")).setMax(Hero.GAUGE_MAX);

		// Guard and charge are shown as on/off gauges with a maximum of 1, reading 0 while
		// guarding or charged and 1 otherwise.
		if(player.isGuarding()) ((Gauge)findGroup("ui").getComponent("gu3")).setValue(0);
		else ((Gauge)findGroup("ui").getComponent("gu3")).setValue(1);

		if(player.isCharged()) ((Gauge)findGroup("ui").getComponent("gu4")).setValue(0);
		else ((Gauge)findGroup("ui").getComponent("gu4")).setValue(1);

		((Gauge)findGroup("ui").getComponent("gu5")).setValue(player.gauge);

		setGroupVisible("bg", false);

		setGroupVisible("ui", true);

		// While either unit is in state 14 and its pose time has not passed the second-to-last
		// entry of poseTable[14], the HP and SP gauges keep their old values.
		if(player.state == 14 && player.getPoseTime() <= player.poseTable[14][player.poseTable[14].length - 2]) return;

		if(target.state == 14 && target.getPoseTime() <= target.poseTable[14][target.poseTable[14].length - 2]) return;

		((Gauge)layerUI.getComponent("gu0")).setMax(target.maxHp);
		((Gauge)layerUI.getComponent("gu0")).setValue(target.currentHp);
		((Gauge)layerUI.getComponent("gu1")).setMax(player.maxHp);
		((Gauge)layerUI.getComponent("gu1")).setValue(player.currentHp);
		((Gauge)layerUI.getComponent("gu2")).setMax(player.maxSp);
		((Gauge)layerUI.getComponent("gu2")).setValue(player.sp);
	}

	/**
	 * Draws each active border effect between the 3D render and drawScene. The drawRegion
	 * transforms are the MIDP Sprite constants: 0 none, 1 mirror plus 180 degree rotation (a
	 * vertical flip), 2 mirror and 3 rotate 180. They let one image serve both sides and all four
	 * corners.
	 */
	public final void paintScene(Graphics g)
	{
		this.drawBackground(g);

		render3D(g);

		if(effectActive != null)
		{
			if(effectActive[0])
			{
				g.drawRegion(effectImage[0][firstEffectFrame][0], 0, 0,
						effectImage[0][firstEffectFrame][0].getWidth(),
						effectImage[0][firstEffectFrame][0].getHeight(),
						0, 0, 58, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[0][firstEffectFrame][0], 0, 0,
						effectImage[0][firstEffectFrame][0].getWidth(),
						effectImage[0][firstEffectFrame][0].getHeight(),
						2, 278, 58, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[0][firstEffectFrame][1], 0, 0,
						effectImage[0][firstEffectFrame][1].getWidth(),
						effectImage[0][firstEffectFrame][1].getHeight(),
						0, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[0][firstEffectFrame][1], 0, 0,
						effectImage[0][firstEffectFrame][1].getWidth(),
						effectImage[0][firstEffectFrame][1].getHeight(),
						2, 234, 0, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[0][firstEffectFrame][1], 0, 0,
						effectImage[0][firstEffectFrame][1].getWidth(),
						effectImage[0][firstEffectFrame][1].getHeight(),
						1, 0, 180, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[0][firstEffectFrame][1], 0, 0,
						effectImage[0][firstEffectFrame][1].getWidth(),
						effectImage[0][firstEffectFrame][1].getHeight(),
						3, 235, 180, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[0][firstEffectFrame][2], 0, 0,
						effectImage[0][firstEffectFrame][2].getWidth(),
						effectImage[0][firstEffectFrame][2].getHeight(),
						0, 85, 0, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[0][firstEffectFrame][2], 0, 0,
						effectImage[0][firstEffectFrame][2].getWidth(),
						effectImage[0][firstEffectFrame][2].getHeight(),
						1, 85, 204, Graphics.TOP | Graphics.LEFT);

				// The frame advances once per paint, so effect 0 alternates 0, 1, 0 and effect 1
				// cycles 0, 1, 2.
				if(++firstEffectFrame >= effectImage[0].length)
					firstEffectFrame = 0;
			}

			if(effectActive[1])
			{
				g.drawRegion(effectImage[1][secondEffectFrame][0], 0, 0,
						effectImage[1][secondEffectFrame][0].getWidth(),
						effectImage[1][secondEffectFrame][0].getHeight(),
						0, 0, 24, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[1][secondEffectFrame][0], 0, 0,
						effectImage[1][secondEffectFrame][0].getWidth(),
						effectImage[1][secondEffectFrame][0].getHeight(),
						2, 296, 24, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[1][secondEffectFrame][1], 0, 0,
						effectImage[1][secondEffectFrame][1].getWidth(),
						effectImage[1][secondEffectFrame][1].getHeight(),
						0, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[1][secondEffectFrame][1], 0, 0,
						effectImage[1][secondEffectFrame][1].getWidth(),
						effectImage[1][secondEffectFrame][1].getHeight(),
						2, 296, 0, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[1][secondEffectFrame][1], 0, 0,
						effectImage[1][secondEffectFrame][1].getWidth(),
						effectImage[1][secondEffectFrame][1].getHeight(),
						1, 0, 216, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[1][secondEffectFrame][1], 0, 0,
						effectImage[1][secondEffectFrame][1].getWidth(),
						effectImage[1][secondEffectFrame][1].getHeight(),
						3, 296, 216, Graphics.TOP | Graphics.LEFT);

				g.drawRegion(effectImage[1][secondEffectFrame][2], 0, 0,
						effectImage[1][secondEffectFrame][2].getWidth(),
						effectImage[1][secondEffectFrame][2].getHeight(),
						0, 24, 0, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(effectImage[1][secondEffectFrame][2], 0, 0,
						effectImage[1][secondEffectFrame][2].getWidth(),
						effectImage[1][secondEffectFrame][2].getHeight(),
						1, 24, 216, Graphics.TOP | Graphics.LEFT);

				if(++secondEffectFrame >= effectImage[1].length)
					secondEffectFrame = 0;
			}
		}

		drawScene(g);
	}

	/**
	 * Does nothing while acceptingInput is false; otherwise it runs the prompt timer, then
	 * beginFrame, then the handler for currentState.
	 */
	public final void update(int dt)
	{
		if(!acceptingInput) return;

		if(time > 0)
		{
			time = time - dt;
			if(time <= 0)
			{
				Layer layerUI;

				if((layerUI = findGroup("ui")) != null)
				{
					layerUI.getComponent("bg19").setText(getText(0));
				}
			}
		}

		beginFrame();

		switch(currentState)
		{
		case 0:
			// The skip key does exactly what the end of the pan does: it clears the prompt, moves
			// to the follow camera, puts both units in pose 0, shows the enemy and enters state 1.
			if(isKeyDown(65568))
			{
				Layer layerUI;

				if((layerUI = findGroup("ui")) != null)
				{
					layerUI.getComponent("bg19").setText(getText(0));
				}

				activeCamera.setDistance(4.0f);
				activeCamera.setSpeed(1.0f);
				time = 0;
				timerCount = 0;
				switchCamera((byte)1);
				setOverlay(player);
				player.setPose((byte)0, (byte)1, (byte)0, true);
				target.setPose((byte)0, (byte)1, (byte)0, true);
				target.setVisible(true);
				player.setWeaponPower(GameEngine.getInstance().playerData.getUpgradeStat());
				setState((byte)1);
			}
			else
			{
				// intro camera pans across stage, enemy and player
				if(timerCount < 1000)
				{
					// 0 to 999 ms frames the stage from distance 20, 1000 to 1999 ms the enemy,
					// and 2000 to 2999 ms the player, both from distance 4.
					activeCamera.setFocus(stage);
					activeCamera.setDistance(20.0f);
					activeCamera.setSpeed(3.0f);
					activeCamera.setSmoothing(20);
				}
				else if(timerCount < 2000)
				{
					activeCamera.setFocus(target);
					activeCamera.setDistance(4.0f);
					activeCamera.setSpeed(1.0f);
					activeCamera.setSmoothing(0);
				}
				else if(timerCount < 3000)
				{
					activeCamera.setFocus(player);
					activeCamera.setDistance(4.0f);
					activeCamera.setSpeed(1.0f);
				}
				else
				{
					Layer layerUI;

					if((layerUI = findGroup("ui")) != null)
					{
						layerUI.getComponent("bg19").setText(getText(0));
					}

					activeCamera.setDistance(4.0f);
					activeCamera.setSpeed(1.0f);
					time = 0;
					timerCount = 0;
					switchCamera((byte)1);
					setOverlay(player);
					player.setPose((byte)0, (byte)1, (byte)0, true);
					target.setPose((byte)0, (byte)1, (byte)0, true);
					target.setVisible(true);
					player.setWeaponPower(GameEngine.getInstance().playerData.getUpgradeStat());
					setState((byte)1);
				}
			}
			// Units get the full dt, but the phase clock gains at most 120 per frame: a 500 ms
			// hitch adds only 120, so no camera phase is skipped.
			advanceTurn(dt);

			if(dt > 120) dt = 120;
			timerCount = (short)(timerCount + dt);
			break;

		case 1:
			advanceTurn(dt);
			if(isKeyDown(131072))
			{
				showPauseMenu();
				findGroup("ui").getComponent("bg22").setImage("back");
				findGroup("ui").getComponent("bg23").setImage("ok");
			}
			else if(isKeyDown(262144))
			{
				setGroupVisible("ui", false);
				showStatusMenu();
			}

			// Player state 3 ends the fight with a reset of the player; state 4 ends it by storing
			// the reward from takeReward(1) in itemId. Both return to the start camera, hide and
			// remove the enemy, drop effect unit 4 and both border effects, and enter state 2.
			if(player.state == 3)
			{
				switchCamera((byte)0);
				activeCamera.setFocus(player);
				target.setVisible(false);
				setOverlay(null);
				player.reset();
				removeUnit((byte)4);
				deactivateEffect((byte)1);
				deactivateEffect((byte)0);
				removeScene(target);
				setState((byte)2);
			}
			else if(player.state == 4)
			{
				switchCamera((byte)0);
				activeCamera.setFocus(player);
				target.setVisible(false);
				itemId = player.takeReward(1);
				removeUnit((byte)4);
				deactivateEffect((byte)1);
				deactivateEffect((byte)0);
				removeScene(target);
				setState((byte)2);
				setOverlay(null);
			}
			break;

		case 2:
			// Units keep updating during the results so their poses finish.
			winCount += dt;
			advanceTurn(dt);

			// Shows the result once, after 3 s, with no panel or dialog open: the win panel when
			// the player has HP left, otherwise message 106.
			if(winCount > 3000 && hasGroup("win") == false && isDialogOpen() == false
					&& !hasGroup("lvup"))
			{
				if(player.currentHp > 0) setGroupVisible("win", true);
				else showMessage(getText(106), (byte)0);
			}

			if(hasGroup("win") && isKeyDown(65568))
			{
				setGroupVisible("win", false);

				// A shared level above the unit's level means a level-up, which is shown before
				// any item message.
				if(GameEngine.getInstance().playerData.getLevel() > player.level)
				{
					setGroupVisible("lvup", true);
				}
				else if(itemId != 32767)
				{
					byte[] record;

					// Shows the item's error message when both status bytes differ from -1;
					// otherwise it goes straight to screen 5.
					if(((record = GameEngine.getInstance().playerData.getStatus())[0] != -1)
							&& (record[1] != -1))
					{
						showErrorByCode(itemId);
					}
					else
					{
						GameEngine.getInstance().goTo((byte)5);
					}
				}
				else
				{
					if(isDialogOpen()) closeDialogs();
					else GameEngine.getInstance().goTo((byte)5);
				}

				return;
			}
			else if(isDialogOpen() && isKeyDown(65568))
			{
				// Mode 3 only closes the dialog. Any other mode rereads the saved slot, clears
				// Level and the player data, and leaves for screen 5.
				byte mode = getMode();

				if(mode == 3)
				{
					closeDialogs();
					GameEngine.getInstance().goTo((byte)5);
					break;
				}

				Level.dirty = false;
				Level.loaded = false;

				FightScreen c = this;
				try
				{
					RecordStore rs;
					DataInputStream dis;
					// Record 1 of the role store for this hero type holds one byte, the slot; a
					// missing store gives slot -1, and any other error is only printed.
					if((dis = openStream(rs = RecordStore.openRecordStore("_501_role" + c.player.type, false), 1)) != null)
					{
						GameEngine.getInstance().setSlot(dis.readByte());
						dis.close();
					}
					rs.closeRecordStore();
				}
				catch(RecordStoreNotFoundException e)
				{
					GameEngine.getInstance().setSlot((byte)-1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				stopMusic();
				GameEngine.getInstance().playerData = null;
				Level.current = null;
				GameEngine.getInstance().goTo((byte)5);
				return;
			}
			else if(isDialogOpen() && isPanelShifted() && isKeyDown(32832))
			{
				// Shifting the panel returns at once, so the level-up check below waits for the
				// next frame.
				shiftPanelRight();
				return;
			}
			else if(isDialogOpen() && !isPanelShifted() && isKeyDown(16400))
			{
				shiftPanelLeft();
				return;
			}

			// Confirming the level-up panel shows the pending item message if there is one; screen
			// 5 follows only when no dialog stays open.
			if(hasGroup("lvup") && isKeyDown(65568))
			{
				setGroupVisible("lvup", false);

				if(itemId != 32767) showErrorByCode(itemId);
				else if(isDialogOpen()) closeDialogs();

				if(!isDialogOpen()) GameEngine.getInstance().goTo((byte)5);
				return;
			}

			break;

		// States 101 to 106 belong to the menus; each override below first checks key 262144 to
		// restore the HUD, then lets the base handler run in the same frame.
		case 104:
			updatePauseMenu(dt);
			break;

		case 105:
			handleMenuInput();
			break;

		case 106:
			updateHelp(dt);
			break;

		case 101:
			updateStatusMenu(dt);
			break;

		case 102:
			updateItemMenu(dt);
			break;

		case 103:
			updateWeaponMenu(dt);
			break;
		}
	}

	/**
	 * Back from config: it saves the settings, hides the config panel and the background parts,
	 * and returns to the pause menu at entry 0.
	 */
	protected final void handleMenuInput()
	{
		if(isKeyDown(262144))
		{
			saveConfig();
			setGroupVisible("config", false);
			findGroup("bg").getComponent("bg0").setVisible(false);
			findGroup("bg").getComponent("bg1").setVisible(false);
			findGroup("bg").getComponent("bg10").setPosition(0, 0);
			showItemMenu();
			setGroupVisible("pause", true);
			menuIndex = 0;
			refreshConfigButtons();
			currentState = 104;
		}

		super.handleMenuInput();
	}

	protected final void updateHelp(int dt)
	{
		if(isKeyDown(262144))
		{
			setGroupVisible("help", false);
			findGroup("bg").getComponent("bg0").setVisible(false);
			findGroup("bg").getComponent("bg1").setVisible(false);
			findGroup("bg").getComponent("bg10").setPosition(0, 0);
			showItemMenu();
			setGroupVisible("pause", true);
			currentState = 104;
		}

		super.updateHelp(dt);
	}

	protected final void updateItemMenu(int dt)
	{
		// Only when no dialog is open: it resets the item cursor and page, then resumes the fight.
		if(isKeyDown(262144) && !isDialogOpen())
		{
			GameEngine.getInstance().playerData.itemCursor = 0;
			pageOffset = 0;
			setGroupVisible("item", false);
			showItemMenu();
			setState((byte)1);
		}

		super.updateItemMenu(dt);
	}

	/**
	 * Cursor 0 resumes with music and the fight key labels, 1 clears ready and goes to screen 3, 2
	 * opens config, 3 opens help and 4 goes to screen 1. Back resumes the same way as 0.
	 */
	protected final void updatePauseMenu(int dt)
	{
		if(isKeyDown(196640))
		{
			setGroupVisible("pause", false);

			switch(cursorIndex)
			{
			case 0:
				showItemMenu();
				startMusic(stageSound);
				setState((byte)1);
				findGroup("ui").getComponent("bg22").setImage("stuta");
				findGroup("ui").getComponent("bg23").setImage("system");
				break;

			case 1:
				ready = false;
				GameEngine.getInstance().goTo((byte)3);
				break;

			case 2:
				setGroupVisible("ui", false);
				showConfigMenu();
				break;

			case 3:
				setGroupVisible("ui", false);
				showHelpMenu();
				break;

			case 4:
				GameEngine.getInstance().goTo((byte)1);
				break;
			}
		}
		else if(isKeyDown(262144))
		{
			setGroupVisible("pause", false);
			showItemMenu();
			startMusic(stageSound);
			setState((byte)1);
			findGroup("ui").getComponent("bg22").setImage("stuta");
			findGroup("ui").getComponent("bg23").setImage("system");
		}

		super.updatePauseMenu(dt);
	}

	protected final void updateStatusMenu(int dt)
	{
		if(isKeyDown(262144))
		{
			// Moves the status cursor before closing, and ta0 shows text 60 + cursorIndex.
			moveCursor("status", 19);
			findGroup("status").getComponent("ta0").setText(getText(60 + cursorIndex));
			setGroupVisible("status", false);
			showItemMenu();
			setState((byte)1);
		}

		super.updateStatusMenu(dt);
	}

	protected final void updateWeaponMenu(int dt)
	{
		if(isKeyDown(262144))
		{
			// Moves the weapon cursor before closing; ta0 takes its text id from the player data
			// for the cursor entry.
			moveCursor("weapon", 16);
			findGroup("weapon").getComponent("ta0").setText(getText(GameEngine.getInstance().playerData.getWeaponName(cursorIndex)));
			setGroupVisible("weapon", false);
			showItemMenu();
			setState((byte)1);
		}

		super.updateWeaponMenu(dt);
	}

	/**
	 * Loads both effects only once, while effectImage is null; any load exception is printed and
	 * returns false, which aborts loadScreen.
	 */
	private boolean loadEffectImages()
	{
		try
		{
			if(effectImage == null)
			{
				effectImage = new Image[2][][];
				effectActive = new boolean[2];

				effectImage[0] = new Image[2][3];

				// Files are named pathEffects + letter + frame + part + ".png": effect 0 frame 1
				// part 2 reads "c12.png", and effect 1 uses letter "b".
				for(int i = 0; i < effectImage[0].length; i++)
					for(int j = 0; j < effectImage[0][i].length; j++)
						effectImage[0][i][j] = Image.createImage(new StringBuffer().append(pathEffects).append("c").append(i).append(j)
								.append(".png").toString());

				effectImage[1] = new Image[3][3];

				for(int i = 0; i < effectImage[1].length; i++)
					for(int j = 0; j < effectImage[1][i].length; j++)
						effectImage[1][i][j] = Image.createImage(new StringBuffer().append(pathEffects).append("b").append(i).append(j)
								.append(".png").toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * One simulation step: enemy, player, every skill effect, then the sprites, then the camera,
	 * so the camera follows the units' new positions.
	 */
	private void advanceTurn(int dt)
	{
		target.update(dt);
		player.update(dt);

		for(int i = 0; i < pose.length; i++)
		{
			pose[i].update(dt);
		}

		// Walks the sprites from last to first, so removing the current entry inside tick would
		// not skip another.
		if(Sprite.sprites != null)
			for(int i = Sprite.sprites.size() - 1; i >= 0; i--)
			{
				((Sprite)Sprite.sprites.elementAt(i)).tick();
			}

		activeCamera.update();

		// The HUD is not refreshed in state 2.
		if(currentState != 2)
			showItemMenu();
	}

	/**
	 * Builds one skill effect per row of table 3 from the same row layout as the stage, scaled to
	 * 0.2 on each axis; it returns false when any model fails to load, leaving the later slots
	 * null.
	 */
	private boolean createUnits()
	{
		Object[][] data;
		data = loadTable(3);
		pose = new SkillEffect[data.length];
		Database db = Database.getInstance();

		for(int i = 0; i < pose.length; i++)
		{
			db.load(pathData + data[i][0], (Integer)data[i][1]);
			Object[][] rows = db.getRows();
			db.close();
			String path = (String)rows[0][0];

			short[] ids = new short[rows[1].length];
			for(int j = 0; j < rows[1].length; j++)
				ids[j] = ((Integer)rows[1][j]).shortValue();

			String[][] skeletonGroups = new String[ids.length][];
			for(int j = 0; j < ids.length; j++)
			{
				skeletonGroups[j] = new String[rows[j+2].length];
				for(int k = 0; k < rows[j+2].length; k++)
					skeletonGroups[j][k] = (String)rows[j+2][k];
			}

			pose[i] = new SkillEffect();

			if(!pose[i].load(path)) return false;

			pose[i].setup(ids, skeletonGroups);

			pose[i].scale.set(0.2f, 0.2f, 0.2f);

			pose[i].init();
		}

		return true;
	}

	/**
	 * Sets up the player from row slot of table 0, aims it at the enemy, which must already exist,
	 * and attaches effect unit 5; it always returns true.
	 */
	private boolean createPlayer()
	{
		Object[][] playerStatsTable = loadTable(0);

		player = new Hero();

		player.setup(playerStatsTable[slot], slot);
		player.setTarget(this.target);
		player.setPose((byte)12, (byte)1, (byte)2, true);

		player.owner = this;

		for(int i = 0; i < player.getNodes().length; i++)
		{
			// Every node is rotated 180 degrees about the Y axis.
			player.getNode(i).setOrientation(180, 0, 1.0f, 0.0f);
		}

		placeUnit(player, (byte)5);

		return true;
	}

	/**
	 * Builds the enemy from three tables. Stats use a row chosen by type and level band; size,
	 * level and items use the type capped at 9. Bosses, types 0 to 5, start in pose 12 like the
	 * player, and the enemy gets effect unit 4.
	 */
	private boolean createEnemy()
	{
		Object[][] enemyStatsTable = loadTable(0);
		Object[][] enemySizeLevelTable = loadTable(1);
		Object[][] enemyItemTable = loadTable(4);

		target = new Enemy();
		target.owner = this;

		// rows 6..8 come in three level bands; 9 and above share row 15
		byte level;
		if((level = enemyType) < 6)
			bossFight = true;
		else if(level >= 6 && level < 9)
		{
			// Type 7 at charLv 15 takes row 7 + (14 / 10) * 3 = 10; at charLv 25 or any level
			// above 30 it takes row 13.
			if(charLv > 30) level += 6;
			else level += (charLv - 1) / 10 * 3;
		}
		else if(level >= 9) level = 15;

		target.setup(enemyStatsTable[level], enemyType, bossFight);

		// The type is capped at 9 for the size/level table and the item table.
		if((level = enemyType) > 9) level = 9;

		target.setup(enemySizeLevelTable, level, charLv);

		target.setup(enemyItemTable[level]);

		if(enemyType < 6)
			target.setPose((byte)12, (byte)1, (byte)2, true);

		for(int i = 0; i < target.getNodes().length; i++)
		{
			target.getNode(i).setOrientation(180, 0, 1.0f, 0.0f);
		}

		placeUnit(target, (byte)4);

		return true;
	}
}
