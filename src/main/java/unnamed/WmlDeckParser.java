/*
 * Parses a WML deck from a stream and passes the card chosen by a target id to a PageRenderer as
 * text, links, images, form controls and actions. Along the way it collects card event tasks, a
 * refresh interval, form values and page variables. Parsing is recursive: every start tag whose
 * children must be read calls parseContent, which re-enters processTokens for the nested level.
 * That level returns on its end event, and handleEndTag then completes what the start tag opened.
 * Start and end handlers share state through fields such as currentLinkId, activeCard,
 * currentEvent and the select and option fields. Once the active card closes, the finished flag
 * stops every nesting level.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;
import org.xmlpull.v1.XmlPullParser;

/**
 * One instance parses one deck. Once created, the reader is kept, so a second parse call continues
 * from the reader's current position instead of restarting on a new stream.
 */
public final class WmlDeckParser {
   /**
    * Created on the first parse call and reused after that; release closes it.
    */
   public MarkupReader parser = null;
   /**
    * The onevent being built, from its start tag to its end tag.
    */
   private WmlEvent currentEvent = null;
   /**
    * Non-null only inside a template, where it lets go, do, prev, setvar and postfield act outside
    * a card.
    */
   private Object templateMarker = null;
   private BrowserHost callback = null;
   private PageSession session = null;
   private PageRenderer renderer = null;
   /**
    * Holds -1 while outside the card being rendered and 1 from the matching card's start tag
    * onward. Most handlers ignore content while it is -1, and closing the active card ends the
    * whole parse.
    */
   private int activeCard = -1;
   /**
    * Smallest numeric link text seen so far. It starts at 999 so that any number up to that
    * qualifies in emitText.
    */
   private int lowestPageNumber = 999;
   /**
    * Renderer snapshot taken right after an a link opens and cleared when it closes, so non-null
    * means the content is inside an a element.
    */
   private byte[] savedState = null;
   /**
    * Link that later go, prev, setvar, postfield, option and image elements attach to. The anchor,
    * onevent and do elements create it, and their end handlers reset it to 0.
    */
   private int currentLinkId = 0;
   /**
    * True between a select start tag and its end tag, which routes text into optionText instead of
    * onto the page.
    */
   private boolean inSelect = false;
   private String selectName = null;
   private String selectValue = null;
   private String indexName = null;
   private String indexValue = null;
   private boolean multiple = false;
   private Vector options = null;
   /**
    * Set by every option start tag inside a select. The option and onevent end handlers read it to
    * tie an onevent to the option being built.
    */
   private boolean inOption = false;
   private String pickValue = null;
   private String pickUrl = null;
   private String optionText = null;
   private WmlEvent pendingEvent = null;
   private boolean hasAnchor = false;
   private String anchorText = null;
   private boolean hasDoAction = false;
   private String doLabel = null;
   /**
    * Result read by callers: the timer value divided by ten, or -1 when no usable timer was seen.
    */
   public long refreshMillis = -1L;
   /**
    * Card events and completed onevent entries, collected only while inside the active card; null
    * until the first one arrives.
    */
   public Vector cardTasks = null;
   private String targetId = null;
   /**
    * Set at the document end event or when the active card closes. Every nesting level of
    * processTokens stops once it is true.
    */
   private boolean finished = false;
   private int optionNumber = 0;
   private Hashtable formValues = null;
   private Hashtable indexValues = null;
   /**
    * Only read in this class. When it equals 1, tag names and their text go to the metadata sink
    * instead of the renderer.
    */
   int skipDepth = 0;
   MetaSink sink = null;
   private String metaKey = null;
   private int alignment = -1;
   /**
    * Counts UCAD directives against AdConfig.maxAds.
    */
   private byte ucadCount = 0;
   private int textStyle = 0;
   private int fontSize;
   private StringBuffer textBuffer;
   /**
    * Number of rendered text chunks per line after which a br starts a new line.
    */
   private int lineChunkLimit;
   /**
    * Counts emitText calls that rendered text on the current line.
    */
   private int chunkCount;

   public WmlDeckParser(BrowserHost callback, PageSession session, PageRenderer renderer) {
      this.fontSize = Util.getFont(Util.defaultFontStyle()).getSize();
      this.textBuffer = new StringBuffer(128);
      // Stays at Integer.MAX_VALUE so no line wrapping happens until a card computes the real
      // limit.
      this.lineChunkLimit = Integer.MAX_VALUE;
      this.chunkCount = 0;
      this.callback = callback;
      this.session = session;
      this.renderer = renderer;
   }

   /**
    * A null targetId renders the first card. Otherwise only the card whose id attribute equals
    * targetId is rendered.
    */
   public final void load(InputStream stream, String targetId) {
      this.targetId = targetId;
      this.parse(stream);
   }

