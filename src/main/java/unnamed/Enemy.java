/*
 * Simulates and draws a ring-shaped soft body whose particles start evenly spaced on a circle,
 * steered either by held-input flags plus an input bit mask or by per-level scripts. The
 * constructor calls spawnAt, which detaches any previous Region and builds a fresh one registered
 * with the level's world. update then runs once per frame: it reads tiles under the body, handles
 * ground contact, scripted steering, target shoves, jumps, pushes, rolling torque and crush
 * damage, and ages debris. applyDamage lowers health and, at zero, can swap the ring for loose
 * colliders; it also spawns up to 16 debris fragments that update ages and paint draws. paint
 * advances the head animation counters and renders fill, direction marker, outline and head.
 * Positions use 10-bit fixed point, and a tile spans 1 << 15 units, which is 32 pixels.
 */
package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soft-body blob used for the player as well as for scripted vehicles.
 * Steering comes from input flags or from per-level scripts.
 */
public final class Enemy {

	/** Full health in 10-bit fixed point */
	private static final int MAX_HEALTH = 100 << 10;

	/** Phases of the body */
	private static final byte ALIVE = 0, CRASHED = 1;

	/** Debris colliders shown while the body takes hits */
	private Collider[] fragments;

	/** Each element is [age, fade step] */
	private int[][] fragmentStates;

	/**
	 * Number of live entries at the front of fragments and fragmentStates; removal moves the last
	 * entry into the freed slot, so order is not kept, and spawning stops at 16.
	 */
	private int fragmentCount;

	/** Controls the frequency with which we are allowed to spawn new fragments */
	private int cooldown;

	/** 1: scripted vehicle, otherwise a player */
	public byte team;

	/** Index into game state's player arrays */
	public int playerIndex;

	/**
	 * Fill colour of a team 0 body, indexed by playerIndex, so only player indices 0 and 1 have an
	 * entry.
	 */
	private static int[] playerColors = new int[] { 0xff000000, 0xff121516 };

	/** RGB colours of the direction marker, per palette and team */
	private static final int[][][] teamPalette = new int[][][] {

		{
			{ 50, 49, 20 }, { 200, 200, 200 }
		},

		{
			{ 58, 49, 20 }, { 200, 200, 200 }
		},

		{
			{ 64, 8, 0 }, { 200, 200, 200 }
		}
	};

	/** Requested surface mode, applied to surfaceMode on the next update */
	public byte steerMode;

	/** Current surface mode: 1 clears friction, 2 sets the sticky flag */
	public byte surfaceMode;

	/**
	 * ALIVE or CRASHED; spawnAt sets ALIVE and applyDamage sets CRASHED once health reaches zero
	 * for a body allowed to crash.
	 */
	private byte phase;

	/** Radius of the body ring */
	private int baseHeight;

	/** Frames left of the hit flash */
	private int hitFlash;

	/** Vehicle can be damaged and reduced health eventually leading to death */
	public int health;

	/**
	 * Counts down once per alive update unless it holds the Integer.MIN_VALUE value set at spawn;
	 * positive values let any motion kill a unit in handleCollision and raise bounceLevel in
	 * paint, and a release rearms it to 56 only once it is below -20.
	 */
	public int attackTimer;

	/** Temporary set attack focus */
	private Region target;

	/** Frames in which target is still valid */
	private int targetTimer;

	/**
	 * True when findEdge found ground in the last update; the landing sound reads the previous
	 * frame's value before it is overwritten.
	 */
	private boolean onGround;

	/**
	 * Set by other code between updates; while true a sticky body counts as sticking without
	 * scanning its units, and update clears it at its end.
	 */
	public boolean settled;

	/**
	 * Recomputed at the start of each update from level id and stage, and also set when the body
	 * overlaps tile 13.
	 */
	public boolean finished;

	private Game level;

	/**
	 * Cached from level.scene in the constructor; its stage counter is shared with the level
	 * scripts and advanced by the steering code here.
	 */
	private Tables scene;

	/** The skeleton that defines this enemy including its particles and constraints */
	public Region body;

	/**
	 * One fill vertex per ring particle; rebuilt in each spawnAt so it matches the current body.
	 */
	private PolygonRenderer bodyFill;

	/**
	 * paint reads frameImages[team] for the head arrow, so an entry for the team is needed before
	 * a body with no other head animation is drawn.
	 */
	public static Image[][] frameImages;

	/** Head angle, a full turn is 6588397 */
	private int heading = Integer.MAX_VALUE;

	/**
	 * -1 when idle, otherwise 0 to 4 frames into the head flash started in paint; reaching 5 ends
	 * it and rearms flashDelay at 20.
	 */
	private int flashStep;

	/**
	 * Frames paint waits before trying another flash; a missed one-in-three roll sets it to 5.
	 */
	private int flashDelay;

	/**
	 * -1 when idle; 0 to 2 rise while airborne, 3 is entered on contact, 4 and 5 follow, and 6
	 * returns to -1. paint maps states 3, 4 and 5 to frames 2, 1 and 0.
	 */
	private int tiltState;

	/**
	 * Shared counter: while crashed, update counts frames towards 100; while alive, paint needs
	 * two airborne frames near the resting heading before a tilt starts.
	 */
	private int idleCounter;

	/**
	 * -1 when idle; rises to 0 and 1 during an attack and selects one of two bounce head images.
	 */
	private int bounceLevel;

	/**
	 * -1 unless hitFlash is active; then cycles 0, 1, 2 to pick both the flash colour and the
	 * overlay image drawn in paint.
	 */
	private int emoteIndex;

	/**
	 * Tile the center stood on when the nearest marker tile was last found; -1 after spawn forces
	 * a new search.
	 */
	private int lastTileX;
	private int lastTileY;

	/**
	 * Result of that search, reused while the center stays on the same tile.
	 */
	private int cachedTileX;
	private int cachedTileY;

	/**
	 * upHeld from the previous update, so a jump needs a fresh press.
	 */
	private boolean wasUpHeld;

	/**
	 * Held-input flags written by callers or by the scripted steering; clearInputs resets all
	 * five, and releaseTarget triggers a shove of the current target.
	 */
	public boolean upHeld, downHeld, leftHeld, rightHeld, releaseTarget;

	/**
	 * 0 when idle; counts frames after an up press with contact bit 2, delaying the jump until it
	 * passes 10 or the body is squashed on its second frame.
	 */
	private int wheelieFrames;

	/**
	 * Extra input bits, read once per alive update and then cleared: 0x82 pushes right, 0x44 left,
	 * 0xc0 up by 350 (otherwise 8 up by 700), and 0x20 or 0x10 steer rolling.
	 */
	public int inputMask;

	/**
	 * 0 is a plain body; 1 to 3 change ring size and push scaling and, for team 1, select a
	 * scripted driver.
	 */
	public byte vehicleType;

	/**
	 * Stores level and scene before spawnAt, which reads both; a team 1 body also requests images
	 * 516 to 530, the range paint uses for that team.
	 */
	public Enemy (final Game level, final byte team, final byte vehicleType, final int x, final int y) {

		this.level = level;
		this.team = team;
		this.vehicleType = vehicleType;
		scene = this.level.scene;

		spawnAt(x, y);

		if (this.team == 1) {

			for (int frame = 516; frame <= 530; frame++) {

				this.level.assets.requestImage(frame);
			}
		}
	}

