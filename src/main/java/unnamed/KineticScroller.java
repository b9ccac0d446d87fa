/*
 * Turns pointer events into taps, long presses, drag scrolling and fling scrolling for one
 * ItemListScreen. A press queues a long-press check on postQueue. A drag beyond touchSlop scrolls
 * by twice the finger movement. A release either taps or, after a quick drag, queues a fling on
 * flingQueue that slows down every 20 ms. Both queues and touchSlop are static, so all instances
 * share them.
 */
package unnamed;

public final class KineticScroller implements QueuedTask {
   /**
    * Velocity lost per fling step, in pixels per second.
    */
   private int decelStep = 10;
   private static final TaskQueueThread postQueue = new TaskQueueThread();
   private static final TaskQueueThread flingQueue = new TaskQueueThread();
   /**
    * An eighth of a 32nd share of nothing else: it is screenHeight / 32, so a 320-pixel screen
    * gives 10; since it is static, the last setScrollTarget call sets it for every instance.
    */
   private static int touchSlop;
   private ItemListScreen scrollTarget;
   /**
    * Identity tokens that runTask uses to tell a long-press check from a fling.
    */
   private final Object checkToken = new Object();
   private final Object flingToken = new Object();
   private int lastPos = -1;
   private long dragDurationMs = 0L;
   private int dragDelta = 0;
   private long dragStartTime = 0L;
   private int startY = -1;
   private int startX = -1;
   private int velocity;
   private boolean moved = false;
   private boolean skipNextFling = false;
   private final Object sleepLock = new Object();

   public final void setScrollTarget(ItemListScreen target) {
      this.scrollTarget = target;
      touchSlop = Screen.screenHeight / 32;
   }

   /**
    * Waits up to 300 ms on sleepLock; a release or a drag notifies it early, so tapAt with mode 1
    * fires only when the full 300 ms pass untouched.
    */
   private void checkLongPress() {
      try {
         long now = System.currentTimeMillis();
         synchronized(this.sleepLock) {
            this.sleepLock.wait(300L);
         }

         if(System.currentTimeMillis() - now >= 300L) {
            this.scrollTarget.tapAt(this.startX, this.startY, 1);
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * A new press is ignored while an unreleased press younger than 500 ms exists, because release
    * resets dragStartTime to 0. A press during a fling zeroes velocity, which stops runFling, and
    * sets skipNextFling so its release is not treated as a tap.
    */
   public final void onPointerPressed(int x, int y) {
      if(this.dragStartTime <= 0L || System.currentTimeMillis() - this.dragStartTime > 500L) {
         if(this.velocity <= 0) {
            postQueue.enqueue(this, this.checkToken);
         } else {
            this.skipNextFling = true;
         }

         this.dragStartTime = System.currentTimeMillis();
         this.startX = x;
         this.startY = y;
         this.moved = false;
         this.dragDurationMs = 0L;
         this.dragDelta = 0;
         this.velocity = 0;
         this.lastPos = y;
      }
   }

   public final void onPointerReleased(int x, int y) {
      synchronized(this.sleepLock) {
         this.sleepLock.notifyAll();
      }

      // At least 1 ms, so runFling never divides by zero.
      this.dragDurationMs = Math.max(1L, System.currentTimeMillis() - this.dragStartTime);
      this.dragDelta = y - this.startY;
      this.dragStartTime = 0L;
      this.startY = this.startX = 0;
      // A fling starts only after movement within 500 ms; a slower drag simply stops. A release
      // without movement taps with mode 3, unless the press only stopped a fling.
      if(this.moved && this.dragDurationMs <= 500L) {
         flingQueue.enqueueTask(this, this.flingToken, true);
      } else if(!this.moved) {
         if(this.skipNextFling) {
            this.skipNextFling = false;
         } else {
            this.scrollTarget.tapAt(x, y, 3);
         }
      }

      this.moved = false;
      this.lastPos = -1;
   }

   public final void onPointerDragged(int x, int y) {
      // Ignores negative x and the right strip that is getExtraWidth wide.
      if(x >= 0 && x < Screen.screenWidth - ItemListScreen.getExtraWidth()) {
         // Recomputed from the start point on each event, so moving back inside the slop clears
         // moved again.
         this.moved = Math.abs(this.startX - x) > touchSlop || Math.abs(this.startY - y) > touchSlop;
         if(this.moved) {
            synchronized(this.sleepLock) {
               this.sleepLock.notifyAll();
            }

            if(this.lastPos >= 0) {
               // Scrolls opposite to the finger at double distance: moving up 5 pixels adds 10 to
               // scrollPos.
               this.scrollTarget.scrollTo(this.scrollTarget.scrollPos + (this.lastPos - y) * 2);
               // Clears the selection once the focused item scrolls out of view.
               if(!this.scrollTarget.isVisibleItem(this.scrollTarget.getFocusedItem())) {
                  this.scrollTarget.setSelectedIndex(-1);
               }
            }
         }

         this.lastPos = y;
      }
   }

   private void runFling() {
      // Speed in pixels per second; for example, a drag of -150 pixels over 300 ms gives 500, and
      // because dragDelta is not positive the direction is +1.
      this.velocity = Math.abs(this.dragDelta * 1000 / (int)this.dragDurationMs);
      ItemListScreen target = this.scrollTarget;
      int direction = this.dragDelta > 0?-1:1;
      long last;
      long now = last = System.currentTimeMillis();

      // keep scrolling while slowing down, until stopped or the target changes
      while(this.velocity > 0 && target == this.scrollTarget) {
         // Step = ms since the last step × velocity / 1000, at least 1; at 500 px/s a 20 ms gap
         // moves 10 pixels.
         int delta = Math.max(1, (int)((System.currentTimeMillis() - now) * this.velocity / 1000L));
         now = System.currentTimeMillis();
         target.scrollTo(target.scrollPos + direction * delta);
         Screen.manager.repaintNow();
         // With decelStep 10, a start of 500 reaches zero after 50 steps.
         this.velocity -= this.decelStep;

         try {
            Thread.sleep(20L);
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Dispatches on the token given when the task was queued.
    */
   public final void runTask(TaskQueueThread source, Object token) {
      if(token == this.checkToken) {
         this.checkLongPress();
      } else if(token == this.flingToken) {
         this.runFling();
      }

   }
}
