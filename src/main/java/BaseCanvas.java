/*
 * Declares an empty abstract Canvas subclass that GameCanvas extends.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {}
