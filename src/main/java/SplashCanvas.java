/*
 * Plays an intro animation on a background thread, then opens the menu. It cuts a 102 × 12 logo
 * from the splash image, uncovers it column by column, pauses, then covers it again row by row.
 * Next it draws the full splash image and slides eleven stripes off it, alternately to the right
 * and left. A key release clears animating, which skips every remaining pause so the sequence runs
 * straight to the menu; phase tells paint which stage to draw, and progressWidth and
 * progressHeight tell it how far that stage has gone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
    private GameMidlet app;
    private Image splashImage;
    private Image logoImage;

    private int progressWidth;
    private int progressHeight;
    private int phase = 0;
    private Graphics offscreen;

    private boolean animating = true;
    private Thread animThread;

    private int bgColor = 0;
    private int stripeCount = 11;
    private int stripeHeight = 16;

    public SplashCanvas(GameMidlet app) {
        super();
        setFullScreenMode(true);
        this.app = app;

        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }

        logoImage = Image.createImage(102, 12);
        offscreen = logoImage.getGraphics();
        // Drawing the splash at (−14, −164) puts its pixel (14, 164) at the logo's top-left, so
        // the logo is that 102 × 12 region.
        offscreen.drawImage(splashImage, -14, -164, Graphics.LEFT | Graphics.TOP);
        offscreen = null;
        progressWidth = logoImage.getWidth();

        animThread = new Thread() {
            public void run() {
                // Phase 0: the cover over the logo shrinks by one pixel every 20 ms, about 2 s for
                // 102 pixels, uncovering the logo from the right.
                while (progressWidth > 0) {
                    progressWidth--;
                    if (animating) {
                        sleepFor(20L);
                    }
                    repaint();
                }

                phase = 1;
                progressHeight = 0;
                if (animating) {
                    sleepFor(2000L);
                }

                // Phase 1: a cover grows down from the logo's top one row every 50 ms until all 12
                // rows are hidden.
                while (progressHeight < logoImage.getHeight()) {
                    progressHeight++;
                    if (animating) {
                        sleepFor(50L);
                    }

                    repaint();
                }

                progressWidth = 0;
                phase = 2;

                // Phase 2: 44 steps of 4 pixels reach 176, followed by a 5 s hold before the menu.
                while (progressWidth < 176) {
                    progressWidth += 4;
                    if (animating) {
                        sleepFor(20L);
                    }
                    repaint();
                }

                if (animating) {
                    sleepFor(5000L);
                }

                repaint();
                app.showScreen(GameMidlet.SCREEN_MENU);
            }
        };

        animThread.start();
    }

    /**
     * Any key release ends the pauses; the thread still steps through each stage, repainting
     * without delay.
     */
    protected void keyReleased(int keyCode) {
        animating = false;
    }

    protected void paint(Graphics g) {
        if (phase == 0 || phase == 1) {
            g.setColor(bgColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            if (phase == 0) {
                g.fillRect((getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, progressWidth, logoImage.getHeight());
            }

            if (phase == 1) {
                g.fillRect((getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, logoImage.getWidth(), progressHeight);
            }
        }

        if (phase == 2) {
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Even stripes cover from progressWidth to the right edge and odd ones from the left
            // edge to width − progressWidth, so as progressWidth grows they slide apart in
            // opposite directions and uncover the image.
            for (int i = 0; i < stripeCount; i++) {
                if (i % 2 == 0) {
                    g.fillRect(progressWidth, i * stripeHeight, getWidth(), stripeHeight);
                } else {
                    g.fillRect(0, i * stripeHeight, getWidth() - progressWidth, stripeHeight);
                }
            }
        }
    }

    private void sleepFor(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
