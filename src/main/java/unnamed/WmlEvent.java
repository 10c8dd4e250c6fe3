/*
 * A card event task: the event's type and the renderer link that the event follows.
 */
package unnamed;

public final class WmlEvent {
   public String type;
   public int linkId = 0;
   /**
    * Set to 1 by a refresh inside an onevent, after which setvar writes variables at once.
    */
   public int refreshMode = 0;

   public WmlEvent(String type) {
      this.type = type;
   }
}
