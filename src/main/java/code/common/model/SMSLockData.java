/*
 * Counts down a lock period: lock records the seconds and the start time, and remainingTime
 * returns the whole seconds left, truncated, and clears isLock at zero or below. For example, 60
 * seconds with 1.9 seconds gone returns 59.
 */
package code.common.model;

public class SMSLockData {
    public boolean isLock = false;
    public long lockSecond = 0;
    public long startDate = 0;


    public void lock(long lockSecond) {
        this.isLock = true;
        this.lockSecond = lockSecond;
        this.startDate = System.currentTimeMillis();
    }

    public long remainingTime() {
        long diff = System.currentTimeMillis() - startDate;
        long sec = diff / 1000;
        sec = lockSecond - sec;
        if (sec <= 0) {
            isLock = false;
        }
        return sec;
    }
}
