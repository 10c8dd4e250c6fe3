/*
 * The browser's host object, which owns the status line.
 */
package unnamed;

public final class BrowserHost {
   public static final StringBuffer statusText = new StringBuffer();

   /**
    * Called when a parse runs out of memory; the parse then goes on from where it stood.
    */
   public void onOutOfMemory() {
      System.gc();
      Util.updateText(statusText, "Out of memory");
   }
}
