/*
 * Cuts an image into equal frames laid out in rows and columns and draws one frame by clipping to
 * it and offsetting the whole image. A sheet with at most one cell is drawn whole.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{
	protected Image image;    
	protected int cellCount;
    private int columnCount, rowCount;
	private int frameWidth, frameHeight;
    
    protected TileSheet() {}
    
    public TileSheet(Image sheetImage, int tileWidth, int tileHeight)
	{
		setSheet(sheetImage, tileWidth, tileHeight);
	}
    
    /**
     * All frames share one size, so the index is ignored.
     */
    public int getFrameWidth(int index)
	{
		return frameWidth;
	}
    
    public int getFrameHeight(int index)
	{
		return frameHeight;
	}

    public void setSheet(Image sheetImage, int tileWidth, int tileHeight) 
		throws java.lang.NullPointerException
	{
	  image         = sheetImage;
	  frameWidth    = tileWidth;
	  frameHeight   = tileHeight;
	  // Integer division drops partial tiles: a 100-pixel-wide image with 16-pixel tiles has 6
	  // columns. A null image throws NullPointerException, and a zero tile size throws
	  // ArithmeticException.
	  cellCount     = (image.getWidth() / tileWidth) * (image.getHeight() / tileHeight);
	  columnCount   = image.getWidth() / frameWidth;
	  rowCount      = image.getHeight() / frameHeight;
	}

	public void drawCell( Graphics g, int x, int y, int cell)
	{
		if( frameWidth == 0 || frameHeight == 0 ) return;
		if ( cellCount > 1 )
		{
			int cX = g.getClipX();
			int cY = g.getClipY();
			int cW = g.getClipWidth();
			int cH = g.getClipHeight();

			int xMax = Math.max(x, cX);
			int yMax = Math.max(y, cY);
			// Skips drawing when x or y lies beyond the far edge of the current clip.
			if((xMax > (cX + cW)) || (yMax > (cY + cH)))
				return;


			// With 6 columns of 16 pixels, cell 4 gives a column offset of 64 and a row offset of
			// 0, so the image is drawn at x - 64 inside a clip starting at x.
			int col = ((cell % columnCount) * frameWidth);	// tile x-location in image
			int row = ((cell / columnCount) * frameHeight);	// tile y-location in image
			g.clipRect(x, y, frameWidth, frameHeight);
			g.drawImage(image, x - col, y - row , Graphics.LEFT | Graphics.TOP );
			// The caller's clip is restored so later drawing is not confined to this cell.
			g.setClip(cX, cY, cW, cH);
		}
		else
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP );
	}    
}
