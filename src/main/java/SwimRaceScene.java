/*
 * Runs a two-length swimming race on a MIDP canvas. The constructor lists the images, attach binds
 * them to sprites and resets the race, and each update tick draws the scene for the value in
 * super.state while advancing the player's Athlete and three Opponent rivals. The key handlers
 * move super.state and player.animationState between ready, countdown, dive, strokes, turn,
 * finish, ranking and pause, and update then acts on them. frame serves as both animation clock
 * and race clock, and cameraX shifts world positions to the screen. Training mode shortens the
 * track and adds tutorial pauses at fixed frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * super.state values used here: 0 ready, 1 racing, 2 paused, 3 game over, 4 finish time, 5 ranking
 * table. States 6 and 8 to 11 are training pauses that resume into 1 or into savedMode.
 */
public class SwimRaceScene extends Scene {
	/**
	 * Hint texts picked by messageIndex. drawMessage and showMessage size the box for lines of
	 * eight characters, so a 20-character entry takes three lines. This class's own states pick
	 * indices 7 to 16.
	 */
	public static final String[] messages = {
		"中间泳道的选手目前领先。", 
		"选手进入转身区了。", 
		"中间泳道的选手慢慢落后了。", 
		"可能消耗了太多的体力，选手们的速度放慢了。", 
		"中间泳道的选手的速度好像有所减慢。", 
		"中间泳道的选手的实力还是很强的。", 
		"中间泳道的选手依然保持高速。", 
		"按功能右键开始游戏。", 
		"按住数字键5，使屏幕上方的蓄力值增加，获得更快的入水速度。", 
		"按住方向左键或数字4键。直到屏幕左侧力量槽变色瞬间。此时速度最大。", 
		"按住方向右键或数字6键。直到屏幕右侧力量槽变色瞬间。此时速度最大。", 
		"左右交替滑水，可保持不偏离泳道。", 
		"按住数字键5，增加蓄力槽内的力量值，使其在转身时变色。可以获得较快转身速度。", 
		"恭喜！您已经具备参加正式比赛的实力了！", 
		"您的成绩不太理想，建议您多训练几次。", 
		"保持左右手按键时间相同。", "抢跳，犯规。" };

