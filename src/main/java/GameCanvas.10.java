/*
 * Decides whether each side may use a skill, and partly draws the match. tryCastSkill checks a
 * skill against possession of activeCard, category cooldowns and positions. It uses findTarget to
 * pick a unit or sets a ball destination, and on a real cast it starts the category cooldown and
 * hands off to Actor.useSkill. findTarget scans a side's field slots with per-skill range,
 * direction and ranking rules, and caches its answer for currentSide in bossWeapons and
 * cacheLoaded; tryCastSkill clears that entry when a check fails. Opponent casts queue a banner in
 * effects, and updateEffects moves each banner one step per call. drawUnit draws a unit's name
 * banner with one status icon, and adjustRage and resetRage keep the per-slot rage counters of
 * both sides.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public Game game;
	public boolean running2;
	public boolean clearFlag;
	public boolean ready;
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int prevStepX;
	public byte[] tileData;
	public static final int[] ROW_OFFSETS = { 2, 5, 8, 10, -6 };
	public String[] bottomLabels;
	public int frameTick;
	public int attackPower;
	public int defense;
	public byte[] icoStatData;
	public Image icoStatImage;
	/**
	 * Per-side running cooldown for each skill category, indexed by ICON_INDEX[skill][4]; a
	 * category can be cast only while its entry is 0.
	 */
	public int[][] carFlags;
	/**
	 * Holds the value carFlags was given when the cooldown last started.
	 */
	public int[][] cellMaxCounts;
	public static int battleMode;
	public static boolean allyFlag;
	public static boolean enemyFlag;
	public static boolean cameraFollow;
	public static Actor[] heroes;
	/**
	 * Units indexed [side][slot]; findTarget scans slots 0-9 only, slot 10 is reached by direct
	 * reference, and adjustRage includes it only when wide.
	 */
	public static Actor[][] allSlots;
	public static Actor activeCard;
	public static Actor[] activeCars;
	public byte actionFlag;
	public int currentSide;
	public static boolean[] keyHeld = new boolean[2];
	/**
	 * Set by tryCastSkill to 0 or 5 from each skill's distance or position test, even when
	 * checkOnly is true.
	 */
	public static int moveResult = 0;
	public static boolean attacked = false;
	public Actor hoverSprite = null;
	public Actor focusSprite = null;
	public boolean ballMoving;
	/**
	 * Ball destination from tryCastSkill, in whole units until a successful check shifts it to
	 * 8-bit fixed point.
	 */
	public int ballX;
	public int ballY;
	public int ballZ;
	public int fontColor;
	public int lineHeight;
	/**
	 * Per-skill availability for currentSide (defaultFlags) and the other side
	 * (enemyCooldownFlags); a skill is considered only when its entry is positive.
	 */
	public byte[] defaultFlags;
	public byte[] enemyCooldownFlags;
	public int animFrames;
	/**
	 * Banner slots, each null or {x, y, phase, counter, skill id}.
	 */
	public final int[][] effects;
	/**
	 * Per-skill table: column 4 is the category 0-3, column 6 holds cast bits (1: holder casts, 2:
	 * found target casts), column 7 is the unsigned base cooldown.
	 */
	public static final byte[][] ICON_INDEX;
	/**
	 * Per-side lock for skill 24: castable only while 0, and casting sets it to 65.
	 */
	public short[] lapFlags;
	/**
	 * Last target found per skill for currentSide; cacheLoaded marks valid entries, cached nulls
	 * included.
	 */
	public static Actor[] bossWeapons;
	public static boolean[] cacheLoaded;
	public int hitA;

	/**
	 * Draws d's name at y = (screenHeight + j) / 2 + 8 with at most one icon, by priority:
	 * condition 3 or state -3, then condition 2, then flagged.
	 */
	public final void drawUnit(Actor d, int i, int j, boolean flag) {
		if (d == null)
			return;
		selectFont(1);
		// Width is name plus 12 pixels plus the icon's width, computed first so the frame and clip
		// both match it.
		int j2 = textWidth(d.name) + 12;
		if (d.condition == 3 || d.state == -3) {
			j2 += getSpriteWidth(icoStatData, 2);
		} else if (d.condition == 2) {
			j2 += getSpriteWidth(icoStatData, 1);
		} else if (d.flagged) {
			j2 += getSpriteWidth(icoStatData, 0);
		}
		// slide offset while the banner opens and closes
		int k = (animFrames) < 4 ? j2 >> 4 - animFrames
				: (animFrames) > 22 ? j2 >> 4 - (26 - animFrames) : j2;
		// With flag the banner starts at -j2 and the offset is negated, so x = -j2 + k enters from
		// the left; otherwise x = i - k.
		if (flag) {
			k *= -1;
			i = -j2;
		}

		// Clip is reset to the whole screen for the frame, then narrowed to the banner body so the
		// text stays inside it.
		setClip(0, 0, screenWidth, screenHeight);
		fillRect(0, i - k,
				(screenHeight + j >> 1) + 8,
				j2, lineHeight);
		fillRect(0xffffff, i - k,
				(screenHeight + j >> 1) + 8 - 1,
				j2, 1);
		fillRect(0xffffff, i - k,
				(screenHeight + j >> 1) + 8 + lineHeight,
				j2, 1);
		setClip(i - k,
				(screenHeight + j >> 1) + 8, j2,
				lineHeight);
		int iconX;
		// The icon follows the name on a left-entering banner and sits at the left edge otherwise.
		if (flag) {
			drawText(d.name, 4, 0, fontColor, 24584);
			iconX = i - k + 8 + textWidth(d.name);
		} else {
			drawText(d.name, -4, 0, fontColor, 24585);
			iconX = i - k + 4;
		}
		int iconY = (screenHeight + j >> 1) + 8;
		if (d.condition == 3 || d.state == -3) {
			drawSpriteFrame(icoStatImage, iconX, iconY, 2, icoStatData);
		} else if (d.condition == 2) {
			drawSpriteFrame(icoStatImage, iconX, iconY, 1, icoStatData);
		} else if (d.flagged) {
			drawSpriteFrame(icoStatImage, iconX, iconY, 0, icoStatData);
		}
	}

	public void onPointerDragged(int i, int j) {
	}

	public void onTick(int i) {
	}

	/**
	 * Adds gainSelf to side and gainOther to the opposite side over slots 0-9, or 0-10 when wide,
	 * capping each at 45; only the upper limit is enforced.
	 */
	public final void adjustRage(int side, byte gainSelf, byte gainOther, boolean wide) {
		for (int i = 0, l = wide ? 11 : 10; i < l; i++) {
			allSlots[side][i].rage += gainSelf;
			if (allSlots[side][i].rage > 45) {
				allSlots[side][i].rage = 45;
			}
			allSlots[1 - side][i].rage += gainOther;
			if (allSlots[1 - side][i].rage > 45) {
				allSlots[1 - side][i].rage = 45;
			}
		}
	}

	public final void resetRage() {
		for (int i = 0; i < 11; i++) {
			allSlots[0][i].rage = 0;
			allSlots[1][i].rage = 0;
		}
	}

	/**
	 * Takes the first free slot, starting at x = screenWidth with phase and counter 0 from the new
	 * array; with every slot in use nothing is queued.
	 */
	public final void addEffect(int skillType) {
		for (int i = 0; i < (effects).length; i++) {
			if ((effects[i]) == null) {
				(effects[i]) = new int[5];
				(effects[i][0]) = screenWidth;
				(effects[i][1]) = 18;
				// skill effect slot.
				(effects[i][4]) = skillType;
				return;
			}
		}
	}

	public final void updateEffects() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null)
				continue;
			switch (effects[i][2]) {
				case 0: {
					// slide in from the right edge.
					effects[i][0] = screenWidth - ((interpolate(effects[i][3], 4, frameTick + 4)));
					// Counter goes 1..5; at 5 it resets and phase 1 begins, so the slide lasts
					// five calls.
					if ((++effects[i][3]) > 4) {
						(effects[i][3]) = 0;
						effects[i][2]++;
					}
				}
					break;
				case 1: {
					// stay.
					if ((++effects[i][3]) > 10) {
						(effects[i][3]) = 0;
						// Reached after eleven calls, since the counter must pass 10.
						effects[i][2]++;
					}
				}
					break;
				case 2: {
					// completed.
					effects[i] = null;
				}
					break;

				default: {
				}
			}
		}

		// One compaction pass moves each gap one slot toward the end: {null, A, B} becomes {A, B,
		// null}, but {null, null, A} only becomes {null, A, null}.
		for (int i = 0; i < (effects).length - 1; i++) {
			if ((effects[i]) == null) {
				(effects[i]) = (effects[i + 1]);
				(effects[i + 1]) = null;
			}
		}
	}

	/**
	 * getDescription reads the same index with last argument 2 instead of 0.
	 */
	public final String getText(short index) {
		return readString(tileData, index, 0);
	}

	public final String getDescription(short index) {
		return readString(tileData, index, 2);
	}

	/**
	 * With checkOnly the skill is only evaluated, though moveResult, ball, hover and focus fields
	 * still change; otherwise a pass starts the category cooldown and performs the cast.
	 */
	public final boolean tryCastSkill(int side, short skillId, boolean checkOnly) {
		boolean ally = (side == currentSide);
		boolean ret = false;
		// Cleared first so a failing check leaves no stale ball move or attack mark.
		attacked = false;
		ballMoving = false;
		if (heroes[0].state == 4) {
			return false;
		}
		byte[] flags = ally ? defaultFlags : enemyCooldownFlags;
		if ((flags[skillId] > 0)) {
			Actor sprite = null;
			Actor special = null;
			// noAlly is true when side itself holds activeCard, noEnemy when the other side does;
			// both are false with no holder.
			boolean noAlly = activeCard.holder != null && activeCard.holder.side == side;
			boolean noEnemy = activeCard.holder != null && activeCard.holder.side != side;
			switch (ICON_INDEX[skillId][4]) {
				case 0: {
					if ((battleMode == 0 && carFlags[side][0] == 0) && !enemyFlag) {
						if (noAlly) {
							special = findTarget(activeCard.holder, side, skillId);
							// Without a target the current side picks a ball spot: skills 1-2 aim
							// at x 150, side y 367; skill 3 crosses the centre line (holder x 100
							// gives 225); skill 4 uses slot 10.
							if (special == null && ally) {
								moveResult = 5;
								switch (skillId) {
									case 1:
									case 2: {
										ballMoving = true;
										ballX = 150;
										ballY = allSlots[side][0].toSideY(367);
										ballZ = 0;
									}
										break;
									case 3: {
										ballMoving = true;
										ballX = activeCard.holder.x < 150
												? 150 + 75
												: 150 - 75;
										ballY = activeCard.holder.y;
										ballZ = 0;
									}
										break;
									case 4:
										special = allSlots[side][10];
										break;

									default:
										break;
								}
							} else if (activeCard.holder != null && special != null) {
								// A target within 110 (12100 squared) gives moveResult 0,
								// otherwise 5.
								if (activeCard.holder.distanceSq(special) < 110 * 110)
									moveResult = 0;
								else
									moveResult = 5;
							}
							// Success stands even without a target or fallback; the checks below
							// withdraw it for particular skills.
							ret = true;
						}
						if (skillId == 3 && special == null && activeCard.holder != null && activeCard.holder.state == 9) {
							ret = false;
							ballMoving = false;
						}
						// Short-circuiting reads holder only when special is set, which here means
						// holder exists.
						if (skillId == 2
								&& (special == null || (Math.abs(150 - activeCard.holder.x) < 45 || activeCard.holder.toSideY(activeCard.holder.y) < 50 + 225))) {
							ret = false;
							ballMoving = false;
							special = null;
						}
						if (skillId == 4 && activeCard.holder != null && activeCard.holder.action == 3) {
							ret = false;
							ballMoving = false;
							special = null;
						}
						if (ally) {
							focusSprite = special;
						}
					}
				}
					break;
				case 1: {
					// Category 1 is refused while cameraFollow is set, battleMode is not 0, its
					// cooldown runs, or the holder is in state 7 or action 3.
					if ((cameraFollow) || (activeCard.holder != null && activeCard.holder.state == 7)
							|| (battleMode != 0 || carFlags[side][1] != 0
							|| (activeCard.holder != null && activeCard.holder.action == 3))) {
						break;
					}
					int dst = -1;
					// the skill needs the own side to hold the ball.
					boolean enhace = false;
					ret = true;
					switch (skillId) {
						case 5:
						case 9: {
							dst = 330;
							enhace = true;
							// Close means activeCard within 110 of x 150, side-relative y 440.
							if (activeCard.distanceTo(150, allSlots[side][0].toSideY(440)) < 110) {
								moveResult = 0;
							} else {
								moveResult = 5;
							}
						}
							break;
						case 6: {
							dst = 110;
							enhace = true;
							if (activeCard.holder != null) {
								int dx = activeCard.holder.x - 150;
								int dy = activeCard.holder.toSideY(activeCard.holder.y) - 440;
								// Offset length from (150, 440): dy shifted up 10 bits divided by
								// the angle's sine, or |dx| when the sine is 0 and the offset is
								// horizontal.
								int dis = Actor.sin(Actor.atan2(dy, dx));
								if (dis == 0) {
									dis = Math.abs(dx);
								} else {
									dis = Math.abs(((dy) << 10) / dis);
								}
								if (activeCard.holder.reach() <= 176 && dis >= 110) {
									moveResult = 0;
								} else {
									moveResult = 5;
								}
							} else {
								moveResult = 0;
							}
						}
							break;
						case 7:
						case 8: {
							if (skillId == 7) {
								if (activeCard.toSideY(activeCard.y) < 427) {
									moveResult = 0;
								} else {
									moveResult = 5;
								}
							}
							sprite = findTarget(activeCard, side, skillId);
							dst = 330;
							if (ally && sprite != null) {
								hoverSprite = sprite;
							}
							// After shifting out 8 bits, any speed below 3328 fails the cast.
							if ((activeCard.speed >> 8) <= 12) {
								ret = false;
							}
							if (skillId != 7) {
								if (activeCard.toSideY(activeCard.y) > 427) {
									moveResult = 0;
								} else {
									moveResult = 5;
								}
							}
							attacked = true;
						}
							break;
						default:
							break;
					}
					if (enhace && !noAlly) {
						ret = false;
					}
					// With a threshold, an opposing cast needs the holder's side-relative y at
					// least dst (330 or 110); with no holder a found target is required.
					if ((dst > 0) && ret) {
						if (activeCard.holder != null) {
							if (!ally && activeCard.holder.toSideY(activeCard.holder.y) < dst) {
								ret = false;
							} else if (ally) {

							}
						} else {
							if (sprite == null) {
								// has no target.
								ret = false;
							}
						}
					}
					// Only the current side moves the ball; skill 5 shifts it 15 away from the
					// opponent's slot 10.
					if (ret && ally) {
						ballMoving = true;
						ballX = 150;
						ballY = allSlots[side][0].toSideY(440);
						ballZ = 0;
						if (skillId == 5) {
							if (allSlots[1 - side][10].x > ballX) {
								ballX -= 15;
							} else {
								ballX += 15;
							}
						}
					}
				}
					break;
				case 2: {
					boolean enhace = true;
					// Any unit of either side in a listed state blocks category 2; the break
					// leaves only the inner loop, and later passes stop at once since enhace stays
					// false.
					for (int i = 0; i < 10 + 1; i++) {
						for (int j = 0; j < 2; j++) {
							if (!enhace) {
								break;
							}
							switch (allSlots[j][i].state) {
								case 9:
								case 15:
								case 13:
								case 10:
								case 8:
								case 7:
								case 6:
								case 11:
								case 4: {
									enhace = false;
								}
									break;
								case -6:
								case -7: {
									enhace = false;
								}
									break;

								default:
									break;
							}
						}
					}
					enhace = enhace && (battleMode == 0 && carFlags[side][2] == 0);
					if (enhace) {
						switch (skillId) {
							case 10: {
								if (!noAlly) {
									sprite = findTarget(activeCard, side, skillId);
									if (ally) {
										focusSprite = sprite;
									}
									if (sprite != null) {
										ret = true;
										moveResult = 0;
									}
								}
							}
								break;
							case 11: {
								if (!noAlly) {
									sprite = findTarget(activeCard, side, skillId);
									if (ally) {
										focusSprite = sprite;
									}
									special = activeCard.holder;
									if (sprite != null) {
										ret = true;
										// Close is under 17 (289 squared) here and under 27 (729)
										// for skill 12.
										if (sprite.distanceSq(activeCard) < 289) {
											moveResult = 0;
										} else {
											moveResult = 5;
										}
									}
								}
							}
								break;
							case 12: {
								if (!noAlly && (battleMode == 0)) {
									sprite = findTarget(activeCard, side, skillId);
									if (ally) {
										hoverSprite = sprite;
									}
									special = activeCard;
									if (sprite != null) {
										ret = true;
										if (sprite.distanceSq(activeCard) < 729) {
											moveResult = 0;
										} else {
											moveResult = 5;
										}
									}
								}
							}
								break;
							case 13: {
								// Needs side holding activeCard, holder's side-relative y under
								// 220.
								ret = noAlly && activeCard.holder.toSideY((activeCard.holder).y) < 50 + 170;
							}
								break;
							case 14: {
								sprite = allSlots[side][10];
								if (ally) {
									hoverSprite = sprite;
								}
								ret = !(noAlly);
							}
								break;

							default:
								break;
						}
					}
				}
					break;
				case 3: {
					if (battleMode == 0 && carFlags[side][3] == 0) {
						switch (skillId) {
							case 16: {
								// activeCars is compared with side's array by reference, so the
								// cast needs another array active.
								ret = !(battleMode != 0) && allyFlag && activeCars != allSlots[side];
							}
								break;
							case 17:
							case 20: {
								sprite = findTarget(activeCard, side, skillId);
								if (ally) {
									focusSprite = sprite;
								}
								ret = sprite != null;
							}
								break;
							case 21: {
								if (noEnemy) {
									ret = true;
								}
							}
								break;
							case 22: {
								if (noEnemy) {
									special = findTarget(activeCard.holder, side, skillId);
									if (ally) {
										hoverSprite = special;
									}
									ret = true;
								}
							}
								break;
							case 23: {
								ret = noEnemy && activeCard.holder.toSideY((activeCard.holder).y) > 220;
							}
								break;
							case 24: {
								ret = (lapFlags[side] == 0);
							}
								break;
							default:
								break;
						}
					}
				}
					break;
				default:
					break;
			}
			if (ret) {
				// x 150 becomes 38400; a failed check leaves the ball in whole units.
				if (ballMoving) {
					// to fixed point.
					ballX <<= 8;
					ballY <<= 8;
					ballZ <<= 8;
				}
				if (!checkOnly) {
					if (ally) {
						hitA = 0;
					}
					// Cooldown is twice the unsigned table value: a stored 30 gives 60.
					carFlags[side][ICON_INDEX[skillId][4]] = (ICON_INDEX[skillId][7] & 255) << 1;
					cellMaxCounts[side][ICON_INDEX[skillId][4]] = carFlags[side][ICON_INDEX[skillId][4]];
					// Only the opponent's casts raise a banner.
					if (side != currentSide) {
						addEffect(skillId);
					}
					if (skillId == 24) {
						lapFlags[side] = (128 >> 1) + 1;
						ret = true;
					} else if (skillId == 16) {
						if (battleMode == 0 && allyFlag) {
							beginReturn(allSlots[1 - side], false);
						}
					} else if (((ICON_INDEX[skillId][6] & 1) != 0)) {
						ret = activeCard.holder.useSkill(skillId, special);
					} else if (((ICON_INDEX[skillId][6] & 2) != 0)) {
						if (sprite != null) {
							ret = sprite.useSkill(skillId, special);
						}
					}
				}
			} else {
				// If cacheLoaded is already set, findTarget for currentSide will now return this
				// null.
				bossWeapons[skillId] = null;
			}
		}
		return ret;
	}

	/**
	 * Scans slots 0-9 of side rs, or both sides while rs is -1, ranking candidates by mode;
	 * currentSide results are cached and reused while cacheLoaded is set.
	 */
	public final Actor findTarget(Actor src, int side, int skillId) {
		int gx = 0;
		int gy = 0;
		// minimum distance from the centre line.
		int xs = 0;
		int xm = 0;
		int distance = 0;
		// -1: behind the origin, 0: anywhere, 1: ahead of it.
		int direction = 0;
		int rs = -1;
		// 1: first match, 2: nearest, 4: farthest, 8: deepest, 16: shallowest.
		int mode = 1;
		Actor spirit = null;
		// Opposing-side searches keep each skill's distance limit; currentSide drops it unless the
		// skill sets limitRange, as skill 2 does.
		boolean limitRange = (side != currentSide);
		if (side == currentSide && cacheLoaded[skillId]) {
			return bossWeapons[skillId];
		}
		// Unlisted skills keep origin (0, 0), both sides, any direction and first match.
		switch (skillId) {
			case 0: {
				gx = src.x;
				gy = src.y;
				xm = 27;
				distance = 55;
				rs = side;
				mode = 2;
			}
				break;
			case 1: {
				gx = src.x;
				gy = src.y;
				xm = 55;
				distance = 110;
				rs = side;
				direction = 1;
				mode = 8;
			}
				break;
			case 2: {
				// Skill 2 measures from x 150, side y 440; in state 9 it seeks the deepest unit up
				// to 300, otherwise the nearest up to 165.
				gx = 150;
				gy = src.toSideY(440);
				xm = 0;
				if (src.state == 9) {
					distance = 300;
					mode = 8;
				} else {
					distance = 165;
					mode = 2;
				}
				rs = side;
				limitRange = true;
			}
				break;
			case 3: {
				gx = src.x;
				gy = src.y;
				xm = 37;
				distance = 187;
				xs = 38;
				direction = 1;
				rs = side;
				mode = 8;
			}
				break;
			case 4: {
				gx = src.x;
				gy = src.y;
				xm = 27;
				distance = 110;
				direction = -1;
				rs = side;
				if (src.state == 9) {
					// The break skips the reset to nearest below, so state 9 takes the farthest.
					mode = 4;
					break;
				}
				mode = 2;
			}
				break;
			case 7:
			case 8: {
				gx = src.x;
				gy = src.y;
				xm = 0;
				distance = 55;
				rs = side;
				mode = 2;
			}
				break;
			case 10: {
				gx = src.x;
				gy = src.y;
				xm = 0;
				distance = 110;
				direction = -1;
				rs = side;
				mode = 2;
			}
				break;
			case 11: {
				gx = src.x;
				gy = src.y;
				xm = 0;
				distance = 27;
				rs = side;
				mode = 2;
			}
				break;
			case 12: {
				gx = src.x;
				gy = src.y;
				xm = 0;
				distance = 55;
				rs = side;
				mode = 2;
			}
				break;
			case 17:
			case 20: {
				// No geometry: the loop returns the first unit with condition 2 (skill 17) or
				// flagged (skill 20).
				rs = side;
			}
				break;
			case 19: {
				return null;
			}
			case 22: {
				gx = src.x;
				gy = src.y;
				xm = 0;
				distance = 880;
				rs = side;
				mode = 8;
			}
				break;
			default:
				break;
		}
		if (!limitRange) {
			// Replaces the skill's own limit for currentSide searches.
			distance = 112640;
		}
		int mp = 0;
		// Nearest and shallowest accept only values below 3520; farthest and deepest accept
		// anything above -1.
		switch (mode) {
			case 2: {
				mp = 3520;
			}
				break;
			case 4: {
				mp = -1;
			}
				break;
			case 8: {
				mp = -1;
			}
				break;
			case 16: {
				mp = 3520;
			}
				break;
			default:
				break;
		}
		for (int i = 0; i < 2; i++) {
			if (rs == -1 || rs == i) {
				for (int j = 0; j < 10; j++) {
					// category 0 skips units already targeted by the first five skills.
					boolean can = !(ICON_INDEX[skillId][4] == 0
							&& (allSlots[i][j] == bossWeapons[0]
							|| allSlots[i][j] == bossWeapons[1]
							|| allSlots[i][j] == bossWeapons[2]
							|| allSlots[i][j] == bossWeapons[3]
							|| allSlots[i][j] == bossWeapons[4]));

					if (can && (src != allSlots[i][j]) && allSlots[i][j].state != -3) {
						switch (skillId) {
							case 17: {
								if (allSlots[i][j].condition == 2) {
									return allSlots[i][j];
								}
							}
								break;
							case 20: {
								if (allSlots[i][j].flagged) {
									return allSlots[i][j];
								}
							}
								break;

							default: {
								Actor candidate = null;
								int dx = allSlots[i][j].x - gx;
								int dy = allSlots[i][j].y - gy;
								// distance from the origin through the angle's sine.
								int dis = Actor.sin(Actor.atan2(dy, dx));
								if (dis == 0) {
									dis = Math.abs(dx);
								} else {
									dis = Math.abs(((dy) << 10) / dis);
								}

								// ya is measured from src's side, or slot 0 of side when src is
								// activeCard; with src null it is 0 and passes every direction.
								int ya = src == null ? 0
										: src != activeCard
												? src.toSideY(allSlots[i][j].y) - src.toSideY(gy)
												: allSlots[side][0].toSideY(allSlots[i][j].y)
														- allSlots[side][0].toSideY(gy);
								// With skill 0 (xm 27, distance 55) a unit at 40 qualifies, one at
								// 20 or 60 does not; it must also be xs away from x 150.
								if (dis >= xm && dis <= distance && Math.abs(150 - allSlots[i][j].x) >= xs) {
									switch (direction) {
										case -1: {
											if (ya <= 0) {
												candidate = allSlots[i][j];
											}
										}
											break;
										case 0: {
											candidate = allSlots[i][j];
										}
											break;
										case 1: {
											if (ya >= 0) {
												candidate = allSlots[i][j];
											}
										}
											break;

										default:
											break;
									}
								}

								if (candidate != null) {
									switch (mode) {
										case 1: {
											// This return skips the cache write below, as do those
											// for skills 17 and 20.
											return candidate;
										}
										case 2: {
											if (dis < mp) {
												spirit = (candidate);
												mp = (dis);
											}
										}
											break;
										case 4: {
											if (dis > mp) {
												spirit = (candidate);
												mp = dis;
											}
										}
											break;
										case 8: {
											// Depth uses each unit's own side-relative y, not ya.
											if (allSlots[i][j].toSideY((allSlots[i][j]).y) > mp) {
												spirit = (candidate);
												mp = ((allSlots[i][j]).toSideY((allSlots[i][j]).y));
											}
										}
											break;
										case 16: {
											if ((allSlots[i][j]).toSideY((allSlots[i][j]).y) < mp) {
												spirit = (candidate);
												mp = (allSlots[i][j]).toSideY((allSlots[i][j]).y);
											}
										}
											break;
										default:
											break;
									}
								}
							}
								break;
						}
					}
				}
			}
		}
		// Drops a target over 150 from src, because ranking measured from the fixed point.
		if (skillId == 2 && spirit != null && (limitRange)) {
			int dx = spirit.x - src.x;
			int dy = spirit.y - src.y;
			int dis = Actor.sin(Actor.atan2(dy, dx));
			if (dis == 0) {
				dis = Math.abs(dx);
			} else {
				dis = Math.abs(((dy) << 10) / dis);
			}
			if (dis > 150) {
				spirit = null;
			}
		}
		if (side == currentSide) {
			bossWeapons[skillId] = spirit;
			cacheLoaded[(skillId)] = true;
		}
		return spirit;
	}

}
