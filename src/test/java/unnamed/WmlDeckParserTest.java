/*
 * Tests WmlDeckParser end to end. Each test loads a WML deck string into a PageRenderer, then
 * compares the renderer's text form, the parser's card tasks, the session's queued requests and
 * the static page variables with expected values. reset runs before every test and restores the
 * static settings, page variables and ad configuration, because these are static and would
 * otherwise carry from one test into the next. The small helpers wrap content in a one-card deck,
 * run a load, and turn tasks and requests into short strings for comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;

public final class WmlDeckParserTest {
   private static final String PAGE = "http://host/dir/deck.wml";
   private PageSession session;
   private PageRenderer renderer;
   private WmlDeckParser parser;

   @Before
   public void reset() {
      PageRenderer.variables.clear();
      Settings.imageMode = 1;
      Settings.pagingEnabled = true;
      AdConfig.adUrl = null;
      AdConfig.maxAds = 1;
      this.session = new PageSession();
      this.renderer = new PageRenderer();
      this.renderer.pageUrl = PAGE;
      this.renderer.baseUrl = PAGE;
      this.parser = new WmlDeckParser(new BrowserHost(), this.session, this.renderer);
   }

   /**
    * No charset is set on the session, so the reader takes the encoding from the document; plain
    * UTF-8 bytes match it when no XML declaration names another.
    */
   private static InputStream stream(String text) {
      return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
   }

   private static String card(String content) {
      return "<wml><card title=\"T\">" + content + "</card></wml>";
   }

   private String load(String deck, String cardId) {
      this.parser.load(stream(deck), cardId);
      return this.renderer.toString();
   }

   /**
    * Each task prints as type@linkId, in list order, separated by single spaces.
    */
   private String tasks() {
      StringBuffer tasks = new StringBuffer();
      for (int index = 0; index < this.parser.cardTasks.size(); ++index) {
         WmlEvent event = (WmlEvent)this.parser.cardTasks.elementAt(index);
         tasks.append(event.type).append('@').append(event.linkId).append(' ');
      }
      return tasks.toString().trim();
   }

   /**
    * request[0] is the int[] of kind and extras; a String[] payload is turned into a list so that
    * its elements print.
    */
   private String request(int index) {
      Object[] request = (Object[])this.session.requests.elementAt(index);
      Object payload = request[1] instanceof String[] ? Arrays.asList((String[])request[1]) : request[1];
      return Arrays.toString((int[])request[0]) + " " + payload;
   }

   @Test
   public void rendersTheFirstCardWithStylesAlignmentAndVariables() {
      PageRenderer.variables.put("name", "Ann");
      String page = this.load("<wml><card title=\"Hi\"><p align=\"center\"><strong>S</strong>,<italic>I</italic>,<u>U</u>.</p>"
            + "<p align=\"right\"><i>Hello</i> $(name)<br/>bye</p><p>plain</p></card><card title=\"Two\"><p>second</p></card></wml>", null);
      // Worked through: strong, italic and u give *S*, /I/ and _U_; align center and right prefix
      // their lines; $(name) becomes Ann; br adds " [br] "; the second card is not rendered.
      assertEquals("title: Hi\n[center] *S*,/I/,_U_.\n[right] /Hello/ Ann [br] bye\nplain\n", page);
   }

   @Test
   public void rendersOnlyTheCardWithTheGivenId() {
      String page = this.load("<wml><card id=\"a\" title=\"A\" ontimer=\"t.wml\"><p>first</p></card>"
            + "<card id=\"b\" title=\"B\" onenterforward=\"f.wml\"><p>second</p></card></wml>", "b");
      assertTrue(page, page.startsWith("title: B\nsecond\n"));
      // Only card b's onenterforward becomes a task; card a's ontimer gives none.
      assertEquals("onenterforward@2", this.tasks());
   }

   @Test
   public void aLinksResolveAndTheSmallestNumberIsTheNextPage() {
      String page = this.load(card("<p><a href=\"p3.wml\">3</a> <a href=\"p2.wml\" confirm=\"Sure?\">2</a> <a href=\"/n\">next</a></p>"), null);
      // Only link texts that are numbers count as page numbers, so "next" does not take part.
      assertEquals("title: T\n{3}->http://host/dir/p3.wml {2}->http://host/dir/p2.wml confirm \"Sure?\" {next}->http://host/n\n", page);
      // Of the numeric links 3 and 2, the smaller one becomes the next page.
      assertEquals("http://host/dir/p2.wml", new String(this.session.nextPageState, StandardCharsets.UTF_8));
      // The renderer's cursor after link 2's text is added: open 1, text 2, close 3, open 4, text
      // 5.
      assertEquals(5, this.session.nextPagePosition);

      // A new load on the same session drops the old next page, and with paging off finds none.
      Settings.pagingEnabled = false;
      this.parser = new WmlDeckParser(new BrowserHost(), this.session, this.renderer);
      this.load(card("<p><a href=\"p2.wml\">2</a></p>"), null);
      assertNull(this.session.nextPageState);
   }

   @Test
   public void anchorsGetTargetVariablesPostFieldsAndAnAction() {
      this.session.lastRequest = new PageRequest();
      this.session.lastRequest.url = "http://host/last.wml";
      // With no accept-charset, the go's target takes the charset named in the XML declaration;
      // "Send" shows its own accept-charset. The prev target is the session's last request URL,
      // and POST adds " post".
      String page = this.load("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + card("<p>"
            + "<anchor>Find<go href=\"find\" method=\"POST\"><postfield name=\"q\" value=\"x\"/><setvar name=\"v\" value=\"1\"/></go></anchor>"
            + "<anchor>Back<prev/></anchor><anchor>Send<go href=\"s\" accept-charset=\"UTF-8\"/></anchor></p>"), null);
      assertEquals("title: T\n[wml:anchor \"Find\" @1] [wml:anchor \"Back\" @2] [wml:anchor \"Send\" @3]\n"
            + "@1 http://host/dir/find post charset=ISO-8859-1 field q=x var v=1\n@2 http://host/last.wml\n@3 http://host/dir/s charset=UTF-8\n", page);
   }

   @Test
   public void doElementsInTemplateAndCardBecomeActions() {
      String page = this.load("<wml><template><do type=\"prev\" label=\"Back\"><prev/></do></template><card title=\"T\">"
            + "<do type=\"refresh\"><setvar name=\"a\" value=\"1\"/></do><do type=\"accept\" label=\"Go\"><go href=\"g.wml\"><postfield name=\"p\" value=\"v\"/></go></do>"
            + "</card></wml>", null);
      // The template's do comes first and ends at the "----" line. prev targets ext:back, the
      // refresh do targets ext:refresh and keeps its setvar, and link ids follow document order.
      assertEquals("title: T\n[wml:do \"Back\" @1]\n----\n[wml:do \"refresh\" @2] [wml:do \"Go\" @3]\n"
            + "@1 ext:back\n@2 ext:refresh var a=1\n@3 http://host/dir/g.wml field p=v\n", page);
   }

   @Test
   public void formControlsTakeTheirValues() {
      PageRenderer.variables.put("city", "Oslo");
      this.renderer.document.savedValues = new Hashtable();
      this.renderer.document.savedValues.put("pin", "1234");
      String page = this.load(card("<p><input name=\"city\"/><input name=\"pin\" type=\"password\" value=\"0\" maxlength=\"4\"/>"
            + "<input name=\"n\" format=\"NN\" value=\"5\" disabled=\"true\"/>"
            + "<select name=\"s\" value=\"b\"><option value=\"a\">A</option><option value=\"b\">B</option></select></p>"), null);
      // city takes the page variable and pin takes the saved value 1234 instead of its value
      // attribute. With no maxlength the limit is 8192, format NN shows as numeric, and select
      // value b marks option b and sets variable s.
      assertEquals("title: T\n[input city=\"Oslo\" maxlength=8192] [input pin=\"1234\" maxlength=4 password] [input n=\"5\" maxlength=8192 numeric disabled]"
            + " [select s: (a \"A\") (b \"B\" selected)]\n", page);
      assertEquals("b", PageRenderer.variables.get("s"));
   }

   @Test
   public void cardEventsBecomeTasksInOrder() {
      String page = this.load("<wml><card title=\"T\" onenterbackward=\"b.wml\" onenterforward=\"f.wml\" ontimer=\"t.wml\">"
            + "<onevent type=\"onenterforward\"><refresh><setvar name=\"seen\" value=\"yes\"/></refresh></onevent>"
            + "<onevent type=\"ontimer\"><go href=\"#x\"/></onevent></card></wml>", null);
      // The attribute events get link ids in attribute order (onenterbackward 1, onenterforward 2,
      // ontimer 3) and are listed ontimer first. The two onevent tasks follow with ids 4 and 5.
      assertEquals("ontimer@3 onenterforward@2 onenterbackward@1 onenterforward@4 ontimer@5", this.tasks());
      // The setvar inside the onevent refresh is already written once the load returns.
      assertEquals("yes", PageRenderer.variables.get("seen"));
      // The refresh onevent targets "ext:", and "#x" keeps the page URL with the fragment added.
      assertTrue(page, page.endsWith("@3 http://host/dir/t.wml\n@4 ext:\n@5 http://host/dir/deck.wml#x\n"));
   }

   @Test
   public void timerGivesTheRefreshInterval() {
      this.load(card("<timer value=\"50\"/><timer value=\"soon\"/>"), null);
      // The first timer, value 50, gives 5; the non-numeric second timer does not change it.
      assertEquals(5L, this.parser.refreshMillis);
   }

   @Test
   public void imagesJoinTheirLinkAndAreRequested() {
      Settings.imageMode = 0;
      String page = this.load(card("<p><anchor>Go<go href=\"g\"/><img src=\"a.png\" alt=\"A\"/></anchor>"
            + "<a href=\"l\"><img src=\"b.png\" alt=\"B\"/></a><img src=\"/c.png\" alt=\"C\"/></p>"), null);
      // Image keys are page|resolved src. The image inside the anchor carries link 1 and comes
      // before the anchor's action, the image inside a has no id, and the bare img is wrapped in a
      // link to "img".
      assertEquals("title: T\n[image 1 " + PAGE + "|http://host/dir/a.png \"A\" @1] [wml:anchor \"Go\" @1]"
            + " { [image 2 " + PAGE + "|http://host/dir/b.png \"B\"]}->http://host/dir/l { [image 3 " + PAGE + "|http://host/c.png \"C\"]}->img\n"
            + "@1 http://host/dir/g\n", page);
      assertEquals(3, this.session.requests.size());
      assertEquals("[1, 3] http://host/c.png", this.request(2));
      // With imageMode 0, the alt text of the last image is left on the status line.
      assertEquals("C", BrowserHost.statusText.toString());

      // A parser without a session shows the image too; it has no queue to request it on.
      this.reset();
      this.parser = new WmlDeckParser(new BrowserHost(), null, this.renderer);
      // A parser with no session still renders the image.
      assertEquals("title: T\n{ [image 1 " + PAGE + "|http://host/c.png \"C\"]}->img\n", this.load(card("<img src=\"/c.png\" alt=\"C\"/>"), null));
   }

   @Test(timeout = 10000)
   public void directivesQueueAdAndProxyRequests() {
      AdConfig.adUrl = "http://ads.test/";
      // Both directives are comments, so they add nothing to the page.
      String page = this.load(card("<!--UCAD[v=1;ad=x]--><!--ExtraProxy \"px\" urls=\"u1 u2\"--><p>after</p>"), null);
      assertEquals("title: T\nafter\n", page);
      // The ad directive's version and ad value are queued as kind 3 with the payload "1;x".
      assertEquals("[3] 1;x", this.request(0));
      // The proxy href is resolved against the base, and the urls text stays one unsplit element.
      assertEquals("[2] [http://host/dir/px, u1 u2]", this.request(1));
   }

   @Test
   public void metadataModeFillsTheSink() {
      MetaSink sink = new MetaSink();
      WmlDeckParser reader = new WmlDeckParser(new BrowserHost(), null, this.renderer);
      // skipDepth 1 together with a sink runs the parse in metadata mode.
      reader.skipDepth = 1;
      reader.sink = sink;
      reader.load(stream("<meta>\n <title>News</title>\n <Author>Ann</Author>\n</meta>"), null);
      // Two entries only: the wrapping meta element is not stored, and the Author tag is keyed in
      // lower case.
      assertEquals(2, sink.values.size());
      assertEquals("News", sink.values.get("title"));
      assertEquals("Ann", sink.values.get("author"));
   }

   @Test
   public void errorsReachTheCallerAndAStoppedParseGoesOnFromTheReader() {
      try {
         this.load(card("<p>open"), null);
         fail();
      } catch (RuntimeException malformed) {
         // The unclosed p surfaces as the reader's RuntimeException, and loading is left false
         // afterwards.
         assertTrue(malformed.getMessage(), malformed.getMessage().startsWith("expected: /p read: card"));
      }
      assertFalse(this.session.loading);

      this.reset();
      // The unknown charset reaches the caller as UnsupportedEncodingException, unwrapped from the
      // pull parser's exception.
      this.session.charset = "no-such-charset";
      try {
         this.load(card(""), null);
         fail();
      } catch (Exception unknown) {
         assertTrue(unknown instanceof UnsupportedEncodingException);
      }

      // The session stops being active once the reader needs the deck's second part.
      this.reset();
      InputStream rest = new ByteArrayInputStream("<p>two</p></card></wml>".getBytes(StandardCharsets.UTF_8)) {
         // Clears loading on the first read of the deck's second stream, after "one" has been
         // parsed.
         public synchronized int read(byte[] buffer, int offset, int length) {
            WmlDeckParserTest.this.session.loading = false;
            return super.read(buffer, offset, length);
         }
      };
      this.parser.load(new SequenceInputStream(stream("<wml><card title=\"T\"><p>one</p>"), rest), null);
      assertEquals("title: T\none\n", this.renderer.toString());
      // The next load on the same parser and session expects an empty page rather than "other".
      assertEquals("", this.load(card("<p>other</p>"), null));
   }

   @Test
   public void releaseClosesTheReaderAndDropsTheTasks() {
      final boolean[] closed = {false};
      // The ontimer attribute gives the single task; the overridden close records that release
      // closed the stream.
      InputStream deck = new ByteArrayInputStream(card("<timer value=\"10\"/>").replace("<card", "<card ontimer=\"t\"").getBytes(StandardCharsets.UTF_8)) {
         public void close() {
            closed[0] = true;
         }
      };
      this.parser.load(deck, null);
      assertEquals(1, this.parser.cardTasks.size());
      this.parser.release();
      assertTrue(closed[0]);
      assertNull(this.parser.cardTasks);
   }

   @Test
   public void selectChoosesByValueOrIndexAndNumbersOptions() {
      String page = this.load(card("<p><select name=\"s\" iname=\"i\" ivalue=\"2\"><option value=\"x\">X</option><option value=\"y\">Y</option></select>"
            + "<select name=\"m\" value=\"p\" multiple=\"true\"><option value=\"p\">P</option></select>"
            + "<select name=\"n\"><option>One</option><option value=\"q\">Q</option><option>Two</option></select></p>"), null);
      // ivalue 2 picks the second option, so s becomes y and i becomes "2". The multiple select
      // sets m to p but marks no option. Options without a value are numbered among themselves:
      // One 1, Two 2.
      assertEquals("title: T\n[select s: (x \"X\") (y \"Y\" selected)] [select m multiple: (p \"P\")] [select n: (1 \"One\") (q \"Q\") (2 \"Two\")]\n", page);
      assertEquals("y", PageRenderer.variables.get("s"));
      assertEquals("2", PageRenderer.variables.get("i"));
      assertEquals("p", PageRenderer.variables.get("m"));
   }

   @Test
   public void linksEndWithTheElementThatOwnsThem() {
      String page = this.load(card("<p><anchor>A<go href=\"a\"/></anchor>text"
            + "<select name=\"s\"><option>O<onevent type=\"onpick\"><go href=\"#o\"/></onevent></option><option value=\"p\">P</option></select>"
            + "<img src=\"i.png\" alt=\"I\"/></p><do type=\"x\"><go href=\"d\"/></do><p><img src=\"j.png\" alt=\"J\"/></p>"), null);
      // The anchor's link ends at </anchor>, so "text" has no id. Only option O's onpick gets link
      // 2. The do outside a paragraph gets a line of its own, and the second paragraph's image
      // starts another.
      assertEquals("title: T\n[wml:anchor \"A\" @1]text [select s: (1 \"O\" @2) (p \"P\")] { [image 1 " + PAGE + "|http://host/dir/i.png \"I\"]}->img\n"
            + "[wml:do \"x\" @3]\n{ [image 2 " + PAGE + "|http://host/dir/j.png \"J\"]}->img\n"
            + "@1 http://host/dir/a\n@2 http://host/dir/deck.wml#o\n@3 http://host/dir/d\n", page);
   }

   @Test
   public void variablesExpandByModeAndConversion() {
      PageRenderer.variables.put("v", "a b&c");
      PageRenderer.variables.put("e", "a%20b");
      String page = this.load(card("<p>$$ $v $(v) [$(nope)] $(v:e) $(v:escape) $(e:u)</p>"
            + "<do type=\"x\"><go href=\"g\"><postfield name=\"p1\" value=\"$(v)\"/><postfield name=\"p2\" value=\"$(v:n)\"/>"
            + "<postfield name=\"p3\" value=\"$(e:unesc)\"/></go></do>"), null);
      // In text, $$ gives $, and $v and $(v) give the raw value. The unknown $(nope) gives
      // nothing, :e and :escape URL-encode, and :u decodes a%20b. In postfields, values are
      // encoded by default, :n keeps them raw and :unesc decodes.
      assertEquals("title: T\n$ a b&c a b&c [] a+b%26c a+b%26c a b\n[wml:do \"x\" @1]\n@1 http://host/dir/g field p1=a+b%26c field p2=a b&c field p3=a b\n", page);
   }

   @Test
   public void urlsResolveAgainstBaseAndPage() {
      this.renderer.pageUrl = PAGE + "#old";
      String page = this.load(card("<p><a href=\"#c\">c</a><a href=\"../up.wml\">u</a></p>"), null);
      // "#c" drops the page URL's old fragment, and ../up.wml resolves against the base.
      assertEquals("title: T\n{c}->http://host/dir/deck.wml#c {u}->http://host/up.wml\n", page);

      this.reset();
      this.renderer.baseUrl = null;
      page = this.load(card("<p><a href=\"rel.wml\">r</a></p>"), null);
      // With no base, a relative href stays as written.
      assertEquals("title: T\n{r}->rel.wml\n", page);
   }

   @Test
   public void adDirectivesAreCheckedAndCounted() {
      AdConfig.adUrl = "http://ads.test/";
      AdConfig.maxAds = 3;
      this.load(card("<!--UCAD[v=2;ad=a]--><!--UCAD[v=1;bad]--><!--UCAD[v=1;ad=c]--><!--UCAD[v=1;ad=d]-->"), null);
      // Only directive c yields a request; a has version 2, the second has no ad value, and d
      // after c queues nothing.
      assertEquals(1, this.session.requests.size());
      assertEquals("[3] 1;c", this.request(0));
   }

   @Test
   public void aBreakAfterPageLimitChunksStartsANewLine() {
      // The screen is made exactly one sample character wide.
      this.renderer.width = Util.textWidth(this.renderer.sampleText);
      String page = this.load(card("<p align=\"center\">a<b>b</b><br/>c<br/>d</p>"), null);
      // The first break starts a new centered line, while the second stays inline as " [br] ".
      assertEquals("title: T\n[center] a*b* [br]\n[center] c [br] d\n", page);
   }
}
