/*
 * Runs the title intro, main menu, in-game options, sound and help screens, the zoom transition,
 * the HUD and dialog boxes for a GameCanvas, each selected by an integer state passed in. init
 * builds the sprites and stripe pattern, onEnterState prepares a state, onKeyPressed handles one
 * key event for a state, and the paint methods draw it. handleTick and paintDialog run the dialog
 * overlay chosen by GameGraphics.dialogMode. Drawing goes through GameGraphics helpers, its shared
 * images and its layout array, where layout[4] and layout[5] serve as the full-screen fill size.
 * The flags selectPending and fadeDone are shared by the title and main-menu states, so entering
 * either state clears them.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {
	GameCanvas canvas;

	/**
	 * Main-menu selection, kept in 0..4 by the modulo-5 stepping in onKeyPressed.
	 */
	int cursor;

	/**
	 * In-game options selection, 0..5; entry 2 is skipped while canvas.canSave() is false.
	 */
	int optionIndex;
	/**
	 * Holds the result of the last help page turn, and is set true on entering or leaving help.
	 */
	boolean needsRedraw;
	public static final int MAX_LEVEL = 5;

	public static final int STATE_INTRO = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_PLAY = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_MAIN_MENU = 4;
	public static final int STATE_OVER = 6;

	public static final int OPT_SOUND = 0;
	public static final int OPT_MUSIC = 1;
	public static final int OPT_HELP = 2;
	public static final int OPT_ABOUT = 3;
	public static final int OPT_SCORE = 4;
	public static final int OPT_EXIT = 5;
	public static final int OPT_BACK = 6;
	SpriteAnimator titleSprite;
	SpriteAnimator cursorSprite;
	SpriteAnimator textSprite;
	SpriteAnimator fontSprite;
	SpriteAnimator backSprite;
	/**
	 * Two rows of 21 fontSprite frame indices for the top and bottom stripes of the intro reveal,
	 * advanced one frame per paint.
	 */
	int[][] stripeFrames;
	/**
	 * Menu reveal counter: paintMenu shows fadeStep / 4 entries, so 20 shows all five.
	 */
	int fadeStep = 1;
	/**
	 * Set once a key on the title screen has chosen sound on or off; it switches paintTitle to the
	 * intro reveal.
	 */
	boolean selectPending = false;
	/**
	 * Marks that the title intro or the menu reveal has finished; entering states 2 and 4 clears
	 * it.
	 */
	boolean fadeDone = false;
	/**
	 * Half-height in pixels of the intro clip around y 136, growing by 5 per paint.
	 */
	int slideOffset = 0;

	/**
	 * Screen position of the zoom window, recomputed on every updateZoom.
	 */
	int spriteX;
	int spriteY;
	/**
	 * Current zoom window size passed to fillOutsideRect; each step moves it 16 pixels towards its
	 * target.
	 */
	int viewWidth;
	int viewHeight;
	SpriteAnimator zoomSprite;
	/**
	 * zoomOnHero picks the hero's own origin, 20 pixels up, over hero.sprite's origin; zoomActive
	 * false makes updateZoom do nothing.
	 */
	boolean zoomOnHero;
	boolean zoomGrowing;
	boolean zoomActive;

	SpriteAnimator hudSprite;
	SpriteAnimator skillIconSprite;
	int messageFrame;
	boolean messageShown;
	boolean showHelp;
	/**
	 * Selects the dialogSprite animation and the fill colour of paged dialogs; closeDialog sets it
	 * back to 0.
	 */
	int dialogType;
	SpriteAnimator dialogBox;
	SpriteAnimator dialogSprite;

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Creates the menu, dialog, zoom and HUD sprites and the stripe pattern; most paint and dialog
	 * methods use these sprites without null checks, so this must run first.
	 */
	public void init() {
		cursor = 0;
		optionIndex = 0;
		needsRedraw = true;
		titleSprite = new SpriteAnimator(1, 0);
		textSprite = new SpriteAnimator(2, 0);
		backSprite = new SpriteAnimator(3, 11);
		backSprite.setOrigin(GameGraphics.layout[4], GameGraphics.layout[5]);
		fontSprite = new SpriteAnimator(70, 0);
		fontSprite.setOrigin(0, 136);
		// Fills both rows with a repeating three-frame pattern, offset so the rows differ: row 0
		// becomes 0,3,1,0,3,1,… and row 1 becomes 1,0,3,1,0,3,… across 7 groups.
		stripeFrames = new int[2][21];

		for (int i = 0; i < stripeFrames[0].length / 3; i++) {
			stripeFrames[0][i * 3] = stripeFrames[1][i * 3 + 1] = 0;
			stripeFrames[0][i * 3 + 1] = stripeFrames[1][i * 3 + 2] = 3;
			stripeFrames[1][i * 3] = stripeFrames[0][i * 3 + 2] = 1;
		}

		// Clears both animation flags so the title and menu start from the beginning.
		selectPending = false;
		fadeDone = false;
		dialogBox = new SpriteAnimator(3, 0);
		dialogBox.setOrigin(GameGraphics.layout[8], 272);
		dialogSprite = new SpriteAnimator(69, 1);
		GameGraphics.textRenderer = new SpriteAnimator(75, 0);
		zoomSprite = new SpriteAnimator(77, 0);
		initSprites();
	}

	/**
	 * Prepares a state as it begins: loads or drops GameGraphics images, resets selections and
	 * flags, and lays out help text. States without a case need nothing here.
	 */
	public void onEnterState(int state) {
		switch (state) {
		case 2:
			// The title draws images 1 and 2; paintTitle also loads 2 lazily if it is still
			// missing.
			GameGraphics.loadImage(1);
			GameGraphics.loadImage(2);
			selectPending = false;
			fadeDone = false;
			break;
		case 3:
			canvas.pauseTimer = 0;
			break;
		case 4:
			// Drops all loaded images, then reloads the two the menu and title draw from.
			GameGraphics.releaseImages();
			GameGraphics.loadImage(1);
			GameGraphics.loadImage(2);
			// State 5 clears titleSprite, so it is rebuilt here before cursorSprite is placed 20
			// and 9 pixels from its origin.
			if (titleSprite == null) {
				titleSprite = new SpriteAnimator(1, 0);
				titleSprite.setOrigin(61, 16);
			}

			cursorSprite = new SpriteAnimator(1, 1);
			cursorSprite.setOrigin(titleSprite.originX + 20, titleSprite.originY + 9);
			cursor = 0;
			canvas.saveEnabled = false;
			canvas.musicVolume = 1;
			selectPending = false;
			fadeDone = false;
			fadeStep = 1;
			break;
		case 5:
			// paintMenu and paintSlide use titleSprite without a null check, so they must not run
			// again until state 4 rebuilds it.
			titleSprite = null;
			cursorSprite = null;
			break;
		case 8:
			// Lays out the help text in slot 0 with a 15-pixel margin on every side, so its box is
			// 30 pixels narrower and shorter than layout[4] by layout[5].
			GameGraphics.initSlot(0,
					GameGraphics.helpTextBuffer.toString(), 15, 15, GameGraphics.layout[4] - 30,
					GameGraphics.layout[5] - 30);
			needsRedraw = true;
			break;
		case 20:
			// Drops image 2 so only image 1, which paintOptions draws, stays loaded.
			if (GameGraphics.images[2] != null) {
				GameGraphics.images[2] = null;
			}

			if (GameGraphics.images[1] == null) {
				GameGraphics.loadImage(1);
			}

			optionIndex = 0;
			// Subtraction binds before the shift, so a layout[4] of 240 gives x (240 - 50) / 2 =
			// 95.
			textSprite.setOrigin(GameGraphics.layout[4] - 50 >> 1, 25);
		}

	}

	/**
	 * Each isJustPressed check tests a key mask; in the menus 4100 steps back or up, 16640 steps
	 * forward or down, and 131072 or 524288 leave a screen.
	 */
	public void onKeyPressed(int state) {
		switch (state) {
		case 2:
			if (!selectPending) {
				// One mask turns sound on at volume 3 and starts track 1; the other turns it off.
				// Either one starts the intro reveal.
				if (GameCanvas.isJustPressed(65536)) {
					GameGraphics.soundEnabled = true;
					GameGraphics.screen.volume = 3;
					canvas.playTrack(1, -1);
					selectPending = true;
				} else {
					if (GameCanvas.isJustPressed(131072)) {
						GameGraphics.soundEnabled = false;
						selectPending = true;
					}
				}
			}

			// paintIntro sets fadeDone once the reveal finishes, so a key after that moves to the
			// main menu.
			if (fadeDone) {
				canvas.changeState(STATE_MAIN_MENU, -1);
			}
			break;
		case 4:
			// While entries are still appearing, either select mask jumps fadeStep to 20 so all
			// five show at once.
			if (!fadeDone) {
				if (GameCanvas.isJustPressed(65536)) {
					if (fadeStep < 20) {
						fadeStep = 20;
						fadeDone = true;
					}
					break;
				}
				if (GameCanvas.isJustPressed(262176)) {
					if (fadeStep < 20) {
						fadeStep = 20;
						fadeDone = true;
					}
				}
			} else {
				if (!GameCanvas.isJustPressed(4100)) {
					if (GameCanvas.isJustPressed(16640)) {
						// Steps down with wrap, so 4 becomes 0.
						cursor = (byte) ((cursor + 1) % 5);
					} else {
						// Keys other than the two select masks leave the menu unchanged.
						if (!GameCanvas.isJustPressed(65536)) {
							if (!GameCanvas.isJustPressed(262176)) {
								return;
							}
						}

						switch (cursor) {
						case 0:
							canvas.changeState(5, 2);
							canvas.switchScene(8, -1);
							break;
						case 1:
							// Entry 1 acts only when saveExists is set; otherwise the cursor jumps
							// back to entry 0.
							if (canvas.saveExists) {
								canvas.loadGame(1);
							} else {
								cursor = 0;
							}
							break;
						case 2:
							// Entries 2 and 3 open the sound screen (state 6) and the help pages
							// (state 8) handled below.
							canvas.changeState(6, -1);
							break;
						case 3:
							canvas.changeState(8, -1);
							break;
						case 4:
							canvas.changeState(100, -1);
						}

					}
				} else {
					// Adding 4 modulo 5 steps up with wrap, so 0 becomes 4.
					cursor = (byte) ((cursor + 4) % 5);
				}
			}
			break;
		case 6:
			// The sound screen ignores all keys while layout[0] is 0.
			if (GameGraphics.layout[0] != 0) {
				// toggle sound on/off, then the volume keys are still handled
				if (GameCanvas.isJustPressed(32784) || GameCanvas.isJustPressed(8256)) {
					// Turning sound on starts the current music at volume 1 before the flag flips.
					if (!GameGraphics.soundEnabled) {
						GameGraphics.screen.volume = 1;
						GameGraphics.screen.playTrack(GameGraphics.screen.musicIndex, -1);
					}
					GameGraphics.soundEnabled = !GameGraphics.soundEnabled;
					GameGraphics.screen.resetMusic();
				}

				if (GameCanvas.isJustPressed(16640)) {
					if (!GameGraphics.soundEnabled) {
						return;
					}

					// Volume stays within 0..5: it is lowered only above 0 and raised only below
					// 5.
					if (GameGraphics.screen.volume > 0) {
						GameGraphics.screen.adjustVolume(false);
					}
				} else {
					if (GameCanvas.isJustPressed(4100)) {
						if (!GameGraphics.soundEnabled) {
							return;
						}

						if (GameGraphics.screen.volume < 5) {
							if (!GameGraphics.soundEnabled) {
								GameGraphics.soundEnabled = true;
								GameGraphics.screen.volume = 1;
								GameGraphics.screen.playTrack(GameGraphics.screen.musicIndex,
										-1);
							} else {
								GameGraphics.screen.adjustVolume(true);
							}
						}
					} else {
						// Leaving at volume 0 stops the music and turns sound off.
						if (GameCanvas.isJustPressed(131072)) {
							canvas.popState();
							if (GameGraphics.screen.volume == 0) {
								GameGraphics.screen.stopTrack();
								GameGraphics.soundEnabled = false;
							}
						}
					}
				}
			}
			break;
		case 8:
			if (GameCanvas.isJustPressed(4100)) {
				needsRedraw = GameGraphics.prevPage(0);
			} else {
				if (GameCanvas.isJustPressed(16640)) {
					needsRedraw = GameGraphics.nextPage(0);
				} else {
					if (!GameCanvas.isJustPressed(131072)) {
						if (!GameCanvas.isJustPressed(524288)) {
							break;
						}
					}

					// Either exit mask returns to the previous state and clears help slot 0.
					canvas.popState();
					GameGraphics.resetSlot(0);
					needsRedraw = true;
				}
			}
			break;
		case 20:
			if (GameCanvas.isJustPressed(4100)) {
				// Steps up with wrap (0 becomes 5) and skips entry 2 while canSave() is false, so
				// from 3 it lands on 1.
				optionIndex = (byte) ((optionIndex + 5) % 6);
				if (optionIndex == 2 && !canvas.canSave()) {
					--optionIndex;
				}
			} else {
				if (GameCanvas.isJustPressed(16640)) {
					// Stepping down skips entry 2 the same way: from 1 it lands on 3 when saving
					// is not allowed.
					optionIndex = (byte) ((optionIndex + 1) % 6);
					if (optionIndex == 2 && !canvas.canSave()) {
						++optionIndex;
					}
				} else {
					if (!GameCanvas.isJustPressed(65536)) {
						if (!GameCanvas.isJustPressed(262176)) {
							if (!GameCanvas.isJustPressed(131072)) {
								if (!GameCanvas.isJustPressed(524288)) {
									break;
								}
							}

							// The two back masks close the options without choosing an entry.
							canvas.popState();
							break;
						}
					}

					switch (optionIndex) {
					case 0:
						canvas.popState();
						break;
					case 1:
						// Entry 1 pops a value from the screen's stack before opening the
						// equipment menu.
						GameGraphics.screen.popStackValue();
						canvas.openEquipMenu();
						break;
					case 2:
						// The menu closes and the paused and savedNotice flags are set only when the
						// save succeeds.
						if (GameGraphics.screen.trySave(1)) {
							canvas.popState();
							canvas.paused = true;
							canvas.savedNotice = true;
						}
						break;
					case 3:
						canvas.changeState(6, -1);
						break;
					case 4:
						canvas.changeState(8, -1);
						break;
					case 5:
						// Entry 5 returns to the main-menu state, whose onEnterState reloads its
						// images.
						canvas.changeState(4, 2);
					}

				}
			}
		}

	}

	/**
	 * Draws the title over image 2; until sound is chosen it shows three prompt strings near the
	 * bottom centre, bottom-left and bottom-right, then switches to the intro reveal.
	 */
	void paintTitle(Graphics g) {
		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		if (GameGraphics.images[2] != null) {
			// Anchor 20 is TOP|LEFT in MIDP Graphics; a missing image is loaded now and appears
			// from the next paint.
			GameCanvas.currentGraphics.drawImage(GameGraphics.images[2], 0, 0, 20);
		} else {
			GameGraphics.loadImage(2);
		}

		if (selectPending) {
			paintIntro(g);
		} else {
			GameGraphics.drawOutlinedText(g, GameGraphics.getString(12), GameGraphics.layout[8],
					GameGraphics.layout[5] - 48, 17, 16776960, 0);
			GameGraphics.drawOutlinedText(g, GameGraphics.getString(13), 2, GameGraphics.layout[5] - 2,
					36, 16776960, 0);
			GameGraphics.drawOutlinedText(g, GameGraphics.getString(14), GameGraphics.layout[4] - 2,
					GameGraphics.layout[5] - 2, 40, 16776960, 0);
		}
	}

	/**
	 * Draws the main menu, growing fadeStep by one per paint until it is pinned at 20; a fadeStep
	 * of 8 shows two entries.
	 */
	void paintMenu(Graphics g) {
		if (fontSprite == null) {
			fontSprite = new SpriteAnimator(70, 0);
		}

		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		if (GameGraphics.images[1] != null) {
			GameCanvas.currentGraphics.drawImage(GameGraphics.images[1], 0, 0, 20);
		} else {
			GameGraphics.loadImage(1);
		}

		if (!fadeDone) {
			// The test reads fadeStep before the increment, so the value 21 trips it and is pulled
			// back to 20.
			if (fadeStep++ > 20) {
				fadeStep = 20;
				fadeDone = true;
			}
		}

		for (int i = 0; i < fadeStep / 4; ++i) {
			// Animation 0 is drawn first as the backing of each entry, then the entry's own
			// animation over it.
			titleSprite.setAnimation(0);
			// The selected entry sits 5 pixels higher with animation i + 1 and fontSprite markers
			// 44 pixels either side; the others use animation i + 6.
			if (i == cursor) {
				titleSprite.setOrigin(GameGraphics.layout[8], 95 + i * 30);
				titleSprite.drawAtOrigin();
				titleSprite.setAnimation(i + 1);
				titleSprite.setOrigin(GameGraphics.layout[8], 95 + i * 30);
				titleSprite.drawAtOrigin();
				fontSprite.draw(GameGraphics.layout[8] - 44, 91 + i * 30);
				fontSprite.draw(GameGraphics.layout[8] + 44, 91 + i * 30);
				fontSprite.rewindIfLooping();
			} else {
				titleSprite.setOrigin(GameGraphics.layout[8], 100 + i * 30);
				titleSprite.drawAtOrigin();
				titleSprite.setAnimation(i + 1 + 5);
				titleSprite.setOrigin(GameGraphics.layout[8], 100 + i * 30);
				titleSprite.drawAtOrigin();
			}
		}

	}

	/**
	 * Scrolls titleSprite one pixel left per call. Between the wrap points it is drawn at
	 * layout[4] plus its origin; at 0 or -layout[4] the origin resets to 0 and it is drawn there.
	 */
	void paintSlide(Graphics g) {
		int x = titleSprite.originX;
		if (titleSprite.originX != 0 && titleSprite.originX != -GameGraphics.layout[4]) {
			titleSprite.setOrigin(GameGraphics.layout[4] + titleSprite.originX, 0);
			titleSprite.drawAtOrigin();
		} else {
			x = 0;
			titleSprite.originX = 0;
			titleSprite.drawAtOrigin();
		}

		// Stores the next position, overwriting the origin set for drawing above.
		titleSprite.setOrigin(x - 1, 0);
	}

	public void paintOptions() {
		if (fontSprite == null) {
			fontSprite = new SpriteAnimator(70, 0);
		}

		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		if (GameGraphics.images[1] != null) {
			GameCanvas.currentGraphics.drawImage(GameGraphics.images[1], 0, 0, 20);
		} else {
			GameGraphics.loadImage(1);
		}

		// Frame 19 is the backing under each of the six entries; the selected one uses frame i at
		// y 80 + 30i, the others frame i + 6 five pixels lower.
		for (int i = 0; i < 6; ++i) {
			textSprite.setFrameIndex(19);
			if (optionIndex == i) {
				textSprite.draw(GameGraphics.layout[8], 80 + i * 30);
				textSprite.setFrameIndex(i);
				textSprite.draw(GameGraphics.layout[8], 80 + i * 30);
				fontSprite.draw(GameGraphics.layout[8] - 44, 76 + i * 30);
				fontSprite.draw(GameGraphics.layout[8] + 44, 76 + i * 30);
				fontSprite.rewindIfLooping();
			} else {
				textSprite.draw(GameGraphics.layout[8], 85 + i * 30);
				textSprite.setFrameIndex(i + 6);
				textSprite.draw(GameGraphics.layout[8], 85 + i * 30);
			}
		}

	}

	public void paintSound(Graphics g) {
		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		textSprite.setFrameIndex(15);
		textSprite.draw(GameGraphics.layout[8], 60);
		// Frame 17 or 18 shows whether sound is on.
		textSprite.setFrameIndex(GameGraphics.soundEnabled ? 17 : 18);
		textSprite.draw(GameGraphics.layout[8], 100);
		if (GameGraphics.soundEnabled) {
			// volume bars: filled up to the current volume, outlined above it
			for (int i = 0; i < 5; ++i) {
				// Bar i is 20 + 10i wide, centred by (layout[4] - width) >> 1, at y 200 - 15i:
				// with volume 2, bars 0 and 1 are filled and bars 2 to 4 outlined.
				if (i + 1 > GameGraphics.screen.volume) {
					GameGraphics.drawRectOutline(
							GameGraphics.layout[4] - (20 + 10 * i) >> 1, 200 - 15 * i, 20 + 10 * i,
							10, 16776960);
				} else {
					GameGraphics.fillRect(GameGraphics.layout[4] - (20 + 10 * i) >> 1, 200 - 15 * i,
							20 + 10 * i, 10, 16776960);
				}
			}
		}

		backSprite.drawAtOrigin();
	}

	public void paintAbout(Graphics g) {
		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		GameGraphics.drawText(g, "about", GameGraphics.layout[8], GameGraphics.layout[11], 17,
				16777215);
		backSprite.drawAtOrigin();
	}

	public void paintHelp(Graphics g) {
		GameGraphics.fillRect(0, 0, GameGraphics.layout[4], GameGraphics.layout[5], 0);
		GameGraphics.drawSlot(0, 16777215, 128, false);
		backSprite.drawAtOrigin();
	}

	/**
	 * Reveals image 1 through a clip that opens 5 pixels per call above and below y 136, with
	 * stripes on both edges; after 32 calls slideOffset is 160, past 156, and fadeDone is set.
	 */
	public void paintIntro(Graphics g) {
		slideOffset += 5;
		if (slideOffset > 156) {
			fadeDone = true;
		}

		g.setColor(0);
		// The clip is twice slideOffset high and a fixed 240 pixels wide.
		g.setClip(0, 136 - slideOffset, 240, slideOffset * 2);
		if (GameGraphics.images[1] != null) {
			GameCanvas.currentGraphics.drawImage(GameGraphics.images[1], 0, 0, 20);
		} else {
			GameGraphics.loadImage(1);
		}

		try {
			int i;
			// 21 stripes, 14 pixels apart, each pair placed 5 pixels outside the clip's top and
			// bottom edges.
			for (i = 0; i < stripeFrames[0].length; ++i) {
				fontSprite.setFrameIndex(stripeFrames[0][i]);
				fontSprite.draw(i * 14, 136 - slideOffset - 5);
				fontSprite.setFrameIndex(stripeFrames[1][i]);
				fontSprite.draw(i * 14, 136 + slideOffset + 5);
			}

			// advance each stripe frame, wrapping back to 0 past the last frame
			for (i = 0; i < stripeFrames[0].length; ++i) {
				// The comparison uses the value before the increment, so a frame equal to
				// frameCount still advances to frameCount + 1 and only resets to 0 on the next
				// call.
				stripeFrames[0][i] = stripeFrames[0][i]++ > fontSprite.frameCount ? 0
						: stripeFrames[0][i];
				stripeFrames[1][i] = stripeFrames[1][i]++ > fontSprite.frameCount ? 0
						: stripeFrames[1][i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a zoom transition around the hero; updateZoom then moves it one step per call.
	 */
	void setZoom(boolean growing, boolean onHero) {
		zoomActive = true;
		zoomOnHero = onHero;
		if (zoomSprite == null) {
			zoomSprite = new SpriteAnimator(77, 0);
		}

		// Converts the hero position to screen coordinates by subtracting the scroll; when onHero,
		// it uses originX and originY 20 pixels higher.
		spriteX = zoomSprite.originX = (onHero ? GameGraphics.screen.hero.originX
				: GameGraphics.screen.hero.sprite.originX)
				- GameGraphics.screen.cursorRect.left;
		spriteY = zoomSprite.originY = (onHero ? GameGraphics.screen.hero.originY - 20
				: GameGraphics.screen.hero.sprite.originY)
				- GameGraphics.screen.cursorRect.top;
		// Zooming out starts from the sprite's hurt box and grows; otherwise it starts at full
		// screen and shrinks. onHero always starts from the box.
		viewWidth = growing ? zoomSprite.hurtWidth : GameGraphics.layout[4];
		viewHeight = growing ? zoomSprite.hurtHeight : GameGraphics.layout[5];
		if (onHero) {
			viewWidth = zoomSprite.hurtWidth;
			viewHeight = zoomSprite.hurtHeight;
		}

		zoomGrowing = growing;
	}

	/**
	 * Shrinking takes 16 pixels off each side down to the hurt box, then draws zoomSprite; growing
	 * adds 16 up to twice layout[4] by layout[5] and then ends the zoom. With a layout[4] of 240
	 * the limit is 480, reached from 40 in 28 steps.
	 */
	void updateZoom() {
		boolean drawSprite = false;
		if (!zoomActive) {
			return;
		}

		if (!zoomGrowing) {
			if (viewWidth <= zoomSprite.hurtWidth && viewHeight <= zoomSprite.hurtHeight) {
				drawSprite = true;
			} else {
				viewWidth = Math.max(zoomSprite.hurtWidth, viewWidth - 16);
				viewHeight = Math.max(zoomSprite.hurtHeight, viewHeight - 16);
				// clearEdges runs only while the window is still changing size.
				GameGraphics.screen.clearEdges();
			}
		} else if (viewWidth >= GameGraphics.layout[4] << 1
				&& viewHeight >= GameGraphics.layout[5] << 1) {
			zoomActive = false;
		} else {
			viewWidth = Math.min(GameGraphics.layout[4] << 1, viewWidth + 16);
			viewHeight = Math.min(GameGraphics.layout[5] << 1, viewHeight + 16);
			GameGraphics.screen.clearEdges();
			// hudShown is set once the growing view reaches 216 pixels high.
			if (viewHeight >= 216) {
				canvas.hudShown = true;
			}
		}

		// Recomputed every step so the window follows the hero as the view scrolls.
		spriteX = zoomSprite.originX = (zoomOnHero ? GameGraphics.screen.hero.originX
				: GameGraphics.screen.hero.sprite.originX)
				- GameGraphics.screen.cursorRect.left;
		spriteY = zoomSprite.originY = (zoomOnHero ? GameGraphics.screen.hero.originY - 20
				: GameGraphics.screen.hero.sprite.originY)
				- GameGraphics.screen.cursorRect.top;
		if (drawSprite) {
			zoomSprite.drawAtOrigin();
		}

		// Colour 0 fills everything outside the viewWidth by viewHeight window at spriteX,
		// spriteY.
		GameGraphics.fillOutsideRect(spriteX, spriteY, viewWidth, viewHeight, 0);
	}

	/**
	 * The HUD sprite is anchored at the bottom-left corner and the skill icon 69 pixels from the
	 * right and 30 from the bottom.
	 */
	public void initSprites() {
		hudSprite = new SpriteAnimator(2, 1);
		hudSprite.setOrigin(0, GameGraphics.layout[5]);
		skillIconSprite = new SpriteAnimator(74, 0);
		skillIconSprite.setOrigin(GameGraphics.layout[4] - 69, GameGraphics.layout[5] - 30);
	}

	/**
	 * Draws the HUD strip below y 272 while canvas.hudShown is set. hudSprite draws each bar full,
	 * and the empty part is covered with colour 0 inside a clip the size of that bar.
	 */
	public void paintHud(Graphics g) {
		if (canvas.hudShown) {
			canvas.currentGraphics.setClip(0, 272, 240, GameGraphics.layout[5] - 272);
			GameGraphics.fillRect(0, 272, 240, GameGraphics.layout[5] - 272, 0);
			hudSprite.drawAtOrigin();
			// Health scales to 73 pixels at 200: health 100 gives 36, so from x 58 to the clip's
			// edge at 95 is covered; the wider fill is cut by the clip.
			int barWidth = 73 * GameGraphics.screen.hero.health / 200;
			GameGraphics.screen.currentGraphics.setClip(22, GameGraphics.layout[5] - 42, 73, 5);
			GameGraphics.fillRect(22 + barWidth, GameGraphics.layout[5] - 42, 95 - barWidth, 5, 0);
			barWidth = 74 * GameGraphics.screen.hero.health / 200;
			GameGraphics.screen.currentGraphics.setClip(21, GameGraphics.layout[5] - 41, 74, 3);
			GameGraphics.fillRect(21 + barWidth, GameGraphics.layout[5] - 41, 95 - barWidth, 3, 0);
			// Mana scales the same way against 150, over 51- and 52-pixel bars.
			barWidth = 51 * GameGraphics.screen.hero.mana / 150;
			GameGraphics.screen.currentGraphics.setClip(23, GameGraphics.layout[5] - 32, 51, 5);
			GameGraphics.fillRect(23 + barWidth, GameGraphics.layout[5] - 32, 74 - barWidth, 5, 0);
			barWidth = 52 * GameGraphics.screen.hero.mana / 150;
			GameGraphics.screen.currentGraphics.setClip(22, GameGraphics.layout[5] - 31, 52, 3);
			GameGraphics.fillRect(22 + barWidth, GameGraphics.layout[5] - 31, 74 - barWidth, 3, 0);
			// Divides by rideTimerMax, which must be non-zero whenever the HUD is painted.
			barWidth = 34 * GameGraphics.screen.hero.rideTimer / GameGraphics.screen.hero.rideTimerMax;
			GameGraphics.screen.currentGraphics.setClip(19, GameGraphics.layout[5] - 20, 34, 2);
			GameGraphics.fillRect(19 + barWidth, GameGraphics.layout[5] - 20, 53 - barWidth, 2, 0);
			// While riding, four small marks and an outline of the ride bar are drawn on every
			// ninth tick while ScriptRunner.state is 0, and fontSprite draws near two corners.
			if (GameGraphics.screen.hero.isRiding) {
				if (GameGraphics.screen.hero.tickCounter % 9 == 0
						&& ScriptRunner.state == 0) {
					GameGraphics.screen.currentGraphics.setClip(0, 0,
							GameGraphics.layout[4], GameGraphics.layout[5]);
					GameGraphics.screen.currentGraphics.setColor(250, 50, 50);
					GameGraphics.screen.currentGraphics.fillRect(88, GameGraphics.layout[5] - 15, 2,
							3);
					GameGraphics.screen.currentGraphics.fillRect(93, GameGraphics.layout[5] - 15, 2,
							3);
					GameGraphics.screen.currentGraphics.fillRect(140, GameGraphics.layout[5] - 15, 2,
							3);
					GameGraphics.screen.currentGraphics.fillRect(145, GameGraphics.layout[5] - 15, 2,
							3);
					GameGraphics.drawRectOutline(19, GameGraphics.layout[5] - 20, barWidth, 2, 16777215);
				}

				if (fontSprite == null) {
					fontSprite = new SpriteAnimator(70, 0);
				}

				fontSprite.draw(GameGraphics.layout[4] - 8, GameGraphics.layout[5] - 6);
				fontSprite.draw(8, GameGraphics.layout[5] - 16);
				fontSprite.rewindIfLooping();
			}

			// The skill icon shows only for a positive skill value, using that value minus 5 as
			// its animation.
			if (GameGraphics.screen.hero.skills[GameGraphics.screen.hero.selectedSkill] > 0) {
				skillIconSprite.setAnimation(
						GameGraphics.screen.hero.skills[GameGraphics.screen.hero.selectedSkill] - 5);
				skillIconSprite.drawAtOrigin();
			}

		}
	}

	/**
	 * Shows one line from secondTextBuffer as a single message, which handleTick closes on the
	 * next press of mask 262176.
	 */
	public void showMessage(String text) {
		GameGraphics.setBuffer(GameGraphics.secondTextBuffer, text);
		dialogBox.setAnimation(1);
		dialogSprite.setOrigin(dialogBox.hurtX + dialogBox.hurtWidth - dialogSprite.hurtWidth,
				dialogBox.hurtY);
		// dialogMode 4 selects single-message mode, 1 a paged dialog, and 0 no dialog, in handleTick
		// and paintDialog.
		GameGraphics.dialogMode = 4;
	}

	/**
	 * Opens a paged dialog in slot 1, laid out in the dialog box's hurt area. Types 1 and 2 use
	 * box animation 0 with dialogSprite at its top-left; other types use animation 1 with it at
	 * the top-right. Always returns true.
	 */
	public boolean showDialog(int type, String text, boolean withHint) {
		showHelp = withHint;
		setDialogType(type);
		if (type != 1 && type != 2) {
			dialogBox.setAnimation(1);
			dialogSprite.setOrigin(dialogBox.hurtX + dialogBox.hurtWidth - dialogSprite.hurtWidth,
					dialogBox.hurtY);
		} else {
			dialogBox.setAnimation(0);
			dialogSprite.setOrigin(dialogBox.hurtX, dialogBox.hurtY);
		}

		GameGraphics.initSlot(1, text, dialogBox.hurtX, dialogBox.hurtY, dialogBox.hurtWidth,
				dialogBox.hurtHeight);
		GameGraphics.dialogMode = 1;
		return true;
	}

	/**
	 * A paged dialog advances one page per press and closes when nextPage returns false; a message
	 * closes on its first press.
	 */
	public void handleTick() {
		switch (GameGraphics.dialogMode) {
		case 1:
			if (GameCanvas.isJustPressed(262176)) {
				if (!GameGraphics.nextPage(1)) {
					closeDialog(1);
				}
			}
			break;
		case 4:
			if (GameCanvas.isJustPressed(262176)) {
				closeDialog(1);
			}
		}

	}

	public void paintDialog() {
		canvas.currentGraphics.setClip(0, 0, GameGraphics.layout[4], GameGraphics.layout[5]);
		if (GameGraphics.dialogMode != 0) {
			switch (GameGraphics.dialogMode) {
			case 1:
				// Dialog types 1, 2 and 11 use a different fill colour from the others.
				switch (dialogType) {
				case 1:
				case 2:
				case 11:
					GameGraphics.fillRect(dialogBox.hurtX, dialogBox.hurtY, dialogBox.hurtWidth,
							dialogBox.hurtHeight, 6640694);
					break;
				default:
					GameGraphics.fillRect(dialogBox.hurtX, dialogBox.hurtY, dialogBox.hurtWidth,
							dialogBox.hurtHeight, 6570046);
				}

				GameGraphics.drawSlotText(1, 16777215, true);
				dialogBox.drawAtOrigin();
				if (showHelp) {
					dialogSprite.drawAtOrigin();
				}
				break;
			case 4:
				GameGraphics.fillRect(dialogBox.hurtX, dialogBox.hurtY, dialogBox.hurtWidth,
						dialogBox.hurtHeight, 6570046);
				// The text is centred on the box horizontally and drawn 10 pixels above its
				// vertical middle.
				GameGraphics.drawText(canvas.currentGraphics,
						GameGraphics.secondTextBuffer.toString(),
						dialogBox.hurtX + dialogBox.hurtWidth / 2,
						dialogBox.hurtY + dialogBox.hurtHeight / 2 - 10, 17, 16777215);
				dialogBox.drawAtOrigin();
			}

		}
	}

	/**
	 * Clears the hint and type, resets the slot, then sets dialogMode to 0 and resumes
	 * ScriptRunner.
	 */
	public void closeDialog(int slot) {
		showHelp = false;
		dialogType = 0;
		GameGraphics.resetSlot(slot);
		resetState();
	}

	public void resetState() {
		GameGraphics.dialogMode = 0;
		ScriptRunner.resume();
	}

	/**
	 * Non-positive types fall back to animation 0; any other type is used directly as the
	 * animation index.
	 */
	void setDialogType(int type) {
		dialogType = type;
		if (dialogType <= 0) {
			dialogSprite.setAnimation(0);
		} else {
			dialogSprite.setAnimation(dialogType);
		}

	}
}
