import javax.microedition.lcdui.Image;

/**
 * A player (role 0..9), a keeper (role 10) or the ball (role -1). Positions are pitch units
 * (x 0..300, y 0..440) in x/y and 8.8 fixed point in fixedX/fixedY; velocities are 8.8 per tick.
 * Angles have 256 steps per turn; sin/cos are scaled by 1024 and atan2(dy,dx) returns the angle a
 * with sin(a) ~ dy/len and cos(a) ~ dx/len. A facing f (0..7) means the direction
 * (sin(32*(f-2)), cos(32*(f-2))) in (x, y), as GameCanvas.updateCamera reads it.
 */
public class Actor {
   public static GameCanvas canvas;
   static final short[] SIN = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
         392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775,
         792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999,
         1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024 };

   // position and motion
   public int x, y, fixedX, fixedY, z, velX, velY, velZ;
   /** Ball: length of (velX, velY), 8.8. */
   public int speed;
   /** Read by GameCanvas as trailEndZ (the ball trail's old height); never set here. */
   public int width;
   /** Depth key: a larger depthX + depthY is nearer the viewer. */
   public int depthX, depthY;
   // identity
   public int role, personId, side;
   public Actor[] ownLineup;
   public Actor parent;
   public String name = "";
   public int[] stats = new int[7];
   // ball
   public Actor holder, hitBy, receiver;
   public int actionFlags, direction;
   public Image effectImage;
   public byte[] effectData;
   // state
   public int state, mode, age, frame, timer, action, condition, rage, highlight, boost, controller;
   public int blockTimer, diveTime, holdTime, lastState;
   public boolean active, arrived, busy, cautioned, selected, marked;
   public int row, angle, facing;
   /** Formation home spot, side-relative (x 0..300, y 0 own goal line .. 220 halfway). */
   public int homeX, homeY;
   public int targetX, targetY;
   public SpriteAnimation animation;

   public Actor(GameCanvas g, int idx) {
      role = idx;
      facing = 2;
   }

   public static void init(GameCanvas g) {
      canvas = g;
   }

   // ---- geometry ----

   public static int sin(int a) {
      a &= 255;
      if (a <= 64) return SIN[a];
      if (a <= 128) return SIN[128 - a];
      if (a <= 192) return -SIN[a - 128];
      return -SIN[256 - a];
   }

   public static int cos(int a) {
      return sin(a + 64);
   }

   /** Angle 0..255 of the offset (dx, dy): sin gives the dy share, cos the dx share. */
   public static int atan2(int dy, int dx) {
      if (dx == 0 && dy == 0) return 0;
      long ax = Math.abs(dx), ay = Math.abs(dy);
      // smallest t in 0..64 with ax*sin(t) >= ay*cos(t); then the nearer of t-1 and t
      int lo = 0, hi = 64;
      while (lo < hi) {
         int mid = (lo + hi) >> 1;
         if (ax * SIN[mid] >= ay * SIN[64 - mid]) hi = mid; else lo = mid + 1;
      }
      int t = lo;
      if (t > 0 && Math.abs(ax * SIN[t - 1] - ay * SIN[65 - t]) < Math.abs(ax * SIN[t] - ay * SIN[64 - t])) t--;
      if (dx >= 0) return dy >= 0 ? t : (256 - t) & 255;
      return dy >= 0 ? 128 - t : 128 + t;
   }

   public static int isqrt(int n) {
      if (n <= 0) return 0;
      int r = 0;
      for (int b = 1 << 30; b != 0; b >>>= 2) {
         if (n >= r + b) {
            n -= r + b;
            r = (r >> 1) + b;
         } else {
            r >>= 1;
         }
      }
      return r;
   }

   public int distanceSq(Actor a) {
      int dx = a.x - x, dy = a.y - y;
      return dx * dx + dy * dy;
   }

   public int distanceTo(Actor a) {
      return isqrt(distanceSq(a));
   }

   public int distanceTo(int px, int py) {
      return isqrt((px - x) * (px - x) + (py - y) * (py - y));
   }

   /**
    * Side-relative y <-> absolute y (self-inverse): side activeTeam attacks y=0, so for it 0 is the
    * line y=440; for the other side y is unchanged. The ball uses the side of its last toucher.
    */
   public int toSideY(int v) {
      return side == GameCanvas.activeTeam ? 440 - v : v;
   }

   /** Absolute x of a side-relative x (mirrored for side activeTeam, like the camera anchors). */
   public int toSideX(int v) {
      return side == GameCanvas.activeTeam ? 300 - v : v;
   }

   /** Distance to the middle of the goal this actor attacks. */
   public int goalDistance() {
      return distanceTo(150, toSideY(440));
   }

   void sync() {
      x = fixedX >> 8;
      y = fixedY >> 8;
      depthX = x;
      depthY = y;
   }

   void face(int dx, int dy) {
      if (dx != 0 || dy != 0) facing = ((atan2(dx, dy) + 16 >> 5) + 2) & 7;
   }

   /** Places at (px, py) in whole units and stops; on the ball also drops holder and effects. */
   public void setPosition(int px, int py) {
      fixedX = px << 8;
      fixedY = py << 8;
      z = velX = velY = velZ = speed = 0;
      if (role < 0) {
         holder = null;
         receiver = null;
         actionFlags = 0;
      }
      sync();
   }

   // ---- set-up ----

   /** Name and stats (stats[0..5] Arena.playerStat, stats[6] player id), side 0/1. */
   public void assignPlayer(String n, int[] s, int sd) {
      // a substitute comes on unbooked and unhurt
      if (s[6] != personId) {
         cautioned = false;
         condition = 0;
      }
      name = n == null ? "" : n;
      stats = s;
      personId = s[6];
      side = sd;
      ownLineup = GameCanvas.lineups[sd];
   }

   /** Keeper of side s: takes its own goal line (its goal depends on activeTeam). */
   public void setSide(int s) {
      side = s;
      ownLineup = GameCanvas.lineups[s];
      homeX = 150;
      homeY = 8;
      mode = blockTimer = diveTime = holdTime = 0;
      targetX = 150;
      targetY = toSideY(8);
      setPosition(targetX, targetY);
      facing = side == GameCanvas.activeTeam ? 6 : 2;
   }

   /**
    * Formation home spot (side-relative, x 0..300, y 0..220), row r, side s. first: a new period,
    * so the player also goes there at once and (unless sent off) waits for the kick-off in state 4.
    */
   public void place(int px, int py, byte r, int s, boolean first) {
      homeX = px;
      homeY = py;
      row = r;
      side = s;
      ownLineup = GameCanvas.lineups[s];
      if (first) {
         if (state != -3) state = 4;
         targetX = computeTarget(false);
         targetY = computeTarget(true);
         setPosition(targetX, targetY);
         arrived = true;
         facing = side == GameCanvas.activeTeam ? 6 : 2;
      }
   }

   // ---- ball ----

   /** Ball: p takes control; the ball goes to its feet and p's team becomes ballTeam. */
   public void giveTo(Actor p) {
      holder = p;
      hitBy = p;
      receiver = null;
      personId = p.personId;
      side = p.side;
      z = velX = velY = velZ = speed = actionFlags = 0;
      p.active = true;
      p.holdTime = 0;
      // in a shoot-out the kicking team keeps the turn, so matchFrame sees its taker after a catch
      if (p.ownLineup != null && GameCanvas.matchPhase != 1) GameCanvas.ballTeam = p.ownLineup;
      step();
   }

   /** Ball: kicked from where it is toward (tx, ty) at spd (8.8 per tick) with upward speed lift. */
   public void launch(int tx, int ty, int spd, int lift) {
      int dx = tx - x, dy = ty - y, d = isqrt(dx * dx + dy * dy);
      if (d == 0) d = 1;
      holder = null;
      velX = dx * spd / d;
      velY = dy * spd / d;
      velZ = lift;
      speed = spd;
      age = 0;
   }

   /**
    * Ball: launched toward (tx, ty) at spd with lift (0..24, scaled to 8.8 upward speed). spin
    * (0/1), curve and fx are accepted but not used yet; fx becomes actionFlags.
    */
   public void strike(int tx, int ty, int spd, int lift, int spin, boolean curve, int fx) {
      launch(tx, ty, spd, lift << 5);
      actionFlags = fx;
   }

   /** Ball: one tick. Held: at the holder's feet. Loose: moves, falls, bounces, slows down. */
   public void step() {
      age++;
      if (holder != null) {
         int a = 32 * (holder.facing - 2);
         fixedX = holder.fixedX + (sin(a) * 3 >> 2);
         fixedY = holder.fixedY + (cos(a) * 3 >> 2);
         z = velX = velY = velZ = speed = 0;
         side = holder.side;
      } else {
         fixedX += velX;
         fixedY += velY;
         z += velZ;
         if (z > 0 || velZ > 0) velZ -= 48;
         if (z <= 0) {
            z = 0;
            velZ = velZ < -192 ? -velZ * 2 / 5 : 0;
            velX -= velX >> 4;
            velY -= velY >> 4;
         } else {
            velX -= velX >> 7;
            velY -= velY >> 7;
         }
         if (Math.abs(velX) < 16 && Math.abs(velY) < 16 && z == 0) velX = velY = 0;
         speed = isqrt((velX >> 2) * (velX >> 2) + (velY >> 2) * (velY >> 2)) << 2;
         if (speed < 512) actionFlags = 0;
         if (speed > 0) direction = (atan2(velX, velY) + 16 >> 5) & 7;
      }
      sync();
      animate();
   }

   /** Player: kicks the ball if holding it. */
   boolean kickTo(int tx, int ty, int spd, int lift) {
      Actor b = GameCanvas.matchBall;
      if (b == null || b.holder != this) return false;
      b.launch(tx, ty, spd, lift);
      if (state > 0) state = 0;
      busy = false;
      return true;
   }

   boolean shoot() {
      int tx = 150 + (GameCanvas.random.nextInt() % 18);
      if (kickTo(tx, toSideY(446), 2560, 192)) {
         GameCanvas.matchBall.actionFlags = 0x40;
         return true;
      }
      return false;
   }

   // ---- movement ----

   /** Moves toward (tx, ty) at spd (8.8 per tick); true once there. */
   boolean moveTo(int tx, int ty, int spd) {
      int dx = (tx << 8) - fixedX, dy = (ty << 8) - fixedY;
      int d = isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
      if (d <= spd) {
         fixedX = tx << 8;
         fixedY = ty << 8;
         velX = velY = 0;
      } else {
         velX = (int) ((long) dx * spd / d);
         velY = (int) ((long) dy * spd / d);
         fixedX += velX;
         fixedY += velY;
         face(velX, velY);
      }
      sync();
      return d <= 2 << 8;
   }

   static int clamp(int v, int lo, int hi) {
      return v < lo ? lo : v > hi ? hi : v;
   }

   /**
    * Formation target x (y when wantY) from the home spot and the side's anchors teamAnchorX/teamAnchorY and
    * spread teamSpread (150 = home spacing), which GameCanvas.updateTeams sets from the ball.
    */
   public int computeTarget(boolean wantY) {
      int s = side;
      boolean att = s == GameCanvas.activeTeam;
      Actor b = GameCanvas.matchBall;
      if (state == 4) {
         // kick-off: own half; the kicker of the kicking side stands at the ball
         if (ownLineup != null && ownLineup == GameCanvas.ballTeam && ownLineup[GameCanvas.formationSlots[s][1]] == this) {
            return wantY ? toSideY(214) : 150;
         }
         return wantY ? toSideY(homeY * 9 / 10) : toSideX(homeX);
      }
      if ((state == 10 || state == 11) && GameCanvas.ballTeam != null && b != null) {
         // penalty: everybody but the taker waits outside the box at the kicking end
         Actor t = GameCanvas.ballTeam[GameCanvas.takerIndex];
         return wantY ? t.toSideY(300 - (homeY >> 2)) : toSideX(homeX);
      }
      if (wantY) {
         int v = homeY * GameCanvas.teamSpread[s] / 150;
         return clamp(att ? GameCanvas.teamAnchorY[s] - v : GameCanvas.teamAnchorY[s] + v, 4, 436);
      }
      return clamp(att ? GameCanvas.teamAnchorX[s] - homeX : GameCanvas.teamAnchorX[s] + homeX, 4, 296);
   }

   /** Open play again (a holder in state 0): the kick-off and restart flags are cleared. */
   static void resume() {
      GameCanvas.kickOffPending = GameCanvas.kickOffWait = GameCanvas.restartPending = GameCanvas.goalKickPending = false;
      GameCanvas.cornerPending = GameCanvas.freeKickPending = false;
   }

   static int rnd(int n) {
      return (GameCanvas.random.nextInt() >>> 1) % n;
   }

   /** Plays the dead ball b from where it lies toward (tx, ty); everybody is back in open play. */
   void restart(Actor b, int tx, int ty, int spd, int lift) {
      b.hitBy = this;
      b.personId = personId;
      b.side = side;
      if (ownLineup != null) GameCanvas.ballTeam = ownLineup;
      b.launch(tx, ty, spd, lift);
      GameCanvas.setOutfieldState(0);
      state = 0;
   }

   /** The teammate furthest forward within 130 units, or null. */
   Actor mate() {
      Actor best = null;
      for (int i = 0; ownLineup != null && i < 10; i++) {
         Actor p = ownLineup[i];
         if (p != this && p.state >= 0 && distanceTo(p) < 130 && (best == null || toSideY(p.y) > toSideY(best.y))) best = p;
      }
      return best;
   }

   /**
    * Offside: in the opponents' half, ahead of the ball and of the second-last opponent (keeper
    * included) at the moment of a pass.
    */
   boolean offside() {
      Actor b = GameCanvas.matchBall;
      int rel = toSideY(y), first = 0, second = 0;
      Actor[] opp = GameCanvas.lineups[1 - side];
      for (int i = 0; i < 11; i++) {
         int r = opp[i].state == -3 ? 0 : toSideY(opp[i].y);
         if (r > first) {
            second = first;
            first = r;
         } else if (r > second) {
            second = r;
         }
      }
      return rel > 220 && rel > toSideY(b.y) && rel > second;
   }

   /**
    * A tackle on holder h: mostly nothing, sometimes the ball, rarely a foul (booked; a penalty in
    * h's box); no foul while blockTimer (card 20) runs.
    */
   void tackle(Actor b, Actor h) {
      int r = rnd(64);
      if (r < 4) {
         b.giveTo(this);
         state = 0;
      } else if (r == 4 && blockTimer == 0) {
         GameCanvas.restartTaker = GameCanvas.dialogPlayer = h;
         GameCanvas.offender = this;
         book(h);
         boolean pen = h.toSideY(h.y) > 350 && h.x > 60 && h.x < 240;
         if (pen) GameCanvas.takerIndex = h.role;
         canvas.beginFoul(h.ownLineup, pen);
         state = 0;
      }
   }

   /**
    * A foul on h: the fouler is booked, and a second booking queues his sending-off for updateMatch
    * (pendingSendOff); h may be hurt (condition 2).
    */
   void book(Actor h) {
      if (cautioned) GameCanvas.pendingSendOff[side] = role;
      cautioned = true;
      if (rnd(4) == 0) h.condition = 2;
   }

   /** Keeper: dives toward x (a shot or a penalty guess) for 10 ticks, blocking meanwhile. */
   void dive(int px) {
      velX = clamp(((px - x) << 8) / 10, -1024, 1024);
      blockTimer = diveTime = 10;
      mode = 0;
      if (animation != null) animation.setAnimation(2);
   }

   void animate() {
      if (animation != null) {
         if (diveTime == 0) animation.setAnimation(velX != 0 || velY != 0 ? 1 : 0);
         animation.update();
      }
   }

   /**
    * Outfield player: one tick by state. Sent off (-3): leaves the pitch. Holding the ball:
    * dribbles toward the goal it attacks, shoots near it, passes when pressed. Penalty (10/11):
    * the taker waits behind the spot and shoots on state 11. Restarts: the taker of a throw-in
    * (6, the nearest of ballTeam), corner (8, formation slot 0), offside free kick (-7,
    * restartTaker) or free kick (13) walks to the ball and plays it. Chaser (2) or receiver:
    * runs to the ball, takes a loose one or tackles the holder. Otherwise: the formation target.
    */
   public void update() {
      Actor b = GameCanvas.matchBall;
      if (b == null) return;
      if (state != lastState) {
         lastState = state;
         timer = 0;
      } else {
         timer++;
      }
      age++;
      if (boost > 0) boost--;
      if (blockTimer > 0) blockTimer--;
      int tx = targetX, ty = targetY, spd = 384;
      // a lofted ball still rising fast (velZ above 512) is out of reach on its way up
      boolean loose = b.holder == null && b.z < 12 << 8 && b.velZ <= 512 && (b.hitBy != this || b.age > 8);
      Actor[] inPossession = GameCanvas.ballTeam;
      Actor taker = inPossession == null ? null : inPossession[GameCanvas.takerIndex];
      boolean mine = inPossession == ownLineup && GameCanvas.matchPhase == 0 && b.holder == null && b.speed == 0;
      if (state == -3) {
         tx = -20;
         ty = y;
      } else if (b.holder == this) {
         if (state == 0 && GameCanvas.matchPhase == 0) resume();
         int rel = toSideY(y);
         Actor m = mate();
         if (++holdTime > 10 && rel > 320 && Math.abs(x - 150) < 90 && rnd(12) == 0) {
            shoot();
         } else if (holdTime > 25 && m != null && toSideY(m.y) > rel && rnd(40) == 0) {
            kickTo(m.x, m.y, clamp(1024 + distanceTo(m) * 8, 1024, 2304), 128);
            b.receiver = m;
            if (m.offside()) canvas.beginOffside(m);
         } else {
            tx = x + (150 - x) / 4;
            ty = toSideY(rel + 40 > 430 ? 430 : rel + 40);
            spd = 320;
         }
      } else if ((state == 10 || state == 11) && taker == this) {
         // penalty taker: run-up spot behind the ball, then the shot (state 11, set by GameCanvas)
         tx = b.x;
         ty = toSideY(toSideY(b.y) - 10);
         if (state == 11) {
            ty = b.y;
            if (distanceTo(b) <= 4 && b.holder == null) {
               b.giveTo(this);
               kickTo(canvas.ballX >> 8, canvas.ballY >> 8, 2560, canvas.ballZ > 0 ? canvas.ballZ : 128);
               b.actionFlags = 0x40;
               // the keeper guesses: it dives twice as far from the centre as keeperGuess
               GameCanvas.lineups[1 - side][10].dive(150 + (GameCanvas.keeperGuess - 150) * 2);
               if (GameCanvas.matchPhase != 1) {
                  GameCanvas.setOutfieldState(0);
                  GameCanvas.lineups[0][10].state = GameCanvas.lineups[1][10].state = 0;
               }
               state = 0;
            }
         }
      } else if (mine && (state == 6 && canvas.findNearest(ownLineup) == role || state == 8 && ownLineup[GameCanvas.formationSlots[side][0]] == this
            || state == -7 && GameCanvas.restartTaker == this) || state == 13) {
         // restart taker: to the ball, then a throw to a teammate, a cross into the box or a long ball
         tx = b.x;
         ty = b.y;
         Actor m = mate();
         if (distanceTo(b) <= 6 && timer > 15) {
            if (state == 6 && m != null) restart(b, m.x, m.y, 1280, 384);
            else if (state == 8 || state == 13) restart(b, 150 + rnd(60) - 30, toSideY(370), 2048, 768);
            else restart(b, x + (150 - x) / 2, toSideY(toSideY(y) + 150), 2304, 900);
         }
      } else if (state == 2 || (b.receiver == this && b.holder == null)) {
         // the marked receiver of a high ball keeps his place, where it comes down, until it drops
         boolean wait = b.receiver == this && b.z >= 12 << 8;
         tx = wait ? x : b.x;
         ty = wait ? y : b.y;
         spd = 448;
         if (distanceTo(b) <= 6) {
            if (loose) {
               b.giveTo(this);
               state = 0;
            } else if (b.holder != null && b.holder.side != side && !b.holder.busy && b.holder.role < 10) {
               tackle(b, b.holder);
            }
         }
      } else if (state < 0 && state != -3 && timer > 90 || state > 4 && state < 10 && (state != 6 || inPossession == ownLineup) && timer > 90) {
         // a restart nobody took: play on; the other side waits until a throw-in (6) is taken
         state = 0;
      }
      // a card's burst of speed (boost) or the side's adrenaline (card 24, adrenalineTimers)
      if (boost > 0 || canvas.adrenalineTimers[side] > 0) spd += spd >> 2;
      arrived = moveTo(clamp(tx, -20, 320), clamp(ty, -20, 460), spd);
      controller = b.holder == this || state == 2 ? 1 : 0;
      animate();
   }

   /** Keeper: one tick. Holds a caught ball a moment, dives at shots, otherwise guards the goal. */
   public void track(Actor b) {
      if (blockTimer > 0) blockTimer--;
      if (diveTime > 0) {
         diveTime--;
         fixedX += velX;
         sync();
         animate();
         return;
      }
      velX = 0;
      if (state == 2) {
         // running out (card 14) until the ball is within his reach; a stop in play or his
         // side's ball ends it
         if (GameCanvas.matchPhase != 0 || b.holder != null && b.holder.side == side) {
            state = 0;
         } else if (distanceTo(b) > 80) {
            moveTo(b.x, b.y, 448);
            animate();
            return;
         } else {
            state = 0;
            useSkill((short) 14, null);
         }
      }
      int rel = toSideY(b.y);
      if (b.holder == this) {
         // hold a moment, then clear it upfield; a goal kick (-6) ends with it
         if (++holdTime > 40) {
            kickTo(x + rnd(120) - 60, toSideY(260), 2304, 900);
            if (state == -6) {
               GameCanvas.setOutfieldState(0);
               state = 0;
            }
         }
         animate();
         return;
      }
      int tx = clamp(150 + (b.x - 150) / 4, 132, 168), ty = toSideY(rel < 60 ? 12 : 6);
      if (state == 10) {
         tx = 150;
         ty = toSideY(2);
      }
      boolean there = moveTo(tx, ty, 320);
      if (state == 10) {
         if (b.holder == null && b.speed == 0) mode = there ? -10 : 0;
      } else {
         mode = 0;
      }
      int relVel = side == GameCanvas.activeTeam ? b.velY : -b.velY;
      if (state != 10 && b.holder == null && b.speed > 1024 && relVel < 0 && rel < 60) {
         // shot coming: dive toward where it crosses the line, with some error
         int t = (rel << 8) / -relVel + 1;
         dive(b.x + (b.velX * t >> 8) + rnd(48) - 24);
      } else if (b.holder == null && (state != 10 || b.speed > 0) && distanceTo(b) <= 7 && b.z < 20 << 8 && (b.hitBy != this || b.age > 8)) {
         // catch it; a penalty keeper (state 10) leaves it lying on the spot and catches only the kick
         b.giveTo(this);
      }
      animate();
   }

   /** Set-piece taker during a restart countdown: walks to the ball. */
   public void walkToBall(boolean move) {
      Actor b = GameCanvas.matchBall;
      if (move && b != null) {
         arrived = moveTo(b.x, toSideY(toSideY(b.y) - 6), 384);
      }
      animate();
   }

   /**
    * Performs skill card id (other: its target, may be null); true if it took effect. GameCanvas
    * .tryCastSkill calls it on the ball's holder (SKILL_TABLE[id][6] bit 1) or on the unit it found
    * (bit 2); for the human side canvas.ballX/ballY (8.8) hold the spot of a pass or shot when
    * ballMoving is set. Cards 16 and 24 act in tryCastSkill (a throw-in, adrenalineTimers).
    */
   public boolean useSkill(short id, Actor other) {
      Actor b = GameCanvas.matchBall;
      switch (id) {
      case 0: case 1: case 2: case 3: case 4: case 22: {
         // passes; 22: the opponent holding the ball gives it to `other` (interception)
         int tx, ty, lift = id == 2 || id == 3 ? 900 : 128;
         if (other != null) {
            tx = other.x;
            ty = other.y;
         } else if (canvas.ballMoving) {
            tx = canvas.ballX >> 8;
            ty = canvas.ballY >> 8;
         } else {
            // the CPU without a target: ahead (1-3) or back (4) into space
            tx = id == 3 ? (x < 150 ? 225 : 75) : x;
            ty = toSideY(toSideY(y) + (id == 4 ? -60 : id == 0 ? 40 : 100));
         }
         int d = distanceTo(tx, ty);
         // a lofted ball stays up 39 ticks and keeps most of its speed: d * 15 / 2 brings it down at the target
         if (!kickTo(tx, ty, lift > 128 ? clamp(d * 15 / 2, 0, 2560) : clamp(1024 + d * 8, 1024, 2560), lift)) return false;
         b.receiver = other;
         if (other != null && other.state >= 0) other.state = 2;
         return true;
      }
      case 5: case 6: case 9: {
         // placed, long and super shot at the goal this unit attacks
         int tx = canvas.ballMoving ? canvas.ballX >> 8 : 150 + rnd(36) - 18;
         if (!kickTo(tx, toSideY(446), id == 9 ? 3584 : id == 6 ? 3072 : 2560, id == 6 ? 320 : 192)) return false;
         b.actionFlags = 0x40;
         return true;
      }
      case 7: case 8:
         // volley, header: the unit nearest the moving ball meets it and hits it at goal
         if (b.holder != null || distanceTo(b) > 55) return false;
         b.giveTo(this);
         return useSkill((short) 5, null);
      case 10: case 12:
         // pressing (a burst of speed) and marking: the unit chases the ball or its holder
         if (state < 0) return false;
         state = 2;
         if (id == 10) boost = 60;
         return true;
      case 11:
         // slide tackle: wins the ball within reach; from further off he runs in to tackle
         if (distanceTo(b) > 27) return useSkill((short) 10, null);
         b.giveTo(this);
         state = 0;
         return true;
      case 13:
         // dribble: knocks the ball ahead past the marker and runs onto it
         if (!kickTo(x, toSideY(toSideY(y) + 50), 1536, 0)) return false;
         b.receiver = this;
         boost = 40;
         return true;
      case 14:
         // keeper rush: the keeper comes off the line and claims the ball; from further off he
         // runs out to it first (track, state 2)
         if (distanceTo(b) > 80) {
            state = 2;
            return true;
         }
         if (b.holder != null) b.holder.state = 0;
         b.giveTo(this);
         holdTime = 0;
         return true;
      case 17:
         // physio: the hurt unit is fit again
         condition = 0;
         return true;
      case 20:
         // keep calm: the booked unit commits no foul for a while
         blockTimer = 400;
         return true;
      case 21: case 23: {
         // counter attack, offside trap: the holder loses the ball to the other side's most
         // advanced unit, who breaks away
         if (b.holder != this) return false;
         Actor[] opp = GameCanvas.lineups[1 - side];
         Actor best = null;
         for (int i = 0; i < 10; i++)
            if (opp[i].state >= 0 && (best == null || opp[i].toSideY(opp[i].y) > best.toSideY(best.y))) best = opp[i];
         b.launch(x + rnd(20) - 10, y + rnd(20) - 10, 512, 0);
         if (state > 0) state = 0;
         if (best != null) {
            b.receiver = best;
            best.state = 2;
            best.boost = 60;
         }
         return true;
      }
      default:
         // 15, 18, 19 never pass tryCastSkill
         boost = 40;
         return true;
      }
   }
}
