import java.util.TimerTask;

/**
 * Called regularly by the Backgroud timer object that updates the actual
 * game with the elapsed time.
 */
final class TickTask extends TimerTask
{
  //==========================================================================
  //
  // Instance Data
  //
  //==========================================================================

  /**
   * Game instance that 'owns' this task.
   */
  private final DinoGame owner;

  //==========================================================================
  //
  // Constructors
  //
  //==========================================================================

  /**
   * Create a new TimerTask object for the given game object.
   *
   * @param owner  game instance that will own this timer task
   */
  TickTask(DinoGame owner)
  {
    super();
    // Owner is fixed at construction and cannot be changed afterwards.
    this.owner = owner;
  }

  //==========================================================================
  //
  // TimerTask methods
  //
  //==========================================================================

  /**
   * Called by the backgorund timer when it's time for a new screen update
   */
  public final void run()
  {
    // A tick is only counted while the game is not suspended and screenState is GAME. Ticks that
    // arrive otherwise are dropped, not queued for later.
    if ((!owner.suspended) && (owner.screenState == MainCanvas.GAME))
    {
      // only update the number of pending updates if the game is
      // still running - and only when it is not paused etc.
      owner.pendingUpdates++;
    }
  }

}
