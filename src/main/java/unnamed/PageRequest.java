/*
 * The request that loaded a page and the form values saved for that page.
 */
package unnamed;

import java.util.Hashtable;

public final class PageRequest {
   public String url = null;
   public Hashtable savedValues = null;
}
