/*
 * Shows a Form with one DateField for picking a date or time, then hands the chosen milliseconds
 * to a TimeListener. showPicker seeds the field and switches the display to the form, remembering
 * what was shown. OK and Back both return to that remembered display through dismiss, and Today
 * only resets the field.
 */
package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DatePickerForm extends Form
  implements CommandListener
{
  private DateField dateField;
  private Command todayCommand = new MenuCommand("Today", 1, 2);

  public static final Command okCommand = new MenuCommand("OK", 4, 1);
  public static final Command backCommand = new MenuCommand("Back", 2, 1000);

  private TimeListener callback;

  public Object previous;

  public DatePickerForm(String title, int mode)
  {
    super(title);
    addCommand(todayCommand);
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
    dateField = new DateField(null, mode);
  }

  public final void showPicker(long time, TimeListener listener)
  {
    append(dateField);
    callback = listener;
    // A time of 0 means no value, so the field starts at the current moment.
    if (time == 0L)
      dateField.setDate(new Date());
    else {
      dateField.setDate(new Date(time));
    }
    activate();
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == okCommand)
    {
      ItemListScreen screen;
      if ((screen = StreamUtil.asScreen(previous)) != null)
        screen.enableLayout(false);
      dismiss();
      callback.onTimeSet(dateField.getDate().getTime());
      callback = null;
      if (screen != null) {
        screen.enableLayout(true);
      }
    }
    else if (c == backCommand) {
      dismiss();
    }
    else if (c == todayCommand) {
      dateField.setDate(new Date());
    }
  }

  private void activate()
  {
    Displayable current;
    // Returning when the form is already current keeps previous pointing at the screen beneath
    // instead of at the form itself.
    if ((current = MORANGE.instance.display.getCurrent()) == this)
      return;
    previous = current;
    // When the shared canvas is showing, the screen drawn on it is remembered, so dismiss can show
    // it again through the manager.
    if (previous == Screen.manager.canvas) {
      previous = Screen.manager.currentScreen;
    }
    MORANGE.instance.display.setCurrent(this);
  }

  private void dismiss() {
    if ((previous instanceof Screen))
    {
      Screen.manager.show((Screen)previous, 0);
      MORANGE.instance.display.setCurrent((Displayable)Screen.manager.canvas);
    }
    else {
      if ((previous instanceof Displayable))
        MORANGE.instance.display.setCurrent((Displayable)previous);
      else
        MORANGE.instance.display.setCurrent((Displayable)ItemListScreen.manager.canvas);
    }
    previous = null;
  }
}
