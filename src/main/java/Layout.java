/**
 * Holds box edges plus margin and spacing; no behaviour here.
 */
class Layout 
{  
   int top,bottom,left,right,margin,spacing;
}
