/*
 * Fixed-size grid of ints, indexed row then column, with a helper that copies the leading part of
 * one row into another; bounds are checked only by Java array indexing.
 */
package us.dorvetia.fractaltop;

public class Array2 {

  private final int rows_;
  private final int cols_;
  private final int[][] content;

  public Array2(final int r,final int c){
    rows_     = r;
    cols_     = c;
    content = new int[r][c];
  }

  public int getCols() { return cols_; }
  public int aref(final int r,final int c) { return content[r][c]; }
  public int aset(final int r,final int c,final int e) { content[r][c] = e; return e; }
  /**
   * Copies the first cols entries of row from into row to; a negative count is skipped rather than
   * passed to arraycopy, which would throw.
   */
  public void copy_row(final int from,final int to,final int cols) {
    if (cols >= 0) {
      System.arraycopy(content[from],0,content[to],0,cols); }
  }

  @Override
  public String toString(){
      return "<Array2 r="+rows_+", c="+cols_+">";}

}
