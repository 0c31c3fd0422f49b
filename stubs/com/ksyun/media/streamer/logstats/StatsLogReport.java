// Stand-in for the KSY SDK's StatsLogReport, written from the app's calls: only the log listener type
// ScreenKSYRecoderService sets on the screen streamer.
package com.ksyun.media.streamer.logstats;

public class StatsLogReport {
    public interface OnLogEventListener {
        void onLogEvent(StringBuilder singleLogContent);
    }
}
