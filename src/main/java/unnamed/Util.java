/*
 * Static helpers for the parser: text codes, string checks, fonts and the status line.
 */
package unnamed;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class Util {
   /**
    * The device kind; kind 3 ignores input formats.
    */
   static int platform = 0;

   /**
    * The renderer keeps text as UTF-8 codes.
    */
   static byte[] toCodes(String text) {
      return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
   }

   static boolean hasText(CharSequence text) {
      return text != null && text.toString().trim().length() > 0;
   }

   static boolean isEmpty(String text) {
      return text == null || text.length() == 0;
   }

   static String nullToEmpty(String text) {
      return text == null ? "" : text;
   }

   static int toInt(String text) {
      try {
         return Integer.parseInt(text.trim());
      } catch (NumberFormatException noNumber) {
         return 0;
      }
   }

   static boolean isNumber(String text) {
      return text != null && text.matches("[0-9]+");
   }

   /**
    * Takes digits only; a number too long for an int counts as the largest int.
    */
   static int numericValue(String text) {
      return text.length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(text);
   }

   static String[] split(String text, String separator) {
      return text.split(Pattern.quote(separator));
   }

   static boolean contains(String text, String part) {
      return text.indexOf(part) != -1;
   }

   static int indexOf(String text, String part, int from) {
      return text.indexOf(part, from);
   }

   static int defaultFontStyle() {
      return Font.PLAIN;
   }

   static Font getFont(int style) {
      return new Font(Font.DIALOG, style, 12);
   }

   static int textWidth(CharSequence text) {
      FontRenderContext context = new FontRenderContext(null, false, false);
      return (int)getFont(defaultFontStyle()).getStringBounds(text.toString(), context).getWidth();
   }

   /**
    * The low three bits hold the style (1 bold, 2 italic, 4 underline) and the rest the font size.
    */
   static byte styleFor(int textStyle, int fontSize) {
      return (byte)(fontSize << 3 | textStyle & 7);
   }

   static void updateText(StringBuffer statusText, String text) {
      statusText.setLength(0);
      statusText.append(text);
   }
}
