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
	
	private ListRow2 form;
	private ProgressBar progressGauge;
	private CommandButton actionsItem;
	
	private boolean resume = false;
	private static MenuCommand resumeCommand = new MenuCommand("Resume", 1, 1);
	private static MenuCommand dismissCommand = new MenuCommand("Dismiss", 1, 1);
	private static MenuCommand openCommand = new MenuCommand("Open", 1, 1);
	private static MenuCommand acceptCommand = new MenuCommand("Accept", 1, 1);
	private static MenuCommand rejectCommand = new MenuCommand("Reject", 1, 2);
	private static MenuCommand stopCommand = new MenuCommand("Stop", 1, 1);
	private static MenuCommand backCommand = new MenuCommand("Back", 1, 1000);
	private Vector commands = new Vector();
	
	private Object[] connectionSlot = new Object[2];
	private String tempPath;
	private boolean running = false;
	public Object lock = new Object();
	public byte signal = 0;
	public byte[] chunk = null;
	
	public FileReceiver(final Friend owner, final String transferId, final String fileName, final int fileSize,
							final byte[] file, final boolean resume)
	{
		this.resume = resume;
		this.owner = owner;
		this.transferId = transferId;
		this.fileName = fileName;
		this.fileSize = fileSize;
		
		form = new ListRow2(owner.getContainer().history);
		form.setData(this);
		form.setTitleColor(0xcc00);
		form.wrapText = false;
		Vector set1 = new Vector();
		form.setSubItems(set1);
		actionsItem = new CommandButton(owner.getContainer().history, Localizer.translate("Actions"));
		set1.addElement(actionsItem);
		progressGauge = new ProgressBar(owner.getContainer().history);
		progressGauge.setVisible(false);
		set1.addElement(progressGauge);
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
		
		String tmpStatus2 = fileName + " (" + StreamUtil.toKilobytes(fileSize) + " " + Localizer.translate("KB") + ")";
		form.setTitle((resume ? Localizer.translate("Unfinished receiving") : Localizer.translate("Incoming file")) + ": " + tmpStatus2);
		form.setRightSideText(TimeFormat.formatTime(System.currentTimeMillis()));
		form.setUrl("url");
		form.setIntProperty("xMargin", 0);
		form.addAttributes(256);
		form.setImage(Icons.get(Icons.FILE));
		if (file != null && file.length > 0)
			form.setImage(StreamUtil.scaleImage(ImageLoader.loadImage(file), ContactItem.getIconWidth()));
		owner.getContainer().history.addItem(form);
		owner.getContainer().setHighlighted(true);
		
		owner.getContainer().notifyActivity(owner.getSafeName(), form.getTitle(), true, true);
		sendMessage((byte) 101);
	}
	
	private void sendMessage(final byte state)
	{
		ChatMessage message = new ChatMessage(owner.getContainer(), owner.getContainer().getDelegate(), form.getTitle(), null, (byte) 1, System.currentTimeMillis(), owner.getId(), null);
		message.state = state;
		owner.getContainer().setLastMessage(message);
	}
	
	public final void showCommands()
	{
		owner.getContainer().history.addCommandWithListener(fileName, this, commands, 0);
	}
	
	private static String encodeKey(final String key)
	{
		return new Encoder().encode(key);
	}
	
	private void clearSavedState()
	{
		FileTransferService.getInstance().transfers.remove(StringUtil.orEmpty(transferId));
		RecordStoreWrapper.deleteStore(encodeKey("FTR_"+transferId));
	}
	
	private void showStatus(final String status, final boolean removeAndAppend, final boolean processing)
	{
		form.onLayoutChanged();
		actionsItem.setVisibleAndRepaint(processing, false);
		form.setFullText(status);
		owner.getContainer().history.requestLayoutNow();
		if (removeAndAppend)
		{
			owner.getContainer().history.removeItem(form);
			owner.getContainer().history.addItem(form);
			sendMessage((byte) 100);
		}
	}
	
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
	
	public final boolean isFinished()
	{
		return progressGauge.isShown();
	}
	
	public final void commandAction(final Command command, final Displayable s)
	{
		if (command == dismissCommand)
			owner.getContainer().history.removeItem(form);
		else if (command == openCommand)
		{
			try
			{
				InvocationBridge.open(tempPath);
			}
			catch (Exception e1)
			{
				MORANGE.log("FTRO: " + tempPath + " " + e1);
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
	
	public final void onPick(final FileEntry message) { }
	
	public final byte[] readChunk(final int offset, final int length, final Object context, final int[] size)
	{
		return null;
	}
	
	public final void onDisconnect()
	{
		wakeWaiter();
		fail(-7, Localizer.translate("Connection dropped"));
	}
	
	public final void onPickBytes(final FileEntry message) { }
	
	public final void onResult(final String sender, final String chatId, final byte code) { }
	
	public final byte writeChunk(final String senderId, final String messageId, final String name, final int offset, final int length, final byte[] data, final Object msg)
	{
		return 0;
	}
	
	private void wakeWaiter()
	{
		synchronized (lock) { running = false; lock.notifyAll(); }
	}
	
	public final void abort(final String error)
	{
		signal = -1;
		wakeWaiter();
		clearSavedState();
		form.secondaryImage = null;
		showStatus(error, false, false);
	}
	
	public final boolean needsTitle() { return false; }
	
	private void fail(final int statusCode, String message)
	{
		synchronized (commands)
		{
			commands.removeAllElements();
			commands.addElement(dismissCommand);
			commands.addElement(backCommand);
		}
		form.secondaryImage = Icons.get(Icons.ERROR);
		showStatus(Localizer.translate("Receiving failed") + ". (" + (StringUtil.isEmpty(message) ? statusCode + "" : message) + ")", true, false);
	}
	
	public final void run()
	{
		int offset = 0;
		running = true;
		Connection file = null;
		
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
					catch (Exception e2)
					{
					}
				}
			}
			
			file = (Connection) connectionSlot[0];
			tempPath = (String) connectionSlot[1];
		}
		
		if (file == null)
			return;
		
		synchronized (commands)
		{
			commands.removeAllElements();
			commands.addElement(stopCommand);
			commands.addElement(backCommand);
		}
		form.setTitle(Localizer.translate("Incoming file") + ": " + fileName);
		showStatus("", false, false);
		
		if (!(file instanceof StreamConnection))
		{
			MORANGE.log("FTRR1: " + tempPath + " " + transferId + " " + file);
			fail(-1, null);
			try
			{
				if (file != null) file.close();
			}
			catch (Exception e3)
			{
			}
			
			return;
		}
		
		DataOutputStream remaining = null;
		try
		{
			remaining = new DataOutputStream(((FileConnection) file).openOutputStream(offset));
		}
		catch (Exception e)
		{
			MORANGE.log("FTRR2: " + tempPath + " " + transferId + " " + e);
			fail(-2, null);
			try
			{
				if (remaining != null) remaining.close();
			}
			catch (Exception e4)
			{
			}
			
			try
			{
				if (file != null) file.close();
			}
			catch (Exception e5)
			{
			}
			
			return;
		}
		
		MORANGE.instance.ensureFreeMemory(200000);
		int bytesToTransfer1;
		if ((bytesToTransfer1 = (int) (MORANGE.instance.freeMemory / 10L)) == 0)
		{
			fail(-3, Localizer.translate("Memory not enough."));
			try
			{
				if (remaining != null) remaining.close();
			}
			catch (Exception e6)
			{
			}
			
			try
			{
				if (file != null) file.close();
			}
			catch (Exception e7)
			{
			}
			
			return;
		}
		
		if (bytesToTransfer1 > 20000)
			bytesToTransfer1 = 20000;
		
		if (bytesToTransfer1 > fileSize)
			bytesToTransfer1 = fileSize;
		
		int bytesToTransfer2 = fileSize - offset;
		
		owner.getContainer().history.setSuspended(false);
		FileTransfer.updateProgress(progressGauge, Localizer.translate("Receiving"), offset, fileSize);
		form.setTitle(Localizer.translate("Incoming file") + ": " + fileName);
		sendMessage((byte) 100);
		progressGauge.setProgress(StreamUtil.divide(offset * 100, fileSize));
		progressGauge.setVisible(true);
		form.onLayoutChanged();
		owner.getContainer().history.setSuspended(true);
		
		RecordStoreWrapper.saveRecord(encodeKey("FTR_"+transferId), StringUtil.toBytes(tempPath));
		FileTransferService.getInstance().transfers.put(transferId, this);
		if (!resume)
			notifyPeer((byte) 1);
		form.secondaryImage = Icons.get(Icons.LOADING);
		
		while (running && bytesToTransfer2 > 0)
		{
			if (bytesToTransfer2 < bytesToTransfer1)
				bytesToTransfer1 = bytesToTransfer2;
			
			Vector params;
			params = new Vector();
			params.addElement(new Integer(owner.getId()));
			params.addElement(transferId);
			params.addElement(new Integer(offset));
			params.addElement(new Integer(bytesToTransfer1));
			synchronized (lock)
			{
				signal = 0;
				chunk = null;
				FileTransferService.dispatch((byte) 4, params, this);
				try
				{
					lock.wait();
				}
				catch (Exception e8)
				{
				}
			}
			
			switch (signal)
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
					MORANGE.log("FTRR3: " + signal);
					fail(-8, null);
					running = false;
					break;
			}
			
			if (!running)
				break;
			if (chunk != null && chunk.length > 0)
			{
				try
				{
					remaining.write(chunk);
				}
				catch (Exception e)
				{
					MORANGE.log("FTRR4: " + tempPath + " " + transferId + " " + e);
					fail(-9, null);
					break;
				}
				offset += chunk.length;
				bytesToTransfer2 -= chunk.length;
			}
			chunk = null;
			
			owner.getContainer().history.setSuspended(false);
			form.onLayoutChanged();
			FileTransfer.updateProgress(progressGauge, Localizer.translate("Receiving"), offset, fileSize);
			progressGauge.setProgress((int) (offset * 100L / fileSize));
			owner.getContainer().history.setSuspended(true);
		} // end download
		
		owner.getContainer().history.setSuspended(false);
		form.onLayoutChanged();
		progressGauge.setVisible(false);
		owner.getContainer().history.setSuspended(true);
		if (offset == fileSize)
		{
			form.secondaryImage = Icons.get(Icons.SUCCESS);
			showStatus(Localizer.translate("Receiving completed"), true, true);
			clearSavedState();
		}
		try
		{
			if (remaining != null) remaining.close();
		}
		catch (Exception e9)
		{
		}
		
		try
		{
			if (file != null) file.close();
		}
		catch (Exception e10)
		{
		}
		
		synchronized (commands)
		{
			commands.removeAllElements();
			if (offset == fileSize && MORANGE.phone != null)
				commands.addElement(openCommand);
			commands.addElement(dismissCommand);
			commands.addElement(backCommand);
		}
	}
	
	public final void resume()
	{
		// only a row still waiting to be resumed
		if (running || !commands.contains(resumeCommand))
			return;
		new Thread(this).start();
	}

}
