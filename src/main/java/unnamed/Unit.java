/*
 * Models one game entity: its stats, its drawable body pieces, its per-frame motion, its
 * behaviour, and its reactions to neighbours. The constructor copies kind-indexed rows from
 * world.damageTable and the FrameListener tables, then builds sprites and pieces for the kind.
 * update moves the unit, steps its ornament phase and, for behaviours other than 0, calls think,
 * which dispatches on behavior to a steering routine that adjusts angle, targetAngle and speed;
 * render and drawParts draw the result. The world reports neighbours through considerTarget and
 * contacts through onCollide, and those paths call takeHit, setTimer and spawnRing. Timed effects
 * live in timers as absolute deadlines compared with world.currentTime, angles run on a 256-step
 * circle masked with 0xff, and positions are fixed-point values turned into pixels with
 * GameCanvas2.fromFixed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit implements FrameListener {
    /**
     * Fill colour per variant, read by the default circle drawing in render as
     * fillColors[variant]. It has eleven entries, so every value randomBelow(11) can give for a
     * kind-1 unit indexes it.
     */
    public static final int[] fillColors = new int[] { 16776960, 2117871, 171, 16730085, 15091200, 1114293, 12950016,
            11927552, 4671303, 6504217, 8873 };
    /**
     * Outline colour per variant, paired index for index with fillColors and drawn over the same
     * circle right after the fill.
     */
    public static final int[] outlineColors = new int[] { 65280, 8873, 63487, 13041862, 16768002, 11534589, 5605120,
            5373952, 2171169, 4724736, 42425 };

    /**
     * True for angles 160 through 223 inclusive, one 64-step quarter of the 256-step circle. The
     * argument is not masked, so a value outside 0..255 such as 416 gives false even though it
     * names the same direction as 160.
     */
    public static boolean isWestArc(int angle) {
        return angle >= 160 && angle < 224;
    }

    /**
     * True for angles 32 through 95 inclusive, the quarter that sits between the front arc and the
     * east arc.
     */
    public static boolean isNorthArc(int angle) {
        return angle >= 32 && angle < 96;
    }

    /**
     * True for angles below 32 or at or above 224, the 64-step quarter that wraps across 0. For
     * example, 240 and 0 give true and 100 gives false; together with the other three tests it
     * covers 0..255 with no overlap.
     */
    public static boolean isOutsideFrontArc(int angle) {
        return !(angle < 224 && angle >= 32);
    }

    /**
     * True for angles 96 through 159 inclusive; with isNorthArc, isWestArc and isOutsideFrontArc
     * it splits the circle into four 64-step quarters.
     */
    public static boolean isEastArc(int angle) {
        return angle >= 96 && angle < 160;
    }

    /**
     * Builds a unit of the given kind at x, y; callers in this class pass pixel values taken from
     * fromFixed. Stats, behaviour, radius and flags come from tables indexed by kind, with kind 52
     * borrowing kind 2's rows. Kind 50 stops right after maxSpeed is set, so for it parts, trail,
     * children and the remaining stats keep their default values. A behaviour-7 unit builds its
     * three children here, which re-enters this constructor once per child.
     */
    public Unit(GameCanvas2 world, int kind, int x, int y) {
        this.world = world;
        effects = world.audioController;
        mode = 0;
        position = new Point(x, y);
        velocity = new Point(0, 0);
        this.kind = kind;
        aggressive = true;
        // Called with the kind as requested, before kind 52 is remapped below.
        world.loadSprite(kind);
        int originalKind = kind;
        // Kind 52 shares kind 2's stats, behaviour and radius rows. The local kind is put back to
        // 52 before the per-kind switch, so the switch and the later kind checks still see 52.
        if (kind == 52) {
            kind = 2;
        }
        // Stats row layout as used in this class: [0] base speed, [1] turn speed, [2] contact
        // damage, [3] base size, [4] range. Several routines restore maxSpeed, size or range from
        // this row when a timed ability ends.
        stats = world.damageTable[kind];
        // Behaviour number that render, think, considerTarget, onCollide and takeHit switch on;
        // kind 52 overrides it to 25 further down.
        behavior = FrameListener.behaviorTable[kind];
        maxSpeed = stats[0];
        // Kind 50 returns here, so everything after this line is skipped for it, including trail,
        // parts and children.
        if (kind == 50) {
            return;
        }

        // Resting state of the ornament cycle run in update: phase 3 waits for a random start, and
        // step -1 means render and drawParts draw no ornament.
        phase = 3;
        step = -1;
        parts = new Vector();
        damage = stats[2];
        turnSpeed = stats[1];
        size = stats[3];
        radius = FrameListener.radiusTable[kind];
        // Health starts at size but never above 90; for example, size 65 gives 65, and a table
        // size of 120 gives 90.
        health = maxHealth = Math.min(size, 90);
        range = stats[4];
        // Flags are looked up by behaviour, not by kind, and before the kind-52 case replaces
        // behavior with 25. Kind 52 therefore keeps kind 2's behaviour flags.
        flags = FrameListener.flagTable[behavior];
        kind = originalKind;

        // Every trail point starts at the spawn coordinates, so trail drawing and trail-following
        // units see no streak back to the origin before the first move.
        trail = new Point[7];
        for (int i = 0; i < trail.length; i++) {
            trail[i] = new Point(x, y);
        }

        // Per-kind setup of sprites and pieces. Kinds with no case here, such as 28 or 43 to 51,
        // get no sprite, strip or extra pieces.
        switch (kind) {
            case 0:
            case 36:
            case 37:
                // Three-arm skeleton for kinds 0, 36 and 37. Piece 0 is the root, and pieces 1 and
                // 2 hang from it. Each row of armLayout supplies a blend scale, an angle and a
                // length, and drawParts and updateArmOffsets turn these into positions.
                for (int i = 0; i < 3; i++) {
                    Piece part = new Piece();
                    part.kind = 0x4000;
                    part.scale = FrameListener.armLayout[i][0];
                    part.angle = FrameListener.armLayout[i][1];
                    part.length = FrameListener.armLayout[i][2];
                    if (i != 0) {
                        part.parent = (Piece) parts.firstElement();
                    }
                    parts.addElement(part);
                }
                // armParts puts the root in the middle: [0] is piece 1, [1] is root piece 0 and
                // [2] is piece 2. updateArmOffsets and the lock logic in drawParts use [1] as the
                // central arm and [0] and [2] as the outer ones.
                armParts = new Piece[3];
                armParts[0] = (Piece) parts.elementAt(1);
                armParts[1] = (Piece) parts.elementAt(0);
                armParts[2] = (Piece) parts.elementAt(2);
                // Style 0 with paletteIndex 4 and variant 4 selects which frameTables rows
                // drawParts uses for the circle pieces.
                style = 0;
                paletteIndex = 4;
                variant = 4;
                break;
            case 1:
                // variant is picked at random below
                variant = -1;
                break;
            case 2:
                sprite = new Sprite2(world.smallButtons[0]);
                // addPart also records weaponKind, here 5, which render's weapon overlay uses to
                // choose the overlay frame and tracker row.
                addPart(0, 0, 5, 1);
                break;
            case 3:
                sprite = new Sprite2(world.smallButtons[1]);
                addPart(0, 0, 3, 1);
                break;
            case 4:
                sprite = new Sprite2(world.smallButtons[2]);
                addPart(0, 0, 1, 1);
                break;
            case 5:
                sprite = new Sprite2(world.dartSheet);
                sprite.frameDelay = 150;
                // Two pieces at ±72 steps, half a radius out, plus one centre piece. For example,
                // radius 12 places the pair 6 units from the centre.
                addMirroredParts(radius >> 1, 72, 1, 4);
                addPart(0, 0, 1, 4);
                break;
            case 6:
                sprite = new Sprite2(world.roadSheet);
                addMirroredParts(0, 24, 0, 3);
                break;
            case 7:
                sprite = new Sprite2(world.shotButtons[0]);
                sprite.animMode = 3;
                addPart(radius >> 1, 0, 4, 3);
                break;
            case 8:
                sprite = new Sprite2(world.shotButtons[1]);
                sprite.animMode = 3;
                addPart(radius >> 1, 0, 3, 3);
                break;
            case 9:
                sprite = new Sprite2(world.shotButtons[2]);
                sprite.animMode = 3;
                addPart(radius >> 1, 0, 2, 3);
                break;
            case 10:
                sprite = new Sprite2(world.iconButtons[0]);
                // Behaviour 6 drawing switches between the sprite/armSprite pair and the
                // secondarySprite/footSprite pair according to cycle, so all four are created
                // here.
                secondarySprite = new Sprite2(world.iconButtons2[0]);
                armSprite = new Sprite2(world.bigButtons[0]);
                footSprite = new Sprite2(world.bigButtonsAlt[0]);
                addMirroredParts(radius, 24, 4, 3);
                break;
            case 11:
                sprite = new Sprite2(world.iconButtons[1]);
                secondarySprite = new Sprite2(world.iconButtons2[1]);
                armSprite = new Sprite2(world.bigButtons[1]);
                footSprite = new Sprite2(world.bigButtonsAlt[1]);
                addMirroredParts(radius, 24, 2, 3);
                break;
            case 12:
                sprite = new Sprite2(world.iconButtons[2]);
                secondarySprite = new Sprite2(world.iconButtons2[2]);
                armSprite = new Sprite2(world.bigButtons[2]);
                footSprite = new Sprite2(world.bigButtonsAlt[2]);
                addMirroredParts(radius, 24, 1, 3);
                break;
            case 13:
                // Kinds 13 to 15 draw from a four-frame strip over a shared dialog image; their
                // animation is driven by the behaviour code, not by a Sprite2.
                strip = new SpriteStrip(world.dialogImage, 4);
                break;
            case 14:
                strip = new SpriteStrip(world.dialogImage2, 4);
                break;
            case 15:
                strip = new SpriteStrip(world.dialogImage3, 4);
                break;
            case 16:
                sprite = new Sprite2(world.skillButtons[0]);
                // Uses sprite.height, so the sprite must be built on the line above before the
                // mirrored pieces are placed half its height out.
                addMirroredParts(sprite.height >> 1, 24, 5, 1);
                break;
            case 17:
                sprite = new Sprite2(world.skillButtons[1]);
                addMirroredParts(sprite.height >> 1, 24, 4, 1);
                break;
            case 18:
                sprite = new Sprite2(world.skillButtons[2]);
                addMirroredParts(sprite.height >> 1, 24, 1, 1);
                break;
            case 19:
                strip = new SpriteStrip(world.logoImage, 16);
                break;
            case 20:
                // Kind 20 has no sprite of its own; only the pieces and the weapon overlay in
                // render are drawn for it.
                addMirroredParts(radius, 19, 7, 1);
                addPart(radius, 0, 7, 1);
                break;
            case 21:
                sprite = new Sprite2(world.arrowButtons[0]);
                addPart(18, 0, 4, 2);
                break;
            case 22:
                sprite = new Sprite2(world.arrowButtons[1]);
                addPart(15, 0, 3, 2);
                break;
            case 23:
                sprite = new Sprite2(world.arrowButtons[2]);
                addPart(12, 0, 2, 2);
                break;
            case 24:
                strip = new SpriteStrip(world.bannerImage, 5);
                break;
            case 25:
                strip = new SpriteStrip(world.overlayImage, 5);
                break;
            case 26:
                strip = new SpriteStrip(world.tipImage, 5);
                break;
            case 27:
                sprite = new Sprite2(world.flameSheet);
                sprite.loopStart = 0;
                sprite.frameDelay = 150;
                addPart(6, 0, 4, 5);
                // Kind 27 replaces the seven-point trail with eighteen points, again all at the
                // spawn position.
                trail = new Point[18];
                for (int i = 0; i < trail.length; i++) {
                    trail[i] = new Point(x, y);
                }
                // aimAngle holds the last trail index, 17. A behaviour-14 unit owned by this one
                // copies owner.trail[owner.aimAngle] as its position in update, so it follows the
                // oldest stored point.
                aimAngle = trail.length - 1;
                // Kind 28 has no constructor case, so building it here does not recurse further.
                // The companion copies this unit's health and maxHealth and is registered in
                // world.sprites directly.
                Unit spawned = new Unit(world, 28, 0, 0);
                spawned.owner = this;
                spawned.health = health;
                spawned.maxHealth = maxHealth;
                companion = spawned;
                world.sprites.addElement(spawned);
                break;
            case 29:
                // armSprite is the world's shared Sprite2 object, not a new one, so its frame
                // state is shared with every other unit that holds it.
                armSprite = world.bannerSprites[0];
                strip = new SpriteStrip(world.digitImages[0], 1);
                // cycle is set to half the banner height. considerTarget's behaviour-15 branch
                // compares d2 against cycle as a contact reach.
                cycle = armSprite.height >> 1;
                addPart(0, 0, 6, 0);
                break;
            case 30:
                armSprite = world.bannerSprites[1];
                strip = new SpriteStrip(world.digitImages[1], 1);
                cycle = armSprite.height >> 1;
                addPart(0, 0, 5, 0);
                break;
            case 31:
                armSprite = world.bannerSprites[2];
                strip = new SpriteStrip(world.digitImages[2], 1);
                cycle = armSprite.height >> 1;
                addPart(0, 0, 2, 0);
                break;
            case 32:
                strip = new SpriteStrip(world.letterImages[0], 1);
                break;
            case 33:
                strip = new SpriteStrip(world.letterImages[1], 1);
                break;
            case 34:
                strip = new SpriteStrip(world.letterImages[2], 1);
                break;
            case 35:
                sprite = new Sprite2(world.bannerSheet);
                // Scale of one and a half radii; for example, radius 10 gives 15.
                addMirroredParts(radius + (radius >> 1), 16, 5, 1);
                break;
            case 38:
                // Kinds 38 to 41 fix their variant here, so the random variant pick below does not
                // run for them.
                variant = 7;
                addMirroredParts(radius, 25, 1, 0);
                addPart(radius, 0, 1, 0);
                break;
            case 39:
                variant = 9;
                addMirroredParts(radius, 25, 1, 0);
                break;
            case 40:
                variant = 0;
                addMirroredParts(radius, 25, 1, 0);
                break;
            case 41:
                variant = 10;
                addMirroredParts(radius, 25, 1, 0);
                break;
            case 42:
                // The sprite is the world's titleLabel object itself. The cast needs
                // world.controller to be a StageScreen when a kind-42 unit is built, or it throws
                // ClassCastException.
                sprite = world.titleLabel;
                trackStrip = ((StageScreen) world.controller).progressBar;
                break;
            case 52:
                // Adds half again to the base speed; for example, 8 becomes 12.
                maxSpeed += maxSpeed >> 1;
                sprite = new Sprite2(world.panelSheet);
                // The behaviour is forced to 25 after flags and stats were read for kind 2's
                // behaviour.
                behavior = 25;
                break;
            default:
                break;
        }
        // Every kind that gets past the kind-50 return has a non-null children vector; only
        // behaviour 7 fills it.
        children = new Vector();

        // variant is -1 only when the kind-1 case set it, since the field otherwise starts at 0 or
        // holds a fixed value from the switch.
        if (variant == -1) {
            // Picks 0..10, which matches the eleven entries in fillColors and outlineColors.
            variant = world.randomBelow(11);
            if (kind == 1) {
                // Variant 2 gets only a centre piece, variant 7 gets both the mirrored pair and a
                // centre piece, and every other variant gets only the mirrored pair.
                if (variant != 2) {
                    addMirroredParts(radius, 25, 1, 0);
                }
                if (variant == 2 || variant == 7) {
                    addPart(radius, 0, 1, 0);
                }
            }
        }

        // A formation carries three children a third of a turn apart (0, 85, 170). Each roll of 10
        // or less gives kind 24, up to 20 gives kind 25, up to 30 gives kind 26, and anything
        // higher gives kind 1. A special kind is refused while world.pieceCounts already counts
        // one. After the first special, the remaining children are kind 1. Children stay out of
        // world.sprites until formUp releases them.
        if (behavior == 7) {
            // at most one special child per formation
            boolean spare = false;
            // Three children are built per formation; the spare flag makes the choice after the
            // first special one fixed at kind 1.
            for (int i = 0; i < 3; i++) {
                int kind2;
                if (!spare) {
                    int rand = world.randomBelow(100);
                    if (rand <= 10) {
                        kind2 = 24;
                    } else if (rand <= 20) {
                        kind2 = 25;
                    } else if (rand <= 30) {
                        kind2 = 26;
                    } else {
                        kind2 = 1;
                    }
                    // pieceCounts is indexed by kind - 24, so kinds 24, 25 and 26 use slots 0, 1
                    // and 2.
                    if (kind2 != 1 && world.pieceCounts[kind2 - 24] > 0) {
                        kind2 = 1;
                    }
                } else {
                    kind2 = 1;
                }
                if (kind2 != 1) {
                    spare = true;
                }

                Unit child = new Unit(world, kind2, 0, 0);
                child.targetAngle = i * 256 / 3;
                child.angle = child.targetAngle;
                // Children start at full speed along their own third of the circle, so they spread
                // outward as soon as formUp adds them to world.sprites.
                child.speed = child.maxSpeed;
                // Clears bit 0x1000 on each child, as spawnRing and the shot split in onCollide
                // also do for the units they spawn.
                child.flags &= ~0x1000;
                children.addElement(child);
            }
        }
    }

    /**
     * Each call overwrites weaponKind, so after several calls the kind from the last call is the
     * one render uses for the overlay.
     */
    private void addPart(int scale, int angle, int kind, int slot) {
        weaponKind = kind;
        parts.addElement(new Piece(scale, angle, kind, slot));
    }

    /**
     * Adds pieces at +angle and -angle. The negative angle is stored as is; render and drawParts
     * mask the sum with 0xff when they use it.
     */
    private void addMirroredParts(int scale, int angle, int kind, int slot) {
        weaponKind = kind;
        parts.addElement(new Piece(scale, angle, kind, slot));
        parts.addElement(new Piece(scale, -angle, kind, slot));
    }

    /**
     * Attaches a new piece of the given kind to arm i of armParts, so it needs a unit whose
     * armParts is set, either by the kind 0, 36 or 37 setup or by copyFrom. It must be followed by
     * sortParts if the drawing order matters.
     */
    public final void attachPart(int i, int kind, int angle, int length) {
        Piece part = new Piece();
        part.kind = kind;
        part.parent = armParts[i];
        if (owner != null) {
            // A negative scale makes drawParts skip the length blend, so a piece on an owned unit
            // sits at exactly its parent's scaled length.
            part.scale = -1;
        }
        part.angle = angle;
        part.length = length;
        parts.addElement(part);
    }

    /**
     * Draws the unit relative to the camera, both in fixed point. The body is drawn by behaviour,
     * then the weapon overlay for non-skeleton units, then the status overlays and a health bar,
     * in that back-to-front order.
     */
    public final void render(Point camera) {
        Graphics graphics = world.graphics;
        int screenX = GameCanvas2.fromFixed(position.x - camera.x);
        int screenY = GameCanvas2.fromFixed(position.y - camera.y);
        // Rounds the heading to one of 16 sprite directions: adding 8 centres each 16-step sector.
        // For example, angle 250 gives (258 & 0xff) >> 4 = 0, and angle 120 gives 128 >> 4 = 8.
        int dir = (0xff & (angle + 8)) >> 4;

        // While timers[1] is running, the shared fx sprite is drawn first so the body covers it.
        if (timers[1] > world.currentTime) {
            world.fxSprite.draw(graphics, screenX, screenY, world.fxSprite.frame, 0, 3);
        }

        // Behaviour selects the drawing style; only behaviour 25 returns early and skips every
        // overlay below.
        switch (behavior) {
            case 0:
            case 18:
                // Behaviours 0 and 18 are articulated skeletons drawn piece by piece in drawParts;
                // they also skip the weapon overlay below.
                drawParts(graphics, camera);
                break;
            case 2:
            case 3:
            case 11:
                sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                break;
            case 4: {
                // Behaviour 4 picks its frame from size, never below 20. For example, size 65 with
                // frameCount 4 gives (65 - 20) / 5 = 9, clamped to frame 3.
                int width = Math.max(size, 20);
                int frame = Math.min((width - 20) / (sprite.frameCount + 1), sprite.frameCount - 1);
                sprite.draw(graphics, screenX, screenY, frame, dir, 3);
                for (int i = 0; i < parts.size(); i++) {
                    Piece piece = (Piece) parts.elementAt(i);
                    if (radius < 10) {
                        weaponKind = 2;
                    } else {
                        weaponKind = 3;
                    }
                    // The piece scale is reset from the chosen frame on every draw, so pieces move
                    // outward as the sprite grows; frame 3 gives scale 16.
                    piece.scale = 7 + frame * 3;
                }
                break;
            }
            case 5:
                sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                break;
            case 6:
                // Behaviour 6 alternates cycle between 0 and 1 in think. Cycle 1 draws the primary
                // pair and cycle 0 the secondary pair.
                if (cycle == 1) {
                    armSprite.draw(graphics, screenX, screenY, armSprite.frame, 0, 3);
                    sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                    break;
                }
                if (cycle == 0) {
                    footSprite.draw(graphics, screenX, screenY, armSprite.frame, 0, 3);
                    secondarySprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                }
                break;
            case 7:
                // The strip is drawn first, and the orbiting children are shown only while
                // world.player has flag 0x200.
                this.strip.drawFrame(graphics, screenX, screenY, 3);
                if ((world.player.flags & 0x200) != 0) {
                    for (int i = 0; i < children.size(); i++) {
                        Unit child = (Unit) children.elementAt(i);
                        int offset = i * 256 / 3 + cycle;
                        // Children sit on a ring of frameWidth >> 3 around the centre, spaced a
                        // third of a turn apart. cycle, advanced once per formUp, rotates the
                        // ring.
                        child.position.x = position.x + (strip.frameWidth >> 3) * GameCanvas2.sinFixed(offset);
                        child.position.y = position.y + (strip.frameWidth >> 3) * GameCanvas2.cosFixed(offset);
                        // Each child's trail is reset to its new position so its own trail drawing
                        // does not streak from the previous frame.
                        for (int j = 0; j < child.trail.length; j++) {
                            child.trail[j].x = child.position.x;
                            child.trail[j].y = child.position.y;
                        }
                        child.render(camera);
                    }
                }
                break;
            case 8:
                // Draws the sprite at every trail point from the oldest to the newest, then at the
                // head (index -1), so the head ends up on top.
                for (int i = trail.length - 1; i >= -1; i--) {
                    int x;
                    int y;
                    if (i != -1) {
                        x = GameCanvas2.fromFixed(trail[i].x - camera.x);
                        y = GameCanvas2.fromFixed(trail[i].y - camera.y);
                    } else {
                        x = screenX;
                        y = screenY;
                    }
                    // The frame transform uses (angle >> 4) % 4, so only four orientations are
                    // used for this behaviour.
                    sprite.draw(graphics, x, y, sprite.frame, (this.angle >> 4) % 4, 3);
                }
                break;
            case 9: {
                // Maps targetAngle minus a quarter turn into 32 steps, then folds it onto 16
                // frames. For example, targetAngle 64 gives frame 0, and targetAngle 200 gives
                // (136 >> 3) = 17, folded to 1, so opposite headings share a frame.
                int fr = (0xff & (this.targetAngle - 64)) >> 3;
                if (fr >= 16) {
                    fr -= 16;
                }
                this.strip.drawFrameAligned(graphics, screenX, screenY, fr, 3);
                break;
            }
            case 10: {
                // four satellites around a ring
                int baseAngle = dir << 4;
                // Four satellites sit 55 pixels out at ±32 and ±96 steps from the snapped heading.
                // The two sprites swap source and frame across the pairs, and the filled circle
                // drawn afterwards covers the centre.
                int xi = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(baseAngle - 32));
                int yi = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(baseAngle - 32));
                world.dialogSprite.draw(graphics, screenX + xi, screenY + yi, world.dialogSprite.frame, dir, 3);
                xi = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(baseAngle - 96));
                yi = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(baseAngle - 96));
                world.dialogSprite.draw(graphics, screenX + xi, screenY + yi, world.dialogOverlay.frame, dir, 3);
                xi = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(baseAngle + 32));
                yi = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(baseAngle + 32));
                world.dialogOverlay.draw(graphics, screenX + xi, screenY + yi, world.dialogSprite.frame, dir, 3);
                xi = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(baseAngle + 96));
                yi = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(baseAngle + 96));
                world.dialogOverlay.draw(graphics, screenX + xi, screenY + yi, world.dialogOverlay.frame, dir, 3);
                graphics.setColor(8804896);
                GameCanvas2.fillCircle(graphics, screenX, screenY, 55);
                graphics.setColor(11765562);
                GameCanvas2.drawCircle(graphics, screenX, screenY, 55);
                break;
            }
            case 12: {
                // When owned, every second trail point from the oldest is drawn with frames
                // counting down from the last frame to a minimum of 1, and the head uses frame 0
                // on top.
                int frame = this.strip.frameCount - 1;
                if (owner != null) {
                    for (int i = trail.length - 1; i >= 0; i -= 2) {
                        int x = GameCanvas2.fromFixed(trail[i].x - camera.x);
                        int y = GameCanvas2.fromFixed(trail[i].y - camera.y);
                        this.strip.drawFrameAligned(graphics, x, y, frame, 3);
                        if (frame > 1) {
                            frame--;
                        }
                    }
                }
                this.strip.drawFrameAligned(graphics, screenX, screenY, 0, 3);
                break;
            }
            case 13:
                // Only trail indexes below aimAngle get a title-image mark, so aimAngle works as
                // the count of visible marks behind the head.
                for (int i = trail.length - 1; i >= 0; i--) {
                    int x = GameCanvas2.fromFixed(trail[i].x - camera.x);
                    int y = GameCanvas2.fromFixed(trail[i].y - camera.y);
                    if (aimAngle > i) {
                        graphics.drawImage(world.titleImage, x, y, 3);
                    }
                }
                sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                break;
            case 14:
                break;
            case 15:
                // While flag 0x10 is set, eight armSprite frames are placed around the strip at
                // 32-step spacing, starting at 192. The frame index wraps at armSprite.frameCount.
                if ((flags & 0x10) != 0) {
                    int frameCount = armSprite.frameCount;
                    int st = 8;
                    int fr2 = 192;
                    int num = 8;
                    // Shift binds looser than minus, so this is (frameHeight - width) / 2; for
                    // example, 40 and 10 give 15.
                    int widthNum = this.strip.frameHeight - armSprite.width >> 1;
                    do {
                        if (st >= frameCount) {
                            st %= frameCount;
                        }
                        int xi = widthNum * GameCanvas2.fromFixed(GameCanvas2.sinFixed(fr2) + 128);
                        int yi = widthNum * GameCanvas2.fromFixed(GameCanvas2.cosFixed(fr2) + 128);
                        int fl;
                        // Builds the anchor from one vertical and one horizontal value, the way 3
                        // is passed elsewhere. Positions 0 and 128 get value 2, and 64 and 192 get
                        // value 1; in MIDP Graphics these are VCENTER and HCENTER.
                        if (fr2 > 0 && fr2 < 128) {
                            fl = 16;
                        } else if (fr2 != 0 && fr2 != 128) {
                            fl = 32;
                        } else {
                            fl = 2;
                        }
                        if (fr2 > 64 && fr2 < 192) {
                            fl |= 8;
                        } else if (fr2 != 64 && fr2 != 192) {
                            fl |= 4;
                        } else {
                            fl |= 1;
                        }
                        // fr2 is masked after the step, so the eight positions are 192, 224, 0,
                        // 32, 64, 96, 128 and 160.
                        armSprite.draw(graphics, screenX + xi, screenY + yi, st, 0, fl);
                        fr2 += 32;
                        st++;
                        fr2 &= 0xff;
                    } while (--num > 0);
                }
                this.strip.drawFrameAligned(graphics, screenX, screenY, 0, 3);
                break;
            case 16:
                this.strip.drawFrameAligned(graphics, screenX, screenY, this.strip.frame, 3);
                break;
            case 17: {
                // crackling ring
                graphics.setColor((world.frameCounter & 1) == 0 ? 15199214 : 1141429);
                // There are sixteen spokes at 16-step spacing, each drawn with a coin flip per
                // frame. Each runs 27 pixels out from the centre and then forks to 55 pixels at ±2
                // steps, and the colour swaps on odd and even frames.
                for (int i = 0; i < 256; i += 16) {
                    // randomBelow(2) is rolled separately for each spoke on every frame, so the
                    // drawn set changes from frame to frame.
                    if (world.randomBelow(2) == 0) {
                        int xi = GameCanvas2.fromFixed(27 * GameCanvas2.sinFixed(i));
                        int yi = GameCanvas2.fromFixed(27 * GameCanvas2.cosFixed(i));
                        int xi2 = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(i + 2));
                        int yi2 = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(i + 2));
                        int xi3 = GameCanvas2.fromFixed(55 * GameCanvas2.sinFixed(i - 2));
                        int yi3 = GameCanvas2.fromFixed(55 * GameCanvas2.cosFixed(i - 2));
                        world.drawJitteredLine(graphics, screenX, screenY, screenX + xi, screenY + yi);
                        world.drawJitteredLine(graphics, screenX + xi, screenY + yi, screenX + xi2, screenY + yi2);
                        world.drawJitteredLine(graphics, screenX + xi, screenY + yi, screenX + xi3, screenY + yi3);
                    }
                }
                sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                break;
            }
            case 23:
                // The track strip is drawn under the sprite; drive advances both.
                trackStrip.drawFrameAligned(graphics, screenX, screenY, trackStrip.frame, 3);
                sprite.draw(graphics, screenX, screenY, sprite.frame, 0, 3);
                break;
            case 24:
                // ride sets active once armSprite returns to frame 0, after which the strip
                // animation replaces the armSprite.
                if (active) {
                    this.strip.drawFrame(graphics, screenX, screenY, 3);
                    break;
                }
                armSprite.draw(graphics, screenX, screenY, armSprite.frame, 0, 3);
                break;
            case 25:
                // Behaviour 25 draws only for kind 52 and returns, so neither the weapon overlay
                // nor the status overlays or health bar are drawn for it.
                if (kind == 52) {
                    sprite.draw(graphics, screenX, screenY, sprite.frame, dir, 3);
                }
                // Returns from render, not just the switch.
                return;
            default:
                // Default look is a filled and outlined circle in the variant's colours. With flag
                // 0x40 the trail is drawn too, with circles shrinking by index.
                boolean drawTrail = (flags & 0x40) != 0;

                // Starts at the oldest trail point when trails are drawn, otherwise only at -1,
                // which stands for the head.
                for (int in = drawTrail ? trail.length - 1 : -1; in >= -1; in--) {
                    int xi;
                    int yi;
                    if (in != -1) {
                        xi = GameCanvas2.fromFixed(trail[in].x - camera.x);
                        yi = GameCanvas2.fromFixed(trail[in].y - camera.y);
                    } else {
                        xi = screenX;
                        yi = screenY;
                    }
                    int rad;
                    // rad is radius minus the trail index, so the head (index -1) is one larger
                    // than radius, and points older than radius are skipped.
                    if ((rad = radius - in) >= 0) {
                        graphics.setColor(fillColors[variant]);
                        // Plus binds tighter than shift, so the drawn radius is (rad + 2) / 2. For
                        // example, radius 6 gives 4 for the head and 1 for trail index 6.
                        GameCanvas2.fillCircle(graphics, xi, yi, rad + 2 >> 1);
                        graphics.setColor(outlineColors[variant]);
                        GameCanvas2.drawCircle(graphics, xi, yi, rad + 2 >> 1);
                    }
                }
                break;
        }

        // Weapon overlay for every behaviour except the skeleton ones. Each piece gets a
        // title-sprite frame equal to weaponKind, an optional tracker pointing at the target, and
        // an ornament while step is not -1.
        if (behavior != 0 && behavior != 18) {
            int weight = 0;
            int trackerAngle = 0;
            int trackerKind = 0;
            // weight is how far the tracker is pushed toward the target, and trackerKind selects a
            // six-frame row in cursorSprite2. weaponKind 0 sets trackerKind -1, which means no
            // tracker.
            switch (weaponKind) {
                case 0:
                    weight = 1;
                    trackerKind = -1;
                    break;
                case 1:
                    weight = 0;
                    trackerKind = 5;
                    break;
                case 2:
                    weight = 1;
                    trackerKind = 0;
                    break;
                case 3:
                    weight = 1;
                    trackerKind = 1;
                    break;
                case 4:
                case 5:
                case 6:
                    weight = 2;
                    trackerKind = 2;
                    break;
                case 7:
                    weight = 4;
                    trackerKind = 3;
                    break;
                default:
                    break;
            }
            // Without a target, weight becomes 0, so the tracker is drawn centred on the piece.
            if (trackerKind >= 0) {
                if (target != null) {
                    trackerAngle = GameCanvas2.angleBetween(position, target.position);
                } else {
                    // Sets the offset to 0 rather than dropping the tracker, so it stays visible
                    // when no target is set.
                    weight = 0;
                    trackerAngle = 0;
                }
            }
            for (int i = 0; i < parts.size(); i++) {
                Piece piece = (Piece) parts.elementAt(i);
                // Uses the snapped sector (dir << 4) rather than the exact heading, so pieces line
                // up with the 16-direction sprite.
                int angle2 = 0xff & ((dir << 4) + piece.angle);
                int x = piece.scale * GameCanvas2.sinFixed(angle2);
                int y = piece.scale * GameCanvas2.cosFixed(angle2);
                // Here drawX and drawY receive fixed-point world positions. drawParts stores
                // screen pixels in the same fields.
                piece.drawX = position.x + x;
                piece.drawY = position.y + y;
                int sx1 = GameCanvas2.fromFixed(piece.drawX - camera.x);
                int sy1 = GameCanvas2.fromFixed(piece.drawY - camera.y);

                // The piece frame is weaponKind itself, so weaponKind must be a valid frame index
                // of titleSprite.
                world.titleSprite.draw(graphics, sx1, sy1, weaponKind, 0, 3);
                if (trackerKind >= 0) {
                    // Rows are six frames wide; for example, trackerKind 2 and piece frame 1 give
                    // frame 13.
                    int trackerfr = trackerKind * 6 + piece.frame;
                    int xi = GameCanvas2.fromFixed(weight * (GameCanvas2.sinFixed(trackerAngle) + 128));
                    int yi = GameCanvas2.fromFixed(weight * (GameCanvas2.cosFixed(trackerAngle) + 128));
                    world.cursorSprite2.draw(graphics, sx1 + xi, sy1 + yi, trackerfr, 0, 3);
                }
                // The ornament shows while update's phase machine holds step at 0 to 2, and
                // ornaments is indexed from weaponKind 1.
                if (weaponKind > 0 && step != -1) {
                    int angle3 = angle;
                    // Behaviour 2 draws the ornament at its own heading, while every other
                    // behaviour turns it by a quarter turn.
                    if (behavior != 2) {
                        angle3 += 64;
                    }
                    world.ornaments[weaponKind - 1].draw(graphics, sx1, sy1, step, (angle3 & 0xff) >> 4, 3);
                }
            }
        }

        // Status overlays are drawn on top of the body: a shadow image during timers[3], a panel
        // frame during timers[5] or timers[0], a jittered icon during timers[2], and then the
        // health bar.
        if (timers[3] > world.currentTime) {
            graphics.drawImage(world.shadowImage, screenX, screenY, 3);
        }
        if (timers[5] > world.currentTime || timers[0] > world.currentTime) {
            world.panelSprite.draw(graphics, screenX, screenY, world.panelSprite.frame, 0, 3);
        }
        // The icon is shifted by randomBelow(2 * radius) minus radius on each axis every frame, so
        // it jitters inside the unit's radius.
        if (timers[2] > world.currentTime) {
            world.iconSprite.draw(graphics, screenX + (world.randomBelow(radius << 1) - radius),
                    screenY + (world.randomBelow(radius << 1) - radius),
                    world.frameCounter % world.iconSprite.frameCount, 0, 3);
        }
        // The health bar shows for 3 seconds after takeHit sets timers[8]. Kind 0 never gets one,
        // and only world mode 0 outside animation draws it.
        if (kind != 0 && world.mode == 0 && !world.animating && timers[8] > world.currentTime) {
            // health bar
            int dim = 34;
            // The percentage is taken first to keep the product small. For example, health 45 of
            // 90 gives 50, so 17 of the 34 pixels are filled.
            int fill = dim * (health * 100 / maxHealth) / 100;
            int sx2 = screenX - 17;
            // The bar sits a quarter of size plus 10 pixels above the centre and starts 17 pixels
            // left, so its 34 pixels are centred.
            int sy2 = screenY - (size >> 2) - 10;
            graphics.setColor(0);
            graphics.fillRect(sx2, sy2, dim, 2);
            graphics.setColor(16776960);
            graphics.drawLine(sx2, sy2, sx2 + fill - 1, sy2);
            graphics.setColor(13555201);
            graphics.drawLine(sx2, sy2 + 1, sx2 + fill - 1, sy2 + 1);
            // A one-pixel border is drawn just outside the 34 by 2 bar on all four sides.
            graphics.setColor(16777215);
            graphics.drawLine(sx2 - 1, sy2, sx2 - 1, sy2 + 2 - 1);
            graphics.drawLine(sx2 + dim, sy2, sx2 + dim, sy2 + 2 - 1);
            graphics.drawLine(sx2, sy2 - 1, sx2 + dim - 1, sy2 - 1);
            graphics.drawLine(sx2, sy2 + 2, sx2 + dim - 1, sy2 + 2);
        }
    }

    /**
     * Draws a skeleton unit (behaviours 0 and 18) from parts. Each piece is chained from its
     * parent's worldX and worldY, and the first three pieces are redrawn in several passes
     * selected by mod before the full list is drawn. position is shifted by groupOffset along the
     * heading for the duration and restored at the end. Each piece's worldX, worldY, drawX and
     * drawY are updated even when the piece is not drawn.
     */
    public final void drawParts(Graphics graphics, Point camera) {
        int detail = 0;
        int bearing = 0;
        boolean lock = hasActiveFlag(32);
        // A percentage applied to piece lengths as length * scale / 100. Size 65 gives 24, and
        // size 20 gives 4 + 400 / 65 = 10.
        int scale = 4 + 20 * size / 65;
        // While timers[11] runs, the scale wobbles by shake times 0..3 per frame. shake is +1
        // after growth in update and -1 after a shrink in takeHit.
        if (timers[11] > world.currentTime) {
            scale += shake * (world.frameCounter % 4);
        }
        // The offset is added here and subtracted again at the end, so callers see position
        // unchanged once drawing finishes.
        int x = groupOffset * GameCanvas2.sinFixed(angle);
        int y = groupOffset * GameCanvas2.cosFixed(angle);
        position.x += x;
        position.y += y;
        // -1 adds a glowing outline pass before the normal passes
        int mod = (flags & 0x10000) != 0 && world.state != 6 ? -1 : 0;
        // Restarts the glow clock when the stored start is more than a second old. The pulse in
        // the mod -1 pass is measured from timers[10].
        if (timers[10] < world.currentTime - 1000L) {
            timers[10] = world.currentTime;
        }
        // frameTables rows give colours at indexes 24, 30 and 31. style picks whether palette2 and
        // palette3 come from the variant's row or from paletteIndex's row.
        int[] palette = world.frameTables[variant];
        int[] palette2 = world.frameTables[style == 6 ? paletteIndex : variant];
        int[] palette3 = world.frameTables[style != 7 && style != 0 ? variant : paletteIndex];
        int[] inverseColors = world.frameTables[this.paletteIndex];
        int fill = inverseColors[24];
        // The outline colour uses index 30 when paletteIndex matches variant and index 31
        // otherwise.
        int outline = inverseColors[paletteIndex == variant ? 30 : 31];
        Piece parent2 = null;
        // While flag 32 is active, only one arm stays fully drawn: the one carrying a kind-32
        // piece. When several arms carry one, the longest wins, with ties going to the earlier
        // arm.
        if (lock) {
            Piece tri_a = armParts[0];
            Piece tri_b = armParts[1];
            Piece tri_c = armParts[2];
            boolean clampA = false;
            boolean clampB = false;
            boolean clampC = false;
            // Only direct children of the three arms are checked; a kind-32 piece hung from
            // another piece marks nothing.
            for (int i = 0; i < parts.size(); i++) {
                Piece part = (Piece) parts.elementAt(i);
                if (part.kind == 32) {
                    if (part.parent == tri_a) {
                        clampA = true;
                    } else if (part.parent == tri_b) {
                        clampB = true;
                    } else if (part.parent == tri_c) {
                        clampC = true;
                    }
                }
            }
            // keep only the longest clamped arm
            if (clampA && clampB) {
                if (tri_b.length > tri_a.length) {
                    clampA = false;
                } else {
                    clampB = false;
                }
            }
            if (clampA && clampC) {
                if (tri_c.length > tri_a.length) {
                    clampA = false;
                } else {
                    clampC = false;
                }
            }
            if (clampB && clampC) {
                if (tri_c.length > tri_b.length) {
                    clampB = false;
                } else {
                    clampC = false;
                }
            }
            // parent2 is null when no arm carries a kind-32 piece, so every piece is struck and
            // only piece positions are updated.
            parent2 = clampA ? tri_a : (clampB ? tri_b : (clampC ? tri_c : null));
        }
        Unit target2 = null;

        // With flag 0x200, kind-512 pieces aim their tracker at world.nearestAny for behaviour 0,
        // or at the unit's own target for other behaviours.
        if ((flags & 0x200) != 0) {
            if (behavior == 0) {
                target2 = world.nearestAny;
            } else {
                target2 = target;
            }
            if (target2 != null) {
                bearing = GameCanvas2.angleBetween(this.position, target2.position);
            } else {
                detail = 0;
                bearing = 0;
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            Piece piece = (Piece) parts.elementAt(i);
            boolean strike = false;
            // While locked, a piece is skipped unless it hangs from parent2 and is of kind 32, 16
            // or 8. In the glow pass, a piece that is itself the parent of a kind-32 piece is
            // drawn anyway.
            if (lock && (piece.parent != parent2 || piece.kind != 32 && piece.kind != 16 && piece.kind != 8)) {
                strike = true;
                if (mod == -1) {
                    for (int i2 = 0; i2 < parts.size(); i2++) {
                        Piece piece2 = (Piece) parts.elementAt(i2);
                        if (piece2.kind == 32 && piece2.parent == piece) {
                            strike = false;
                        }
                    }
                }
            }
            int x0;
            int y0;
            int length;
            if (piece.parent != null) {
                // The scaled parent length is computed with rounding before it is converted back
                // to pixels.
                length = GameCanvas2.fromFixed(GameCanvas2.roundOffset(GameCanvas2.toFixed(piece.parent.length * scale) / 100));
                if (piece.scale >= 0) {
                    // Blends the two lengths as the longer plus piece.scale percent of the
                    // shorter. For example, own 6, parent 10 and scale 50 give 10 + 6 * 50 / 100 =
                    // 13.
                    int ownLength = GameCanvas2.fromFixed(GameCanvas2.roundOffset(GameCanvas2.toFixed(piece.length * scale) / 100));
                    int longest = Math.max(ownLength, length);
                    length = longest + (ownLength + length - longest) * piece.scale / 100;
                }
                // A child starts from its parent's worldX as last computed. If the parent comes
                // later in parts, the child uses the parent's position from the previous frame.
                x0 = piece.parent.worldX;
                y0 = piece.parent.worldY;
            } else {
                // Root pieces use scale directly as their distance from the unit position, with no
                // percentage applied.
                length = piece.scale;
                x0 = position.x;
                y0 = position.y;
            }
            // bindAngle is the piece's absolute direction, and smallAngle is that direction
            // snapped to 16 sprite directions, as in render.
            int bindAngle = 0xff & (angle + piece.angle);
            int smallAngle = (0xff & (bindAngle + 8)) >> 4;
            int dnx = length * GameCanvas2.sinFixed(bindAngle);
            int dny = length * GameCanvas2.cosFixed(bindAngle);
            piece.worldX = x0 + dnx;
            piece.worldY = y0 + dny;

            // Screen coordinates are stored in drawX and drawY for use by the kind cases below.
            piece.drawX = GameCanvas2.fromFixed(piece.worldX - camera.x);
            piece.drawY = GameCanvas2.fromFixed(piece.worldY - camera.y);

            if (strike) {
                continue;
            }

            // sx1 and sy1 give the parent anchor on screen. Kinds 16, 32 and 32768 draw relative
            // to it rather than to the piece end.
            int sx1 = GameCanvas2.fromFixed(x0 - camera.x);
            int sy1 = GameCanvas2.fromFixed(y0 - camera.y);
            switch (piece.kind) {
                case 1: {
                    // Animates only while timers[6] runs; otherwise it shows frame 0.
                    int fr = timers[6] > world.currentTime ? world.hudSprites[variant].frame : 0;
                    world.hudSprites[variant].draw(graphics, piece.drawX, piece.drawY, fr, smallAngle, 3);
                    break;
                }
                case 2: {
                    // Animates while timers[7] runs; otherwise it holds the sprite's idle frame.
                    int fr = timers[7] > world.currentTime ? world.shieldSprites[variant].frame
                            : world.shieldSprites[variant].idleFrame;
                    world.shieldSprites[variant].draw(graphics, piece.drawX, piece.drawY, fr, smallAngle, 3);
                    break;
                }
                case 4:
                    // Animates once actionTime has passed; before that it holds the loop-start
                    // frame.
                    if (actionTime < world.currentTime) {
                        world.dartSprites[variant].draw(graphics, piece.drawX, piece.drawY, world.dartSprites[variant].frame, smallAngle, 3);
                        break;
                    }
                    world.dartSprites[variant].draw(graphics, piece.drawX, piece.drawY, world.dartSprites[variant].loopStart, smallAngle, 3);
                    break;
                case 8:
                case 128: {
                    Sprite2 sprite1;
                    Sprite2 sprite2;
                    if (piece.kind == 128) {
                        sprite1 = world.barsRight[variant];
                        sprite2 = world.barsShadow[variant];
                    } else {
                        sprite1 = world.mouthSprites[variant];
                        sprite2 = world.mouthEndSprites[variant];
                    }
                    sprite1.draw(graphics, piece.drawX, piece.drawY, sprite1.frame, smallAngle, 3);
                    // mirror of the piece across the heading
                    int mirrorAngle = 0xff & (angle + (angle - bindAngle));
                    // The partner sprite sits at the heading-mirrored angle 2 * angle - bindAngle.
                    // For example, angle 0 and bindAngle 20 give 236.
                    int mx = piece.parent.worldX + length * GameCanvas2.sinFixed(mirrorAngle);
                    int my = piece.parent.worldY + length * GameCanvas2.cosFixed(mirrorAngle);
                    sprite2.draw(graphics, GameCanvas2.fromFixed(mx - camera.x), GameCanvas2.fromFixed(my - camera.y),
                            sprite2.frame, (0xff & (mirrorAngle + 8)) >> 4, 3);
                    break;
                }
                case 16: {
                    // The last frame shows while timers[9] runs or the unit is locked, and frame 0
                    // otherwise. The flame is drawn on both sides of the heading.
                    int fr = world.flameSprites[variant].frameCount - 1;
                    if (timers[9] < world.currentTime && !lock) {
                        fr = 0;
                    }
                    int xi = GameCanvas2.fromFixed(length * GameCanvas2.sinFixed(bindAngle));
                    int yi = GameCanvas2.fromFixed(length * GameCanvas2.cosFixed(bindAngle));
                    world.flameSprites[variant].draw(graphics, sx1 + xi, sy1 + yi, fr, smallAngle, 3);
                    int mirrorAngle = 0xff & (angle + (angle - bindAngle));
                    xi = GameCanvas2.fromFixed(length * GameCanvas2.sinFixed(mirrorAngle));
                    yi = GameCanvas2.fromFixed(length * GameCanvas2.cosFixed(mirrorAngle));
                    world.flameSprites[variant].draw(graphics, sx1 + xi, sy1 + yi, fr, (0xff & (mirrorAngle + 8)) >> 4, 3);
                    break;
                }
                case 32: {
                    Sprite2 wing;
                    Sprite2 foot;
                    int footCols;
                    int footRows;
                    // The wing gap is the parent's scaled length. From 9 pixels up, the larger
                    // wing and foot set is used, with 16 feet from a gap of 10; below that, the
                    // small set uses 8 feet from a gap of 4.
                    int wingGap = GameCanvas2.fromFixed(GameCanvas2.toFixed(piece.parent.length) * scale / 100);
                    if (wingGap >= 9) {
                        footCols = 10;
                        footRows = 16;
                        wing = world.wingTipSprites[variant];
                        foot = world.footSprites[variant];
                    } else {
                        footCols = 4;
                        footRows = 8;
                        wing = world.wingSprites[variant];
                        foot = world.legSprites[variant];
                    }
                    int footY = wingGap + 2 - (foot.height >> 1);
                    // Below the minimum gap, the feet are left out and only the wing is drawn.
                    if (wingGap >= footCols) {
                        for (int i2 = 0; i2 < footRows; i2++) {
                            // Interleaves the foot angles so all footRows directions are covered.
                            // With 8 rows, i3 runs 0, 2, 4, 6, -1, 1, 3, 5, giving offsets 0, 64,
                            // 128, 192, -32, 32, 96 and 160 steps.
                            int i3 = i2 << 1;
                            if (i2 >= footRows >> 1) {
                                i3 -= footRows + 1;
                            }
                            // Steps are 256 / footRows apart: 32 for 8 rows and 16 for 16 rows.
                            int bindAngle2 = bindAngle + (i3 << 8) / footRows;
                            int xi = GameCanvas2.fromFixed(footY * GameCanvas2.sinFixed(bindAngle2));
                            int yi = GameCanvas2.fromFixed(footY * GameCanvas2.cosFixed(bindAngle2));
                            foot.draw(graphics, sx1 + xi, sy1 + yi, foot.frame, (0xff & (bindAngle2 + 8)) >> 4, 3);
                        }
                    }
                    wing.draw(graphics, sx1, sy1, wing.frame, smallAngle, 3);
                    break;
                }
                case 64:
                    world.barsLeft[variant].draw(graphics, piece.drawX, piece.drawY, world.barsLeft[variant].frame, smallAngle, 3);
                    break;
                case 256:
                    world.tailSprites[variant].draw(graphics, piece.drawX, piece.drawY, world.tailSprites[variant].frame, smallAngle, 3);
                    if (behavior == 0 && world.freezeUntil > world.currentTime && speed > maxSpeed >> 1
                            || behavior == 18 && active && speed > maxSpeed >> 1) {
                        int xi = GameCanvas2.fromFixed(10 * GameCanvas2.sinFixed(bindAngle));
                        int yi = GameCanvas2.fromFixed(10 * GameCanvas2.cosFixed(bindAngle));
                        world.tailMarkerSprite.draw(graphics, piece.drawX + xi, piece.drawY + yi, world.tailMarkerSprite.frame, smallAngle, 3);
                    }
                    break;
                case 512: {
                    // fic is the scaled parent length times 8/24, capped at 6. For example, length
                    // 30 at scale 24 gives 7.2, then 2.4, so fic is 2.
                    int fic = GameCanvas2.fromFixed(GameCanvas2.toFixed(piece.parent.length) * scale / 100 * 8 / 24);
                    if (fic >= 7) {
                        fic = 6;
                    }
                    // Maps fic to a tracker offset: 0–1 gives 0, 2–3 gives 1 and 4–6 gives 2.
                    // Without a target the offset is 0.
                    if (target2 != null) {
                        switch (fic) {
                            case 0:
                            case 1:
                                detail = 0;
                                break;
                            case 2:
                            case 3:
                                detail = 1;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                detail = 2;
                                break;
                            default:
                                break;
                        }
                    } else {
                        detail = 0;
                    }
                    world.titleSprite.draw(graphics, piece.drawX, piece.drawY, fic, 0, 3);
                    // Pushes the cursor toward bearing by the detail amount, in the same way
                    // render's weapon tracker is pushed.
                    int xi = GameCanvas2.fromFixed(detail * (GameCanvas2.sinFixed(bearing) + 128));
                    int yi = GameCanvas2.fromFixed(detail * (GameCanvas2.cosFixed(bearing) + 128));
                    world.cursorSprite2.draw(graphics, piece.drawX + xi, piece.drawY + yi, 0, 0, 3);
                    // Ornament frames come from update's step, indexed from fic 1.
                    if (fic > 0 && step != -1) {
                        int angle3 = angle + 64;
                        world.ornaments[fic - 1].draw(graphics, piece.drawX, piece.drawY, step, (angle3 & 0xff) >> 4, 3);
                    }
                    break;
                }
                case 1024: {
                    // horns track the nearest unit unless it is too far off the heading
                    int hornAngle = bindAngle;
                    // Horns turn toward world.nearestAny but keep the piece direction when the
                    // difference exceeds 32 steps.
                    if (world.nearestAny != null) {
                        hornAngle = GameCanvas2.angleBetween(new Point(GameCanvas2.fromFixed(piece.worldX),
                                GameCanvas2.fromFixed(piece.worldY)), world.nearestAny.position);
                        // The difference is not wrapped, so near 0 a small real turn can read as
                        // large and fall back to the piece direction.
                        if (Math.abs(hornAngle - bindAngle) > 32) {
                            hornAngle = 0xff & bindAngle;
                        }
                    }
                    world.hornSprites[variant].draw(graphics, piece.drawX, piece.drawY, world.hornSprites[variant].frame, hornAngle >> 4, 3);
                    break;
                }
                case 2048:
                    world.bodySprites[variant].draw(graphics, piece.drawX, piece.drawY, world.bodySprites[variant].frame, smallAngle, 3);
                    break;
                case 16384: {
                    // Circle pieces are drawn in layers by pass. Pass 0 draws the base disc, pass
                    // 1 the fill, pass 2 the style decoration, and pass -1 the glow.
                    int circleRadius = GameCanvas2.fromFixed(GameCanvas2.roundOffset(GameCanvas2.toFixed(piece.length * scale) / 100));
                    // The base pass draws a rim two pixels wider than the radius in palette3[24],
                    // then a fill in palette3[30]. For style 7 the fill uses the bare radius, and
                    // for other styles it is one pixel wider.
                    if (mod == 0) {
                        graphics.setColor(palette3[24]);
                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius + 2);
                        graphics.setColor(palette3[30]);
                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius + (style == 7 ? 0 : 1));
                        break;
                    }
                    // Attached circles use the style's fill. Style 6 swaps fill and outline, and
                    // style 7 shrinks the fill by two pixels and adds a rim. Root circles use
                    // palette[31].
                    if (mod == 1) {
                        if (piece.parent != null) {
                            // Style 6 uses the inverse pair taken from paletteIndex's row.
                            if (style == 6) {
                                graphics.setColor(outline);
                                GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius);
                                graphics.setColor(fill);
                                GameCanvas2.drawCircle(graphics, piece.drawX, piece.drawY, circleRadius);
                                break;
                            }
                            int shift = style == 7 ? -2 : 0;
                            graphics.setColor(palette2[31]);
                            GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius + shift);
                            if (style == 7) {
                                graphics.setColor(palette2[24]);
                                GameCanvas2.drawCircle(graphics, piece.drawX, piece.drawY, circleRadius + shift);
                            }
                            break;
                        }
                        graphics.setColor(palette[31]);
                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius);
                        break;
                    }
                    if (mod == 2) {
                        switch (style) {
                            case 1: {
                                // Converts the 256-step heading to degrees counted the other way
                                // round. For example, angle 64 gives 360 * 192 >> 8 = 270, and a
                                // 180-degree half disc is filled from there.
                                int rotation_h = 360 * (0xff & (256 - this.angle)) >> 8;
                                int diameter = circleRadius << 1;
                                graphics.setColor(outline);
                                graphics.fillArc(piece.drawX - circleRadius, piece.drawY - circleRadius, diameter, diameter, rotation_h, 180);
                                int xb = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(this.angle));
                                int yb = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(this.angle));
                                int xb2 = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(this.angle - 128));
                                int yb2 = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(this.angle - 128));
                                graphics.setColor(fill);
                                graphics.drawLine(piece.drawX + xb, piece.drawY + yb, piece.drawX + xb2, piece.drawY + yb2);
                                break;
                            }
                            case 2: {
                                // Dots are a sixth of the circle radius, so circles under 6 pixels
                                // get only the crossing line.
                                int dotRadius = circleRadius / 6;
                                int xb = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(this.angle));
                                int yb = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(this.angle));
                                int xb2 = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(this.angle - 128));
                                int yb2 = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(this.angle - 128));
                                graphics.setColor(palette[24]);
                                graphics.drawLine(piece.drawX + xb, piece.drawY + yb, piece.drawX + xb2, piece.drawY + yb2);
                                // Stops after the line when the dots would be smaller than 1
                                // pixel.
                                if (dotRadius < 1) {
                                    break;
                                }
                                int ringRadius = circleRadius - dotRadius;
                                for (int i2 = 0; i2 < 6; i2++) {
                                    graphics.setColor(outline);
                                    int xi = GameCanvas2.fromFixed(ringRadius * GameCanvas2.sinFixed(this.angle + 36 * (i2 + 1)));
                                    int yi = GameCanvas2.fromFixed(ringRadius * GameCanvas2.cosFixed(this.angle + 36 * (i2 + 1)));
                                    GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                    graphics.setColor(fill);
                                    GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                }
                                int innerRadius = ringRadius >> 1;
                                graphics.setColor(outline);
                                int xi = GameCanvas2.fromFixed(innerRadius * GameCanvas2.sinFixed(this.angle + 58));
                                int yi = GameCanvas2.fromFixed(innerRadius * GameCanvas2.cosFixed(this.angle + 58));
                                GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                graphics.setColor(fill);
                                GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                graphics.setColor(outline);
                                xi = GameCanvas2.fromFixed(innerRadius * GameCanvas2.sinFixed(this.angle - 58));
                                yi = GameCanvas2.fromFixed(innerRadius * GameCanvas2.cosFixed(this.angle - 58));
                                GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                graphics.setColor(fill);
                                GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                break;
                            }
                            case 3:
                            case 4: {
                                // Each piece index starts its dots a quarter turn further round,
                                // so neighbouring circles do not match.
                                int st = i * 64;
                                int dotRadius = circleRadius / 3;
                                int radius2 = (dotRadius << 1) - 2;
                                // Draws up to three dots 85 steps apart, each one pixel smaller
                                // than the last, stopping when the radius reaches 1. For example,
                                // radius 12 gives dots 4, 3 and 2 at distance 6.
                                for (int i2 = 0; i2 < 3 && dotRadius > 1; dotRadius--, i2++) {
                                    graphics.setColor(outline);
                                    int xi = GameCanvas2.fromFixed(radius2 * GameCanvas2.sinFixed(bindAngle + 85 * i2 + st));
                                    int yi = GameCanvas2.fromFixed(radius2 * GameCanvas2.cosFixed(bindAngle + 85 * i2 + st));
                                    GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                    if (style == 3) {
                                        graphics.setColor(fill);
                                        GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius);
                                    } else {
                                        graphics.setColor(palette[31]);
                                        GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius - 1);
                                        graphics.setColor(fill);
                                        GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, dotRadius - 1);
                                    }
                                }
                                break;
                            }
                            case 5:
                            case 9: {
                                // Concentric rings every 3 pixels inward from radius - 1. Style 5
                                // alternates two colour pairs, and style 9 uses only the outline
                                // pair.
                                int r = circleRadius - 1;
                                int count = 0;
                                while (r > 0) {
                                    // Odd rings use the palette pair for style 5 only.
                                    if (style != 9 && (count & 1) != 0) {
                                        graphics.setColor(palette[31]);
                                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, r);
                                        graphics.setColor(palette[24]);
                                        GameCanvas2.drawCircle(graphics, piece.drawX, piece.drawY, r);
                                    } else {
                                        graphics.setColor(outline);
                                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, r);
                                        graphics.setColor(fill);
                                        GameCanvas2.drawCircle(graphics, piece.drawX, piece.drawY, r);
                                    }
                                    r -= 3;
                                    count++;
                                }
                                if (style == 5) {
                                    break;
                                }
                                // Style 9 adds four diameter lines at 32-step spacing, each with a
                                // palette[31] shadow drawn one pixel lower.
                                for (int i5 = 0; i5 < 128; i5 += 32) {
                                    int x1b = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(i5));
                                    int y1b = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(i5));
                                    int x2b = GameCanvas2.fromFixed(circleRadius * GameCanvas2.sinFixed(i5 - 128));
                                    int y2b = GameCanvas2.fromFixed(circleRadius * GameCanvas2.cosFixed(i5 - 128));
                                    graphics.setColor(palette[31]);
                                    graphics.drawLine(piece.drawX + x1b, piece.drawY + y1b + 1, piece.drawX + x2b, piece.drawY + y2b + 1);
                                    graphics.setColor(palette[24]);
                                    graphics.drawLine(piece.drawX + x1b, piece.drawY + y1b, piece.drawX + x2b, piece.drawY + y2b);
                                }
                                break;
                            }
                            case 8: {
                                // Two side dots sit a quarter turn either side of the heading, at
                                // half radius, each with a quarter-radius size.
                                int offset = circleRadius >> 1;
                                int len = circleRadius >> 2;
                                int xi = GameCanvas2.fromFixed(offset * GameCanvas2.sinFixed(this.angle - 64));
                                int yi = GameCanvas2.fromFixed(offset * GameCanvas2.cosFixed(this.angle - 64));
                                graphics.setColor(outline);
                                GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, len);
                                graphics.setColor(fill);
                                GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, len);
                                xi = GameCanvas2.fromFixed(offset * GameCanvas2.sinFixed(this.angle + 64));
                                yi = GameCanvas2.fromFixed(offset * GameCanvas2.cosFixed(this.angle + 64));
                                graphics.setColor(outline);
                                GameCanvas2.fillCircle(graphics, piece.drawX + xi, piece.drawY + yi, len);
                                graphics.setColor(fill);
                                GameCanvas2.drawCircle(graphics, piece.drawX + xi, piece.drawY + yi, len);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    if (mod == -1) {
                        // pulsing blue glow
                        int glow = (int) (512L * (world.currentTime - timers[10]) / 1000L) % 512;
                        if (glow > 256) {
                            glow = 256 - glow % 256;
                        }
                        // Red and green fall as the glow rises while blue stays at 255, so the
                        // disc pulses in blue tones.
                        graphics.setColor(((byte) (255 - glow) << 16) + ((byte) (255 - glow) << 8) + 255);
                        GameCanvas2.fillCircle(graphics, piece.drawX, piece.drawY, circleRadius + 5);
                    }
                    break;
                }
                case 32768:
                    // These pieces live only while world.spawnUntil is in the future. Afterwards
                    // they are removed, and i is decremented so the next piece is not skipped.
                    if (world.spawnUntil < world.currentTime) {
                        // Removing during iteration is why the loop re-reads parts.size() on each
                        // pass.
                        parts.removeElementAt(i--);
                        continue;
                    }
                    // In the last second the piece blinks by skipping even frames.
                    if (world.spawnUntil - world.currentTime < 1000L && (world.frameCounter & 1) == 0) {
                        continue;
                    }
                    // Each piece draws only on the frame whose world.frameIndex matches its
                    // direction modulo 4, so the pieces take turns.
                    if (world.frameIndex == smallAngle % 4) {
                        int xi = GameCanvas2.fromFixed(length * GameCanvas2.sinFixed(bindAngle));
                        int yi = GameCanvas2.fromFixed(length * GameCanvas2.cosFixed(bindAngle));
                        world.cursorSprite.draw(graphics, sx1 + xi, sy1 + yi, 0, smallAngle, 3);
                    }
                    break;
                default:
                    break;
            }
            // after the third arm, restart the loop for the next drawing pass
            if (i == 2 && mod < 2) {
                mod++;
                i = -1;
            }
        }
        // Undoes the groupOffset shift applied before the loop.
        position.x -= x;
        position.y -= y;
    }

    /**
     * Recomputes groupOffset and radius from the three arms, using the same scale and lock choice
     * as drawParts. Callers run it after size, range, lock state or pieces change, so the unit
     * stays centred and its radius matches the drawn body.
     */
    public final void updateArmOffsets() {
        // Same size-based percentage as drawParts: size 65 gives 24.
        int scale = 4 + 20 * size / 65;
        Piece p1 = armParts[0];
        Piece p2 = armParts[1];
        Piece p3 = armParts[2];
        boolean[] clamps = new boolean[] { false, false, false };
        boolean lock = hasActiveFlag(32);
        // Same longest-clamped-arm choice as drawParts. When arm 1 and arm 2 both remain and arm 2
        // is longer, both stay true, and the later checks still pick arm 2 because arm 0 is
        // already false.
        if (lock) {
            for (int i = 0; i < parts.size(); i++) {
                Piece part = (Piece) parts.elementAt(i);
                if (part.kind == 32) {
                    if (part.parent == p1) {
                        clamps[0] = true;
                    } else if (part.parent == p2) {
                        clamps[1] = true;
                    } else if (part.parent == p3) {
                        clamps[2] = true;
                    }
                }
            }
            if (clamps[0] && clamps[1]) {
                if (p2.length > p1.length) {
                    clamps[0] = false;
                } else {
                    clamps[1] = false;
                }
            }
            if (clamps[0] && clamps[2]) {
                if (p3.length > p1.length) {
                    clamps[0] = false;
                } else {
                    clamps[2] = false;
                }
            }
            // Only arm 2 is cleared here; if arm 2 is longer, arm 1 stays set but is never checked
            // below, so the outcome matches drawParts.
            if (clamps[1] && clamps[2] && p3.length <= p2.length) {
                clamps[2] = false;
            }
        }
        // Scaled lengths in pixels, without the rounding step drawParts applies.
        int length1 = GameCanvas2.fromFixed(GameCanvas2.toFixed(p1.length) * scale / 100);
        int length2 = GameCanvas2.fromFixed(GameCanvas2.toFixed(p2.length) * scale / 100);
        int length3 = GameCanvas2.fromFixed(GameCanvas2.toFixed(p3.length) * scale / 100);
        int longest = Math.max(length1, length2);
        // Outer reaches use the same longer-plus-percentage blend as drawParts, with the central
        // arm as parent.
        int reach1 = longest + (length1 + length2 - longest) * p1.scale / 100;
        int longest3 = Math.max(length3, length2);
        int reach3 = longest3 + (length3 + length2 - longest3) * p3.scale / 100;
        // Sideways extents of the two outer arms, in fixed point, from the sine of each arm's
        // angle.
        int x1 = (reach1 + length1) * GameCanvas2.sinFixed(p1.angle);
        int x3 = (reach3 + length3) * GameCanvas2.sinFixed(p3.angle);

        // Unlocked: the body is centred between the two outer extents, and radius is half the
        // distance between them.
        if (!lock) {
            // Negated average, so adding it along the heading in drawParts moves the centre to the
            // middle of the arms.
            groupOffset = -GameCanvas2.fromFixed(x1 + x3 >> 1);
            int spread = GameCanvas2.fromFixed(x1 - x3);
            // fixedSqrt of the squared spread is used to get a non-negative width before halving.
            radius = GameCanvas2.fromFixed(GameCanvas2.fixedSqrt(spread * spread) >> 1);
            return;
        }
        // Locked on arm 0: the offset puts the unit centre inside that arm's far end, and radius
        // becomes that arm's length.
        if (clamps[0]) {
            groupOffset = -GameCanvas2.fromFixed(x1) + length1;
            radius = length1;
            return;
        }
        // Locked on arm 2: mirrored from the arm-0 case.
        if (clamps[2]) {
            groupOffset = -GameCanvas2.fromFixed(x3) - length3;
            radius = length3;
            return;
        }
        // Locked with no outer arm chosen: the centre offset stays, and radius becomes the central
        // arm's length.
        groupOffset = -GameCanvas2.fromFixed(x1 + x3 >> 1);
        radius = length2;
    }

    /**
     * Per-frame step for ms elapsed. It applies the slow lock, moves or follows the owner, runs
     * the ornament phase machine, calls think except for behaviour 0, advances skeleton
     * animations, then applies burn ticks and growth ticks. The burn tick runs after think, so a
     * unit burned this frame has already steered.
     */
    public final void update(int ms) {
        // While timers[3] runs, speed is reset to 2, the same floor move uses.
        if (timers[3] > world.currentTime) {
            speed = 2;
        }

        // Behaviour 14 does not move by itself.
        if (behavior != 14) {
            move(ms);
        } else {
            // Takes the owner's trail Point object itself, not a copy. Because move shifts values
            // through those existing Points, this unit keeps tracking the point aimAngle steps
            // behind the owner.
            position = owner.trail[owner.aimAngle];
        }
        // Ornament cycle, run only with flag 0x200. It goes from rest (phase 3) to rising (phase
        // 1, step 0 to 2), one held frame (phase 4), falling (phase 0, step back to -1), and rest
        // again.
        if ((flags & 0x200) != 0) {
            // Each update at rest has a 1-in-75 chance to start the cycle; takeHit also starts it
            // by setting phase 1.
            if (phase == 3 && world.randomBelow(75) == 0) {
                phase = 1;
            }
            switch (phase) {
                case 0:
                    if (step > -1) {
                        step--;
                    }
                    if (step == -1) {
                        phase = 3;
                    }
                    break;
                case 1:
                    if (step < 2) {
                        step++;
                    }
                    if (step == 2) {
                        phase = 4;
                    }
                    break;
                // Phases 2 and 5 are set by ambush and pin step at 1 and 2 for as long as they
                // hold.
                case 2:
                    step = 1;
                    break;
                case 4:
                    phase = 0;
                    break;
                case 5:
                    step = 2;
                    break;
                default:
                    break;
            }
        }
        // Every behaviour except 0 runs think from here.
        if (behavior != 0) {
            think();
        }
        // Non-skeleton units stop when both the world and the unit are in mode 1.
        if (behavior != 0 && behavior != 18) {
            if (world.mode == 1 && mode == 1) {
                speed = 0;
            }
        } else {
            // animations pause while frozen
            if (timers[3] < world.currentTime) {
                // The per-variant sprites are shared by all units of that variant, so each one
                // advances once for every skeleton unit updated in the same frame.
                if (world.hudSprites[variant] != null) {
                    world.hudSprites[variant].update(world.currentTime);
                }
                if (world.shieldSprites[variant] != null) {
                    world.shieldSprites[variant].update(world.currentTime);
                }
                if (world.dartSprites[variant] != null) {
                    world.dartSprites[variant].update(world.currentTime);
                }
                if (world.barsLeft[variant] != null) {
                    world.barsLeft[variant].update(world.currentTime);
                }
                if (world.barsRight[variant] != null) {
                    world.barsRight[variant].update(world.currentTime);
                }
                if (world.barsShadow[variant] != null) {
                    world.barsShadow[variant].update(world.currentTime);
                }
                if (world.tailSprites[variant] != null) {
                    world.tailSprites[variant].update(world.currentTime);
                }
                if (world.tailMarkerSprite != null) {
                    world.tailMarkerSprite.update(world.currentTime);
                }
                if (world.hornSprites[variant] != null) {
                    world.hornSprites[variant].update(world.currentTime);
                }
                if (world.bodySprites[variant] != null) {
                    world.bodySprites[variant].update(world.currentTime);
                }
                // While actionTime is ahead, chain-lightning units step the shared fx sprite,
                // holding it between frame 4 and its idle frame.
                if ((flags & 0x4) != 0 && actionTime > world.currentTime) {
                    world.fxSprite.update();
                    if (world.fxSprite.frame == 4) {
                        world.fxSprite.setRange(world.fxSprite.frame, world.fxSprite.idleFrame);
                    }
                } else if (hasActiveFlag(2048) && world.currentTime - (actionTime - 10000L) > 3000L) {
                    active = false;
                }

                if (active) {
                    // The flag-0x20 ability lasts 3 seconds, after which range returns to the
                    // stats value and the arms are recomputed.
                    if ((flags & 0x20) != 0 && world.currentTime - (actionTime - 10000L) > 3000L) {
                        active = false;
                        range = stats[4];
                        updateArmOffsets();
                    }
                    // The flag-0x100 boost lasts 6 seconds, after which maxSpeed drops to the base
                    // speed scaled by 332 and speed is capped to it.
                    if (behavior == 18 && (flags & 0x100) != 0
                            && world.currentTime - (actionTime - 10000L) > 6000L) {
                        active = false;
                        maxSpeed = GameCanvas2.fixedMultiply(stats[0], 332);
                        speed = Math.min(speed, maxSpeed);
                    }
                }
            } else {
                // While timers[3] runs, the animations above are skipped and world.captureTime is
                // reset each frame.
                world.captureTime = 0L;
            }
            // Skeleton threat is rebuilt each frame: 5 for flag 2, plus size, plus 1000 during the
            // chase.
            threat = 0;
            if ((flags & 2) != 0) {
                threat += 5;
            }
            threat += size;
            if (world.chaseActive) {
                threat += 1000;
            }
        }
        // burning: periodic damage
        if (timers[2] > world.currentTime) {
            // The first burn tick is scheduled one second after the burn starts, using dodgeTime
            // as the next tick time.
            if (dodgeTime <= 0L) {
                dodgeTime = world.currentTime + 1000L;
            }
            // Each tick clears hitCooldown so the tick is never swallowed by a recent hit. It
            // deals 5 to non-skeleton units and 2 to skeleton units.
            if (world.currentTime > dodgeTime) {
                dodgeTime = world.currentTime + 1000L;
                hitCooldown = 0L;
                takeHit(behavior != 0 && behavior != 18 ? 5 : 2);
            }
            // Burning slows every kind except 0 to the speed floor.
            if (kind != 0) {
                speed = 2;
            }
        } else {
            // -1 marks that no tick is pending, so the next burn starts a fresh one-second delay.
            dodgeTime = -1L;
        }

        // Growth ticks every 500 ms while timers[4] runs; growTime holds the next tick time.
        if (timers[4] > world.currentTime) {
            if (growTime <= 0L) {
                growTime = world.currentTime + 500L;
            }

            if (world.currentTime > growTime) {
                // A growth tick cancels a running burn by setting timers[2] to -1.
                if (timers[2] > world.currentTime && timers[2] != 0L) {
                    timers[2] = -1L;
                }
                // Behaviour 0 grows 2 per tick up to 65 and shakes with shake +1. Behaviour 18
                // heals 4 per tick up to maxHealth.
                if (behavior == 0) {
                    size = Math.min(65, size + 2);
                    timers[11] = 1500L + world.currentTime;
                    shake = 1;
                } else if (behavior == 18) {
                    health = Math.min(maxHealth, health + 4);
                }
                growTime = world.currentTime + 500L;
                // Schedules the next growth tick 500 ms later and leaves update.
                return;
            }
        } else {
            growTime = -1L;
        }
    }

    /**
     * Moves along targetAngle, not angle, by speed * ms per call. The movement direction therefore
     * lags the facing and is eased one step per call. Speed then decays by the fixed factor 238,
     * with a floor of 2.
     */
    private void move(int ms) {
        // Nudges targetAngle one step per call. For example, targetAngle 10 with angle 0 gives
        // difference 10, so targetAngle becomes 9.
        int angleDif = 0xff & (targetAngle - this.angle);
        if (angleDif != 0) {
            if (angleDif < 128) {
                targetAngle--;
            } else {
                targetAngle++;
            }
        }
        targetAngle = 0xff & targetAngle;
        // fixedMultiply with the sine and cosine makes velocity the fixed-point step for this
        // frame.
        velocity.x = GameCanvas2.fixedMultiply(speed * ms, GameCanvas2.sinFixed(targetAngle));
        velocity.y = GameCanvas2.fixedMultiply(speed * ms, GameCanvas2.cosFixed(targetAngle));
        // With flag 0x40, the trail shifts back one slot before the move, so trail[0] holds the
        // position from before this move.
        if ((flags & 0x40) != 0) {
            for (int i = trail.length - 1; i > 0; i--) {
                trail[i].x = trail[i - 1].x;
                trail[i].y = trail[i - 1].y;
            }
            trail[0].x = this.position.x;
            trail[0].y = this.position.y;
        }
        position.x += velocity.x;
        position.y += velocity.y;
        // Speed decays every move. Routines that want a burst set speed again each think.
        speed = GameCanvas2.fixedMultiply(speed, 238);
        if (speed < 2) {
            speed = 2;
        }
    }

    /**
     * Grows speed toward maxSpeed and turns targetAngle toward angle by up to turnSpeed. It runs
     * for non-skeleton units always, and for skeleton units only when not locked and not fleeing.
     */
    public final void turnTowardHeading() {
        // Skeleton units that are locked (flag 32 active) or fleeing keep their current speed and
        // direction.
        if (behavior != 0 && behavior != 18 || !hasActiveFlag(32) && !fleeing) {
            if (speed < maxSpeed) {
                // Multiplies speed by the fixed factor 512 while below maxSpeed; only behaviour 0
                // is then clamped to maxSpeed.
                speed = GameCanvas2.fixedMultiply(speed, 512);
            }
            if (behavior == 0 && speed > maxSpeed) {
                speed = maxSpeed;
            }
            // Snaps when within turnSpeed, otherwise steps the short way round. For example,
            // targetAngle 250 and angle 5 give 245; 245 & 0xff is 245, which is not below 128, so
            // targetAngle grows toward 5 across the wrap.
            int angleDif = targetAngle - angle;
            if (Math.abs(angleDif) <= turnSpeed) {
                targetAngle = angle;
            } else if ((0xff & angleDif) < 128) {
                targetAngle -= turnSpeed;
            } else {
                targetAngle += turnSpeed;
            }
            targetAngle = 0xff & targetAngle;
        }
    }

    /**
     * Slows by the fixed factor 250, with the same floor of 2 as move.
     */
    public final void decelerate() {
        speed = GameCanvas2.fixedMultiply(speed, 250);
        if (speed < 2) {
            speed = 2;
        }
    }

    /**
     * Per-frame decision for every behaviour but 0. It resets threat, then runs one behaviour
     * routine, or clears the target and ability state while a disabling timer runs. After that it
     * advances the cycle timer for behaviours 5 and 6, applies turnPending once, and turns angle
     * toward desiredAngle or eases targetAngle toward angle.
     */
    private void think() {
        // threat is rebuilt on every think: size, except for behaviour 7, plus whatever the
        // routine adds.
        threat = 0;
        if (behavior != 7) {
            threat += size;
        }
        // hasActiveTimers checks timer slots 0, 1, 2, 3 and 5; while any of them runs, the unit
        // does nothing but reset.
        if (!hasActiveTimers()) {
            // World mode 1 uses a separate behaviour table; behaviours not listed in it fall back
            // to face.
            if (world.mode != 1) {
                switch (behavior) {
                    case 1:
                        pursue();
                        break;
                    case 2:
                        guard();
                        break;
                    case 3:
                        spawnMinion();
                        break;
                    case 4:
                        flank();
                        break;
                    case 5:
                        idle();
                        break;
                    case 6:
                        strafe();
                        break;
                    case 7:
                        formUp();
                        break;
                    case 8:
                        fireMissile();
                        break;
                    case 9:
                        hold();
                        break;
                    case 11:
                        ambush();
                        break;
                    case 12:
                        launch();
                        break;
                    case 13:
                        deploy();
                        break;
                    case 15:
                        toggleShield();
                        break;
                    case 16:
                        boost();
                        break;
                    case 17:
                        intercept();
                        break;
                    case 18:
                        engage();
                        break;
                    case 25:
                        if (kind == 52) {
                            face();
                        }
                        break;
                    default:
                        face();
                        break;
                }
            } else {
                // These routines exist only in world mode 1.
                switch (behavior) {
                    case 19:
                        pause();
                        break;
                    case 20:
                        spin();
                        break;
                    case 22:
                        ram();
                        break;
                    case 23:
                        drive();
                        break;
                    case 24:
                        ride();
                        break;
                    default:
                        face();
                        break;
                }
            }
        } else {
            // A disabled unit loses its target and any running ability. mode is reset to 0 unless
            // it is 1.
            threat -= 10;
            target = null;
            active = false;
            actionTime = 0L;
            cycle = 0;
            if (mode != 1) {
                mode = 0;
            }
        }

        // Cycle timer for behaviours 5 and 6. aimAngle is the phase, 0..255, of a cycle of length
        // milliseconds. A wrap, seen as aimAngle falling below lastPhase, sets active and moves
        // cycle to the next of its slices.
        if (behavior == 5 || behavior == 6) {
            if (world.currentTime - sprite.lastFrameTime > 150L) {
                sprite.update();
                sprite.lastFrameTime = world.currentTime;
            }
            long delay;
            long length;
            int slices;
            if (behavior == 6) {
                if (world.currentTime - armSprite.lastFrameTime > 100L) {
                    armSprite.update();
                    footSprite.update();
                    armSprite.lastFrameTime = world.currentTime;
                }
                // Behaviour 6 waits cycleDurations[cycle] before counting, so active stays true
                // for that long after each wrap. Behaviour 5 has no wait, so active is cleared on
                // the next think.
                delay = FrameListener.cycleDurations[cycle];
                length = 1000L;
                slices = 2;
            } else {
                delay = 0L;
                length = 3000L;
                slices = 3;
            }

            // For example, behaviour 5 at 1500 ms into its 3000 ms cycle gives aimAngle 128; at
            // 3000 ms it gives 0, which is below lastPhase and counts as a wrap.
            if (world.currentTime - actionTime > delay) {
                aimAngle = (int) (256L * (world.currentTime - actionTime) / length) % 256;
                if (aimAngle < lastPhase) {
                    active = true;
                    cycle = (cycle + 1) % slices;
                    actionTime = world.currentTime;
                    aimAngle = 0;
                    lastPhase = 0;
                } else {
                    active = false;
                    lastPhase = aimAngle;
                }
            }
        }

        // turnPending is set by the behaviour routines and consumed here once per think.
        if (turnPending) {
            turnTowardHeading();
            turnPending = false;
        }
        // angle turns toward desiredAngle by turnSpeed per think, snapping and clearing the flag
        // once within turnSpeed. Without one, targetAngle is eased toward angle instead.
        if (hasDesiredAngle) {
            int angleDif = angle - desiredAngle;
            if (Math.abs(angleDif) <= turnSpeed) {
                angle = desiredAngle;
                hasDesiredAngle = false;
            } else if ((0xff & angleDif) < 128) {
                angle -= turnSpeed;
            } else {
                angle += turnSpeed;
            }
        } else if (angle != targetAngle) {
            // Same short-way step used throughout this class: snap within turnSpeed, subtract when
            // the masked difference is under 128, otherwise add.
            int angleDif = targetAngle - angle;
            if (Math.abs(angleDif) <= turnSpeed) {
                targetAngle = angle;
            } else if ((0xff & angleDif) < 128) {
                targetAngle -= turnSpeed;
            } else {
                targetAngle += turnSpeed;
            }
        }
        // Keeps angle in 0..255 after the turn, which may have pushed it below 0 or past 255.
        angle = 0xff & angle;
    }

    /**
     * Behaviour 1 steering toward or away from its target, at a turn rate that doubles for
     * behaviour-17 targets.
     */
    private void pursue() {
        // The target is dropped beyond 118, unless it is boosted (flag 2048 active) or is
        // behaviour 17.
        if (target != null && targetDistance > 118 && !target.hasActiveFlag(2048) && target.behavior != 17) {
            target = null;
        }
        if (target != null) {
            int bindAngle = GameCanvas2.angleBetween(position, target.position);
            int turn = turnSpeed;
            // The target's behaviour picks the direction. Same-variant behaviour-1 targets are
            // fled, behaviour 14 is approached, behaviour 17 is chased with matched speed, boosted
            // targets are locked onto at four times max speed, and others are fled.
            switch (target.behavior) {
                case 1:
                    // A behaviour-1 target of a different variant is approached rather than fled.
                    if (variant == target.variant) {
                        bindAngle = 0xff & (bindAngle + 128);
                    }
                    break;
                case 14:
                    break;
                // The speed match happens only when already facing within 32 steps of the target;
                // otherwise only the doubled turn rate applies.
                case 17: {
                    int offAngle = 0xff & (angle - bindAngle);
                    turn <<= 1;
                    if (offAngle >= 32 && offAngle <= 224) {
                        break;
                    }
                    if (speed <= target.speed) {
                        // Plus binds tighter than shift, so this is the average: speed 4 and
                        // target speed 10 give 7.
                        speed = speed + target.speed >> 1;
                    }
                    targetAngle = angle;
                    break;
                }
                default:
                    // A boosted target is locked onto with no turn limit.
                    if (target.hasActiveFlag(2048)) {
                        targetAngle = bindAngle;
                        angle = bindAngle;
                        speed = maxSpeed << 2;
                        break;
                    }
                    // Adding half a turn flips the bearing, so the turn below heads away.
                    bindAngle = 0xff & (bindAngle + 128);
                    break;
            }

            // The turn below moves angle toward bindAngle the short way, at up to turn steps.
            int angleDif = angle - bindAngle;
            turnPending = true;
            if (Math.abs(angleDif) <= turn) {
                angle = bindAngle;
            } else if ((0xff & angleDif) < 128) {
                angle -= turn;
            } else {
                angle += turn;
            }
            angle &= 0xff;
        }
    }

    private void flank() {
        if (target != null) {
            // The target is kept only within 130 and within 32 steps either side of the heading;
            // otherwise it is dropped.
            if (targetDistance <= 130) {
                turnPending = true;
                int bindAngle = GameCanvas2.angleBetween(position, target.position);
                int angleDif = angle - bindAngle;
                if ((0xff & angleDif) < 32 || (0xff & angleDif) > 224) {
                    hasDesiredAngle = false;
                    // A target larger than the base size triggers the ability: active, with
                    // maxSpeed at three times the base speed.
                    if (target.size > stats[3] && !active) {
                        active = true;
                        maxSpeed = stats[0] * 3;
                    } else if (size > target.size && active && threat > target.threat) {
                        // When bigger, active and more threatening, the unit turns toward the
                        // target.
                        if (Math.abs(angleDif) <= turnSpeed) {
                            angle = bindAngle;
                        } else if ((0xff & angleDif) < 128) {
                            angle -= turnSpeed;
                        } else {
                            angle += turnSpeed;
                        }
                        angle = 0xff & angle;
                    } else if (target.size > size && active || target.threat > threat) {
                        // When the target is bigger while active, or simply more threatening, the
                        // unit turns away.
                        int awayAngle = 0xff & (bindAngle + 128);
                        int awayDif = angle - awayAngle;
                        if (Math.abs(awayDif) <= turnSpeed) {
                            angle = awayAngle;
                        } else if ((0xff & awayDif) < 128) {
                            angle -= turnSpeed;
                        } else {
                            angle += turnSpeed;
                        }
                        angle = 0xff & angle;
                    }
                } else {
                    target = null;
                }
            } else {
                target = null;
            }
            // At full size 65 with no target, or with one below the base size, the ability ends
            // and speed returns to base.
            if ((target == null || target.size < stats[3]) && size == 65) {
                active = false;
                maxSpeed = stats[0];
            }
        }

        // While idle, it picks a new heading up to 63 steps ahead about once a second.
        if (!active && !hasDesiredAngle && actionTime < world.currentTime) {
            desiredAngle = 0xff & (angle + world.randomBelow(64));
            hasDesiredAngle = true;
            actionTime = world.currentTime + 1000L;
        }

        // Grows 2 per think up to 65 while active and shrinks 2 toward the base size when not.
        // radius stays a quarter of size, so size 40 gives 10.
        if (active && size < 65) {
            size = Math.min(65, size + 2);
            radius = size >> 2;
            return;
        }
        // Stops shrinking at or just below the base size.
        if (!active && size > stats[3]) {
            size -= 2;
            radius = size >> 2;
        }
    }

    /**
     * Flips flag 0x10 every 2 seconds, then steers like face. Render, considerTarget and onCollide
     * use the flag to draw the ring and deal contact damage; setTimer clears it for behaviour 15.
     */
    private void toggleShield() {
        if (actionTime < world.currentTime) {
            if ((flags & 0x10) != 0) {
                flags &= ~0x10;
            } else {
                flags |= 0x10;
            }
            actionTime = world.currentTime + 2000L;
        }
        face();
    }

    /**
     * A rare burst: with a target, a pending turn and no desired angle, there is a 1-in-100 chance
     * per think of double speed and 5 extra threat. Otherwise speed is capped to maxSpeed.
     */
    private void guard() {
        if (target != null && turnPending && !hasDesiredAngle
                && world.randomBelow(100) == 0 && speed <= maxSpeed) {
            speed = maxSpeed << 1;
            threat += 5;
        } else if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        // Animates fully only when bigger than a target closer than 35; otherwise it holds frame
        // 2.
        if (target != null && size > target.size && targetDistance < 35) {
            sprite.animMode = 3;
            sprite.setRange(0, sprite.frameCount - 1);
        } else {
            sprite.animMode = 0;
            sprite.setRange(2, 2);
        }
        // The sprite advances at most once every 150 ms.
        if (world.currentTime - sprite.lastFrameTime > 150L) {
            sprite.update();
            sprite.lastFrameTime = world.currentTime;
        }
        face();
    }

    /**
     * While moving or triggered, it drops icon effects into world.controller.items in bursts, then
     * decelerates.
     */
    private void spawnMinion() {
        if (target != null && targetDistance > 118) {
            target = null;
        }
        // Animates only while moving faster than the speed floor of 2.
        if (speed > 2) {
            sprite.setRange(0, sprite.frameCount - 1);
        } else {
            sprite.setRange(0, 0);
        }
        sprite.update(world.currentTime);

        // Fires every 500 ms once triggered by a pending turn or by the previous spawn's active
        // flag.
        if (actionTime < world.currentTime && (turnPending || active)) {
            // The post-increment compares the old value. Spawns happen at cycle 0 to 3, and the
            // fifth call, at cycle 4, starts a 3-second pause, so each burst has four spawns.
            if (cycle++ == 4) {
                actionTime = world.currentTime + 3000L;
                cycle = 0;
                active = false;
            } else {
                // Pixel position within ±10 of the unit, assuming randomBelow(20) gives 0..19.
                int x = GameCanvas2.fromFixed(position.x) + (world.randomBelow(20) - 10);
                int y = GameCanvas2.fromFixed(position.y) + (world.randomBelow(20) - 10);
                armSprite = new Sprite2(world.iconSheet);
                armSprite.position = new Point(x, y);
                armSprite.frameDelay = 150;
                armSprite.lastFrameTime = world.currentTime;
                // armSprite is reused as the handle to the last spawned effect; the effect itself
                // is owned by world.controller.items.
                world.controller.items.addElement(armSprite);
                actionTime = world.currentTime + 500L;
                active = true;
            }
        }

        // Slows down every think whatever else happened.
        decelerate();
    }

    /**
     * Behaviour 11 stalks weaker targets through modes 4, 5, 6 and 2 (line up, hold, wind up,
     * charge), and flees stronger ones in mode 0.
     */
    private void ambush() {
        // Behaviour-0 targets are never dropped here. Other targets are kept out to 120 when this
        // unit is stronger, and out to 80 when not.
        if (target != null && target.behavior != 0) {
            if (size > target.size && threat > target.threat) {
                if (targetDistance > 120) {
                    target = null;
                }
            } else if (targetDistance > 80) {
                target = null;
            }
        }
        if (target != null) {
            int bindAngle = GameCanvas2.angleBetween(position, target.position);
            int angleDif;
            // Stronger here means both bigger and more threatening than the target.
            if (size > target.size && threat > target.threat) {
                angleDif = 0xff & (angle - bindAngle);
                // Stalking switches to holding once the bearing is within 16 steps either side;
                // the hold lasts 1.5 seconds.
                if (mode == 4 && (angleDif < 16 || angleDif > 240)) {
                    mode = 5;
                    actionTime = world.currentTime + 1500L;
                } else if (mode == 5 && actionTime < world.currentTime) {
                    // After the hold comes a 1-second wind-up.
                    mode = 6;
                    actionTime = world.currentTime + 1000L;
                } else if (mode == 6 && actionTime < world.currentTime && aggressive) {
                    // Pixel position relative to the camera, used for the on-screen check.
                    int x = GameCanvas2.fromFixed(this.position.x - world.camera.x);
                    int y = GameCanvas2.fromFixed(this.position.y - world.camera.y);
                    // only charge while on screen
                    if (x >= 0 && x < 240 && y >= 0 && y < 320) {
                        // Charges for 2 seconds at double max speed, and queues sound 13 through
                        // effects.
                        mode = 2;
                        actionTime = world.currentTime + 2000L;
                        speed = maxSpeed << 1;
                        effects.queueItem(13);
                    }
                }
            } else {
                // A weaker unit resets to mode 0, flees, and drops to half speed once actionTime
                // has passed.
                mode = 0;
                bindAngle = 0xff & (bindAngle + 128);
                angleDif = angle - bindAngle;
                if (actionTime < world.currentTime) {
                    speed = maxSpeed >> 1;
                }
            }
            // While the charge runs, the turn is applied in think; when it ends, the unit stops at
            // speed 2 in mode 0.
            if (mode == 2) {
                if (actionTime > world.currentTime) {
                    turnPending = true;
                } else {
                    mode = 0;
                    speed = 2;
                }
            }

            // Modes 0 and 4 turn toward bindAngle, which is already flipped for fleeing, and move
            // along that heading.
            if (mode == 0 || mode == 4) {
                if (Math.abs(angleDif) <= turnSpeed) {
                    angle = bindAngle;
                } else if ((0xff & angleDif) < 128) {
                    angle -= turnSpeed;
                } else {
                    angle += turnSpeed;
                }
                angle = 0xff & angle;
                targetAngle = angle;
                // In mode 0, a larger unit matches a smaller target's speed.
                if (mode == 0 && target.size < size) {
                    speed = target.speed;
                }
            } else if (mode == 5) {
                // Holding snaps straight onto the target, with no turn limit.
                angle = bindAngle;
                targetAngle = bindAngle;
            }
        } else {
            mode = 0;
        }
        // Pins the ornament phase in update: hold shows step 1, wind-up shows step 2, and anything
        // else plays out the normal cycle.
        if (mode == 5) {
            phase = 2;
        } else if (mode == 6) {
            phase = 5;
        } else {
            phase = 0;
        }
        if (world.currentTime - sprite.lastFrameTime > 150L) {
            sprite.update();
            sprite.lastFrameTime = world.currentTime;
        }
    }

    /**
     * Fixed threat of 100 overrides the size-based value from think.
     */
    private void idle() {
        threat = 100;
        face();
    }

    /**
     * Threat swings with the shared cycle: +10 in cycle 1 and -20 in cycle 0, on top of size.
     */
    private void strafe() {
        if (cycle == 1) {
            threat += 10;
        } else if (cycle == 0) {
            threat -= 20;
        }
        face();
    }

    /**
     * Animates the strip, rotates the child ring via cycle, and once triggered releases every
     * child into world.sprites at this unit's position before marking itself for removal.
     */
    private void formUp() {
        if (world.currentTime - strip.lastFrameTime > 150L) {
            strip.nextFrame();
            strip.lastFrameTime = world.currentTime;
        }
        // aimAngle only goes negative if set elsewhere, since the constructor leaves it at 0 for
        // this behaviour.
        if (aimAngle < 0 && !aggressive) {
            removable = true;
        }

        // One ring step per think; render uses cycle as the rotation offset.
        cycle = 0xff & (cycle + 1);
        // release the children once triggered
        if (active && world.currentTime > actionTime) {
            int count = 0;
            while (children.size() > 0) {
                Unit child = (Unit) children.firstElement();
                children.removeElementAt(0);
                // Children are moved from their ring slot to the centre; their preset angle and
                // speed carry them outward.
                child.position.x = this.position.x;
                child.position.y = this.position.y;
                if (child.behavior == 1) {
                    count++;
                }
                // Trails are reset so no streak is drawn from the ring positions.
                for (int i = 0; i < child.trail.length; i++) {
                    child.trail[i].x = child.position.x;
                    child.trail[i].y = child.position.y;
                }
                world.sprites.addElement(child);
            }
            // Counts only behaviour-1 children for the debris total.
            world.addDebris(count);
            // The formation itself is removed after the release.
            removable = true;
        }
    }

    /**
     * A large threat keeps other units from treating this one as weaker.
     */
    private void boost() {
        threat += 1000;
        turnPending = true;
    }

    /**
     * Behaviour 9 vanishes as soon as it has no target within 110; considerTarget also drops the
     * target when the owner strays beyond 130.
     */
    private void hold() {
        if (target != null && targetDistance > 110) {
            target = null;
        }
        if (target == null) {
            removable = true;
        }
        turnPending = true;
    }

    /**
     * Turns away from the target and matches targetAngle to the facing, with threat raised by 30.
     */
    private void intercept() {
        if (target != null) {
            // Half a turn flips the bearing, so the turn is away from the target.
            int bindAngle = 0xff & (GameCanvas2.angleBetween(position, target.position) + 128);
            int angleDif = angle - bindAngle;

            if (Math.abs(angleDif) <= turnSpeed) {
                angle = bindAngle;
            } else if ((0xff & angleDif) < 128) {
                angle -= turnSpeed;
            } else {
                angle += turnSpeed;
            }
            angle = 0xff & angle;
            targetAngle = angle;
        }
        turnPending = true;
        if (world.currentTime - sprite.lastFrameTime > 150L) {
            sprite.update();
            sprite.lastFrameTime = world.currentTime;
        }
        // Added after think's size-based reset of threat.
        threat += 30;
    }

    /**
     * Items of kinds 24, 25 and 26 map to pieceCounts index kind - 24, and to world.strings from
     * 138 on. An unowned item that has not been released is picked up when its squared pixel
     * distance to world.player is below (player size + 10)². For example, size 20 gives a reach of
     * 30 pixels, compared as 900.
     */
    private void launch() {
        // An unowned item with respawnTimer 0 is a pickup. Owned items orbit until takeHit sets
        // active; they then detach, fly off and, if not aggressive, are removed.
        if (owner == null && respawnTimer == 0) {
            // Reach in pixels, compared squared against d2 below.
            int defense = world.player.size + 10;
            int dx = GameCanvas2.fromFixed(this.position.x - world.player.position.x);
            int dy = GameCanvas2.fromFixed(this.position.y - world.player.position.y);
            int d2 = dx * dx + dy * dy;

            // picked up by the player
            if (d2 < defense * defense) {
                Font wing;
                if (kind == 24) {
                    wing = world.buttonSelect;
                } else if (kind == 26) {
                    wing = world.buttonRight;
                } else if (kind == 25) {
                    wing = world.buttonLeft;
                } else {
                    wing = world.baseFont;
                }

                // Kinds 24, 25 and 26 map to pieceCounts slots 0, 1 and 2, and to strings 138 to
                // 140.
                int kid = kind - 24;
                this.owner = world.player;
                // The orbit starts at the item's current bearing from the owner, so there is no
                // jump on pickup.
                aimAngle = GameCanvas2.angleBetween(this.owner.position, this.position);
                this.actionTime = world.currentTime + 50L;
                world.pieceCounts[kid]++;
                effects.queueItem(9);
                Point b1 = this.position.copy();
                // The popup appears 40 units out at angle 192 from the owner.
                int x0 = 40 * GameCanvas2.sinFixed(192);
                int y0 = 40 * GameCanvas2.cosFixed(192);
                b1.moveTo(GameCanvas2.fromFixed(this.owner.position.x + x0), GameCanvas2.fromFixed(this.owner.position.y + y0), 25);
                world.addPopup(2, world.strings[138 + kid], b1, wing);
                // Each carried kind-25 item raises the owner's max speed. One item gives lv 30, so
                // maxSpeed becomes the base speed times 1.30, or times 1.32 with flag 0x40.
                if (kind == 25) {
                    int lv = 15 + 15 * world.pieceCounts[kid];
                    if ((owner.flags & 0x40) != 0) {
                        lv += 2;
                    }
                    owner.maxSpeed = GameCanvas2.fixedMultiply(owner.stats[0],
                            GameCanvas2.toFixed(1) + GameCanvas2.toFixed(lv) / 100);
                } else if (kind == 24) {
                    // Kind 24 grants flag 0x10000; takeHit in world mode 1 consumes it and
                    // drawParts uses it for the glow.
                    owner.flags |= 0x10000;
                }
                world.display2.addStat(3, 1, kind);
            }
            // Items do not steer while waiting to be picked up.
            turnPending = false;
            return;
        }
        // Detach: continue along the last orbit angle, set respawnTimer to 11, and undo this
        // item's effect on the owner.
        if (active) {
            targetAngle = aimAngle;
            angle = aimAngle;
            // The pickup branch requires respawnTimer 0, so a detached item is not picked up again
            // while the value stays non-zero.
            respawnTimer = 11;
            active = false;
            // pieceCounts drops by one for this kind, undoing the pickup count.
            world.pieceCounts[kind - 24]--;
            // Kind 25 resets the owner to base speed, or to base speed times 332 with flag 0x40,
            // whatever the remaining count.
            if (kind == 25) {
                if ((owner.flags & 0x40) != 0) {
                    owner.maxSpeed = GameCanvas2.fixedMultiply(owner.stats[0], 332);
                } else {
                    owner.maxSpeed = owner.stats[0];
                }
            } else if (kind == 24 && world.pieceCounts[kind - 24] == 0) {
                // The flag is cleared only once the last kind-24 item is gone.
                owner.flags &= ~0x10000;
            }
            // Clearing owner stops the orbit below and leaves the item flying on its own.
            owner = null;
        }
        // orbit the owner
        if (owner != null) {
            // Advances 4 steps per think, so a full orbit takes 64 thinks, at owner.size + 10 from
            // the owner's position.
            aimAngle = 0xff & (aimAngle + 4);
            actionTime = world.currentTime + 50L;
            // The orbit sets position directly; actionTime is refreshed each step.
            position.x = owner.position.x + (owner.size + 10) * GameCanvas2.sinFixed(aimAngle);
            position.y = owner.position.y + (owner.size + 10) * GameCanvas2.cosFixed(aimAngle);
        }

        // Once detached, the item flies at max speed, and a non-aggressive item is marked
        // removable.
        if (respawnTimer >= 10) {
            turnPending = true;
            speed = maxSpeed;
            if (!aggressive) {
                removable = true;
            }
        }
    }

    /**
     * Fires a burst of kind-19 missiles while active, facing the target and past actionTime. Each
     * missile is aimed at the current target and registered with the world tracker.
     */
    private void fireMissile() {
        // considerTarget sets active and resets actionTime when a target comes into range.
        if (actionTime < world.currentTime && active && target != null) {
            int bindAngle = GameCanvas2.angleBetween(position, target.position);
            // The difference is not wrapped, so values above 224 also count as facing, near the
            // 0/255 seam.
            int dif = Math.abs(this.angle - bindAngle);
            if (dif < 32 || dif > 224) {
                threat += 10;
                // Four missiles are fired at cycle 0 to 3, 2 seconds apart. The fifth check starts
                // a 6-second cooldown and deactivates.
                if (cycle++ == 4) {
                    actionTime = world.currentTime + 6000L;
                    cycle = 0;
                    active = false;
                    return;
                }
                // The missile spawns at this unit's pixel position, heading straight at the target
                // at full speed.
                Unit missle = new Unit(world, 19, GameCanvas2.fromFixed(this.position.x), GameCanvas2.fromFixed(this.position.y));
                missle.targetAngle = GameCanvas2.angleBetween(this.position, target.position);
                missle.angle = missle.targetAngle;
                missle.speed = missle.maxSpeed;
                missle.target = target;
                missle.owner = this;
                world.sprites.addElement(missle);
                // Unlike ram's missiles, these are also handed to the world's projectile tracker.
                world.trackProjectile(missle);
                actionTime = world.currentTime + 2000L;
                active = true;
            }
        }
    }

    /**
     * Behaviour 13 wanders while it has no target. With a target it alternates a 6-second active
     * phase, charging while facing, with a 3-second rest that it spends fleeing when aggressive. A
     * kind-28 companion is kept while aimAngle is above 0.
     */
    private void deploy() {
        turnPending = true;
        if (target == null) {
            // The chance of a new wander heading shrinks as aimAngle grows: 1 in 9 at 0 and 1 in
            // 18 at 1.
            if (!hasDesiredAngle && world.randomBelow((aimAngle + 1) * 9) == 0) {
                hasDesiredAngle = true;
                desiredAngle = world.randomBelow(256);
            }
            // The companion is respawned whenever it is missing. At aimAngle 0, flag 0x2000 is
            // cleared instead.
            if (companion == null) {
                if (aimAngle > 0) {
                    Unit spawned = new Unit(world, 28, 0, 0);
                    spawned.owner = this;
                    world.sprites.addElement(spawned);
                    companion = spawned;
                } else {
                    // Clearing 0x2000 lets contact effects in onCollide and considerTarget reach
                    // this unit.
                    flags &= ~0x2000;
                }
            }
        } else {
            int bearing = GameCanvas2.angleBetween(position, target.position);
            // Active phase: charging while actionTime is ahead.
            if (active) {
                if (actionTime > world.currentTime) {
                    // Facing within 32 steps plays the animation and adds 2 speed per think;
                    // otherwise the unit stops at speed 2 on one frame.
                    int angleDif = 0xff & Math.abs(this.angle - bearing);
                    if (angleDif >= 32 && angleDif <= 224) {
                        speed = 2;
                        sprite.animMode = 1;
                        sprite.setRange(0, 0);
                    } else {
                        sprite.animMode = 2;
                        sprite.setRange(0, sprite.frameCount - 1);
                        speed += 2;
                    }
                } else if (targetDistance > 40) {
                    // Once the phase ends with the target beyond 40, the unit rests for 3 seconds.
                    speed = 2;
                    active = false;
                    actionTime = world.currentTime + 3000L;
                }
            } else {
                // Copies aggressive from the companion when the companion has it.
                if (!aggressive && companion != null && companion.aggressive) {
                    aggressive = true;
                }
                // Resting: aggressive units flee and speed up while the rest lasts.
                if (actionTime > world.currentTime) {
                    if (aggressive) {
                        // Half a turn flips the bearing, so the turn below is away from the
                        // target.
                        bearing = 0xff & (bearing + 128);
                        speed += 2;
                        if (companion == null) {
                            if (aimAngle > 0) {
                                Unit spawned = new Unit(world, 28, 0, 0);
                                spawned.owner = this;
                                world.sprites.addElement(spawned);
                                companion = spawned;
                            } else {
                                flags &= ~0x2000;
                            }
                        }
                    }
                } else {
                    // When the rest ends, a new 6-second active phase begins.
                    active = true;
                    actionTime = world.currentTime + 6000L;
                }
            }
            // Turns toward the bearing, possibly flipped, and aligns the movement direction with
            // the facing.
            int angleDif = angle - bearing;
            if (Math.abs(angleDif) <= turnSpeed) {
                angle = bearing;
            } else if ((0xff & angleDif) < 128) {
                angle -= turnSpeed;
            } else {
                angle += turnSpeed;
            }
            targetAngle = angle;
        }
        // The sprite advances every think, whatever branch ran.
        sprite.update(world.currentTime);
    }

    /**
     * Behaviour 18 combat. It drops unsuitable targets, rolls for a flag-based ability, then runs
     * the mode machine: 0 picks a stance, 3 fights and 2 retreats before falling into the fight
     * logic.
     */
    private void engage() {
        int bindAngle = 0;
        // A target that is not behaviour 18 and outruns both this unit's speed and maxSpeed is
        // dropped.
        if (target != null && target.behavior != 18 && target.speed > speed && target.speed > maxSpeed) {
            target = null;
        }
        // With flag 0x200, targets whose shield (flag 0x10) is up, or a behaviour-6 unit in its
        // active cycle-1 phase, are dropped.
        if ((flags & 0x200) != 0 && target != null
                && (target.behavior == 15 && (target.flags & 0x10) != 0
                || target.behavior == 6 && target.active && target.cycle == 1)) {
            target = null;
        }
        if (target != null) {
            bindAngle = GameCanvas2.angleBetween(position, target.position);
        }

        // Abilities roll 1 in 60 per think once the previous one has expired.
        if (actionTime < world.currentTime && world.randomBelow(60) == 0) {
            // Flag 4 gives chain lightning, flag 0x100 a speed boost, and flag 0x20 a shrink.
            if ((flags & 4) != 0) {
                // chain lightning through nearby units
                if (world.messageUntil < world.currentTime && target != null && targetDistance <= 100) {
                    // Each hop searches from the last unit hit for the nearest unit of the other
                    // kind (34 when this is kind 36, else 36) within best pixels, passed squared.
                    // best shrinks by 5 and the damage doubles per hop (2, 4, 8, ...), so there
                    // are at most 20 hops. world.effects holds the hit units' own position Points,
                    // with this unit's inserted first. The shared messageUntil allows one chain
                    // per second across all units.
                    Unit src = this;
                    // The chain needs a target within 100 and the world-wide one-second gap to
                    // have passed.
                    Unit current;
                    int best = 100;
                    int hitDamage = 2;
                    world.effects.removeAllElements();
                    // Chains hop between units of kind 34 when this is kind 36, and kind 36
                    // otherwise.
                    int kid = kind == 36 ? 34 : 36;
                    // Damage runs 2, 4, 8 and so on while best shrinks 100, 95, 90 and so on. The
                    // loop ends when no unit is found or best reaches 0.
                    while ((current = world.findNearest(src, best * best, kid)) != null) {
                        world.effects.addElement(current.position);
                        current.setTimer(1, 3000);
                        current.takeHit(hitDamage);
                        src = current;
                        best -= 5;
                        hitDamage <<= 1;
                        if (best <= 0) {
                            break;
                        }
                    }
                    if (world.effects.size() > 0) {
                        active = true;
                        actionTime = world.currentTime + 10000L;
                        // Putting this unit's own position first makes world.effects a path from
                        // the caster through every hit unit.
                        world.effects.insertElementAt(this.position, 0);
                        world.messageUntil = world.currentTime + 1000L;
                        // dartSprites[variant] is shared by every unit of this variant, so this
                        // freezes their dart animation too.
                        world.dartSprites[variant].animMode = 0;
                        world.dartSprites[variant].setRange(0, 0);
                        actionTime = world.currentTime + 10000L;
                        speed = 2;
                        if (aggressive) {
                            effects.queueItem(16);
                        }
                    }
                    // The shared fx sprite is restarted whether or not anything was hit.
                    world.fxSprite.frame = 0;
                    world.fxSprite.setRange(0, world.fxSprite.idleFrame);
                }
            } else if ((flags & 0x100) != 0) {
                // The speed boost doubles maxSpeed for 10 seconds; update ends it after 6 seconds
                // via actionTime - 10000.
                active = true;
                actionTime = world.currentTime + 10000L;
                maxSpeed = stats[0] << 1;
            } else if ((flags & 0x20) != 0 && target != null && target.behavior == 18 && target.mode == 3
                    && target.health > this.health && targetDistance < 80) {
                // The shrink is taken only against a healthier behaviour-18 target in mode 3
                // within 80. It halves range, recomputes the arms and clears timers 6 and 7.
                active = true;
                actionTime = world.currentTime + 10000L;
                // update restores range from stats when the ability expires.
                range >>= 1;
                mode = 0;
                updateArmOffsets();
                timers[7] = 0L;
                timers[6] = 0L;
            }
        }
        // mode 0 picks a stance, 2 retreats for a while, and 3 fights.
        switch (mode) {
            // With a behaviour-18 target, the stance is decided after any ability has expired.
            case 0:
                if (target != null) {
                    if (target.behavior == 18) {
                        // Once the ability is over, a running boost is undone.
                        if (actionTime < world.currentTime) {
                            if (hasActiveFlag(256)) {
                                maxSpeed = GameCanvas2.fixedMultiply(stats[0], 332);
                                speed = Math.min(speed, maxSpeed);
                            }
                            active = false;
                            // Flag 0x800 retreats for 10 seconds when the target has more than
                            // twice this unit's health, or this unit is below a quarter of
                            // maxHealth.
                            if ((flags & 0x800) != 0 && (target.health > this.health << 1 || health < maxHealth >> 2)) {
                                active = true;
                                actionTime = world.currentTime + 10000L;
                                mode = 2;
                            }
                            // Otherwise the unit fights in mode 3, with damage reset to 4.
                            if (!active) {
                                mode = 3;
                                damage = 4;
                                return;
                            }
                            break;
                        }
                        // During an ability that is not the lock, the unit also goes to mode 3.
                        if (!hasActiveFlag(32)) {
                            mode = 3;
                            damage = 4;
                            return;
                        }
                        break;
                    }
                    // Against other behaviours, a smaller target is approached and a larger one
                    // fled; a target of equal size gets no steering.
                    if (target.size != size) {
                        if (target.size > size) {
                            bindAngle = 0xff & (bindAngle + 128);
                        }
                        int angleDif = angle - bindAngle;
                        // The pending turn is skipped when the bearing is more than a quarter turn
                        // off the facing.
                        if ((0xff & angleDif) >= 64 && (0xff & angleDif) <= 192) {
                            turnPending = false;
                        } else {
                            turnPending = true;
                        }
                        if (Math.abs(angleDif) <= turnSpeed) {
                            angle = bindAngle;
                        } else if ((0xff & angleDif) < 128) {
                            angle -= turnSpeed;
                        } else {
                            angle += turnSpeed;
                        }
                        targetAngle = 0xff & angle;
                        return;
                    }
                    break;
                }
                // With no target, the unit wanders with a 1-in-100 chance per think of a new
                // random heading.
                if (!hasDesiredAngle && world.randomBelow(100) == 0) {
                    hasDesiredAngle = true;
                    desiredAngle = world.randomBelow(256);
                }
                turnPending = true;
                return;
            // An expired retreat returns to mode 0 and then runs the shared fight logic below in
            // the same think.
            case 2:
                if (actionTime < world.currentTime) {
                    mode = 0;
                }
                // fall through
            case 3:
                // The mode 2 and 3 logic applies only to behaviour 18 or 17 targets; any other
                // target resets to mode 0.
                if (target != null && (target.behavior == 18 || target.behavior == 17)) {
                    // Retreating flees, and ends a running boost.
                    if (mode == 2) {
                        bindAngle = 0xff & (bindAngle + 128);
                        if (hasActiveFlag(256)) {
                            active = false;
                            maxSpeed = GameCanvas2.fixedMultiply(stats[0], 332);
                            speed = Math.min(speed, maxSpeed);
                        }
                    } else {
                        // Each think has a 1-in-3 chance to raise damage by 1. Starting from 4, it
                        // gives up once damage passes 20, which takes 17 raises, about 51 thinks
                        // on average.
                        if (world.randomBelow(3) == 0 && ++damage > 20) {
                            mode = 0;
                            target = null;
                        }
                        // Outside the lock, the unit may start timers[6] (flag 1, 1 in 80, only if
                        // the target is not stunned) or timers[7] (flag 2, 1 in 60) for 1.5
                        // seconds.
                        if (!hasActiveFlag(32)) {
                            // Reads target after the give-up above may have cleared it, hence the
                            // null check.
                            if ((flags & 1) != 0 && timers[6] < world.currentTime && target != null
                                    && target.timers[5] < world.currentTime && world.randomBelow(80) == 0) {
                                timers[6] = world.currentTime + 1500L;
                            } else if ((flags & 2) != 0 && timers[7] < world.currentTime && world.randomBelow(60) == 0) {
                                timers[7] = world.currentTime + 1500L;
                            }
                        }
                    }
                    // A boosted retreat keeps its course and skips the turn.
                    if (mode == 2 && hasActiveFlag(2048)) {
                        turnPending = false;
                        return;
                    }
                    // The lock (flag 32 active) freezes steering in this mode.
                    if (!hasActiveFlag(32)) {
                        int angleDif = angle - bindAngle;
                        // The pending turn is skipped when the target is more than a quarter turn
                        // off the facing, or when a flag-0x200 fighter meets a locked target in
                        // mode 3.
                        if ((0xff & angleDif) >= 64 && (0xff & angleDif) <= 192
                                || (flags & 0x200) != 0 && mode == 3 && target.hasActiveFlag(32)) {
                            turnPending = false;
                        } else {
                            turnPending = true;
                        }
                        if (Math.abs(angleDif) <= turnSpeed) {
                            angle = bindAngle;
                        } else if ((0xff & angleDif) < 128) {
                            angle -= turnSpeed;
                        } else {
                            angle += turnSpeed;
                        }
                        targetAngle = 0xff & angle;
                        return;
                    }
                } else {
                    // Resets to seeking when the target is gone or has another behaviour.
                    mode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Default steering. Without a target it wanders; with one it approaches when the target is
     * both smaller and less threatening, and flees otherwise.
     */
    private void face() {
        if (target == null) {
            if (!hasDesiredAngle && world.randomBelow(100) == 0) {
                hasDesiredAngle = true;
                desiredAngle = world.randomBelow(256);
            }
            turnPending = true;
            return;
        }
        int bindAngle = GameCanvas2.angleBetween(position, target.position);

        // Chasing a weaker target skips the pending turn when the target is more than a quarter
        // turn off the facing.
        if (target.threat < threat && target.size < size) {
            int angleDif = 0xff & (angle - bindAngle);
            if (angleDif >= 64 && angleDif <= 192) {
                turnPending = false;
            } else {
                turnPending = true;
            }
        } else {
            // Flees by flipping the bearing half a turn and always sets the pending turn.
            bindAngle = 0xff & (bindAngle + 128);
            turnPending = true;
        }
        int angleDif = angle - bindAngle;
        if (Math.abs(angleDif) <= turnSpeed) {
            angle = bindAngle;
        } else if ((0xff & angleDif) < 128) {
            angle -= turnSpeed;
        } else {
            angle += turnSpeed;
        }
        targetAngle = angle;
    }

    /**
     * Advances the track strip and sprite one step per think; render draws both.
     */
    private void drive() {
        trackStrip.nextFrame();
        sprite.update();
    }

    /**
     * Only requests the pending turn, so the unit keeps easing targetAngle toward its facing.
     */
    private void pause() {
        turnPending = true;
    }

    /**
     * Spins by turnSpeed per think without limit.
     */
    private void spin() {
        turnPending = true;
        angle += turnSpeed;
        angle &= 0xff;
    }

    /**
     * Fires one kind-19 missile at a target in front. On the next eligible think it enters mode 2,
     * where it does nothing further; onCollide and considerTarget use mode 2 to change its
     * reactions.
     */
    private void ram() {
        // Mode 2 stops all activity here.
        if (mode == 2) {
            return;
        }
        // Needs an aggressive unit that is armed (active), past its cooldown, and has a target.
        if (actionTime < world.currentTime && active && aggressive && target != null) {
            int bindAngle = GameCanvas2.angleBetween(position, target.position);
            int dif = Math.abs(this.angle - bindAngle);
            if (dif < 32 || dif > 224) {
                // The first check at cycle 0 fires; the next eligible check at cycle 1 ends the
                // routine.
                if (cycle++ > 0) {
                    mode = 2;
                    active = false;
                    return;
                }
                Unit missle = new Unit(world, 19, GameCanvas2.fromFixed(this.position.x), GameCanvas2.fromFixed(this.position.y));
                missle.targetAngle = GameCanvas2.angleBetween(this.position, target.position);
                missle.angle = missle.targetAngle;
                missle.speed = missle.maxSpeed;
                missle.target = target;
                missle.owner = this;
                world.sprites.addElement(missle);
                actionTime = world.currentTime + 2000L;
                active = true;
            }
        } else if (!active && actionTime < world.currentTime) {
            // Arms the unit 2 seconds after it was last idle.
            active = true;
            actionTime = world.currentTime + 2000L;
        }
    }

    /**
     * Plays armSprite until it comes back to frame 0, then switches to the strip animation; render
     * picks the drawing from active.
     */
    private void ride() {
        if (active) {
            strip.nextFrame();
            return;
        }
        armSprite.update(world.currentTime);
        if (armSprite.frame == 0) {
            active = true;
        }
    }

    /**
     * Called with a neighbour note and its distance d2. It decides whether note becomes or stays
     * target, and records targetDistance. Some behaviours also steer right away, and a few apply
     * contact effects such as the shield damage of behaviour 15 or the hold effect of behaviour
     * 17.
     */
    public final void considerTarget(Unit note, int d2) {
        // World mode 1 has its own short rules; only behaviours 1, 21 and 22 react there.
        if (world.mode == 1) {
            switch (behavior) {
                // Takes the first note within 100 as its target.
                case 1:
                    if (target == null && d2 < 100) {
                        target = note;
                        targetDistance = d2;
                    }
                    break;
                // Locks onto behaviour-0 notes and turns toward them; behaviour 22 in mode 2 turns
                // away.
                case 21:
                case 22:
                    switch (note.behavior) {
                        case 0: {
                            target = note;
                            int bindAngle = GameCanvas2.angleBetween(position, target.position);
                            // ram sets mode 2 after its shot, so such a unit turns away from the
                            // target from then on.
                            if (behavior == 22 && mode == 2) {
                                bindAngle = 0xff & (bindAngle + 128);
                            }
                            int angleDif = angle - bindAngle;
                            turnPending = true;
                            if (Math.abs(angleDif) <= turnSpeed) {
                                angle = bindAngle;
                            } else if ((0xff & angleDif) < 128) {
                                angle -= turnSpeed;
                            } else {
                                angle += turnSpeed;
                            }
                            angle = 0xff & angle;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // Behaviours 0, 7 and 16 never pick targets here, behaviour-12 notes are never picked, and
        // a unit under timers 0, 1, 3 or 5 skips the whole selection.
        if (behavior != 0 && behavior != 7 && behavior != 16 && note.behavior != 12
                && timers[3] <= world.currentTime && timers[0] <= world.currentTime
                && timers[1] <= world.currentTime && timers[5] <= world.currentTime) {
            // Behaviour-17 notes count as closer by 55 - radius; for example, radius 10 takes 45
            // off d2.
            if (note.behavior == 17) {
                d2 -= 55 - this.radius;
            }
            // The current target is dropped if it is removable or in mode 1. Otherwise the unit
            // may switch to a closer note that is larger or more threatening than itself.
            if (target != null) {
                // Behaviour 9 never switches. Behaviour 1 keeps a boosted or behaviour-17 target,
                // behaviour 11 switches only in mode 0, and no unit switches to a note of its own
                // behaviour.
                boolean canSwitch = behavior != 9
                        && (behavior != 1 || target == null || !target.hasActiveFlag(2048) && target.behavior != 17)
                        && (behavior != 11 || mode == 0)
                        && behavior != note.behavior;
                if (!target.removable && target.mode != 1) {
                    if (canSwitch && note != target && (note.size > this.size || note.threat > this.threat)
                            && d2 < targetDistance && note.behavior != behavior && note.behavior != 7) {
                        target = note;
                    }
                } else {
                    target = null;
                }
            }
            // targetDistance is refreshed whenever the target itself is reported.
            if (note == target) {
                targetDistance = d2;
            }
            // Per-behaviour rules. Cases that break instead of return fall to the end of the
            // method with no further effect.
            switch (behavior) {
                // Behaviour-1 notes are taken within 100, behaviour 17 within 200, and boosted
                // notes at any distance. Other notes are taken within 60 or when closer than the
                // current target.
                case 1:
                    switch (note.behavior) {
                        case 1:
                            if (target == null && d2 < 100) {
                                target = note;
                                targetDistance = d2;
                                return;
                            }
                            return;
                        case 17:
                            if (target == null && d2 < 200) {
                                target = note;
                                targetDistance = d2;
                                return;
                            }
                            return;
                        default:
                            // A boosted note always wins, and a boosted target is never replaced.
                            if (note.hasActiveFlag(2048)) {
                                target = note;
                                targetDistance = d2;
                                return;
                            }
                            if (target != null && target.hasActiveFlag(2048)) {
                                return;
                            }
                            // A close non-boosted note replaces a behaviour-1 target.
                            if (d2 < 60 && target != null && target.behavior == 1) {
                                target = null;
                            }
                            // With no target, a note within 60 is taken; with a target, any closer
                            // note replaces it.
                            if (target == null && d2 < 60 || target != null && d2 < targetDistance) {
                                target = note;
                                targetDistance = d2;
                                return;
                            }
                            return;
                    }
                case 3:
                    // back away from larger units
                    if (d2 < 60 && note.size > size) {
                        target = note;
                        targetDistance = d2;
                        // Half a turn flips the bearing, so the steering is away from the note.
                        int bindAngle = 0xff & (GameCanvas2.angleBetween(position, target.position) + 128);
                        int angleDif = angle - bindAngle;
                        turnPending = true;
                        speed = maxSpeed;
                        if (Math.abs(angleDif) <= turnSpeed) {
                            targetAngle = bindAngle;
                        } else if ((0xff & angleDif) < 128) {
                            targetAngle -= turnSpeed;
                        } else {
                            targetAngle += turnSpeed;
                        }
                        targetAngle = 0xff & targetAngle;
                        return;
                    }
                    break;
                case 4:
                    // Only while it has no target, and never for notes of its own behaviour.
                    if (target == null && note.behavior != behavior) {
                        // A note that is more threatening within 90, or smaller within 100,
                        // becomes the target.
                        if (note.threat > threat && d2 < 90 || size > note.size && d2 < 100) {
                            int bindAngle = GameCanvas2.angleBetween(position, note.position);
                            int angleDif = 0xff & (angle - bindAngle);
                            // A note within 16 steps of straight behind is ignored.
                            if (angleDif >= 112 && angleDif <= 144) {
                                break;
                            }
                            target = note;
                            targetDistance = d2;
                            return;
                        }
                        break;
                    }
                    return;
                case 8:
                    // Takes larger notes within 80, or any more-threatening note that is not
                    // behaviour 17. It drops the target beyond 120 or once the target is smaller.
                    if (target == null) {
                        // The && pairs bind before ||, so the threat condition applies at any
                        // distance.
                        if (d2 < 80 && note.size > size || note.threat > threat && note.behavior != 17) {
                            target = note;
                            targetDistance = d2;
                        }
                    } else if (note == target && (d2 > 120 || note.size < size)) {
                        target = null;
                    }
                    // Without a target the unit only requests the pending turn.
                    if (target == null) {
                        turnPending = true;
                        return;
                    }
                    if (note == target) {
                        int bindAngle = GameCanvas2.angleBetween(position, target.position);
                        // Closer than 45, or closer than 60 while cooling down, it backs off at
                        // max speed. Otherwise it arms fireMissile once the cooldown has passed.
                        if (d2 >= 45 && (active || world.currentTime >= actionTime || d2 >= 60)) {
                            if (!active && world.currentTime > actionTime) {
                                actionTime = 0L;
                                active = true;
                                cycle = 0;
                            }
                        } else {
                            // Half a turn flips the bearing, so the turn below is away from the
                            // target.
                            bindAngle = 0xff & (bindAngle + 128);
                            turnPending = true;
                            speed = maxSpeed;
                        }
                        int angleDif = angle - bindAngle;
                        if (Math.abs(angleDif) < turnSpeed) {
                            angle = bindAngle;
                        } else if ((0xff & angleDif) < 128) {
                            angle -= turnSpeed;
                        } else {
                            angle += turnSpeed;
                        }
                        angle = 0xff & angle;
                        targetAngle = angle;
                        return;
                    }
                    break;
                // Behaviour 9 loses its target when its owner is farther than 130, and hold then
                // removes it.
                case 9:
                    if (note == owner && d2 > 130) {
                        target = null;
                        return;
                    }
                    break;
                // Behaviour 11 keeps its target and only moves from mode 0 to stalking mode 4 when
                // the target is a weaker behaviour-0 unit and aggressive is set.
                case 11:
                    if (target != null) {
                        if (mode == 0 && target.behavior == 0 && target.size < size && target.threat < threat && aggressive) {
                            mode = 4;
                        }
                        return;
                    }
                    // Behaviours 1, 7 and 11 are never taken as new targets.
                    switch (note.behavior) {
                        case 1:
                        case 7:
                        case 11:
                            return;
                        default:
                            if (d2 < 100) {
                                target = note;
                                targetDistance = d2;
                                // A non-0, larger or more threatening target means mode 0, so
                                // ambush flees it.
                                if (target.behavior != 0 || target.size >= size || target.threat >= threat) {
                                    mode = 0;
                                    return;
                                }
                                // Stalking needs aggressive; otherwise mode is left as it was.
                                if (aggressive) {
                                    mode = 4;
                                    return;
                                }
                            }
                            return;
                    }
                case 13:
                    // Takes a smaller behaviour-0 note within 80 that is larger than the
                    // companion, or any such note when there is no companion.
                    if (target == null && note.behavior == 0
                            && (companion != null && note.size > companion.size || companion == null)
                            && d2 < 80 && note.size < size) {
                        target = note;
                        targetDistance = d2;
                        return;
                    }
                    break;
                case 15:
                    // While the shield flag is up, notes closer than cycle (half the banner
                    // height) take contact damage; the rules below then apply as well.
                    if ((flags & 0x10) != 0 && note.behavior != 15 && d2 < cycle) {
                        note.takeHit(damage);
                    }
                    // fall through
                default:
                    // Behaviour 18 rules first: a behaviour-17 note within 110 forces a 2-second
                    // retreat, and the unit lets go of one farther away.
                    if (behavior == 18) {
                        if (note.behavior == 17) {
                            if (d2 < 110) {
                                target = note;
                                targetDistance = d2;
                                mode = 2;
                                actionTime = world.currentTime + 2000L;
                                return;
                            }
                            if (note == target) {
                                target = null;
                            }
                        }
                        // Closer than 30 while retreating and hurt, it grabs a behaviour-1 note.
                        // At full health, any behaviour-18 note is taken.
                        if (d2 < 30 && note.behavior == 1 && mode == 2 && health < maxHealth
                                || health == maxHealth && note.behavior == 18) {
                            target = note;
                            targetDistance = d2;
                            return;
                        }
                        // Within 100 it takes a behaviour-18 note when free, or in place of a
                        // behaviour-1 target when not weaker. It takes a behaviour-1 note in place
                        // of a behaviour-18 target with over twice its health.
                        if (d2 < 100 && (target == null && note.behavior == 18
                                || target != null && target.behavior == 1 && note.behavior == 18
                                        && (note.health <= health || health == maxHealth)
                                || target != null && target.behavior == 18 && note.behavior == 1
                                        && target.health > health << 1)) {
                            target = note;
                            targetDistance = d2;
                            return;
                        }
                    }
                    // Generic rules: notes of the same behaviour or of behaviour 7 are ignored.
                    if (note.behavior == behavior || note.behavior == 7) {
                        return;
                    }
                    if (target == null) {
                        // With no target, a note of a different size is taken within 100, and one
                        // of the same size within 50.
                        if (note.size != size && d2 < 100 || note.size == size && d2 < 50) {
                            target = note;
                            targetDistance = d2;
                            return;
                        }
                    } else {
                        // A smaller target is swapped for a note larger than this unit within 80,
                        // and a target beyond 130 is dropped.
                        if (target.size < size && d2 < 80 && note.size > size) {
                            target = note;
                            targetDistance = d2;
                            return;
                        }
                        if (note == target && d2 > 130) {
                            target = null;
                        }
                    }
                    break;
                case 17:
                    // Drops the target beyond 118 and otherwise takes larger non-0 notes within
                    // 100.
                    if (note == target && d2 > 118) {
                        target = null;
                    } else if (target == null && d2 < 100 && note.behavior != 0 && note.size > size) {
                        target = note;
                        targetDistance = d2;
                    }
                    // Within reach, eligible notes get timers 1 and 5 for a second. Notes with
                    // flag 0x2000, behaviours 1 and 17, and notes already under timers[1] are
                    // skipped.
                    if (d2 + radius < 55 && (note.flags & 0x2000) == 0
                            && note.behavior != 1
                            && note.behavior != 17
                            && note.timers[1] < world.currentTime) {
                        note.setTimer(1, 1000);
                        note.setTimer(5, 1000);
                        // For behaviour 0 it also resets the world's capture state and clears the
                        // note's target.
                        if (note.behavior == 0) {
                            world.captureTime = 0L;
                            world.lockedOn = false;
                            note.target = null;
                            return;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Applies the contact effect of this unit on note; the world calls it for touching pairs.
     * World mode 1 handles pickups and projectile hits, and other modes run the per-behaviour
     * effects below.
     */
    public final void onCollide(Unit note) {
        // In world mode 1 only behaviours 0, 9 and 19 to 22 have contact effects.
        if (world.mode == 1) {
            switch (behavior) {
                case 0:
                    // Behaviour 0 collects behaviour-23 and behaviour-24 items.
                    switch (note.behavior) {
                        case 23:
                        case 24:
                            // A behaviour-23 item is consumed, raises a 2-second alert, queues
                            // sound 1, heals 1, and adds to the counter.
                            if (note.behavior == 23) {
                                note.removable = true;
                                world.alertUntil = world.currentTime + 2000L;
                                effects.queueItem(1);
                                // The chase starts when the count reaches 6 * ((level >> 1) + 1);
                                // for example, level 3 needs 12. Any other count reinitialises the
                                // level.
                                if (++world.frameCount3 == 6 * ((world.level >> 1) + 1)) {
                                    world.chaseActive = true;
                                } else {
                                    world.controller.initLevel();
                                }
                                if (health < maxHealth) {
                                    health++;
                                }
                                world.display2.addStat(1, 1, note.kind);
                                return;
                            }
                            // Behaviour 24 is taken only into an empty hand (spawnLimit -1) and
                            // stored as kind - 43.
                            if (world.spawnLimit == -1 && note.behavior == 24) {
                                world.spawnLimit = note.kind - 43;
                                note.removable = true;
                                world.display2.addStat(4, 1, world.spawnLimit);
                                effects.queueItem(9);
                            }
                            return;
                        default:
                            return;
                    }
                // Projectiles ignore their owner. They damage behaviour 0 and put behaviours 19 to
                // 22 into mode 1.
                case 9:
                    if (note != owner) {
                        switch (note.behavior) {
                            case 0:
                                note.takeHit(damage);
                                // While world.spawnUntil is in the future, the projectile knocks
                                // the player back and stays; otherwise it is removed after the
                                // hit.
                                if (world.spawnUntil > world.currentTime) {
                                    // knock the player back
                                    int dx = GameCanvas2.fromFixed(note.position.x - position.x);
                                    int dy = GameCanvas2.fromFixed(note.position.y - position.y);
                                    int dist2 = dx * dx + dy * dy;
                                    int savedSpeed = note.speed;
                                    // Range is multiplied by 16 and velocity preset for
                                    // collideBodies, then range is restored. The note's speed is
                                    // saved and put back afterwards.
                                    note.range <<= 4;
                                    note.velocity.x = GameCanvas2.fixedMultiply(2560, GameCanvas2.sinFixed(note.targetAngle));
                                    note.velocity.y = GameCanvas2.fixedMultiply(2560, GameCanvas2.cosFixed(note.targetAngle));
                                    // This projectile's size is set to 1 before the bodies are
                                    // separated.
                                    size = 1;
                                    GameCanvas2.collideBodies(this, note, dist2, dx, dy);
                                    note.range >>= 4;
                                    note.speed = savedSpeed;
                                    break;
                                }
                                removable = true;
                                break;
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                                note.mode = 1;
                                removable = true;
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                // These behaviours damage behaviour 0 outside the spawn window unless already in
                // mode 1. During the window, they drop into mode 1 instead.
                case 19:
                case 20:
                case 21:
                case 22:
                    if (note.behavior == 0) {
                        if (world.spawnUntil < world.currentTime) {
                            if (mode != 1) {
                                note.takeHit(damage);
                                return;
                            }
                            break;
                        }
                        mode = 1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Contact effects outside world mode 1; notes with flag 0x2000 are spared by several of
        // them.
        switch (behavior) {
            // Puts timers[0] on any other-behaviour note without flag 0x2000 for 10 seconds.
            case 5:
                if (note.behavior != 5 && (note.flags & 0x2000) == 0) {
                    note.setTimer(0, 10000);
                    return;
                }
                break;
            // Only in its active window and with none of its own timers 0, 1 or 5 running: cycle 1
            // burns the note for 4 seconds, and cycle 0 starts its growth timer for 3 seconds.
            case 6:
                if (note.behavior != 6 && (note.flags & 0x2000) == 0
                        && timers[5] < world.currentTime
                        && timers[0] < world.currentTime
                        && timers[1] < world.currentTime
                        && active) {
                    if (cycle == 1) {
                        note.setTimer(2, 4000);
                        return;
                    }
                    if (cycle == 0) {
                        // Writes the growth deadline directly, bypassing setTimer's lock check and
                        // duration halving.
                        note.timers[4] = world.currentTime + 3000L;
                        return;
                    }
                }
                break;
            // Triggers the formation's release in 500 ms when an aggressive formation meets a note
            // with flag 2 or 0x10, or one with timers[6] running.
            case 7:
                if (aggressive && !active && ((note.flags & 2) != 0 || (note.flags & 0x10) != 0
                        || note.timers[6] > world.currentTime)) {
                    active = true;
                    actionTime = world.currentTime + 500L;
                    return;
                }
                break;
            // Damages anything but behaviour 8 on contact and is then removed.
            case 9:
                if (note.behavior != 8) {
                    note.takeHit(damage);
                    removable = true;
                    return;
                }
                break;
            // An owned kind-26 item burns other units for 4 seconds and leaves an effect sprite; a
            // behaviour-13 note with aimAngle above 0 has its companion burned too.
            case 12:
                if (kind == 26 && owner != null && note != owner
                        && note.timers[2] < world.currentTime
                        && ((note.flags & 0x2000) == 0 || note.behavior == 13)) {
                    note.setTimer(2, 4000);
                    // Burns the companion alongside the behaviour-13 unit, even though takeHit
                    // redirects that unit's damage to the companion.
                    if (note.behavior == 13 && note.aimAngle > 0 && note.companion != null) {
                        note.companion.setTimer(2, 4000);
                    }
                    Sprite2 sp = new Sprite2(world.menuSheet);
                    sp.position = position.copy();
                    sp.frameDelay = 150;
                    sp.lastFrameTime = world.currentTime;
                    world.controller.items.addElement(sp);
                    return;
                }
                break;
            // A charging behaviour-13 unit knocks a behaviour-0 note back, damages it, rests for 3
            // seconds and leaves at double max speed.
            case 13:
                if (active && note.behavior == 0) {
                    active = false;
                    actionTime = world.currentTime + 3000L;
                    int dx = GameCanvas2.fromFixed(note.position.x - position.x);
                    int dy = GameCanvas2.fromFixed(note.position.y - position.y);
                    int dist2 = dx * dx + dy * dy;
                    // Range is scaled by 16 only for the collideBodies call and then restored.
                    range <<= 4;
                    velocity.x = GameCanvas2.fixedMultiply(2560, GameCanvas2.sinFixed(targetAngle));
                    velocity.y = GameCanvas2.fixedMultiply(2560, GameCanvas2.cosFixed(targetAngle));
                    GameCanvas2.collideBodies(this, note, dist2, dx, dy);
                    range >>= 4;
                    // Both units face along their movement direction after the push.
                    note.angle = note.targetAngle;
                    this.angle = targetAngle;
                    note.takeHit(damage);
                    this.speed = maxSpeed << 1;
                    return;
                }
                break;
            // The shield damages other behaviours with the stats damage value, read fresh from the
            // table.
            case 15:
                if ((flags & 0x10) != 0 && note.behavior != 15) {
                    note.takeHit(world.damageTable[kind][2]);
                    return;
                }
                break;
            // Shots ignore behaviours 11 and 9, and skeleton units that are locked. Those, along
            // with behaviour-12 notes and contacts during the chase, go on to the split below.
            case 16:
                if (note.behavior != 11 && note.behavior != 9
                        && (note.behavior != 0 && note.behavior != 18 || !note.hasActiveFlag(32))) {
                    // Two shots glance off each other: this one turns directly away from the
                    // other.
                    if (note.behavior == 16) {
                        this.angle = this.targetAngle = GameCanvas2.angleBetween(note.position, this.position);
                        return;
                    }
                    if (note.behavior != 12 && !world.chaseActive) {
                        // The slow lasts freezeDurations[aimAngle], so aimAngle must be a valid
                        // index into that table.
                        note.timers[3] = world.currentTime + FrameListener.freezeDurations[aimAngle];
                        if (note.behavior == 0) {
                            effects.queueItem(17);
                            if (!world.display2.tutorialDone) {
                                world.hideUntil = world.currentTime + 2000L;
                            }
                        }
                        removable = true;
                        return;
                    }
                    break;
                }
                // A behaviour-11 note that is not charging deflects the shot; a charging one is
                // hurt, knocked out of its charge, and stunned for 2.5 seconds.
                if (note.behavior == 11) {
                    if (note.mode != 2) {
                        this.angle = this.targetAngle = GameCanvas2.angleBetween(note.position, this.position);
                        return;
                    }
                    note.takeHit(damage);
                    note.mode = 0;
                    note.setTimer(5, 2500);
                }
                // The shot is removed, and kinds 32 and 33 split into smaller shots at its
                // position.
                removable = true;
                {
                    // split into smaller shots
                    int cycles;
                    int type;
                    // Kind 32 splits into two kind-33 shots half a turn apart, and kind 33 into
                    // three kind-34 shots 85 steps apart.
                    if (kind == 32) {
                        cycles = 2;
                        type = 33;
                    } else {
                        // Other kinds leave the switch without splitting.
                        if (kind != 33) {
                            break;
                        }
                        cycles = 3;
                        type = 34;
                    }
                    // The spread is 256 / cycles: 128 for two shots and 85 for three.
                    int v = 256 / cycles;
                    for (int i = 0; i < cycles; i++) {
                        Unit sp = new Unit(world, type, GameCanvas2.fromFixed(position.x), GameCanvas2.fromFixed(position.y));
                        sp.flags &= ~0x1000;
                        sp.targetAngle = sp.angle = 0xff & (targetAngle - v * i);
                        // Each fragment moves at four times the parent shot's current speed.
                        sp.speed = this.speed << 2;
                        world.sprites.addElement(sp);
                    }
                }
                break;
            // Behaviour-18 melee: the flame flag arms timers[9], a fight hit resolves in mode 3,
            // and the flame burns the note afterwards.
            case 18:
                // The flame starts for 3 seconds against a note at least as large as this unit.
                if ((flags & 0x10) != 0 && timers[9] < world.currentTime && note.size >= size) {
                    timers[9] = world.currentTime + 3000L;
                }
                // A hit lands only when this unit is fighting (mode 3) and the note is its target.
                if (note.behavior == 18) {
                    boolean blocked = false;
                    if (mode == 3 && target == note) {
                        // The struck unit turns its attention to the attacker.
                        note.target = this;
                        // Afterwards the attacker retreats for 1 to 2 seconds, or stays in mode 0
                        // while locked.
                        if (!hasActiveFlag(32)) {
                            mode = 2;
                            actionTime = world.currentTime + 1000L + world.randomBelow(1000);
                        } else {
                            mode = 0;
                        }
                        // When both units have timers[6] running, the note is stunned for 1.25
                        // seconds and takes no damage.
                        if ((note.flags & 1) != 0 && note.timers[6] > world.currentTime) {
                            if ((flags & 1) != 0 && timers[6] > world.currentTime) {
                                note.setTimer(5, 1250);
                            }
                        } else if ((note.flags & 0x80) != 0 && !note.hasActiveTimers() && world.randomBelow(8) == 0) {
                            // A note with flag 0x80 and no disabling timer blocks 1 in 8 hits. It
                            // shows strings[224], gets a one-second hitCooldown, and no sound is
                            // queued.
                            Point b1 = note.position.copy();
                            int dx = 50 * GameCanvas2.sinFixed(192);
                            int dy = 50 * GameCanvas2.cosFixed(192);
                            b1.moveTo(GameCanvas2.fromFixed(note.position.x + dx), GameCanvas2.fromFixed(note.position.y + dy), 25);
                            world.addPopup(2, world.strings[224], b1, world.baseFont);
                            note.hitCooldown = world.currentTime + 1000L;
                            // blocked only suppresses the sound below.
                            blocked = true;
                        } else {
                            // An active timers[6] stuns the note for 2.5 seconds.
                            if ((flags & 1) != 0 && timers[6] > world.currentTime) {
                                note.setTimer(5, 2500);
                            }
                            if ((flags & 2) != 0 && timers[7] > world.currentTime) {
                                // An active timers[7] raises damage to at least 14.
                                damage = Math.max(damage, 14);
                            }
                            // The boost adds a quarter and stuns for 1.25 seconds.
                            if (hasActiveFlag(256)) {
                                damage += damage >> 2;
                                note.setTimer(5, 1250);
                            }
                            // damage is raised in place, so raises carry into later hits until
                            // engage resets it to 4. For example, 14 with the boost becomes 17 and
                            // then 25; 4 alone becomes 6.
                            damage += damage >> 1;
                            note.takeHit(damage);
                            if (world.display2.vibrateOn) {
                                world.display.vibrate(150);
                            }
                        }
                        // The hit sound is queued on every contact in this branch, including
                        // stun-only contacts, but not on blocks.
                        if (!blocked) {
                            effects.queueItem(6);
                        }
                    }
                }
                // While the flame runs, the note takes 4 on each contact, or 8 while locked.
                if ((flags & 0x10) != 0 && timers[9] > world.currentTime) {
                    int burn = 4;
                    if (hasActiveFlag(32)) {
                        burn = 8;
                    }
                    note.takeHit(burn);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies amount of damage with per-mode rules: behaviour 0 loses coins rather than health
     * outside mode 1, carried items and companions can absorb hits, and a hit sets tookHit for the
     * feedback at the end.
     */
    public final void takeHit(int amount) {
        // Behaviour 0 is immune during the chase except in world mode 2, and every unit ignores
        // hits during its hitCooldown.
        if (world.chaseActive && behavior == 0 && world.mode != 2 || hitCooldown > world.currentTime) {
            return;
        }
        int strength = amount;
        if (world.mode == 0) {
            // Hits are spaced at least 1 second apart in world mode 0 and 0.5 seconds in other
            // modes.
            hitCooldown = world.currentTime + 1000L;
        } else {
            hitCooldown = world.currentTime + 500L;
        }
        // In world mode 1 only behaviour 0 takes damage. The flag-0x10000 shield absorbs one hit,
        // and the spawn window absorbs every hit.
        if (world.mode == 1) {
            if (behavior == 0) {
                if (world.spawnUntil < world.currentTime && (flags & 0x10000) == 0) {
                    health -= strength;
                    tookHit = true;
                }
                // The shield flag is cleared on any hit, whether or not health was lost.
                flags &= ~0x10000;
            }
        } else {
            // A behaviour-13 unit with aimAngle above 0 passes the hit to its companion, or spends
            // the hit respawning a missing one.
            if (behavior == 13 && aimAngle > 0) {
                if (companion != null) {
                    companion.takeHit(amount);
                    return;
                }
                Unit spawned = new Unit(world, 28, 0, 0);
                spawned.owner = this;
                world.sprites.addElement(spawned);
                companion = spawned;
                return;
            }
            // Behaviour 1 takes no damage, and behaviour 7 only gets triggered.
            if (behavior != 1 && behavior != 7) {
                // Flag 0x2000 and an active lock make the unit immune.
                if ((flags & 0x2000) != 0 || hasActiveFlag(32)) {
                    return;
                }
                // Flag 8 reduces damage by an eighth for non-0 units without flag 0x20, and by a
                // quarter otherwise, never below 1. For example, 16 becomes 14 or 12.
                if ((flags & 0x8) != 0) {
                    if (behavior != 0 && (flags & 0x20) == 0) {
                        strength = Math.max(1, strength - (strength >> 3));
                    } else {
                        strength = Math.max(1, strength - (strength >> 2));
                    }
                }
                // While pieceCounts[0] (carried kind-24 items) is non-zero, behaviour 0 takes no
                // damage. Instead, the first owned kind-24 item is set active and detaches.
                if (behavior == 0 && world.pieceCounts[0] != 0) {
                    tookHit = false;
                } else {
                    tookHit = true;
                }

                // Behaviour 0 pays with world.coins: coins are halved and then the strength is
                // subtracted. For example, 20 coins and a hit of 5 leave 5.
                if (behavior == 0) {
                    if (tookHit) {
                        world.coins >>= 1;
                        world.coins -= strength;
                        // When the coins run out, the player shrinks by 7, refills coins to half
                        // the new size, shakes with shake -1, and re-centres the arms.
                        if (world.coins <= 0) {
                            effects.queueItem(10);
                            size -= 7;
                            world.coins = size >> 1;
                            timers[11] = 1500L + world.currentTime;
                            shake = -1;
                            updateArmOffsets();
                        }
                        if (world.mode == 0) {
                            world.display2.addStat(1, strength, strength);
                        }
                        // Any hit on behaviour 0 releases every owned behaviour-12 item.
                        int count = world.sprites.size();
                        for (int i = 0; i < count; i++) {
                            Unit note = (Unit) world.sprites.elementAt(i);
                            // launch sees active and detaches the item on its next think.
                            if (note.behavior == 12 && note.owner != null) {
                                note.active = true;
                            }
                        }
                    } else {
                        // a carried item absorbs the hit
                        int count = world.sprites.size();
                        for (int i = 0; i < count; i++) {
                            Unit note = (Unit) world.sprites.elementAt(i);
                            if (note.kind == 24 && note.owner != null) {
                                note.active = true;
                                effects.queueItem(10);
                                return;
                            }
                        }
                    }
                } else {
                    // Other units lose health and die at 0 or below, scattering a debris ring.
                    health -= strength;
                    if (health <= 0) {
                        removable = true;
                        // Debris count is size / 7, kept between 1 and 20; for example, size 65
                        // gives 9.
                        spawnRing(Math.min(20, Math.max(1, size / 7)), -1);
                        if (aggressive && world.mode != 4) {
                            effects.queueItem(21);
                        }
                    }
                }
            } else if (behavior == 7 && !active) {
                // A hit triggers the formation's release after 500 ms, or at once during the
                // chase.
                active = true;
                actionTime = world.currentTime + (world.chaseActive ? 0 : 500);
            }
        }
        // Shows the hit: starts the ornament cycle, shows the health bar for 3 seconds, and for
        // the player-side behaviour shows a damage popup 50 units out at angle 192.
        if (tookHit) {
            phase = 1;
            timers[8] = world.currentTime + 3000L;
            if (world.mode == 0 && behavior == 0 || world.mode == 2 && behavior == 18) {
                Point b1 = position.copy();
                int dx = 50 * GameCanvas2.sinFixed(192);
                int dy = 50 * GameCanvas2.cosFixed(192);
                b1.moveTo(GameCanvas2.fromFixed(position.x + dx), GameCanvas2.fromFixed(position.y + dy), 25);
                Font held;
                // A burn tick from update comes with amount 2 and a dodgeTime just set to now +
                // 1000, so that exact case gets the other popup font.
                if (timers[2] > world.currentTime && dodgeTime == world.currentTime + 1000L && amount == 2) {
                    held = world.buttonRight;
                } else {
                    held = world.buttonLeft;
                }
                world.addPopup(1, Integer.toString(-strength), b1, held);
            }
        }
    }

    /**
     * Scatters count kind-1 units evenly round this unit at eight times their max speed. fab,
     * unless -1, forces their variant.
     */
    public final void spawnRing(int count, int fab) {
        world.addDebris(count);
        // count must be at least 1, or the division throws. For example, count 9 gives a 28-step
        // spacing and angles 0 to 224.
        int v = 256 / count;
        // The bound v * count is at most 256, so exactly count units are made.
        for (int i = 0; i < v * count; i += v) {
            Unit sp = new Unit(world, 1, GameCanvas2.fromFixed(position.x), GameCanvas2.fromFixed(position.y));
            if (fab != -1) {
                sp.variant = fab;
            }
            // Fast start, after which move's decay slows the debris down.
            sp.speed = sp.maxSpeed << 3;
            sp.targetAngle = i;
            sp.angle = i;
            sp.flags &= ~0x1000;
            world.sprites.addElement(sp);
        }
    }

    /**
     * Starts timer slot TIMER for ms milliseconds, subject to lock immunity, a short re-trigger
     * guard, flag-8 halving, and per-behaviour side effects.
     */
    public final void setTimer(int TIMER, int ms) {
        // Locked units ignore every timed effect.
        if (hasActiveFlag(32)) {
            return;
        }
        // Within 500 ms of the last timer set in world mode 0, a timer that is still running is
        // not extended.
        if (modeTime > world.currentTime && timers[TIMER] > world.currentTime) {
            return;
        }
        if (world.mode == 0) {
            modeTime = world.currentTime + 500L;
        }
        // Flag 8 halves the duration; for example, 4000 becomes 2000.
        if ((flags & 0x8) != 0) {
            ms >>= 1;
        }
        // For behaviour 0, timers 0 and 2 restart their looping sound, releasing the old one first
        // if the timer is still running.
        if (behavior == 0) {
            if (TIMER == 0) {
                if (timers[TIMER] > world.currentTime) {
                    effects.queueRelease(18);
                }
                effects.queueAction(18, true);
            } else if (TIMER == 2) {
                if (timers[TIMER] > world.currentTime) {
                    effects.queueRelease(15);
                }
                effects.queueAction(15, true);
            }
        } else if (behavior == 18 && (TIMER == 5 || TIMER == 1) && hasActiveFlag(256)) {
            // A stun (timer 5) or fx timer (timer 1) cancels a behaviour-18 boost, dropping
            // maxSpeed to the base speed times 332.
            active = false;
            maxSpeed = GameCanvas2.fixedMultiply(stats[0], 332);
            speed = Math.min(speed, maxSpeed);
        }
        // Any timer set on behaviour 15 drops its shield flag.
        if (behavior == 15) {
            flags &= ~0x10;
        }
        // Stored as an absolute deadline; every reader compares it with world.currentTime.
        timers[TIMER] = world.currentTime + ms;
    }

    /**
     * True while any of timers 0, 1, 2, 3 or 5 is in the future. These are the slots that suspend
     * think's behaviour routines; slots 4 and 6 and above do not count.
     */
    private boolean hasActiveTimers() {
        if (timers[0] <= world.currentTime && timers[2] <= world.currentTime && timers[3] <= world.currentTime
                && timers[1] <= world.currentTime && timers[5] <= world.currentTime) {
            return false;
        }
        return true;
    }

    /**
     * A flag bit counts only while active is also set, which is how abilities such as 32, 256 and
     * 2048 apply only during their window.
     */
    public final boolean hasActiveFlag(int val) {
        return (flags & val) != 0 && active;
    }

    /**
     * Copies the look and skeleton of another unit. parts and armParts are the same objects
     * afterwards, not copies, so changes to the pieces affect both units.
     */
    public final void copyFrom(Unit from) {
        variant = from.variant;
        style = from.style;
        paletteIndex = from.paletteIndex;
        flags = from.flags;
        // Shared references: attachPart or sortParts on either unit also changes the other.
        armParts = from.armParts;
        parts = from.parts;
        radius = from.radius;
        groupOffset = from.groupOffset;
    }

    /**
     * Reorders parts by kind, following partKindOrder. Within each kind except 16384, pieces are
     * ordered by decreasing distance of their angle from the heading, so pieces nearest the
     * heading come last. Pieces whose kind is missing from partKindOrder are dropped from parts.
     */
    public final void sortParts() {
        Vector[] ids = new Vector[FrameListener.partKindOrder.length];
        // Marker piece: elements before it are still unsorted and elements after it are sorted.
        // Detection relies on Piece.equals.
        Piece next = new Piece(-1, 0, 0);
        for (int i = 0; i < FrameListener.partKindOrder.length; i++) {
            ids[i] = new Vector();
            for (int i2 = 0; i2 < parts.size(); i2++) {
                Piece part = (Piece) parts.elementAt(i2);
                if (part.kind == FrameListener.partKindOrder[i]) {
                    ids[i].addElement(part);
                }
            }
        }
        // Every piece is re-added from the groups at the end, so only pieces of listed kinds
        // survive.
        parts.removeAllElements();
        for (int i = 0; i < FrameListener.partKindOrder.length; i++) {
            Vector images = ids[i];
            // Groups of one piece, and the circle kind 16384, keep their collected order.
            if (FrameListener.partKindOrder[i] != 16384 && images.size() >= 2) {
                // sort by distance from the heading, using the marker piece as separator
                images.insertElementAt(next, images.size());
                while (true) {
                    Piece part = (Piece) images.elementAt(0);
                    // Folds the angle to its distance from the heading; for example, 200 becomes
                    // 56.
                    int left = part.angle;
                    if (left > 128) {
                        left = 256 - left;
                    }
                    images.removeElementAt(0);
                    // Reaching the marker means every piece has been moved behind it, and the
                    // marker is already removed.
                    if (part.equals(next)) {
                        break;
                    }
                    // stop ends one past the marker, which is the first sorted slot.
                    int stop = 0;
                    // Scans forward to the marker; the empty body is intended, since the
                    // post-increment does the work.
                    while (!images.elementAt(stop++).equals(next)) {
                    }
                    // When nothing is sorted yet, the piece becomes the first sorted element.
                    if (stop >= images.size()) {
                        images.insertElementAt(part, images.size());
                        continue;
                    }
                    // With one sorted element, the piece goes before it when its distance is
                    // greater than or equal to that element's.
                    if (stop + 1 == images.size()) {
                        int right = ((Piece) images.elementAt(stop)).angle;
                        if (right > 128) {
                            right = 256 - right;
                        }
                        if (left >= right) {
                            images.insertElementAt(part, stop);
                            continue;
                        }
                        images.insertElementAt(part, stop + 1);
                        continue;
                    }
                    // Walks the sorted part and inserts before the first element with a distance
                    // no greater than the piece's, or at the end.
                    while (true) {
                        int right = ((Piece) images.elementAt(stop)).angle;
                        if (right > 128) {
                            right = 256 - right;
                        }
                        if (left >= right) {
                            images.insertElementAt(part, stop);
                            break;
                        }
                        if (stop + 1 == images.size()) {
                            images.insertElementAt(part, stop + 1);
                            break;
                        }
                        stop++;
                    }
                }
            }
        }
        // Rebuilds parts group by group in partKindOrder order; this order is also the drawing
        // order in drawParts.
        for (int i = 0; i < FrameListener.partKindOrder.length; i++) {
            for (int i2 = 0; i2 < ids[i].size(); i2++) {
                parts.addElement(ids[i].elementAt(i2));
            }
        }
    }

    /**
     * The owning world, giving access to time, sprites, tables and other units.
     */
    public GameCanvas2 world;
    /**
     * Sound queue taken from world.audioController; the numbers passed to queueItem pick the
     * sound.
     */
    public ItemQueue effects;
    /**
     * Linked kind-28 unit; behaviour 13 respawns it and takeHit passes hits on to it.
     */
    public Unit companion;
    /**
     * Unit this one belongs to: a projectile's shooter, a carried item's carrier, or a companion's
     * leader.
     */
    public Unit owner;
    /**
     * Current unit of interest, chosen in considerTarget and dropped by many routines; may be
     * null.
     */
    public Unit target;
    /**
     * Current speed. move decays it and floors it at 2, and routines raise it for bursts.
     */
    public int speed;
    /**
     * Speed cap, changed by abilities and carried items and restored from stats[0].
     */
    public int maxSpeed;
    /**
     * Index 0 to 10 into the colour arrays and the world's per-variant sprite arrays.
     */
    public int variant;
    /**
     * frameTables row for the alternate colours used by some circle styles.
     */
    public int paletteIndex;
    public SpriteStrip strip;
    public Sprite2 sprite;
    public Sprite2 secondarySprite;
    /**
     * Behaviour-specific state; ambush, engage and ram each give the numbers their own meaning.
     */
    public int mode;
    /**
     * Ornament cycle state stepped in update; ambush pins it to 2 or 5.
     */
    public int phase;
    /**
     * Ornament frame 0 to 2, or -1 for none.
     */
    public int step;
    /**
     * Direction of movement, which move and think ease toward angle.
     */
    public int targetAngle;
    /**
     * Facing direction, 0 to 255, used for drawing and for the turns the routines make.
     */
    public int angle;
    /**
     * Heading that think turns angle toward while hasDesiredAngle is set.
     */
    public int desiredAngle;
    /**
     * Fixed-point world position. A behaviour-14 unit shares this object with its owner's trail.
     */
    public Point position;
    public Point velocity;
    /**
     * Earlier positions, newest at index 0, shifted by move when flag 0x40 is set.
     */
    public Point[] trail;
    public int kind;
    public int behavior;
    /**
     * d2 recorded the last time the target was reported to considerTarget.
     */
    public int targetDistance;
    /**
     * Set by routines and consumed once per think to call turnTowardHeading.
     */
    public boolean turnPending;
    public boolean hasDesiredAngle;
    /**
     * Gates charges, sounds and formation triggers, and marks released items and formations that
     * are not removed.
     */
    public boolean aggressive;
    /**
     * Whether the last takeHit counted as a hit, which controls the popup and health-bar feedback.
     */
    public boolean tookHit;
    /**
     * Set when the unit should leave the world; the routines here only set it.
     */
    public boolean removable;
    /**
     * Checked only by turnTowardHeading in this class.
     */
    public boolean fleeing;
    public int damage;
    public int turnSpeed;
    /**
     * Recomputed each frame from size plus behaviour bonuses and compared between units when
     * choosing whether to chase or flee.
     */
    public int threat;
    public int size;
    public int range;
    /**
     * Non-zero after an item detaches, which blocks pickup; launch sets it to 11.
     */
    public int respawnTimer;
    public int radius;
    public int health;
    public int maxHealth;
    /**
     * Behaviour flags from flagTable. Bit meanings appear only through their uses, and some bits
     * count only while active.
     */
    public int flags;
    /**
     * Direction of the scale wobble: +1 after growth and -1 after a shrink.
     */
    public int shake;
    /**
     * Piece list whose order matters: parents before children, and the first three pieces redrawn
     * in every pass.
     */
    public Vector parts;
    public int style;
    /**
     * The three arms, root in the middle, shared with any unit that copyFrom copied them to.
     */
    public Piece[] armParts;
    /**
     * Sideways shift along the heading that centres the skeleton, set by updateArmOffsets.
     */
    public int groupOffset;
    /**
     * Twelve absolute deadlines in milliseconds: 0 to 3 and 5 disable behaviour, 4 grows, 6 and 7
     * animate attacks, 8 shows health, 9 flames, 10 is the glow start, and 11 is the shake.
     */
    public long[] timers = new long[12];
    /**
     * Time of the next burn tick, or -1 when none is pending.
     */
    public long dodgeTime;
    /**
     * Time of the next growth tick, or -1 when none is pending.
     */
    public long growTime;
    /**
     * Per-behaviour ability or trigger state, combined with flags by hasActiveFlag.
     */
    public boolean active;
    /**
     * Overloaded: cycle phase for behaviours 5 and 6, orbit angle for items, trail index for kind
     * 27, count for behaviour 13, and slow-duration index for behaviour 16.
     */
    public int aimAngle;
    /**
     * Previous phase, used to detect the wrap of the cycle timer.
     */
    public int lastPhase;
    /**
     * Overloaded counter: burst count, ring rotation, cycle slice, or contact reach for the banner
     * kinds.
     */
    public int cycle;
    /**
     * Per-routine deadline or cooldown; for timed abilities it is the start time plus 10000.
     */
    public long actionTime;
    /**
     * Time before which takeHit ignores further hits.
     */
    public long hitCooldown;
    /**
     * Guard time set by setTimer in world mode 0 to stop running timers being re-extended.
     */
    public long modeTime;
    public Sprite2 armSprite;
    public Sprite2 footSprite;
    public SpriteStrip trackStrip;
    /**
     * Units held by a formation until formUp releases them.
     */
    public Vector children;
    /**
     * Row from world.damageTable, shared with every other unit of the same kind.
     */
    public int[] stats;
    /**
     * Overlay frame and tracker selector for non-skeleton units, set by addPart and by render for
     * behaviour 4.
     */
    public int weaponKind;
}
