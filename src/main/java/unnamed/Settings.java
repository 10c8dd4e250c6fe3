/*
 * Browser settings that the parser reads while it renders a page.
 */
package unnamed;

public final class Settings {
   /**
    * 0 turns images off, and their alt text goes to the status line instead.
    */
   public static int imageMode = 1;
   public static boolean pagingEnabled = true;

   /**
    * Whether numeric link texts are tracked as page-number links.
    */
   static boolean isPagingEnabled() {
      return pagingEnabled;
   }
}