   final void parse(InputStream stream) {
      try {
         try {
            // The full page setup runs only with a session and no metadata sink. Otherwise only
            // begin is called, and the renderer's existing content is left in place.
            if (this.session != null && this.sink == null) {
               this.session.prepare();
               this.renderer.clear();
               this.renderer.begin();
               ViewManager.register(this.renderer);
            } else {
               this.renderer.begin();
            }

            // Created only once. Later calls reuse the reader at its current position, and their
            // stream argument is not read.
            if (this.parser == null) {
               this.parser = new MarkupReader(0);
               this.parser.setInput(stream, this.session == null ? null : this.session.charset);
               this.parser.setMode(0);
               this.parser.advance();
            }

            this.processTokens();
         } catch (Throwable error) {
            // Any failure clears the session's loading flag first. Encoding and runtime exceptions
            // are passed on, while other throwables, such as errors, end the parse without
            // propagating.
            if (this.session != null) {
               this.session.loading = false;
            }

            if (error instanceof UnsupportedEncodingException) {
               throw (UnsupportedEncodingException)error;
            }

            if (error instanceof RuntimeException) {
               throw (RuntimeException)error;
            }
         }

      } catch (Throwable error) {
         // The outer catch exists because the rethrown UnsupportedEncodingException is checked and
         // parse declares nothing; rethrow passes it on unchanged.
         throw rethrow(error);
      }
   }

