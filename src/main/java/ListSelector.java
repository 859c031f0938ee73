/*
 * Cycles through a list of strings drawn between left and right arrow cells. setDirection marks
 * which arrow is pressed, and paint draws that arrow in its pressed frame. advance then moves the
 * index one step, wrapping at the ends, and clears both marks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ListSelector
{
   Vector items;
   int index;
   boolean decrementPending,incrementPending;
   
   public ListSelector()
   {
      reset();
   }
   
   public void reset()
   {
      items = new Vector();
      index = -1;
      decrementPending = false;
      incrementPending = false;
   }
   
   public void addItem(String s)
   {
      items.addElement(s);
      // The first item added becomes selected; later items leave the index alone.
      if(index < 0) index = 0;
   }
   
   public void paint(Graphics g, Font font, 
         TileSheet arrows, int start, Rect a, int yOffset)
   {
      // The arrows sit left of a.x: two frame widths plus 2 px before it, with the right arrow one
      // frame width further right.
      int spinnerWidth = (a.x - 2) -
         2*(arrows.getFrameWidth(start));
      // Frames come in pairs: start and start+1 for the left arrow, start+2 and start+3 for the
      // right, with the higher one used while pressed.
      int leftFrame = (decrementPending ? 
         (start+1) : start);
      arrows.drawCell(g,spinnerWidth,a.y,leftFrame);
      int rightFrame = (incrementPending ? 
         (start+3) : (start+2));
      arrows.drawCell(g,spinnerWidth + 
         arrows.getFrameWidth(rightFrame),a.y,rightFrame);
      g.setColor(0xffffff);
      g.drawString((String)items.elementAt(index),
         a.x + a.width/2,a.y+a.height/2 - 
         font.getHeight()/2 + yOffset,
         Graphics.HCENTER | Graphics.TOP);
   }
   
   void setDirection(boolean isDecrement)
   {
      decrementPending = isDecrement;
      incrementPending = !isDecrement;
   }
   
   void advance()
   {
      if(decrementPending)
      {
         index--;
      }
      else if(incrementPending)
      {
         index++;
      }
      // Wraps at both ends: with 3 items, stepping up from 2 gives 0 and stepping down from 0
      // gives 2.
      if(index < 0)
         index = items.size() - 1;
      else if(index >= items.size())
         index = 0;
      incrementPending = false;
      decrementPending = false;        
   }
}
