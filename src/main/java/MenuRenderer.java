/*
 * Draws menu screens using colours, sizes and rectangles read from the midlet's resource tables.
 * It paints bevelled boxes, a title with two rule lines, plain text lists, paged text and option
 * lists with a highlighted row. selectedIndex is the only cursor state: paintPage uses it as the
 * page number, paintOptions as the highlighted row, and moveSelection steps it. wrapText builds
 * the pages that paintPage expects. load must run before painting, since font, rects and colours
 * start as null or zero.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MenuRenderer
{  
   int focusFill,normalFill,focusShadow,focusEdge;
   int lineColor;
   int disabledFill,disabledEdge,disabledShadow;     
   Rect titleBox,titleUnderline,titleAccent,listBox;  
   int cellWidth,cellHeight,softOffset,menuOffset;
   Rect leftSoftBox,rightSoftBox;
   Font font;
   int selectedIndex;
   
   /**
    * Any Throwable here is swallowed, so fields after the failing call keep their default zero or
    * null. A missing key does not throw; it just yields 0 or null.
    */
   public void load(ResourceMidlet m, GameCanvas g)
   {
      try
      {
         font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD,Font.SIZE_SMALL);         
         lineColor = m.getCode("l");
         focusFill = m.getCode("m");
         normalFill = m.getCode("n");
         focusShadow = m.getCode("o");
         focusEdge = m.getCode("p");
         disabledFill = m.getCode("q");
         disabledEdge = m.getCode("r");
         disabledShadow = m.getCode("s");
         cellWidth = m.getInt("d");
         cellHeight = m.getInt("e");
         softOffset = m.getInt("offSoft");
         menuOffset = m.getInt("offMenu");
         listBox = m.getRect("g");
         titleBox = m.getRect("d");
         titleUnderline = m.getRect("e");
         titleAccent = m.getRect("f");
         leftSoftBox = g.makeRect(cellWidth,cellHeight);  
         rightSoftBox = g.makeFlippedRect(cellWidth,cellHeight);              
      }
      catch(Throwable t) 
      { 
         
      }
   }

   public void paintAlert(Graphics g, Rect r)
   {
      paintBox(g,0xFF0000,0xFF0000,0xFF0000,r);
   }

   public void paintFocused(Graphics g, Rect r)
   {
      paintBox(g,focusFill,focusEdge,focusShadow,r);
   }

   /**
    * Uses the same colours as paintFocused but swaps them: focusShadow draws the top-left edge and
    * focusEdge the bottom-right, flipping the bevel.
    */
   public void paintNormal(Graphics g, Rect r)
   {
      paintBox(g,normalFill,focusShadow,focusEdge,r);
   }

   /**
    * Corners are cut: for x=10, y=20, width=30, height=12 the fill covers 11,21 at 28x10 and the
    * bottom edge sits at y=31. Top and left use edge; bottom and right use shadow.
    */
   static void paintBox(Graphics g, int fill, int edge, int shadow, Rect r)
   {
      g.setColor(fill);      
      g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);//fill      
      g.setColor(edge);      
      g.drawLine(r.x + 1, r.y + 1, r.x + 1, r.y + 1);//top left corner      
      g.drawLine(r.x + r.width - 2, r.y + 1, r.x + r.width - 2, r.y + 1);//top right corner      
      g.drawLine(r.x, r.y + 2, r.x, r.y + r.height - 3);//left side      
      g.drawLine(r.x + 2, r.y, r.x + r.width - 3, r.y);//top side      
      g.setColor(shadow);      
      g.drawLine(r.x + 1, r.y + r.height - 2, r.x + 1, r.y + r.height - 2);//bottom left corner      
      g.drawLine(r.x + r.width - 2, r.y + r.height - 2, r.x + r.width - 2, r.y + r.height - 2);//bottom right corner      
      g.drawLine(r.x + 2, r.y + r.height - 1, r.x + r.width - 3, r.y + r.height - 1);//bottom side      
      g.drawLine(r.x + r.width - 1, r.y + 2, r.x + r.width - 1, r.y + r.height - 3);//right side
   }
   
   public void paintTitle(Graphics g, String title)
   {
      // Centres the text in titleBox: x is the middle of the box, and y moves the top up by half
      // the font height.
      int titleX = (titleBox.x + titleBox.width/2);
      int titleY = (titleBox.y + titleBox.height/2) - 
          font.getHeight()/2;
      g.setColor(0xffffff);
      g.drawString(title,titleX,titleY,Graphics.HCENTER | Graphics.TOP);
      g.setColor(lineColor);
      g.drawLine(titleUnderline.x,titleUnderline.y,
         titleUnderline.x + titleUnderline.width-1, titleUnderline.y);
      g.drawLine(titleAccent.x,titleAccent.y,
         titleAccent.x + titleAccent.width-1, titleAccent.y);
   }
   
   public void paintItems(Graphics g, String title,
      Vector v, Rect a, boolean centered)
   {
      // A null rect falls back to the listBox loaded from resources.
      if(a == null)
         a = listBox;
      paintTitle(g,title);
      paintFocused(g,a);
      int selectY = a.y + 4;
      // Rows are font height plus 3 apart, starting 4 px below the box top; a 14 px font puts rows
      // at y+4, y+21 and y+38.
      int step = font.getHeight() + 1;
      step+=2;
      int i,stringX;
      if(centered)
         stringX = a.x + a.width/2;
      else
         stringX = a.x + 4;
            int alignment;
      if(centered)
         alignment = Graphics.HCENTER | Graphics.TOP;
      else
         alignment = Graphics.LEFT | Graphics.TOP;
      // Every entry is drawn, with no clipping against the box; wrapText sizes pages with the same
      // row step.
      for(i = 0; i < v.size(); i++)
      {
         g.setColor(0xffffff);
         g.drawString((String)v.elementAt(i),
            stringX,selectY,alignment);
            selectY+=step;
      }
   }

   /**
    * v holds pages, each a Vector of lines as wrapText returns them, and selectedIndex picks the
    * page to draw.
    */
   public void paintPage(Graphics g, String title,
      Vector v, Rect a, boolean centered)
   {
      paintItems(g,title,(Vector) v.elementAt(selectedIndex),a,centered);
   }
   
   public void paintOptions(Graphics g, String[] labels,
         Rect a, boolean shadow)
   {
      paintBox(g,focusFill,focusEdge,focusShadow,a);
      int i;
      int count = labels.length;
      // Rows divide the inner height evenly; height 63 with 4 labels gives 15 px rows, and the
      // remainder is left at the bottom.
      int itemHeight = (a.height-3)/count; 
      int selectY = a.y + 2;
      int selectX = a.x + a.width/2;
      // A negative selectedIndex draws no highlight. Otherwise a red bar, inset 3 px at each side
      // and one pixel shorter than the row, covers the selected row.
      if(selectedIndex >= 0)
      {
         g.setColor(0xFF0000);
         g.fillRect(a.x + 3,
            a.y + 2 + selectedIndex*itemHeight,a.width-6,itemHeight-1);
      }
      g.setColor(lineColor);
      for(i = 0; i < count; i++)
      {
         if(labels[i] != null)
         {
            // Both branches draw white; the flag only picks the vertical offset, menuOffset or
            // menuOffset plus 2.
            if(shadow)
            {
               g.setColor(0xffffff);
               g.drawString(labels[i],
                  selectX,selectY + menuOffset,Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
               g.setColor(0xffffff);
               g.drawString(labels[i],
                  selectX,selectY + menuOffset + 2,Graphics.HCENTER | Graphics.TOP);
            }
         }
         selectY+=itemHeight;          
         // Separators go between rows only, one pixel above each following row, so 4 labels draw 3
         // lines.
         if(i < count - 1) 
         {
            g.setColor(lineColor);
            g.drawLine(a.x + 3,selectY-1,a.x + a.width - 4, selectY-1);
         }
      }
   }

   /**
    * Only UP and DOWN move the index and return true. For a positive count, every call still
    * clamps or wraps the index into 0 to count-1.
    */
   boolean moveSelection(int action, int count, boolean rollAround)
   {
      boolean handled = false;
      switch(action)
      {
         case Canvas.UP: 
            selectedIndex--;
            handled = true;
            break;            
         case Canvas.DOWN: 
            selectedIndex++;
            handled = true;
            break;
      }
      // With rollAround, 5 items and index 0, UP gives -1 and then 4; without rollAround the index
      // stays at 0.
      if(selectedIndex < 0)
      {
         if(rollAround)
            selectedIndex = count-1;
         else
            selectedIndex = 0;            
      }
      if(selectedIndex >= count)
      {
         if(rollAround)
            selectedIndex = 0;
         else
            selectedIndex = count-1;
      }
      return handled;         
   }
   
   /**
    * Splits text into lines on newline and '|', then into words on spaces, and fills each line
    * greedily with a 4 px allowance. Empty words are dropped, so runs of spaces collapse. Lines
    * are grouped into pages of a.height / (fontHeight + 3) lines; a font 14 px high in a box 102 high
    * gives 6 lines per page.
    */
   public Vector wrapText(Font f, String text, Rect a)
   {          
      Vector v = new Vector();
      Vector text0 = ResourceMidlet.split(text,"\n|");
      int scrollStep = f.getHeight() + 1;
      scrollStep+=2;      
      int pageHeight = a.height/scrollStep;
      int spaceWidth = f.stringWidth(" ");
      int total = 0;
      int columnWidth = 4;
      Vector group = new Vector();
      for(int i = 0; i < text0.size(); i++)
      {
         Enumeration enu = ResourceMidlet.split((String)text0.elementAt(i)," ").elements();
         String buffer = "";
         // Each line starts with the 4 px allowance as its width, and each accepted word adds its
         // own width plus one space width.
         total = f.stringWidth(buffer) + columnWidth;
         while(enu.hasMoreElements())
         {
            String next = (String) enu.nextElement();
            if(!next.equals(""))
            {
               int wordWidth = f.stringWidth(next);
               // Strict test: with a running total of 64, 3 px spaces and a.width 100, a 32 px
               // word fits (99), but a 33 px word reaches 100 and starts a new line.
               if(total + wordWidth + spaceWidth < a.width)
               {
                  // Identity test against the empty literal that buffer starts as, so it is true
                  // only while nothing has been added to a fresh line.
                  if(buffer == "")
                     buffer += next;
                  else
                     buffer += (" " + next);
                  total += wordWidth + spaceWidth;
               }
               else
               {
                  // A word that does not fit ends the current line and starts the next; an
                  // overlong word is never split.
                  group.addElement(buffer);
                  buffer = next;
                  total = f.stringWidth(buffer) + columnWidth;
                  if(group.size() >= pageHeight)
                  {
                     v.addElement(group);
                     group = new Vector();
                  }                           
               }
            }
         }
         // The last line of each paragraph is always kept, even when empty, so blank input lines
         // become blank output lines.
         group.addElement(buffer);
         if(group.size() >= pageHeight)
         {
            v.addElement(group);
            group = new Vector();
         }  
      }
      if(group.size() > 0)
         v.addElement(group);
      return v;
   }
}
