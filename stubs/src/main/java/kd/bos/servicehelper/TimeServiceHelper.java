// Stand-in for the host platform's TimeServiceHelper: the current time of this machine.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
