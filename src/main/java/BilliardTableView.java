/*
 * Draws a 3D pool table with the M3G API onto an LCDUI Graphics target. loadScene builds the scene
 * once: it loads the table world, then creates ball meshes, lower meshes, sprites, aim dots and
 * the cue stick. Each frame, renderFrame clears the canvas and advances a one-second camera tween
 * started by startAnimation or setZoom. It then calls updateScene, which copies ball positions
 * from GameState.session into node translations and places the camera and cue, and finally renders
 * the world. Per-ball position arrays and pocket/fall counters are shared state, fed by
 * markPocketed. Static shot fields are set by startShot and read by placeCueStick. renderFrame
 * needs canvasGraphics set and loadScene done; otherwise its exception is caught and printed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

/**
 * Extends GameConstants so table sizes and counts such as tableWidth, gameHeight, ballCount,
 * ballDiameter and ballRadius can be used unqualified.
 */
public final class BilliardTableView extends GameConstants {

    /**
     * 0 and 1 select the orbit camera around the cue ball, and 1 also moves it to (-3, 0, 0) once
     * the tween ends. Values 2 to 7 pick a fixed rim view in updateScene, which passes mode - 2 to
     * setViewPosition.
     */
    private int cameraMode;
    /**
     * Extra yaw and pitch applied after the fixed-view placement in updateScene; they take effect
     * only when cameraMode is 2 to 7.
     */
    public float viewYaw;
    public float viewPitch;
    /**
     * Supplies originX, which is added to every table X coordinate before it becomes a world Z
     * coordinate.
     */
    private TableGeometry tableGeometry = new TableGeometry();

	private Graphics3D graphics3D;
	private World world;
	/**
	 * Active camera of the world; updateScene rewrites its transform, orientation and translation
	 * every frame.
	 */
	public Camera camera;
	/**
	 * Added to the world with the same projection and starting offset as camera, but not made the
	 * active camera.
	 */
	private Camera overheadCamera;
	/**
	 * One mesh per ball plus one extra slot. Index 16 is the marker mesh drawn at the cue-ball
	 * position during ball placement.
	 */
	public Mesh ballMeshes[];
	/**
	 * Second mesh per ball, drawn at height 1.8 under the ball at 2.1. Only balls 0 to 14 have
	 * one; ball 15 uses cueBallMeshes instead.
	 */
	private Mesh shadowBallMeshes[];
	/**
	 * Single slot holding ball 15's lower mesh, duplicated from the template built into
	 * amesh1[17].
	 */
	private Mesh cueBallMeshes[];
	private Mesh tableMesh;
	/**
	 * Moved out of cueGroup into ballGroup by loadScene, so it inherits the ball group's 1.5x
	 * scale and coordinate frame.
	 */
	private Mesh cueStick;
	private Group cueGroup;
	private Group guideGroup;
	private Light mainLight;
	private Light fillLight;
	private Light ambientLight;
	private Group ballGroup;
	private Group markerGroup;
	private Background background;
	/**
	 * Target the caller must assign before renderFrame; it is clipped, cleared and bound once per
	 * frame.
	 */
	public Graphics canvasGraphics;
	/**
	 * Current camera pitch in degrees. It is tweened from startPitch toward targetPitch while
	 * animating.
	 */
	public float cameraPitch;
	/**
	 * Never below -85, because setTargetPitch clamps it.
	 */
	private float targetPitch;
	private float startPitch;
	public float pitch;
	public float prevYaw;
	public float yaw;
	/**
	 * Tween end for yaw; setTargetYaw may store 360 instead of 0 so the tween goes the short way
	 * round.
	 */
	private float targetYaw;
	private float startDistance;
	/**
	 * Orbit radius: the camera's generic transform is offset this far along its local Z before
	 * pitch is applied.
	 */
	public float cameraDistance;
	private float targetDistance;
	/**
	 * Table-space position per ball, produced by scaleToRange from session coordinates. Index 16
	 * holds the placement marker position.
	 */
	private float ballX[];
	private float ballZ[];
	/**
	 * Fixed-view anchor on the table rim, written by setViewPosition and read by the camera code
	 * in updateScene.
	 */
	private float aimX;
	private float aimZ;
	/**
	 * True while the one-second tween in renderFrame runs; setZoom, startAnimation and the tween's
	 * end switch it.
	 */
	public boolean animating;
	/**
	 * Set by startShot and consumed by placeCueStick. It stays set while a pull-back continues,
	 * and clears after one forward stroke.
	 */
	public boolean shotPending;
	/**
	 * Set by setTargetYaw so that renderFrame's tween also moves yaw, not only pitch and distance.
	 * It is cleared when the tween ends.
	 */
	private boolean yawChanged;
	
	/**
	 * Bookkeeping for the frames-per-second estimate computed at the start of renderFrame.
	 */
	private long lastFpsTime;
	private int fps;
	private int frameCount;
	
	private Image symbolsImage;
	private Image ballSpriteImage;
	private Image ballSpriteImageCopy;
	private Image2D symbolsImage2D;
	private Image2D ballImage2D;
	private Image2D tableImage2D;
	private Texture2D symbolsTexture;
	private Texture2D ballTexture;
	private Texture2D tableTexture;
	private boolean firstFrame;
	/**
	 * Written by startShot and read in placeCueStick. shotDirection 1 strokes forward and -1 pulls
	 * back; being static, they are shared by all instances.
	 */
	private static long shotStartTime;
	private static int shotDirection;
	private static int shotPower;
	private float animPitch;
	private float animDistance;
	/**
	 * Number labels for balls 0 to 14; ball 15's label is the single entry of
	 * cueBallNumberSprites.
	 */
	private Sprite3D numberSprites[];
	private Sprite3D cueBallNumberSprites[];
	/**
	 * Eight dots along the aim line, children of markerGroup. Their size follows cameraDistance at
	 * the end of updateScene.
	 */
	private Sprite3D aimDotSprites[];
	private Appearance ballAppearance;
	private Appearance symbolAppearance;
	private Appearance dotAppearance;
	private float ballScale;
	private float screenWidth2;
	private float screenHeight2;
	private boolean initialized;
	/**
	 * Cue stick transform captured at the end of loadScene; restoreCueStick sets the stick back to
	 * it.
	 */
	private Transform cueRestTransform;
	/**
	 * Flat sprites that replace the lower mesh of balls lying on the aim line. Entry j - 1 belongs
	 * to ball j, for balls 1 to 14.
	 */
	private Sprite3D shadowSprites[];
	private Sprite3D cueBallSprite[];
	/**
	 * Last frame's table positions; rollBall turns the ball mesh by the difference between them
	 * and the new position.
	 */
	private float prevBallX[];
	private float prevBallZ[];
	/**
	 * Facing angle in degrees for the fixed view. updateScene rotates the camera by its negative.
	 */
	private float aimAngle;
	/**
	 * Frames since a pocketed ball began to sink. Each frame lowers the ball by 0.7; after more
	 * than 5 frames it is hidden and the count returns to 0.
	 */
	public int fallCounts[];
	public boolean anyBallMoving;
	/**
	 * 7 with a compact rack, else 11. placeCueStick divides the pull by it when mapping the pull
	 * into a quadrant angle.
	 */
	private int rowLength;
	/**
	 * Yaw already applied to the cue stick's accumulated transform. placeCueStick rotates only by
	 * the change from it, so these two must be reset together with the stick's transform, as
	 * restoreCueStick does.
	 */
	private float shotYaw;
	private float lastShotYaw;
	/**
	 * pullbackAmount is the last pull-back strength; pullbackMax keeps it so the forward stroke
	 * can use the same magnitude.
	 */
	private float pullbackAmount;
	private float pullbackMax;
	private float cueVelocity;
	private float prevCueVelocity;
	private float cueOffset;
	/**
	 * Armed in any phase other than -1 and 10. After entering phase 10 the stick stays at rest
	 * until waitFrames passes 10, which takes 11 frames, before it starts advancing.
	 */
	private boolean waitingForHit;
	private int waitFrames;
	private Image tableImage;
	private boolean showNumbers;
	/**
	 * Set by markPocketed. It keeps an inactive ball drawn while it sinks into its pocket and is
	 * cleared when the sinking ends.
	 */
	boolean pocketed[];
	/**
	 * Pocket 0 to 5 per ball. Pockets 0 to 2 lie just below X = 0 and 3 to 5 just beyond
	 * tableWidth; within each side they sit at Z 0, half length and full length.
	 */
	private int pocketIndex[];
	/**
	 * Per ball, whether it lies on the current aim line; recomputed at the start of each ball's
	 * visibility pass.
	 */
	private boolean ballOverlapped[];
	/**
	 * Reassigned by each createCueBallMesh call to the CompositingMode found in the freshly loaded
	 * ball.m3g. createSymbolSprite, createBallSprite and the aim-dot loop use whichever object it
	 * holds at that moment.
	 */
	private CompositingMode blendMode;
	/**
	 * Kept from the first createCueBallMesh call that finds it; later loads leave it unchanged.
	 */
	private Texture2D numberTexture;

