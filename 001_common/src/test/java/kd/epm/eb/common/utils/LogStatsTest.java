/*
 * Checks the layout of LogStats.toString: a title line, a total line, an untimed addInfo line,
 * then one line for each add step, whose cost runs until the next step begins.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogStatsTest {

    @Test
    void stepsAreTimedUntilTheNextStep() throws InterruptedException {
        LogStats stats = new LogStats();
        stats.addInfo("begin-parse-node");
        stats.add("step-1");
        Thread.sleep(30);
        stats.add("step-2");
        // Lines are separated by "\r\n".
        String[] lines = stats.toString("parse").split("\r\n");

        // Five lines: the title, the total, the info line and the two steps.
        assertEquals(5, lines.length);
        assertEquals("parse.", lines[0]);
        assertTrue(lines[1].matches("Stats\\[null],total cost:\\d+ms\\."), lines[1]);
        assertEquals("begin-parse-node.", lines[2]);
        // step-1's cost spans the 30 ms sleep before step-2 is added, so it must be at least 30.
        long step1 = Long.parseLong(lines[3].replaceAll("^cost (\\d+)ms\\.step-1\\.$", "$1"));
        assertTrue(step1 >= 30, lines[3]);
        // step-2 is the last step, so only the form of its line is checked.
        assertTrue(lines[4].matches("cost \\d+ms\\.step-2\\."), lines[4]);
    }
}
