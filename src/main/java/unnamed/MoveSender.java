package unnamed;

import com.cotopia.games.midp.Games;

import java.io.IOException;
import java.util.Vector;

/** */
public final class MoveSender implements Runnable {

  private long startTime;
  private long initialDelay;
  private long pauseDelay;
  private long timeout;
  private OutgoingPacket packet;
  private Vector outbox;
  private Vector inbox;
  private boolean stopped;

  private Games games;

  /** */
  public MoveSender(Games games, OutgoingPacket p, long initialWait, long timeout, long pause,
                    Vector outbox, Vector inbox) {

    this.games = games;
    this.packet = p;

    this.initialDelay = initialWait * 1000;
    // -1 means no timeout and is kept as is; other values are seconds converted to millis.
    this.timeout = timeout == -1 ? timeout : timeout * 1000;
    this.pauseDelay = pause * 1000;

    this.outbox = outbox;
    this.inbox = inbox;
  }

  /** */
  private void sleepInitial() {
    try {
      Thread.sleep(initialDelay);
    } catch (InterruptedException e) {
    }
  }

  /** */
  private void sleepPause() {
    try {
      Thread.sleep(pauseDelay);
    } catch (InterruptedException e) {
    }
  }

	private void updateTimeout() {
		// With a timeout, stops once timeout millis have passed since run started after the
		// initial delay. It only ever sets the flag, so a stop() made meanwhile is kept.
		if (timeout != -1 && startTime + timeout <= System.currentTimeMillis()) stopped = true;
	} // updateTimeout

	public final void run() {
		sleepInitial();
		startTime = System.currentTimeMillis();

		IncomingPacket[] packets;
		do {
			// write to outbox
			synchronized (outbox) {
				outbox.addElement(packet);
				outbox.notifyAll();
			}

			packets = null;
			do {
				// read inbox
				synchronized (inbox) {
					// Blocks until the inbox has an entry; interrupts are ignored and the wait
					// repeats.
					while (inbox.size() == 0) {
						try {
							inbox.wait();
						} catch (InterruptedException e) {
						}
					}

					// Every entry is looked at, so one that no sender takes does not hide the others.
					for (int i = 0; i < inbox.size() && packets == null; i++) {
						IncomingPacket[] p = (IncomingPacket[]) inbox.elementAt(i);
						// Type 100 is the stop signal and is taken regardless of id; other entries are
						// taken only when their id matches this sender's packet.
						if (p[0].type == 100) {
							packets = p;
							inbox.removeElement(p);
							stopped = true;
						} else if (p[0].id == packet.id) {
							packets = p;
							inbox.removeElement(p);
						}
					}
					// None is this sender's yet: it waits for the next entry rather than spinning.
					if (packets == null) {
						try {
							inbox.wait();
						} catch (InterruptedException e) {
						}
					}
				} // synchronized inbox
			} while (packets == null);

			// if the server has signalled to stop, then breaks
			if (!stopped) {
				// The timeout is checked before handling, so the last batch is passed its stopped
				// flag.
				updateTimeout();
				try {
					for (int i = 0; i < packets.length; i++) {
						games.handleIncomingPacket(packets[i], this, stopped);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (!stopped) sleepPause();
		} while (!stopped);
  } // run


  /**
   * Makes the thread finish after its current cycle.
   */
  public final void stop() {
    // Takes effect only between cycles; a thread waiting on the inbox still needs an entry to
    // wake.
    stopped = true;
  }
} // class
