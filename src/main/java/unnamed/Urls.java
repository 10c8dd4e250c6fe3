/*
 * Resolves the URLs that a deck names against the page it came from.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;

final class Urls {
   /**
    * A null base, or a URL that does not parse, leaves the URL as given.
    */
   static String absolute(String base, String url) {
      if (base == null) {
         return url;
      }

      try {
         return new URI(base).resolve(url).toString();
      } catch (URISyntaxException | IllegalArgumentException unparsable) {
         return url;
      }
   }

   /**
    * A fragment-only href names a card of the current deck, so it stays on the page URL.
    */
   static String resolve(String base, String page, String href) {
      if (href.startsWith("#")) {
         String current = Util.nullToEmpty(page);
         int fragment = current.indexOf('#');
         return (fragment == -1 ? current : current.substring(0, fragment)) + href;
      }

      return absolute(base, href);
   }

   /**
    * The same image source is cached apart for each page.
    */
   static String cacheKey(String page, String src) {
      return page + "|" + src;
   }
}