	/**
	 * Allocates the per-ball arrays from GameState.ballCount, plus fixed-length position arrays of
	 * 17 and 16 entries. Sets the camera defaults: pitch -15 and distance 20. Scene nodes come
	 * later from loadScene, so the rendering methods work only after that.
	 */
	public BilliardTableView()
	{
		new Transform();
		ballMeshes = new Mesh[GameState.ballCount+1];
		shadowBallMeshes = new Mesh[GameState.ballCount];
		cueBallMeshes = new Mesh[1];
		new Transform();
		cameraPitch = -15F;
		targetPitch = 0.0F;
		startPitch = 0.0F;
		pitch = 0.0F;
		prevYaw = 0.0F;
		yaw = 0.0F;
		targetYaw = 0.0F;
		cameraDistance = 20F;
		ballX = new float[17];
		ballZ = new float[17];
		lastFpsTime = System.currentTimeMillis();
		fps = 30;
		frameCount = 0;
		firstFrame = true;
		animPitch = 0.0F;
		animDistance = 0.0F;
		numberSprites = new Sprite3D[GameState.ballCount];
		cueBallNumberSprites = new Sprite3D[1];
		aimDotSprites = new Sprite3D[8];
		symbolAppearance = new Appearance();
		ballScale = 1.0F;
		// The canvas size captured here gives the aspect ratio of both cameras in loadScene, so
		// GameState must know the canvas size before construction.
		screenWidth2 = GameState.canvasWidth;
		screenHeight2 = GameState.canvasHeight;
		initialized = false;
		cueRestTransform = new Transform();
		shadowSprites = new Sprite3D[14];
		cueBallSprite = new Sprite3D[1];
		prevBallX = new float[16];
		prevBallZ = new float[16];
		fallCounts = new int[GameState.ballCount];
		// Must match the rule in placeCueStick, which recomputes it from GameState.compactRack
		// before each use.
		rowLength = GameState.compactRack ? 7 : 11;
		shotYaw = 0.0f;
		lastShotYaw = 0.0f;
		cueVelocity = 0.0F;
		prevCueVelocity = 0.0F;
		waitFrames = 0;
		pocketed = new boolean[GameState.ballCount];
		pocketIndex = new int[GameState.ballCount];
		
		float verts[] = {
		  	0.0F, 0.0F, 0.0F,
		    gameHeight / 2.0F, 0.0F, gameHeight,
		    tableWidth, 0.0F, tableWidth,
		    gameHeight / 2.0F, tableWidth, gameHeight
		};
		ballOverlapped = new boolean[ballCount];
		
		new VertexArray(4, 3, 2);
		new VertexArray(4, 2, 1);
		byte normals[] = {
			1, 1, 1, 0,
		    0, 1, 0, 0
		};
		short tex[] = {
			-1000, 0, 25,
		    0, 0, 25,
		    0, 0, -25,
			-1000, 0, -25
		};
	}

	/**
	 * Drops the world and image references and asks for garbage collection. initialized stays
	 * true, so loadScene returns at once afterwards instead of rebuilding the scene.
	 */
	public final void releaseResources()
	{
		world = null;
		symbolsImage = null;
		ballSpriteImage = null;
		ballSpriteImageCopy = null;
		tableImage = null;
		tableImage2D = null;
		System.gc();
	}

	/**
	 * Clamps the target to no lower than -85 degrees. It also sets startPitch and pitch to the
	 * current cameraPitch, so the tween in renderFrame starts from the camera's present pitch.
	 * Example: -90 becomes -85, while -32.5 is kept.
	 */
	private void setTargetPitch(float f)
	{
		final float sc = 85;
		
		if(f > -sc)
			f = f;
		else
			f = -sc;
		pitch = startPitch = cameraPitch;
		if(!animating)
			pitch = startPitch;
		targetPitch = f;
	}
	
	/**
	 * Takes the current yaw as the tween start and handles the 0/360 wrap so the tween goes the
	 * short way. Example: yaw 270 with target 0 tweens from 270 up to 360 rather than down to 0.
	 * Going from 0 to a target of 300 starts from 360.
	 */
	public final void setTargetYaw(float f)
	{
		prevYaw = yaw;
		targetYaw = f;
		if(targetYaw == 0.0F && prevYaw > 180f)
			targetYaw = 360F;
		if(targetYaw > 180f && prevYaw == 0.0F)
			prevYaw = 360F;
		yawChanged = true;
	}
	
	/**
	 * With flag true, stores the current distance as the tween start and f as its end, and turns
	 * animating on. With flag false, the distance changes at once and any running tween is
	 * switched off.
	 */
	public final void setZoom(float f, boolean flag)
	{
		animating = flag;
		if(flag)
		{
			startDistance = cameraDistance;
			targetDistance = f;
		}
		else
			cameraDistance = f;
	}
	
	/**
	 * Queues a cue stroke: i is the direction and j the power. placeCueStick picks it up in the
	 * next updateScene in which aiming is allowed.
	 */
	public final void startShot(int i, int j)
	{
		System.out.println((new StringBuffer()).append("PREPARE KIY 3D : ").append(i != 1 ? "BACKWARD" : "FORWARD").toString());
		shotPower = j;
		shotDirection = i;
		shotPending = true;
		shotStartTime = System.currentTimeMillis();
	}

