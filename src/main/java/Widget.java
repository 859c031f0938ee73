/*
 * Provides the base screen that GameCanvas shows and ticks. paint fills the owner's screen size
 * with bgColor, draws the background image when one is set, then calls paintContent. The final
 * dispatch methods forward key events to onPressed, onReleased and onRepeated. Every hook does
 * nothing here.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget implements TimeListener
{
    /**
     * Fixed at construction; GameCanvas registers the widget for onTick only when this is true.
     */
    private boolean visible;
    private Image background;
    protected int bgColor = 0;
    protected Font font = Font.getDefaultFont();
    protected GameCanvas owner;

    public Widget(GameCanvas owner, boolean visible)
    {
        this.owner = owner;
        this.visible = visible;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    public final void setBgColor(int color)
    {
        this.bgColor = color;
    }

    final void paint(Graphics graphics)
    {
        graphics.setFont(this.font);
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, this.owner.screenWidth(), this.owner.screenHeight());
        // Black is set before the image and paintContent, so subclasses start drawing in that
        // colour.
        graphics.setColor(0);

        if (this.background != null)
        {
            graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.paintContent(graphics);
    }

    protected void paintContent(Graphics graphics) {}

    public void onVisibilityChanged(boolean visible) {}

    public void onTick(long time) {}

    public final boolean isVisible()
    {
        return this.visible;
    }

    final void dispatchPressed(int keyCode)
    {
        this.onPressed(keyCode);
    }

    final void dispatchReleased(int keyCode)
    {
        this.onReleased(keyCode);
    }

    final void dispatchRepeated(int keyCode)
    {
        this.onRepeated(keyCode);
    }

    protected void onPressed(int keyCode) {}

    protected void onReleased(int keyCode) {}

    protected void onRepeated(int keyCode) {}
}
