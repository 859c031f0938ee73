/**
 * Row and column pair, with one static instance callers may share.
 */
class Point 
{  
    int row,col;  
    static Point shared = new Point();
}
