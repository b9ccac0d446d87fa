/*
 * Runs a single shared contacts list screen that imports the phone's PIM address book on a
 * background thread. It serves four kinds of caller, each held in its own field: a single-contact
 * picker, a multi-contact picker, an export callback that receives the whole list as bytes, and a
 * FieldSink delegate that receives raw fields in place of the list. run opens a SyncTask with this
 * screen as its field sink and blocks on a lock while contacts arrive through send. After the
 * import, run acts on whichever caller field is set, and goBack clears the picker fields.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class PhoneBookScreen extends MultiSelectList implements Runnable, SessionPlugin, FieldSink {
   public static PhoneBookScreen instance = null;
   private Command refreshCommand;
   private Command separatorCommand;
   private Command okCommand;
   private ContactSink pickerListener;
   private VectorConsumer multiPickListener;
   public DataCallback exportCallback;
   public FieldSink delegate;
   public boolean loaded = false;
   // Existing contacts keyed by email and name, built while importing if memory allows
   private Hashtable contactIndex;
   private int addedCount;
   private int mergedCount;
   private Thread importer;

   public static synchronized PhoneBookScreen getInstance() {
      if(instance == null) {
		 instance = new PhoneBookScreen();
      }

      return instance;
   }

   /**
    * Input with all five fields null is ignored; field ids are 2 name, 1 email, 3 mobile, 5 office
    * and 4 home.
    */
   public final void send(String name, String email, String mobile, String office, String home) {
      if(name != null || email != null || mobile != null || office != null || home != null) {
         PhoneContact existing;
         PhoneContact contact;
    	  // When a delegate is set, fields go straight to it and the list is left untouched.
    	  if(this.delegate != null) {
			 this.delegate.send(name, email, mobile, office, home);
		  } else {
			 contact = new PhoneContact();
			 contact.setString((byte)2, name);
			 contact.setString((byte)1, email);
			 contact.setString((byte)3, mobile);
			 contact.setString((byte)5, office);
			 contact.setString((byte)4, home);
			 existing = null;
			 if(this.contactIndex == null) {
				existing = (PhoneContact)this.findItem(contact);
			 } else {
				// Name is looked up before email, so a contact whose name matches is merged even
				// if its email differs.
				if(!StringUtil.isEmpty(name)) {
				   existing = (PhoneContact)this.contactIndex.get(name);
				}

				if(existing == null && !StringUtil.isEmpty(email)) {
				   existing = (PhoneContact)this.contactIndex.get(email);
				}
			 }

			 // Merge into a known contact, otherwise add it as new
			 if(existing == null) {
				this.addItem(contact);
				this.addedCount++;
			 } else {
				// Merging keeps the existing list entry and counts it in mergedCount rather than
				// addedCount.
				existing.copyFrom(contact);
				this.mergedCount++;
			 }
		  }

      }
   }

   public final void run() {
      if(PimSupport.isPimSupported()) {
         Object lock = new Object();
         SyncTask task = PimSupport.getSyncTask();
         if(task == null) {
            return;
         } else {
            this.addedCount = 0;
            this.mergedCount = 0;
            // The index is built only if more than 100 bytes per existing item are free; for
            // example, 300 items need over 30000 bytes.
            MORANGE.instance.ensureFreeMemory(50000);
            if(MORANGE.instance.freeMemory > this.items.size() * 100) {
               this.contactIndex = new Hashtable();

               synchronized(this.items) {
                  for(int i = 0; i < this.items.size(); ++i) {
                     PhoneContact contact = (PhoneContact)this.items.elementAt(i);
                     String email = contact.getString((byte)1);
                     String name = contact.getString((byte)2);
                     if(!StringUtil.isEmpty(email)) {
                        this.contactIndex.put(email, contact);
                     }

                     if(!StringUtil.isEmpty(name)) {
                        this.contactIndex.put(name, contact);
                     }
                  }
               }
            }

            // lock is handed to the task, and this thread waits on it below.
            task.openList(this, lock);
           	if(MORANGE.phone == null) {
     			 this.showProgressBox(Localizer.translate("Preparing. Please be patient."));
     		}
            boolean opened = task.isListOpen();
            this.dismissModalBox();
            // If the list failed to open, the task status indexes the message shown and the import
            // ends.
            if(!opened) {
				this.showMessageBox(StreamUtil.elementAt(SyncTask.statusMessages, task.getStatus()), 1);
               return;
            }

            if(MORANGE.phone == null) {
			  this.dismissModalBox();
            }
            // Starting the task while holding lock means another thread can only take lock to
            // notify once wait has released it here.
            synchronized(lock) {
				task.start();

				try {
				   // Interruptions and other exceptions are ignored, and processing continues as
				   // if the import had finished.
				   lock.wait();
				} catch (Exception e) {
				   ;
				}
            }
			// The index is dropped after the import to free its memory.
			if(this.contactIndex != null) {
				this.contactIndex.clear();
				this.contactIndex = null;
			}

			task.start();
            this.updateCommands();
            StringBuffer message = new StringBuffer();
            // A non-zero status is reported with its message; a status of 0 shows nothing.
            if(task.getStatus() != 0) {
				message.append(StreamUtil.elementAt(SyncTask.statusMessages, task.getStatus())).append('\n');
				this.showMessageBox(message.toString(), 0);
            }

            if(this.exportCallback != null) {
				this.goBack();
				this.exportContacts();
             } else if(this.delegate != null) {
				this.goBack();
                // Threads waiting on the delegate's monitor are woken so they can continue once
                // the fields have been delivered.
                FieldSink waiting = this.delegate;
                synchronized(waiting) {
                   waiting.notifyAll();
                }
                this.delegate = null;
             } else if(this.multiPickListener != null) {
				// A multi-pick with no contacts returns at once; otherwise the list is shown for
				// checking.
				if(this.items.isEmpty()) {
				   this.goBack();
				} else {
				   this.goForward();
				}
             }
         }
      }
   }

   public final void addCommands(Vector commands) {
	  insertCommandByPriority(commands,this.refreshCommand);
      // The separator appears only in plain browsing; any picking mode removes the New command.
      if(super.currentTarget == null && this.pickerListener == null && this.multiPickListener == null) {
		  insertCommandByPriority(commands,this.separatorCommand);
      } else {
		 commands.removeElement(this.newCommand);
         if(super.currentTarget == this.okCommand) {
			 insertCommandByPriority(commands,this.okCommand);
         }
      }

      if(this.getSelectedItem() != null) {
		 insertCommandByPriority(commands,this.openCommand);
         if(super.currentTarget == null) {
            PhoneContact contact = this.getSelectedContact();
            if(this.pickerListener != null) {
               // In single-pick mode, OK is offered only when the listener accepts the selected
               // contact, passed as email, name, mobile, field 4 and field 5.
               if(this.pickerListener.tryDeliver(contact.getString((byte)1), contact.getString((byte)2), contact.getString((byte)3), contact.getString((byte)4), contact.getString((byte)5))) {
				   insertCommandByPriority(commands,this.okCommand);
               }
            }
         }
      }
   }

   private PhoneContact getSelectedContact() {
      return (PhoneContact)this.getSelectedItem();
   }

   public final void selectContact(ContactSink listener) {
      super.setTitle(Localizer.translate("Select a contact"));
      this.pickerListener = listener;
      // A listener that is itself a Screen is shown with this list; any other listener just brings
      // the list forward.
      if(listener instanceof Screen) {
		 showWith((Screen)listener);
      } else {
    	  this.goForward();
      }

   }

   public final void selectContacts(VectorConsumer listener) {
      super.setTitle(Localizer.translate("Select contacts"));
      this.multiPickListener = listener;
      this.goForward();
   }

   private boolean confirmSelection() {
      if(this.multiPickListener != null) {
         Vector selected = new Vector();

         synchronized(this.items) {
            for(int i = 0; i < this.items.size(); ++i) {
               PhoneContact contact = (PhoneContact)this.items.elementAt(i);
               if(contact.isChecked()) {
                  selected.addElement(contact);
               }
            }
         }

         // Returns false when nothing is checked, so the picker stays open.
         if(selected.isEmpty()) {
            return false;
         } else {
            // The listener is held in a local because goBack below clears multiPickListener.
            VectorConsumer listener = this.multiPickListener;
            this.multiPickListener = null;
            this.clearCurrentTarget();
            this.goBack();
            listener.accept(selected);
            return true;
         }
      } else {
         PhoneContact contact = this.getSelectedContact();
         if(contact == null) {
            return false;
         } else if(this.pickerListener != null && this.pickerListener.tryDeliver(contact.getString((byte)1), contact.getString((byte)2), contact.getString((byte)3), contact.getString((byte)4), contact.getString((byte)5))) {
			 this.pickerListener.deliver(contact.getString((byte)1), contact.getString((byte)2), contact.getString((byte)3), contact.getString((byte)4), contact.getString((byte)5));
            this.pickerListener = null;
            this.goBack();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Restores the default title and ends any picking mode before leaving.
    */
   public final void goBack() {
      super.setTitle(Localizer.translate("Contacts"));
      this.pickerListener = null;
      this.multiPickListener = null;
      super.goBack();
   }

   public final void goForward() {
      // Without PIM, all pending callers are cleared after the message is shown.
      if(!PimSupport.isPimSupported()) {
    	  Screen.manager.currentScreen.showMessageBox(Localizer.translate("Importing of contacts not supported by phone."), 1);
         this.exportCallback = null;
         this.delegate = null;
         this.multiPickListener = null;
         this.pickerListener = null;

      } else {
         super.goForward();
         // Imports when the list is empty or an export is pending with no MORANGE.phone, when a
         // delegate is waiting, or when the list has never been loaded.
         if(PimSupport.isPimSupported() && (MORANGE.phone == null && (this.items.isEmpty() || this.exportCallback != null) || this.delegate != null || !this.loaded)) {
        	 // Delegate-driven imports bypass the list, so they do not mark it as loaded.
        	 this.loaded = this.delegate == null;
            (this.importer = new Thread(this)).start();
         }

         if(this.multiPickListener != null) {
        	 this.setCurrentTarget(this.okCommand);
         }

      }
   }

   private void exportContacts() {
      DataCallback callback = this.exportCallback;
      if(callback != null) {
		 // Cleared before writing so the callback is invoked at most once per request.
		 this.exportCallback = null;
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // Holding the items lock keeps the count written first in step with the entries that
         // follow.
         synchronized(this.items) {
            try {
               StreamUtil.writeShort(stream, (short)this.items.size());
            } catch (Exception e) {
               MORANGE.log("GCB: " + e);
               // If the count cannot be written, the callback is never called.
               return;
            }

            for(int i = 0; i < this.items.size(); ++i) {
               PhoneContact contact = (PhoneContact)this.items.elementAt(i);
               contact.writeTo(stream, PhoneContact.fieldOrder);
            }
         }

         callback.onData(stream.toByteArray());

         try {
        	 stream.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   public final boolean handleCommand(Command command, Displayable displayable) {
      if(command == this.okCommand) {
    	  this.confirmSelection();
         return true;
      } else if(command == this.refreshCommand) {
         // Refresh starts a new import only when no earlier importer thread is still alive.
         if(this.importer == null || !this.importer.isAlive()) (this.importer = new Thread(this)).start();
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasScrollbar() {
      return true;
   }

   public final String getHelpText() {
      ListState state = this.getSelectionState();
      return state.helpText;
   }

   public final void openItem(LabeledItem item) {
      if(item != null && item instanceof PhoneContact) {
    	  ContactDisplay.show((PhoneContact)item);
      }

   }

   public final void onItemSelected(LabeledItem item) {
      if(this.pickerListener != null) {
    	  this.confirmSelection();
      } else {
    	  this.openItem(item);
      }

   }

   /**
    * Returns the matching contact, or null after adding the given one as new.
    */
   public final PhoneContact findOrAddContact(PhoneContact contact) {
      PhoneContact existing = (PhoneContact)this.findItem(contact);
      if(existing == null) {
		 this.addItem(contact);
      }

      return existing;
   }

   private PhoneBookScreen() {
	   super(Localizer.translate("Contacts"), -1);
	   instance = this;
	   this.newCommand = null;
	   this.openCommand = new MenuCommand("Open", 1, 1);
	   // The separator sits 5 below Back in priority, with Refresh one above the separator.
	   this.separatorCommand = new MenuCommand("-", 1, super.backCommand.getPriority() - 5);
      this.refreshCommand = new MenuCommand("Refresh", 1, this.separatorCommand.getPriority() + 1);
      this.okCommand = new MenuCommand("OK", 1, 0);
      PhoneBookScreen.getInstance();
   }

   public final void onDisconnected() {
   }

   public final void onLogin(String text) {
   }

   public final void onConnected() {
   }

   public final void onStart() {
   }
}
