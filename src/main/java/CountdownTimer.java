/**
 * Fires an event at its handler each time a deadline passes, driven by ticks from the shared
 * GameCanvas it registers with in start. After each fire it reschedules one interval ahead, unless
 * repeats is zero: then it unregisters first but still delivers that last event.
 */
public class CountdownTimer implements TimeListener
{
   private EventHandler listener;
   private long interval;
   private long deadline;
   private boolean running;
   int repeats;
   private int eventType;
   
   public CountdownTimer(EventHandler listener, int eventType, long interval, int repeats)
   {
      this.listener = listener;
      this.interval = interval;
      this.eventType = eventType;
      this.repeats = repeats;
   }
   
   public boolean isRunning()
   {
      return running;
   }
   
   public synchronized void cancel()
   {
      GameCanvas.getInstance().removeListener(this);
      running = false;
   }
   
   public void onTick(long elapsedTime)
   {
      if(elapsedTime >= deadline)
      {
         if(repeats == 0)
         {
            cancel();
         }
         else
         {
            // Measured from the tick rather than the old deadline, so a late tick pushes every
            // later fire back too.
            deadline = (elapsedTime + interval);
         }
         PoolEntry event = PoolEntry.obtain(this,16,eventType);
         listener.onEvent(event);
         PoolEntry.recycle(event);
      }
   }
   
   public synchronized void start()
   {
      cancel();
      deadline = (GameCanvas.getInstance().getElapsedTime()+interval);
      GameCanvas.getInstance().addListener(this);
      running = true;
   }
}
