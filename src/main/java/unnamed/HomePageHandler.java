/*
 * Handles in-app commands with the prefixes "_:" and "mohomepage:", which the constructor
 * registers with ItemListScreen as filters. accept() strips the prefix and dispatches on the verb:
 * open a URL, go home, reload, log in on a background thread, show a screen, or log out. The
 * settings screens it builds are ItemListScreen lists whose rows carry further command URLs, some
 * of which come back into accept() ("mohomepage:About", "mohomepage:ShowGeneralSettings"). homeUrl
 * is read once when the class loads, from the HOME_URL property, defaulting to
 * "mohomepage:ShowHomeTabs", which accept() handles by calling showCurrentScreen().
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class HomePageHandler implements UrlSchemeHandler {
   /**
    * Set by the constructor, so each construction replaces it; getInstance() creates one lazily.
    */
   public static HomePageHandler instance;
   public static String homeUrl;

   /**
    * Registers under both prefixes that accept() checks; the filter names are given without the
    * colon, while accept() matches the full "_:" and "mohomepage:" forms.
    */
   public HomePageHandler() {
      instance = this;
      ItemListScreen.registerFilter("mohomepage", this);
      ItemListScreen.registerFilter("_", this);
   }

   /**
    * Synchronized so two first callers cannot each build a handler; it relies on the constructor
    * storing itself in instance.
    */
   public static synchronized HomePageHandler getInstance() {
      if(instance == null) {
         new HomePageHandler();
      }

      return instance;
   }

   /**
    * When not logged in, starts login instead of navigating. Otherwise it acts only if the home
    * screen's active page is not already shown. It then shows the current page of the tab bar
    * owner's controller, or of the home navigator when the page has no tab bar.
    */
   public static void showCurrentScreen() {
      boolean needLogin = !MORANGE.instance.loggedIn;
      if(needLogin) {
         MORANGE.instance.startLogin();
      } else {
         Screen shownScreen = Screen.manager.currentScreen;
         if(!HomeScreen.getInstance().getActivePage().isCurrent()) {
            // A shown FormPage is reset before the busy check, so a busy form is still reset even
            // though navigation is then skipped.
            if(shownScreen instanceof FormPage) {
               ((FormPage)shownScreen).reset();
            }

            GameScreen gameScreen;
            Controller navController;
            // Navigation is skipped while the shown form's controller reports busy.
            if(!(shownScreen instanceof FormPage) || !((FormPage)shownScreen).controller.isBusy()) {
               TabBar currentItem = HomeScreen.getInstance().navigator.currentPage.getTabBar();
               // With no tab bar, the home navigator itself supplies the page to show.
               if(currentItem == null) {
                  gameScreen = Screen.manager;
                  navController = HomeScreen.getInstance().navigator;
               } else {
                  gameScreen = Screen.manager;
                  navController = currentItem.getOwner().controller;
               }

               gameScreen.show(navController.currentPage, 2);
            }
         }
      }

   }

   /**
    * Delegates to HomeScreen, which decides between the home page and login.
    */
   public static void showHomeOrLogin() {
      HomeScreen.getInstance().showHomeOrLogin();
   }

   /**
    * Returns true when the command was handled. Example: "_:setting:HelpPage" opens
    * "setting:HelpPage"; "mohomepage:Refresh?force=1" reloads with the cache cleared; an unknown
    * verb returns false.
    */
   public final boolean accept(String command) {
      // Any "_:" command counts as handled once it is passed on to Controller.openUrl, whatever
      // the URL is.
      if(StringUtil.startsWith(command, "_:")) {
         Controller.openUrl(command.substring(2), true);
         return true;
      } else if(!StringUtil.startsWith(command, "mohomepage:")) {
         return false;
      } else if(StringUtil.isEmpty(command = command.substring("mohomepage:".length()))) {
         return false;
      } else {
         // Verbs are matched by prefix, so text after a verb is tolerated; no verb here is a
         // prefix of another, so their order does not change the result.
         if(StringUtil.startsWith(command, "GoHome")) {
            MORANGE.showCurrentScreen();
            // "GoHome?" is 7 characters, so "GoHome?x" (8) also calls onConnected, while "GoHome"
            // or "GoHome?" alone do not; the query text itself is never read.
            if(command.length() > "GoHome?".length()) {
               HomeScreen.getInstance().onConnected();
            }
         } else if(StringUtil.startsWith(command, "Refresh")) {
            boolean clearCache = false;
            // Only the text after "Refresh?" is parsed, as tab-separated parameters; clearCache
            // becomes true only when force is exactly "1".
            if(command.length() > "Refresh?".length()) {
               Hashtable params = new Hashtable();
               StringUtil.parseParams(command.substring("Refresh?".length()), params, "\t");
               clearCache = "1".equals(params.get("force"));
            }

            HomeScreen.getInstance().reload(clearCache);
         } else if(StringUtil.startsWith(command, "DoLogin")) {
            // Without a query, params stays empty, so username becomes "" and no login thread
            // starts.
            Hashtable params = new Hashtable();
            if(command.length() > "DoLogin?".length())
               StringUtil.parseParams(command.substring("DoLogin?".length()), params, "\t");
            // The username is lowercased, and a missing one becomes "" through orEmpty.
            String username = StringUtil.orEmpty((String)params.get("username")).toLowerCase();
            String password = (String)params.get("password");
            boolean forgetUser = "1".equals(StringUtil.orEmpty((String)params.get("noAutoLogin")));
            // Stored before the credential check, so it takes effect even when no login starts.
            MORANGE.instance.noAutoLogin = forgetUser;
            // Both fields must be non-empty; otherwise the verb still returns true but does
            // nothing more.
            if(!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
               (new Thread() {
                  // Copies of the parsed values captured for the thread, so run() does not read
                  // the enclosing locals.
                  private final boolean noAutoLogin;
                  private final String loginUser;
                  private final String loginPassword;

                  {
                     this.noAutoLogin = forgetUser;
                     this.loginUser = username;
                     this.loginPassword = password;
                  }

                  // Logs out first, then either clears or stores the user under LAST_USER and
                  // DEFAULT_USER, and finally logs in with the password passed through
                  // Encoder.encode; all of this runs off the caller's thread.
                  public final void run() {
                     MORANGE.instance.logout();
                     if(this.noAutoLogin) {
                        MORANGE.instance.defaultUser = "";
                        ConfigStore.put("LAST_USER", "");
                        ConfigStore.put("DEFAULT_USER", "");
                     } else {
                        MORANGE.instance.defaultUser = this.loginUser;
                        ConfigStore.put("LAST_USER", this.loginUser);
                        ConfigStore.put("DEFAULT_USER", this.loginUser);
                     }

                     MORANGE.instance.login(this.loginUser, new Encoder().encode(this.loginPassword), true);
                  }
               }).start();
            }
         } else if(StringUtil.startsWith(command, "ShowHomeTabs")) {
            // Also the default target of homeUrl.
            showCurrentScreen();
         } else if(StringUtil.startsWith(command, "ShowGeneralSettings")) {
            showGeneralSettings();
         } else if(StringUtil.startsWith(command, "ShowLocalSettings")) {
            this.showLocalSettings();
         } else if(StringUtil.startsWith(command, "About")) {
            showAbout();
         } else {
            // Any remaining verb other than DoLogout is left unhandled.
            if(!StringUtil.startsWith(command, "DoLogout")) {
               return false;
            }

            MORANGE.instance.logout();
            // MORANGE.showCurrentScreen is a separate method from this class's showCurrentScreen.
            MORANGE.showCurrentScreen();
         }

         // Reached by every recognised verb, including DoLogin with missing credentials.
         return true;
      }
   }

   /**
    * Each row's URL is a "$:" key naming the setting. The Auto login row appears only when
    * displayAutoLogin is set, and the Camera row only when MORANGE.phone is null; goForward
    * displays the list.
    */
   private static void showGeneralSettings() {
      ItemListScreen list = new ItemListScreen(Localizer.translate("General Settings"), null, false);
      ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Auto start"), null, null, "$:AUTO_RUN", 1, null, null)).setUrl("$:AUTO_RUN")).addAttributes(256);
      if(MORANGE.instance.displayAutoLogin) {
         ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Auto login"), null, null, "$:AUTO_LOGIN", 1, null, null)).setUrl("$:AUTO_LOGIN")).addAttributes(256);
      }

      list.addItem(new RowItem(list, Localizer.translate("Language"), null, null, "$:LANG", 1, null, null)).setUrl("$:LANG");
      list.addItem(new RowItem(list, Localizer.translate("Sound volume"), null, null, "$:VOLUME", 1, null, null)).setUrl("$:VOLUME");
      list.addItem(new RowItem(list, Localizer.translate("Clock"), null, null, "$:CLOCK", 1, null, null)).setUrl("$:CLOCK");
      list.addItem(new RowItem(list, Localizer.translate("Font size"), null, null, "$:FONT_SIZE", 1, null, null)).setUrl("$:FONT_SIZE");
      list.addItem(new RowItem(list, Localizer.translate("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null)).setUrl("$:IMAGE_QUALITY");
      ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)).setUrl("$:AUDIO_ALERT")).addAttributes(256);
      ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)).setUrl("$:VIBRATION")).addAttributes(256);
      ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)).setUrl("$:FLASH_BACKLIGHT")).addAttributes(256);
      ((RowItem)list.addItem(new RowItem(list, Localizer.translate("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)).setUrl("$:BRING_TO_FOREGROUND")).addAttributes(256);
      if(MORANGE.phone == null) {
         list.addItem(new RowItem(list, Localizer.translate("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null)).setUrl("$:CAMERA_RESOLUTION");
      }

      list.goForward();
   }

   /**
    * Builds a titled row with attribute 2, the given command URL and a plain FFFFFF gradient at
    * both ends, appends it to the list and returns it.
    */
   private static RowItem addSettingItem(ItemListScreen list, String title, String command) {
      RowItem row = new RowItem(list);
      row.setTitle(title);
      row.addAttributes(2);
      row.setUrl(command);
      row.setStringProperty("bgGradientStart", "FFFFFF");
      row.setStringProperty("bgGradientEnd", "FFFFFF");
      list.addItem(row);
      return row;
   }

   /**
    * Rows route by prefix: "mohomepage:" back to accept(), "_:" to Controller.openUrl, and "moim:"
    * to whatever filter is registered for it; HorizontalRule items split the rows into three
    * groups.
    */
   private void showLocalSettings() {
      ItemListScreen list = new ItemListScreen(Localizer.translate("Settings"), null, false);
      list.addLabel("\n");
      addSettingItem(list, Localizer.translate("About"), "mohomepage:About");
      addSettingItem(list, Localizer.translate("FAQ"), "_:setting:HelpPage");
      addSettingItem(list, Localizer.translate("Tell a Friend"), "_:setting:TellAFriend");
      list.addItem(new HorizontalRule(list, 4));
      addSettingItem(list, Localizer.translate("Account Info"), "_:setting:AccountInfo");
      addSettingItem(list, Localizer.translate("IM Settings"), "moim:ShowAccountList");
      addSettingItem(list, Localizer.translate("Social Settings"), "_:setting:SocialSetting");
      list.addItem(new HorizontalRule(list, 4));
      addSettingItem(list, Localizer.translate("General Settings"), "mohomepage:ShowGeneralSettings");
      addSettingItem(list, Localizer.translate("Privacy Settings"), "_:setting:PrivacySettings");
      list.goForward();
   }

   /**
    * Shows a white page (16777215 is 0xFFFFFF) with the app name, a spacer, the logo, the version
    * and the build number.
    */
   private static void showAbout() {
      ItemListScreen list = new ItemListScreen(Localizer.translate("About"), null, false);
      list.bgColor = 16777215;
      Image logo = Icons.get(Icons.aboutLogo);
      list.addItem(new TextBlock(list, Localizer.appName, 263));
      // Spacer height is an eighth of the screen minus the logo height; for example a 320-pixel
      // screen and a 30-pixel logo give 40 - 30 = 10.
      list.addItem(new ImageItem(list, 1, Screen.screenHeight / 8 - logo.getHeight()));
      list.addItem(new ImageItem(list, logo, 4));
      list.addItem(new TextBlock(list, (new StringBuffer()).append(Localizer.translate("Version ")).append(Localizer.version).toString(), 263));
      list.addItem(new TextBlock(list, (new StringBuffer()).append(Localizer.translate("Build ")).append(Localizer.subVersion).toString(), 263));
      // Layout is computed before the screen is shown, and the selection index is set to -1 only
      // after goForward.
      list.relayout();
      list.goForward();
      list.setSelectedIndex(-1);
   }

   static {
      // Runs when the class loads, so MORANGE.instance must already exist by then.
      homeUrl = MORANGE.instance.getPropertyOrDefault("HOME_URL", "mohomepage:ShowHomeTabs");
   }
}
