/*
 * WML variable references in text: $name, $(name) and $(name:conversion), with $$ for a plain $.
 * Values come from the page variables; an unknown variable gives an empty string.
 */
package unnamed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

final class Variables {
   /**
    * Replaces the references from index start on. Mode 1 (text and attribute values) leaves values
    * as they are unless the conversion is escape; mode 2 (postfield values) URL-escapes them unless
    * it is noesc or unesc.
    */
   static String expand(String text, byte mode, int start) {
      StringBuffer result = new StringBuffer(text.substring(0, start));
      int index = start;

      while (index < text.length()) {
         char next = text.charAt(index++);
         if (next != '$' || index == text.length()) {
            result.append(next);
            continue;
         }

         String name;
         String conversion = "";
         int end;
         if (text.charAt(index) == '$') {
            result.append('$');
            ++index;
            continue;
         } else if (text.charAt(index) == '(' && (end = text.indexOf(')', index)) != -1) {
            name = text.substring(index + 1, end).trim();
            index = end + 1;
            int colon = name.indexOf(':');
            if (colon != -1) {
               conversion = name.substring(colon + 1).trim();
               name = name.substring(0, colon).trim();
            }
         } else {
            end = index;
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
               ++end;
            }

            // A $ that starts no name stays as it is.
            if (end == index) {
               result.append(next);
               continue;
            }

            name = text.substring(index, end);
            index = end;
         }

         result.append(convert(Util.nullToEmpty((String)PageRenderer.variables.get(name)), conversion, mode));
      }

      return result.toString();
   }

   private static String convert(String value, String conversion, byte mode) {
      try {
         if (conversion.startsWith("e") || mode == 2 && conversion.length() == 0) {
            return URLEncoder.encode(value, "UTF-8");
         }

         if (conversion.startsWith("u")) {
            return URLDecoder.decode(value, "UTF-8");
         }
      } catch (Exception notEscaped) {
         // A value that is not validly escaped is kept as it is.
      }

      return value;
   }

   static String lookup(Hashtable values, String name) {
      return values == null ? null : (String)values.get(name);
   }
}
