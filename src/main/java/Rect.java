/**
 * Rectangle given by its top-left corner x, y and its width and height.
 */
class Rect
{
    int x, y, width, height;

    Rect() {}

    Rect(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Merges an area into this one: the rectangle grows to the smallest one that covers both, so
     * no dirty area is dropped.
     */
    void intersect(int x, int y, int width, int height)
    {
        int right = Math.max(this.x + this.width, x + width);
        int bottom = Math.max(this.y + this.height, y + height);
        this.x = Math.min(this.x, x);
        this.y = Math.min(this.y, y);
        this.width = right - this.x;
        this.height = bottom - this.y;
    }
}
