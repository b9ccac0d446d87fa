/*
 * Receives one incoming file from a friend in chunks and shows its progress as a row in the
 * friend's chat history. The constructor offers Accept and Reject, or Resume and Stop for a
 * transfer saved earlier; Accept and Resume start run on a new thread. run opens or restores the
 * file and saves its path under a key built from the transfer id, so a later run can continue at
 * the stored offset. It then requests chunks one by one, blocking on lock until result and chunk
 * are set. wakeWaiter, used by abort and onDisconnect, ends that loop.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileReceiver implements FileCallback, CommandListener, Runnable, TransferEvents
{
	public Friend owner;
	public String fileName;
	public int fileSize;
	public String transferId;
	
	private RowItem row;
	private ProgressBar progressGauge;
	private CommandButton actionsItem;
	
	/**
	 * Chooses the first commands and title, and stops run from sending the accept notice to the
	 * peer.
	 */
	private boolean resume = false;
	private static MenuCommand resumeCommand = new MenuCommand("Resume", 1, 1);
	private static MenuCommand dismissCommand = new MenuCommand("Dismiss", 1, 1);
	private static MenuCommand openCommand = new MenuCommand("Open", 1, 1);
	private static MenuCommand acceptCommand = new MenuCommand("Accept", 1, 1);
	private static MenuCommand rejectCommand = new MenuCommand("Reject", 1, 2);
	private static MenuCommand stopCommand = new MenuCommand("Stop", 1, 1);
	private static MenuCommand backCommand = new MenuCommand("Back", 1, 1000);
	private Vector commands = new Vector();
	
	/**
	 * Out-slot filled by FileSupport: element 0 is the Connection, element 1 is the saved offset
	 * as an Integer after restoreConnection, or the path as a String otherwise.
	 */
	private Object[] connectionSlot = new Object[2];
	private String tempPath;
	/**
	 * True while run is looping; wakeWaiter clears it so the loop stops at its next check.
	 */
	private boolean running = false;
	/**
	 * Chunk handoff: run clears result and chunk, dispatches a request, and waits here; whoever
	 * notifies lock must set result and chunk first.
	 */
	public Object lock = new Object();
	public byte result = 0;
	public byte[] chunk = null;
	
	public FileReceiver(final Friend owner, final String transferId, final String fileName, final int fileSize,
							final byte[] file, final boolean resume)
	{
		this.resume = resume;
		this.owner = owner;
		this.transferId = transferId;
		this.fileName = fileName;
		this.fileSize = fileSize;
		
		row = new RowItem(owner.getContainer().history);
		row.setData(this);
		row.setTitleColor(0xcc00);
		row.wrapText = false;
		Vector subItems = new Vector();
		row.setSubItems(subItems);
		actionsItem = new CommandButton(owner.getContainer().history, Localizer.translate("Actions"));
		subItems.addElement(actionsItem);
		progressGauge = new ProgressBar(owner.getContainer().history);
		progressGauge.setVisible(false);
		subItems.addElement(progressGauge);
		synchronized (commands)
		{
			commands.removeAllElements();
			if (resume)
			{
				commands.addElement(resumeCommand);
				commands.addElement(stopCommand);
			}
			else
			{
				commands.addElement(acceptCommand);
				commands.addElement(rejectCommand);
			}
			commands.addElement(backCommand);
		}
		
		String nameAndSize = fileName + " (" + StreamUtil.toKilobytes(fileSize) + " " + Localizer.translate("KB") + ")";
		row.setTitle((resume ? Localizer.translate("Unfinished receiving") : Localizer.translate("Incoming file")) + ": " + nameAndSize);
		row.setRightSideText(TimeFormat.formatTime(System.currentTimeMillis()));
		row.setUrl("url");
		row.setIntProperty("xMargin", 0);
		row.addAttributes(256);
		row.setImage(Icons.get(Icons.FILE));
		// A non-empty thumbnail is decoded and scaled to the account icon width, replacing the
		// generic file icon.
		if (file != null && file.length > 0)
			row.setImage(StreamUtil.scaleImage(ImageLoader.loadImage(file), ImAccount.getIconWidth()));
		owner.getContainer().history.addItem(row);
		owner.getContainer().setHighlighted(true);
		
		owner.getContainer().notifyActivity(owner.getSafeName(), row.getTitle(), true, true);
		// The row title becomes the container's last message with state 101; later updates use
		// 100.
		postUpdate((byte) 101);
	}
	
	/**
	 * Builds a ChatMessage from the row title and the owner's id, stamped with the current time
	 * and the given state.
	 */
	private void postUpdate(final byte state)
	{
		ChatMessage message = new ChatMessage(owner.getContainer(), owner.getContainer().getDelegate(), row.getTitle(), null, (byte) 1, System.currentTimeMillis(), owner.getId(), null);
		message.state = state;
		owner.getContainer().setLastMessage(message);
	}
	
	public final void showCommands()
	{
		owner.getContainer().history.showChoiceBox(fileName, this, commands, 0);
	}
	
	private static String encodeKey(final String key)
	{
		return new Encoder().encode(key);
	}
	
	/**
	 * Removes the transfer from the service table and deletes the saved path record, so nothing is
	 * left to resume.
	 */
	private void clearSavedState()
	{
		FileTransferService.getInstance().transfers.remove(StringUtil.orEmpty(transferId));
		RecordStoreWrapper.deleteStore(encodeKey("FTR_"+transferId));
	}
	
	/**
	 * With removeAndAppend, the row moves to the end of the history and a state-100 update is
	 * posted.
	 */
	private void showStatus(final String status, final boolean removeAndAppend, final boolean showActions)
	{
		row.onLayoutChanged();
		actionsItem.setVisibleAndRepaint(showActions, false);
		row.setFullText(status);
		owner.getContainer().history.requestLayoutNow();
		if (removeAndAppend)
		{
			owner.getContainer().history.removeItem(row);
			owner.getContainer().history.addItem(row);
			postUpdate((byte) 100);
		}
	}
	
	/**
	 * Sends the transfer id and a state byte through dispatch type 2 with no callback; run sends 1
	 * on a fresh accept, Reject sends 2.
	 */
	private void notifyPeer(final byte state)
	{
		Vector params = new Vector();
		params.addElement(transferId);
		params.addElement(new Byte(state));
		FileTransferService.dispatch((byte) 2, params, null);
	}
	
	public final void cancel()
	{
		abort(Localizer.translate("Cancelled"));
		FileTransferService.getInstance().unregister(transferId);
	}
	
	/**
	 * Depends on the gauge, which run shows just before the chunk loop and hides after it.
	 */
	public final boolean isRunning()
	{
		return progressGauge.isShown();
	}
	
	/**
	 * Reject only changes commands and status; it never starts run.
	 */
	public final void commandAction(final Command command, final Displayable s)
	{
		if (command == dismissCommand)
			owner.getContainer().history.removeItem(row);
		else if (command == openCommand)
		{
			try
			{
				InvocationBridge.open(tempPath);
			}
			catch (Exception e)
			{
				MORANGE.log("FTRO: " + tempPath + " " + e);
			}
		}
		else if (command == acceptCommand)
		{
			new Thread(this).start();
		}
		else if (command == rejectCommand)
		{
			synchronized (commands)
			{
				commands.removeAllElements();
				commands.addElement(dismissCommand);
				commands.addElement(backCommand);
			}
			showStatus(Localizer.translate("Cancelled"), false, true);
			notifyPeer((byte) 2);
		}
		else if (command == stopCommand)
		{
			FileTransferService.getInstance().unregister(transferId);
			abort(Localizer.translate("Cancelled"));
			showStatus(Localizer.translate("Cancelled"), false, true);
			synchronized (commands)
			{
				commands.removeAllElements();
				commands.addElement(dismissCommand);
				commands.addElement(backCommand);
			}
		}
		else if (command == resumeCommand)
			new Thread(this).start();
	}
	
	public final void onPick(final FileEntry entry) { }
	
	/**
	 * These FileCallback hooks do nothing here: readChunk returns null and writeChunk returns 0.
	 */
	public final byte[] readChunk(final int offset, final int maxLength, final Object lock, final int[] size)
	{
		return null;
	}
	
	/**
	 * Wakes a pending chunk wait and clears running, so run's loop exits after this failure shows.
	 */
	public final void onDisconnect()
	{
		wakeWaiter();
		fail(-7, Localizer.translate("Connection dropped"));
	}
	
	public final void onPickBytes(final FileEntry entry) { }
	
	public final void onResult(final String url, final String path, final byte status) { }
	
	public final byte writeChunk(final String key, final String id, final String fileName, final int totalSize, final int offset, final byte[] data, final Object lock)
	{
		return 0;
	}
	
	private void wakeWaiter()
	{
		synchronized (lock) { running = false; lock.notifyAll(); }
	}
	
	/**
	 * Setting result to -1 before waking makes run's switch take the silent case; deleting the
	 * saved record means the receive cannot be resumed.
	 */
	public final void abort(final String error)
	{
		result = -1;
		wakeWaiter();
		clearSavedState();
		row.secondaryImage = null;
		showStatus(error, false, false);
	}
	
	public final boolean needsTitle() { return false; }
	
	/**
	 * Leaves only Dismiss and Back. Shows the message, or the numeric code when the message is
	 * empty; for example, fail(-2, null) ends the text with "(-2)".
	 */
	private void fail(final int statusCode, String message)
	{
		synchronized (commands)
		{
			commands.removeAllElements();
			commands.addElement(dismissCommand);
			commands.addElement(backCommand);
		}
		row.secondaryImage = Icons.get(Icons.ERROR);
		showStatus(Localizer.translate("Receiving failed") + ". (" + (StringUtil.isEmpty(message) ? statusCode + "" : message) + ")", true, false);
	}
	
	public final void run()
	{
		int offset = 0;
		running = true;
		Connection file = null;
		
		// A stored path marks an unfinished receive; restoreConnection supplies its connection and
		// offset. If no connection comes back, the path is dropped and a new file is opened below.
		tempPath = StringUtil.fromBytes(RecordStoreWrapper.loadRecord(encodeKey("FTR_"+transferId)));
		if (!StringUtil.isEmpty(tempPath))
		{
			FileSupport.get().restoreConnection(tempPath, connectionSlot);
			if (connectionSlot[0] == null)
			{
				tempPath = null;
				connectionSlot[0] = connectionSlot[1] = null;
			}
			else
			{
				file = (Connection) connectionSlot[0];
				offset = ((Integer) connectionSlot[1]).intValue();
			}
		}
		
		if (StringUtil.isEmpty(tempPath))
		{
			// openConnection is tried first. If either slot element stays null, requestConnection
			// is asked and this thread waits on connectionSlot until notified.
			FileSupport.get().openConnection(fileName, connectionSlot);
			if (connectionSlot[0] != null && connectionSlot[1] != null)
			{
			}
			else
			{
				synchronized (connectionSlot)
				{
					FileSupport.get().requestConnection(this, fileName, fileSize, connectionSlot);
					try
					{
						connectionSlot.wait();
					}
					catch (Exception e)
					{
					}
				}
			}
			
			file = (Connection) connectionSlot[0];
			tempPath = (String) connectionSlot[1];
		}
		
		// With no connection, run returns quietly and the commands stay as they were.
		if (file == null)
			return;
		
		synchronized (commands)
		{
			commands.removeAllElements();
			commands.addElement(stopCommand);
			commands.addElement(backCommand);
		}
		row.setTitle(Localizer.translate("Incoming file") + ": " + fileName);
		showStatus("", false, false);
		
		if (!(file instanceof StreamConnection))
		{
			MORANGE.log("FTRR1: " + tempPath + " " + transferId + " " + file);
			fail(-1, null);
			try
			{
				if (file != null) file.close();
			}
			catch (Exception e)
			{
			}
			
			return;
		}
		
		DataOutputStream out = null;
		try
		{
			// Opening the stream at offset appends after bytes written by an earlier run.
			out = new DataOutputStream(((FileConnection) file).openOutputStream(offset));
		}
		catch (Exception e)
		{
			MORANGE.log("FTRR2: " + tempPath + " " + transferId + " " + e);
			fail(-2, null);
			try
			{
				if (out != null) out.close();
			}
			catch (Exception ignored)
			{
			}
			
			try
			{
				if (file != null) file.close();
			}
			catch (Exception ignored)
			{
			}
			
			return;
		}
		
		MORANGE.instance.ensureFreeMemory(200000);
		int chunkSize;
		// A chunk is a tenth of free memory, capped at 20000 and at fileSize. For example, 150000
		// free gives 15000, 500000 free gives 20000, and an 8000-byte file gives 8000. Zero fails
		// with -3.
		if ((chunkSize = (int) (MORANGE.instance.freeMemory / 10L)) == 0)
		{
			fail(-3, Localizer.translate("Memory not enough."));
			try
			{
				if (out != null) out.close();
			}
			catch (Exception e)
			{
			}
			
			try
			{
				if (file != null) file.close();
			}
			catch (Exception e)
			{
			}
			
			return;
		}
		
		if (chunkSize > 20000)
			chunkSize = 20000;
		
		if (chunkSize > fileSize)
			chunkSize = fileSize;
		
		int remaining = fileSize - offset;
		
		owner.getContainer().history.enableLayout(false);
		FileTransfer.updateProgress(progressGauge, Localizer.translate("Receiving"), offset, fileSize);
		row.setTitle(Localizer.translate("Incoming file") + ": " + fileName);
		postUpdate((byte) 100);
		// Percent done: offset 5000 of 20000 gives 25.
		progressGauge.setProgress(StreamUtil.divide(offset * 100, fileSize));
		progressGauge.setVisible(true);
		row.onLayoutChanged();
		owner.getContainer().history.enableLayout(true);
		
		// The path is saved before any data arrives, so an interrupted receive can be resumed.
		RecordStoreWrapper.saveRecord(encodeKey("FTR_"+transferId), StringUtil.toBytes(tempPath));
		FileTransferService.getInstance().transfers.put(transferId, this);
		if (!resume)
			notifyPeer((byte) 1);
		row.secondaryImage = Icons.get(Icons.LOADING);
		
		while (running && remaining > 0)
		{
			// The last request shrinks to what is left; for example, 3500 remaining with a 20000
			// chunk asks for 3500.
			if (remaining < chunkSize)
				chunkSize = remaining;
			
			Vector params;
			params = new Vector();
			params.addElement(new Integer(owner.getId()));
			params.addElement(transferId);
			params.addElement(new Integer(offset));
			params.addElement(new Integer(chunkSize));
			// Request type 4 carries the friend id, transfer id, offset and length; this thread
			// then sleeps until the callback or wakeWaiter notifies lock.
			synchronized (lock)
			{
				result = 0;
				chunk = null;
				FileTransferService.dispatch((byte) 4, params, this);
				try
				{
					lock.wait();
				}
				catch (Exception e)
				{
				}
			}
			
			// Results -1, 1 and 3 continue; after -1, running is already false, so the loop exits.
			// Results 2, 4, 5 and 6 end with their own status. Any other value, 0 included, logs
			// and fails with -8.
			switch (result)
			{
				case -1:
				case 1:
				case 3:
					break;
				case 2:
					showStatus(Localizer.translate("Cancelled by friend"), true, false);
					running = false;
					break;
				case 4:
					fail(-5, null);
					running = false;
					break;
				case 5:
					fail(-6, null);
					running = false;
					break;
				case 6:
					fail(-7, Localizer.translate("Timed out"));
					running = false;
					break;
				default:
					MORANGE.log("FTRR3: " + result);
					fail(-8, null);
					running = false;
					break;
			}
			
			if (!running)
				break;
			// Only a non-empty chunk advances the offset; an empty one repeats the same request.
			if (chunk != null && chunk.length > 0)
			{
				try
				{
					out.write(chunk);
				}
				catch (Exception e)
				{
					MORANGE.log("FTRR4: " + tempPath + " " + transferId + " " + e);
					fail(-9, null);
					break;
				}
				offset += chunk.length;
				remaining -= chunk.length;
			}
			chunk = null;
			
			owner.getContainer().history.enableLayout(false);
			row.onLayoutChanged();
			FileTransfer.updateProgress(progressGauge, Localizer.translate("Receiving"), offset, fileSize);
			// Long arithmetic keeps offset*100 from overflowing an int on large files.
			progressGauge.setProgress((int) (offset * 100L / fileSize));
			owner.getContainer().history.enableLayout(true);
		} // end download
		
		owner.getContainer().history.enableLayout(false);
		row.onLayoutChanged();
		progressGauge.setVisible(false);
		owner.getContainer().history.enableLayout(true);
		// Only an exact match with fileSize counts as complete and deletes the saved record; after
		// fail, the record stays.
		if (offset == fileSize)
		{
			row.secondaryImage = Icons.get(Icons.SUCCESS);
			showStatus(Localizer.translate("Receiving completed"), true, true);
			clearSavedState();
		}
		try
		{
			if (out != null) out.close();
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (file != null) file.close();
		}
		catch (Exception e)
		{
		}
		
		synchronized (commands)
		{
			commands.removeAllElements();
			// Open appears only for a complete file and when MORANGE.phone is set.
			if (offset == fileSize && MORANGE.phone != null)
				commands.addElement(openCommand);
			commands.addElement(dismissCommand);
			commands.addElement(backCommand);
		}
	}
	
	/**
	 * Starts run only when it is idle and Resume is still offered, that is, for a saved transfer
	 * not yet resumed or stopped.
	 */
	public final void resume()
	{
		// only a row still waiting to be resumed
		if (running || !commands.contains(resumeCommand))
			return;
		new Thread(this).start();
	}

}
