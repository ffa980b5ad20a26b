import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    static byte[][][] frames;
    static byte[] animIndex;
    static byte[] scratchBuffer = new byte[252];
    static int screenId;
    static boolean needsRedraw;
    static boolean dataLoaded;
    static Sprite[] actors;
    static FrameSet[] actorList;
    static Sprite[] actors2;
    static byte colorMode = 0;
    static Graphics graphics = null;
    private long frameStartTime;
    static byte[] imageData;
    static byte[] audioData;
    static boolean paused = false;
    static boolean keyLock = false;
    static long currentTime;
    private boolean initialized = false;
    static long frameTime = 0L;
    static long deltaTime = 0L;
    private static long lastTickTime = 0L;
    private boolean frameDrawn;
    static int cursorBlink;
    static boolean actionPressed;
    static boolean fadeOut;

    private static void vibrate2(int durationMs) {
        if (MainCanvas.colorMode != 1) {
            return;
        }

        try {
            Display display = Display.getDisplay(GLoftMMN.instance);
            display.vibrate(durationMs);
        } catch (Exception exception) {
            return;
        }
    }

    MainCanvas() {
        imageData = new byte[15];
        audioData = new byte[15];
        setPhase(0);

    }

    public final void hideNotify() {
        paused = true;
        // Releases are missed while hidden, so keys are cleared to avoid stuck presses.
        clearKeyStates();
        if (GLoftMMN.currentTrack >= 0 && GLoftMMN.isTrackPlaying(GLoftMMN.currentTrack)) {
            GLoftMMN.pauseTrack(GLoftMMN.currentTrack);
            // Marks that this canvas paused the track, so showNotify resumes only that case.
            keyLock = true;
        }
    }

    public final void showNotify() {
        if (keyLock) {
            keyLock = false;
            GLoftMMN.prepareTrack(GLoftMMN.currentTrack);
            GLoftMMN.playTrack(GLoftMMN.currentTrack);
        }
        // These stay true until one frame has actually rendered.
        needsRedraw = true;
        MainCanvas.paused = false;
        dataLoaded = true;
        // Resetting the tick base keeps the hidden time out of the first deltaTime after resume.
        lastTickTime = System.currentTimeMillis();
    }

    static void stop() {
        MainCanvas.screenId = -1;
    }

    public final void run() {
        ((Displayable) this).setCommandListener(null);
        this.setFullScreenMode(true);
        this.initialized = true;

        while (MainCanvas.screenId >= 0) {
            this.frameStartTime = System.currentTimeMillis();

            if (!paused) {
                this.frameDrawn = false;
                this.repaint();

                // wait until paint() has run for this frame
                while (!this.frameDrawn) {
                    Thread.yield();
                }
            }

            long elapsed = System.currentTimeMillis() - this.frameStartTime;
            // A negative elapsed time means the clock went backwards; skip the wait rather than
            // spin against the old start time.
            if (elapsed < 1000L && elapsed >= 0L) {
                // Caps the loop at one frame per 66 ms, about 15 frames per second.
                while (System.currentTimeMillis() - this.frameStartTime < 66L) {
                    Thread.yield();
                }
            }
        }

        GLoftMMN.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        this.renderFrame(graphics);
        this.frameDrawn = true;
    }

    private void renderFrame(Graphics graphics) {
        if (!initialized) {
            return;
        }

        if (paused) {
            return;
        }

        currentTime = System.currentTimeMillis();
        deltaTime = currentTime - lastTickTime;
        lastTickTime = currentTime;

        frameTime++;

        try {
            MainCanvas.graphics = graphics;
            drawState();

            // Blacks out the single-pixel columns at x=0 and x=129, 129 pixels high, after the
            // state has drawn.
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.setClip(0, 0, 1, 129);
            MainCanvas.graphics.fillRect(0, 0, 1, 129);
            MainCanvas.graphics.setClip(129, 0, 1, 129);
            MainCanvas.graphics.fillRect(129, 0, 1, 129);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        updateKeyStates();
        GLoftMMN.afterFrame();

        needsRedraw = false;
        dataLoaded = false;
    }

    // Key state: 0 = up, positive = held frames, negative = just released
    protected final void keyPressed(int keyCode) {
        byte action = keyToAction(keyCode);
        // A key already held ignores repeat presses; a key released this frame restarts at 1. The
        // count stops at 126 so the byte cannot overflow.
        if (MainCanvas.audioData[action] > 0) {
            return;
        }

        if (MainCanvas.audioData[action] < 0) {
            MainCanvas.audioData[action] = 0;
        }

        if (MainCanvas.audioData[action] < 126) {
            MainCanvas.audioData[action]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (MainCanvas.audioData[action] > 0) {
            if (MainCanvas.audioData[action] == 1) {
                MainCanvas.cursorBlink = action;
            }
            // Negating keeps the held count so the next update sees a release; a key held only one
            // frame also records its action in cursorBlink.
            MainCanvas.audioData[action] *= -1;
        }
    }

    private byte keyToAction(int keyCode) {
        // fadeOut ends true only when the key came through a game action.
        MainCanvas.fadeOut = false;

        // Every result lies in 0..14 to index the 15-entry key arrays; 0 collects unmapped keys.
        switch (keyCode) {
            case -1:
            case -21:
            case 21:
                return 14;

            case -4:
            case -22:
            case 22:
                return 13;

            case '5':
                return 5;

            default:
                int gameAction;
                int key = Math.abs(keyCode);

                switch (key) {
                    case '#':
                        return 12;
                    case '*':
                        return 11;
                    case '0':
                        return 6;
                    case '1':
                        return 7;
                    case '2':
                        return 1;
                    case '3':
                        return 8;
                    case '4':
                        return 3;
                    case '6':
                        return 4;
                    case '7':
                        return 9;
                    case '8':
                        return 2;
                    case '9':
                        return 10;
                    default:
                        try {
                            if ((gameAction = this.getGameAction(keyCode)) == 1) {
                                MainCanvas.fadeOut = true;
                                return 1;
                            }

                            if (gameAction == 2) {
                                MainCanvas.fadeOut = true;
                                return 3;
                            }

                            if (gameAction == 5) {
                                MainCanvas.fadeOut = true;
                                return 4;
                            }

                            if (gameAction == 6) {
                                MainCanvas.fadeOut = true;
                                return 2;
                            }

                            if (gameAction != 8) {
                                return 0;
                            }

                            MainCanvas.fadeOut = true;
                            return 5;
                        } catch (Exception exception) {
                            return 0;
                        }
                }
        }
    }

    private static void updateKeyStates() {
        for (int index = 0; index < 15; index++) {
            // The snapshot is taken before advancing, so readers see this frame's state, while
            // audioData keeps collecting events for the next.
            imageData[index] = audioData[index];

            if (index == 5) {
                actionPressed = false;
                // True on the first pressed frame (1) and the first released frame (-1).
                if (audioData[index] == 1 || audioData[index] == -1) {
                    actionPressed = true;
                }
            }

            if (audioData[index] == 0) continue;

            if (audioData[index] < 0) {
                audioData[index] = 0;
            } else if (audioData[index] < 126) {
                audioData[index]++;
                // Actions 13 and 14 (soft keys) turn negative right after their first frame, so
                // holding them never repeats: 1 becomes -2, then 0.
                if (index >= 13) {
                    audioData[index] *= -1;
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int index = 0; index < 15; ++index) {
            imageData[index] = 0;
            audioData[index] = 0;
        }
    }

    private static void drawActor(Graphics target, int x, int y) {
        actors2[17].animation.drawFrame(target, 86, 0, x, y, 0, 0, 0);
        Sprite sprite;
        (sprite = actors[0]).x = x << 8;
        sprite.y = y << 8;
        sprite.animation.image = actorList[0].images[15];
        sprite.draw(target);
        sprite.update();
        if (sprite.isAnimationFinished()) {
            // animIndex[0] cycles through the animation ids stored after it
            animIndex[0]++;
            // Ids sit at indices 1..length-1; with length 4 the cursor cycles 0,1,2.
            animIndex[0] %= animIndex.length - 1;
            sprite.setAnimation(animIndex[animIndex[0] + 1]);
        }

    }
}
