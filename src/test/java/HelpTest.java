/*
 * Opens Help from the main menu, pages to the end, checks the page index and edge hints on both
 * ends, then returns and opens About. The page count comes from the screen's itemList, so the test
 * fits any text length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 11: help and about texts wrapped into pages; the arrows page through and mark the ends. */
public class HelpTest
{
    int page()
    {
        return Phone.getInt(Phone.get(Phone.screen(), "renderer"), "selectedIndex");
    }

    @Test
    public void pagesTurnAndTheArrowsShowTheEnds()
    {
        Phone.start();
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("Help", 6, Phone.menuState());
        Object screen = Phone.screen();
        int pages = ((Vector<?>) Phone.get(screen, "itemList")).size();
        assertTrue("more than one page", pages > 1);
        assertEquals("first page", 2, Phone.getInt(screen, "scrollLeftHint"));
        Phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, page());
        // DOWN and RIGHT take turns here; each one moves on a page.
        for (int i = 1; i < pages; i++) Phone.press(i % 2 == 0 ? Phone.DOWN : Phone.RIGHT);
        assertEquals(pages - 1, page());
        assertEquals("last page", 2, Phone.getInt(screen, "scrollRightHint"));
        assertEquals(0, Phone.getInt(screen, "scrollLeftHint"));
        Phone.press(Phone.RIGHT);
        assertEquals("no page after the last", pages - 1, page());
        // UP goes back one page.
        Phone.press(Phone.UP);
        assertEquals(pages - 2, page());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.menuState());

        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("About", 7, Phone.menuState());
        assertTrue(((Vector<?>) Phone.get(Phone.screen(), "itemList")).size() > 1);
    }
}
