package unnamed;

import Main.MORANGE;

public final class InvocationBridge {
   private static MessageReceiver2 service;
   private static int serviceState = -1;

   public static boolean isAvailable() {
      if(serviceState == -1) {
         serviceState = getService() != null?1:0;
      }

      return serviceState == 1;
   }

   private static synchronized MessageReceiver2 getService() {
      if(service == null) {
         try {
            Class.forName("javax.microedition.content.Invocation");
            service = (MessageReceiver2)Class.forName("ed").newInstance();
         } catch (Throwable e) {
            MORANGE.log((new StringBuffer()).append("CH.GI: ").append(e).toString());
            service = null;
         }
      }

      return service;
   }

   public static void sendMessage(String message) throws Exception {
      if(isAvailable()) {
         getService().receiveMessage(message);
      } else {
         MORANGE.openPlatformUrl(message);
      }

   }
}
