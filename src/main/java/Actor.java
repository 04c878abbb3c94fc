/*
 * Keeps one game object's state (position, heading, path, animation, health, flags and a
 * per-interaction phase) seeded from a shared EffectData template, and advances and renders it
 * each frame. The game loop calls update(delta), which snapshots pos into prevPos, ages any
 * temporary action and then runs only the blocks whose feature bits are set: input-driven movement
 * with a target search and per-target phase machine, obstacle pushback, path walking or roaming,
 * sign prompts, rope swing, animation frames and the two-part opener. draw(g, layer) is called per
 * layer and paints what update left in frameIndex, frameTick, timer and savedPos. Commands from
 * the rest of the game arrive through onEvent, and readPath and readHitBox fill path and hitBox
 * from data. The static tmpPos vectors, bounds and useCooldown are shared by every Actor, so a
 * scratch vector's contents hold only within the call that filled it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Per-object game entity driven by an EffectData template; the feature bits (0 frames, 1 obstacle
 * pushback, 2 player interaction, 3 path modes, 5 roaming sprite, 6 sign, 7 swinging rope, 8
 * shared frame sets, 9 two-part opener) decide which parts of update and draw run.
 */
public final class Actor
{
    /**
     * Shared template with radii, speed, stats and animation tables; onEvent event 12 can replace
     * it at run time.
     */
    public EffectData          template;
    /**
     * Identity passed to GameCore.enqueue and compared with GameCore.selectedSlot; stays -1 for
     * actors built with the no-argument constructor.
     */
    public int                 objectId          = -1;

    /**
     * Starts at template.maxHealth; only onEvent event 4 changes it, keeping it within
     * 0..maxHealth.
     */
    private short              health;

    /**
     * Bit set seeded from template.flags. Bits tested here: 1 ignores damage, 2 and 4 are set on
     * death (flag 4 actors are never targets and ignore event 7), 8 marks a highlighted sign, 16
     * hides the actor, 32 starts an interaction without FIRE and hides the prompt, 64 hides the
     * name label, 256 ignores direction input. The two action setters also OR in actionFlagBits.
     */
    public int                 flags;

    public byte                group;

    /**
     * Persistent action shown whenever no temporary action runs; starts as 1, the value
     * interactions return to when they end.
     */
    private int                baseAction        = 1;
    /**
     * getAction at the end of the previous update; updateFrames compares against it to reload the
     * animation, and event 12 zeroes it to force that reload.
     */
    private int                lastAction        = 0;
    /**
     * Temporary action set by setAction; 0 means none, so getAction falls back to baseAction.
     */
    private int                action            = 0;
    /**
     * Time left for the temporary action in delta units; update counts it down and clears action
     * when it reaches 0.
     */
    private int                actionTimer       = 0;

    /**
     * Id handed to spawnActorCopy when health reaches 0; reset to -1 afterwards so the copy is
     * spawned once.
     */
    public byte                linkId            = -1;

    /**
     * Set by event 15; while true, setBaseAction and setAction do nothing, freezing both actions.
     */
    private boolean            locked            = false;

    /**
     * Blink half-period set by event 2; 0 disables blinking and stops blinkTimer.
     */
    private int                blinkPeriod       = 0;
    /**
     * Time since blinking started; draw hides the actor while blinkTimer / blinkPeriod is even.
     */
    private int                blinkTimer        = 0;
    /**
     * Total time since construction; roaming refuses waypoints with action -1 until it reaches
     * 120000.
     */
    private int                elapsed           = 0;

    /**
     * Per-actor copy of template.mappedIds, or null when the template has none.
     */
    public int[]               extraData         = null;

    /**
     * Enabled feature bits; starts equal to template.effectMask, and setFeature can re-enable only
     * bits present in that mask.
     */
    private int                features;

    /**
     * Public scratch vector; update's type 90 step uses it to swap two positions and updateMotion
     * for the rope pivot, so nothing may rely on it across calls.
     */
    public static int[]        tmpPosA           = new int[ 3 ];
    /**
     * Scratch for the swing point in updateMotion.
     */
    private static int[]       tmpPosB           = new int[ 3 ];
    /**
     * Scratch for stepped probe points in getClearDistance and for projected positions in draw.
     */
    private static int[]       tmpPosC           = new int[ 3 ];
    /**
     * Scratch for the last clear point in avoidObstacles and the opener offset in draw.
     */
    private static int[]       tmpPosD           = new int[ 3 ];
    /**
     * Scratch for segment directions, slide offsets and screen positions; several methods
     * overwrite it, so it is read right after being filled.
     */
    private static int[]       tmpPosE           = new int[ 3 ];
    /**
     * Scratch for the slide end in avoidObstacles, the segment delta in computePathLengths and the
     * rope end on screen in draw.
     */
    private static int[]       tmpPosF           = new int[ 3 ];
    /**
     * Scratch holding the blocked remainder of a move in avoidObstacles.
     */
    private static int[]       tmpPosG           = new int[ 3 ];
    /**
     * Rectangle buffer shared by the getSpriteBounds, getBounds and setClipRect calls in draw.
     */
    private static int[]       bounds            = new int[ 5 ];

    /**
     * Facing angle in the 16.16 fixed-point radians described in updateFrames; setHeading wraps it
     * through GameScreen.wrapAngle.
     */
    public int                 heading;
    /**
     * Heading at the end of the previous update; starting at Integer.MIN_VALUE makes the first
     * updateFrames call pick a direction frame.
     */
    private int                lastHeading       = Integer.MIN_VALUE;
    /**
     * World position x, y, z; movement, paths and pushback change x and y and keep z.
     */
    public int[]               pos               = new int[ 3 ];
    /**
     * Position at the start of this update; avoidObstacles measures the move from here to pos, so
     * setting it equal to pos (teleportTo, setFeature) exempts a jump from pushback.
     */
    public int[]               prevPos           = new int[ 3 ];
    /**
     * Current animation: one row per facing direction, each row a list of sprite ids played across
     * frameCount ticks.
     */
    private short[][]          frames;
    /**
     * Row of frames chosen from heading by updateFrames.
     */
    private byte               frameIndex;
    /**
     * Time into the current animation in delta units; restarts at 0 when the animation changes.
     */
    private int                frameTick;
    /**
     * Animation length from actionAnimations column 2; also the divisor turning frameTick into a
     * sprite index in draw.
     */
    private int                frameCount;
    /**
     * Optional frame table indexed by animation id; when non-null updateFrames takes frames from
     * it instead of GameCore.getMapLayer. Feature 8 points it at GameCore.mapLayers.
     */
    public short[][][]         frameSets;

    /**
     * Unit vectors along +x, -x, +y and -y in 16.16 fixed point, used to slide a blocked move
     * along one axis.
     */
    private static int[][]     dirVectors        = { { 65536, 0, 0 }, { -65536, 0, 0 }, { 0, 65536, 0 }, { 0, -65536, 0 } };

    /**
     * Actor being interacted with (feature 2), or the actor riding this rope (feature 7); null
     * when idle.
     */
    public Actor               target;
    /**
     * Step of the current interaction: 0 idle, small numbers for per-type steps, 1000 finished;
     * update clamps it to 0..1000. On a rope actor it holds the wanted swing amplitude instead.
     */
    public int                 phase;
    /**
     * Multi-use: countdown in interaction steps and roaming pauses, balance position 0..1000 for
     * type 38, current swing amplitude for the rope, openness 0..1000 for the opener.
     */
    private long               timer;
    /**
     * Multi-use: remaining game time for placements, chosen pairTable row for type 90, balance
     * drift, rope swing position, opener speed.
     */
    public int                 velocity;
    /**
     * Multi-use: position saved before an interaction moves the actor, the rope end point, or the
     * cached clip rectangle of the opener.
     */
    public int[]               savedPos          = new int[ 5 ];
    /**
     * Entry cursor from createEntryCursor while the type 90 choice dialog is open; null otherwise.
     */
    public int[]               choices           = null;

    /**
     * Countdown shared by all actors; the end of an interaction with types 36-40 or 47 sets it to
     * 2000 on success and 0 on abort, and type 40 targets are found only while it is 0.
     */
    private static int         useCooldown;

    /**
     * Rows of six ints: x, y, z, action, cumulative length up to this row, heading. Row 0 is the
     * start position; computePathLengths fills column 4.
     */
    public int[][]             path;
    /**
     * Distance travelled along path, 0..pathLength; on a rope actor it is the signed offset from
     * the path midpoint.
     */
    private int                pathProgress;
    /**
     * Total path length, equal to the last row's column 4.
     */
    private int                pathLength;
    /**
     * Signed travel speed per 1000 delta units; 0 freezes the path, and the sign decides which end
     * isAtPathEnd checks.
     */
    private int                pathSpeed;
    /**
     * 0 none, 1 walking a path to one point, 2 roaming between saved waypoints; updateMode reads
     * it only when feature 3 is on.
     */
    public int                 mode              = 0;
    /**
     * Roaming waypoints captured from path the first time mode 2 runs; path itself is then
     * replaced by each leg.
     */
    private int[][]            savedPath;
    /**
     * Index into savedPath of the waypoint being walked to or waited at; -1 until the first pick.
     */
    private int                pathIndex;

    /**
     * Row of GameCore.characterLooks drawn for roaming actors (feature 5); draw skips that drawing
     * at -1.
     */
    public int                 imageIndex;

    /**
     * Time spent waiting in step 2 of a type 17 interaction.
     */
    private int                waitTimer         = 0;
    /**
     * Interaction box read by readHitBox as offsets from pos; types 4, 16 and 90 are found as
     * targets only through it.
     */
    private int[]              hitBox;

    /**
     * A non-zero temporary action wins over baseAction.
     */
    public final int getAction()
    {
        if ( action != 0 )
            return action;
        return baseAction;
    }

    /**
     * Clears the old base action's actionFlagBits from flags and sets the new one's, so flags
     * follow the base action; action 0 carries no bits. Ignored while locked or when the value is
     * unchanged, so per-frame calls with the same value leave flags alone.
     */
    public final void setBaseAction( int action )
    {
        if ( !locked && action != baseAction )
        {
            if ( baseAction != 0 )
                flags &= ( ~EffectData.actionFlagBits[ baseAction ] );
            baseAction = action;
            if ( baseAction != 0 )
                flags |= EffectData.actionFlagBits[ baseAction ];
        }
    }

    /**
     * Ms until the next 9:00 at night, or a flat 120 minutes by day. Minutes are
     * 60*(9-hour)-minute; later than 9:00 that is negative and one day is added, e.g. 22:30 gives
     * -810 min, -48,600,000 ms, plus 86,400,000 = 37,800,000 ms (10.5 h).
     */
    private static long msUntilNine()
    {
        long delay;
        if ( !GameCore.isNightTime() )
            delay = 120 * 60000;
        else
        {
            delay = 60 * ( 9 - GameCore.clockHour ) - GameCore.clockMinute;
            delay *= 60 * 1000;
            if ( delay < 0 )
                delay += ( 24 * 60 * 60 * 1000 );
        }
        return delay;
    }

    /**
     * Enabling ANDs with template.effectMask, so a feature the template lacks stays off; disabling
     * clears the bit whatever the mask. Turning feature 1 on fires trigger 4 and sets prevPos to
     * pos, so movement made while pushback was off is not undone by the next avoidObstacles in
     * this frame.
     */
    public final void setFeature( int feature, boolean on )
    {
        if ( on )
        {
            features |= ( template.effectMask & ( 1 << feature ) );
            switch ( feature )
            {
                case 1:
                    GameCore.instance.fireTriggers( ( byte ) 4 );
                    GameScreen.copyVec3( prevPos, pos );
                    break;
            }
        }
        else
            features &= ( ~( 1 << feature ) );
    }

    /**
     * True if this game action is currently held.
     */
    private static boolean isActionDown( int gameAction )
    {
        if ( !GameCore.instance.isGameActionDown( gameAction ) )
            return false;
        return true;
    }

    /**
     * Picks stats[2] over stats[1] when the bonus is active and comparePosition gives flag 1 for
     * the look in slot currentSlot.
     */
    private int getWaitTime()
    {
        int time = target.template.stats[ 1 ];
        if ( GameCore.instance.hasBonus() && ( ( 1 & GameCore.instance.comparePosition( GameCore.instance.characterLooks[ GameCore.instance.currentSlot() ] ) ) != 0 ) )
            time = target.template.stats[ 2 ];
        return time;
    }

