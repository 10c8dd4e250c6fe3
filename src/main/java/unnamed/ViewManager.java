/*
 * Keeps the page that the browser shows.
 */
package unnamed;

public final class ViewManager {
   public static PageRenderer current = null;

   static void register(PageRenderer renderer) {
      current = renderer;
   }
}
