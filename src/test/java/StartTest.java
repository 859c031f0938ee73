import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the loading screen fills its bar under its three lines, then the main menu follows. */
public class StartTest
{
    @Test
    public void loadingScreenGivesWayToTheMainMenu()
    {
        Phone.boot();
        Object loading = Phone.screen();
        assertEquals("LoadingCanvas", loading.getClass().getName());
        Phone.await("engine tables loaded", () -> Phone.getInt(loading, "progressPercent") == 100);
        String[] lines = (String[]) Phone.get(loading, "messages");
        assertEquals(3, lines.length);
        assertEquals("Please wait", lines[2]);

        Phone.start();
        String[] labels = (String[]) Phone.get(Phone.screen(), "labels");
        assertEquals(6, labels.length);
        assertEquals("New game", labels[0]);
        assertEquals("About", labels[5]);
    }
}
