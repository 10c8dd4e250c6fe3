/*
 * Collects what a parse in metadata mode finds: each tag name with the text inside it.
 */
package unnamed;

import java.util.Hashtable;

final class MetaSink {
   final Hashtable values = new Hashtable();
}
