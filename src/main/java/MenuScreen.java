/*
 * Drives a full-screen text page with an optional header sprite and a tile-fade transition, in
 * three modes chosen by state: paged info under a scrolling version title (init, state 1), a
 * numbered page sequence (startGame, state 0 then -1), and a per-scene result page with a small
 * animation (prepare, state -1). All fields are static, so one set of values is shared by every
 * instance and reset() must clear it between uses. tick() runs the fade through advanceFrame and
 * then the current animation, render() draws the page and lays the fade tiles over it, and
 * handleKey() starts forward fades. When a forward fade ends, advanceFrame either turns to the
 * next page or calls RecordStore.showScreen. A page change goes: fade out, rebuild items[0] and
 * menu, fade in.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseCanvas {

    /**
     * Text boxes are 85% of the screen width, e.g. a 176 px screen gives 149; render centres them
     * with (screenWidth - width) >> 1.
     */
    public static final int itemWidth = BaseCanvas.screenWidth * 85 / 100;
    /**
     * Gap used around the logo, header and text: 6 px when the screen is taller than 129 px,
     * otherwise 1.
     */
    public static final int padding = BaseCanvas.screenHeight > 129 ? 6 : 1;
    /**
     * Page text ids indexed by menuStep: entries 1..7 are the startGame pages and 10..21 the init
     * pages; steps 0, 8 and 9 hold -1 because advanceFrame never builds a page for them.
     */
    public static final short[] pageTextIds = new short[]{-1, 53, 54, 55, 56, 57, 58, 59, -1, -1, 22, 23, 24, 25, 43, 26, 27, 28, 29, 30, 31, 32};
    /**
     * Icon sprite per init page, indexed by progressStep 0..11, which runs in step with menuStep
     * 10..21.
     */
    public static final int[] pageIconIds = new int[]{350, 353, 352, 349, 356, 358, 357, 351, 351, 354, 355, 359};
    /**
     * Result text per GameAssets.sceneType, used by prepare unless the scene builds its own page;
     * index 0 holds -1.
     */
    public static final int[] sceneTextIds = new int[]{-1, 124, 68, 143, 128, 169, 167, 176, 37, 151};
    /**
     * State-1 layout: contentHeight and contentY give the band at the bottom of the screen in
     * which the version title scrolls.
     */
    private static int contentHeight;
    private static int contentY;
    private static boolean scrollable;
    /**
     * Top of the state-1 area; render draws the page text at titleY + 2 * padding.
     */
    private static int titleY;
    /**
     * Milliseconds gathered toward the next one-pixel title scroll; set to -1000 to pause about a
     * second after a full pass.
     */
    private static int scrollOffset;
    /**
     * Title offset from contentY; falls one pixel per step until the whole title has left the top
     * of the band.
     */
    private static int titleScroll;
    /**
     * 1 = init's paged info, 0 = startGame page waiting to be built by tick, -1 = page built and
     * its animation running.
     */
    private static byte state;
    /**
     * Two uses: in state 1 an index into pageIconIds; in the other states the header sprite id, or
     * -1 for no header.
     */
    private static int progressStep;
    /**
     * Header sprite size value 3, read from SpriteDraw in buildMenu; 0 when there is no header.
     */
    private static int headerHeight;
    /**
     * True while tick must call advanceFrame; cleared when a fade-in ends.
     */
    private static boolean active;
    /**
     * Space left above the header when layoutMenu centres header and text; 0 otherwise.
     */
    private static int labelY;
    private static MenuItem[] items;
    private static MenuItem titleEntry;
    /**
     * Milliseconds since the last automatic page turn in state 1.
     */
    private static int timer;
    /**
     * Set by advanceFrame after a state-1 fade-out so tick rebuilds the page for the new menuStep
     * and icon.
     */
    private static boolean pendingUpdate;
    private static alertSounds menu;
    /**
     * Page index into pageTextIds; steps 8 and 9 end the screen in advanceFrame instead of showing
     * a page.
     */
    private static byte menuStep;
    /**
     * Counts prepare calls for scenes 2, 6 and 7 since reset; picks which page of those scenes to
     * build and, in handleKey, whether pages remain.
     */
    private static byte pageCount;
    /**
     * Top of the text when there is no header.
     */
    private static int textY;
    /**
     * Screen to show when a forward fade ends: -1 lets advanceFrame choose, -2 makes it show
     * screen 18.
     */
    private static int nextSceneId = -1;
    /**
     * Set once showScreen has been called, after which render only clears to black.
     */
    private static boolean transitionComplete = false;
    /**
     * Fade tile grid of 16 px tiles; the +1 covers a partial tile at the edge, e.g. a 176 px width
     * gives 12 columns.
     */
    public static final int tilesX = BaseCanvas.screenWidth / 16 + 1;
    public static final int tilesY = BaseCanvas.screenHeight / 16 + 1;
    /**
     * fadeFrame counts tile images 0..5, fadeTimer gathers milliseconds toward the next frame, and
     * fadeState is 1 while a fade runs.
     */
    private static byte fadeFrame;
    private static int fadeTimer;
    private static byte fadeState;
    /**
     * True for a fade-out that ends in a page or screen change, false for a fade-in.
     */
    private static boolean transitionForward;
    /**
     * Scene animation state: waveOffset is a blink flag, reveal depth or slide distance by
     * sceneType; scrollAccumulator counts milliseconds and starts negative for a delay;
     * scrollingActive gates the stepping.
     */
    private static int waveOffset;
    private static int scrollAccumulator;
    private static boolean scrollingActive;
    /**
     * Extra clip height per column of sprite 306 in scene 3, which gives the revealed edge a
     * ragged line.
     */
    public static byte[] waveHeights;

    public MenuScreen() {
        this.setLabel(SpriteDraw.getText(3), 0);
    }

    /**
     * Sets up state-1 paged info: first page is menuStep 10 with icon 0, above a version title
     * that scrolls in a band at the bottom of the screen.
     */
    public final void init() {
        this.setLabel("", 0);
        this.setLabel(SpriteDraw.getText(2), 1);
        titleY = 30;
        // Example: a 208 px screen gives padding 6 and 208 - 30 - 24 = 154, before the footer
        // height is taken off below.
        contentHeight = BaseCanvas.screenHeight - titleY - (padding << 2);
        menuStep = 10;
        scrollOffset = 0;
        progressStep = 0;
        headerHeight = 0;
        state = 1;
        items = new MenuItem[1];
        titleEntry = new MenuItem(SpriteDraw.formatText(21, new String[]{"v1.07"}), itemWidth, 2);
        items[0] = new MenuItem(SpriteDraw.getText(pageTextIds[menuStep]), itemWidth, 2, pageIconIds[progressStep]);
        // A page with text 28 and icon 5 is built only to measure its height, which is reserved
        // between the page text and the title band.
        int footerHeight = new MenuItem(SpriteDraw.getText(28), itemWidth, 2, pageIconIds[5]).height;
        contentHeight -= footerHeight;
        // The menu gets everything above the band minus one padding as its height.
        menu = new alertSounds(items, BaseCanvas.screenHeight - contentHeight - padding, this, null);
        contentY = BaseCanvas.screenHeight - contentHeight;
        // Starting offset of the title below contentY, from which it scrolls upward.
        titleScroll = titleEntry.height - alertSounds.getHeight();
        // Scrolling is needed only when the band is shorter than the title plus the bottom bar;
        // otherwise the title stays fixed at contentY.
        scrollable = contentHeight < titleEntry.height + alertSounds.getHeight();
        if (!scrollable) {
            titleScroll = 0;
        }
        active = true;
        pendingUpdate = false;
        MenuScreen.beginTransition(false);
    }

    /**
     * Starts the numbered page sequence at menuStep 1 with no header; state 0 makes the next tick
     * choose the header sprite and build the page.
     */
    public final void startGame() {
        this.setLabel(SpriteDraw.getText(3), 0);
        this.setLabel(SpriteDraw.getText(33), 1);
        menuStep = 1;
        progressStep = -1;
        headerHeight = 0;
        state = 0;
        items = new MenuItem[1];
        items[0] = new MenuItem(SpriteDraw.getText(pageTextIds[menuStep]), itemWidth, 2);
        // Placeholder menu; tick's buildMenu replaces it before the page is drawn.
        menu = new alertSounds(items, BaseCanvas.screenHeight, this, null);
        active = true;
        MenuScreen.beginTransition(false);
    }

    public final void tick(int elapsed) {
        if (active) {
            MenuScreen.advanceFrame(elapsed);
        }
        if (state == 0) {
            progressStep = -1;
            // Header sprite per page: steps 2 to 6 map to sprites 284 to 288 and the rest keep -1;
            // step 7 also sets gameMode 1 before its page is built.
            switch (menuStep) {
                case 2: {
                    progressStep = 284;
                    break;
                }
                case 3: {
                    progressStep = 285;
                    break;
                }
                case 4: {
                    progressStep = 286;
                    break;
                }
                case 5: {
                    progressStep = 287;
                    break;
                }
                case 6: {
                    progressStep = 288;
                    break;
                }
                case 7: {
                    GameAssets.gameMode = 1;
                }
            }
            // Built once; state -1 keeps the page until advanceFrame sets state back to 0 for the
            // next one.
            this.buildMenu(pageTextIds[menuStep]);
            state = -1;
        } else if (state == -1) {
            // Per-scene animations, whose start values prepare sets.
            switch (GameAssets.sceneType) {
                case 2: {
                    // Scene 2 flips waveOffset between 0 and 1 after each stretch of more than 80
                    // ms, so drawMarkerWithBonus blinks sprite 290.
                    if (!scrollingActive) break;
                    scrollAccumulator += elapsed;
                    if (scrollAccumulator <= 80) break;
                    waveOffset = waveOffset == 0 ? 1 : 0;
                    scrollAccumulator = 0;
                    break;
                }
                case 3: {
                    // A negative accumulator is a delay: prepare sets -2000, so the animation
                    // starts after about 2 s.
                    if (scrollAccumulator < 0) {
                        scrollAccumulator += elapsed;
                        if (scrollAccumulator >= 0) {
                            scrollingActive = true;
                        }
                    }
                    if (!scrollingActive) break;
                    scrollAccumulator += elapsed;
                    if (scrollAccumulator <= 80) break;
                    // One step per stretch of more than 80 ms; every second step grows the columns
                    // at indices 3, 6, ..., 27 by one pixel.
                    ++waveOffset;
                    scrollAccumulator = 0;
                    if (waveOffset % 2 == 0) {
                        for (int i = 1; i < 10; ++i) {
                            waveHeights[i * 3]++;
                        }
                    }
                    // Once waveOffset passes the column count the reveal stops, and waveOffset is
                    // parked at 40.
                    if (waveOffset <= waveHeights.length) break;
                    scrollingActive = false;
                    waveOffset = 40;
                    break;
                }
                // Scene 5 only arms scrollingActive after its delay; drawMarker does not read it.
                case 5: {
                    if (scrollAccumulator < 0) {
                        scrollAccumulator += elapsed;
                        if (scrollAccumulator >= 0) {
                            scrollingActive = true;
                        }
                    }
                    break;
                }
                case 7: {
                    if (scrollAccumulator < 0) {
                        scrollAccumulator += elapsed;
                        if (scrollAccumulator >= 0) {
                            scrollingActive = true;
                        }
                    }
                    if (!scrollingActive) break;
                    scrollAccumulator += elapsed;
                    if (scrollAccumulator <= 80) break;
                    ++waveOffset;
                    scrollAccumulator = 0;
                    // Scene 7 slides the sprite down one pixel per step until it has moved past
                    // sprite 310's size value 3 plus padding.
                    if (waveOffset <= SpriteDraw.getSpriteSize(310, 3) + padding) break;
                    scrollingActive = false;
                }
            }
        }
        if (state == 1) {
            // State 1: the title moves up one pixel each time more than 100 ms have gathered.
            if (scrollable) {
                scrollOffset += elapsed;
                if (scrollOffset > 0 && scrollOffset > 100) {
                    --titleScroll;
                    // Once the title has fully left the band, -1000 pauses about a second (the
                    // reset below only clears positive values) and the title restarts from its
                    // first offset.
                    if (titleScroll < -titleEntry.height) {
                        scrollOffset = -1000;
                        titleScroll = titleEntry.height - alertSounds.getHeight();
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                }
            }
            timer += elapsed;
            // Turns the page every 3 s unless a fade is already running.
            if (timer > 3000 && fadeState != 1) {
                MenuScreen.beginTransition(true);
                timer = 0;
            }
            // advanceFrame runs earlier in this same tick and has already begun the fade-in, so
            // the new page exists before the first fade-in frame is drawn.
            if (pendingUpdate) {
                items[0] = new MenuItem(SpriteDraw.getText(pageTextIds[menuStep]), itemWidth, 2, pageIconIds[progressStep]);
                menu = new alertSounds(items, BaseCanvas.screenHeight - contentHeight - padding, this, null);
                pendingUpdate = false;
            }
        }
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // Once showScreen has been called the screen stays black.
        if (transitionComplete) {
            return;
        }
        if (state != 1) {
            if (menu != null) {
                int y = labelY;
                if (progressStep != -1) {
                    // y becomes the header sprite's centre, headerHeight / 2 below its top at
                    // labelY + padding.
                    y += padding + (headerHeight >> 1);
                    switch (GameAssets.sceneType) {
                        case 2: {
                            MenuScreen.drawMarkerWithBonus(y, g);
                            break;
                        }
                        case 3: {
                            MenuScreen.drawBars(y, g);
                            break;
                        }
                        case 5: {
                            MenuScreen.drawMarker(y, g);
                            break;
                        }
                        case 7: {
                            MenuScreen.drawWaveform(y, g);
                            break;
                        }
                        default: {
                            SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, progressStep, g);
                        }
                    }
                }
                g.setColor(0xCCCCCC);
                // Text starts one padding below the header's bottom; with no header y is labelY,
                // which layoutMenu leaves at 0, so textY is used. Example: labelY 41, padding 6,
                // headerHeight 40 gives y 67 and text at 93.
                menu.draw(g, BaseCanvas.screenWidth - items[0].width >> 1, y > 0 ? y + (headerHeight >> 1) + padding : textY);
            }
        } else {
            // State 1: sprite 2 at the top centre, then the title band and the page text.
            SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, padding, 2, g);
            g.setColor(0xCCCCCC);
            // Stops the scrolling title from drawing over the bottom bar when the band reaches it.
            if (contentY + contentHeight > BaseCanvas.screenHeight - alertSounds.getHeight()) {
                g.setClip(0, contentY, BaseCanvas.screenWidth, contentHeight - alertSounds.getHeight());
            } else {
                g.setClip(0, contentY, BaseCanvas.screenWidth, contentHeight);
            }
            titleEntry.draw(g, BaseCanvas.screenWidth - titleEntry.width >> 1, contentY + titleScroll);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            menu.draw(g, BaseCanvas.screenWidth - items[0].width >> 1, titleY + (padding << 1));
        }
        // Fade tiles are drawn last so they cover the page.
        MenuScreen.drawBackground(g);
    }

    /**
     * Scene 7: the header sprite slides down from its place and is clipped so it vanishes below
     * the header's bottom edge, trailed by dots in random palette colours in a band 1.5 headers
     * tall above it.
     */
    private static void drawWaveform(int y, Graphics g) {
        g.setClip(0, padding, BaseCanvas.screenWidth, y + (headerHeight >> 1) - padding);
        int w = y + waveOffset;
        SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, w, progressStep, g);
        w -= (headerHeight >> 1) + headerHeight;
        int h = (headerHeight >> 1) + headerHeight;
        for (int i = 0; i < BoardRenderer.dotCoords.length; i += 2) {
            g.setColor(BoardRenderer.paletteColors[BoardRenderer.randomInRange(0, 2, BoardRenderer.random)]);
            // Only pairs whose x lies in 0..64 are drawn.
            if (BoardRenderer.dotCoords[i] < 0 || BoardRenderer.dotCoords[i] > 64) continue;
            // Dots sit on a 64 by 128 grid scaled to screen width and band height; multiplying by
            // 1000 first keeps precision, e.g. x 32 on a 176 px screen gives 32000 / 64 = 500,
            // then 500 * 176 / 1000 = 88.
            g.fillRect(1000 * BoardRenderer.dotCoords[i] / 64 * BaseCanvas.screenWidth / 1000, 1000 * BoardRenderer.dotCoords[i + 1] / 128 * h / 1000 + w, 1, 1);
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Scene 3: draws the header, reveals sprite 306 from the header's top down to waveOffset rows,
     * then redraws it in 1 px columns that each reach waveHeights[i] rows further.
     */
    private static void drawBars(int y, Graphics g) {
        SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, progressStep, g);
        // Left edge of the column strips: screen centre minus sprite 306's size value 4.
        int x = (BaseCanvas.screenWidth >> 1) - SpriteDraw.getSpriteSize(306, 4);
        int h = y - (headerHeight >> 1) + waveOffset;
        g.setClip(0, 0, BaseCanvas.screenWidth, h);
        SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, 306, g);
        if (waveOffset > 0) {
            for (int i = 0; i < waveHeights.length; ++i) {
                g.setClip(x + i, 0, 1, h + waveHeights[i]);
                SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, 306, g);
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    private static void drawMarker(int y, Graphics g) {
        SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, progressStep, g);
    }

    /**
     * Scene 2: sprite 290 is laid over the header only while waveOffset is 1.
     */
    private static void drawMarkerWithBonus(int y, Graphics g) {
        SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, progressStep, g);
        if (waveOffset == 1) {
            SpriteDraw.drawSprite(BaseCanvas.screenWidth >> 1, y, 290, g);
        }
    }

    // Steps the tile fade; when it finishes, moves on to the next page or screen.
    private static void advanceFrame(int elapsed) {
        if (fadeState == 1) {
            fadeTimer += elapsed;
            // Six frames of more than 50 ms each, so a fade lasts a little over 300 ms.
            if (fadeTimer > 50) {
                fadeTimer = 0;
                ++fadeFrame;
                if (fadeFrame == 6) {
                    fadeState = 0;
                    fadeFrame = 0;
                    if (transitionForward) {
                        // -2 is set by handleKey while a scene still has pages; it hands off to
                        // screen 18 instead of stepping.
                        if (nextSceneId == -2) {
                            RecordStore.showScreen(18, null);
                            return;
                        }
                        // Steps 8 and 9 are final and do not advance.
                        if (menuStep != 9 && menuStep != 8) {
                            ++menuStep;
                        }
                        // Steps 1..7 and 10 and up are pages: move to the next one and fade in.
                        if (menuStep <= 7 || menuStep > 9) {
                            if (state == 1) {
                                ++progressStep;
                                // Init pages wrap: step 21 becomes 22, which resets to menuStep 10
                                // and icon 0.
                                if (menuStep > 21) {
                                    menuStep = 10;
                                    progressStep = 0;
                                }
                                pendingUpdate = true;
                            } else {
                                // startGame pages are rebuilt by tick when it sees state 0.
                                state = 0;
                            }
                            MenuScreen.beginTransition(false);
                            return;
                        }
                        GameAssets.soundEnabled = false;
                        // Step 8, reached after the startGame pages, goes to screen 22; step 9, a
                        // prepare result page, goes to 25 unless 12, 17 or 21 was already chosen.
                        if (menuStep == 8) {
                            nextSceneId = 22;
                        } else if (nextSceneId != 17 && nextSceneId != 12 && nextSceneId != 21) {
                            nextSceneId = 25;
                        }
                        transitionComplete = true;
                        BoardRenderer.nextPhase = -1;
                        RecordStore.showScreen(nextSceneId, null);
                        return;
                    }
                    // A finished fade-in stops tick from calling advanceFrame.
                    active = false;
                }
            }
        }
    }

    /**
     * Starts a fade from fadeFrame, which each finished fade leaves at 0; active makes tick drive
     * it.
     */
    private static void beginTransition(boolean forward) {
        transitionComplete = false;
        transitionForward = forward;
        fadeState = 1;
        active = true;
    }

    @Override
    public final void prepare() {
        this.setLabel(SpriteDraw.getText(3), 0);
        this.setLabel("", 1);
        state = -1;
        progressStep = -1;
        headerHeight = 0;
        menuStep = 9;
        transitionComplete = true;
        boolean skipBuild = false;
        switch (GameAssets.sceneType) {
            case 1: {
                progressStep = 291;
                break;
            }
            case 2: {
                // Scene 2 has three pages chosen by pageCount: blinking header with text 68,
                // header 313 with text 69, then text 70 with no header.
                if (pageCount == 0) {
                    scrollingActive = true;
                    progressStep = 289;
                    waveOffset = 0;
                    this.buildMenu(68);
                } else if (pageCount == 1) {
                    scrollingActive = false;
                    progressStep = 313;
                    this.buildMenu(69);
                } else {
                    this.buildMenu(70);
                }
                ++pageCount;
                // These cases build their own text, so the sceneTextIds text is skipped.
                skipBuild = true;
                break;
            }
            case 3: {
                // One random height, from randomInRange with bounds 1 and 5, per unit of sprite
                // 306's size value 2.
                waveHeights = new byte[SpriteDraw.getSpriteSize(306, 2)];
                for (int i = 0; i < waveHeights.length; ++i) {
                    waveHeights[i] = (byte)BoardRenderer.randomInRange(1, 5, BoardRenderer.random);
                }
                progressStep = 305;
                waveOffset = 0;
                // -2000 delays the reveal by about 2 s (see tick).
                scrollAccumulator = -2000;
                scrollingActive = false;
                break;
            }
            case 4: {
                progressStep = 307;
                break;
            }
            case 5: {
                progressStep = 308;
                scrollAccumulator = -2000;
                scrollingActive = false;
                break;
            }
            case 6: {
                // Scene 6 pages: header 309 with text 167, header 311 with the bonus timer text,
                // then the score page with no header.
                if (pageCount == 0) {
                    progressStep = 309;
                    this.buildMenu(167);
                } else if (pageCount == 1) {
                    progressStep = 311;
                    this.buildMenu(168);
                } else {
                    this.buildMenu(36);
                }
                ++pageCount;
                skipBuild = true;
                break;
            }
            case 7: {
                // Scene 7 shows its sliding header with the scene text first, then the score page.
                if (pageCount == 0) {
                    progressStep = 310;
                    waveOffset = 0;
                    scrollAccumulator = -2000;
                    scrollingActive = false;
                } else {
                    this.buildMenu(36);
                    skipBuild = true;
                }
                ++pageCount;
                break;
            }
            case 8: {
                progressStep = 312;
                // Scene 8 changes both labels.
                this.setLabel(SpriteDraw.getText(4), 0);
                this.setLabel(SpriteDraw.getText(5), 1);
                break;
            }
            case 9: {
                progressStep = 314;
                break;
            }
        }
        if (!skipBuild) {
            this.buildMenu(sceneTextIds[GameAssets.sceneType]);
        }
        MenuScreen.beginTransition(false);
    }

    /**
     * Replaces the single text item and rebuilds menu; headerHeight must be set before layoutMenu,
     * which reads it.
     */
    private void buildMenu(int messageId) {
        if (messageId == 168) {
            // Text 168 gets the bonus timer and text 36 gets six score values from BoardRenderer;
            // any other id is used as plain text.
            items[0] = new MenuItem(SpriteDraw.formatText(messageId, new String[]{String.valueOf(BoardRenderer.bonusTimer)}), itemWidth, 2);
        } else if (messageId == 36) {
            items[0] = new MenuItem(SpriteDraw.formatText(36, new String[]{String.valueOf(BoardRenderer.bonusCount), String.valueOf(BoardRenderer.baseScoreA), String.valueOf(BoardRenderer.baseScoreB), String.valueOf(BoardRenderer.bonusPoints), String.valueOf(BoardRenderer.coinCount), String.valueOf(BoardRenderer.bonusMultiplierPoints)}), itemWidth, 2);
        } else {
            items[0] = new MenuItem(SpriteDraw.getText(messageId), itemWidth, 2);
        }
        headerHeight = progressStep != -1 ? SpriteDraw.getSpriteSize(progressStep, 3) : 0;
        menu = new alertSounds(items, this.layoutMenu(), null, null);
    }

    /**
     * Returns the menu height. With a header it is the space under header, padding and bottom bar;
     * if the text is shorter, half the spare space goes into labelY to centre the block, e.g. 208
     * - 40 - 6 - 20 = 142 with 60 px text gives labelY 41 and height 60.
     */
    private int layoutMenu() {
        int height = BaseCanvas.screenHeight;
        labelY = 0;
        if (progressStep != -1) {
            height = BaseCanvas.screenHeight - headerHeight - padding - alertSounds.getHeight();
            if (height > items[0].height) {
                labelY = height - items[0].height >> 1;
                height = items[0].height;
            }
        } else {
            // textY is written only on this no-header path and keeps its earlier value otherwise.
            textY = height - items[0].height >> 1;
        }
        // Text taller than the screen gives a negative textY, which is replaced by a spot just
        // below the bar height plus 4.
        if (textY < 0) {
            textY = alertSounds.getHeight() + 4;
        }
        return height;
    }

    @Override
    public final void handleKey(int key) {
        // Keys are ignored while a fade runs, except the state-1 exit below.
        if (fadeState != 1) {
            switch (key) {
                case 1: {
                    if (menu == null) break;
                    menu.moveUp();
                    break;
                }
                case 2: {
                    if (menu == null) break;
                    menu.moveDown();
                    break;
                }
                case 6: {
                    // Scene 8 fades out to screen 21 and marks the scene ended.
                    if (GameAssets.sceneType == 8) {
                        MenuScreen.beginTransition(true);
                        GameAssets.sceneEnded = true;
                        BoardRenderer.nextPhase = -1;
                        nextSceneId = 21;
                        break;
                    }
                    // During the startGame pages, jumps to step 7 so the end of the fade steps to
                    // 8 and shows screen 22.
                    if (menuStep < 1 || menuStep >= 8) break;
                    MenuScreen.beginTransition(true);
                    menuStep = 7;
                    break;
                }
                // Keys 5, 7 and 15 fade out; if nextSceneId stays -1, advanceFrame turns the page
                // or, on step 9, shows screen 25.
                case 5: 
                case 7: 
                case 15: {
                    MenuScreen.beginTransition(true);
                    if (menuStep == 8) {
                        GameAssets.gameMode = 1;
                    }
                    switch (GameAssets.sceneType) {
                        case 2: {
                            // Scenes with pages left (pageCount below 3, or below 2 for scene 7)
                            // use -2 so the fade ends at screen 18.
                            if (pageCount < 3) {
                                nextSceneId = -2;
                                break;
                            }
                            nextSceneId = -1;
                            // On its last page scene 2 also moves gamePhase 7 to 8.
                            if (BoardRenderer.gamePhase != 7) break;
                            BoardRenderer.gamePhase = 8;
                            BoardRenderer.phaseNotified = false;
                            break;
                        }
                        case 6: {
                            if (pageCount < 3) {
                                nextSceneId = -2;
                                break;
                            }
                            GameAssets.restartAllowed = false;
                            nextSceneId = 12;
                            break;
                        }
                        case 7: {
                            if (pageCount < 2) {
                                nextSceneId = -2;
                                break;
                            }
                            GameAssets.restartAllowed = false;
                            nextSceneId = 12;
                            break;
                        }
                        case 8: {
                            GameAssets.gameMode = 1;
                            GameAssets.sceneEnded = true;
                            nextSceneId = 25;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Key 6 leaves state 1 for screen 21 at once, even during a fade.
        if (state == 1 && key == 6) {
            RecordStore.showScreen(21, null);
        }
    }

    /**
     * Covers the screen, or in state 1 only the page text box, with 16 px tiles; a fade-in shows
     * images 256..261 as fadeFrame rises and a fade-out 261 down to 256, the same frames in
     * reverse.
     */
    private static void drawBackground(Graphics g) {
        if (fadeState == 0) {
            return;
        }
        if (state == 1) {
            g.setClip(0, titleY + (padding << 1), BaseCanvas.screenWidth, items[0].height);
        } else {
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        int tileBase = transitionForward ? 261 : 256;
        for (int x = 0; x < tilesX; ++x) {
            for (int y = 0; y < tilesY; ++y) {
                SpriteDraw.drawSprite(x * 16, y * 16, tileBase + (transitionForward ? -fadeFrame : (int)fadeFrame), g);
            }
        }
    }

    @Override
    public final void reset() {
        pageCount = 0;
        progressStep = -1;
        headerHeight = 0;
        items = new MenuItem[1];
        menu = null;
        textY = 0;
        labelY = 0;
        nextSceneId = -1;
        waveOffset = 0;
        scrollingActive = false;
        scrollAccumulator = 0;
        transitionComplete = false;
        this.setLabel(SpriteDraw.getText(3), 0);
        this.setLabel(null, 1);
        System.gc();
    }
}
