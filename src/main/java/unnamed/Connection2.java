package unnamed;

import Main.MORANGE;

public final class Connection2 {
   private static PhoneBookWriter pimContacts;

   public static boolean isPimSupported() {
      return !StringUtil.isEmpty( MORANGE.getSystemProperty("microedition.pim.version"));
   }

   public static synchronized PhoneBookWriter getPimContacts() {
      if(pimContacts == null) {
         try {
            Class.forName("javax.microedition.pim.PIM");
            pimContacts = (PhoneBookWriter)Class.forName("du").newInstance();
         } catch (Throwable e) {
            pimContacts = null;
         }
      }

      return pimContacts;
   }

}
