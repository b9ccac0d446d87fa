/*
 * Opens a URL through a content-handler service when the javax.microedition.content Invocation
 * class exists, and through MORANGE.openPlatformUrl otherwise. Availability is probed once and
 * cached in serviceState (-1 unknown, 1 present, 0 absent). The service is created reflectively by
 * class name, and any failure is logged and leaves it null.
 */
package unnamed;

import Main.MORANGE;

public final class InvocationBridge {
   private static ContentOpener service;
   private static int serviceState = -1;

   public static boolean isAvailable() {
      if(serviceState == -1) {
         serviceState = getService() != null?1:0;
      }

      return serviceState == 1;
   }

   private static synchronized ContentOpener getService() {
      if(service == null) {
         try {
            Class.forName("javax.microedition.content.Invocation");
            service = (ContentOpener)Class.forName("ed").newInstance();
         } catch (Throwable e) {
            MORANGE.log((new StringBuffer()).append("CH.GI: ").append(e).toString());
            service = null;
         }
      }

      return service;
   }

   public static void open(String url) throws Exception {
      if(isAvailable()) {
         getService().open(url);
      } else {
         MORANGE.openPlatformUrl(url);
      }

   }
}
