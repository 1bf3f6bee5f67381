// Stand-in for the host platform's BillParam: an entity's bill parameters; here only the mobile picker's settings
// (the field it shows and the rows per page).
package kd.bos.entity.param;

public class BillParam {

    private final MobileListF7Config mobileListF7Config;

    public BillParam(String primaryField, int pageRow) {
        mobileListF7Config = new MobileListF7Config(primaryField, pageRow);
    }

    public MobileListF7Config getMobileListF7Config() {
        return mobileListF7Config;
    }

    public static class MobileListF7Config {

        private final String primaryField;
        private final int pageRow;

        MobileListF7Config(String primaryField, int pageRow) {
            this.primaryField = primaryField;
            this.pageRow = pageRow;
        }

        public String getPrimaryField() {
            return primaryField;
        }

        public int getPageRow() {
            return pageRow;
        }
    }
}
