/*
 * Wraps an output stream, counts the bytes passed through it, and, when built over a
 * SocketConnection, splits each array write into chunks no larger than a chunk size, then flushes.
 * The chunk size is 1400 when MORANGE.phone is set or the reported send buffer is not positive;
 * otherwise it is the send buffer size. close only flushes, and closeStream closes the wrapped
 * stream.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class BufferedSocketOutputStream extends OutputStream {
   public OutputStream out;
   public int chunkSize;
   public int bytesWritten;
  

   public BufferedSocketOutputStream(OutputStream out, Connection connection) throws IOException {
      this.out = out;
      this.bytesWritten = 0;
      // Any other connection type leaves chunkSize at 0, so array writes go through unchunked and
      // unflushed.
      if(connection instanceof SocketConnection) {
         SocketConnection socket = (SocketConnection)connection;
         int sendBuffer = socket.getSocketOption(SocketConnection.SNDBUF);
         MORANGE.log("SNDBUF: " + sendBuffer);
        
        	if(MORANGE.phone != null) {
				this.chunkSize = 1400;
			}else if(sendBuffer > 0) {
		 		this.chunkSize = sendBuffer;
        	}else{
		 		this.chunkSize = 1400;
        	}
 

         MORANGE.log("TCPSndBuf: " + this.chunkSize);
      }


   }

   public final void write(int b) throws IOException {
      this.out.write(b);
      ++this.bytesWritten;
   }

   public final void write(byte[] data) throws IOException {
      this.write(data, 0, data.length);
   }

   public final void write(byte[] data, int offset, int length) throws IOException {
      // Split the data into pieces no larger than the socket send buffer
      if(this.chunkSize > 0) {
         int written = 0;

         // Example: length 3000 with chunkSize 1400 gives writes of 1400, 1400 and 200.
         while(written < length) {
            int chunk = Math.min(length - written, this.chunkSize);
            this.out.write(data, offset + written, chunk);
            written += chunk;
         }

         this.out.flush();

      } else {
         this.out.write(data, offset, length);
      }

      // Counts the requested length, not the number of underlying write calls.
      this.bytesWritten += length;
   }

   public final void flush() throws IOException {
      this.out.flush();
   }

   /**
    * Leaves the wrapped stream open; closeStream is the only method here that closes it.
    */
   public final void close() throws IOException {
      this.out.flush();
   }

   public final void closeStream() throws IOException {
      this.out.close();
   }
}
