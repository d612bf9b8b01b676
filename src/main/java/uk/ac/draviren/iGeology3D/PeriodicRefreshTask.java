package uk.ac.draviren.iGeology3D;

/**
 * Refreshes the activity every minute, rescheduling itself each time
 */
final class PeriodicRefreshTask implements Runnable {
    
    final MainActivity activity;
    
    PeriodicRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateTitle();
        // Each run schedules the next one 60,000 ms later, so a single post keeps the cycle going.
        activity.handler.postDelayed(this, 60000L);
    }
}