    /**
     * Abandons the interaction: phase goes to 0, the actor is put at the far end of the target's
     * path, and command 82 is queued with 0, the same command type 38 queues when its balance
     * fails.
     */
    public final void cancel()
    {
        phase = 0;
        target.getPathPoint( target.pathLength, pos );
        GameCore.instance.enqueue( 0, -1, 82, 0, 0 );
    }

    /**
     * Any non-zero phase, 1000 included, counts as busy.
     */
    public final boolean isBusy()
    {
        if ( phase == 0 )
            return false;
        return true;
    }

    /**
     * Starts the interaction with a target of type 36 or 37, as FIRE does in update.
     */
    public final void beginUse()
    {
        // update searches for a target only while phase is 0, so target must already be set when
        // this runs; the FIRE check and range test are skipped.
        setBaseAction( 1 );
        phase = 1;
        timer = 0;
    }

    /**
     * Starts the interaction with a target of type 38, as FIRE does in update.
     */
    public final void beginOpen()
    {
        setBaseAction( 1 );
        GameCore.instance.resetInput();
        phase = 1;
        timer = 0;
    }

    /**
     * Starts the interaction with a target of type 39, as FIRE does in update.
     */
    public final void beginClose()
    {
        beginOpen();
    }

    /**
     * Midpoint of this actor's path, raised by ropeData[0]; used as the rope's pivot.
     */
    private void getMidPos( int[] position )
    {
        // Only z is raised, so the pivot keeps the path midpoint's x and y.
        getPathPoint( pathLength / 2, position );
        position[ 2 ] += template.ropeData[ 0 ];
    }

    /**
     * Unlike teleportTo it leaves prevPos, so with feature 1 on the jump is checked by
     * avoidObstacles as if walked.
     */
    public final void moveTo( int[] position )
    {
        setPosition( position[ 0 ], position[ 1 ], position[ 2 ] );
    }

    /**
     * Finds the first segment whose end length (column 4) is at or beyond progress and returns
     * that segment's direction via vectorAngle. Example: column 4 values 0, 10, 30 with progress
     * 15 select the segment from row 1 to row 2. Returns Integer.MIN_VALUE when progress passes
     * the end or the path has fewer than two rows.
     */
    private int getPathAngle( int progress )
    {
        for ( int i = 1; i < path.length; i++ )
            if ( progress <= path[ i ][ 4 ] )
            {
                GameScreen.subVec3( tmpPosE, path[ i ], path[ i - 1 ] );
                return GameScreen.vectorAngle( tmpPosE );
            }
        return Integer.MIN_VALUE;
    }

    /**
     * Faces along the segment under pathProgress; does nothing without a path.
     */
    private void syncHeading()
    {
        if ( path != null )
        {
            int angle = getPathAngle( pathProgress );
            setHeading( angle );
        }
    }

    private void setPosition( int x, int y, int z )
    {
        pos[ 0 ] = x;
        pos[ 1 ] = y;
        pos[ 2 ] = z;
    }

    /**
     * Returns 2 or 3, an index into GameCore.menuOrder. turnAround holds when velocity exceeds
     * timer, isReverse when the first path segment runs toward larger x; the result is 2 when
     * exactly one holds. Example: velocity 50, timer 20 and rising x give true ^ true = false, so
     * 3.
     */
    private int getEscapeDir()
    {
        boolean turnAround = ( velocity > timer );
        boolean isReverse = ( path[ 0 ][ 0 ] < path[ 1 ][ 0 ] );
        return ( turnAround ^ isReverse ) ? 2 : 3;
    }

    /**
     * The other of the two indices, letting update and draw tell the two keys apart.
     */
    private int getEscapeDirAlt()
    {
        int dir = getEscapeDir();
        if ( 3 == dir )
            return 2;
        return 3;
    }

    /**
     * Moves phase forward only after the interaction has started or DOWN is pressed;
     * delta*1000/1000 equals delta apart from overflow.
     */
    private void stepPhase( int delta )
    {
        if ( phase > 0 || GameCore.instance.wasGameActionDown( Canvas.DOWN ) )
            phase += delta * 1000 / 1000;
    }

    /**
     * -1 when idle.
     */
    public final byte getTargetType()
    {
        return target != null ? target.template.typeId : -1;
    }

    /**
     * Queues command 86 with 0 and snaps to the end of the target's path; unlike cancel it leaves
     * phase as it is.
     */
    public final void cancelTarget()
    {
        GameCore.instance.enqueue( 0, -1, 86, 0, 0 );
        target.getPathPoint( target.pathLength, pos );
    }

    /**
     * True if this game action was held in the previous key snapshot.
     */
    private static boolean wasActionDown( int gameAction )
    {
        return GameCore.instance.wasGameActionDown( gameAction );
    }

    /**
     * Mode 1 walks straight from pos to (x, y); mode 2 ignores x and y; any other value only sets
     * mode.
     */
    public final void setMode( int newMode, int x, int y )
    {
        mode = newMode;
        switch ( mode )
        {
            case 1:
                moveToPoint( x, y );
                break;
            case 2:
                // A null savedPath makes the next updateMode capture the current path as the
                // waypoint list; timer 0 makes it pick a waypoint on its first call with a
                // positive delta, and pathIndex -1 lets any index be chosen.
                savedPath = null;
                timer = 0;
                pathIndex = -1;
                // A positive template.imageIndex fixes the look; otherwise pickUnit chooses one
                // for the type.
                if ( template.imageIndex > 0 )
                    imageIndex = template.imageIndex;
                else
                    imageIndex = GameCore.instance.pickUnit( template.typeId );
                break;
        }
    }

    /**
     * Leaves template null; update and draw read it, so one must be assigned first.
     */
    public Actor()
    {}

    /**
     * Copies the template's mappedIds so that changes on one actor do not alter the shared
     * template.
     */
    public Actor( EffectData templateRef, int id )
    {
        template = templateRef;
        objectId = id;
        if ( template.mappedIds != null )
        {
            extraData = new int[ template.mappedIds.length ];
            System.arraycopy( template.mappedIds, 0, extraData, 0, template.mappedIds.length );
        }
        health = template.maxHealth;
        flags = template.flags;
        elapsed = 0;
        // features must be set before the hasFeature checks below.
        features = template.effectMask;
        // frameSets is assigned before updateFrames so the first animation is looked up in the
        // shared table.
        if ( hasFeature( 8 ) )
            frameSets = GameCore.instance.mapLayers;
        // Loads the base action's animation at once, since baseAction 1 differs from lastAction 0,
        // so draw has frames before the first update.
        if ( hasFeature( 0 ) )
            updateFrames( 0, false );
        // Roaming starts here, but the waypoint list is taken from path on the first updateMode,
        // so readPath has to run before the first update.
        if ( hasFeature( 5 ) )
            setMode( 2, 0, 0 );
    }

    /**
     * The end depends on direction: progress 0 when moving backwards, pathLength when forwards.
     * With pathSpeed 0 it is false even at an end.
     */
    public final boolean isAtPathEnd()
    {
        if ( ( pathSpeed < 0 && pathProgress == 0 ) || ( pathSpeed > 0 && pathProgress == pathLength ) )
            return true;
        return false;
    }

    /**
     * Chebyshev distance: the larger of the x and y gaps, e.g. gaps 3 and -7 give 7. Range tests
     * compare it with twice this radiusX plus the other's.
     */
    public final int distanceTo( Actor other )
    {
        return Math.max( Math.abs( other.pos[ 0 ] - pos[ 0 ] ), Math.abs( other.pos[ 1 ] - pos[ 1 ] ) );
    }

    /**
     * On an action change, or when changed is true, looks the action up in
     * template.actionAnimations (rows of action, animation id, length), takes frames from
     * frameSets or GameCore.getMapLayer and restarts frameTick; if no row matches the old frames
     * stay. Otherwise frameTick moves by animModes: mode 0 loops, mode 1 only wraps without adding
     * delta, mode 2 stops on the last tick.
     */
    public final void updateFrames( int delta, boolean changed )
    {
        if ( getAction() != lastAction || changed )
        {
            for ( int i = 0; i < template.actionAnimations.length; i++ )
                if ( template.actionAnimations[ i ][ 0 ] == getAction() )
                {
                    int animationId = template.actionAnimations[ i ][ 1 ];
                    frames = frameSets == null ? GameCore.instance.getMapLayer( animationId ) : frameSets[ animationId ];
                    frameTick = 0;
                    frameCount = template.actionAnimations[ i ][ 2 ];
                    break;
                }
        }
        else
            switch ( EffectData.animModes[ getAction() ] )
            {
                case 0:
                    frameTick = ( frameTick + delta ) % frameCount;
                    break;
                case 1:
                    frameTick %= frameCount;
                    break;
                case 2:
                    frameTick = Math.min( frameTick + delta, frameCount - 1 );
                    break;
            }
        // The direction frame is recomputed only when heading or action changed. Adding an eighth
        // of a turn (51472) shifts the sectors; with template.value bit 8 clear the index is
        // rounded and wrapped, otherwise truncated. Example with 8 frames and heading 0: (51472*8
        // + 205888) / 411776 = 1, so frame 1.
        if ( frames != null && frames.length != 0 && ( heading != lastHeading || getAction() != lastAction ) )
        {
            // angles are 16.16 fixed-point radians; 411776 is a full turn
            int modAngle = heading + 51472;
            int fullTurn = 411776;
            frameIndex = ( byte ) ( ( 0 == ( template.value & 8 ) ? ( ( modAngle * frames.length + ( fullTurn / 2 ) ) / fullTurn ) % frames.length : ( modAngle * frames.length ) / fullTurn ) );
        }
    }

    /**
     * Checks this frame's move from prevPos to pos against widgets. A clear move returns true with
     * no change. A blocked one puts the actor back at the last clear point, then tries the axes in
     * dirVectors on which the blocked remainder points forward; the first slide that gets anywhere
     * is kept, fully or up to its own last clear point. Returns false after any pushback, and the
     * base action drops to 1 unless a slide went through completely.
     */
    private boolean avoidObstacles()
    {
        int dist = getClearDistance( prevPos, pos, tmpPosD );
        boolean stopped = true;
        if ( dist > 0 )
        {
            // Remainder of the move that could not be made: pos minus the last clear point.
            GameScreen.subVec2( tmpPosG, pos, tmpPosD );
            for ( int i = 0; i < dirVectors.length; i++ )
            {
                // Projection of the remainder on this axis; only axes with a positive share are
                // tried.
                int len = GameScreen.dotVec2( dirVectors[ i ], tmpPosG );
                if ( len > 0 )
                {
                    GameScreen.scaleVec2( tmpPosE, dirVectors[ i ], len );
                    tmpPosF[ 0 ] = tmpPosD[ 0 ] + tmpPosE[ 0 ];
                    tmpPosF[ 1 ] = tmpPosD[ 1 ] + tmpPosE[ 1 ];
                    int d = getClearDistance( tmpPosD, tmpPosF, tmpPosE );
                    // d is the distance left unwalked when blocked and 0 when the slide is clear,
                    // so d < len means at least part of the slide succeeded.
                    if ( d < len )
                    {
                        if ( d == 0 )
                            stopped = false;
                        GameScreen.copyVec3( tmpPosD, tmpPosE );
                        break;
                    }
                }
            }
            moveTo( tmpPosD );
            if ( stopped )
                setBaseAction( 1 );
            return false;
        }
        return true;
    }

