/**
 * Receives pooled events; CountdownTimer recycles each one right after this returns.
 */
public interface EventHandler
{
   public void onEvent(PoolEntry event);
}