	/**
	 * Resets all per-life state and builds a new ring; x and y are pixels shifted into fixed
	 * point, but when an old body exists its center is used instead.
	 */
	private void spawnAt (final int x, final int y) {

		// Initial center position of enemy in respawn
		Vec2 center = new Vec2(x << 10, y << 10);

		// The old body is detached first: a crashed body's particles are added to the world one by
		// one, while a live body is removed as a whole.
		if (body != null) {

			if (phase == CRASHED) {

				center = body.center();
				final int particleCount = body.particles.length;

				if (level.world != null && level.world.active) {

					for (int index = 0; index < particleCount; index++) {

						level.world.addParticle(body.particles[index]);
					}
				}

			} else {

				center = body.center();

				if (level.world != null && level.world.active) {

					level.world.removeBody(body);
				}
			}

			body.joints = null;
			body.particles = null;
			body.constraints = null;
			body.triggers = null;
			body.units = null;
			body.gates = null;
			body.regions = null;
			body.colliders = null;
			body.shapes = null;
			body.anchors = null;
		}

		phase = ALIVE;
		wheelieFrames = 0;
		inputMask = 0;
		settled = false;
		onGround = false;

		hitFlash = 0;
		health = MAX_HEALTH;
		// Integer.MIN_VALUE keeps update from counting the timer down, and as it is below -20 a
		// first release can still arm an attack.
		attackTimer = Integer.MIN_VALUE;

		flashStep = -1;
		flashDelay = 20;
		tiltState = -1;
		bounceLevel = -1;
		emoteIndex = -1;

		fragments = null;
		fragmentStates = null;
		// Sixteen slots match the fragmentCount != 16 cap in applyDamage.
		fragments = new Collider[16];
		fragmentStates = new int[16][2];
		fragmentCount = 0;

		cooldown = 0;
		// Forces paint to search again for the nearest marker tile.
		lastTileX = -1;

		body = null;
		body = new Region(0, true, true, false, false);
		body.kind = 1;
		body.owner = this;
		body.iterations = 2;

		// Radius in pixels and point count: 24 and 18 by default, 20 and 14 for type 1, 26 and 18
		// for type 2, 30 and 18 for type 3.
		baseHeight = 24;
		int segmentCount = 18;

		if (vehicleType == 1) {

			baseHeight = 20;
			segmentCount = 14;

		} else if (vehicleType == 2) {

			baseHeight = 26;

		} else if (vehicleType == 3) {

			baseHeight = 30;
		}

		Vec2[] ring = new Vec2[segmentCount];

		// Points evenly spread over a full turn
		for (int index = 0; index < segmentCount; index++) {

			// Point index sits at index * 6588397 / segmentCount around the turn, baseHeight << 10
			// out; for 18 points the step is 366022 (integer division).
			ring[index] = new Vec2(index * 6588397 / segmentCount, baseHeight << 10, false);
		}

		for (int index = 0; index < ring.length; index++) {

			// Ring points are built around the origin, so the center is added afterwards.
			ring[index].add(center);
		}

		body.build(ring, 1024);
		body.setLimits(1024, 1024, -1, -1);
		body.step();
		body.finish();

		// Only an active world receives the body; otherwise it stays unregistered.
		if (level.world != null && level.world.active) {

			level.world.addBody(body);
		}

		bodyFill = null;
		bodyFill = new PolygonRenderer((byte) 8, ring.length);

		// Both modes start equal, so the first update sees no mode change.
		surfaceMode = 0;
		steerMode = 0;
	}

	/** Hit remote unit with vehicle */
	public final void handleCollision (final Unit intruder) {

		// Inactive units and type 2 are ignored; a type 5 unit damages this body instead of dying,
		// unless level 123 is past stage 1 or the unit is in state 6.
		if (!intruder.isInactive() && intruder.type != 2) {

			if (intruder.type == 5 && (level.levelId != 123 || scene.stage <= 1) && intruder.state != 6) {

				applyDamage(Unit.damage[intruder.type]);
				return;
			}

			final long energy;

			// 52428800 is 50 * 1024 * 1024, so a motion length above about 7.07 * 1024 is enough.
			// While attackTimer is positive, any motion is enough.
			if ((energy = body.motion().squaredLength()) > 52428800L || attackTimer > 0 && energy > 0L) {

				// Only a unit whose timer is -1 awards 30 points and marks the area; others die
				// without score.
				if (intruder.timer == -1) {

					level.scores[playerIndex] += 30;
					final Vec2 position = intruder.body.particle.position;
					scene.markArea(position.x >> 10, position.y >> 10, 30, 30);
				}

				intruder.kill();
			}
		}
	}

	/**
	 * Only a live body in sticky mode (surfaceMode 2) accepts a target, and a scripted type 1
	 * vehicle is refused; the target lasts three updates unless renewed, because update counts
	 * targetTimer down and drops it at zero.
	 */
	public final void setTarget (final Region candidate) {

		if (phase == ALIVE && surfaceMode == 2) {

			if (candidate.kind == 1 && ((Enemy) candidate.owner).team == 1 &&
					((Enemy) candidate.owner).vehicleType == 1) {

				return;
			}

			target = candidate;
			targetTimer = 3;
		}
	}

