/*
 * Draws a loading screen on a white background. It shows a framed progress bar and four groups of
 * filled rectangles, read once from the "/jd" resource, which fade in from white one group after
 * another. Each onEvent call advances tick, and paintContent derives each group's fade level from
 * tick relative to maxProgress, while setProgress sets how much of the bar is filled. The timer is
 * started when the widget becomes visible and cancelled when it is hidden. Once tick reaches
 * maxProgress or FIRE is pressed, the next event switches to nextScreen, provided the loader
 * thread is absent or has ended.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class LoadingCanvas extends Widget implements EventHandler {
    public String []messages = null ;
    private int phase;
    private int tick;
    private int screenWidth, screenHeight;
    private int barX, barY;
    /**
     * Each row is one filled rectangle: x and y offsets from barX/barY, then width and height, as
     * signed bytes so offsets run from -128 to 127.
     */
    private byte shapes1[][] = new byte[71][4];
    private byte shapes2a[][] = new byte[7][4];
    private byte shapes2b[][] = new byte[10][4];
    private byte shapes2c[][] = new byte[15][4];
    private byte barRect[] = {10, 25, 100, 10};
    int progressPercent = 0;
    private MIDlet midlet;
    int maxProgress = 100;
    private Widget nextScreen;
    private CountdownTimer timer;
    private boolean finished = false;
    private Thread loaderThread;

    public LoadingCanvas(ResourceMidlet midlet, GameCanvas canvas, Widget nextScreen, Thread loaderThread) {
        super(canvas, false);
        bgColor = 16777215;
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        this.loaderThread = loaderThread;
        phase = 1;
        tick = 0;
        screenHeight = owner.getHeight();
        screenWidth = owner.getWidth();
        barX = screenWidth /2 - 58;
        barY = screenHeight / 2;
        timer = new CountdownTimer(this, 0, 50, -1);
        // The four groups come from one stream in this order, 71+7+10+15 rows of 4 bytes, 412
        // bytes in all, so reordering these calls would hand the data to the wrong groups.
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceMidlet.readResource("/jd"));
        DataInputStream dis = new DataInputStream(bais);
        readShapes(shapes1, dis);
        readShapes(shapes2a, dis);
        readShapes(shapes2b, dis);
        readShapes(shapes2c, dis);
    }

    public void shiftVertical(int delta) {
        barY += delta;
    }

    /**
     * If the stream ends early the IOException is swallowed and unread rows keep their initial
     * zeros, and a zero-sized fillRect draws nothing.
     */
    private void readShapes(byte[][] array, DataInputStream dis) {
        try {
            for (int i = 0; i < array.length; ++i) for (int j = 0; j < array[i].length; ++j) array[i][j] = dis.readByte();
        } catch (IOException ioe) {};
    }

    protected void onPressed(int keyCode) {
        if (owner.getGameAction(keyCode) == Canvas.FIRE) {
            finished = true;
        }
    }
    
    public void paintContent(Graphics g) {
        int alpha[] = new int[4];
        // Each alpha ramps from 0 to 10 over ten ticks; with maxProgress 100, group 0 fades in
        // over ticks 15 to 25, then groups 1 to 3 over 45-55, 60-70 and 75-85.
        if (tick < maxProgress -85) alpha[0] = 0;
        else if (tick <= maxProgress - 75) alpha[0] = tick - (maxProgress - 85);
        else alpha[0] = 10;
        int grey = fade(128, alpha[0]);
        if (tick < maxProgress -55) alpha[1] = 0;
        else if (tick <= maxProgress - 45) alpha[1] = tick - (maxProgress - 55);
        else alpha[1] = 10;
        if (tick < maxProgress -40) alpha[2] = 0;
        else if (tick <= maxProgress - 30) alpha[2] = tick - (maxProgress - 40);
        else alpha[2] = 10;
        if (tick < maxProgress -25) alpha[3] = 0;
        else if (tick <= maxProgress - 15) alpha[3] = tick - (maxProgress - 25);
        else alpha[3] = 10;
        drawShapes(g, shapes1, 128, 128, 128, alpha[0], 0);
        g.setColor(grey, grey, grey);
        // drawRect covers width+1 by height+1 pixels, hence the -1, so the frame spans 100 by 10.
        g.drawRect(barX + barRect[0], barY + barRect[1], barRect[2] -1, barRect[3] - 1);
        int progressRed = fade(46, alpha[0]);
        int progressGreen = fade(2, alpha[0]);
        int progressBlue = fade(118, alpha[0]);
        g.setColor(progressRed, progressGreen, progressBlue);
        // The fill sits 2 pixels inside the frame and scales its 96 pixel width by the percentage,
        // so 50 gives 48.
        g.fillRect(barX + barRect[0] + 2, barY + barRect[1] + 2, (barRect[2] - 4) * progressPercent /100, barRect[3] - 4);
        if (alpha[1] > 0) {
            drawShapes(g, shapes2a, 46, 2, 118, alpha[1], 1);
            if (alpha[2] > 0) {
                drawShapes(g, shapes2b, 117, 88, 165, alpha[2], 1);
                if (alpha[3] > 0) drawShapes(g, shapes2c, 192, 176, 224, alpha[3], 1);
            }
        }
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (messages != null) {
            for (int i = 0; i < messages.length; ++i) {
                // Lines stack upward from the bottom edge: with two messages and a 12 pixel font,
                // the first starts 24 pixels and the second 12 pixels above it.
                g.drawString(messages[i], GameCanvas.getInstance().logicalWidth() / 2, GameCanvas.getInstance().logicalHeight() - (messages.length - i) * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private int fade(int base, int alpha) {
        // Blends base toward white: alpha 0 gives 255, alpha 10 gives base, and base 128 at alpha
        // 5 gives 127*5/10+128 = 191.
        return (255 - base) * (10 - alpha) / 10 + base;
    }

    private void drawShapes(Graphics g, byte[][] array, int red, int green, int blue, int alpha, int shifted) {
        int x;
        int y;
        int colorRed = fade(red, alpha);
        int colorGreen = fade(green, alpha);
        int colorBlue = fade(blue, alpha);
        g.setColor(colorRed, colorGreen, colorBlue);
        for (int i = 0; i < array.length; ++i) {
            // shifted 1 moves the shape 40 pixels right and 35 pixels up.
            x = barX + array[i][0] + 40 * shifted;
            y = barY + array[i][1] - 35 * shifted;
            g.fillRect(x, y, array[i][2], array[i][3]);
        }
    }

    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            owner.setBackground(16777215);
            timer.start();
        } else {
            timer.cancel();
        }
    }

    public void setNextScreen(Widget nextScreen) {
        this.nextScreen = nextScreen;
    }

    public void onEvent(PoolEntry event) {
        if (tick >= maxProgress) {
            // Wrapping back to maxProgress-55, where group 1 has alpha 0, restarts the fade-ins of
            // groups 1 to 3, so the animation repeats while the loader runs.
            tick = maxProgress - 55;
            finished = true;
        }
        if (finished && (loaderThread == null || !loaderThread.isAlive())) {
            owner.setScreen(nextScreen);
        }
        owner.resetClip();
        tick++;
        // Pause while the loader thread is still running
        if (loaderThread != null && loaderThread.isAlive()) {
            try { Thread.sleep(40); } catch (InterruptedException e) {}
        }
    }

    public void setProgress(int percent) {
        // Values above 100 are clamped, and negative values are stored as given.
        if (percent <= 100) progressPercent = percent;
        else progressPercent = 100;
    }

    public int getProgress() {
        return progressPercent;
    }
}
