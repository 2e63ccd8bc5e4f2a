package com.weltaro.ott.netapi;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedDetector {

    // Miliseconds
    private static int DETECT_PERIOD = 1000;

    private Timer mTimer;

    private OnSpeedTickListener mListener;

    public interface OnSpeedTickListener {
        public void onTick(String speed);
    }

    /**
     * A ring buffer of cumulative received-bit counters, one per tick, where -1 marks an empty
     * slot.
     */
    public static class TrafficWindow {
        private static final int WINDOW_SIZE = 4000;

        private long[] mTraffics;
        private int mTicks;
        private int mIndex;
        private int mFilled;
        private long mLastStamp;
        private long mValidInterval;

        public TrafficWindow(long tickInterval) {
            // With the 1000 ms tick this gives ceil(4000 / 1000) = 4 slots. A pushed sample stays
            // fresh for 2 ticks, which is 2000 ms.
            mTicks = (int) Math.ceil((double) WINDOW_SIZE / tickInterval);
            mTraffics = new long[mTicks];
            mValidInterval = tickInterval * 2;

            clear();
            mIndex = 0;
        }

        public long getWindowedTraffic() {
            // Average over the filled slots only
            long ret = 0;
            long count = 0;
            for (int i = 0; i < mTicks; i++) {
                if (mTraffics[i] >= 0) {
                    ret += mTraffics[i];
                    count++;
                }
            }
            if (count != 0) {
                ret /= count;
            }
            return ret;
        }

        /**
         * Mean age, in ticks, of the traffic that getWindowedTraffic averages: the newest slot is 1
         * tick old and the oldest as many ticks as slots are filled.
         */
        public double getWindowedTicks() {
            return (mFilled + 1) / 2.0;
        }

        public void push(long traffic) {
            // Keeps mFilled equal to the number of non-negative slots. Once the window is full,
            // each push overwrites a filled slot and leaves the count at 4.
            mFilled += (traffic >= 0 ? 1 : 0) - (mTraffics[mIndex] >= 0 ? 1 : 0);
            mTraffics[mIndex] = traffic;

            mIndex = (mIndex == mTicks - 1) ? 0 : mIndex + 1;

            mLastStamp = System.currentTimeMillis();
        }

        public boolean isValid() {
            return (System.currentTimeMillis() - mLastStamp) < mValidInterval;
        }

        /**
         * Returns 0 before the first push. The detector calls it only once the window is stale, at
         * least 2000 ms after the last push, so the whole-second divisor is at least 2.
         */
        public long getInvalidSpeed(long current) {
            long ret = 0;
            if (mLastStamp > 0) {
                if (System.currentTimeMillis() == mLastStamp) {
                    // Avoid dividing by zero
                } else {
                    ret = (current - getWindowedTraffic()) / ((System.currentTimeMillis() - mLastStamp) / 1000);
                }
            }
            return ret;
        }

        public void clear() {
            for (int i = 0; i < mTicks; i++) {
                mTraffics[i] = -1;
            }
            mFilled = 0;
        }
    }

    private TrafficWindow mReceivedBytesWindow = new TrafficWindow(DETECT_PERIOD);

    public NetSpeedDetector(OnSpeedTickListener listener) {
        mListener = listener;
    }

    public NetSpeedDetector start() {
        mTimer = new Timer();
        // onTick runs on the Timer's background thread, first immediately and then every
        // DETECT_PERIOD ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mListener.onTick(calcCurrentSpeed());
            }
        }, 0, DETECT_PERIOD);
        return this;
    }

    public void stop() {
        mTimer.cancel();
    }

    /**
     * Reads the speed without pushing a sample, so the window is left unchanged.
     */
    public long getCurrentSpeed() {
        // 1013 is the uid of the system media server
        long cur = TrafficStats.getUidRxBytes(1013) * 8;

        long todate;

        if (mReceivedBytesWindow.isValid()) {
            // [Current bytes received - Windowed bytes]bits / the windowed bytes' age in seconds
            todate = (long)((cur - mReceivedBytesWindow.getWindowedTraffic())
                    / (mReceivedBytesWindow.getWindowedTicks() * DETECT_PERIOD / 1000.0));
        } else {
            // Window is stale: average over the time since the last push
            todate = mReceivedBytesWindow.getInvalidSpeed(cur);
        }

        return todate;
    }

    private String calcCurrentSpeed() {
        if (mReceivedBytesWindow == null) {
            mReceivedBytesWindow = new TrafficWindow(DETECT_PERIOD);
        }

        // 1013 is the uid of the system media server
        long cur = TrafficStats.getUidRxBytes(1013) * 8;

        long todate;

        // Example: pushes of 0, 8000, 16000 and 24000 bits a second apart, then cur 32000, give an
        // average of 12000 and a mean age of 2.5 s. That yields (32000 - 12000) / 2.5 = 8000 bps.
        // The first call always takes the stale branch and reports 0.
        if (mReceivedBytesWindow.isValid()) {
            // [Current bytes received - Windowed bytes]bits / the windowed bytes' age in seconds
            todate = (long)((cur - mReceivedBytesWindow.getWindowedTraffic())
                    / (mReceivedBytesWindow.getWindowedTicks() * DETECT_PERIOD / 1000.0));
        } else {
            // Window is stale: average over the time since the last push
            todate = mReceivedBytesWindow.getInvalidSpeed(cur);
            // Clears the window after the stale estimate so old samples no longer mix with new
            // ones.
            mReceivedBytesWindow.clear();
        }

        // Pushed after the speed is computed, so the current sample never averages against itself.
        mReceivedBytesWindow.push(cur);

        return bitToReadable(todate);
    }

    /**
     * Uses binary units. For example, 512 shows "0.5kbps" because 512*10/1024 = 5, and 1536
     * truncates to "1kbps". Negative speeds and anything below 100 show "0kbps".
     */
    private String bitToReadable(long speed) {
        String ret;

        if (speed < 100) {
            ret = "0kbps";
        } else if (speed < 1024) {
            ret = "0." + speed * 10 / 1024 + "kbps";
        } else if (speed < 1024 * 1024) {
            ret = speed / 1024 + "kbps";
        } else if (speed < 1024 * 1024 * 1024) {
            ret = speed / (1024 * 1024) + "Mbps";
        } else {
            ret = speed / (1024 * 1024 * 1024) + "Gbps";
        }

        return ret;
    }

}