   /**
    * Handles one nesting level until that level's end event, the document end, or the finished
    * flag. Text from consecutive text events is gathered in textBuffer and handed to emitText as
    * one chunk, either before the next start tag or at the level's end. So text split by a tag
    * reaches the renderer as separate chunks.
    */
   private void processTokens() {
      boolean done = false;
      StringBuffer text;
      (text = this.textBuffer).setLength(0);

      do {
         try {
            // An inactive session stops this level silently, and enclosing levels hit the same
            // check on their next pass.
            if (this.session != null && !this.session.isActive()) {
               return;
            }

            int eventType;
            switch (eventType = this.parser.getEventType()) {
               // This event ends parsing at every level.
               case XmlPullParser.END_DOCUMENT:
                  done = true;
                  this.finished = true;
                  break;
               // Start tag: pending text is flushed first so it is rendered before anything this
               // tag adds.
               case XmlPullParser.START_TAG: {
                  if (text != null && text.length() > 0) {
                     this.emitText(text.toString());
                     text.setLength(0);
                  }

                  String tag = this.parser.getName().toLowerCase();
                  boolean handled = false;
                  // In metadata mode the tag name only becomes the key for the text that follows.
                  if (this.skipDepth == 1) {
                     this.metaKey = tag;
                  } else {
                     switch (tag) {
                        case "anchor":
                           if (this.activeCard != -1) {
                              this.hasAnchor = true;
                              this.currentLinkId = this.renderer.addLink(Util.toCodes("ext:"), (short)0, 0, null, null);
                           }
                           break;
                        case "template":
                           this.templateMarker = new Object();
                           break;
                        case "onevent": {
                           String type;
                           if (this.activeCard != -1 && (type = this.parser.getAttribute("type")) != null && type.length() != 0) {
                              this.currentLinkId = this.renderer.addLink(Util.toCodes("ext:"), (short)0, 0, null, null);
                              this.currentEvent = new WmlEvent(type);
                           }
                           break;
                        }
                        case "italic":
                        case "i":
                           this.textStyle = 2;
                           break;
                        case "option":
                           this.handleOption();
                           break;
                        case "select":
                           this.handleSelect();
                           break;
                        case "setvar": {
                           int count;
                           // A setvar is taken only inside the active card, a template or a do,
                           // and only when it has attributes.
                           if (this.activeCard == -1 && this.templateMarker == null && !this.hasDoAction || (count = this.parser.getAttributeCount()) <= 0) {
                              break;
                           }

                           String name = "";
                           String value = "";

                           for (int index = 0; index < count; ++index) {
                              String attribute = this.parser.getAttributeName(index);
                              if ("name".equals(attribute)) {
                                 name = this.parser.getAttributeValue(index);
                              } else if ("value".equals(attribute)) {
                                 value = this.parser.getAttributeValue(index);
                              }
                           }

                           String expanded;
                           // The expanded value replaces the raw one only when expansion yields
                           // text. A value that expands to nothing is kept literally.
                           if (Util.hasText(expanded = Variables.expand(value, (byte)1, 0))) {
                              value = expanded;
                           }

                           // After a refresh element inside the current onevent, the variable is
                           // set at once instead of being attached to the link.
                           if (this.currentEvent != null && this.currentEvent.refreshMode == 1) {
                              PageRenderer.variables.put(name, value);
                              break;
                           }

                           if (this.currentLinkId != -1) {
                              this.renderer.addVariable(this.currentLinkId, Util.toCodes(name), Util.toCodes(value));
                           }
                           break;
                        }
                        case "strong":
                        case "b":
                           this.textStyle = 1;
                           break;
                        case "a": {
                           String href;
                           if (this.activeCard != -1 && this.parser.getAttributeCount() > 0
                                 && (href = this.parser.getAttribute("href")) != null && href.length() != 0) {
                              String url = Urls.resolve(this.renderer.baseUrl, this.renderer.pageUrl, href);
                              this.renderer.openLink(url, this.parser.getAttribute("confirm"));
                              // Taken after openLink so the snapshot includes the opened link.
                              // emitText stores it as the next-page state when the link text is
                              // numeric.
                              this.savedState = this.renderer.snapshot();
                           }
                           break;
                        }
                        case "p":
                           this.handleParagraph();
                           // handleParagraph parses the children and closes the line itself, so
                           // the generic child parsing and end handling below are skipped.
                           handled = true;
                           break;
                        case "u":
                           this.textStyle = 4;
                           break;
                        case "br":
                           if (this.activeCard != -1) {
                              // Any pending anchor text becomes an action before the break.
                              if (this.currentLinkId != -1) {
                                 this.flushAnchor();
                              }

                              this.renderer.lineBreak();
                              // Example: with lineChunkLimit 44, a br that follows the 44th
                              // rendered chunk on a line closes that line and opens a fresh one
                              // with the same alignment.
                              if (this.chunkCount >= this.lineChunkLimit) {
                                 this.endLine();
                                 this.startLine();
                              }
                           }
                           break;
                        case "do":
                           this.handleDo();
                           break;
                        case "go": {
                           // A go applies inside the active card, a template or an anchor, and its
                           // target lands on currentLinkId.
                           if (this.activeCard == -1 && this.templateMarker == null && !this.hasAnchor) {
                              break;
                           }

                           String href = "";
                           String method = "";
                           String charset = "";
                           int count;
                           if ((count = this.parser.getAttributeCount()) > 0) {
                              for (int index = 0; index < count; ++index) {
                                 String attribute = this.parser.getAttributeName(index);
                                 if ("href".equals(attribute)) {
                                    href = Urls.resolve(this.renderer.baseUrl, this.renderer.pageUrl, this.parser.getAttributeValue(index));
                                 } else if ("method".equals(attribute)) {
                                    method = this.parser.getAttributeValue(index);
                                 } else if ("accept-charset".equals(attribute)) {
                                    charset = this.parser.getAttributeValue(index);
                                 } else if ("confirm".equals(attribute)) {
                                    this.parser.getAttributeValue(index);
                                 }
                              }

                              // Without accept-charset, the document's own encoding is sent with
                              // the target.
                              if (charset == null || charset.length() == 0) {
                                 charset = this.parser.getEncoding();
                              }

                              // Any casing of post selects 1. Every other method, including a
                              // missing one, gives 0.
                              int post = "post".equals(method.toLowerCase()) ? 1 : 0;
                              this.renderer.setTarget(Util.toCodes(href), (byte)post, Util.toCodes(charset), this.currentLinkId);
                           }
                           break;
                        }
                        case "img": {
                           int count;
                           if (this.activeCard != -1 && (count = this.parser.getAttributeCount()) > 0) {
                              String src = "";
                              String imageKey = "";
                              String alt = "";

                              for (int index = 0; index < count; ++index) {
                                 String attribute = this.parser.getAttributeName(index);
                                 if ("src".equals(attribute)) {
                                    src = Urls.absolute(this.renderer.baseUrl, this.parser.getAttributeValue(index));
                                    imageKey = Urls.cacheKey(this.renderer.pageUrl, src);
                                 } else if ("width".equals(attribute)) {
                                    Util.toInt(this.parser.getAttributeValue(index));
                                 } else if ("height".equals(attribute)) {
                                    Util.toInt(this.parser.getAttributeValue(index));
                                 } else if ("alt".equals(attribute)) {
                                    alt = this.parser.getAttributeValue(index);
                                 }
                              }

                              if (src != null && src.length() != 0) {
                                 String altText = Variables.expand(alt, (byte)1, 0);
                                 if (Settings.imageMode == 0) {
                                    Util.hasText(BrowserHost.statusText);
                                    Util.textWidth(BrowserHost.statusText);
                                    if (Util.hasText(altText)) {
                                       Util.updateText(BrowserHost.statusText, altText);
                                    }
                                 }

                                 int imageId;
                                 // Inside a link made by anchor, onevent or do, the image joins
                                 // that link. Inside an a element it is added plainly. Otherwise
                                 // it is wrapped in a separate link opened with img and closed
                                 // right after.
                                 if (this.currentLinkId != 0) {
                                    imageId = this.renderer.addLinkedImage(this.currentLinkId, new byte[1], null, Util.toCodes(imageKey), Util.toCodes(altText), 0, 0, false);
                                 } else if (this.savedState != null) {
                                    imageId = this.renderer.addImage(Util.toCodes(imageKey), Util.toCodes(altText), null);
                                 } else {
                                    this.renderer.openLink("img", null);
                                    imageId = this.renderer.addImage(Util.toCodes(imageKey), Util.toCodes(altText), null);
                                    this.renderer.closeLink();
                                 }

                                 // The queued request carries kind 1, the image id and the
                                 // absolute source URL, and passes this parser along with it.
                                 // Without a session there is no queue to request it on.
                                 if (this.session != null) {
                                    this.session.enqueue(new Object[]{new int[]{1, imageId}, src}, this, true);
                                 }
                              }
                           }
                           break;
                        }
                        case "card":
                           this.handleCard();
                           break;
                        case "prev":
                           this.handleBack();
                           break;
                        case "input":
                           this.handleInput();
                           break;
                        case "timer":
                           this.handleTimer();
                           break;
                        case "refresh":
                           this.markRefresh();
                           break;
                        case "postfield": {
                           int count;
                           if (this.activeCard == -1 && this.templateMarker == null || (count = this.parser.getAttributeCount()) <= 0) {
                              break;
                           }

                           String name = "";
                           String value = "";

                           for (int index = 0; index < count; ++index) {
                              String attribute = this.parser.getAttributeName(index);
                              if ("name".equals(attribute)) {
                                 name = this.parser.getAttributeValue(index);
                              } else if ("value".equals(attribute)) {
                                 value = this.parser.getAttributeValue(index);
                              }
                           }

                           String expanded = Variables.expand(value, (byte)2, 0);
                           if (this.currentLinkId != -1) {
                              this.renderer.addPostField(Util.toCodes(name), null, Util.toCodes(expanded), this.currentLinkId);
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  // Elements not handled above have their children parsed now, and then their end
                  // handler runs.
                  if (!handled) {
                     this.parseContent();
                     // Closing the active card stops all parsing: finished is set, and the mode
                     // change and advance below are skipped. Closing a non-active card just
                     // continues.
                     if ("card".equals(tag)) {
                        if (this.activeCard != -1) {
                           this.activeCard = -1;
                           this.finished = true;
                           break;
                        }

                        this.handleEndTag(tag);
                     } else {
                        this.handleEndTag(tag);
                     }
                  }

                  // Unless parsing has ended, the reader switches to mode 3 and moves past the end
                  // tag.
                  if (!this.finished) {
                     this.parser.setMode(3);
                     this.parser.advance();
                  }
                  break;
               }
               // End event of this level: pending text is flushed and control returns to the
               // caller of parseContent.
               case XmlPullParser.END_TAG:
                  if (text != null && text.length() > 0) {
                     this.emitText(text.toString());
                     text.setLength(0);
                  }

                  done = true;
                  break;
               default: {
                  String content;
                  if ((content = this.parser.getText()) != null && content.length() > 0) {
                     // Text, and an entity reference when the reader reports a name, are gathered
                     // as text. A comment is read as a directive, and other events are only
                     // stepped over.
                     if (eventType != XmlPullParser.TEXT && (eventType != XmlPullParser.ENTITY_REF || this.parser.getName() == null)) {
                        if (eventType == XmlPullParser.COMMENT) {
                           this.handleDirective(content);
                        }
                     } else {
                        if (text == null) {
                           text = new StringBuffer();
                        }

                        text.append(content);
                     }
                  }

                  this.parser.advance();
                  break;
               }
            }
         } catch (OutOfMemoryError error) {
            // Memory exhaustion is reported to the host, and the loop continues from the same
            // reader position.
            if (this.callback != null) {
               this.callback.onOutOfMemory();
            }
         }
      } while (!done && !this.finished);

   }

   /**
    * Completes what the matching start handler began. With skipDepth 1, it only clears the
    * metadata key.
    */
   private void handleEndTag(String tag) {
      if (this.skipDepth == 1) {
         this.metaKey = null;
         return;
      }

      switch (tag) {
         case "anchor":
            if (this.activeCard != -1 && this.hasAnchor) {
               this.flushAnchor();
               this.hasAnchor = false;
               this.currentLinkId = 0;
            }
            return;
         case "template":
            this.renderer.endTemplate();
            this.templateMarker = null;
            return;
         case "onevent":
            if (this.activeCard != -1 && this.currentEvent != null) {
               // Inside an option, the event waits in pendingEvent and is stored with that option.
               // Otherwise it becomes a card task, provided its link exists.
               if (this.inOption) {
                  this.currentEvent.linkId = this.currentLinkId;
                  this.pendingEvent = this.currentEvent;
               } else if (this.currentLinkId != 0) {
                  this.currentEvent.linkId = this.currentLinkId;
                  this.currentLinkId = 0;
                  this.addCardTask(this.currentEvent);
               }

               this.currentEvent = null;
            }
            return;
         case "option":
            if (this.activeCard != -1) {
               if (this.optionText == null) {
                  this.optionText = "";
               }

               boolean selected = false;
               // An option is selected when a single select's value equals its value, or when its
               // 1-based position equals ivalue. Example: with ivalue 2, the second option sees
               // size 1 before it is added, so 2 matches. If the select had no value, selectValue
               // then takes that option's value.
               if (this.inOption) {
                  int size = this.options.size();
                  if (!this.multiple && this.pickValue != null && this.pickValue.equals(this.selectValue)) {
                     selected = true;
                  } else if (Integer.toString(size + 1).equals(this.indexValue)) {
                     selected = true;
                     if (Util.isEmpty(this.selectValue)) {
                        this.selectValue = this.pickValue;
                     }
                  }

                  // Each entry holds the option's text, value codes, onpick URL and any onevent,
                  // in that order.
                  Object[] entry = new Object[]{this.optionText, Util.toCodes(this.pickValue), this.pickUrl, this.pendingEvent};
                  this.options.addElement(entry);
                  this.inOption = false;
               }

               this.renderer.addOption(this.currentLinkId, Util.toCodes(this.optionText), Util.toCodes(this.pickValue), Util.toCodes(this.pickUrl), selected);
               this.optionText = null;
               this.pickValue = null;
               this.pickUrl = null;
               // The link of the option's onevent ends with the option.
               if (this.pendingEvent != null) {
                  this.currentLinkId = 0;
               }

               this.pendingEvent = null;
            }
            return;
         case "select":
            if (this.activeCard != -1) {
               this.renderer.endSelect(this.currentLinkId);
               // The iname/ivalue pair and the name/value pair become page variables only when
               // both parts have text. Every select field is then reset for the next select.
               if (Util.hasText(this.indexName) && Util.hasText(this.indexValue)) {
                  PageRenderer.variables.put(this.indexName, this.indexValue);
               }

               if (Util.hasText(this.selectName) && Util.hasText(this.selectValue)) {
                  PageRenderer.variables.put(this.selectName, this.selectValue);
               }

               this.inOption = false;
               this.inSelect = false;
               this.options = null;
               this.selectName = null;
               this.selectValue = null;
               this.indexName = null;
               this.indexValue = null;
               this.optionNumber = 0;
            }
            return;
         case "strong":
         case "b":
            this.textStyle = 0;
            return;
         case "a":
            if (this.activeCard != -1) {
               this.renderer.closeLink();
               this.savedState = null;
            }
            return;
         case "italic":
         case "i":
         case "em":
            this.textStyle = 0;
            return;
         case "p":
            return;
         case "u":
            this.textStyle = 0;
            return;
         case "do":
            if (this.activeCard != -1 || this.templateMarker != null) {
               // A do produces an action only if its start tag had attributes; the link is
               // released either way.
               if (this.hasDoAction) {
                  byte style = Util.styleFor(this.textStyle, this.fontSize);
                  this.renderer.addAction(this.currentLinkId, "wml:do", this.doLabel, style);
               }

               this.hasDoAction = false;
               this.currentLinkId = 0;
            }
            return;
         case "go":
            return;
         case "hr":
            // The hr end tag calls the same endTemplate as a template end.
            this.renderer.endTemplate();
            break;
         case "big":
            return;
         case "card":
            return;
         case "prev":
            return;
         case "small":
            return;
         case "refresh":
            return;
         default:
            break;
      }

   }

   /**
    * Routes one text chunk by context. In metadata mode it goes to the metadata sink; inside a
    * select to optionText; inside an anchor to anchorText; otherwise to the renderer with the
    * current style. Outside the active card it is dropped.
    */
   private void emitText(String text) {
      if (this.skipDepth == 1 && this.metaKey != null && this.sink != null) {
         MetaStore.store(this.metaKey.toLowerCase(), text, this.sink);
         return;
      }

      if (this.activeCard == -1) {
         return;
      }

      if (text != null && text.length() != 0) {
         String expanded = Variables.expand(text, (byte)1, 0);
         // Each chunk replaces the previous one, so the latest chunk becomes the option's label.
         if (this.inSelect) {
            this.optionText = expanded;
            return;
         }

         // flushAnchor later uses the anchor's text as the action label.
         if (this.hasAnchor) {
            this.anchorText = expanded;
            return;
         }

         byte style = Util.styleFor(this.textStyle, this.fontSize);
         this.renderer.setAttribute((short)1, style);
         this.renderer.appendText(expanded.toCharArray());
         ++this.chunkCount;
         int number;
         // a numeric link text may mark a page-number link
         if (this.savedState != null && Settings.isPagingEnabled() && Util.isNumber(expanded) && (number = Util.numericValue(expanded)) <= this.lowestPageNumber) {
            this.lowestPageNumber = number;
            if (this.session != null) {
               this.session.nextPageState = this.savedState;
               this.session.nextPagePosition = this.renderer.cursor;
            }
         }
      }
   }

   private void handleDirective(String directive) {
      // The counter rises only when an ad URL is set, and it counts every such UCAD directive,
      // including ones rejected later.
      if (directive.startsWith("UCAD[") && Util.hasText(AdConfig.adUrl) && this.ucadCount++ < AdConfig.maxAds) {
         // A shorter directive cannot hold anything between UCAD[ and its closing character.
         if (directive.length() < 7) {
            return;
         }

         boolean valid = false;
         // Example: UCAD[v=1;ad=x] gives the body v=1;ad=x, version 1 and ad x, so the queued
         // request text is 1;x.
         String body = directive.substring(5, directive.length() - 1).trim();
         String version = null;
         String ad = null;

         try {
            String[] parts = Util.split(body, ";");

            for (int index = 0; index < parts.length; ++index) {
               // A part without a separator throws inside substring. The catch below then leaves
               // valid false, and the whole directive is dropped.
               int separator = parts[index].indexOf('=');
               if ("v".equals(parts[index].substring(0, separator).toLowerCase())) {
                  version = parts[index].substring(separator + 1, parts[index].length());
               }

               if ("ad".equals(parts[index].substring(0, separator).toLowerCase())) {
                  ad = parts[index].substring(separator + 1, parts[index].length());
               }
            }

            // Only version 1 is accepted.
            if ("1".equals(version)) {
               valid = true;
            }
         } catch (Exception ignored) {
         }

         if (valid) {
            String request = version + ";" + ad;

            try {
               // The parsing thread blocks on this object's monitor until other code notifies this
               // parser. An interrupt or any other exception is ignored.
               synchronized (this) {
                  this.session.enqueue(new Object[]{new int[]{3}, request}, this, true);
                  this.wait();
               }
               return;
            } catch (Exception ignored) {
            }
         }
         return;
      }

      // Example: ExtraProxy "px" urls="u1" gives proxy px and urls u1. Any failing substring is
      // caught, and the directive is ignored.
      if (Util.contains(directive, "ExtraProxy")) {
         try {
            int start = Util.indexOf(directive, "\"", 0) + 1;
            int end;
            String proxy = directive.substring(start, end = Util.indexOf(directive, "\"", start));
            int urlsStart;
            String urls = directive.substring(urlsStart = Util.indexOf(directive, "urls=\"", end) + 6, Util.indexOf(directive, "\"", urlsStart + 1));
            if (Util.hasText(proxy) && Util.hasText(urls)) {
               String proxyUrl = Urls.absolute(this.renderer.baseUrl, proxy);
               Object[] request = PageSession.proxyRequest(new String[]{proxyUrl, urls});
               this.session.enqueue(request, this, false);
            }
            return;
         } catch (Exception ignored) {
            return;
         }
      }

   }

   /**
    * Reads the card's attributes, activates the card when its id matches targetId, and sets the
    * line-wrap limit from the renderer width. Event links are added to the renderer for every
    * card. Because activeCard is set before the events are queued, only the target card's events
    * become tasks.
    */
   private void handleCard() {
      String id = null;
      String title = null;
      WmlEvent[] events = new WmlEvent[3];

      for (int index = 0; index < this.parser.getAttributeCount(); ++index) {
         String attribute = this.parser.getAttributeName(index);
         String url;
         if ("ontimer".equals(attribute)) {
            events[0] = new WmlEvent("ontimer");
            url = Urls.absolute(this.renderer.baseUrl, this.parser.getAttributeValue(index));
            events[0].linkId = this.renderer.addLink(Util.toCodes(url), (short)0, 0, Util.toCodes(this.parser.getEncoding()), null);
         } else if ("onenterforward".equals(attribute)) {
            events[1] = new WmlEvent("onenterforward");
            url = Urls.absolute(this.renderer.baseUrl, this.parser.getAttributeValue(index));
            events[1].linkId = this.renderer.addLink(Util.toCodes(url), (short)0, -1, Util.toCodes(this.parser.getEncoding()), null);
         } else if ("onenterbackward".equals(attribute)) {
            events[2] = new WmlEvent("onenterbackward");
            url = Urls.absolute(this.renderer.baseUrl, this.parser.getAttributeValue(index));
            events[2].linkId = this.renderer.addLink(Util.toCodes(url), (short)0, -1, Util.toCodes(this.parser.getEncoding()), null);
         } else if ("id".equals(attribute)) {
            id = this.parser.getAttributeValue(index);
         } else if ("title".equals(attribute)) {
            title = this.parser.getAttributeValue(index);
         }
      }

      if (this.targetId == null || this.targetId.equals(id)) {
         this.activeCard = 1;
      }

      this.renderer.setTitle(title);

      // Events are queued as ontimer, onenterforward, onenterbackward, whatever the attribute
      // order was.
      for (int index = 0; index < events.length; ++index) {
         WmlEvent event;
         if ((event = events[index]) != null) {
            this.addCardTask(event);
         }

         events[index] = null;
      }

      // Example: a width of 176 and a sample-text width of 8 give 22, which is doubled to a limit
      // of 44 chunks per line.
      this.lineChunkLimit = this.renderer.width / Util.textWidth(this.renderer.sampleText) * 2;
   }

   /**
    * Starts a select inside the active card. It stores the name, value, iname and ivalue for the
    * option and end handlers, starts a fresh options list, and registers the select with the
    * renderer on the current link.
    */
   private void handleSelect() {
      if (this.activeCard != -1) {
         int count = this.parser.getAttributeCount();
         this.inSelect = true;
         String name = "";
         String value = "";
         String iname = "";
         String ivalue = "";
         boolean isMultiple = false;

         for (int index = 0; index < count; ++index) {
            String attribute = this.parser.getAttributeName(index);
            if ("name".equals(attribute)) {
               name = this.parser.getAttributeValue(index);
            } else if ("value".equals(attribute)) {
               value = this.parser.getAttributeValue(index);
            } else if ("iname".equals(attribute)) {
               iname = this.parser.getAttributeValue(index);
            } else if ("ivalue".equals(attribute)) {
               ivalue = this.parser.getAttributeValue(index);
            } else {
               String flag;
               if ("multiple".equals(attribute) && (flag = this.parser.getAttributeValue(index)) != null && "true".equals(flag.toLowerCase())) {
                  isMultiple = true;
               }
            }
         }

         value = Variables.expand(value, (byte)1, 0);
         ivalue = Variables.expand(ivalue, (byte)1, 0);
         String key = "";
         // name starts as an empty string, so iname becomes the key only when the reader returned
         // null for name.
         if (name != null) {
            key = name;
         } else if (iname != null) {
            key = iname;
         }

         this.selectName = key;
         this.selectValue = value;
         this.indexName = iname;
         this.indexValue = ivalue;
         this.multiple = isMultiple;
         if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
         }

         this.options = new Vector();
         // The select's key is recorded with an empty form value, and iname is recorded with its
         // initial ivalue in indexValues.
         this.putFormValue(key, "");
         if (iname != null && iname.length() > 0) {
            String initial = ivalue != null && ivalue.length() != 0 ? ivalue : "";
            if (this.activeCard != -1) {
               if (this.indexValues == null) {
                  this.indexValues = new Hashtable();
               }

               this.indexValues.put(iname, initial);
            }
         }

         byte style = Util.styleFor(this.textStyle, this.fontSize);
         this.renderer.beginSelect(this.currentLinkId, this.selectName, style, this.multiple);
      }
   }

   private void handleOption() {
      if (this.activeCard != -1) {
         int count = this.parser.getAttributeCount();
         String onPick = "";
         String value = "";

         for (int index = 0; index < count; ++index) {
            String attribute = this.parser.getAttributeName(index);
            if ("onpick".equals(attribute)) {
               onPick = Urls.resolve(this.renderer.baseUrl, this.renderer.pageUrl, this.parser.getAttributeValue(index));
            } else if ("value".equals(attribute)) {
               value = this.parser.getAttributeValue(index);
            }
         }

         // Options without a value are numbered in order: the first gets 1, the next 2.
         // optionNumber restarts when the select ends.
         if (Util.isEmpty(value)) {
            ++this.optionNumber;
            value = String.valueOf(this.optionNumber);
         }

         String expanded = Variables.expand(value, (byte)1, 0);
         // Outside a select, the option's value and onpick are dropped.
         if (this.inSelect) {
            this.inOption = true;
            this.pickValue = expanded;
            this.pickUrl = onPick;
         }
      }

   }

   private void handleInput() {
      if (this.activeCard != -1) {
         int count;
         if ((count = this.parser.getAttributeCount()) <= 0) {
            return;
         }

         String name = "";
         String value = "";
         String type = "";
         boolean disabled = false;
         // Used when no maxlength attribute is given.
         int maxLength = 8192;
         byte inputFormat = 0;

         for (int index = 0; index < count; ++index) {
            String attribute = this.parser.getAttributeName(index);
            if ("name".equals(attribute)) {
               name = this.parser.getAttributeValue(index);
            } else if ("value".equals(attribute)) {
               value = this.parser.getAttributeValue(index);
            } else if ("type".equals(attribute)) {
               type = this.parser.getAttributeValue(index);
            } else if ("disabled".equals(attribute)) {
               if (this.parser.getAttributeValue(index).equals("true")) {
                  disabled = true;
               }
            } else if ("maxlength".equals(attribute)) {
               maxLength = Util.toInt(this.parser.getAttributeValue(index));
            } else if ("format".equals(attribute)) {
               String format = this.parser.getAttributeValue(index);
               // Outside platform 3, a format containing N switches the input format to 2. A
               // password type later overrides this with 3.
               if (Util.platform != 3 && Util.hasText(format) && format.indexOf('N') != -1) {
                  inputFormat = 2;
               }
            }
         }

         String expanded;
         if (Util.hasText(expanded = Variables.expand(value, (byte)1, 0))) {
            value = expanded;
         }

         // Value order: the expanded value attribute, else the page variable with the input's
         // name. A value saved in the document for that name overrides both.
         if (Util.isEmpty(value)) {
            value = Util.nullToEmpty((String)PageRenderer.variables.get(name));
         }

         if ("password".equals(type)) {
            inputFormat = 3;
         }

         String saved;
         if (Util.hasText(saved = Variables.lookup(this.renderer.document.savedValues, name))) {
            value = saved;
         }

         byte style = Util.styleFor(this.textStyle, this.fontSize);
         this.renderer.addInput(this.currentLinkId, name, null, value, style, (short)1, maxLength, -1, (short)1, inputFormat, disabled);
         // The final value is recorded as the form value for this name.
         this.putFormValue(name, value);
      }
   }

   /**
    * Turns the collected anchor text into an action on the current link and clears it, so a second
    * flush before new text adds nothing.
    */
   private void flushAnchor() {
      if (this.hasAnchor) {
         if (Util.hasText(this.anchorText)) {
            byte style = Util.styleFor(this.textStyle, this.fontSize);
            this.renderer.addAction(this.currentLinkId, "wml:anchor", this.anchorText, style);
            this.anchorText = null;
         }

      }
   }

   /**
    * Opens a link for a do inside the active card or a template. A refresh type targets
    * ext:refresh, and any other type targets ext:. Nested go, prev, setvar and postfield attach to
    * this link, and the end handler adds the action labelled with label or, failing that, type.
    */
   private void handleDo() {
      if (this.activeCard != -1 || this.templateMarker != null) {
         int count;
         // A do with no attributes opens no link and sets no action flag.
         if ((count = this.parser.getAttributeCount()) <= 0) {
            return;
         }

         String type = "";
         String label = null;

         for (int index = 0; index < count; ++index) {
            String attribute = this.parser.getAttributeName(index);
            if ("type".equals(attribute)) {
               type = this.parser.getAttributeValue(index);
            } else if ("label".equals(attribute)) {
               label = this.parser.getAttributeValue(index);
            }
         }

         this.hasDoAction = true;
         this.doLabel = label == null ? type : label;
         String target = "ext:";
         if ("refresh".equals(type)) {
            target = "ext:refresh";
         }

         this.currentLinkId = this.renderer.addLink(Util.toCodes(target), (short)0, 0, null, null);
      }
   }

   private void handleBack() {
      if (this.activeCard == -1 && this.templateMarker == null) {
         return;
      }

      String previousUrl = null;
      // The last request's URL is the back target unless it is missing or an ext: URL; in that
      // case ext:back is used.
      if (this.session != null && this.session.lastRequest != null && this.session.lastRequest.url != null && !this.session.lastRequest.url.startsWith("ext:")) {
         previousUrl = this.session.lastRequest.url;
      }

      String target;
      if (Util.hasText(previousUrl)) {
         target = previousUrl;
      } else {
         target = "ext:back";
      }

      // The target is set only inside an onevent, anchor or do, the elements that own a link.
      if (this.currentEvent != null || this.hasAnchor || this.hasDoAction) {
         this.renderer.setTarget(Util.toCodes(target), (byte)0, null, this.currentLinkId);
      }

   }

   /**
    * A refresh inside an onevent marks that event, so later setvar elements write variables
    * directly.
    */
   private void markRefresh() {
      if ((this.activeCard != -1 || this.templateMarker != null) && this.currentEvent != null) {
         this.currentEvent.refreshMode = 1;
      }

   }

   /**
    * Example: a timer value of 50 stores 5. A non-numeric value leaves the previous setting.
    */
   private void handleTimer() {
      if (this.activeCard != -1) {
         String value;
         if ((value = this.parser.getAttribute("value")) != null && value.length() != 0) {
            try {
               this.refreshMillis = Long.parseLong(value) / 10L;
            } catch (NumberFormatException ignored) {
            }
         }

      }
   }

   /**
    * Both collections are created lazily and filled only inside the active card.
    */
   private void addCardTask(WmlEvent event) {
      if (this.activeCard != -1) {
         if (this.cardTasks == null) {
            this.cardTasks = new Vector();
         }

         this.cardTasks.addElement(event);
      }
   }

   private void putFormValue(String name, String value) {
      if (this.activeCard != -1) {
         if (this.formValues == null) {
            this.formValues = new Hashtable();
         }

         this.formValues.put(name, value);
      }
   }

   /**
    * Closes the reader and drops every reference. The instance cannot parse afterwards, because
    * processTokens would hit the null textBuffer.
    */
   public final void release() {
      if (this.parser != null) {
         this.parser.close();
      }

      this.textBuffer = null;
      if (this.formValues != null) {
         this.formValues.clear();
      }

      this.formValues = null;
      if (this.indexValues != null) {
         this.indexValues.clear();
      }

      this.indexValues = null;
      this.cardTasks = null;
      this.currentEvent = null;
      this.callback = null;
      this.templateMarker = null;
      this.selectValue = null;
      this.selectName = null;
      this.indexValue = null;
      this.indexName = null;
      this.pickValue = null;
      this.optionText = null;
      this.pickUrl = null;
      this.session = null;
      this.targetId = null;
      this.doLabel = null;
      this.anchorText = null;
      this.sink = null;
      this.metaKey = null;
      this.savedState = null;
   }

   /**
    * Parses a whole p element, including its children, and closes its line. Alignment and the
    * chunk count are restored afterwards so they do not carry into the content that follows.
    */
   private void handleParagraph() {
      int previousAlignment = this.alignment;
      int previousChunkCount = this.chunkCount;
      int count = this.parser.getAttributeCount();

      for (int index = 0; index < count; ++index) {
         String attribute = this.parser.getAttributeName(index);
         String value = this.parser.getAttributeValue(index);
         // Only center and right change the alignment. Any other value keeps the enclosing
         // alignment.
         if ("align".equals(attribute)) {
            if ("center".equals(value)) {
               this.alignment = 4;
            } else if ("right".equals(value)) {
               this.alignment = 2;
            }
         }
      }

      this.renderer.openParagraph();
      this.startLine();
      this.parseContent();
      this.endLine();
      this.renderer.closeLine();
      this.alignment = previousAlignment;
      this.chunkCount = previousChunkCount;
   }

   /**
    * Alignment is set before the line opens so that it applies to this line, and the chunk count
    * restarts.
    */
   private void startLine() {
      if (this.alignment != -1) {
         this.renderer.setAttribute((short)8, this.alignment);
      }

      this.renderer.openLine();
      this.chunkCount = 0;
   }

   private void endLine() {
      this.renderer.closeLine();
      this.chunkCount = 0;
   }

   // Steps past an empty element, otherwise parses the element's children.
   private void parseContent() {
      if (this.parser.isEmptyElement()) {
         this.parser.advance();
      } else {
         this.parser.advance();
         this.processTokens();
      }
   }

   // Throws any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast targets an erased type variable, so nothing is checked at run time and the
      // original throwable propagates unchanged.
      throw (T)thrown;
   }
}
