/*
 * Puts one metadata value into a sink.
 */
package unnamed;

final class MetaStore {
   static void store(String key, String text, MetaSink sink) {
      sink.values.put(key, text);
   }
}
