/*
 * Simulates and draws one pooled game unit. spawn gives it a type and builds one or two physics
 * colliders registered with the level's world. update runs once per tick to advance animation
 * frames, apply water lift, pick the nearest enemy in range, move, attack and count down a
 * lifetime timer, and paint draws the current frame from static sprite tables. Units sit in the
 * level's units array and are reused: state 2 marks a free slot that update and paint skip, spawn
 * brings it back, and kill starts a dying sequence that ends in state 2 again. loadImages must run
 * before paint, which reads the static sprites array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Life-cycle state: 0 idle, 1 dying (set by kill), 2 free slot, 3 moving (horizontal motion
     * above walkThreshold), 4 attacking, 5 second dying phase of two-collider units, 6 a pose that
     * only type 5 enters on level 128.
     */
    public byte state;
    /**
     * Main collider. Its particle position is in fixed point: paint shifts it right by 10 for
     * pixels, and the level logic shifts it right by 15 for grid cells. Its counter field is
     * reused per type: column growth for type 6, fly speed for type 4, and a 0..3 step for type 5.
     */
    public Collider body;
    /**
     * Second collider, built only for type 1. update keeps it on the body's x and linkOffset away
     * in y, and getBounds derives the unit's box from it.
     */
    public Collider partner;
    /**
     * Vertical gap between partner and body, measured once at spawn and restored every tick by the
     * link step in update.
     */
    private int linkOffset;
    private boolean facingRight;
    /**
     * Nearest enemy that has not crashed and lies within chaseRange. It is dropped as soon as it
     * crashes or moves out of that range.
     */
    private Enemy target;
    private Game level;
    /**
     * Per sprite row, the base image id of each animation column. The columns follow the
     * state-to-anim mapping in paint and update, and -1 marks an animation the row lacks. Ids are
     * offset by 256 when loaded or released.
     */
    private static final int[][] frameIndices = new int[][]{{279, 280, 288, 293}, {218, 219, 230, 234, 227}, {238, -1, 239, 242, 248}, {251, -1, 256, 252, 304}, {297, 306}, {300}};
    /**
     * How many consecutive image ids are loaded for each animation, starting at its frameIndices
     * entry. releaseImages frees the same ranges.
     */
    private static final int[][] frameCounts = new int[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 3}, {1, 0, 3, 6, 3}, {1, 0, 3, 4, 2}, {3, 2}, {4}};
    /**
     * Frame count per animation. Looping states wrap to frame 0 on reaching it, a single-collider
     * dying unit is freed on reaching it, and paint draws nothing once frame is at or past it.
     */
    private static final byte[][] frameLimits = new byte[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 0}, {1, 0, 3, 6, 3}, {8, 0, 3, 4, 0}, {4, 0, 12, 2, 0}, {4, 0, 10, 0, 0}};
    /**
     * Ticks per frame. update advances when tick reaches the delay, then resets tick to 0 and
     * increments it to 1. So a delay of 2 advances every 2 ticks, and a delay of 0 or 1 advances
     * every tick.
     */
    private static final byte[][] frameDelays = new byte[][]{{0, 2, 2, 4, 0}, {0, 2, 4, 6, 0}, {0, 0, 4, 4, 0}, {2, 0, 4, 4, 0}, {4, 0, 2, 0, 0}, {4, 0, 2, 0, 0}};
    /**
     * Per type, the frame of the attack animation on which a hit or a spawn happens. It fires only
     * when tick is 1, so it fires once per pass through that frame.
     */
    private static int[] triggerFrames = new int[]{3, 1, 4, -1, 2, 1, 1};
    private byte frame;
    private byte tick;
    // sprite row for each unit type, -1 where the type has no sprites of its own
    public static final int[] spriteRows = new int[]{0, 1, 2, -1, 3, 4, 5};
    public byte type;
    /**
     * Indexed [sprite row][animation][frame]. A whole row is null when its first image fails to
     * load.
     */
    private static Image[][][] sprites;
    /**
     * True while findEdge reports a surface under the body. A splash is marked only on the tick
     * the unit enters water.
     */
    private boolean inWater;
    /**
     * True only for types 0 and 1. It enables the walking force and the switch between idle and
     * moving.
     */
    private boolean canWalk;
    /**
     * Lifetime in ticks, where -1 means unlimited. When the countdown reaches 0 the unit is
     * killed. A unit with a timer plays no attack or death sound.
     */
    public int timer;
    /**
     * For most types, a cooldown lowered by one each update. While it is above 0, an attack that
     * wraps returns to idle, and idle units do not start attacking. For type 6 it is the signed
     * column length in cells: negative grows toward larger y, positive toward smaller y.
     */
    private int speed;
    /**
     * Array that getBounds reuses. Each call overwrites the values a caller got from the previous
     * call.
     */
    private int[] bounds;
    /**
     * Largest squared distance, as returned by squaredLengthFixed, at which an enemy is picked or
     * kept as target.
     */
    private static final int[] chaseRange = new int[]{52428800, 1048576000, 1048576000, -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    /**
     * Walking force per type. For type 4 it is instead the cap on its fly speed.
     */
    private static final int[] stepSize = new int[]{500, 400, 250, 0, 2764, 0, 0};
    /**
     * Squared distance within which an attack continues. An idle unit with zero cooldown starts
     * attacking within it.
     */
    private static final int[] giveUpRange = new int[]{3145728, 2621440, Integer.MAX_VALUE, -1, 5242880, Integer.MAX_VALUE, 3145728};
    /**
     * Squared distance within which a hit lands. Walkers push toward the target only beyond it,
     * and type 4 flies only beyond half of it.
     */
    private static int[] sightRange = new int[]{1992294, 2621440, 0, -1, 6291456, -1, 3145728};
    /**
     * Horizontal move per tick (position minus previous) that switches idle to moving. Motion
     * below it switches moving back to idle.
     */
    private static final int[] walkThreshold = new int[]{500, 300, 200, 0, 0, 0, 0};
    /**
     * Damage dealt per hit. Type 6 deals it on every tick its bounds overlap the target.
     */
    public static final int[] damage = new int[]{10240, 20480, 0, -1, 5120, 512, 512};
    /**
     * Vertical move per tick beyond which a grounded body is crushed, in either direction.
     */
    private static final int[] crushSpeed = new int[]{3072, 3072, 0, -1, 0};

    /**
     * A new unit starts as a free slot and stays one until spawn is called.
     */
    public Unit(Game game) {
        this.level = game;
        this.state = 2;
    }

    /**
     * Resets all per-life fields and then builds colliders by type. Type 4 returns early, so its
     * body gets no kind, owner or counter 102 and is not added to the world here. The other types
     * are registered only when the world exists and is active.
     */
    public final void spawn(byte type, Vec2 position, boolean flag2) {
        this.type = type;
        this.state = 0;
        this.facingRight = false;
        this.inWater = false;
        this.body = null;
        this.partner = null;
        this.frame = 0;
        this.tick = 0;
        this.timer = -1;
        this.speed = 0;
        if (this.type == 4) {
            this.body = new Collider(new Particle(position, 0), 39936);
            this.body.counter = 0;
            this.canWalk = false;
            return;
        } else if (this.type == 0) {
            this.body = new Collider(new Particle(position, 6144), 12288);
            this.canWalk = true;
        } else if (this.type == 1) {
            // Type 1 is shifted down by 3072 before both colliders are built, so the partner's
            // position is derived from the shifted point.
            position.y += 3072;
            this.body = new Collider(new Particle(position, 16384), 13312);
            // The partner is offset one cell (32768) from the body and linked to it both ways.
            // Kind 2 marks the partner and kind 5 the body, which is the reverse of
            // single-collider units.
            this.partner = new Collider(new Particle(position.difference(new Vec2(0, 32768)), 16384), 14336);
            this.partner.kind = 2;
            this.partner.owner = this;
            this.body.kind = 5;
            this.body.owner = this;
            this.partner.counter = 0;
            if (this.level.world != null && this.level.world.active) {
                this.level.world.addCollider(this.partner);
            }
            this.linkOffset = this.partner.particle.position.y - this.body.particle.position.y;
            this.partner.linked = this.body;
            this.body.linked = this.partner;
            this.canWalk = true;
        } else if (this.type == 2) {
            this.body = new Collider(new Particle(position, 1000000), 15360);
            this.canWalk = false;
        } else if (this.type == 5) {
            this.body = new Collider(new Particle(position.difference(new Vec2(0, 32768)), Integer.MAX_VALUE), 45056);
            this.body.counter = 0;
            // Type 5 enters attack only when speed is 0, so 40 delays its first attack by 40
            // updates.
            this.speed = 40;
            this.canWalk = false;
        } else if (this.type == 6) {
            this.body = new Collider(new Particle(position.difference(new Vec2(0, 13312)), Integer.MAX_VALUE), 13312);
            this.body.counter = 0;
            this.canWalk = false;
        }
        // Single-collider units put kind 2 and the owner on the body itself.
        if (this.partner == null) {
            this.body.kind = 2;
            this.body.owner = this;
        }
        // Types 5 and 6 keep counter at 0, because their logic counts up from it: column growth
        // for type 6 and the 0..3 step for type 5.
        if (!(this.type == 5 || this.type == 6)) {
            this.body.counter = 102;
        }
        if (this.level.world != null && this.level.world.active) {
            this.level.world.addCollider(this.body);
        }
    }

    /**
     * Type 6 returns a strip two radii wide running |speed| cells from the body's edge. With speed
     * 2 and body y = Y, the box spans y from Y+r-65536 to Y+r, so it grows toward smaller y.
     * Two-collider units copy the partner's box, and type 1 adds 38912 at the bottom so the box
     * also covers the body.
     */
    public final int[] getBounds() {
        if (this.type == 6) {
            if (this.bounds == null) {
                this.bounds = new int[4];
            }
            this.bounds[0] = this.body.particle.position.x - this.body.radius;
            this.bounds[2] = this.body.particle.position.x + this.body.radius;
            this.bounds[1] = this.body.particle.position.y + (this.body.radius * (this.speed < 0 ? -1 : 1));
            this.bounds[3] = this.bounds[1];
            if (this.speed < 0) {
                this.bounds[3] = this.bounds[3] + ((-this.speed) << 15);
            } else {
                this.bounds[1] = this.bounds[1] - (this.speed << 15);
            }
            return this.bounds;
        } else if (this.partner == null) {
            return this.body.getBounds();
        } else {
            if (this.bounds == null) {
                this.bounds = new int[4];
            }
            int[] bounds = this.partner.getBounds();
            this.bounds[0] = bounds[0];
            this.bounds[1] = bounds[1];
            this.bounds[2] = bounds[2];
            this.bounds[3] = bounds[3];
            if (this.type == 1) {
                this.bounds[3] = this.bounds[3] + 38912;
            }
            return this.bounds;
        }
    }

    /**
     * Probes the first image of each row. If that image is missing, the whole row stays null.
     * Otherwise it loads each animation that has an id, leaving -1 columns null.
     */
    public static void loadImages(GameCanvas canvas) {
        int i;
        if (sprites == null) {
            sprites = new Image[frameIndices.length][][];
        }
        for (i = 0; i < sprites.length; i++) {
            if (canvas.loadImage(frameIndices[i][0] + 256) == null) {
                sprites[i] = null;
            } else {
                sprites[i] = new Image[frameIndices[i].length][];
                for (int j = 0; j < sprites[i].length; j++) {
                    if (frameIndices[i][j] != -1) {
                        sprites[i][j] = canvas.loadImages(frameIndices[i][j] + 256, frameCounts[i][j], false);
                    }
                }
            }
        }
    }

    /**
     * i is a sprite row, not a unit type. The method frees every id in the ranges that loadImages
     * loaded for that row, and leaves the sprites array unchanged.
     */
    public static void releaseImages(GameCanvas canvas, int i) {
        int j;
        for (int j2 = 0; j2 < frameIndices[i].length; j2++) {
            if (frameIndices[i][j2] != -1) {
                for (j = 0; j < frameCounts[i][j2]; j++) {
                    canvas.releaseImage((frameIndices[i][j2] + j) + 256);
                }
            }
        }
    }

    /**
     * Every accepted call restarts the animation at frame 0, even when the state is unchanged. A
     * request for state 4 from type 2 or type 5 is dropped when no slot is free. Type 5 still gets
     * a cooldown of 100 on every request, while type 2 gets 45 only when a slot is found.
     */
    private void setState(byte state) {
        boolean allowed = true;
        if ((this.type == 2 || this.type == 5) && state == 4) {
            // spawners only attack while a free unit slot is left
            int freeSlotFound = 0;
            int length = this.level.units.length;
            for (int i2 = 0; i2 < length; i2++) {
                // A free slot is state 2 with type 0. A retracted type-6 unit has its type reset
                // to 0 in update, so its slot counts again.
                if (this.level.units[i2].state == 2 && this.level.units[i2].type == 0) {
                    freeSlotFound = 1;
                    break;
                }
            }
            if (this.type == 5) {
                this.speed = 100;
            }
            if (freeSlotFound != 0 && this.type == 2) {
                this.speed = 45;
            }
            if (freeSlotFound == 0) {
                allowed = false;
            }
            if (!allowed) {
                return;
            }
        }
        this.state = state;
        this.frame = 0;
        this.tick = 0;
    }

    /**
     * True while dying or free. kill uses it to act only once, and the spawn placement check uses
     * it to ignore columns that are gone.
     */
    public final boolean isInactive() {
        return this.state == 1 || this.state == 2 || this.state == 5;
    }

    /**
     * Maps the state to the same animation column as update. Only a frame below that column's
     * limit is drawn, so a finished animation disappears. The partner is drawn separately
     * afterwards.
     */
    public final void paint(Graphics g) {
        if (this.state != 2) {
            byte anim;
            switch (this.state) {
                case 0:
                case 6:
                    anim = 0;
                    break;
                case 1:
                    anim = 2;
                    break;
                case 3:
                    anim = 1;
                    break;
                case 4:
                    anim = 3;
                    break;
                case 5:
                    anim = 4;
                    break;
                default:
                    anim = 0;
                    break;
            }
            if (this.frame < frameLimits[spriteRows[this.type]][anim]) {
                // Fixed point to pixels. Shifting right by 10 turns 32768 (one cell) into 32 px.
                int x = this.body.particle.position.x >> 10;
                int y = this.body.particle.position.y >> 10;
                Image image;
                byte frameIdx;
                // Type 4 bobs while idle. Frames 0 to 3 add -4, -2, 0 and 2 px to y, and the frame
                // index is forced to 0 so only the idle image is used.
                if (this.type == 4) {
                    image = sprites[spriteRows[this.type]][0][0];
                    frameIdx = this.frame;
                    if (anim == 0) {
                        frameIdx = 0;
                        if (this.frame < 4) {
                            y += (this.frame << 1) - 4;
                        } else {
                            y += (7 - this.frame << 1) - 4;
                        }
                    }
                    // The x shift centres animation frames whose width differs from the idle
                    // image, mirrored by facing.
                    GameCanvas.drawSprite(g, sprites[spriteRows[this.type]][anim], x + ((sprites[spriteRows[this.type]][anim][frameIdx].getWidth() - image.getWidth()) >> 1) * (this.facingRight ? 1 : -1), y + (image.getHeight() >> 1), frameIdx, !this.facingRight, false, Graphics.HCENTER | Graphics.BOTTOM);
                    if (this.state == 0 || this.state == 3) {
                        frameIdx = -1;
                        // The overlay follows scene.animFlags. When bit 16 is clear, bits 1 to 4
                        // with value 0 or 2 pick image 0 and value 1 picks image 1. Any other
                        // value, or bit 16 set, draws nothing.
                        if ((this.level.scene.animFlags & 16) == 0) {
                            frameIdx = (byte) (this.level.scene.animFlags >> 1 & 0xF);
                            if (frameIdx == 0 || frameIdx == 2) {
                                frameIdx = 0;
                            } else if (frameIdx == 1) {
                                frameIdx = 1;
                            } else {
                                frameIdx = -1;
                            }
                        }
                        if (frameIdx != -1) {
                            GameCanvas.drawSprite(g, sprites[spriteRows[this.type]][4], x + (9 * (this.facingRight ? 1 : -1)), y - 15, frameIdx, !this.facingRight, false, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else if (this.type == 5) {
                    // While dying, each frame lowers the sprite further: 7 px per frame on level
                    // 128 and 10 px per frame elsewhere.
                    y += 48;
                    if (this.state == 1) {
                        if (this.level.levelId == 128) {
                            y += this.frame * 7;
                        } else {
                            y += this.frame * 10;
                        }
                    }
                    Image[] imageArr = sprites[spriteRows[this.type]][0];
                    g.drawImage(imageArr[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
                    frameIdx = -1;
                    if ((this.level.scene.animFlags & 16) == 0) {
                        frameIdx = (byte) (this.level.scene.animFlags >> 1 & 0xF);
                        if (frameIdx == 0 || frameIdx == 2) {
                            frameIdx = 0;
                        } else if (frameIdx == 1) {
                            frameIdx = 1;
                        } else {
                            frameIdx = -1;
                        }
                    }
                    if (this.state == 6) {
                        frameIdx = 1;
                    }
                    if (frameIdx != -1) {
                        g.drawImage(sprites[spriteRows[this.type]][1][frameIdx], x, y, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // Side pieces use image 2, drawn mirrored at 16 px left and right of the
                    // centre.
                    GameCanvas.drawSprite(g, imageArr, x - 16, y, 2, false, false, Graphics.RIGHT | Graphics.BOTTOM);
                    GameCanvas.drawSprite(g, imageArr, x + 16, y, 2, true, false, Graphics.LEFT | Graphics.BOTTOM);
                    y -= 37;
                    byte frameLimit = frameLimits[spriteRows[this.type]][0];
                    int tickVal = 0;
                    if (!isInactive()) {
                        // Oscillation from the idle frame. With the row's limit of 4 (half is 2),
                        // frames 0 to 3 give 0, 2, 0 and -2.
                        tickVal = (this.frame << 1) < (frameLimit >> 1) ? (this.frame << 1) : frameLimit - (this.frame << 1);
                    }
                    // The upper pieces spread 6 px per counter step, from -2 at 0 to 16 at 3.
                    // While the counter is above 0, the oscillation goes into the spread instead
                    // of the vertical offset.
                    int spread = -2 + (this.body.counter * 6);
                    if (this.body.counter > 0) {
                        spread += tickVal;
                        tickVal = 0;
                    }
                    // State 6 uses a fixed wide pose.
                    if (this.state == 6) {
                        spread = -10;
                        tickVal = -3;
                        y += 5;
                    }
                    GameCanvas.drawSprite(g, imageArr, x - spread, y - tickVal + (frameLimit >> 1), 1, false, false, Graphics.RIGHT | Graphics.BOTTOM);
                    GameCanvas.drawSprite(g, imageArr, x + spread, y + tickVal, 1, true, false, Graphics.LEFT | Graphics.BOTTOM);
                } else if (this.type == 6) {
                    // Draws |speed| segments 32 px apart. counter counts the emerged pixels. With
                    // speed 2 and counter 0, the first segment sits 64+13 px past y and is hidden.
                    // At counter 64 it has moved to 13 px, matching the extent that getBounds
                    // reports.
                    int count = this.speed < 0 ? -this.speed : this.speed;
                    int speedSign = this.speed < 0 ? -1 : 1;
                    int top = y + ((count * 32 - this.body.counter << 5) / 32 + (this.body.radius >> 10)) * speedSign;
                    for (int j = 0; j < count; j++) {
                        g.drawImage(sprites[spriteRows[this.type]][0][this.frame], x, top - ((j << 5) * speedSign), Graphics.HCENTER | (this.speed < 0 ? Graphics.TOP : Graphics.BOTTOM));
                    }
                } else if (this.type == 2) {
                    g.drawImage(sprites[spriteRows[this.type]][anim][this.frame], x, y + 16, Graphics.HCENTER | Graphics.BOTTOM);
                    if (anim == 3 && this.frame >= 3 && this.frame <= 5) {
                        // The double lookup resolves to row 2 for type 2. Frames 3 to 5 of the
                        // attack add images 0 to 2 of column 4 above the body.
                        g.drawImage(sprites[spriteRows[spriteRows[this.type]]][4][this.frame - 3], x, y - 14, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else {
                    // Types 0 and 1 draw their current animation, shifted down by 12 and 13 px.
                    if (this.type == 0) {
                        y += 12;
                    } else if (this.type == 1) {
                        y += 13;
                    }
                    GameCanvas.drawSprite(g, sprites[spriteRows[this.type]][anim], x, y, this.frame, this.facingRight, false, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            if (this.partner != null) {
                int sz;
                // In state 5 the partner is a dark disc that shrinks with the frame. With radius
                // 14336, frame 0 gives 14 px and frame 4 gives 2 px. Returning here skips the
                // partner sprite.
                if (this.state == 5) {
                    sz = ((this.partner.radius * (5 - this.frame)) / 5) >> 10;
                    g.setColor(49, 49, 49);
                    g.fillArc((this.partner.particle.position.x >> 10) - sz, (this.partner.particle.position.y >> 10) - sz, sz << 1, sz << 1, 0, 360);
                    return;
                }
                // Partner image 2 is used while attacking or dying, image 1 otherwise, and image 0
                // when the target lies above within 45 degrees of vertical (|dx| < -dy). Image 0
                // is never mirrored.
                sz = (this.state == 4 || this.state == 1) ? 2 : 1;
                if (this.target != null) {
                    Vec2 distVec = this.target.body.center().difference(this.partner.particle.position);
                    int distX = distVec.x < 0 ? -distVec.x : distVec.x;
                    if (distVec.y < 0 && distX < (-distVec.y)) {
                        sz = 0;
                    }
                }
                boolean flipX = sz == 0 ? false : this.facingRight;
                // This lookup indexes sprites by type, not spriteRows. For type 1 both give row 1.
                GameCanvas.drawSprite(g, sprites[this.type][4], this.partner.particle.position.x >> 10, this.partner.particle.position.y >> 10, sz, flipX, false, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Respawns units[index] as a type-6 column near this body, working in grid cells. On level
     * 128, slots 0 and 1 go at fixed spots 3 cells to either side. Other slots get a random side,
     * offset and direction. The chosen index also decides the speed assigned at the end.
     */
    private void spawnMinion(int index) {
        boolean downward;
        int roll;
        Vec2 spawnPos;
        Unit minion = this.level.units[index];
        int posX = this.body.particle.position.x >> 15;
        int posY = this.body.particle.position.y >> 15;
        if (this.level.levelId != 128 || index > 1) {
            // A random number is folded with negation and reduced by modulo to pick a direction.
            // The downward choice starts the column 3 cells higher so that it grows down.
            roll = RandomSource.random.nextInt();
            if (roll < 0) {
                roll = -roll;
            }
            downward = (roll % 2) == 1;
            if (downward) {
                posY -= 3;
            }
            int attempts = 0;
            while (true) {
                int xOffset;
                // Offset ranges in cells: on level 128, even slots get -6..-2 and odd slots 2..6.
                // Downward columns get -8..1, and the rest get -7..-2.
                if (this.level.levelId == 128) {
                    if ((index & 1) == 0) {
                        xOffset = RandomSource.random.nextInt();
                        if (xOffset < 0) {
                            xOffset = -xOffset;
                        }
                        xOffset = (xOffset % 5) - 6;
                    } else {
                        xOffset = RandomSource.random.nextInt();
                        if (xOffset < 0) {
                            xOffset = -xOffset;
                        }
                        xOffset = (xOffset % 5) + 2;
                    }
                } else if (downward) {
                    xOffset = RandomSource.random.nextInt();
                    if (xOffset < 0) {
                        xOffset = -xOffset;
                    }
                    xOffset = (xOffset % 10) - 8;
                } else {
                    xOffset = RandomSource.random.nextInt();
                    if (xOffset < 0) {
                        xOffset = -xOffset;
                    }
                    xOffset = (xOffset % 6) - 7;
                }
                // avoid placing a spike on a cell that already holds an active one
                boolean collision = false;
                for (int i = 0; i < this.level.units.length; i++) {
                    Unit u = this.level.units[i];
                    if (u.type == 6 && !u.isInactive() && (u.body.particle.position.x >> 15) == posX + xOffset && (u.body.particle.position.y >> 15) == posY) {
                        collision = true;
                    }
                }
                attempts++;
                // After 100 tries the last offset is used even if that cell is taken.
                if (!collision || attempts >= 100) {
                    spawnPos = this.body.particle.position.sum(new Vec2(xOffset << 15, 16384 - (downward ? 131072 : 0)));
                    break;
                }
            }
        } else {
            downward = false;
            // Fixed level-128 placement: 3 cells left for slot 0, 3 cells right for the others,
            // and 311296 (9.5 cells) down from the body.
            spawnPos = this.body.particle.position.sum(new Vec2((index == 0 ? -3 : 3) << 15, 311296));
        }
        minion.spawn((byte) 6, spawnPos, true);
        // On level 123 columns expire after 200 ticks.
        if (this.level.levelId == 123) {
            minion.timer = 200;
        }
        // A downward column is moved down by its diameter and gets a negative length of 1 or 2
        // cells. The fixed level-128 columns get length 2, and the rest get 1 or 2 growing toward
        // smaller y.
        if (downward) {
            minion.body.particle.position.y += minion.body.radius << 1;
            roll = RandomSource.random.nextInt();
            if (roll < 0) {
                roll = -roll;
            }
            minion.speed = -((roll % 2) + 1);
            return;
        }
        if (this.level.levelId == 128 && index <= 1) {
            minion.speed = 2;
            return;
        }
        roll = RandomSource.random.nextInt();
        if (roll < 0) {
            roll = -roll;
        }
        minion.speed = (roll % 2) + 1;
    }

    /**
     * Order per tick: skip free slots, retract dying columns, advance the animation, stop if
     * dying, then crush check, falling out, water, partner link, level-93 script, targeting,
     * movement, state rules, cooldown and timer. Reordering would, for example, let dying units
     * keep moving or attacking.
     */
    public final void update() {
        if (this.state == 2) {
            return;
        }
        if (this.type == 6 && this.state == 1) {
            // retracting: shrink until fully gone
            this.body.counter -= 3;
            if (this.body.counter <= 0) {
                this.state = 2;
                this.type = 0;
            }
            return;
        }
        byte anim;
        switch (this.state) {
            case 0:
            case 6:
                anim = 0;
                break;
            case 1:
                anim = 2;
                break;
            case 3:
                anim = 1;
                break;
            case 4:
                anim = 3;
                break;
            case 5:
                anim = 4;
                break;
            default:
                anim = 0;
                break;
        }
        // State 5 first waits one tick. After that frame advances on every tick, because tick is
        // reset to 0 and then incremented back to 1. After frame 5 the slot is freed and the
        // partner leaves the world. The body already left it in kill.
        if (anim == 4) {
            if (this.tick == 1) {
                this.tick = 0;
                this.frame++;
                if (this.frame == 5) {
                    this.state = 2;
                    this.level.world.remove(this.partner.handle);
                }
            }
            this.tick++;
            return;
        }
        if (this.tick >= frameDelays[spriteRows[this.type]][anim]) {
            this.tick = 0;
            this.frame++;
            if (this.state == 1) {
                if (this.partner != null) {
                    // A two-collider unit waits at least 15 frames, and until the partner's
                    // particle has flag 2 set, before its second phase. Its body stops being drawn
                    // once frame passes the limit.
                    if (this.frame >= 15 && (this.partner.particle.flags & 2) != 0) {
                        this.state = 5;
                        this.frame = 0;
                        this.tick = 0;
                        return;
                    }
                } else if (this.frame == frameLimits[spriteRows[this.type]][anim]) {
                    this.state = 2;
                    if (this.type == 4 || this.type == 5) {
                        this.level.scene.stage = 6;
                    }
                    if (this.type == 5) {
                        this.state = 1;
                        this.frame--;
                    }
                    return;
                }
            } else if (this.frame == frameLimits[spriteRows[this.type]][anim]) {
                this.frame = 0;
                // An attack that wraps while the cooldown is running returns the unit to idle.
                if (anim == 3 && this.speed > 0) {
                    setState((byte) 0);
                }
            }
        }
        this.tick++;
        // Dying units get no physics or AI beyond their animation.
        if (this.state == 1) {
            return;
        }
        int fall;
        // A grounded body whose per-tick vertical move exceeds crushSpeed for its type is treated
        // as crushed or slammed; level 77 is exempt.
        if (this.level.levelId != 77 && (this.body.particle.flags & 2) != 0 && (this.body.particle.flags & 64) != 0
                && ((fall = this.body.particle.position.y - this.body.particle.previous.y) > crushSpeed[this.type] || fall < -crushSpeed[this.type])) {
            // Adds 30 to every entry of the level's shake array, one per enemy, and marks a 30 by
            // 30 px area at the body before killing it.
            for (int n = 0; n < this.level.enemies.length; n++) {
                this.level.shake[n] += 30;
            }
            Vec2 impact = this.body.particle.position;
            this.level.scene.markArea(impact.x >> 10, impact.y >> 10, 30, 30);
            kill();
            return;
        }
        // A type-2 unit is freed without kill once the top of its box passes the bottom row of the
        // level.
        if (this.type == 2 && this.body.getBounds()[1] >= this.level.height << 15) {
            this.state = 2;
            return;
        }
        int surfaceRow = this.level.findEdge(this.body.getBounds());
        if (surfaceRow != -1) {
            // A splash is marked only when detail is on and the box overlaps the view rectangle,
            // using edge-inclusive tests on both axes.
            if (!this.inWater && this.level.scene.detailLevel > 0) {
                int[] view = this.level.scene.viewRect;
                int[] box = this.body.getBounds();
                if (view[2] >= box[0] && view[0] <= box[2] && view[3] >= box[1] && view[1] <= box[3]) {
                    this.level.scene.markEffect(this.body.particle.position.x >> 10, surfaceRow << 5, 2);
                }
            }
            this.inWater = true;
            Collider collider = this.body;
            int surface = surfaceRow << 15;
            // buoyancy grows with the submerged share of the bounds
            int depth = (int) (((long) (collider.cachedBounds[3] - surface) << 10) / (collider.cachedBounds[3] - collider.cachedBounds[1]));
            if (depth > 1024) {
                depth = 1024;
            }
            if (depth > 0) {
                int lift = (int) ((long) -200 * depth >> 9);
                collider.addForce(new Vec2(0, lift - ((collider.particle.position.y - collider.particle.previous.y) >> 6)));
            }
        } else {
            this.inWater = false;
        }
        if (this.partner != null) {
            // Both colliders get the mean x. Half the error between the current gap and linkOffset
            // moves each collider. An excess of 2048 moves the partner up 1024 and the body down
            // 1024, which restores the gap exactly.
            int half = (this.partner.particle.position.x + this.body.particle.position.x) >> 1;
            this.partner.particle.position.x = half;
            this.body.particle.position.x = half;
            half = ((this.partner.particle.position.y - this.body.particle.position.y) - this.linkOffset) >> 1;
            this.partner.particle.position.y -= half;
            this.body.particle.position.y += half;
        }
        // Scripted level 93: the unit is pushed left while stage is at most 1, then right until
        // cell column 19 and left from there, and it always shows the moving animation. It reads
        // partner, so only two-collider units can run it.
        if (this.level.levelId == 93) {
            int push;
            if (this.level.scene.stage <= 1) {
                push = (-stepSize[this.type]) >> 2;
                this.facingRight = false;
            } else {
                if ((this.body.particle.position.x >> 15) >= 19) {
                    push = (-stepSize[this.type]) >> 2;
                } else {
                    push = stepSize[this.type] << 1;
                }
                this.facingRight = true;
            }
            this.body.addForce(new Vec2(push, 0));
            if (this.state != 3) {
                setState((byte) 3);
            }
            // When the partner falls below the level, the stage advances and both layouts leave
            // the world. The two particles are re-added on their own, and the layouts, constraints
            // and units arrays are emptied before the scene resets and shows message 15.
            if ((this.partner.particle.position.y >> 15) >= this.level.height) {
                this.level.scene.stage++;
                this.level.world.remove(this.level.layouts[0].handle);
                this.level.world.remove(this.level.layouts[1].handle);
                this.level.world.addParticle(this.body.particle);
                this.level.world.addParticle(this.partner.particle);
                this.level.layouts = null;
                this.level.layouts = new LevelLayout[0];
                this.level.constraints = null;
                this.level.constraints = new Constraint[0];
                this.level.units = null;
                this.level.units = new Unit[0];
                this.level.scene.reset();
                this.level.scene.showMessage(15);
            }
            return;
        }
        Vec2 pos = this.body.particle.position;
        if (this.target != null) {
            if (this.target.isCrashed()) {
                this.target = null;
            } else if (this.target.body.center().difference(pos).squaredLengthFixed() > chaseRange[this.type]) {
                this.target = null;
            }
        }
        // Picks the closest enemy that has not crashed and is within chaseRange. Negative distance
        // results are skipped.
        if (this.target == null) {
            for (int i = 0; i < this.level.enemies.length; i++) {
                int dist;
                if (!this.level.enemies[i].isCrashed() && (dist = this.level.enemies[i].body.center().difference(pos).squaredLengthFixed()) >= 0 && dist <= chaseRange[this.type]
                        && (this.target == null || dist < this.target.body.center().difference(pos).squaredLengthFixed())) {
                    this.target = this.level.enemies[i];
                }
            }
        }
        if (this.target != null) {
            Vec2 toTarget = this.target.body.center().difference(pos);
            // Type 4 flies straight at the target while it is farther than half of sightRange. Its
            // speed in counter ramps by stepSize/30 per tick up to stepSize on level 107, and by
            // stepSize/60 up to half of stepSize elsewhere. The position is written directly, and
            // boundsDirty marks the collider's box for recomputation.
            if (this.type == 4) {
                if (this.level.levelId == 107) {
                    if (this.level.scene.stage == 0) {
                        this.facingRight = true;
                        return;
                    }
                    if (toTarget.squaredLengthFixed() > sightRange[this.type] / 2) {
                        toTarget.normalize();
                        if (this.body.counter < stepSize[this.type]) {
                            this.body.counter += stepSize[this.type] / 30;
                        }
                        toTarget.scale(this.body.counter);
                        pos.add(toTarget);
                        this.facingRight = toTarget.x >= 0;
                        this.body.boundsDirty = true;
                    }
                    // In stage 3 on level 107, a layer-0 tile of value 30 in the 3 by 3 cells
                    // around the unit moves the script to stage 4. On the next tick stage 4
                    // becomes 5 and the unit dies. Only stage 1 goes on to the attack logic.
                    if (this.level.scene.stage == 3) {
                        int cellX = pos.x >> 15;
                        int cellY = pos.y >> 15;
                        boolean flag = false;
                        for (int px = cellX - 1; px <= cellX + 1; px++) {
                            for (int py = cellY - 1; py <= cellY + 1; py++) {
                                if (px >= 0 && py >= 0 && px < this.level.width && py < this.level.height && this.level.layers[0][px][py] == 30) {
                                    flag = true;
                                }
                            }
                        }
                        if (flag) {
                            this.level.scene.stage = 4;
                            this.level.scene.showMessage(97);
                            return;
                        }
                    }
                    if (this.level.scene.stage == 4) {
                        this.level.scene.stage = 5;
                        kill();
                    }
                    if (this.level.scene.stage != 1) {
                        return;
                    }
                } else {
                    if (this.level.scene.stage == 0) {
                        this.facingRight = true;
                        return;
                    }
                    if (this.level.scene.stage == 4) {
                        this.level.scene.stage = 5;
                        kill();
                    }
                    if (toTarget.squaredLengthFixed() > sightRange[this.type] / 2) {
                        toTarget.normalize();
                        if (this.body.counter < stepSize[this.type] / 2) {
                            this.body.counter += stepSize[this.type] / 60;
                        }
                        toTarget.scale(this.body.counter);
                        pos.add(toTarget);
                        this.facingRight = toTarget.x >= 0;
                        this.body.boundsDirty = true;
                    }
                    // On other levels, stage 3 ends when the whole box is inside the view
                    // rectangle. The next tick's stage-4 check kills the unit.
                    if (this.level.scene.stage == 3) {
                        int[] view = this.level.scene.viewRect;
                        int[] box = this.body.getBounds();
                        if (box[0] >= view[0] && box[1] >= view[1] && box[2] <= view[2] && box[3] <= view[3]) {
                            this.level.scene.stage = 4;
                            this.level.scene.showMessage(107);
                        }
                    }
                }
            } else {
                // A dead zone of 5120 each side stops the facing from flipping while the target is
                // nearly overhead.
                if (toTarget.x < -5120) {
                    this.facingRight = false;
                }
                if (toTarget.x > 5120) {
                    this.facingRight = true;
                }
                // Walkers push toward the target only beyond sightRange, and only in water or with
                // particle flag 1 set. The force is half when both hold, 1/16 in water alone, and
                // full otherwise.
                if (toTarget.squaredLengthFixed() > sightRange[this.type] && this.canWalk && (this.inWater || (this.body.particle.flags & 1) != 0)) {
                    int stepFactor;
                    if ((this.body.particle.flags & 1) != 0 && this.inWater) {
                        stepFactor = stepSize[this.type] >> 1;
                    } else if (this.inWater) {
                        stepFactor = stepSize[this.type] >> 4;
                    } else {
                        stepFactor = stepSize[this.type];
                    }
                    this.body.addForce(new Vec2(this.facingRight ? stepFactor : -stepFactor, 0));
                }
            }
        }
        if (this.state == 4) {
            // Without a target, attackers return to idle, but type 2 keeps attacking, which means
            // it keeps spawning.
            if (this.target == null && this.type != 2) {
                setState((byte) 0);
            } else if (this.target == null || this.target.body.center().difference(pos).squaredLengthFixed() <= giveUpRange[this.type]) {
                if (this.type != 2 && this.type != 5) {
                    // The hit lands once, on the trigger frame's first tick, and only within
                    // sightRange. Type 4 deals half damage on level 112 and restarts its speed
                    // ramp after each hit.
                    if (this.frame == triggerFrames[this.type] && this.tick == 1 && this.target.body.center().difference(pos).squaredLengthFixed() <= sightRange[this.type]) {
                        if (this.timer == -1) {
                            int[] view = this.level.scene.viewRect;
                            int[] box = getBounds();
                            if (view[2] >= box[0] && view[0] <= box[2] && view[3] >= box[1] && view[1] <= box[3]) {
                                this.level.game.playSound(10, false);
                            }
                        }
                        if (this.type == 4 && this.level.levelId == 112) {
                            this.target.applyDamage(damage[this.type] >> 1);
                        } else {
                            this.target.applyDamage(damage[this.type]);
                        }
                        if (this.type == 4) {
                            this.body.counter = 0;
                        }
                    }
                } else if (this.frame == triggerFrames[this.type] && this.tick == 1) {
                    int length = this.level.units.length;
                    for (int i5 = 0; i5 < length; i5++) {
                        Unit other = this.level.units[i5];
                        // Spawners use the first free type-0 slot. Type 2 spawns a type-0 unit
                        // 23552 above itself that lives 60 ticks.
                        if (other.state == 2 && other.type == 0) {
                            if (this.type == 2) {
                                int[] view = this.level.scene.viewRect;
                                int[] box = getBounds();
                                if (view[2] >= box[0] && view[0] <= box[2] && view[3] >= box[1] && view[1] <= box[3]) {
                                    this.level.game.playSound(11, false);
                                }
                                other.spawn((byte) 0, pos.sum(new Vec2(0, -23552)), true);
                                other.timer = 60;
                                // give the spawned unit a small initial velocity through its previous position
                                int direction = this.facingRight ? -1 : 1;
                                int roll = RandomSource.random.nextInt();
                                if (roll < 0) {
                                    roll = -roll;
                                }
                                // Velocity is position minus previous. Facing right makes
                                // direction -1, which gives +1 or +2 px per tick in x. The y
                                // offset of 2 to 5 px gives an upward start.
                                other.body.particle.previous.x = other.body.particle.position.x + (direction * (roll % 2 + 1) << 10);
                                roll = RandomSource.random.nextInt();
                                if (roll < 0) {
                                    roll = -roll;
                                }
                                other.body.particle.previous.y = other.body.particle.position.y + (roll % 4 + 2 << 10);
                                break;
                            }
                            // On level 128, type 5 skips slots 0 and 1, which spawnMinion fills at
                            // fixed spots, and keeps searching.
                            if (this.level.levelId != 128 || i5 > 1) {
                                spawnMinion(i5);
                                break;
                            }
                        }
                    }
                }
            } else if (!this.canWalk) {
                setState((byte) 0);
            } else {
                setState((byte) 3);
            }
        } else if (this.type == 5) {
            // On level 123 at stage 2, type 5 dies as soon as its whole box is inside the view
            // rectangle.
            if (this.level.levelId == 123 && this.level.scene.stage == 2) {
                int[] view = this.level.scene.viewRect;
                int[] box = getBounds();
                if (box[0] >= view[0] && box[1] >= view[1] && box[2] <= view[2] && box[3] <= view[3]) {
                    kill();
                    return;
                }
            }
            // On level 128, stage 0 fills every slot except the last one with a column before the
            // script moves to stage 1.
            if (this.level.levelId == 128 && this.level.scene.stage == 0) {
                for (int i = 0; i < this.level.units.length - 1; i++) {
                    spawnMinion(i);
                }
                this.level.scene.stage = 1;
            }
            if (this.state == 0 && this.level.scene.stage == 1 && this.body.counter == 0 && this.speed == 0) {
                setState((byte) 4);
            }
            // On level 128, counter steps toward 3 while the target is within one cell
            // horizontally, and back toward 0 otherwise. At 3 the body leaves the world, and it
            // rejoins as the counter drops from 3. Proximity is ignored once slots 0 and 1 are
            // inactive and the target is wholly above the body.
            if (this.state == 0 && this.target != null && this.level.levelId == 128) {
                int distX = this.body.particle.position.x - this.target.body.center().x;
                if (distX < 0) {
                    distX = -distX;
                }
                boolean near = distX < 32768;
                if (this.level.units[0].isInactive() && this.level.units[1].isInactive() && this.target.body.getBounds()[3] < this.body.particle.position.y - this.body.radius) {
                    near = false;
                }
                if (near && this.body.counter < 3) {
                    if (++this.body.counter == 3) {
                        this.level.world.remove(this.body.handle);
                    }
                } else if (!near && this.body.counter > 0 && this.body.counter-- == 3) {
                    this.level.world.addCollider(this.body);
                }
            }
            // The state-6 pose needs counter 0, both fixed columns gone, and the target's centre
            // above the body's lower edge. It shows message 150 and sets the target's steerMode to
            // 2.
            if (this.state == 0 && this.level.levelId == 128 && this.body.counter == 0 && this.level.units[0].isInactive() && this.level.units[1].isInactive()
                    && this.target != null && this.target.body.center().y < this.body.particle.position.y + this.body.radius) {
                setState((byte) 6);
                this.level.scene.showMessage(150);
                this.target.steerMode = 2;
            }
        } else if (this.type == 6) {
            // The column grows 3 px per tick up to 32 px per cell of length. It hurts the target
            // on every tick their boxes overlap.
            int fullLength = 32 * (this.speed < 0 ? -this.speed : this.speed);
            if (this.body.counter < fullLength) {
                this.body.counter += 3;
                if (this.body.counter > fullLength) {
                    this.body.counter = fullLength;
                }
            }
            if (this.target != null) {
                int[] playerBounds = this.target.body.getBounds();
                int[] unitBounds = getBounds();
                if (playerBounds[2] >= unitBounds[0] && playerBounds[0] <= unitBounds[2] && playerBounds[3] >= unitBounds[1] && playerBounds[1] <= unitBounds[3]) {
                    this.target.applyDamage(damage[this.type]);
                }
            }
        } else if (this.type == 2 || this.target != null && this.speed == 0 && this.target.body.center().difference(pos).squaredLengthFixed() <= giveUpRange[this.type]) {
            setState((byte) 4);
        } else if (this.state == 3) {
            int moveX = this.body.particle.position.x - this.body.particle.previous.x;
            if (moveX > (-walkThreshold[this.type]) && moveX < walkThreshold[this.type]) {
                setState((byte) 0);
            }
        } else {
            int moveX;
            if (this.canWalk && this.state == 0 && ((moveX = this.body.particle.position.x - this.body.particle.previous.x) <= (-walkThreshold[this.type]) || moveX >= walkThreshold[this.type])) {
                setState((byte) 3);
            }
        }
        // Type 6 is excluded because its speed is the column length, not a cooldown.
        if (this.type != 6 && this.speed > 0) {
            this.speed--;
        }
        if (this.timer != -1) {
            this.timer--;
            if (this.timer == 0) {
                kill();
            }
        }
    }

    /**
     * Acts once per life, because dying or free units are skipped. The sound plays only for
     * visible units without a timer, and a type-5 unit plays it only on level 128.
     */
    public final void kill() {
        if (!isInactive()) {
            if ((this.type != 5 || this.level.levelId == 128) && this.timer == -1) {
                int[] view = this.level.scene.viewRect;
                int[] box = getBounds();
                if (view[2] >= box[0] && view[0] <= box[2] && view[3] >= box[1] && view[1] <= box[3]) {
                    this.level.game.playSound(this.type == 1 ? 8 : 4, false);
                }
            }
            // setState(1) is never refused, since only requests for state 4 are checked.
            setState((byte) 1);
            this.target = null;
            // The body is not removed for type 4, which spawn never registers, or for type 5 at
            // counter 3, which has already left the world.
            if (!(this.type == 4 || (this.type == 5 && this.body.counter == 3))) {
                this.level.world.remove(this.body.handle);
            }
            // On level 128, type 5 writes tile 69 into layer 1 two cells below its cell and
            // redraws that tile.
            if (this.type == 5 && this.level.levelId == 128) {
                int cellX = this.body.particle.position.x >> 15;
                int cellY = this.body.particle.position.y >> 15;
                this.level.layers[1][cellX][cellY + 2] = 69;
                this.level.game.updateTile(cellX, cellY + 2);
            }
            // The colliders are unlinked, but the partner stays in the world until state 5 ends.
            this.body.linked = null;
            if (this.partner != null) {
                this.partner.linked = null;
            }
        }
    }
}
