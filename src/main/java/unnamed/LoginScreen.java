/*
 * Builds a login form with username, an optional domain label, password, an auto-login checkbox
 * and a login button. The login command runs attemptLogin, which validates the input, stores
 * LAST_USER and DEFAULT_USER in ConfigStore and saves the credentials in fields. It then starts a
 * thread whose run method encodes the password with Encoder and calls app.login, so the command
 * handler returns without waiting for the login.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class LoginScreen extends ItemListScreen implements Runnable {
    private MORANGE app;

    private CheckBox autoLoginBox;
    private Command loginCommand;
    private TextField usernameField;
    private TextField passwordField;
    private String pendingUser;
    private String pendingPassword;

    public LoginScreen(String user, String pass) {
        super(Localizer.translate("Login"), null, false);
        this.app = MORANGE.instance;
        this.loginCommand = new MenuCommand("Login", 1, cmdOk.getPriority());
        new MenuCommand("Retrieve Password", 1, cmdOk.getPriority() + 1);

        // Label width is the wider of the two translated labels, so both fields line up.
        int labelWidth = Math.max(font.stringWidth(Localizer.translate("Username")), font.stringWidth(Localizer.translate("Password")));

        // An empty username is prefilled from the last stored user.
        user = StringUtil.isEmpty(user) ? ConfigStore.get("LAST_USER") : user;
        user = StringUtil.trimSuffix(user, Localizer.emailDomain);
        user = StringUtil.trimSuffix(user, Localizer.emailDomain);

        if (!StringUtil.isEmpty(app.domain)) {
            user = StringUtil.trimSuffix(user, app.domain);
        }

        // The prefix fills the field only when no username is left after the trimming above.
        if (StringUtil.isEmpty(user) && !StringUtil.isEmpty(app.usernamePrefix)) {
            user = app.usernamePrefix;
        }

        this.usernameField = new TextField(this, Localizer.translate("Username"), null, user, 64, javax.microedition.lcdui.TextField.NON_PREDICTIVE, true, labelWidth);
        // The password limit is -1 when hashedPassword is set, otherwise 16.
        this.passwordField = new TextField(this, Localizer.translate("Password"), null, pass, (MORANGE.instance.hashedPassword ? -1 : 16), javax.microedition.lcdui.TextField.PASSWORD | javax.microedition.lcdui.TextField.NON_PREDICTIVE, true, labelWidth);
        this.autoLoginBox = new CheckBox(this, Localizer.translate("Auto login for me"), true);

        addItem(this.usernameField);
        
        if (!StringUtil.isEmpty(app.domain) && app.showPtr) {
            // The indent in spaces lines the domain up under the field text: labelWidth 60 with 3
            // px spaces gives 20 + 2 = 22 spaces.
            int indent = (labelWidth / this.font.charWidth(' ')) + 2;
            this.addLabel(StringUtil.repeat(' ', indent) + app.domain);
        }
        addItem(this.passwordField);
        addHorizontalRule();
        addItem(this.autoLoginBox);
        addItem(new CommandButton(this, this.loginCommand, 3));
        setFocusedItem(this.usernameField);
    }

    private boolean attemptLogin() {
        // The username is lowercased before validation and storage.
        String username = this.usernameField.getText().toLowerCase();
        String password = this.passwordField.getText();
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            showMessageBox(Localizer.translate("Please enter username and password."), 1);
            return false;
        } else {
            // The format check applies only when the app requires numeric usernames.
            if (this.app.numericUser && !StringUtil.isEmpty(username) && !StringUtil.isValidUsername(username)) {
                showMessageBox(Localizer.translate("Invalid username."), 1);
                return false;
            }

            // The domain is appended before LAST_USER is stored.
            username = MORANGE.appendDomain(username);
            ConfigStore.put("LAST_USER", username);
            // With auto-login the username becomes DEFAULT_USER; otherwise DEFAULT_USER is cleared
            // to "" both in ConfigStore and on the app.
            if (this.autoLoginBox.checked) {
                username = StringUtil.isEmpty(username)?username:username.toLowerCase();
                ConfigStore.put("DEFAULT_USER", username);
                MORANGE.instance.defaultUser = username;
            } else {
                ConfigStore.put("DEFAULT_USER", "");
                MORANGE.instance.defaultUser = "";
            }

            // run reads these fields, so they must be set before the thread starts.
            this.pendingUser = username;
            this.pendingPassword = password;
            new Thread(this).start();
            return true;
        }
    }

    public final void addCommands(Vector cmds) {
        insertCommandByPriority(cmds, this.loginCommand);
    }
    public final boolean handleCommand(Command command, Displayable displayable) {
        if (command == this.loginCommand) {
            attemptLogin();
        }
        // Returns true for every command, including ones it does not handle.
        return true;
    }

    public final void run() {
        this.app.login(this.pendingUser, new Encoder().encode(this.pendingPassword), true);
    }
}