    /**
     * Sections run in a fixed order: input movement sets pos, avoidObstacles then undoes blocked
     * parts, and updateFrames runs near the end so it sees the actions chosen earlier in the same
     * frame.
     */
    public final void update( int delta )
    {
        // Snapshot before any movement, so avoidObstacles measures the whole frame's motion.
        GameScreen.copyVec3( prevPos, pos );
        // A temporary action ends when its timer reaches 0, falling back to baseAction.
        if ( actionTimer > 0 )
        {
            actionTimer = Math.max( 0, actionTimer - delta );
            if ( actionTimer == 0 )
                setAction( 0 );
        }
        elapsed += delta;
        if ( blinkPeriod != 0 )
            blinkTimer += delta;
        if ( hasFeature( 2 ) )
        {
            // The interaction and input section is skipped while this actor has flag 4 or
            // GameCore.loadedMode is 55.
            if ( !hasFlag( 4 ) && GameCore.loadedMode != 55 )
            {
                // A new target is searched only between interactions; the first actor in
                // GameCore.actors that passes its type's test wins, so list order decides between
                // candidates.
                if ( phase == 0 )
                {
                    target = null;
                    Vector actors = GameCore.instance.actors;
                    for ( int i = 0; i < actors.size(); i++ )
                    {
                        Actor other = ( Actor ) actors.elementAt( i );
                        boolean canInteract = false;
                        // Candidates need no flag 4 and GameCore idle with its time up; otherwise
                        // canInteract stays false.
                        if ( !other.hasFlag( 4 ) && GameCore.instance.isIdle() && GameCore.instance.isTimeUp() )
                            switch ( other.template.typeId )
                            {
                                case 16:
                                    if ( GameCore.isCelebrating && !GameCore.instance.canPlace( other ) )
                                    {
                                        canInteract = false;
                                        break;
                                    }
                                    // falls through to the hit box check
                                case 4:
                                case 90:
                                    // Inside the other actor's hitBox widened by this radiusX on
                                    // all four sides. Example: other at (100, 50), hitBox (-10,
                                    // -5, 10, 5) and radiusX 4 accept x 86..114 and y 41..59.
                                    if ( other.hitBox != null )
                                    {
                                        if ( pos[ 0 ] >= other.pos[ 0 ] + other.hitBox[ 0 ] - template.radiusX && pos[ 0 ] <= other.pos[ 0 ] + other.hitBox[ 2 ] + template.radiusX
                                                && pos[ 1 ] >= other.pos[ 1 ] + other.hitBox[ 1 ] - template.radiusX && pos[ 1 ] <= other.pos[ 1 ] + other.hitBox[ 3 ] + template.radiusX )
                                            canInteract = true;
                                        break;
                                    }
                                    // Without a hitBox these types are never targets.
                                    canInteract = false;
                                    break;
                                case 5:
                                case 7:
                                case 8:
                                case 9:
                                case 17:
                                case 18:
                                case 23:
                                case 24:
                                case 25:
                                case 41:
                                case 50:
                                case 54:
                                case 81:
                                    // Objects whose imageIndex is focused are not candidates.
                                    if ( !GameCore.instance.isFocused( other.imageIndex ) )
                                    {
                                        canInteract = ( distanceTo( other ) < ( template.radiusX * 2 + other.template.radiusX ) );
                                        // While selectedSlot is set, the skipped object is refused
                                        // while in range; once it is out of range, or another
                                        // object comes in range, the skip is cleared.
                                        if ( -1 != GameCore.instance.selectedSlot )
                                            if ( ( other.objectId == GameCore.instance.selectedSlot ) == canInteract )
                                                canInteract = false;
                                            else
                                                GameCore.instance.selectedSlot = -1;
                                    }
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    // Types 10-13 also need canPlace while isFinishing, types 14
                                    // and 15 the same while isCelebrating.
                                    if ( ( GameCore.isFinishing && !GameCore.instance.canPlace( other ) ) || distanceTo( other ) >= ( template.radiusX * 2 + other.template.radiusX ) )
                                        canInteract = false;
                                    else
                                        canInteract = true;
                                    break;
                                case 14:
                                case 15:
                                    if ( ( GameCore.isCelebrating && !GameCore.instance.canPlace( other ) ) || distanceTo( other ) >= ( template.radiusX * 2 + other.template.radiusX ) )
                                        canInteract = false;
                                    else
                                        canInteract = true;
                                    break;
                                case 53:
                                    // Type 53 ignores distance and follows actorsReady alone.
                                    canInteract = GameCore.actorsReady;
                                    break;
                                case 6:
                                case 44:
                                case 47:
                                case 55:
                                    // The other actor's own shape decides, with this actor's
                                    // radiusX as the probe radius.
                                    canInteract = other.isNear( pos[ 0 ], pos[ 1 ], template.radiusX );
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                    // Need roundFlag; the start of any of these types clears it
                                    // below.
                                    if ( GameCore.instance.roundFlag && distanceTo( other ) < ( template.radiusX * 2 + other.template.radiusX ) )
                                        canInteract = true;
                                    break;
                                case 40:
                                    // Type 40 also waits for the shared useCooldown to run out.
                                    if ( useCooldown == 0 )
                                        if ( distanceTo( other ) < ( template.radiusX * 2 + other.template.radiusX ) )
                                            canInteract = true;
                                    break;
                                default:
                                    canInteract = false;
                                    break;
                            }
                        if ( canInteract )
                        {
                            target = other;
                            break;
                        }
                    }
                }
                // Also true while phase > 0, when the search was skipped and the previous target
                // is kept.
                if ( target != null )
                {
                    // startPhase lets the code below spot a start (0 to positive) or an abort
                    // (positive back to 0) within this frame.
                    int startPhase = phase;
                    // Phase 1000 skips the per-type steps and goes straight to the end handling
                    // below.
                    if ( 1000 != phase )
                    {
                        // An interaction starts on FIRE, or at once for targets with flag 32.
                        if ( phase == 0 && ( GameCore.instance.wasGameActionDown( Canvas.FIRE ) || target.hasFlag( 32 ) ) )
                        {
                            // Starting an interaction stops the walking action.
                            setBaseAction( 1 );
                            switch ( target.template.typeId )
                            {
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 53:
                                    // Placement types start only while one of the three global
                                    // states holds; otherwise phase stays 0.
                                    if ( GameCore.isFinishing || GameCore.isCelebrating || GameCore.actorsReady )
                                    {
                                        GameCore.instance.resetInput();
                                        phase = 1;
                                        timer = 0;
                                    }
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 50:
                                    // Item types stay at phase 0 here; updateItemMenu moves phase
                                    // further down in this frame.
                                    break;
                                case 36:
                                case 37:
                                    // Both branches set phase to 1 right afterwards, so these
                                    // calls matter only for side effects, such as tickWait
                                    // advancing frameTick on UP.
                                    if ( 37 == target.template.typeId )
                                    {
                                        stepPhase( 0 );
                                    }
                                    else
                                    {
                                        tickWait( 0 );
                                    }
                                    phase = 1;
                                    timer = 0;
                                    break;
                                case 44:
                                    // Type 44 opens dialog 2 and is marked finished at once; the
                                    // end handling below resets it in the same frame.
                                    GameCore.instance.openDialog( 2, new Object[ 0 ] );
                                    phase = 1000;
                                    break;
                                default:
                                    // Other types clear input and begin at step 1.
                                    GameCore.instance.resetInput();
                                    phase = 1;
                                    timer = 0;
                                    break;
                            }
                        }
                        // Phase 1 is the first step of each target's state machine; if
                        // tryUse refuses, phase goes back to 0 and the end code below
                        // treats it as cancelled.
                        switch ( target.template.typeId )
                        {
                            // Step 1 calls tryUse with pairTable row 0 and stats 1 and 3-6; on
                            // success the actor faces the target and both play action 7. Step 2
                            // waits for GameCore to be idle, then returns to action 1.
                            case 4:
                            case 81:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        moveTowardPos( target.pos );
                                        setBaseAction( 7 );
                                        target.setAction( 7 );
                                        phase++;
                                        break;
                                    case 2:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            setBaseAction( 1 );
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            // Type 5 hides the actor (flag 16), sets target action 6 and spawns 86
                            // at the target for stats[6]; once idle it shows the actor again
                            // facing away from the target (half a turn, 205888) and waits 1500
                            // before pushback returns.
                            case 5:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        setFeature( 1, false );
                                        phase++;
                                        break;
                                    case 2:
                                        flags |= 16;
                                        target.setBaseAction( 6 );
                                        GameCore.instance.pendingTransition = 2;
                                        GameCore.instance.spawnActorAt( 86, false, 0, target.pos, target.template.stats[ 6 ] );
                                        phase++;
                                        break;
                                    case 3:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            GameCore.instance.pendingTransition = 2;
                                            flags &= ( ~16 );
                                            target.setBaseAction( 1 );
                                            moveTowardPos( target.pos );
                                            heading += 205888;
                                            timer = 1500;
                                            phase++;
                                        }
                                        break;
                                    case 4:
                                        timer -= delta;
                                        if ( timer <= 0 )
                                        {
                                            setFeature( 1, true );
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            // Type 6 waits 500, then moves the actor onto the target (pos and
                            // prevPos, so pushback ignores the jump), hides it, sets target action
                            // 9 and suspends GameCore; when idle the saved position comes back.
                            case 6:
                                switch ( phase )
                                {
                                    case 1:
                                        timer = 500;
                                        phase++;
                                        break;
                                    case 2:
                                        timer -= delta;
                                        if ( timer <= 0 )
                                        {
                                            GameScreen.copyVec3( savedPos, pos );
                                            GameScreen.copyVec3( pos, target.pos );
                                            GameScreen.copyVec3( prevPos, target.pos );
                                            flags |= 16;
                                            target.setBaseAction( 9 );
                                            target.updateFrames( 0, true );
                                            GameCore.instance.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            // The sleep lasts until the next 9:00; that time is
                                            // passed on to tryUse as its duration.
                                            velocity = ( int ) msUntilNine();
                                            GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                    velocity, target.template.stats[ 6 ] );
                                            GameCore.instance.suspended = true;
                                            phase++;
                                        }
                                        break;
                                    case 3:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            GameScreen.copyVec3( pos, savedPos );
                                            GameScreen.copyVec3( prevPos, savedPos );
                                            target.setBaseAction( 1 );
                                            target.updateFrames( 0, true );
                                            flags &= ( ~16 );
                                            GameCore.instance.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            GameCore.instance.suspended = false;
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            // Type 7 plays action 14 until GameCore is idle, then spends one more
                            // frame before returning to action 1.
                            case 7:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        setBaseAction( 14 );
                                        phase++;
                                        break;
                                    case 2:
                                        if ( GameCore.instance.isIdle() )
                                            phase++;
                                        break;
                                    case 3:
                                        setBaseAction( 1 );
                                        phase = 1000;
                                        break;
                                }
                                break;
                            // Type 41 plays action 15 on both with music 7 and skips to step 3.
                            // Type 8 first walks to target.path[1] in mode 1; that walk is
                            // advanced by updateMode, which runs only with feature 3, and step 2
                            // waits for isAtPathEnd before action 15 and music 4.
                            case 8:
                            case 41:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        if ( 41 == target.template.typeId )
                                        {
                                            setBaseAction( 15 );
                                            target.setBaseAction( 15 );
                                            GameScreen.stopMusic();
                                            GameScreen.setPendingMusic( 7 );
                                            phase = 3;
                                        }
                                        else
                                        {
                                            setMode( 1, target.path[ 1 ][ 0 ], target.path[ 1 ][ 1 ] );
                                            phase++;
                                        }
                                        break;
                                    case 2:
                                        if ( isAtPathEnd() )
                                        {
                                            setBaseAction( 15 );
                                            GameScreen.stopMusic();
                                            GameScreen.setPendingMusic( 4 );
                                            phase++;
                                        }
                                        break;
                                    case 3:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            setBaseAction( 1 );
                                            if ( 41 == target.template.typeId )
                                            {
                                                target.setBaseAction( 1 );
                                                GameScreen.stopMusic();
                                            }
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            // Type 9 turns pushback off on every actor, jumps to target.path[1]
                            // with action 25 and, once idle, jumps to the last path point and
                            // turns pushback back on everywhere.
                            case 9:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        GameCore.instance.pendingTransition = 2;
                                        setFeatureForAll( 1, false );
                                        moveTo( target.path[ 1 ] );
                                        setHeading( target.heading );
                                        setBaseAction( 25 );
                                        phase++;
                                        break;
                                    case 2:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            GameCore.instance.pendingTransition = 2;
                                            moveTo( target.path[ target.path.length - 1 ] );
                                            setBaseAction( 1 );
                                            setFeatureForAll( 1, true );
                                            phase = 1000;
                                        }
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
                                switch ( phase )
                                {
                                    case 1:
                                        // The state that allowed the start must still hold; if
                                        // not, the step ends with phase 0.
                                        if ( GameCore.isFinishing || GameCore.isCelebrating || GameCore.actorsReady )
                                        {
                                            int min = 0;
                                            int offset = 0;
                                            // min and offset map the state to action numbers: this
                                            // actor gets offset + (typeId - min) + 1 and the
                                            // target gets offset. Example: isFinishing with type
                                            // 12 gives 27 + 2 + 1 = 30 and 27.
                                            if ( GameCore.isFinishing )
                                            {
                                                min = 10;
                                                offset = 27;
                                            }
                                            else
                                                if ( GameCore.isCelebrating )
                                                {
                                                    min = 14;
                                                    offset = 32;
                                                }
                                                else
                                                    if ( GameCore.actorsReady )
                                                    {
                                                        min = 53;
                                                        offset = 36;
                                                    }
                                            // recordPlacement returns the remaining game time, or
                                            // -1 to refuse.
                                            velocity = GameCore.instance.recordPlacement( target );
                                            if ( -1 == velocity )
                                            {
                                                phase = 0;
                                                break;
                                            }
                                            setFeature( 1, false );
                                            // Saved so step 2 can return the actor after it stands
                                            // at target.path[2].
                                            GameScreen.copyVec3( savedPos, pos );
                                            GameScreen.copyVec3( pos, target.path[ 2 ] );
                                            setHeading( target.heading );
                                            // Type 11 gets its action through enqueue with code 7
                                            // and this objectId instead of a direct setBaseAction.
                                            if ( 11 == target.template.typeId )
                                            {
                                                GameCore.instance.enqueue( 0, objectId, 7, offset + ( target.template.typeId - min ) + 1, 0 );
                                            }
                                            else
                                            {
                                                setBaseAction( offset + ( target.template.typeId - min ) + 1 );
                                            }
                                            target.setBaseAction( offset );
                                            target.updateFrames( 0, true );
                                            GameCore.instance.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            // Type 11 also queues command 113; type 13 spawns 86
                                            // at target.path[3] for velocity converted to real
                                            // time.
                                            if ( 11 == target.template.typeId )
                                                GameCore.instance.enqueue( 0, -1, 113, 0, 0 );
                                            else
                                                if ( 13 == target.template.typeId )
                                                    GameCore.instance.spawnActorAt( 86, false, 0, target.path[ 3 ], ( int ) GameCore.toRealTime( velocity ) );
                                            phase++;
                                        }
                                        else
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        break;
                                    case 2:
                                        // While celebrating or actorsReady, once
                                        // GameCore.activeEffect reaches its path end it takes its
                                        // action and heading from columns 3 and 5 of
                                        // target.path[1].
                                        if ( GameCore.isCelebrating || GameCore.actorsReady )
                                            if ( GameCore.instance.activeEffect.isAtPathEnd() )
                                            {
                                                GameCore.instance.activeEffect.setBaseAction( target.path[ 1 ][ 3 ] );
                                                GameCore.instance.activeEffect.setHeading( target.path[ 1 ][ 5 ] );
                                            }
                                        // velocity counts down in game time; at 0 all actions
                                        // reset, advancePhase runs and the actor returns to
                                        // savedPos.
                                        velocity -= ( int ) GameCore.toGameTime( delta );
                                        if ( velocity <= 0 )
                                        {
                                            setBaseAction( 1 );
                                            target.setBaseAction( 1 );
                                            GameCore.instance.activeEffect.setBaseAction( 1 );
                                            if ( 11 == target.template.typeId )
                                            {
                                                GameCore.instance.handleCommand( -1, 114, 0, 0 );
                                            }
                                            GameCore.instance.advancePhase();
                                            GameScreen.copyVec3( pos, savedPos );
                                            setFeature( 1, true );
                                            target.updateFrames( 0, true );
                                            GameCore.instance.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            // Type 17: step 1 warns through dialog 1 if stats[4] can't be paid and
                            // plays target action 16; step 2 waits out that animation's length,
                            // then opens dialog 0 whose entries 4-7 are 1 only when payable; step
                            // 3 runs once the dialog closes.
                            case 17:
                                switch ( phase )
                                {
                                    case 1:
                                        waitTimer = 0;
                                        if ( !GameCore.instance.canPay( target.template.stats[ 4 ] ) )
                                            GameCore.instance.openDialog( 1, new Object[] { new Integer( 25 ), new Integer( 0 ) } );
                                        target.setBaseAction( 2 + 14 );
                                        phase++;
                                        break;
                                    case 2:
                                        waitTimer += delta;
                                        if ( waitTimer > target.getActionDuration( 2 + 14 ) )
                                        {
                                            int tabs = 1;
                                            if ( !GameCore.instance.canPay( target.template.stats[ 4 ] ) )
                                                tabs = 0;
                                            GameCore.instance.openDialog( 0, new Object[] { new Integer( 0 ), new Integer( 0 ), new Integer( 0 ), new Integer( 0 ), new Integer( tabs ), new Integer( tabs ),
                                                    new Integer( tabs ), new Integer( tabs ), new Integer( 1 ) } );
                                            phase++;
                                        }
                                        break;
                                    case 3:
                                        if ( !GameCore.instance.isDialogOpen() )
                                        {
                                            // Row 0 of pairTable when the wait time is positive,
                                            // else row 1; the cost stats[4] is passed only while
                                            // isFlashing.
                                            int index = ( ( getWaitTime() > 0 ) ? 0 : 1 );
                                            GameCore.instance.tryUse( target.template.pairTable[ index ][ 0 ], target.template.pairTable[ index ][ 1 ], getWaitTime(), target.template.stats[ 3 ], GameCore.isFlashing() ? target
                                                    .template.stats[ 4 ] : 0, target.template.stats[ 5 ], target.template.stats[ 6 ] );
                                            phase = 1000;
                                            target.setBaseAction( 1 );
                                        }
                                        break;
                                }
                                break;
                            // Type 18 follows type 17 without the animation wait; its payable
                            // entries are 2 and 3 and it uses getWaitTimeWithFlag.
                            case 18:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( !GameCore.instance.canPay( target.template.stats[ 4 ] ) )
                                            GameCore.instance.openDialog( 1, new Object[] { new Integer( 25 ), new Integer( 0 ) } );
                                        phase++;
                                        break;
                                    case 2:
                                        int tab = 1;
                                        if ( !GameCore.instance.canPay( target.template.stats[ 4 ] ) )
                                            tab = 0;
                                        GameCore.instance.openDialog( 0, new Object[] { new Integer( 0 ), new Integer( 0 ), new Integer( tab ), new Integer( tab ), new Integer( 0 ), new Integer( 0 ),
                                                new Integer( 0 ), new Integer( 0 ), new Integer( 1 ) } );
                                        phase++;
                                        break;
                                    case 3:
                                        if ( !GameCore.instance.isDialogOpen() )
                                        {
                                            int index = ( ( getWaitTimeWithFlag() > 0 ) ? 0 : 1 );
                                            GameCore.instance.tryUse( target.template.pairTable[ index ][ 0 ], target.template.pairTable[ index ][ 1 ], getWaitTimeWithFlag(), target.template.stats[ 3 ],
                                                    GameCore.isFlashing() ? target.template.stats[ 4 ] : 0, target.template.stats[ 5 ], target.template.stats[ 6 ] );
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            case 23:
                            case 24:
                            case 25:
                            case 50:
                                // updateItemMenu returns how much to change phase by, which may be
                                // negative; the clamp below keeps it within 0..1000.
                                phase += GameCore.instance.updateItemMenu( target );
                                break;
                            // Type 36 only lets tickWait change phase after the start.
                            case 36:
                                if ( phase > 0 )
                                    tickWait( delta );
                                break;
                            case 37:
                                stepPhase( delta );
                                break;
                            // Type 38 advances phase from delta and target.pathLength; LEFT and
                            // RIGHT shift velocity by 600, which the balance code below turns into
                            // movement of timer.
                            case 38:
                                if ( phase > 0 )
                                {
                                    int travel = GameScreen.fixedDiv( 131072000, target.pathLength );
                                    int speed = delta * ( travel / 1000 );
                                    phase += ( speed >> 16 );
                                    if ( wasActionDown( Canvas.LEFT ) )
                                        velocity -= 600;
                                    if ( wasActionDown( Canvas.RIGHT ) )
                                        velocity += 600;
                                }
                                break;
                            case 39:
                                if ( phase > 0 )
                                {
                                    // Unless a key below overrides it, the target's wanted
                                    // amplitude goes back to 65536 each frame.
                                    target.phase = 65536;
                                    // Done when the target's amplitude has reached its full path
                                    // length, its swing offset is past a third of that length and
                                    // its velocity exceeds its timer.
                                    if ( target.timer == target.pathLength && target.pathProgress > ( target.pathLength / 3 ) && target.velocity > target.timer )
                                    {
                                        phase = 1000;
                                    }
                                    else
                                    {
                                        int[] keys = GameCore.menuOrder;
                                        // Holding or having pressed the escape key asks for the
                                        // full amplitude; the other key asks for half the current
                                        // amplitude.
                                        if ( isActionDown( keys[ target.getEscapeDir() ] ) || wasActionDown( keys[ target.getEscapeDir() ] ) )
                                            target.phase = target.pathLength;
                                        if ( isActionDown( keys[ target.getEscapeDirAlt() ] ) || wasActionDown( keys[ target.getEscapeDirAlt() ] ) )
                                            target.phase = ( int ) target.timer / 2;
                                        // frameTick shows the last tick when the input direction
                                        // lies within a quarter turn (102944) of heading on either
                                        // side, else the first.
                                        int dir = GameCore.instance.getDirectionAngle();
                                        if ( Integer.MIN_VALUE != dir )
                                            frameTick = ( Math.abs( GameScreen.angleDelta( dir, heading ) ) < 102944 ? frameCount - 1 : 0 );
                                    }
                                }
                                break;
                            case 40:
                                switch ( phase )
                                {
                                    case 1:
                                        GameCore.instance.openDialog( 3, new Object[] {} );
                                        phase++;
                                        break;
                                    case 2:
                                        if ( !GameCore.instance.isDialogOpen() )
                                            phase = 1000;
                                        break;
                                }
                                break;
                            // Type 47 checks availability, then calls tryUse; command 26 is queued
                            // with 0 when the actor moves to target.path[0] and with 1 when it
                            // leaves to target.path[1].
                            case 47:
                                switch ( phase )
                                {
                                    case 1:
                                        if ( GameCore.instance.isAvailable( target.template.pairTable[ 0 ][ 0 ] ) )
                                        {
                                            GameCore.instance.openDialog( 1, new Object[] { new Integer( 2 ), new Integer( 0 ) } );
                                            phase++;
                                        }
                                        else
                                        {
                                            GameCore.instance.openDialog( 1, new Object[] { new Integer( 9 ), new Integer( 0 ) } );
                                            phase = 0;
                                        }
                                        break;
                                    case 2:
                                        if ( GameCore.instance.tryUse( target.template.pairTable[ 0 ][ 0 ], target.template.pairTable[ 0 ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ],
                                                target.template.stats[ 5 ], target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        GameCore.instance.enqueue( 0, -1, 26, 0, 0 );
                                        setBaseAction( 26 );
                                        moveTo( target.path[ 0 ] );
                                        setHeading( target.heading );
                                        GameCore.instance.updateBounds();
                                        GameCore.instance.pendingTransition = 2;
                                        phase++;
                                        break;
                                    case 3:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            GameCore.instance.enqueue( 0, -1, 26, 1, 0 );
                                            setBaseAction( 1 );
                                            moveTo( target.path[ 1 ] );
                                            GameCore.instance.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            phase = 1000;
                                        }
                                        break;
                                }
                                break;
                            case 54:
                                switch ( phase )
                                {
                                    case 1:
                                        GameCore.instance.openDialog( 6, null );
                                        phase++;
                                        break;
                                    case 2:
                                        if ( !GameCore.instance.isDialogOpen() )
                                            phase = 1000;
                                        break;
                                }
                                break;
                            // Type 90 is a destination choice: step 1 opens dialog 18 with this
                            // actor, step 2 waits until targetChoice is not -1 and keeps it in
                            // velocity as a pairTable row.
                            case 90:
                                int last = target.path.length - 1;
                                GameCore renderer = GameCore.instance;
                                int[][] travelInfo = target.template.pairTable;
                                switch ( phase )
                                {
                                    case 1:
                                        choices = renderer.createEntryCursor( 0 );
                                        phase++;
                                        renderer.openDialog( 18, new Object[] { this } );
                                        break;
                                    case 2:
                                        int choice = renderer.targetChoice;
                                        if ( -1 != choice )
                                        {
                                            velocity = choice;
                                            choices = null;
                                            phase++;
                                            renderer.runActionById( 18 );
                                        }
                                        break;
                                    case 3:
                                        if ( renderer.tryUse( travelInfo[ velocity ][ 0 ], travelInfo[ velocity ][ 1 ], target.template.stats[ 1 ], target.template.stats[ 3 ], target.template.stats[ 4 ], target.template.stats[ 5 ],
                                                target.template.stats[ 6 ] ) == false )
                                        {
                                            phase = 0;
                                            break;
                                        }
                                        setFeature( 1, false );
                                        // Swaps this position with the target's last path point
                                        // through tmpPosA; step 5 swaps again, restoring both.
                                        GameScreen.copyVec3( tmpPosA, pos );
                                        GameScreen.copyVec3( pos, target.path[ last ] );
                                        GameScreen.copyVec3( target.path[ last ], tmpPosA );
                                        moveTowardPos( target.path[ 0 ] );
                                        setBaseAction( 5 );
                                        renderer.updateBounds();
                                        GameCore.instance.pendingTransition = 2;
                                        phase++;
                                        break;
                                    case 4:
                                        int track;
                                        // Music and target action both use 10 + choice, e.g.
                                        // choice 2 gives 12.
                                        GameScreen.setPendingMusic( track = 10 + velocity );
                                        target.setAction( track );
                                        phase++;
                                        break;
                                    case 5:
                                        if ( GameCore.instance.isIdle() )
                                        {
                                            GameScreen.copyVec3( tmpPosA, pos );
                                            GameScreen.copyVec3( pos, target.path[ last ] );
                                            GameScreen.copyVec3( target.path[ last ], tmpPosA );
                                            setBaseAction( 1 );
                                            renderer.updateBounds();
                                            GameCore.instance.pendingTransition = 2;
                                            phase++;
                                        }
                                        break;
                                    case 6:
                                        phase++;
                                        break;
                                    case 7:
                                        GameScreen.stopMusic();
                                        setFeature( 1, true );
                                        phase = 1000;
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // The clamp also turns a negative updateItemMenu result into 0, which the
                        // end handling treats as an abort.
                        phase = Math.max( 0, Math.min( 1000, phase ) );
                        // Runs once, in the frame the interaction starts.
                        if ( phase > 0 && startPhase == 0 )
                        {
                            switch ( target.template.typeId )
                            {
                                // Item types freeze the target (speed 0, mode 0), turn the two to
                                // face each other unless the target plays action 8, and open the
                                // item session.
                                case 23:
                                case 24:
                                case 25:
                                case 50:
                                    setBaseAction( 1 );
                                    target.pathSpeed = 0;
                                    target.mode = 0;
                                    switch ( target.getAction() )
                                    {
                                        case 8:
                                            break;
                                        default:
                                            target.setBaseAction( 1 );
                                            target.moveTowardPos( pos );
                                            break;
                                    }
                                    moveTowardPos( target.pos );
                                    GameCore.instance.startItemUse();
                                    GameCore.instance.clearSavedParts();
                                    break;
                                case 36:
                                case 37:
                                    GameCore.instance.roundFlag = false;
                                    setFeature( 1, false );
                                    break;
                                // Type 38 faces along the start of the target path and begins just
                                // off centre: velocity is 18 or -18 from randomInt(100), so timer
                                // is 518 or 482.
                                case 38:
                                    GameCore.instance.roundFlag = false;
                                    setBaseAction( 20 );
                                    setHeading( target.getPathAngle( 0 ) );
                                    setFeature( 1, false );
                                    phase = 1;
                                    velocity = ( GameScreen.randomInt( 100 ) > 49 ? 18 : -18 );
                                    timer = 500 + velocity;
                                    setFeature( 1, false );
                                    break;
                                // Type 39 links back (target.target = this) so the target's rope
                                // update carries this actor, and runs the target once with delta 0
                                // to place it.
                                case 39:
                                    GameCore.instance.roundFlag = false;
                                    phase = 1;
                                    target.target = this;
                                    setBaseAction( 21 );
                                    setHeading( target.getPathAngle( 0 ) );
                                    target.update( 0 );
                                    setFeature( 1, false );
                                    break;
                                case 47:
                                    setFeature( 1, false );
                                    break;
                            }
                        }
                    }
                    if ( target != null )
                    {
                        switch ( target.template.typeId )
                        {
                            case 23:
                            case 24:
                            case 25:
                            case 50:
                                GameCore.instance.moveCursor();
                                break;
                            // Completes above 600, playing action 19 and queueing 86 with 1; the
                            // actor sits on the target path at phase/1000 of its length, e.g.
                            // phase 300 on length 800 gives 240.
                            case 36:
                                if ( phase > 0 )
                                {
                                    setBaseAction( 18 );
                                    if ( phase > 600 )
                                    {
                                        phase = 1000;
                                        setAction( 19 );
                                        GameCore.instance.enqueue( 0, -1, 86, 1, 0 );
                                    }
                                    target.getPathPoint( ( phase * target.pathLength ) / 1000, pos );
                                }
                                break;
                            // Type 37 starts action 19 below 400; while that action runs, phase is
                            // pinned at 400 and the actor stays at the path start. Reaching 1000
                            // queues 86 with 1.
                            case 37:
                                if ( phase > 0 )
                                {
                                    setBaseAction( 18 );
                                    if ( phase < 400 )
                                        setAction( 19 );
                                    if ( phase >= 1000 )
                                        GameCore.instance.enqueue( 0, -1, 86, 1, 0 );
                                    int progress = phase;
                                    if ( action == 19 )
                                    {
                                        phase = 400;
                                        progress = 0;
                                    }
                                    target.getPathPoint( ( progress * target.pathLength ) / 1000, pos );
                                }
                                break;
                            // Balance: timer is the bar position with 500 as centre. velocity
                            // drifts by 21 (600/28) per frame toward the side the bar is on, is
                            // capped at 600 in the sign it had before the drift, and moves timer
                            // by delta*velocity/1000; e.g. timer 518 and velocity 18 give velocity
                            // 39 and, with delta 100, timer 521. Leaving 0..1000 fails with phase
                            // 0, phase 1000 succeeds, and both queue 82 with 0 or 1.
                            case 38:
                                if ( phase > 0 )
                                {
                                    int duration = 28;
                                    if ( timer >= 500 )
                                        duration = -28;
                                    int sign = ( velocity > 0 ? 1 : -1 );
                                    velocity -= ( 600 / duration );
                                    if ( Math.abs( velocity ) > 600 )
                                        velocity = 600 * sign;
                                    timer += ( delta * velocity / 1000 );
                                    if ( timer < 0 || timer > 1000 )
                                        phase = 0;
                                    target.getPathPoint( ( phase * target.pathLength ) / 1000, pos );
                                    if ( phase == 0 || 1000 == phase )
                                        GameCore.instance.enqueue( 0, -1, 82, phase == 0 ? 0 : 1, 0 );
                                }
                                break;
                            case 39:
                                if ( phase == 1000 )
                                    releaseTarget( true );
                                break;
                            // Type 55 compares bits 8-15 of target.flags minus 1 with
                            // getCurrentDay, e.g. 0x0300 matches day 2; a match ends with command
                            // 0 carrying the target's id, otherwise phase becomes 2 and command 46
                            // is queued.
                            case 55:
                                switch ( phase )
                                {
                                    case 1:
                                        int dayPlusOne = ( target.flags & 0x0000FF00 ) >> 8;
                                        if ( GameCore.instance.getCurrentDay() == ( dayPlusOne - 1 ) )
                                        {
                                            phase = 0;
                                            GameCore.instance.enqueue( 0, -1, 0, target.objectId, 0 );
                                        }
                                        else
                                        {
                                            phase = 2;
                                            GameCore.instance.enqueue( 0, -1, 46, 0, 0 );
                                        }
                                        break;
                                }
                                break;
                        }
                        // Finished, or aborted in this frame.
                        if ( phase == 1000 || ( phase == 0 && startPhase > 0 ) )
                        {
                            switch ( target.template.typeId )
                            {
                                // Item targets go back to roaming at template speed.
                                case 23:
                                case 24:
                                case 25:
                                case 50:
                                    GameCore.instance.resetItemMenu();
                                    GameCore.instance.restoreSavedParts();
                                    switch ( target.getAction() )
                                    {
                                        case 8:
                                            break;
                                        default:
                                            target.syncHeading();
                                            break;
                                    }
                                    target.pathSpeed = target.template.speed;
                                    target.mode = 2;
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                    GameCore.instance.roundFlag = false;
                                    // falls through
                                case 40:
                                case 47:
                                    if ( phase == 0 )
                                        useCooldown = 0;
                                    else
                                        useCooldown = 2000;
                                    setFeature( 1, true );
                                    break;
                            }
                            // Clearing target makes the next frame search again.
                            phase = 0;
                            timer = 0;
                            target = null;
                        }
                    }
                }
                // Direction input moves the actor only when idle with a non-zero template speed;
                // the step is speed*delta/1000 along the input angle, e.g. speed 120 and delta 50
                // give 6 units.
                if ( phase == 0 && template.speed != 0 )
                {
                    int dir = GameCore.instance.getDirectionAngle();
                    if ( Integer.MIN_VALUE != dir && !hasFlag( 256 ) )
                    {
                        setHeading( dir );
                        GameScreen.storeSinCos( dir, template.speed * delta / 1000 );
                        setPosition( pos[ 0 ] + GameScreen.resultX, pos[ 1 ] + GameScreen.resultY, pos[ 2 ] );
                        setBaseAction( 2 );
                    }
                    else
                    {
                        setBaseAction( 1 );
                    }
                }
                // One countdown shared by all actors, ticked each time this section runs.
                useCooldown = Math.max( 0, useCooldown - delta );
            }
        }
        // Pushback runs after all movement of this frame, so blocked moves are undone before
        // drawing.
        if ( hasFeature( 1 ) )
            avoidObstacles();
        if ( hasFeature( 3 ) )
            updateMode( delta );
        if ( hasFeature( 6 ) )
            interactWithPlayer();
        if ( hasFeature( 7 ) )
            updateMotion( delta );
        if ( hasFeature( 0 ) )
            updateFrames( delta, false );
        // Opener: timer is openness 0..1000 moved by velocity per 1000 delta units, e.g. 800 with
        // delta 100 adds 80; at either end it is clamped and velocity is zeroed.
        if ( hasFeature( 9 ) && velocity != 0 && delta != 0 )
        {
            timer = timer + ( velocity * delta / 1000 );
            if ( timer <= 0 || timer >= 1000 )
            {
                timer = Math.min( 1000, Math.max( 0, timer ) );
                velocity = 0;
            }
        }
        // Saved for change detection in the next updateFrames.
        lastAction = getAction();
        lastHeading = heading;
    }

    /**
     * Moves and sets prevPos too, so pushback sees no movement.
     */
    public final void teleportTo( int[] position )
    {
        moveTo( position );
        GameScreen.copyVec3( prevPos, pos );
    }

    /**
     * Draws a bubble sprite 33 px above the projected position (less yOffs) with centred text;
     * with color set, text and optional box follow the blink phase: yellow text and the box raised
     * by 1 px.
     */
    public static void drawLabel( PixelCanvas g, Actor actor, int font, String text, boolean color, boolean yellowBox, int yOffs )
    {
        int x = GameCore.projectX( actor.pos );
        int y = GameCore.projectY( actor.pos ) - yOffs;
        boolean colorFlag = color ? GameCore.instance.isBlinkPhase() : false;
        GameScreen.drawSprite( g, 5412, x, y - 33 );
        GameScreen.drawText( g, text, font, x, y - 33, 3, colorFlag ? 0xFFFF00 : 0xFFFFFF );
        if ( yellowBox )
            GameScreen.drawSprite( g, 5381, x, y + ( colorFlag ? -1 : 0 ) );

    }

    /**
     * Icon 20 px right of the actor's screen position, with colour index 1 when blinking, 0 when
     * color is set otherwise, 2 when color is false. A non-zero timeLeft up to 1000 adds a bar 15
     * px higher whose filled rectangle is 39 - timeLeft*39/1000 px tall, e.g. 500 gives 20.
     */
    private void drawStatus( PixelCanvas g, int symbol, int timeLeft, boolean color, boolean drawBar )
    {
        getPosition( tmpPosE, 1 );
        int x = tmpPosE[ 0 ] + 20;
        int y = tmpPosE[ 1 ];
        target.getPosition( tmpPosE, 1 );
        int colorFlag = ( color ? GameCore.instance.isBlinkPhase() : false ) ? 1 : color ? 0 : 2;
        GameCore.drawSlotIcon( g, x, y, symbol, ( colorFlag ) );
        if ( timeLeft == 0 )
            return;
        final int MAX_BAR = 1000;
        final int BAR_HEIGHT = 39;
        y -= 15;
        GameScreen.drawSprite( g, 8195, x - 6, y );
        g.color = 4368943;
        g.fillRect( x - 4, y - BAR_HEIGHT - 1, 8, BAR_HEIGHT - ( timeLeft * BAR_HEIGHT / MAX_BAR ) );
    }

    /**
     * Phase decays by 200 per second; each UP press adds 100 and moves the animation on by one
     * sub-frame. Phase never drops below 1, so the interaction cannot cancel itself.
     */
    private void tickWait( int delta )
    {
        phase = phase - ( delta * 200 / 1000 );
        if ( GameCore.instance.wasGameActionDown( Canvas.UP ) )
        {
            phase += 100;
            // One sprite step is frameCount divided by the current direction row's length, e.g.
            // 600 / 3 = 200.
            frameTick += ( frameCount / frames[ frameIndex ].length );
        }
        if ( phase < 1 )
            phase = 1;
    }

    /**
     * Puts the actor at the end of the target path, clears the target's back link and queues 84
     * with 1 or 0 from swap; phase and target of this actor are left to the caller.
     */
    private void releaseTarget( boolean swap )
    {
        target.getPathPoint( target.pathLength, pos );
        target.target = null;
        setBaseAction( 1 );
        GameCore.instance.enqueue( 0, -1, 84, swap ? 1 : 0, 0 );
    }

    /**
     * Starts a temporary action lasting its animation length, at least 1, so update's countdown
     * always reaches 0 and ends it; the timer restarts even when the same action is set again.
     * Action 0 ends the temporary action without touching the timer. Flag bits are swapped as in
     * setBaseAction.
     */
    public final void setAction( int action )
    {
        if ( locked )
            return;
        if ( action != 0 )
            actionTimer = Math.max( 1, getActionDuration( action ) );
        if ( action != this.action )
        {
            if ( this.action != 0 )
                flags &= ( ~EffectData.actionFlagBits[ this.action ] );
            this.action = action;
            if ( this.action != 0 )
                flags |= EffectData.actionFlagBits[ this.action ];
        }
    }

    /**
     * Length column of the first matching row; 0 when the action has no animation.
     */
    public final int getActionDuration( int actionId )
    {
        for ( int i = 0; i < template.actionAnimations.length; i++ )
            if ( actionId == template.actionAnimations[ i ][ 0 ] )
                return template.actionAnimations[ i ][ 2 ];
        return 0;
    }

    /**
     * Same direction formula as updateFrames, applied to the row count of GameCore's tile block
     * (0, 0) rather than this actor's frames.
     */
    public final int getSpriteFrame( int id )
    {
        short[][] frames = GameCore.instance.getTileBlock( ( short ) 0, 0 );
        if ( frames != null && frames.length != 0 )
        {
            int modAngle = heading + 51472;
            int fullTurn = 411776;
            return 0 == ( template.value & 8 ) ? ( ( modAngle * frames.length + ( fullTurn / 2 ) ) / fullTurn ) % frames.length : ( modAngle * frames.length ) / fullTurn;
        }
        return 0;
    }

    /**
     * Interpolates inside the segment found as in getPathAngle, using the two rows' cumulative
     * lengths as the range. Example: lengths 0, 10, 30 and progress 20 give the midpoint of rows 1
     * and 2. Progress past the end leaves out unchanged.
     */
    private void getPathPoint( int progress, int[] out )
    {
        for ( int i = 1; i < path.length; i++ )
            if ( progress <= path[ i ][ 4 ] )
            {
                GameScreen.lerpVec3( out, path[ i - 1 ], path[ i ], path[ i - 1 ][ 4 ], path[ i ][ 4 ], progress );
                return;
            }
    }

    /**
     * Applies one command to this actor; every path returns true.
     */
    public final boolean onEvent( int event, int param1, int param2 )
    {
        switch ( event )
        {
            case 7:
                // Ignored with flag 4. param2 0 sets the base action, otherwise a temporary one;
                // with feature 0 the frames reload at once.
                if ( ( flags & 4 ) == 0 )
                {
                    if ( param2 == 0 )
                        setBaseAction( param1 );
                    else
                        setAction( param1 );
                    if ( hasFeature( 0 ) )
                        updateFrames( 0, true );
                }
                break;
            case 12:
                EffectData newTemplate = GameCore.instance.getTemplate( param1 );
                if ( newTemplate != null )
                {
                    template = newTemplate;
                    // lastAction 0 forces the next updateFrames to reload from the new template.
                    lastAction = 0;
                }
                break;
            case 13:
                // Tile coordinates to world through isoX and isoY; z becomes 0.
                setPosition( GameCore.isoX( param1, param2 ), GameCore.isoY( param1, param2 ), 0 );
                break;
            case 5:
                flags |= param1;
                break;
            case 6:
                flags &= ( ~param1 );
                break;
            case 8:
                setMode( 1, GameCore.isoX( param1, param2 ), GameCore.isoY( param1, param2 ) );
                break;
            case 14:
                group = ( byte ) param1;
                break;
            case 15:
                locked = param1 != 0;
                break;
            case 2:
                blinkPeriod = param1;
                blinkTimer = 0;
                break;
            case 16:
                path = null;
                setBaseAction( 1 );
                break;
            case 9:
                setHeading( param1 );
                break;
            case 4:
                // param1 is a percentage of maxHealth, e.g. -30 on maxHealth 50 gives -15. Gains
                // are capped at maxHealth; losses need health above 0 and no flag 1.
                int increment = ( param1 * template.maxHealth ) / 100;
                short oldHealth = health;
                if ( increment >= 0 )
                    health = ( short ) Math.min( health + increment, template.maxHealth );
                else if ( health > 0 && !hasFlag( 1 ) )
                {
                    health = ( short ) Math.max( 0, health + increment );
                    // Death sets flags 2 and 4, spawns the link copy, plays action 23, queues two
                    // follow-up commands and reports the actor through markActorGone.
                    if ( health == 0 )
                    {
                        health = 0;
                        flags |= 4;
                        flags |= 2;
                        if ( -1 != linkId )
                        {
                            GameCore.instance.spawnActorCopy( linkId, false, 0, this );
                            linkId = -1;
                        }
                        setBaseAction( 23 );
                        GameCore.instance.enqueue( 1000, objectId, 2, 100, 0 );
                        GameCore.instance.enqueue( 2000, -1, 0, objectId, 0 );
                        GameCore.instance.markActorGone( this );
                    }
                }
                if ( oldHealth == health )
                {
                }
                break;
            default:
                // Other events: with feature 9, event 1 starts the opener moving, toward 1000 for
                // param1 0 and toward 0 otherwise.
                if ( hasFeature( 9 ) )
                {
                    boolean handled = false;
                    switch ( event )
                    {
                        case 1:
                            velocity = ( param1 == 0 ? 800 : -800 );
                            handled = true;
                            break;
                    }
                    if ( handled )
                        return true;
                }
                return true;
        }
        return true;
    }

    /**
     * Releases without the swap flag.
     */
    public final void stop()
    {
        releaseTarget( false );
    }

    /**
     * radiusX <= 0 is never near. Shape 0 is a circle: true when approxLength of the gap is below
     * radiusX + radius. Shape 1 needs the box of half-sizes radiusX, radiusY to overlap the square
     * of half-size radius around the point with positive area, e.g. box at (0, 0) with 10 and 5
     * and point (12, 0) radius 3 overlap in x 9..10. Other shapes are never near.
     */
    public final boolean isNear( int x, int y, int radius )
    {
        if ( template.radiusX <= 0 )
            return false;
        switch ( template.shape )
        {
            case 0:
                if ( GameScreen.approxLength( x - pos[ 0 ], y - pos[ 1 ] ) >= ( template.radiusX + radius ) )
                    return false;
                return true;
            case 1:
                int lx = Math.max( pos[ 0 ] - template.radiusX, x - radius );
                int rx = Math.min( pos[ 0 ] + template.radiusX, x + radius );
                int ly = Math.max( pos[ 1 ] - template.radiusY, y - radius );
                int ry = Math.min( pos[ 1 ] + template.radiusY, y + radius );
                if ( lx < rx && ly < ry )
                    return true;
                return false;
        }
        ;
        return false;
    }

    /**
     * Rope swing. phase is the wanted amplitude (65536 when unset) and timer moves toward it by
     * 87162 per 1000 delta units; velocity advances the swing and wraps at twice the amplitude.
     * cos(angle*half turn - quarter turn) equals the sine of that angle, and pathProgress becomes
     * sine * amplitude/2, the signed offset from the path midpoint.
     */
    private void updateMotion( int delta )
    {
        if ( phase == 0 )
            phase = 65536;
        int acceleration = 81920;
        if ( timer < phase )
            timer = Math.min( phase, timer + ( delta * 87162 / 1000 ) );
        else
        {
            if ( timer > phase )
                timer = Math.max( phase, timer - ( delta * 87162 / 1000 ) );
            // Slower gain while the amplitude shrinks.
            acceleration = 54613;
        }
        if ( 0 != timer )
        {
            int amplitude = ( int ) timer;
            velocity = velocity + ( GameScreen.fixedMul( amplitude, acceleration ) * delta / 1000 );
            velocity = ( int ) ( velocity % ( timer << 1 ) );
            int angle = GameScreen.fixedDiv( velocity, amplitude );
            int sine = GameScreen.cosOf( GameScreen.fixedMul( 205888, angle ) - 102944 );
            pathProgress = GameScreen.fixedMul( sine, amplitude / 2 );
        }
        // savedPos holds the swinging end point
        getMidPos( tmpPosA );
        // Swing point: the path midpoint plus the current offset.
        getPathPoint( this.pathLength / 2 + this.pathProgress, tmpPosB );
        GameScreen.subVec2( savedPos, tmpPosB, tmpPosA );
        int dist = GameScreen.vectorLength( savedPos );
        // Puts the rope end ropeData[0] away from the pivot in the direction of the swing point.
        GameScreen.lerpVec3( savedPos, tmpPosA, tmpPosB, 0, dist, template.ropeData[ 0 ] * 3 / 3 );
        // A rider linked by a type 39 interaction is carried to the rope end.
        if ( target != null )
            target.moveTo( this.savedPos );
    }

    /**
     * Builds a two-row path from pos to (x, y) at the current z; the last row's heading is the
     * direction of travel, so updateMode leaves the actor facing the way it walked. pathSpeed
     * becomes template.speed and the actor faces the first segment.
     */
    public final void moveToPoint( int x, int y )
    {
        int[][] destinations = new int[][] { { x, y } };
        path = new int[ destinations.length + 1 ][ 6 ];
        path[ 0 ][ 0 ] = pos[ 0 ];
        path[ 0 ][ 1 ] = pos[ 1 ];
        path[ 0 ][ 2 ] = pos[ 2 ];
        path[ 0 ][ 3 ] = 1;
        for ( int i = 0; i < destinations.length; i++ )
        {
            path[ i + 1 ][ 0 ] = destinations[ i ][ 0 ];
            path[ i + 1 ][ 1 ] = destinations[ i ][ 1 ];
            path[ i + 1 ][ 2 ] = pos[ 2 ];
            path[ i + 1 ][ 3 ] = 1;
        }
        computePathLengths();
        pathSpeed = template.speed;
        path[ destinations.length ][ 5 ] = getPathAngle( pathLength );
        setHeading( getPathAngle( 0 ) );
    }

    public final boolean hasFeature( int bit )
    {
        if ( ( features & ( 1 << bit ) ) == 0 )
            return false;
        return true;
    }

    /**
     * Four ints in order min x, min y, max x, max y, offsets from pos used by the hitBox test in
     * update.
     */
    public final void readHitBox( DataInputStream data ) throws IOException
    {
        hitBox = new int[ 4 ];
        hitBox[ 0 ] = data.readInt();
        hitBox[ 1 ] = data.readInt();
        hitBox[ 2 ] = data.readInt();
        hitBox[ 3 ] = data.readInt();
    }

    /**
     * Moves by pathSpeed*delta/1000, clamped to 0..pathLength, and places pos on the path; e.g.
     * speed -60 and delta 100 move back 6. Returns whether the end in the travel direction is
     * reached; speed 0 returns false.
     */
    private boolean advancePath( int delta )
    {
        if ( pathSpeed == 0 )
            return false;
        pathProgress = Math.max( 0, Math.min( pathLength, pathProgress + ( pathSpeed * delta / 1000 ) ) );
        getPathPoint( pathProgress, pos );
        return isAtPathEnd();
    }

    private void updateMode( int delta )
    {
        switch ( mode )
        {
            case 1:
                // Mode 1 walks with action 2; on arrival it faces the last row's heading, drops
                // the path and returns to mode 0. Paths with more than two rows turn at each
                // corner.
                if ( path != null )
                {
                    setBaseAction( 2 );
                    if ( advancePath( delta ) )
                    {
                        setBaseAction( 1 );
                        setHeading( path[ path.length - 1 ][ 5 ] );
                        path = null;
                        mode = 0;
                    }
                    else
                        if ( path.length > 2 )
                            syncHeading();
                }
                break;
            // Mode 2: timer below 0 means walking; otherwise it counts down the pause at a
            // waypoint.
            case 2:
                if ( savedPath == null )
                    savedPath = path;
                if ( savedPath != null )
                {
                    if ( timer < 0 )
                    {
                        if ( pathSpeed != 0 )
                            setBaseAction( 2 );
                        // At a waypoint with action -1 the actor queues command 0 with its
                        // objectId; otherwise it takes the waypoint's heading in eighths of a turn
                        // (e.g. 2 gives 102944) and action, then pauses 4000 plus randomInt(4000).
                        if ( advancePath( delta ) )
                        {
                            if ( -1 == savedPath[ pathIndex ][ 3 ] )
                                GameCore.instance.enqueue( 0, -1, 0, objectId, 0 );
                            else
                            {
                                if ( -1 != savedPath[ pathIndex ][ 5 ] )
                                    setHeading( savedPath[ pathIndex ][ 5 ] * 51472 );
                                setBaseAction( savedPath[ pathIndex ][ 3 ] );
                            }
                            timer = 4000 + GameScreen.randomInt( 4000 );
                        }
                    }
                    else
                        if ( timer - delta < 0 )
                        {
                            // pick another point; removal points only after two minutes
                            int i;
                            do
                            {
                                i = GameScreen.randomInt( savedPath.length );
                            }
                            while ( pathIndex == i || ( -1 == savedPath[ i ][ 3 ] && elapsed < 120000 ) );
                            pathIndex = i;
                            moveToPoint( savedPath[ pathIndex ][ 0 ], savedPath[ pathIndex ][ 1 ] );
                        }
                    timer -= delta;
                }
                break;
        }
    }

    /**
     * Sign behaviour: near the player it shows the highlighted state, and FIRE enters the sign's
     * level after checking its cooldown and quest.
     */
    private void interactWithPlayer()
    {
        final int ACTION_TYPE = 1;
        final int ACTION_TAB = 0;
        // The player is the actor found by background 35; its radius widens the range test.
        Actor player = GameCore.instance.findActorByBackground( 35 );
        if ( distanceTo( player ) < ( template.radiusX * 2 + player.template.radiusX ) )
        {
            setHighlighted( true );
            // With hasCapacity true the sign highlights but FIRE does nothing.
            if ( GameCore.instance.hasCapacity() )
                return;
            if ( GameCore.instance.wasGameActionDown( Canvas.FIRE ) )
            {
                if ( template.mode == 5 )
                {
                    // Mode 5 refuses while the kind 5 wait is under two hours (7,200,000 ms),
                    // showing dialog 19 with the time left; it then needs the active task's event
                    // to exist and refuses when that event is inactive while GameCore is busy.
                    long timeUntilReset = GameCore.instance.getTimeUntilNext( ( byte ) 5 );
                    if ( timeUntilReset < ( 120 * 60 * 1000 ) )
                    {
                        GameCore.instance.openDialog( 19, new Object[] { new Long( timeUntilReset ) } );
                        return;
                    }
                    boolean blocked = false;
                    SaveData quest = GameCore.instance.findEventById( GameCore.instance.activeTask );
                    if ( quest == null )
                    {
                        blocked = true;
                    }
                    else
                        if ( !quest.active && GameCore.instance.isBusy() )
                        {
                            blocked = true;
                        }
                    if ( blocked )
                    {
                        GameCore.instance.openDialog( ACTION_TYPE, new Object[] { new Integer( 8 ), new Integer( ACTION_TAB ) } );
                        return;
                    }
                }
                else
                    if ( template.mode >= 7 )
                    {
                        // Modes 7 and up use kind 7 the same way and need an active phase event.
                        long timeUntilReset = GameCore.instance.getTimeUntilNext( ( byte ) 7 );
                        if ( timeUntilReset < ( 120 * 60 * 1000 ) )
                        {
                            GameCore.instance.openDialog( 19, new Object[] { new Long( timeUntilReset ) } );
                            return;
                        }
                        if ( GameCore.instance.activePhaseEvent == 0 )
                        {
                            GameCore.instance.openDialog( ACTION_TYPE, new Object[] { new Integer( 16 ), new Integer( ACTION_TAB ) } );
                            return;
                        }
                    }
                GameCore.instance.nextScript = template.mode;
                if ( 7 == template.mode && GameCore.instance.activePhaseEvent != 0 )
                {
                    SaveData quest = GameCore.instance.findEventById( GameCore.instance.activePhaseEvent );
                    // The mode 7 offset is (difficulty << 2) + sequence from the event's row:
                    // difficulty is column 2 minus 1, sequence column 3 minus 1, bumped by one
                    // when column 3 is 3 and column 1 is 0. Example: columns 1..3 of 0, 2, 3 give
                    // 7 + 4 + 3 = 14.
                    int difficulty = GameCore.instance.getRow( quest.itemIndex )[ 2 ] - 1;
                    int level = GameCore.instance.getRow( quest.itemIndex )[ 1 ];
                    int sequence = GameCore.instance.getRow( quest.itemIndex )[ 3 ] - 1;
                    if ( sequence + 1 == 3 && level == 0 )
                        sequence += 1;
                    GameCore.instance.nextScript += ( ( difficulty << 2 ) + sequence );
                }
                GameCore.instance.runNextScript();
            }
        }
        else
            setHighlighted( false );
    }

    /**
     * Includes the calling actor; enabling feature 1 fires trigger 4 once per actor in the list.
     */
    public static void setFeatureForAll( int feature, boolean on )
    {
        Vector actors = GameCore.instance.actors;
        for ( int i = 0; i < actors.size(); i++ )
        {
            Actor actor = ( Actor ) actors.elementAt( i );
            actor.setFeature( feature, on );
        }
    }

    /**
     * Fills column 4 with running lengths from row 0, whose column 4 stays 0 from allocation, and
     * restarts progress at 0. Example: segment lengths 5 and 6 give 5 and 11.
     */
    private void computePathLengths()
    {
        pathLength = 0;
        pathProgress = 0;
        for ( int i = 1; i < path.length; i++ )
        {
            GameScreen.subVec3( tmpPosF, path[ i ], path[ i - 1 ] );
            int d = GameScreen.vectorLength3( tmpPosF );
            pathLength += d;
            path[ i ][ 4 ] = pathLength;
        }
    }

    /**
     * 0 copies the world position; 1 writes the screen projection; 2 the projection lifted 34 px.
     * Types 1 and 2 write two entries; other types leave out alone.
     */
    public final void getPosition( int[] out, int type )
    {
        switch ( type )
        {
            case 0:
                out[ 0 ] = pos[ 0 ];
                out[ 1 ] = pos[ 1 ];
                out[ 2 ] = pos[ 2 ];
                break;
            case 1:
                out[ 0 ] = GameCore.projectX( pos );
                out[ 1 ] = GameCore.projectY( pos );
                break;
            case 2:
                out[ 0 ] = GameCore.projectX( pos );
                out[ 1 ] = ( GameCore.projectY( pos ) - 34 );
                break;
        }
    }

    /**
     * Only turns; pos is unchanged.
     */
    public final void moveTowardPos( int[] targetPos )
    {
        int dx = targetPos[ 0 ] - pos[ 0 ];
        int dy = targetPos[ 1 ] - pos[ 1 ];
        GameScreen.storeAngle( dx, dy );
        setHeading( GameScreen.angleResult );
    }

    public final void setHeading( int angle )
    {
        heading = GameScreen.wrapAngle( angle );
    }

    /**
     * Walks from from to to in equal steps no longer than the smaller tile side, ceil(total/step)
     * of them, probing each with findWidgetAt at this radiusX and excluding this actor. Returns 0
     * when unblocked (out ends at to) or when from and to share x and y (out untouched). On the
     * first blocked step i it returns the distance from the last clear step to the end, with that
     * clear point in out: total 50 and tile side 16 give 4 steps, and a block at i = 3 returns 50
     * - 2*50/4 = 25.
     */
    private int getClearDistance( int[] from, int[] to, int[] out )
    {
        if ( from[ 0 ] == to[ 0 ] && from[ 1 ] == to[ 1 ] )
            return 0;
        int totalDist = GameScreen.approxLength( from[ 0 ] - to[ 0 ], from[ 1 ] - to[ 1 ] );
        final int MAX_STEP = Math.min( GameCore.tileWidth, GameCore.tileHeight );
        int steps = ( totalDist + MAX_STEP - 1 ) / MAX_STEP;
        GameScreen.copyVec3( out, from );
        for ( int i = 1; i <= steps; i++ )
        {
            GameScreen.lerpVec3( tmpPosC, from, to, 0, steps, i );

            if ( GameCore.instance.findWidgetAt( tmpPosC[ 0 ], tmpPosC[ 1 ], template.radiusX, true, true, this, -1, 2 ) != null )
                return totalDist - ( ( i - 1 ) * totalDist / steps );
            else
                GameScreen.copyVec3( out, tmpPosC );
        }
        return 0;
    }

    /**
     * The flag makes action 17 start only on entering range and action 1 only on leaving, so other
     * actions aren't overwritten each frame in between.
     */
    private void setHighlighted( boolean highlighted )
    {
        if ( highlighted )
        {
            if ( !hasFlag( 8 ) )
                setBaseAction( 17 );
            flags |= 8;
        }
        else
            if ( hasFlag( 8 ) )
            {
                setBaseAction( 1 );
                flags &= ( ~8 );
            }
    }

    /**
     * -1 always matches; a multi-bit flag matches when any of its bits is set.
     */
    public final boolean hasFlag( int flag )
    {
        if ( -1 == flag )
            return true;
        if ( ( flags & flag ) == 0 )
            return false;
        return true;
    }

    public final void setFlag( int flag, boolean on )
    {
        if ( on )
            flags |= flag;
        else
            flags &= ( ~flag );
    }

    /**
     * Paints the parts belonging to one layer; the caller invokes it once per layer.
     */
    public final void draw( PixelCanvas g, byte layer )
    {
        // Flag 16 hides every part.
        if ( ( flags & 16 ) != 0 )
            return;
        // Example: period 100 hides the actor while blinkTimer is 0-99 and shows it at 100-199.
        if ( blinkPeriod != 0 )
            if ( ( blinkTimer / blinkPeriod ) % 2 == 0 )
                return;
        if ( hasFeature( 0 ) )
        {
            // On layer 2 the labelSprite is drawn centred over the current sprite's bounds instead
            // of the sprite; flag 64 turns it off.
            boolean drawName = ( layer == 2 && template.labelSprite != -1 && !hasFlag( 64 ) );
            if ( layer == template.drawLayer || drawName )
            {
                getPosition( tmpPosC, 1 );
                if ( hasFeature( 5 ) && -1 != imageIndex )
                {
                    // Roaming look sprite from characterLooks column 2, depth-sorted by screen y.
                    GameCore.instance.addDrawCommand( g, GameCore.instance.characterLooks[ imageIndex ][ 2 ], tmpPosC[ 0 ], tmpPosC[ 1 ], tmpPosC[ 1 ] );
                }
                else
                    if ( frames != null && frames.length != 0 )
                    {
                        short[] f = frames[ frameIndex ];
                        // frameTick scaled to the row length, e.g. tick 250 of 1000 with 4 sprites
                        // gives index 1.
                        int index = ( frameTick * f.length / frameCount );
                        short id = f[ index ];
                        if ( drawName == false )
                            GameCore.instance.addDrawCommand( g, id, tmpPosC[ 0 ], tmpPosC[ 1 ], tmpPosC[ 1 ] );
                        else
                        {
                            GameScreen.getSpriteBounds( id, tmpPosC[ 0 ], tmpPosC[ 1 ], bounds );
                            GameScreen.drawSprite( g, template.labelSprite, ( bounds[ 0 ] + bounds[ 2 ] ) / 2, tmpPosC[ 1 ] );
                        }
                    }
            }
        }
        if ( hasFeature( 2 ) )
        {
            // Prompts appear on layer 4 while a target is set and not finished.
            if ( layer == 4 && target != null && 1000 != phase )
            {
                if ( phase == 0 )
                {
                    // Targets with feature 4 get an info panel with the title from stats[0], a
                    // time in minutes from stats[5] (minutes until 9:00 for type 6) and a coin
                    // count. A title wider than 168 px wraps onto two lines only when there is no
                    // time or coins row.
                    if ( target.hasFeature( 4 ) )
                    {
                        GameCore.instance.enterViewport( g );
                        int time = target.template.stats[ 5 ] / 60000;
                        if ( target.template.typeId == 6 )
                            time = ( int ) ( msUntilNine() / 1000L / 60L );
                        int coins = target.template.stats[ 4 ];
                        GameScreen.drawRegion( g, 0xFFFFFF, 0x3DAE28, 0, 16, 168, 23 );
                        int textWidth = GameScreen.getTextWidth( 3, GameCore.getString( target.template.stats[ 0 ] ) );
                        if ( time != 0 || coins != 0 || ( textWidth <= ( 168 ) ) )
                            GameScreen.drawText( g, GameCore.getString( target.template.stats[ 0 ] ), 3, 83, 22, 3, 0xFFFFFF );
                        else
                        {
                            Vector lines = GameScreen.wrapText( GameCore.getString( target.template.stats[ 0 ] ), 3, ( 168 ) );
                            GameScreen.drawText( g, ( String ) lines.elementAt( 0 ), 3, 83, 22, 3, 0xFFFFFF );
                            GameScreen.drawText( g, ( String ) lines.elementAt( 1 ), 3, 83, 32, 3, 0xFFFFFF );
                        }
                        if ( coins != 0 || time != 0 )
                        {
                            // Time as HH:MM and coins as three digits: 135 minutes give 02:15, 45
                            // coins give 045.
                            GameScreen.drawText( g, time / 60 / 10 + "" + time / 60 % 10 + ":" + time % 60 / 10 + time % 60 % 10, 3, 23, 32, 6, 0 );
                            GameScreen.drawText( g, coins / 100 + "" + coins % 100 / 10 + coins % 10, 3, 128, 32, 6, 0 );
                            GameScreen.drawSprite( g, 5386, 10, 28 );
                            GameScreen.drawSprite( g, 5391, 118, 28 );
                        }
                        GameCore.instance.leaveViewport( g );
                    }
                }
                // The prompt label shows unless the target has flag 32; placement types never show
                // it, item types show it higher (43) without the blink colour.
                boolean drawLabel = ( target.flags & 32 ) == 0;
                int labelYOffset = 20;
                boolean labelColor = true;
                switch ( target.template.typeId )
                {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 53:
                        drawLabel = false;
                        break;
                    case 23:
                    case 24:
                    case 25:
                    case 50:
                        drawLabel = true;
                        labelColor = false;
                        labelYOffset = 43;
                        break;
                }
                if ( drawLabel == true )
                    if ( phase == 0 )
                        drawLabel( g, target, 3, GameCore.getString( 0 ), true, labelColor, labelYOffset );
                switch ( target.template.typeId )
                {
                    case 36:
                        // Type 36 bar follows phase scaled to 600, e.g. phase 300 gives timeLeft
                        // 500.
                        drawStatus( g, 0, ( phase * 1000 ) / 600, true, false );
                        break;
                    case 38:
                        if ( phase != 0 )
                        {
                            getPosition( tmpPosE, 1 );
                            int x = tmpPosE[ 0 ];
                            int y = tmpPosE[ 1 ] - 50;
                            final int WIDTH = 38;
                            final int ARROW_CODE = 2;
                            boolean colorFlag = GameCore.instance.isBlinkPhase();
                            // Type 38: the left icon blinks while timer is above 500, the right
                            // one below it. The marker sits timer/1000 of the way along a 38 px
                            // track from its left end, e.g. timer 500 is 19 px in.
                            GameCore.drawSlotIcon( g, x - 33, y, ARROW_CODE, colorFlag && timer > 500 ? 1 : 0 );
                            GameCore.drawSlotIcon( g, x + 32, y, ARROW_CODE + 1, colorFlag && timer < 500 ? 1 : 0 );
                            x -= ( WIDTH + 1 ) / 2;
                            GameScreen.drawSprite( g, 8192, x, y );
                            x += ( WIDTH * timer ) / 1000;
                            GameScreen.drawSprite( g, 8193, x, y );
                        }
                        break;
                    case 37:
                        drawStatus( g, 1, 0, true, false );
                        break;
                    case 39:
                        // Type 39 shows the escape key's icon, plain while that key is held;
                        // before the start it shows symbol 4.
                        if ( phase > 0 )
                            drawStatus( g, target.getEscapeDir(), 0, !isActionDown( GameCore.menuOrder[ target.getEscapeDir() ] ), false );
                        else
                            drawStatus( g, 1 + 3, 0, true, false );
                        break;
                    case 23:
                    case 24:
                    case 25:
                    case 50:
                        GameCore.instance.paintItemMenu( g );
                        break;
                }
            }
        }
        if ( hasFeature( 7 ) )
        {
            // Rope on layer 1 once an end point exists: a line in ropeData[1] from pivot to end,
            // both lifted 90 px and moved 5 left, with sprite ropeData[2] at the end.
            if ( layer == 1 && ( savedPos[ 0 ] != 0 || savedPos[ 1 ] != 0 ) )
            {
                getMidPos( tmpPosC );
                tmpPosE[ 0 ] = GameCore.projectX( tmpPosC ) - 5;
                tmpPosE[ 1 ] = GameCore.projectY( tmpPosC ) - 90;
                tmpPosF[ 0 ] = GameCore.projectX( savedPos ) - 5;
                tmpPosF[ 1 ] = GameCore.projectY( savedPos ) - 90;
                g.color = template.ropeData[ 1 ];
                g.drawLine( tmpPosE[ 0 ], tmpPosE[ 1 ], tmpPosF[ 0 ], tmpPosF[ 1 ] );
                GameCore.instance.addDrawCommand( g, template.ropeData[ 2 ], tmpPosF[ 0 ], tmpPosF[ 1 ], tmpPosF[ 1 ] );
            }
        }
        if ( hasFeature( 6 ) )
        {
            if ( 3 == layer )
            {
                int x = GameCore.projectX( pos );
                int y = GameCore.projectY( pos );
                // Modes 1-7 get a mode icon; mode 4 keeps the default 5382.
                if ( template.mode >= 1 && template.mode <= 7 )
                {
                    int icon = 5382;
                    if ( template.mode == 1 )
                        icon = 5379;
                    if ( template.mode == 2 )
                        icon = 5387;
                    if ( template.mode == 3 )
                        icon = 5417;
                    if ( template.mode == 5 )
                        icon = 5413;
                    if ( template.mode == 6 )
                        icon = 5383;
                    if ( template.mode == 7 )
                        icon = 5384;
                    GameScreen.drawSprite( g, icon, x, y );
                }
                final int BORDER = 10;
                boolean isHighlighted = hasFlag( 8 );
                final int CYCLE = 500;
                // Triangle wave over 500 ms, |(t % 500)*10/500 - 5|, e.g. t % 500 = 100 gives 3;
                // it lifts the label only while highlighted.
                int bobAmount = ( ( int ) Math.abs( ( GameScreen.nowMillis() % CYCLE ) * BORDER / CYCLE - ( BORDER / 2 ) ) );
                String text = GameCore.instance.scriptTitles[ template.mode ];
                int labelY = y - 20 - ( isHighlighted ? bobAmount : 0 );
                int width = GameScreen.getTextWidth( 3, text ) + 10;
                int height = GameScreen.getFontHeight( 3 ) + 2;
                int halfWidth = width / 2;
                int halfHeight = height / 2;
                g.color = 0xFFFFFF;
                // White rounded outline, a pointer sprite under it, then the fill inset by one
                // pixel, darker while highlighted.
                g.fillRoundRect( x - halfWidth, labelY - halfHeight - 1, width, height + 1, 15, 15 );
                GameScreen.drawSprite( g, 3076, x, labelY + halfHeight );
                g.color = isHighlighted == true ? 0xC64000 : 0xE3A742;
                g.fillRoundRect( x - halfWidth + 1, labelY - halfHeight + 1, width - 2, height - 2, 15, 15 );
                GameScreen.drawText( g, text, 3, x, labelY, 3, isHighlighted == true ? 0xFFF43D : 0xFFF8AC );
            }
        }
        if ( hasFeature( 9 ) )
        {
            // Not drawn when fully open (timer 1000); drawn on layer 1 only.
            if ( layer == 1 && 1000 != timer )
            {
                int[] openerData = template.openerData;
                short[][] openerFrames = GameCore.instance.getMapLayer( openerData[ 2 ] );
                int offsetX = 0;
                int offsetY = 0;
                getPosition( tmpPosC, 1 );
                // While partly open, the two halves move apart along openerData and are clipped
                // to the union of their closed bounds; that union is worked out once and kept in
                // savedPos.
                if ( 0 != timer )
                {
                    // Each half moves timer/1000 of openerData's x and y, projected to screen; the
                    // two halves go opposite ways.
                    tmpPosD[ 0 ] = openerData[ 0 ] * ( int ) timer / 1000;
                    tmpPosD[ 1 ] = openerData[ 1 ] * ( int ) timer / 1000;
                    tmpPosD[ 2 ] = 0;
                    offsetX = GameCore.projectX( tmpPosD );
                    offsetY = GameCore.projectY( tmpPosD );
                    if ( savedPos[ 0 ] == 0 )
                    {
                        GameScreen.getSpriteBounds( openerFrames[ 0 ][ 0 ], tmpPosC[ 0 ], tmpPosC[ 1 ], savedPos );
                        GameScreen.getSpriteBounds( openerFrames[ 0 ][ 1 ], tmpPosC[ 0 ], tmpPosC[ 1 ], bounds );
                        GameScreen.unionBounds( savedPos, bounds );
                    }
                    // Saves the current clip in bounds before narrowing it; it is restored after
                    // both halves are drawn.
                    GameScreen.getBounds( g, bounds );
                    GameScreen.intersectClip( g, savedPos );
                }
                GameScreen.drawSprite( g, openerFrames[ 0 ][ 0 ], tmpPosC[ 0 ] + offsetX, tmpPosC[ 1 ] + offsetY );
                GameScreen.drawSprite( g, openerFrames[ 0 ][ 1 ], tmpPosC[ 0 ] - offsetX, tmpPosC[ 1 ] - offsetY );
                if ( 0 != timer )
                    GameScreen.setClipRect( g, bounds );
            }
        }
    }

    /**
     * Same as getWaitTime, but tests flag 2.
     */
    private int getWaitTimeWithFlag()
    {
        int time = target.template.stats[ 1 ];
        if ( GameCore.instance.hasBonus() && ( ( 2 & GameCore.instance.comparePosition( GameCore.instance.characterLooks[ GameCore.instance.currentSlot() ] ) ) != 0 ) )
            time = target.template.stats[ 2 ];
        return time;
    }

    /**
     * Format: a signed count byte n, then n points, each holding an action byte, a tile x and y as
     * shorts, and an int heading. Point 0 is the current position. A count of -1 or less reads no
     * path.
     */
    public final void readPath( DataInputStream data ) throws IOException
    {
        // readByte is signed, so a count n gives n + 1 rows including the current position.
        int length = data.readByte() + 1;
        if ( length <= 0 )
            return;
        path = new int[ length ][ 6 ];
        path[ 0 ][ 3 ] = 1;
        path[ 0 ][ 0 ] = pos[ 0 ];
        path[ 0 ][ 1 ] = pos[ 1 ];
        path[ 0 ][ 2 ] = pos[ 2 ];
        for ( int i = 1; i < path.length; i++ )
        {
            path[ i ][ 3 ] = data.readByte();
            short tileX = data.readShort();
            short tileY = data.readShort();
            // Tile to world; z stays 0 and column 4 is filled by computePathLengths. Column 5 is
            // stored raw; roaming multiplies it by 51472.
            path[ i ][ 0 ] = GameCore.isoX( tileX, tileY );
            path[ i ][ 1 ] = GameCore.isoY( tileX, tileY );
            path[ i ][ 5 ] = data.readInt();
        }
        computePathLengths();
    }
}
