// Stand-in for the host platform's BillParam: an entity's bill parameters; here only the mobile picker's settings
// (the field it shows, "name", and the rows per page, 20).
package kd.bos.entity.param;

public class BillParam {

    private final MobileListF7Config mobileListF7Config = new MobileListF7Config();

    public MobileListF7Config getMobileListF7Config() {
        return mobileListF7Config;
    }

    public static class MobileListF7Config {

        public String getPrimaryField() {
            return "name";
        }

        public int getPageRow() {
            return 20;
        }
    }
}
