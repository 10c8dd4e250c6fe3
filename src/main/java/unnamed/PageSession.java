/*
 * One page load and the requests it makes. Requests are queued as {int[]{kind, ...}, payload}:
 * kind 1 an image, 2 an extra proxy, 3 an ad.
 */
package unnamed;

import java.util.Vector;

public final class PageSession {
   /**
    * The charset that the response gave, or null to take it from the document.
    */
   public String charset = null;
   public boolean loading = false;
   /**
    * Its url is the target of a prev element.
    */
   public PageRequest lastRequest = null;
   /**
    * The page-number link found on the page, and where on the page it stands.
    */
   public byte[] nextPageState = null;
   public int nextPagePosition = 0;
   /**
    * The queued requests in order, for the loader that fetches them.
    */
   public final Vector requests = new Vector();

   /**
    * Starts a page load and drops what the previous page left.
    */
   void prepare() {
      this.loading = true;
      this.nextPageState = null;
      this.nextPagePosition = 0;
      this.requests.removeAllElements();
   }

   /**
    * A caller stops a running parse by clearing loading.
    */
   boolean isActive() {
      return this.loading;
   }

   /**
    * With wake set, the owner is notified from another thread. That thread must take the owner's
    * monitor first, so an owner that queues while holding its monitor and then waits on it is
    * notified only once it waits.
    */
   void enqueue(Object[] request, final Object owner, boolean wake) {
      this.requests.addElement(request);
      if (wake) {
         new Thread() {
            public void run() {
               synchronized (owner) {
                  owner.notifyAll();
               }
            }
         }.start();
      }
   }

   static Object[] proxyRequest(String[] proxyUrlAndUrls) {
      return new Object[]{new int[]{2}, proxyUrlAndUrls};
   }
}
