package kd.epm.eb.common.utils;

import kd.epm.eb.common.log.Stats;

/**
 * Timing log on top of Stats: add times a step, addInfo records a plain message.
 */
public class LogStats extends Stats {

    /**
     * Starts a timed step; it runs until the next add.
     */
    public void add(String info) {
        // Records text only. Unlike add, no new timed step is started here.
        createLinearStatItem(info);
    }

    public void addInfo(String info) {
        appendMessage(info);
    }
}
