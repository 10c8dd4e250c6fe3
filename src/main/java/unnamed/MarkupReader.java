/*
 * The pull reader under WmlDeckParser: kXML's pull parser, reporting every token, comments and
 * entity references included, with the event numbers of the XML pull API.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MarkupReader {
   private final KXmlParser reader = new KXmlParser();
   private InputStream stream = null;
   private int eventType = 0;
   /**
    * Kept as the callers set it; it changes nothing in how the reader reads.
    */
   private int mode;

   public MarkupReader(int mode) {
      this.mode = mode;
   }

   void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * A null charset lets the reader take it from the document.
    */
   void setInput(InputStream stream, String charset) throws UnsupportedEncodingException {
      this.stream = stream;

      try {
         this.reader.setInput(stream, charset);
         // setInput starts a new entity table, so WML's own entities are defined after it.
         this.reader.defineEntityReplacementText("nbsp", "\u00a0");
         this.reader.defineEntityReplacementText("shy", "\u00ad");
      } catch (XmlPullParserException error) {
         if (error.getDetail() instanceof UnsupportedEncodingException) {
            throw (UnsupportedEncodingException)error.getDetail();
         }

         throw new RuntimeException(error.getMessage(), error);
      }
   }

   /**
    * Whitespace alone between tags is reported as ignorable whitespace: in WML it is no content,
    * and the parser steps over it.
    */
   void advance() {
      try {
         this.eventType = this.reader.nextToken();
         if (this.eventType == XmlPullParser.TEXT && this.reader.isWhitespace()) {
            this.eventType = XmlPullParser.IGNORABLE_WHITESPACE;
         }
      } catch (XmlPullParserException | IOException error) {
         throw new RuntimeException(error.getMessage(), error);
      }
   }

   int getEventType() {
      return this.eventType;
   }

   String getName() {
      return this.reader.getName();
   }

   String getText() {
      return this.reader.getText();
   }

   boolean isEmptyElement() {
      try {
         return this.reader.isEmptyElementTag();
      } catch (XmlPullParserException error) {
         throw new RuntimeException(error.getMessage(), error);
      }
   }

   int getAttributeCount() {
      return this.reader.getAttributeCount();
   }

   String getAttributeName(int index) {
      return this.reader.getAttributeName(index);
   }

   String getAttributeValue(int index) {
      return this.reader.getAttributeValue(index);
   }

   /**
    * Null when the attribute is absent.
    */
   String getAttribute(String name) {
      return this.reader.getAttributeValue(null, name);
   }

   /**
    * The given charset, or the one the XML declaration named; null if neither.
    */
   String getEncoding() {
      return this.reader.getInputEncoding();
   }

   void close() {
      try {
         this.stream.close();
      } catch (IOException ignored) {
      }
   }
}
