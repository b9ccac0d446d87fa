/*
 * Sends and receives SMS through the Wireless Messaging API. send opens a client connection per
 * message and reports success as a boolean. listen starts one background thread per call; the
 * thread blocks on a server connection for the port and hands each text message to the listener.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsTransport implements SmsProvider {

	public final boolean send(String destination, String message) {
		MessageConnection conn = null;

		try {
			conn = (MessageConnection) Connector.open("sms://" + destination);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(message);
			conn.send(msg);
			// Closed here on success. The catch closes the connection when an earlier step threw,
			// and any exception makes send return false.
			conn.close();

			return true;
		} catch (Exception e) {
			MORANGE.log("SMI.SS: " + e + " " + destination + " " + message);
			try {
				if (conn != null) conn.close();
			} catch (Exception ex) {
			}

			return false;
		}
	}

	public final synchronized void listen(final String port, final IncomingSmsListener listener) {
		// An empty port starts no thread.
		if (StringUtil.isEmpty(port)) {
			return;
		}

		(new Thread() {
			public final void run() {
				MessageConnection conn = null;

				try {
					conn = (MessageConnection) Connector.open("sms://:" + port);
				} catch (Exception ex) {
					MORANGE.log("SMI.RS1: " + ex + " " + port + " " + listener);

					return;
				}

				for (;;) {
					Message msg = null;

					try {
						// Blocks until a message arrives; a receive failure closes the connection
						// and ends the thread.
						msg = conn.receive();
					} catch (Exception ex) {
						MORANGE.log("SMI.RS2: " + ex + " " + port + " " + listener);

						try {
							conn.close();
						} catch (Exception ex1) {
						}

						try {
							conn.close();
						} catch (Exception ex2) {
						}

						return;
					}

					// A failure while handling one message is logged, and the loop goes on to the
					// next message.
					try {
						MORANGE.log("SMI.RS3: " + msg);
						if (msg instanceof TextMessage) {
							listener.onTextMessage(msg.getAddress(), ((TextMessage) msg).getPayloadText());
						} else if (msg instanceof BinaryMessage) {
							msg.getAddress();
							((BinaryMessage) msg).getPayloadData();
						}
					} catch (Exception ex3) {
						MORANGE.log("SMI.RS4: " + ex3 + " " + port + " " + listener);
					}
				}
			}
		}).start();
	}
}
