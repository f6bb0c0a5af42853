/*
 * Drives the game's screen flow as a numbered step machine and paints the matching canvas frames.
 * Each call of runScreenStep handles one screenStep value, moving from a selection in ML_lang (60)
 * through the difficulty menu (40), resource loading (10) and steps 11 and 12 to the in-match loop
 * (21), then back to 12 when a match ends. Loading progress is shared state: beginTransition sets
 * the total in pendingValue, each stepFrame raises frameIndex2 and calls setState(2), and
 * paintScreen case 2 draws a bar that fills in proportion. Settings persist in the record
 * "uefa07p", whose first byte is a checksum written by saveData and checked by loadSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Chooses the paintScreen branch; the starting -1 matches no case, so nothing is drawn until
	 * it changes.
	 */
	public int focusIndex3 = -1;
	public int soundIndex, musicIndex;
	public Image mapImage;
	public int frameIndex2, pendingValue;
	public boolean hasTitle;
	public boolean isMenu;
	public int[][] cellValues;
	public String[] hintLines;
	public int focusLine;
	public boolean clickable;
	public boolean defaultSound;
	public int layoutMode;
	public boolean layoutDone;
	public byte[] cellBuffer;
	public Image backBuffer;

	public String moreGamesMode, moreGamesUri;

	public Game game;
	public boolean running, running2, firePressed;
	public boolean bufferDirty, cursorOn, ready;
	public boolean loaded;
	public int maxSlots;

	public int langIndex2, endFlag;
	public String[][] menuItems;
	public String langCode, langPrefix;
	public byte[] textBytes, tileData;
	public boolean colorDirty, busy, layoutSplit;
	public int clearColor, highlightFlag = 0;

	public boolean backgroundDrawn;
	public Image backImage;
	public int cellWidth, columnCount, creditsSpeed, creditsIndex, frameTick, cameraX;
	public int boxX, boxY, boxWidth, contentWidth, comboCount, contentHeight;
	public int borderWidth, cursorY, cellWidth2, scrollPos;
	public int headerY, frameTick2, cameraX2, cursorX, cursorState;
	public int lastFocusLine, lastSide, maxLines, menuTop, menuLeft, itemCount, pageIndex, scrollStep;
	public byte[] fontData, frameData, iconData, icoStatData;
	public Image spriteSheet, frameImage, fontImage, icoStatImage;

	public Arena arena;
	public static Sprite[] heroes;
	public static Sprite[][] allSlots;
	public static int activeIndex = 0;
	public static Sprite activeCard;
	public static Sprite[] activeCars;
	public byte actionFlag;
	public byte cpuScore;
	public int cooldown;
	public boolean actionQueued;
	public int currentSide;
	public boolean dragging = false;
	public boolean ballLost = false;
	public boolean hudVisible = false;
	public boolean ballMoving;
	public static int boost;
	public Sprite awayGoalie;
	public int hudX = 0;
	public int hudY = 0;
	public int hudW = 0;
	
	public short[][] dropTable;
	public int dropCount;
	public int dropRate;
	public static int bonusScore;
	public byte dropKind;
	public static int battleMode;
	public Sprite currentScreen;
	public static boolean[] cacheLoaded;
	public static Sprite[] bossWeapons;
	public static int bestScore;
	public static int bobY;
	public static int colorStepR;
	public static int ambientVolume;
	public static int colorStepB;
	public int animFrames;

	/**
	 * Taken from the canvas size when the object is built; steps 60 and 40 reduce screenHeight by
	 * maxSlots, and step 60 adds it back after its selection.
	 */
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	/**
	 * Indexes both the label array from textBytes entry 14 and the volume table {20, 45, 75} in
	 * step 40, so it must stay within 0 to 2; the default 2 pairs with the default volume 75.
	 */
	public int difficulty = 2;
	public int volume = 75;
	public boolean hintsOn = true;
	public boolean musicOn3 = true;
	public boolean gameOver;

	public byte[] saveBuffer;
	public int boxX2, boxY2, boxWidth2, boxHeight2, lineHeight, fontColor;
	public boolean layoutDirty;
	public boolean finished;

	public int key;
	public int num2;
	public int selectPressed;
	public int sIndex;
	public boolean dirtyA;
	public boolean soundReady;
	public int musicPlaying;
	public int screenStep;
	
	/**
	 * Reduces the MoreGames_Impl property to off, static, wap or wapstatic, then loads saved
	 * settings, sounds and text. For example, "WAPStatic" is lowercased to "wapstatic", and if
	 * MoreGames_WAP_URI is only spaces the trimmed value is empty, so the mode drops to static.
	 */
	public final void readMoreGamesSettings()
	{
		moreGamesMode = ((MIDlet) game).getAppProperty("MoreGames_Impl");
		if (moreGamesMode == null)
		{
			moreGamesMode = "off";
		}
		else
		{
			moreGamesMode = moreGamesMode.toLowerCase();
			if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic"))
			{
				moreGamesMode = "off";
			}
			else
			{
				moreGamesUri = ((MIDlet) game).getAppProperty("MoreGames_WAP_URI");
				// A wap mode needs both soundReady and a non-blank URI; without them wap turns off
				// and wapstatic falls back to static.
				if (moreGamesMode.equals("wap") && (!soundReady || moreGamesUri == null || moreGamesUri.trim().equals("")))
				{
					moreGamesMode = "off";
				}
				if (moreGamesMode.equals("wapstatic") && (!soundReady || moreGamesUri == null || moreGamesUri.trim().equals("")))
				{
					moreGamesMode = "static";
				}
			}
		}
		// A stepFrame between each load keeps the progress bar moving during the slow steps.
		stepFrame();
		loadSaveData();
		stepFrame();
		loadSounds(new String[]{"/m0.mid", "/m1.mid", "/m2.mid", "/m3.mid", "/m4.mid", "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/clin.mid"});
		stepFrame();
		layoutText();
		stepFrame();
	}

	/**
	 * Case 0 jumps to 60, so the normal order is 60, 40, 10, 11, 12, 20, 21; most cases set the
	 * next step before they break.
	 */
	public final void runScreenStep()
	{
		switch (screenStep)
		{
			case 0:
				screenStep = 60;
				break;
			case 10:
				setOptionValues(0, 0);
				running2 = true;
				flushFrame();
				setState(1);
				// The total of 6 matches the six stepFrame calls below; after three of them
				// frameIndex2 is 3, half of pendingValue.
				beginTransition(6);

				// bufferDirty makes startGame and loadSave run only on the first visit to step 10.
				if (!bufferDirty)
				{
					bufferDirty = true;
					startGame();
					loadSave();
				}
				
				// each resource step advances the loading bar
				stepFrame();
				// Each resource is loaded only while its field is null, so a later pass through
				// step 10 reuses what is already held.
				if (backImage == null)
				{
					backImage = loadImage("/backmain");
				}
				stepFrame();
				if (fontData == null)
				{
					fontData = loadResourceBytes("/formItems.cor");
				}
				if (spriteSheet == null)
				{
					spriteSheet = loadImage("/formItems");
				}
				if (frameData == null)
				{
					frameData = loadResourceBytes("/iconCards.cor");
				}
				if (frameImage == null)
				{
					frameImage = loadImage("/iconCards");
				}
				if (iconData == null)
				{
					iconData = loadResourceBytes("/miniCards.cor");
				}
				if (fontImage == null)
				{
					fontImage = loadImage("/miniCards");
				}
				if (icoStatData == null)
				{
					icoStatData = loadResourceBytes("/icoJugStat.cor");
				}
				if (icoStatImage == null)
				{
					icoStatImage = loadImage("/icoJugStat");
				}
				
				stepFrame();
				stepFrame();
				stepFrame();
				stepFrame();
				running2 = false;

				// Reads sizes only after the loads above: width of sprite 3 and height of sprite 7
				// in fontData, and sprite 0 of frameData and iconData; the sprite 36 results are
				// discarded.
				cellWidth = getSpriteWidth(fontData, 3);
				columnCount = getSpriteHeight(fontData, 7);
				getSpriteWidth(fontData, 36);
				getSpriteHeight(fontData, 36);

				creditsSpeed = getSpriteWidth(frameData, 0);
				creditsIndex = getSpriteHeight(frameData, 0);

				frameTick = getSpriteWidth(iconData, 0);
				cameraX = getSpriteHeight(iconData, 0);

				screenStep = 11;
				break;
			
			case 11:
				setOptionValues(0, 0);
				if (musicPlaying != 0)
				{
					playMidi(0, 0);
				}
				resetMenuHistory();
				openScreen(0);
				screenStep = 12;
				break;
			case 12:			
				setOptionValues(0, 0);
				clearColor = 0;
				setState(0);
				computeStats();
				screenStep = 20;
				break;
			case 20:
				if (gameOver)
				{
					hasTitle = false;
				}
				startMatch();
				setOptionValues(26, 32);
				endFlag = 0;
				dropCount = 0;
				dropRate = 0;
				// Clears only the first column of every dropTable row.
				for (int i = 0; i < dropTable.length; i++)
				{
					dropTable[i][0] = 0;
				}
				screenStep++;
				break;
			case 21:
			{
				int i = 0;
				// Empties bossWeapons and cacheLoaded on every tick of the match step.
				for (int k = 0; k < bossWeapons.length; k++)
				{
					bossWeapons[k] = null;
					cacheLoaded[k] = false;
				}
				busy = false;
				// i becomes 1 only when cooldown is -1, in battleMode 7 or in mode 0 while
				// heroes[0].state is 4 and no action is queued; busy is set in mode 7, in that
				// mode 0 case and in every other mode.
				switch (battleMode)
				{
				case 7:
					i = cooldown == -1 ? 1 : 0;
					busy = true;
					break;
				case 0:
					if (heroes[0].state == 4 && !actionQueued)
					{
						i = cooldown == -1 ? 1 : 0;
						busy = true;
					}
					break;
				default:
					i = 0;
					busy = true;
					break;
				}
				if (i != 0)
				{
					setOptionValues(0, 35);
				}
				else if (!ballLost && !dragging)
				{ 
					if (animFrames == 0 && !busy)
					{
						setOptionValues(26, isMenu ? 0 : 32);
					}
					else
					{
						setOptionValues(0, 0);
					}
				}
				else
				{
					if (dragging)
					{
						setOptionValues(26, activeCars == allSlots[currentSide] ? 36 : 37);
					}
					else
					{
						setOptionValues(26, 0);
					}
				}
			 	
				// A negative key with no select press, nothing pending and no animation opens
				// screen 500 and ends this tick.
				if (key < 0 && selectPressed == 0 && i == 0 && animFrames == 0)
				{
					resetMenuHistory();
					openScreen(500);
					break;
				}
				// While ballLost holds, a positive key is thrown away, so none of the branches
				// below react to it.
				if (ballLost && key > 0)
				{
					selectPressed = 0;
					key = 0;
				}
				if (key > 0 && selectPressed == 0)
				{
					// Setting actionQueued stops the battleMode 0 check above from choosing i = 1
					// again on later ticks.
					if (i != 0)
					{
						cooldown = 6;
						bonusScore = 60;
						actionQueued = true;
					}
					else if (dragging)
					{
						// When bobY and bestScore differ by more than boost, adjustRage handles
						// the rage; otherwise both currentScreen and awayGoalie get 30 directly.
						if (Math.abs(bobY - bestScore) > boost)
						{
							adjustRage(0, (byte) 30, (byte) 30, true);
						}
						else
						{
							this.currentScreen.rage = awayGoalie.rage = 30;
						}
						activeCars[activeIndex].state = 11;
						activeCars[activeIndex].timer = 0;
						this.currentScreen.timer = 0;
						awayGoalie.timer = 0;
						dragging = false;
						ballLost = false;
						ballMoving = false;
					}
					else if (animFrames == 0 && !busy && !isMenu)
					{
						resetMenuHistory();
						sIndex = 0;
						openScreen(501);
						break;
					}	
				}
				// With num2 at 1, screen 501 opens with sIndex 0; when not clickable, num2 2 to 4
				// map to sIndex 1 to 3 (3 gives 2); num2 8 toggles hudVisible.
				if (contentWidth == 0 && !busy && !isMenu)
				{
					if (num2 == 1)
					{
						resetMenuHistory();
						sIndex = 0;
						openScreen(501);
						break;
					}
					if (!clickable)
					{
						if (num2 == 2)
						{
							resetMenuHistory();
							sIndex = 1;
							openScreen(501);
							break;
						}
						if (num2 == 3)
						{
							resetMenuHistory();
							sIndex = 2;
							openScreen(501);
							break;
						}
						if (num2 == 4)
						{
							resetMenuHistory();
							sIndex = 3;
							openScreen(501);
							break;
						}
					}
					if (num2 == 8)
					{
						hudVisible = !hudVisible;
					}
				}
				// Exceptions from animateScreen are swallowed, so the end-of-match check below
				// still runs on that tick.
				try
				{
					animateScreen();
				}
				catch (Exception e)
				{
				}
				// A nonzero endFlag or a true update() ends the match, opens screen 502 and
				// returns to step 12.
				if (endFlag != 0 || update())
				{
					endGame();
					setOptionValues(0, 0);
					resetMenuHistory();
					openScreen(502);
					screenStep = 12;
				}
				break;
			}
			
			// Falls through into 36 in the same call, so contentHeight goes 4 to 3 at once; three
			// more calls reach 0 and the fifth call sets finished.
			case 35:
				stopMusic();
				contentHeight = 4;
				screenStep++;
			case 36:
				if (contentHeight != 0)
				{
					contentHeight--;
					break;
				}
				finished = true;
				break;
			
			case 40:
				screenHeight -= maxSlots;
				if (backImage == null)
				{
					backImage = loadImage("/backMain");
				}
				cursorOn = true;
				showMenu(new String[] { readString(textBytes, 117, 0), " ", "< " + readStringArray(textBytes, 14)[difficulty] + " >" }, (1 << 0) | (1 << 1) | (1 << 2), 6);
				layoutMode = 2;
				waitAction();
				musicOn3 = defaultSound;
				// Maps difficulty 0, 1, 2 to volume 20, 45, 75.
				volume = new int[] { 20, 45, 75 }[difficulty];
				clearColor = 0;
				setState(0);
				clearColor = 0;
				setState(0);
				playMidi(0, 0);
				firePressed = true;
				screenStep = 10;
				break;
			
			case 60:
				backgroundDrawn = true;
				screenHeight -= maxSlots;
				if (backImage == null)
				{
					backImage = loadImage("/backMain");
				}
				// The ML_lang data is read only here: five lines become hintLines, and the line
				// the user leaves focused picks langPrefix.
				cellBuffer = loadTextData("ML_lang");
				langIndex2 = 0;
				clearLines();
				layoutText();

				hintLines = new String[5];
				for (int i = 0; i < hintLines.length; i++)
				{
					hintLines[i] = readString(cellBuffer, i, 0);
				}

				setOptionValues(0, 0);
				setupText(1, 0, 1, 0, 1);
				focusLine = langIndex2;
				waitAction();
				langIndex2 = focusLine;
				// Builds the prefix from column 2 of the chosen line; an entry xx gives "/xx_".
				langPrefix = "/" + readString(cellBuffer, langIndex2, 2) + "_";
				cellBuffer = null;
				screenHeight += maxSlots;
				setOptionValues(0, 0);
				clearColor = 0;
				setState(0);
				clearColor = 0;
				setState(0);
				
				textBytes = loadTextData("Textos");
				tileData = loadTextData("Cartas");
				// An empty langCode is filled from textBytes entry 107.
				if (langCode.length() == 0)
				{
					langCode = readString(textBytes, 107, 0);
				}
				
				backgroundDrawn = true;
				screenStep = 40;
				break;
			default:
				break;
		}
	}

	/**
	 * Plays a round with the current actionFlag and cpuScore and stores those values in
	 * arena.scores before they are replaced by the players' new scores, so the order of these
	 * lines matters.
	 */
	public final void swapCards()
	{
		arena.playRound(arena.players[0], arena.players[1], 0, actionFlag, cpuScore);
		arena.scores[0] = actionFlag;
		arena.scores[1] = cpuScore;
		actionFlag = arena.players[0].score;
		cpuScore = arena.players[1].score;
		arena.roundDone = true;
	}
	
	public final void onScreen41()
	{
		switch (screenStep)
		{
			case 41:
				cursorOn = true;
				break;
			default:
				break;
		}
	}

	/**
	 * With highlightFlag 4 it clears the screen and draws the lines of textBytes entry 98.
	 * Otherwise it shows a pending backBuffer once and then drops it, repaints the background once
	 * per cursorOn using color bands when there is no backImage, and copies the geometry of
	 * activeCard into the hud fields.
	 */
	public final void paintFrame()
	{
		if (highlightFlag == 4)
		{
			fillRect(0, 0, 0, screenWidth, screenHeight);
			clearRegion(0, 0, screenWidth, screenHeight);
			selectLast(1);
			drawLines(readStringArray(textBytes, 98), 0, 0, fontColor, 10);
			backgroundDrawn = true;
			drawOptions();
		}
		else
		{
			if (backBuffer != null)
			{
				drawImageCentered(backBuffer);
				backBuffer = null;
				System.gc();
			}
			if (cursorOn)
			{
				cursorOn = false;
				if (backImage != null)
				{
					drawImageAt(backImage, 0, 0);
				}
				else
				{
					colorStepR = 1;
					ambientVolume = 3;
					colorStepB = 4;
					drawColorBands(0, screenHeight, 20, 0, 0, 0);
				}
			}
			if (dirtyA)
			{
				dirtyA = false;
			}
			applyPendingRedraw();
			if (activeCard != null)
			{
				hudX = activeCard.x;
				hudY = activeCard.y;
				hudW = activeCard.width;
			}
			if (!layoutDone)
			{
				drawMenu();
			}
			paintMenu();
			drawOptions();
		}
	}

	public final void paintScreen()
	{
		switch (focusIndex3)
		{
			case 0:
				fillRect(clearColor, 0, 0, screenWidth, screenHeight);
				break;
			case 1:
				layoutTitle();
				break;
			case 2:
				if (running)
				{
					fillRect(0, 0, 0, screenWidth, screenHeight);
					backgroundDrawn = true;
					drawOptions();
					running = false;
					ready = false;
				}

				// the lower half of the image is the filled bar, drawn up to the progress width
				int width = mapImage.getWidth();
				int cut = scale(frameIndex2, pendingValue, width);
				drawImageClipped(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight() >> 1, soundIndex, musicIndex);
				if (cut > 0)
				{
					drawImageClipped(mapImage, 0, mapImage.getHeight() >> 1, cut, mapImage.getHeight() >> 1, soundIndex, musicIndex);
				}

				if (textBytes != null && readStringArray(textBytes, 95) != null)
				{
					clearRegion(0, musicIndex, screenWidth, 1);
					drawText(readString(textBytes, 95, 0), 0, -lineHeight, fontColor, 2);
				}
				break;
			case 3:
				layoutDirty = true;
				drawMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Sizes the box as half the bar image height plus lineHeight plus 24. While running2 is set,
	 * the box is centred a sixth of the screen above the bottom: with screenHeight 320 and
	 * boxHeight2 40, boxY2 = 320 - 53 - 20 = 247.
	 */
	public final void layoutTitle()
	{
		selectLast(1);
		int i = 0;
		i += mapImage.getHeight() >> 1;
		i += lineHeight + 24;
		clearRegion(0, (screenHeight - i) >> 1, screenWidth, i);
		if (running2)
		{
			boxHeight2 -= 0;
			boxY2 = screenHeight - (screenHeight / 6) - (boxHeight2 >> 1);
		}
		fillRect(0, boxX2, boxY2, boxWidth2, boxHeight2);

		// Draws one-pixel lines along the top and bottom edges of the box.
		fillRect(10596928, boxX2, boxY2, boxWidth2, 1);
		fillRect(10596928, boxX2, boxY2 + boxHeight2 - 1, boxWidth2, 1);
		
		musicIndex = boxY2 + ((boxHeight2 - (mapImage.getHeight() >> 1)) >> 1);

		if (readStringArray(textBytes, 95) != null)
		{
			drawText(readString(textBytes, 95, 0), 0, (1 << 4), fontColor, 2);
			// With title text present, the bar moves below it instead of being centred in the box.
			musicIndex = boxY2 + 0 + lineHeight + (1 << 4);
		}

		// Centres the bar horizontally: screenWidth 240 with an image 200 wide gives 20.
		soundIndex = (screenWidth - mapImage.getWidth()) >> 1;
	}

	/**
	 * A missing record, or one whose checksum fails, is replaced by a fresh saveData of the
	 * current fields. The fields must be read in the same order saveData writes them, and an
	 * exception partway through leaves the earlier fields already updated.
	 */
	public final void loadSaveData()
	{
		byte[] b;
		if ((b = saveLoadRecord(null, "uefa07p")) == null)
		{
			saveData();
			return;
		}
		try
		{
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
			// first byte holds the sum of all following bytes
			byte sum = 0;
			// The sum wraps as a byte: two following bytes of 100 give 200, which is stored as
			// -56.
			for (int i = 1; i < b.length; i++)
			{
				sum += b[i];
			}
			if (sum != d.readByte())
			{
				saveData();
				return;
			}
			musicOn3 = d.readByte() != 0;
			gameOver = d.readByte() != 0;
			difficulty = d.readInt();
			volume = d.readInt();
			hintsOn = d.readByte() != 0;
			langIndex2 = d.readByte();
			dropKind = d.readByte();
			for (int i = 0; i < saveBuffer.length; i++)
			{
				saveBuffer[i] = d.readByte();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the layout: checksum byte, musicOn3, gameOver, difficulty and volume as ints,
	 * hintsOn, langIndex2, dropKind, then saveBuffer, for 14 bytes plus saveBuffer's length.
	 * writeByte keeps only the low 8 bits of langIndex2.
	 */
	public final void saveData()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int i;
		try
		{
			// placeholder for the checksum, filled in below
			d.writeByte(0);
			d.writeByte(musicOn3 ? 1 : 0);
			d.writeByte(gameOver ? 1 : 0);
			d.writeInt(difficulty);
			d.writeInt(volume);
			d.writeByte(hintsOn ? 1 : 0);
			d.writeByte(langIndex2);
			d.writeByte(dropKind);
			for (i = 0; i < saveBuffer.length; i++)
			{
				d.writeByte(saveBuffer[i]);
			}
			byte[] bytes = b.toByteArray();
			byte sum = 0;
			for (i = 1; i < bytes.length; i++)
			{
				sum += bytes[i];
			}
			bytes[0] = sum;
			saveLoadRecord(bytes, "uefa07p");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets progress to 0 of value and clears running.
	 */
	public final void beginTransition(int value)
	{
		running = false;
		pendingValue = value;
		frameIndex2 = 0;
		setState(2);
	}

	public final void stepFrame()
	{
		frameIndex2 = 1 + frameIndex2;
		setState(2);
	}
}
