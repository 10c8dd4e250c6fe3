/*
 * Example: parses a WML file and prints what a browser would take from it.
 * Usage: ShowDeck file.wml [cardId]
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public final class ShowDeck {
   /**
    * args[0] is the deck file. An optional args[1] names the card to render; without it the load
    * gets null.
    */
   public static void main(String[] args) throws Exception {
      File file = new File(args[0]);
      BrowserHost host = new BrowserHost();
      PageSession session = new PageSession();
      PageRenderer renderer = new PageRenderer();
      // The file's URI is both page URL and base, so relative hrefs in the deck resolve against
      // the file's directory.
      renderer.pageUrl = file.toURI().toString();
      renderer.baseUrl = renderer.pageUrl;
      WmlDeckParser parser = new WmlDeckParser(host, session, renderer);
      parser.load(new FileInputStream(file), args.length > 1 ? args[1] : null);
      // Printing the renderer gives its toString: title, page lines, then each link with its
      // target.
      System.out.print(renderer);

      // cardTasks may be null, so it is checked before each read.
      for (int index = 0; parser.cardTasks != null && index < parser.cardTasks.size(); ++index) {
         WmlEvent event = (WmlEvent)parser.cardTasks.elementAt(index);
         System.out.println("task " + event.type + " @" + event.linkId);
      }

      System.out.println("refreshMillis " + parser.refreshMillis);
      System.out.println("variables " + PageRenderer.variables);

      for (int index = 0; index < session.requests.size(); ++index) {
         Object[] request = (Object[])session.requests.elementAt(index);
         // Proxy requests carry a String[] payload, printed through Arrays.asList; other payloads
         // print as they are.
         Object payload = request[1] instanceof String[] ? Arrays.asList((String[])request[1]) : request[1];
         System.out.println("request " + Arrays.toString((int[])request[0]) + " " + payload);
      }

      // Closes the reader's stream and drops the card tasks.
      parser.release();
   }
}