	/**
	 * Draws one frame. It updates the fps estimate, clears the canvas, advances the camera tween,
	 * refreshes the scene unless the phase is 8, and renders the world into canvasGraphics. Any
	 * exception is printed and that frame is skipped.
	 */
	public final void renderFrame()
    {
        try
        {
            long l = System.currentTimeMillis();
            // After more than a second, fps = frames * elapsed / 1000, floored at 1, and counting
            // restarts at 1. Example: 30 frames over 1200 ms gives 36.
            long l1 = l - lastFpsTime;
            if(l1 > 1000L)
            {
                fps = (int)((long)frameCount * l1 / 1000L);
                fps = fps != 0 ? fps : 1;
                (new StringBuffer()).append("fps: ").append(fps).toString();
                frameCount = 1;
                lastFpsTime = l;
            } else
            {
                frameCount++;
            }
            // The canvas is cleared to black by hand because loadScene turned off colour clearing
            // in the world's Background.
            canvasGraphics.setClip(0, 0, GameState.canvasWidth, GameState.canvasHeight);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, GameState.canvasWidth, GameState.canvasHeight);
            // Outside phases 0, 4 and 9, yaw follows session.aimYaw; the tween below can still
            // override it while yawChanged is set.
            if(GameState.session.phase != 0 && GameState.session.phase != 4 && GameState.session.phase != 9)
            {
                yaw = GameState.session.aimYaw;
            }
            // Linear one-second tween measured from session.startTime: value = start + (target -
            // start) * elapsed / 1000. Example: from pitch -32.5 to -65, after 500 ms the pitch is
            // -48.75. GameState.frozen pauses it, and aim dots are hidden while it runs.
            if(animating && !GameState.frozen)
            {
                if(System.currentTimeMillis() <= GameState.session.startTime + 1000L)
                {
                    long l2 = System.currentTimeMillis() - GameState.session.startTime;
                    animPitch = startPitch + ((targetPitch - startPitch) * (float)l2) / 1000F;
                    animDistance = startDistance + ((targetDistance - startDistance) * (float)l2) / 1000F;
                    cameraPitch = animPitch;
                    cameraDistance = animDistance;
                    if(yawChanged)
                    {
                        if(targetYaw > 180F && prevYaw == 0.0F)
                        {
                            prevYaw = 360F;
                        }
                        yaw = prevYaw + ((targetYaw - prevYaw) * (float)l2) / 1000F;
                    }
                    for(int i = 0; i < 8; i++)
                    {
                        aimDotSprites[i].setRenderingEnable(false);
                    }

                } else
                {
                    // Once the second has passed, the view snaps to all targets and the animation
                    // ends. Aim dots are shown again, and with autoShot on outside phases 10 and
                    // -1 a forward shot at power 100 is queued.
                    yawChanged = false;
                    cameraPitch = targetPitch;
                    yaw = targetYaw;
                    cameraDistance = targetDistance;
                    animating = false;
                    if(GameState.session.autoShot && GameState.session.phase != 10 && GameState.session.phase != -1)
                    {
                        startShot(1, 100);
                    }
                    for(int k = 0; k < 8; k++)
                    {
                        aimDotSprites[k].setRenderingEnable(true);
                    }

                }
            }
            // In phase 8 nothing is moved, so the previous scene state is drawn again.
            if(GameState.session.phase != 8)
            {
                updateScene();
            }
            tableMesh.setRenderingEnable(true);
            graphics3D.bindTarget(canvasGraphics);
            graphics3D.render(world);
            graphics3D.releaseTarget();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the symbols image and builds its texture only while GameState.symbolsSource is null.
     * It then makes a hidden sprite on the shared symbolAppearance, whose compositing mode each
     * call sets to the current blendMode, and adds it to ballGroup.
     */
    private Sprite3D createSymbolSprite()
    {
        try
        {
            if(GameState.symbolsSource == null)
            {
                GameState.symbolsSource = Image.createImage("/symbols.png");
                symbolsImage = Image.createImage(GameState.symbolsSource);
                symbolsImage2D = new Image2D(100, symbolsImage);
                symbolsTexture = new Texture2D(symbolsImage2D);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        symbolAppearance.setCompositingMode(blendMode);
        symbolAppearance.setTexture(0, symbolsTexture);
        Sprite3D sprite3d = new Sprite3D(true, symbolsImage2D, symbolAppearance);
        ballGroup.addChild(sprite3d);
        sprite3d.setRenderingEnable(false);
        System.gc();
        return sprite3d;
    }

    /**
     * Loads the ball sprite image and texture on the first call. Each sprite then gets its own
     * Appearance built on blendMode, with blending 64 and alpha threshold 0.1, so texels with
     * lower alpha are not drawn. The sprite is added hidden to ballGroup; updateScene shows it for
     * balls on the aim line.
     */
    private Sprite3D createBallSprite()
    {
        try
        {
            if(ballSpriteImage == null)
            {
                ballSpriteImage = Image.createImage("/ball_sprite.png");
                ballSpriteImageCopy = Image.createImage(ballSpriteImage);
                ballImage2D = new Image2D(100, ballSpriteImageCopy);
                ballTexture = new Texture2D(ballImage2D);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        CompositingMode compositingmode = blendMode;
        compositingmode.setBlending(64);
        compositingmode.setAlphaThreshold(0.1F);
        ballAppearance = new Appearance();
        ballAppearance.setCompositingMode(compositingmode);
        ballAppearance.setTexture(0, ballTexture);
        Sprite3D sprite3d = new Sprite3D(true, ballImage2D, ballAppearance);
        ballGroup.addChild(sprite3d);
        sprite3d.setRenderingEnable(false);
        System.gc();
        return sprite3d;
    }

    /**
     * In phases 1, 5, 6 and 7, chooses which half of the symbols strip labels ball i, and sets
     * showNumbers; in other phases it clears showNumbers. Each number has a 16-pixel column at x =
     * 16 * (i - 1), and the crop top is 0 or half the image height. Example: ball 3 crops columns
     * 32 to 47.
     */
    private void updateNumberCrop(int i)
    {
        if(GameState.session.phase == 1 || GameState.session.phase == 7 || GameState.session.phase == 6 || GameState.session.phase == 5)
        {
            int i1 = symbolsImage.getHeight();
            int up = 0;
            showNumbers = true;
            // Under scheme 0 (session.leftKey) or 1 (session.rightKey), a key value of 108 picks
            // the lower half for balls below 8, and 109 picks it for balls above 8. Any other
            // scheme always uses the lower half.
            switch(GameState.controlScheme)
            {
            case 0:
                if(GameState.session.leftKey == 108)
                {
                    if(i < 8)
                    {
                        up = i1 / 2;
                    }
                } else
                if(GameState.session.leftKey == 109)
                {
                    if(i > 8)
                    {
                        up = i1 / 2;
                    }
                }
                break;

            case 1:
                if(GameState.session.rightKey == 108)
                {
                    if(i < 8)
                    {
                        up = i1 / 2;
                    }
                } else
                if(GameState.session.rightKey == 109)
                {
                    if(i > 8)
                    {
                        up = i1 / 2;
                    }
                }
                break;

            default:
                up = i1 / 2;
                break;
            }
            int k = 0;
            int l = 0;
            int i2 = 0;
            // find the last active ball; a missing ball entry marks the end of the rack
            do
            {
                if(i2 >= ballCount)
                {
                    break;
                }
                try
                {
                    if(GameState.session.balls[i2].active)
                    {
                        k = i2;
                        i2++;
                        continue;
                    }
                }
                catch(NullPointerException nullpointerexception)
                {
                    l = i2;
                }
                break;
            } while(true);
            // If the scan reached ballCount without a null entry, l stays 0 and is taken as
            // ballCount.
            if(l == 0)
            {
                l = ballCount;
            }
            // The lower half is also used when the last active ball found is the final entry
            // before l.
            if(k == l - 1)
            {
                up = i1 / 2;
            }
            // Together with the compact-rack check below, this forces the lower half unless
            // layoutId is 11 and the rack is not compact.
            if(GameState.layoutId != 11)
            {
                up = i1 / 2;
                showNumbers = true;
            }
            if(GameState.compactRack)
            {
                up = i1 / 2;
                showNumbers = true;
            }
            // Ball 15's label is the single cueBallNumberSprites entry, so it is cropped there.
            if(i == 15)
            {
                cueBallNumberSprites[0].setCrop(16 * (i - 1), up, 16, i1 / 2);
            } else
            {
                numberSprites[i].setCrop(16 * (i - 1), up, 16, i1 / 2);
            }
        } else
        {
            showNumbers = false;
        }
    }

    /**
     * Switches to the orbit camera at distance 20, sets a pitch target of -65 (flag true) or
     * -32.5, and zeroes session.aimYaw. In phase 5 it instead sets pitch -65 directly and restores
     * aimYaw rounded down to a multiple of 180 by integer division; for example 250 becomes 180
     * and 90 becomes 0.
     */
    public final void resetCamera(boolean flag)
    {
        float f1 = flag ? -65F : -32.5F;
        int i = GameState.session.aimYaw;
        int j = (i / 180) * 180;
        GameState.session.aimYaw = 0;
        cameraDistance = 20F;
        setCameraMode(0);
        setTargetPitch(f1);
        Transform transform = new Transform();
        transform.postTranslate(0.0F, 0.0F, cameraDistance);
        camera.setTransform(transform);
        if(GameState.session.phase == 5)
        {
            setCameraMode(0);
            cameraPitch = -65F;
            cameraDistance = 20F;
            prevYaw = (float) j;
            int k = j;
            GameState.session.aimYaw = k;
            setTargetYaw((float) k);
        }
    }

    /**
     * Mode 0 leaves the camera as it is. Mode 1 puts cameraDistance into the camera's generic
     * transform and zeroes its separate translation component. Other modes record a rim anchor
     * through setViewPosition.
     */
    public final void setCameraMode(int i)
    {
        Transform transform = new Transform();
        cameraMode = i;
        switch(i)
        {
        case 0:
            break;

        case 1:
            transform.postTranslate(0.0F, 0.0F, cameraDistance);
            camera.setTransform(transform);
            camera.setTranslation(0.0F, 0.0F, 0.0F);
            break;

        default:
            setViewPosition(i);
            break;
        }
    }

    /**
     * Builds the scene once, guarded by initialized. It loads the table world and adds two cameras
     * with a 60° vertical field, canvas aspect, near plane 1 and far plane 10000. It also turns
     * off background colour clearing, fetches table parts and lights by their user IDs in the
     * file, and creates every ball node, sprite and aim dot. initialized becomes true only at the
     * end, so after an exception a later call tries again.
     */
    public final void loadScene()
    {
        if(initialized)
        {
            return;
        }
        animating = false;
        graphics3D = Graphics3D.getInstance();
        try
        {
            // Takes the first World in the file. If there is none, world stays null, the following
            // find throws, and the catch prints it.
            Object3D aobject3d[] = Loader.load("/Billiard_table_01.m3g");
            int i = aobject3d.length;
            for(int j = 0; j < i; j++)
            {
                if(aobject3d[j] instanceof World)
                {
                    world = (World)aobject3d[j];
                    break;
                }
            }
            // find returns null for an ID that is not in the file, so a missing or wrongly typed
            // object makes a later call or cast throw, and the rest of loading is skipped.
            tableTexture = (Texture2D)world.find(8);
            camera = new Camera();
            camera.setPerspective(60F, screenWidth2 / screenHeight2, 1.0F, 10000F);
            world.addChild(camera);
            world.setActiveCamera(camera);
            overheadCamera = new Camera();
            overheadCamera.setPerspective(60F, screenWidth2 / screenHeight2, 1.0F, 10000F);
            world.addChild(overheadCamera);
            Transform transform = new Transform();
            transform.postTranslate(0.0F, 0.0F, cameraDistance);
            camera.setTransform(transform);
            overheadCamera.setTransform(transform);
            background = new Background();
            background.setColorClearEnable(false);
            world.setBackground(background);
            markerGroup = new Group();
            ballGroup = (Group)world.find(34);
            tableMesh = (Mesh)world.find(35);
            // Scales the table 2.5x and turns it -90° about Y. The second setTranslation replaces
            // the first, so the table ends at (-1.7, 0, 0).
            tableMesh.getAppearance(0).getPolygonMode().setCulling(160);
            tableMesh.setScale(2.5F, 2.5F, 2.5F);
            tableMesh.postRotate(-90F, 0.0F, 1.0F, 0.0F);
            tableMesh.setTranslation(0.0F, 0.0F, 0.2F);
            tableMesh.setTranslation(-1.7F, 0.0F, 0.0F);
            // Two lights come from the file with adjusted intensity and mode; a third, created
            // here with mode 128, is added to the world.
            mainLight = (Light)world.find(30);
            mainLight.setIntensity(2.5F);
            mainLight.setMode(129);
            ambientLight = (Light)world.find(31);
            ambientLight.setIntensity(0.6F);
            ambientLight.setMode(129);
            fillLight = new Light();
            fillLight.setIntensity(2.5F);
            fillLight.setMode(128);
            world.addChild(fillLight);
            // amesh has one slot per ball plus the marker; amesh1 has two extra so that index 17
            // can hold the template for ball 15's lower mesh.
            Mesh amesh[] = new Mesh[GameState.ballCount + 1];
            Mesh amesh1[] = new Mesh[GameState.ballCount + 2];
            amesh1[17] = createCueBallMesh();
            amesh1[17].setScale(2.5F * 1.2F, 2.5F * 1.2F, 2.5F * 1.2F);
            // The loaded mesh still belongs to its file's World, and an M3G node can have only one
            // parent, so a duplicate is what goes into ballGroup.
            cueBallMeshes[0] = (Mesh)amesh1[17].duplicate();
            ballGroup.addChild(cueBallMeshes[0]);
            cueBallSprite[0] = createBallSprite();
            cueBallSprite[0].setScale(ballScale * 0.7F, ballScale * 0.7F, ballScale * 0.7F);
            cueBallNumberSprites[0] = createSymbolSprite();
            cueBallNumberSprites[0].setScale(ballScale, ballScale, 0.0F);
            // For each ball index plus the marker slot, this builds a visible mesh. Real balls
            // also get a lower mesh and number sprite (balls 0 to 14), an aim-line sprite (balls 1
            // to 14), and an initial label crop from ball 1 on.
            for(i = 0; i < GameState.ballCount + 1; i++)
            {
                amesh[i] = createBallMesh();
                amesh[i].setScale(2.5F * 1.2F, 2.5F * 1.2F, 2.5F * 1.2F);
                ballMeshes[i] = (Mesh)amesh[i].duplicate();
                ballGroup.addChild(ballMeshes[i]);
                // Every ball mesh starts with colour scheme 1 and 0xff0000; ball 0 switches to
                // scheme 0 grey after the loop.
                setMeshColors(ballMeshes[i], 1, 0xff0000);
                if(i < GameState.ballCount)
                {
                    if(i != 0 && i != 15)
                    {
                        shadowSprites[i - 1] = createBallSprite();
                        shadowSprites[i - 1].setScale(ballScale * 0.7F, ballScale * 0.7F, ballScale * 0.7F);
                    }
                    amesh1[i] = createCueBallMesh();
                    amesh1[i].setScale(2.5F * 1.2F, 2.5F * 1.2F, 2.5F * 1.2F);
                    if(i < 15)
                    {
                        shadowBallMeshes[i] = (Mesh)amesh1[i].duplicate();
                        ballGroup.addChild(shadowBallMeshes[i]);
                        numberSprites[i] = createSymbolSprite();
                        numberSprites[i].setScale(ballScale, ballScale, 0.0F);
                    }
                    if(i != 0)
                    {
                        updateNumberCrop(i);
                    }
                }
            }

            setMeshColors(ballMeshes[0], 0, 0x929292);
            // Eight dots at x = -0.6 * (i + 2), from -1.2 to -4.8. Each is cropped to an 8x8 patch
            // of the table texture at (135, 94) and uses blending 65. They are grouped in
            // markerGroup, which updateScene places at the cue ball and turns with yaw in phase 1.
            for(i = 0; i < 8; i++)
            {
                float f1 = -0.6F * (float)(i + 2);
            	blendMode.setBlending(65);
                dotAppearance = new Appearance();
                dotAppearance.setCompositingMode(blendMode);
                dotAppearance.setTexture(0, tableTexture);
                aimDotSprites[i] = new Sprite3D(true, tableTexture.getImage(), dotAppearance);
                aimDotSprites[i].setScale(0.1F, 0.1F, 0.1F);
                aimDotSprites[i].setCrop(135, 94, 8, 8);
                aimDotSprites[i].setRenderingEnable(true);
                aimDotSprites[i].setTranslation(f1, 0.0F, 0.0F);
                markerGroup.addChild(aimDotSprites[i]);
            }

            ballGroup.addChild(markerGroup);
            // The cue stick moves from its own group into ballGroup. The guide group stays loaded
            // but is hidden.
            cueGroup = (Group)world.find(32);
            cueStick = (Mesh)cueGroup.find(33);
            guideGroup = (Group)world.find(28);
            guideGroup.setRenderingEnable(false);
            cueGroup.removeChild(cueStick);
            ballGroup.addChild(cueStick);
            float af[] = {
                0.0F, 0.0F, 0.0F
            };
            // Scales ballGroup to 1.5 times its file scale; every child, including the cue stick
            // and the aim markers, inherits this.
            ballGroup.getScale(af);
            ballGroup.setScale(1.5F * af[0], 1.5F * af[1], 1.5F * af[2]);
            cameraPitch = -32.5F;
            initialized = true;
            // Captured last, after reparenting and scaling, so restoreCueStick returns the stick
            // to this pose.
            cueStick.getTransform(cueRestTransform);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sets Material colours on the first two appearances of the mesh, which must have at least two
     * submeshes with materials. Scheme 0 gives both parts colour j. Scheme 1 gives appearance 0
     * colour j and appearance 1 the grey 0x929292. Both schemes zero two colour targets and set a
     * third to white.
     */
    public static void setMeshColors(Mesh mesh, int i, int j)
    {
        Appearance appearance = mesh.getAppearance(0);
        Appearance appearance1 = mesh.getAppearance(1);
        Material material = appearance.getMaterial();
        Material material1 = appearance1.getMaterial();
        switch(i)
        {
        case 0:
            material.setColor(4096, 0);
            material1.setColor(4096, 0);
            material.setColor(1024, 0);
            material1.setColor(1024, 0);
            material.setColor(8192, 0xffffff);
            material1.setColor(8192, 0xffffff);
            material.setColor(2048, j);
            material1.setColor(2048, j);
            break;

        case 1:
            material.setColor(1024, 0);
            material1.setColor(1024, 0);
            material.setColor(4096, 0);
            material1.setColor(4096, 0);
            material.setColor(8192, 0xffffff);
            material1.setColor(8192, 0xffffff);
            material1.setColor(2048, 0x929292);
            material.setColor(2048, j);
            break;
        }
    }

    // maps a game coordinate from [f1, f2] onto [0, f3]
    private static float scaleToRange(float f, float f1, float f2, float f3)
    {
        // Example: x = 6016 over 640..11392 gives f3 * 5376 / 10752, which is half of f3.
        return (f3 * (f - f1)) / (f2 - f1);
    }

    /**
     * Starts the one-second tween. It stamps session.startTime, from which renderFrame measures,
     * and then sets the distance target f1 and the pitch target f. Calling setTargetPitch after
     * setZoom makes the pitch start from the current cameraPitch.
     */
    public final void startAnimation(float f, float f1)
    {
        GameState.session.startTime = System.currentTimeMillis();
        setZoom(f1, true);
        setTargetPitch(f);
        animating = true;
    }

    /**
     * Maps a view index to a rim anchor and facing angle. Indices 0 to 2 lie along X = 0 at Z 0,
     * half length and full length, facing 135°, 90° and 45°. Indices 3 to 5 lie along X =
     * tableWidth, facing 225°, 270° and 315°. Index 8 is the table centre shifted by originX and
     * 4.8. Any other index keeps the previous values.
     */
    private void setViewPosition(int i)
    {
    	float tableWidth = GameConstants.tableWidth;
    	float tableLength = GameConstants.gameHeight;
    	
        switch(i)
        {
        case 0:
            aimX = 0.0F;
            aimZ = 0.0F;
            aimAngle = 135F;
            break;

        case 1:
            aimX = 0.0F;
            aimZ = tableLength / 2.0F;
            aimAngle = 90F;
            break;

        case 2:
            aimX = 0.0F;
            aimZ = tableLength;
            aimAngle = 45F;
            break;

        case 3:
            aimX = tableWidth;
            aimZ = 0.0F;
            aimAngle = 225F;
            break;

        case 4:
            aimX = tableWidth;
            aimZ = tableLength / 2.0F;
            aimAngle = 270F;
            break;

        case 5:
            aimX = tableWidth;
            aimZ = tableLength;
            aimAngle = 315F;
            break;

        case 8:
            aimX = ( tableWidth / 2.0f )  + tableGeometry.originX;
            aimZ = ( tableLength  / 2.0f ) +  4.8f;
            aimAngle = 90F;
            break;
        }
    }

    /**
     * Resets for a new rack: it resets the camera with a -32.5 pitch target, zeroes all yaw
     * values, removes and re-adds the cue stick with zero translation, clears stroke state, and
     * stops every sinking animation.
     */
    public final void resetTable()
    {
        cueOffset = 0.0F;
        waitingForHit = false;
        resetCamera(false);
        yaw = 0.0F;
        prevYaw = 0.0F;
        targetYaw = 0.0F;
        ballGroup.removeChild(cueStick);
        ballGroup.addChild(cueStick);
        cueStick.setTranslation(0.0F, 0.0F, 0.0F);
        cueVelocity = 0.0F;
        shotPending = false;
        for(int i = 0; i < ballCount; i++)
        {
            pocketed[i] = false;
            fallCounts[i] = 0;
        }

    }

    /**
     * Returns the stick to the pose captured in loadScene and zeroes both stored yaws. This keeps
     * them matched to the unrotated transform, since placeCueStick rotates only by yaw
     * differences.
     */
    final void restoreCueStick()
    {
        cueStick.setTransform(cueRestTransform);
        shotYaw = 0.0F;
        lastShotYaw = 0.0F;
    }

    /**
     * Returns true in phases 1, 2, 3, 4, 10 and -1, or whenever autoShot is on. Because && binds
     * tighter than ||, GameState.frozen returns false in every case.
     */
    private static boolean isAimAllowed()
    {
        int i = GameState.session.phase;
        if(i != 1 && i != 4 && i != 3 && i != 2 && i != 10 && i != -1 && !GameState.session.autoShot || GameState.frozen)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Places the cue stick at the cue ball, at world coordinates (f, f1, f2), and adds this
     * frame's stroke step and yaw change to the stick's generic transform. Translation and
     * orientation are set absolutely each call, while the generic transform keeps accumulating
     * both the stroke translation along local Y and the rotation about local X.
     */
    private void placeCueStick(float f, float f1, float f2)
    {
        Transform transform = new Transform();
        Transform transform1 = new Transform();
        float af[] = new float[16];
        ballMeshes[0].getCompositeTransform(transform);
        transform.get(af);
        float f3 = 0.0F;
        cueStick.setRenderingEnable(true);
        cueStick.setScale(3F, 3F, 3F);
        transform = new Transform();
        transform1 = new Transform();
        Transform transform2 = new Transform();
        transform1.setIdentity();
        transform2.setIdentity();
        // Phase 5 returns the stick to rest and hides it, although the code below still runs.
        if(GameState.session.phase == 5)
        {
            restoreCueStick();
            cueStick.setRenderingEnable(false);
        }
        if(!GameState.frozen)
        {
            if(GameState.session.phase == -1)
            {
                restoreCueStick();
                shotPending = false;
            } else
            if(GameState.session.phase == 10)
            {
                // In phase 10, while the wait is armed, the stick is held at rest each frame until
                // the count passes 10.
                if(waitingForHit)
                {
                    waitFrames++;
                    restoreCueStick();
                    if(waitFrames > 10)
                    {
                        waitingForHit = false;
                        waitFrames = 0;
                    }
                } else
                {
                    // The branch below that handles no pending stroke zeroes cueVelocity at the
                    // end of each such frame. So prevCueVelocity is 0 here, and the stick advances
                    // 0.05 along local Y every frame while cueOffset grows by 0.05.
                    shotPending = false;
                    prevCueVelocity = cueVelocity;
                    cueVelocity = 0.05F;
                    cueOffset += cueVelocity;
                    transform2.postTranslate(0.0F, cueVelocity - prevCueVelocity, 0.0F);
                }
            } else
            {
                // Any other phase clears the offset and arms the phase-10 wait.
                cueOffset = 0.0F;
                waitingForHit = true;
            }
        }
        float f6;
        // In aiming phases the rotation step is the change in session.aimYaw since the last frame;
        // for example aimYaw 30 after 25 rotates the stick by 5.
        if(GameState.session.phase != -1 && GameState.session.phase != 10)
        {
            f6 = GameState.session.aimYaw - shotYaw;
            shotYaw = GameState.session.aimYaw;
            lastShotYaw = shotYaw;
        } else
        {
            // Phases -1 and 10 take the angle from the pull vector instead. Its components are
            // truncated to whole steps of 20, the quadrant picks a 90° band, and
            // MathHelper.unitCurve of (pullY / 20) / rowLength places the angle within that band.
            float f4 = GameState.session.pullY / 20F;
            int i = (int)((float)GameState.session.pullX / 20F);
            int j = (int)((float)GameState.session.pullY / 20F);
            rowLength = GameState.compactRack ? 7 : 11;
            // pick the quadrant of the pull direction; later matches win
            int k = 1;
            // Example with rowLength 11: steps (-2, -3) pass only the first test, giving quadrant
            // 1. Steps (0, 0) pass the second and fourth tests, giving quadrant 4. A j beyond ±13
            // passes none and keeps the default 1.
            if(j >= -(rowLength + 2) && j < 0 && i <= 0)
            {
                k = 1;
            }
            if(j >= 0 && j < rowLength + 2 && i <= 0)
            {
                k = 2;
            }
            if(j <= rowLength + 2 && j > 0 && i >= 0)
            {
                k = 3;
            }
            if(j <= 0 && j > -(rowLength + 2) && i >= 0)
            {
                k = 4;
            }
            switch(k)
            {
            case 1:
                f3 = 90F - MathHelper.unitCurve(f4 / (float)rowLength) * 90F;
                break;

            case 2:
                f3 = 90F + MathHelper.unitCurve(f4 / (float)rowLength) * 90F;
                break;

            case 3:
                f3 = 180F + (90F - MathHelper.unitCurve(f4 / (float)rowLength) * 90F);
                break;

            case 4:
                f3 = 270F + MathHelper.unitCurve(f4 / (float)rowLength) * 90F;
                break;
            }
            float f5 = f3;
            // The rotation step is the difference from lastShotYaw, and both stored yaws then take
            // the new angle.
            f6 = f5 - lastShotYaw;
            lastShotYaw = f5;
            shotYaw = lastShotYaw;
        }
        // With no pending stroke, or when frozen, the velocity drops to 0 and no stroke
        // translation is added this frame.
        if(!shotPending || GameState.frozen)
        {
            cueVelocity = 0.0F;
            shotPending = false;
        } else
        {
            long l = System.currentTimeMillis();
            prevCueVelocity = cueVelocity;
            // Direction 1 moves at -pullbackMax / 500 and clears the request, so the forward push
            // is one step. Direction -1 leaves shotPending set and pulls back at pullbackAmount /
            // 500. pullbackAmount is 1.5 times (session.pullStart - pullEnd), at least 20; for
            // example pullStart 100 and pullEnd 40 give 90 and a velocity of 0.18.
            if(shotDirection == 1)
            {
                cueVelocity = -pullbackMax / 500F;
                shotPending = false;
            }
            if(shotDirection == -1)
            {
                pullbackAmount = Math.max(20, (3 * (GameState.session.pullStart - GameState.session.pullEnd)) / 2);
                cueVelocity = pullbackAmount / 500F;
                pullbackMax = pullbackAmount;
            }
            transform2.postTranslate(0.0F, cueVelocity - prevCueVelocity, 0.0F);
        }
        if(GameState.session.phase == -1)
        {
            restoreCueStick();
        }
        if(firstFrame)
        {
            firstFrame = false;
        }
        // The stick's orientation (90° about Z) and translation are set absolutely each frame. The
        // stroke and yaw steps are multiplied into its separate generic transform, which M3G
        // applies together with them.
        transform2.postRotate(f6, 1.0F, 0.0F, 0.0F);
        cueStick.setOrientation(90F, 0.0F, 0.0F, 1.0F);
        cueStick.setTranslation(f, f1, f2);
        cueStick.getTransform(transform1);
        transform1.postMultiply(transform2);
        cueStick.setTransform(transform1);
    }

    /**
     * Replaces the table texture image with "/table" + i + ".png"; for example i = 2 loads
     * /table2.png. Old references are dropped and collected before each allocation so the previous
     * image can be freed first. On failure the exception is printed and the texture keeps its old
     * image.
     */
    public final void loadTableImage(int i)
    {
        try
        {
            tableImage = null;
            System.gc();
            tableImage = Image.createImage((new StringBuffer()).append("/table").append(i).append(".png").toString());
            tableImage2D = null;
            System.gc();
            tableImage2D = new Image2D(100, tableImage);
            tableTexture.setImage(tableImage2D);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Brings the scene in line with GameState.session each frame. It converts ball positions (x
     * over 640..11392, y over 640..21504) into table space, and table space into world space as
     * (4.8 - z, height, x + originX). It then places ball, lower-mesh and sprite nodes, sinks
     * pocketed balls, sets the camera by phase and mode, and finally decides each ball's
     * visibility. Exceptions are printed and the rest of the update is skipped.
     */
    private void updateScene()
    {
        try
        {
            Transform transform = new Transform();
            int phase = GameState.session.phase;
            switch(phase)
            {
            // Phase -1 refreshes no ball positions; it only places or hides the cue stick at ball
            // 0's last computed position.
            case -1:
                {
                    float f = ballX[0] + tableGeometry.originX;
                    float f1 = -ballZ[0];
                    float f2 = f1 + 4.8F;
                    if(isAimAllowed())
                    {
                        placeCueStick(f2, 2.1F, f);
                        break;
                    }
                    restoreCueStick();
                    shotPending = false;
                    cueStick.setRenderingEnable(false);
                    break;
                }

            // Phases 3 and 4 first set an orbit camera, then fall through to the shared update
            // below.
            case 3:
            case 4:
                transform.setIdentity();
                transform.postTranslate(0.0F, 0.0F, cameraDistance);
                camera.setTransform(transform);
                camera.setOrientation(yaw-90F, 0.0F, 1.0F, 0.0F);
                camera.postRotate(cameraPitch, 1.0F, 0.0F, 0.0F);
                // fall through
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            	if(phase == 5)
            	{
            		yaw = 0;
            		GameState.session.aimYaw = 0;
            	}

            	prevBallX[0] = ballX[0];
                prevBallZ[0] = ballZ[0];
                ballX[0] = scaleToRange(GameState.session.balls[0].x, 640F, 11392F, GameConstants.tableWidth);
                ballZ[0] = scaleToRange(GameState.session.balls[0].y, 640F, 21504F, GameConstants.gameHeight);
                // Table X becomes world Z after adding originX, and table Z becomes world X as 4.8
                // - z. Heights are 2.1 for balls, 1.8 for lower meshes and 3.1 for number labels.
                float f = ballX[0] + tableGeometry.originX;
                float f1 = -ballZ[0];
                float f2 = f1 + 4.8F;
                ballMeshes[0].setRenderingEnable(true);
                ballMeshes[0].setTranslation(f2, 2.1F, f);
                if(isAimAllowed())
                {
                    placeCueStick(f2, 2.1F, f);
                } else
                {
                    restoreCueStick();
                    shotPending = false;
                    cueStick.setRenderingEnable(false);
                }
                rollBall(0);
                shadowBallMeshes[0].setRenderingEnable(true);
                shadowBallMeshes[0].setTranslation(f2, 1.8F, f);
                numberSprites[0].setTranslation(f2, 3.1F, f);
                numberSprites[0].postRotate(45F, 1.0F, 0.0F, 0.0F);
                // A pocketed ball 0 is moved to its pocket spot and drops 0.7 per frame; on the
                // third frame it sits at 2.1 - 2.1 = 0. After more than 5 frames it is hidden and
                // its state is reset.
                if(pocketed[0])
                {
                    fallCounts[0]++;
                    anyBallMoving = true;
                    switch(pocketIndex[0])
                    {
                        case 0:
                            ballX[0] = 0F - 0.3F;
                            ballZ[0] = 0F;
                            break;
                        case 1:
                            ballX[0] = 0F - 0.3F;
                            ballZ[0] = GameConstants.gameHeight / 2.0F;
                            break;
                        case 2:
                            ballX[0] = 0F - 0.3F;
                            ballZ[0] = GameConstants.gameHeight;
                            break;
                        case 3:
                            ballX[0] = GameConstants.tableWidth + 0.3F;
                            ballZ[0] = 0F;
                            break;
                        case 4:
                            ballX[0] = GameConstants.tableWidth + 0.3F;
                            ballZ[0] = GameConstants.gameHeight / 2.0F;
                            break;
                        case 5:
                            ballX[0] = GameConstants.tableWidth + 0.3F;
                            ballZ[0] = GameConstants.gameHeight;
                            break;
                    }
                    float f8 = ballX[0] + tableGeometry.originX;
                    float f9 = -ballZ[0];
                    ballMeshes[0].setTranslation(f9 + 4.8F, 2.1F + (float)fallCounts[0] * -0.7F, f8);
                }
                if(fallCounts[0] > 5)
                {
                    ballMeshes[0].setRenderingEnable(false);
                    shadowBallMeshes[0].setRenderingEnable(false);
                    pocketed[0] = false;
                    fallCounts[0] = 0;
                }
                // In these phases the camera follows ball 0. During the tween, mode 0 slides the
                // translation from the origin to the ball, while mode 1 slides it from the ball to
                // (-3, 0, 0). Afterwards it stays at the ball or at (-3, 0, 0). Yaw and pitch are
                // applied around that point, with cameraDistance in the generic transform.
                if(phase == 1 || phase == 5 || phase == 4 || phase == 10 || phase == -1)
                {
                    if(animating && System.currentTimeMillis() <= GameState.session.startTime + 1000L)
                    {
                        long l = System.currentTimeMillis() - GameState.session.startTime;
                        if(cameraMode == 1)
                        {
                            camera.setTranslation(f2 - (f2 + 3F) * (float)l / 1000F, 2.1F - (2.1F * (float)l) / 1000F, f - (f * (float)l) / 1000F);
                        } else
                        {
                            camera.setTranslation((f2 * (float)l) / 1000F, (2.1F * (float)l) / 1000F, (f * (float)l) / 1000F);
                        }
                    } else
                    if(cameraMode == 1)
                    {
                        camera.setTranslation(-3F, 0.0F, 0.0F);
                    } else
                    {
                        camera.setTranslation(f2, 2.1F, f);
                    }
                    camera.setOrientation(yaw-90F, 0.0F, 1.0F, 0.0F);
                    transform.setIdentity();
                    transform.postTranslate(0.0F, 0.0F, cameraDistance);
                    camera.setTransform(transform);
                    camera.postRotate(cameraPitch, 1.0F, 0.0F, 0.0F);
                }
                // The aim dots show only in phase 1, turned to yaw + 180 and placed at ball 0.
                if(phase == 1)
                {
                    markerGroup.setOrientation(yaw + 180F, 0.0F, 1.0F, 0.0F);
                    markerGroup.setTranslation(-ballZ[0] + 4.8F, 2.1F, ballX[0] + tableGeometry.originX);
                    markerGroup.setRenderingEnable(true);
                } else
                {
                    markerGroup.setRenderingEnable(false);
                }
                // Active balls other than 0 are placed the same way. Ball 15 uses cueBallMeshes,
                // cueBallSprite and cueBallNumberSprites; the others use shadowBallMeshes[j],
                // shadowSprites[j - 1] and numberSprites[j].
                for(int j = 1; j < GameState.ballCount; j++)
                {
                    if(GameState.session.balls[j].active)
                    {
                        prevBallX[j] = ballX[j];
                        prevBallZ[j] = ballZ[j];
                        ballX[j] = scaleToRange(GameState.session.balls[j].x, 640F, 11392F, GameConstants.tableWidth);
                        ballZ[j] = scaleToRange(GameState.session.balls[j].y, 640F, 21504F, GameConstants.gameHeight);
                        f = ballX[j] + tableGeometry.originX;
                        f1 = -ballZ[j];
                        float f3 = f1 + 4.8F;
                        ballMeshes[j].setRenderingEnable(true);
                        ballMeshes[j].setTranslation(f3, 2.1F, f);
                        rollBall(j);
                        if(j == 15)
                        {
                            cueBallMeshes[0].setRenderingEnable(true);
                            cueBallMeshes[0].setTranslation(f3, 1.8F, f);
                            cueBallSprite[0].setTranslation(f3, 2.1F, f);
                            cueBallNumberSprites[0].setTranslation(f3, 3.1F, f);
                        } else
                        {
                            shadowBallMeshes[j].setTranslation(f3, 1.8F, f);
                            shadowBallMeshes[j].setRenderingEnable(true);
                            if(j != 0)
                            {
                                shadowSprites[j - 1].setTranslation(f3, 2.1F, f);
                                numberSprites[j].setTranslation(f3, 3.1F, f);
                            }
                        }
                    } else
                    {
                        // An inactive pocketed ball is moved to its pocket spot and sinks 0.7 per
                        // frame, with an extra drop of 3 in phases 1 and 5. Example: the third
                        // frame in phase 1 gives 2.1 - 2.1 - 3 = -3. It is hidden after more than
                        // 5 frames.
                        if(pocketed[j])
                        {
                            fallCounts[j]++;
                            switch(pocketIndex[j])
                            {
                            case 0:
                                ballX[j] = 0F - 0.3F;
                                ballZ[j] = 0F;
                                break;

                            case 1:
                                ballX[j] = 0F - 0.3F;
                                ballZ[j] = GameConstants.gameHeight / 2.0F;
                                break;

                            case 2:
                                ballX[j] = 0F - 0.3F;
                                ballZ[j] = GameConstants.gameHeight;
                                break;

                            case 3:
                                ballX[j] = GameConstants.tableWidth + 0.3F;
                                ballZ[j] = 0F;
                                break;

                            case 4:
                                ballX[j] = GameConstants.tableWidth + 0.3F;
                                ballZ[j] = GameConstants.gameHeight / 2.0F;
                                break;

                            case 5:
                                ballX[j] = GameConstants.tableWidth + 0.3F;
                                ballZ[j] = GameConstants.gameHeight;
                                break;
                            }
                            int k = phase != 5 && phase != 1 ? 0 : 3;
                            f = ballX[j] + tableGeometry.originX;
                            f1 = -ballZ[j];
                            ballMeshes[j].setTranslation(f1 + 4.8F, 2.1F + (float)fallCounts[j] * -0.7F - (float)k, f);
                        }
                        if(fallCounts[j] > 5)
                        {
                            ballMeshes[j].setRenderingEnable(false);
                            if(j == 15)
                            {
                                cueBallMeshes[0].setRenderingEnable(false);
                            } else
                            {
                                shadowBallMeshes[j].setRenderingEnable(false);
                            }
                            pocketed[j] = false;
                            fallCounts[j] = 0;
                        }
                    }
                }

                // Modes 2 to 7 use a fixed view: mode - 2 picks a rim anchor, and the camera sits
                // 22.5 units back and turns by -aimAngle. It is then offset along X by -5.5, -1 or
                // 3 depending on the anchor, and finally turned by viewYaw and viewPitch.
                if(cameraMode > 1 && cameraMode < 8)
                {
                    int i1 = cameraMode - 2;
                    float f4 = 0.0F;
                    float f5 = 0.0F;
                    if(cameraMode == 8)
                    {
                        setViewPosition(cameraMode);
                        f4 = -1F;
                    } else
                    {
                        setViewPosition(i1);
                    }
                    float f6 = -aimAngle;
                    switch(i1)
                    {
                    case 0:
                    case 3:
                        f4 = -5.5F;
                        break;

                    case 1:
                    case 4:
                        f4 = -1F;
                        break;

                    case 2:
                    case 5:
                        f4 = 3F;
                        break;
                    }
                    camera.setOrientation(yaw-90F, 0.0F, 1.0F, 0.0F);
                    transform.setIdentity();
                    transform.postTranslate(0.0F, 0.0F, 22.5F);
                    camera.setTransform(transform);
                    camera.postRotate(f6, 0.0F, 1.0F, 0.0F);
                    camera.setTranslation(-aimZ
                    		+ 4.8f 
                    		+ f4, -2.1F, -aimX - tableGeometry.originX);
                    camera.postRotate(viewYaw, 0.0F, 1.0F, 0.0F);
                    camera.postRotate(viewPitch, 1.0F, 0.0F, 0.0F);
                } else
                {
                    // Any other mode orbits at cameraDistance using yaw and cameraPitch.
                    camera.setOrientation(yaw-90F, 0.0F, 1.0F, 0.0F);
                    transform.setIdentity();
                    transform.postTranslate(0.0F, 0.0F, cameraDistance);
                    camera.setTransform(transform);
                    camera.setOrientation(yaw-90F, 0.0F, 1.0F, 0.0F);
                    camera.postRotate(cameraPitch, 1.0F, 0.0F, 0.0F);
                }
                break;
            }
            // In phase 7, or with the cue in hand in phase -1, the marker mesh is drawn at the
            // ball chosen by GameState.cueBallIndex, at 1.2 times ball 15's scale. Except in the
            // cue-in-hand case, the camera also shifts -2.5 along its local Y.
            if(phase == 7 || GameState.cueInHand && phase == -1)
            {
                ballX[16] = scaleToRange(GameState.session.balls[GameState.cueBallIndex].x, 640F, 11392F, GameConstants.tableWidth);
                ballZ[16] = scaleToRange(GameState.session.balls[GameState.cueBallIndex].y, 640F, 21504F, GameConstants.gameHeight);
                float f8 = ballX[16] + tableGeometry.originX;
                ballMeshes[16].setTranslation(-ballZ[16] + 4.8F, 2.1F, f8);
                float af[] = new float[3];
                ballMeshes[15].getScale(af);
                ballMeshes[16].setScale(1.2F * af[0], 1.2F * af[1], 1.2F * af[2]);
                ballMeshes[16].setRenderingEnable(true);
                if(!GameState.cueInHand || phase != -1)
                {
                    Object obj = new Transform();
                    Transform transform2 = new Transform();
                    ((Transform) (obj)).setIdentity();
                    ((Transform) (obj)).postTranslate(0.0F, -2.5F, 0.0F);
                    camera.getTransform(transform2);
                    transform2.postMultiply(((Transform) (obj)));
                    camera.setTransform(transform2);
                }
            } else
            if(phase == 6 || GameState.cueInHand && phase == 10)
            {
                switch(GameState.spawnSide)
                {
                case 0:
                    ballX[16] = 0F - 0.3F;
                    ballZ[16] = 0F;
                    break;

                case 1:
                    ballX[16] = 0F - 0.3F;
                    ballZ[16] = GameConstants.gameHeight / 2.0F;
                    break;

                case 2:
                    ballX[16] = 0F - 0.3F;
                    ballZ[16] = GameConstants.gameHeight;
                    break;

                case 3:
                    ballX[16] = GameConstants.tableWidth + 0.3F;
                    ballZ[16] = 0F;
                    break;

                case 4:
                    ballX[16] = GameConstants.tableWidth + 0.3F;
                    ballZ[16] = GameConstants.gameHeight / 2.0F;
                    break;

                case 5:
                    ballX[16] = GameConstants.tableWidth + 0.3F;
                    ballZ[16] = GameConstants.gameHeight;
                    break;
                }
                float f9 = ballX[16] + tableGeometry.originX;
                float f10 = -ballZ[16];
                float f11 = f10 + 4.8F;
                ballMeshes[16].setRenderingEnable(true);
                ballMeshes[16].setTranslation(f11, 2.1F, f9);
                if(!GameState.cueInHand || phase != 10)
                {
                    Object obj1 = new Transform();
                    Transform transform3 = new Transform();
                    ((Transform) (obj1)).setIdentity();
                    ((Transform) (obj1)).postTranslate(0.0F, -2.5F, 0.0F);
                    camera.getTransform(transform3);
                    transform3.postMultiply(((Transform) (obj1)));
                    camera.setTransform(transform3);
                }
            } else
            {
                ballMeshes[16].setRenderingEnable(false);
            }
            // The visibility pass runs after all placement, so its settings win. A ball is drawn
            // if it is active and, while aiming is allowed, not on the aim line; such balls swap
            // their lower mesh for a flat sprite. An inactive ball shows only while sinking.
            // Labels need numbersEnabled, showNumbers and an active ball.
            for(int k1 = 0; k1 < GameState.ballCount; k1++)
            {
                if(k1 != 0)
                {
                    updateNumberCrop(k1);
                }
                ballOverlapped[k1] = isOverlappingBall(k1);
                ballMeshes[k1].setRenderingEnable(GameState.session.balls[k1].active && (!isAimAllowed() || !ballOverlapped[k1]));
                if(k1 == 15)
                {
                    cueBallMeshes[0].setRenderingEnable(GameState.session.balls[k1].active);
                } else
                {
                    shadowBallMeshes[k1].setRenderingEnable(GameState.session.balls[k1].active);
                }
                if(k1 != 0)
                {
                    if(GameState.session.balls[k1].active && isOverlappingBall(k1) && isAimAllowed())
                    {
                        if(k1 == 15)
                        {
                            cueBallSprite[0].setRenderingEnable(true);
                            cueBallMeshes[0].setRenderingEnable(false);
                        } else
                        {
                            shadowSprites[k1 - 1].setRenderingEnable(true);
                            shadowBallMeshes[k1].setRenderingEnable(false);
                        }
                    } else
                    if(k1 == 15)
                    {
                        cueBallSprite[0].setRenderingEnable(false);
                    } else
                    {
                        shadowSprites[k1 - 1].setRenderingEnable(false);
                    }
                }
                if(!GameState.session.balls[k1].active)
                {
                    ballMeshes[k1].setRenderingEnable(pocketed[k1]);
                }
                if(GameState.numbersEnabled && k1 != 0 && showNumbers)
                {
                    if(k1 == 15)
                    {
                        cueBallNumberSprites[0].setRenderingEnable(GameState.session.balls[k1].active);
                    } else
                    {
                        numberSprites[k1].setRenderingEnable(GameState.session.balls[k1].active);
                    }
                } else
                if(k1 == 15)
                {
                    cueBallNumberSprites[0].setRenderingEnable(false);
                } else
                {
                    numberSprites[k1].setRenderingEnable(false);
                }
                // While fadeTimer lies strictly between 5 and 10, balls with a pocket set are
                // hidden. The last check in this loop turns any active ball not on the aim line
                // back on.
                if(GameState.session.fadeTimer > 5 && GameState.session.fadeTimer < 10 && GameState.session.balls[k1].pocket != -1)
                {
                    ballMeshes[k1].setRenderingEnable(false);
                    if(k1 == 15)
                    {
                        cueBallMeshes[0].setRenderingEnable(false);
                    } else
                    {
                        shadowBallMeshes[k1].setRenderingEnable(false);
                    }
                }
                if(phase == 5)
                {
                    shadowBallMeshes[0].setRenderingEnable(true);
                }
                if(GameState.session.balls[k1].active && !ballOverlapped[k1])
                {
                    ballMeshes[k1].setRenderingEnable(true);
                }
            }

            // Aim-dot size grows linearly with distance: 0.1 at distance 5 and 0.2 at distance 20.
            float f7 = 0.1F + ((cameraDistance - 5F) * 0.1F) / 15F;
            for(int l1 = 0; l1 < 8; l1++)
            {
                aimDotSprites[l1].setScale(f7, f7, f7);
            }

            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * anyBallMoving ends true exactly when some ball is still marked pocketed, that is, still
     * sinking; the loop stops at the first one. With a ballCount of 0 the flag keeps its old
     * value.
     */
    public final void updateMovingFlag()
    {
        for(int i = 0; i < GameState.ballCount; i++)
        {
            anyBallMoving = pocketed[i];
            if(anyBallMoving)
            {
                break;
            }
        }

    }

    // checks whether ball i lies on the aiming line from the cue ball
    private boolean isOverlappingBall(int i)
    {
        boolean flag = false;
        // The pull vector is scaled by 21 / GameState.rowLength into a step. The samples lie
        // opposite the pull from ball 0, at 3, 6, and so on up to 117 steps, and each is converted
        // to table space.
        long l = (21L * (long)GameState.session.pullX) / GameState.rowLength;
        long l1 = (21L * (long)GameState.session.pullY) / GameState.rowLength;
        for(int j = 1; j < 40; j++)
        {
            int k = (int)GameState.session.balls[0].x - (int)((long)(j * 3) * l);
            int i1 = (int)GameState.session.balls[0].y - (int)((long)(j * 3) * l1);
            float f = scaleToRange(k, 640F, 11392F, GameConstants.tableWidth);
            float f1 = scaleToRange(i1, 640F, 21504F, GameConstants.gameHeight);
            // A ball counts if its table position lies within a square of half-width ballDiameter
            // around any sample point. Ball 0 never counts.
            float f2 = ballDiameter;
            if(ballX[i] >= f - f2 && ballX[i] <= f + f2 && ballZ[i] >= f1 - f2 && ballZ[i] <= f1 + f2 && i != 0)
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Records pocket i for ball j, using the 0 to 5 layout of pocketIndex, and starts that ball's
     * sinking in the next updateScene.
     */
    public final void markPocketed(int i, int j)
    {
        pocketIndex[j] = i;
        pocketed[j] = true;
    }

    private void rollBall(int i)
    {
        // Example: with ballRadius 1, a move of 0.5 along table Z turns the mesh 0.5 * 360 /
        // 6.283, about 28.6°, about its Z axis. Both rotations are prepended to the orientation,
        // so turns accumulate from frame to frame.
        float f = ballX[i] - prevBallX[i];
        float f1 = ballZ[i] - prevBallZ[i];
        // Rolling angle in degrees is distance * 360 / (2π * ballRadius). Moving 2π * ballRadius
        // turns the ball once.
        float f2 = (f1 * 360F) / (6.283F * ballRadius);
        float f3 = (f * 360F) / (6.283F * ballRadius);
        ballMeshes[i].preRotate(f2, 0.0F, 0.0F, 1.0F);
        ballMeshes[i].preRotate(f3, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Loads a fresh copy of /ball.m3g for each call and returns the first Mesh directly under the
     * first World. The mesh is coloured grey with scheme 0, and both appearances get culling mode
     * 160. A fresh load per ball gives each ball its own Materials, so recolouring one ball leaves
     * the others as they are.
     */
    private Mesh createBallMesh()
    {
        Mesh mesh = null;
        System.out.println(" ");
        try
        {
            Object3D aobject3d[] = Loader.load("/ball.m3g");
            int i = aobject3d.length;
            for(int j = 0; j < i; j++)
            {
                if(!(aobject3d[j] instanceof World))
                {
                    continue;
                }
                World world1 = (World)aobject3d[j];
                for(int k = 0; k < world1.getChildCount(); k++)
                {
                    if(world1.getChild(k) instanceof Mesh)
                    {
                        mesh = (Mesh)world1.getChild(k);
                        setMeshColors(mesh, 0, 0x929292);
                        mesh.getAppearance(0).getPolygonMode().setCulling(160);
                        mesh.getAppearance(1).getPolygonMode().setCulling(160);
                        return mesh;
                    }
                }

                break;
            }

            // Reached only when the first World has no Mesh child. mesh is then null, this call
            // throws, and null is returned.
            setMeshColors(mesh, 0, 0x929292);
            mesh.getAppearance(0).getPolygonMode().setCulling(160);
            mesh.getAppearance(1).getPolygonMode().setCulling(160);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return mesh;
    }

    /**
     * Loads another copy of /ball.m3g and returns the object with user ID 31, cast to Mesh. As a
     * side effect, blendMode becomes the CompositingMode with ID 5 under that mesh's appearance
     * with ID 15. The first texture found with ID 11 is kept as numberTexture. On failure the
     * exception is printed and null or a partial result is returned.
     */
    private Mesh createCueBallMesh()
    {
        Mesh mesh = null;
        World world1 = null;
        new CompositingMode();
        try
        {
            Object3D aobject3d[] = Loader.load("/ball.m3g");
            int i = aobject3d.length;
            for(int j = 0; j < i; j++)
            {
                if(aobject3d[j] instanceof World)
                {
                    world1 = (World)aobject3d[j];
                    break;
                }
            }

            mesh = (Mesh)world1.find(31);
            blendMode = (CompositingMode)((Appearance)mesh.find(15)).find(5);
            if(numberTexture == null)
            {
                numberTexture = (Texture2D)mesh.find(11);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return mesh;
    }
}
