/*
 * The page model that WmlDeckParser fills: lines of text runs, links, images, form controls and
 * actions. Nothing is drawn; toString gives the page as text, one line a page line. Parameters
 * that the parser always passes as the same constant or null are kept and not used.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

public final class PageRenderer {
   /**
    * The page variables, which Variables reads.
    */
   public static Hashtable variables = new Hashtable();
   public String baseUrl = null;
   public String pageUrl = null;
   /**
    * The screen width in pixels.
    */
   public int width = 176;
   /**
    * Its width is the unit in which the parser measures a line.
    */
   public String sampleText = "M";
   /**
    * Where on the page the next item goes: the number of items added so far.
    */
   public int cursor = 0;
   public PageRequest document = new PageRequest();
   private String title = null;
   private final Vector lines = new Vector();
   private StringBuffer line = null;
   private int lineAlignment = 0;
   private int nextAlignment = 0;
   private int style = 0;
   /**
    * A link's id is its index here. Entry 0 stands for "no link" and takes what the parser sends
    * there; it is never shown.
    */
   private final Vector links = new Vector();
   private int imageCount = 0;
   private String linkUrl = null;
   private String linkConfirm = null;
   private String selectMark = "";

   public PageRenderer() {
      this.clear();
   }

   void clear() {
      this.title = null;
      this.lines.removeAllElements();
      this.line = null;
      this.links.removeAllElements();
      this.links.addElement(new Link());
      this.imageCount = 0;
      this.cursor = 0;
   }

   /**
    * What follows starts on a line of its own, after what the page holds.
    */
   void begin() {
      this.closeLine();
   }

   void setTitle(String title) {
      this.title = title;
   }

   /**
    * Ends a line that text outside a paragraph opened.
    */
   void openParagraph() {
      this.closeLine();
   }

   void openLine() {
      this.closeLine();
      this.line = new StringBuffer();
      this.lineAlignment = this.nextAlignment;
      this.nextAlignment = 0;
   }

   /**
    * An empty line adds nothing, so a second call in a row adds nothing either.
    */
   void closeLine() {
      String text = this.lineText();
      if (text.length() > 0) {
         this.lines.addElement(text);
      }

      this.line = null;
   }

   void lineBreak() {
      this.add(" [br] ");
   }

   /**
    * Key 1 sets the style of the text that follows, key 8 the alignment of the line opened next
    * (2 right, 4 center).
    */
   void setAttribute(short key, int value) {
      if (key == 1) {
         this.style = value;
      } else if (key == 8) {
         this.nextAlignment = value;
      }
   }

   /**
    * Whitespace is collapsed, as a browser shows it.
    */
   void appendText(char[] text) {
      this.add(styled(new String(text).replaceAll("\\s+", " "), this.style));
   }

   int addLink(byte[] url, short kind, int flags, byte[] charset, Object owner) {
      this.links.addElement(new Link());
      int linkId = this.links.size() - 1;
      this.setTarget(url, (byte)0, charset, linkId);
      return linkId;
   }

   /**
    * What is added until closeLink belongs to this link.
    */
   void openLink(String url, String confirm) {
      this.linkUrl = url;
      this.linkConfirm = confirm;
      this.add(" {");
   }

   void closeLink() {
      this.add("}->" + this.linkUrl + (this.linkConfirm == null ? "" : " confirm \"" + this.linkConfirm + "\""));
   }

   /**
    * The URL of the link opened last.
    */
   byte[] snapshot() {
      return Util.toCodes(this.linkUrl);
   }

   /**
    * Method 1 is post.
    */
   void setTarget(byte[] href, byte method, byte[] charset, int linkId) {
      this.link(linkId).target = text(href) + (method == 1 ? " post" : "") + (charset == null ? "" : " charset=" + text(charset));
   }

   void addVariable(int linkId, byte[] name, byte[] value) {
      this.link(linkId).fields.append(" var " + text(name) + "=" + text(value));
   }

   void addPostField(byte[] name, Object owner, byte[] value, int linkId) {
      this.link(linkId).fields.append(" field " + text(name) + "=" + text(value));
   }

   void addAction(int linkId, String kind, String label, byte style) {
      this.add(" " + styled("[" + kind + " \"" + label + "\"" + at(linkId) + "]", style));
   }

   /**
    * Closes the open line and sets a separating line.
    */
   void endTemplate() {
      this.closeLine();
      this.lines.addElement("----");
   }

   int addImage(byte[] key, byte[] alt, Object owner) {
      return this.addLinkedImage(0, null, owner, key, alt, 0, 0, false);
   }

   int addLinkedImage(int linkId, byte[] flags, Object owner, byte[] key, byte[] alt, int imageWidth, int imageHeight, boolean cached) {
      this.add(" [image " + ++this.imageCount + " " + text(key) + " \"" + text(alt) + "\"" + at(linkId) + "]");
      return this.imageCount;
   }

   void beginSelect(int linkId, String name, byte style, boolean multiple) {
      this.selectMark = mark(style);
      this.add(" " + this.selectMark + "[select " + name + (multiple ? " multiple" : "") + at(linkId) + ":");
   }

   /**
    * The option belongs to the select begun last.
    */
   void addOption(int linkId, byte[] text, byte[] value, byte[] onpick, boolean selected) {
      String pick = onpick == null || onpick.length == 0 ? "" : " onpick " + text(onpick);
      this.add(" (" + text(value) + " \"" + text(text) + "\"" + (selected ? " selected" : "") + pick + at(linkId) + ")");
   }

   void endSelect(int linkId) {
      this.add("]" + this.selectMark);
   }

   /**
    * Format 2 takes numbers only, 3 is a password.
    */
   void addInput(int linkId, String name, Object owner, String value, byte style, short kind, int maxLength, int size, short rows, byte format, boolean disabled) {
      String shown = format == 3 ? " password" : format == 2 ? " numeric" : "";
      this.add(" " + styled("[input " + name + "=\"" + value + "\" maxlength=" + maxLength + shown + (disabled ? " disabled" : "") + at(linkId) + "]", style));
   }

   /**
    * The title, the page lines, then each link that the page names by id with its target.
    */
   public String toString() {
      StringBuffer page = new StringBuffer();
      if (this.title != null) {
         page.append("title: ").append(this.title).append('\n');
      }

      for (int index = 0; index < this.lines.size(); ++index) {
         page.append(this.lines.elementAt(index)).append('\n');
      }

      String open = this.lineText();
      if (open.length() > 0) {
         page.append(open).append('\n');
      }

      for (int index = 1; index < this.links.size(); ++index) {
         page.append('@').append(index).append(' ').append(this.link(index).target).append(this.link(index).fields).append('\n');
      }

      return page.toString();
   }

   /**
    * An item with no open line opens one.
    */
   private void add(String item) {
      if (this.line == null) {
         this.openLine();
      }

      this.line.append(item);
      ++this.cursor;
   }

   private String lineText() {
      String text = this.line == null ? "" : this.line.toString().trim();
      if (text.length() == 0 || this.lineAlignment == 0) {
         return text;
      }

      return (this.lineAlignment == 4 ? "[center] " : "[right] ") + text;
   }

   private Link link(int linkId) {
      return (Link)this.links.elementAt(linkId);
   }

   private static String text(byte[] codes) {
      return codes == null ? null : new String(codes, StandardCharsets.UTF_8);
   }

   private static String at(int linkId) {
      return linkId > 0 ? " @" + linkId : "";
   }

   /**
    * The style bits (1 bold, 2 italic, 4 underline) shown as *, / and _ around what they style.
    */
   private static String mark(int style) {
      return (style & 1) != 0 ? "*" : (style & 2) != 0 ? "/" : (style & 4) != 0 ? "_" : "";
   }

   private static String styled(String text, int style) {
      return mark(style) + text + mark(style);
   }

   private static final class Link {
      String target = "";
      final StringBuffer fields = new StringBuffer();
   }
}
