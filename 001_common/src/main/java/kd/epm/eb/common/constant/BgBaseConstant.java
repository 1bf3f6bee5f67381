/*
 * Shares one database route to the epm database, created once when the class loads.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    public static final DBRoute epm = DBRoute.of("epm");
}