	/**
	 * trackLength is the swim distance per length in pixels: 360 in training, 912 in a race.
	 * poolLength adds the wall margins, and finishX, 21 less, is where the far wall's left half is
	 * drawn.
	 */
	public int trackLength, poolLength, finishX;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Turn frame for each of the 17 steps of drawTurn. Frames 9 to 12 appear twice, so the end of
	 * the turn plays at half rate, and the table's length sets how many ticks a turn lasts.
	 */
	public final int[] frameSeq = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12 };
	/**
	 * cameraX is the world x at the screen's left edge, which update keeps within 0 to poolLength
	 * − screenWidth. labelY and labelTop hold the hint box top for drawMessage and showMessage.
	 */
	public int cameraX, scrollOffset, labelY, labelWidth, labelHeight, labelTop;
	public final byte laneCount = 8, strokeCount = 2;
	public final int[] jumpTable = { 21, 1, -30, -8 };
	/**
	 * offsetTable, frameWidths and frameSrcX are parallel 10-entry tables over diveImg, giving
	 * each frame's x shift, width and source x. Entries 0 to 3 are the block pose used before the
	 * start, and 4 to 9 the dive drawn by drawStartSignal.
	 */
	public final byte[] offsetTable = { 52, 51, 47, 48, 44, 33, 23, 8, 4, 0 };

	public final byte[] frameWidths = { 8, 10, 14, 13, 16, 22, 31, 33, 26, 30 };

	public final short[] frameSrcX = { 0, 8, 18, 32, 45, 61, 83, 114, 146, 173 };

	public final int holdLimit = 50;
	/**
	 * Score kept for the online result screen; isNoRecord reads it.
	 */
	public static int lastScore;

	/**
	 * The three rivals. attach puts them at screen y −2, 28 and 88, and every scene draws each one
	 * between pool tile rows so they layer with the lane lines.
	 */
	public Opponent[] swimmers;

	private Athlete player;
	/**
	 * inputOpen gates handleStrokeRelease. useDistanceRank makes drawRankLabel order by progress
	 * rather than by score.
	 */
	public boolean inputOpen, facingLeft, useDistanceRank;
	/**
	 * animStep counts steps of the current stroke or turn animation. Every stroke press and every
	 * finished turn reset it to 0.
	 */
	public int animStep, poseIndex, spare;
	/**
	 * Clock digits taken from frame by drawTimer. They persist between calls, so the finish screen
	 * (state 4) keeps showing the last racing time.
	 */
	private int timeMinutes, timeSeconds, timeTenths, resetTick;
	/**
	 * State to return to when tutorial state 11 is dismissed.
	 */
	public byte savedMode;
	/**
	 * countdown drives the hint box slide. drawMessage counts it down from 15, showMessage counts
	 * it up from 0, and state 6 reads it before allowing dismissal.
	 */
	public int countdown, messageIndex;

	/**
	 * Player and rivals sorted by getScore, lowest first. It is built when state 4 is confirmed
	 * and read by drawRanking.
	 */
	public Competitor[] ranking;
	/**
	 * Wave grid state. trackOriginX is the world x of the grid's first 52-px column, and
	 * scrollCount rotates which waveTable column each grid column reads.
	 */
	public int trackOriginX, scrollCount;

	/**
	 * Static so that enter can set it before the scene is attached; attach reads it to size the
	 * track.
	 */
	public static boolean trainingMode = false;
	/**
	 * raceActive is cleared while the player charges a turn (key -5 inside the zone). That stops
	 * the arm steps and hides the arm meters until drawTurn finishes and sets it again.
	 */
	public boolean active, raceActive;
	/**
	 * Ticks left in checkHoldTimer's drift warning; 0 means no warning is running.
	 */
	public int holdTimer;

	/**
	 * Start phase of each 52-px wave cell, 4 rows by 6 columns. drawWaves adds frame / 3 and takes
	 * the parity, so each cell flips every third frame. drawWaves reads screenWidth / 52 + 3
	 * columns, so that count must not exceed the 6 entries per row.
	 */
	public final byte[][] waveTable = { { 0, 1, 1, 1, 0, 1 }, { 1, 1, 0, 0, 0, 1 }, { 1, 0, 1, 0, 1, 1 }, { 1, 0, 1, 1, 0, 0 } };

	/**
	 * attach fills these with successive nextSprite calls, in the same order the constructor lists
	 * the image paths. A path and its field must therefore move together.
	 */
	private Sprite poolTile = null, arrowImg = null, finishImg = null, strokeImg = null, wallImg = null, waveImg = null,
			diveImg = null, countdownImg = null, hudImg = null, meterFrame = null, meterFill = null, handMeterFrame = null,
			meterHotFill = null, handMeterFill = null, markerImg = null, sketchBackImg = null, digitImg = null, smallDigitImg = null;

	public static String[] sportNames = { "游泳", "返回" };

	public static String[] trainingSportNames = { "游泳", "返回" };

	/**
	 * Help pages of up to six lines each. menuTitles[i] heads helpLines[i], and both arrays hold
	 * 12 entries.
	 */
	public static final String[][] helpLines = {
		
		{ "游戏的操作集中体现在", "按键时机的把握上，游", "戏人物的控制分三个阶", "段：入水，游泳，转身", "。", "" }, 
		
		{ "入水阶段——在入水之", "前合适的时机蓄力，使", "蓄力槽达到最大值，由", "此得到最大入水的速度", "游泳阶段——左右手划", "水时，在合适的时机蓄" },
		
		{ "力，使蓄力槽保持在最", "佳位置，由此得到最大", "游泳速度。同时保持左", "右手的蓄力相同，以维", "持直线的运动轨迹。", "转身阶段——当赛程进" }, 
		
		{ "行到一半的时候，在允", "许的转身区域内进行蓄", "力，以得到最大的转身", "速度。玩家在泳池中完", "成1个来回的赛程所用", "的时间，就是玩家本次" },
		
		{ "比赛的成绩。" }, { "方向键左、右或者数字", "键4、6进行滑水", "数字键5跳水和转身", "左功能键－暂停游戏" }, 
		
		{ "第一次下载客户端程序", "的时候收取当月包月费", "用；此后每月只要使用", "便产生包月费用，若不", "使用则不收取当月包月", "费用。" }, 
		
		{ "自动取消包月：", "客户当月不使用该业务", "或主动删除客户端程序" }, 
		
		{ "百宝箱门户退订：", "通过手机访问百宝箱业", "务门户，在首页“取消", "服务”栏目中查询并退", "订。" }, 
		
		{ "发行：", "示例发行商", "", "更多娱乐：", "www.publisher.example", "" }, 
		
		{ "客服电话：", "0000－00000000", "", "客服邮件：", "help@publisher.example", "" }, 
		
		{ "版权所属：", "示例开发工作室", "", "更多帮助请访问：", "www.gamehelp.example", "游戏版本：" + GameCanvas.version } };

	public static final String[] menuTitles = { "游戏描述", "游戏规则", "游戏规则", "游戏规则", "游戏规则", "操作说明", "收费方式", "退定方式", "退定方式", "产品信息",
			"产品信息", "产品信息" };

	/**
	 * Registers the 18 image paths for loading and clears trainingMode; enter sets the real mode
	 * before attach runs.
	 */
	public SwimRaceScene() {
		super.resources = new Vector();
		super.resources.addElement("/split.png");
		super.resources.addElement("/playarrow.png");
		super.resources.addElement("/finish.png");
		super.resources.addElement("/swim.png");
		super.resources.addElement("/stand.png");
		super.resources.addElement("/shadow.png");
		super.resources.addElement("/jump.png");
		super.resources.addElement("/light.png");
		super.resources.addElement("/text.png");
		super.resources.addElement("/power.png");
		super.resources.addElement("/power2.png");
		super.resources.addElement("/handpower.png");
		super.resources.addElement("/handpower1.png");
		super.resources.addElement("/handpower2.png");
		super.resources.addElement("/sketch.png");
		super.resources.addElement("/sketchback.png");
		super.resources.addElement("/num.png");
		super.resources.addElement("/num2.png");
		trainingMode = false;
	}

	/**
	 * Binds the loaded sprites, sizes the track for the mode and resets every per-race field, so
	 * the same scene object can run a new race. Online, the rivals take the shared rank scores and
	 * names; offline, each gets a random score between 4200 and 4800 and a numbered name.
	 */
	public void attach(GameCanvas gameCanvas) {
		Scene.canvas = gameCanvas;
		Scene.graphics = Scene.canvas.currentGraphics;
		poolTile = Scene.canvas.nextSprite();
		arrowImg = Scene.canvas.nextSprite();
		finishImg = Scene.canvas.nextSprite();
		strokeImg = Scene.canvas.nextSprite();
		wallImg = Scene.canvas.nextSprite();
		waveImg = Scene.canvas.nextSprite();
		diveImg = Scene.canvas.nextSprite();
		countdownImg = Scene.canvas.nextSprite();
		hudImg = Scene.canvas.nextSprite();
		meterFrame = Scene.canvas.nextSprite();
		meterFill = Scene.canvas.nextSprite();
		handMeterFrame = Scene.canvas.nextSprite();
		meterHotFill = Scene.canvas.nextSprite();
		handMeterFill = Scene.canvas.nextSprite();
		markerImg = Scene.canvas.nextSprite();
		sketchBackImg = Scene.canvas.nextSprite();
		digitImg = Scene.canvas.nextSprite();
		smallDigitImg = Scene.canvas.nextSprite();
		if (trainingMode) {
			trackLength = 360;
		} else {
			trackLength = 912;
		}
		// Example: a race gives 14 · 3 + 912 − 8 = 946 and finishX 925; training gives 394 and
		// 373.
		poolLength = 14 * 3 + trackLength - 8;
		finishX = poolLength - 21;
		super.state = 0;
		frame = 0;
		inputOpen = true;
		facingLeft = true;
		active = true;
		raceActive = true;
		useDistanceRank = true;
		// The camera starts at the far right end, where the player stands on the block near
		// poolLength − 64.
		cameraX = poolLength - GameCanvas.screenWidth;
		scrollOffset = 0;
		animStep = 0;
		poseIndex = 0;
		spare = 0;
		timeMinutes = 0;
		timeSeconds = 0;
		timeTenths = 0;
		resetTick = 0;
		countdown = 0;
		messageIndex = 0;
		holdTimer = 0;
		// The wave grid starts one 52-px cell left of the camera's left edge.
		trackOriginX = poolLength - GameCanvas.screenWidth - 52;
		scrollCount = 0;
		player = new Athlete(this);
		if (OlympicsScreen.onlineMode) {
			player.name = GameCanvas.menuScreen.nickname;
		}
		swimmers = new Opponent[3];
		if (OlympicsScreen.onlineMode) {
			swimmers[0] = new Opponent(this, OlympicsScreen.rankScores[0], OlympicsScreen.rankNames[0]);
			// laneY is the rival's screen y, as drawSwimmerSprite uses it. The player's dive
			// sprite sits at y 58.
			swimmers[0].laneY = -2;
			swimmers[1] = new Opponent(this, OlympicsScreen.rankScores[1], OlympicsScreen.rankNames[1]);
			swimmers[1].laneY = 28;
			swimmers[2] = new Opponent(this, OlympicsScreen.rankScores[2], OlympicsScreen.rankNames[2]);
			swimmers[2].laneY = 88;
		} else {
			swimmers[0] = new Opponent(this, GameCanvas.randomInt(4200, 4800), "选手1");
			swimmers[0].laneY = -2;
			swimmers[1] = new Opponent(this, GameCanvas.randomInt(4200, 4800), "选手2");
			swimmers[1].laneY = 28;
			swimmers[2] = new Opponent(this, GameCanvas.randomInt(4200, 4800), "选手3");
			swimmers[2].laneY = 88;
		}
	}

	private int toScreenX(int worldX) {
		return worldX - cameraX;
	}

	/**
	 * Works on raw key codes: -6 and -7 drive the menus and start or continue, -5 charges, and -3
	 * and -4 stroke. The checks before the switch can change super.state, and the switch then sees
	 * the new state. For example, -7 in state 2 resumes to state 1 and is then passed to
	 * handleStrokePress, which ignores it.
	 */
	public void keyPressed(int keyCode) {
		// -6 pauses a running race. A second -6 from the pause leaves for the menu screen of the
		// current mode: 29 online, 27 in training, 30 otherwise.
		if (keyCode == -6) {
			if (super.state == 1) {
				super.state = 2;
			} else if (super.state == 2) {
				if (OlympicsScreen.onlineMode) {
					GameCanvas.menuScreen.enterScreen((byte) 29);
				} else if (trainingMode) {
					GameCanvas.menuScreen.enterScreen((byte) 27);
				} else {
					GameCanvas.menuScreen.enterScreen((byte) 30);
				}
				GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
			}
		}
		if (keyCode == -7 && super.state == 2) {
			super.state = 1;
		}
		// 0 leaves the scene from any state.
		if (keyCode == Canvas.KEY_NUM0) {
			GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
		}
		switch (super.state) {
			default:
				return;
			case 0:
				switch (keyCode) {
					case -7:
						// Starting the countdown restarts frame at 0, because drawCountdown times
						// everything from it, and puts the rivals into their ready pose.
						frame = 0;
						super.state = 1;
						player.animationState = 0;
						for (int index = 0; index < swimmers.length; ++index) {
							if (swimmers[index] != null) {
								swimmers[index].animationState = 5;
							}
						}
					default:
						break;
				}
				break;
			case 1:
				switch (player.animationState) {
					case 0:
						switch (keyCode) {
							// Holding -5 during the countdown charges the dive; keyReleased clears
							// the flag.
							case -5:
								player.chargingDive = true;
							default:
								break;
						}
						break;
					// Strokes are accepted during plain swimming (5) and mid-stroke (3, 4), so a
					// new press restarts the stroke animation.
					case 3:
						handleStrokePress(keyCode);
						break;
					case 4:
						handleStrokePress(keyCode);
						break;
					case 5:
						handleStrokePress(keyCode);
					default:
						break;
				}
				break;
			case 3:
				switch (keyCode) {
					case -6:
						if (OlympicsScreen.onlineMode) {
							GameCanvas.menuScreen.enterScreen((byte) 29);
						} else if (trainingMode) {
							GameCanvas.menuScreen.enterScreen((byte) 27);
						} else {
							GameCanvas.menuScreen.enterScreen((byte) 30);
						}
						GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
					default:
						break;
				}
				break;
			case 4:
				switch (keyCode) {
					case -7:
						if (!trainingMode) {
							// ranking starts as the player followed by the rivals in lane order.
							ranking = new Competitor[4];
							ranking[0] = player;
							for (int index = 0; index < swimmers.length; ++index) {
								ranking[index + 1] = swimmers[index];
								// animationState 2 draws each rival resting at the finish wall.
								swimmers[index].animationState = 2;
							}
							// Example of the sort: scores 4600, 4450, 4800, 4300 end as 4300,
							// 4450, 4600, 4800, lowest first, which drawRanking lists as places 1
							// to 4.
							for (int row = 0; row < ranking.length; ++row) {
								for (int col = 0; col < ranking.length - 1; ++col) {
									if (ranking[col].getScore() > ranking[col + 1].getScore()) {
										Competitor swap = ranking[col];
										ranking[col] = ranking[col + 1];
										ranking[col + 1] = swap;
									}
								}
							}
							super.state = 5;
						} else {
							GameCanvas.menuScreen.enterScreen((byte) 27);
							GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
						}
					default:
						break;
				}
				break;
			case 5:
				switch (keyCode) {
					case -6:
						submitScore();
						break;
					default:
						break;
				}
				break;
			case 6:
				// A tutorial pause can only be dismissed once its box has slid in (countdown above 4).
				if (keyCode == -7 && countdown > 4) {
					// The charge built while the tutorial was showing is dropped, so the countdown
					// resumes with an empty meter.
					player.diveCharge = 0;
					super.state = 1;
				}
				break;
			case 8:
				if (keyCode == -7 && frame > 4) {
					// Dismissing each arm tutorial resets that arm's charge to resetValue, so
					// holding the key during the pause does not count.
					player.forwardOffset = player.resetValue;
					super.state = 1;
				}
				break;
			case 9:
				if (keyCode == -7 && frame > 4) {
					player.backwardOffset = player.resetValue;
					super.state = 1;
				}
				break;
			case 10:
				if (keyCode == -7 && frame > 4) {
					super.state = 1;
				}
				break;
			case 11:
				if (keyCode == -7 && frame > 4) {
					// savedMode was stored by update when the pause began, from state 1.
					super.state = savedMode;
				}
				break;
		}
	}

	/**
	 * Mirrors keyPressed. Releasing -5 stops the dive charge, and releasing a stroke key applies
	 * that stroke. In turn tutorial state 10, releasing -5 marks the player as in the zone and
	 * ends the turn charge press.
	 */
	public void keyReleased(int i) {
		switch (super.state) {
			case 1:
				switch (player.animationState) {
					case 0:
						switch (i) {
							case -5:
								player.chargingDive = false;
							default:
								break;
						}
						break;
					case 3:
						handleStrokeRelease(i);
						break;
					case 4:
						handleStrokeRelease(i);
						break;
					case 5:
						handleStrokeRelease(i);
					default:
						break;
				}
				break;
			case 10:
				if (i == -5) {
					player.inZone = true;
					handleStrokeRelease(i);
				}
				break;
		}
	}

	/**
	 * Runs once per tick. It draws the whole frame for super.state and advances the simulation in
	 * the same pass, then moves the camera. frame advances here in states 0 and 1 and inside
	 * drawFinish in states 4 and 5. Pause states leave it fixed, so they resume on the same frame.
	 */
	public void update() {
		switch (super.state) {
			case 0:
				++frame;
				drawBackground();
				drawReady();
				// Training shows message 7 over the ready screen; showMessage raises countdown
				// each tick to slide the box in.
				if (trainingMode) {
					messageIndex = 7;
					showMessage();
				}
				drawPlayerIndicator();
				break;
			case 1:
				drawBackground();
				Scene.graphics.setColor(0x000000);
				switch (player.animationState) {
					case 0:
						drawCountdown();
						drawMessage();
						// In training the countdown stops on its second frame to show the
						// charge tutorial.
						if (trainingMode && frame == 1) {
							player.chargingDive = false;
							player.diveCharge = 0;
							countdown = 0;
							super.state = 6;
						}
						drawPlayerIndicator();
						break;
					case 1:
						drawStartSignal();
						drawMessage();
						drawPlayerIndicator();
						break;
					case 3:
						// On each stroke tick, movement and arm steps run before applyMovement,
						// and the finish is checked before drawing, so the sprite shows this
						// tick's position. Arm steps are skipped while raceActive is off for a
						// turn charge.
						player.updateMovement();
						if (raceActive) {
							player.updateForwardStep();
							player.updateBackwardStep();
						}
						player.applyMovement();
						player.chooseMessage();
						player.updateCharge();
						player.checkFinish();
						drawLeftStroke();
						drawPlayerMarker();
						noop();
						drawRankLabel();
						drawMessage();
						drawPlayerIndicator();
						break;
					case 4:
						player.updateMovement();
						if (raceActive) {
							player.updateForwardStep();
							player.updateBackwardStep();
						}
						player.applyMovement();
						player.chooseMessage();
						player.updateCharge();
						player.checkFinish();
						drawRightStroke();
						drawPlayerMarker();
						noop();
						drawRankLabel();
						drawMessage();
						drawPlayerIndicator();
						break;
					case 5:
						player.updateMovement();
						if (raceActive) {
							player.updateForwardStep();
							player.updateBackwardStep();
						}
						player.applyMovement();
						player.updateCharge();
						player.checkFinish();
						player.chooseMessage();
						drawSwim();
						drawPlayerMarker();
						noop();
						drawRankLabel();
						drawMessage();
						// Training tutorial pauses come at fixed swim frames: 12 and 20 for
						// the two arms, 28 for the alternation hint.
						if (trainingMode && frame == 12) {
							countdown = 0;
							super.state = 8;
						}
						if (trainingMode && frame == 20) {
							countdown = 0;
							super.state = 9;
						}
						if (trainingMode && frame == 28) {
							messageIndex = 11;
							savedMode = super.state;
							countdown = 0;
							super.state = 11;
						}
						drawPlayerIndicator();
						break;
					case 7:
						// During a turn drawTurn moves the player itself, and the Athlete's
						// movement methods are not called.
						drawTurn();
						drawPlayerMarker();
						noop();
						drawRankLabel();
						drawMessage();
						drawPlayerIndicator();
						break;
				}
				// frame advances after drawing in every racing sub-state. drawCountdown and
				// drawStartSignal rely on this: when they reset frame to 0, they next see it as 1.
				++frame;
				break;
			case 2:
				drawPauseMenu();
				drawPlayerIndicator();
				break;
			case 3:
				drawBackground();
				drawGameOver();
				break;
			case 4:
				// animationState 8 makes drawPlayerIndicator place the arrow at the finish wall.
				player.animationState = 8;
				drawBackground();
				drawFinish();
				drawTimer();
				drawRankLabel();
				drawPlayerIndicator();
				// Confirm label; -7 in state 4 builds the ranking.
				drawOutlinedText("确定", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 5:
				drawBackground();
				drawFinish();
				drawRanking();
				break;
			case 6:
				// Charge tutorial: the countdown scene stays on its current frame while message 8
				// slides in.
				messageIndex = 8;
				drawBackground();
				drawCountdown();
				drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				showMessage();
				drawPlayerIndicator();
				break;
			case 8:
				messageIndex = 9;
				drawBackground();
				drawLeftStroke();
				drawPlayerMarker();
				drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				showMessage();
				drawPlayerIndicator();
				break;
			case 9:
				messageIndex = 10;
				drawBackground();
				drawLeftStroke();
				drawPlayerMarker();
				drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				showMessage();
				drawPlayerIndicator();
				break;
			case 10:
				drawBackground();
				drawSwim();
				drawPlayerMarker();
				active = false;
				messageIndex = 12;
				drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				showMessage();
				drawPlayerIndicator();
				break;
			case 11:
				drawBackground();
				drawSwim();
				drawPlayerMarker();
				drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				showMessage();
				drawPlayerIndicator();
				break;
		}
		// Keep the camera following the player within the pool bounds.
		if (player.position - cameraX < GameCanvas.screenWidth / 2 - 16 && cameraX > 0 && player.side == 0) {
			// Example with screenWidth 176: the target leaves the player 72 px from the left edge,
			// so position 500 gives cameraX 428. The value is clamped at 0 near the x-17 wall.
			cameraX = player.position - GameCanvas.screenWidth / 2 + 16 >= 0 ? player.position - GameCanvas.screenWidth / 2 + 16 : 0;
		}
		// On the return length (side 1) the camera only moves right and stops at poolLength −
		// screenWidth, so it never moves against the swimming direction.
		if (player.position - cameraX > GameCanvas.screenWidth / 2 - 16 && cameraX < poolLength - GameCanvas.screenWidth && player.side == 1) {
			cameraX = player.position - GameCanvas.screenWidth / 2 + 16 <= poolLength - GameCanvas.screenWidth ? player.position - GameCanvas.screenWidth / 2 + 16 : poolLength - GameCanvas.screenWidth;
		}
	}

	/**
	 * Pause title near mid-screen, with quit and continue labels in the bottom corners.
	 */
	private void drawPauseMenu() {
		drawOutlinedText("游戏暂停", 255, 0, 0, 0, 0, 0, (GameCanvas.screenWidth - font.stringWidth("游戏暂停") - 2) / 2,
				GameCanvas.screenHeight / 2 - font.getHeight() / 2 - 10, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText("退出", 255, 186, 0, 0, 0, 0, 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		drawOutlinedText("继续", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawRankLabel() {
		if (!trainingMode) {
			int rank;
			if (useDistanceRank) {
				// Example: player progress 40 against rivals at 45, 30 and 60 gives rank 3. A tie
				// does not push the player down.
				rank = 1;
				for (int index = 0; index < 3; ++index) {
					// Rank is 1 plus the rivals ahead: by progress while useDistanceRank is set,
					// otherwise by lower score. The result is kept in rank.
					if (player.progress < swimmers[index].progress) {
						++rank;
					}
				}
				player.rank = rank;
			} else {
				rank = 1;
				for (int index = 0; index < 3; ++index) {
					if (player.score > swimmers[index].score) {
						++rank;
					}
				}
				player.rank = rank;
			}
			// The rank text sits at x 95, y 20, to the right of the timer digits.
			drawShadowText(new StringBuffer().append("第").append(player.rank).append("名").toString(), 255, 228, 0, 0, 0, 0, 95, 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Four rows 14 px apart from y 40, with names at x 5 and times at x 80. The player's row is
	 * yellow and outlined; the rivals' rows are white with a shadow.
	 */
	private void drawRanking() {
		Scene.graphics.setColor(0xFFFFFF);
		for (int rank = 0; rank < 4; ++rank) {
			// Scores are hundredths of a second. 4523 becomes 0:45.23: minutes are score / 6000,
			// then the tens and units of seconds, then the two hundredths digits.
			String timeText = new StringBuffer().append(ranking[rank].getScore() / 6000).append(":").append(ranking[rank].getScore() % 6000 / 1000).append(
					ranking[rank].getScore() % 1000 / 100).append(".").append(ranking[rank].getScore() % 100 / 10).append(
					ranking[rank].getScore() % 10).toString();
			if (ranking[rank] == player) {

				drawOutlinedText(new StringBuffer().append(rank + 1).append(" ").append(ranking[rank].getName()).toString(), 255, 228, 0, 0, 0, 0, 5, 40 + 14 * rank, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(timeText, 255, 228, 0, 0, 0, 0, 5 + 75, 40 + 14 * rank, Graphics.TOP | Graphics.LEFT);
			} else {
				drawShadowText(new StringBuffer().append(rank + 1).append(" ").append(ranking[rank].getName()).toString(), 255, 255, 255, 0, 0, 0, 5, 40 + 14 * rank, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(timeText, 255, 255, 255, 0, 0, 0, 5 + 75, 40 + 14 * rank, Graphics.TOP | Graphics.LEFT);
			}
		}
		drawOutlinedText("退出", 255, 186, 0, 0, 0, 0, 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws the pool with the rivals in lane order and the player's finish-wall sprite, which
	 * alternates between the two halves of finishImg every five frames. The frame increment here
	 * is the only clock in states 4 and 5.
	 */
	private void drawFinish() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		Scene.canvas.drawSprite(poolLength - 17 - finishImg.width / 2 - cameraX, player.laneY - 1, finishImg.width / 2, finishImg.height, frame / 5 % 2
				* (finishImg.width / 2), 0, finishImg);
		++frame;
		if (trainingMode) {
			// In training a score above 2600 picks message 14, otherwise message 13.
			messageIndex = player.score > 2600 ? 14 : 13;
			showMessage();
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
	}

	private void checkHoldTimer() {
		// In training, drift past ±150 starts a 60-tick timer. Message 15 shows during its
		// first 30 ticks unless the player is inZone.
		if (trainingMode && (player.distance >= 150 || player.distance <= -150) && holdTimer == 0) {
			// Setting countdown to 0 restarts showMessage's slide each time a new warning begins.
			countdown = 0;
			holdTimer = 60;
		}
		if (holdTimer > 0) {
			--holdTimer;
		}
		if (holdTimer >= 30 && !player.inZone) {
			messageIndex = 15;
			showMessage();
		}
	}

	/**
	 * Centred yellow title at y 45, with a black copy one pixel down and to the right.
	 */
	private void drawTitle(String text) {
		int x = (GameCanvas.screenWidth - font.stringWidth(text)) / 2;
		Scene.graphics.setFont(font);
		Scene.graphics.setColor(0x000000);
		Scene.graphics.drawString(text, x + 1, 46, Graphics.TOP | Graphics.LEFT);
		Scene.graphics.setColor(252, 255, 0);
		Scene.graphics.drawString(text, x, 45, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like drawTitle, but the face alternates between yellow and white each frame.
	 */
	private void drawBlinkText(String text) {
		int x = (GameCanvas.screenWidth - font.stringWidth(text)) / 2;
		Scene.graphics.setFont(font);
		Scene.graphics.setColor(0x000000);
		Scene.graphics.drawString(text, x + 1, 46, Graphics.TOP | Graphics.LEFT);
		if (frame % 2 == 0) {
			Scene.graphics.setColor(252, 255, 0);
		} else {
			Scene.graphics.setColor(0xFFFFFF);
		}
		Scene.graphics.drawString(text, x, 45, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Small status icon at (23, 106) over the sketch panel. Within ±150 drift it shows a pose cell
	 * for the current stroke state; beyond that it blinks between two cells every three frames.
	 */
	private void drawPlayerMarker() {
		Scene.canvas.drawSprite(20, 103, sketchBackImg.width, sketchBackImg.height, 0, 0, sketchBackImg);
		if (player.distance > -150 && player.distance < 150) {
			switch (player.animationState) {
				case 3:

					Scene.canvas.drawSprite(23, 106, 10, 14, 20, 0, markerImg);
					break;
				case 4:

					Scene.canvas.drawSprite(23, 106, 10, 14, 0, 0, markerImg);
					break;
				case 5:

					Scene.canvas.drawSprite(23, 106, 10, 14, 10, 0, markerImg);
					break;
				case 7:

					Scene.canvas.drawSprite(23, 106, 10, 14, 10, 0, markerImg);
					break;
				default:
					break;
			}

		} else if (player.distance <= -150) {
			if (player.side == 0) {
				Scene.canvas.drawSprite(23, 106, 10, 14, 50 + frame / 3 % 2 * 10, 0, markerImg);
			} else {
				Scene.canvas.drawSprite(23, 106, 10, 14, 30 + frame / 3 % 2 * 10, 0, markerImg);
			}

		} else if (player.distance >= 150) {
			if (player.side == 0) {
				Scene.canvas.drawSprite(23, 106, 10, 14, 30 + frame / 3 % 2 * 10, 0, markerImg);
			} else {
				Scene.canvas.drawSprite(23, 106, 10, 14, 50 + frame / 3 % 2 * 10, 0, markerImg);
			}

		}
	}

	private void drawTurn() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		player.chooseMessage();
		player.inZone = false;

		// The turn runs 17 steps of frameSeq. Speed comes from chargeLevel / 8, floored at
		// minSpeed. The first five steps move one pixel. Reaching a wall flips side and adds to
		// lengthsDone. Afterwards swimming resumes with the charge cleared.
		if (animStep < frameSeq.length) {
			// Example: chargeLevel 40 gives speed 5; a smaller charge falls back to minSpeed.
			player.currentSpeed = (byte) (player.chargeLevel / 8);
			if (player.currentSpeed < player.minSpeed) {
				player.currentSpeed = player.minSpeed;
			}
			// The vertical position follows lane drift as distance · 3 / 100, so the ±399 limit
			// moves the sprite by up to 11 px.
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, frameSeq[animStep] % 13 * 32, 11,
					strokeImg);
			++animStep;
			if (player.side == 0) {
				// On side 0 the wall test is x 17. On side 1 it is poolLength − 49: the far wall
				// at poolLength − 17 less the 32-px sprite.
				if (player.position - 1 < 17) {
					player.side = 1;
					player.lengthsDone += 1;
				} else if (animStep > 5) {
					player.position -= player.currentSpeed;
				} else {
					--player.position;
				}
			} else if (player.position + 1 > poolLength - 17 - 32) {
				player.side = 0;
				player.lengthsDone += 1;
			} else if (animStep > 5) {
				player.position += player.currentSpeed;
			} else {
				++player.position;
			}
		} else {
			animStep = 0;
			facingLeft = true;
			raceActive = true;
			player.chargeLevel = 0;
			player.animationState = 5;
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		drawTimer();
		drawMeterBar();
	}

	/**
	 * Static ready screen: the player stands on the block in dive frame 0, rivals are drawn
	 * between the tile rows, and the three countdown lamps sit at screen centre in the cell
	 * drawCountdownBeep uses before any lamp changes.
	 */
	private void drawReady() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		Scene.canvas.drawSprite(poolLength - 64 - cameraX + offsetTable[0], 58, frameWidths[0], 37, frameSrcX[0], 0, diveImg);
		for (int index = 0; index < 3; ++index) {
			Scene.canvas.drawSprite((GameCanvas.screenWidth - 30) / 2 + 10 * index, (GameCanvas.screenHeight - 10) / 2, 10, 10, 10, 0, countdownImg);
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		drawOutlinedText("开始", 255, 186, 0, 0, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		drawTitle("各就各位");
	}

	private void drawCountdown() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		// Frames 0–7 show ready frames 0–3 for two ticks each. Frames 8–20 blink every third
		// frame. Frame 31 launches at diveCharge / 8, floored at minSpeed.
		if (frame < 8) {
			Scene.canvas.drawSprite(poolLength - 64 - cameraX + offsetTable[frame / 2], 58, frameWidths[frame / 2], 37, frameSrcX[frame / 2], 0, diveImg);
		} else if (frame >= 8 && frame <= 20) {
			if (frame % 3 == 0) {
				Scene.canvas.drawSprite(poolLength - 64 - cameraX + offsetTable[3], 58, frameWidths[3], 37, frameSrcX[3], 0, diveImg);
			}
		} else {

			Scene.canvas.drawSprite(poolLength - 64 - cameraX + offsetTable[3], 58, frameWidths[3], 37, frameSrcX[3], 0, diveImg);
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		// Up to frame 30 the scene keeps charging and beeping; frame 31 is the launch. Example:
		// diveCharge 48 gives speed 6.
		if (frame <= 30) {
			player.updateDiveCharge();
			drawCountdownBeep();
			drawMeter();
		} else {
			player.currentSpeed = (byte) (player.diveCharge / 8);
			player.currentSpeed = player.currentSpeed < player.minSpeed ? player.minSpeed : player.currentSpeed;
			player.cooldown = player.frictionInterval;
			// frame goes back to 0, and update's increment makes it 1 on drawStartSignal's first
			// tick.
			frame = 0;
			player.chargingDive = false;
			countdown = 0;
			player.animationState = 1;
		}
		drawTitle("预备");
	}

	/**
	 * Draws the lane row at y 10 in 48-px tiles starting at world x 17. A tile is drawn when it
	 * straddles the left screen edge, or when it starts on screen and before poolLength − 17.
	 * Callers interleave the calls as A, lane 0, B, lane 1, C, player, D, lane 2, so each swimmer
	 * is covered by the row below it.
	 */
	private void drawPoolTilesA() {
		for (int index = (cameraX - 17) / 48; index < (cameraX + GameCanvas.screenWidth) / 48 + 1; ++index) {
			if (17 + 48 * index + 48 - cameraX >= 0 && 17 + 48 * index - cameraX <= 0 || 17 + 48 * index - cameraX - GameCanvas.screenWidth <= 0
					&& 17 + 48 * index - cameraX >= 0 && 17 + 48 * index < poolLength - 17)
				Scene.canvas.drawSprite(toScreenX(17 + 48 * index), 10, 48, poolTile.height, 0, 0, poolTile);
		}
	}

	/**
	 * Same test as drawPoolTilesA, for the row at y 40.
	 */
	private void drawPoolTilesB() {
		for (int index = (cameraX - 17) / 48; index < (cameraX + GameCanvas.screenWidth) / 48 + 1; ++index) {
			if (17 + 48 * index + 48 - cameraX >= 0 && 17 + 48 * index - cameraX <= 0 || 17 + 48 * index - cameraX - GameCanvas.screenWidth <= 0
					&& 17 + 48 * index - cameraX >= 0 && 17 + 48 * index < poolLength - 17)
				Scene.canvas.drawSprite(toScreenX(17 + 48 * index), 40, 48, poolTile.height, 0, 0, poolTile);
		}
	}

	/**
	 * Same test stepped by poolTile.width, for the row at y 70.
	 */
	private void drawPoolTilesC() {
		for (int index = (cameraX - 17) / poolTile.width; index < (cameraX + GameCanvas.screenWidth) / poolTile.width + 1; ++index) {
			if (17 + poolTile.width * index + poolTile.width - cameraX >= 0 && 17 + poolTile.width * index - cameraX <= 0
					|| 17 + poolTile.width * index - cameraX - GameCanvas.screenWidth <= 0 && 17 + poolTile.width * index - cameraX >= 0
					&& 17 + poolTile.width * index < poolLength - 17)
				Scene.canvas.drawSprite(toScreenX(17 + poolTile.width * index), 70, poolTile.width, poolTile.height, 0, 0, poolTile);
		}
	}

	/**
	 * Same test stepped by poolTile.width, for the row at y 100.
	 */
	private void drawPoolTilesD() {
		for (int index = (cameraX - 17) / poolTile.width; index < (cameraX + GameCanvas.screenWidth) / poolTile.width + 1; ++index) {
			if (17 + poolTile.width * index + poolTile.width - cameraX >= 0 && 17 + poolTile.width * index - cameraX <= 0
					|| 17 + poolTile.width * index - cameraX - GameCanvas.screenWidth <= 0 && 17 + poolTile.width * index - cameraX >= 0
					&& 17 + poolTile.width * index < poolLength - 17)
				Scene.canvas.drawSprite(toScreenX(17 + poolTile.width * index), 100, poolTile.width, poolTile.height, 0, 0, poolTile);
		}
	}

	/**
	 * Draws a wave grid of N = screenWidth / 52 + 3 columns of 52 px by four rows. Each row has a
	 * strip at y 13 + row · wallImg.height from the top half of waveImg and a strip 20 px lower
	 * from the second half. When the camera passes a cell, the origin moves one cell and
	 * scrollCount rotates the pattern by one column.
	 */
	private void drawWaves() {
		if (player.side == 0) {
			if (trackOriginX >= cameraX - 52) {
				trackOriginX -= 52;
				// Moving left shifts the grid one cell left and rotates scrollCount forward; with
				// N = 6, scrollCount 5 becomes 0.
				scrollCount = (scrollCount + 1) % (GameCanvas.screenWidth / 52 + 3);
			}
			for (int row = 0; row < 4; ++row) {
				int col;
				// The first loop gives column col the pattern column col + scrollCount; the second
				// loop wraps the remaining columns to pattern columns 0 onward.
				for (col = 0; col < GameCanvas.screenWidth / 52 + 3 - scrollCount; ++col) {
					Scene.canvas.drawSprite(trackOriginX + col * 52 - cameraX, 13 + row * wallImg.height, 52, 7, (waveTable[row][col + scrollCount] + frame / 3)
							% 2 * 52, 0, waveImg);
					Scene.canvas.drawSprite(trackOriginX + col * 52 - cameraX, 33 + row * wallImg.height, 52, 7, (waveTable[row][col + scrollCount] + frame / 3)
							% 2 * 52, 7, waveImg);
				}
				for (col = GameCanvas.screenWidth / 52 + 3 - scrollCount; col < GameCanvas.screenWidth / 52 + 3; ++col) {
					Scene.canvas.drawSprite(
							trackOriginX + col * 52 - cameraX,
							13 + row * wallImg.height,
							52,
							7,
							(waveTable[row][col - (GameCanvas.screenWidth / 52 + 3 - scrollCount)] + frame / 3) % 2 * 52, 0, waveImg);
					Scene.canvas.drawSprite(
							trackOriginX + col * 52 - cameraX,
							33 + row * wallImg.height,
							52,
							7,
							(waveTable[row][col - (GameCanvas.screenWidth / 52 + 3 - scrollCount)] + frame / 3) % 2 * 52, 7, waveImg);
				}
			}
		} else {
			if (trackOriginX + 52 <= cameraX) {
				trackOriginX += 52;
				// Adding N − 1 modulo N subtracts one, so moving right turns scrollCount 0 into N
				// − 1.
				scrollCount = (scrollCount + GameCanvas.screenWidth / 52 + 2) % (GameCanvas.screenWidth / 52 + 3);
			}
			for (int row = 0; row < 4; ++row) {
				int col;
				for (col = 0; col < GameCanvas.screenWidth / 52 + 3 - scrollCount; ++col) {
					Scene.canvas.drawSprite(trackOriginX + col * 52 - cameraX, 13 + row * wallImg.height, 52, 7, (waveTable[row][col + scrollCount] + frame / 3)
							% 2 * 52, 0, waveImg);
					Scene.canvas.drawSprite(trackOriginX + col * 52 - cameraX, 33 + row * wallImg.height, 52, 7, (waveTable[row][col + scrollCount] + frame / 3)
							% 2 * 52, 7, waveImg);
				}
				for (col = GameCanvas.screenWidth / 52 + 3 - scrollCount; col < GameCanvas.screenWidth / 52 + 3; ++col) {
					Scene.canvas.drawSprite(
							trackOriginX + col * 52 - cameraX,
							13 + row * wallImg.height,
							52,
							7,
							(waveTable[row][col - (GameCanvas.screenWidth / 52 + 3 - scrollCount)] + frame / 3) % 2 * 52, 0, waveImg);
					Scene.canvas.drawSprite(
							trackOriginX + col * 52 - cameraX,
							33 + row * wallImg.height,
							52,
							7,
							(waveTable[row][col - (GameCanvas.screenWidth / 52 + 3 - scrollCount)] + frame / 3) % 2 * 52, 7, waveImg);
				}
			}
		}
	}

	private void drawStartSignal() {
		Scene.graphics.setColor(0x000000);
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		// Dive frames are 4 + frame / 2. frame starts at 1 here, and every outcome below fires by
		// frame 11, where the index is 9, so it stays within the 10-entry tables.
		Scene.canvas.drawSprite(player.position - cameraX + offsetTable[4 + frame / 2], 58, frameWidths[4 + frame / 2], 37, frameSrcX[4 + frame / 2], 0, diveImg);
		// The player leaves the block on the first two ticks, frames 1 and 2, moving left by the
		// launch speed each time.
		if (frame < 3) {
			player.position -= player.currentSpeed;
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		// After a false start the rivals stay in their held ready pose (animTick 10, animationState 5) and do
		// not dive.
		if (player.falseStart) {
			for (int index = 0; index < swimmers.length; ++index) {
				if (swimmers[index] != null) {
					swimmers[index].animTick = 10;
					swimmers[index].animationState = 5;
				}
			}
		}

		// After ten frames there are three outcomes. A clean start begins swimming. A false start
		// (falseStart) with fewer than three of them restarts the countdown. Three or more false starts
		// end the race, and restart it in training.
		if (frame > 10 && !player.falseStart && player.falseStarts < 3) {
			player.animationState = 5;
		} else if (frame < 10 && !player.falseStart) {
			drawBlinkText("开始");
		} else {
			if (frame > 10 && player.falseStart && player.falseStarts < 3) {
				player.falseStart = false;
				frame = 0;
				player.diveCharge = 0;
				countdown = 0;
				super.state = 0;
				for (int index = 0; index < swimmers.length; ++index) {
					if (swimmers[index] != null) {
						swimmers[index].animTick = 0;
						swimmers[index].animationState = 3;
					}
				}
				return;
			}
			if (frame > 10 && player.falseStarts >= 3) {
				if (trainingMode) {
					player.falseStart = false;
					frame = 0;
					player.diveCharge = 0;
					countdown = 0;
					super.state = 0;
				} else {
					super.state = 3;
				}
			} else if (frame == 1 && player.falseStart && player.falseStarts < 3) {
				messageIndex = 16;
				countdown = 15;
			}
		}
		// The clock stays hidden after a false start.
		if (!player.falseStart) {
			drawTimer();
		}
	}

	/**
	 * Plain swimming frame. Side 0 cycles stroke cells 0 to 7 and side 1 the mirrored cells 15
	 * down to 8, both shifted vertically by lane drift. The arm meters are hidden while raceActive
	 * is off for a turn charge.
	 */
	private void drawSwim() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		if (player.side == 0) {
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, frame % 8 * 32, 0, strokeImg);
		} else {
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, (8 - frame % 8 + 7) * 32, 0, strokeImg);
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		drawMeterBar();
		drawTimer();
		if (raceActive) {
			drawStatusLeft();
			drawStatusRight();
		}
		checkHoldTimer();
	}

	/**
	 * Left arm meter: two 10-px icons above a frame at screenHeight − 57, filled from the bottom
	 * by forwardOffset.
	 */
	private void drawStatusLeft() {
		Scene.canvas.drawSprite(3, GameCanvas.screenHeight - 57 - 2 - 20, 10, 10, 0, 0, hudImg);
		Scene.canvas.drawSprite(3, GameCanvas.screenHeight - 57 - 2 - 10, 10, 10, 10, 0, hudImg);
		Scene.canvas.drawSprite(5, GameCanvas.screenHeight - 57, handMeterFrame.width, handMeterFrame.height, 0, 0, handMeterFrame);
		// The hot fill appears once the charge reaches cap × 8, the point where handleStrokeRelease's
		// speed cap takes over, so holding longer adds no speed. Fill height is offset · 51 /
		// limit, anchored 5 px above the screen bottom.
		if (player.forwardOffset >= (player.baseSpeed + OlympicsScreen.speedBonus) * 8) {
			// Example: forwardOffset 40 with limit 80 fills 25 px, with its top at screenHeight −
			// 30. With baseSpeed + speedBonus at 5, the hot fill starts from 40.
			Scene.canvas
					.drawSprite(6, GameCanvas.screenHeight - 57 + 55 - 3 - player.forwardOffset * 51 / player.limit, meterHotFill.width,
							player.forwardOffset * 51 / player.limit, 0, 0, meterHotFill);
		} else {
			Scene.canvas.drawSprite(6, GameCanvas.screenHeight - 57 + 55 - 3 - player.forwardOffset * 51 / player.limit, handMeterFill.width,
					player.forwardOffset * 51 / player.limit, 0, 0, handMeterFill);
		}
	}

	/**
	 * Right arm meter, the mirror of drawStatusLeft at the right edge. It is filled by
	 * backwardOffset and uses the same hot threshold.
	 */
	private void drawStatusRight() {
		Scene.canvas.drawSprite(-3 + GameCanvas.screenWidth - 5 - 6, GameCanvas.screenHeight - 57 - 2 - 20, 10, 10, 20, 0, hudImg);
		Scene.canvas.drawSprite(-3 + GameCanvas.screenWidth - 5 - 6, GameCanvas.screenHeight - 57 - 2 - 10, 10, 10, 30, 0, hudImg);
		Scene.canvas.drawSprite(GameCanvas.screenWidth - 5 - 6, GameCanvas.screenHeight - 57, handMeterFrame.width, handMeterFrame.height, 0, 0, handMeterFrame);
		if (player.backwardOffset >= (player.baseSpeed + OlympicsScreen.speedBonus) * 8) {
			Scene.canvas.drawSprite(GameCanvas.screenWidth - 5 - 6 + 1, GameCanvas.screenHeight - 57 + 55 - 3 - player.backwardOffset * 51 / player.limit,
					meterHotFill.width, player.backwardOffset * 51 / player.limit, 0, 0, meterHotFill);
		} else {
			Scene.canvas.drawSprite(GameCanvas.screenWidth - 5 - 6 + 1, GameCanvas.screenHeight - 57 + 55 - 3 - player.backwardOffset * 51 / player.limit,
					handMeterFill.width, player.backwardOffset * 51 / player.limit, 0, 0, handMeterFill);
		}
	}

	/**
	 * frame counts tenths of a second from the dive launch, so frame 754 shows 1:15.4. Digits are
	 * 8-px cells of digitImg, with the cells at x 80 and 88 drawn between the fields. The progress
	 * value is drawn below as three digits from smallDigitImg.
	 */
	private void drawTimer() {
		if (!trainingMode) {
			// The clock advances only in the start, stroke, swim and turn animation states and
			// never in state 4. The finish screen therefore shows the time from the last racing
			// tick.
			if ((player.animationState == 5 || player.animationState == 7 || player.animationState == 1 || player.animationState == 3 || player.animationState == 4)
					&& super.state != 4) {
				timeMinutes = frame / 10 / 60;
				timeSeconds = frame / 10 % 60;
				timeTenths = frame % 10;
			}
			Scene.canvas.drawSprite(8, 20, 8, 12, timeMinutes * 8, 0, digitImg);
			Scene.canvas.drawSprite(16, 20, 8, 12, 80, 0, digitImg);
			Scene.canvas.drawSprite(24, 20, 8, 12, timeSeconds / 10 * 8, 0, digitImg);
			Scene.canvas.drawSprite(32, 20, 8, 12, timeSeconds % 10 * 8, 0, digitImg);
			Scene.canvas.drawSprite(40, 20, 8, 12, 88, 0, digitImg);
			Scene.canvas.drawSprite(48, 20, 8, 12, timeTenths * 8, 0, digitImg);
			// On the finish screen the last digit comes from player.score; during the race it is a
			// random digit each tick.
			if (super.state == 4) {
				Scene.canvas.drawSprite(56, 20, 8, 12, player.score % 10 * 8, 0, digitImg);
			} else {
				Scene.canvas.drawSprite(56, 20, 8, 12, GameCanvas.randomInt(0, 9) * 8, 0, digitImg);

				Scene.canvas.drawSprite(56, 20, 8, 12, GameCanvas.randomInt(0, 9) * 8, 0, digitImg);
			}
			Scene.canvas.drawSprite(8, 35, 8, 12, player.progress / 100 * 8, 0, smallDigitImg);
			Scene.canvas.drawSprite(16, 35, 8, 12, player.progress % 100 / 10 * 8, 0, smallDigitImg);
			Scene.canvas.drawSprite(24, 35, 8, 12, player.progress % 10 * 8, 0, smallDigitImg);
			Scene.canvas.drawSprite(32, 35, 8, 12, 80, 0, smallDigitImg);
		}
	}

	/**
	 * Arrow over the player that bobs 1 px every three frames. It sits over the block while
	 * waiting (0), over the head while swimming or turning, offset by side and by lane drift
	 * (distance · 4 / 100), and at the finish wall in animationState 8. It is hidden in the pause
	 * menu.
	 */
	private void drawPlayerIndicator() {
		if (super.state != 2) {
			switch (player.animationState) {
				case 0:
					Scene.canvas.drawSprite(poolLength - 13 - cameraX, 52 - frame / 3 % 2, arrowImg.width, arrowImg.height, 0, 0, arrowImg);
					break;
				case 3:
				case 4:
				case 5:
				case 7:
					if (player.side == 0) {
						Scene.canvas.drawSprite(player.position + 15 - cameraX, player.laneY - 4 - frame / 3 % 2 + player.distance * 4 / 100, arrowImg.width,
								arrowImg.height, 0, 0, arrowImg);
					} else {
						Scene.canvas.drawSprite(player.position + 32 - 15 - arrowImg.width - cameraX, player.laneY - 4 - frame / 3 % 2 + player.distance * 4
								/ 100, arrowImg.width, arrowImg.height, 0, 0, arrowImg);
					}
					break;
				default:
					break;
				case 8:
					Scene.canvas.drawSprite(poolLength - 30 - cameraX, player.laneY - 8 - frame / 3 % 2, arrowImg.width, arrowImg.height, 0,
							0, arrowImg);
					break;
			}
		}
	}

	/**
	 * Four-tick left-arm animation. Side 0 uses cells 6, 7, 0, 1 and side 1 the mirrored cells 12
	 * down to 9. At animStep 3 it hands back to plain swimming, and animStep increments after
	 * drawing so each call shows the next step.
	 */
	private void drawLeftStroke() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		if (player.side == 0) {
			switch (animStep) {
				case 0:
					poseIndex = 6;
					break;
				case 1:
					poseIndex = 7;
					break;
				case 2:
					poseIndex = 0;
					break;
				case 3:
					poseIndex = 1;
					break;
			}
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, poseIndex * 32, 0, strokeImg);
		} else {
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, (5 - animStep + 7) * 32, 0, strokeImg);
		}
		if (animStep == 3) {
			player.animationState = 5;
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		drawTimer();
		drawStatusLeft();
		drawStatusRight();
		drawMeterBar();
		checkHoldTimer();
		++animStep;
	}

	/**
	 * Right-arm counterpart: side 0 uses cells 2 to 5 and side 1 cells 9, 8, 15, 14. Like
	 * drawLeftStroke, it returns to plain swimming after four ticks.
	 */
	private void drawRightStroke() {
		drawPoolTilesA();
		drawSwimmerSprite(swimmers[0]);
		drawPoolTilesB();
		drawSwimmerSprite(swimmers[1]);
		drawPoolTilesC();
		if (player.side == 0) {
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, (2 + animStep) * 32, 0, strokeImg);
		} else {
			switch (animStep) {
				case 0:

					poseIndex = 1;
					break;
				case 1:

					poseIndex = 0;
					break;
				case 2:

					poseIndex = 7;
					break;
				case 3:

					poseIndex = 6;
					break;
			}
			Scene.canvas.drawSprite(player.position - cameraX, player.laneY + player.distance * 3 / 100, 32, 11, (poseIndex + 8) * 32, 0, strokeImg);
		}
		if (animStep == 3) {
			player.animationState = 5;
		}
		drawPoolTilesD();
		drawSwimmerSprite(swimmers[2]);
		drawTimer();
		drawStatusLeft();
		drawStatusRight();
		drawMeterBar();
		checkHoldTimer();
		++animStep;
	}

	// Intentionally does nothing; still called in the race frame sequence.
	private void noop() {
	}

	/**
	 * Dive charge bar at the top centre. The fill is meterFill.width · diveCharge / limit, so half
	 * the limit fills half the bar, and hudImg x 60 supplies the label.
	 */
	private void drawMeter() {
		Scene.canvas.drawSprite(2, 0, 20, 10, 60, 0, hudImg);
		Scene.canvas.drawSprite((GameCanvas.screenWidth - meterFrame.width) / 2, 2, meterFrame.width, meterFrame.height, 0, 0, meterFrame);
		Scene.canvas.drawSprite((GameCanvas.screenWidth - meterFrame.width) / 2 + 1, 3, meterFill.width * player.diveCharge / player.limit, meterFill.height, 0, 0,
				meterFill);
	}

	/**
	 * The same bar for the turn charge (chargeLevel), labelled from hudImg x 39. It shows while
	 * turning or once the player is in the zone.
	 */
	private void drawMeterBar() {
		if (player.animationState == 7 || player.inZone) {
			Scene.canvas.drawSprite(2, 0, 20, 10, 39, 0, hudImg);
			Scene.canvas.drawSprite((GameCanvas.screenWidth - meterFrame.width) / 2, 2, meterFrame.width, meterFrame.height, 0, 0, meterFrame);
			Scene.canvas.drawSprite((GameCanvas.screenWidth - meterFrame.width) / 2 + 1, 3, meterFill.width * player.chargeLevel / player.limit, meterFill.height, 0, 0,
					meterFill);
		}
	}

	/**
	 * Beeps at frames 0, 10 and 20, with a different tone at 30. The lamps switch from cell 10 to
	 * cell 0 right to left: frame 10 changes the third lamp, 20 the second and 30 the first.
	 */
	private void drawCountdownBeep() {
		if (frame % 10 == 0 && frame != 30) {
			Scene.canvas.playSound(587);
		} else if (frame == 30) {
			Scene.canvas.playSound(988);
		}
		for (int index = 0; index < 3; ++index) {
			if (frame / 10 < 3 - index) {
				Scene.canvas.drawSprite((GameCanvas.screenWidth - 30) / 2 + 10 * index, (GameCanvas.screenHeight - 10) / 2, 10, 10, 10, 0, countdownImg);
			} else {
				Scene.canvas.drawSprite((GameCanvas.screenWidth - 30) / 2 + 10 * index, (GameCanvas.screenHeight - 10) / 2, 10, 10, 0, 0, countdownImg);
			}
		}
	}

	/**
	 * Fills the water colour, draws the waves, then each wall that is on screen. The walls come
	 * after the waves so they cover them.
	 */
	private void drawBackground() {
		Scene.graphics.setColor(68, 169, 255);
		Scene.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawWaves();
		// The left wall uses the right half of wallImg at x 0, and the finish wall uses the left
		// half at finishX. Both repeat in rows from y −22 to the screen bottom.
		if (0 + wallImg.width - cameraX >= 0 && 0 - cameraX <= 0 || 0 - cameraX > 0 && 0 - cameraX - GameCanvas.screenWidth <= 0) {
			for (int row = 0; row < (GameCanvas.screenHeight + 22) / wallImg.height; ++row) {
				Scene.canvas.drawSprite(0 - cameraX, -22 + wallImg.height * row, wallImg.width, wallImg.height, (wallImg.width + 1) / 2, 0, wallImg);
			}
		}
		if (finishX + wallImg.width / 2 - cameraX >= 0 && finishX - cameraX <= 0 || finishX - cameraX > 0 && finishX - cameraX - GameCanvas.screenWidth <= 0) {
			for (int row = 0; row < (GameCanvas.screenHeight + 22) / wallImg.height; ++row) {
				Scene.canvas.drawSprite(finishX - cameraX, -22 + wallImg.height * row, wallImg.width / 2, wallImg.height, 0, 0, wallImg);
			}
		}
		// A 50-px band at world x 22 to 72 flashes every third frame while the player, on side 0,
		// is between x 22 and 92.
		if (player.position >= 22 && player.position <= 92 && frame % 3 == 0 && player.side == 0) {
			Scene.graphics.setColor(124, 195, 255);
			Scene.graphics.fillRect(22 - cameraX, 0, 50, GameCanvas.screenHeight);
		}
	}

	/**
	 * Pool tile rows only, with no swimmers, and the game-over text near mid-screen.
	 */
	private void drawGameOver() {
		drawPoolTilesA();
		drawPoolTilesB();
		drawPoolTilesC();
		drawPoolTilesD();
		drawOutlinedText("游戏结束", 255, 0, 0, 0, 0, 0, (GameCanvas.screenWidth - font.stringWidth("游戏暂停") - 2) / 2,
				GameCanvas.screenHeight / 2 - font.getHeight() / 2 - 10, Graphics.TOP | Graphics.LEFT);
	}

	private void handleStrokePress(int keyCode) {
		switch (keyCode) {
			case -3:
				// Stroke keys work only while raceActive. Each resets the other arm's charge and
				// switches to drawLeftStroke (3) or drawRightStroke (4).
				if (raceActive) {
					// The left press sets movement 1 and the right press movement 0. dashing and
					// reverting mark which key is held, and the release handler clears them.
					player.dashing = true;
					player.backwardOffset = player.resetValue;
					player.movement = 1;
					inputOpen = true;
					animStep = 0;
					player.animationState = 3;
				}
				break;
			case -4:
				if (raceActive) {
					player.forwardOffset = player.resetValue;
					player.reverting = true;
					player.movement = 0;
					inputOpen = true;
					animStep = 0;
					player.animationState = 4;
				}
				break;
			case -5:
				// -5 starts a turn charge only inside the zone. It stops arm input by clearing
				// raceActive until drawTurn ends the turn.
				if (player.inZone) {
					raceActive = false;
					inputOpen = true;
					player.pressing = true;
				}
			default:
				break;
		}
	}

	/**
	 * Online, the score is kept in lastScore for result screen 38; offline, it is checked against
	 * the local high scores. Both paths then load the menu.
	 */
	private void submitScore() {
		if (OlympicsScreen.onlineMode) {
			lastScore = player.score;
			GameCanvas.menuScreen.enterScreen((byte) 38);
			GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
		} else {
			GameCanvas.menuScreen.checkHighScore(player.score);
			GameCanvas.loadingScene.start(this, GameCanvas.menuScreen);
		}
	}

	/**
	 * Turns a released arm into speed and lane drift. Speed is offset / 8, capped at baseSpeed +
	 * speedBonus and floored at minSpeed, and it is set only while drift is within ±300. The same
	 * offset then moves distance, clamped to ±399: the left arm pushes it negative on side 0, and
	 * the right arm the other way, so equal holds on both arms cancel.
	 */
	private void handleStrokeRelease(int keyCode) {
		if (inputOpen) {
			switch (keyCode) {
				case -3:
					player.dashing = false;
					if (player.distance <= 300 && player.distance >= -300) {
						player.lastSpeed = player.currentSpeed;
						// Example: forwardOffset 40 with a cap of 6 gives speed 5; forwardOffset
						// 64 gives 8, which is capped to 6.
						player.currentSpeed = (byte) (player.forwardOffset / 8) < player.baseSpeed + OlympicsScreen.speedBonus ? (byte) (player.forwardOffset / 8)
								: (byte) (player.baseSpeed + OlympicsScreen.speedBonus);
						player.currentSpeed = player.currentSpeed < player.minSpeed ? player.minSpeed : player.currentSpeed;
						player.cooldown = player.frictionInterval;
					}
					if (player.side == 0) {
						// Example on side 0: distance 100 with forwardOffset 40 becomes 60, and a
						// later right release with backwardOffset 40 brings it back to 100.
						player.distance = player.distance - player.forwardOffset < -399 ? -399 : player.distance - player.forwardOffset;
					} else {
						player.distance = player.distance + player.forwardOffset > 399 ? 399 : player.distance + player.forwardOffset;
					}
					player.forwardOffset = player.resetValue;
					inputOpen = true;
					break;
				case -4:
					player.reverting = false;
					if (player.distance <= 300 && player.distance >= -300) {
						player.lastSpeed = player.currentSpeed;
						player.currentSpeed = (byte) (player.backwardOffset / 8) < player.baseSpeed + OlympicsScreen.speedBonus ? (byte) (player.backwardOffset / 8)
								: (byte) (player.baseSpeed + OlympicsScreen.speedBonus);
						player.currentSpeed = player.currentSpeed < player.minSpeed ? player.minSpeed : player.currentSpeed;
						player.cooldown = player.frictionInterval;
					}
					if (player.side == 0) {
						player.distance = player.distance + player.backwardOffset > 399 ? 399 : player.distance + player.backwardOffset;
					} else {
						player.distance = player.distance - player.backwardOffset < -399 ? -399 : player.distance - player.backwardOffset;
					}
					player.backwardOffset = player.resetValue;
					inputOpen = true;
					break;
				case -5:
					if (player.inZone) {
						player.pressing = false;
					}
				default:
					break;
			}
		}
	}

	// Slides the hint box in from the top while the countdown runs down.
	private void drawMessage() {
		// The box is shown in a race, and in training only during the start signal.
		if (countdown > 0 && !trainingMode || countdown > 0 && trainingMode && player.animationState == 1) {
			// Width is the measured text plus 6 for under eight characters, otherwise a fixed 102
			// px. Height is 12 px per 8-character line plus 7, so a 20-character message gives 3
			// lines and 43 px.
			labelWidth = messages[messageIndex].length() < 8 ? font.stringWidth(messages[messageIndex]) + 6 : 102;
			labelHeight = 12 * (messages[messageIndex].length() % 8 == 0 ? messages[messageIndex].length() / 8 : messages[messageIndex].length() / 8 + 1) + 6 + 1;
			// From countdown 15 the top moves from −labelHeight at 15 to 15 at 12, then stays at
			// 15 until the countdown runs out.
			if (countdown >= 12) {
				labelY = (15 + labelHeight) * (15 - countdown) / 3 - labelHeight;
			} else {
				labelY = 15;
			}
			if (trainingMode && player.animationState == 1) {
				// In training the wrapped text reads labelTop, so the slide position is
				// copied over.
				labelTop = labelY;
			}
			Scene.graphics.setColor(132, 155, 158);
			Scene.graphics.fillRect(13, labelY, labelWidth, labelHeight);
			Scene.graphics.setColor(82, 98, 100);
			Scene.graphics.drawRect(15, labelY + 2, labelWidth - 4, labelHeight - 3);
			Scene.graphics.setColor(0xFFFFFF);
			Scene.graphics.drawRect(13, labelY, labelWidth - 1, labelHeight - 1);
			Scene.graphics.setColor(203, 226, 229);
			Scene.graphics.drawRect(14, labelY + 1, labelWidth - 1, labelHeight - 1);
			drawWrappedText(messages[messageIndex]);
			// Each drawn tick uses one count, so countdown 15 shows the box for 15 ticks.
			--countdown;
		}
	}

	// Tutorial hint box that slides in as the countdown counts up.
	private void showMessage() {
		labelWidth = messages[messageIndex].length() < 8 ? font.stringWidth(messages[messageIndex]) + 6 : 102;
		labelHeight = 12 * (messages[messageIndex].length() % 8 == 0 ? messages[messageIndex].length() / 8 : messages[messageIndex].length() / 8 + 1) + 6 + 1;
		// Example with labelHeight 31: countdown 0, 1, 2 and 3 put the top at −31, −18, −4 and 10,
		// and it stays at 10 after that. countdown keeps rising while the box is shown.
		if (countdown <= 3) {
			labelTop = (10 + labelHeight) * countdown / 3 - labelHeight;
		} else {
			labelTop = 10;
		}
		Scene.graphics.setColor(132, 155, 158);
		Scene.graphics.fillRect(13, labelTop, labelWidth, labelHeight);
		Scene.graphics.setColor(82, 98, 100);
		Scene.graphics.drawRect(15, labelTop + 2, labelWidth - 4, labelHeight - 3);
		Scene.graphics.setColor(0xFFFFFF);
		Scene.graphics.drawRect(13, labelTop, labelWidth - 1, labelHeight - 1);
		Scene.graphics.setColor(203, 226, 229);
		Scene.graphics.drawRect(14, labelTop + 1, labelWidth - 1, labelHeight - 1);
		drawWrappedText(messages[messageIndex]);
		++countdown;
	}

	// Draws the text in lines of eight characters inside the hint box.
	private void drawWrappedText(String text) {
		// Example: 20 characters give lines of characters 0–7, 8–15 and 16–19, spaced by the font
		// height starting 3 px below the box top.
		int perLine = 8;
		int lines = text.length() % perLine == 0 ? text.length() / perLine : text.length() / perLine + 1;
		Scene.graphics.setFont(font);
		Scene.graphics.setColor(0xFF0000);
		// A race places text from labelY (set by drawMessage), training from labelTop
		// (set by showMessage).
		if (!trainingMode) {
			for (int line = 0; line < lines; ++line) {
				if (line != lines - 1) {
					drawShadowText(text.substring(line * perLine, (line + 1) * perLine), 255, 255, 255, 0, 0, 0, 16, labelY + 3 + font.getHeight() * line, Graphics.TOP | Graphics.LEFT);
				} else {
					drawShadowText(text.substring(line * perLine), 255, 255, 255, 0, 0, 0, 16, labelY + 3 + font.getHeight() * line, Graphics.TOP | Graphics.LEFT);
				}
			}
			return;
		}
		for (int line = 0; line < lines; ++line) {
			if (line != lines - 1) {
				drawShadowText(text.substring(line * perLine, (line + 1) * perLine), 255, 255, 255, 0, 0, 0, 16, labelTop + 3 + font.getHeight() * line, Graphics.TOP | Graphics.LEFT);
			} else {
				drawShadowText(text.substring(line * perLine), 255, 255, 255, 0, 0, 0, 16, labelTop + 3 + font.getHeight() * line, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void enter() {
		// Copied before loading, since attach reads trainingMode to size the track.
		trainingMode = OlympicsScreen.trainingMode;
		// Starts loading from the menu into this scene, then requests a garbage collection.
		GameCanvas.loadingScene.start(GameCanvas.menuScreen, this);
		System.gc();
	}

	/**
	 * formatTime treats scores as hundredths of a second, so 60000 is 10:00.00. A zero score, or
	 * any score that long, counts as no record.
	 */
	public boolean isNoRecord() {
		return lastScore == 0 || lastScore >= 60000;
	}

	/**
	 * Fills the shared online rank table with three random scores between 4000 and 5000 and the
	 * names Player1 to Player3. attach reads this table in online mode.
	 */
	public void initRivals() {
		int low = 4000;
		int high = 5000;
		for (int index = 0; index < 3; ++index) {
			OlympicsScreen.rankScores[index] = GameCanvas.randomInt(low, high);
			OlympicsScreen.rankNames[index] = new StringBuffer().append("Player").append(index + 1).toString();
			if (OlympicsScreen.rankNames[index].length() <= 6) {
				for (int k = 5; k >= 0; k--) {
					OlympicsScreen.rankNames[index] = new StringBuffer().append(OlympicsScreen.rankNames[index]).append(k).toString();
				}
			}
		}
	}

	/**
	 * Draws formatTime(value) in 7-px slots. ':' and '.' become two or one single-pixel dots in
	 * the current graphics colour; every other character is a 7-px cell of digits, chosen by its
	 * character code plus 4.
	 */
	public static void drawTimeDigits(int x, int y, int value, Sprite digits, Graphics graphics) {
		String text = formatTime(value);
		for (int index = 0; index < text.length(); ++index) {
			char ch = text.charAt(index);
			if (ch == ':') {
				graphics.drawLine(x + 7 * index + 3, y + 1, x + 7 * index + 3, y + 1);
				graphics.drawLine(x + 7 * index + 3, y + 4, x + 7 * index + 3, y + 4);
			} else if (ch == '.') {
				graphics.drawLine(x + 7 * index + 3, y + 4, x + 7 * index + 3, y + 4);
			} else {
				Scene.canvas.drawSprite(x + index * 7, y, 7, 7, (ch + 4) * 7, 0, digits);
			}
		}
	}

	private void drawSwimmerSprite(Opponent swimmer) {
		// Rivals are neither moved nor drawn in training.
		if (!trainingMode) {
			if (swimmer.side == 0) {
				// While side is 0 and fewer than 100 frames have passed, the pace is random.
				// After that it is the pixels still to swim divided by the frames left in the time
				// budget, since timeLeft loses 10 on every swimming frame. Example: trackLength
				// 912, lengthsDone 0, position 700, timeLeft 4510 gives (1824 − 229) / 450 = 3 px
				// per frame.
				swimmer.speed = frame < 100 ? GameCanvas.randomInt(1, 5)
						: (trackLength * 2 - (trackLength * swimmer.lengthsDone + trackLength - (swimmer.position - 17))) / ((swimmer.timeLeft - 10) / 10);
				// Progress runs 0–100 over the two lengths, 50 per length. Example: poolLength
				// 946, trackLength 912, position 473 on the first length gives 50 · 456 / 912
				// = 25.
				swimmer.progress = 50 * (poolLength - swimmer.position - 17) / trackLength + swimmer.lengthsDone * 50;
			} else {
				// Example on the return length: trackLength 912, lengthsDone 1, position 400 and
				// timeLeft 2010 give (1824 − 1295) / 200 = 2 px per frame.
				swimmer.speed = (trackLength * 2 - (trackLength * swimmer.lengthsDone + (swimmer.position - 17))) / ((swimmer.timeLeft - 10) / 10);
				// Example: position 473 with lengthsDone 1 gives 50 · 488 / 912 + 50 = 76.
				swimmer.progress = 50 * (swimmer.position - 17 + 32) / trackLength + swimmer.lengthsDone * 50;
			}
			// Only animationStates 0 and 1, swimming and turning, use up the time budget that the pace
			// above divides by.
			if (swimmer.animationState != 2 && swimmer.animationState != 3 && swimmer.animationState != 5 && swimmer.animationState != 4) {
				swimmer.timeLeft -= 10;
			}
			switch (swimmer.animationState) {
				case 0:
					if (swimmer.side == 0) {
						Scene.canvas.drawSprite(swimmer.position - cameraX, swimmer.laneY, 32, 11, swimmer.animTick % 8 * 32, 0, strokeImg);
						// Reaching x 22 snaps the rival to it and starts a turn.
						if (swimmer.position - swimmer.speed <= 22) {
							swimmer.position = 22;
							swimmer.animTick = 0;
							swimmer.animationState = 1;
						} else {
							swimmer.position -= swimmer.speed;
						}
					} else {
						Scene.canvas.drawSprite(swimmer.position - cameraX, swimmer.laneY, 32, 11, (8 - swimmer.animTick % 8 + 7) * 32, 0, strokeImg);
						// On the way back, the return length (lengthsDone == 1) stops at the wall and
						// finishes as animationState 2. Any other length turns again at poolLength − 54.
						if (swimmer.position + swimmer.speed >= poolLength - 32 - 17 - 5) {
							if (swimmer.lengthsDone != 1) {
								swimmer.position = poolLength - 54;
								swimmer.animTick = 0;
								swimmer.animationState = 1;
							} else if (swimmer.position + swimmer.speed + 32 >= poolLength - 17) {
								swimmer.position = poolLength - 17 - 32;
								swimmer.animationState = 2;
							} else {
								swimmer.position += swimmer.speed;
							}
						} else {
							swimmer.position += swimmer.speed;
						}
					}
					++swimmer.animTick;
					break;
				case 1:
					// A turn lasts 13 ticks. The first 5 move one pixel and later ticks move at
					// the current pace. Crossing x 17, or the far wall, flips side and counts a
					// length.
					if (swimmer.animTick < 13) {
						// Turn frames come from the strip at source y 11 of strokeImg, one per
						// tick.
						Scene.canvas.drawSprite(swimmer.position - cameraX, swimmer.laneY, 32, 11, swimmer.animTick % 13 * 32, 11, strokeImg);
						++swimmer.animTick;
						if (swimmer.side == 0) {
							if (swimmer.position - 1 < 17) {
								swimmer.side = 1;
								++swimmer.lengthsDone;
							} else if (swimmer.animTick > 5) {
								swimmer.position -= swimmer.speed;
							} else {
								--swimmer.position;
							}
						} else if (swimmer.position + 1 > poolLength - 17 - 32) {
							swimmer.side = 0;
							++swimmer.lengthsDone;
						} else if (swimmer.animTick > 5) {
							swimmer.position += swimmer.speed;
						} else {
							++swimmer.position;
						}
					} else {
						swimmer.animTick = 0;
						swimmer.animationState = 0;
					}
					break;
				case 2:
					// A finished rival shows the two-frame finish-wall animation in its own lane.
					Scene.canvas.drawSprite(poolLength - 17 - finishImg.width / 2 - cameraX, swimmer.laneY - 1, finishImg.width / 2, finishImg.height, frame / 5
							% 2 * (finishImg.width / 2), 0, finishImg);
					break;
				case 3:
					// Still block pose (frame 0), used before the countdown and after a
					// false-start restart.
					Scene.canvas.drawSprite(swimmer.position - cameraX + offsetTable[0], swimmer.laneY, frameWidths[0], 37, frameSrcX[0], 0, diveImg);
					break;
				case 4:
					// Dive frames 4..9 come from animTick / 2, so animTick must be 11 or less when
					// drawn, or the 10-entry tables are overrun. Past 11 the swimmer drops 23 px
					// into its water row and starts swimming.
					Scene.canvas.drawSprite(swimmer.position - cameraX + offsetTable[4 + swimmer.animTick / 2], swimmer.laneY, frameWidths[4 + swimmer.animTick / 2],
							37, frameSrcX[4 + swimmer.animTick / 2], 0, diveImg);
					++swimmer.animTick;
					if (swimmer.animTick > 11) {
						swimmer.laneY += 23;
						swimmer.animationState = 0;
					}
					break;
				case 5:
					// Ready pose: frames 0..3 over the first eight ticks, then frame 3 held until
					// animTick reaches 30, when the dive begins. A false start sets animTick to 10,
					// which jumps straight to the hold.
					if (swimmer.animTick < 8) {
						Scene.canvas.drawSprite(swimmer.position - cameraX + offsetTable[swimmer.animTick / 2], swimmer.laneY, frameWidths[swimmer.animTick / 2], 37,
								frameSrcX[swimmer.animTick / 2], 0, diveImg);
						++swimmer.animTick;
					} else if (swimmer.animTick >= 8) {
						Scene.canvas.drawSprite(swimmer.position - cameraX + offsetTable[3], swimmer.laneY, frameWidths[3], 37, frameSrcX[3], 0, diveImg);
						++swimmer.animTick;
						if (swimmer.animTick >= 30) {
							swimmer.animTick = 0;
							swimmer.animationState = 4;
						}
					}
					break;
			}
		}
	}

	/**
	 * Four one-pixel offset copies in the outline colour form the border.
	 */
	private void drawOutlinedText(String text, int red, int green, int blue, int outlineRed, int outlineGreen, int outlineBlue, int x, int y, int anchor) {
		Scene.graphics.setFont(font);
		Scene.graphics.setColor(outlineRed, outlineGreen, outlineBlue);
		Scene.graphics.drawString(text, x - 1, y, anchor);
		Scene.graphics.drawString(text, x + 1, y, anchor);
		Scene.graphics.drawString(text, x, y - 1, anchor);
		Scene.graphics.drawString(text, x, y + 1, anchor);
		Scene.graphics.setColor(red, green, blue);
		Scene.graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws one copy in the shadow colour one pixel down and to the right, then the text on top.
	 */
	private void drawShadowText(String text, int red, int green, int blue, int shadowRed, int shadowGreen, int shadowBlue, int x, int y, int anchor) {
		Scene.graphics.setFont(font);
		Scene.graphics.setColor(shadowRed, shadowGreen, shadowBlue);
		Scene.graphics.drawString(text, x + 1, y + 1, anchor);
		Scene.graphics.setColor(red, green, blue);
		Scene.graphics.drawString(text, x, y, anchor);
	}

	// Formats hundredths of a second as m:ss.hh.
	public static String formatTime(int value) {
		// Example: 4523 gives 0:45.23 and 61505 gives 10:15.05. Seconds and hundredths are padded
		// to two digits; minutes are not.
		String seconds = new StringBuffer().append(value % 6000 / 100).toString();
		if (seconds.length() == 1) {
			seconds = new StringBuffer().append("0").append(seconds).toString();
		}
		String hundredths = new StringBuffer().append(value % 100).toString();
		if (hundredths.length() == 1) {
			hundredths = new StringBuffer().append("0").append(hundredths).toString();
		}
		return new StringBuffer().append(value / 6000).append(":").append(seconds).append(".").append(hundredths).toString();
	}
}
