/*
 * Represents one placed map object whose definition (objectDef) supplies hit points, flags, event
 * mask, ranges and animation tables, and drives it frame by frame. update(dt) first copies
 * position into prevPosition and times out any override state, then runs the behaviours whose bits
 * are set in eventMask: finding and stepping an interaction with a nearby actor, joystick walking,
 * sliding collision, route walking, scene triggers, a swinging rope, animation and a two-part
 * slide. It ends by recording state and heading so the next updateAnimation can tell what changed.
 * draw(g, layer) renders the same behaviours layer by layer. The static scratch arrays are shared
 * by every instance, so their contents only hold until the next method that writes the same array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MapActor {
   /**
    * Definition this actor was built from; command 12 swaps it at run time, after which lastState
    * is reset so the animation is reloaded.
    */
   public Building objectDef;
   /**
    * Stays -1 for actors made with the no-argument constructor; compared with blockedTargetId
    * during target search and sent in queued values.
    */
   public int objectId = -1;
   /**
    * Kept between 0 and objectDef.maxHitPoints by command 4; reaching 0 marks the actor destroyed.
    */
   private short hitPoints;
   /**
    * Bit set. Bits used here: 2 and 4 are set on destruction, and 4 also excludes the actor from
    * targeting and state commands. Bit 8 marks the hidden state, 16 suppresses drawing, 32 on a
    * target allows starting without skill 8 and hides its label, 64 blocks icon drawing and 256
    * blocks joystick movement. The Building.flagMasks bits of the current default and override
    * states are also merged in.
    */
   public int flags;
   public byte stance;
   /**
    * Base state used when no override is active; its Building.flagMasks bits are kept ORed into
    * flags while it is current.
    */
   private int defaultState = 1;
   /**
    * State seen at the end of the previous update; updateAnimation reloads frames when
    * currentState differs from it.
    */
   private int lastState = 0;
   /**
    * Temporary state that wins over defaultState while stateTimer runs; 0 means no override.
    */
   private int overrideState = 0;
   /**
    * Time left on the override state, counted down by dt in update; reaching 0 clears the
    * override.
    */
   private int stateTimer = 0;
   /**
    * Effect id spawned on this actor when it is destroyed, then reset; -1 means none.
    */
   public byte queuedAction = -1;
   /**
    * While true, setDefaultState and setOverrideState ignore every request; set by command 15.
    */
   private boolean locked = false;
   /**
    * Length of each visible or hidden phase in dt units; 0 disables blinking, and blinkTimer only
    * advances while this is non-zero.
    */
   private int blinkPeriod = 0;
   private int blinkTimer = 0;
   /**
    * Total dt since construction; route mode 2 refuses waypoints whose state is -1 until this
    * reaches 120000.
    */
   private int elapsed = 0;
   /**
    * One bit per behaviour checked by hasEventFlag; setEventEnabled can only turn on bits present
    * in objectDef.defaultEventMask.
    */
   private int eventMask;
   /**
    * Shared scratch vectors; scratchA is also used for position swaps and the rope pivot, so
    * values do not survive across calls.
    */
   public static int[] scratchA = new int[3];
   private static int[] scratchB = new int[3];
   private static int[] scratchC = new int[3];
   private static int[] scratchD = new int[3];
   private static int[] scratchE = new int[3];
   private static int[] scratchF = new int[3];
   private static int[] scratchG = new int[3];
   /**
    * Five-entry box filled by computeSpriteBounds and getClipRect in draw.
    */
   private static int[] scratchBox = new int[5];
   public int heading;
   /**
    * Starts at Integer.MIN_VALUE so the first updateAnimation never matches it and always computes
    * frameIndex.
    */
   private int lastHeading = Integer.MIN_VALUE;
   public int[] position = new int[3];
   /**
    * Position at the start of the current update; moveWithCollision sweeps from here to position.
    */
   public int[] prevPosition = new int[3];
   /**
    * Per-direction frame sets from getSprite: frameIndex picks the set for the heading, and
    * frameTick out of frameCount picks the frame within it.
    */
   private short[][] frames;
   private byte frameIndex;
   private int frameTick;
   private int frameCount;
   // Unit steps along +x, -x, +y and -y in 16.16 fixed point, used to slide along obstacles
   private static int[][] directionOffsets = new int[][]{{65536, 0, 0}, {-65536, 0, 0}, {0, 65536, 0}, {0, -65536, 0}};
   /**
    * Actor being interacted with; on a rope actor (type 39) it is the actor carried by the swing
    * instead.
    */
   public MapActor target;
   /**
    * Interaction progress. 0 is idle, small values are the steps of a type's sequence, and 1000 is
    * finished. Bar types use it as a 0 to 1000 value, and the swing behaviour (bit 7) uses it as
    * the wanted amplitude.
    */
   public int actionState;
   /**
    * Multipurpose long: a countdown, the slide and bar position from 0 to 1000, the current swing
    * amplitude, or the wait between wander moves in route mode 2.
    */
   private long actionTimer;
   /**
    * Multipurpose: remaining event or open time, bar velocity, swing phase, selected option, or
    * slide velocity, depending on the active behaviour.
    */
   public int speed;
   /**
    * Saved position restored after an action, the computed rope end for bit 7, or the cached clip
    * rectangle for bit 9 drawing.
    */
   public int[] anchor = new int[5];
   /**
    * Options list from listOptions, held only while dialog 18 is open for a type 90 target.
    */
   public int[] pathBuffer = null;
   /**
    * Shared by all actors; set to 2000 after a successful type 36 to 40 or 47 action, and type 40
    * targets can only be reached while it is 0.
    */
   private static int globalCooldown = 0;
   /**
    * Rows of six ints: x, y, z, state, cumulative distance from the first row, and heading.
    */
   public int[][] waypoints;
   /**
    * Distance travelled along the route, kept between 0 and routeLength by advanceRoute.
    */
   private int routeProgress;
   private int routeLength;
   /**
    * Signed speed along the route per 1000 dt units; 0 means the actor does not advance.
    */
   private int routeDirection;
   /**
    * 0 for no route movement, 1 to walk a single leg and stop, 2 to wander between waypoints
    * picked at random.
    */
   public int routeMode = 0;
   /**
    * Full waypoint list kept for mode 2, because each wander leg replaces waypoints with a
    * two-point route from setRoute.
    */
   private int[][] routeCopy;
   /**
    * Row of routeCopy the current wander leg heads to; -1 before the first pick, so every index
    * counts as different.
    */
   private int routeIndex;
   /**
    * Index into itemData drawn instead of the frame animation when event bit 5 is set; -1 disables
    * this.
    */
   public int animIndex;
   /**
    * Left, top, right and bottom offsets from position, read by readHitBox; type 4, 16 and 90
    * targets without one are never reachable.
    */
   private int[] hitBox;

   public MapActor() {
   }

   /**
    * Loads the first animation when bit 0 is set so draw has frames before the first update, and
    * starts wandering (route mode 2) when bit 5 is set.
    */
   public MapActor(Building def, int id) {
      this.objectDef = def;
      this.objectId = id;
      this.hitPoints = this.objectDef.maxHitPoints;
      this.flags = this.objectDef.baseFlags;
      this.elapsed = 0;
      this.eventMask = this.objectDef.defaultEventMask;
      if (this.hasEventFlag(0)) {
         this.updateAnimation(0, false);
      }

      if (this.hasEventFlag(5)) {
         this.setRouteMode(2, 0, 0);
      }

   }

   /**
    * Any non-zero override state wins over the default state.
    */
   public final int currentState() {
      return this.overrideState != 0 ? this.overrideState : this.defaultState;
   }

   /**
    * Swaps the flag bits of the old and new state by clearing the old mask and setting the new
    * one; state 0 owns no mask. Does nothing while locked or when the state is unchanged.
    */
   public final void setDefaultState(int stateClass) {
      if (!this.locked && stateClass != this.defaultState) {
         if (this.defaultState != 0) {
            this.flags &= ~Building.flagMasks[this.defaultState];
         }

         this.defaultState = stateClass;
         if (this.defaultState != 0) {
            this.flags |= Building.flagMasks[this.defaultState];
         }

      }
   }

   /**
    * By day returns a fixed 7200000. At night the value is ((9 - currentWeek) * 60 - bonusHigh) *
    * 60000; for example currentWeek 7 and bonusHigh 30 give 90 * 60000 = 5400000. A negative value
    * is wrapped by adding 86400000, so currentWeek 10 and bonusHigh 0 give -3600000 + 86400000 =
    * 82800000.
    */
   private static final long timeUntilOpen() {
      long millis;
      if (!GameScreen.isNight()) {
         millis = 7200000L;
      } else if ((millis = (long)(((9 - GameScreen.currentWeek) * 60 - GameScreen.bonusHigh) * 60 * 1000)) < 0L) {
         millis += 86400000L;
      }

      return millis;
   }

   /**
    * Enabling bit 1 (collision movement) also requests mode 4 and resets prevPosition to position,
    * so the first sweep starts where the actor now stands instead of running across any jump made
    * while the bit was off.
    */
   public final void setEventEnabled(int event, boolean enabled) {
      if (enabled) {
         this.eventMask |= this.objectDef.defaultEventMask & 1 << event;
         if (event == 1) {
            GameScreen.instance2.requestMode((byte)4);
            GameCanvas.copyVector(this.prevPosition, this.position);
         }
      } else {
         this.eventMask &= ~(1 << event);
      }

   }

   private static final boolean checkItem(int item) {
      return ((GameCanvas)GameScreen.instance2).hasItem(item);
   }

   /**
    * Ends an action by placing the actor at the far end of the target's route and queueing value
    * 82 with 0.
    */
   public final void stopAction() {
      this.actionState = 0;
      this.target.projectOntoRoute(this.target.routeLength, this.position);
      GameScreen.queueValues(0, -1, 82, 0, 0);
   }

   public final boolean isActive() {
      return this.actionState == 0 ? false : true;
   }

   /**
    * Midpoint of this route raised by extents[0]; used as the pivot of the swinging rope.
    */
   private final void getElevatedPosition(int[] out) {
      this.projectOntoRoute(this.routeLength / 2, out);
      out[2] += this.objectDef.extents[0];
   }

   public final void setPosition(int[] point) {
      this.assignPosition(point[0], point[1], point[2]);
   }

   /**
    * Returns the direction of the first segment whose cumulative end distance is at least
    * distance; for cumulative distances 0, 100, 250 and distance 120 that is the segment from row
    * 1 to row 2. Distances past the end return Integer.MIN_VALUE.
    */
   private final int timeAtRoute(int distance) {
      for(int i = 1; i < this.waypoints.length; ++i) {
         if (distance <= this.waypoints[i][4]) {
            GameCanvas.subtractVectors(scratchE, this.waypoints[i], this.waypoints[i - 1]);
            return GameCanvas.angleOf(scratchE);
         }
      }

      return Integer.MIN_VALUE;
   }

   /**
    * Turns to face the segment containing routeProgress; does nothing without a route.
    */
   private final void snapToRoute() {
      if (this.waypoints != null) {
         this.setHeading(this.timeAtRoute(this.routeProgress));
      }

   }

   private final void assignPosition(int x, int y, int z) {
      this.position[0] = x;
      this.position[1] = y;
      this.position[2] = z;
   }

   /**
    * Returns 2 or 3, used as an index into GameScreen.directions. The result is 3 when "speed
    * exceeds actionTimer" and "the route runs towards larger x" are both true or both false,
    * otherwise 2. For example, speed 10, actionTimer 5 and an increasing route give 3.
    */
   private final int pickSide() {
      boolean ahead = this.speed > this.actionTimer;
      boolean forward = this.waypoints[0][0] < this.waypoints[1][0];
      return ahead ^ forward ? 2 : 3;
   }

   /**
    * Always the opposite of pickSide, so the two always name different directions.
    */
   private final int pickOtherSide() {
      return 3 == this.pickSide() ? 2 : 3;
   }

   /**
    * Adds dt to actionState only once the action is running or skill 6 is held.
    */
   private void addActionTime(int dt) {
      if (this.actionState > 0 || ((GameCanvas)GameScreen.instance2).hasSkill(6)) {
         this.actionState += dt * 1000 / 1000;
      }

   }

   /**
    * -1 when there is no target.
    */
   public final byte getTargetType() {
      return this.target != null ? this.target.objectDef.objectType : -1;
   }

   /**
    * Queues value 86 with 0 and moves the actor to the far end of the target's route.
    */
   public final void sendStop() {
      GameScreen.queueValues(0, -1, 86, 0, 0);
      this.target.projectOntoRoute(this.target.routeLength, this.position);
   }

   private static boolean hasSkill(int skill) {
      return ((GameCanvas)GameScreen.instance2).hasSkill(skill);
   }

   /**
    * Mode 2 clears routeCopy so the next updateRouteMovement captures the current waypoints, and
    * zeroes actionTimer so a destination is picked on the first update with dt greater than 0. The
    * drawn item comes from fixedAnim when positive, otherwise from the object type.
    */
   public final void setRouteMode(int mode, int x, int y) {
      this.routeMode = mode;
      switch(this.routeMode) {
      case 1:
         this.setRoute(x, y);
         return;
      case 2:
         this.routeCopy = null;
         this.actionTimer = 0L;
         this.routeIndex = -1;
         if (this.objectDef.fixedAnim > 0) {
            this.animIndex = this.objectDef.fixedAnim;
            return;
         }

         this.animIndex = GameScreen.instance2.animIndexFor(this.objectDef.objectType);
         return;
      default:
      }
   }

   /**
    * True only when moving backwards and at distance 0, or moving forwards and at routeLength; a
    * routeDirection of 0 never counts as the end.
    */
   public final boolean isAtRouteEnd() {
      return this.routeDirection < 0 && this.routeProgress == 0 || this.routeDirection > 0 && this.routeProgress == this.routeLength;
   }

   /**
    * Chebyshev distance, the larger of the two axis gaps; z is ignored. For dx 3 and dy -7 the
    * result is 7. Reach tests compare it with 2 * own range + other range.
    */
   public final int distanceTo(MapActor other) {
      return Math.max(Math.abs(other.position[0] - this.position[0]), Math.abs(other.position[1] - this.position[1]));
   }

   /**
    * On a state change or when forced, loads the first stateAnims row whose first entry matches
    * the current state, taking its sprite and frame count and restarting frameTick; if no row
    * matches, the old frames stay. Otherwise frameTick advances according to animModes.
    */
   private void updateAnimation(int dt, boolean force) {
      if (this.currentState() != this.lastState || force) {
         for(int i = 0; i < this.objectDef.stateAnims.length; ++i) {
            int[] anim;
            if ((anim = this.objectDef.stateAnims[i])[0] == this.currentState()) {
               int spriteId = anim[1];
               this.frames = ((GameCanvas)GameScreen.instance2).getSprite(spriteId);
               this.frameTick = 0;
               this.frameCount = anim[2];
               break;
            }
         }
      } else {
         // Mode 0 loops (frameTick 90 + dt 20 with count 100 gives 10), mode 1 holds the frame and
         // only wraps it, and mode 2 stops on the last frame.
         switch(Building.animModes[this.currentState()]) {
         case 0:
            this.frameTick += dt;
            this.frameTick %= this.frameCount;
            break;
         case 1:
            this.frameTick %= this.frameCount;
            break;
         case 2:
            this.frameTick = Math.min(this.frameTick + dt, this.frameCount - 1);
            break;
         default:
            break;
         }
      }

      if (this.frames != null && this.frames.length != 0) {
         // frameIndex depends only on heading and state, so it is recomputed only when one of them
         // changed since the last update.
         if (this.heading == this.lastHeading && this.currentState() == this.lastState) {
            return;
         }

         // Pick the frame set for the current heading; 411776 is a full turn and 205888 half a turn in fixed point
         int angle = this.heading + 51472;
         // The angle is shifted by 51472, an eighth of a turn. With the rounding form and 4 sets,
         // heading 0 gives (205888 * 4 + 205888) / 411776 % 4 = 1 (integer division). With
         // truncation it gives 205888 * 4 / 411776 = 2.
         int count = this.frames.length;
         boolean truncate = (this.objectDef.renderFlags & 8) != 0;
         this.frameIndex = (byte)(truncate ? angle * count / 411776 : (angle * count + 205888) / 411776 % count);
      }
   }

   /**
    * Sweeps from prevPosition to position and returns true if the whole move was clear. When
    * blocked, scratchD holds the last free sample, and the remaining movement is projected onto
    * each axis direction in turn. The first direction with a positive projection whose slide is
    * shorter than that projection supplies the final point. If no slide fully clears, the actor is
    * stopped with state 1. The method returns false.
    */
   private boolean moveWithCollision() {
      if (this.sweepDistance(this.prevPosition, this.position, scratchD) > 0) {
         GameCanvas.vectorBetween(scratchG, this.position, scratchD);
         boolean halt = true;

         for(int i = 0; i < directionOffsets.length; ++i) {
            int projection;
            if ((projection = GameCanvas.dot(directionOffsets[i], scratchG)) > 0) {
               GameCanvas.scaledVector(scratchE, directionOffsets[i], projection);
               scratchF[0] = scratchD[0] + scratchE[0];
               scratchF[1] = scratchD[1] + scratchE[1];
               int slideBlocked;
               if ((slideBlocked = this.sweepDistance(scratchD, scratchF, scratchE)) < projection) {
                  // A slide result of 0 means the slide met no obstacle, so the actor keeps moving
                  // instead of being halted.
                  if (slideBlocked == 0) {
                     halt = false;
                  }

                  GameCanvas.copyVector(scratchD, scratchE);
                  break;
               }
            }
         }

         this.setPosition(scratchD);
         if (halt) {
            this.setDefaultState(1);
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Starts the activity at (x, y) using the target's paramTable entries 1, 3, 4, 5 and 6.
    */
   private boolean tryStartTargetActivity(int x, int y) {
      return GameScreen.instance2.tryStartActivity(x, y, this.target.objectDef.paramTable[1], this.target.objectDef.paramTable[3], this.target.objectDef.paramTable[4], this.target.objectDef.paramTable[5], this.target.objectDef.paramTable[6]);
   }

   public final void update(int dt) {
      // prevPosition is taken before any movement this frame so the collision sweep covers exactly
      // this frame's motion.
      GameCanvas.copyVector(this.prevPosition, this.position);
      if (this.stateTimer > 0) {
         this.stateTimer = Math.max(0, this.stateTimer - dt);
         if (this.stateTimer == 0) {
            this.setOverrideState(0);
         }
      }

      this.elapsed += dt;
      if (this.blinkPeriod != 0) {
         this.blinkTimer += dt;
      }

      // Interaction runs only while the actor is not destroyed (flag 4). A fresh target is
      // searched only when idle, and the first unit in list order that passes its type's reach
      // test is taken.
      if (this.hasEventFlag(2)) {
         if (!this.hasFlag(4)) {
            if (this.actionState == 0) {
               this.target = null;
               Vector units = GameScreen.instance2.units;

               for(int i = 0; i < units.size(); ++i) {
                  MapActor other = (MapActor)units.elementAt(i);
                  boolean inReach;
                  // Every candidate must be alive, and GameScreen must be ready and allow
                  // interaction, before its type-specific test runs.
                  if (!other.hasFlag(4) && GameScreen.isReady() && GameScreen.instance2.canInteract()) {
                     switch(other.objectDef.objectType) {
                     case 16:
                        // When type 16 is not excluded by the second event, it falls through to
                        // the hit-box test of types 4 and 90.
                        if (GameScreen.secondEventActive && !GameScreen.instance2.isEventTarget(other)) {
                           inReach = false;
                           break;
                        }
                     case 4:
                     case 90:
                        if (other.hitBox != null) {
                           // The target's hit box is grown by this actor's range on every side;
                           // for example, position 100, offsets -10 and 10, and range 5 accept x
                           // from 85 to 115.
                           inReach = this.position[0] >= other.position[0] + other.hitBox[0] - this.objectDef.range
                                 && this.position[0] <= other.position[0] + other.hitBox[2] + this.objectDef.range
                                 && this.position[1] >= other.position[1] + other.hitBox[1] - this.objectDef.range
                                 && this.position[1] <= other.position[1] + other.hitBox[3] + this.objectDef.range;
                           break;
                        }

                        inReach = false;
                        break;
                     case 5:
                     case 7:
                     case 8:
                     case 9:
                     case 23:
                     case 24:
                     case 25:
                     case 41:
                     case 50:
                     case 54:
                     case 81:
                        if (!GameScreen.instance2.isItemLocked(other.animIndex)) {
                           boolean near = this.distanceTo(other) < 2 * this.objectDef.range + other.objectDef.range;
                           // While blockedTargetId is set, the blocked actor cannot be chosen
                           // while near, and a far actor that is not blocked is skipped. The block
                           // is cleared once the blocked actor is seen out of reach or a different
                           // actor comes into reach; only the latter becomes the target.
                           if (-1 != GameScreen.instance2.blockedTargetId) {
                              if ((other.objectId == GameScreen.instance2.blockedTargetId) == near) {
                                 inReach = false;
                                 break;
                              }

                              GameScreen.instance2.blockedTargetId = -1;
                           }

                           inReach = near;
                           break;
                        }

                        inReach = false;
                        break;
                     case 6:
                     case 44:
                     case 47:
                     case 55:
                        inReach = other.overlaps(this.position[0], this.position[1], this.objectDef.range);
                        break;
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                        if (GameScreen.firstEventActive && !GameScreen.instance2.isEventTarget(other) || this.distanceTo(other) >= 2 * this.objectDef.range + other.objectDef.range) {
                           inReach = false;
                           break;
                        }

                        inReach = true;
                        break;
                     case 14:
                     case 15:
                        if (GameScreen.secondEventActive && !GameScreen.instance2.isEventTarget(other) || this.distanceTo(other) >= 2 * this.objectDef.range + other.objectDef.range) {
                           inReach = false;
                           break;
                        }

                        inReach = true;
                        break;
                     case 36:
                     case 37:
                     case 38:
                     case 39:
                        inReach = GameScreen.instance2.interactionEnabled && this.distanceTo(other) < 2 * this.objectDef.range + other.objectDef.range;
                        break;
                     case 40:
                        inReach = globalCooldown == 0 && this.distanceTo(other) < 2 * this.objectDef.range + other.objectDef.range;
                        break;
                     case 53:
                        // Type 53 has no distance test and is reachable from anywhere while the
                        // third event is active.
                        inReach = GameScreen.thirdEventActive;
                        break;
                     default:
                        inReach = false;
                        break;
                     }
                  } else {
                     inReach = false;
                  }

                  if (inReach) {
                     this.target = other;
                     break;
                  }
               }
            }

            interaction: {
               if (this.target != null) {
                  // prevState records whether the action was idle when this frame began; setup and
                  // completion below depend on it.
                  int prevState = this.actionState;
                  // A finished action (1000) skips the start and step logic and goes straight to
                  // per-frame and completion handling.
                  if (1000 != this.actionState) {
                     // Starting needs skill 8 or flag 32 on the target. Types 23, 24, 25 and 50
                     // are not started here; their start comes from the value updateMinigame
                     // returns further down.
                     if (this.actionState == 0 && (((GameCanvas)GameScreen.instance2).hasSkill(8) || (this.target.flags & 32) != 0)) {
                        this.setDefaultState(1);
                        switch(this.target.objectDef.objectType) {
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 53:
                           if (GameScreen.firstEventActive || GameScreen.secondEventActive || GameScreen.thirdEventActive) {
                              ((GameCanvas)GameScreen.instance2).startAction();
                              this.actionState = 1;
                              this.actionTimer = 0L;
                           }
                           break;
                        case 23:
                        case 24:
                        case 25:
                        case 50:
                           break;
                        case 36:
                        case 37:
                           // Both branches leave actionState at 1. For type 36,
                           // decayActionState(0) with skill 1 also advances the animation by one
                           // frame.
                           if (37 == this.target.objectDef.objectType) {
                              this.addActionTime(0);
                           } else {
                              this.decayActionState(0);
                           }

                           this.actionState = 1;
                           this.actionTimer = 0L;
                           break;
                        case 44:
                           GameScreen.instance2.startInteraction();
                           // Type 44 completes in the frame it starts.
                           this.actionState = 1000;
                           break;
                        default:
                           ((GameCanvas)GameScreen.instance2).startAction();
                           this.actionState = 1;
                           this.actionTimer = 0L;
                           break;
                        }
                     }

                     // Each type runs its own step sequence on actionState. Step 1 usually asks
                     // tryStartTargetActivity, and a refusal drops back to 0 so the target is
                     // searched again next frame.
                     switch(this.target.objectDef.objectType) {
                     case 4:
                     case 81:
                        switch(this.actionState) {
                        case 1:
                           if (this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              // Faces the target and holds state 7 on both actors until GameScreen
                              // reports ready.
                              this.moveTo(this.target.position);
                              this.setDefaultState(7);
                              this.target.setOverrideState(7);
                              ++this.actionState;
                              break;
                           }

                           this.actionState = 0;
                           break;
                        case 2:
                           if (GameScreen.isReady()) {
                              this.setDefaultState(1);
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 5:
                        switch(this.actionState) {
                        case 1:
                           if (!this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              this.actionState = 0;
                              break;
                           }

                           // Collision movement is switched off for the whole sequence and
                           // switched on again only after the 1500 countdown in step 4.
                           this.setEventEnabled(1, false);
                           ++this.actionState;
                           break;
                        case 2:
                           // Flag 16 hides the actor while the target shows state 6 and the effect
                           // plays.
                           this.flags |= 16;
                           this.target.setDefaultState(6);
                           ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                           GameScreen.instance2.spawnEffect(86, false, 0, this.target.position, this.target.objectDef.paramTable[6]);
                           ++this.actionState;
                           break;
                        case 3:
                           if (GameScreen.isReady()) {
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              this.flags &= ~16;
                              this.target.setDefaultState(1);
                              this.moveTo(this.target.position);
                              // After facing the target, half a turn points the actor away from
                              // it.
                              this.heading += 205888;
                              this.actionTimer = 1500L;
                              ++this.actionState;
                           }
                           break;
                        case 4:
                           this.actionTimer -= dt;
                           if (this.actionTimer <= 0L) {
                              this.setEventEnabled(1, true);
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 6:
                        switch(this.actionState) {
                        case 1:
                           this.actionTimer = 500L;
                           ++this.actionState;
                           break;
                        case 2:
                           this.actionTimer -= dt;
                           if (this.actionTimer <= 0L) {
                              // The position is saved in anchor, and the actor is placed on the
                              // target with prevPosition moved too, so no collision sweep runs
                              // across the jump. speed holds timeUntilOpen and is passed where
                              // paramTable[5] would go.
                              GameCanvas.copyVector(this.anchor, this.position);
                              GameCanvas.copyVector(this.position, this.target.position);
                              GameCanvas.copyVector(this.prevPosition, this.target.position);
                              this.flags |= 16;
                              this.target.setDefaultState(9);
                              this.target.updateAnimation(0, true);
                              GameScreen.instance2.refreshLayers();
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              this.speed = (int)timeUntilOpen();
                              GameScreen.instance2.tryStartActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1], this.target.objectDef.paramTable[1], this.target.objectDef.paramTable[3], this.target.objectDef.paramTable[4], this.speed, this.target.objectDef.paramTable[6]);
                              GameScreen.instance2.timeSkipping = true;
                              ++this.actionState;
                           }
                           break;
                        case 3:
                           if (GameScreen.isReady()) {
                              // Restores the saved position to both position and prevPosition, so
                              // the return jump is not swept either.
                              GameCanvas.copyVector(this.position, this.anchor);
                              GameCanvas.copyVector(this.prevPosition, this.anchor);
                              this.target.setDefaultState(1);
                              this.target.updateAnimation(0, true);
                              this.flags &= ~16;
                              GameScreen.instance2.refreshLayers();
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              GameScreen.instance2.timeSkipping = false;
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 7:
                        switch(this.actionState) {
                        case 1:
                           if (!this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              this.actionState = 0;
                              break;
                           }

                           // Holds state 14 until GameScreen reports ready, then returns to state
                           // 1 one step later.
                           this.setDefaultState(14);
                           ++this.actionState;
                           break;
                        case 2:
                           if (GameScreen.isReady()) {
                              ++this.actionState;
                           }
                           break;
                        case 3:
                           this.setDefaultState(1);
                           this.actionState = 1000;
                           break;
                        default:
                           break;
                        }
                        break;
                     case 8:
                     case 41:
                        switch(this.actionState) {
                        case 1:
                           if (!this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              this.actionState = 0;
                              break;
                           }

                           // Type 41 skips the walk, puts both actors in state 15 with sound 7 and
                           // jumps to step 3, where the sound is stopped. Type 8 first walks to
                           // the target's waypoint 1 using route mode 1.
                           if (41 == this.target.objectDef.objectType) {
                              this.setDefaultState(15);
                              this.target.setDefaultState(15);
                              SoundPlayer.play(7);
                              this.actionState = 3;
                              break;
                           }

                           this.setRouteMode(1, this.target.waypoints[1][0], this.target.waypoints[1][1]);
                           ++this.actionState;
                           break;
                        case 2:
                           if (this.isAtRouteEnd()) {
                              this.setDefaultState(15);
                              SoundPlayer.play(4);
                              ++this.actionState;
                           }
                           break;
                        case 3:
                           if (GameScreen.isReady()) {
                              this.setDefaultState(1);
                              if (41 == this.target.objectDef.objectType) {
                                 this.target.setDefaultState(1);
                                 SoundPlayer.stop();
                              }

                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 9:
                        switch(this.actionState) {
                        case 1:
                           if (!this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              this.actionState = 0;
                              break;
                           }

                           ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                           // Collision movement is turned off for every unit while this actor
                           // jumps to waypoint 1 with the target's heading, then jumps to the last
                           // waypoint and turns it back on.
                           broadcastEventFlag(1, false);
                           this.setPosition(this.target.waypoints[1]);
                           this.setHeading(this.target.heading);
                           this.setDefaultState(25);
                           ++this.actionState;
                           break;
                        case 2:
                           if (GameScreen.isReady()) {
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              this.setPosition(this.target.waypoints[this.target.waypoints.length - 1]);
                              this.setDefaultState(1);
                              broadcastEventFlag(1, true);
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 53:
                        switch(this.actionState) {
                        case 1:
                           if (!GameScreen.firstEventActive && !GameScreen.secondEventActive && !GameScreen.thirdEventActive) {
                              this.actionState = 0;
                              break;
                           }

                           // The first, second and third events map to base type 10, 14 and 53
                           // with base state 27, 32 and 36. The actor takes baseState + (type -
                           // baseType) + 1 and the target takes baseState; for example, the first
                           // event with type 12 gives 27 + 2 + 1 = 30.
                           int baseType = 0;
                           int baseState = 0;
                           if (GameScreen.firstEventActive) {
                              baseType = 10;
                              baseState = 27;
                           } else if (GameScreen.secondEventActive) {
                              baseType = 14;
                              baseState = 32;
                           } else if (GameScreen.thirdEventActive) {
                              baseType = 53;
                              baseState = 36;
                           }

                           // speed holds the event's remaining duration; -1 from eventDuration
                           // aborts the start.
                           this.speed = GameScreen.instance2.eventDuration(this.target);
                           if (-1 == this.speed) {
                              this.actionState = 0;
                              break;
                           }

                           this.setEventEnabled(1, false);
                           GameCanvas.copyVector(this.anchor, this.position);
                           GameCanvas.copyVector(this.position, this.target.waypoints[2]);
                           this.setHeading(this.target.heading);
                           if (11 == this.target.objectDef.objectType) {
                              // For type 11, the actor's state is sent through queueValues as
                              // command 7 instead of being set directly.
                              GameScreen.queueValues(0, this.objectId, 7, baseState + (this.target.objectDef.objectType - baseType) + 1, 0);
                           } else {
                              this.setDefaultState(baseState + (this.target.objectDef.objectType - baseType) + 1);
                           }

                           this.target.setDefaultState(baseState);
                           this.target.updateAnimation(0, true);
                           GameScreen.instance2.refreshLayers();
                           ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                           if (11 == this.target.objectDef.objectType) {
                              GameScreen.queueValues(0, -1, 113, 0, 0);
                           } else if (13 == this.target.objectDef.objectType) {
                              GameScreen.instance2.spawnEffect(86, false, 0, this.target.waypoints[3], (int)GameScreen.scaledTime(this.speed));
                           }

                           ++this.actionState;
                           break;
                        case 2:
                           // During the second or third event, the partner adopts waypoint 1's
                           // state and heading once it has reached the end of its route.
                           if ((GameScreen.secondEventActive || GameScreen.thirdEventActive) && GameScreen.instance2.partner.isAtRouteEnd()) {
                              GameScreen.instance2.partner.setDefaultState(this.target.waypoints[1][3]);
                              GameScreen.instance2.partner.setHeading(this.target.waypoints[1][5]);
                           }

                           // Duration drains by dt scaled by timeScale. When it runs out, every
                           // actor involved returns to state 1, the saved position is restored and
                           // collision movement is enabled again.
                           this.speed -= (int)((long)dt * GameScreen.timeScale);
                           if (this.speed <= 0) {
                              this.setDefaultState(1);
                              this.target.setDefaultState(1);
                              GameScreen.instance2.partner.setDefaultState(1);
                              if (11 == this.target.objectDef.objectType) {
                                 GameScreen.instance2.postEvent(-1, 114, 0, 0);
                              }

                              GameScreen.instance2.endEvent();
                              GameCanvas.copyVector(this.position, this.anchor);
                              this.setEventEnabled(1, true);
                              this.target.updateAnimation(0, true);
                              GameScreen.instance2.refreshLayers();
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 23:
                     case 24:
                     case 25:
                     case 50:
                        // The minigame reports its own progress as an increment; a non-zero return
                        // from idle is what starts it.
                        this.actionState += GameScreen.instance2.updateMinigame(this.target);
                        break;
                     case 36:
                        if (this.actionState > 0) {
                           this.decayActionState(dt);
                        }
                        break;
                     case 37:
                        this.addActionTime(dt);
                        break;
                     case 38:
                        if (this.actionState > 0) {
                           // The increment is dt multiplied by a fixed-point factor that divides
                           // by the target's route length, so a longer route fills more slowly.
                           // Skills 2 and 5 shift the bar speed by 600 in opposite directions.
                           int step = dt * (GameCanvas.fixedDiv(131072000, this.target.routeLength) / 1000);
                           this.actionState += step >> 16;
                           if (hasSkill(2)) {
                              this.speed -= 600;
                           }

                           if (hasSkill(5)) {
                              this.speed += 600;
                           }
                        }
                        break;
                     case 39:
                        if (this.actionState > 0) {
                           // The rope's wanted amplitude is reset to 65536 every frame, then
                           // raised to the full route length while the pickSide direction is
                           // pressed or halved while the other side is pressed.
                           this.target.actionState = 65536;
                           MapActor rope = this.target;
                           // The swing succeeds once the current amplitude equals the full route
                           // length, the displacement is past a third of it, and the phase (speed)
                           // is in its second half.
                           if (rope.actionTimer == rope.routeLength && rope.routeProgress > rope.routeLength / 3 && rope.speed > rope.actionTimer) {
                              this.actionState = 1000;
                              break;
                           }

                           if (checkItem(GameScreen.directions[this.target.pickSide()]) || hasSkill(GameScreen.directions[this.target.pickSide()])) {
                              this.target.actionState = this.target.routeLength;
                           }

                           if (checkItem(GameScreen.directions[this.target.pickOtherSide()]) || hasSkill(GameScreen.directions[this.target.pickOtherSide()])) {
                              this.target.actionState = (int)this.target.actionTimer / 2;
                           }

                           int inputAngle = ((GameCanvas)GameScreen.instance2).joystickAngle();
                           if (Integer.MIN_VALUE != inputAngle) {
                              // A joystick within a quarter turn (102944) of the heading shows the
                              // last frame, otherwise the first.
                              this.frameTick = Math.abs(GameCanvas.angleDelta(inputAngle, this.heading)) < 102944 ? this.frameCount - 1 : 0;
                           }
                        }
                        break;
                     case 40:
                        switch(this.actionState) {
                        case 1:
                           GameScreen.instance2.openDialog(3, new Object[0]);
                           ++this.actionState;
                           break;
                        case 2:
                           if (!GameScreen.instance2.isDialogOpen()) {
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 47:
                        switch(this.actionState) {
                        case 1:
                           // A missing requirement shows dialog 1 with 9 and stops; otherwise
                           // dialog 1 with 2 is shown before moving on to step 2.
                           if (GameScreen.instance2.hasRequirement(this.target.objectDef.locations[0][0])) {
                              GameScreen.instance2.openDialog(1, new Object[]{new Integer(2), new Integer(0)});
                              ++this.actionState;
                              break;
                           }

                           GameScreen.instance2.openDialog(1, new Object[]{new Integer(9), new Integer(0)});
                           this.actionState = 0;
                           break;
                        case 2:
                           if (this.tryStartTargetActivity(this.target.objectDef.locations[0][0], this.target.objectDef.locations[0][1])) {
                              GameScreen.queueValues(0, -1, 26, 0, 0);
                              this.setDefaultState(26);
                              // The actor is placed on the target's waypoint 0 in state 26 and
                              // moved to waypoint 1 when GameScreen is ready.
                              this.setPosition(this.target.waypoints[0]);
                              this.setHeading(this.target.heading);
                              GameScreen.instance2.refreshLayers();
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              ++this.actionState;
                              break;
                           }

                           this.actionState = 0;
                           break;
                        case 3:
                           if (GameScreen.isReady()) {
                              GameScreen.queueValues(0, -1, 26, 1, 0);
                              this.setDefaultState(1);
                              this.setPosition(this.target.waypoints[1]);
                              GameScreen.instance2.refreshLayers();
                              ((GameCanvas)GameScreen.instance2).redrawCount = 2;
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 54:
                        switch(this.actionState) {
                        case 1:
                           GameScreen.instance2.openDialog(6, (Object[])null);
                           ++this.actionState;
                           break;
                        case 2:
                           if (!GameScreen.instance2.isDialogOpen()) {
                              this.actionState = 1000;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 90:
                        int last = this.target.waypoints.length - 1;
                        GameScreen screen = GameScreen.instance2;
                        int[][] locations = this.target.objectDef.locations;
                        switch(this.actionState) {
                        case 1:
                           this.pathBuffer = screen.listOptions(0);
                           ++this.actionState;
                           screen.openDialog(18, new Object[]{this});
                           break;
                        case 2:
                           // selectedOption stays -1 until the player picks. The chosen index is
                           // kept in speed and picks the locations row, the sound and the target's
                           // override state.
                           int selected = screen.selectedOption;
                           if (-1 != selected) {
                              this.speed = selected;
                              this.pathBuffer = null;
                              ++this.actionState;
                              screen.closeDialog(18);
                           }
                           break;
                        case 3:
                           if (!screen.tryStartActivity(locations[this.speed][0], locations[this.speed][1], this.target.objectDef.paramTable[1], this.target.objectDef.paramTable[3], this.target.objectDef.paramTable[4], this.target.objectDef.paramTable[5], this.target.objectDef.paramTable[6])) {
                              this.actionState = 0;
                              break;
                           }

                           this.setEventEnabled(1, false);
                           // Swap this actor's position with the target's last waypoint
                           GameCanvas.copyVector(scratchA, this.position);
                           GameCanvas.copyVector(this.position, this.target.waypoints[last]);
                           GameCanvas.copyVector(this.target.waypoints[last], scratchA);
                           // Faces waypoint 0 of the target after the swap; the target's last
                           // waypoint now holds the actor's previous spot so step 5 can swap it
                           // back.
                           this.moveTo(this.target.waypoints[0]);
                           this.setDefaultState(5);
                           screen.refreshLayers();
                           ((GameCanvas)screen).redrawCount = 2;
                           ++this.actionState;
                           break;
                        case 4:
                           SoundPlayer.play(10 + this.speed);
                           this.target.setOverrideState(10 + this.speed);
                           ++this.actionState;
                           break;
                        case 5:
                           if (GameScreen.isReady()) {
                              GameCanvas.copyVector(scratchA, this.position);
                              GameCanvas.copyVector(this.position, this.target.waypoints[last]);
                              GameCanvas.copyVector(this.target.waypoints[last], scratchA);
                              this.setDefaultState(1);
                              screen.refreshLayers();
                              ((GameCanvas)screen).redrawCount = 2;
                              ++this.actionState;
                           }
                           break;
                        case 6:
                           // Step 6 only waits one frame before step 7 stops the sound.
                           ++this.actionState;
                           break;
                        case 7:
                           SoundPlayer.stop();
                           this.setEventEnabled(1, true);
                           this.actionState = 1000;
                           break;
                        default:
                           break;
                        }
                        break;
                     default:
                        break;
                     }

                     // Clamping keeps bar types and minigame increments within 0 to 1000, so the
                     // checks for 0 and 1000 below are reached.
                     this.actionState = Math.max(0, Math.min(1000, this.actionState));
                     // Runs once, in the frame an action moves from idle to running.
                     if (this.actionState > 0 && prevState == 0) {
                        switch(this.target.objectDef.objectType) {
                        case 23:
                        case 24:
                        case 25:
                        case 50:
                           this.setDefaultState(1);
                           MapActor game = this.target;
                           // The minigame target stops its own route; unless it is in state 8 it
                           // also idles and faces the actor.
                           game.routeDirection = 0;
                           game.routeMode = 0;
                           if (this.target.currentState() != 8) {
                              this.target.setDefaultState(1);
                              this.target.moveTo(this.position);
                           }

                           this.moveTo(this.target.position);
                           GameScreen.instance2.beginMinigame(this.target);
                           GameScreen.instance2.refreshInteraction();
                           break;
                        case 36:
                        case 37:
                           GameScreen.instance2.interactionEnabled = false;
                           this.setEventEnabled(1, false);
                           break;
                        case 38:
                           GameScreen.instance2.interactionEnabled = false;
                           this.setDefaultState(20);
                           this.setHeading(this.target.timeAtRoute(0));
                           this.setEventEnabled(1, false);
                           this.actionState = 1;
                           // Starts the bar near the centre with a random drift: speed becomes 18
                           // or -18, so actionTimer becomes 518 or 482.
                           this.speed = GameCanvas.randomInt(100) > 49 ? 18 : -18;
                           this.actionTimer = 500 + this.speed;
                           this.setEventEnabled(1, false);
                           break;
                        case 39:
                           GameScreen.instance2.interactionEnabled = false;
                           this.actionState = 1;
                           // Links the rope to this actor, and update(0) on the rope places the
                           // actor on it at once without advancing time.
                           this.target.target = this;
                           this.setDefaultState(21);
                           this.setHeading(this.target.timeAtRoute(0));
                           this.target.update(0);
                           this.setEventEnabled(1, false);
                           break;
                        case 47:
                           this.setEventEnabled(1, false);
                           break;
                        default:
                           break;
                        }
                     }

                     if (this.target == null) {
                        break interaction;
                     }
                  }

                  // Per-frame handling that also runs while actionState is 1000.
                  switch(this.target.objectDef.objectType) {
                  case 23:
                  case 24:
                  case 25:
                  case 50:
                     GameScreen.instance2.tickMinigame();
                     break;
                  case 36:
                     if (this.actionState > 0) {
                        this.setDefaultState(18);
                        // Passing 600 completes the action. The actor is placed at actionState /
                        // 1000 of the route, so 300 on length 2000 gives distance 600.
                        if (this.actionState > 600) {
                           this.actionState = 1000;
                           this.setOverrideState(19);
                           GameScreen.queueValues(0, -1, 86, 1, 0);
                        }

                        this.target.projectOntoRoute(this.actionState * this.target.routeLength / 1000, this.position);
                     }
                     break;
                  case 37:
                     if (this.actionState > 0) {
                        this.setDefaultState(18);
                        if (this.actionState < 400) {
                           this.setOverrideState(19);
                        }

                        if (this.actionState >= 1000) {
                           GameScreen.queueValues(0, -1, 86, 1, 0);
                        }

                        int progress = this.actionState;
                        // While override state 19 is active the value is pinned at 400 and the
                        // actor is drawn at the route start.
                        if (this.overrideState == 19) {
                           this.actionState = 400;
                           progress = 0;
                        }

                        this.target.projectOntoRoute(progress * this.target.routeLength / 1000, this.position);
                     }
                     break;
                  case 38:
                     if (this.actionState > 0) {
                        // Below 500 the bar speed drops by 600 / 28 = 21 each frame, and at or
                        // above 500 it rises by 21, so the bar drifts away from the centre.
                        // Magnitude is capped at 600 using the sign from before this change.
                        // Leaving 0 to 1000 ends the action.
                        int accel = 28;
                        if (this.actionTimer >= 500L) {
                           accel = -28;
                        }

                        int sign = this.speed > 0 ? 1 : -1;
                        this.speed -= 600 / accel;
                        if (Math.abs(this.speed) > 600) {
                           this.speed = sign * 600;
                        }

                        // Example: actionTimer 482, speed -39 and dt 50 add -1950 / 1000 = -1
                        // (integer division), giving 481.
                        this.actionTimer += dt * this.speed / 1000;
                        if (this.actionTimer < 0L || this.actionTimer > 1000L) {
                           this.actionState = 0;
                        }

                        this.target.projectOntoRoute(this.actionState * this.target.routeLength / 1000, this.position);
                        if (this.actionState == 0 || 1000 == this.actionState) {
                           GameScreen.queueValues(0, -1, 82, this.actionState == 0 ? 0 : 1, 0);
                        }
                     }
                     break;
                  case 39:
                     if (this.actionState == 1000) {
                        this.releaseTarget(true);
                     }
                     break;
                  case 55:
                     switch(this.actionState) {
                     case 1:
                        // The level is read from bits 8 to 15 of the target's flags; flags 0x0300
                        // give level 3, which matches when currentLevel is 2.
                        int level = (0xff00 & this.target.flags) >> 8;
                        if (GameScreen.instance2.currentLevel() == level - 1) {
                           this.actionState = 0;
                           GameScreen.queueValues(0, -1, 0, this.target.objectId, 0);
                           break;
                        }

                        this.actionState = 2;
                        GameScreen.queueValues(0, -1, 46, 0, 0);
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }

                  // Completion fires at 1000, or when an action that was running at the start of
                  // the frame has dropped to 0.
                  if (this.actionState == 1000 || this.actionState == 0 && prevState > 0) {
                     switch(this.target.objectDef.objectType) {
                     case 23:
                     case 24:
                     case 25:
                     case 50:
                        GameScreen.instance2.finishMinigame();
                        GameScreen.instance2.resetCamera();
                        if (this.target.currentState() != 8) {
                           this.target.snapToRoute();
                        }

                        MapActor game = this.target;
                        // The minigame target resumes wandering at its turnSpeed in route mode 2.
                        game.routeDirection = game.objectDef.turnSpeed;
                        game.routeMode = 2;
                        break;
                     case 36:
                     case 37:
                     case 38:
                     case 39:
                        GameScreen.instance2.interactionEnabled = false;
                        // falls through
                     case 40:
                     case 47:
                        // Success starts the 2000 shared cooldown; a failed action leaves it at 0.
                        if (this.actionState == 0) {
                           globalCooldown = 0;
                        } else {
                           globalCooldown = 2000;
                        }

                        this.setEventEnabled(1, true);
                        break;
                     default:
                        break;
                     }

                     this.actionState = 0;
                     this.actionTimer = 0L;
                     this.target = null;
                  }
               }
            }

            // Idle joystick movement only changes position here; the bit 1 collision pass later in
            // this update then pulls it back out of obstacles.
            if (this.actionState == 0) {
               if (this.objectDef.turnSpeed != 0) {
                  int inputAngle = ((GameCanvas)GameScreen.instance2).joystickAngle();
                  if (Integer.MIN_VALUE != inputAngle && !this.hasFlag(256)) {
                     this.setHeading(inputAngle);
                     // Step length is turnSpeed * dt / 1000 along the joystick angle, read back
                     // from GameCanvas.offsetX and offsetY.
                     GameCanvas.polarToOffset(inputAngle, this.objectDef.turnSpeed * dt / 1000);
                     this.assignPosition(this.position[0] + GameCanvas.offsetX, this.position[1] + GameCanvas.offsetY, this.position[2]);
                     this.setDefaultState(2);
                  } else {
                     this.setDefaultState(1);
                  }
               }
            }

            // Decremented once by every update that reaches this point.
            globalCooldown = Math.max(0, globalCooldown - dt);
         }
      }

      if (this.hasEventFlag(1)) {
         this.moveWithCollision();
      }

      if (this.hasEventFlag(3)) {
         this.updateRouteMovement(dt);
      }

      sceneCheck: {
         // Near the actor found by findActor(35), this actor switches to its hidden form and may
         // open a scene. Cooldowns under 7200000 and a missing record or partner show dialogs
         // instead.
         if (this.hasEventFlag(6)) {
            MapActor player = GameScreen.instance2.findActor(35);
            if (this.distanceTo(player) < 2 * this.objectDef.range + player.objectDef.range) {
               this.setHidden(true);
               if (!GameScreen.instance2.isBusy() && ((GameCanvas)GameScreen.instance2).hasSkill(8)) {
                  if (this.objectDef.kind == 5) {
                     long remaining;
                     if ((remaining = GameScreen.instance2.cooldownRemaining((byte)5)) < 7200000L) {
                        GameScreen.instance2.openDialog(19, new Object[]{new Long(remaining)});
                        break sceneCheck;
                     }

                     boolean missing = false;
                     PlayerRecord record;
                     if ((record = GameScreen.instance2.findRecord(GameScreen.instance2.activeRecordId)) == null) {
                        missing = true;
                     } else if (!record.unlocked && GameScreen.instance2.requiresRecord()) {
                        missing = true;
                     }

                     if (missing) {
                        GameScreen.instance2.openDialog(1, new Object[]{new Integer(8), new Integer(0)});
                        break sceneCheck;
                     }
                  } else if (this.objectDef.kind >= 7) {
                     long remaining;
                     if ((remaining = GameScreen.instance2.cooldownRemaining((byte)7)) < 7200000L) {
                        GameScreen.instance2.openDialog(19, new Object[]{new Long(remaining)});
                        break sceneCheck;
                     }

                     if (GameScreen.instance2.partnerRecordId == 0) {
                        GameScreen.instance2.openDialog(1, new Object[]{new Integer(16), new Integer(0)});
                        break sceneCheck;
                     }
                  }

                  GameScreen.pendingScene = this.objectDef.kind;
                  // For kind 7 with a partner, (major << 2) + minor is added. For example, date
                  // parts [1] = 0, [2] = 2 and [3] = 3 give major 1 and minor 2 + 1 = 3, so
                  // pendingScene becomes 7 + 4 + 3 = 14.
                  if (7 == this.objectDef.kind && GameScreen.instance2.partnerRecordId != 0) {
                     PlayerRecord record = GameScreen.instance2.findRecord(GameScreen.instance2.partnerRecordId);
                     int major = GameScreen.instance2.splitDate(record.dateCode)[2] - 1;
                     int flag = GameScreen.instance2.splitDate(record.dateCode)[1];
                     int minor;
                     if ((minor = GameScreen.instance2.splitDate(record.dateCode)[3] - 1) + 1 == 3 && flag == 0) {
                        ++minor;
                     }

                     GameScreen.pendingScene += (major << 2) + minor;
                  }

                  GameScreen.instance2.enterScene();
               }
            } else {
               this.setHidden(false);
            }
         }
      }

      if (this.hasEventFlag(7)) {
         // Swing. actionState is the wanted amplitude, defaulting to 65536, and actionTimer the
         // current one, which moves towards it by dt * 87162 / 1000. The phase in speed advances
         // faster while growing (81920) than otherwise (54613).
         if (this.actionState == 0) {
            this.actionState = 65536;
         }

         int rate = 81920;
         if (this.actionTimer < this.actionState) {
            this.actionTimer = Math.min(this.actionState, this.actionTimer + dt * 87162 / 1000);
         } else {
            if (this.actionTimer > this.actionState) {
               this.actionTimer = Math.max(this.actionState, this.actionTimer - dt * 87162 / 1000);
            }

            rate = 54613;
         }

         if (0L != this.actionTimer) {
            this.speed += GameCanvas.fixedMul((int)this.actionTimer, rate) * dt / 1000;
            // The phase wraps at twice the amplitude, and fixedMul with 205888 (half a turn) maps
            // it onto one full turn. Displacement is sin(angle) * amplitude / 2, so a phase of
            // half the amplitude gives a quarter turn and the full amplitude / 2.
            this.speed = (int)(this.speed % (this.actionTimer << 1));
            this.routeProgress = GameCanvas.fixedMul(GameCanvas.fixedSin(GameCanvas.fixedMul(205888, GameCanvas.fixedDiv(this.speed, (int)this.actionTimer))), (int)this.actionTimer / 2);
         }

         this.getElevatedPosition(scratchA);
         this.projectOntoRoute(this.routeLength / 2 + this.routeProgress, scratchB);
         // The rope end is placed on the line from the pivot towards the route point at length
         // extents[0], and any carried actor is moved there.
         GameCanvas.vectorBetween(this.anchor, scratchB, scratchA);
         GameCanvas.lerpVector(this.anchor, scratchA, scratchB, 0, GameCanvas.magnitude(this.anchor), this.objectDef.extents[0] * 3 / 3);
         if (this.target != null) {
            this.target.setPosition(this.anchor);
         }
      }

      // Animation runs after every state change made above, so changes show in the same frame.
      if (this.hasEventFlag(0)) {
         this.updateAnimation(dt, false);
      }

      if (this.hasEventFlag(9)) {
         // Command 1 sets speed to 800 or -800; actionTimer moves by speed * dt / 1000 and stops
         // at 0 or 1000. For example, 800 with dt 50 adds 40 per frame.
         if (this.speed != 0 && dt != 0) {
            this.actionTimer += this.speed * dt / 1000;
            if (this.actionTimer <= 0L || this.actionTimer >= 1000L) {
               this.actionTimer = Math.min(1000L, Math.max(0L, this.actionTimer));
               this.speed = 0;
            }
         }
      }

      // Recorded last so the next updateAnimation compares against this frame's final state and
      // heading.
      this.lastState = this.currentState();
      this.lastHeading = this.heading;
   }

   /**
    * prevPosition is moved too, so the collision sweep does not run along the jump.
    */
   public final void teleport(int[] point) {
      this.setPosition(point);
      GameCanvas.copyVector(this.prevPosition, this.position);
   }

   public static void drawLabel(GraphicsView g, MapActor actor, int font, String text, boolean blink, boolean withArrow, int offsetY) {
      int x = GameScreen.packCoords(actor.position);
      int y = GameScreen.computeScore(actor.position) - offsetY;
      // Labels longer than one character are kept no higher than 105 below the top of the
      // translated view.
      int minY = -g.graphics.getTranslateY() + 59 + 46;
      if (y < minY && text.length() > 1) {
         y = minY;
      }

      int textX = x;
      int textY = y - 36;
      boolean highlighted = blink ? GameScreen.blinkOn() : false;
      GameScreen.drawLabelBackground(g, textX, textY);
      GameCanvas.drawText(g, text, font, textX, textY, 3, highlighted ? 16776960 : 16777215);
      if (withArrow) {
         GameCanvas.drawSprite(g, 5381, x, y - (highlighted ? 1 : 0));
      }

   }

   /**
    * Draws a button icon 20 to the right of the actor's drawn position, with mode 1 while blinking
    * on, 0 while blinking off, and 2 when not blinking. A non-zero fill from 0 to 1000 draws a bar
    * whose covering rectangle shrinks as fill grows; fill 500 gives a height of 39 - 19 = 20.
    */
   private void drawIcon(GraphicsView g, int icon, int fill, boolean blink, boolean extra) {
      this.copyPositionTo(scratchE, 1);
      int x = scratchE[0] + 20;
      int y = scratchE[1];
      this.target.copyPositionTo(scratchE, 1);
      GameScreen.drawButtonIcon(g, x, y, icon, (blink ? GameScreen.blinkOn() : false) ? 1 : (blink ? 0 : 2));
      if (fill != 0) {
         y -= 15;
         GameCanvas.drawSprite(g, 8195, x - 6, y);
         g.setColor(4368943);
         g.fillRect(x - 4, y - 39 - 1, 8, 39 - fill * 39 / 1000);
      }
   }

   /**
    * Drains 200 per 1000 dt. Skill 1 adds 100 per call and advances frameTick by one frame's
    * share. The floor of 1 keeps the action running, since 0 would count as ended.
    */
   private void decayActionState(int dt) {
      this.actionState -= dt * 200 / 1000;
      if (((GameCanvas)GameScreen.instance2).hasSkill(1)) {
         this.actionState += 100;
         this.frameTick += this.frameCount / this.frames[this.frameIndex].length;
      }

      if (this.actionState < 1) {
         this.actionState = 1;
      }

   }

   /**
    * Puts the actor at the rope's far end, unlinks it from the rope, idles it and queues value 84
    * with 1 for completion or 0 for cancel.
    */
   private void releaseTarget(boolean completed) {
      this.target.projectOntoRoute(this.target.routeLength, this.position);
      this.target.target = null;
      this.setDefaultState(1);
      GameScreen.queueValues(0, -1, 84, completed ? 1 : 0, 0);
   }

   private void setOverrideState(int state) {
      if (!this.locked) {
         // Every non-zero request restarts the timer, even for the same state; the minimum of 1
         // makes states without an animation row clear on the next update.
         if (state != 0) {
            this.stateTimer = Math.max(1, this.stateDuration(state));
         }

         if (state != this.overrideState) {
            if (this.overrideState != 0) {
               this.flags &= ~Building.flagMasks[this.overrideState];
            }

            this.overrideState = state;
            if (this.overrideState != 0) {
               this.flags |= Building.flagMasks[this.overrideState];
            }
         }

      }
   }

   /**
    * Returns the count column of the first matching stateAnims row, which doubles as the state's
    * length in dt units; 0 when no row matches.
    */
   public final int stateDuration(int state) {
      for(int i = 0; i < this.objectDef.stateAnims.length; ++i) {
         if (state == this.objectDef.stateAnims[i][0]) {
            return this.objectDef.stateAnims[i][2];
         }
      }

      return 0;
   }

   /**
    * Interpolates inside the first segment whose cumulative end is at least distance. For
    * cumulative distances 0, 100 and 250, distance 175 lands halfway along the second segment. A
    * distance past the end leaves out unchanged.
    */
   private void projectOntoRoute(int distance, int[] out) {
      for(int i = 1; i < this.waypoints.length; ++i) {
         if (distance <= this.waypoints[i][4]) {
            GameCanvas.lerpVector(out, this.waypoints[i - 1], this.waypoints[i], this.waypoints[i - 1][4], this.waypoints[i][4], distance);
            return;
         }
      }

   }

   /**
    * Every command returns true.
    */
   public final boolean handleCommand(int command, int value, int extra) {
      switch(command) {
      case 2:
         this.blinkPeriod = value;
         this.blinkTimer = 0;
         return true;
      case 4:
         // value is a percentage of maximum hit points; maximum 200 and value -25 give -50. Damage
         // is ignored when already at 0 or when flag 1 is set.
         int delta = value * this.objectDef.maxHitPoints / 100;
         if (delta >= 0) {
            this.hitPoints = (short)Math.min(this.hitPoints + delta, this.objectDef.maxHitPoints);
         } else if (this.hitPoints > 0 && !this.hasFlag(1)) {
            this.hitPoints = (short)Math.max(0, this.hitPoints + delta);
            if (this.hitPoints == 0) {
               this.hitPoints = 0;
               // Destruction sets flags 4 and 2, spawns the queued effect, shows state 23 and
               // queues two follow-up values before notifying GameScreen.
               this.flags |= 4;
               this.flags |= 2;
               if (-1 != this.queuedAction) {
                  GameScreen.instance2.spawnEffectOn(this.queuedAction, false, 0, this);
                  this.queuedAction = -1;
               }

               this.setDefaultState(23);
               GameScreen.queueValues(1000, this.objectId, 2, 100, 0);
               GameScreen.queueValues(2000, -1, 0, this.objectId, 0);
               GameScreen.onActorDestroyed(this);
            }
         }

         return true;
      case 5:
         this.flags |= value;
         return true;
      case 6:
         this.flags &= ~value;
         return true;
      case 7:
         // Destroyed actors (flag 4) ignore state commands; extra selects the override state
         // instead of the default.
         if ((this.flags & 4) == 0) {
            if (extra == 0) {
               this.setDefaultState(value);
            } else {
               this.setOverrideState(value);
            }

            if (this.hasEventFlag(0)) {
               this.updateAnimation(0, true);
            }
         }

         return true;
      case 8:
         this.setRouteMode(1, GameScreen.combinedRating(value, extra), GameScreen.computeCost(value, extra));
         return true;
      case 9:
         this.setHeading(value);
         return true;
      case 12:
         Building def;
         if ((def = GameScreen.instance2.findDefinition(value)) != null) {
            this.objectDef = def;
            // lastState 0 forces the next updateAnimation to reload frames for the new definition.
            this.lastState = 0;
         }

         return true;
      case 13:
         this.assignPosition(GameScreen.combinedRating(value, extra), GameScreen.computeCost(value, extra), 0);
         return true;
      case 14:
         this.stance = (byte)value;
         return true;
      case 15:
         this.locked = value != 0;
         return true;
      case 16:
         this.waypoints = null;
         this.setDefaultState(1);
         return true;
      default:
         // Unlisted commands are ignored, except command 1 on slide actors (bit 9), which opens
         // the slide when value is 0 and closes it otherwise.
         if (this.hasEventFlag(9) && command == 1) {
            this.speed = value == 0 ? 800 : -800;
         }

         return true;
      }
   }

   public final void cancelTarget() {
      this.releaseTarget(false);
   }

   /**
    * A range of 0 or less never overlaps. Shape 0 compares an approximate distance with the summed
    * radii. Shape 1 intersects a box of half-size range by rangeY with a square of half-size
    * radius; strict inequalities mean touching edges do not count.
    */
   public final boolean overlaps(int x, int y, int radius) {
      if (this.objectDef.range <= 0) {
         return false;
      } else {
         switch(this.objectDef.shape) {
         case 0:
            return GameCanvas.approxHypot(x - this.position[0], y - this.position[1]) < this.objectDef.range + radius;
         case 1:
            int left = Math.max(this.position[0] - this.objectDef.range, x - radius);
            int right = Math.min(this.position[0] + this.objectDef.range, x + radius);
            int top = Math.max(this.position[1] - this.objectDef.rangeY, y - radius);
            int bottom = Math.min(this.position[1] + this.objectDef.rangeY, y + radius);
            return left < right && top < bottom;
         default:
            return false;
         }
      }
   }

   public final void setRoute(int x, int y) {
      // Builds a two-row route from the current position to (x, y) at the current height, with
      // state 1 on both rows. The last row's heading is the direction of travel, so arrival keeps
      // facing forwards. Progress restarts at 0 with speed turnSpeed.
      int[][] routePoints = {{x, y}};
      this.waypoints = new int[routePoints.length + 1][6];
      this.waypoints[0][0] = this.position[0];
      this.waypoints[0][1] = this.position[1];
      this.waypoints[0][2] = this.position[2];
      this.waypoints[0][3] = 1;

      for(int i = 0; i < routePoints.length; ++i) {
         this.waypoints[i + 1][0] = routePoints[i][0];
         this.waypoints[i + 1][1] = routePoints[i][1];
         this.waypoints[i + 1][2] = this.position[2];
         this.waypoints[i + 1][3] = 1;
      }

      this.rebuildRouteLengths();
      this.routeDirection = this.objectDef.turnSpeed;
      this.waypoints[routePoints.length][5] = this.timeAtRoute(this.routeLength);
      this.setHeading(this.timeAtRoute(0));
   }

   public final boolean hasEventFlag(int event) {
      return (this.eventMask & 1 << event) == 0 ? false : true;
   }

   /**
    * Reads four ints from the stream in order into left, top, right and bottom.
    */
   public final void readHitBox(DataInputStream stream) throws IOException {
      this.hitBox = new int[4];
      this.hitBox[0] = stream.readInt();
      this.hitBox[1] = stream.readInt();
      this.hitBox[2] = stream.readInt();
      this.hitBox[3] = stream.readInt();
   }

   /**
    * Moves routeDirection * dt / 1000 along the route, clamped to its ends; direction 120 with dt
    * 50 advances 6. Returns whether the end in the direction of travel was reached.
    */
   private boolean advanceRoute(int dt) {
      if (this.routeDirection == 0) {
         return false;
      } else {
         this.routeProgress = Math.max(0, Math.min(this.routeLength, this.routeProgress + this.routeDirection * dt / 1000));
         this.projectOntoRoute(this.routeProgress, this.position);
         return this.isAtRouteEnd();
      }
   }

   private final void updateRouteMovement(int dt) {
      switch(this.routeMode) {
      // While walking, the heading is refreshed per segment only on routes with more than two
      // rows; on arrival the actor takes the last row's heading, and the route is cleared.
      case 1:
         if (this.waypoints != null) {
            this.setDefaultState(2);
            if (!this.advanceRoute(dt)) {
               if (this.waypoints.length > 2) {
                  this.snapToRoute();
               }

               return;
            }

            this.setDefaultState(1);
            this.setHeading(this.waypoints[this.waypoints.length - 1][5]);
            this.waypoints = null;
            this.routeMode = 0;
         }
         break;
      case 2:
         // Captures the loaded waypoints once; later setRoute calls replace waypoints but not this
         // copy.
         if (this.routeCopy == null) {
            this.routeCopy = this.waypoints;
         }

         if (this.routeCopy != null) {
            // A negative actionTimer means walking. On arrival, a state of -1 queues value 0 with
            // this actor's id; otherwise the row's heading (counted in eighths of a turn, times
            // 51472) and state are adopted, and a wait of 4000 plus randomInt(4000) begins.
            if (this.actionTimer < 0L) {
               if (this.routeDirection != 0) {
                  this.setDefaultState(2);
               }

               if (this.advanceRoute(dt)) {
                  if (-1 == this.routeCopy[this.routeIndex][3]) {
                     GameScreen.queueValues(0, -1, 0, this.objectId, 0);
                  } else {
                     if (-1 != this.routeCopy[this.routeIndex][5]) {
                        this.setHeading(this.routeCopy[this.routeIndex][5] * 51472);
                     }

                     this.setDefaultState(this.routeCopy[this.routeIndex][3]);
                  }

                  this.actionTimer = 4000 + GameCanvas.randomInt(4000);
               }
            } else if (this.actionTimer - dt < 0L) {
               int next;
               do {
                  next = GameCanvas.randomInt(this.routeCopy.length);
               } while(this.routeIndex == next || -1 == this.routeCopy[next][3] && this.elapsed < 120000);

               this.routeIndex = next;
               this.setRoute(this.routeCopy[next][0], this.routeCopy[next][1]);
            }

            this.actionTimer -= dt;
         }
      }

   }

   /**
    * Sets or clears the event bit on every unit in GameScreen's list.
    */
   public static final void broadcastEventFlag(int event, boolean enabled) {
      Vector units = GameScreen.instance2.units;

      for(int i = 0; i < units.size(); ++i) {
         ((MapActor)units.elementAt(i)).setEventEnabled(event, enabled);
      }

   }

   /**
    * Column 4 gets the running total of segment lengths, with row 0 left at 0. Segments of 100 and
    * 150 give cumulative values 100 and 250, and a routeLength of 250.
    */
   private void rebuildRouteLengths() {
      this.routeProgress = this.routeLength = 0;

      for(int i = 1; i < this.waypoints.length; ++i) {
         GameCanvas.subtractVectors(scratchF, this.waypoints[i], this.waypoints[i - 1]);
         int segment = GameCanvas.approxLength(scratchF);
         this.routeLength += segment;
         this.waypoints[i][4] = this.routeLength;
      }

   }

   /**
    * Mode 0 copies x, y and z; mode 1 gives the x and y the drawing code uses; mode 2 is mode 1
    * raised by 34. Other modes leave out untouched.
    */
   public final void copyPositionTo(int[] out, int mode) {
      switch(mode) {
      case 0:
         out[0] = this.position[0];
         out[1] = this.position[1];
         out[2] = this.position[2];
         return;
      case 1:
         out[0] = GameScreen.packCoords(this.position);
         out[1] = GameScreen.computeScore(this.position);
         return;
      case 2:
         out[0] = GameScreen.packCoords(this.position);
         out[1] = GameScreen.computeScore(this.position) - 34;
         return;
      default:
      }
   }

   /**
    * Only turns to face the point; the position is not changed.
    */
   public final void moveTo(int[] target) {
      int x = target[0];
      int y = target[1];
      GameCanvas.updateAngle(x - this.position[0], y - this.position[1]);
      this.setHeading(GameCanvas.angleResult);
   }

   public final void setHeading(int angle) {
      this.heading = GameCanvas.wrapAngle(angle);
   }

   /**
    * Samples the path in steps no longer than the smaller of cursorIndex and coinCount, leaving
    * the last free sample in out. Returns 0 when nothing is hit, otherwise the distance left from
    * that sample. For example, distance 100 with step size 30 gives 4 steps, and a hit at step 3
    * returns 100 - 2 * 100 / 4 = 50.
    */
   private final int sweepDistance(int[] from, int[] to, int[] out) {
      if (from[0] == to[0] && from[1] == to[1]) {
         return 0;
      } else {
         int distance = GameCanvas.approxHypot(from[0] - to[0], from[1] - to[1]);
         int stepSize = Math.min(GameScreen.instance2.cursorIndex, GameScreen.instance2.coinCount);
         int steps = (distance + stepSize - 1) / stepSize;
         GameCanvas.copyVector(out, from);

         for(int step = 1; step <= steps; ++step) {
            GameCanvas.lerpVector(scratchC, from, to, 0, steps, step);
            if (GameScreen.instance2.findOverlap(scratchC[0], scratchC[1], this.objectDef.range, true, true, this, -1, 2) != null) {
               return distance - (step - 1) * distance / steps;
            }

            GameCanvas.copyVector(out, scratchC);
         }

         return 0;
      }
   }

   /**
    * Flag 8 makes both directions act once; -9 clears only bit 8.
    */
   private final void setHidden(boolean flag) {
      if (flag) {
         if (!this.hasFlag(8)) {
            this.setDefaultState(17);
            this.flags |= 8;
         }
      } else if (this.hasFlag(8)) {
         this.setDefaultState(1);
         this.flags &= -9;
      }

   }

   public final boolean hasFlag(int flag) {
      // -1 acts as a wildcard that always matches.
      if (-1 == flag) {
         return true;
      } else {
         return (this.flags & flag) == 0 ? false : true;
      }
   }

   /**
    * Flag 16 hides everything, and blinking shows the actor only during odd phases; period 200
    * shows at timer 250 and hides at 450. The sprite is drawn on the definition's layer, or as an
    * icon on layer 2 when iconSprite is set and flag 64 is clear.
    */
   public final void draw(GraphicsView g, byte layer) {
      if ((this.flags & 16) == 0) {
         if (this.blinkPeriod == 0 || this.blinkTimer / this.blinkPeriod % 2 != 0) {
            if (this.hasEventFlag(0)) {
               boolean asIcon = false;
               if (2 == layer && this.objectDef.iconSprite != -1 && !this.hasFlag(64)) {
                  asIcon = true;
               }

               if (layer == this.objectDef.drawState || asIcon) {
                  this.copyPositionTo(scratchC, 1);
                  int sprite;
                  short[] frameSet;
                  if (this.hasEventFlag(5) && -1 != this.animIndex) {
                     GameScreen.instance2.queueSprite(g, GameScreen.instance2.itemData[this.animIndex][2], scratchC[0], scratchC[1], scratchC[1]);
                  } else if (this.frames != null && this.frames.length != 0) {
                     // The frame within the set is frameTick scaled to the set's length; 4 frames,
                     // count 400 and tick 250 give frame 2.
                     sprite = (frameSet = this.frames[this.frameIndex])[this.frameTick * frameSet.length / this.frameCount];
                     if (!asIcon) {
                        GameScreen.instance2.queueSprite(g, sprite, scratchC[0], scratchC[1], scratchC[1]);
                     } else {
                        GameCanvas.computeSpriteBounds(sprite, scratchC[0], scratchC[1], scratchBox);
                        GameCanvas.drawSprite(g, this.objectDef.iconSprite, (scratchBox[0] + scratchBox[2]) / 2, scratchC[1]);
                     }
                  }
               }
            }

            if (this.hasEventFlag(2)) {
               // The interaction overlay is drawn on layer 4, and any exception thrown while
               // drawing it is discarded.
               try {
                  if (layer == 4 && this.target != null && 1000 != this.actionState) {
                     if (this.actionState == 0) {
                        if (this.target.hasEventFlag(4)) {
                           GameScreen.instance2.beginOverlay(g);
                           // Time comes from paramTable[5] in minutes, or from timeUntilOpen for
                           // type 6. A long name wraps onto two lines only when there is no time
                           // or cost row.
                           int minutes = this.target.objectDef.paramTable[5] / 60000;
                           if (6 == this.target.objectDef.objectType) {
                              minutes = (int)(timeUntilOpen() / 1000L / 60L);
                           }

                           int cost = this.target.objectDef.paramTable[4];
                           GameCanvas.drawBorderedRect(g, 16777215, 4042280, 0, 21, 138, 38);
                           int width = GameCanvas.textWidth(GameScreen.getString(this.target.objectDef.paramTable[0]));
                           if (minutes == 0 && cost == 0 && width > 138) {
                              Vector lines = GameCanvas.wrapText(GameScreen.getString(this.target.objectDef.paramTable[0]), 138);
                              GameCanvas.drawText(g, (String)lines.elementAt(0), 3, 68, 31, 3, 16777215);
                              GameCanvas.drawText(g, (String)lines.elementAt(1), 3, 68, 51, 3, 16777215);
                           } else {
                              GameCanvas.drawText(g, GameScreen.getString(this.target.objectDef.paramTable[0]), 3, 68, 31, 3, 16777215);
                           }

                           if (cost != 0 || minutes != 0) {
                              // Formats minutes as two-digit hours and minutes, so 125 gives
                              // "02:05". Cost is printed as cost / 100 followed by two more
                              // digits, so 45 gives "045".
                              GameCanvas.drawText(g, new StringBuffer().append("").append(minutes / 60 / 10).append(minutes / 60 % 10).append(":").append(minutes % 60 / 10).append(minutes % 60 % 10).toString(), 3, 23, 51, 6, 0);
                              GameCanvas.drawText(g, new StringBuffer().append("").append(cost / 100).append(cost % 100 / 10).append(cost % 10).toString(), 3, 98, 51, 6, 0);
                              GameCanvas.drawSprite(g, 5386, 10, 47);
                              GameCanvas.drawSprite(g, 5391, 88, 47);
                           }

                           GameScreen.instance2.drawOverlay(g);
                        }
                     }

                     boolean showLabel = (this.target.flags & 32) != 0 ? false : true;
                     boolean withArrow = true;
                     int labelOffset = 20;
                     switch(this.target.objectDef.objectType) {
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 53:
                        showLabel = false;
                        break;
                     case 23:
                     case 24:
                     case 25:
                     case 50:
                        showLabel = true;
                        withArrow = false;
                        labelOffset = 43;
                        break;
                     default:
                        break;
                     }

                     if (showLabel && this.actionState == 0) {
                        drawLabel(g, this.target, 3, GameScreen.getString(0), true, withArrow, labelOffset);
                     }

                     switch(this.target.objectDef.objectType) {
                     case 23:
                     case 24:
                     case 25:
                     case 50:
                        GameScreen.instance2.drawScreen(g);
                        break;
                     case 36:
                        // 600 is where type 36 completes, so the bar is full at that point.
                        this.drawIcon(g, 0, this.actionState * 1000 / 600, true, false);
                        break;
                     case 37:
                        this.drawIcon(g, 1, 0, true, false);
                        break;
                     case 38:
                        if (this.actionState != 0) {
                           this.copyPositionTo(scratchE, 1);
                           int x = scratchE[0];
                           int y = scratchE[1] - 50;
                           boolean blink = GameScreen.blinkOn();
                           // The left button highlights while the bar is above the centre and the
                           // right one while below. The marker moves over 38 pixels as actionTimer
                           // goes from 0 to 1000.
                           GameScreen.drawButtonIcon(g, x - 33, y, 2, blink && this.actionTimer > 500L ? 1 : 0);
                           GameScreen.drawButtonIcon(g, x + 32, y, 3, blink && this.actionTimer < 500L ? 1 : 0);
                           x -= 19;
                           GameCanvas.drawSprite(g, 8192, x, y);
                           GameCanvas.drawSprite(g, 8193, (int)(x + 38L * this.actionTimer / 1000L), y);
                        }
                        break;
                     case 39:
                        if (this.actionState > 0) {
                           int side = this.target.pickSide();
                           int item = GameScreen.directions[this.target.pickSide()];
                           this.drawIcon(g, side, 0, !((GameCanvas)GameScreen.instance2).hasItem(item), false);
                        } else {
                           this.drawIcon(g, 4, 0, true, false);
                        }
                        break;
                     default:
                        break;
                     }
                  }
               } catch (Exception e) {
               }
            }

            if (this.hasEventFlag(7)) {
               // Anchor stays at 0,0 until update has computed the rope end, so nothing is drawn
               // before then.
               if (layer == 1 && (this.anchor[0] != 0 || this.anchor[1] != 0)) {
                  this.getElevatedPosition(scratchC);
                  scratchE[0] = GameScreen.packCoords(scratchC) - 5;
                  scratchE[1] = GameScreen.computeScore(scratchC) - 90;
                  scratchF[0] = GameScreen.packCoords(this.anchor) - 5;
                  scratchF[1] = GameScreen.computeScore(this.anchor) - 90;
                  g.setColor(this.objectDef.extents[1]);
                  g.drawLine(scratchE[0], scratchE[1], scratchF[0], scratchF[1]);
                  GameScreen.instance2.queueSprite(g, this.objectDef.extents[2], scratchF[0], scratchF[1], scratchF[1]);
               }
            }

            if (this.hasEventFlag(6)) {
               if (3 == layer) {
                  int x = GameScreen.packCoords(this.position);
                  int y = GameScreen.computeScore(this.position);
                  boolean highlighted = this.hasFlag(8);
                  // Bounce runs 0 to 5 and back every 500 time units; currentTime % 500 = 100
                  // gives |2 - 5| = 3.
                  int bounce = (int)Math.abs(GameCanvas.currentTime % 500L * 10L / 500L - 5L);
                  String text = GameScreen.labels3[this.objectDef.kind];
                  int bubbleY = y - 20 - (highlighted ? bounce : 0);
                  int width = GameCanvas.textWidth(text) + 10;
                  int height = GameCanvas.fontHeight() + 2;
                  int halfWidth = width / 2;
                  int halfHeight = height / 2;
                  g.setColor(16777215);
                  g.fillRoundRect(x - halfWidth, bubbleY - halfHeight - 1, width, height + 1, 15, 15);
                  GameCanvas.drawSprite(g, 3076, x, bubbleY + halfHeight);
                  g.setColor(highlighted ? 12992768 : 14919490);
                  g.fillRoundRect(x - halfWidth + 1, bubbleY - halfHeight + 1, width - 2, height - 2, 15, 15);
                  GameCanvas.drawText(g, text, 3, x, bubbleY, 3, highlighted ? 16774205 : 16775340);
               }
            }

            if (this.hasEventFlag(9)) {
               // The two halves move apart in opposite directions by spriteParams scaled by
               // actionTimer / 1000, and nothing is drawn at 1000. The clip is set to the halves'
               // combined bounds, which are computed once while anchor[0] is 0, and the previous
               // clip is restored afterwards.
               if (layer == 1 && 1000L != this.actionTimer) {
                  int[] params = this.objectDef.spriteParams;
                  short[][] sprites = ((GameCanvas)GameScreen.instance2).getSprite(params[2]);
                  int offsetX = 0;
                  int offsetY = 0;
                  this.copyPositionTo(scratchC, 1);
                  if (0L != this.actionTimer) {
                     scratchD[0] = params[0] * (int)this.actionTimer / 1000;
                     scratchD[1] = params[1] * (int)this.actionTimer / 1000;
                     scratchD[2] = 0;
                     offsetX = GameScreen.packCoords(scratchD);
                     offsetY = GameScreen.computeScore(scratchD);
                     if (this.anchor[0] == 0) {
                        GameCanvas.computeSpriteBounds(sprites[0][0], scratchC[0], scratchC[1], this.anchor);
                        GameCanvas.computeSpriteBounds(sprites[0][1], scratchC[0], scratchC[1], scratchBox);
                        GameCanvas.unionRect(this.anchor, scratchBox);
                     }

                     GameCanvas.getClipRect(g, scratchBox);
                     GameCanvas.setClip(g, this.anchor);
                  }

                  GameCanvas.drawSprite(g, sprites[0][0], scratchC[0] + offsetX, scratchC[1] + offsetY);
                  GameCanvas.drawSprite(g, sprites[0][1], scratchC[0] - offsetX, scratchC[1] - offsetY);
                  if (0L != this.actionTimer) {
                     GameCanvas.restoreClip(g, scratchBox);
                  }
               }
            }

         }
      }
   }

   public final void readRoute(DataInputStream stream) throws IOException {
      int count;
      // The count byte excludes the start point, which is the actor's current position. A byte
      // of -1 or below leaves waypoints as they were and reads nothing further.
      if ((count = stream.readByte() + 1) > 0) {
         this.waypoints = new int[count][6];
         this.waypoints[0][3] = 1;
         this.waypoints[0][0] = this.position[0];
         this.waypoints[0][1] = this.position[1];
         this.waypoints[0][2] = this.position[2];

         // Each waypoint is a state byte, two shorts decoded into x and y, and an int heading; z
         // stays 0 from allocation.
         for(int i = 1; i < this.waypoints.length; ++i) {
            this.waypoints[i][3] = stream.readByte();
            short first = stream.readShort();
            short second = stream.readShort();
            this.waypoints[i][0] = GameScreen.combinedRating(first, second);
            this.waypoints[i][1] = GameScreen.computeCost(first, second);
            this.waypoints[i][5] = stream.readInt();
         }

         this.rebuildRouteLengths();
      }
   }
}
