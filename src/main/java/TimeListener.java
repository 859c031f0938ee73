/**
 * Receives an elapsed time; CountdownTimer compares it against deadlines based on
 * GameCanvas.getElapsedTime.
 */
public interface TimeListener
{
   public void onTick(long elapsedTime);
}
