/*
 * Detects JSR-75 PIM support through the system property and loads its helper classes
 * reflectively, so a phone without the PIM API gets null instead of a class-loading failure.
 */
package unnamed;

import Main.MORANGE;

public final class PimSupport {
   private static PhoneBookWriter pimContacts;

   public static boolean isPimSupported() {
      return !StringUtil.isEmpty( MORANGE.getSystemProperty("microedition.pim.version"));
   }

   /**
    * Caches the writer; after a failure it stays null, and the next call tries again.
    */
   public static synchronized PhoneBookWriter getPimContacts() {
      if(pimContacts == null) {
         try {
            Class.forName("javax.microedition.pim.PIM");
            pimContacts = (PhoneBookWriter)Class.forName("unnamed.ContactExporter").newInstance();
         } catch (Throwable e) {
            pimContacts = null;
         }
      }

      return pimContacts;
   }

   /** The phone-book reader (PIM import), or null without JSR-75 PIM. */
   public static SyncTask getSyncTask() {
      try {
         Class.forName("javax.microedition.pim.PIM");
         return (SyncTask)Class.forName("unnamed.PhoneBookReader").newInstance();
      } catch (Throwable e) {
         return null;
      }
   }
}
