/*
 * Serves as the application entry point and as a key-value resource store. loadDat fills typed
 * tables for ints, booleans, codes, strings and rects from binary .dat resources. loadConfig then
 * applies screen size and soft key settings to the shared GameCanvas. Getters return a default
 * when a key is missing, and getImage loads and caches images named by string entries. Every table
 * access goes through the static instance, the most recently constructed object, not this.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ResourceMidlet extends MIDlet
{
   private static ResourceMidlet instance = null;
   private Hashtable ints = new Hashtable();
   private Hashtable bools = new Hashtable();
   private Hashtable codes = new Hashtable();
   private Hashtable strings = new Hashtable();
   private Hashtable images = new Hashtable();
   private Hashtable rects = new Hashtable();

   /**
    * Class object for Object, used as the anchor for getResourceAsStream with absolute paths.
    */
   private static final Class classRef = (new Object()).getClass();

   /**
    * The canvas is started and shown before any config loads, so loadConfig's size and key
    * settings reach a canvas already on screen.
    */
   public ResourceMidlet(boolean b) 
   {
      super();
      instance = this;
      GameCanvas.getInstance().start(this);
      Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
      if(b)
         loadConfig();
   }

   public void loadConfig() {
      int i = 1;
      loadDat("Resources.dat");
      loadDat("Strings.dat"); 
      while(loadDat("Resources"+(i++)+".dat")) ;
      int h = getInt("ScreenHeight");
      // A zero height, which is also what a missing key gives, leaves the canvas size unchanged.
      if(h != 0) {
        GameCanvas.getInstance().setSize(getInt("ScreenWidth"),h);
      }
      int l = getInt("SoftLeftKeyCode");
      if(l != 0) { 
         boolean invert = getBoolean("SoftKeysInverted");
         GameCanvas.getInstance().flipped = invert; 
         // When inverted, SoftLeftKeyCode goes to leftKeyCode; otherwise the two codes are
         // swapped.
         if(invert) {
            GameCanvas.getInstance().leftKeyCode = l;
            GameCanvas.getInstance().rightKeyCode = getInt("SoftRightKeyCode");
         } else {
            GameCanvas.getInstance().rightKeyCode = l;
            GameCanvas.getInstance().leftKeyCode = getInt("SoftRightKeyCode");
         }
      } else {
         GameCanvas.getInstance().initCommands();
      }
   }

   public void startApp() 
   {
      Display.getDisplay(this).setCurrent(
         GameCanvas.getInstance());
      GameCanvas.getInstance().resume();
   }

   public void pauseApp() 
   {
      GameCanvas.getInstance().pause();
   }

   protected void destroyApp(boolean unconditional) 
   {
      GameCanvas.getInstance().pause();
      GameCanvas.getInstance().stop();
   }

   public void exit() 
   {
      GameCanvas.getInstance().stop();
      clearImages();
      notifyDestroyed();
   }

   public void onCreate() {}
   public void onDestroy() {}
   
   public final Image getImage(String key)
   {
      // Images are cached by key; the file name is the string entry with the same key, with a
      // leading slash added.
      if(instance.images.containsKey(key))
         return (Image)instance.images.get(key);
         
      if(!instance.strings.containsKey(key))
      {
         return null;
      }
      String fileName = "/" + instance.strings.get(key);
      try 
      {
         Image i = Image.createImage(fileName);
         instance.images.put(key,i);
         return i;
      } 
      catch(Throwable ex)
      {
         // On any load failure, the whole image cache is dropped, the garbage collector is asked
         // to run, and the load is retried once; a second failure returns null.
         clearImages();
         System.gc();
         try
         {
            Image i = Image.createImage(fileName);
            instance.images.put(key,i);
            return i;
         }
         catch(Throwable t)
         {
            return null;
         }
      }
   }
   
   private void reportMissing(String key, char type)
   {
   }
   
   public final String getString(String key)
   {
      // Missing keys give the empty string; reportMissing does nothing, so absence is silent.
      String value = "";
      if(instance.strings.containsKey(key))
         value = (String)instance.strings.get(key);
      else
         reportMissing(key,'s');
      return value;
   }
   
   public final int getInt(String key)
   {
      int value = 0;
      if(instance.ints.containsKey(key))
         value = ((Integer)instance.ints.get(key)).intValue();
      else
         reportMissing(key,'i');
      return value;   
   }
   
   public final boolean getBoolean(String key)
   {
      boolean value = false;
      if(instance.bools.containsKey(key))
         value = ((Boolean)instance.bools.get(key)).booleanValue();
      else
         reportMissing(key,'b');
      return value;   
   }
   
   public final int getCode(String key)
   {
      int value = 0;
      if(instance.codes.containsKey(key))
         value = ((Integer)instance.codes.get(key)).intValue();
      else
         reportMissing(key,'c');
      return value;
   }
   
   public final Rect getRect(String key)
   {
      // Unlike the other getters, this one returns null for a missing key, which callers must
      // handle.
      Rect value = null;
      if(instance.rects.containsKey(key))
         value = (Rect)instance.rects.get(key);
      else
         reportMissing(key,'r');
      return value;
   }
   
   public final void clearImages()
   {
     instance.images.clear(); 
   }
   
   public void clearStrings() {
      instance.strings.clear();
   }
   
   /**
    * Each delimiter char ends a token, so adjacent delimiters yield empty tokens: "a||b" with "|"
    * gives a, an empty token, and b. A trailing delimiter adds no final empty token, and the empty
    * string gives one empty token.
    */
   public static Vector split(String data, String delims) 
   {
      Vector list = new Vector();
      int start = 0;
      int pos = 0;
      int length = data.length();
      if(length == 0) {
         list.addElement("");
         return list;
      }
      while(start < length) 
      {
         while((pos < length)
         && (delims.indexOf(data.charAt(pos)) < 0)) 
         {
            pos++;
         }
         if(pos < length) 
         {
            list.addElement(data.substring(start,pos));
         } 
         else 
         {
            list.addElement(data.substring(start));
         }
         start = pos + 1;
         pos = start;
      }
      return list;
   }
  
   public boolean loadDat(String filename) 
   {
      try 
      {
         DataInputStream dis = null;
         byte[] arr = readResource("/" 
            + filename);
         // A missing or empty resource counts as failure, and that is what stops loadConfig's
         // numbered-file loop.
         if(arr == null || arr.length == 0) return false;
         dis = new DataInputStream(
            new ByteArrayInputStream(arr));
         if(dis == null) return false;
         String name;
         char type;
         try 
         {
            // Reads records until the stream ends. Each record is a UTF key, a char type tag, then
            // a value whose layout depends on the tag. Reaching the end raises EOFException, the
            // normal way out, so the method returns true.
            while(true) 
            {
               name = dis.readUTF();
               type = dis.readChar();
               switch(type) 
               {
                  case 'i':
                     ints.put(name,new Integer(dis.readInt()));
                     break;
                  case 'b':
                     bools.put(name,new Boolean(dis.readBoolean()));
                     break;
                  case 's':
                     String s = dis.readUTF();
                     // String values are trimmed, and each '|' becomes a newline.
                     strings.put(name,
                        s.trim().replace('|','\n'));
                     break;
                  case 'c':
                     codes.put(name,new Integer(dis.readInt()));
                     break;
                  case 'r':
                     // Java evaluates arguments left to right, so the four ints reach Rect's
                     // parameters in stream order.
                     rects.put(name,new Rect(dis.readInt(),dis.readInt(),dis.readInt(),dis.readInt()));
               }
            }
         } 
         catch(EOFException eof) 
         {
            dis.close();
         }                    
         return true;         
      } 
      catch(Throwable t) 
      {
         System.err.println(t.getClass().getName() + ", " + t.getMessage());
         return false;
      }
   }

   public static byte[] readResource( String filename ) 
   {
      byte[] data = null;
      int length = 0;
      byte[] buffer = new byte[1024];
      InputStream is = null;
      ByteArrayOutputStream out = 
         new ByteArrayOutputStream(1024);
      try 
      {
         is = classRef.getResourceAsStream(filename);
         // A missing resource gives a null stream, and the method returns null; so does an
         // IOException while reading.
         if( is != null ) 
         {
            int len;                  
            do
            {
               len = is.read(buffer);
               if(len != -1)
               {
                  out.write(buffer,0,len);
               }
            } 
            while(len != -1);
            is.close();
            data = out.toByteArray();
            out.close();
         }
      } 
      catch( IOException e ) 
      {
      }
      return data;
   }
}
