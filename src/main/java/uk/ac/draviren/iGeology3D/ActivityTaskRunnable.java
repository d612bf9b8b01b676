package uk.ac.draviren.iGeology3D;

final class ActivityTaskRunnable
implements Runnable {
    
    final MainActivity activity;
    
    ActivityTaskRunnable(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Lets the activity's dismissSplash be posted or scheduled as a Runnable.
        activity.dismissSplash();
    }
}
