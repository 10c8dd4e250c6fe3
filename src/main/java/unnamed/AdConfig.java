/*
 * Where ads come from and how many UCAD directives one parser serves.
 */
package unnamed;

public final class AdConfig {
   /**
    * The ad server's address; null means no ads are requested.
    */
   public static String adUrl = null;
   public static int maxAds = 1;
}