	/**
	 * Runs one frame; the alive branch works in order through tiles, ground, scripts, target
	 * release, mode change, jump, push, roll and crush check, while the crashed branch only
	 * simulates the loose body. Debris ages in both phases.
	 */
	public final void update () {

		// Starts from scratch each frame, so only a matching level and stage or a tile 13 contact
		// later in this update leaves it true.
		finished = scene.stage == 6 && (level.levelId == 107 || level.levelId == 112 || level.levelId == 123 ||
				level.levelId == 128) || scene.stage == 2 && level.levelId == 133;

		if (phase == ALIVE) {

			// Reaching 300 points on level 123 stage 1 shows message 137, advances the stage and
			// kills every type 6 unit.
			if (level.levelId == 123 && scene.stage == 1 &&
					level.scores[playerIndex] >= 300) {

				scene.showMessage(137);
				scene.stage++;

				for (int index = 0; index < level.units.length; index++) {

					if (level.units[index].type == 6) {

						level.units[index].kill();
					}
				}
			}

			// On level 128, once the first two units are inactive and the last is active, being in
			// its tile column at or below its row lifts the body and requests mode 1.
			if (level.levelId == 128 && level.units[0].isInactive() && level.units[1].isInactive() && !level.units[level.units.length - 1].
					isInactive() && body.center().x >> 15 == level.units[level.units.length - 1].body.particle.position.x >> 15 &&
					body.center().y >> 15 >= level.units[level.units.length - 1].body.particle.position.y >> 15) {

				body.applyForce(new Vec2(0, -5000));
				steerMode = 1;
			}

			// Bounds are fixed-point minX, minY, maxX, maxY; >> 15 turns them into tile indices.
			final int[] bounds = body.getBounds();

			// Tile reactions run for every body except scripted vehicles of types 1 to 3.
			if (team != 1 || vehicleType == 0) {

				// Tiles covered by the bounds
				int startX = bounds[0] >> 15;
				int startY = bounds[1] >> 15;
				int maxX = bounds[2] >> 15;
				int maxY = bounds[3] >> 15;

				// Clamping keeps the loops inside the map arrays.
				startX = startX < 0 ? 0 : startX;
				startY = startY < 0 ? 0 : startY;
				maxX = maxX >= level.width ? level.width - 1 : maxX;
				maxY = maxY >= level.height ? level.height - 1 : maxY;

				final Vec2 tileCenter = new Vec2();
				byte piece;

				for (int i = startX; i <= maxX; i++) {

					for (int j = startY; j <= maxY; j++) {

						// Tiles 8, 9 and 70 react only when the body polygon contains the tile
						// center (else branch); every other tile reacts as soon as the bounding
						// box covers it.
						if ((piece = level.layers[1][i][j]) != 8 && piece != 9 && piece != 70) {

							if (piece == 13) {

								finished = true;

							} else if (piece == 43) {

								// Tile 43 counts as collected and is cleared; if it matches a
								// spawn point, the achievement for this level index and that spawn
								// point index is unlocked and the reward is shown to player 0.
								level.collected[playerIndex]++;
								level.layers[1][i][j] = -1;
								int[] reward = null;

								for (int k = 0; k < level.game.spawnPoints.length; k++) {

									if (level.game.spawnPoints[k][0] == i && level.game.spawnPoints[k][1] == j) {

										int levelIndex = -1;

										// levelIndex stays -1 when the level id is not in
										// Text.levelIds.
										for (int l = 0; l < Text.levelIds.length; l++) {

											if (Text.levelIds[l] == level.levelId) {

												levelIndex = l;
												break;
											}
										}

										reward = level.game.unlockAchievement(levelIndex, k);
									}
								}

								if (playerIndex == 0) {

									scene.showPickup(reward);
								}

							} else if (level.columnMarks[i] && level.rowMarks[j]) {

								// A tile counts as a key only when both its column and row are
								// marked, and marks are shared by all keys, so the list is
								// searched for an exact match.
								boolean found = false;

								for (int k = 0; k < level.pickupCount; k++) {

									if (level.pickups[k][0] == i && level.pickups[k][1] == j) {

										final short gateId = level.pickups[k][2];
										found = true;

										if (playerIndex == 0) {

											scene.showMessage(gateId);
										}

										// Remove all keys of this gate close to the touched one
										for (int l = 0; l < level.pickupCount; l++) {

											if (level.pickups[l][2] == gateId && level.pickups[l][0] >= i - 4 && level.
													pickups[l][0] <= i + 4 && level.pickups[l][1] >= j - 4 && level.pickups[l][1] <= j + 4) {

												level.columnMarks[level.pickups[l][0]] = level.rowMarks[level.pickups[l][1]] = false;
												// Removal moves the last key into slot l and l--
												// checks that slot again; unmarking may clear a row
												// or column another key still needs, which the
												// rebuild below restores.
												level.pickupCount--;

												if (l != level.pickupCount) {

													level.pickups[l] = level.pickups[level.pickupCount];
												}

												level.pickups[level.pickupCount] = null;
												l--;
											}
										}

										break;
									}
								}

								if (found) {

									// Rebuild the open rows and columns from the remaining keys
									for (int l = 0; l < level.pickupCount; l++) {

										level.columnMarks[level.pickups[l][0]] = level.rowMarks[level.pickups[l][1]] = true;
									}
								}
							}

						} else {

							// Tile center in fixed point: tile i starts at i << 15 and 16384 is
							// half a tile.
							tileCenter.x = (i << 15) + 16384;
							tileCenter.y = (j << 15) + 16384;

							if (body.containsPoint(tileCenter)) {

								if (piece == 8) {

									if (playerIndex == 0) {

										level.game.playSound(1, false);
										scene.markEffect(tileCenter.x >> 10, tileCenter.y >> 10, 5);
									}

									// Tile 8 restores 10 health units (10240 in fixed point),
									// capped at MAX_HEALTH.
									health += 10240;

									if (health > MAX_HEALTH) {

										health = MAX_HEALTH;
									}

								} else if (piece == 9) {

									if (playerIndex == 0) {

										level.game.playSound(2, false);
										scene.markEffect(tileCenter.x >> 10, tileCenter.y >> 10, 4);
									}

									// Tile 9 adds 10 points and marks the area.
									level.scores[playerIndex] += 10;
									scene.markArea(tileCenter.x >> 10, tileCenter.y >> 10, 10, 10);

								} else { // piece == 70

									// Tile 70 unlocks the level achievement with spawn index -1,
									// draws text 137 with its last row extended by a space and the
									// level's tile code, and sets level.stage to 6.
									int levelIndex = -1;

									for (int k = 0; k < Text.levelIds.length; k++) {

										if (Text.levelIds[k] == level.levelId) {

											levelIndex = k;
											break;
										}
									}

									level.game.unlockAchievement(levelIndex, -1);

									level.layers[1][i][j] = -1;

									final byte[][] text = level.texts.rowsOf(137);
									final byte[][] texts = new byte[text.length][];
									// Copies all rows but the last, which is rebuilt below.
									System.arraycopy(text, 0, texts, 0, text.length - 1);

									// Last line gets the level name appended
									texts[texts.length - 1] = Text.joinRows(new byte[][] {
										text[text.length - 1], new byte[] { (byte) Text.charMaps[3].indexOf(' ') },
										Text.numberBytes(3, Main.tileCodes[levelIndex])
									});

									scene.textX = 0;
									scene.textY = -11;

									level.assets.drawRows(texts, 3, 3, 0xff4f4f4f, GameCanvas.screenHeight / 2 - 20);
									level.stage = 6;
								}

								// Each contained tile of these three kinds is cleared so it reacts
								// only once.
								level.layers[1][i][j] = -1;
							}
						}
					}
				}
			}

			// The Integer.MIN_VALUE value is left alone, so the counter can never wrap to a large
			// positive value.
			if (attackTimer != Integer.MIN_VALUE) {

				attackTimer--;
			}

			if (target != null) {

				// Forget target after timeout
				targetTimer--;

				if (targetTimer == 0) {

					target = null;
				}
			}

			// -1 means no ground edge for these bounds; otherwise edge is a tile row, as edge << 5
			// gives pixels and edge << 15 fixed point.
			final int edge = level.findEdge(bounds);

			if (edge != -1) {

				final int[] rBounds = scene.viewRect;

				// Sounds and effects only play while the bounds overlap viewRect.
				if (rBounds[2] >= bounds[0] && rBounds[0] <= bounds[2] && rBounds[3] >= bounds[1] && rBounds[1] <= bounds[3]) {

					// The landing sound needs a previous frame off the ground, a motion length
					// above 10240, and overlap with viewRect.
					if (!onGround && body.motion().length() > 10240) {

						level.game.playSound(7, false);

						if (scene.detailLevel > 0) {

							int cx = body.center().x >> 10;
							final int column = cx >> 5;

							// Find a solid tile near the center for the landing effect
							if (!level.isSolid(column, edge)) {

								final int startX = body.getBounds()[0] >> 15;
								int i;

								// Scans left to the bounds' left tile, then right to the right
								// tile; if neither finds solid ground, i ends one past the right
								// tile and the effect is placed there.
								for (i = column - 1; i >= startX && !level.isSolid(i, edge); i--) {
								}

								if (!level.isSolid(i, edge)) {

									final int endX = body.getBounds()[2] >> 15;

									for (i = column + 1; i <= endX && !level.isSolid(i, edge); i++) {
									}
								}

								cx = (i << 5) + 16;
							}

							scene.markEffect(cx, edge << 5, 2);
						}
					}

					// A pulse appears while the top of the bounds lies above the edge row.
					if (scene.detailLevel > 1 && body.getBounds()[1] >> 15 < edge) {

						scene.pulse(body.center().x >> 10, edge << 5, 16, 1);
					}
				}

				onGround = true;
				// Ground is refreshed every frame, so onGround drops back to false as soon as
				// findEdge returns -1.
				body.moveTo(edge << 15, 200, 5, false);

				// Scene variant 2 drains 2 health units (2048) each grounded frame.
				if (scene.variant == 2) {

					applyDamage(2048);
				}

			} else {

				onGround = false;
			}

			// Scripted vehicles drop every held input each frame and set them again from the
			// script below.
			if (team == 1 && vehicleType > 0) { // Scripted vehicle

				clearInputs();

				switch (vehicleType) {

					case 1: {

						final Vec2 center = body.center();

						// Tile 13 under a type 1 vehicle's center shows message 80.
						if (level.layers[1][center.x >> 15][center.y >> 15] == 13) {

							scene.showMessage(80);
						}

						// scene.stage is shared through Tables. Stages 4 and 5 fall back to 2, and
						// stage 8 falls back to 7, when the vehicle drops off its path.
						switch (scene.stage) {

							// Stages 1 to 3 drive right to columns 10, 13 and past 28 in modes 0,
							// 2, 0; stage 4 climbs to row 5; stage 5 goes left below column 27;
							// stage 6 drops left to column 22; stage 7 climbs to row 1; stage 8
							// drives right to row 18; stage 9 keeps driving right in sticky mode.
							case 1:
								steerMode = 0;
								rightHeld = true;

								if (body.center().x >> 15 >= 10) {

									scene.stage++;
								}

								break;

							case 2:
								steerMode = 2;
								rightHeld = true;

								if (body.center().x >> 15 >= 13) {

									scene.stage++;
								}

								break;

							case 3:
								steerMode = 0;
								rightHeld = true;

								if (body.center().x >> 15 > 28) {

									scene.stage++;
								}

								break;

							case 4:
								steerMode = 2;
								rightHeld = true;
								upHeld = true;

								if (body.center().y >> 15 <= 5) {

									scene.stage++;

								} else if (body.center().x >> 15 < 29 && body.center().y >> 15 >= 10) {

									scene.stage = 2;
								}

								break;

							case 5:
								steerMode = 2;
								leftHeld = true;
								upHeld = true;

								if (body.center().x >> 15 < 27) {

									scene.stage++;

								} else if (body.center().x >> 15 < 29 && body.center().y >> 15 >= 10) {

									scene.stage = 2;
								}

								break;

							case 6:
								steerMode = 0;
								downHeld = true;
								leftHeld = true;

								if (body.center().x >> 15 <= 22) {

									scene.stage++;
								}

								break;

							case 7:
								steerMode = 2;
								upHeld = true;
								leftHeld = true;

								if (body.center().y >> 15 <= 1) {

									scene.stage++;
								}

								break;

							case 8:
								steerMode = 0;
								rightHeld = true;

								if (body.center().y >> 15 >= 18) {

									scene.stage++;

								} else if (body.center().x >> 15 <= 30 && body.center().y >> 15 >= 5) {

									scene.stage = 7;
								}

								break;

							case 9:
								steerMode = 2;
								rightHeld = true;

								break;

							default:
								break;
						}

						break;
					}

					// Type 2 moves stage 0 to 1 and chases player 0 in sticky mode only while the
					// stage is 1.
					case 2: {

						if (scene.stage == 0) {

							scene.stage = 1;
						}

						if (scene.stage == 1) {

							// Drive toward the first player
							final Enemy player = level.enemies[0];
							steerMode = 2;

							final Vec2 heroPosition = player.body.center();
							final Vec2 position = body.center();
							final Vec2 distance = heroPosition.difference(position);

							// While the player is higher and above row 15, it holds up and leans
							// toward the player's side of column 7, staying within columns 1 and
							// 13.
							if (heroPosition.y < position.y && position.y >> 15 > 1 && heroPosition.y >> 15 < 15) {

								final int heroX = heroPosition.x >> 15;
								final int x = position.x >> 15;

								if (heroX < 7) {

									if (x > 1) {

										leftHeld = true;
									}

									upHeld = true;

								} else if (heroX > 7) {

									if (x < 13) {

										rightHeld = true;
									}

									upHeld = true;
								}

								break;
							}

							// Otherwise holds the directions that shrink the distance on each
							// axis; y grows downward, so a positive distance.y holds down.
							if (distance.x > 0) {

								rightHeld = true;

							} else if (distance.x < 0) {

								leftHeld = true;
							}

							if (distance.y > 0) {

								downHeld = true;

							} else if (distance.y < 0) {

								upHeld = true;
							}
						}

						break;
					}

					case 3: {

						// Type 3 keeps both gates closed while stage is 0; from then on it forces
						// stage 1, resets both gates' modes whenever gate 0 is closed, and chases
						// player 0.
						if (scene.stage == 0) {

							level.gates[0].open = false;
							level.gates[1].open = false;
							break;
						}

						scene.stage = 1;

						if (!level.gates[0].open) {

							level.gates[0].setMode((byte) 0, 0);
							level.gates[1].setMode((byte) 0, 0);
						}

						// Drive toward the first player
						final Enemy player = level.enemies[0];
						steerMode = 2;

						final Vec2 heroPosition = player.body.center();
						final Vec2 position = body.center();
						final Vec2 distance = heroPosition.difference(position);

						if (distance.x > 0) {

							rightHeld = true;

						} else if (distance.x < 0) {

							leftHeld = true;
						}

						// Without a target, below row 5 it only holds up.
						if (target == null && position.y >> 15 > 5) {

							upHeld = true;
							break;
						}

						if (distance.y > 0) {

							downHeld = true;

						} else if (distance.y < 0) {

							upHeld = true;
						}

						break;
					}

					default:
						break;
				}
			}

			// Level scripts run after the vehicle scripts and override inputs of any body on that
			// level; level 93 drives right in mode 2 until column 7, then keeps right, releases in
			// mode 0 at stage 2, and calls advance each frame from stage 3.
			if (level.levelId == 93) {

				if (scene.stage == 0) {

					rightHeld = true;
					steerMode = 2;

					if (body.center().x >> 15 >= 7) {

						scene.stage++;
						scene.showMessage(9);
					}

				} else if (scene.stage == 1) {

					rightHeld = true;

				} else if (scene.stage == 2) {

					steerMode = 0;
					rightHeld = false;

				} else if (scene.stage >= 3) {

					scene.advance();
					rightHeld = true;
				}

			} else if (level.levelId == 90 && team == 0) {

				// A team 0 body on level 90 passing x 206438 at stage 0 moves to stage 1, loses
				// its current motion and shows message 74.
				if (scene.stage == 0 && body.center().x > 206438) {

					scene.stage = 1;

					// Drop the current motion of every particle
					for (int index = 0; index < body.particles.length; index++) {

						body.particles[index].previous.copyFrom(body.particles[index].position);
					}

					scene.showMessage(74);
				}

			} else if (level.levelId == 134 && scene.stage == 1) {

				// Level 134 stage 1 replaces all inputs with a right roll in mode 0.
				clearInputs();
				rightHeld = true;
				steerMode = 0;
			}

			// Releasing with a target shoves it along the line from this center to its center; an
			// enemy target is stopped first, and player 0 hears a sound.
			if (releaseTarget && target != null) {

				if (playerIndex == 0) {

					level.game.playSound(0, false);
				}

				final Vec2 deflect = target.center().difference(body.center());
				final boolean isEnemy = target.kind == 1;
				final boolean smallChunk = isEnemy && ((Enemy) target.owner).vehicleType == 2;
				final boolean crowded = isEnemy && ((Enemy) target.owner).vehicleType == 3;

				if (isEnemy) {

					((Enemy) target.owner).body.stop();
				}

				// Shove factor: 200 for a type 2 enemy, 100 for other enemies, 400 for other
				// regions.
				deflect.scale(smallChunk ? 200 : isEnemy ? 100 : 400);

				target.applyImpulse(deflect);

				// Recoil in the opposite direction
				deflect.scale(smallChunk || crowded ? -512 : !isEnemy ? -256 : -1024);
				// The recoil factor applies to the already scaled vector; e.g. a non-enemy target
				// gets 400 then -256, a type 2 enemy 200 then -512.
				body.applyImpulse(deflect);
				body.stop();

				// attackTimer 0 keeps the rearm check below from firing until it counts down past
				// -20, 21 updates later.
				target = null;
				attackTimer = 0;
			}

			// Releasing without a target, once the last attack is over, opens a 56-frame attack
			// window.
			if (releaseTarget && attackTimer < -20) {

				attackTimer = 56;
			}

			// Leaving sticky mode stops the body before the new mode is applied.
			if (steerMode != surfaceMode) {

				if (steerMode != 2 && surfaceMode == 2) {

					body.stop();
				}

				surfaceMode = steerMode;
			}

			boolean jump = false;
			final Vec2 velocity = body.velocity();

			// A jump needs contact bit 1, a new press of up, and a velocity within 45 degrees
			// of +y (|x| < y). With contact bit 2 set, it starts the wheelie count instead.
			if (wheelieFrames == 0 && upHeld && !wasUpHeld && (body.contactFlags & 1) != 0 && velocity.x < velocity.y
					&& velocity.x > -velocity.y && velocity.y > 0) {

				if ((body.contactFlags & 2) == 0) {

					jump = true;

				} else {

					wheelieFrames = 1;
				}

			} else if (!upHeld) {

				wheelieFrames = 0;
			}

			if (wheelieFrames > 0) {

				final int[] jumpBounds = body.getBounds();

				// On the second wheelie frame a squashed body jumps at once, otherwise on the
				// eleventh; for baseHeight 24 the height limit is 24576 * 14 / 10 = 34406.
				if (++wheelieFrames > 10 || wheelieFrames == 2 && jumpBounds[3] - jumpBounds[1] < (baseHeight << 10) * 14 / 10) {

					jump = true;
					wheelieFrames = 0;
				}
			}

			wasUpHeld = upHeld;

			// Mode 1 removes friction; every other mode uses 1024, which is 1.0.
			if (surfaceMode == 1) {

				body.friction = 0;

			} else {

				body.friction = 1024;
			}

			// Flag bit 1 on the body carries sticky mode to the physics.
			if (surfaceMode == 2) {

				body.flags |= 1;

			} else {

				body.flags &= ~1;
			}

			// The jump adds upward velocity to particles without flag bit 1, in proportion to
			// their height above the lowest particle, scaled by grounded / (span * count): more
			// grounded particles strengthen it, a taller spread weakens it.
			if (jump && !velocity.isZero()) {

				final Vec2 up = new Vec2(0, -1024);
				int min = Integer.MAX_VALUE;
				int max = Integer.MIN_VALUE;
				int grounded = 0;
				final int count = body.particles.length;
				final int[] heights = new int[count];

				// Project particles onto the up direction
				for (int index = 0; index < count; index++) {

					// Projection onto up (0, -1024) equals -y, so a higher particle gets a larger
					// value.
					heights[index] = body.particles[index].position.x * up.x + body.particles[index].position.y * up.y >> 10;

					if (heights[index] < min) {

						min = heights[index];
					}

					if (heights[index] > max) {

						max = heights[index];
					}

					if ((body.particles[index].flags & 1) != 0) {

						grounded++;
					}
				}

				final int span = max - min;

				// A zero span or no grounded particle skips the jump, which also avoids dividing
				// by zero.
				if (span != 0 && grounded > 0) {

					if (playerIndex == 0) {

						level.game.playSound(0, false);
					}

					up.scale(25000);
					up.scale((int) (((long) grounded << 20) / ((long) span * count)));

					for (int index = 0; index < count; index++) {

						if ((body.particles[index].flags & 1) == 0) {

							heights[index] -= min;
							final Vec2 acceleration = body.particles[index].velocity;
							acceleration.x = (int) (acceleration.x + ((long) up.x * heights[index] >> 10));
							acceleration.y = (int) (acceleration.y + ((long) up.y * heights[index] >> 10));
						}
					}
				}

				if (surfaceMode == 2) {

					body.stop();
				}
			}

			// Sticking needs sticky mode plus either settled or a unit with something attached.
			boolean sticking;

			if (surfaceMode == 2) {

				if (!settled) {

					sticking = false;

					for (int index = 0; index < body.unitCount; index++) {

						if (body.units[index].attached != null) {

							sticking = true;
							break;
						}
					}

				} else {

					sticking = true;
				}

			} else {

				sticking = false;
			}

			final Vec2 push = new Vec2();

			// Horizontal push is 150 when sticking, 100 on ground without contact bit 2, otherwise
			// 50; vehicle types scale it afterwards.
			if (leftHeld || rightHeld) {

				push.addComponents((leftHeld ? -1 : rightHeld ? 1 : 0) * (sticking ? 150 : onGround && (body.contactFlags & 2) == 0
						? 100 : 50), 0);
			}

			if (upHeld) {

				if (sticking) {

					if (velocity.y < 0) {

						push.addComponents(0, -350);

					} else if (!velocity.isZero()) {

						// While sticking and not moving up, the up push is -350 * |vx| / |v|, so
						// climbing weakens as motion turns vertical; e.g. velocity (3, 4) gives
						// -350 * 3 / 5 = -210.
						push.addComponents(0, (int) (-350L * (velocity.x < 0 ? -velocity.x : velocity.x) / velocity.length()));
					}

				} else if (!onGround) {

					push.addComponents(0, -100);
				}
			}

			if (wheelieFrames > 0) {

				push.addComponents(0, 1000);

			} else if (downHeld) {

				push.addComponents(0, (body.contactFlags & 2) != 0 ? 500 : onGround ? 400 : 100);
			}

			if ((inputMask & 0x82) != 0) {

				push.addComponents(150, 0);
			}

			if ((inputMask & 0x44) != 0) {

				push.addComponents(-150, 0);
			}

			if ((inputMask & 0xc0) != 0) {

				push.addComponents(0, -350);

			} else if ((inputMask & 8) != 0) {

				push.addComponents(0, -700);
			}

			// Type 1 scales the whole push by 1945, types 2 and 3 by 1331; type 0 is left
			// unscaled.
			if (vehicleType == 1) {

				push.scale(1945);

			} else if (vehicleType == 2 || vehicleType == 3) {

				push.scale(1331);
			}

			if (!push.isZero()) {

				for (int index = 0; index < body.particles.length; index++) {

					final Particle particle = body.particles[index];

					// Particles with flag bit 1 or 4 set, or with mass Integer.MAX_VALUE, are not
					// pushed.
					if ((particle.flags & 5) == 0 && particle.mass != Integer.MAX_VALUE) {

						particle.velocity.x += push.x;
						particle.velocity.y += push.y;
					}
				}
			}

			// steer.x comes from leftHeld, rightHeld or mask bits 0x20 and 0x10, and steer.y from upHeld or
			// downHeld. Rolling is skipped when steer is exactly (0, -1) and velocity.y is
			// positive.
			Vec2 steer;

			// Roll the body around its center while touching ground
			if ((body.contactFlags & 1) != 0 && !(steer = new Vec2(!leftHeld && (inputMask & 0x20) == 0
					? !rightHeld && (inputMask & 0x10) == 0 ? 0 : 1 : -1, upHeld ? -1 : downHeld ? 1 : 0)).isZero()
					&& !velocity.isZero()
					&& (steer.x != 0 || steer.y != -1 || velocity.y <= 0 || velocity.x >= velocity.y && velocity.x <= -velocity.y)) {

				// The sign of velocity cross steer picks the spin direction; each particle's kick
				// is perpendicular to its offset, of length torque / |offset| times |offset| >>
				// 10, so every particle gets about 200 or 300 whatever its distance.
				final int cross = velocity.cross(steer);
				final int sign = cross > 0 ? -1 : cross < 0 ? 1 : 0;
				final Vec2 center = body.center();
				final int torque = sign * (!sticking && body.unitCount != 0 ? 200 : 300) << 10;
				final int count = body.particles.length;

				for (int index = 0; index < count; index++) {

					final Particle particle = body.particles[index];
					final int tx = -particle.position.y + center.y;
					final int ty = particle.position.x - center.x;

					// Particles on the horizontal or vertical line through the center are skipped.
					if (tx != 0 && ty != 0) {

						final int strength = torque / RandomSource.length(tx, ty);
						particle.velocity.x += tx * strength >> 10;
						particle.velocity.y += ty * strength >> 10;
					}
				}
			}

			inputMask = 0;

			// Level 128 skips the crush check; area is made positive because its sign may follow
			// the ring's winding.
			if (level.levelId != 128) {

				int area;

				if ((area = body.area()) < 0) {

					area = -area;
				}

				// Crushed to less than half its size
				if (area < body.restArea >> 1) {

					applyDamage(MAX_HEALTH);
				}
			}

		} else if (phase == CRASHED) {

			// The crashed ring keeps moving on its own after leaving the world.
			body.settled = true;
			body.integrate();
			body.solve();

			// Past 100 crashed frames, a team 0 body sets level.stage to 2 on each update, and a
			// type 3 vehicle shows message 168 while player 0 is alive and not finished.
			if (idleCounter++ >= 100) {

				if (team == 0) {

					level.stage = 2;

				} else if (vehicleType == 3 && level.enemies[0].phase == ALIVE && !level.enemies[0].finished) {

					scene.showMessage(168);
				}
			}
		}

		// Debris runs only above detail level 1 or on level 84, the same test paint and
		// applyDamage use.
		if (scene.detailLevel > 1 || level.levelId == 84) {

			for (int index = 0; index != fragmentCount; index++) {

				final int[] state = fragmentStates[index];
				final int[] rBounds = scene.viewRect;
				final int[] bounds = fragments[index].getBounds();

				// Fade out debris that left the view
				if (!(rBounds[2] >= bounds[0] && rBounds[0] <= bounds[2] && rBounds[3] >= bounds[1] && rBounds[1] <= bounds[3])) {

					// Leaving the view sets age 30 and step 3, so the fragment is removed later in
					// this same pass.
					state[0] = 30;
					state[1] = 3;
				}

				// Age 30 means fading; after step 4 the fragment leaves the world, the last entry
				// is moved into its slot and index-- checks that slot again.
				if (state[0] == 30) {

					if (++state[1] == 4) {

						level.world.remove(fragments[index].handle);
						fragmentCount--;

						if (index != fragmentCount) {

							fragments[index] = fragments[fragmentCount];
							state[0] = fragmentStates[fragmentCount][0];
							state[1] = fragmentStates[fragmentCount][1];
						}

						fragments[fragmentCount] = null;
						index--;
					}

				} else if (state[0] < 29 || (fragments[index].particle.flags & 1) != 0) {

					// Age climbs freely to 29, then waits there until the fragment particle has
					// flag bit 1 before reaching 30.
					state[0]++;
				}
			}

			// A cooldown of 2 blocks new debris for the next two updates.
			if (cooldown > 0) {

				cooldown--;
			}
		}

		settled = false;
	}

