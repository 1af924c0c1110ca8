/*
 * Builds a 3D pool table with M3G and keeps it in step with the game state held in GameCanvas.
 * loadScene reads the table and ball models once and adds cameras, lights, ball meshes, symbol and
 * shadow sprites and aim markers; it must run before render, resetScene or setDifficulty. Each
 * render call first advances a one-second zoom, pitch and angle animation timed from
 * GameCanvas.instance.frameMark. updateScene then maps every ball from game units onto the table,
 * places the cue and camera and chooses what is visible, and the world is drawn into
 * targetGraphics. Other classes steer the view through setTargetAngle, startZoomAnimation,
 * resetCamera, setCameraMode, prepareShot and markPotted, which only set fields that later frames
 * read.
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

public final class BiliardoCamera {
    /**
     * Selects the camera rig in updateScene: modes up to 1 and from 8 up orbit the cue ball, and
     * modes 2 to 7 look from a pocket corner chosen by cameraMode - 2.
     */
    private int cameraMode;
    /**
     * Extra yaw and pitch in degrees, applied only after a pocket-corner view is placed; the orbit
     * views ignore them.
     */
    public float aimYaw;
    public float aimPitch;
    private Graphics3D graphics3D;
    private World world;
    public Camera camera;
    private Camera secondCamera;
    /**
     * Indices 0 to 15 follow GameCanvas.instance.balls, with ball 0 carrying the cue; index 16 is
     * a marker placed at a pocket or on the target ball.
     */
    public Mesh[] ballMeshes = new Mesh[17];
    /**
     * Filled for balls 0 to 14 only; ball 15 uses cueMeshes[0] in the same role, so code touching
     * index 15 must branch to it.
     */
    private Mesh[] ballHighlightMeshes = new Mesh[16];
    private Mesh[] cueMeshes = new Mesh[1];
    private Mesh tableMesh;
    private Mesh cueMesh;
    private Group ballGroup;
    private Group hiddenGroup;
    private Light mainLight;
    private Light fillLight;
    private Light sideLight;
    private Group sceneGroup;
    private Group markerGroup;
    private Background background;
    public Graphics targetGraphics;
    /**
     * Current camera pitch in degrees, negative tilting down; the zoom animation writes it and
     * updateScene applies it after the yaw.
     */
    public float cameraPitch = -15.0f;
    private float targetPitch = 0.0f;
    private float startPitch = 0.0f;
    /**
     * Start value for render's angle sweep; setTargetAngle may raise it to 360 so the sweep takes
     * the short way across 0.
     */
    public float currentPitch = 0.0f;
    public float oldAngle = 0.0f;
    public float currentAngle = 0.0f;
    private float targetAngle = 0.0f;
    /**
     * Distance at the start of an animated zoom; with targetDistance it brackets the one-second
     * interpolation in render.
     */
    private float startZoom;
    public float cameraDistance = 20.0f;
    private float targetDistance;
    /**
     * Ball positions in table units from scaleRange, x running 0 to tableWidth and z 0 to
     * tableLength; slot 16 holds the marker position.
     */
    private float[] ballX = new float[17];
    private float[] ballZ = new float[17];
    private float targetX;
    private float targetZ;
    public boolean zoomActive;
    public boolean shotReady;
    private boolean angleAnimating;
    /**
     * Window start for the frame-rate count in render.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private int fps = 30;
    private int frameCount = 0;
    private Image symbolImage;
    private Image ballImageFile;
    private Image ballImageBuffer;
    private Image2D symbolImage2D;
    private Image2D ballImage2D;
    private Image2D tableImage2D;
    private Texture2D symbolTexture;
    private Texture2D ballTexture;
    private Texture2D tableTexture;
    private boolean firstFrame = true;
    /**
     * Stroke request from prepareShot. It is static, so every instance shares it, and updateCue
     * reads shotDirection on later frames.
     */
    private static long shotStartTime = 0L;
    private static int shotDirection = 0;
    private static int shotPower = 0;
    private float animatedPitch = 0.0f;
    private float animatedZoom = 0.0f;
    private Sprite3D[] symbolSprites = new Sprite3D[16];
    private Sprite3D[] cueSprites = new Sprite3D[1];
    private Sprite3D[] aimSprites = new Sprite3D[8];
    private Appearance ballAppearance;
    private Appearance symbolAppearance = new Appearance();
    private Appearance aimAppearance;
    private float spriteScale = 1.0f;
    private boolean sceneLoaded = false;
    private Transform cueBaseTransform = new Transform();
    /**
     * Slots 0 to 13 belong to balls 1 to 14; ball 15 uses cueShadowSprites[0] instead.
     */
    private Sprite3D[] ballShadowSprites = new Sprite3D[14];
    private Sprite3D[] cueShadowSprites = new Sprite3D[1];
    /**
     * Positions from the previous frame; rotateBall rolls each mesh by the difference from ballX
     * and ballZ.
     */
    private float[] prevBallX = new float[16];
    private float[] prevBallZ = new float[16];
    private float targetYaw;
    /**
     * Frames since a potted ball started dropping; once past 5 the ball is hidden and the count
     * goes back to 0.
     */
    public int[] ballRollCount = new int[16];
    public boolean ballInPocket;
    /**
     * Divisor for the aim cursor in updateCue, 7 or 11 by game mode; updateCue reads it again each
     * frame, because this initialiser reads GameCanvas.eightBall only once at construction.
     */
    private int railCount = GameCanvas.eightBall ? 7 : 11;
    /**
     * Rotation already applied to the cue's generic transform, so updateCue adds only the change
     * each frame instead of the full angle.
     */
    private float lastPosition = 0.0f;
    private float lastAngle = 0.0f;
    private float shotForce;
    private float lastShotForce;
    /**
     * Cue stroke speed this frame; updateCue translates by cueSpeed - previousSpeed, so a steady
     * speed adds nothing beyond its first step.
     */
    private float cueSpeed = 0.0f;
    private float previousSpeed = 0.0f;
    private float cueOffset;
    /**
     * Set outside states -1 and 10 so that, on entering state 10, the cue is first reset for a run
     * of frames before it starts sliding.
     */
    private boolean resetPending;
    private int resetCounter = 0;
    private Image tableImage;
    private boolean symbolVisible;
    /**
     * Set by markPotted; while true for an inactive ball, updateScene animates that ball dropping
     * into the pocket stored in potPockets.
     */
    boolean[] ballPotted = new boolean[16];
    /**
     * Pocket number 0 to 5 per ball, laid out like the corners in setCameraPreset.
     */
    private int[] potPockets = new int[16];
    /**
     * Per frame, whether isBlockingBall found the ball on the aiming line.
     */
    private boolean[] ballHit = new boolean[16];
    /**
     * Taken from the most recently loaded ball template and used by the sprite builders, so a
     * template must be loaded before any sprite is built.
     */
    private CompositingMode compositingMode;
    private Texture2D ballShadowTexture;
    /**
     * Drops the world and source images and asks for a collection. sceneLoaded stays true, so a
     * later loadScene returns at once and rebuilds nothing.
     */
    public final void release() {
        this.world = null;
        this.symbolImage = null;
        this.ballImageFile = null;
        this.ballImageBuffer = null;
        System.gc();
    }
    /**
     * Uses the current pitch as the animation start and the argument as its end, raised to -85 if
     * lower: -100 becomes -85, while -32.5 is kept. Nothing moves until render runs an active zoom
     * timed from frameMark.
     */
    private void setPitchTarget(float pitch) {
        float clampedPitch = Math.max(-85.0f, pitch);
        this.startPitch = this.cameraPitch;
        this.currentPitch = this.startPitch;
        if (!this.zoomActive) {
            this.currentPitch = this.startPitch;
        }
        this.targetPitch = clampedPitch;
    }
    /**
     * Queues a sweep of currentAngle from its present value to angle during the next active zoom.
     * The two checks below let a sweep that touches 0 go the short way through 360 instead of back
     * across 180.
     */
    public final void setTargetAngle(float angle) {
        this.oldAngle = this.currentAngle;
        this.targetAngle = angle;
        // A target of 0 approached from above 180, for example 270, becomes 360, so the sweep runs
        // from 270 up to 360.
        if (this.targetAngle == 0.0f && this.oldAngle > 180.0f) {
            this.targetAngle = 360.0f;
        }
        // Likewise a start of 0 toward a target above 180, for example 300, becomes 360, so the
        // sweep runs from 360 down to 300.
        if (this.targetAngle > 180.0f && this.oldAngle == 0.0f) {
            this.oldAngle = 360.0f;
        }
        // render interpolates the angle only while both this flag and zoomActive are set, and
        // clears the flag when the second is up.
        this.angleAnimating = true;
        System.out.println(new StringBuffer().append("DEG OLD= ").append(this.oldAngle).toString());
        System.out.println(new StringBuffer().append("DEG = ").append(angle).toString());
    }
    /**
     * With mode true, zoom becomes the end of an animated zoom starting from the current distance;
     * with false it is applied at once and no animation runs. startZoomAnimation is the caller
     * that also sets frameMark.
     */
    public final void setZoom(float zoom, boolean mode) {
        this.zoomActive = mode;
        if (mode) {
            this.startZoom = this.cameraDistance;
            this.targetDistance = zoom;
        } else {
            this.cameraDistance = zoom;
        }
    }
    /**
     * Arms the cue stroke that updateCue reads. Direction 1 pushes the cue forward by the last
     * pull-back force in a single step; -1 pulls it back every frame according to the panel
     * position.
     */
    public final void prepareShot(int direction, int power) {
        String directionLabel = direction == 1 ? "FORWARD" : "BACKWARD";
        System.out.println(new StringBuffer().append("PREPARE KIY 3D : ").append(directionLabel).toString());
        shotPower = power;
        shotDirection = direction;
        this.shotReady = true;
        shotStartTime = System.currentTimeMillis();
    }
    /**
     * Draws one frame: it counts frames, clears the fixed 320 by 240 area, advances any camera
     * animation, lets updateScene lay out the balls, cue and camera, and renders the world into
     * targetGraphics, which the caller must set first.
     */
    public final void render() {
        try {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - this.lastFrameTime;
            if (elapsed > 1000L) {
                // The count is scaled by the elapsed time: 30 frames over 1100 ms give 30 * 1100 /
                // 1000 = 33. A result of 0 is raised to 1, and the count restarts at 1 for the
                // current frame.
                this.fps = (int) (this.frameCount * elapsed / 1000L);
                this.fps = this.fps == 0 ? 1 : this.fps;
                new StringBuffer().append("fps: ").append(this.fps).toString();
                this.frameCount = 1;
                this.lastFrameTime = currentTime;
            } else {
                ++this.frameCount;
            }
            // The Background has colour clearing off, so this black fill is what shows behind the
            // table.
            this.targetGraphics.setClip(0, 0, 320, 240);
            this.targetGraphics.setColor(0);
            this.targetGraphics.fillRect(0, 0, 320, 240);
            int spriteIndex = 0;
            // Outside states 0, 4 and 9 the camera angle follows the game's aim angle every frame;
            // while an angle sweep runs, the block below overwrites it.
            if (GameCanvas.instance.gameState != 0 && GameCanvas.instance.gameState != 4 && GameCanvas.instance.gameState != 9) {
                this.currentAngle = GameCanvas.instance.angle;
            }
            // Runs only while a zoom started by startZoomAnimation is active. A pause skips the
            // block, but frameMark does not move, so time spent paused still counts toward the
            // second.
            if (this.zoomActive && !GameCanvas.paused) {
                // Interpolates pitch, distance and angle linearly across one second from
                // frameMark. For example, at t = 500 the pitch is halfway between
                // startPitch and targetPitch.
                if (System.currentTimeMillis() <= GameCanvas.instance.frameMark + 1000L) {
                    long t = System.currentTimeMillis() - GameCanvas.instance.frameMark;
                    this.animatedPitch = this.startPitch + (this.targetPitch - this.startPitch) * t / 1000.0f;
                    this.animatedZoom = this.startZoom + (this.targetDistance - this.startZoom) * t / 1000.0f;
                    this.cameraPitch = this.animatedPitch;
                    this.cameraDistance = this.animatedZoom;
                    if (this.angleAnimating) {
                        // Repeats the wrap from setTargetAngle in case oldAngle is 0 again by the
                        // time the sweep runs.
                        if (this.targetAngle > 180.0f && this.oldAngle == 0.0f) {
                            this.oldAngle = 360.0f;
                        }
                        this.currentAngle = this.oldAngle + (this.targetAngle - this.oldAngle) * t / 1000.0f;
                    }
                    // The aim markers stay hidden while the camera is moving and come back once it
                    // stops.
                    for (spriteIndex = 0; spriteIndex < 8; ++spriteIndex) {
                        this.aimSprites[spriteIndex].setRenderingEnable(false);
                    }
                } else {
                    // After the second, every value is set exactly to its target so nothing is
                    // left over from the last interpolation step, and the zoom ends.
                    this.angleAnimating = false;
                    this.cameraPitch = this.targetPitch;
                    this.currentAngle = this.targetAngle;
                    this.cameraDistance = this.targetDistance;
                    this.zoomActive = false;
                    // A shot queued during the camera move starts as a forward stroke once the
                    // move ends, except in states 10 and -1.
                    if (GameCanvas.instance.shotPrepared && GameCanvas.instance.gameState != 10 && GameCanvas.instance.gameState != -1) {
                        this.prepareShot(1, 100);
                    }
                    for (spriteIndex = 0; spriteIndex < 8; ++spriteIndex) {
                        this.aimSprites[spriteIndex].setRenderingEnable(true);
                    }
                }
            }
            // In state 8 the scene is not updated, so the layout of the previous frame is drawn
            // again.
            if (GameCanvas.instance.gameState != 8) {
                this.updateScene();
            }
            // The table is enabled before every render whatever updateScene did.
            this.tableMesh.setRenderingEnable(true);
            this.graphics3D.bindTarget(this.targetGraphics);
            this.graphics3D.render(this.world);
            this.graphics3D.releaseTarget();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Loads /symbols.png once into GameCanvas.backgroundImage and builds the shared Image2D and
     * texture from it, then returns a new hidden, scaled sprite using symbolAppearance. Each call
     * adds the sprite to sceneGroup, so sceneGroup and compositingMode must already be set.
     */
    private Sprite3D createSymbolSprite() {
        try {
            // The load is skipped when GameCanvas.backgroundImage is already set; symbolImage,
            // symbolImage2D and symbolTexture then keep what they held before.
            if (GameCanvas.backgroundImage == null) {
                GameCanvas.backgroundImage = Image.createImage("/symbols.png");
                this.symbolImage = Image.createImage(GameCanvas.backgroundImage);
                this.symbolImage2D = new Image2D(100, this.symbolImage);
                this.symbolTexture = new Texture2D(this.symbolImage2D);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        CompositingMode compositingMode = this.compositingMode;
        this.symbolAppearance.setCompositingMode(compositingMode);
        this.symbolAppearance.setTexture(0, this.symbolTexture);
        // The first argument makes the sprite scaled, so its size follows setScale in scene units.
        Sprite3D sprite = new Sprite3D(true, this.symbolImage2D, this.symbolAppearance);
        this.sceneGroup.addChild(sprite);
        // Hidden until updateScene decides, from debugView and symbolVisible, whether it should
        // show.
        sprite.setRenderingEnable(false);
        System.gc();
        return sprite;
    }
    /**
     * Builds a hidden, scaled shadow sprite from /ball_sprite.png, loading the image only on the
     * first call. Alpha blending with a 0.1 alpha threshold is set on compositingMode before a new
     * Appearance takes it, so nearly transparent pixels are not drawn.
     */
    private Sprite3D createBallSprite() {
        try {
            if (this.ballImageFile == null) {
                this.ballImageFile = Image.createImage("/ball_sprite.png");
                this.ballImageBuffer = Image.createImage(this.ballImageFile);
                this.ballImage2D = new Image2D(100, this.ballImageBuffer);
                this.ballTexture = new Texture2D(this.ballImage2D);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        CompositingMode compositingMode;
        (compositingMode = this.compositingMode).setBlending(CompositingMode.ALPHA);
        compositingMode.setAlphaThreshold(0.1f);
        this.ballAppearance = new Appearance();
        this.ballAppearance.setCompositingMode(compositingMode);
        this.ballAppearance.setTexture(0, this.ballTexture);
        Sprite3D sprite = new Sprite3D(true, this.ballImage2D, this.ballAppearance);
        this.sceneGroup.addChild(sprite);
        sprite.setRenderingEnable(false);
        System.gc();
        return sprite;
    }
    /**
     * Chooses the crop a ball's symbol sprite shows: a 16-pixel-wide cell at x = 16 * (ballIndex -
     * 1), so ball 3 starts at 32, and the top or bottom half of the image height. Outside states
     * 1, 5, 6 and 7 it only clears symbolVisible and keeps the old crop.
     */
    private void updateSpriteCrop(int ballIndex) {
        if (GameCanvas.instance.gameState != 1 && GameCanvas.instance.gameState != 7 && GameCanvas.instance.gameState != 6 && GameCanvas.instance.gameState != 5) {
            this.symbolVisible = false;
            return;
        }
        // yOffset stays 0 for the top half or becomes half the height for the bottom half.
        int spriteHeight = this.symbolImage.getHeight();
        int yOffset = 0;
        this.symbolVisible = true;
        // For the current player, display code 108 sends balls below 8 to the bottom half and 109
        // sends balls above 8 there. A currentPlayer other than 0 or 1 always uses the bottom
        // half.
        switch (GameCanvas.currentPlayer) {
            case 0: {
                if (GameCanvas.instance.leftDisplay == 108) {
                    if (ballIndex < 8) yOffset = spriteHeight / 2;
                    break;
                }
                if (GameCanvas.instance.leftDisplay != 109) break;
                if (ballIndex > 8) yOffset = spriteHeight / 2;
                break;
            }
            case 1: {
                if (GameCanvas.instance.rightDisplay == 108) {
                    if (ballIndex < 8) yOffset = spriteHeight / 2;
                    break;
                }
                if (GameCanvas.instance.rightDisplay != 109) break;
                if (ballIndex > 8) yOffset = spriteHeight / 2;
                break;
            }
            default: {
                yOffset = spriteHeight / 2;
            }
        }
        // Counts the leading run of active balls. A null entry in balls ends the run through the
        // exception, and last_i records where; otherwise last_i becomes 16. If the run reaches
        // last_i - 1, as when all 16 are active and counter is 15, the bottom half is used. A run
        // ended by an inactive ball keeps the choice made above.
        int counter = 0;
        int last_i = 0;
        int i = 0;
        try {
            while (i < 16 && GameCanvas.instance.balls[i].active) {
                counter = i++;
            }
        } catch (NullPointerException ex) {
            last_i = i;
        }
        if (last_i == 0) {
            last_i = 16;
        }
        if (counter == last_i - 1) {
            yOffset = spriteHeight / 2;
        }
        // Any game type other than 11, and eight-ball play, force the bottom half whatever the
        // checks above chose.
        if (GameCanvas.gameType != 11) {
            yOffset = spriteHeight / 2;
            this.symbolVisible = true;
        }
        if (GameCanvas.eightBall) {
            yOffset = spriteHeight / 2;
            this.symbolVisible = true;
        }
        // Ball 15 keeps its symbol in cueSprites[0] rather than in symbolSprites.
        if (ballIndex == 15) {
            this.cueSprites[0].setCrop(16 * (ballIndex - 1), yOffset, 16, spriteHeight / 2);
        } else {
            this.symbolSprites[ballIndex].setCrop(16 * (ballIndex - 1), yOffset, 16, spriteHeight / 2);
        }
    }
    /**
     * Returns the camera to the default orbit at distance 20 and queues a pitch of -32.5, or -65
     * when flag is true, for the next zoom. The aim angle is cleared, except in state 5, where it
     * is snapped down to a multiple of 180 and written back.
     */
    public final void resetCamera(boolean flag) {
        // Integer division snaps down: 250 gives 180, 100 gives 0 and 359 gives 180.
        int snapAngle = GameCanvas.instance.angle / 180 * 180;
        GameCanvas.instance.angle = 0;
        this.cameraDistance = 20.0f;
        this.setCameraMode(0);
        if (!flag) {
            this.setPitchTarget(-32.5f);
        } else {
            this.setPitchTarget(-65.0f);
        }
        Transform transform;
        (transform = new Transform()).postTranslate(0.0f, 0.0f, this.cameraDistance);
        this.camera.setTransform(transform);
        // In state 5 the pitch is set directly rather than animated, and setTargetAngle queues a
        // sweep from currentAngle to the snapped angle for the next zoom.
        if (GameCanvas.instance.gameState == 5) {
            this.setCameraMode(0);
            this.cameraPitch = -65.0f;
            this.cameraDistance = 20.0f;
            this.oldAngle = snapAngle;
            GameCanvas.instance.angle = snapAngle;
            this.setTargetAngle(snapAngle);
        }
    }
    /**
     * Mode 0 only records the mode. Mode 1 resets the generic transform to the orbit distance and
     * clears the translation. Any other mode also calls setCameraPreset with that same number,
     * while updateScene later passes cameraMode - 2 for the corner views.
     */
    public final void setCameraMode(int mode) {
        Transform transform = new Transform();
        this.cameraMode = mode;
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                transform.postTranslate(0.0f, 0.0f, this.cameraDistance);
                this.camera.setTransform(transform);
                this.camera.setTranslation(0.0f, 0.0f, 0.0f);
                break;
            }
            default: {
                this.setCameraPreset(mode);
            }
        }
    }
    public final void loadScene() {
        // The flag is set only at the end of a successful load, so a load that throws can be tried
        // again.
        if (this.sceneLoaded) {
            return;
        }
        this.zoomActive = false;
        this.graphics3D = Graphics3D.getInstance();
        try {
            int i;
            // Takes the first World in the file; the find calls below pick the texture, groups,
            // meshes and lights out of it by user ID.
            Object3D[] objects = Loader.load("/Billiard_table_01.m3g");
            for (i = 0; i < objects.length; ++i) {
                if (!(objects[i] instanceof World)) continue;
                this.world = (World)objects[i];
                break;
            }
            this.tableTexture = (Texture2D)this.world.find(8);
            this.camera = new Camera();
            // A 60-degree field of view with a 4:3 aspect ratio, matching the 320 by 240 area that
            // render clears.
            this.camera.setPerspective(60.0f, 1.3333334f, 1.0f, 10000.0f);
            this.world.addChild(this.camera);
            this.world.setActiveCamera(this.camera);
            this.secondCamera = new Camera();
            this.secondCamera.setPerspective(60.0f, 1.3333334f, 1.0f, 10000.0f);
            this.world.addChild(this.secondCamera);
            Transform transform;
            (transform = new Transform()).postTranslate(0.0f, 0.0f, this.cameraDistance);
            this.camera.setTransform(transform);
            this.secondCamera.setTransform(transform);
            this.background = new Background();
            // Colour clearing is off, so render's own black fill is what shows behind the table.
            this.background.setColorClearEnable(false);
            this.world.setBackground(this.background);
            this.markerGroup = new Group();
            this.sceneGroup = (Group)this.world.find(34);
            this.tableMesh = (Mesh)this.world.find(35);
            // The value 160 is PolygonMode.CULL_BACK, so only the front faces of the table are drawn.
            this.tableMesh.getAppearance(0).getPolygonMode().setCulling(160);
            // The table is scaled by 2.5 and turned -90 degrees about Y before it is placed.
            this.tableMesh.setScale(2.5f, 2.5f, 2.5f);
            this.tableMesh.postRotate(-90.0f, 0.0f, 1.0f, 0.0f);
            this.tableMesh.setTranslation(0.0f, 0.0f, 0.2f);
            this.tableMesh.setTranslation(-1.7f, 0.0f, 0.0f);
            // Two lights from the file get new intensities and modes, and a third light with
            // intensity 2.5 is added to the world.
            this.mainLight = (Light)this.world.find(30);
            this.mainLight.setIntensity(2.5f);
            this.mainLight.setMode(129);
            this.sideLight = (Light)this.world.find(31);
            this.sideLight.setIntensity(0.6f);
            this.sideLight.setMode(129);
            this.fillLight = new Light();
            this.fillLight.setIntensity(2.5f);
            this.fillLight.setMode(128);
            this.world.addChild(this.fillLight);
            // highlightTemplates has a spare slot, 17, whose template is loaded first and becomes
            // the ball-15 highlight mesh.
            Mesh[] ballTemplates = new Mesh[17];
            Mesh[] highlightTemplates = new Mesh[18];
            // Loading this template sets compositingMode, which createBallSprite and
            // createSymbolSprite need just below.
            highlightTemplates[17] = this.loadBallTemplate();
            highlightTemplates[17].setScale(2.5f * 1.2f, 2.5f * 1.2f, 2.5f * 1.2f);
            this.cueMeshes[0] = (Mesh)highlightTemplates[17].duplicate();
            this.sceneGroup.addChild(this.cueMeshes[0]);
            this.cueShadowSprites[0] = this.createBallSprite();
            this.cueShadowSprites[0].setScale(this.spriteScale * 0.7f, this.spriteScale * 0.7f, this.spriteScale * 0.7f);
            this.cueSprites[0] = this.createSymbolSprite();
            this.cueSprites[0].setScale(this.spriteScale, this.spriteScale, 0.0f);
            // Each of the 17 balls gets its own loaded mesh and a duplicate coloured with
            // setMeshColors type 1. Balls 1 to 14 get a shadow sprite in slot i - 1, balls 0 to 14
            // a highlight mesh and symbol sprite, and the marker at 16 gets neither.
            for (i = 0; i < 17; ++i) {
                ballTemplates[i] = this.loadBallMesh();
                ballTemplates[i].setScale(2.5f * 1.2f, 2.5f * 1.2f, 2.5f * 1.2f);
                this.ballMeshes[i] = (Mesh)ballTemplates[i].duplicate();
                this.sceneGroup.addChild(this.ballMeshes[i]);
                BiliardoCamera.setMeshColors(this.ballMeshes[i], 1, 16711680);
                if (i >= 16) continue;
                if (i != 0 && i != 15) {
                    this.ballShadowSprites[i - 1] = this.createBallSprite();
                    this.ballShadowSprites[i - 1].setScale(this.spriteScale * 0.7f, this.spriteScale * 0.7f, this.spriteScale * 0.7f);
                }
                highlightTemplates[i] = this.loadBallTemplate();
                highlightTemplates[i].setScale(2.5f * 1.2f, 2.5f * 1.2f, 2.5f * 1.2f);
                if (i < 15) {
                    this.ballHighlightMeshes[i] = (Mesh)highlightTemplates[i].duplicate();
                    this.sceneGroup.addChild(this.ballHighlightMeshes[i]);
                    this.symbolSprites[i] = this.createSymbolSprite();
                    this.symbolSprites[i].setScale(this.spriteScale, this.spriteScale, 0.0f);
                }
                if (i == 0) {
                    continue;
                }
                // Ball 0 gets no crop here; crops start at ball 1, and each symbol sprite exists
                // before its crop is set.
                this.updateSpriteCrop(i);
            }
            // Ball 0 is coloured with type 0, one colour on both parts, unlike the other balls.
            BiliardoCamera.setMeshColors(this.ballMeshes[0], 0, 9605778);
            // Eight small markers are cut as an 8 by 8 crop from the table texture and spaced 0.6
            // apart along -X, from -1.2 for i = 0 to -5.4 for i = 7. They sit in markerGroup,
            // which updateScene turns and moves onto the cue ball in state 1.
            for (i = 0; i < 8; ++i) {
                float x = (i + 2) * -0.6f;
                Sprite3D[] aimSprites = this.aimSprites;
                int n = i;
                BiliardoCamera billiardTableScene = this;
                CompositingMode compositingMode;
                (compositingMode = this.compositingMode).setBlending(65);
                billiardTableScene.aimAppearance = new Appearance();
                billiardTableScene.aimAppearance.setCompositingMode(compositingMode);
                billiardTableScene.aimAppearance.setTexture(0, billiardTableScene.tableTexture);
                Sprite3D sprite3D;
                (sprite3D = new Sprite3D(true, billiardTableScene.tableTexture.getImage(), billiardTableScene.aimAppearance)).setScale(0.1f, 0.1f, 0.1f);
                aimSprites[n] = sprite3D;
                this.aimSprites[i].setCrop(135, 94, 8, 8);
                this.aimSprites[i].setRenderingEnable(true);
                this.aimSprites[i].setTranslation(x, 0.0f, 0.0f);
                this.markerGroup.addChild(this.aimSprites[i]);
            }
            this.sceneGroup.addChild(this.markerGroup);
            this.ballGroup = (Group)this.world.find(32);
            // The cue mesh is moved from its group into sceneGroup, so it takes the scale applied
            // to sceneGroup below.
            this.cueMesh = (Mesh)this.ballGroup.find(33);
            this.hiddenGroup = (Group)this.world.find(28);
            this.hiddenGroup.setRenderingEnable(false);
            this.ballGroup.removeChild(this.cueMesh);
            this.sceneGroup.addChild(this.cueMesh);
            // sceneGroup is enlarged 1.5 times on each axis from its loaded scale, so every child
            // added above grows with it.
            float[] scale = new float[]{0.0f, 0.0f, 0.0f};
            this.sceneGroup.getScale(scale);
            this.sceneGroup.setScale(scale[0] * 1.5f, scale[1] * 1.5f, scale[2] * 1.5f);
            this.cameraPitch = -32.5f;
            this.sceneLoaded = true;
            // The cue's loaded generic transform is kept so resetCue can restore it.
            this.cueMesh.getTransform(this.cueBaseTransform);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Sets four material colour targets on the materials of appearances 0 and 1; the mesh needs
     * both, each with a Material. Type 0 gives both parts customColor; type 1 gives part 0
     * customColor and part 1 a fixed colour. Any other type changes nothing.
     */
    public static void setMeshColors(Mesh mesh, int colorType, int customColor) {
        Appearance headApp = mesh.getAppearance(0);
        Appearance bodyApp = mesh.getAppearance(1);
        Material headMat = headApp.getMaterial();
        Material bodyMat = bodyApp.getMaterial();
        switch (colorType) {
            case 0: {
                headMat.setColor(4096, 0);
                bodyMat.setColor(4096, 0);
                headMat.setColor(1024, 0);
                bodyMat.setColor(1024, 0);
                headMat.setColor(8192, 16777215);
                bodyMat.setColor(8192, 16777215);
                headMat.setColor(2048, customColor);
                bodyMat.setColor(2048, customColor);
                break;
            }
            case 1: {
                headMat.setColor(1024, 0);
                bodyMat.setColor(1024, 0);
                headMat.setColor(4096, 0);
                bodyMat.setColor(4096, 0);
                headMat.setColor(8192, 16777215);
                bodyMat.setColor(8192, 16777215);
                bodyMat.setColor(2048, 9605778);
                headMat.setColor(2048, customColor);
            }
        }
    }
    // Maps a logical table coordinate onto the scene's table size.
    private static float scaleRange(float value, float min, float max, float newMax) {
        // With min 640, max 11392 and newMax tableWidth, an input of 640 maps to 0 and 6016 to
        // half of tableWidth; inputs outside the range land below 0 or above newMax.
        return newMax * (value - min) / (max - min);
    }
    /**
     * frameMark must be set before the zoom starts. render and updateScene time the
     * interpolation from it.
     */
    public final void startZoomAnimation(float pitch, float zoom) {
        GameCanvas.instance.frameMark = System.currentTimeMillis();
        // The current distance and pitch become the start values, so a move started during another
        // one carries on from wherever that one had got to.
        this.setZoom(zoom, true);
        this.setPitchTarget(pitch);
        this.zoomActive = true;
    }
    /**
     * Stores a pocket corner in table units and a yaw for looking from it. Indices 0 to 2 lie on x
     * = 0 at z = 0, 6.5575004 and tableLength; 3 to 5 lie at the same z values on x = tableWidth;
     * 8 is 4.8 past index 1 in z. Any other value keeps the previous target.
     */
    private void setCameraPreset(int mode) {
        switch (mode) {
            case 0: {
                this.targetX = 0.0f;
                this.targetZ = 0.0f;
                this.targetYaw = 135.0f;
                break;
            }
            case 1: {
                this.targetX = 0.0f;
                this.targetZ = 6.5575004f;
                this.targetYaw = 90.0f;
                break;
            }
            case 2: {
                this.targetX = 0.0f;
                this.targetZ = GameConstants.tableLength;
                this.targetYaw = 45.0f;
                break;
            }
            case 3: {
                this.targetX = GameConstants.tableWidth;
                this.targetZ = 0.0f;
                this.targetYaw = 225.0f;
                break;
            }
            case 4: {
                this.targetX = GameConstants.tableWidth;
                this.targetZ = 6.5575004f;
                this.targetYaw = 270.0f;
                break;
            }
            case 5: {
                this.targetX = GameConstants.tableWidth;
                this.targetZ = GameConstants.tableLength;
                this.targetYaw = 315.0f;
                break;
            }
            case 8: {
                this.targetX = 0.0f;
                this.targetZ = 6.5575004f + 4.8f;
                this.targetYaw = 90.0f;
            }
        }
    }
    /**
     * Puts the camera, angles, cue and drop bookkeeping back to their start values for a new rack;
     * loadScene must have run so that cueMesh and sceneGroup exist.
     */
    public final void resetScene() {
        this.cueOffset = 0.0f;
        this.resetPending = false;
        this.resetCamera(false);
        this.currentAngle = 0.0f;
        this.oldAngle = 0.0f;
        this.targetAngle = 0.0f;
        // The cue is detached and attached again so that it is a child of sceneGroup before its
        // translation is cleared.
        this.sceneGroup.removeChild(this.cueMesh);
        this.sceneGroup.addChild(this.cueMesh);
        this.cueMesh.setTranslation(0.0f, 0.0f, 0.0f);
        this.cueSpeed = 0.0f;
        this.shotReady = false;
        for (int i = 0; i < 16; ++i) {
            this.ballPotted[i] = false;
            this.ballRollCount[i] = 0;
        }
    }
    /**
     * Restores the generic transform saved at load time and clears the rotation bookkeeping, so
     * the next updateCue applies the whole aim angle as its first change.
     */
    final void resetCue() {
        this.cueMesh.setTransform(this.cueBaseTransform);
        this.lastPosition = 0.0f;
        this.lastAngle = 0.0f;
    }
    /**
     * True in states 1, 2, 3, 4, 10 and -1, or whenever a shot is prepared, as long as the game is
     * not paused.
     */
    private static boolean isShotAllowed() {
        int state = GameCanvas.instance.gameState;
        if ((state == 1 || state == 4 || state == 3 || state == 2 || state == 10 || state == -1 || GameCanvas.instance.shotPrepared) && !GameCanvas.paused) {
            return true;
        }
        return false;
    }
    /**
     * Places the cue at the cue ball. The rotation and stroke changes for this frame go into
     * resultTransform, which is multiplied onto the cue's generic transform; that transform
     * therefore adds them up across frames until resetCue restores the loaded one. Orientation and
     * translation are set outright on every call.
     */
    private void updateCue(float posX, float posY, float posZ) {
        Transform cueWorldTransform = new Transform();
        float[] matrix = new float[16];
        this.ballMeshes[0].getCompositeTransform(cueWorldTransform);
        cueWorldTransform.get(matrix);
        float axisChange = 0.0f;
        this.cueMesh.setRenderingEnable(true);
        this.cueMesh.setScale(3.0f, 3.0f, 3.0f);
        new Transform();
        Transform baseTransform = new Transform();
        Transform resultTransform = new Transform();
        baseTransform.setIdentity();
        resultTransform.setIdentity();
        // In state 5 the cue is reset and hidden.
        if (GameCanvas.instance.gameState == 5) {
            this.resetCue();
            this.cueMesh.setRenderingEnable(false);
        }
        if (!GameCanvas.paused) {
            // State -1 puts the cue back to its loaded pose on every frame and cancels any pending
            // stroke.
            if (GameCanvas.instance.gameState == -1) {
                this.resetCue();
                this.shotReady = false;
            } else if (GameCanvas.instance.gameState == 10) {
                if (this.resetPending) {
                    ++this.resetCounter;
                    this.resetCue();
                    if (this.resetCounter > 10) {
                        this.resetPending = false;
                        this.resetCounter = 0;
                    }
                } else {
                    this.shotReady = false;
                    this.previousSpeed = this.cueSpeed;
                    this.cueSpeed = 0.05f;
                    this.cueOffset += this.cueSpeed;
                    resultTransform.postTranslate(0.0f, this.cueSpeed - this.previousSpeed, 0.0f);
                }
            } else {
                // Any other state re-arms the reset run for the next time state 10 begins.
                this.cueOffset = 0.0f;
                this.resetPending = true;
            }
        }
        float currentRotation;
        // In states -1 and 10 the aim direction comes from the cursor; in other states it comes
        // from GameCanvas.instance.angle.
        if (GameCanvas.instance.gameState == -1 || GameCanvas.instance.gameState == 10) {
            float angleChange = 0.0f;
            // The cursor is bucketed by 20 units, so cursorY = -60 gives rawX = -3.0 and diffX =
            // -3.
            float rawX = GameCanvas.instance.cursorY / 20.0f;
            int diffZ = (int)(GameCanvas.instance.cursorX / 20.0f);
            int diffX = (int)rawX;
            this.railCount = GameCanvas.eightBall ? 7 : 11;
            // Quadrant of the aiming direction
            int quadrant = 1;
            // Later tests override earlier ones, and a cursor outside all four boxes keeps
            // quadrant 1. With railCount 7, diffX -3 and diffZ -1 give quadrant 1, while diffX 4
            // and diffZ 2 give quadrant 3. At diffX = diffZ = 0, quadrant 4 wins.
            if (diffX >= -(this.railCount + 2) && diffX < 0 && diffZ <= 0) {
                quadrant = 1;
            }
            if (diffX >= 0 && diffX < this.railCount + 2 && diffZ <= 0) {
                quadrant = 2;
            }
            if (diffX <= this.railCount + 2 && diffX > 0 && diffZ >= 0) {
                quadrant = 3;
            }
            if (diffX <= 0 && diffX > -(this.railCount + 2) && diffZ >= 0) {
                quadrant = 4;
            }
            // Each quadrant adds or subtracts 90 times Utils.arcRatio(rawX / railCount) around 90
            // or 270 degrees, so the four quadrants together cover a full turn.
            switch (quadrant) {
                case 1: {
                    angleChange = 90.0f - Utils.arcRatio(rawX / this.railCount) * 90.0f;
                    break;
                }
                case 2: {
                    angleChange = 90.0f + Utils.arcRatio(rawX / this.railCount) * 90.0f;
                    break;
                }
                case 3: {
                    angleChange = 180.0f + (90.0f - Utils.arcRatio(rawX / this.railCount) * 90.0f);
                    break;
                }
                case 4: {
                    angleChange = 270.0f + Utils.arcRatio(rawX / this.railCount) * 90.0f;
                    break;
                }
            }
            // Only the change since lastAngle is applied, because the generic transform already
            // holds the earlier rotation.
            currentRotation = angleChange;
            angleChange = currentRotation - this.lastAngle;
            this.lastAngle = currentRotation;
            this.lastPosition = this.lastAngle;
            axisChange = angleChange;
        } else {
            // Outside the cursor states, the same change-only rule follows
            // GameCanvas.instance.angle.
            currentRotation = GameCanvas.instance.angle - this.lastPosition;
            this.lastPosition = GameCanvas.instance.angle;
            this.lastAngle = this.lastPosition;
            axisChange = currentRotation;
        }
        if (this.shotReady && !GameCanvas.paused) {
            System.currentTimeMillis();
            this.previousSpeed = this.cueSpeed;
            // A forward stroke reverses the last pull-back in one step and then disarms itself.
            if (shotDirection == 1) {
                this.cueSpeed = -this.lastShotForce / 300.0f;
                this.shotReady = false;
            }
            if (shotDirection == -1) {
                // The pull-back force is 1.5 times the panel travel, at least 20: a panelY 100
                // above panelBaseY gives 150 and a cueSpeed of 0.5. Since only the speed change is
                // applied, the cue slides back as the panel moves and stays still when it doesn't.
                this.shotForce = Math.max(20, (GameCanvas.instance.panelY - GameCanvas.instance.panelBaseY) * 3 / 2);
                this.cueSpeed = this.shotForce / 300.0f;
                this.lastShotForce = this.shotForce;
            }
            resultTransform.postTranslate(0.0f, this.cueSpeed - this.previousSpeed, 0.0f);
        } else {
            // With no stroke armed, the speed is cleared so the next stroke's change is measured
            // from 0.
            this.cueSpeed = 0.0f;
            this.shotReady = false;
        }
        if (GameCanvas.instance.gameState == -1) {
            this.resetCue();
        }
        if (this.firstFrame) {
            this.firstFrame = false;
        }
        // The rotation about the cue's local X is appended after any stroke translation in
        // resultTransform.
        resultTransform.postRotate(axisChange, 1.0f, 0.0f, 0.0f);
        // The 90-degree turn about Z and the ball position are set outright; only the generic part
        // carries the changes added up so far.
        this.cueMesh.setOrientation(90.0f, 0.0f, 0.0f, 1.0f);
        this.cueMesh.setTranslation(posX, posY, posZ);
        this.cueMesh.getTransform(baseTransform);
        baseTransform.postMultiply(resultTransform);
        this.cueMesh.setTransform(baseTransform);
    }
    /**
     * Swaps the table texture's image for /table<type>.png, so type 2 loads /table2.png.
     * tableTexture comes from loadScene, which must have run. If the image cannot be loaded, the
     * error is printed and the texture keeps its previous image.
     */
    public final void setDifficulty(int type) {
        try {
            this.tableImage = null;
            // The old references are dropped and collected before each new image is made, so both
            // are not held at the same time.
            System.gc();
            this.tableImage = Image.createImage(new StringBuffer().append("/table").append(type).append(".png").toString());
            this.tableImage2D = null;
            System.gc();
            this.tableImage2D = new Image2D(100, this.tableImage);
            this.tableTexture.setImage(this.tableImage2D);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Lays out the scene for the current GameCanvas.instance.gameState. States without a case in
     * the switch skip ball placement and the camera and go straight to the marker and visibility
     * passes after it. Every failure is printed and ends the update for this frame.
     */
    private void updateScene() {
        try {
            Transform tempTransform = new Transform();
            int state = GameCanvas.instance.gameState;
            switch (state) {
                case -1: {
                    // State -1 moves only the cue, around the cue-ball position kept from the
                    // previous frame; no ball positions are read.
                    float posZ = this.ballX[0] + -3.05f;
                    // Table units map to the scene by x = -ballZ + 4.8 and z = ballX - 3.05, so
                    // ballX 3.05 with ballZ 4.8 lands at the scene origin.
                    float posX = -this.ballZ[0] + 4.8f;
                    if (BiliardoCamera.isShotAllowed()) {
                        this.updateCue(posX, 2.1f, posZ);
                        break;
                    }
                    this.resetCue();
                    this.shotReady = false;
                    this.cueMesh.setRenderingEnable(false);
                    break;
                }
                case 3:
                // States 3 and 4 first build an orbit camera at cameraDistance, then fall through
                // to the shared placement.
                case 4: {
                    tempTransform.setIdentity();
                    tempTransform.postTranslate(0.0f, 0.0f, this.cameraDistance);
                    this.camera.setTransform(tempTransform);
                    this.camera.setOrientation(this.currentAngle - 90.0f, 0.0f, 1.0f, 0.0f);
                    this.camera.postRotate(this.cameraPitch, 1.0f, 0.0f, 0.0f);
                }
                // falls through
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11: {
                    if (state == 5) {
                        this.currentAngle = 0.0f;
                        GameCanvas.instance.angle = 0;
                    }
                    // The old position is saved before the new one is read so that rotateBall
                    // rolls the ball by this frame's movement only.
                    this.prevBallX[0] = this.ballX[0];
                    this.prevBallZ[0] = this.ballZ[0];
                    // Game coordinates run from 640 to 11392 across the width and from 640 to
                    // 21504 along the length.
                    this.ballX[0] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[0].x, 640.0f, 11392.0f, GameConstants.tableWidth);
                    this.ballZ[0] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[0].y, 640.0f, 21504.0f, GameConstants.tableLength);
                    float posZ = this.ballX[0] + -3.05f;
                    float posX = -this.ballZ[0] + 4.8f;
                    this.ballMeshes[0].setRenderingEnable(true);
                    this.ballMeshes[0].setTranslation(posX, 2.1f, posZ);
                    if (BiliardoCamera.isShotAllowed()) {
                        this.updateCue(posX, 2.1f, posZ);
                    } else {
                        this.resetCue();
                        this.shotReady = false;
                        this.cueMesh.setRenderingEnable(false);
                    }
                    this.rotateBall(0);
                    this.ballHighlightMeshes[0].setRenderingEnable(true);
                    this.ballHighlightMeshes[0].setTranslation(posX, 1.8f, posZ);
                    this.symbolSprites[0].setTranslation(posX, 3.1f, posZ);
                    this.symbolSprites[0].postRotate(45.0f, 1.0f, 0.0f, 0.0f);
                    // A potted ball is moved 0.3 beyond the table edge at its pocket and sunk 0.7
                    // per frame; at a count of 3 its height is 2.1 - 2.1 = 0.
                    float dropOffset = 0.3f;
                    if (this.ballPotted[0]) {
                        ++this.ballRollCount[0];
                        this.ballInPocket = true;
                        // Pockets 0 to 2 are on the x = 0 side and 3 to 5 on the x = tableWidth
                        // side, matching setCameraPreset.
                        switch (this.potPockets[0]) {
                            case 0: {
                                this.ballX[0] = 0.0f - dropOffset;
                                this.ballZ[0] = 0.0f;
                                break;
                            }
                            case 1: {
                                this.ballX[0] = 0.0f - dropOffset;
                                this.ballZ[0] = 6.5575004f;
                                break;
                            }
                            case 2: {
                                this.ballX[0] = 0.0f - dropOffset;
                                this.ballZ[0] = GameConstants.tableLength;
                                break;
                            }
                            case 3: {
                                this.ballX[0] = dropOffset + GameConstants.tableWidth;
                                this.ballZ[0] = 0.0f;
                                break;
                            }
                            case 4: {
                                this.ballX[0] = dropOffset + GameConstants.tableWidth;
                                this.ballZ[0] = 6.5575004f;
                                break;
                            }
                            case 5: {
                                this.ballX[0] = dropOffset + GameConstants.tableWidth;
                                this.ballZ[0] = GameConstants.tableLength;
                                break;
                            }
                        }
                        float pottedZ = this.ballX[0] + -3.05f;
                        float pottedX = -this.ballZ[0];
                        this.ballMeshes[0].setTranslation(pottedX + 4.8f, 2.1f + this.ballRollCount[0] * -0.7f, pottedZ);
                    }
                    // After six frames of dropping, the cue ball and its highlight are hidden and
                    // its potted state is cleared.
                    if (this.ballRollCount[0] > 5) {
                        this.ballMeshes[0].setRenderingEnable(false);
                        this.ballHighlightMeshes[0].setRenderingEnable(false);
                        this.ballPotted[0] = false;
                        this.ballRollCount[0] = 0;
                    }
                    // In these states the camera orbits the cue ball: the translation goes to the
                    // ball, the orientation is yaw then pitch, and the generic transform pushes
                    // the camera back by cameraDistance along its own Z.
                    if (state == 1 || state == 5 || state == 4 || state == 10 || state == -1) {
                        // During a zoom the translation moves linearly over one second. In mode 1
                        // it goes from the ball to (-3, 0, 0); otherwise it goes from the origin
                        // to the ball, so at 500 ms in mode 0 it is (posX/2, 1.05, posZ/2).
                        if (this.zoomActive && System.currentTimeMillis() <= GameCanvas.instance.frameMark + 1000L) {
                            long elapsed = System.currentTimeMillis() - GameCanvas.instance.frameMark;
                            if (this.cameraMode == 1) {
                                this.camera.setTranslation(posX - (posX + 3.0f) * elapsed / 1000.0f, 2.1f - 2.1f * elapsed / 1000.0f, posZ - posZ * elapsed / 1000.0f);
                            } else {
                                this.camera.setTranslation(posX * elapsed / 1000.0f, 2.1f * elapsed / 1000.0f, posZ * elapsed / 1000.0f);
                            }
                        } else if (this.cameraMode == 1) {
                            this.camera.setTranslation(-3.0f, 0.0f, 0.0f);
                        } else {
                            this.camera.setTranslation(posX, 2.1f, posZ);
                        }
                        this.camera.setOrientation(this.currentAngle - 90.0f, 0.0f, 1.0f, 0.0f);
                        tempTransform.setIdentity();
                        tempTransform.postTranslate(0.0f, 0.0f, this.cameraDistance);
                        this.camera.setTransform(tempTransform);
                        this.camera.postRotate(this.cameraPitch, 1.0f, 0.0f, 0.0f);
                    }
                    // In state 1 the aim markers sit on the cue ball at table height, turned to
                    // currentAngle + 180; in all other states they are hidden.
                    if (state == 1) {
                        this.markerGroup.setOrientation(this.currentAngle + 180.0f, 0.0f, 1.0f, 0.0f);
                        float markerPosX = -this.ballZ[0];
                        float markerPosZ = this.ballX[0];
                        this.markerGroup.setTranslation(markerPosX + 4.8f, 2.1f, markerPosZ + -3.05f);
                        this.markerGroup.setRenderingEnable(true);
                    } else {
                        this.markerGroup.setRenderingEnable(false);
                    }
                    // Balls 1 to 15 are placed the same way as the cue ball, but only while
                    // active; inactive balls only run the drop animation.
                    for (int i = 1; i < 16; ++i) {
                        if (GameCanvas.instance.balls[i].active) {
                            this.prevBallX[i] = this.ballX[i];
                            this.prevBallZ[i] = this.ballZ[i];
                            this.ballX[i] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[i].x, 640.0f, 11392.0f, GameConstants.tableWidth);
                            this.ballZ[i] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[i].y, 640.0f, 21504.0f, GameConstants.tableLength);
                            float scaledZ = this.ballX[i] + -3.05f;
                            float scaledX = -this.ballZ[i] + 4.8f;
                            this.ballMeshes[i].setRenderingEnable(true);
                            this.ballMeshes[i].setTranslation(scaledX, 2.1f, scaledZ);
                            this.rotateBall(i);
                            // Ball 15 moves its highlight, shadow and symbol through the
                            // single-element arrays.
                            if (i == 15) {
                                this.cueMeshes[0].setRenderingEnable(true);
                                this.cueMeshes[0].setTranslation(scaledX, 1.8f, scaledZ);
                                this.cueShadowSprites[0].setTranslation(scaledX, 2.1f, scaledZ);
                                this.cueSprites[0].setTranslation(scaledX, 3.1f, scaledZ);
                                continue;
                            }
                            this.ballHighlightMeshes[i].setTranslation(scaledX, 1.8f, scaledZ);
                            this.ballHighlightMeshes[i].setRenderingEnable(true);
                            if (i == 0) continue;
                            this.ballShadowSprites[i - 1].setTranslation(scaledX, 2.1f, scaledZ);
                            this.symbolSprites[i].setTranslation(scaledX, 3.1f, scaledZ);
                            continue;
                        }
                        // An inactive ball marked potted drops like the cue ball and sinks 3 extra
                        // units in states 1 and 5; at a count of 1 in state 1, y = 2.1 - 0.7 - 3 =
                        // -1.6.
                        if (this.ballPotted[i]) {
                            ++this.ballRollCount[i];
                            switch (this.potPockets[i]) {
                                case 0: {
                                    this.ballX[i] = 0.0f - dropOffset;
                                    this.ballZ[i] = 0.0f;
                                    break;
                                }
                                case 1: {
                                    this.ballX[i] = 0.0f - dropOffset;
                                    this.ballZ[i] = 6.5575004f;
                                    break;
                                }
                                case 2: {
                                    this.ballX[i] = 0.0f - dropOffset;
                                    this.ballZ[i] = GameConstants.tableLength;
                                    break;
                                }
                                case 3: {
                                    this.ballX[i] = dropOffset + GameConstants.tableWidth;
                                    this.ballZ[i] = 0.0f;
                                    break;
                                }
                                case 4: {
                                    this.ballX[i] = dropOffset + GameConstants.tableWidth;
                                    this.ballZ[i] = 6.5575004f;
                                    break;
                                }
                                case 5: {
                                    this.ballX[i] = dropOffset + GameConstants.tableWidth;
                                    this.ballZ[i] = GameConstants.tableLength;
                                    break;
                                }
                            }
                            int sink = state != 5 && state != 1 ? 0 : 3;
                            float pottedZ = this.ballX[i] + -3.05f;
                            float pottedX = -this.ballZ[i];
                            this.ballMeshes[i].setTranslation(pottedX + 4.8f, 2.1f + this.ballRollCount[i] * -0.7f - sink, pottedZ);
                        }
                        // Once past 5 frames the ball and its highlight are hidden and its potted
                        // state is cleared.
                        if (this.ballRollCount[i] <= 5) continue;
                        this.ballMeshes[i].setRenderingEnable(false);
                        if (i == 15) {
                            this.cueMeshes[0].setRenderingEnable(false);
                        } else {
                            this.ballHighlightMeshes[i].setRenderingEnable(false);
                        }
                        this.ballPotted[i] = false;
                        this.ballRollCount[i] = 0;
                    }
                    // For modes up to 1 and from 8 up, the orbit rig is rebuilt from currentAngle,
                    // cameraDistance and cameraPitch, keeping the translation set earlier.
                    if (this.cameraMode <= 1 || this.cameraMode >= 8) {
                        this.camera.setOrientation(this.currentAngle - 90.0f, 0.0f, 1.0f, 0.0f);
                        tempTransform.setIdentity();
                        tempTransform.postTranslate(0.0f, 0.0f, this.cameraDistance);
                        this.camera.setTransform(tempTransform);
                        this.camera.setOrientation(this.currentAngle - 90.0f, 0.0f, 1.0f, 0.0f);
                        this.camera.postRotate(this.cameraPitch, 1.0f, 0.0f, 0.0f);
                        break;
                    }
                    // Modes 2 to 7 look from a pocket corner: cameraMode - 2 picks the corner, the
                    // yaw is the negated preset yaw, and extraOffset shifts the camera along scene
                    // X by corner. Mode 3, for example, gives preset 1, a yaw of -90 and an offset
                    // of -1.
                    int presetIndex = this.cameraMode - 2;
                    float extraOffset = 0.0f;
                    if (this.cameraMode == 8) {
                        this.setCameraPreset(this.cameraMode);
                        extraOffset = -1.0f;
                    } else {
                        this.setCameraPreset(presetIndex);
                    }
                    float yaw = -this.targetYaw;
                    switch (presetIndex) {
                        case 0:
                        case 3: {
                            extraOffset = -5.5f;
                            break;
                        }
                        case 1:
                        case 4: {
                            extraOffset = -1.0f;
                            break;
                        }
                        case 2:
                        case 5: {
                            extraOffset = 3.0f;
                            break;
                        }
                    }
                    this.camera.setOrientation(this.currentAngle - 90.0f, 0.0f, 1.0f, 0.0f);
                    tempTransform.setIdentity();
                    // Corner views use a fixed distance of 22.5, whatever cameraDistance is.
                    tempTransform.postTranslate(0.0f, 0.0f, 22.5f);
                    this.camera.setTransform(tempTransform);
                    this.camera.postRotate(yaw, 0.0f, 1.0f, 0.0f);
                    float presetX = -this.targetZ;
                    float presetZ = -this.targetX;
                    // A corner (x, z) maps to the scene point (-z + 4.8 + extraOffset, -2.1, -x +
                    // 3.05).
                    this.camera.setTranslation(presetX + 4.8f + extraOffset, -2.1f, presetZ - -3.05f);
                    this.camera.postRotate(this.aimYaw, 0.0f, 1.0f, 0.0f);
                    this.camera.postRotate(this.aimPitch, 1.0f, 0.0f, 0.0f);
                    break;
                }
            }
            // ballMeshes[16] marks the target. In state 7, or state -1 with lockedShot, it sits on
            // GameCanvas.targetBall at 1.2 times ball 15's scale. In state 6, or state 10 with
            // lockedShot, it sits just outside pocket GameCanvas.aimSide. Otherwise it is hidden.
            if (state != 7 && (!GameCanvas.lockedShot || state != -1)) {
                if (state != 6 && (!GameCanvas.lockedShot || state != 10)) {
                    this.ballMeshes[16].setRenderingEnable(false);
                } else {
                    float dropOffset = 0.3f;
                    switch (GameCanvas.aimSide) {
                        case 0: {
                            this.ballX[16] = 0.0f - dropOffset;
                            this.ballZ[16] = 0.0f;
                            break;
                        }
                        case 1: {
                            this.ballX[16] = 0.0f - dropOffset;
                            this.ballZ[16] = 6.5575004f;
                            break;
                        }
                        case 2: {
                            this.ballX[16] = 0.0f - dropOffset;
                            this.ballZ[16] = GameConstants.tableLength;
                            break;
                        }
                        case 3: {
                            this.ballX[16] = dropOffset + GameConstants.tableWidth;
                            this.ballZ[16] = 0.0f;
                            break;
                        }
                        case 4: {
                            this.ballX[16] = dropOffset + GameConstants.tableWidth;
                            this.ballZ[16] = 6.5575004f;
                            break;
                        }
                        case 5: {
                            this.ballX[16] = dropOffset + GameConstants.tableWidth;
                            this.ballZ[16] = GameConstants.tableLength;
                        }
                    }
                    float markerZ = this.ballX[16] + -3.05f;
                    float markerX = -this.ballZ[16] + 4.8f;
                    this.ballMeshes[16].setRenderingEnable(true);
                    this.ballMeshes[16].setTranslation(markerX, 2.1f, markerZ);
                    // Unless the shot is locked in state 10, the camera's generic transform is
                    // shifted 2.5 down its local Y after the orbit placement.
                    if (!GameCanvas.lockedShot || state != 10) {
                        Transform tempTransform2 = new Transform();
                        Transform combinedTransform = new Transform();
                        tempTransform2.setIdentity();
                        tempTransform2.postTranslate(0.0f, -2.5f, 0.0f);
                        this.camera.getTransform(combinedTransform);
                        combinedTransform.postMultiply(tempTransform2);
                        this.camera.setTransform(combinedTransform);
                    }
                }
            } else {
                this.ballX[16] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[GameCanvas.targetBall].x, 640.0f, 11392.0f, GameConstants.tableWidth);
                this.ballZ[16] = BiliardoCamera.scaleRange(GameCanvas.instance.balls[GameCanvas.targetBall].y, 640.0f, 21504.0f, GameConstants.tableLength);
                float markerZ = this.ballX[16] + -3.05f;
                float markerX = -this.ballZ[16];
                this.ballMeshes[16].setTranslation(markerX + 4.8f, 2.1f, markerZ);
                float[] scale = new float[3];
                this.ballMeshes[15].getScale(scale);
                this.ballMeshes[16].setScale(scale[0] * 1.2f, scale[1] * 1.2f, scale[2] * 1.2f);
                this.ballMeshes[16].setRenderingEnable(true);
                if (!GameCanvas.lockedShot || state != -1) {
                    Transform tempTransform2 = new Transform();
                    Transform combinedTransform = new Transform();
                    tempTransform2.setIdentity();
                    tempTransform2.postTranslate(0.0f, -2.5f, 0.0f);
                    this.camera.getTransform(combinedTransform);
                    combinedTransform.postMultiply(tempTransform2);
                    this.camera.setTransform(combinedTransform);
                }
            }
            // Visibility pass in which later rules override earlier ones. An active ball on the
            // aim line while a shot is allowed is swapped for its shadow sprite, and symbols show
            // only with debugView and symbolVisible. The last line shows every active ball that is
            // not on the aim line.
            for (int i = 0; i < 16; ++i) {
                if (i != 0) {
                    this.updateSpriteCrop(i);
                }
                // The aim-line test runs for every ball, and ball 0 never counts as on the line.
                this.ballHit[i] = this.isBlockingBall(i);
                this.ballMeshes[i].setRenderingEnable(GameCanvas.instance.balls[i].active && (!BiliardoCamera.isShotAllowed() || !this.ballHit[i]));
                if (i == 15) {
                    this.cueMeshes[0].setRenderingEnable(GameCanvas.instance.balls[i].active);
                } else {
                    this.ballHighlightMeshes[i].setRenderingEnable(GameCanvas.instance.balls[i].active);
                }
                if (i != 0) {
                    if (GameCanvas.instance.balls[i].active && this.isBlockingBall(i) && BiliardoCamera.isShotAllowed()) {
                        if (i == 15) {
                            this.cueShadowSprites[0].setRenderingEnable(true);
                            this.cueMeshes[0].setRenderingEnable(false);
                        } else {
                            this.ballShadowSprites[i - 1].setRenderingEnable(true);
                            this.ballHighlightMeshes[i].setRenderingEnable(false);
                        }
                    } else if (i == 15) {
                        this.cueShadowSprites[0].setRenderingEnable(false);
                    } else {
                        this.ballShadowSprites[i - 1].setRenderingEnable(false);
                    }
                }
                // An inactive ball stays visible only while its drop animation runs.
                if (!GameCanvas.instance.balls[i].active) {
                    this.ballMeshes[i].setRenderingEnable(this.ballPotted[i]);
                }
                if (GameCanvas.debugView && i != 0 && this.symbolVisible) {
                    if (i == 15) {
                        this.cueSprites[0].setRenderingEnable(GameCanvas.instance.balls[i].active);
                    } else {
                        this.symbolSprites[i].setRenderingEnable(GameCanvas.instance.balls[i].active);
                    }
                } else if (i == 15) {
                    this.cueSprites[0].setRenderingEnable(false);
                } else {
                    this.symbolSprites[i].setRenderingEnable(false);
                }
                // While placedCount is between 6 and 9, every pocketed ball is hidden.
                if (GameCanvas.instance.placedCount > 5 && GameCanvas.instance.placedCount < 10 && GameCanvas.instance.balls[i].number != -1) {
                    this.ballMeshes[i].setRenderingEnable(false);
                    if (i == 15) {
                        this.cueMeshes[0].setRenderingEnable(false);
                    } else {
                        this.ballHighlightMeshes[i].setRenderingEnable(false);
                    }
                }
                // In state 5 the cue ball's highlight stays visible whatever the rules above
                // decided.
                if (state == 5) {
                    this.ballHighlightMeshes[0].setRenderingEnable(true);
                }
                if (!GameCanvas.instance.balls[i].active || this.ballHit[i]) continue;
                this.ballMeshes[i].setRenderingEnable(true);
            }
            // Marker size grows linearly with camera distance: 0.1 at a distance of 5 and 0.2 at
            // 20.
            float markerScale = (this.cameraDistance - 5.0f) * 0.1f / 15.0f + 0.1f;
            for (int i = 0; i < 8; ++i) {
                this.aimSprites[i].setScale(markerScale, markerScale, markerScale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Leaves ballInPocket true if any ball is marked potted, stopping at the first one found;
     * otherwise it ends false.
     */
    public final void updatePocketFlag() {
        for (int i = 0; i < 16; ++i) {
            this.ballInPocket = this.ballPotted[i];
            if (!this.ballInPocket) continue;
            break;
        }
    }
    // Checks whether the ball lies on the aiming line of the cue ball.
    private boolean isBlockingBall(int ballIndex) {
        // The step per sample is cursor * 21 / orbitRadius in game units; an orbitRadius of 0
        // throws ArithmeticException, which the caller's catch prints.
        long dx = GameCanvas.instance.cursorX * 21L / GameCanvas.orbitRadius;
        long dz = GameCanvas.instance.cursorY * 21L / GameCanvas.orbitRadius;
        // Samples 1 to 39 walk away from the cue ball, opposite the cursor, 3 steps apart, up to
        // 117 steps out. Each sample is mapped to table units and tested against a square of
        // half-width ballDiameter around the ball; the first hit returns true.
        for (int i = 1; i < 40; ++i) {
            int cx = (int) GameCanvas.instance.balls[0].x - (int) (i * 3 * dx);
            int cz = (int) GameCanvas.instance.balls[0].y - (int) (i * 3 * dz);
            float ballDiameter = GameConstants.ballDiameter;
            float tx = BiliardoCamera.scaleRange(cx, 640.0f, 11392.0f, GameConstants.tableWidth);
            float tz = BiliardoCamera.scaleRange(cz, 640.0f, 21504.0f, GameConstants.tableLength);
            if (this.ballX[ballIndex] >= tx - ballDiameter && this.ballX[ballIndex] <= tx + ballDiameter && this.ballZ[ballIndex] >= tz - ballDiameter && this.ballZ[ballIndex] <= tz + ballDiameter && ballIndex != 0) {
                return true;
            }
        }
        return false;
    }
    public final void markPotted(int pocketIndex, int ballIndex) {
        this.potPockets[ballIndex] = pocketIndex;
        this.ballPotted[ballIndex] = true;
    }
    // Rolls the ball mesh by the distance it travelled since the last frame.
    private void rotateBall(int ballIndex) {
        // A move of 0.5 table units turns the mesh by 0.5 * 360 / 1.8849001, about 95.5 degrees.
        // preRotate applies the turn about the parent's axes: movement in z rolls the ball about
        // Z, and movement in x rolls it about X.
        float deltaX = this.ballX[ballIndex] - this.prevBallX[ballIndex];
        float deltaZ = this.ballZ[ballIndex] - this.prevBallZ[ballIndex];
        float circumference = 1.8849001f;
        float angleX = deltaZ * 360.0f / circumference;
        float angleZ = deltaX * 360.0f / circumference;
        this.ballMeshes[ballIndex].preRotate(angleX, 0.0f, 0.0f, 1.0f);
        this.ballMeshes[ballIndex].preRotate(angleZ, 1.0f, 0.0f, 0.0f);
    }
    /**
     * Loads /ball.m3g again on each call and returns the first Mesh child of the first World,
     * coloured with type 0 and with culling set on both appearances. If no World or Mesh is found,
     * the calls after the loop get null, the exception is printed and null is returned.
     */
    private Mesh loadBallMesh() {
        Mesh ballModel = null;
        System.out.println(" ");
        try {
            Object3D[] objects = Loader.load("/ball.m3g");
            for (int j = 0; j < objects.length; ++j) {
                if (!(objects[j] instanceof World)) continue;
                World world = (World)objects[j];
                for (int i = 0; i < world.getChildCount(); ++i) {
                    if (!(world.getChild(i) instanceof Mesh)) continue;
                    ballModel = (Mesh)world.getChild(i);
                    BiliardoCamera.setMeshColors(ballModel, 0, 9605778);
                    ballModel.getAppearance(0).getPolygonMode().setCulling(160);
                    ballModel.getAppearance(1).getPolygonMode().setCulling(160);
                    return ballModel;
                }
                break;
            }
            BiliardoCamera.setMeshColors(ballModel, 0, 9605778);
            ballModel.getAppearance(0).getPolygonMode().setCulling(160);
            ballModel.getAppearance(1).getPolygonMode().setCulling(160);
            return ballModel;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ballModel;
    }
    /**
     * Loads /ball.m3g and returns the mesh with user ID 31. It also stores that mesh's compositing
     * mode in compositingMode, and on the first call its texture in ballShadowTexture. Every call
     * replaces compositingMode, so sprites built later use the latest one.
     */
    private Mesh loadBallTemplate() {
        Mesh ballMesh = null;
        World ballWorld = null;
        new CompositingMode();
        try {
            Object3D[] objects = Loader.load("/ball.m3g");
            for (int j = 0; j < objects.length; ++j) {
                if (!(objects[j] instanceof World)) continue;
                ballWorld = (World)objects[j];
                break;
            }
            ballMesh = (Mesh)ballWorld.find(31);
            Appearance ballApp = (Appearance)ballMesh.find(15);
            this.compositingMode = (CompositingMode)ballApp.find(5);
            if (this.ballShadowTexture == null) {
                this.ballShadowTexture = (Texture2D)ballMesh.find(11);
            }
            return ballMesh;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ballMesh;
    }
    /**
     * Construction only sets field defaults; loadScene must run before the scene is rendered or
     * changed.
     */
    public BiliardoCamera() {
        new Transform();
        new Transform();
        float[] pocketPositions = {0.0f, 0.0f, 0.0f, 6.5575004f, 0.0f, GameConstants.tableLength, GameConstants.tableWidth, 0.0f, GameConstants.tableWidth, 6.5575004f, GameConstants.tableWidth, GameConstants.tableLength};
        new VertexArray(4, 3, 2);
        new VertexArray(4, 2, 1);
        byte[] texCoords = {1, 1, 1, 0, 0, 1, 0, 0};
        short[] positions = {-1000, 0, 25, 0, 0, 25, 0, 0, -25, -1000, 0, -25};
    }
}