	public final boolean isCrashed () {

		if (phase == CRASHED) {

			return true;
		}

		return false;
	}

	/**
	 * Subtracts impact in 10-bit health units and starts a two-frame hit flash; at zero, only a
	 * live player body or a scripted type 0 or 3 vehicle crashes, so types 1 and 2 keep running at
	 * zero health. Debris spawns on any call that passes the cooldown.
	 */
	public final void applyDamage (final int impact) {

		if (playerIndex == 0) {

			level.game.vibrate(Main.frameDelay / Main.speedLevel);
		}

		hitFlash = 2;
		health -= impact;

		if (health <= 0) {

			health = 0;

			if (phase == ALIVE && (team != 1 || vehicleType == 0 || vehicleType == 3)) {

				final int[] rBounds = scene.viewRect;
				final int[] bounds = body.getBounds();

				if (rBounds[2] >= bounds[0] && rBounds[0] <= bounds[2] && rBounds[3] >= bounds[1] && rBounds[1] <= bounds[3]) {

					level.game.playSound(4, false);
				}

				phase = CRASHED;
				idleCounter = 0;
				// The ring leaves the world and each particle becomes its own collider owned by
				// this body; kind 6 is set for all but a team 1 type 3 vehicle.
				level.world.removeBody(body);

				final int particleCount = body.particles.length;

				// Every particle falls apart on its own
				for (int index = 0; index < particleCount; index++) {

					final Collider part = new Collider(body.particles[index], 4096);

					if (team != 1 || vehicleType == 0) {

						part.kind = 6;
					}

					part.owner = this;
					level.world.addCollider(part);
				}
			}
		}

		if ((scene.detailLevel > 1 || level.levelId == 84) && cooldown == 0) {

			cooldown = 2;

			int count;

			// One fragment per whole health unit of impact, at least one; 2048 gives 2, while
			// larger hits stop at the 16-slot cap.
			if ((count = impact >> 10) == 0) {

				count = 1;
			}

			final int[] bounds = body.getBounds();

			for (int index = 0; fragmentCount != 16 && index < count; index++) {

				// Spawn point is random inside the bounds inset 5 px on each side and 10 px at the
				// bottom; roll % (max + 1 - min) + min maps the non-negative roll into that range.
				final int minX = bounds[0] + 5120;
				final int maxX = bounds[2] - 5120;
				int roll;

				if ((roll = RandomSource.random.nextInt()) < 0) {

					roll = -roll;
				}

				final int x = roll % (maxX + 1 - minX) + minX;
				final int minY = bounds[1] + 5120;
				final int maxY = bounds[3] - 10240;

				if ((roll = RandomSource.random.nextInt()) < 0) {

					roll = -roll;
				}

				final Particle particle = new Particle(new Vec2(x, roll % (maxY + 1 - minY) + minY), 2048);

				if ((roll = RandomSource.random.nextInt()) < 0) {

					roll = -roll;
				}

				// previous is offset -3 to +3 px horizontally and 2 to 3 px downward, so the
				// fragment starts moving up and sideways.
				particle.previous.x = particle.position.x + (roll % 6145 - 3072);

				if ((roll = RandomSource.random.nextInt()) < 0) {

					roll = -roll;
				}

				particle.previous.y = particle.position.y + (roll % 1025 + 2048);

				fragments[fragmentCount] = new Collider(particle, 5120);
				fragments[fragmentCount].visible = true;
				level.world.addCollider(fragments[fragmentCount]);
				fragmentStates[fragmentCount][0] = 0;
				fragmentStates[fragmentCount][1] = 0;
				fragmentCount++;
			}
		}
	}

	/**
	 * Resets the five held-input flags but not inputMask, which update clears itself.
	 */
	public final void clearInputs () {

		releaseTarget = false;
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
	}

	/**
	 * Draws debris, then a live body's fill, marker, outline and head, or one dot per particle of
	 * a crashed body; the head animation counters advance here, once per paint.
	 */
	public final void paint (final Graphics g) {

		if (scene.detailLevel > 1 || level.levelId == 84) {

			g.setColor(74, 0, 0);

			for (int index = 0; index != fragmentCount; index++) {

				final int x = fragments[index].particle.position.x >> 10;
				final int y = fragments[index].particle.position.y >> 10;

				// Fading fragments shrink: steps 0 to 3 give radii 4, 3, 2 and 1 px. Younger ones
				// use image 118 up to age 15 and 129 after.
				if (fragmentStates[index][0] == 30) {

					final int radius = 5 * (5 - fragmentStates[index][1]) / 6 << 10 >> 10;
					g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);

				} else {

					g.drawImage(level.assets.loadImage(fragmentStates[index][0] > 15 ? 129 : 118), x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}

		// Player or enemy is currently "alive"
		if (phase == ALIVE) {

			// Ground dust appears on about half the frames while grounded and scene flag bit 1 is
			// clear.
			if (onGround && scene.detailLevel > 1 && (scene.flags & 1) == 0) {

				int roll;

				if ((roll = RandomSource.random.nextInt()) < 0) {

					roll = -roll;
				}

				if (roll % 2 == 0) {

					final Vec2 center = body.center();
					scene.pulse(center.x >> 10, center.y >> 10, 0, 2);
				}
			}

			if (flashStep == -1) {

				// 1647099 is a quarter of the 6588397 turn. The flash only starts within 183011
				// (1/36 turn) of it, with contact bit 1 set, after the delay, and with motion()
				// shorter than 1024.
				final int delta = 1647099 - heading;

				if (flashDelay == 0 && (body.contactFlags & 1) != 0 && delta < 183011 && delta > -183011) {

					if (body.motion().length() < 1024) {

						int roll;

						if ((roll = RandomSource.random.nextInt()) < 0) {

							roll = -roll;
						}

						if (roll % 3 == 0) {

							flashStep = 0;

						} else {

							flashDelay = 5;
						}
					}
				}

			} else {

				flashStep++;

				if (flashStep == 5) {

					flashStep = -1;
					flashDelay = 20;
					heading = 1647099;
				}
			}

			if (flashDelay > 0) {

				flashDelay--;
			}

			// While attackTimer is positive, bounceLevel rises to at most 1. Afterwards it drops
			// one per frame back to -1.
			if (attackTimer > 0) {

				heading = 1647099;
				tiltState = -1;

				if (bounceLevel < 1) {

					bounceLevel++;
				}

			} else if (bounceLevel > -1) {

				bounceLevel--;

			} else if (tiltState == -1 && (body.contactFlags & 1) == 0) {

				final int delta;

				// An airborne body whose heading stays within 253399 of the quarter turn for two
				// frames starts the tilt sequence.
				if ((delta = 1647099 - heading) < 253399 && delta > -253399) {

					idleCounter++;

					if (idleCounter == 2) {

						tiltState = 0;
						idleCounter = 0;
					}
				}

			} else if (tiltState < 2 && tiltState > -1) {

				tiltState++;

			} else if (tiltState == 2 && (body.contactFlags & 1) != 0) {

				tiltState = 3;

			} else if (tiltState > 2) {

				tiltState++;

				if (tiltState == 6) {

					tiltState = -1;
					idleCounter = 0;
				}

			} else {

				// Any other case resets the airborne count.
				idleCounter = 0;
			}

			// Head follows the direction of movement, eased over a few frames
			if (tiltState == -1 && bounceLevel == -1 && emoteIndex == -1) {

				if (flashStep == -1) {

					final Vec2 velocity;

					// A zero velocity is replaced by (0, 1024), so angle() gets a non-zero vector.
					if ((velocity = body.velocity()).isZero()) {

						velocity.y = 1024;
					}

					final int angle = velocity.angle();

					if (heading == Integer.MAX_VALUE) {

						heading = angle;

					} else {

						int delta;

						// Wraps the difference into half a turn either way and moves a sixth of
						// it; heading 100000 and angle 6500000 give delta -188397 and a new
						// heading of 100000 - 31399 = 68601.
						if ((delta = angle - heading) < -3294198) {

							delta += 6588397;

						} else if (delta > 3294198) {

							delta -= 6588397;
						}

						int tilt = heading + delta / 6;

						while (tilt < 0) {

							tilt += 6588397;
						}

						while (tilt >= 6588397) {

							tilt -= 6588397;
						}

						heading = tilt;
					}
				}

			} else {

				heading = 1647099;
			}

			bodyFill.triangulate(body.particles, body.center());

			int fillColor;

			if (team == 1) {

				fillColor = 0xff999999;

			} else {

				fillColor = playerColors[playerIndex];
			}

			if (hitFlash > 0) {

				if (emoteIndex++ == 2) {

					emoteIndex = 0;
				}

				int[] flashColors = new int[] { 0xffff0000, 0xffb10000, 0xff5a0000 };
				fillColor = flashColors[emoteIndex];
				hitFlash--;

			} else {

				emoteIndex = -1;
			}

			bodyFill.fill(g, fillColor);

			if (scene.detailLevel > 1 && emoteIndex == -1) {

				final Vec2 center = body.center();
				final int x = center.x >> 15;
				final int y = center.y >> 15;
				byte tile;

				// The marker is drawn only when the center's tile is inside the map and its layer
				// 0 value is not blocked.
				if (x >= 0 && y >= 0 && x < level.width && y < level.height && (tile = level.layers[0][x][y]) > -1
						&& !Game.blocked[tile]) {

					final int pCount = body.particles.length;
					int closestI = -1, closestJ = 0;

					// Reuse the nearest visible tile while standing on the same tile
					if (lastTileX == x && lastTileY == y) {

						closestI = cachedTileX;
						closestJ = cachedTileY;

					} else {

						// Searches a 17 by 17 window, clipped to the map, for the nearest tile of
						// 8, 9, 30 or 36 in layer 0 or 37 in layer 2 that scene reports in line of
						// sight, ranked by squared tile distance.
						int minDistance = Integer.MAX_VALUE;
						final int startX = x - 8;
						final int startY = y - 8;
						final int endX = x + 8;
						final int endY = y + 8;

						final int x1 = startX < 0 ? 0 : startX;
						final int y1 = startY < 0 ? 0 : startY;
						final int x2 = endX >= level.width ? level.width - 1 : endX;
						final int y2 = endY >= level.height ? level.height - 1 : endY;

						for (int i = x1; i <= x2; i++) {

							for (int j = y1; j <= y2; j++) {

								final byte found;

								if (((found = level.layers[0][i][j]) == 8 || found == 9 || found == 30 || found == 36
										|| level.layers[2][i][j] == 37)
										&& scene.hasLineOfSight(center.x, center.y, i << 15, j << 15)) {

									final int di = i - x;
									final int dj = j - y;
									final int distance;

									if ((distance = di * di + dj * dj) < minDistance) {

										closestI = i;
										closestJ = j;
										minDistance = distance;
									}
								}
							}
						}
					}

					// When nothing is found the cache stays as it was, so the next frame searches
					// again.
					if (closestI != -1) {

						lastTileX = x;
						lastTileY = y;
						cachedTileX = closestI;
						cachedTileY = closestJ;

						final int dx = (closestI << 15) + 16384 - center.x;
						final int dy = (closestJ << 15) + 16384 - center.y;
						final int magnitude = RandomSource.length(dx, dy);
						// Unit direction to the tile center in 10-bit fixed point.
						final int nx = (int) (((long) dx << 10) / magnitude);
						final int ny = (int) (((long) dy << 10) / magnitude);

						g.setColor(teamPalette[scene.variant][team][0], teamPalette[scene.variant][team][1],
								teamPalette[scene.variant][team][2]);

						// Three trailing indices start at the last particles, so the first steps
						// wrap around and each step checks the edge from twoBack to oneBack with
						// p3 and p0 as neighbours.
						int oneBack = pCount - 1;
						int twoBack = pCount - 2;
						int threeBack = pCount - 3;

						// Mark the outer edge that faces the tile
						for (int k = 0; k < pCount; k++) {

							final Vec2 p0 = body.particles[k].position;
							final Vec2 p1 = body.particles[oneBack].position;
							final Vec2 p2 = body.particles[twoBack].position;
							final Vec2 p3 = body.particles[threeBack].position;

							final int ex = p1.y - p2.y;
							final int ey = p2.x - p1.x;

							// An edge gets a dot when its normal (ex, ey) has a positive dot with
							// the tile direction and both neighbours pass the side tests.
							if (ex * nx + ey * ny > 0 && ey * (p0.x - p1.x) - ex * (p0.y - p1.y) <= 0
									&& ey * (p2.x - p3.x) - ex * (p2.y - p3.y) <= 0) {

								final int edgeLength = RandomSource.length(ex, ey);
								int ux = (int) (((long) ex << 10) / edgeLength);
								int uy = (int) (((long) ey << 10) / edgeLength);
								final int facing;

								// |facing| < 341 keeps only edges whose normal is within about 19
								// degrees of the tile direction.
								if ((facing = ux * ny - uy * nx >> 10) < 341 && facing > -341) {

									// Dot sits 5 px from the edge midpoint against the normal;
									// each radius runs from 2 px when the normal lies along that
									// axis up to 10 px when it lies across it.
									final int cx = (p1.x + p2.x >> 1) - ux * 5;
									final int cy = (p1.y + p2.y >> 1) - uy * 5;

									if (ux < 0) {

										ux = -ux;
									}

									if (uy < 0) {

										uy = -uy;
									}

									final int rx = (8 * (1024 - ux) >> 10) + 2;
									final int ry = (8 * (1024 - uy) >> 10) + 2;
									g.fillArc((cx >> 10) - rx, (cy >> 10) - ry, rx << 1, ry << 1, 0, 360);
								}
							}

							threeBack = twoBack;
							twoBack = oneBack;
							oneBack = k;
						}
					}
				}
			}

			if (team == 1) {

				body.draw(g, Vec2.ZERO, surfaceMode == 0 ? 0x5d5d5d : surfaceMode == 2 ? 0xcccccc : 0xa5530b);

			} else {

				body.draw(g, Vec2.ZERO, surfaceMode == 1 ? 0x83610f : surfaceMode == 2 ? scene.detailLevel == 0
						? 0x888888 : 0x636363 : scene.detailLevel == 0 ? 0x363636 : 0);
			}

			// Render head aligned with direction of movement
			final Vec2 center = body.center();
			// Head sits 3 px from the center, placed from heading, then converted to pixels.
			final Vec2 headPosition = center.difference(new Vec2(heading, 3072L, false));
			headPosition.x >>= 10;
			headPosition.y >>= 10;

			// Head priority: emote overlay, then bounce, then tilt, then flash, then the direction
			// arrow.
			if (emoteIndex != -1) {

				g.drawImage(level.assets.loadImage(team == 1 ? 525 : 125), center.x >> 10, (center.y >> 10) - 1,
						Graphics.VCENTER | Graphics.HCENTER);

				g.drawImage(level.assets.loadImage(126 + emoteIndex), center.x >> 10, (center.y >> 10) - 20,
						Graphics.VCENTER | Graphics.HCENTER);

			} else if (bounceLevel != -1) {

				g.drawImage(level.assets.loadImage(team == 1 ? 529 + bounceLevel : 123 + bounceLevel),
						center.x >> 10, center.y >> 10, Graphics.VCENTER | Graphics.HCENTER);

			} else if (tiltState != -1) {

				final int tiltFrame = tiltState < 3 ? tiltState : 5 - tiltState;
				g.drawImage(level.assets.loadImage(team == 1 ? tiltFrame + 526 : tiltFrame + 120),
						center.x >> 10, (center.y >> 10) + 1, Graphics.VCENTER | Graphics.HCENTER);

			} else {

				if (flashStep != -1) {

					// Flash step 2 draws nothing; steps 0 and 4 use one image, steps 1 and 3
					// another.
					if (flashStep != 2) {

						g.drawImage(level.assets.loadImage(flashStep != 0 && flashStep != 4 ? team == 1 ? 524 : 119
								: team == 1 ? 516 : 110), headPosition.x, headPosition.y, Graphics.VCENTER | Graphics.HCENTER);
					}

					// Do not draw the head while the animation is playing
					return;
				}

				// Arrow rotation is measured from the resting quarter turn.
				GameCanvas.drawArrow(g, frameImages[team], headPosition, heading - 1647099);
			}

		} else if (phase == CRASHED) {

			final int partCount = body.particles.length;

			for (int index = 0; index < partCount; index++) {

				// Particles with flag 0x10 are not drawn.
				if ((body.particles[index].flags & 0x10) == 0) {

					final int x = body.particles[index].position.x >> 10;
					final int y = body.particles[index].position.y >> 10;

					if (team == 1) {

						g.setColor(0xff999999);
						g.fillArc(x - 4, y - 4, 8, 8, 0, 360);

					} else {

						g.drawImage(level.assets.loadImage(109), x, y,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
	}
}
